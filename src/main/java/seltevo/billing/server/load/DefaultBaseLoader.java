/*
 * Stores a downloaded, zipped hourly file in a log table kept per module and per day, and records
 * the load in bookkeeping tables. saveData borrows a pooled connection into the shared con field
 * and creates table "data_log_<mid>_<yyyyMMdd>" through the subclass's createTable when it is
 * missing. saveFile then does the work, and the connection goes back to the pool in finally.
 * Subclasses supply createTable, init and insertLineToBase, which run on the same con field, and
 * init is called once per file before any line is inserted. Errors are printed, not rethrown.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public abstract class DefaultBaseLoader implements DataLoaderInterface {

    /**
     * Holds the SQL text most recently built; each statement in saveFile overwrites it.
     */
    private String query = null;
    /**
     * Valid only during saveData: it is taken from the pool at the start and returned at the end,
     * so subclass hooks must not keep it.
     */
    protected Connection con = null;
    protected SetupData setup = null;
    protected PreparedStatement psInsertLogData = null;
    protected Logger logger = Logger.getLogger( "dataloader" );
    
    public void init( SetupData setup ) {
        this.setup = setup;
    }
    
    /**
     * Сохранение данных на базе данных.
     */
    public void saveData( Loader loader ) {
        con = setup.getDBConnectionFromPool();

        try {
            // The logged duration is in whole seconds since the loader's task start time; for
            // example, 125400 ms elapsed is logged as 125 sec.
            logger.info( new StringBuffer()
                            .append( loader.getTaskId() )
                            .append( " End load => " )
                            .append( ( System.currentTimeMillis() - loader.getTaskStartTime() )/1000 )
                            .append( " sec." ).toString() );            

            FileInfo fileInfo = loader.getFileInfo();
            Hashtable source = loader.getSource();

            StringBuffer tableName = new StringBuffer( "data_log_" );
            // For example, mid "3" gives "data_log_3_" followed by the eight date digits of the
            // file's day.
            tableName.append( source.get( "mid" ) ).append( "_" ).append( fileInfo.getYYYYMMDD() );

            if( !Utils.tableExists( con, tableName.toString() ) ) {
                // Если таблица не существует - создаем ее.
                createTable( tableName.toString() );
            }

            // Сохраняем загруженный файл.
            saveFile( loader, tableName.toString() );
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        finally {
            setup.returnConToPool( con );
        }
    }

    protected void saveFile( Loader loader, String tableName ) throws Exception {
        FileInfo fileInfo = loader.getFileInfo();
        String dateTimeStr = fileInfo.getSQLDateTimeString();
        Hashtable source = loader.getSource();
        File file = fileInfo.getFile();
        // Only the first entry of the zip archive is read; getNextEntry positions the stream at
        // its start.
        ZipInputStream zis = new ZipInputStream( new FileInputStream( file ) );
        zis.getNextEntry();

        // Удаляем предыдущий файл.
        query = "DELETE FROM " + tableName + " WHERE source_id=? and hh=?";

        // Deleting this source's rows for this hour first means that reloading the same hourly
        // file replaces its rows instead of duplicating them.
        PreparedStatement psDeleteLogData = con.prepareStatement( query );
        psDeleteLogData.setInt( 1, loader.getSourceId() );
        psDeleteLogData.setString( 2, fileInfo.getSQLHourString() );
        psDeleteLogData.executeUpdate();
        psDeleteLogData.close();

        // Инициализируем данные 
        init( tableName, fileInfo, loader );            

        // Добавляем строки в лог-таблицу
        BufferedReader br = new BufferedReader( new InputStreamReader( zis ) );
        String line = null;

        // Each text line of the entry goes to the subclass in file order and is counted on the
        // loader.
        while( ( line = br.readLine() ) != null ) {
            insertLineToBase( line );
            loader.incrementRecordCount();
        }

        // закрываем соединение с файлом.
        zis.close();
        // удаляем файл с диска.
        file.delete();

        // Устанавливаем размер и время изменения.

        // Проверяем наличие таблицы с даннами о источниках.
        String source_data = "source_data_" + fileInfo.getYYYYMM();

        // The monthly table "source_data_<yyyyMM>" holds, for each source and hour, the remote
        // file size and modification time plus a process flag that
        // DefaultDataProcess.markProcessed sets.
        query = new StringBuffer()
                        .append( "CREATE TABLE IF NOT EXISTS " ).append( source_data )
                        .append( " ( source_id int(10) unsigned NOT NULL default '0', " )
                        .append( "dt datetime NOT NULL default '0000-00-00 00:00:00', " )
                        .append( "size bigint(20) NOT NULL default '0', " )
                        .append( "modtime bigint(20) NOT NULL default '0', " )
                        .append( "process tinyint(4) NOT NULL default '0', " )
                        .append( "KEY source_id (source_id,dt) ) ENGINE=MyISAM" ).toString();

        Statement st = con.createStatement();
        st.execute( query );
        st.close();

        query = new StringBuffer().append( "UPDATE " ).append( source_data ).append( " SET size=?, modtime=? " )
                        .append( "WHERE source_id=? AND dt=?" ).toString();

        PreparedStatement psUpdateSourceData = con.prepareStatement( query );
        psUpdateSourceData.setLong( 1, fileInfo.getSourceSize() );
        psUpdateSourceData.setLong( 2, fileInfo.getSourceTime() );
        psUpdateSourceData.setInt( 3, loader.getSourceId() );
        psUpdateSourceData.setString( 4, fileInfo.getSQLDateTimeString() );
        // This is update-then-insert keyed by source and hour: the key on (source_id, dt) is not
        // unique, so the row count decides whether a new row is inserted.
        int updateCount = psUpdateSourceData.executeUpdate();
        psUpdateSourceData.close();
        
        if( updateCount == 0 ) {
            query = new StringBuffer().append( "INSERT INTO " ).append( source_data )
                            .append( " ( source_id, dt, size, modtime ) VALUES ( ?, ?, ?, ? )" ).toString();
            PreparedStatement psInsertSourceData = con.prepareStatement( query );
            psInsertSourceData.setInt( 1, loader.getSourceId() );
            psInsertSourceData.setString( 2, fileInfo.getSQLDateTimeString() );
            psInsertSourceData.setLong( 3, fileInfo.getSourceSize() );
            psInsertSourceData.setLong( 4, fileInfo.getSourceTime() );
            psInsertSourceData.executeUpdate();
            psInsertSourceData.close();
        }

        // Removes this load task and any task whose count has reached zero or below.
        query = "DELETE FROM task_load WHERE id=? OR count<=0";
        PreparedStatement psDeleteTaskLoad = con.prepareStatement( query );
        psDeleteTaskLoad.setInt( 1, loader.getTaskId() );
        psDeleteTaskLoad.executeUpdate();
        psDeleteTaskLoad.close();
        
        // Deleting and then reinserting the (mid, hour, source) row leaves exactly one processing
        // task for this hour, even when the file is loaded again; dt has the form "yyyy-MM-dd
        // HH:00:00".
        query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";
        PreparedStatement psDeleteTaskProccess = con.prepareStatement( query );
        psDeleteTaskProccess.setString( 1, (String)source.get( "mid" ) );
        psDeleteTaskProccess.setString( 2, dateTimeStr );
        psDeleteTaskProccess.setInt( 3, loader.getSourceId() );
        psDeleteTaskProccess.executeUpdate();
        psDeleteTaskProccess.close();

        query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
        PreparedStatement psInsertTaskProccess = con.prepareStatement( query );
        psInsertTaskProccess.setString( 1, (String)source.get( "mid" ) );
        psInsertTaskProccess.setString( 2, dateTimeStr );
        psInsertTaskProccess.setInt( 3, loader.getSourceId() );
        psInsertTaskProccess.executeUpdate();
        psInsertTaskProccess.close();
    }

    /**
     * инициализация данных перед загрузкой строк файла.
     * 
     * @param tableName
     * @param fileInfo
     * @param loader
     */
    protected abstract void init( String tableName, FileInfo fileInfo, Loader loader );

    /**
     * Вставка строки в БД.
     * 
     * @param line - строка на вставку.
     */
    protected abstract void insertLineToBase( String line );

    /**
     * создание таблицы по имени.
     * 
     * @param tableName
     */
    protected abstract void createTable( String tableName );
}
