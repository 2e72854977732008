/*
 * Decides whether an appliance is in the washer recall by delegating to SamsungWasherRecall. The
 * model number is mapped by formatted prefix onto a key of SamsungWasherRecall.getModelOptions().
 * Only after a key is found, and with a serial number present, is checkRecall called. A match
 * needs the reply for either region to be affected.
 */
package net.telrenor.data.recallchek.search.matcher;

import java.util.Arrays;
import java.util.Map;

import net.telrenor.data.recallchek.Appliance;
import net.telrenor.servlets.recallchek.SamsungWasherRecall;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class SamsungWasherSerialNumberMatcher implements SerialNumberMatcher {
    private static Logger log = Logger.getLogger(SamsungWasherSerialNumberMatcher.class);
    
    private static final String AFFECTED = "affected";
    
    private static final String[] RECALL_RESPONSES = new String[] {
        AFFECTED
    };
    
    @Override
    public boolean matchField(Appliance appliance) {
        String matchedModelNumber = getMatchedModelNumber(appliance.getModelNumber());
        boolean doesSerialNumberMatch = false;
        if (ValidationUtility.isValidString(matchedModelNumber) && ValidationUtility.isValidString(appliance.getSerialNumber())) {
            doesSerialNumberMatch = doesSerialNumberMatch(matchedModelNumber, appliance.getSerialNumber());
        }
        return doesSerialNumberMatch;
    }
    
    
    private boolean doesSerialNumberMatch(String matchedModelNumber, String serialNumber) {
        boolean doesSerialNumberMatch = false;
        // checkRecall must return at least two entries: index 0 is logged as the US reply and
        // index 1 as the CA reply.
        String[] samsungResponses= SamsungWasherRecall.checkRecall(matchedModelNumber, serialNumber);
        String usResponse = samsungResponses[0];
        String caResponse = samsungResponses[1];
        
        log.info("Checked Samsung Recall on Model " + matchedModelNumber + " / " + serialNumber + ". US Response: " + usResponse);
        log.info("Checked Samsung Recall on Model " + matchedModelNumber + " / " + serialNumber + ". CA Response: " + caResponse);
        // Either region being affected is enough, and a null reply never matches.
        if (Arrays.asList(RECALL_RESPONSES).contains(usResponse) || Arrays.asList(RECALL_RESPONSES).contains(caResponse)) {
            doesSerialNumberMatch = true;
        }
        
        return doesSerialNumberMatch;
    }
    
    
    private String getMatchedModelNumber(String modelNumber) {
        String formattedModelNumber = RecallUtility.formatModelNumber(modelNumber);
        String matchedModelNumber = null;
        
        // Takes the first key, in the map's iteration order, whose formatted form prefixes the
        // formatted input, and returns that key unformatted. Returns null when no key matches.
        for (Map.Entry<String, String> modelOption : SamsungWasherRecall.getModelOptions().entrySet()) {
            String samsungModel = RecallUtility.formatModelNumber(modelOption.getKey());
            
            if (ValidationUtility.isValidString(formattedModelNumber) && 
                    formattedModelNumber.startsWith(samsungModel)) {
                matchedModelNumber = modelOption.getKey();
                break;
            }
        }
        return matchedModelNumber;
    }
}
