/*
 * Provides the admin add form for NewFlyerInfo records on top of GenericAddForm. The superclass
 * runs the form flow, and this class supplies the action, header, persistence interface and record
 * class. When the submission becomes an object, getFormObject lets the superclass fill it from the
 * submitted values and then adds two derived fields: thumbnails resized from an uploaded image and
 * a page count read from an uploaded PDF. getPossibleElements appends an image upload input to the
 * superclass's field table. setLogos and setNumberOfPages are public and static so that
 * EditFlierInfo can reuse the same derivations.
 */
package net.telrenor.servlets.admin.fliers;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.util.PdfReportUtil;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.ImageUtility;

public class AddFlierInfo extends GenericAddForm {

	private static final long serialVersionUID = -5715480201138115131L;

	public static final String FORM_ACTION = "/isg/admin/fliers/AddFlierInfo";

	public static final String FORM_NAME = "AddFlierInfo";

	public static final String HEADER = "Add Flier Info";
	
	public static final String IMAGE_FILE = "imageFile";
	
	public static final String PDF_FILE = "NewFlyerInfopdf";

	private static final int SMALL_THUMBNAIL_WIDTH = 131;

	private static final int SMALL_THUMBNAIL_HEIGHT = 167;

	private static final int LARGE_THUMBNAIL_WIDTH = 654;

	private static final int LARGE_THUMBNAIL_HEIGHT = 834;
	
	/**
	 * Upload size limit of 10,000,000, given to the superclass through getMaxFileSize.
	 * EditFlierInfo keeps its own field with the same value.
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
		return "Add Flyer Info";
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
		// Both steps read from values, so their order relative to each other does not matter. Both
		// must come after the superclass call, because they cast and modify the object it built.
		setLogos(values, formObject);
		setNumberOfPages(values, formObject);
		return formObject;
	}
	
    public static void setNumberOfPages(Map<String, Object> values, DBObject formObject) {
	    // Uploaded file bytes are keyed by the input name plus "fileBytes", here
	    // "NewFlyerInfopdffileBytes". Without a PDF, the page count keeps whatever value the
	    // superclass set.
	    byte[] pdf = (byte[]) values.get(PDF_FILE + "fileBytes");
	    
	    if (pdf != null) {
	        NewFlyerInfo flyerInfo = (NewFlyerInfo) formObject;
		    int numPages = PdfReportUtil.getNumPages(pdf);
		    
		    flyerInfo.setNumPages(numPages);
	    }
	}


	public static void setLogos(Map<String, Object> values, DBObject formObject) {
	    byte[] fileBytes = (byte[]) values.get(IMAGE_FILE + "fileBytes");
	    String fileName = (String) values.get(IMAGE_FILE + "fileName");
	    
	    // When no image is uploaded, both thumbnails are left untouched. EditFlierInfo relies on
	    // this to keep the stored images.
	    if (fileBytes != null) {
	        // Each size is passed height first, for example 167 then 131 for the small thumbnail.
	        // Both thumbnails carry the uploaded file name.
	        byte[] smallThumbnail = ImageUtility.sizeImage(fileBytes, SMALL_THUMBNAIL_HEIGHT, SMALL_THUMBNAIL_WIDTH);
	        byte[] largeThumbnail = ImageUtility.sizeImage(fileBytes, LARGE_THUMBNAIL_HEIGHT, LARGE_THUMBNAIL_WIDTH);
	        
	        NewFlyerInfo flyerInfo = (NewFlyerInfo) formObject;
	        
	        flyerInfo.setSmallThumbnail(new ImageWrapper(smallThumbnail, fileName));
	        flyerInfo.setLargeThumbnail(new ImageWrapper(largeThumbnail, fileName));
	    }
	}

    @SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		File imageFile = new File(IMAGE_FILE, "", false, "", "");
		
		// Relies on the superclass list holding the field table second from the end. The label and
		// file input are appended as that table's last cells.
		Table elementsTable = (Table) elements.get(elements.size()-2);

		elementsTable.getElements().add(new Element("Thumbnail"));
		elementsTable.getElements().add(imageFile);
		
		return elements;
	}
	
	
}
