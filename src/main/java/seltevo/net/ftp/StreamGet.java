package seltevo.net.ftp;

import java.io.RandomAccessFile;

/**
 * Get a file using streams
 * Made into a utility class, it fires TransferEvents
 */
public class StreamGet extends StreamTransfer {
	/************************************************************/
	public StreamGet(Ftp ftp, java.io.File dir, String filename) {
		super(ftp, dir, filename, "RETR "+filename);
	} /* StreamGet() */
	/************************************************************/
	protected void before() throws java.io.IOException {
		// Opening with "rw" does not truncate, so without a restart the old file is removed first;
		// otherwise a shorter download would keep the old file's tail.
		if (!restart && localFile.exists()) localFile.delete();
		raf = new RandomAccessFile(localFile, "rw");
		// The local write position and the REST offset both come from total, so the resumed data
		// lands right after the bytes already present.
		if (restart) {
			raf.seek(total);
			ftp.command("REST "+total);
		} // if
	} /* before */
	/************************************************************/
	protected void doIt() throws java.io.IOException {
		java.io.InputStream in = null;
		try {
			in = dataSocket.getInputStream();
			// state is created only once the data stream is open; after() takes a null state to
			// mean the transfer never started.
			state = new TransferEvent(ftp, TransferEvent.GET, remoteName, getHostFileSize());
			if (restart) state.setStartsize(total);
			// notify startup
			start = System.currentTimeMillis();
			lastEvent = start;
			ftp.fireTransferStartedEvent(state);
			// do from aside (to be able to interrupt with Abort)
			try {
				if (ftp.getType() == 'A') asciiGet(in);
				else binaryGet(in);
			}
			catch (java.net.SocketException e) {
				// abort() closes the socket, which raises an exception here
				if (!aborted) throw e;
			} // try
			// notify end
			state.update(total, System.currentTimeMillis() - start);
			state.setState(aborted ? TransferEvent.ABORTED : TransferEvent.COMPLETED);
			ftp.fireTransferEndedEvent(state);
		}
		finally {
			if (in != null) in.close();
		} // try
	} /* doIt() */
	/************************************************************/
	protected void after() throws java.io.IOException {
		// The file is closed before its length is checked; an empty file is deleted only when
		// state was never created.
		if (raf != null) raf.close();
		// delete a failing file transfer
		if (state == null && localFile.length() == 0) localFile.delete();
	} /* after() */
	/************************************************************/
	protected void binaryGet(java.io.InputStream in) throws java.io.IOException {
		byte b[] = new byte[ftp.getBufferSize()];
		int n;
		while ((n = in.read(b)) > -1) {
			raf.write(b, 0, n);
			total += n;
			if (System.currentTimeMillis() > lastEvent+PROGRESS_INTERVAL) {
				lastEvent = System.currentTimeMillis();
				state.update(total, lastEvent - start);
				ftp.fireTransferProgressEvent(state);
			} // if
		} // while
	} /* binaryGet() */
	/************************************************************/
	protected void asciiGet(java.io.InputStream in) throws java.io.IOException {
		byte b[] = new byte[ftp.getBufferSize()];
		int n;
		while ((n = in.read(b)) > -1) {
			// bStart and bCount mark the current run of plain bytes, written in one call when a CR,
			// an LF or the end of the buffer is reached.
			int bStart = 0, bCount = 0;
			for (int i = 0; i < n; i++) {
				switch (b[i]) {
					// CR becomes the local line separator and LF is dropped, so "ab\r\n" is
					// written as "ab\n" where the separator is "\n".
					case CR:
						if (bCount > 0) {
							raf.write(b, bStart, bCount);
							bCount = 0;
						} // if
						raf.write(LINESEP);
						break;
					case LF:
						if (bCount > 0) {
							raf.write(b, bStart, bCount);
							bCount = 0;
						} // if
						break;
					default:
						if (bCount++ == 0) bStart = i;
				} // switch
			} // for
			if (bCount > 0) raf.write(b, bStart, bCount);
			// total counts bytes received, not bytes written: that example adds 4 to total while 3
			// reach the file.
			total += n;
			if (System.currentTimeMillis() > lastEvent+PROGRESS_INTERVAL) {
				lastEvent = System.currentTimeMillis();
				state.update(total, lastEvent - start);
				ftp.fireTransferProgressEvent(state);
			} // if
		} // while
	} /* asciiGet() */
	/************************************************************/
} /* class StreamGet */
