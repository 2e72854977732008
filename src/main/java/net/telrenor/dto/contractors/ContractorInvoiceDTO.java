/*
 * Serializable value object carrying one invoice row for display: contact details of the
 * contractor and of the inspection company, the billing period, the invoice state as text, the
 * total, the amount paid and a list of action labels. The constructor routes every value through
 * its setter, so the contractor phone number passes through FormatUtility.formatPhoneNumber at
 * construction as well as on later sets, while the inspection phone number is stored as given.
 * Callers fill the action list after construction through getActions, which creates it on first
 * use.
 */
package net.telrenor.dto.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.rws.common.FormatUtility;

public class ContractorInvoiceDTO implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances compatible while the field layout stays
	 * the same.
	 */
	private static final long serialVersionUID = 1204992823506414536L;
	
	private long id;
	private String contractorCompanyName;
	private String contractorContactName;
	private String contractorPhoneNumber;
	private String contractorEmail;
	private String inspectionCompanyName;
	private String inspectionContactName;
	private String inspectionPhoneNumber;
	private String inspectionEmail;
	/**
	 * This field is boxed so the setter can take null, but the constructor always supplies a
	 * primitive long, which is autoboxed.
	 */
	private Long inspectionCompanyId;
	private Date startDate;
	private Date endDate;
	/**
	 * This is the invoice state as text, and the lazy invoice model stores an empty string here
	 * when the row has no state.
	 */
	private String invoiceState;
	/**
	 * The lazy invoice model fills total from the summed invoice entry costs and amountPaid from
	 * the billed amount.
	 */
	private float total;
	private float amountPaid;
	/**
	 * The list stays null until getActions creates it, unless setActions supplies one.
	 */
	private List<String> actions;
	
	public ContractorInvoiceDTO(long id, String contractorCompanyName, String contractorContactName,
			String contractorPhoneNumber, String contractorEmail, String inspectionCompanyName,
			String inspectionContactName, String inspectionPhoneNumber, String inspectionEmail, long inspectionCompanyId, Date startDate, Date endDate,
			String invoiceState, float total, float amountPaid) {
		setId(id);
		setContractorCompanyName(contractorCompanyName);
		setContractorContactName(contractorContactName);
		setContractorPhoneNumber(contractorPhoneNumber);
		setContractorEmail(contractorEmail);
		setInspectionCompanyName(inspectionCompanyName);
		setInspectionContactName(inspectionContactName);
		setInspectionPhoneNumber(inspectionPhoneNumber);
		setInspectionEmail(inspectionEmail);
		setInspectionCompanyId(inspectionCompanyId);
		setStartDate(startDate);
		setEndDate(endDate);
		setInvoiceState(invoiceState);
		setTotal(total);
		setAmountPaid(amountPaid);
	}

	//*********GETTERS AND SETTERS*****************

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getContractorCompanyName() {
		return contractorCompanyName;
	}
	public void setContractorCompanyName(String contractorCompanyName) {
		this.contractorCompanyName = contractorCompanyName;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public String getInvoiceState() {
		return invoiceState;
	}
	public void setInvoiceState(String invoiceState) {
		this.invoiceState = invoiceState;
	}
	public float getTotal() {
		return total;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	public float getAmountPaid() {
		return amountPaid;
	}
	public void setAmountPaid(float amountPaid) {
		this.amountPaid = amountPaid;
	}
	public String getContractorContactName() {
		return contractorContactName;
	}
	public void setContractorContactName(String contractorContactName) {
		this.contractorContactName = contractorContactName;
	}
	public String getContractorPhoneNumber() {
		return contractorPhoneNumber;
	}
	public void setContractorPhoneNumber(String contractorPhoneNumber) {
		// Only the contractor number is formatted, and whatever FormatUtility.formatPhoneNumber
		// returns is what the getter and the views see.
		this.contractorPhoneNumber = FormatUtility.formatPhoneNumber(contractorPhoneNumber);
	}
	public String getContractorEmail() {
		return contractorEmail;
	}
	public void setContractorEmail(String contractorEmail) {
		this.contractorEmail = contractorEmail;
	}
	public String getInspectionCompanyName() {
		return inspectionCompanyName;
	}
	public void setInspectionCompanyName(String inspectionCompanyName) {
		this.inspectionCompanyName = inspectionCompanyName;
	}
	public String getInspectionContactName() {
		return inspectionContactName;
	}
	public void setInspectionContactName(String inspectionContactName) {
		this.inspectionContactName = inspectionContactName;
	}
	public String getInspectionPhoneNumber() {
		return inspectionPhoneNumber;
	}
	public void setInspectionPhoneNumber(String inspectionPhoneNumber) {
		this.inspectionPhoneNumber = inspectionPhoneNumber;
	}
	public String getInspectionEmail() {
		return inspectionEmail;
	}
	public void setInspectionEmail(String inspectionEmail) {
		this.inspectionEmail = inspectionEmail;
	}
	public Long getInspectionCompanyId() {
		return inspectionCompanyId;
	}
	public void setInspectionCompanyId(Long inspectionCompanyId) {
		this.inspectionCompanyId = inspectionCompanyId;
	}
	public List<String> getActions() {
		// The list is created empty on first use so callers can addAll without a null check. The
		// returned list is the field itself, so additions stay on this object.
		if(actions == null){
			actions = new ArrayList<String>();
		}
		return actions;
	}
	public void setActions(List<String> actions) {
		// This replaces the list reference; passing null makes the next getActions call start a
		// fresh empty list.
		this.actions = actions;
	}
}
