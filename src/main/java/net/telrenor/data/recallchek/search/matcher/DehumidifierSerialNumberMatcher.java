/*
 * Decides whether an appliance is a recalled dehumidifier by finding its model in a fixed
 * model-to-brand table and then asking a remote recall service about its serial number. matchField
 * formats the appliance's model number and maps it back to a raw table key through a second map
 * keyed by formatted models. Only then does it look up the brand and send brand, model and serial
 * in one HTTP request. A reply is used only when it looks like a bracketed list of seven
 * comma-separated values; it becomes a list of strings, the literal null becomes Java null, and
 * the third and fourth entries decide the result. Both lookup maps are rebuilt on each call,
 * nothing is cached between calls, and an unknown model, an unusable serial or an unusable reply
 * all yield false.
 */
package net.telrenor.data.recallchek.search.matcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.recallchek.Appliance;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;

//check if recalled
public class DehumidifierSerialNumberMatcher implements SerialNumberMatcher{
	private static Logger log = Logger.getLogger(DehumidifierSerialNumberMatcher.class);

	/**
	 * Text searched for inside the fourth reply value; when the fourth value contains it, the
	 * appliance counts as recalled even if the third value is not true.
	 */
	private static final String REGISTERED_MESSAGE = "This serial number has already been registered";
	/**
	 * Parameter names for the recall request; checkRecall puts the brand, the raw table model and
	 * the serial under them.
	 */
	private static final String BRAND = "Brand";
	private static final String MODEL = "Model";
	private static final String SERIAL = "SNum";
	
	/**
	 * Built once when the class loads: the recallrtr.url system property, or the https default
	 * when it is unset, with the dehumidifier path appended. Setting the property later has no
	 * effect, and a trailing slash in the property would leave a doubled slash before the path.
	 */
	private static String RECALL_URL = System.getProperty("recallrtr.url", "https://www.recallrtr.com") + "/dehumidifier/Home/RefundType";
	
	private static final String AFFECTED = "affected";

	private static final String[] RECALL_RESPONSES = new String[] {
			AFFECTED
	};
	
	@Override
	public boolean matchField(Appliance appliance){
		// Both the appliance's model and every table model pass through
		// RecallUtility.formatModelNumber, so a match needs only equal formatted forms; the result
		// is the raw table key, or null when none formats the same way. The appliance must be
		// non-null, or this call throws.
		String matchedModelNumber = getMatchedModelNumber(appliance.getModelNumber());
		// Stays false when either check below fails, so no HTTP request is made for an unknown
		// model or an unusable serial.
		boolean doesSerialNumberMatch = false;
		if(ValidationUtility.isValidString(matchedModelNumber) && ValidationUtility.isValidString(appliance.getSerialNumber())){
			// The brand is looked up with the raw key, not the formatted one, and is whatever the
			// table put last for that key. For example, a model matching MDF1-30AE is sent with
			// brand Westpointe, the last of the seven brands put under that key.
			String brand = getBrandsByModel().get(matchedModelNumber);
			doesSerialNumberMatch = doesSerialNumberMatch(brand, matchedModelNumber, appliance.getSerialNumber());
		}
		
		return doesSerialNumberMatch;
	}

	
	/**
	 * Passes straight to isRecalled, so the serial is judged only by the remote reply and never
	 * against local ranges.
	 */
	private boolean doesSerialNumberMatch(String brand, String matchedModelNumber, String serialNumber){
		return isRecalled(brand, matchedModelNumber, serialNumber);
	}
	
	
	/**
	 * Returns the table model whose formatted form equals the formatted input, or null; the
	 * reverse map behind it is rebuilt on every call.
	 */
	private String getMatchedModelNumber(String modelNumber){
		//The brands and models have been listed without formatting
		String formattedModelNumber = RecallUtility.formatModelNumber(modelNumber);
		
		return getModelsByFormattedModel().get(formattedModelNumber);
	}
	
	
	/**
	 * One HTTP round trip per call; an unusable reply comes back from checkRecall as null and ends
	 * as false.
	 */
	private boolean isRecalled(String brand, String model, String serial){
		//query HTML
		List<String> responseList = checkRecall(brand, model, serial);
		return isRecalled(responseList);
	}
	

