package net.telrenor.servlets.employees;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.users.User;

/**
 * Holds the information and fields used to configure the property input form.
 */
public class PropertyInputConditions {

	/** The number of appliances to generate on the form */
	private int numberOfAppliances;
	/** The products available on the form */
	private List<Product> availableProducts;
	/**
	 * The products selected for the form
	 */
	private List<Product> selectedProducts;
	private long propertyId;
	private long companyId;
	private PersistenceInterface pi;

	private boolean isShowNotes;
	private boolean isShowSN;
	private boolean isShowImages;
	private boolean alternateSubmit;
	private String formName;
	private List<String> agentEmails;

	private List<String> inspectorNames;

	/***
	 * The new leads program to add to the property
	 */
	private LeadsProgram newLeadsProgram;

	/** The status of this property for certificates being released */
	private RecallChek.ReleaseStatus rcReleaseStatus;

	private String address;
	/***
	 * The timezone of the property/company
	 */
	private String timezone;

	private User currentUser;

	private BillableGroup.AccountType accountType;

	private boolean lockUI;

	/**
	 * Flag to show if a screenshot of a home has already been added
	 */
	private boolean hasHomePhoto;
	
	/**
	 * The servlet URI to use for the form action/editing
	 */
	private String requestURI;
	
	private boolean lockData;
	
	/**
	 * File data kept in memory, created on first access.
	 */
	private Map<String, byte[]> fileCache=null;
													

	/**
	 * @return the numberOfAppliances
	 */
	public int getNumberOfAppliances() {
		return numberOfAppliances;
	}

	/**
	 * @param numberOfAppliances
	 *            the numberOfAppliances to set
	 */
	public void setNumberOfAppliances(int numberOfAppliances) {
		this.numberOfAppliances = numberOfAppliances;
	}

	/**
	 * @return the availableProducts
	 */
	public List<Product> getAvailableProducts() {
		return availableProducts;
	}

	/**
	 * @param availableProducts
	 *            the availableProducts to set
	 */
	public void setAvailableProducts(List<Product> availableProducts) {
		this.availableProducts = availableProducts;
	}

	/**
	 * @return the selectedProducts
	 */
	public List<Product> getSelectedProducts() {
		return selectedProducts;
	}

	/**
	 * @param selectedProducts
	 *            the selectedProducts to set
	 */
	public void setSelectedProducts(List<Product> selectedProducts) {
		this.selectedProducts = selectedProducts;
	}

	/**
	 * @param pi
	 *            the pi to set
	 */
	public void setPi(PersistenceInterface pi) {
		this.pi = pi;
	}

	/**
	 * @return the pi
	 */
	public PersistenceInterface getPi() {
		return pi;
	}

	/**
	 * @param propertyId
	 *            the propertyId to set
	 */
	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	/**
	 * @return the propertyId
	 */
	public long getPropertyId() {
		return propertyId;
	}

	/**
	 * @return the isShowNotes
	 */
	public boolean isShowNotes() {
		return isShowNotes;
	}

	/**
	 * @param isShowNotes
	 *            the isShowNotes to set
	 */
	public void setShowNotes(boolean isShowNotes) {
		this.isShowNotes = isShowNotes;
	}

	/**
	 * @return the isShowSN
	 */
	public boolean isShowSN() {
		return isShowSN;
	}

	/**
	 * @param isShowSN
	 *            the isShowSN to set
	 */
	public void setShowSN(boolean isShowSN) {
		this.isShowSN = isShowSN;
	}

	/**
	 * @param addMoreAppliances
	 *            the alternateSubmit flag to set
	 */
	public void setAlternateSubmit(boolean addMoreAppliances) {
		this.alternateSubmit = addMoreAppliances;
	}

	/**
	 * @return the alternateSubmit flag
	 */
	public boolean getAlternateSubmit() {
		return alternateSubmit;
	}

