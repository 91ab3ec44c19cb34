/*
 * Base thread for one load task. It holds the task and source ids, the source settings table, the
 * FileInfo and the temp directory path. The constructor starts the thread itself, so a subclass's
 * run begins as soon as the object is built. The base class adds no work of its own to run, and
 * isLoad reports whether a subclass prepared a file for saving.
 */
package seltevo.billing.server.load;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Loader extends Thread {
    
    /**
     * Written by the loader thread; other threads see its final value reliably after joining that
     * thread.
     */
    protected boolean load = false;    
    /**
     * Task start time in milliseconds, set at construction; DefaultBaseLoader logs the elapsed
     * time from it.
     */
    private long time = 0;
    protected int taskId = 0;
    protected int sourceId = 0;
    protected FileInfo fileInfo;
    protected String tempDirPath;
    protected Hashtable source;
    private long recordCount = 0;
    protected Logger logger = null;
    
    public Loader( int taskId, int sourceId, Hashtable source, FileInfo fileInfo, String tempDirPath ) {
        this.time = System.currentTimeMillis();
        this.taskId = taskId;
        this.sourceId = sourceId;
        this.source = source;
        this.fileInfo = fileInfo;
        this.tempDirPath = tempDirPath;
        this.logger = Logger.getLogger( "dataloader" );
        
        // start comes last, so every field above is set before run can read it.
        start();
    }

    public long getRecordCount() {
        return recordCount;
    }
    
    public void incrementRecordCount() {
        this.recordCount++;
    }
    
    public void setTaskStartTime( long value ) {
        this.time = value;
    }
    
    public long getTaskStartTime() {
        return this.time;
    }
    
    public boolean isLoad() {
        return load;
    }

    public Hashtable getSource() {
        return source;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public int getSourceId() {
        return sourceId;
    }
    
    public String getSourceTitle() {
        return (String)source.get( "title" );
    }

    public int getTaskId() {
        return taskId;
    }
    
    public boolean needLoadFile() {
        // Returns false when there is no FileInfo.
        return fileInfo != null ? fileInfo.needLoadFile() : false;
    }    
}
