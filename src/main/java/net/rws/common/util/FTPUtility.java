/*
 * Uploads a byte array to an FTP server over one connection: connect, check the greeting reply and
 * log in, switch to passive binary transfer, walk into the target directory one part at a time,
 * then store the file and log out. Each failure is logged and returned as false instead of thrown,
 * and the finally block disconnects on every path.
 */
package net.rws.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * File uploads to an FTP server.
 */
public class FTPUtility {

	private static final Logger log = Logger.getLogger(FTPUtility.class);

	/**
	 * Stores the bytes as directory/fileName (binary, passive mode), making the missing
	 * directories first when createDirectories is set. True when the server took the file.
	 */
	public static boolean uploadFile(String server, int port, String user, String password, byte[] file, String directory,
			String fileName, boolean createDirectories) {
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(60 * 1000);
		try {
			ftp.connect(server, port);
			// The reply code checked here is the greeting that connect received, so a refused
			// connection and a failed login both stop before any transfer.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
				log.error("FTP " + server + ":" + port + " refused the connection or login: " + ftp.getReplyString());
				return false;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if (directory != null && directory.length() > 0) {
				// A leading slash starts the walk at the root; otherwise parts resolve from the
				// login directory. "/a//b" splits into "", "a", "", "b", and the empty parts are
				// skipped.
				if (directory.startsWith("/")) {
					ftp.changeWorkingDirectory("/");
				}
				for (String part : directory.split("/")) {
					if (part.length() == 0) {
						continue;
					}
					if (!ftp.changeWorkingDirectory(part)) {
						// Short-circuit order matters: without createDirectories a missing part
						// fails at once; otherwise the part is made and then entered.
						if (!createDirectories || !ftp.makeDirectory(part) || !ftp.changeWorkingDirectory(part)) {
							log.error("FTP " + server + ": no directory " + directory + ": " + ftp.getReplyString());
							return false;
						}
					}
				}
			}
			boolean stored = ftp.storeFile(fileName, new ByteArrayInputStream(file));
			if (!stored) {
				log.error("FTP " + server + ": storing " + fileName + " failed: " + ftp.getReplyString());
			}
			// The result of logout does not change the returned value.
			ftp.logout();
			return stored;
		} catch (IOException e) {
			log.error("FTP upload of " + fileName + " to " + server + " failed: " + e, e);
			return false;
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
	}
}
