package seltevo.net.ftp;

import seltevo.net.FtpError;
import seltevo.net.FtpReply;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Transfer command abstract class
 * This is the superclass for any type of FTP data transfer
 * A Transfer is a one-shot object; it can't be restated
 */
public abstract class Transfer {
	/************************************************************/
	protected static final int
		CR = 13,
		LF = 10;
	/**
	 * The CR LF pair that ends each line on the wire in ASCII mode.
	 */
	static final byte
		CRLF[] = {CR, LF};
	/**
	 * The local line ending written into ASCII downloads; it is "\n" if the property is unset.
	 */
	protected static final byte
		LINESEP[] = System.getProperty("line.separator", "\n").getBytes();
	// minimum milliseconds between two progress events
	protected static final int PROGRESS_INTERVAL = 1000;
	/************************************************************/
	protected Ftp ftp;
	protected Socket dataSocket;
	protected String command;
	protected boolean aborted;
	TransferEvent state;
	/************************************************************/
	public Transfer(Ftp ftp, String command) {
		this.ftp = ftp;
		this.command = command;
	} /* Transfer() */
	/************************************************************/
	public void start() throws FtpError, java.io.IOException {
		aborted = false;
		ServerSocket serverSocket = null;
		try {
			// PASV or PORT must come before the transfer command, because the server uses it to
			// set up the data connection for that command.
			if (ftp.getPassive()) dataSocket = openPassiveConnection();
			else serverSocket = openActiveConnection();
			// perform pre-actions (subclass): after PASV or PORT, which some servers take to cancel
			// a REST sent before them
			before();
			// In active mode the server connects back only after this command, so accept() follows
			// it; that wait is bounded by the timeout set in openActiveConnection.
			ftp.command(command);
			// if I asked for an active connection get it
			if (!ftp.getPassive()) dataSocket = serverSocket.accept();
			// set specified timeout
			int i = ftp.getTimeout();
			// A timeout of zero or less leaves reads on the data socket unbounded.
			if (i > 0) dataSocket.setSoTimeout(i);
			// perform transfer (subclass)
			doIt();
			// if aborted, make sure server gives an appropriate reply
			if (aborted) checkAborted();
			ftp.readReply();
			int type = ftp.getReply().getType();
			// 4/5 means bad
			if (type == 4 || type == 5) throw new FtpError(ftp.getReply());
		}
		finally {
			// perform cleanup actions (subclass)
			IOException ex = null;
			// after() runs first, and its IOException is held back so that both sockets are still
			// closed before it is rethrown.
			try { after(); }
			catch (java.io.IOException e) { ex = e; } // try
			if (dataSocket != null) dataSocket.close();
			if (serverSocket != null) serverSocket.close();
			if (ex != null) throw ex;
		} // try
	} /* start() */
	/************************************************************/
	/** Abort the transfer prematurely.
	* Close the data stream - that should be enough.
	*/
	public void abort() {
		// The flag is set before the socket is closed, so doIt treats the resulting
		// SocketException as an abort. A null socket or a failing close is ignored.
		aborted = true;
		try { dataSocket.close(); } catch (Exception e) {}
		dataSocket = null; 
	} /* abort() */
	/************************************************************/
	// Open a data connection in passive mode. PASV first, then STOR/RETR
	protected Socket openPassiveConnection() throws FtpError, java.io.IOException {
		ftp.command("PASV");
		FtpReply r = ftp.getReply();
		if (r.getCode() == 227) {
			String msg = r.getMessage();
			// 227 Entering Passive Mode. A,B,C,D,x,y
			String sub = msg.substring(msg.indexOf('(')+1, msg.indexOf(')'));
			int a = sub.indexOf(','), b = sub.indexOf(',', a+1), c = sub.indexOf(',', b+1),
				d = sub.indexOf(',', c+1), e = sub.indexOf(',', d+1);
			String address = sub.substring(0, d).replace(',', '.');
			int port = (Integer.parseInt(sub.substring(d+1, e)) << 8) +
				Integer.parseInt(sub.substring(e+1));
			return new Socket(address, port);
		} // if
		else throw new FtpError(r);
	} /* openPassiveConnection() */
	/************************************************************/
	// Open a data connection in active mode. PORT first, then STOR/RETR, then accept()
	protected ServerSocket openActiveConnection() throws FtpError, java.io.IOException {
		ServerSocket serverSocket = new ServerSocket(0);
		int i = ftp.getTimeout();
		if (i > 0) serverSocket.setSoTimeout(i);
		String address = ftp.controlSocket.getLocalAddress().getHostAddress();
		int port = serverSocket.getLocalPort();
		// The port is split into high and low bytes, so 5001 is sent as 19,137. The address
		// offered is the control connection's local address.
		ftp.command("PORT "+address.replace('.', ',')+","+
			((port & 0xff00) >> 8)+","+(port & 0xff));
		return serverSocket;
	} /* openActiveConnection() */
	/************************************************************/
	protected void before() throws FtpError, java.io.IOException {}
	/************************************************************/
	protected void after() throws FtpError, java.io.IOException {}
	/************************************************************/
	protected abstract void doIt() throws java.io.IOException;
	/************************************************************/
	protected void checkAborted() throws FtpError, java.io.IOException {
		if (aborted) {
			// An error reply to ABOR is ignored; start() still reads the final reply.
			try { ftp.command("ABOR"); }
			catch (FtpError e) {}
		} // if
	} /* checkAborted() */
	/************************************************************/
} /* class Transfer */
