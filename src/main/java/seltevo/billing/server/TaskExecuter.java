/*
 * Runs a background thread that reads enabled scheduled tasks from the database and starts those
 * whose schedule matches the current time. The constructor loads settings from data.data, sets up
 * logging, hands itself and the control port to a TEProcessManager, and then starts the thread.
 * run polls every five seconds: it reloads the task table when the day of year changes, scans it
 * when the minute changes, and ends the process once status is FINISHED. The status field is the
 * switch between the loop and callers of setStatus. main only builds a TESocketManager from its
 * arguments, and exit calls main with "-estop".
 */
package seltevo.billing.server;

import seltevo.billing.server.task.TEProcessManager;
import seltevo.billing.server.task.TESocketManager;
import seltevo.billing.server.task.TaskData;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Класс-исполнитель сохраненных заданий.
 */
public class TaskExecuter
    extends Thread{

  /**
   * Status codes checked by run: WORK loads and starts tasks, SUSPENDED keeps the thread polling
   * but does nothing else, and FINISHED ends the process on the next pass.
   */
  public static int STATUS_WORK       = 0;
  public static int STATUS_SUSPENDED  = 1;
  public static int STATUS_FINISHED   = 2;

/* ----------------------------------------------------------- fields */
  private Calendar last_start_date;
  private SetupData setup;
  private Logger logger;
  /** Таблица для хранения списка выполняемых заданий
   *  id задания - TaskData
   */
  private Hashtable tasks;
  /**
   * Read at the start of each pass in run and written through setStatus.
   */
  private int status;

/* ----------------------------------------------------------- functions */
  /**
   * Конструктор
   * @param port номер порта, используемый для подключения управляющей программы
   */
  public TaskExecuter(int port){
    // Null means no scan has happened yet, which forces both the first reload and the first scan
    // in run.
    last_start_date = null;
    setup = new SetupData("data.data");
    tasks = new Hashtable();
    status = STATUS_WORK;

    logger = setup.getLogger("scheduler", "scheduler.log", "%-7p%d{dd.MM.yyyy HH:mm:ss} %m%n");
    // The manager gets this executer and the control port; the object it creates is not kept here.
    new TEProcessManager(this, port);

    logger.info("Start TaskExecuter");

    // The thread starts only after every field is set, so run never sees them unset.
    start();
  }

  public void run(){
    while( true ){
      try{

        if( status == STATUS_FINISHED )
          finishTE();

        if( status == STATUS_WORK ){
          // обновляем список заданий - только один раз в день
          Calendar now = new GregorianCalendar();
          // Only the day of year is compared, so a reload happens on the first pass and on any
          // date change, including a year boundary (day 365 against day 1).
          if( (last_start_date == null) || (now.get(Calendar.DAY_OF_YEAR) != last_start_date.get(Calendar.DAY_OF_YEAR)) )
              reloadTasks();

          // чекаем список заданий только один раз в минуту
          if( (last_start_date == null) || (now.get(Calendar.MINUTE) != last_start_date.get(Calendar.MINUTE)) ){
              // Reached when the minute-of-hour differs from the last scan's: after a scan at
              // 10:00:03, the pass at 10:00:08 still sees minute 0 and skips, and the pass at
              // 10:01:03 scans.
              logger.debug("Looking tasks");

              // Hashtable keys come back in no fixed order, so tasks due in the same minute start
              // in no set order, and priority is not used here.
              Enumeration en = tasks.keys();
              while( en.hasMoreElements() ){
                Integer key = (Integer)en.nextElement();
                TaskData td = (TaskData)tasks.get(key);
                if( td.canWork(now) ){
                  td.startTask(now, setup);

                  StringBuffer msg = new StringBuffer();
                  msg.append("Starting ");
                  msg.append("[ ");
                  msg.append(TimeUtils.format(now, "HH:mm:ss"));
                  msg.append("; ");
                  msg.append(td.getTaskId());
                  msg.append(" ] ");
                  msg.append(td.getClassName());

                  logger.info(msg.toString());
                }
              }
            // Updated only after a scan, so the day check above also compares against the time of
            // the last scan.
            last_start_date = now;
          }
        }
        // An exception earlier in the pass skips this sleep, so the next pass begins at once.
        sleep(5000);
      }catch(Exception ex){
        ex.printStackTrace();
      }

    }
  }

  /**
   * Загружает список заданий для выполнения
   */
  public void reloadTasks(){
    logger.info("TaskExecuter => reloadTasks()");
    Connection con = setup.getDBConnectionFromPool();
    try{
      String query = null;
      Date now = new Date();
      query = "SELECT t1.id, t1.mm, t1.dm, t1.dw, t1.hh, t1.min, t1.prior, t2.class, t1.params"
              +" FROM scheduled_tasks as t1, scheduled_class as t2"
              +" WHERE ( t1.date1 is null or t1.date1 <= ? ) && ( t1.date2 is null or t1.date2 >= ? )"
              +" and t1.class_id = t2.id"
              +" and t1.status = 1";
      
      PreparedStatement psSelect = con.prepareStatement(query);
      // Both placeholders get today's date, so a task is loaded only if its date range covers
      // today, with a null bound counting as open.
      psSelect.setDate(1, new java.sql.Date( now.getTime() ));
      psSelect.setDate(2, new java.sql.Date( now.getTime() ));

      ResultSet rs = psSelect.executeQuery();
      // The table is cleared only after the query succeeds, so a failed prepare or execute keeps
      // the previous tasks; an error while reading rows leaves the table partly filled.
      tasks.clear();

      while( rs.next() ){
        Integer task_id = new Integer(rs.getInt(1));
        // Columns go to the constructor in the order mm, dm, hh, dw, min, so column 5 comes before
        // column 4.
        TaskData td = new TaskData(rs.getInt(2), rs.getInt(3),
                                   rs.getInt(5), rs.getInt(4), rs.getLong(6));
        td.setClassName(rs.getString(8));
        td.setPriority(rs.getInt(7));
        td.setTaskId(rs.getInt(1));
        td.setParams(rs.getString(9));

        tasks.put(task_id, td);

        logger.info( "Task: " + rs.getString(8));
      }

    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      // Runs on both success and failure, so the pooled connection always goes back.
      setup.returnConToPool(con);
    }
  }

  /**
   * Перезагрузка данных из конфигурационного файла
   */
  public void loadSetupData(){
    // Later calls in run, reloadTasks and getStatusString use the new object; the logger made in
    // the constructor stays.
    setup = new SetupData("data.data");
  }

/* ----------------------------------------------------------- private functions */
  /**
   * Завершение работы исполнителя
   */
  private void finishTE(){
    logger.info("Finishing TaskExecuter");
    System.exit(0);
  }

/* ----------------------------------------------------------- get/set */
  public int getStatus(){ return status; }

  /**
   * Записывает текущий статус
   */
  public void setStatus(int value){
    status = value;
    logger.info("TaskExecuter => setStatus() : " + status);
  }

  /**
   * Метод, который выдает текущий статус с данными о работе
   */
  public String getStatusString(){
    StringBuffer result = new StringBuffer(50);
    result.append("TaskExecuter: status=");
    // Any value other than 0 or 1, FINISHED included, is shown as "undef".
    result.append((status==STATUS_WORK)?"working":((status==STATUS_SUSPENDED)?"suspend":"undef"));
    result.append("\n");
    result.append(Utils.memoryStatus());
    result.append("\n");
    result.append(setup.getPoolStatus());
    result.append("\n");
    return result.toString();
  }

  public void setDebug(boolean value){
    logger.setLevel(value?Level.DEBUG:Level.INFO);
  }

/* ----------------------------------------------------------- static */
  /**
   * Запуск исполнителя
   */
  public static void main(String args[]){
    // No TaskExecuter is created here; what happens depends on TESocketManager and its arguments.
    new TESocketManager(args);
  }

  public static void exit(){
    String params[] = {"-estop"};
    main(params);
  }
}
