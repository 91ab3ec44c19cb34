package seltevo.net;

/** A failure reply (4xx, 5xx) of an FTP server; the message is the reply's text
 */
public class FtpError extends java.io.IOException {
	public FtpError(FtpReply reply) {
		super(reply.getMessage());
	} /* FtpError() */
} /* class FtpError */
