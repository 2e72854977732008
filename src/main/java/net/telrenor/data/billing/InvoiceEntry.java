package net.telrenor.data.billing;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * One line of an invoice (table invoiceentry). clazz and clazzId name what is billed (a
 * product class and its id); dateCreated is the moment of construction unless set. updateQuery
 * is not stored: it is SQL the invoice generator runs once the entry is billed.
 */
@Entity
public class InvoiceEntry implements Serializable {

	private static final long serialVersionUID = 3101311587651818578L;

	@Id @GeneratedValue
	private long id;
	private String clazz;
	private long clazzId;
	private float cost;
	private String description;
	private Date dateCreated = new Date();
	@Transient
	private String updateQuery;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public long getClazzId() {
		return clazzId;
	}

	public void setClazzId(long clazzId) {
		this.clazzId = clazzId;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getUpdateQuery() {
		return updateQuery;
	}

	public void setUpdateQuery(String updateQuery) {
		this.updateQuery = updateQuery;
	}
}
