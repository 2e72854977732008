/*
 * Persists one satisfaction survey response in the satisfactionsurveys table: two ratings from 1
 * to 5, a reuse likelihood, a testimonial flag, free-text comments and the ids of the company and
 * property it concerns. The constructor stamps the creation time.
 */
package net.telrenor.data.company;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
@Table(name="satisfactionsurveys")
public class SatisfactionSurvey implements DBObject {

	
	@Id @GeneratedValue
	private long id;
	
	/**
	 * Read-only for all roles; the constructor sets it.
	 */
	@GenericConfig(readOnly=true, editableRoles={})
	private Date dateCreated;
	
	/**
	 * Held as an int, so an unanswered rating stays 0, which matches none of the options; the
	 * blank option comes first in the list.
	 */
	@Style(htmlType = "select", options={"", "5", "4", "3", "2", "1"})
	private int overAllExperience;
	
	@Style(htmlType = "select", options={"", "Very Likely", "Likely", "Don't Know", "Unlikely"})
	private String reuseCompany;
	
	@Style(htmlType = "select", options={"", "5", "4", "3", "2", "1"})
	private int handleQuestions;
	
	private boolean utilizeTestimonial;
	
	/**
	 * Up to 4000 characters and optional in the form.
	 */
	@Column(length=4000) @GenericConfig(required = false)
	private String comments;
	
	/**
	 * Plain id values rather than mapped associations, so nothing checks that the company or
	 * property exists; both are read-only.
	 */
	@GenericConfig(readOnly=true, editableRoles={})
	private long companyId;
	
	@GenericConfig(readOnly=true, editableRoles={})
	private long propertyId;
	
	/**
	 * JPA also calls this constructor when loading a row, so the stamped time is then replaced by
	 * the stored dateCreated.
	 */
	public SatisfactionSurvey() {
		setDateCreated(new Date());
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getOverAllExperience() {
		return overAllExperience;
	}

	public void setOverAllExperience(int overAllExperience) {
		this.overAllExperience = overAllExperience;
	}

	public String getReuseCompany() {
		return reuseCompany;
	}

	public void setReuseCompany(String reuseCompany) {
		this.reuseCompany = reuseCompany;
	}

	public int getHandleQuestions() {
		return handleQuestions;
	}

	public void setHandleQuestions(int handleQuestions) {
		this.handleQuestions = handleQuestions;
	}
	
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isUtilizeTestimonial() {
		return utilizeTestimonial;
	}

	public void setUtilizeTestimonial(boolean utilizeTestimonial) {
		this.utilizeTestimonial = utilizeTestimonial;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

}
