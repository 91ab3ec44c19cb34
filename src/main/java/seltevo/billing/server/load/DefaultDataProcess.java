/*
 * Base for module processors, with helpers for monthly tables. clearErrorLog and getInsertErrorLog
 * work on "data_log_error_<yyyyMM>" for one module, day and hour. markProcessed sets bit 1 of the
 * process flag in "source_data_<yyyyMM>" for one source and hour. markProcessed uses the con field
 * rather than a parameter, so a subclass must assign con before calling it. The date formats and
 * the query field are instance state shared by all calls on an instance.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public abstract class DefaultDataProcess implements DataProcessInterface {

    /**
     * Despite its name, this gives the "yyyyMM" month suffix used by every table name in this
     * class.
     */
    protected SimpleDateFormat format = new SimpleDateFormat( "yyyyMM" );
    protected SimpleDateFormat YYYYMMDD = new SimpleDateFormat( "yyyyMMdd" );
    protected SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
    protected SimpleDateFormat hourFormat = new SimpleDateFormat( "dd-MM-yyyy HH:00:00" );
    protected Logger logger = Logger.getLogger( "dataloader" );
    /**
     * Static, so all processors share one instance, built when the class is initialized.
     */
    protected static SetupData setup = new SetupData( "data.data" );
    protected String query = null;
    protected ContractUtils _cu;
    protected Connection con;

    @Override
    public abstract void proccess( int mid, Timestamp time, int sourceId, Connection con );

    @Override
    public abstract void proccess( int mid, Loader loader, Connection con );

    protected void clearErrorLog( Connection con, Date dt, int hh, int mid ) throws SQLException {
        String tableName = "data_log_error_" + format.format( dt );

        // If the month's error table does not exist yet, there is nothing to delete.
        if( Utils.tableExists( con, tableName ) ) {
            query = "DELETE FROM " + tableName + " WHERE dt=? AND hh=? AND mid=?";

            PreparedStatement psDeleteError = con.prepareStatement( query );
            psDeleteError.setDate( 1, dt );
            psDeleteError.setInt( 2, hh );
            psDeleteError.setInt( 3, mid );
            try {
                psDeleteError.executeUpdate();
            }
            finally {
                psDeleteError.close();
            }
        }
    }

    /**
     * Returns an insert with date, hour and mid already bound; the caller sets parameters 4 and 5
     * (msg_title, msg_data), executes it and closes it.
     */
    protected PreparedStatement getInsertErrorLog( Connection con, Date dt, int hh, int mid ) throws SQLException {
        String tableName = "data_log_error_" + format.format( dt );

        if( !Utils.tableExists( con, tableName ) ) {
            // Если таблицы нет - создаем
            query = new StringBuffer()
                            .append( "CREATE TABLE IF NOT EXISTS " )
                            .append( tableName )
                            .append( "( id int(11) NOT NULL auto_increment, " )
                            .append( "dt date NOT NULL default '0000-00-00', " )
                            .append( "hh tinyint(4) NOT NULL default '0', " )
                            .append( "mid int(11) NOT NULL default '0', " )
                            .append( "msg_title varchar(100) NOT NULL default '', " )
                            .append( "msg_data text NOT NULL default '', " )
                            .append( "PRIMARY KEY (id), KEY mid_dt_hh (mid,dt,hh) ) ENGINE=MyISAM" ).toString();

            con.createStatement().executeUpdate( query );
        }

        // The null lets the auto_increment id be assigned by the database; the order of values
        // must match the CREATE TABLE above.
        query = "INSERT INTO " + tableName + " VALUES ( null, ?, ?, ?, ?, ? )";
        PreparedStatement psInsertError = con.prepareStatement( query );
        psInsertError.setDate( 1, dt );
        psInsertError.setInt( 2, hh );
        psInsertError.setInt( 3, mid );

        return psInsertError;
    }

    protected void markProcessed( Timestamp time, int source ) throws SQLException {
        String tableName = "source_data_" + format.format( time );

        // If the month's source table is missing, the source is not marked at all.
        if( Utils.tableExists( con, tableName ) ) {
            // "process | 1" sets the lowest bit and keeps the other bits; for example, 2 becomes 3
            // and 1 stays 1.
            query = "UPDATE " + tableName + " SET process=process | 1 WHERE dt=? AND source_id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setTimestamp( 1, time );
            ps.setInt( 2, source );
            int updateCount = ps.executeUpdate();
            ps.close();

            // With no row for this source and hour, one is inserted with process already set to 1,
            // and size and modtime take their column defaults of 0.
            if( updateCount == 0 ) {
                query = new StringBuffer()
                                .append( "INSERT INTO " )
                                .append( tableName )
                                .append( " ( source_id, dt, process ) VALUES ( ?, ?, 1 )" ).toString();

                ps = con.prepareStatement( query );
                ps.setInt( 1, source );
                ps.setTimestamp( 2, time );
                ps.executeUpdate();
                ps.close();

            }
        }
    }
}
