package net.telrenor.servlets.inspectors.recallchek;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericEditForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.ImageUtility;

import org.apache.log4j.Logger;

/**
 * Generic Edit RecallTrak Ad Form
 */
public class EditRecallTrakAdd extends GenericEditForm{
	
	// serialization version id
	private static final long serialVersionUID = 7306036278303707112L;

	// used for logging messages
	private static Logger log = Logger.getLogger(EditRecallTrakAdd.class);
	
	// the image width used for resizing
	private static int IMAGE_WIDTH = 480;
	
	// the name of the form
	private static final String FORM_NAME = "AddRecallTrakAdd";
	
	// the address where the form will be submitted to
	public static final String FORM_ACTION = "/isg/inspectors/recallchek/EditRecallTrakAdd";
	
	// static form header
	private static final String HEADER = "Edit RecallTrak Add - <a href=\"/isg/inspectors/recallchek/SearchRecallTrakAdds\">View Adds</a>";
	
	// the path to the form JSP
	private static final String JSP = "/isg/inspectors/recallchek/RecallTrakAdd.fjsp";
	
	// maximum file-size allowed to be uploaded
	public static final int MAX_FILE_SIZE = 5000000;
	
	// getters for generic implementation override defaults with values specific to this object
	protected String getFormAction() { return FORM_ACTION; }
	protected String getFormName() { return FORM_NAME; }
	protected String getHeader() { return HEADER; }
	protected String getSubmitLabel() {
		return "Edit Ad";
	}
	
	/**
	 * Gets the persistence interface to use for saving this object
	 */
	protected PersistenceInterface getPersistenceInterface() {	
		// A new interface is returned on each call, so every save gets its own instance.
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class getDesignatedClass() {
		return RecallTrakAdd.class;
	}

	@Override
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
	
	/**
	 * Alters this object to set the needed data
	 */
	protected void alterObject(HttpServletRequest req, PersistenceInterface pi, Map<String,Object> values, DBObject formObject) {
		// getSession() does not create a session, and the cast below fails if companyId is absent.
		HttpSession sess = req.getSession();
		// set the object to the correct class
		RecallTrakAdd recallTrakAdd = (RecallTrakAdd) formObject;
		
		// get the logged inspection company and then get the billable group from that
		long companyId = (Long) sess.getAttribute("companyId");
		// Every edit reassigns the ad to the company logged in now, whoever created it.
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		
		// set the image file name and the bytes
		byte[] imageFileBytes = values.containsKey("RecallTrakAddimagefileBytes") ? (byte[]) values.get("RecallTrakAddimagefileBytes") : null;
		String imageFileName = (String) values.get("RecallTrakAddimagefileName");
		
		// set the billable group who made the ad
		recallTrakAdd.setInspectionCompany(company);
		
		// if there was an image file, then resize and save it
		if (imageFileBytes != null) {
			// Only the resized bytes are stored; the uploaded file name is kept unchanged.
			imageFileBytes = ImageUtility.sizeImage(imageFileBytes, 10000, IMAGE_WIDTH);
			recallTrakAdd.setImage(new ImageWrapper(imageFileBytes,imageFileName));
		}
	}
	
	/**
	 * Gets the page definition and adds an onchange handler to the campaign type field
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// The element list from the generic form is used as is, except that the campaign type
		// field fires the same script as getOnload on change.
		List<Element> elements = super.getPossibleElements(inputConditions);
		
		// method for onchange
		getElement(getFieldName("campaignType", getDesignatedClass()), elements).getAttributes().put("onchange", getOnload());
			
		return elements;
	}
	
	/**
	 * Gets the javascript that renders the campaign type fields
	 * 
	 * @return
	 */
	protected String getOnload() {
		// Overriding this changes both the onload script and the campaign type onchange handler.
		return "renderCampaignTypeFields();";
	}
	
	/**
	 * Gets the path to the JSP for viewing
	 */
	protected String getJsp() {
		return JSP;
	}

}
