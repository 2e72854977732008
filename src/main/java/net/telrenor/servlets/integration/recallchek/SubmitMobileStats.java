/*
 * Stores the device and app details a mobile client sends as one MobileStats record and answers
 * with its id as the confirmation. If building or saving the record throws, it answers with a 499
 * error instead. GET and POST both go through doGet, and the reply is JSON or XML depending on the
 * json request parameter.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.MobileStats;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

public class SubmitMobileStats extends GenericForm {
        
        private static final long serialVersionUID = 5793259839765355831L;
        
        /**
         * Names of the request fields that getMobileStats copies into MobileStats.
         */
        private static final String DEVICE_NAME = "deviceName";
        private static final String DEVICE_PLATFORM = "devicePlatform";
        private static final String DEVICE_UUID = "deviceUUID";
        private static final String DEVICE_VERSION = "deviceVersion";
        private static final String EMAIL = "email";
        private static final String MORE_INFO = "moreinfo";
        private static final String SCREEN_COLOR_DEPTH = "screenColorDepth";
        private static final String SCREEN_HEIGHT = "screenHeight";
        private static final String SCREEN_WIDTH = "screenWidth";
        private static final String SOFTWARE = "software";
        private static final String SOFTWARE_VERSION = "softwareVersion";
        
public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        PersistenceInterface pi = null;
        // The confirmation is set only on success; on failure an error is added to getErrors()
        // instead.
        IntegrationResponse integrationResponse = new IntegrationResponse();

        try {
            MobileStats mobileStats = getMobileStats(values); 

            pi = new PersistenceInterface();
            pi.save(mobileStats);
            // The id is read only after save and flush, inside the try, so a failure in any of
            // these steps gives 499 instead of a confirmation.
            pi.flush();

            integrationResponse.setConfirmation("" + mobileStats.getId());
        }
        catch (Exception e) {
            IntegrationError error = new IntegrationError("An unexpected error has occurred", "499");
            integrationResponse.getErrors().add(error);
        }
        finally {
            // The session is closed on both paths, but only if it was created; a failure in
            // getMobileStats leaves pi null.
            if (pi != null) {
                pi.close();
            }
        }
        
        // The format is chosen by the presence of the json parameter on the raw request, not by
        // the values map.
        response.getWriter().write(integrationResponse.getResponse(request.getParameter("json") != null));
        // Flushes so the written body is sent to the client before the method returns.
        response.flushBuffer();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, java.io.IOException {
        doGet(request, response);
    }

    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
        return null;
    }

    /**
     * Returns an empty list rather than null, declaring no form elements.
     */
    protected List<Element> getPossibleElements(Object inputConditions) {
        return new ArrayList<Element>();
    }
    
    /**
     * Copies all eleven fields as strings without conversion, so screen sizes and color depth stay
     * text. A field missing from the request becomes null in MobileStats.
     */
    private MobileStats getMobileStats(Map<String, Object> values) {
        MobileStats mobileStats = new MobileStats();
        
        String deviceName = (String)values.get(DEVICE_NAME);
        String devicePlatform = (String)values.get(DEVICE_PLATFORM);
        String deviceUUID = (String)values.get(DEVICE_UUID);
        String deviceVersion = (String)values.get(DEVICE_VERSION);
        String email = (String)values.get(EMAIL);
        String moreinfo = (String)values.get(MORE_INFO);
        String screenColorDepth = (String)values.get(SCREEN_COLOR_DEPTH);
        String screenHeight = (String)values.get(SCREEN_HEIGHT);
        String screenWidth = (String)values.get(SCREEN_WIDTH);
        String software = (String)values.get(SOFTWARE);
        String softwareVersion = (String)values.get(SOFTWARE_VERSION);
        
        mobileStats.setDeviceName(deviceName);
        mobileStats.setDevicePlatform(devicePlatform);
        mobileStats.setDeviceUUID(deviceUUID);
        mobileStats.setDeviceVersion(deviceVersion);
        mobileStats.setEmail(email);
        mobileStats.setMoreinfo(moreinfo);
        mobileStats.setScreenColorDepth(screenColorDepth);
        mobileStats.setScreenHeight(screenHeight);
        mobileStats.setScreenWidth(screenWidth);
        mobileStats.setSoftware(software);
        mobileStats.setSoftwareVersion(softwareVersion);

        return mobileStats;
    }
}
