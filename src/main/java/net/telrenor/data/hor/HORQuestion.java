/*
 * Extends Question with a link to a home owners resource, an optional refund contract, an
 * inspection report image and an employeeVisibilityDate that defaults to the moment of
 * construction.
 */
package net.telrenor.data.hor;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import net.telrenor.data.products.HomeOwnersResource;
import net.rws.common.data.ImageWrapper;

@Entity
public class HORQuestion extends Question {
	@ManyToOne(targetEntity=HomeOwnersResource.class)
	@JoinColumn(name="homeOwnersResource")
    private HomeOwnersResource homeOwnersResource;
	
	/**
	 * RefundContract.question owns this link (mappedBy), so setting only this side stores no link;
	 * cascade ALL persists and removes the contract along with the question.
	 */
	@OneToOne(cascade = {CascadeType.ALL}, targetEntity=RefundContract.class, mappedBy="question")
	private RefundContract refundContract;
	
	/**
	 * Cascade ALL saves and deletes the report wrapper together with the question.
	 */
	@OneToOne(cascade = {CascadeType.ALL}, targetEntity=ImageWrapper.class)
    private ImageWrapper inspectionReport;
	private Date employeeVisibilityDate;
	
	/**
	 * Defaults the date to now; when the provider loads a row through this constructor, the stored
	 * value replaces it.
	 */
	public HORQuestion() {
		super();
		this.setEmployeeVisibilityDate(new Date());
	}
	
	/**
	 * Uses the given date as is, including null.
	 */
	public HORQuestion(Question.Types type, Date employeeVisibilityDate) {
		super(type);
		this.setEmployeeVisibilityDate(employeeVisibilityDate);
	}

	public HomeOwnersResource getHomeOwnersResource() {
		return homeOwnersResource;
	}

	public void setHomeOwnersResource(HomeOwnersResource homeOwnersResource) {
		this.homeOwnersResource = homeOwnersResource;
	}

	public RefundContract getRefundContract() {
		return refundContract;
	}

	public void setRefundContract(RefundContract refundContract) {
		this.refundContract = refundContract;
	}

	public ImageWrapper getInspectionReport() {
		return inspectionReport;
	}

	public void setInspectionReport(ImageWrapper inspectionReport) {
		this.inspectionReport = inspectionReport;
	}

	public Date getEmployeeVisibilityDate() {
		return employeeVisibilityDate;
	}

	public void setEmployeeVisibilityDate(Date employeeVisibilityDate) {
		this.employeeVisibilityDate = employeeVisibilityDate;
	}

}
