/*
 * Takes an hourly zip file from a local directory tree instead of downloading it. The "name"
 * source entry is the base directory, and the file is "<dir><sep>yyyy<sep>MM<sep>dd_HH.zip". Its
 * length and modification time are recorded for needLoadFile. If a load is needed, the file itself
 * becomes the file to save and load is set.
 */
package seltevo.billing.server.load;

import java.io.File;
import java.util.Hashtable;

public class FileLoader extends Loader {

    public FileLoader( int taskId, int sourceId, Hashtable source, FileInfo fileInfo, String tempDirPath ) {
        super( taskId, sourceId, source, fileInfo, tempDirPath );
    }

    public void run() {
        try {
            String fs = System.getProperty( "file.separator" );

            String dir = (String)source.get( "name" );

            if( dir == null ) {
                dir = "";
            }
            dir = dir.trim();

            if( "".equals( dir ) ) {
                throw new Exception( "Error: dir = \"" + dir + "\"" );
            }

            String fileName = new StringBuffer()
                        .append( dir ).append( fileInfo.getPath( fs ) ).append( fs )
                        .append( fileInfo.getFileName() )
                        .append( ".zip" ).toString();

            logger.info( taskId + " Load data from: " + fileName );

            File file = new File( fileName );

            try {
                // For a missing file, File.length and lastModified return 0 rather than throwing,
                // so both values become 0, not -1.
                fileInfo.setSourceSize( file.length() );
                fileInfo.setSourceTime( file.lastModified() );
            }
            catch( Exception ioError ) {
                fileInfo.setSourceSize( -1 );
                fileInfo.setSourceTime( -1 );
            }

            if( fileInfo.needLoadFile() ) {
                fileInfo.setFile( file );
                load = true;
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
