/*
 * Edit form for an existing NewFlyerInfo on top of GenericEditForm. Submitted values go through
 * getFormObject, which reuses AddFlierInfo's thumbnail and page-count derivation. mergeDBObjects
 * then copies new thumbnails onto the stored record only when an image was uploaded.
 * getPossibleElements extends the superclass form with a back link and the image upload input.
 * When the record is present, it also adds a row of links to view the flier or add a logo or text,
 * plus a table listing the flier's current logos and texts with edit and delete links.
 */
package net.telrenor.servlets.admin.fliers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericEditForm;

import org.apache.log4j.Logger;

public class EditFlierInfo extends GenericEditForm {

	private static final long serialVersionUID = -5715480201138115131L;

	private static Logger log = Logger.getLogger(EditFlierInfo.class);

	public static final String FORM_ACTION = "/isg/admin/fliers/EditFlierInfo";

	public static final String FORM_NAME = "EditFlierInfo";

	public static final String HEADER = "Edit Flier Info";
	
	/**
	 * Same 10,000,000 limit as AddFlierInfo, given to the superclass through getMaxFileSize.
	 */
	private static int MAX_FILE_SIZE = 10000000;

	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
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
	protected String getSubmitLabel() {
		return "Edit Flyer Info";
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class<NewFlyerInfo> getDesignatedClass() {
		return NewFlyerInfo.class;
	}
	
	@Override
	protected DBObject getFormObject(Class clazz, Map<String, Object> values, HttpServletRequest request) {
		DBObject formObject = super.getFormObject(clazz, values, request);
		AddFlierInfo.setLogos(values, formObject);
		AddFlierInfo.setNumberOfPages(values, formObject);
		return formObject;
	}
    
    @Override
    protected void mergeDBObjects(Class designatedClass, DBObject existingObject,
            DBObject formObject, HttpServletRequest request) {
        // The superclass merge runs first, and the thumbnail handling below then overwrites images
        // on the existing object.
        super.mergeDBObjects(designatedClass, existingObject, formObject, request);

        NewFlyerInfo existingFlyerInfo = (NewFlyerInfo) existingObject;
        NewFlyerInfo formFlyerInfo = (NewFlyerInfo) formObject;
        ImageWrapper smallThumbnail = formFlyerInfo.getSmallThumbnail();
        ImageWrapper largeThumbnail = formFlyerInfo.getLargeThumbnail();
        
        // setLogos only creates thumbnails when an image was uploaded, so an edit without a new
        // image keeps the stored thumbnails.
        if (smallThumbnail != null) {
            existingFlyerInfo.setSmallThumbnail(smallThumbnail);
        }
        
        if (largeThumbnail != null) {
            existingFlyerInfo.setLargeThumbnail(largeThumbnail);
        }
    }

	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		Object[] conditionsArray = (Object[]) inputConditions;
		// Index 3 of the superclass's inputConditions array is expected to hold the record being
		// edited. When it is null, the add links and the logo and text table are left out.
		NewFlyerInfo flyerInfo = (NewFlyerInfo) conditionsArray[3];
		Element backLink = new Element(
				"<a href=\"/isg/admin/fliers/ViewFlierInfo\">Back to View Flier Info</a>");
		// Adding at the front does not move elements counted from the end, so the table lookup
		// below is unaffected.
		elements.add(0, backLink);
		File imageFile = new File(AddFlierInfo.IMAGE_FILE, "", false, "", "");

		// Relies on the superclass list having its field table third from the end. The label and
		// file input become that table's last cells.
		Table elementsTable = (Table) elements.get(elements.size() - 3);

		elementsTable.getElements().add(new Element("Thumbnail"));
		elementsTable.getElements().add(imageFile);
		
		if (flyerInfo != null) {
			elements.add(getAddElementsTable(flyerInfo.getId()));
			elements.add(getLogoTextElementsTable(flyerInfo));
		}

		return elements;
	}
	
	protected Table getAddElementsTable(long flyerInfoId) {
		List<Element> elements = new ArrayList<Element>();
		// Three link cells, all pointing at the same flier id. For example, id 42 gives
		// GetFlier?id=42, AddFlierLogo?id=42 and AddFlierText?id=42.
		Table table = new Table(elements, 3);
		
		elements.add(new Element("<a href=\"/isg/employees/GetFlier?id=" 
							+ flyerInfoId
							+ "\">View</a>"));
		elements.add(new Element("<a href=\"/isg/admin/fliers/AddFlierLogo?id=" 
				+ flyerInfoId
				+ "\">Add Logo</a>"));
		elements.add(new Element("<a href=\"/isg/admin/fliers/AddFlierText?id=" 
				+ flyerInfoId
				+ "\">Add Text</a>"));
		
		return table;
	}
	
	protected Table getLogoTextElementsTable(NewFlyerInfo flyerInfo) {
		List<Element> elements = new ArrayList<Element>();
		Table table = new Table(elements, 4);
		
		// The header cells are added only when there is at least one logo or text, so a flier with
		// neither yields an empty table.
		if (flyerInfo.getLogos().size() > 0 || flyerInfo.getTexts().size() > 0) {
			elements.add(new Element(""));  //edit
			elements.add(new Element(""));  //delete
			elements.add(new Element("Type"));
			elements.add(new Element("Name"));
		}
		
		
		// Each entry adds four cells (edit link, delete link, type and name), matching the header.
		// Two logos and one text give 4 + 8 + 4 = 16 cells, with logos listed before texts.
		for (Logo logo : flyerInfo.getLogos()) {
			elements.add(new Element("<a href=\"/isg/admin/fliers/EditFlierLogo?id=" 
					+ logo.getId()
					+ "\">Edit</a>"));
			elements.add(new Element("<a href=\"/isg/admin/fliers/DeleteFlierLogo?id=" 
					+ logo.getId()
					+ "\">Delete</a>"));
			elements.add(new Element("Logo"));
			elements.add(new Element(logo.getName()));
		}
		
		for (Text text : flyerInfo.getTexts()) {
			elements.add(new Element("<a href=\"/isg/admin/fliers/EditFlierText?id=" 
					+ text.getId()
					+ "\">Edit</a>"));
			elements.add(new Element("<a href=\"/isg/admin/fliers/DeleteFlierText?id=" 
					+ text.getId()
					+ "\">Delete</a>"));
			elements.add(new Element("Text"));
			elements.add(new Element(text.getName()));
		}
		
		return table;
	}
}
