package net.telrenor.servlets.recallchek;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The Samsung top-load washer recall: the recalled models, and the check of one model and serial
 * number against the recall service, in the US and in Canada. The service answers JSON whose
 * "result" is "affected" for a recalled unit.
 */
public class SamsungWasherRecall {
    private static Logger log = Logger.getLogger(SamsungWasherRecall.class);

    private static final String ACTION = "action";
    private static final String CHECK = "check";
    private static final String MODEL = "model";
    private static final String SERIAL = "serial";
    private static final String RESULT = "result";

    private static final String RECALL_HOST = System.getProperty("samsung.recall.url", "http://pages.samsung.com");
    private static final String US_RECALL_URL = RECALL_HOST + "/us/RecallWasherController.do";
    private static final String CA_RECALL_URL = RECALL_HOST + "/ca/RecallWasherCaController.do";

    private static final String[] MODELS = new String[] {
        "WA40J3000AW", "WA45H7000AW", "WA45H7000AP", "WA45H7200AW", "WA45K7600AW", "WA45K7600AP",
        "WA48H7400AW", "WA48H7400AP", "WA48J7700AW", "WA50K8600AV", "WA52J8700AP", "WA56H9000AP",
        "WA5471ABW", "WA5471ABP", "WA5451ANW", "WA5451ANP", "WA400PJHDWR", "WA422PRHDWR",
        "WA456DRHDWR", "WA476DRHDWR", "WA484DSHASU", "WA50F9A6DSW", "WA50F9A6DSP", "WA50F9A7DSW",
        "WA50F9A7DSP", "WA50F9A8DSW", "WA50F9A8DSP"
    };

    /**
     * The recalled models, model to label, in the order they are offered.
     */
    public static Map<String, String> getModelOptions() {
        Map<String, String> modelOptions = new LinkedHashMap<String, String>();
        for (String model : MODELS) {
            modelOptions.put(model, model);
        }
        return modelOptions;
    }

    /**
     * The results of the US check, then of the Canadian check. An entry is null when that service
     * gave no readable answer.
     */
    public static String[] checkRecall(String model, String serial) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(ACTION, CHECK);
        parameters.put(MODEL, model);
        parameters.put(SERIAL, serial);

        return new String[] { getResult(US_RECALL_URL, parameters), getResult(CA_RECALL_URL, parameters) };
    }

    private static String getResult(String url, Map<String, String> parameters) {
        String response = HttpUtil.getWebPage(url, parameters);
        String result = null;
        try {
            result = response != null && response.trim().length() > 0 ? new JSONObject(response).getString(RESULT) : null;
        } catch (JSONException e) {
            log.error(e, e);
        }
        return result;
    }
}
