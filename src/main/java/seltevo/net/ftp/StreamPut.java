/*
 * Uploads a local file over an FTP data connection with STOR or APPE, driven by Transfer.start.
 * before opens the file read-only; on restart it asks the server for the remote size, seeks past
 * that many bytes and sends REST. doIt then streams the rest in binary or ASCII mode, depending on
 * the Ftp object's type, and fires started, progress and ended TransferEvents through the Ftp
 * object. The shared total counter feeds those events. The abort flag turns the SocketException
 * that abort() causes into an ABORTED end event.
 */
package seltevo.net.ftp;

import seltevo.net.FtpError;

import java.io.BufferedOutputStream;
import java.io.RandomAccessFile;

/**
 * Put a file using streams
 * Made into a utility class, it fires TransferEvents
 */
public class StreamPut extends StreamTransfer {
	/************************************************************/
	public StreamPut(Ftp ftp, java.io.File localFile, String remoteFilename, boolean append)
	{
		super(ftp, localFile, remoteFilename, (append ? "APPE " : "STOR ")+remoteFilename);
	} /* StreamPut() */
	/************************************************************/
	public StreamPut(Ftp ftp, java.io.File localFile, boolean append)
	{
		// The remote name defaults to the local file's own name.
		this(ftp, localFile, localFile.getName(), append);
	} /* StreamPut() */
	/************************************************************/
	protected void before() throws FtpError, java.io.IOException {
		raf = new RandomAccessFile(localFile, "r");
		if (restart) {
			// total starts at the remote size, which setStartsize later excludes from the transfer
			// rate.
			total = ftp.size(remoteName);
			raf.seek(total);
			ftp.command("REST "+total);
		} // if
	} /* before() */
	/************************************************************/
	protected void doIt() throws java.io.IOException {
		java.io.OutputStream out = null;
		try {
			out = dataSocket.getOutputStream();
			// The reported size is the local length. In ASCII mode total counts bytes sent after
			// LF becomes CRLF, so it can exceed this size.
			state = new TransferEvent(ftp, TransferEvent.PUT, localFile.getName(), localFile.length());
			if (restart) state.setStartsize(total);
			// notify startup
			start = System.currentTimeMillis();
			lastEvent = start;
			ftp.fireTransferStartedEvent(state);
			// do from aside (to be able to interrupt with Abort)
			try {
				if (ftp.getType() == 'A') asciiPut(out);
				else binaryPut(out);
			}
			catch (java.net.SocketException e) {
				// abort() closes the socket, which raises an exception here
				if (!aborted) throw e;
			} // try
			// notify end
			state.update(total, System.currentTimeMillis() - start);
			state.setState(aborted ? TransferEvent.ABORTED : TransferEvent.COMPLETED);
			ftp.fireTransferEndedEvent(state);
			if (!aborted) {
				// Closing here ends the upload on the data connection before start reads the final
				// reply. Setting the field to null stops start's cleanup from closing it again.
				dataSocket.close();
				dataSocket = null;
			} // if
		}
		finally {
			if (out != null) out.close();
			if (raf != null) raf.close();
		} // try
	} /* doIt() */
	/************************************************************/
	protected void after() throws java.io.IOException {
		if (raf != null) raf.close();
	} /* after() */
	/************************************************************/
	protected void binaryPut(java.io.OutputStream out) throws java.io.IOException {
		byte b[] = new byte[ftp.getBufferSize()];
		int n;
		while ((n = raf.read(b)) > -1) {
			out.write(b, 0, n);
			total += n;
			if (System.currentTimeMillis() > lastEvent+PROGRESS_INTERVAL) {
				lastEvent = System.currentTimeMillis();
				state.update(total, lastEvent - start);
				ftp.fireTransferProgressEvent(state);
			} // if
		} // while
	} /* binaryPut() */
	/************************************************************/
	protected void asciiPut(java.io.OutputStream out) throws java.io.IOException {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(out);
			// read returns one byte as 0 to 255, or -1 at end of file, so an int is needed to tell
			// end of file apart from data.
			int c = raf.read(); // wants an int!
			while (c != -1) {
				switch (c) {
					case LF:
						// Each LF is sent as CRLF and local CR bytes are dropped, so "a\r\nb" goes
						// out as a, CR, LF, b and total grows by 4.
						bos.write(CRLF);
						total += 2;
						// Progress is checked only at line ends, so a long run without LF fires no
						// progress events.
						if (System.currentTimeMillis() > lastEvent+PROGRESS_INTERVAL) {
							lastEvent = System.currentTimeMillis();
							state.update(total, lastEvent - start);
							ftp.fireTransferProgressEvent(state);
						} // if
						break;
					case CR: break;
					default:
						bos.write(c);
						total++;
				} // switch
				c = raf.read();
			} // while
		}
		finally {
			// Closing the buffered stream flushes it and also closes out, which doIt closes again
			// in its finally.
			if (bos != null) bos.close();
		} // try
	} /* asciiPut() */
	/************************************************************/
} /* class StreamPut */
