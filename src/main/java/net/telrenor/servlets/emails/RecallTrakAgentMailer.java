/*
 * Builds the data for a monthly homeowner newsletter page and forwards it to a JSP. doGet reads
 * the request, opens a PersistenceInterface, and takes one of three branches: a registered-agent
 * preview, a real property that has a valid HomeOwnersResource or RecallChek product, or a company
 * preview. A real property is read through raw SQL in getLocalProperty. The preview branches build
 * a placeholder property through getGenericRecallChekProperty instead. Each branch loads the
 * shared content record and the active ads, and calls one of the two agent-specific
 * setMailerFields overloads. Both of these funnel into the detailed overload, which sets every
 * request attribute the JSP reads. The connection is closed in a finally block after the forward.
 */
package net.telrenor.servlets.emails;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.telrenor.data.recallchek.RecallTrakContent;
import net.telrenor.data.recallchek.RecallTrakContent.ContentType;
import net.telrenor.data.recallchek.RegisteredAgent;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * Servlet whose work is all in doGet: doPost delegates to it, and the two GenericForm hooks at the
 * bottom return null.
 */
public class RecallTrakAgentMailer extends GenericForm {

	private static final long serialVersionUID = 5924113602245949736L;
	private static Logger log = Logger.getLogger(RecallTrakAgentMailer.class);

	/**
	 * These names serve as request parameter names read in doGet, as request attribute names read
	 * by the JSP, or both: PROPERTY_ID and PROPERTY_OWNER_EMAIL are read as parameters and also
	 * set as attributes.
	 */
	public static final String PROPERTY_ID = "propertyId";
	public static final String PROPERTY_OWNER_EMAIL = "email";
	public static final String COMPANY_ID = "companyId";
	public static final String AGENT_ID = "agentId";
	public static final String REGISTERED_AGENT_ID = "registeredAgentId";
	public static final String YEAR_OF_MAILER = "yearOfMailer";
	public static final String MONTH_OF_MAILER = "monthOfMailer";
	public static final String MONTHS_FROM_INSPECTION = "monthsFromInspection";
	public static final String MONTH_YEAR_STRING = "monthYearString";
	public static final String MAINTENANCE_MINUTE = "maintenanceMinute";
	public static final String AGENT_CONTENT_TITLE = "agentContentTitle";
	public static final String AGENT_CONTENT = "agentContent";
	public static final String NEW_RECALLS = "newRecalls";
	public static final String VERTICAL_ADD = "verticalAdd";
	/**
	 * These three attribute keys contain a space and end in "Add", so they are not the same
	 * strings as the position values ("Top Horizontal" etc.) that setMailerFields passes to
	 * getAdd.
	 */
	public static final String TOP_HORIZONTAL_ADD = "Top HorizontalAdd";
	public static final String MIDDLE_HORIZONTAL_ADD = "Middle HorizontalAdd";
	public static final String BOTTOM_HORIZONTAL_ADD = "Bottom HorizontalAdd";
	public static final String PROPERTY_STREET = "propertyStreet";
	public static final String PROPERTY_CITY = "propertyCity";
	public static final String PROPERTY_OWNER = "propertyOwner";
	public static final String RECALL_ALERT = "recallAlert";
	public static final String RECALL_INSTRUCTIONS = "recallInstructions";
	public static final String RC_LOGIN_INSTRUCTIONS = "rcLoginInstructions";
	public static final String HOR_LOGIN_INSTRUCTIONS = "horLoginInstructions";
	public static final String INSPECTOR_NAME = "inspectorName";
	public static final String INSPECTOR_PHONE = "inspectorPhone";
	public static final String INSPECTOR_WEBSITE = "inspectorWebsite";
	public static final String INSPECTOR_LICENSE = "inspectorLicense";
	public static final String BANNER_LOGO = "bannerLogo";
	public static final String MM_INSPECTOR_LOGO = "mmInspectorLogo";
	public static final String INSPECTOR_MONTHLY_CONTENT = "inspectorMonthlyContent";
	public static final String INSPECTOR_INCREMENTAL_CONTENT = "inspectorIncrementalContent";
	public static final String AGENT_NAME = "agentName";
	public static final String AGENT_COMPANY = "agentCompany";
	public static final String AGENT_WEBSITE = "agentWebsite";
	public static final String AGENT_PHONE  = "agentPhone";
	public static final String AGENT_PHOTO = "agentPhoto";
	public static final String AGENT_COMPANY_LOGO = "agentCompanyLogo";
	/**
	 * Phone number used to look up the fallback BillableGroup when no specific company applies;
	 * the first search result is taken.
	 */
	private static final String RWS_COMPANY_PHONE =  "8005448156";
	/**
	 * Size limits are kept as strings because they are only concatenated into image URL query
	 * strings.
	 */
	public static final String MM_LOGO_DIM_WIDTH = "190";
	public static final String MM_LOGO_DIM_HEIGHT = "250";
	public static final String AGENT_PHOTO_HEIGHT = "190";
	public static final String AGENT_PHOTO_WIDTH = "190";
	/**
	 * Banner file names; setMailerFields picks one of the three from the property's product flags.
	 */
	public static final String BANNER_IMAGE = "bannerImage";
	public static final String HOR_BANNER = "HORBanner.png";
	public static final String RT_BANNER = "RTBanner.png";
	public static final String HOR_RT_BANNER = "HORandRecallTrak.png";
	/**
	 * Marketing paragraphs prepended by the login-instruction builders only when the owner has not
	 * yet registered for that product.
	 */
	public static final String RECALLTRAK_DESCRIPTION = "RecallChek provides you with peace of mind knowing that your home" +
			" is free of any fire hazards that may be caused by a recalled appliance. Included with your home inspection is" +
			" a free membership to RecallTrak for life. If an appliance in your home is ever recalled you will be notified" +
			" of the recall via this monthly newsletter. ";
	public static final String HOR_DESCRIPTION = "Home Owners Resource is a free service provided by your Home Inspector that" +
			" gives you access to a number of resources for home owners, including the ability to ask a Professional any question" +
			" you may have about your property. This service is especially useful for any maintenance issue that may arise in your" +
			" home.";
	/**
	 * Delimiter marking an article title inside content text: the text between two TITLE markers
	 * is the title, and the rest is the body.
	 */
	public static final String ARTICLE_TITLE = "TITLE";

	/**
	 * Attribute holding a self-referencing URL for the newsletter; each branch of doGet rebuilds
	 * it from the parameters it used.
	 */
	public static final String REQUEST_URL = "requestURL";
	public static final String JSP = "/isg/emails/HORNewsletter.jsp";

