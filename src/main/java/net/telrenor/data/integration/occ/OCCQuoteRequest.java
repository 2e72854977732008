/*
 * Builds an outbound snapshot of a contractor QuoteRequest. The constructor reads the request and
 * its property once and copies them into plain fields, nested Address, Client and Network values,
 * and one QuoteRequestDescription per source description. No link back to the source is kept, so
 * later changes to the QuoteRequest need a new instance.
 */
package net.telrenor.data.integration.occ;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.contractors.QuoteRequest;

public class OCCQuoteRequest {

	private long id;
	private Date dateRequested;
	private String requestedBy;
	private String inspectionReportUrl;
	private Address address;
	private Client client;
	private Network originatingNetwork;
	private List<QuoteRequestDescription> quoteRequests;

	/**
	 * The request must have a property, and that property a company, because both are dereferenced
	 * without checks; null fills the second address slot after the street.
	 */
	public OCCQuoteRequest(QuoteRequest quoteRequest) {

		ResidentialProperty property = quoteRequest.getProperty();

		setId(quoteRequest.getId());
		setDateRequested(quoteRequest.getDateCreated());
		setRequestedBy(quoteRequest.getRequestedByParty());
		setAddress(new Address(property.getStreet(), null, property.getCity(), property.getState(), property.getZipcode()));
		setClient(new Client(quoteRequest.getContactName(), quoteRequest.getPhoneNumber(), quoteRequest.getEmail()));
		setOriginatingNetwork(new Network(property.getCompany().getId(), property.getCompany().getCompanyName()));

		// The report URL is set only when a report exists, as a fixed prefix plus the report id;
		// otherwise it stays null.
		if (quoteRequest.getInspectionReport() != null) {
			setInspectionReportUrl("https://portal.example/GetPdf?id=" + quoteRequest.getInspectionReport().getId());
		}

		// The top-level name is the parent category's name when there is a parent, else the
		// category's own name; the second argument is 3 minus the contractors already assigned, so
		// 1 assigned gives 2.
		for (net.telrenor.data.contractors.QuoteRequestDescription quoteRequestDescription : quoteRequest.getDescriptions()) {
			String parentCategory = quoteRequestDescription.getServiceCategory().getParentCategory() != null
					? quoteRequestDescription.getServiceCategory().getParentCategory().getName() : quoteRequestDescription.getServiceCategory().getName();
			getQuoteRequests().add(new QuoteRequestDescription(quoteRequestDescription.getId(),
					3 - quoteRequestDescription.getCrossNetworkContractorsAssigned(), parentCategory, quoteRequestDescription.getServiceCategory().getName(),
					quoteRequestDescription.getServiceCategory().getOutcome().getServiceCode(), quoteRequestDescription.getDescription()));
		}
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDateRequested() {
		return this.dateRequested;
	}

	public void setDateRequested(Date dateRequested) {
		this.dateRequested = dateRequested;
	}

	public String getRequestedBy() {
		return this.requestedBy;
	}

	public void setRequestedBy(String requestedBy) {
		this.requestedBy = requestedBy;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Client getClient() {
		return this.client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Network getOriginatingNetwork() {
		return this.originatingNetwork;
	}

	public void setOriginatingNetwork(Network originatingNetwork) {
		this.originatingNetwork = originatingNetwork;
	}

	/**
	 * Creates the list on first use, which the constructor depends on because the field starts
	 * null; after setQuoteRequests(null) the next call returns a new empty list.
	 */
	public List<QuoteRequestDescription> getQuoteRequests() {
		if (this.quoteRequests == null) {
			this.quoteRequests = new ArrayList<QuoteRequestDescription>();
		}
		return this.quoteRequests;
	}

	public void setQuoteRequests(List<QuoteRequestDescription> quoteRequests) {
		this.quoteRequests = quoteRequests;
	}

	public String getInspectionReportUrl() {
		return this.inspectionReportUrl;
	}

	public void setInspectionReportUrl(String inspectionReportUrl) {
		this.inspectionReportUrl = inspectionReportUrl;
	}
}
