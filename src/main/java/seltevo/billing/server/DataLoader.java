/*
 * Background thread that polls database task tables. It creates loaders for due rows of task_load
 * and collects finished loaders, handing their results to DataLoadAndProcess. When no loading is
 * under way, it claims and processes rows of task_proccess. The constructor reads settings from
 * data.data, creates a DLProcessManager on the given port with a reference to this object, and
 * starts the thread. setLoad, setProcess, setDebug and stopLoader change the loop's behaviour
 * between passes. Prepared statements are built in init and rebuilt whenever the connection is
 * missing or closed.
 */
package seltevo.billing.server;

import seltevo.billing.server.load.DLProcessManager;
import seltevo.billing.server.load.DLSocketManager;
import seltevo.billing.server.load.DataLoadAndProcess;
import seltevo.billing.server.load.FTPLoader;
import seltevo.billing.server.load.FileInfo;
import seltevo.billing.server.load.FileLoader;
import seltevo.billing.server.load.Loader;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataLoader extends Thread {
  /**
   * Checked at the start of each pass; once set, the next pass ends the whole JVM with
   * System.exit.
   */
  private boolean stop = false;
  /**
   * False initially, so no task is loaded until setLoad(true) is called.
   */
  private boolean load = false;
  private boolean process = false;
  
  private Connection con;
  private String tempDirPath;
  private String query = null;
  
  private SetupData       setup = null;
  /**
   * Loaders queued by loadData and not yet collected by run; the select loop stops adding rows at
   * 30 entries.
   */
  private Vector loadTasks = new Vector();
  private PreparedStatement psDeleteTaskLoad = null;
  private PreparedStatement psUpdateTaskLoad = null;
  private PreparedStatement psSelectTaskLoad = null;
  private PreparedStatement psSelectSourcePref = null;
  private PreparedStatement psSelectTaskProcess = null;
  private PreparedStatement psDeleteTaskProcess = null;
  private PreparedStatement psUpdateStartProcessTime = null;
  private DataLoadAndProcess _DataLoadAndProcess = null;
  private Logger logger;

  
  public DataLoader(int port) {
    setup = new SetupData("data.data");
    tempDirPath = setup.getTempDirPath();
    
    _DataLoadAndProcess = new DataLoadAndProcess(setup);
    logger = setup.getLogger( "dataloader" , "dataloader.log" , "%-7p%d{dd.MM.yyyy HH:mm:ss} %m%n" ); 
    new DLProcessManager(this, port);

    // Started last so that setup and logger are ready before run uses them.
    this.start();   
  }

  
  protected void init() throws SQLException {
  	// Called at the start of every pass; statements are recreated only together with a new
  	// connection because they belong to it.
  	if (con== null || con.isClosed()) 
  	{
  		con = setup.getDBConnection();

      // A source row counts only if the task date lies in its date1..date2 range; a null bound
      // leaves that side open.
      query = "SELECT "+
      		"source_type, host_or_dir, user, pswd, mid, title "+
      		"FROM source "+
      		"WHERE id=? AND ( isNull(date1) OR date1<=? ) AND ( isNull(date2) OR date2>=? )";
      psSelectSourcePref = con.prepareStatement( query );
  
      // Due tasks are those whose last attempt (le) is older than load.interval hours (8 by
      // default) and that have tries left in count.
      query = "SELECT id, dt, param FROM task_load WHERE le < date_sub( now(), interval ? hour ) AND count>0";
      psSelectTaskLoad = con.prepareStatement( query );
      psSelectTaskLoad.setInt( 1, setup.getIntValue("load.interval", 8) );
      
      // Each start uses up one try and stamps le, so the task is skipped until the interval passes
      // again.
      query = "UPDATE task_load SET count=count-1, le=now() WHERE id=?";
      psUpdateTaskLoad = con.prepareStatement( query );

      // Deletes the given task and also every task whose tries are used up.
      query = "DELETE FROM task_load WHERE id=? OR count<=0";
      psDeleteTaskLoad = con.prepareStatement( query );
      
      
      // LIMIT 1 means at most one process task per pass.
      query = "SELECT mid, dt, param, id FROM task_proccess WHERE isNull( start_process_time ) LIMIT 1";
      psSelectTaskProcess = con.prepareStatement( query );

      // The isNull condition makes this a claim: it changes the row only if nobody has started the
      // task yet.
      query = "UPDATE task_proccess SET start_process_time=NOW() WHERE id=? AND isNull( start_process_time )";
      psUpdateStartProcessTime = con.prepareStatement( query );

      query = "DELETE FROM task_proccess where id=?";
      psDeleteTaskProcess = con.prepareStatement( query );
      
  	}
  }  
  
  
  public void run() {
    logger.info("DataLoader => start()");
    
    // Any exception ends the current pass; the outer loop then starts a new one at once, without
    // the one-second pause, and init reopens a closed connection.
    while( true ) {
      try {
        
        for (;;) {
          if (stop)
          {
            logger.info("DataLoader => finish()");
            System.exit( 0 );
          }
            

          init();
          boolean noLoadStarted = true;
  
          ResultSet rs = null;

          if (load)
          {
            logger.debug("Looking tasks for load...");
            rs = psSelectTaskLoad.executeQuery();
            // Rows beyond the 30-loader limit wait for a later pass. count is decremented even
            // when loadData queued no loader, so a task with an unknown source type runs out of
            // tries.
            while (rs.next() && loadTasks.size()<30) {
              logger.debug("\tloading - taskId: "+rs.getInt("id")+" source: "+rs.getInt("param"));

              loadData(rs.getInt("id"), rs.getTimestamp("dt"), rs.getInt("param"));
              psUpdateTaskLoad.setInt( 1, rs.getInt("id") );
              psUpdateTaskLoad.executeUpdate();
              noLoadStarted = false;
            }
          }
          logger.debug("\nLooking active loaders ["+loadTasks.size()+"]...");
          Loader loader = null;
          // i advances only when the element stays, because removeElementAt shifts the later
          // elements down.
          for (int i=0; i<loadTasks.size();) {
            loader = (Loader)loadTasks.elementAt(i);
            if ( !loader.isAlive() ) {
              logger.debug(loader.getTaskId()+" isLoad => "+loader.isLoad());
              if ( loader.isLoad() == true) 
              {
                _DataLoadAndProcess.loadData( loader );
              } else {
                deleteTask( loader );
              }
              logger.info(loader.getTaskId()+" End task => "+((System.currentTimeMillis()-loader.getTaskStartTime())/1000)+" sec. ["+loader.getRecordCount()+"]");
              loadTasks.removeElementAt(i);
              loader = null;
            } else if ( (System.currentTimeMillis()-loader.getTaskStartTime()) > 5*60*1000 ) {
              logger.info(loader.getTaskId()+" Delete task ( > 5 min )");
              loadTasks.removeElementAt(i);
              loader.interrupt();
              loader = null;
            } else {
              i++;
            }
          }
    
          
          
          // Processing only runs in a pass that started no load and, when loading is on, after
          // every loader has been collected.
          if ( noLoadStarted && (load == false || loadTasks.size()==0) && process == true ) {
            logger.debug("\nlooking tasks for process...");
            rs = psSelectTaskProcess.executeQuery();
            while( rs.next() ) {
              logger.debug("processing mid:"+rs.getInt(1)+" source:"+rs.getInt(3));
              
              int task_id = rs.getInt(4); 
              
              // the task is processed only by whoever managed to mark it as started
              psUpdateStartProcessTime.setInt( 1, task_id );
              if ( psUpdateStartProcessTime.executeUpdate() > 0 ) {
                // The row is deleted only after processData returns; if processData throws, the
                // row keeps its start time and the select no longer returns it.
                _DataLoadAndProcess.processData( rs.getInt(1), rs.getTimestamp(2), rs.getInt(3), con );
                psDeleteTaskProcess.setInt( 1, task_id );
                psDeleteTaskProcess.executeUpdate();
              }
              
            }
          }
          sleep( 1000 );
        }
        

      } catch ( Exception ex ) {
        ex.printStackTrace();
      }
    }

  }
  
  /**
   * Builds a FileInfo for the task's hour and reads the source settings valid on that date. It
   * also reads any size and modtime already stored for that hour. It then queues an FTP loader for
   * type "1" or a file loader for type "2"; other types queue nothing.
   */
  private void loadData( int taskId, Timestamp dt, int sourceId ) {
    long time = System.currentTimeMillis();
    ResultSet rs;
    Calendar date  = new GregorianCalendar();
    date.setTime( new Date( dt.getTime() ) );
    // Truncates to the hour: 14:37:12.500 becomes 14:00:00.000.
    date.clear( Calendar.SECOND );
    date.clear( Calendar.MINUTE );
    date.clear( Calendar.MILLISECOND );
    
    if (date == null) return;
    logger.debug(taskId+" Start task");
    
    FileInfo fileInfo = new FileInfo( date );
    
    try {
      String query = null;

      Hashtable source = new Hashtable();
      psSelectSourcePref.setInt( 1, sourceId );
      psSelectSourcePref.setDate( 2, new java.sql.Date( dt.getTime() ) );
      psSelectSourcePref.setDate( 3, new java.sql.Date( dt.getTime() ) );
      rs = psSelectSourcePref.executeQuery();
      // If several source rows match, the values of the last one remain.
      while( rs.next() ) {
        source.put("title", rs.getString("title"));
        source.put("type", rs.getString("source_type"));
        source.put("name", rs.getString("host_or_dir"));
        source.put("user", rs.getString("user"));
        source.put("pswd", rs.getString("pswd"));
        source.put("mid", rs.getString("mid"));
      }
      rs.close();
      
      String tableName = "source_data_" + fileInfo.getYYYYMM();
      // Without that month's source_data table, no stored size or time is set on FileInfo.
      if ( Utils.tableExists( con, tableName ) ) {
        query = "SELECT size, modtime FROM " + tableName + " WHERE dt=? AND source_id=?";
        
        PreparedStatement psSelectSourceData = con.prepareStatement(query);
        // The stored data is matched by the hour-truncated timestamp, while the source lookup
        // above used the task date.
        long t = date.getTime().getTime();
        psSelectSourceData.setTimestamp(1, new Timestamp( t ));
        psSelectSourceData.setInt(2, sourceId);
        rs = psSelectSourceData.executeQuery();
        while (rs.next()) {
          fileInfo.setDBSize( rs.getLong("size") );
          fileInfo.setDBTime( rs.getLong("modtime") );
        }
        rs.close();
        psSelectSourceData.close();
      } 
      
      String type = (String)source.get("type");
      if (type == null) type = "";
      
      Loader loader = null;
      if ( "1".equals(type) )
      {
        loader = new FTPLoader(taskId, sourceId, source, fileInfo, tempDirPath );
      } else if ( "2".equals(type) ) {
        loader = new FileLoader(taskId,  sourceId, source, fileInfo, tempDirPath );
      }
      
      if ( loader != null ) {
        loader.setTaskStartTime( time );
        loadTasks.addElement( loader );
      }
      
    } catch ( Exception ex ) {
      ex.printStackTrace();
    }
    
  }
  
  private void deleteTask(Loader loader) {
    try {
      // The row is deleted only when the loader reports that no file needs loading; the same
      // statement also purges every row with count<=0.
      if ( !loader.needLoadFile() ) {
        psDeleteTaskLoad.setInt( 1, loader.getTaskId() );
        psDeleteTaskLoad.executeUpdate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void main(String[] args) {
    new DLSocketManager(args);
  }
  
  
  public void stopLoader() {
    stop = true;
  }

  
  public void setDebug(boolean value) {
    if (value) {
      logger.setLevel(Level.DEBUG);
    } else {
      logger.setLevel(Level.INFO);
    }
  }
  
  public void setLoad(boolean value) {
    load = value;
  }
  
  public void setProcess(boolean value) {
    process = value;
  }
  
  public boolean getLoad() {
    return load;
  }
  
  public boolean getDebug() {
    // True only when the level is exactly DEBUG.
    return logger.getLevel() == Level.DEBUG;
  }
  
  public boolean getProcess() {
    return process;
  }
  
  /**
   * One line of flags, then the memory and connection pool reports, each ending with a newline.
   */
  public String getStatus() {
  	StringBuffer result = new StringBuffer(100);

  	result.append("DataLoader status: load=");
  	result.append(load);
  	result.append("; process="); 			
  	result.append(process);      
  	result.append("; debug=");   			
  	result.append(logger.getLevel() == Level.DEBUG);
  	result.append("\n");
  	result.append(Utils.memoryStatus());
  	result.append("\n");
  	result.append(setup.getPoolStatus());
  	result.append("\n");
  	return result.toString();
  }
  
  /**
   * Runs main with -estop, so the stop request goes through DLSocketManager the same way as a
   * command-line call.
   */
  public static void exit() {
    String[] params = { "-estop" };
    main(params);
  }
}
