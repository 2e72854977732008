/*
 * Holds the state shared by agency forms: the agency being edited, company and user ids,
 * autocomplete option lists and an uploaded company logo. A subclass loads company names and
 * addresses for one company through initializeAutoCompleteOptions. The complete methods then
 * filter those lists by a case-insensitive prefix to serve autocomplete fields. Uploading or
 * deleting a logo goes through setCompanyLogoBytes, which keeps a base64 copy in step with the
 * bytes for display.
 */
package net.telrenor.jsf.inspectors.agents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import net.telrenor.data.recallchek.Agency;
import net.rws.common.CommonBean;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;
import org.primefaces.event.FileUploadEvent;

public class AgencyCommon extends CommonBean {
	private static Logger log = Logger.getLogger(AgencyCommon.class);
	
	private Agency agency;
	private Long companyId;
	private long userId;
	private List<String> companyNames;
	private List<String> addresses;
	private List<String> phoneNumbers;
	private boolean companyLogoUploaded = false;
	private byte[] companyLogoBytes;
	private String companyLogoFileName;
	private String companyLogoBase64;
	
	/**
	 * Runs a native SQL query over the company's agencies. Each name and address is trimmed,
	 * values rejected by ValidationUtility.isValidString are skipped, and values equal after
	 * trimming are kept once. For example, "Main St " and "Main St" yield one entry. Entries keep
	 * the order of the query results.
	 */
	protected void initializeAutoCompleteOptions(PersistenceInterface pi, Long companyId) {
		String query = "select companyname, address from agency where company_id=" + companyId; 
		List<String> companyNames = new ArrayList<>();
		List<String> addresses = new ArrayList<>();
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			String companyName = (String) result[0];
			String address = (String) result[1];
			if (ValidationUtility.isValidString(companyName) && !companyNames.contains(companyName.trim())) {
				companyNames.add(companyName.trim());
			}
			if (ValidationUtility.isValidString(address) && !addresses.contains(address.trim())) {
				addresses.add(address.trim());
			}
		}
		setCompanyNames(companyNames);
		setAddresses(addresses);
	}
	
	public List<String> completeCompanyName(String query) {
		return complete(getCompanyNames(), query);
	}
	
	public List<String> completeAddress(String query) {
		return complete(getAddresses(), query);
	}
	
	public List<String> completePhoneNumber(String query) {
		return complete(getPhoneNumbers(), query);
	}
	
	/**
	 * Case-insensitive prefix match that keeps the order of the options. With options ["North
	 * Park", "Northgate", "Eastside"] and query "nor", the result is the first two. An empty query
	 * matches every option. The options list must be set beforehand; phoneNumbers is set only
	 * through setPhoneNumbers.
	 */
	public List<String> complete(List<String> options, String query) {
		List<String> completeOptions = new ArrayList<>();
		for (String option : options) {
			if (option.toUpperCase().startsWith(query.toUpperCase())) {
				completeOptions.add(option);
			}
		}
		return completeOptions;
	}
	
	/**
	 * Marks a logo as present and stores the upload's content and name. Storing the bytes also
	 * refreshes the base64 copy.
	 */
	public void handleFileUpload(FileUploadEvent event) {
		setCompanyLogoUploaded(true);
		setCompanyLogoBytes(event.getFile().getContent());
		setCompanyLogoFileName(event.getFile().getFileName());
	}
	
	/**
	 * Passing null bytes also clears the base64 copy, so the displayed logo disappears with the
	 * stored one.
	 */
	public void deleteImage() {
		setCompanyLogoUploaded(false);
		setCompanyLogoBytes(null);
		setCompanyLogoFileName(null);
	}

	/**
	 * Produces standard base64 text of the raw bytes, used for the inline image preview.
	 */
	protected String encodeImage(byte[] bytes) {
		return DatatypeConverter.printBase64Binary(bytes);
	}
	
	public List<String> getCompanyNames() {
		return companyNames;
	}
	
	public void setCompanyNames(List<String> companyNames) {
		this.companyNames = companyNames;
	}
	
	public List<String> getAddresses() {
		return addresses;
	}
	
	public void setAddresses(List<String> addresses) {
		this.addresses = addresses;
	}

	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	/**
	 * Creates an empty agency on first access, so form bindings do not see null before init runs.
	 */
	public Agency getAgency() {
		if (agency == null) {
			agency = new Agency();
		}
		return agency;
	}

	public void setAgency(Agency agency) {
		this.agency = agency;
	}

	public byte[] getCompanyLogoBytes() {
		return companyLogoBytes;
	}

	/**
	 * The base64 copy is recomputed before the bytes are stored, so the two always match. Null
	 * clears both.
	 */
	public void setCompanyLogoBytes(byte[] companyLogoBytes) {
		if (companyLogoBytes != null) {
			setCompanyLogoBase64(encodeImage(companyLogoBytes));
		} else {
			setCompanyLogoBase64(null);
		}
		this.companyLogoBytes = companyLogoBytes;
	}
	
	public String getCompanyLogoFileName() {
		return companyLogoFileName;
	}

	public void setCompanyLogoFileName(String companyLogoFileName) {
		this.companyLogoFileName = companyLogoFileName;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getCompanyLogoBase64() {
		return companyLogoBase64;
	}

	public void setCompanyLogoBase64(String companyLogoBase64) {
		this.companyLogoBase64 = companyLogoBase64;
	}

	public boolean isCompanyLogoUploaded() {
		return companyLogoUploaded;
	}

	public void setCompanyLogoUploaded(boolean companyLogoUploaded) {
		this.companyLogoUploaded = companyLogoUploaded;
	}

}
