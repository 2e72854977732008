package net.telrenor.data.alarmleads;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A phone number already handed to a caller, persisted to the assignednumbers table;
 * dateSubmitted is the moment of construction, and old rows are purged by date.
 */
@Entity
@Table(name = "assignednumbers")
public class AssignedNumber implements Serializable {

	private static final long serialVersionUID = 842099751967098148L;

	@Id @GeneratedValue
	private long id;
	private String phoneNumber;
	private Date dateSubmitted = new Date();

	public AssignedNumber() {
	}

	public AssignedNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public long getId() {
		return id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
