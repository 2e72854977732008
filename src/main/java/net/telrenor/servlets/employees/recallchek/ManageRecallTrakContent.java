package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.RecallTrakContent;
import net.telrenor.data.recallchek.RecallTrakContent.ContentType;

import org.apache.log4j.Logger;

/**
 * Manages the RecallTrak Content that is emailed to proeprties
 *
 */
public class ManageRecallTrakContent extends HttpServlet {

	/**
	 * Default serial version id
	 */
	private static final long serialVersionUID = 626491046968628440L;

	/**
	 * Static fields are initialized in textual order, so the logger and contentWidths exist before
	 * the static block below runs and uses the logger.
	 */
	private static Logger log = Logger
			.getLogger(ManageRecallTrakContent.class);

	public static final String YEAR = "year";
	public static final String INDEX = "index";
	public static final String CONTENT_TYPE = "contentType";
	public static final String RTE = "rte1";
	public static final String AVAILABLE_YEARS = "availableYears";

	public static final String SUCCESS = "success";
	public static final String ERROR = "error";

	private static final String JSP = "/isg/employees/recallchek/RecallTrakContent.fjsp";

	public static final String GET_FORM_NAME = "recalltrakContentGet";
	public static final String FORM_NAME = "recalltrakContent";
	public static final String FORM_ACTION = "/isg/employees/recallchek/ManageRecallTrakContent";

	/**
	 * Holds widths for only four content types; any other type gets a null "rteWidth" attribute.
	 */
	private static final Map<ContentType, String> contentWidths = getContentWidths();

