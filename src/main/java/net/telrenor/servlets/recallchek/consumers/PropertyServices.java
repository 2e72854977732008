/*
 * Answers a GET carrying propertyId and companyId by loading that property from the recalls
 * persistence store, confirming it belongs to the given company, and copying the owner, company
 * and per-product details into request attributes for a JSP to render. doGet opens and closes the
 * persistence interface around both the lookup and the attribute copying, so every property and
 * company getter runs while it is open. Validation failures and an unmatched pair both end up in
 * the map stored under the "error" attribute. The request is forwarded in every case, to one of
 * two pages picked by the email parameter, while POST requests do nothing.
 */
package net.telrenor.servlets.recallchek.consumers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.ISGServletConstants;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class PropertyServices extends GenericForm {

	private static Logger log = Logger.getLogger(PropertyServices.class);
	private static final long serialVersionUID = -7844037142115635231L;
	/**
	 * Page used instead of JSP when the request has email=true; both pages receive the same
	 * attributes.
	 */
	private static final String TO_EMAIL_JSP = "/isg/recallchek/PropertyServices.jsp";
	private static final String JSP = "/isg/recallchek/PropertyServices.fjsp";
	public static final String CONCIERGE = "concierge";
	public static final String WARRANTY_MODIFIER = "warrantyModifier";
	public static final String SEWERGARD_MODIFIER = "sewerGardModifier";
	public static final String MODIFIER = "modifier";

	/**
	 * Takes the propertyId and companyId and attempts to match them in the database.  If
	 * successful, takes the company and product information and sets them into the request
	 * to be forwarded to the PropertyServices.fjsp page
	 */
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		PersistenceInterface pi = null;
		// Only the exact lowercase string "true" selects the email page; a missing or differently
		// cased value falls back to the .fjsp page.
		String jsp = "true".equals(request.getParameter("email")) ? TO_EMAIL_JSP : JSP;

		// Validation runs before any database access, and the lookup is skipped entirely if
		// getValuesMap or validateInput reported even one error.
		errors.putAll(validateInput(values, null));
		if (errors.size() == 0) {
			try {
				pi = new PersistenceInterface("recalls");
				long propertyId = Long.parseLong((String)values.get("propertyId"));
				long companyId = Long.parseLong((String)values.get("companyId"));
				ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);

				// The null check comes first so getCompany is never called on a missing property.
				// A property that exists under another company gets the same message as one that
				// does not exist: property 42 owned by company 7, requested with companyId 8, is
				// rejected.
				if (property == null || property.getCompany().getId() != companyId) {
					errors.put("error", "Invalid Property/Company ID Combination");
				} else {
					setRequestAttributes(request, property);
				}
			} finally {
				// Runs even when parsing or the lookup throws, so the store is closed on every
				// path that opened it.
				if (pi != null) {
					pi.close();
				}
			}
		}

		// Set whether or not errors occurred, so the page always receives a map, which is empty on
		// success.
		request.setAttribute("error", errors);
		request.getRequestDispatcher(jsp).forward(request, response);
	}



	/**
	 * POST requests are ignored.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
	}


	/**
	 *  Not used; always returns null.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}


	/**
	 *  Simple method that instantiates a collection of possible or desired attributes.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Declares the two fields this form reads, each required and restricted to integer input.
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Text("propertyId", true, Input.Validation.INTEGER));
		elements.add(new Text("companyId", true, Input.Validation.INTEGER));
		return elements;
	}

	/**
	 * Loads the request up with the relavent information from the property and its company
	 * which will be displayed on the page
	 *
	 * @param request
	 * @param property
	 */
	private void setRequestAttributes(HttpServletRequest request, ResidentialProperty property) {
		BillableGroup company = property.getCompany();
		// True when the company's leadType preference is exactly "Concierge" or "Porch"; any other
		// value, including none, gives false.
		boolean isConcierge = "Concierge".equals(property.getCompany().getCompanyPreferences().getPreferences().get("leadType"))
		|| "Porch".equals(property.getCompany().getCompanyPreferences().getPreferences().get("leadType"));

		// Ids are stored as strings, built by concatenation with an empty string.
		request.setAttribute("propertyId", "" + property.getId());
		request.setAttribute("companyId", "" + company.getId());
		// reportCover is only set, to the company id, when the company has a default or agent
		// flyer logo; otherwise the attribute is absent rather than false.
		if (company.getLogos().getDefaultLogo() != null || company.getLogos().getAgentFlyerLogo() != null) {
			request.setAttribute("reportCover", "" + company.getId());
		}

		request.setAttribute("firstName", property.getFirstName());
		request.setAttribute("lastName", property.getLastName());
		request.setAttribute("address", property.getStreet());
		request.setAttribute("city", property.getCity());
		request.setAttribute("state", property.getState());
		request.setAttribute("zipcode", property.getZipcode());
		request.setAttribute("inspectionDate", property.getInspectionDate());

		request.setAttribute("companyName", company.getCompanyName());
		request.setAttribute("companyPhone", company.getPhoneNumber());
		request.setAttribute("companyEmail", company.getEmail());
		request.setAttribute("companyAddress", company.getAddress() + " " + company.getCity() + ", " +
				company.getState() + " " + company.getZipcode());

		// Each enabled flag needs the product to exist and report itself valid; the null test
		// short-circuits before isValid is called.
		request.setAttribute("warrantyEnabled", property.getLimitedWarranty() != null &&
				property.getLimitedWarranty().isValid());
		// RecallChek also needs a release status of RELEASED or PENDING_RELEASE, so a valid one
		// with any other status reads as disabled.
		request.setAttribute("recallchekEnabled", property.getRecallChek() != null &&
				property.getRecallChek().isValid() &&
				(RecallChek.ReleaseStatus.RELEASED.equals(property.getRecallChek().getReleaseStatus()) ||
						RecallChek.ReleaseStatus.PENDING_RELEASE.equals(property.getRecallChek().getReleaseStatus())));

		request.setAttribute(ISGServletConstants.LEADS_PROGRAM_ID, property.getLead() != null &&
											   						 property.getLead().isValid());

		request.setAttribute("concierge", isConcierge);
		request.setAttribute("sewerGuardEnabled", property.getSewerGard() != null &&
				property.getSewerGard().isValid());
		request.setAttribute("termiteEnabled", property.getTermiteProtectionPlan() != null &&
				property.getTermiteProtectionPlan().isValid());
		request.setAttribute("moldSafeEnabled", property.getMoldSafe() != null &&
				property.getMoldSafe().isValid());
		request.setAttribute("roofProtectionPlan", property.getRoofProtectionPlan() != null &&
				property.getRoofProtectionPlan().isValid());
		request.setAttribute("radonProtection", property.getRadonProtectionPlan() != null &&
		property.getRadonProtectionPlan().isValid());
		request.setAttribute("nxtStructuralWarranty", property.getProduct("nxtStructuralWarranty") != null &&
		property.getProduct("nxtStructuralWarranty").isValid());

		// Unlike the enabled flags above, these detail attributes are set whenever the product
		// exists, whether or not it is valid.
		if (property.getLimitedWarranty() != null) {
			request.setAttribute("warrantyDuration", property.getLimitedWarranty().getDuration());
			request.setAttribute("warrantyDivision", property.getLimitedWarranty().getDivision());
			request.setAttribute("warrantyForBuyer", property.isForBuyer());
			request.setAttribute(WARRANTY_MODIFIER, property.getLimitedWarranty().getModifier());
			request.setAttribute("limitedWarrantyExpirationDate", property.getLimitedWarranty().getExpirationDate());
		}

		if (property.getTermiteProtectionPlan() != null) {
			request.setAttribute("tppDuration", property.getTermiteProtectionPlan().getDuration());
		}
		if (property.getSewerGard() != null) {
			request.setAttribute("sewerGardDuration", property.getSewerGard().getDuration());
			request.setAttribute(SEWERGARD_MODIFIER, property.getSewerGard().getModifier());
		}
		if (property.getMoldSafe() != null) {
			request.setAttribute("moldSafeDuration", property.getMoldSafe().getDuration());
		}
		if (property.getRecallChek() != null) {
			request.setAttribute("recallchekReleaseStatus", property.getRecallChek().getReleaseStatus());
			request.setAttribute("recallchekEncryptedId", property.getRecallChek().getEncryptedId());
		}

		// The tier is set only for a valid product, which is cast to ClaimableProduct to read its
		// modifier.
		if (property.getProduct("nxtStructuralWarranty") != null && property.getProduct("nxtStructuralWarranty").isValid()) {
			request.setAttribute("nxtStructuralWarrantyTier", ((ClaimableProduct)property.getProduct("nxtStructuralWarranty")).getModifier());
		}

		if (property.getRadonProtectionPlan() != null) {
			request.setAttribute("radonProtectionmodifier", property.getRadonProtectionPlan().getModifier());
		}

		// Same value as warrantyForBuyer, but set for every property, not only those with a
		// limited warranty.
		request.setAttribute("serviceFor", property.isForBuyer());
	}
}
