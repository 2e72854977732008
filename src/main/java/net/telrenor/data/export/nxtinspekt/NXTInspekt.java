package net.telrenor.data.export.nxtinspekt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.leads.FullConciergeAPI;
import net.telrenor.data.products.RecallChek;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.util.RecallUtility;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/** 
 * Upload a report to a property
 * 
 */
public class NXTInspekt {

    private static Logger log = Logger.getLogger(NXTInspekt.class);

    private static final String HOST = System.getProperty("nxtinspekt.url", "https://api.nxtinspekt.com");
    private static final String REPORT_UPLOAD_PATH = "/appointment/uploadreport/";

    private static final String INTEGRATION_ID = "integrationID";
    private static final String INSPECTOR_USERNAME = "inspectorUsername";
    private static final String INSPECTOR_PASSWORD = "inspectorPassword";
    private static final String REPORT_TYPE = "reportType";
    private static final String REPORT_FILE = "reportFile";
    private static final String SEND_REPORT = "sendReport";
    private static final String MY_INTEGRATION_ID = "YOUR_INTEGRATION_ID";
    
    private static final String API2_ACCESS_TOKEN = "";

    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String STATUS_OK = "OK";
    private static final String STATUS_ERROR = "ERROR";
    private static final String MESSAGE_NO_RESPONSE = "No Response";

    private static final String REPORT_TYPE_RECALLCHEK = "Report - RecallChek";
    private static final long NXTINSPEKT_INTGRATION_ID = 244587096l;
    /**
     * Both option keys end in the integration ID, for example "appointment_key_244587096". A
     * property takes part only when both keys are stored in its options.
     */
    private static final String APPOINTMENT_KEY = "appointment_key_" + NXTINSPEKT_INTGRATION_ID;
    private static final String COMPANY_KEY = "company_key_" + NXTINSPEKT_INTGRATION_ID;
    private static final String MARK_SENT_IF_STAND_ALONE = "markSentIfStandAlone";

    /** 
     * Check if the Report should be sent to Service Provider's platform
     * 
     * @param residentialProperty
     * @return true if Report can be sent to Service Provider's platform
     */
    public static boolean sendReport(ResidentialProperty residentialProperty) {

        // Both keys must be present. This overload decides whether the upload overload sends
        // anything at all.
        return residentialProperty.getOptions().containsKey(APPOINTMENT_KEY)
                && residentialProperty.getOptions().containsKey(COMPANY_KEY);
    }

    /** 
     * Get the file name by report type
     * 
     * @return file name by report type
     */
    private static String getFileNameFromReportType(String reportType) {

        // Only the RecallChek type has a file name prefix. Any other type gives null.
        String fileName = null;
        if (REPORT_TYPE_RECALLCHEK.equals(reportType)) {
            fileName = "recallchekreport";
        }

        return fileName;
    }

    /** 
     * Upload a Report to Service Provider's platform
     * 
     * @param residentialProperty
     * @param file - Report in byte array
     * @param reportType - the Report type
     * @param markSentIfStandAlone - flag
     * @return true if the Report is uploaded successfully
     */
    public static boolean sendReport(ResidentialProperty residentialProperty, byte[] file, String reportType, boolean markSentIfStandAlone) {

        String appointmentKey = null;
        String companyKey = null;
        
        String fileName = null;
        boolean outcome = false;

        // Without both keys nothing is uploaded and false is returned.
        if (sendReport(residentialProperty)) {

            // Get required fields
        	appointmentKey = residentialProperty.getOptions().get(APPOINTMENT_KEY);
        	companyKey = residentialProperty.getOptions().get(COMPANY_KEY);
            // For example, property 123 with the RecallChek type gives "recallchekreport123.pdf".
            fileName = getFileNameFromReportType(reportType) + residentialProperty.getId() + ".pdf";

            // Upload file
            outcome = uploadReport(appointmentKey, companyKey, reportType, fileName, file, markSentIfStandAlone);
            if (outcome) {
                log.info("Uploaded " + reportType + " Report to NXT Inspekt for Property: " + residentialProperty.getId());
            }

        }

        return outcome;
    }

