/*
 * Checks an appliance against a remote washer recall service. The appliance's model number is
 * first mapped onto one of four listed models by formatted prefix. Only when a model is found and
 * a serial number is present is the request sent, with action, model and serial, and the result
 * field read from the JSON reply. The appliance matches only when that result is affected.
 * Network, parse and missing-field failures are logged and count as no match.
 */
package net.telrenor.data.recallchek.search.matcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.telrenor.data.recallchek.Appliance;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class KenmoreWasherSerialNumberMatcher implements SerialNumberMatcher {
    private static Logger log = Logger.getLogger(KenmoreWasherSerialNumberMatcher.class);
    
    private static final String ACTION = "action";
    private static final String CHECK = "check";
    private static final String MODEL = "model";
    private static final String SERIAL = "serial";
    private static final String RESULT = "result";
    
    private static String[] MODEL_OPTIONS = new String[] { 
        "592-29336",
        "592-29227",
        "592-29222",
        "592-29212"
    };
    
    /**
     * Built once when the class loads, from the samsung.recall.url system property or its default
     * host, so changing the property later has no effect.
     */
    private static String KENMORE_RECALL_URL = System.getProperty("samsung.recall.url", "http://pages.samsung.com") + "/ca/RecallWasherCaController.do";
    
    private static final String AFFECTED = "affected";
    
    /**
     * Result values that count as a match. Calling contains on this list returns false for a null
     * result.
     */
    private static final String[] RECALL_RESPONSES = new String[] {
        AFFECTED
    };
    
    
    @Override
    public boolean matchField(Appliance appliance) {
        String matchedModelNumber = getMatchedModelNumber(appliance.getModelNumber());
        boolean doesSerialNumberMatch = false;
        // If the model is not listed or the serial fails ValidationUtility.isValidString, no
        // remote call is made and the method returns false.
        if (ValidationUtility.isValidString(matchedModelNumber) && ValidationUtility.isValidString(appliance.getSerialNumber())) {
            doesSerialNumberMatch = doesSerialNumberMatch(matchedModelNumber, appliance.getSerialNumber());
        }
        return doesSerialNumberMatch;
    }
    
    
    private boolean doesSerialNumberMatch(String matchedModelNumber, String serialNumber) {
        boolean doesSerialNumberMatch = false;
        String response = checkRecallResponse(matchedModelNumber, serialNumber);
        log.info("Checked Kenmore Washer Recall on Model " + matchedModelNumber + " / " + serialNumber + ". Response: " + response);
        if (Arrays.asList(RECALL_RESPONSES).contains(response)) {
           doesSerialNumberMatch = true; 
        }
        return doesSerialNumberMatch;
    }
    
    
    /**
     * Returns the first option, in array order, whose formatted form is a prefix of the formatted
     * input. A listed model followed by extra characters therefore still matches. The unformatted
     * option is returned because that value is sent to the service. Returns null when nothing
     * matches or the formatted input is not a valid string.
     */
    private String getMatchedModelNumber(String modelNumber) {
        String formattedModelNumber = RecallUtility.formatModelNumber(modelNumber);
        String matchedModelNumber = null;
        
        for (String modelOption : MODEL_OPTIONS) {
            String samsungModel = RecallUtility.formatModelNumber(modelOption);
            
            if (ValidationUtility.isValidString(formattedModelNumber) && 
                    formattedModelNumber.startsWith(samsungModel)) {
                matchedModelNumber = modelOption;
                break;
            }
        }
        return matchedModelNumber;
    }
    
    
    private String checkRecallResponse(String model, String serial) {
        JSONObject jsonResponse = checkRecall(model, serial);
        
        String result = null;
        try {
            // getString throws when the result key is absent. That exception is logged and result
            // stays null.
            result = jsonResponse != null ? jsonResponse.getString(RESULT) : null;
        } catch (JSONException e) {
            log.error(e, e);
        }
        
        return result;
    }
 
    
    private JSONObject checkRecall(String model, String serial) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(ACTION, CHECK);
        parameters.put(MODEL, model);
        parameters.put(SERIAL, serial);
        
        return checkRecall(parameters);
    }
    
    
    private JSONObject checkRecall(Map<String, String> parameters) {
        
        String response = HttpUtil.getWebPage(KENMORE_RECALL_URL, parameters);
        JSONObject jsonResponse = null;
        
        try {
            // A null page, or text that is not JSON, yields null rather than an exception.
            jsonResponse = response != null ? new JSONObject(response) : null;
        } catch (JSONException e) {
            log.error(e, e);
        }
        return jsonResponse;
    }
}
