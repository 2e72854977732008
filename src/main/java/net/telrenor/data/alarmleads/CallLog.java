/*
 * Keeps an uploaded call log file with the caller who sent it, its file name and a reviewed flag.
 * The file content lives in an ImageWrapper that is saved and removed together with this row.
 */
package net.telrenor.data.alarmleads;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import net.rws.common.data.ImageWrapper;
import net.telrenor.users.User;

/**
 * A phone system call log emailed in by a caller, kept until it is reviewed against the
 * caller's call events.
 */
@Entity
public class CallLog implements Serializable {

	private static final long serialVersionUID = 3480315851347519509L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = User.class)
	private User caller;
	/**
	 * Has no default value, so it stays null until setDateCreated is called.
	 */
	private Date dateCreated;
	private String fileName;
	@OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
	private ImageWrapper file;
	/**
	 * A primitive boolean, so a new log starts unreviewed. This class has no getter for it.
	 */
	private boolean reviewed;

	public long getId() {
		return id;
	}

	public User getCaller() {
		return caller;
	}

	public void setCaller(User caller) {
		this.caller = caller;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ImageWrapper getFile() {
		return file;
	}

	public void setFile(ImageWrapper file) {
		this.file = file;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}
}
