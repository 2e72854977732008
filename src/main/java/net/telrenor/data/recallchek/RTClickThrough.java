/*
 * Records one click-through event as a persisted row. Each row holds the time the object was
 * created, a client address string, and lazy many-to-one links to a RecallTrakAdd, a
 * ContractorReferral and a ResidentialProperty. The class only stores values: the links and the
 * address stay null until they are set.
 */
package net.telrenor.data.recallchek;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.contractors.ContractorReferral;

@Entity
public class RTClickThrough {
	@Id
	@GeneratedValue
	private long id;
	/**
	 * All three associations load lazily, so the linked row is fetched on first access. Reading
	 * one outside an open persistence context can therefore fail, depending on the provider.
	 */
	@ManyToOne(fetch=FetchType.LAZY,targetEntity=RecallTrakAdd.class)
	private RecallTrakAdd recallTrakAdd;
	@ManyToOne(fetch=FetchType.LAZY,targetEntity=ContractorReferral.class)
	private ContractorReferral contractorReferral;
	@ManyToOne(fetch=FetchType.LAZY,targetEntity=ResidentialProperty.class)
	private ResidentialProperty property;	
	/**
	 * The constructor stamps this with the current time. setClickThroughDate can replace the
	 * stamp, and it stores a null as given.
	 */
	private Date clickThroughDate;
	
	/**
	 * Held as a plain string with no format check and the default column length of 255, so both
	 * IPv4 and IPv6 text fit.
	 */
	private String ipAddress;
	
	public RTClickThrough() {
		setClickThroughDate(new Date());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public RecallTrakAdd getRecallTrakAdd() {
		return recallTrakAdd;
	}

	public void setRecallTrakAdd(RecallTrakAdd recallTrakAdd) {
		this.recallTrakAdd = recallTrakAdd;
	}

	public ResidentialProperty getProperty() {
		return property;
	}

	public void setProperty(ResidentialProperty property) {
		this.property = property;
	}

	public Date getClickThroughDate() {
		return clickThroughDate;
	}

	public void setClickThroughDate(Date clickThroughDate) {
		this.clickThroughDate = clickThroughDate;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	

	public ContractorReferral getContractorReferral() {
		return contractorReferral;
	}

	public void setContractorReferral(ContractorReferral contractorReferral) {
		this.contractorReferral = contractorReferral;
	}

	
}
