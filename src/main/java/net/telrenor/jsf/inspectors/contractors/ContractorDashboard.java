/*
 * Backs a view-scoped JSF dashboard where the company whose id is read from the session manages
 * its contractor referrals, bulk contractors, email events, quote requests and contractor
 * invoices. init must load the company default settings before it seeds the new-referral form from
 * them, and it then builds one lazy data model per table. Each action opens its own
 * PersistenceInterface, does its work and closes it in a finally block. Most actions then post a
 * FacesMessage and rebuild the affected lazy model so its table shows the change. Editing takes
 * two calls: showEditContractor loads the referral into the edit fields and opens the dialog, and
 * editContractor writes those fields back and clears them. When a non-employee turns on the
 * Self-Owned flag, the flag is reset and a review email is sent once the persistence session has
 * closed.
 */
package net.telrenor.jsf.inspectors.contractors;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import net.telrenor.campaigns.ContractorNetworkCampaign;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.telrenor.data.company.contractors.ContractorReferralSettings;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.dto.contractors.ContractorDTO;
import net.telrenor.dto.contractors.ContractorInvoiceDTO;
import net.telrenor.dto.contractors.ContractorReferralDTO;
import net.telrenor.dto.contractors.EmailEventDTO;
import net.telrenor.dto.contractors.LazyContractorInvoice;
import net.telrenor.dto.contractors.LazyContractorQuoteRequestEmailEvent;
import net.telrenor.dto.contractors.LazyContractorReferral;
import net.telrenor.dto.contractors.LazyContractorReferralEmailEvent;
import net.telrenor.dto.contractors.LazyQuoteRequest;
import net.telrenor.dto.contractors.LazyQuoteRequestEmailEvent;
import net.telrenor.dto.contractors.QuoteRequestDTO;
import net.telrenor.jsf.Header;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.cms.CMSBillingNotifications;
import net.telrenor.util.billing.cms.CMSBillingUtility;
import net.rws.common.CommonBean;
import net.rws.common.data.SystemTransferUser;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.primefaces.PrimeFaces;
import org.primefaces.model.LazyDataModel;

@ManagedBean
@ViewScoped
public class ContractorDashboard extends CommonBean implements Serializable {
	private static final long serialVersionUID = 8157195395890075796L;
	
	private static Logger log = Logger.getLogger(ContractorDashboard.class);
	/**
	 * Read from the session when the bean is built. Every query, lazy model and generated link in
	 * this bean is scoped to this company id.
	 */
	private long companyId = JSFUtil.getSessionLongValue("companyId");
	/**
	 * Fee defaults taken from the company's preferences. They seed each new referral's settings
	 * and are saved by updateDefaultSettings.
	 */
	private ContractorReferralSettings companyDefaultSettings;
	private Contractor contractor = new Contractor();
	/**
	 * Backs the new-referral form. It is replaced with a fresh object after each addContractor, so
	 * the next referral never shares the instance that was just saved.
	 */
	private ContractorReferralSettings settings;
	/**
	 * Id of the referral open in the edit dialog. showEditContractor sets it, editContractor reads
	 * it and then sets it back to null.
	 */
	private Long currentContractorReferral;
	private Contractor editContractor;
	private ContractorReferralSettings editSettings;
	private LazyDataModel<ContractorReferralDTO> contractorReferrals;
	private LazyDataModel<ContractorInvoiceDTO> contractorInvoices;
	private LazyDataModel<EmailEventDTO> emailEvents;
	private LazyDataModel<EmailEventDTO> quoteRequestEmailEvents;
	private LazyDataModel<QuoteRequestDTO> quoteRequests;
	private String searchField;
	/**
	 * Passed as the type filter to LazyContractorReferral. "Contractor" is the starting selection.
	 */
	private String referralsType = "Contractor";
	private String contractorInvoiceStatus;
	private String contractorInvoiceSearchField;
	/**
	 * "Quote Request" makes searchEmailEvents pick the quote-request model. Any other value is
	 * passed as the type filter to the referral email model.
	 */
	private String contractorEmailEventsType = "Registration";
	/**
	 * One entry per active bulk contractor referral. Its enabled flag is true when this company
	 * has not disabled that referral.
	 */
	private List<ContractorDTO> bulkContractors;
	/**
	 * The secret of a saved SystemTransferUser is appended to this base to form the portal login
	 * link.
	 */
	private static final String CONTRACTOR_PORTAL_LINK = "https://contractors.portal.example/login.xhtml?id=";
	public static final String INVOICE_ACTION_VIEW = "View";
	public static final String INVOICE_ACTION_CHARGE = "Charge";
	public static final String INVOICE_ACTION_REFUND = "Refund";
	public static final String INVOICE_ACTION_RESEND_RECEIPT = "Resend Receipt";
	public String selfOwnedDescription = "Mark Self-Owned to 'YES' if you are the owner of the Contractor's Company. Self-Owned Contractors are not subject to CMS fees when fulfilling an In-Network quote request. "
			+ "If a Self-Owned Contractor is used to fulfil a request through Cross-Network sharing then the Contractor is subject to CMS fees, however, half of the fees will be "
			+ "returned to you via your CMS commission.";