	/**
	 * Chooses a branch in fixed priority. A valid registeredAgentId wins even when a propertyId is
	 * also given. Otherwise a property with a valid product is used. Otherwise a companyId is
	 * used. When none applies, nothing is forwarded. Month and year default to the current
	 * calendar values. The month is zero-based throughout, matching Calendar.MONTH.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// An absent or non-numeric value becomes null, which disables this branch without an
		// exception.
		Long registeredAgentId = ValidationUtility.isValidLong(request.getParameter(REGISTERED_AGENT_ID)) ? Long.parseLong(request.getParameter(REGISTERED_AGENT_ID)) : null;
		Long propertyId = ValidationUtility.isValidLong(request.getParameter(PROPERTY_ID)) ? Long.parseLong(request.getParameter(PROPERTY_ID)) : null;
		String companyIdString = request.getParameter(COMPANY_ID);
		String agentIdString = request.getParameter(AGENT_ID);
		String propertyIdString = request.getParameter(PROPERTY_ID);
		String propertyOwnerEmail = request.getParameter(PROPERTY_OWNER_EMAIL);
		// getNumericString returns null for an absent or non-integer parameter, so the next lines
		// fall back to the current month or year. Out-of-range values such as "12" are not
		// rejected.
		String monthOfMailer = getNumericString(request.getParameter(MONTH_OF_MAILER));
		String yearOfMailer = getNumericString(request.getParameter(YEAR_OF_MAILER));
		// Calendar.MONTH is zero-based (0 to 11), so a month parameter is read the same way;
		// setMailerFields adds 1 when it builds the mailer date.
		int currentMonth = monthOfMailer != null ? Integer.parseInt(monthOfMailer) : Calendar.getInstance().get(Calendar.MONTH);
		int currentYear = yearOfMailer != null ? Integer.parseInt(yearOfMailer) : Calendar.getInstance().get(Calendar.YEAR);
		// Kept as a string because it is used as a database map key and echoed into REQUEST_URL;
		// the preview branches parse it to an int with a default of 0.
		String monthsFromInspection = getNumericString(request.getParameter(MONTHS_FROM_INSPECTION));
		PersistenceInterface pi = null;
		boolean isSecure = request.isSecure();
		// The scheme of the incoming request is reused for the image URLs built later, so images
		// load over the same scheme as the page.
		String domainPrefix = isSecure? "https" : "http";

		try {

			pi = new PersistenceInterface();
			LocalProperty property = null;

			if(propertyId != null) {
				// The property is loaded before the branch test because branch two needs its
				// product flags. getLocalProperty always returns an object, so an unknown id
				// yields a property whose flags are both false.
				property = getLocalProperty(pi, propertyId, currentMonth, monthsFromInspection);
			}

			// Registered-agent preview: the content shows a placeholder homeowner under the
			// fallback company instead of any loaded property.
			if(registeredAgentId != null) {

				RegisteredAgent registeredAgent = DatabaseRoutines.getObjectById(pi, registeredAgentId, RegisteredAgent.class);
				// Assumes at least one group has this phone number; get(0) on an empty result
				// would fail.
				BillableGroup company = pi.searchBillableGroupsByPhone(RWS_COMPANY_PHONE).get(0);
				// Every branch uses the first RecallTrakContent row found with an empty criteria
				// list as its source of monthly text.
				RecallTrakContent content = (RecallTrakContent) pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList()).get(0);
				List<RecallTrakAdd> recallTrakAdds = DatabaseRoutines.getActiveRecallTrakAdds(pi, company.getId());
				int monthsFromInspectionInt = monthsFromInspection!= null ? Integer.parseInt(monthsFromInspection) : 0;
				// Replaces any property loaded above with the placeholder, built for the fallback
				// company and the requested month.
				property = getGenericRecallChekProperty(new LocalCompany(company, currentMonth, monthsFromInspectionInt));
				// Resolves to the RegisteredAgent overload, which maps the agent's photo and
				// leaves the agency logo empty.
				setMailerFields(request, property, recallTrakAdds, propertyOwnerEmail, registeredAgent, content, currentYear, currentMonth, domainPrefix);
				request.setAttribute(REQUEST_URL, "http://mailer-app.example" + request.getRequestURI() + "?" + REGISTERED_AGENT_ID + "=" + registeredAgentId +
						"&" + MONTHS_FROM_INSPECTION + "=" + monthsFromInspectionInt + "&" + MONTH_OF_MAILER + "=" + monthOfMailer + "&" + YEAR_OF_MAILER + "=" + yearOfMailer);
				request.getRequestDispatcher(JSP).forward(request, response);

			} else if(property != null && (property.isHOR() || property.isRecallChek())) {

				// Finds the buyer's agent for the property from the stored agent emails and the
				// owner email; a null result means no agent section and no ad exclusions.
				Agent agent = AgentUtility.getBuyersAgentForRecallTrak(propertyId, property.getBuyersAgentEmails(), pi, propertyOwnerEmail);
				RecallTrakContent content = (RecallTrakContent) pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList()).get(0);
				List<RecallTrakAdd> recallTrakAdds = DatabaseRoutines.getActiveRecallTrakAdds(pi, property.getCompany().getId());
				// Ads the agent has excluded are filtered out only when an agent was found;
				// otherwise all active ads of the property's company stay eligible.
				List<RecallTrakAdd> eligibleAdds = agent == null ? recallTrakAdds : removeExcludedAdds(agent.getExcludedAdds(), recallTrakAdds);
				setMailerFields(request, property, eligibleAdds, propertyOwnerEmail, agent, content, currentYear, currentMonth, domainPrefix);
				// The owner email is URL-encoded before it goes into REQUEST_URL because it can
				// contain characters such as '+' or '@'.
				String encodedOwnerEmail = propertyOwnerEmail != null ? URLEncoder.encode(propertyOwnerEmail, "UTF-8") : null;
				request.setAttribute(REQUEST_URL, "http://mailer-app.example" + request.getRequestURI() + "?" + PROPERTY_ID + "=" + property.getId()
						+ "&" + PROPERTY_OWNER_EMAIL + "=" + encodedOwnerEmail + "&" + MONTHS_FROM_INSPECTION + "=" + monthsFromInspection +
						"&" + MONTH_OF_MAILER + "=" + monthOfMailer + "&" + YEAR_OF_MAILER + "=" + yearOfMailer);
				request.getRequestDispatcher(JSP).forward(request, response);

			} else if(companyIdString != null) {

				long companyId = Long.parseLong(companyIdString);
				long agentId =  agentIdString != null ? Long.parseLong(agentIdString) : 0;
				BillableGroup company = companyId != 0 ? DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class) : null;
				Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
				RecallTrakContent content = (RecallTrakContent) pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList()).get(0);
				List<RecallTrakAdd> recallTrakAdds = null;
				int monthsFromInspectionInt = monthsFromInspection!= null ? Integer.parseInt(monthsFromInspection) : 0;
				// When no company was loaded, the fallback group is used, so the ad lookup and
				// placeholder property always have a company.
				company = company != null ? company : pi.searchBillableGroupsByPhone(RWS_COMPANY_PHONE).get(0);
				recallTrakAdds = DatabaseRoutines.getActiveRecallTrakAdds(pi, company.getId());
				// The preview carries no owner email. String concatenation turns null into the
				// text "null" in REQUEST_URL.
				propertyOwnerEmail = null;
				property = getGenericRecallChekProperty(new LocalCompany(company, currentMonth, monthsFromInspectionInt));
				setMailerFields(request, property, recallTrakAdds, propertyOwnerEmail, agent, content, currentYear, currentMonth, domainPrefix);
				request.setAttribute(REQUEST_URL, "http://mailer-app.example" + request.getRequestURI() + "?" + COMPANY_ID + "=" + companyId + "&" + AGENT_ID + "=" + agentId +
						"&" + PROPERTY_OWNER_EMAIL + "=" + propertyOwnerEmail + "&" + MONTHS_FROM_INSPECTION + "=" + monthsFromInspection +
						"&" + MONTH_OF_MAILER + "=" + monthOfMailer + "&" + YEAR_OF_MAILER + "=" + yearOfMailer);
				request.getRequestDispatcher(JSP).forward(request, response);
			}

		} finally {

			if(pi != null) {
				log.info("Closing DB Connection");
				pi.close();
			}
		}

		log.info("Finished");
	}

	/**
	 * Returns a new list holding the active ads, in their original order, that are not in the
	 * excluded list; membership uses equals through contains. Example: active [A, B, C] and
	 * excluded [B] gives [A, C].
	 */
	private List<RecallTrakAdd> removeExcludedAdds(List<RecallTrakAdd> excludedAds, List<RecallTrakAdd> activeAds) {
		
		List<RecallTrakAdd> ads = new ArrayList<RecallTrakAdd>();
		
		for(RecallTrakAdd add : activeAds) {
			if(!excludedAds.contains(add)) {
				ads.add(add);
			}
		}
		
		return ads;

	}

