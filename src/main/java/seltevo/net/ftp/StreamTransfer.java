package seltevo.net.ftp;

import java.io.RandomAccessFile;

/** Transfer command streams
 * Superclass to Gets and Puts using file streams (for instance not for ASCII dirListings)
 * A Transfer is a one-shot object; it can't be restated
 */
public abstract class StreamTransfer extends FileTransfer {
	/************************************************************/
	protected RandomAccessFile raf;
	/**
	 * start and lastEvent are times in milliseconds, of the transfer start and of the last
	 * progress event; total counts bytes, including any restart offset.
	 */
	protected long start, lastEvent, total;
	/************************************************************/
	public StreamTransfer(Ftp ftp, java.io.File localFile, String remoteName, String commandString) {
		super(ftp, localFile, remoteName, commandString);
	} /* StreamTransfer() */
	/************************************************************/
} /* class StreamTransfer */
