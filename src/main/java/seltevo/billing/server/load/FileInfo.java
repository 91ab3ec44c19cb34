/*
 * Describes one hourly data file. A calendar truncated to the hour supplies its directory, file
 * name and SQL date strings, and the object holds the size and modification time of the source
 * file and of the database record. Loaders fill in the source values, needLoadFile compares them
 * with the database values, and the File found or downloaded is stored for DefaultBaseLoader to
 * read. With a null calendar, every formatted getter returns null.
 */
package seltevo.billing.server.load;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileInfo {

    private long sourceSize = -1;
    private long dbSize = -1;
    private long sourceTime = -1;
    private long dbTime = -1;
    private Calendar calendar;
    private File file;

    public FileInfo( Calendar calendar ) {
        // The clone keeps later changes to the caller's calendar from moving this file's hour.
        setCalendar( (Calendar)calendar.clone() );
    }

    public String getPath( String fs ) {
        if( fs == null ) {
            fs = System.getProperty( "file.separator" );
        }

        // Quoted separators are literal text, so with "/" the result is the separator, the
        // four-digit year, the separator, then the two-digit month.
        return format( new StringBuffer().append( "'" ).append( fs ).append( "'yyyy" )
                                                  .append( "'" ).append( fs ).append( "'MM" ).toString() );
    }

    public String getFileName() {
        // For example, day 5 at hour 13 gives "05_13".
        return format( "dd'_'HH" );
    }

    public String getLocalFileName() {
        return format( "yyyy'_'MM'_'dd'_'HH" );
    }

    public Date getDate() {
        return calendar.getTime();
    }

    public String getSQLHourString() {
        return format( "HH" );
    }

    public String getSQLDateString() {
        return format( "yyyy'-'MM'-'dd" );
    }

    public String getSQLDateTimeString() {
        return format( "yyyy'-'MM'-'dd HH':00:00'" );
    }

    public String getYYYYMMDD() {
        return format( "yyyyMMdd" );
    }

    public String getYYYYMM() {
        return format( "yyyyMM" );
    }

    public long getSourceSize() {
        return sourceSize;
    }

    public long getSourceTime() {
        return sourceTime;
    }

    public File getFile() {
        return file;
    }

    public void setDBSize( long size ) {
        this.dbSize = size;
    }

    public void setDBTime( long time ) {
        this.dbTime = time;
    }

    public void setSourceSize( long size ) {
        this.sourceSize = size;
    }

    public void setSourceTime( long time ) {
        this.sourceTime = time;
    }

    public void setFile( File file ) {
        this.file = file;
    }
    
    public void setCalendar( Calendar calendar ) {
        this.calendar = calendar;

        if( calendar == null ) {
            return;
        }

        // Minutes and seconds are zeroed so every string describes the whole hour; milliseconds
        // are left unchanged.
        this.calendar.set( Calendar.MINUTE, 0 );
        this.calendar.set( Calendar.SECOND, 0 );
    }

    /**
     * An unknown value (-1) on either side forces a load; otherwise a load is needed when sizes or
     * times differ. For example, sizes 100 and 100 with times 5 and 6 give true, and equal sizes
     * with equal times give false.
     */
    public boolean needLoadFile() {
        if( sourceSize == -1 || dbSize == -1 ) {
            return true;
        }
        else if( sourceSize != dbSize ) {
            return true;
        }
        if( sourceTime == -1 || dbTime == -1 ) {
            return true;
        }
        else if( sourceTime != dbTime ) {
            return true;
        }
        else {
            return false;
        }
    }

    public String toString() {
        return new StringBuffer()
                .append( "path = " ).append( getPath( null ) ).append( ";  fileName = " ).append( getFileName() ).append( " " )
                .append( "sourceSize = " ).append( sourceSize ).append( "; sourceTime = " ).append( sourceTime ).toString();
    }

    private String format( String pattern ) {
        if( calendar == null ) {
            return null;
        }
        // A new formatter is built on each call, so no formatter state is shared.
        DateFormat dateFormat = new SimpleDateFormat( pattern );
        return dateFormat.format( calendar.getTime() );
    }
}
