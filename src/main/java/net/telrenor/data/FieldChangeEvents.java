/*
 * Holds one before-and-after pair for a changed field, together with the user who made the change.
 * Callers fill the name, old value, new value and user through setters after construction, and the
 * id is generated on save.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import net.telrenor.users.User;

/**
 * One changed field of a property or product. Persisted to the fieldchangevents table (sic),
 * owned through products_fieldchangevents and newproperties_fieldchangevents; changeDate is the
 * moment of construction.
 */
@Entity
@Table(name = "fieldchangevents")
public class FieldChangeEvents implements Serializable {

	private static final long serialVersionUID = 2109090486494571942L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Set when the object is built, so it marks construction time rather than save time. There is
	 * no setter, and rows loaded from the table get their stored value instead.
	 */
	private Date changeDate = new Date();
	private String fieldName;
	private String oldValue;
	private String newValue;
	@ManyToOne(targetEntity = User.class)
	private User user;

	public long getId() {
		return id;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
