/*
 * Persists one request for contractor quotes on a residential property: who asked and how to reach
 * them, status strings, the attached inspection report and repair estimate, per-service
 * descriptions, an optional survey and the emails sent about it. The no-argument constructor seeds
 * the creation time and default statuses, so a new instance is ready to save without further
 * setup. Because @Id sits on a field, JPA reads and writes the fields directly, so setter logic
 * such as phone formatting runs only when application code calls the setter, not when a row is
 * loaded. Saving or deleting a request cascades to its images, descriptions and email events.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.rws.common.FormatUtility;
import net.rws.common.data.ImageWrapper;

/**
 * The generated id stays 0 until the persistence provider assigns one on persist.
 */
@Entity
public class QuoteRequest implements Serializable
	{

		private static final long serialVersionUID = 8354550647374846240L;

		@Id
		@GeneratedValue
		private long		id;

		/**
		 * Not cascaded: the property must already be managed or saved first, or flushing this
		 * request fails on a transient reference.
		 */
		@OneToOne(targetEntity = ResidentialProperty.class)
		private ResidentialProperty property;

		@OneToOne(targetEntity = ContractorReferral.class)
		private ContractorReferral contractorReferral;

		private Date												dateCreated;
		private Date												dateContacted;
		/**
		 * Free-form status text; the constructor sets both this and jobStatus to "Pending", and
		 * nothing here restricts the values.
		 */
		private String										status;
		private String										jobStatus;
		private String										fulfilledBy;

		/**
		 * CascadeType.ALL ties the stored file's lifecycle to this request: persisting, merging or
		 * removing the request does the same to the wrapper.
		 */
		@OneToOne(targetEntity = ImageWrapper.class,
		    cascade = CascadeType.ALL)
		private ImageWrapper							inspectionReport;
		@OneToOne(targetEntity = ImageWrapper.class,
		    cascade = CascadeType.ALL)
		private ImageWrapper							repairEstimate;
		/**
		 * Inverse side of the relation: the foreign key belongs to QuoteRequestDescription's
		 * quoteRequest field, so a description added to this list is linked in the database only
		 * if that field is also set to this request.
		 */
		@OneToMany(targetEntity = QuoteRequestDescription.class,
		    cascade = CascadeType.ALL,
		    mappedBy = "quoteRequest")
		private List<QuoteRequestDescription>	descriptions;

		private String										contactName;
		private String										email;
		private String										phoneNumber;
		private String										requestedByParty;

		private boolean										requestedInsurance;
		private boolean										requestedHomeWarranty;
		private boolean										requestedAlarm;

		/**
		 * Many requests can share one survey; this side owns the link, and
		 * QuoteRequestSurvey.quoteRequests only mirrors it.
		 */
		@ManyToOne(targetEntity = QuoteRequestSurvey.class)
		private QuoteRequestSurvey				survey;

		/**
		 * Without mappedBy this one-to-many is unidirectional, which JPA maps through a join table
		 * by default; events are cascaded with the request.
		 */
		@OneToMany(targetEntity = EmailEvent.class,
		    cascade = CascadeType.ALL)
		private List<EmailEvent>					emailEvents;

		private String										deliverBy;
		private Date											dateDelivered;
		private String										apiConfirmation;

		/**
		 * These defaults apply to every new instance: creation time is now, status and job status
		 * are "Pending", and delivery is "Email". JPA also calls this constructor when loading,
		 * then overwrites the fields from the row.
		 */
		public QuoteRequest()
			{
				setDateCreated(new Date());
				setStatus("Pending");
				setJobStatus("Pending");
				setDeliverBy("Email");
			}

		//------------------- Banal Getters/Setters --------------------

		public long getId()
			{
				return id;
			}
		public void setId(long id)
			{
				this.id = id;
			}
		public ResidentialProperty getProperty()
			{
				return property;
			}
		public void setProperty(ResidentialProperty property)
			{
				this.property = property;
			}
		public ContractorReferral getContractorReferral()
			{
				return contractorReferral;
			}
		public void setContractorReferral(ContractorReferral contractorReferral)
			{
				this.contractorReferral = contractorReferral;
			}
		public Date getDateCreated()
			{
				return dateCreated;
			}
		public void setDateCreated(Date dateCreated)
			{
				this.dateCreated = dateCreated;
			}
		public Date getDateContacted()
			{
				return dateContacted;
			}
		public void setDateContacted(Date dateContacted)
			{
				this.dateContacted = dateContacted;
			}
		public String getStatus()
			{
				return status;
			}
		public void setStatus(String status)
			{
				this.status = status;
			}
		public ImageWrapper getInspectionReport()
			{
				return inspectionReport;
			}
		public void setInspectionReport(ImageWrapper inspectionReport)
			{
				this.inspectionReport = inspectionReport;
			}
		public String getContactName()
			{
				return contactName;
			}
		public void setContactName(String contactName)
			{
				this.contactName = contactName;
			}
		public String getEmail()
			{
				return email;
			}
		public void setEmail(String email)
			{
				this.email = email;
			}
		public String getPhoneNumber()
			{
				return phoneNumber;
			}
		public void setPhoneNumber(String phoneNumber)
			{
				// Stores the FormatUtility-normalized form, not the raw input, so getPhoneNumber
				// may differ from what was passed in.
				this.phoneNumber = FormatUtility.formatPhoneNumber(phoneNumber);
			}
		public List<QuoteRequestDescription> getDescriptions()
			{
				// Creates and stores an empty list on first access, so callers such as
				// OCCQuoteRequest can iterate or add without a null check and later adds stay on
				// this instance.
				if (descriptions == null)
					{
						descriptions = new ArrayList<>();
					}
				return descriptions;
			}
		public void setDescriptions(List<QuoteRequestDescription> descriptions)
			{
				this.descriptions = descriptions;
			}
		public String getRequestedByParty()
			{
				return requestedByParty;
			}
		public void setRequestedByParty(String requestedByParty)
			{
				this.requestedByParty = requestedByParty;
			}
		public boolean isRequestedInsurance()
			{
				return requestedInsurance;
			}
		public void setRequestedInsurance(boolean requestedInsurance)
			{
				this.requestedInsurance = requestedInsurance;
			}
		public boolean isRequestedHomeWarranty()
			{
				return requestedHomeWarranty;
			}
		public void setRequestedHomeWarranty(boolean requestedHomeWarranty)
			{
				this.requestedHomeWarranty = requestedHomeWarranty;
			}
		public boolean isRequestedAlarm()
			{
				return requestedAlarm;
			}
		public void setRequestedAlarm(boolean requestedAlarm)
			{
				this.requestedAlarm = requestedAlarm;
			}
		public String getJobStatus()
			{
				return jobStatus;
			}
		public void setJobStatus(String jobStatus)
			{
				this.jobStatus = jobStatus;
			}
		public List<EmailEvent> getEmailEvents()
			{
				// Unlike getDescriptions, this returns null until a list is set or loaded.
				return emailEvents;
			}
		public void setEmailEvents(List<EmailEvent> emailEvents)
			{
				this.emailEvents = emailEvents;
			}
		public ImageWrapper getRepairEstimate()
			{
				return repairEstimate;
			}
		public void setRepairEstimate(ImageWrapper repairEstimate)
			{
				this.repairEstimate = repairEstimate;
			}
		public String getFulfilledBy()
			{
				return fulfilledBy;
			}
		public void setFulfilledBy(String fulfilledBy)
			{
				this.fulfilledBy = fulfilledBy;
			}
		public QuoteRequestSurvey getSurvey()
			{
				return survey;
			}
		public void setSurvey(QuoteRequestSurvey survey)
			{
				this.survey = survey;
			}
		public String getDeliverBy()
			{
				return deliverBy;
			}
		public void setDeliverBy(String deliverBy)
			{
				this.deliverBy = deliverBy;
			}
		public Date getDateDelivered()
			{
				return dateDelivered;
			}
		public void setDateDelivered(Date dateDelivered)
			{
				this.dateDelivered = dateDelivered;
			}
		public String getApiConfirmation()
			{
				return apiConfirmation;
			}
		public void setApiConfirmation(String apiConfirmation)
			{
				this.apiConfirmation = apiConfirmation;
			}
	}