    /** 
     * Upload the RecallChek Report to Service Provider's platform
     * 
     * @param recallChek
     * @return true if the RecallChek Report is uploaded successfully
     */
    public static boolean uploadRecallChekReport(RecallChek recallChek) {

        ResidentialProperty residentialProperty = recallChek.getProperty();

        // Check send Report
        boolean sendReport = sendReport(residentialProperty);
        // The report is built only when the property has both keys, so no PDF is generated for a
        // property that cannot receive it.
        RecallChekReport recallChekReport = sendReport ? RecallUtility.getRecallChekReport(residentialProperty) : null;

        // Create the Report
        byte[] file = recallChekReport == null ? null : recallChekReport.createReport(false).toByteArray();
        // With no file there is no upload, and false is returned without contacting the service.
        return file == null ? false : sendReport(residentialProperty, file, REPORT_TYPE_RECALLCHEK, false);
    }

    /** 
     * Send a Report (file) to NXT
     * 
     * @param appointmentKey the appointment key
     * @param companyKey the company key, used as inspector username and password
     * @param reportType the Report type
     * @param fileName the file name
     * @param file the Report in byte array
     * @param markSentIfStandAlone the flag
     * @return true if the Report is uploaded successfully
     */
    public static boolean uploadReport(String appointmentKey, String companyKey, String reportType, String fileName, byte[] file, boolean markSentIfStandAlone) {
        Map<String, String> parameters = new HashMap<String, String>();
        // The file goes out as one multipart part named "reportFile", holding the file name and
        // the bytes.
        List<Object[]> files = Arrays.asList(new Object[][] { { REPORT_FILE, fileName, file } });
        // The appointment key is the last path segment, for example "/appointment/uploadreport/"
        // followed by the key.
        String path = REPORT_UPLOAD_PATH + appointmentKey;
        parameters.put(INTEGRATION_ID, MY_INTEGRATION_ID);

        // The company key is sent as both the inspector username and the inspector password.
        parameters.put(INSPECTOR_USERNAME, companyKey);
        parameters.put(INSPECTOR_PASSWORD, companyKey);

        parameters.put(REPORT_TYPE, reportType);
        // sendReport is always sent as "false" from this method.
        parameters.put(SEND_REPORT, Boolean.FALSE.toString());

        // The flag is sent only when it is set. Otherwise the parameter is left out rather than
        // sent as "false".
        if (markSentIfStandAlone) {
            parameters.put(MARK_SENT_IF_STAND_ALONE, Boolean.TRUE.toString());
        }

        String response = HttpUtil.postMultipartWebPage(HOST, path, parameters, files);

        JSONObject jsonResponse = FullConciergeAPI.getJSONObject(response);

        String status = null;
        try {
            // A null parsed response counts as ERROR, and "No Response" is logged as its message.
            status = jsonResponse == null ? STATUS_ERROR : jsonResponse.getString(STATUS);

            if (!STATUS_OK.equals(status)) {
                String message = jsonResponse == null ? MESSAGE_NO_RESPONSE : jsonResponse.getString(MESSAGE);
                log.error("Failed to Upload Report: " + reportType + " - " + fileName + ": " + message);
            }
        } catch (JSONException e) {
            log.error(e, e);
        }

        // Only an exact "OK" status counts as success.
        return STATUS_OK.equals(status);
    }

    /**
	 * Add a Internal Note to a specific appointment
	 * 
	 * @return true if the Internal Note is uploaded successfully
	 */
	public static boolean addInternalNote(ResidentialProperty residentialProperty, String note) {

		// Get appointmentUUID
		String appointmentUUID = residentialProperty.getOptions().get(APPOINTMENT_KEY);

		// Unlike sendReport, no key check happens here. The appointment UUID is read straight from
		// the options.
		NXTInspektAPIResponse response = NXTInspektAPIRequester.getInstance().addInternalNote(appointmentUUID, note);
		
		// Only a non-null response that reports success counts. Null comes from a missing token, no reply,
		// or JSON that could not be parsed.
		return response != null && response.isSuccess();
	}
}
