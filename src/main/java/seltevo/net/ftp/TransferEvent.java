package seltevo.net.ftp;

/** Ftp transfer event
 * <I>TransferEvents</I> have different <I>States</I>.
 * 
 * <br><B>ACTIVE</B> is fired when transfer is started, summarizing basic info about the transfer;
 * this event <B>does not have byteCount, duration and rate</B>.
 * 
 * <br><B>COMPLETED</B> is fired when transfer is completed without problems.
 * This event has <B>filesize, byteCount, duration and rate</B> set to their values at the end of the transfer.
 * 
 * <br><B>ABORTED</B> is fired when transfer is aborted by calling <B>Ftp.abort()</B> or <B>Transfer.abort()</B>.
 * This event has <B>byteCount filesize, duration and rate</B> values set to their values at the time of the <B>abort()</B>.
 * 
 * <br>NOTE: this implementation uses a simple constructure. Subclasses (optimized for each type of transfer)
 * can be made.
 */
public class TransferEvent extends java.util.EventObject {
	/************************************************************/
	public static final int GET = 1, PUT = 2;
	/**
	 * The state values overlap the GET and PUT values, so type and state must not be mixed.
	 */
	public static final int
		ACTIVE    = 1,
		COMPLETED = 2,
		ABORTED   = 3,
		ERROR     = 4;
	/************************************************************/
	protected String filename;
	protected int type, state;
	protected long startsize, byteCount;
	/**
	 * A filesize below zero means the size is unknown, and toString then leaves it out.
	 */
	long filesize;
	protected long duration;
	/************************************************************/
	public TransferEvent(Object source, int type, String filename, long filesize) {
		super(source);
		this.type = type;
		this.filename = filename;
		this.filesize = filesize;
		this.state = ACTIVE;
		this.byteCount = 0;
		this.duration = 0;
		// bytes already present before a restart, left out of the transfer rate
		startsize = 0;
	} /* TransferEvent() */
	/************************************************************/
	protected void setStartsize(long i) { startsize = i; }
	/************************************************************/
	public String getFilename() { return filename; }
	/************************************************************/
	public long getFilesize() { return filesize; }
	/************************************************************/
	public int getType() { return type; }
	/************************************************************/
	public int getState() { return state; }
	/************************************************************/
	protected void setState(int i) { state = i; }
	/************************************************************/
	public long getByteCount() { return byteCount; }
	/************************************************************/
	protected void setByteCount(long i) { byteCount = i; }
	/************************************************************/
	public long getDuration() { return duration; }
	/************************************************************/
	protected void setDuration(long i) { duration = i; }
	/************************************************************/
	public int getTransferRate() {
		// For example, startsize 1000, byteCount 6000 and duration 2500 ms give 5000*1000/2500 =
		// 2000 bytes/sec. A zero duration gives 0.
		return (duration != 0 ? (int)(1000*(byteCount-startsize)/duration) : 0);
	} /* getTransferRate() */
	/************************************************************/
	// -1 if unknown, else from 0 to 100
	public int getPercent() {
		// A size of zero or less gives -1, and COMPLETED always reports 100. Otherwise 250 of 1000
		// bytes gives 25, truncated toward zero.
		return filesize > 0 ?
			(state == COMPLETED ? 100 :
			(int)(100 * byteCount / filesize)) : -1;
	} /* getPercent() */
	/************************************************************/
	protected void update(long bytes, long dur) {
		// Both values are totals since the start, not increments: the running byte count and the
		// elapsed milliseconds.
		byteCount = bytes;
		duration = dur;
	} /* update() */
	/************************************************************/
	public String toString() {
		switch (state) {
			case ACTIVE:
				return (type == GET ? "Getting " : "Putting ") + filename+
					      " "+(filesize < 0 ? "" : getPercent()+"% of "+filesize+" bytes")+
						  " at "+getTransferRate()+" bytes/sec";
			case COMPLETED:
				return (type == GET ? "Did get " : "Did put ") + filename+
					      " "+(filesize < 0 ? "" : filesize+" bytes")+" at "+getTransferRate()+" bytes/sec";
			case ABORTED:
				return (type == GET ? "Get " : "Put ") + filename+
					      " "+(filesize < 0 ? "" : filesize+" bytes")+" aborted after "+byteCount+" bytes";
			case ERROR:
				return (type == GET ? "Get " : "Put ") + filename+
					      " "+(filesize < 0 ? "" : filesize+" bytes")+" failed after "+byteCount+" bytes";
			// An unknown state has no text and yields null.
			default: return null;
		} // switch
	} /* toString() */
	/************************************************************/
} /* class TransferEvent */
