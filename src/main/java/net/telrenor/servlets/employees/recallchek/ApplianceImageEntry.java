package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.ImageEntryLock;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.LockMode;

/**
 * ApplianceImageEntry contains functionality required for determining appliance model numbers from uploaded images.  It also contains
 * functionality for the moving of finished entries to the review state and the allowing of special states to be set (such as CANNOT 
 * IDENTIFY and MODEL NUMBER BLURRED).  Appliances shown to a user are locked so that other users are not given the same
 * appliances.  This does not strictly guarantee that only one will work on an appliance, but does make it less likely.
 */
public class ApplianceImageEntry extends GenericForm {

	private static final long serialVersionUID = -98002755492611218L;
	private static Logger log = Logger.getLogger(ApplianceImageEntry.class);

	public static final String FORM_ACTION = "/isg/employees/recallchek/ApplianceImageEntry";
	public static final String FORM_NAME = "ApplianceImageEntry";
	public static final String HEADER = "Appliance Image Entry";
		
	private static final int APPLIANCES_TO_SHOW = 5;
	
	public static final String APPLIANCES = "appliances";
	public static final String APPLIANCE_ID = "applianceId";
	
	public static final String NAME_OF_PRODUCT = "nameOfProduct";
	public static final String BRAND = "brand";
	public static final String MODEL_NUMBER = "modelNumer";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String DATE_OF_MANUFACTURE = "dateOfManufacture";
	public static final String CANNOT_IDENTIFY = "cannotIdentify";
	
	public static final String MODEL_NOT_PICTURED = "modelNotPictured";
	public static final String IMAGE_OF_APPLIANCE = "appliance";
	public static final String BLURRED = "blurred";	
	public static final String MODEL_CUT_OFF = "modelCutOff";
	public static final String AMBIGUOUS = "ambiguous";
	public static final String NEEDS_REVIEWED = "needsReviewed";

	public static final String AUTOCOMPLETE_ARRAY = "autocompleteArray";
	
	private static final String JSP = "/isg/employees/recallchek/ApplianceImageEntry.fjsp";

	public static final int APPLIANCE_ID_INDEX = 0;
	public static final int NAME_OF_PRODUCT_INDEX = 1;
	public static final int BRAND_INDEX = 2;
	public static final int MODEL_NUMBER_INDEX = 3;
	public static final int SERIAL_NUMBER_INDEX = 4;
	public static final int APPLIANCE_PHOTO_ID_INDEX = 5;
	public static final int PROPERTY_ID_INDEX = 6;
	public static final int IMAGE_REVIEW_STATE_INDEX = 7;
	public static final int IMAGE_REVIEWED_BY_INDEX = 8;
	public static final int DOM_INDEX = 9;
	public static final int CANNOT_IDENTIFY_INDEX = 10;
	
	private static final long LOCK_ID_IMAGE_ENTRY = 53554144L;
	
	/**
	 * Returns a List of Object[] containing appliance information.
	 */
	protected List<Object[]> getImageAppliances(PersistenceInterface pi, List<Long> lockedAppliances) {
		return DatabaseRoutines.getImageAppliances(pi, lockedAppliances);
	}

	/**
	 * Returns FORM_NAME
	 */
	protected String getFormName() {
		return FORM_NAME;
	}

	/**
	 * Returns FORM_ACTION
	 */
	protected String getFormAction() {
		return FORM_ACTION;
	}
	
	/**
	 * Returns HEADER
	 */
	protected String getHeader() {
		return HEADER;
	}

	/**
	 * Gets the default number of appliances to show.
	 */
	protected int getAppliancesToShow() {
		return APPLIANCES_TO_SHOW;
	}
	