	/**
	 * The order is required: initSettings reads companyDefaultSettings, and initDefaulSettings is
	 * what fills that field.
	 */
	public void init() {
		initDefaulSettings();
		initSettings();
		searchContractorReferrals();
		searchEmailEvents();
		searchQuoteRequestEmailEvents();
		searchQuoteRequests();
		searchContractorInvoices();
	}

	public void searchContractorInvoices() {
		// Uses the current status and search text, so calling it again after either changes
		// re-filters the invoice table.
		setContractorInvoices(new LazyContractorInvoice(getCompanyId(), null, getContractorInvoiceStatus(), getContractorInvoiceSearchField()));
	}

	public void searchQuoteRequests() {
		setQuoteRequests(new LazyQuoteRequest(getCompanyId(), null, null));
	}

	public void searchEmailEvents() {
		// Selects between two different lazy model classes for the same table, based on the chosen
		// email event type.
		if("Quote Request".equals(getContractorEmailEventsType())) {
			setEmailEvents(new LazyContractorQuoteRequestEmailEvent(getCompanyId()));
		} else {
			setEmailEvents(new LazyContractorReferralEmailEvent(getCompanyId(), getContractorEmailEventsType()));
		}
	}

	public void searchQuoteRequestEmailEvents() {
		setQuoteRequestEmailEvents(new LazyQuoteRequestEmailEvent(getCompanyId()));
	}

	public void searchContractorReferrals() {
		log.info("Searching Referrals of type " + getReferralsType());
		// Assigns a new model each time, so the table reloads with the current type and search
		// text.
		contractorReferrals = new LazyContractorReferral(getCompanyId(), getReferralsType(), getSearchField());
	}