	/**
	 * @param formName
	 *            the formName to set
	 */
	public void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * @return the formName
	 */
	public String getFormName() {
		return formName;
	}

	/**
	 * @param agentEmails
	 *            the agentEmails to set
	 */
	public void setAgentEmails(List<String> agentEmails) {
		this.agentEmails = agentEmails;
	}

	/**
	 * @return the agentEmails
	 */
	public List<String> getAgentEmails() {
		if (this.agentEmails == null) {
			this.agentEmails = new ArrayList<String>();
		}
		return agentEmails;
	}

	/**
	 * @return the isShowImages
	 */
	public boolean isShowImages() {
		return isShowImages;
	}

	/**
	 * @param isShowImages
	 *            the isShowImages to set
	 */
	public void setShowImages(boolean isShowImages) {
		this.isShowImages = isShowImages;
	}

	/**
	 * @return the rcReleaseStatus
	 */
	public RecallChek.ReleaseStatus getRcReleaseStatus() {
		return rcReleaseStatus;
	}

	/**
	 * @param rcReleaseStatus
	 *            the rcReleaseStatus to set
	 */
	public void setRcReleaseStatus(RecallChek.ReleaseStatus rcReleaseStatus) {
		this.rcReleaseStatus = rcReleaseStatus;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the inspectorNames
	 */
	public List<String> getInspectorNames() {
		if (this.inspectorNames == null) {
			this.inspectorNames = new ArrayList<String>();
		}
		return inspectorNames;
	}

	/**
	 * @param inspectorNames
	 *            the inspectorNames to set
	 */
	public void setInspectorNames(List<String> inspectorNames) {
		this.inspectorNames = inspectorNames;
	}

	/**
	 * @return the companyId
	 */
	public long getCompanyId() {
		return companyId;
	}

	/**
	 * @param companyId
	 *            the companyId to set
	 */
	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @param timezone
	 *            the timezone to set
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * @return the currentUser
	 */
	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * @param currentUser
	 *            the currentUser to set
	 */
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * @return the accountType
	 */
	public BillableGroup.AccountType getAccountType() {
		return accountType;
	}

	/**
	 * @param accountType
	 *            the accountType to set
	 */
	public void setAccountType(BillableGroup.AccountType accountType) {
		this.accountType = accountType;
	}

	/**
	 * @return the lockUI
	 */
	public boolean isLockUI() {
		return lockUI;
	}

	/**
	 * @param lockUI
	 *            the lockUI to set
	 */
	public void setLockUI(boolean lockUI) {
		this.lockUI = lockUI;
	}

	/**
	 * @return the hasHomePhoto
	 */
	public boolean isHasHomePhoto() {
		return hasHomePhoto;
	}

	/**
	 * @param hasHomePhoto
	 *            the hasHomePhoto to set
	 */
	public void setHasHomePhoto(boolean hasHomePhoto) {
		this.hasHomePhoto = hasHomePhoto;
	}

	/**
	 * @return the newLeadsProgram
	 */
	public LeadsProgram getNewLeadsProgram() {
		return newLeadsProgram;
	}

	/**
	 * @param leadsProgram
	 *            the newLeadsProgram to set
	 */
	public void setNewLeadsProgram(LeadsProgram leadsProgram) {
		this.newLeadsProgram = leadsProgram;
	}

	/**
	 * @return the requestURI
	 */
	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * @param requestURI the requestURI to set
	 */
	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public Map<String, byte[]> getFileCache() {
		if(this.fileCache==null) 
			this.fileCache=new HashMap<String, byte[]>();
		return fileCache;
	}

	public void setFileCache(Map<String, byte[]> fileCache) {
		this.fileCache = fileCache;
	}

	/**
	 * @return the lockData
	 */
	public boolean isLockData() {
		return lockData;
	}

	/**
	 * @param lockData the lockData to set
	 */
	public void setLockData(boolean lockData) {
		this.lockData = lockData;
	}

	

}
