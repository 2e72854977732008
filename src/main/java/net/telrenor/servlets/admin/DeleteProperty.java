/*
 * Deletes a residential property, or strips services from it, through a form that takes one
 * numeric property id; doPost hands POST to doGet. doGet validates the id and loads the property.
 * At the exact admin address it calls deleteProperty. Elsewhere it first requires the session's
 * company to own the property, then calls deleteAppointment only when the RecallChek release
 * status is PENDING_DATA. Both routes delete the whole property when nothing must be kept and
 * otherwise remove products one by one. The page then forwards to a checked redirect target or
 * back to the generic form.
 */
package net.telrenor.servlets.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.HomeOwnersResource;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class DeleteProperty extends GenericForm {
	
	private static Logger log = Logger.getLogger(DeleteProperty.class);	
	private static final long serialVersionUID = -3242304565319439793L;
	private static final String PROPERTY_ID = "propertyId";
	private static final String HEADER = "Delete Property";
	private static final String FORM_ACTION = "/isg/admin/DeleteProperty";
	private static final String FORM_NAME = "deleteProperty";
	public static final String REDIRECT = "redirect";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map <String, String> errors = new HashMap<String, String>();
		Map<String, Object> valuesMap = getValuesMap(request, errors);
		String redirect = request.getParameter(REDIRECT);
		// Admin mode applies only when the request URI equals FORM_ACTION exactly; any other
		// mapping of this servlet takes the company-restricted path.
		boolean isAdminDelete = FORM_ACTION.equals(request.getRequestURI());
		// With no companyId in the session this falls back to 0, and that value is what gets
		// looked up as a BillableGroup on the non-admin path.
		long companyId = request.getSession().getAttribute("companyId") != null ? (Long) request.getSession().getAttribute("companyId") : 0;
		
		// Any validation error skips all database work below.
		errors.putAll(validateInput(valuesMap, null));
		if (errors.size() == 0) {
			try {
				String propertyId = (String)valuesMap.get(PROPERTY_ID);
				if (propertyId != null) {
					log.info("Deleting property id " + propertyId + " by " + request.getRemoteUser());
					
					pi = new PersistenceInterface();
					long propertyIdLong = Long.parseLong(propertyId);
					ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyIdLong, ResidentialProperty.class);
					// On the non-admin path only properties still at release status PENDING_DATA
					// are removed.
					boolean isPendingData = (property != null && property.getRecallChek() != null &&
						RecallChek.ReleaseStatus.PENDING_DATA.equals(property.getRecallChek().getReleaseStatus()));
					
					BillableGroup company = isAdminDelete ? null : DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
					// at the inspectors' address, only a property of the user's company or one of its sub-accounts
					if (property == null || (!isAdminDelete && !ServletUtility.isPropertyOfCompany(property, company))) {
						errors.put("error", "No property found");
					} else if (isAdminDelete) {
						deleteProperty(pi, property);
						request.setAttribute("message", "Property " + propertyId + " successfully deleted");
					} else if (isPendingData) {
						deleteAppointment(pi, property);
						request.setAttribute("message", "Property " + propertyId + " successfully deleted");
					}
				}
			} finally {
				if (pi != null) {pi.close();}
			}
		}
		request.setAttribute("error", errors);
		this.setValuesAttribute(request, valuesMap);
		this.setInputsAttribute(request, null);
		this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		// Folder is the servlet path up to and including its last slash, e.g.
		// "/admin/DeleteProperty" gives "/admin/".
		String folder = request.getServletPath().substring(0, request.getServletPath().lastIndexOf('/') + 1);
		// Forwards only after an error-free run and only to one page in that same folder: the rest
		// must start with a word character and hold only word characters, dots and hyphens,
		// optionally followed by a query. So "/admin/List.jsp?id=5" passes, while "/admin/sub/x"
		// or "/other/x" fall back to the form.
		if (redirect != null && errors.size() <= 0 && redirect.startsWith(folder) && redirect.substring(folder.length()).matches("\\w[\\w.-]*(\\?.*)?")) {
	        request.getRequestDispatcher(redirect).forward(request, response);
		} else {
            request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
	}
	
	/**
	 * Removes the whole property only when it has no agent marketing, no product with claims and
	 * no lead already sent; otherwise it keeps the property and removes what may go. The caller
	 * owns and closes pi.
	 */
	public static void deleteProperty(PersistenceInterface pi, ResidentialProperty property) {
		boolean hasClaims = hasClaims(property);
		boolean leadSent = leadSent(property);
		if (property.getAgentMarketing() == null && !hasClaims && !leadSent) {
			// Sent before the company is cleared, because emailAlert reads the alert address from
			// the company's preferences; null selects the whole-property message.
			emailAlert(property, null);
			property.setCompany(null);
			deleteLead(pi, property.getLead());
			pi.delete(property);
		} else {
			String servicesRemoved = "";
			// Index loop because products are removed in place; i-- after a removal makes the
			// product shifted into slot i get visited.
			for (int i = 0; i < property.getProducts().size(); i++) {
				Product product = property.getProducts().get(i);
				// A sent lead is kept: its numbers are released and it is marked Email_Opt_Out
				// instead of being deleted.
				if (leadSent && product instanceof Lead) {
					deleteLead(pi, (Lead)product);
					((Lead)product).setDisposition(LeadCallEvent.Disposition.Email_Opt_Out);
				} else if (!"agentMarketing".equals(product.getServiceId()) && 
						!(hasClaims && product instanceof ClaimableProduct)) {
					// Any other product is removed unless it is the agentMarketing service or a
					// claimable product while claims exist; a removed lead releases its numbers
					// first.
					if (product instanceof Lead) {
						deleteLead(pi, (Lead)product);
					}
					property.getProducts().remove(i);
					product.setProperty(null);
					pi.delete(product);
					i--;
					servicesRemoved += product.getServiceName() + ", ";
				}
			}
			// Trims the trailing ", ", e.g. "A, B, " becomes "A, B"; with nothing removed it stays
			// empty and emailAlert sends nothing.
			servicesRemoved = servicesRemoved.length() > 0 ? 
					servicesRemoved.substring(0, servicesRemoved.length()-2) : servicesRemoved;
			emailAlert(property, servicesRemoved);
		}
	}
	
	/**
	 * Mails the company's alertOnAppointmentDeleted preference, only when it is a valid email. A
	 * null servicesRemoved gives the whole-property message, a non-empty one gives the
	 * services-removed message, and an empty string sends nothing. The property's company and
	 * preferences are read without null checks.
	 */
	private static void emailAlert(ResidentialProperty property, String servicesRemoved) {
		String deleteAlert = property.getCompany().getCompanyPreferences().
				getPreferences().get("alertOnAppointmentDeleted");
		
		if (ValidationUtility.isValidEmail(deleteAlert)) {
			if (servicesRemoved == null) {
				String subject = "RecallChek Property Deleted: " + property.getStreet();
				String body = "We have processed your request to delete the submission for "
					+ property.getFirstName() + " " + property.getLastName() + " - " + property.getStreet();
				SendEmail.sendMandrillHtmlEmail("info@company.example", "info@company.example", 
					SendEmail.getEmailList(deleteAlert), new ArrayList<String>(), subject, body);
			} else if (!servicesRemoved.equals("")) {
				String subject = "RecallChek Property Services Removed: " + property.getStreet();
				String body = "We have processed your request to delete the submission for "
					+ property.getFirstName() + " " + property.getLastName() + " - " + property.getStreet()
					+ "<br/><br/>The following services have been removed from this submission: " + servicesRemoved;
				SendEmail.sendMandrillHtmlEmail("info@company.example", "info@company.example", 
					SendEmail.getEmailList(deleteAlert), new ArrayList<String>(), subject, body);
			}
		}
	}

	/**
	 * True once any campaign assignment of the property's lead has a lead-sent value; it stops at
	 * the first and is false when there is no lead.
	 */
	private static boolean leadSent(ResidentialProperty property) {
		boolean leadSent = false;
		if (property.getLead() != null) {
			Iterator<CampaignAssignment> iterator = property.getLead().getCampaignAssignments().iterator();
			CampaignAssignment campaignAssignment;
			while (!leadSent && iterator.hasNext()) {
				campaignAssignment = iterator.next();
				if (campaignAssignment.getLeadSent() != null) {
					leadSent = true;
				}
			}
		}
		return leadSent;
	}

	/**
	 * Deletes the whole property when it has no agent marketing, no claims and only RecallChek or
	 * HomeOwnersResource products. Otherwise it removes just the products with service id
	 * recallchek, using the same in-place index loop. It sends no email.
	 */
	public static void deleteAppointment(PersistenceInterface pi, ResidentialProperty property) {
		boolean hasClaims = hasClaims(property);
		boolean isOnlyRC = isOnlyRecallChek(property);
		if (property.getAgentMarketing() == null && !hasClaims && isOnlyRC) {
			property.setCompany(null);
			deleteLead(pi, property.getLead());
			pi.delete(property);
		} else {
			for (int i = 0; i < property.getProducts().size(); i++) {
				Product product = property.getProducts().get(i);
				if ("recallchek".equals(product.getServiceId())) {
					property.getProducts().remove(i);
					product.setProperty(null);
					pi.delete(product);
					i--;
				}
			}
		}
	}
	
	/**
	 * Stops at the first claimable product with a claim; the break keeps a later claimable product
	 * without claims from resetting the flag. No products gives false.
	 */
	public static boolean hasClaims(ResidentialProperty property) {
		boolean hasClaims = false;
		for (Product product : property.getProducts()) {
			if (product instanceof ClaimableProduct) {
				hasClaims = ((ClaimableProduct)product).getClaimV2s().size() > 0;
				if (hasClaims) {
					break;
				}
			}
		}
		return hasClaims;
	}
	
	public static boolean isOnlyRecallChek(ResidentialProperty property) {
		boolean isOnlyRC = true;
		for (Product product : property.getProducts()) {
			if (!(product instanceof RecallChek) && !(product instanceof HomeOwnersResource)) {
				isOnlyRC = false;
				break;
			}
		}
		return isOnlyRC;
	}

	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * Releases the numbers assigned to the property's phone and alternate phone, only when the
	 * lead is assigned or has campaign assignments; a null lead does nothing.
	 */
	public static void deleteLead(PersistenceInterface pi, Lead lead) {
		if (lead != null && ((lead.getAssignedTo() != null) || lead.getCampaignAssignments().size() > 0)) {
			LeadUtility.deleteAssignedNumbers(pi, lead.getProperty().getPhoneNumber());
			LeadUtility.deleteAssignedNumbers(pi, lead.getProperty().getAlternatePhoneNumber());
		}
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {return null;}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		inputs.add(new Text(PROPERTY_ID, "Property Id:", 
				true, Input.Validation.INTEGER, "Property Id required", "Property Id must be a number"));
		inputs.add(new Submit("", "Delete"));
		return inputs;
	}
}
