/*
 * Hands loading and processing of a downloaded file to module-specific classes found by
 * reflection. For a module id, Utils.getModuleServerPackage returns a package name, and the class
 * "BaseLoader" or "DataProcess" in that package is created with its no-argument constructor and
 * cast to DataLoaderInterface or DataProcessInterface. loadData borrows its own pooled connection
 * for the lookup, while both processData overloads use the connection the caller passes in. Any
 * reflection or handler exception is printed and swallowed, so the caller gets no failure signal.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Hashtable;

public class DataLoadAndProcess {

    private SetupData setup = null;

    public DataLoadAndProcess(SetupData setup) {
        this.setup = setup;
    }

    public void loadData( Loader loader ) {
        if( loader != null ) {
            // переопределяем класс, в соответствии с типом загрузки данных
            Connection con = setup.getDBConnectionFromPool();

            // The "mid" entry of the source table is parsed with Integer.parseInt directly here,
            // so it must be a numeric string, unlike in processData(Loader, Connection).
            String server_pack = Utils.getModuleServerPackage( con, Integer.parseInt( (String)loader.getSource().get( "mid" ) ) );

            if( server_pack != null ) {
                try {
                    String name = server_pack + ".BaseLoader";
                    // For example, package "a.b" gives class "a.b.BaseLoader"; init must run
                    // before saveData because saveData takes its connection from the setup passed
                    // to init.
                    DataLoaderInterface base_loader = (DataLoaderInterface)Class.forName( name ).newInstance();

                    base_loader.init( setup );
                    base_loader.saveData( loader );
                }
                catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
            
            // For a handler based on DefaultBaseLoader, saveData borrows and returns a second
            // pooled connection of its own, so this one is only used for the package lookup.
            setup.returnConToPool( con );
        }
    }

    public void processData( int mid, Timestamp time, int sourceId, Connection con ) {
        // Does nothing unless mid is positive, time is set and sourceId is zero or more.
        if( mid > 0 && time != null && sourceId > -1 ) {
            String server_pack = Utils.getModuleServerPackage( con, mid );

            if( server_pack != null ) {
                try {
                    String name = server_pack + ".DataProcess";
                    DataProcessInterface proccess = (DataProcessInterface)Class.forName( name ).newInstance();

                    proccess.proccess( mid, time, sourceId, con );
                }
                catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void processData( Loader loader, Connection con ) {
        FileInfo fileInfo = loader.getFileInfo();
        Hashtable source = loader.getSource();
        // -1 is the fallback passed to parseIntString, and the mid > 0 check below rejects it, so
        // nothing is dispatched.
        int mid = CommonUtils.parseIntString( (String)source.get( "mid" ), -1 );

        if( mid > 0 && fileInfo != null ) {
            String server_pack = Utils.getModuleServerPackage( con, mid );

            if( server_pack != null ) {
                try {
                    String name = server_pack + ".DataProcess";
                    DataProcessInterface proccess = (DataProcessInterface)Class.forName( name ).newInstance();

                    proccess.proccess( mid, loader, con );
                }
                catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
