package seltevo.net.ftp;

import seltevo.net.FtpError;
import seltevo.net.FtpReply;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** FTP client: the control connection and its commands; the data connections are made by the Transfers
 */
public class Ftp {
	Socket controlSocket;
	protected BufferedReader in;
	protected Writer out;
	protected FtpReply reply;
	protected char type = 'A';
	protected boolean passive = true;
	/** milliseconds a read or an accept may wait */
	protected int timeout = 60000;
	protected int bufferSize = 8192;
	protected boolean trace;
	protected PrintWriter traceDestination = new PrintWriter(System.err, true);

	/** Connects to the host ("name" or "name:port", port 21 if none) and reads its greeting */
	public void connect(String host) throws IOException {
		int i = host.indexOf(':');
		controlSocket = i < 0 ? new Socket(host, 21) : new Socket(host.substring(0, i), Integer.parseInt(host.substring(i+1)));
		controlSocket.setSoTimeout(timeout);
		in = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
		out = new OutputStreamWriter(controlSocket.getOutputStream());
		readReply();
		if (reply.getType() == 4 || reply.getType() == 5) throw new FtpError(reply);
	} /* connect() */

	public void login(String user, String pswd) throws IOException {
		command("USER "+user);
		// 230 right away: no password wanted
		if (reply.getCode() == 331) command("PASS "+pswd);
	} /* login() */

	public void setType(char type) throws IOException {
		command("TYPE "+type);
		this.type = type;
	} /* setType() */

	public char getType() { return type; }

	public void cd(String path) throws IOException {
		command("CWD "+path);
	} /* cd() */

	public long size(String name) throws IOException {
		command("SIZE "+name);
		return Long.parseLong(reply.getMessage().substring(4).trim());
	} /* size() */

	/** The modification time (MDTM, UTC), null if the reply does not hold one */
	public Date time(String name) throws IOException {
		command("MDTM "+name);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(reply.getMessage().substring(4).trim(), new ParsePosition(0));
	} /* time() */

	public void get(String remoteName, String localName) throws IOException {
		new StreamGet(this, new File(localName), remoteName).start();
	} /* get() */

	public void disconnect() throws IOException {
		try { command("QUIT"); }
		finally { controlSocket.close(); }
	} /* disconnect() */

	/** Sends a command and reads its reply, which must not be a failure (4xx, 5xx) */
	public void command(String command) throws IOException {
		if (trace) traceDestination.println("> "+(command.startsWith("PASS ") ? "PASS ****" : command));
		out.write(command+"\r\n");
		out.flush();
		readReply();
		if (reply.getType() == 4 || reply.getType() == 5) throw new FtpError(reply);
	} /* command() */

	/** Reads the next reply: one line "nnn text", or the lines from "nnn-text" to "nnn text" */
	public void readReply() throws IOException {
		String line = readLine(), text = line;
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3)+" ";
			do { line = readLine(); text += "\n"+line; } while (!line.startsWith(end));
		} // if
		reply = new FtpReply(Integer.parseInt(line.substring(0, 3)), text);
		if (trace) traceDestination.println(text);
	} /* readReply() */

	protected String readLine() throws IOException {
		String line = in.readLine();
		if (line == null) throw new IOException("FTP control connection closed");
		return line;
	} /* readLine() */

	public FtpReply getReply() { return reply; }

	public boolean getPassive() { return passive; }

	public void setPassive(boolean passive) { this.passive = passive; }

	public int getTimeout() { return timeout; }

	public int getBufferSize() { return bufferSize; }

	public void setTrace(boolean trace) { this.trace = trace; }

	public void setTraceDestination(PrintWriter traceDestination) { this.traceDestination = traceDestination; }

	// transfer events go to the trace
	void fireTransferStartedEvent(TransferEvent event) { if (trace) traceDestination.println(event); }

	void fireTransferProgressEvent(TransferEvent event) { if (trace) traceDestination.println(event); }

	void fireTransferEndedEvent(TransferEvent event) { if (trace) traceDestination.println(event); }
} /* class Ftp */