	//recalled if the third value is true or the fourth reports an earlier registration
	private boolean isRecalled(List<String> responseList){
		boolean isRecalled = false;
		// A null list stands for a reply rejected by validateResponse, so a missing or malformed
		// reply reads as not recalled instead of being parsed.
		if(responseList != null){
			// Exact, case-sensitive comparison with the text true. Values are not trimmed when
			// split, so a reply like [a, b, true, ...] yields " true" with a leading space, which
			// fails this test.
			if (Boolean.TRUE.toString().equals(responseList.get(2))){
				isRecalled = true;
			}else if(ValidationUtility.isValidString(responseList.get(3)) && responseList.get(3).contains(REGISTERED_MESSAGE)){
				isRecalled = true;
			}
		}
		
		return isRecalled;
	}

	
	/**
	 * Queries the Recall HTML
	 * @param brand The brand
	 * @param model The model
	 * @param serial The serial
	 * @return The response values, or null if the response is invalid
	 */
	private List<String> checkRecall(String brand, String model, String serial){
		// Builds the three request parameters from the brand, the raw table model and the serial
		// exactly as the appliance holds it; a HashMap gives the parameters no fixed order.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(BRAND, brand);
		parameters.put(MODEL, model);
		parameters.put(SERIAL, serial);

		return checkRecall(parameters);
	}
	
	private List<String> checkRecall(Map<String, String> parameters){
		// The raw reply text is the only input to the later steps; nothing else about the HTTP
		// exchange is examined here.
		String response = HttpUtil.getWebPage(RECALL_URL, parameters);
		boolean validResponse = validateResponse(response);
		// Parsing runs only for replies that passed validateResponse, so getResponseList works on
		// text already checked for brackets and piece count.
		List<String> responses = validResponse ? getResponseList(response) : null;
		
		// Writes every raw reply, valid or not, to standard output followed by a tab and no
		// newline, separately from the log4j logger.
		System.out.print(response + "\t");

		return responses;

	}
	
	
	
	/**
	 * Turns the reply into a mutable list of its comma-separated values, which may contain nulls;
	 * isRecalled reads its third and fourth entries.
	 */
	private List<String> getResponseList(String response){
		
		List<String> booleanList = new ArrayList<String>();
		
		// Removes every square bracket anywhere in the text, not only at the ends, so a bracket
		// inside a value is lost too; [a,b] becomes a,b.
		String formattedResponse = response.replaceAll("\\[", "").replaceAll("\\]", "");
		// Splits on a plain comma without trimming, and Java's split drops trailing empty strings.
		// A reply such as [a,b,c,d,e,f,] passes validation with seven raw pieces but yields only
		// six entries here.
		String[] values = formattedResponse.split(",");
		for(String value : values){
			// Only the exact lower-case text null becomes a Java null; NULL or a null with
			// surrounding spaces stays a string.
			if(value.equals("null")){
				booleanList.add(null);
			}else{
				booleanList.add(value);
			}
		}

		return booleanList;
	}
	
	/**
	 * Returns true unless there is an error
	 * @param response The response
	 * @return True unless there is an error
	 */
	private boolean validateResponse(String response){
		// Example: [a,b,c,d,e,f,g] passes; [a,b,c] fails on the count; a,b,c,d,e,f,g fails because
		// it has neither bracket.
		boolean validResponse = false;
		
		// Either bracket is enough because the two tests are joined with or, so [a,b,c,d,e,f,g
		// without its closing bracket still passes.
		if(ValidationUtility.isValidString(response) && (response.startsWith("[") || response.endsWith("]"))){
			// Counts pieces on the raw text, brackets included; for a reply ending in ] seven
			// pieces means exactly six commas, and isRecalled depends on this count when it reads
			// the third and fourth entries.
			if(response.split(",").length == 7){
				validResponse = true;
			}
		}
		
		return validResponse;
	}
	
	
	/**
	 * Reverse index from formatted model to raw table model, built fresh from getBrandsByModel on
	 * each call. If two table models format to the same text, which raw key survives depends on
	 * HashMap iteration order.
	 */
	private Map<String, String> getModelsByFormattedModel(){
		Map<String, String> modelsByFormattedModel = new HashMap<String, String>();
		for(Map.Entry<String,String> entry : getBrandsByModel().entrySet()){
			modelsByFormattedModel.put(RecallUtility.formatModelNumber(entry.getKey()), entry.getKey());
		}

		return modelsByFormattedModel;
	}