	public void initDefaulSettings() {
		// One persistence session serves both loads, and the finally block closes it even if
		// either load throws.
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();

			initDefaulSettings(pi);

			initBulkContractors(pi);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Native SQL lists every active referral of a bulk contractor, ordered by company name. The
	 * left joins reach this company's disabled-bulk list, so the third column is non-null only
	 * when this company has disabled that referral. The company id is a long, so concatenating it
	 * puts only digits into the query text.
	 */
	private void initBulkContractors(PersistenceInterface pi) {
		String query = "select bcr.id, bc.companyname, crscr.disabledbulkcontractorreferrals_id "
				+ "from contractor bc inner join contractorreferral bcr on bcr.contractor_id=bc.id "
				+ "left join billablegroups c on c.id=" + getCompanyId() + " left join companypreferences cp on "
				+ "cp.id=c.companypreferences_id left join contractorreferralsettings_contractorreferral crscr on "
				+ "crscr.contractorreferralsettings_id = cp.contractorreferralsettings_id and "
				+ "crscr.disabledbulkcontractorreferrals_id=bcr.id where bcr.status='Active' and bc.bulk is true order by bc.companyname;";

		@SuppressWarnings("unchecked")
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();

		long contractorReferralId;
		String companyName;
		boolean isDisabled;
		ContractorDTO dto;
		List<ContractorDTO> bulkContractorDTOs = new ArrayList<ContractorDTO>();

		for(Object[] result : results) {
			// The native query returns the referral id as a BigInteger, and this cast depends on
			// that type.
			contractorReferralId = ((BigInteger) result[0]).longValue();
			companyName = (String) result[1];
			// Example: the row (42, "X", null) gives the DTO (42, "X", enabled true). The row (43,
			// "Y", 43) gives enabled false.
			isDisabled = result[2] != null;
			dto = new ContractorDTO(contractorReferralId, companyName, !isDisabled);
			bulkContractorDTOs.add(dto);
		}

		setBulkContractors(bulkContractorDTOs);
	}

	/**
	 * Makes sure companyDefaultSettings is never null afterwards. When the company has no
	 * settings, a blank object is created and attached to its preferences.
	 */
	private void initDefaulSettings(PersistenceInterface pi) {
		BillableGroup company = DatabaseRoutines.getObjectById(pi, getCompanyId(), BillableGroup.class);
		ContractorReferralSettings settings = company.getCompanyPreferences().getContractorReferralSettings();

		if(settings == null) {
			settings = new ContractorReferralSettings();
			company.getCompanyPreferences().setContractorReferralSettings(settings);
		}

		setCompanyDefaultSettings(settings);
	}

	/**
	 * Builds a new object instead of pointing at the company defaults, so edits in the form never
	 * change the defaults. Only the three fees are copied, and Self-Owned keeps the new object's
	 * default.
	 */
	private void initSettings() {
		setSettings(new ContractorReferralSettings());

		getSettings().setMonthlyFee(getCompanyDefaultSettings().getMonthlyFee());
		getSettings().setPerClickFee(getCompanyDefaultSettings().getPerClickFee());
		getSettings().setPerQuoteFee(getCompanyDefaultSettings().getPerQuoteFee());
	}

	/**
	 * Creates a Pending referral that links the company, the form's contractor and the form's
	 * settings, then sends the registration email.
	 */
	public void addContractor() {
		PersistenceInterface pi = null;
		ContractorReferral contractorReferral = new ContractorReferral();
		BillableGroup company = null;
		boolean alertSelfOwnedReview = false;

		try {
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, getCompanyId(),
					BillableGroup.class);
			contractorReferral.setCompany(company);
			contractorReferral.setContractor(getContractor());
			contractorReferral.setContractorReferralSettings(getSettings());
			contractorReferral.setStatus("Pending");
			pi.save(contractorReferral);
			// Flushing makes sure the referral is written and has its id before the registration
			// email is built from it.
			pi.flush();
			ContractorNetworkCampaign.getInstance().sendContractorRegistrationEmail(contractorReferral);
			// A new settings object is passed as the earlier state, so the check depends only on
			// the role and on whether the form asks for Self-Owned. The check runs after the save.
			alertSelfOwnedReview = alertSelfOwnedReview(new ContractorReferralSettings(), getSettings());
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		// The review email runs after the session above has closed, so it reloads the referral by
		// id in a session of its own.
		if(alertSelfOwnedReview) {
			alertSelfOwnedReview(contractorReferral.getId());
		}

		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: New Contractor/Vender Referral Created"));
		// Clears the form for the next entry: a new contractor, fresh fees copied from the
		// defaults, and a refreshed referral table.
		setContractor(new Contractor());
		initSettings();
		searchContractorReferrals();
	}

	/**
	 * Loads the referral's contractor and settings into the edit fields, remembers the referral id
	 * and opens the edit dialog from the browser. The dialog form binds to these objects after the
	 * session has closed.
	 */
	public void showEditContractor(long id) {
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();

			ContractorReferral contractorReferral = DatabaseRoutines.getObjectById(pi, id, ContractorReferral.class);
			editSettings = contractorReferral.getContractorReferralSettings();
			editContractor = contractorReferral.getContractor();
			setCurrentContractorReferral(id);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		// Rebuilds the email events model so the dialog shows the current email history.
		searchEmailEvents();

		PrimeFaces.current().executeScript("PF('editContractorDialog').show(); centerPopup(document.getElementById('editContractorDialog'));");
	}

	/**
	 * Copies the four editable fields onto the settings loaded in the current session, instead of
	 * saving the form's object itself.
	 */
	private void mergeContractorReferralSettings(ContractorReferralSettings existingSettings, ContractorReferralSettings formSettings) {
		existingSettings.setMonthlyFee(formSettings.getMonthlyFee());
		existingSettings.setPerClickFee(formSettings.getPerClickFee());
		existingSettings.setPerQuoteFee(formSettings.getPerQuoteFee());
		existingSettings.setSelfOwned(formSettings.isSelfOwned());
	}

	/**
	 * Writes back the contractor and settings edited in the dialog, using the state set earlier by
	 * showEditContractor.
	 */
	public void editContractor() {
		PersistenceInterface pi = null;
		ContractorReferralSettings existingSettings = null;
		boolean alertSelfOwnedReview = false;
		long contractorReferralId = getEditContractor().getId();

		try {
			pi = new PersistenceInterface();
			existingSettings = DatabaseRoutines.getObjectById(pi, getEditSettings().getId(),
					ContractorReferralSettings.class);
			// Must run before the merge. It compares the stored flag with the form flag and may
			// reset the form flag to false, and the merge then copies that reset value.
			alertSelfOwnedReview = alertSelfOwnedReview(existingSettings, getEditSettings());
			// Replaces the id read from the contractor with the referral id, which is what the
			// later review email needs.
			contractorReferralId = getCurrentContractorReferral();
			
			pi.update(getEditContractor());
			mergeContractorReferralSettings(existingSettings, getEditSettings());
			// Clears the edit state so a later dialog opens with no data from this edit.
			setCurrentContractorReferral(null);
			setEditContractor(null);
			setEditSettings(null);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		searchContractorReferrals();
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Contractor/Vender Referral Updated"));
		PrimeFaces.current().executeScript("PF('editContractorDialog').hide();");

		// Runs after the session is closed, the table is refreshed and the dialog is hidden.
		if(alertSelfOwnedReview) {
			alertSelfOwnedReview(contractorReferralId);
		}
	}

	// Non-employees cannot mark a contractor Self-Owned directly; the flag is reset and a review is requested instead
	private boolean alertSelfOwnedReview(ContractorReferralSettings existingSettings, ContractorReferralSettings formSettings) {
		boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains(ServletUtility.getUserRole(JSFUtil.getRequest()));
		// Example: a non-employee, stored flag false and form flag true gives true, and the form
		// flag is reset to false. An employee, or a referral already marked Self-Owned, gives
		// false and leaves the form unchanged.
		boolean alertSelfOwnedReview = !isEmployee && !existingSettings.isSelfOwned() && formSettings.isSelfOwned();

		if(alertSelfOwnedReview) {
			formSettings.setSelfOwned(false);
		}

		return alertSelfOwnedReview;
	}

	/**
	 * Reloads the referral by id in a new session, so it works after the caller's session has
	 * closed.
	 */
	private void alertSelfOwnedReview(long contractorReferralId) {
		ContractorReferral referral = null;
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();
			referral = DatabaseRoutines.getObjectById(pi, contractorReferralId, ContractorReferral.class);

			alertSelfOwnedReview(referral);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Builds an HTML email with the ids, names and contacts of the company and the contractor, and
	 * sends it to a fixed list of reviewers with an empty second recipient list.
	 */
	private void alertSelfOwnedReview(ContractorReferral contractorReferral) {
		Contractor contractor = contractorReferral.getContractor();
		BillableGroup company = contractorReferral.getCompany();
		String subject = "Please Review Self-Owned CMS Contractor Designation by Company " + company.getId();
		String body = company.getCompanyName() + " has indicated a contractor in their network is Self-Owned. "
				+ "Please review this request. If it is determined that this Contractor is Self-Owned you will need to update the "
				+ "setting on the Contractor record.<br/><br/>"
				+ "Company ID: " + company.getId() + "<br/>"
				+ "Company Name: " + company.getCompanyName() + "<br/>"
				+ "Company Contact: " + company.getContactName() + "<br/><br/>"
				+ "Contractor ID: " + contractor.getId() + "<br/>"
				+ "Contract Company Name: " + contractor.getCompanyName() + "<br/>"
				+ "Contractor Contact: " + contractor.getContactName() + "<br/>";

		SendEmail.sendMandrillHtmlEmail("info@mail.example", "info@mail.example",
				SendEmail.getEmailList("reviewer1@mail.example; reviewer2@mail.example"), new ArrayList(), subject, body);
	}

	/**
	 * What referencedObjectId means depends on the email event's description. For "Registration"
	 * it is a referral id, which is loaded before the email is resent. For "Quote Request" it is
	 * passed unchanged to the quote-request sender. Any other description resends nothing.
	 */
	public void resendContractorEmail(long emailEventId, long referencedObjectId) {
		PersistenceInterface pi = null;
		EmailEvent emailEvent = null;
		ContractorReferral contractorReferral = null;
		String message = null;

		try {
			pi = new PersistenceInterface();
			emailEvent = DatabaseRoutines.getObjectById(pi, emailEventId, EmailEvent.class);

			if("Registration".equals(emailEvent.getDescription())) {
				contractorReferral = DatabaseRoutines.getObjectById(pi, referencedObjectId, ContractorReferral.class);
				ContractorNetworkCampaign.getInstance().sendContractorRegistrationEmail(contractorReferral);
				message = "Success: Contractor Registration Email Resent";
			} else if("Quote Request".equals(emailEvent.getDescription())) {
				ContractorNetworkCampaign.getInstance().sendQuoteRequestToContractor(referencedObjectId);
				message = "Success: Contractor Quote Request Email Resent";
			}
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(message));
	}
	
	/**
	 * referencedObjectId is loaded as a residential property. The stored email event's description
	 * tells the campaign which home-buyer email to resend, and the open session is passed along.
	 * The quote-request email table is refreshed afterwards.
	 */
	public void resendHomeBuyerQuoteRequestEmail(long emailEventId, long referencedObjectId) {
		PersistenceInterface pi = null;
		ResidentialProperty property = null;
		EmailEvent emailEvent = null;
		
		try {
			pi = new PersistenceInterface();
			property = DatabaseRoutines.getObjectById(pi, referencedObjectId, ResidentialProperty.class);
			emailEvent = DatabaseRoutines.getObjectById(pi, emailEventId, EmailEvent.class);
			ContractorNetworkCampaign.getInstance().sendHomeBuyerQuoteRequestEmailByEmailType(pi, property, emailEvent.getDescription());
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Quote Request Email Resent to Home Buyer"));
		searchQuoteRequestEmailEvents();
	}

	public void updateDefaultSettings() {
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();
			// Saves the defaults object that the settings form edited directly. The defaults were
			// loaded by initDefaulSettings.
			pi.update(getCompanyDefaultSettings());
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Settings Updated"));
	}

	/**
	 * Lets the dashboard user open the contractor portal as that contractor. A SystemTransferUser
	 * holding the contractor's username and the current session role is saved, and its secret goes
	 * into the link opened in a new window.
	 */
	public void accessContractorPortal(long contractorReferralId) {
		PersistenceInterface pi = null;
		ContractorReferral contractorReferral = null;
		User user = null;
		SystemTransferUser systemTransferUser = null;
		String error = null;

		try {
			pi = new PersistenceInterface();

			contractorReferral = DatabaseRoutines.getObjectById(pi, contractorReferralId, ContractorReferral.class);

			user = contractorReferral.getContractor().getUser();

			// A contractor with no user account gets an error message, and no transfer record is
			// created.
			if(user == null) {
				error = "Error: User account not setup for Contractor";
			} else {
				systemTransferUser = new SystemTransferUser(user.getUserName(), (String) Header.getSession().getAttribute("userRole"));
				pi.save(systemTransferUser);
			}
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		// The window is opened only after the session that saved the transfer record has closed.
		if(error == null) {
			PrimeFaces.current().executeScript("window.open('"
					+ CONTRACTOR_PORTAL_LINK + systemTransferUser.getSecret() + "', '_blank');");
		} else {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, error, null));
		}
	}
	
	/**
	 * Any exception is logged and not rethrown. refundProcessed then stays false, so the user sees
	 * the error message. The invoice table is refreshed only when the refund succeeds.
	 */
	public void refundInvoice(long invoiceId) {
		PersistenceInterface pi = null;
		ContractorInvoice invoice = null;
		boolean refundProcessed = false;
		
		try {
			pi = new PersistenceInterface();
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, ContractorInvoice.class);
			refundProcessed = CMSBillingUtility.processRefund(pi, invoice);
		} catch(Exception e) {
			log.error(e, e);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		if(refundProcessed) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Invoice " + invoiceId + " has been Refunded", null));
			searchContractorInvoices();
		} else {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Invoice " + invoiceId + " Could not be Refunded", null));
		}
	}

	public void chargeInvoice(long invoiceId) {
		PersistenceInterface pi = null;
		ContractorInvoice invoice = null;
		Invoice.InvoiceState invoiceState = null;
		
		try {
			pi = new PersistenceInterface();
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, ContractorInvoice.class);
			CMSBillingUtility.processInvoice(pi, invoice);
			// The state is read after processing. If processing threw, it stays null, which the
			// branch below reports as an unexpected error.
			invoiceState = invoice.getInvoiceState();
		} catch(Exception e) {
			log.error(e, e);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		// REVIEWED counts as a successful charge. Any other non-null state is shown to the user as
		// the error. The table is refreshed in every case.
		if(Invoice.InvoiceState.REVIEWED.equals(invoiceState)) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Invoice " + invoiceId + " has been Charged", null));
		} else if(invoiceState == null) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Invoice " + invoiceId + " could not be charged due to an Unexpected Error", null));
		} else {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
					"Invoice " + invoiceId + " could not be charged. Error Returned: " + invoiceState, null));
		}

		searchContractorInvoices();
	}
	
	public void resendInvoiceReceipt(long invoiceId) {
		PersistenceInterface pi = null;
		ContractorInvoice invoice = null;
		boolean emailSent = false;

		try {
			pi = new PersistenceInterface();
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, ContractorInvoice.class);
			// Resends the payment notification using the amount already billed on the invoice.
			// Exceptions are logged, and emailSent stays false.
			emailSent = CMSBillingNotifications.sendPaymentNotificationWithInvoice(invoice, invoice.getAmountBilled());
		} catch(Exception e) {
			log.error(e, e);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		if(emailSent) {
			FacesContext.getCurrentInstance().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, "Payment Receipt for Invoice " + invoiceId + " has been sent", null));
			// Refreshes the email events table, where the resent receipt can then be listed.
			searchEmailEvents();
		} else {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Could not send Payment Receipt for Invoice " + invoiceId, null));
		}
	}
	
	/**
	 * Treats the DTO's enabled flag as the state to apply. Enabled removes the referral from the
	 * company's disabled-bulk list, and disabled adds it. The success message reports that same
	 * flag.
	 */
	public void enableBulkContractor(long contractorReferralId) {
		PersistenceInterface pi = null;
		ContractorReferralSettings companySettings = null;
		ContractorDTO bulkDTO = getContractorDTOById(getBulkContractors(), contractorReferralId);
		BillableGroup company = null;
		
		try {
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, getCompanyId(), BillableGroup.class);
			companySettings = company.getCompanyPreferences().getContractorReferralSettings();
			
			// Find the bulk contractor in the disabled list and remove it
			if(bulkDTO.isEnabled()) {
				// Loops by index so the match can be removed by position. It stops at the first
				// match.
				for(int i = 0; i < companySettings.getDisabledBulkContractorReferrals().size(); i++) {
					ContractorReferral bulkReferral = companySettings.getDisabledBulkContractorReferrals().get(i);
					
					if(bulkReferral.getId() == contractorReferralId) {
						companySettings.getDisabledBulkContractorReferrals().remove(i);							
						break;
					}
				}
			// Add the bulk contractor to the disabled list if the referral doesn't already exist there
			} else {
				boolean referralExists = false;
				
				// Checks for the id first so the disabled list never holds the same referral
				// twice.
				for(ContractorReferral bulkReferral : companySettings.getDisabledBulkContractorReferrals()) {
					if(bulkReferral.getId() == contractorReferralId) {
						referralExists = true;
						break;
					}
				}
				
				if(!referralExists) {
					// Adds a referral object that has only its id set, so the list refers to the
					// existing row without loading it.
					ContractorReferral disabledBulkReferral = new ContractorReferral();
					disabledBulkReferral.setId(contractorReferralId);
					companySettings.getDisabledBulkContractorReferrals().add(disabledBulkReferral);
				}
			}			
		} finally {
			pi.close();
		}
		
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: " + bulkDTO.getCompanyName() + " " + (bulkDTO.isEnabled() ? "Enabled" : "Disabled")));
	}
	
	/**
	 * Linear search by id. Returns null when no DTO matches.
	 */
	private ContractorDTO getContractorDTOById(List<ContractorDTO> dtos, long id) {
		ContractorDTO locatedDTO  = null;
		
		for(ContractorDTO dto : dtos) {
			if(dto.getId() == id) {
				locatedDTO = dto;
				break;
			}
		}
		
		return locatedDTO;
	}

	public String getConsumerQuoteRequestLink() {
		// Builds a public quote-request link by appending this company's id to a fixed page
		// address.
		return "https://contractors.portal.example/landing/contractor/quoterequest.xhtml?companyId=" + getCompanyId();
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public ContractorReferralSettings getCompanyDefaultSettings() {
		return companyDefaultSettings;
	}

	public void setCompanyDefaultSettings(ContractorReferralSettings companyDefaultSettings) {
		this.companyDefaultSettings = companyDefaultSettings;
	}

	public Contractor getContractor() {
		return contractor;
	}

	public void setContractor(Contractor contractor) {
		this.contractor = contractor;
	}

	public ContractorReferralSettings getSettings() {
		return settings;
	}

	public void setSettings(ContractorReferralSettings settings) {
		this.settings = settings;
	}

	public LazyDataModel<ContractorReferralDTO> getContractorReferrals() {
		return contractorReferrals;
	}

	public void setContractorReferrals(LazyDataModel<ContractorReferralDTO> contractorReferrals) {
		this.contractorReferrals = contractorReferrals;
	}

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public Contractor getEditContractor() {
		return editContractor;
	}

	public void setEditContractor(Contractor editContractor) {
		this.editContractor = editContractor;
	}

	public ContractorReferralSettings getEditSettings() {
		return editSettings;
	}

	public void setEditSettings(ContractorReferralSettings editSettings) {
		this.editSettings = editSettings;
	}

	public Long getCurrentContractorReferral() {
		return currentContractorReferral;
	}

	public void setCurrentContractorReferral(Long currentContractorReferral) {
		this.currentContractorReferral = currentContractorReferral;
	}

	public LazyDataModel<EmailEventDTO> getEmailEvents() {
		return emailEvents;
	}

	public void setEmailEvents(LazyDataModel<EmailEventDTO> emailEvents) {
		this.emailEvents = emailEvents;
	}

	public LazyDataModel<EmailEventDTO> getQuoteRequestEmailEvents() {
		return quoteRequestEmailEvents;
	}

	public void setQuoteRequestEmailEvents(LazyDataModel<EmailEventDTO> quoteRequestEmailEvents) {
		this.quoteRequestEmailEvents = quoteRequestEmailEvents;
	}

	public LazyDataModel<QuoteRequestDTO> getQuoteRequests() {
		return quoteRequests;
	}

	public void setQuoteRequests(LazyDataModel<QuoteRequestDTO> quoteRequests) {
		this.quoteRequests = quoteRequests;
	}

	public String getContractorEmailEventsType() {
		return contractorEmailEventsType;
	}

	public void setContractorEmailEventsType(String contractorEmailEventsType) {
		this.contractorEmailEventsType = contractorEmailEventsType;
	}

	public LazyDataModel<ContractorInvoiceDTO> getContractorInvoices() {
		return contractorInvoices;
	}

	public void setContractorInvoices(LazyDataModel<ContractorInvoiceDTO> contractorInvoices) {
		this.contractorInvoices = contractorInvoices;
	}

	public String getContractorInvoiceStatus() {
		return contractorInvoiceStatus;
	}

	public void setContractorInvoiceStatus(String contractorInvoiceStatus) {
		this.contractorInvoiceStatus = contractorInvoiceStatus;
	}

	public String getContractorInvoiceSearchField() {
		return contractorInvoiceSearchField;
	}

	public void setContractorInvoiceSearchField(String contractorInvoiceSearchField) {
		this.contractorInvoiceSearchField = contractorInvoiceSearchField;
	}

	/**
	 * Creates an empty list on first access, so the view gets an empty list instead of null before
	 * the bulk contractors are loaded.
	 */
	public List<ContractorDTO> getBulkContractors() {
		if(bulkContractors == null) {
			bulkContractors = new ArrayList<ContractorDTO>();
		}

		return bulkContractors;
	}

	public void setBulkContractors(List<ContractorDTO> bulkContractors) {
		this.bulkContractors = bulkContractors;
	}

	public String getSelfOwnedDescription() {
		return selfOwnedDescription;
	}

	public void setSelfOwnedDescription(String selfOwnedDescription) {
		this.selfOwnedDescription = selfOwnedDescription;
	}

	public String getReferralsType() {
		return referralsType;
	}

	public void setReferralsType(String referralsType) {
		this.referralsType = referralsType;
	}
	
}
