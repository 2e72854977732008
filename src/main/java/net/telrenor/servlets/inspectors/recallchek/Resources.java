/*
 * Servlet that prepares the inspector resources page. It reads the company id from the session,
 * loads that company, turns its enabled services, preferences and program flags into request
 * attributes, and forwards to a JSP. The persistence interface opened in doGet is passed to the
 * helpers that build the marketing email link and the franchise flier list. It is closed before
 * the forward, so every value the page gets must already be on the request. Static helpers build
 * portal button markup and the warranty guide file name for callers outside doGet.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class Resources extends HttpServlet {

	private static final long serialVersionUID = 2178447601121913454L;
	
	private static Logger log = Logger.getLogger(Resources.class);
	
	/**
	 * Request attribute names under which doGet publishes its values.
	 */
	public static final String PORTAL_LINKS = "portalLinks";
	public static final String FRANCHISE = "franchise";
	public static final String CUSTOM_AGENT_FLIERS = "customAgentFliers";
	public static final String LEADS = "leads";
	public static final String IS_CANADIAN = "canadian";
	public static final String IS_INTERNACHI = "isInterNachi";
	public static final String IS_PLEDGED = "isPledged";
	public static final String WARRANTY_DURATION = "warrantyDuration";
	public static final String WARRANTY_DIVISION = "warrantyDivision";
	public static final String POWER_USER = "powerUser";
	public static final String RADALINK = "radalink";
	public static final String HOR = "homeOwnersResource";
	public static final String ONE_YEAR_WARRANTY_OFFER = "oneYearWarrantyOffer";
	public static final String NXT_STRUCTURAL_WARRANTY_ENABLED = "nxtStructuralWarrantyEnabled";
	public static final String CONCIERGE = "concierge";
	public static final String PORCH = "porch";
	public static final String SMART_EMAIL_LINK = "smartEmailLink";
	
	/**
	 * Property id put into the marketing email link when the company has no properties of its own.
	 */
	private static final long DEFAULT_SMART_PROPERTY_ID = 80802192L;
	private static final String JSP = "/isg/inspectors/Resources.fjsp";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		PersistenceInterface pi = null;
		// getSession(true) creates a session if none exists, but a new session holds no companyId,
		// so the unboxing cast below throws NullPointerException.
		HttpSession session = request.getSession(true);
		
		try {
			pi = new PersistenceInterface();
			
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			// Portal link markup is built only for companies with the recallchek service; the same
			// check sets the plain recallchek flag further down.
			if (company.getEnabledServices().contains("recallchek")) {
				request.setAttribute(PORTAL_LINKS, getPortalLinks(company));
			}
			
			// Both franchise attributes are set only when a franchisor exists, and the flier list
			// is looked up by that franchisor's name.
			if (company.getFranchisor() != null) {
				request.setAttribute(CUSTOM_AGENT_FLIERS, getCustomAgentFlierIds(pi, company.getFranchisor().getName()));
				request.setAttribute(FRANCHISE, company.getFranchisor().getName());
			}
			
			// Flag attributes in this run are set only when true, so the page finds them absent
			// rather than false otherwise.
			if (company.getNewLeadsProgram() != null) {
				request.setAttribute(LEADS, true);
			}
			
			if(ValidationUtility.isValidZipcodeCanadian(company.getZipcode())){
				request.setAttribute(IS_CANADIAN, true);
			}
			
			if (company.isInterNachi()) {
				request.setAttribute(IS_INTERNACHI, true);
			}
			 
			if (company.getPledge() != null) {
				request.setAttribute(IS_PLEDGED, true);
			}
			
			if(company.isPowerUserConference2013()){
				request.setAttribute(POWER_USER, true);
			}
			
			if (company.isRadaLink()) {
				request.setAttribute(RADALINK, true);
			}
			
			if (company.getEnabledServices().contains("radonProtection")) {
				request.setAttribute("radonProtection", true);
			}
			
			if (company.getEnabledServices().contains(HOR)) {
				request.setAttribute(HOR, true);
			}
			
			if (company.getOneYearWarrantyPreferences().isOffer1YearWarranty()) {
				request.setAttribute(ONE_YEAR_WARRANTY_OFFER, company.getOneYearWarrantyPreferences().getWarrantyOffer());
			}
			
			if (company.getEnabledServices().contains("roofProtectionPlan")) {
				request.setAttribute("roofProtectionPlan", true);
			}
			
			if (company.getEnabledServices().contains("recallchek")) {
				request.setAttribute("recallchek", true);
			}
			
			if (company.getEnabledServices().contains("limitedWarranty")) {
				request.setAttribute("limitedWarranty", true);
			}
			
			if(company.getEnabledServices().contains("termiteProtection")) {
				request.setAttribute("termiteProtection", true);
			}
			
			if(company.getEnabledServices().contains("sewerGuard")) {
				request.setAttribute("sewerGuard", true);
			}
			
			if(company.getEnabledServices().contains("moldSafe")) {
				request.setAttribute("moldSafe", true);
			}
			
			if(company.getEnabledServices().contains("nxtStructuralWarranty")) {
				request.setAttribute("nxtStructuralWarranty", true);
				// The tier is read from the company's add-property defaults map under the same key
				// as the service name, and is null when that key is missing.
				request.setAttribute("nxtStructuralWarrantyTier", company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().get("nxtStructuralWarranty"));
			}
			
			// Concierge and Porch are exclusive because leadType holds one value; calling equals
			// on the constant means a missing preference matches neither.
			if ("Concierge".equals(company.getCompanyPreferences().getPreferences().get("leadType"))) {
				request.setAttribute(CONCIERGE, true);
			} else if ("Porch".equals(company.getCompanyPreferences().getPreferences().get("leadType"))) {
				request.setAttribute(PORCH, true);
			}
			
			// From here on the attributes are always set, carrying explicit false values when a
			// feature is off.
			request.setAttribute(SMART_EMAIL_LINK, getSMARTEmailLink(pi, companyId, company.getEmail()));
			request.setAttribute("topEnabled", company.getTopProgram());
			request.setAttribute("fpfsEnabled", company.isFpfs());
			request.setAttribute("alarmInspectionEnabled", company.getAlarmInspectionCertification() != null);
			request.setAttribute("distributor", company.isDistributor());
			request.setAttribute("dealer", BillableGroup.AccountType.DEALER.equals(company.getAccountType()));
			request.setAttribute("simpleWarrantyEnabled", company.getOneYearWarrantyPreferences().isOffer1YearWarranty());
			request.setAttribute(NXT_STRUCTURAL_WARRANTY_ENABLED, company.getOneYearWarrantyPreferences().isOfferNxtStructuralWarranty());
			request.setAttribute(WARRANTY_DURATION, company.getBillingSettings().getWarrantyDuration());
			request.setAttribute(WARRANTY_DIVISION, company.getDivision());
			// toUpperCase throws NullPointerException when the company has no state.
			request.setAttribute("state", company.getState().toUpperCase());
			
		} finally {
			// The interface is closed even when a step above throws; the exception then skips the
			// forward.
			if (pi != null) pi.close();
		}
		
		request.getRequestDispatcher(JSP).forward(request, response);
		
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST renders the same page as GET.
		doGet(request, response);
	}
	
	// Builds the marketing email link using one of the company's own properties
	private String getSMARTEmailLink(PersistenceInterface pi, long companyId, String companyEmail) {
		
		// Select the earliest submitted property for a given company
		List<BigInteger> propertyIds = pi.getSession().createSQLQuery("select id from newproperties where company='" + companyId + "' order by datesubmitted asc limit 1").list();
		
		// If no properties are found for that company, use default
		long propertyId = propertyIds.size() > 0 ? propertyIds.get(0).longValue() : DEFAULT_SMART_PROPERTY_ID;
		
		// The base comes from the app.url system property with a fixed fallback; the chosen
		// property id and the encoded company email are the only per-company parts of the query.
		return System.getProperty("app.url", "http://signup.example") + "/isg/signup/extendedservices/ViewExtendedServiceEmail?propertyId=" + propertyId + "&serviceFor=159325952&clientEmail=" + FormatUtility.urlEncode(companyEmail) + "&emailType=marketingEmail&marketingEmailIndex=30";
		
	}
	
	/**
	 * Returns the ids of NewFlyerInfo records whose franchise equals the given name, ordered by
	 * name; the id projection is why the result is a list of ids rather than entities.
	 */
	private List<Long> getCustomAgentFlierIds(PersistenceInterface pi, String franchise) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// equality constraint
		constraints.add(new SearchCriteria("franchise", franchise, SearchCriteria.searchTypes.EQUALITY));
		// order constraints
		constraints.add(new SearchCriteria("name", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		// constraint for what the results should be
		constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.PROJECTION));
		
		return pi.searchClassByCriteria(NewFlyerInfo.class, constraints);
	}

	/**
	 * Builds copyable button markup for the company and each sub-account, separated by double line
	 * breaks. With sub-accounts A and B the text is the company name, its link, A's name and link,
	 * then B's name and link. With no sub-accounts the company name heading is left out and only
	 * the company's own link is shown.
	 */
	private String getPortalLinks(BillableGroup company) {
		StringBuilder string = new StringBuilder();
		if(company.getSubAccounts().size()>0){
			string.append(company.getCompanyName());
			string.append("<br/><br/>");
		}
		
		string.append(getPortalLinkShowHtml(company.getId()));
		string.append("<br/><br/>");
		
		for (SubAccount subAccount : company.getSubAccounts()) {
			string.append(subAccount.getCompanyName());
			string.append("<br/><br/>");
			string.append(getPortalLinkShowHtml(subAccount.getId()));
			string.append("<br/><br/>");
		}
		
		return string.toString();
	}

	/**
	 * Tags are written as &lt; and &gt; entities so the page shows the markup as copyable text
	 * instead of rendering the button.
	 */
	private String getPortalLinkShowHtml(long id) {
		String inspectorPortal = "https://portal.example/recallchek/ConsumerSubmit?companyId="+id;
		return "&lt;a target=\"_blank\" href=\"" + inspectorPortal + "\"&gt;<br/>&lt;img src=\"http://portal.example/images/inspectors/RC-web-button.png\" style=\"border : none;\"/&gt;<br/>&lt;/a&gt;";
	}
	
	/**
	 * Unlike getPortalLinkShowHtml, this returns real tags that render as a clickable image
	 * button, with a different image and a fixed 200px width.
	 */
	public static String getPortalLink(long id) {
		String inspectorPortal = "https://portal.example/recallchek/ConsumerSubmit?companyId="+id;
		return "<a target=\"_blank\" href=\"" + inspectorPortal + "\"><br/><img src=\"http://portal.example/images/recallchek-button.jpg\" style=\"border : none; width:200px\"/><br/></a>";
	}

	/**
	 * Returns a name only when the warranty, sewer, mold and roof services are all enabled, and
	 * null otherwise whatever the other flags are. For example, all four enabled with duration 2,
	 * nxtEnabled and isTOP gives InspectionWarrantyGuide_2_NXT_TOP; with isTOP alone it gives
	 * InspectionWarrantyGuide_2_TOP.
	 */
	public static String getWarrantyGuideFileName(boolean warrantyEnabled, boolean sewerGardEnabled, boolean moldSafeEnabled, boolean roofProtectionPlanEnabled, boolean nxtEnabled, boolean isTOP, int warrantyDuration) {
		boolean isFullPackage = warrantyEnabled && sewerGardEnabled && moldSafeEnabled && roofProtectionPlanEnabled;
		String link = isFullPackage ? "InspectionWarrantyGuide_" + warrantyDuration : null;
		
		if (isFullPackage && nxtEnabled) {
			link = link + "_NXT";
		}
		
		if (isFullPackage && isTOP) {
			link = link + "_TOP";
		}
		
		return link;
	}
}
