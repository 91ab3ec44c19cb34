/*
 * Reads and writes mail dispatch settings in the user_dispatch and user_dispatch_reference tables
 * over one JDBC connection given at construction. A reference row names a module and a class, and
 * each user_dispatch row's type column holds the id of a reference. getDispatch resolves that
 * reference, creates its class by name as a UserDispatch, fills it from the row and has it parse
 * its params string. updateUserDispatch goes the other way, serialising the object's parameter map
 * before inserting or updating the row. Most failures are printed and turned into an empty list or
 * null.
 */
package seltevo.billing.server.mail.bean;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DispatchManager
{

    /**
     * Query string of the web action for the contract module's Subscription page; nothing in this
     * class reads it.
     */
    public static final String editorURL = "webexecuter?mid=contract&module=contract&action=Subscription";

    /**
     * Every query here uses this connection, and nothing in this class closes it, so it stays in
     * the caller's hands.
     */
    private Connection con; 

    public DispatchManager( Connection con )
    {
        this.con = con;
    }

    /**
     * get vector of all available dispatch references
     *
     * @param mids - comma separated list
     * @return Vector( DispatchReference(s)... )
     */
    public Vector getReferences( String mids )
    {
        // Returns an empty Vector when mids holds anything but digits, commas and whitespace, or
        // when the query fails; rows are grouped by mid, so each listed module id gives one
        // reference row.
        Vector result = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;

        // the list is put into the query as is, so only numbers and separators are accepted
        if( mids != null && !mids.matches( "[\\d,\\s]*" ) )
        {
            System.err.println( "Params error DispatchManager::getReferences()" );
            return result;
        }

        try
        {
            // The list is placed verbatim inside IN ( ... ), so mids "3, 7" gives WHERE mid IN (
            // 3, 7 ) GROUP BY mid.
            query = new StringBuffer()
                .append( "SELECT * FROM user_dispatch_reference WHERE mid IN ( " )
                .append( mids )
                .append( " ) GROUP BY mid" )
                .toString();
            ps = con.prepareStatement( query );
            rs = ps.executeQuery();
            while( rs.next() )
            {
                // The object is added before its fields are loaded, so if loading throws, the
                // partly filled reference stays in the returned list.
                DispatchReference dr = new DispatchReference();
                result.add( dr );
                loadDispatchReference( rs, dr );
            }            
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * get DispatchReference from id
     *
     * @param id
     * @return DispatchReference
     */
    public DispatchReference getReference( int id )
    {
        // Returns null when no row has this id or the query fails; getDispatch uses that null to
        // detect a missing reference.
        DispatchReference result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;
        
        try
        {
            query = "SELECT * FROM user_dispatch_reference WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            rs = ps.executeQuery();
            if( rs.next() )
            {
                result = new DispatchReference();
                loadDispatchReference( rs, result );
            }
            rs.close();
            ps.close();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
                
        return result;
    }

    /**
     * Copies the reference columns onto dr; the caller must already have moved rs onto a row.
     */
    private void loadDispatchReference( ResultSet rs, DispatchReference  dr ) throws SQLException
    {
        dr.setID( rs.getInt( "id" ) );
        dr.setModuleID( rs.getInt( "mid" ) );
        dr.setModule( rs.getString( "module" ) );
        dr.setClassName( rs.getString( "class_name" ) );
        dr.setWebAction( rs.getString( "web_action" ) );
        dr.setTitle( rs.getString( "title" ) );
    }


    /**
     * Lists a contract's dispatches sorted by title. Rows whose reference or class cannot be
     * resolved come back null from getDispatch and are left out, so the list can be shorter than
     * the row count.
     */
    public Vector getUserDispatches( int cid )
    {
        Vector result = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;

        try
        {
            query = "SELECT * FROM user_dispatch WHERE cid=? ORDER BY title";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            rs = ps.executeQuery();
            while( rs.next() )
            {
                UserDispatch disp = getDispatch( rs );
                if( disp != null )
                {
                    result.add( disp );
                }
            }            
            rs.close();
            ps.close();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Loads the dispatches of all contracts whose status equals STATUS_ACTIVE (1), skipping rows
     * that cannot be resolved, as getUserDispatches does.
     */
    public Vector getActiveDispatches()
    {
        Vector result = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;

        try
        {
            query = "SELECT * FROM user_dispatch WHERE status=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, UserDispatch.STATUS_ACTIVE );
            rs = ps.executeQuery();
            while( rs.next() )
            {
                UserDispatch disp = getDispatch( rs );
                if( disp != null )
                {
                    result.add( disp );
                }
            }            
            rs.close();
            ps.close();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Returns null when the id is absent, the query fails or getDispatch cannot build the object.
     */
    public UserDispatch getUserDispatch( int id )
    {
        UserDispatch result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;
        
        try
        {
            query = "SELECT * FROM user_dispatch WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            rs = ps.executeQuery();
            if( rs.next() )
            {
                result = getDispatch( rs );
            }
            rs.close();
            ps.close();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Turns the current row into a concrete UserDispatch. The type column is looked up as a
     * reference id through getReference, which runs its own query on the same connection while rs
     * is still open, and that reference's class_name is handed to CommonUtils.classByName.
     */
    private UserDispatch getDispatch( ResultSet rs )
    {
        UserDispatch result = null;
        try
        {
            int type = rs.getInt( "type" );
            DispatchReference ref = getReference( type );
            if( ref == null )
            {
                System.err.println( new StringBuffer()
                                    .append( "Dispatch ref " ).append( type )
                                    .append( " not found!!" ).toString() );
            }
            else
            {
                // The cast requires the named class to extend UserDispatch; any exception here, a
                // failed cast included, is caught below and leaves result null.
                result = (UserDispatch)CommonUtils.classByName( ref.getClassName() );
                if( result == null )
                {
                    System.err.println( new StringBuffer()
                                        .append( "Dispatch class=" ).append( ref.getClassName() )
                                        .append( " not found!" ).toString() );
                }
                else
                {
                    // The row must be loaded before takeParams, because takeParams splits the
                    // params string that loadDispatch sets.
                    loadDispatch( rs, result);
                    result.takeParams();
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * id is either the literal "new", which inserts a row and then stores the generated key on the
     * object, or an existing id passed as a string to the UPDATE. A null id or object is only
     * logged; SQL errors are printed and rethrown to the caller.
     */
    public void updateUserDispatch( String id, UserDispatch userDispatch ) throws SQLException
    {
        PreparedStatement ps = null;
        String query = null;
        
        if( id != null && userDispatch != null )
        {
            try
            {
                // Rebuilds the params string from the parameter map, so the stored column matches
                // the object's current pairs.
                userDispatch.serialiseParams();
                if( id.equals( "new" ) )
                {
                    query = "INSERT INTO user_dispatch ( cid, mails, type, params, title, status ) VALUES (?, ?, ?, ?, ?, ?)";
                    ps = con.prepareStatement( query );
                }
                else
                {
                    query = "UPDATE user_dispatch SET cid=?, mails=?, type=?, params=?, title=?, status=? WHERE id=?";
                    ps = con.prepareStatement( query );
                    // Parameter 7 exists only in the UPDATE text; the six shared columns are bound
                    // below in the same order for both statements.
                    ps.setString( 7, id );
                }
                ps.setInt( 1, userDispatch.getContractID() );
                ps.setString( 2, userDispatch.getMailList() );
                ps.setInt( 3, userDispatch.getDispatchType() );
                ps.setString( 4, userDispatch.getParams() );
                ps.setString( 5, userDispatch.getTitle() );
                ps.setInt( 6, userDispatch.getStatus() );
                ps.executeUpdate();

                if( id.equals( "new" ) )
                {
                    // Reads the new row's id through Utils.lastInsertId on this same connection
                    // and stores it on the object.
                    userDispatch.setID( Utils.lastInsertId( con ) );
                }                
            }
            catch ( SQLException ex )
            {
                ex.printStackTrace();
                throw ex;
            }
        }
        else
        {
            System.err.println( "Params error DispatchManager::updateUserDispatch()" );
        }
    }

    /**
     * Errors are printed and swallowed, so a caller cannot tell whether a row was removed.
     */
    public void deleteDispatch( int id )
    {
        PreparedStatement ps = null;
        String query = null;

        try
        {
            query = "DELETE FROM user_dispatch WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Copies all user_dispatch columns, including the raw params string, which stays unparsed
     * until takeParams runs.
     */
    private void loadDispatch( ResultSet rs, UserDispatch result ) throws SQLException
    {
        result.setID( rs.getInt( "id" ) );
        result.setContractID( rs.getInt( "cid" ) );
        result.setMailList( rs.getString( "mails" ) );
        result.setDispatchType( rs.getInt( "type" ) );
        result.setParams( rs.getString( "params" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setStatus( rs.getInt( "status" ) );
    }
}