	/**
	 * Gets a session list of appliances to display on the JSP.  It also needs to populate the autocomplete
	 * arrays for the auto completion elements.  The appliances will go through and attempt to lock each appliance that it
	 * manages to pull up.  Once locked, the ID of the appliance will be locked and the global lock will contain a time stamp
	 * of when the lock occurred.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		long userId = (Long) session.getAttribute(ISGServletConstants.USER_ID);

		try {
			pi = new PersistenceInterface();
			ImageEntryLock imageEntryLock = this.getImageEntryLock(pi);
			List<Long> lockedAppliances = getLockedAppliances(userId, imageEntryLock.getLockedAppliances());
			List<Object[]> applianceInfos = getImageAppliances(pi, lockedAppliances);
			List<Object[]> appliancesToShow = new ArrayList<Object[]>();
			AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();
			int i = 0;
			
			autoCompleteArrays.getAutoCompleteArrays().put(APPLIANCES, RecallUtility.getUniqueAppliances(pi, pi.getRecalls()));
			autoCompleteArrays.getAutoCompleteArrays().put(BRAND, RecallUtility.getUniqueBrands(pi, pi.getRecalls()));
			
			for (Object[] appliance : applianceInfos) {
				long applianceId = (Long) appliance[APPLIANCE_ID_INDEX];
				appliancesToShow.add(appliance);
				i++;
				
				//if this appliance does not contain the lock, add it in
				if (!("\t" + imageEntryLock.getLockedAppliances()).contains("\t" + applianceId + " - ")) {
					String lockString = imageEntryLock.getLockedAppliances();
					lockString += applianceId + " - " + FormatUtility.getDateTimeString(new Date()) + " - " + userId + "\t"; 
					imageEntryLock.setLockedAppliances(lockString);
				}
				
				if (i == this.getAppliancesToShow()) {
					break;
				}
			}
	
			request.setAttribute(AUTOCOMPLETE_ARRAY, autoCompleteArrays);
			session.setAttribute(APPLIANCES, appliancesToShow);
		}
		finally {
			if (pi != null) {
				pi.close();
				log.info("Updated locked appliances");
			}
		}
		
		this.setRequiredAttributes(request, null, this.getFormAction(), this.getFormName(), getHeader());
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	/**
	 * Accepts the form when submitted and saves the validated fields.  If the user selected the NEEDS_REVIEWED or
	 * AMBIGUOUS reason, the record will be saved in the ADMIN_REVIEW state so that it can be reviewed
	 * before being finalized.  If one or more of their fields is invalid, the form is reloaded and the fields remain
	 * as entered.  Errors will be set with display messages.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, Object> values = this.getValuesMap(request, new HashMap<String, String>());
		HttpSession session = request.getSession();
		List<Object[]> appliances = (List<Object[]>) session.getAttribute(APPLIANCES);
		Map<String, String> errors = this.validateInput(values, appliances.size());
		long userId = (Long) session.getAttribute(ISGServletConstants.USER_ID);
		
		if (errors.size() > 0) {
			AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();
			
			try {
				pi = new PersistenceInterface();
				autoCompleteArrays.getAutoCompleteArrays().put(APPLIANCES, RecallUtility.getUniqueAppliances(pi, pi.getRecalls()));
				autoCompleteArrays.getAutoCompleteArrays().put(BRAND, RecallUtility.getUniqueBrands(pi, pi.getRecalls()));
			}
			finally {
				if (pi != null) {
					pi.close();
				}
			}
			
			this.setRequiredAttributes(request, null, this.getFormAction(), this.getFormName(), getHeader());
			request.setAttribute(AUTOCOMPLETE_ARRAY, autoCompleteArrays);
			request.setAttribute("error", errors);
			this.setValuesAttribute(request, values);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
		else {
			try {
				pi = new PersistenceInterface();
				ImageEntryLock imageEntryLock = this.getImageEntryLock(pi);
				
				for (int i = 0; i < appliances.size(); i++) {
					Object[] appliance = appliances.get(i);
					long id = (Long) appliance[APPLIANCE_ID_INDEX];
					long submittedId = Long.parseLong((String) values.get("id" + i));
					String nameOfProduct = FormatUtility.getHtmlString((String) values.get(NAME_OF_PRODUCT + i));
					String brand = FormatUtility.getHtmlString((String) values.get(BRAND + i));
					String modelNumber = FormatUtility.getHtmlString((String) values.get(MODEL_NUMBER + i));
					String serialNumber = FormatUtility.getHtmlString((String) values.get(SERIAL_NUMBER + i));
					String dateOfManufacture = FormatUtility.getHtmlString((String) values.get(DATE_OF_MANUFACTURE + i));
					String cannotIdentify = FormatUtility.getHtmlString((String) values.get(CANNOT_IDENTIFY + i));
					
					//if the update list changes, stop the update immediately as something has gone wrong.  The user will need
					//to re-enter the information in the form.
					if (id != submittedId) {
						log.warn("Submitted Appliance is not the same as session appliance.  Session Appliance: " + id + " Form Appliance: " + submittedId);
						break;
					}
					else {
						this.setApplianceState(pi, userId, appliance, nameOfProduct, brand, modelNumber, serialNumber, dateOfManufacture, cannotIdentify);
					}
				}
			
				imageEntryLock.setLockedAppliances(removeAppliancesFromLock(imageEntryLock.getLockedAppliances(), appliances));
			}
			finally {
				if (pi != null) {
					pi.close();
				}
			}
			
			this.doGet(request, response);
		}
	}
	
	/**
	 * Sets an appliance's review state based on any image anomalies entered.  NEEDS_REVIEWED and AMBIGUOUS reasons will place the
	 * records in the ADMIN_REVIEW state.  Any others are marked as REVIEWED.
	 */
	protected void setApplianceState(	PersistenceInterface pi, long userId, Object[] appliance, String nameOfProduct,
										String brand, String modelNumber, String serialNumber, String dateOfManufacture, 
										String cannotIdentify) {
		long id = (Long) appliance[APPLIANCE_ID_INDEX];
		boolean needsReviewed = NEEDS_REVIEWED.equals(cannotIdentify) || AMBIGUOUS.equals(cannotIdentify);
		
		if (needsReviewed) {
			updateAppliance(pi, id, nameOfProduct, brand, modelNumber, serialNumber, dateOfManufacture, cannotIdentify, Appliance.ImageReviewState.ADMIN_REVIEW, userId, new Date());
		}
		else {
			updateAppliance(pi, id, nameOfProduct, brand, modelNumber, serialNumber, dateOfManufacture, cannotIdentify, Appliance.ImageReviewState.REVIEWED, userId, new Date());
		}
	}
	
