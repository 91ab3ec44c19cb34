package seltevo.net;

/** A reply of an FTP server: its code and its whole text ("nnn text", or all lines of a "nnn-" reply)
 */
public class FtpReply {
	protected int code;
	protected String message;

	public FtpReply(int code, String message) {
		this.code = code;
		this.message = message;
	} /* FtpReply() */

	public int getCode() { return code; }

	/** The first digit: 1 preliminary, 2 done, 3 more needed, 4 and 5 failed */
	public int getType() { return code/100; }

	public String getMessage() { return message; }
} /* class FtpReply */
