/*
 * Runs an FTP LIST or NLST command through the Transfer sequence and keeps the server's
 * data-connection output as an array of text lines. Transfer.start calls before, sends the
 * command, then calls doIt and after. before switches the connection to ASCII type when the Ftp
 * object reports another type. doIt reads lines until the stream ends.
 */
package seltevo.net.ftp;

import seltevo.net.FtpError;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/** Util for LIST/NLST ftp commands
 */
public class ListTransfer extends Transfer {
/************************************************************/
String result[];
/************************************************************/
public ListTransfer(Ftp ftp, String path, boolean longFormat) {
	// For example, path "pub" with longFormat true gives "LIST pub", and a null path gives a bare
	// "NLST" or "LIST".
	super(ftp, (longFormat ? "LIST" : "NLST")+(path == null ? "" : " "+path));
} /* ListTransfer */
/************************************************************/
public String[] getList() throws FtpError, java.io.IOException {
	// The transfer runs only on the first call. Later calls return the cached array without
	// contacting the server, and a failure in start propagates as an exception.
	if (result == null) start();
	return result;
} /* getList */
/************************************************************/
protected void before() throws FtpError, java.io.IOException {
	// Force ASCII transfer mode
	if (ftp.getType() != 'A') ftp.command("TYPE A");
} /* before */
/************************************************************/
protected void doIt() throws java.io.IOException {
	// readLine strips CR, LF or CRLF terminators, so each element holds one entry without its line
	// ending.
	BufferedReader br = new BufferedReader (new InputStreamReader
		(dataSocket.getInputStream()));
	Vector v = new Vector();
	String line = br.readLine();
	while (line != null) {
		v.addElement(line);
		line = br.readLine();
	} /* while */
	br.close();
	// An empty listing yields a zero-length array rather than null, so getList does not run the
	// command again.
	result = new String[v.size()];
	v.copyInto(result);
} /* doIt */
/************************************************************/
protected void after() throws FtpError, java.io.IOException {
	// restore ASCII/bin transfer mode
	if (ftp.getType() != 'A') ftp.command("TYPE "+ftp.getType());
} /* after */
/************************************************************/
} /* ListTransfer */