	/**
	 * Ensures that all of the inputs received on the form are valid.  If not, any broken inputs are flagged.  This will
	 * occur if no model number is specified and ALSO no CANNOT_IDENTIFY reason is specified.  Any other field
	 * on the form can be left blank.
	 */
	protected Map<String, String> validateInput(Map<String, Object> values, int numAppliances) {
		Map<String, String> errors = new HashMap<String, String>();
		
		for (int i = 0; i < numAppliances; i++) {
			String modelNumber = (String) values.get(MODEL_NUMBER + i);
			String cannotIdentify = (String) values.get(CANNOT_IDENTIFY + i);
			
			if (modelNumber == null && !ValidationUtility.isValidString(cannotIdentify)) {
				errors.put(MODEL_NUMBER + i, "*Enter a model number or select a reason from the Cannot Identify Model drop down!");
			}
		}
		
		return errors;
	}
	
	/**
	 * getFormValues is not used by this form.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,	HttpServletRequest request) {
		return null;
	}

	/**
	 * getPossibleElements is not used by this form and returns an empty list.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return new ArrayList<Element>();
	}
	
	/**
	 * Gets the default lock in the database.
	 */
	private ImageEntryLock getImageEntryLock(PersistenceInterface pi) {
		return getImageEntryLock(pi, LOCK_ID_IMAGE_ENTRY);
	}
	
	/**
	 * Gets a specified ImageEntryLock.
	 */
	public static ImageEntryLock getImageEntryLock(PersistenceInterface pi, long id) {
		List<SearchCriteria> constraints = Arrays.asList(
			new SearchCriteria("id", Long.valueOf(id), SearchCriteria.searchTypes.EQUALITY));
		
		return (ImageEntryLock) pi.searchClassByCriteria(ImageEntryLock.class, constraints, LockMode.UPGRADE).get(0);
	}
	