	static {
		// Runs once when the class is loaded, so that at least one RecallTrakContent record exists
		// before any request is handled. If this throws, the class fails to initialize.
		initializeRecallTrakContent();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		log.info("GET called on RecallTrak Content by "
				+ request.getRemoteUser());
		try {
			pi = new PersistenceInterface();
			// Only the first stored record is used. get(0) depends on the static initializer
			// having saved one; an empty result would throw IndexOutOfBoundsException.
			RecallTrakContent recallContent = (RecallTrakContent) pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList()).get(0);
			String contentType = request.getParameter(CONTENT_TYPE);
			String index = request.getParameter(INDEX);
			String year = request.getParameter(YEAR);
			String rte = "";

			// Get the actual content type enum and initialize a null one to have the default value
			ContentType contentTypeEnum = getContentTypeEnum(contentType);
			// The index must be normalized before the key is built, since getContentKey parses it
			// as a number for month-based types.
			index = getIndex(contentTypeEnum, index);
			String contentKey = getContentKey(contentTypeEnum, index, year);
			List<String> availableYears = getAvailableYears(recallContent);

			log.info("Content Type - " + contentKey);

			// Check to see if the content exists.  If not, its fine, show an empty string and just add it later.
			rte = recallContent.getContent().containsKey(contentKey) ? recallContent.getContent().get(contentKey) : "";

			request.setAttribute(INDEX, index);
			request.setAttribute(YEAR, year);
			request.setAttribute(CONTENT_TYPE, contentTypeEnum);
			request.setAttribute("rteWidth", contentWidths.get(contentTypeEnum));
			request.setAttribute(RTE, rte);
			request.setAttribute(AVAILABLE_YEARS, availableYears);

			// Forward on to the jsp
			RequestDispatcher dispatcher = request
					.getRequestDispatcher(JSP);
			dispatcher.forward(request, response);
		}
		finally {
			if(pi != null)pi.close();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		log.info("Post called on RecallTrak Content by "
				+ request.getRemoteUser());
		try {
			pi = new PersistenceInterface();
			RecallTrakContent recallContent = (RecallTrakContent) pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList()).get(0);
			String contentType = request.getParameter(CONTENT_TYPE);
			String index = request.getParameter(INDEX);
			String year = request.getParameter(YEAR);
			String rte = request.getParameter(RTE);

			// Get the actual content type enum and initialize a null one to have the default value
			ContentType contentTypeEnum = getContentTypeEnum(contentType);
			index = getIndex(contentTypeEnum, index);
			String contentKey = getContentKey(contentTypeEnum, index, year);
			List<String> availableYears = getAvailableYears(recallContent);

			log.info("Content Type - " + contentKey);

			// Before we save this content, ensure its not too longs
			if(rte.length() > 50000) {
				request.setAttribute(ERROR, "*The maximum character limit of 50000 has been reached.  Please reduce the amount of content.  " +
										"Characters include any white space, returns, and special html formatting associated with font types," +
										" sizing, etc. that may not be visible in the editor.  Selecting \"View Source\" will show the actual" +
										" characters being used.");
			}
			else {
				recallContent.getContent().put(contentKey, rte);
				request.setAttribute(SUCCESS, "Updated Content");
			}

			request.setAttribute(INDEX, index);
			request.setAttribute(YEAR, year);
			request.setAttribute(CONTENT_TYPE, contentTypeEnum);
			request.setAttribute("rteWidth", contentWidths.get(contentTypeEnum));
			// The submitted text is echoed back even when rejected, so the editor keeps what the
			// user typed.
			request.setAttribute(RTE, rte);
			request.setAttribute(AVAILABLE_YEARS, availableYears);

			// Forward on to the jsp
			RequestDispatcher dispatcher = request
					.getRequestDispatcher(JSP);
			dispatcher.forward(request, response);
		}
		finally {
			if(pi != null) pi.close();
		}
	}

	/**
	 * Gets the list of available years for the general content based on the content map
	 * @param content
	 * 		The RecallTrakContent object that contains the map context
	 * @return
	 * 		The list of available years the bean supports
	 */
	private List<String> getAvailableYears(RecallTrakContent content) {

		List<String> years = new ArrayList<String>();
		int firstYear = 0;
		// The year list runs from the earliest year found in the keys through five years past the
		// current year.
		int currentYearPlus5 = Calendar.getInstance().get(Calendar.YEAR) + 5;

		// Loop through every entry to get the first year
		for(Entry<String, String> entry : content.getContent().entrySet()) {
			// Month-based keys have the form "<base>-<year>", as built in getContentKey. Only the
			// second dash-separated part is read. A non-numeric part throws NumberFormatException.
			String[] description = entry.getKey().split("-");
			int year =  description.length > 1 ? Integer.parseInt(description[1]) : 0;

			log.info("Got available year " + year + " with first year " + firstYear);

			// Keys without a year part yield 0 and never become the first year.
			if(year != 0 && (firstYear == 0 || year < firstYear)) {
				firstYear = year;
			}
		}

		// Add each individual year to the list
		for(int i = firstYear == 0 ? currentYearPlus5 - 5 : firstYear; i <= currentYearPlus5; i++) {
			years.add(i + "");
		}

		return years;
	}

	/**
	 * Gets the getContentType enum from the request parameter.  If the request parameter is
	 * null, it will return the first one as a default
	 * @param contentType
	 * 		The string representation of the content type enum
	 * @return
	 * 		The enum for the content type
	 */
	private ContentType getContentTypeEnum(String contentType) {
		ContentType contentTypeEnum = null;
		if(contentType == null) {
			// A null parameter selects the first declared ContentType.
			contentTypeEnum = ContentType.values()[0];
		}
		else {
			contentTypeEnum = ContentType.stringToEnum(contentType);
		}

		return contentTypeEnum;
	}

	/**
	 * Gets the index of the general content based on its type
	 * @param contentType
	 * 		The non-null enum of the content type
	 * @param index
	 * 		The index of the content
	 * @return
	 * 		The required index of the passed in general content
	 */
	private String getIndex(ContentType contentType, String index) {
		// Set or get the default values
		if(index == null) {
			// Calendar.MONTH is zero-based (0 is January), which matches the 0–11 month values
			// used elsewhere.
			return contentType.requiresMonth() ? Calendar.getInstance().get(Calendar.MONTH) + "" : "0";
		}
		// If index is set, return it
		else {
			// Types that need neither a month nor an index always use "0", whatever index was
			// sent.
			return contentType.requiresMonth() || contentType.requiresIndex() ? index : "0";
		}
	}

	/**
	 * Gets the content key of the passed in values.  The content key will always be determined based on the
	 * {@link RecallTrakContent#getContentKey(ContentType, int)} method.
	 * @param contentType
	 * 		The content type
	 * @param index
	 * 		The index used for determines the index of the general content
	 * @param year
	 * 		The year of the corresponding index.  For example if the index is 1 and the year is 2012, the content
	 * 		will correspond to the content on February of 2012
	 * @return
	 * 		The key the corresponds to the given values
	 */
	private String getContentKey(ContentType contentType, String index, String year) {
		String contentKey = "";
		if(contentType.requiresMonth()){
			// Set the default values to the current month
			if(index == null) {
				int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
				int currentYear = Calendar.getInstance().get(Calendar.YEAR);
				contentKey = RecallTrakContent.getContentKey(contentType, currentMonth) + "-" + currentYear;
			}
			else {
				// For example, index "1" with year "2" gives the base key for month 1 followed by
				// "-2".
				contentKey = RecallTrakContent.getContentKey(contentType, Integer.parseInt(index)) + "-"
						+ (year != null ? year : Calendar.getInstance().get(Calendar.YEAR) + "");
			}
		}
		else  {
			// Types without a month share a single key, built with index 0.
			contentKey = RecallTrakContent.getContentKey(contentType, 0);
		}

		return contentKey;
	}

	/**
	 * Gets the recommended widths of each of the content types.
	 * @return
	 * 		The recommended content widths for each of the recall types
	 */
	private static Map<ContentType, String> getContentWidths() {
		Map<ContentType, String> contentWidths = new HashMap<ContentType, String>();

		contentWidths.put(ContentType.Add, "250");
		contentWidths.put(ContentType.General_Content, "550");
		contentWidths.put(ContentType.Maintenance_Minute, "550");
		contentWidths.put(ContentType.New_Recalls, "250");
		return contentWidths;
	}

	/**
	 * Saves a new RecallTrakContent if none exists yet.
	 */
	private static void initializeRecallTrakContent() {
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// A record is created only when none exists, so repeated class loads never add a
			// second one.
			if (pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList())
					.size() == 0) {
				log.info("Initializing RecallTrakContent");
				RecallTrakContent recallTrakContent = new RecallTrakContent();
				pi.save(recallTrakContent);
			}
		} finally {
			if(pi != null)pi.close();
		}
	}
}
