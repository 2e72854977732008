/*
 * Supplies fixed FTP connection settings to the FTPFile base entity for recalls files. Host and
 * port come from the recalls.ftp.host and recalls.ftp.port system properties, read once when the
 * class loads, with built-in defaults; the user, the password and the S3 bucket set by both
 * constructors are constants.
 */
package net.telrenor.data;

import javax.persistence.Entity;

import net.rws.common.data.FTPFile;

@Entity
public class RecallsFTPFile extends FTPFile
{
	private static final String SERVER = System.getProperty("recalls.ftp.host", "ftp.recalls.example");
	private static final String USER = "ftp-user";
	private static final String PASSWORD = "CHANGE_ME";
	private static final int PORT = Integer.getInteger("recalls.ftp.port", 21);
	private static final String DEFAULT_BUCKET = "warranty-files.example";
	
	public RecallsFTPFile()
	{
		this.setS3Bucket(DEFAULT_BUCKET);
	}
	
	public RecallsFTPFile(String path, String fileName)
	{
		super(path, fileName);
		this.setS3Bucket(DEFAULT_BUCKET);
	}
	
	@Override
	public String getFTPServer() {
		return SERVER;
	}

	@Override
	public int getFTPPort() {
		return PORT;
	}

	@Override
	public String getFTPUser() {
		return USER;
	}

	@Override
	public String getFTPPassword() {
		return PASSWORD;
	}
}
