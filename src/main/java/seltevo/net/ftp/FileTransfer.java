package seltevo.net.ftp;

import java.io.File;

/** A transfer between a local file and a remote file
 */
public abstract class FileTransfer extends Transfer {
	protected File localFile;
	protected String remoteName;
	/** go on from the bytes already transferred (REST) */
	protected boolean restart;

	public FileTransfer(Ftp ftp, File localFile, String remoteName, String command) {
		super(ftp, command);
		// a folder gets the file under the remote name
		this.localFile = localFile.isDirectory() ? new File(localFile, remoteName) : localFile;
		this.remoteName = remoteName;
	} /* FileTransfer() */

	/** The size the server told in its reply to the transfer command ("... (N bytes)"), -1 if none */
	protected long getHostFileSize() {
		String msg = ftp.getReply().getMessage();
		int end = msg.lastIndexOf(" bytes)");
		try { return Long.parseLong(msg.substring(msg.lastIndexOf('(', end)+1, end).trim()); }
		catch (RuntimeException e) { return -1; }
	} /* getHostFileSize() */
} /* class FileTransfer */