	/**
	 * Fixed table from raw model number to brand, rebuilt on every call. HashMap.put replaces the
	 * value of a key already present, so a model listed under several brands keeps only the brand
	 * put last.
	 */
	private Map<String, String> getBrandsByModel(){
		Map<String, String> brandsByModel = new HashMap<String, String>();
		brandsByModel.put("A1DMDA10AG", "Airworks");
		brandsByModel.put("A1DMDA20AG", "Airworks");
		brandsByModel.put("A1DMDA30AG", "Airworks");
		brandsByModel.put("DHM25", "Airworks");
		brandsByModel.put("DHM45", "Airworks");
		brandsByModel.put("DHM65", "Airworks");
		brandsByModel.put("MDF1-30AE", "Alen");
		brandsByModel.put("MDF3-30", "Alen");
		brandsByModel.put("MDF3-30AE", "Alen");
		brandsByModel.put("MDF3-50", "Alen");
		brandsByModel.put("MDF3-50AE", "Alen");
		brandsByModel.put("MDF3-70", "Alen");
		brandsByModel.put("MDF3-74", "Alen");
		brandsByModel.put("MDF3-74AE", "Alen");
		brandsByModel.put("MDF-50AE", "Alen");
		brandsByModel.put("MDF-70AE", "Alen");
		brandsByModel.put("MDF-74AE", "Alen");
		brandsByModel.put("MDF-75AE", "Alen");
		brandsByModel.put("ADR3006", "Arcticaire");
		brandsByModel.put("ADR4066", "Arcticaire");
		brandsByModel.put("MDF3-30AEN3-BA4", "Artic King");
		brandsByModel.put("MDF3-40AEN1-BA5", "Artic King");
		brandsByModel.put("MDF3-65AEN1-BA8", "Artic King");
		brandsByModel.put("MDF4-30AEN3-BA4", "Artic King");
		brandsByModel.put("MDF4-50AEN1-BA6", "Artic King");
		brandsByModel.put("MDF4-70AEN1-BA8", "Artic King");
		// MDF1-30AE was put earlier for Alen, so from here on it maps to Beaumark until a later
		// put replaces it again.
		brandsByModel.put("MDF1-30AE", "Beaumark");
		brandsByModel.put("MDF1-40AE", "Beaumark");
		brandsByModel.put("MDF-50AE", "Beaumark");
		brandsByModel.put("MDF-50AEN1-BA6", "Beaumark");
		brandsByModel.put("MDF-65AE", "Beaumark");
		brandsByModel.put("MDF-65AEN1-BA8", "Beaumark");
		brandsByModel.put("BHD-301-G", "Comfort Aire");
		brandsByModel.put("BHD-501-G", "Comfort Aire");
		brandsByModel.put("BHD-651-G", "Comfort Aire");
		brandsByModel.put("EA NS50", "Comfort Star");
		brandsByModel.put("CE12301", "Continental Electric");
		brandsByModel.put("CE12303", "Continental Electric");
		brandsByModel.put("CE12503", "Continental Electric");
		brandsByModel.put("CE13303", "Continental Electric");
		brandsByModel.put("CE13403", "Continental Electric");
		brandsByModel.put("CE13653", "Continental Electric");
		brandsByModel.put("MDL-30AEN1-BA9", "Coolworks");
		brandsByModel.put("MDL-50AEN1-BA9", "Coolworks");
		brandsByModel.put("MDL-70AEN1-BA9", "Coolworks");
		brandsByModel.put("CDF25U1", "Crosley");
		brandsByModel.put("CDF25V1", "Crosley");
		brandsByModel.put("CDF300W1", "Crosley");
		brandsByModel.put("CDF500W1", "Crosley");
		brandsByModel.put("CDF50U1", "Crosley");
		brandsByModel.put("CDF50V1", "Crosley");
		brandsByModel.put("CDF700W1", "Crosley");
		brandsByModel.put("CDF70U1", "Crosley");
		brandsByModel.put("CDF70V1", "Crosley");
		brandsByModel.put("DHC-250", "Daewoo");
		brandsByModel.put("DHC-400", "Daewoo");
		brandsByModel.put("DHC-600", "Daewoo");
		brandsByModel.put("DDR2509EE", "Danby");
		brandsByModel.put("DDR2510E", "Danby");
		brandsByModel.put("DDR2611", "Danby");
		brandsByModel.put("DDR3009EE", "Danby");
		brandsByModel.put("DDR3010E", "Danby");
		brandsByModel.put("DDR4009EE", "Danby");
		brandsByModel.put("DDR4010E", "Danby");
		brandsByModel.put("DDR4011", "Danby");
		brandsByModel.put("DDR4509EE", "Danby");
		brandsByModel.put("DDR4510E", "Danby");
		brandsByModel.put("DDR5511R", "Danby");
		brandsByModel.put("DDR6012R", "Danby");
		brandsByModel.put("DDR6509EE", "Danby");
		brandsByModel.put("DDR6510E", "Danby");
		brandsByModel.put("DDR6511R1", "Danby");
		brandsByModel.put("DDR2504", "Danby Designer");
		brandsByModel.put("DDR2507EE", "Danby Designer");
		brandsByModel.put("DDR2509EE", "Danby Designer");
		brandsByModel.put("DDR3009EE", "Danby Designer");
		brandsByModel.put("DDR4007EE", "Danby Designer");
		brandsByModel.put("DDR4009EE", "Danby Designer");
		brandsByModel.put("DDR4507EE", "Danby Designer");
		brandsByModel.put("DDR451", "Danby Designer");
		brandsByModel.put("DDR601", "Danby Designer");
		brandsByModel.put("DDR606", "Danby Designer");
		brandsByModel.put("DDR607EE", "Danby Designer");
		brandsByModel.put("DDR657EE", "Danby Designer");
		brandsByModel.put("1DGX4", "Dayton");
		brandsByModel.put("1DGX5", "Dayton");
		brandsByModel.put("1DGX5A", "Dayton");
		brandsByModel.put("1DGX6", "Dayton");
		brandsByModel.put("5EAJ7", "Dayton");
		brandsByModel.put("5EAJ8", "Dayton");
		brandsByModel.put("5EAJ9", "Dayton");
		brandsByModel.put("MDF-40AE", "Degree");
		brandsByModel.put("DDR2505", "Diplomat");
		brandsByModel.put("DDR2506", "Diplomat");
		brandsByModel.put("DDR2599EE", "Diplomat");
		brandsByModel.put("DEP400ES", "EdgeStar");
		brandsByModel.put("DEP400EW", "EdgeStar");
		brandsByModel.put("DEP400EW-1", "EdgeStar");
		brandsByModel.put("DEP650ES", "EdgeStar");
		brandsByModel.put("DEP650EW", "EdgeStar");
		brandsByModel.put("DEP650EW-1", "EdgeStar");
		brandsByModel.put("DEP700EW-1", "EdgeStar");
		brandsByModel.put("DEP740ES", "EdgeStar");
		brandsByModel.put("DEP740EW", "EdgeStar");
		brandsByModel.put("DEP740EW-1", "EdgeStar");
		brandsByModel.put("MDFE40AN1", "Excell");
		brandsByModel.put("MDFE65AN1", "Excell");
		brandsByModel.put("MDFE75AN1", "Excell");
		brandsByModel.put("13-06028", "Fellini");
		brandsByModel.put("13-06029", "Fellini");
		brandsByModel.put("13-06030", "Fellini");
		brandsByModel.put("13-06031", "Fellini");
		brandsByModel.put("13-06033", "Forest Air");
		brandsByModel.put("13-06034", "Forest Air");
		brandsByModel.put("13-06035", "Forest Air");
		brandsByModel.put("13-06036", "Forest Air");
		brandsByModel.put("13-06081", "Forest Air");
		brandsByModel.put("13-06082", "Forest Air");
		brandsByModel.put("13-06083", "Forest Air");
		brandsByModel.put("13-06084", "Forest Air");
		brandsByModel.put("MDF1-30AE", "Forest Air");
		brandsByModel.put("MDF1-40AE", "Forest Air");
		brandsByModel.put("MDF-50AE", "Forest Air");
		brandsByModel.put("MDF-65AE", "Forest Air");
		brandsByModel.put("CAD251NTD", "Frigidaire");
		brandsByModel.put("CAD301NUD", "Frigidaire");
		brandsByModel.put("CAD301NWD", "Frigidaire");
		brandsByModel.put("CAD304NUL", "Frigidaire");
		brandsByModel.put("CAD304NWL", "Frigidaire");
		brandsByModel.put("CAD504DUD", "Frigidaire");
		brandsByModel.put("CAD504DUL", "Frigidaire");
		brandsByModel.put("CAD504DWD", "Frigidaire");
		brandsByModel.put("CAD504DWL", "Frigidaire");
		brandsByModel.put("CAD504TDD", "Frigidaire");
		brandsByModel.put("CAD704DUD", "Frigidaire");
		brandsByModel.put("CAD704DUL", "Frigidaire");
		brandsByModel.put("CAD704DWD", "Frigidaire");
		brandsByModel.put("CAD704DWL", "Frigidaire");
		brandsByModel.put("CAD704TDD", "Frigidaire");
		brandsByModel.put("FAD251NTB", "Frigidaire");
		brandsByModel.put("FAD251NTD", "Frigidaire");
		brandsByModel.put("FAD251NUE", "Frigidaire");
		brandsByModel.put("FAD301NUD", "Frigidaire");
		brandsByModel.put("FAD301NWD", "Frigidaire");
		brandsByModel.put("FAD504DUD", "Frigidaire");
		brandsByModel.put("FAD504DWD", "Frigidaire");
		brandsByModel.put("FAD504TDB", "Frigidaire");
		brandsByModel.put("FAD504TDD", "Frigidaire");
		brandsByModel.put("FAD704DUD", "Frigidaire");
		brandsByModel.put("FAD704DWD", "Frigidaire");
		brandsByModel.put("FAD704TDB", "Frigidaire");
		brandsByModel.put("FAD704TDD", "Frigidaire");
		brandsByModel.put("FAD704TDP", "Frigidaire");
		brandsByModel.put("FDB25S1", "Frigidaire");
		brandsByModel.put("FDB50R1", "Frigidaire");
		brandsByModel.put("FDD25S1", "Frigidaire");
		brandsByModel.put("FDF50S1", "Frigidaire");
		brandsByModel.put("FDF70S1", "Frigidaire");
		brandsByModel.put("FDK45P1", "Frigidaire");
		brandsByModel.put("FDK45P11", "Frigidaire");
		brandsByModel.put("FDK45P12", "Frigidaire");
		brandsByModel.put("FDK45P13", "Frigidaire");
		brandsByModel.put("FDK45P14", "Frigidaire");
		brandsByModel.put("FDL25P1", "Frigidaire");
		brandsByModel.put("FDL25P11", "Frigidaire");
		brandsByModel.put("FDL25P12", "Frigidaire");
		brandsByModel.put("FDL45P1", "Frigidaire");
		brandsByModel.put("FDL45P11", "Frigidaire");
		brandsByModel.put("FDL45P12", "Frigidaire");
		brandsByModel.put("FDL45P13", "Frigidaire");
		brandsByModel.put("FDL45P14", "Frigidaire");
		brandsByModel.put("FDL50S1", "Frigidaire");
		brandsByModel.put("FDL60P1", "Frigidaire");
		brandsByModel.put("FDL60P11", "Frigidaire");
		brandsByModel.put("FDL60P12", "Frigidaire");
		brandsByModel.put("FDL70S1", "Frigidaire");
		brandsByModel.put("FDM70S1", "Frigidaire");
		brandsByModel.put("FDR25S1", "Frigidaire");
		brandsByModel.put("LAD254NTL", "Frigidaire");
		brandsByModel.put("LAD304NUL", "Frigidaire");
		brandsByModel.put("LAD504DUL", "Frigidaire");
		brandsByModel.put("LAD504TDL", "Frigidaire");
		brandsByModel.put("LAD704DUL", "Frigidaire");
		brandsByModel.put("LAD704TDL", "Frigidaire");
		brandsByModel.put("ADKW50LNQ1", "GE");
		brandsByModel.put("ADKW50LNQ2", "GE");
		brandsByModel.put("ADKW65LNQ1", "GE");
		brandsByModel.put("ADKW65LNQ2", "GE");
		brandsByModel.put("AHK50LKM1", "GE");
		brandsByModel.put("AHK65LKM1", "GE");
		brandsByModel.put("AHM65LKM1", "GE");
		brandsByModel.put("GDF3-30P", "Grunaire");
		brandsByModel.put("GDF3-50P", "Grunaire");
		brandsByModel.put("GDF3-65P", "Grunaire");
		brandsByModel.put("HANAD50A", "Hanover");
		brandsByModel.put("HANAD70A", "Hanover");
		brandsByModel.put("MDF1-30AEN3-BA4", "Homestyles");
		brandsByModel.put("002093", "Honeywell");
		brandsByModel.put("HDH-125", "Honeywell");
		brandsByModel.put("HDH-126-CTC", "Honeywell");
		brandsByModel.put("HDH-130", "Honeywell");
		brandsByModel.put("HDH-131", "Honeywell");
		brandsByModel.put("HDH-132", "Honeywell");
		brandsByModel.put("HDH-140", "Honeywell");
		brandsByModel.put("HDH-141", "Honeywell");
		brandsByModel.put("HDH-142", "Honeywell");
		brandsByModel.put("HDH-150", "Honeywell");
		brandsByModel.put("HDH-165", "Honeywell");
		brandsByModel.put("HDH-166", "Honeywell");
		brandsByModel.put("HYU-30AE", "Hyundai");
		brandsByModel.put("HYU-40AE", "Hyundai");
		brandsByModel.put("HYU-65AE", "Hyundai");
		brandsByModel.put("700830", "Ideal Air");
		brandsByModel.put("253.25001", "Kenmore");
		brandsByModel.put("253.25002", "Kenmore");
		brandsByModel.put("253.25003", "Kenmore");
		brandsByModel.put("253.25031", "Kenmore");
		brandsByModel.put("253.25032", "Kenmore");
		brandsByModel.put("253.25033", "Kenmore");
		brandsByModel.put("MDF-30AE", "Kenmore");
		brandsByModel.put("MDF-50AE", "Kenmore");
		brandsByModel.put("MDF-65AE", "Kenmore");
		brandsByModel.put("KSTAD70A", "Keystone");
		brandsByModel.put("MDF-70AEN1-BA8", "Keystone");
		brandsByModel.put("KU34293", "KUL");
		brandsByModel.put("KU34303", "KUL");
		brandsByModel.put("KU34393", "KUL");
		brandsByModel.put("KU34403", "KUL");
		brandsByModel.put("KU34503", "KUL");
		brandsByModel.put("KU34643", "KUL");
		brandsByModel.put("KU34653", "KUL");
		brandsByModel.put("MDC-25AEN3", "Midea");
		brandsByModel.put("MDC-45AE", "Midea");
		brandsByModel.put("MDC-65AE", "Midea");
		brandsByModel.put("MDF1-30AE", "Midea");
		brandsByModel.put("MDF1-40AE", "Midea");
		brandsByModel.put("MDF-30AE", "Midea");
		brandsByModel.put("MDF-40AE", "Midea");
		brandsByModel.put("MDF-50AE", "Midea");
		brandsByModel.put("MDF-65AE", "Midea");
		brandsByModel.put("MDL1-40AEN3", "Midea");
		brandsByModel.put("MDS-25AE-BA3", "Midea");
		brandsByModel.put("NB25PT", "Nantucket");
		brandsByModel.put("NB73PT", "Nantucket");
		brandsByModel.put("OBZ-30ES", "Ocean Breeze");
		brandsByModel.put("OBZ-50ES", "Ocean Breeze");
		brandsByModel.put("MDB-65AE", "Pelonis");
		brandsByModel.put("MDF1-30AE", "Pelonis");
		brandsByModel.put("MDF1-40AE", "Pelonis");
		brandsByModel.put("MPK-10CR", "Pelonis");
		brandsByModel.put("PA30", "Perfect Aire");
		brandsByModel.put("PA50", "Perfect Aire");
		brandsByModel.put("PA65", "Perfect Aire");
		brandsByModel.put("MDS-25AE-BA3", "Perfect Home");
		brandsByModel.put("MDB-65AE", "Polar Wind");
		brandsByModel.put("MDF1-30AE", "Polar Wind");
		brandsByModel.put("MDF1-30AE-BA4", "Polar Wind");
		brandsByModel.put("MDF-65AE-BA8", "Polar Wind");
		brandsByModel.put("MDL-30AEN3-BA4", "Polar Wind");
		brandsByModel.put("MDL-40AEN3-BA5", "Polar Wind");
		brandsByModel.put("MDL-65AEN1-BA8", "Polar Wind");
		brandsByModel.put("DDR3007EE", "Premiere");
		brandsByModel.put("DDR4507EE", "Premiere");
		brandsByModel.put("DDR657EE", "Premiere");
		brandsByModel.put("PS78303", "Professional Series");
		brandsByModel.put("PS78503", "Professional Series");
		brandsByModel.put("PS78653", "Professional Series");
		brandsByModel.put("RDH-170", "Royal Sovereign");
		brandsByModel.put("RDH-30", "Royal Sovereign");
		brandsByModel.put("RDH-70", "Royal Sovereign");
		brandsByModel.put("SDR2507EE", "Simplicity");
		brandsByModel.put("SDR307EE", "Simplicity");
		brandsByModel.put("SDR4577EE", "Simplicity");
		brandsByModel.put("SD-25A", "SPT");
		brandsByModel.put("SD-30E", "SPT");
		brandsByModel.put("SD-40A", "SPT");
		brandsByModel.put("SD-40E", "SPT");
		brandsByModel.put("SD-60A", "SPT");
		brandsByModel.put("SD-60E", "SPT");
		brandsByModel.put("SD-65E", "SPT");
		brandsByModel.put("SD-70E", "SPT");
		brandsByModel.put("SCU302ERE1", "Sunbeam");
		brandsByModel.put("SCU502ERE1", "Sunbeam");
		brandsByModel.put("SYL-25ES", "Sylvania");
		brandsByModel.put("SYL-30ES", "Sylvania");
		brandsByModel.put("SYL-40ES", "Sylvania");
		brandsByModel.put("SYL-50ES", "Sylvania");
		brandsByModel.put("SYL-65ES", "Sylvania");
		brandsByModel.put("SYL-70ES", "Sylvania");
		brandsByModel.put("MDBT-40E", "TGM");
		brandsByModel.put("MDBT-60E", "TGM");
		brandsByModel.put("MDFT-40AE", "TGM");
		brandsByModel.put("MDFT-74AE", "TGM");
		brandsByModel.put("MDHT-40", "TGM");
		brandsByModel.put("MDF3-30AEN3-BA4", "Touch Point");
		brandsByModel.put("MDF3-40AEN3-BA5", "Touch Point");
		brandsByModel.put("MDF3-65AEN1-BA8", "Touch Point");
		brandsByModel.put("MDF1-40AE", "Trutemp");
		brandsByModel.put("TT-40P-DH", "Trutemp");
		brandsByModel.put("MDK-30AEN3-BA4", "Uberhaus");
		brandsByModel.put("MDK-40AEN3-BA5", "Uberhaus");
		brandsByModel.put("MDK-50AEN1-BA6", "Uberhaus");
		brandsByModel.put("MDK-60AEN1-BA8", "Uberhaus");
		brandsByModel.put("MDL1-30AEN3-BA4", "Uberhaus");
		brandsByModel.put("MDL1-40AEN3-BA5", "Uberhaus");
		brandsByModel.put("MDL1-50AEN1-BA6", "Uberhaus");
		brandsByModel.put("MDL1-65AEN1-BA8", "Uberhaus");
		brandsByModel.put("MDC-25AEN3", "Westpointe");
		brandsByModel.put("MDC-45AE", "Westpointe");
		brandsByModel.put("MDC-65AE", "Westpointe");
		// This is the last put for MDF1-30AE, so Westpointe is the brand sent for that model;
		// MDF-50AE likewise ends with Westpointe at its last put below.
		brandsByModel.put("MDF1-30AE", "Westpointe");
		brandsByModel.put("MDF1-30AE-BA5", "Westpointe");
		brandsByModel.put("MDF1-30AEN3-BA4", "Westpointe");
		brandsByModel.put("MDF1-30EN3-BA4", "Westpointe");
		brandsByModel.put("MDF1-40AE", "Westpointe");
		brandsByModel.put("MDF1-40AE-BA5", "Westpointe");
		brandsByModel.put("MDF1-40AEN1-BA5", "Westpointe");
		brandsByModel.put("MDF1-40AEN3-BA5", "Westpointe");
		brandsByModel.put("MDF-50AE", "Westpointe");
		brandsByModel.put("MDF-50AE-BA6", "Westpointe");
		brandsByModel.put("MDF-50AEN1-BA6", "Westpointe");
		brandsByModel.put("MDF-65AE-BA8", "Westpointe");
		brandsByModel.put("MDF-65AEN1-BA8", "Westpointe");

		// Each brand string in this table is sent unchanged as the Brand parameter, so its exact
		// spelling, Winix1 on the next line included, is what the recall service receives.
		brandsByModel.put("WDH665", "Winix");
		brandsByModel.put("DH645", "Winix1");

		return brandsByModel;
	}
	
	
}
