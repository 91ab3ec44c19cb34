/*
 * Downloads one hourly zip file from an FTP server on the loader's own thread. run reads host,
 * user and password from the source table, changes to the "/yyyy/MM" directory of the file's hour,
 * and records the remote size and modification time in FileInfo. If FileInfo.needLoadFile reports
 * a change, it downloads "dd_HH.zip" into the temp directory, sets it as the file to save and sets
 * load. Failures are logged and leave load false.
 */
package seltevo.billing.server.load;

import seltevo.net.FtpError;
import seltevo.net.ftp.Ftp;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

public class FTPLoader extends Loader {

    public FTPLoader( int taskId, int sourceId, Hashtable source, FileInfo fileInfo, String tempDirPath ) {
        super( taskId, sourceId, source, fileInfo, tempDirPath );
    }

    public void run() {
        logger.info( new StringBuffer()
                .append( taskId ).append( " Load data FROM ftp://" )
                .append( (String)source.get( "name" ) ).append( fileInfo.getPath( "/" ) )
                .append( "/" ).append( fileInfo.getFileName() ).toString() );
        String host = (String)source.get( "name" );

        // A missing host becomes empty and is rejected below.
        if( host == null ) {
            host = "";
        }
        host = host.trim();
        String fileName = fileInfo.getFileName() + ".zip";

        Ftp ftp = new Ftp();

        try {
            ftp.setTrace( false );
            ftp.setTraceDestination( new PrintWriter( System.err, true ) );

            // The exception goes straight to the outer handler, so an empty host is logged as a
            // host error together with the source id.
            if( "".equals( host ) ) {
                throw new Exception( "Host = \"" + host + "\" [ sourceId = " + sourceId + " ]" );
            }

            logger.info( taskId + " Connect to host: " + host );

            ftp.connect( host );
            String user = (String)source.get( "user" );

            if( user == null ) {
                user = "";
            }
            String pswd = (String)source.get( "pswd" );

            if( pswd == null ) {
                pswd = "";
            }
            ftp.login( user, pswd );
            ftp.setType( 'I' );

            // Текущая директория
            ftp.cd( fileInfo.getPath( "/" ) );

            // If the size or time lookup fails, both are set to -1, which makes needLoadFile
            // return true, so the file is still fetched.
            try {
                // фиксируем размер терминального файла
                fileInfo.setSourceSize( ftp.size( fileName ) );

                // фиксируем время модификации терминального файла
                Date date = ftp.time( fileName );

                // With no time returned, sourceTime keeps its previous value, which is -1 for a
                // new FileInfo.
                if( date != null ) {
                    fileInfo.setSourceTime( date.getTime() );
                }
            }
            catch( FtpError ftpError ) {
                fileInfo.setSourceSize( -1 );
                fileInfo.setSourceTime( -1 );
            }

            if( fileInfo.needLoadFile() ) {
                try {
                    String fs = System.getProperty( "file.separator" );

                    if( !tempDirPath.endsWith( fs ) ) {
                        tempDirPath = tempDirPath + fs;
                    }

                    // For example, source 7 gives "7_yyyy_MM_dd_HH.zip"; the prefix keeps files
                    // for the same hour from different sources apart in one temp directory.
                    String localFile = tempDirPath + sourceId + "_" + fileInfo.getLocalFileName() + ".zip";

                    ftp.get( fileInfo.getFileName() + ".zip", localFile );
                    fileInfo.setFile( new File( localFile ) );
                    // load is set only after a successful download; it is read through isLoad.
                    load = true;
                }
                catch( Exception e ) {
                    logger.error( taskId + " Error load file - " + fileInfo.getFileName() + " [ " + e.getMessage() + " ]" );
                }
            }
            ftp.disconnect();
            logger.info( taskId + " Disconnect from host: " + host );
        }
        catch( Exception e ) {
            if( logger != null ) {
                logger.error( taskId + " Error host = " + host + " [ " + e.getMessage() + " ]" );
            }
            // A connection made before the error is closed too; with none, this fails and is ignored.
            try {
                ftp.disconnect();
            }
            catch( Exception ex ) {
            }
        }
    }
}
