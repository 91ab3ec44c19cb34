/*
 * Contract for module loaders: init receives the setup, then saveData stores the file prepared by
 * a finished Loader.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.util.SetupData;

public interface DataLoaderInterface {
        
    void init( SetupData setup );    
    
    void saveData( Loader loader );
}
