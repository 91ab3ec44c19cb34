/*
 * Contract for module processors, called either with module, hour and source id or with a finished
 * Loader.
 */
package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.Timestamp;

public interface DataProcessInterface {
    
    void proccess( int mid, Timestamp time, int sourceId, Connection con );
    
    void proccess( int mid, Loader loader, Connection con );    
}
