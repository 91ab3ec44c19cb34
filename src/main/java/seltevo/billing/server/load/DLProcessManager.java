package seltevo.billing.server.load;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.manager.ProcessManager;
import seltevo.billing.server.util.SetupData;

/**
 * Answers text control commands for a running DataLoader through the ProcessManager base. The
 * constructor stores the loader and the listening port, then calls start(). executeCommand turns
 * each known command into a loader call. "stop" also closes the inherited s and clears run.
 */
public class DLProcessManager extends ProcessManager {
    private SetupData setup = null;
    private DataLoader dataLoader = null;

    public DLProcessManager(DataLoader dl, int port){
        dataLoader = dl;
        this.port = port;
        // The port is assigned before start() so it is already set when the base begins work.
        System.out.println("Starting DLProcessManager on " + port);
        start();
    }

    protected String executeCommand(String command){
        // The result starts as an error text, so any command not matched below is returned with
        // that message.
        String result = "DLProcessManager => Unknown command : "+command;
        if(command.equals("stop")){
            dataLoader.stopLoader();
            result = "ok";
            // A failure while closing s is ignored, so "ok" is still returned and run is still
            // cleared.
            try{s.close();}catch(Exception ex){}
            run = false;
        }else if(command.equals("debug=on")){
            dataLoader.setDebug(true);
            result = "ok";
        }else if(command.equals("debug=off")){
            dataLoader.setDebug(false);
            result = "ok";
        }else if(command.equals("load=on")){
            dataLoader.setLoad(true);
            result = "ok";
        }else if(command.equals("load=off")){
            dataLoader.setLoad(false);
            result = "ok";
        }else if(command.equals("process=on")){
            dataLoader.setProcess(true);
            result = "ok";
        }else if(command.equals("process=off")){
            dataLoader.setProcess(false);
            result = "ok";
        }else if(command.equals("status")){
            // "status" returns the loader's own text in place of "ok".
            result = dataLoader.getStatus();
        }
        return result;
    }

}
