/*
 * Event object that pairs one FtpReply with the object that raised it, so listeners can read the
 * server's reply.
 */
package seltevo.net.ftp;

import seltevo.net.FtpReply;

/** Ftp reply event
 */
public class ReplyEvent extends java.util.EventObject {
	/************************************************************/
	protected FtpReply reply;
	/************************************************************/
	public ReplyEvent(Object source, FtpReply reply) {
		super(source);
		this.reply = reply;
	} /* ReplyEvent() */
	/************************************************************/
	public FtpReply getReply() { return reply; }
	/************************************************************/
} /* class ReplyEvent */
