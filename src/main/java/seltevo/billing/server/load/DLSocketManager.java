package seltevo.billing.server.load;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.manager.SocketManager;

/**
 * Command-line client side of the loader control. It defaults to port 9033, hands the arguments to
 * SocketManager.executeCommand, supplies the usage text and starts a DataLoader on the chosen
 * port.
 */
public class DLSocketManager extends SocketManager {

    public DLSocketManager(String[] args){
        // The default port is set before the arguments are processed, so it is already in place
        // when executeCommand runs.
        port = 9033;
        executeCommand(args);
    }

    protected String getHelpMessage(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nUsage: [-?|-help] [-h<host>] [-p<port>] -e<command>");
        sb.append("\nParametrs:");
        sb.append("\n\t -?|-help        show this help");
        sb.append("\n\t -h<host>  value of host(127.0.0.1 as default)");
        sb.append("\n\t -p<port>  value of port(9033 as defalut)");
        sb.append("\n\t -e<command>   execution one of the following commands:");
        sb.append("\n\t\t start - starting the DataLoader");
        sb.append("\n\t\t stop -  stopping the DataLoader");
        sb.append("\n\t\t status -  current status of debug, load and process");
        sb.append("\n\t\t debug=on/off - switch on/off of debugging(debug=off as default)");
        sb.append("\n\t\t load=on/off - switch on/off of loading data(load=off as default)");
        sb.append("\n\t\t process=on/off - switch on/off of processing data(process=off as default)");
        sb.append("\n\nExample1: data_loader.sh -estart");
        sb.append("\nExample2: data_loader.sh -estop");
        sb.append("\nExample3: data_loader.sh -edebug=on");
        return sb.toString();
    }

    protected void startApplication(){
        // The DataLoader receives the port that the manager ended up with after argument
        // processing.
        new DataLoader(port);
    }

}
