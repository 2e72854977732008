/*
 * Flattens a persisted QuoteRequest into a plain object for the occ integration: address, client,
 * originating network, and one integration-side QuoteRequestDescription per service line. All the
 * work happens in the constructor; the remaining methods are plain accessors. Two classes named
 * QuoteRequestDescription are in play, so the loop spells out the contractors one by package while
 * the list holds the imported integration type.
 */
package net.telrenor.data.contractors.occ;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.contractors.QuoteRequest;
import net.telrenor.data.integration.occ.Address;
import net.telrenor.data.integration.occ.Client;
import net.telrenor.data.integration.occ.Network;
import net.telrenor.data.integration.occ.QuoteRequestDescription;

public class OCCQuoteRequest
	{
		private long															id;
		private Date															dateRequested;
		private String														requestedBy;
		private String														inspectionReportUrl;
		private Address														address;
		private Client														client;
		private Network														originatingNetwork;

		private List<QuoteRequestDescription>			quoteRequests;

		/**
		 * Requires a property with a company, an inspection report, and for each description a
		 * service category whose outcome is set; if any of these is null, a NullPointerException
		 * is thrown before the object is complete.
		 */
		public OCCQuoteRequest(QuoteRequest quoteRequest)
			{
				ResidentialProperty property = quoteRequest.getProperty();
				setId(quoteRequest.getId());
				setDateRequested(quoteRequest.getDateCreated());
				setRequestedBy(quoteRequest.getRequestedByParty());
				// The link is the portal URL with the inspection report's ImageWrapper id appended
				// as the id query parameter.
				setInspectionReportUrl("https://login.inspection-portal.example/GetPdf?id="
				    + quoteRequest.getInspectionReport().getId());

				// The second Address argument is null here.
				setAddress(new Address(property.getStreet(),
				    null,
				    property.getCity(),
				    property.getState(),
				    property.getZipcode()));
				setClient(new Client(quoteRequest.getContactName(),
				    quoteRequest.getContactName(),
				    quoteRequest.getPhoneNumber(),
				    quoteRequest.getEmail()));
				setOriginatingNetwork(new Network(property.getCompany().getId(),
				    property.getCompany().getCompanyName()));

				for (net.telrenor.data.contractors.QuoteRequestDescription quoteRequestDescription : quoteRequest.getDescriptions())
					{
						// A subcategory reports its parent's name as the top-level category; a
						// category with no parent reports its own name in both category arguments
						// below.
						String parentCategory = quoteRequestDescription.getServiceCategory()
						    .getParentCategory() != null ? quoteRequestDescription.getServiceCategory()
						        .getParentCategory()
						        .getName() : quoteRequestDescription.getServiceCategory()
						            .getName();
						// The second argument is 3 minus the contractors already assigned across
						// networks: for example, 1 assigned gives 2, and 3 or more gives 0 or a
						// negative number.
						getQuoteRequests().add(new QuoteRequestDescription(quoteRequestDescription.getId(),
						    3 - quoteRequestDescription.getCrossNetworkContractorsAssigned(),
						    parentCategory,
						    quoteRequestDescription.getServiceCategory()
						        .getName(),
						    quoteRequestDescription.getServiceCategory()
						        .getOutcome()
						        .getServiceCode(),
						    quoteRequestDescription.getDescription()));
					}
			}

		public long getId()
			{
				return id;
			}
		public void setId(long id)
			{
				this.id = id;
			}
		public Date getDateRequested()
			{
				return dateRequested;
			}
		public void setDateRequested(Date dateRequested)
			{
				this.dateRequested = dateRequested;
			}
		public String getRequestedBy()
			{
				return requestedBy;
			}
		public void setRequestedBy(String requestedBy)
			{
				this.requestedBy = requestedBy;
			}
		public Address getAddress()
			{
				return address;
			}
		public void setAddress(Address address)
			{
				this.address = address;
			}
		public Client getClient()
			{
				return client;
			}
		public void setClient(Client client)
			{
				this.client = client;
			}
		public Network getOriginatingNetwork()
			{
				return originatingNetwork;
			}
		public void setOriginatingNetwork(Network originatingNetwork)
			{
				this.originatingNetwork = originatingNetwork;
			}
		public List<QuoteRequestDescription> getQuoteRequests()
			{
				// Lazily created so the constructor's adds work without prior setup.
				if (quoteRequests == null)
					{
						quoteRequests = new ArrayList<>();
					}
				return quoteRequests;
			}
		public void setQuoteRequests(List<QuoteRequestDescription> quoteRequests)
			{
				this.quoteRequests = quoteRequests;
			}
		public String getInspectionReportUrl()
			{
				return inspectionReportUrl;
			}
		public void setInspectionReportUrl(String inspectionReportUrl)
			{
				this.inspectionReportUrl = inspectionReportUrl;
			}
	}