	/**
	 * Splits an imageEntryLock string by the tab character and each segment by " - " into the appliance id, the
	 * lock time and the locking user.  Returns the ids of the appliances that are not locked by the given user.
	 * Segments that cannot be parsed are logged and skipped.
	 */
	public static List<Long> getLockedAppliances(long userId, String lockedAppliancesString) {
		String[] lockedApplianceArray = lockedAppliancesString.split("\t");
		List<Long> lockedAppliances = new ArrayList<Long>();
		
		for (String lockedAppliance : lockedApplianceArray) {
			try {
				String[] splitLock = lockedAppliance.split(" - ");
				String applianceId = splitLock[0];
				long lockedUserId = splitLock.length == 3 ? Long.parseLong(splitLock[2]) : 0;
				if (lockedUserId != userId) {
					lockedAppliances.add(Long.parseLong(applianceId));
				}
			}
			catch (NumberFormatException e) {
				log.warn(e);
			}
		}
		
		return lockedAppliances;
	}
	
	/**
	 * Splits up an imageEntryLock string by the tab delimiter.  It will add each lock into a new string unless
	 * its appliance id is one of the given record ids.  At which point, that record is unlocked and does not get added
	 * into the new string.
	 */
	public static String removeRecordsFromLock(String imageEntryLock, List<Long> recordIds) {
		String[] locks = imageEntryLock.split("\t");
		String newLock = "";
		
		for (String lock : locks) {
			boolean keepLock = true;
			
			for (Long recordId : recordIds) {
				if (lock.split(" - ")[0].trim().equals(Long.toString(recordId))) {
					keepLock = false;
					break;
				}
			}
			
			if (keepLock) {
				newLock += lock + "\t";
			}
		}
		
		return newLock;
	}
	
	/**
	 * Removes a list of appliances from the imageEntryLock String.  Appliance information is in ApplianceImageEntry form
	 * with the 0 index being their applianceId.
	 */
	private String removeAppliancesFromLock(String imageEntryLock, List<Object[]> toUnlock) {
		List<Long> recordIds = new ArrayList<Long>();
		
		for (Object[] appliance : toUnlock) {
			long applianceId = (Long) appliance[APPLIANCE_ID_INDEX];
			recordIds.add(applianceId);
		}
		
		return removeRecordsFromLock(imageEntryLock, recordIds);
	}
	
	/**
	 * Updates a specified appliance with user information.  The date is optional and can be null.
	 */
	public static void updateAppliance(	PersistenceInterface pi, long id, String nameOfProduct,
												String brand, String modelNumber,
												String serialNumber,
												String dateOfManufacture,
												String cannotIdentify, Appliance.ImageReviewState imageReviewState, 
												long userId, Date currentDate) {
		String dateReviewed = currentDate != null ? ", a.dateReviewed='" + FormatUtility.getDateTimeSQLString(currentDate) + "'" : ""; 

		String queryString =	"update Appliance a " +
								"set a.nameOfProduct=:nameOfProduct, " +
								"a.brand=:brand, " +
								"a.modelNumber=:modelNumber, " +
								"a.serialNumber=:serialNumber, " + 
								"a.imageReviewState='" + imageReviewState.ordinal() + "', " +
								"a.imageEntryBy='" + userId + "', " +
								"dateofmanufacture=:dateOfManufacture, " + 
								"cannotidentifyreason=:cannotIdentify" + dateReviewed +
								", a.formattedModelNumber=:formattedModelNumber " +
								"where a.id='" + id + "'";
		pi.getSession().createQuery(queryString)
			.setString("nameOfProduct", nameOfProduct)
			.setString("brand", brand)
			.setString("modelNumber", modelNumber)
			.setString("serialNumber", serialNumber)
			.setString("dateOfManufacture", dateOfManufacture)
			.setString("cannotIdentify", String.valueOf(cannotIdentify))
			.setString("formattedModelNumber", RecallUtility.formatModelNumber(modelNumber))
			.executeUpdate();
	}
}
