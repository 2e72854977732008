/*
 * Creates a RecallTrakAdd record through the generic add-form base class. Most methods are hooks
 * that give the base its form name, action, header, JSP, persistence interface, target class and
 * maximum upload size. alterObject runs on the object being built: it links the object to the
 * session's company and, if an image was uploaded, resizes it and attaches it. getPossibleElements
 * adds an onchange handler to the campaign type field that calls the same script returned by
 * getOnload.
 */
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
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.ImageUtility;

import org.apache.log4j.Logger;

public class AddRecallTrakAdd extends GenericAddForm {
    private static final long serialVersionUID = 7306036278303707112L;
    private static Logger log = Logger.getLogger(AddRecallTrakAdd.class);
    /**
     * Passed as the third argument to ImageUtility.sizeImage when an uploaded image is resized.
     */
    private static int IMAGE_WIDTH = 480;

    private static final String FORM_NAME = "AddRecallTrakAdd";
    public static final String FORM_ACTION = "/isg/inspectors/recallchek/AddRecallTrakAdd";
    private static final String HEADER = "Create RecallTrak Add - <a href=\"/isg/inspectors/recallchek/EmailPrefs\">Email Settings</a>";
    private static final String JSP = "/isg/inspectors/recallchek/RecallTrakAdd.fjsp";

    /**
     * Given to the base class through getMaxFileSize.
     */
    public static final int MAX_FILE_SIZE = 5000000;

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

    protected String getSubmitLabel() {
        return "Create Ad";
    }

    /**
     * Returns a new project-specific persistence interface on each call, typed as the common
     * interface the base class expects.
     */
    protected PersistenceInterface getPersistenceInterface() {
        return new net.telrenor.data.export.PersistenceInterface();
    }

    protected Class getDesignatedClass() {
        return RecallTrakAdd.class;
    }

    protected int getMaxFileSize() {
        return MAX_FILE_SIZE;
    }

    /**
     * values holds what the base class parsed from the request. formObject is the RecallTrakAdd
     * being created, so the changes made here go on that object.
     */
    protected void alterObject(HttpServletRequest request, PersistenceInterface pi,
            Map<String, Object> values, DBObject formObject) {
        HttpSession session = request.getSession();

        RecallTrakAdd recallTrakAdd = (RecallTrakAdd) formObject;

        // get the company from the DB
        long companyId = (Long) session.getAttribute("companyId");
        BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId,
            BillableGroup.class);

        // get the values of the photo from the Request object
        String image = getFieldName("image", getDesignatedClass());
        // An upload arrives as two entries keyed by the image field name with "fileBytes" or
        // "fileName" added; without the bytes entry, no image is set.
        byte[] imageBytes = values.containsKey(image + "fileBytes") ? (byte[]) values
            .get(image + "fileBytes") : null;

        String fileName = (String) values.get(image + "fileName");

        recallTrakAdd.setInspectionCompany(company);

        // set the photo
        if (imageBytes != null) {
            // The image is resized before it is wrapped, so the stored image is the resized one
            // and not the original upload.
            imageBytes = ImageUtility.sizeImage(imageBytes, 10000, IMAGE_WIDTH);

            recallTrakAdd.setImage(new ImageWrapper(imageBytes, fileName));
        }
    }

    /*
     * (non-Javadoc)
     * @see net.rws.common.servlets.GenericAddForm#getPossibleElements(java.lang.Object)
     */
    @Override
    protected List<Element> getPossibleElements(Object inputConditions) {
        List<Element> elements = super.getPossibleElements(inputConditions);

        // Changing the campaign type runs the same script call as getOnload, so the fields shown
        // for each type are rendered again.
        getElement(getFieldName("campaignType", getDesignatedClass()), elements).getAttributes()
            .put("onchange", getOnload());

        return elements;
    }

    protected String getOnload() {
        return "renderCampaignTypeFields();";
    }

    @Override
    protected String getJsp() {
        return JSP;
    }
}
