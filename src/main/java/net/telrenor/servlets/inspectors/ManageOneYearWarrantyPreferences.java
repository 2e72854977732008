/*
 * Edits a company's one-year warranty preferences on a generic edit form, keyed by the company id
 * held in the session. The stored record is looked up by company, or a blank one is saved first so
 * the form always has a record to merge into. On submit, alterObject turns an uploaded brochure
 * into a timestamp-prefixed file and saves it. mergeDBObjects then moves that file onto the stored
 * record and copies the four RIA marketing fields into the company's string preference map.
 * getFormValues reads those strings back, with class defaults, and getPossibleElements adds the
 * matching inputs.
 */
package net.telrenor.servlets.inspectors;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.telrenor.data.RecallsFTPFile;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.OneYearWarrantyPreferences;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericEditForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class ManageOneYearWarrantyPreferences extends GenericEditForm {

	private static final long serialVersionUID = -2960757009993465279L;

	private static Logger log = Logger.getLogger(ManageOneYearWarrantyPreferences.class);

	private static final String FORM_ACTION = "/isg/inspectors/ManageOneYearWarrantyPreferences";
	private static final String FORM_NAME = "ManageOneYearWarrantyPreferences";
	private static final String HEADER = "Manage One Year Warranty Preferences";
	private static final String JSP = "/isg/inspectors/ManageOneYearWarrantyPreferences.fjsp";

	@Override
	protected String getJsp() {
		return JSP;
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	@Override
	protected String getSubmitLabel() {
		return "Update RWS Warranty Preferences";
	}

	@Override
	protected long getId(HttpServletRequest request, Map<String, Object> values) {
		HttpSession session = request.getSession();
		return (Long) session.getAttribute("companyId");
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	@Override
	protected Class getDesignatedClass() {
		return OneYearWarrantyPreferences.class;
	}

	@Override
	protected DBObject getExistingObject(PersistenceInterface pi, long id) {
		// Looks up the preferences by company through a BillableGroup stub that carries only the
		// id; when several match, the first returned is used.
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		DBObject existingObject = null;

		BillableGroup company = new BillableGroup();
		company.setId(id);

		constraints.add(new SearchCriteria("company", company, SearchCriteria.searchTypes.EQUALITY));
		List<OneYearWarrantyPreferences> oneYearWarrantyPreferences = pi.searchClassByCriteria(getDesignatedClass(),
			constraints);

		if (oneYearWarrantyPreferences.size() > 0) {
			existingObject = (DBObject) oneYearWarrantyPreferences.get(0);

		} else { // no preferences for this object yet - create a blank

			// With no stored preferences, a blank record is created for this company and saved and
			// flushed, so later edits merge into a persisted row.
			existingObject = new OneYearWarrantyPreferences();

			((OneYearWarrantyPreferences) existingObject).setCompany(company);

			pi.save(existingObject);
			pi.flush();

		}//else

		return existingObject;
	}

	@Override
	protected void alterObject(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values,
			DBObject formObject) {
		OneYearWarrantyPreferences prefs = (OneYearWarrantyPreferences) formObject;

		// The upload arrives under the brochure field's generated name plus "fileBytes", with its
		// original name under the same prefix plus "fileName".
		byte[] file = values.containsKey(getFieldName("customBrochureFile", getDesignatedClass()) + "fileBytes")
				? (byte[]) values.get(getFieldName("customBrochureFile", getDesignatedClass()) + "fileBytes") : null;

		if (file != null) {
			RecallsFTPFile ftpFile = null;
			// Millisecond time is prefixed to keep names distinct, e.g. time "123" with upload
			// "C:\docs\brochure.pdf" gives "123brochure.pdf".
			String time = "" + new Date().getTime();
			String fileName = time + getBaseName((String) values.get(getFieldName("customBrochureFile", getDesignatedClass()) + "fileName"));
			// The path starts empty; mergeDBObjects fills in the company folder when the stored
			// record has no brochure yet.
			ftpFile = new RecallsFTPFile("", fileName);
			prefs.setCustomBrochureFTPFile(ftpFile);

			ftpFile.setFile(file);
			ftpFile.saveFile();
		}
	}

	/**
	 * Strips any directory part a browser may send, taking the later of the last '/' or '\'. For
	 * example "a/b\c.pdf" has indexes 1 and 3, giving "c.pdf". A name with neither separator gets
	 * index -1 and is returned unchanged.
	 */
	private static String getBaseName(String name) {
		if (name == null) {
			return null;
		}
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return index >= 0 ? name.substring(index + 1) : name;
	}

	@Override
	protected int getMaxFileSize() {
		return 10000000;
	}

	@Override
	protected void mergeDBObjects(Class designatedClass, DBObject existingObject, DBObject formObject,
			HttpServletRequest request, Map<String, Object> values) {

		// The superclass merge is called without the values map; the brochure and RIA fields are
		// handled separately below.
		super.mergeDBObjects(designatedClass, existingObject, formObject, request);
		OneYearWarrantyPreferences formPrefs = (OneYearWarrantyPreferences) formObject;
		OneYearWarrantyPreferences existingPrefs = (OneYearWarrantyPreferences) existingObject;

		if (formPrefs.getCustomBrochureFTPFile() != null) {

			// An existing brochure record keeps its path and only takes the new name and bytes.
			if (existingPrefs.getCustomBrochureFTPFile() != null) {
				existingPrefs.getCustomBrochureFTPFile().setFileName(formPrefs.getCustomBrochureFTPFile().getFileName());
				existingPrefs.getCustomBrochureFTPFile().setFile(formPrefs.getCustomBrochureFTPFile().getFile());
			} else {

				existingPrefs.setCustomBrochureFTPFile(formPrefs.getCustomBrochureFTPFile());
				// A first brochure goes under the company's folder, e.g. company 42 gives
				// "/recalls/Companies/42/".
				existingPrefs.getCustomBrochureFTPFile().setPath("/recalls/Companies/" + existingPrefs.getCompany().getId() + "/");

			}//else
		}//if

		mergeRIAMarkertingPrefs(existingPrefs, values);

	}//mergeDBObjects

	@SuppressWarnings("unchecked")
	private void mergeRIAMarkertingPrefs(OneYearWarrantyPreferences existingPrefs, Map<String, Object> values) {
		Map<String, String> existingCompanyPrefs = existingPrefs.getCompany().getCompanyPreferences().getPreferences();
		existingCompanyPrefs.put("riaMarketingCampaignCommissionsRemaining",
			(String) values.get("riaMarketingCampaignCommissionsRemaining"));
		existingCompanyPrefs.put("riaMarketingCampaignDealerCommission",
			(String) values.get("riaMarketingCampaignDealerCommission"));
		// An unchecked checkbox sends no value, so key presence alone gives "true" or "false".
		existingCompanyPrefs.put("riaMarketingCampaignEnabled", "" + values.containsKey("riaMarketingCampaignEnabled"));
		existingCompanyPrefs.put("riaMarketingCampaignRIACommission",
			(String) values.get("riaMarketingCampaignRIACommission"));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);

		// inputConditions is expected to be an Object[] whose first element is the current
		// request.
		HttpServletRequest request = (HttpServletRequest) ((Object[]) inputConditions)[0];
		boolean isAdmin = request.isUserInRole("admin");

		elements.add(new CheckBox("riaMarketingCampaignEnabled", "Enabled"));
		elements.add(new net.rws.common.html.Text("riaMarketingCampaignCommissionsRemaining", false, Input.Validation.INTEGER));
		elements.add(new net.rws.common.html.Text("riaMarketingCampaignDealerCommission", false, Input.Validation.CURRENCY));
		elements.add(new net.rws.common.html.Text("riaMarketingCampaignRIACommission", false, Input.Validation.CURRENCY));

		((Input) getElement("riaMarketingCampaignCommissionsRemaining", elements)).setFieldWidth(5);
		((Input) getElement("riaMarketingCampaignDealerCommission", elements)).setFieldWidth(5);
		((Input) getElement("riaMarketingCampaignRIACommission", elements)).setFieldWidth(5);

		((Text) getElement("OneYearWarrantyPreferencescommissionBonus", elements)).setReadOnly(!isAdmin);

		return elements;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Map<String, Object> values = super.getFormValues(clazz, object, request);
		OneYearWarrantyPreferences oneYearPrefs = (OneYearWarrantyPreferences) object;

		Map<String, String> prefs = oneYearPrefs.getCompany().getCompanyPreferences().getPreferences();
		// Each stored string is parsed when present; a missing key falls back to the class
		// default.
		int commissionsRemaining = prefs.containsKey("riaMarketingCampaignCommissionsRemaining")
				? Integer.parseInt(prefs.get("riaMarketingCampaignCommissionsRemaining"))
				: OneYearWarrantyPreferences.RIA_MARKETING_CAMPAIGN_DEFAULT_COMMISSIONS_REMAINING;
		float riaDealerCommission = prefs.containsKey("riaMarketingCampaignDealerCommission")
				? Float.parseFloat(prefs.get("riaMarketingCampaignDealerCommission"))
				: OneYearWarrantyPreferences.RIA_MARKETING_CAMPAIGN_DEFAULT_DEALER_COMMISSION;
		float riaCommission = prefs.containsKey("riaMarketingCampaignRIACommission")
				? Float.parseFloat(prefs.get("riaMarketingCampaignRIACommission"))
				: OneYearWarrantyPreferences.RIA_MARKETING_CAMPAIGN_DEFAULT_RIA_COMMISSION;

		// Enabled only when the stored string is exactly "true"; a missing key gives false.
		values.put("riaMarketingCampaignEnabled", Boolean.TRUE.toString().equals(prefs.get("riaMarketingCampaignEnabled")));
		values.put("riaMarketingCampaignCommissionsRemaining", commissionsRemaining);
		values.put("riaMarketingCampaignDealerCommission", riaDealerCommission);
		values.put("riaMarketingCampaignRIACommission", riaCommission);

		return values;
	}

}//ManageOneYearWarrantyPreferences
