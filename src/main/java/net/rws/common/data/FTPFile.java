package net.rws.common.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * A file kept on an FTP server under path + fileName; the row holds where it is, the subclass
 * says which server. The bytes are not stored in the database: set them, then call saveFile.
 */
@MappedSuperclass
public abstract class FTPFile implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(FTPFile.class);

	@Id
	@GeneratedValue
	private long id;

	private String path;

	private String fileName;

	private String s3Bucket;

	@Transient
	private byte[] file;

	public FTPFile() {
	}

	public FTPFile(String path, String fileName) {
		this.path = path;
		this.fileName = fileName;
	}

	public abstract String getFTPServer();

	public abstract int getFTPPort();

	public abstract String getFTPUser();

	public abstract String getFTPPassword();

	/**
	 * Uploads the bytes to path + fileName, creating the directories of the path as needed.
	 * Returns false when there is nothing to write or the upload fails.
	 */
	public boolean saveFile() {
		if (file == null) {
			return false;
		}
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(getFTPServer(), getFTPPort());
			if (!ftp.login(getFTPUser(), getFTPPassword())) {
				log.error("FTP login refused for " + getFTPUser());
				return false;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			String directory = path != null ? path : "";
			if (directory.startsWith("/")) {
				ftp.changeWorkingDirectory("/");
			}
			for (String part : directory.split("/")) {
				if (part.length() > 0 && !ftp.changeWorkingDirectory(part)) {
					ftp.makeDirectory(part);
					if (!ftp.changeWorkingDirectory(part)) {
						log.error("FTP could not create or enter directory " + part);
						return false;
					}
				}
			}
			return ftp.storeFile(fileName, new ByteArrayInputStream(file));
		} catch (IOException e) {
			log.error(e, e);
			return false;
		} finally {
			try {
				if (ftp.isConnected()) {
					try {
						ftp.logout();
					} finally {
						ftp.disconnect();
					}
				}
			} catch (IOException e) {
				log.warn(e, e);
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getS3Bucket() {
		return s3Bucket;
	}

	public void setS3Bucket(String s3Bucket) {
		this.s3Bucket = s3Bucket;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}
}
