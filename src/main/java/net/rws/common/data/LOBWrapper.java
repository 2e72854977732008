package net.rws.common.data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A large file kept in the database. A file marked for public access is served from its object
 * URL once one is recorded; until then, and for private files, the bytes are served directly.
 * The transient bytes travel with the object only (e.g. the original upload) and are not stored.
 */
@Entity
public class LOBWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private byte[] fileBytes;

	private boolean allowPublicAccess;

	private String name;

	private String objectUrl;

	@Transient
	private byte[] transientFileBytes;

	public LOBWrapper() {
	}

	public LOBWrapper(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}

	public LOBWrapper(byte[] fileBytes, boolean allowPublicAccess, String name) {
		this.fileBytes = fileBytes;
		this.allowPublicAccess = allowPublicAccess;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}

	public boolean isAllowPublicAccess() {
		return allowPublicAccess && objectUrl != null;
	}

	public void setAllowPublicAccess(boolean allowPublicAccess) {
		this.allowPublicAccess = allowPublicAccess;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectUrl() {
		return objectUrl;
	}

	public void setObjectUrl(String objectUrl) {
		this.objectUrl = objectUrl;
	}

	public byte[] getTransientFileBytes() {
		return transientFileBytes;
	}

	public void setTransientFileBytes(byte[] transientFileBytes) {
		this.transientFileBytes = transientFileBytes;
	}
}