	/**
	 * Placeholder for previews. With the argument order used in getLocalProperty, it has property
	 * id 0, no inspection date, HOR false and RecallChek true. It also has no encrypted id, HOR
	 * user 0, RecallChek user 1, product id 0, zero new recalls and an empty appliance map. The
	 * recall alert therefore reads that there are no new recalls.
	 */
	private LocalProperty getGenericRecallChekProperty(LocalCompany company) {

		LocalProperty property = new LocalProperty(company, 0l, "John", "Doe", "100 Sample St", "Indianapolis",
				"IN", "46268", null, false, true, null, null, 0l, 1L, 0l, 0,  new LinkedHashMap<Long, String>());
		return property;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Returns the input unchanged when Integer.parseInt accepts it, else null with a logged
	 * warning. A null input also lands in the catch, because parseInt(null) throws
	 * NumberFormatException. For example, "07" is returned as "07", while "7a" and null return
	 * null.
	 */
	private String getNumericString(String string) {

		String retVal = null;

		try {
			Integer.parseInt(string);
			retVal = string;
		} catch(NumberFormatException e) {
			log.warn(e, e);
		}

		return retVal;
	}

	/**
	 * Adapter for RegisteredAgent. A null agent turns every agent field into null, which sends the
	 * detailed overload to its no-agent branch. The agent's photo fills the photo slot, and the
	 * agency-logo slot is always null here.
	 */
	private void setMailerFields(HttpServletRequest request, LocalProperty property, List<RecallTrakAdd> recallTrakAdds, String propertyOwnerEmail,
			RegisteredAgent agent, RecallTrakContent content, int currentYear, int currentMonth, String domainPrefix)
	throws IOException {
		setMailerFields(request, property, recallTrakAdds, propertyOwnerEmail, agent != null ? agent.getFirstName() : null, 
				agent != null ? agent.getLastName() : null,	agent != null ? agent.getPhoneNumber() : null, agent != null ? agent.getWebsite() : null, 
						agent != null ? agent.getSolicitationsByMonth() : null,	agent != null && agent.getPhoto() != null ? agent.getPhoto().getId() : null, 
								agent != null ? agent.getCompanyName() : null, null, content, currentYear, currentMonth, domainPrefix);
	}

	/**
	 * Adapter for Agent. It has the same null handling as the other adapter, but maps the agent's
	 * logo into the photo slot and the company logo into the agency-logo slot.
	 */
	private void setMailerFields(HttpServletRequest request, LocalProperty property, List<RecallTrakAdd> recallTrakAdds, 
			String propertyOwnerEmail, Agent agent, RecallTrakContent content, int currentYear, int currentMonth, String domainPrefix)
	throws IOException {
		setMailerFields(request, property, recallTrakAdds, propertyOwnerEmail, agent != null ? agent.getFirstName() : null, agent != null ? agent.getLastName() : null,
				agent != null ? agent.getPhoneNumber() : null, agent != null ? agent.getWebsite() : null, agent != null ? agent.getSolicitationsByMonth() : null, 
						agent != null && agent.getLogo() != null ? agent.getLogo().getId() : null, agent != null ? agent.getCompanyName() : null, 
								agent != null && agent.getCompanyLogo() != null ? agent.getCompanyLogo().getId() : null, content, currentYear, currentMonth, domainPrefix);
	}

	/**
	 * Sets every attribute the newsletter JSP reads. It covers the dated heading, monthly content,
	 * four ad slots, owner and address lines, recall text, login instructions, inspector details,
	 * and either the agent block or an optional company banner, plus a product banner. Only the
	 * agent photo, the agent company logo, and these logos and banners depend on conditions.
	 */
	private void setMailerFields(HttpServletRequest request, LocalProperty property, List<RecallTrakAdd> recallTrakAdds, String propertyOwnerEmail, String agentFirstName, String agentLastName,
			String agentPhoneNumber, String agentWebsite, Map<Integer, String> agentSolicitationsByMonth, Long agentPhotoId, String agencyName,  Long agencyLogoId, RecallTrakContent content, int currentYear,
			int currentMonth, String domainPrefix) throws IOException {

		LocalCompany company = property.getCompany();
		int newRecallsCount = property.getNewRecalls();
		// Agent-specific monthly text takes precedence over the general content for the month.
		String agentContent = getAgentContent(content, agentSolicitationsByMonth, currentYear, currentMonth);
		// The title must be extracted from the raw text before the next step strips the TITLE
		// block out of agentContent.
		String agentContentTitle = getTitle(agentContent);
		// Converts the zero-based month to a calendar month for the date string. For example,
		// currentMonth 11 gives "12/1/" followed by the year.
		Date dateOfMailer = FormatUtility.getDateFromField((currentMonth  + 1) + "/" + 1 + "/" + currentYear);
		agentContent = getContent(agentContent);
		request.setAttribute(MONTH_YEAR_STRING, FormatUtility.getMonthYearString(dateOfMailer));
		// A non-blank maintenance minute stored for the company overrides the shared content for
		// the month.
		request.setAttribute(MAINTENANCE_MINUTE, getMaintenanceMinute(content, currentYear, currentMonth, company.getMaintenanceMinute()));
		request.setAttribute(AGENT_CONTENT_TITLE, agentContentTitle);
		request.setAttribute(AGENT_CONTENT, agentContent);
		request.setAttribute(NEW_RECALLS, getNewRecalls(content));
		// Each of the four slots runs the full ad filter separately. The position string must
		// equal the value returned by RecallTrakAdd.getPosition for an ad to appear in that slot.
		request.setAttribute(VERTICAL_ADD, getAdd(content, recallTrakAdds, property, domainPrefix, company.isRecallTrakAddsEnabled(), currentMonth, currentYear, "Vertical"));
		request.setAttribute(TOP_HORIZONTAL_ADD, getAdd(content, recallTrakAdds, property, domainPrefix, company.isRecallTrakAddsEnabled(), currentMonth, currentYear, "Top Horizontal"));
		request.setAttribute(MIDDLE_HORIZONTAL_ADD, getAdd(content, recallTrakAdds, property, domainPrefix, company.isRecallTrakAddsEnabled(), currentMonth, currentYear, "Middle Horizontal"));
		request.setAttribute(BOTTOM_HORIZONTAL_ADD, getAdd(content, recallTrakAdds, property, domainPrefix, company.isRecallTrakAddsEnabled(), currentMonth, currentYear, "Bottom Horizontal"));
		request.setAttribute(PROPERTY_ID, property.getId());
		request.setAttribute(PROPERTY_OWNER_EMAIL, propertyOwnerEmail);
		request.setAttribute(PROPERTY_STREET, property.getStreet());
		request.setAttribute(PROPERTY_CITY, FormatUtility.getCityStateZipcodeString(property.getCity(), property.getState(), property.getZipCode()));
		request.setAttribute(PROPERTY_OWNER, property.getFirstName() + " " + property.getLastName());
		request.setAttribute(RECALL_ALERT, getRecallAlert(property, newRecallsCount));
		request.setAttribute(RECALL_INSTRUCTIONS, getRecallInstructions(property.getRecallAlertAppliances(), newRecallsCount));
		request.setAttribute(RC_LOGIN_INSTRUCTIONS, getRCLoginInstructions(property, propertyOwnerEmail, domainPrefix));
		request.setAttribute(HOR_LOGIN_INSTRUCTIONS, getHORLoginInstructions(property, domainPrefix));
		request.setAttribute(INSPECTOR_NAME, company.getCompanyName());
		request.setAttribute(INSPECTOR_PHONE, FormatUtility.formatPhoneNumber(company.getPhoneNumber()));
		request.setAttribute(INSPECTOR_WEBSITE, company.getWebsite());
		request.setAttribute(INSPECTOR_LICENSE, company.getLicenseNumber());
		request.setAttribute(INSPECTOR_MONTHLY_CONTENT, company.getSolicitationsByMonth());
		request.setAttribute(INSPECTOR_INCREMENTAL_CONTENT, company.getSolicitationsFromStart());

		// A logo id of 0 means no logo. getLocalProperty falls back to the franchisor logo when
		// the company has no report-cover logo.
		if(company.getReportCoverLogoId() != 0) {
			String parameters =  "companyId=" + company.getId() + "&logoType=reportCover&maxHeight=" + MM_LOGO_DIM_HEIGHT + "&maxWidth=" + MM_LOGO_DIM_WIDTH;
			String logoCode= "<img src=\"" + domainPrefix + "://mailer-app.example/ShowLogo?" + parameters + "\"/>";
			request.setAttribute(MM_INSPECTOR_LOGO, logoCode);
		}

		// The agent block is shown only when the first name is a non-empty valid string and the
		// company has not turned agents off. Otherwise the else branch may show the company banner
		// instead, so the two never both appear.
		if(ValidationUtility.isValidString(agentFirstName) && !company.isRemoveAgentRecallTrak()) {
			request.setAttribute(AGENT_COMPANY, agencyName);
			request.setAttribute(AGENT_NAME, agentFirstName + " " + agentLastName);
			request.setAttribute(AGENT_PHONE, FormatUtility.formatPhoneNumber(agentPhoneNumber));
			request.setAttribute(AGENT_WEBSITE, FormatUtility.getHtmlString(agentWebsite));

			// Image URLs request the fixed 190 by 190 size for both the agent photo and the agency
			// logo.
			if(agentPhotoId != null) {
				String parameters =  "id=" + agentPhotoId + "&height=" + AGENT_PHOTO_HEIGHT + "&width=" + AGENT_PHOTO_WIDTH;
				String logoCode= "<img src=\"" + domainPrefix + "://mailer-app.example/isg/EditImage?" + parameters + "\"/>";
				request.setAttribute(AGENT_PHOTO, logoCode);
			}

			if(agencyLogoId != null) {
				String parameters =  "id=" + agencyLogoId + "&height=" + AGENT_PHOTO_HEIGHT + "&width=" + AGENT_PHOTO_WIDTH;
				String logoCode= "<img src=\"" + domainPrefix + "://mailer-app.example/isg/EditImage?" + parameters + "\"/>";
				request.setAttribute(AGENT_COMPANY_LOGO, logoCode);
			}

		} else {

			// The company banner appears only for SERVICE_TECHNICIAN accounts that have a banner
			// id, and only when no agent block is shown.
			if(BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(company.getAccountType()) && company.getBannerId() != 0) {
				String parameters =  "companyId=" + company.getId() + "&logoType=banner&maxHeight=800";
				String logoCode= "<img src=\"" + domainPrefix + "://mailer-app.example/ShowLogo?" + parameters + "\"/>";
				request.setAttribute(BANNER_LOGO, logoCode);
			}
		}

		//Set the correct banner for the property
		if(property.isRecallChek() && property.isHOR()) {
			request.setAttribute(BANNER_IMAGE, HOR_RT_BANNER);
		} else if(property.isRecallChek()) {
			request.setAttribute(BANNER_IMAGE, RT_BANNER);
		} else if(property.isHOR()) {
			request.setAttribute(BANNER_IMAGE, HOR_BANNER);
		} else {
			log.warn("Could not determine newsletter banner for property " + property.getId());
		}
	}

	/**
	 * Returns an empty string when the property has no RecallChek product. A RecallChek user id of
	 * 0 means the owner has not registered, so the description and a signup link are shown. That
	 * link carries the encrypted id and the URL-encoded email. Otherwise a login link is shown.
	 * URLEncoder.encode is why this method declares IOException.
	 */
	private String getRCLoginInstructions(LocalProperty property, String propertyOwnerEmail, String domainPrefix) throws IOException {

		String loginInstructions = "";
		String image = "<img src=\"" + domainPrefix + "://mailer-app.example/images/recalltrak/flier/RecallTrakLogo.png\"/><div style=\"height: 8px\"></div>";

		if(property.isRecallChek()) {

			if(property.getRecallChekUserId() == 0 ) {
				String encodedEmail = propertyOwnerEmail != null ? URLEncoder.encode(propertyOwnerEmail, "UTF-8") : null;
				loginInstructions += image;
				loginInstructions += RECALLTRAK_DESCRIPTION + "<br/><br/>" +  "SETUP YOUR ACCOUNT <a target=\"_blank\" href=\"http://mailer-app.example/isg/signup/consumers/recallchek/RegisterProperty?propertyId=" + property.getRecallChekEncryptedId()
						+ "&email=" + encodedEmail + "\">HERE</a> FOR ACCESS TO MAKE CHANGES TO YOUR INFORMATION AND APPLIANCES, OR ADD NEWLY PURCHASED APPLIANCES"
						+ " TO YOUR RECALLTRAK ACCOUNT ABSOLUTELY FREE!";

			} else {

				loginInstructions += image;
				loginInstructions += "UPDATE YOUR APPLIANCES AND/OR PROPERTY INFORMATION BY LOGGING IN <a target=\"_blank\" href=\"https://www.mailer-app.example/LoginRouting\">HERE</a> WITH THE USERNAME AND PASSWORD YOU USED TO REGISTER.";
			}
		}

		return loginInstructions;
	}

	/**
	 * Starts with a line break, so the result is never empty even when the property has no HOR
	 * product. A HOR user id of 0 yields the description and a registration link built from the
	 * plain property id and company id. Any other id yields a login link.
	 */
	private String getHORLoginInstructions(LocalProperty property, String domainPrefix) {

		String loginInstructions = "<br/>";
		String image = "<img src=\"" + domainPrefix + "://mailer-app.example/images/recalltrak/flier/HORlogo.png\"/><div style=\"height: 8px\"></div>";

		if(property.isHOR()) {

			if(property.getHORUserId() == 0 ) {
				loginInstructions += image;
				loginInstructions += HOR_DESCRIPTION + "<br/><br/>REGISTER <a target=\"_blank\" href=\"http://owner-portal.example/homeownersresource/RegisterProperty?propertyId=" + property.getId() +
						"&companyId=" + property.getCompany().getId() +	"\">HERE</a> TO MAKE CHANGES TO YOUR INFORMATION AND ASK A QUESTION TO A HOME PROFESSIONAL ABSOLUTELY FREE!<br/><br/>";
			} else {
				loginInstructions += image;
				loginInstructions += "UPDATE YOUR PROPERTY INFORMATION AND/OR ASK A PROFESSIONAL A QUESTION ABOUT YOUR HOME BY LOGGING IN <a target=\"_blank\" href=\"https://owner-portal.example/LoginRouting\">HERE</a> WITH THE USERNAME AND PASSWORD YOU USED TO REGISTER.<br/><br/>";
			}
		}

		return loginInstructions;
	}

	/**
	 * The link is computed only when there are new recalls. The count selects one of three texts:
	 * 0 gives the no-recalls sentence, 1 the singular alert, and for example 3 gives "You have 3
	 * new recall alerts." Only the singular text ends with extra line breaks.
	 */
	private String getRecallAlert(LocalProperty property, int newRecallsCount) {

		String recallAlert = "";
		String recallLink = newRecallsCount != 0 ? getRecallLink(property) : "";

		if(newRecallsCount == 0) {
			recallAlert = "There are no new recalls to report on your property.";
		} else if(newRecallsCount == 1) {
			recallAlert = "You have 1 new recall alert.<br/><br/><a href=\"" + recallLink + "\">Click Here to View!</a><br/><br/>";
		} else {
			recallAlert = "You have " + newRecallsCount + " new recall alerts.<br/><br/><a href=\"" + recallLink + "\">Click Here to View!</a>";
		}

		return recallAlert;
	}

	/**
	 * Prefers the stored RecallChek encrypted id. When that is null, the id is derived from the
	 * property id with RecallUtility.encryptBigInteger, and an error is logged so the missing
	 * value can be traced.
	 */
	private String getRecallLink(LocalProperty property) {

		String link = "http://mailer-app.example//PropertySummary?propertyId=";


		if(property.getRecallChekEncryptedId() == null) {
			String encryptedId = RecallUtility.encryptBigInteger(new BigInteger(Long.toString(property.getId()))).toString();
			log.error("No RC Encrypted Id set for property " + property.getId() + ". Manually set to - " + encryptedId);
			return link +encryptedId;
		} else {
			return link + property.getRecallChekEncryptedId();
		}
	}

	/**
	 * The helpline sentence is always returned. An appliance summary is prefixed only when the
	 * count is nonzero. The count is the number of recall rows, while the appliance map is keyed
	 * by appliance id. Two recalls on one appliance therefore give the plural sentence over a
	 * single listed appliance.
	 */
	private String getRecallInstructions(Map<Long, String> appliances, int newRecallsCount) {

		String recallInstructions = "If you have any questions regarding this news letter, please call us at 1-800-555-0100 for assistance between 8 A.M. and 5 P.M. EST Monday thru Friday.";
		String applianceInfo = getApplianceInfo(appliances);
		String applianceSummary = "";

		if(newRecallsCount == 1) {
			applianceSummary = "Your recall alert is regarding your " + applianceInfo;
		} else if(newRecallsCount != 0) {
			applianceSummary = "Your recall alerts are regarding your " + applianceInfo;
		}

		return applianceSummary + recallInstructions;
	}

	/**
	 * Joins the escaped appliance names in map order. One entry gives "A.  ", two give "A, and B.
	 * ", three give "A, B, and C.  ", and an empty map gives "". The position counter i selects
	 * the separator: before the last item, after the last item, or a plain comma.
	 */
	private String getApplianceInfo(Map<Long, String> appliances) {

		String applianceInfo = "";
		int i = 0;

		for(Map.Entry<Long, String> appliance : appliances.entrySet()) {

			applianceInfo += Element.escape(appliance.getValue());

			if(appliances.size() == 1) {
				applianceInfo += ".  ";
			} else if(i == appliances.size() -2) {
				applianceInfo += ", and ";
			} else if(i == appliances.size() - 1) {
				applianceInfo += ".  ";
			} else {
				applianceInfo += ", ";
			}

			i++;
		}
		return applianceInfo;
	}

	/**
	 * With ads disabled for the company, every slot returns the same stored content under the Add
	 * key with suffix 0, or "" when absent. With ads enabled, the stored content is ignored. Ads
	 * are kept when they target the property's zipcode or a country whose zipcode format it
	 * matches, sit in this slot's position, and are scheduled for the month. A slot with no
	 * matches renders as "".
	 */
	private String getAdd(RecallTrakContent content, List<RecallTrakAdd> recallTrakAdds, LocalProperty property, String domainPrefix, boolean addsEnabledForCompany, int currentMonth, int currentYear, String position) {
		String contentKey = ContentType.Add.toString() + 0;
		String filteredZipcode = FormatUtility.formatZipcode(property.getZipCode());
		String htmlContent = getContent(content, contentKey);
		long propertyId = property.getId();
		List<RecallTrakAdd> addsToPlace = new ArrayList<RecallTrakAdd>();
		boolean placeAdd;

		if(addsEnabledForCompany) {
			for(RecallTrakAdd recallTrakAdd : recallTrakAdds) {

				//Get the adds for targeted zipcodes
				placeAdd = (recallTrakAdd.getTargetAreaZipcodes().contains(filteredZipcode) ||
						(recallTrakAdd.isCanada() && ValidationUtility.isValidZipcodeCanadian(filteredZipcode)) ||
						(recallTrakAdd.isUsa() && ValidationUtility.isValidZipcodeUS(filteredZipcode)));

				//Check the proper position for the ad
				placeAdd = placeAdd && position.equals(recallTrakAdd.getPosition());

				//Get adds that match the current months based on the current campaign type 
				placeAdd = placeAdd && (doesFrequencyMatch(recallTrakAdd, currentMonth, currentYear, property.getInspectionDate()) ||
						doesMonthlyMatch(recallTrakAdd, currentMonth));

				if(placeAdd) {
					addsToPlace.add(recallTrakAdd);
				}
			}

			htmlContent = getRecallTrakAddsHtml(addsToPlace, propertyId, domainPrefix, position);
		}

		return htmlContent;
	}

	/**
	 * The zero-based month indexes the monthly option labels; a month past the end of the array
	 * gives null. The ad matches only for a "Monthly" campaign whose selected months include that
	 * label.
	 */
	public static boolean doesMonthlyMatch(RecallTrakAdd add, int month) {

		String monthString = (RecallTrakAdd.getMonthlyOptions().length - 1 >= month ? RecallTrakAdd.getMonthlyOptions()[month] : null);

		return "Monthly".equals(add.getCampaignType()) && add.getCampaignMonths().contains(monthString);

	}

	/**
	 * Both values are turned into a running count of months. For example, with month 5 (June) of
	 * year Y the current total is Y*12+6. Joda's monthOfYear is already 1-based, so an inspection
	 * in March of Y counts as Y*12+3+1 = Y*12+4. The difference is then 2, and with frequency 3, 2
	 * % 3 + 1 = 3 matches a start month of 3. A null inspection date makes Joda use the current
	 * instant.
	 */
	public static boolean doesFrequencyMatch(RecallTrakAdd add, int month, int year, Date inspectionDate) {

		int currentMonth = month + 1;
		int currentYear = year;
		int currentTotalMonths = (currentYear * 12) + currentMonth;
		int inspectionDateMonths = (new DateTime(inspectionDate).get(DateTimeFieldType.year()) * 12) + new DateTime(inspectionDate).get(DateTimeFieldType.monthOfYear()) + 1;
		int difference = Math.abs(currentTotalMonths - inspectionDateMonths);

		//The campaign type is "From Inspection" and the difference in months between the inspection date and
		//the current date, modulo the frequency and offset by 1, matches the starting month.
		return "From Inspection".equals(add.getCampaignType()) && (((difference % add.getFrequency()) + 1) == add.getStartMonth());
	}

	/**
	 * "Vertical" gets a one-column table layout, and every other position gets stacked divs.
	 */
	private String getRecallTrakAddsHtml(List<RecallTrakAdd> recallTrakAdds, long propertyId, String domainPrefix, String position) {

		String htmlContent = null;

		if("Vertical".equals(position)) {
			htmlContent = getRecallTrakAddsVerticalHtml(recallTrakAdds, propertyId, domainPrefix);
		} else {
			htmlContent = getRecallTrakAddsHorizontalHtml(recallTrakAdds, propertyId, domainPrefix);
		}

		return htmlContent;

	}

	/**
	 * Emits one div per ad in list order. Each div holds an image link that goes through the
	 * click-tracking endpoint with the property id and ad id. An empty list returns "".
	 */
	private String getRecallTrakAddsHorizontalHtml(List<RecallTrakAdd> recallTrakAdds, long propertyId, String domainPrefix) {

		StringBuilder htmlContent = new StringBuilder();
		int numAdds = recallTrakAdds.size();
		String addSize = "large";
		RecallTrakAdd recallTrakAdd;

		for(int i = 0; i < numAdds; i++) {
			recallTrakAdd = recallTrakAdds.get(i);
			htmlContent.append("<div>");
			htmlContent.append("<a href=\"http://mailer-app.example/TrackRTAddClickThrough?" + PROPERTY_ID + "=" + propertyId +
					"&id=" + recallTrakAdd.getId()	+ "\" target=\"_blank\"><img src=\"" + domainPrefix + "://mailer-app.example/ShowLogo?rtAddId=" +
					recallTrakAdd.getId() + "&size=" + addSize + "\"/></a>");
			htmlContent.append("</div>");
		}

		return htmlContent.toString();
	}

	/**
	 * Lays the ads out one per table row with a blank spacer row between rows, wrapped in line
	 * breaks above and below. An empty list returns "" with no table at all.
	 */
	private String getRecallTrakAddsVerticalHtml(List<RecallTrakAdd> recallTrakAdds, long propertyId, String domainPrefix) {

		StringBuilder htmlContent = new StringBuilder();
		int numAdds = recallTrakAdds.size();
		String addSize = "large";

		if(recallTrakAdds.size() > 0) {

			htmlContent.append("<br/><br/>" + "<table>\n");
			// With COLUMNS set to 1, the inner loop runs once per outer step, so each row holds
			// the ad at index i.
			int j,COLUMNS = 1;
			RecallTrakAdd recallTrakAd = null;
			boolean setColSpan = false;

			for( int i = 0; i < numAdds; i++ ) {
				htmlContent.append("<tr>\n");
				for( j = i; j < numAdds && j < i+COLUMNS; j++) {
					recallTrakAd = recallTrakAdds.get(j);
					setColSpan = j == numAdds-1 && j == i && "small".equals(addSize);
					htmlContent.append("<td width=\"200px\" align=\"center\" style=\"vertical-align:middle;\"" + (setColSpan ? " colspan=\"2\" " : "") + ">\n");
					htmlContent.append("<a href=\"http://mailer-app.example/TrackRTAddClickThrough?" + PROPERTY_ID + "=" + propertyId +
							"&id=" + recallTrakAd.getId() + "\" target=\"_blank\"><img src=\"" + domainPrefix + "://mailer-app.example/ShowLogo?rtAddId=" +
							recallTrakAd.getId() + "&size=" + addSize + "\"/></a>");
					htmlContent.append("</td>\n");

					if(numAdds == COLUMNS) {
						break;
					}
				}
				htmlContent.append("</tr>\n");
				if(i+1 < numAdds) {
					htmlContent.append("<tr><td><br/></td></tr>");
				}
			}
			htmlContent.append("</table>" + "<br/><br/>");
		}

		return htmlContent.toString();
	}

	/**
	 * Shared new-recalls text, stored under the New_Recalls key with suffix 0; it is "" when
	 * missing.
	 */
	private String getNewRecalls(RecallTrakContent content) {

		String contentKey = ContentType.New_Recalls.toString() + 0;
		return getContent(content, contentKey);
	}

	/**
	 * A missing key yields "" rather than null, so callers can concatenate or set attributes
	 * without null checks.
	 */
	private String getContent(RecallTrakContent content, String contentKey) {

		return (content.getContent().containsKey(contentKey) ? content.getContent().get(contentKey) : "");
	}

	/**
	 * Keyed by the zero-based month. The agent's own text for the month wins. Otherwise the
	 * general content for the month and year is used, under the key from getContentKey plus "-"
	 * and the year. If neither exists, the result is "".
	 */
	private String getAgentContent(RecallTrakContent content, Map<Integer, String> agentSolicitationsByMonth, int currentYear, int currentMonth) {

		String retVal= "";
		String contentKeyNoAgent= RecallTrakContent.getContentKey(ContentType.General_Content, currentMonth) + "-" + currentYear;

		if(agentSolicitationsByMonth != null && agentSolicitationsByMonth.containsKey(currentMonth)) {
			retVal = agentSolicitationsByMonth.get(currentMonth);
		} else if(content.getContent().containsKey(contentKeyNoAgent)) {
			retVal = content.getContent().get(contentKeyNoAgent);
		}

		return retVal;
	}

	/**
	 * Company text counts only when it has non-whitespace characters. Otherwise the shared
	 * maintenance-minute content for the month and year is used, which is "" when absent.
	 */
	private String getMaintenanceMinute(RecallTrakContent content, int currentYear, int currentMonth, String maintenanceMinute) {

		if(maintenanceMinute != null && maintenanceMinute.trim().length() > 0) {
			return maintenanceMinute;
		} else {
			String contentKey = RecallTrakContent.getContentKey(ContentType.Maintenance_Minute, currentMonth) + "-" + currentYear;
			return getContent(content, contentKey);
		}
	}

	/**
	 * Removes every TITLE...TITLE block. The reluctant group pairs each marker with the next one,
	 * and the result is trimmed. For example, "TITLEWinter TipsTITLE Body" becomes "Body". Because
	 * '.' does not match line breaks by default, a title spanning lines is not removed.
	 */
	private String getContent(String content) {
		return content.replaceAll(ARTICLE_TITLE + "(.*?)" + ARTICLE_TITLE, "").trim();
	}

	/**
	 * Deletes the body text produced by getContent, then the markers, leaving the title. For
	 * example, "TITLEWinter TipsTITLE Body" yields "Winter Tips". Text without markers yields "".
	 */
	private String getTitle(String content) {
		String filteredContent = getContent(content);
		return content.replace(filteredContent, "").replace(ARTICLE_TITLE, "").trim();
	}

	//Finds the account type with the given ordinal value
	private BillableGroup.AccountType getAccountType(int ordinal) {
		BillableGroup.AccountType accountType = null;
		
		// An ordinal outside the enum's range leaves the result null.
		for(BillableGroup.AccountType availableType : BillableGroup.AccountType.values()) {
			if(ordinal == availableType.ordinal()) {
				accountType = availableType;
				break;
			}
		}
		
		return accountType;
	}

	/**
	 * Loads one property through raw SQL rather than mapped entities. The first query returns one
	 * row per valid HOR or RecallChek product of the property. Product-specific ids are assigned
	 * by dtype, while shared property and company columns are overwritten with each row. The
	 * company's monthly texts and recalls reported since the product's latest email event are
	 * added on top. No matching rows leaves both product flags false.
	 */
	private LocalProperty getLocalProperty(PersistenceInterface pi, long propertyId, int currentMonth, String monthsFromInspection) {

		LocalProperty property = null;
		LocalCompany company = null;

		//Property Attributes
		String firstName = null;
		String lastName = null;
		String street = null;
		String city = null;
		String state = null;
		String zipcode = null;
		Date inspectionDate = null;
		String dtype = null;
		boolean valid = false;

		//Company attributes
		String companyName = null;
		String companyPhone = null;
		String website = null;
		String licenseNumber = null;
		BillableGroup.AccountType accountType = null;
		boolean recallTrakAddsEnabled = false;
		long reportCoverLogoId = 0;
		long bannerId = 0;
		boolean isHOR = false;
		boolean isRecallChek = false;
		String buyersAgentEmails = null;
		long companyId = 0;
		boolean removeAgentRecallTrak = false;
		long companyPreferencesId = 0;
		String maintenanceMinute = null;
		String solicitationsFromStart  = null;
		String solicitationsByMonth= null;
		String encryptedId = null;
		String recallChekEncryptedId = null;
		long userId = 0;
		long horUserId = 0;
		long recallChekUserId = 0;
		long productId = 0;
		long recallChekId = 0;
		int newRecalls = 0;
		String recallTrakPhoneNumber = null;
		Map<Long, String> recallAlertAppliances = new LinkedHashMap<Long, String>();

		// Column positions are relied on by index below; 24 is the franchisor logo and 25 the
		// RecallTrak phone number, so any change to the select list must keep that order.
		String query = "select p.firstname, p.lastname, p.street, p.city, p.state, p.zipcode, p.inspectiondate, prod.dtype, prod.valid," +
				" b.companyname, b.phonenumber, b.website, b.licensenumber, b.accounttype, c.recalltrakaddsenabled, logo.reportcoverlogo_id, logo.banner_id," +
				" p.buyersagentemails, p.company, c.removeagentrecalltrak, b.companypreferences_id, prod.encryptedid, prod.user_id, prod.id, f.logo_id, c.recallTrakPhoneNumber" +
				" from newproperties p inner join products prod on p.id=prod.property inner join billablegroups b on b.id=p.company left" +
				" join companypreferences c on c.id=b.companypreferences_id left join companylogos logo on b.logos_id=logo.id" +
				" left join franchisor f on f.id=b.franchisor_id" +
				" where p.id='" + propertyId + "' and prod.valid='true' and (prod.dtype='HomeOwnersResource' or prod.dtype='RecallChek')";
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();

		for(Object[] result : results) {
			firstName = (String) result[0];
			lastName = (String) result[1];
			street = (String) result[2];
			city = (String) result[3];
			state = (String) result[4];
			zipcode = (String) result[5];
			inspectionDate = (Date) result[6];
			dtype = (String) result[7];
			// The WHERE clause admits only valid products, so valid is true for every row read
			// here.
			valid = (boolean) result[8];
			companyName = (String) result[9];
			companyPhone = (String) result[10];
			website = (String) result[11];
			licenseNumber = (String) result[12];
			accountType = getAccountType((Integer) result[13]);
			recallTrakAddsEnabled = result[14] != null && (boolean) result[14];
			reportCoverLogoId = result[15] != null ? ((BigInteger) result[15]).longValue() : 0;
			// A company without a report-cover logo falls back to its franchisor's logo, if any.
			reportCoverLogoId = reportCoverLogoId == 0 && result[24] != null ? ((BigInteger) result[24]).longValue() : reportCoverLogoId;
			bannerId = result[16] != null ? ((BigInteger) result[16]).longValue() : 0;
			buyersAgentEmails = (String) result[17];
			// Cast without a null check: every property row is expected to carry a company id.
			companyId  = ((BigInteger) result[18]).longValue();
			removeAgentRecallTrak  = result[19] != null && (boolean) result[19];
			companyPreferencesId = result[20] != null ? ((BigInteger) result[20]).longValue() : 0 ;
			encryptedId = (String) result[21];
			userId = result[22] != null ? ((BigInteger) result[22]).longValue() : 0 ;
			productId = ((BigInteger) result[23]).longValue();
			recallTrakPhoneNumber = (String) result[25];

			// RecallChek rows supply the encrypted id, user id and product id used by the recall
			// lookup. HomeOwnersResource rows supply only the HOR user id.
			if("RecallChek".equals(dtype)) {
				isRecallChek = valid;
				recallChekEncryptedId = encryptedId;
				recallChekUserId = userId;
				recallChekId = productId;
			} else if("HomeOwnersResource".equals(dtype)) {
				isHOR = valid;
				horUserId = userId;
			}
		}

		// Company monthly texts are keyed by the same zero-based month used in doGet. Without
		// company preferences, the id 0 is still used as the lookup key.
		query = "select element, mapkey from companypreferences_maintenanceminutebymonth where companypreferences_id = '" + companyPreferencesId + "' and mapkey= '" + currentMonth + "'";
		results = pi.getSession().createSQLQuery(query).list();
		maintenanceMinute = results.size() > 0 ? (String) results.get(0)[0] : null;

		query = "select element, mapkey from companypreferences_solicitationsbymonth where companypreferences_id = '" + companyPreferencesId + "' and mapkey= '" + currentMonth + "'";
		results = pi.getSession().createSQLQuery(query).list();
		solicitationsByMonth = results.size() > 0 ? (String) results.get(0)[0] : null;

		// Inspection-relative text is looked up only when monthsFromInspection was supplied and
		// numeric.
		if(monthsFromInspection != null) {
			query = "select element, mapkey from companypreferences_solicitations where companypreferences_id = '" + companyPreferencesId + "' and mapkey= '" + monthsFromInspection + "'";
			results = pi.getSession().createSQLQuery(query).list();
			solicitationsFromStart = results.size() > 0 ? (String) results.get(0)[0] : null;
		}

		// Recalls are fetched only for a RecallChek product. The window runs from the product's
		// most recent email event up to now. If the product has no email event, the subquery gives
		// NULL, the BETWEEN test is never true, and no recalls are counted.
		if(recallChekId != 0) {

			query = "select app.id, app.brand, app.nameofproduct, recall.datereported from products prod inner join appliances app on prod.id=app.recallchek" +
					" inner join appliances_identifiedrecall ai on app.id=ai.appliances_id inner join identifiedrecall recall on ai.identifiedrecalls_id=recall.id where" +
					" prod.id='" + recallChekId + "' and recall.datereported between (select eventdate from emailevents where id in (select emailevents_id from products_emailevents where" +
					" products_id = '" + recallChekId + "') order by eventdate desc limit 1) and '" + FormatUtility.getDateTimeSQLString(new Date()) + "'";

			results = pi.getSession().createSQLQuery(query).list();

			// Counts recall rows, not appliances. The map below collapses rows that share an
			// appliance id.
			newRecalls = results.size();

			for(Object[] result : results) {
				long id = ((BigInteger) result[0]).longValue();
				String brand = (String) result[1];
				String nameOfProduct = (String) result[2];
				recallAlertAppliances.put(id, brand + " " + nameOfProduct);
			}
		}

		// A valid RecallTrak-specific phone number replaces the company's main number for the
		// inspector phone.
		company = new LocalCompany(companyId, companyName, ValidationUtility.isValidPhoneNumber(recallTrakPhoneNumber)? recallTrakPhoneNumber : companyPhone, website,
				licenseNumber, accountType, recallTrakAddsEnabled, reportCoverLogoId, bannerId, removeAgentRecallTrak, companyPreferencesId, maintenanceMinute,
				solicitationsFromStart ,solicitationsByMonth);
		property = new LocalProperty(company, propertyId, firstName, lastName, street, city, state, zipcode,
				inspectionDate, isHOR, isRecallChek, buyersAgentEmails, recallChekEncryptedId, horUserId, recallChekUserId, recallChekId, newRecalls, recallAlertAppliances);

		return property;
	}

	/**
	 * Not used by this servlet's flow; it returns null.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

	/**
	 * Not used by this servlet's flow; it returns null.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

}
