/*
 * Offers a recall lookup page for one appliance, gated by an API key that both handlers compare
 * against a fixed constant before doing any work. doGet fills autocomplete arrays of known brands
 * and appliance names from the recall list. doPost builds an Appliance from the posted make,
 * appliance, model and serial. It first asks getMatches for an earlier identical appliance with
 * stored results, and falls back to RecallUtility fuzzy matching when there is none. Each handler
 * opens one PersistenceInterface, closes it in finally, then forwards to the same JSP with the key
 * set back on the request.
 */
package net.telrenor.servlets.recallchek.consumers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Looks up recalls for a single appliance entered by the user.
 * Requests must carry the matching API key.
 */
public class FindARecall extends GenericForm{

	private static final long serialVersionUID = 4444342889250493811L;
	private static final Logger log = Logger.getLogger(FindARecall.class);
	private static final String JSP = "/isg/recallchek/consumers/FindARecall.jsp";
	public static final String FORM_ACTION = "/recallchek/consumers/FindARecall";
	
	// bottom cutoff for what counts as a match
	private static final float BOTTOM_SIM = .79F;

	/**
	 * A request whose apiKey value differs from this constant, including one with no key at all,
	 * is logged and gets no response body.
	 */
	private static final String API_KEY_CODE = "YOUR_API_KEY_HERE";
	public static final String API_KEY = "apiKey";
	public static final String RECALLS = "recalls";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		PersistenceInterface pi = null;
    	Map<String,String> errors = new HashMap<String,String>();
		Map<String,Object> values = getValuesMap(request, errors);

		if(!API_KEY_CODE.equals(values.get(API_KEY))) {
			log.warn("Invalid API Key Submitted - " + values.get(API_KEY));
			return;
		}
		

		try {
			pi = new PersistenceInterface();
			// get all distinct brands and appliances
			request.setAttribute("makeArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueBrands(pi, pi.getRecalls())));
			request.setAttribute("applianceArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueAppliances(pi, pi.getRecalls())));

		}
		finally {
			if(pi != null)
				pi.close();
		}

		// The page receives the key under the same apiKey name that both handlers read.
		request.setAttribute(API_KEY, API_KEY_CODE);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		PersistenceInterface pi = null;
    	Map<String,String> errors = new HashMap<String,String>();
		Map<String,Object> values = getValuesMap(request, errors);
		// The appliance is parsed before the key check but is used only after the check passes.
		Appliance appliance = getAppliance(values);
		List<Appliance> appliances = new ArrayList<Appliance>();
		Map<Long,List<IdentifiedRecall>> recalls = null;
		List<IdentifiedRecall> identifiedRecalls = null;

		if(!API_KEY_CODE.equals(values.get(API_KEY))) {
			log.warn("Invalid API Key Submitted - " + values.get(API_KEY));
			return;
		}
		
		try {
			pi = new PersistenceInterface();
			appliances.add(appliance);
			identifiedRecalls = getMatches(pi, appliance);
			// Fuzzy matching runs only when getMatches returns null, meaning the model is missing
			// or no earlier identical appliance exists. An earlier match whose recalls all fall
			// below the cutoff yields an empty list and no fuzzy search.
			if(identifiedRecalls == null) {
				// The same cutoff is passed for all three thresholds, and the results are read
				// back under the new appliance's id.
				recalls = RecallUtility.getMatchingRecalls(appliances, pi.getRecalls(), BOTTOM_SIM, BOTTOM_SIM, BOTTOM_SIM);
				identifiedRecalls = recalls.get(appliance.getId());
				// Each recall is read here while the interface is still open; the page reads them
				// only after the finally block has closed it.
				for(IdentifiedRecall recall:identifiedRecalls) {
					recall.getRecall();
				}
			}
			request.setAttribute(RECALLS, identifiedRecalls);
			// The autocomplete arrays are rebuilt on POST too, so the re-rendered form still has
			// them.
			request.setAttribute("makeArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueBrands(pi, pi.getRecalls())));
			request.setAttribute("applianceArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueAppliances(pi, pi.getRecalls())));
		}
		finally {
			if(pi != null)
				pi.close();
		}

		request.setAttribute("appliance", appliance);
		request.setAttribute(API_KEY, API_KEY_CODE);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	/**
	 * Gets the appliance info from the request and puts the values into an Appliance object
	 */
	private Appliance getAppliance(Map<String,Object> values) {
		// Values are copied from the map without trimming, so blank strings reach the matching
		// unchanged, and notes are not read.
		Appliance appliance = new Appliance();
		
		
		String brand = (String) values.get(ConsumerPortalConstants.MAKE);
		String nameOfProduct = (String)values.get(ConsumerPortalConstants.APPLIANCE);
		String model = (String) values.get(ConsumerPortalConstants.MODEL);
		String serial = (String) values.get(ConsumerPortalConstants.SERIAL);

		appliance.setBrand(brand);
		appliance.setNameOfProduct(nameOfProduct);
		appliance.setModelNumber(model);
		appliance.setSerialNumber(serial);

		return appliance;
	}


	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}


	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

	

	/**
	 * Finds in the Database an exact match of an Appliance
	 * Returns a list of matching IdentifiedRecall or null if no exact match
	 * exact match means having the same brand, name of product and model number -- and null serial number
	 */
	protected List<IdentifiedRecall> getMatches(PersistenceInterface pi, Appliance appliance) {

		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<IdentifiedRecall> recalls = null;
		
		// join
		constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
		// only check released recallcheks
		constraints.add(new SearchCriteria("recallChek.releaseStatus", RecallChek.ReleaseStatus.RELEASED, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("nameOfProduct", appliance.getNameOfProduct(), SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
		constraints.add(new SearchCriteria("brand", appliance.getBrand(), SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
		// A missing model ends the exact search with null, which sends the caller to fuzzy
		// matching; the name and brand criteria built above are then discarded.
		if(appliance.getModelNumber() == null)
			return null;
		// Uppercasing does not change the result, because the comparison ignores case.
		constraints.add(new SearchCriteria("modelNumber", appliance.getModelNumber().toUpperCase(), SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
		// only check against null serial numbers here
		constraints.add(new SearchCriteria("serialNumber", "serialNumber", SearchCriteria.searchTypes.NULL));
		// order by id - always match to the most recently entered appliance with the same data
		constraints.add(new SearchCriteria("id", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		// only project the id, when using ORDER BY
		constraints.add(new SearchCriteria("id", "DESC", SearchCriteria.searchTypes.PROJECTION));

		
		// With the id projection the search yields appliance ids, newest first, and only the first
		// one is loaded.
		List<Long> appliances = pi.searchClassByCriteria(Appliance.class, constraints, 1, 0);
		
		if(appliances.size() > 0) {
			Appliance matchedAppliance = DatabaseRoutines.getObjectById(pi, appliances.get(0), Appliance.class);
			log.info("Found matching search with " + matchedAppliance.getIdentifiedRecalls().size() + " recalls for " + appliance.getNameOfProduct() + " " + appliance.getBrand() + " " +
					appliance.getModelNumber() + " from appliance " + matchedAppliance.getId());
			// Stored recalls are filtered by the same cutoff used for fuzzy matching: minimum
			// similarities of 0.85 pass, while 0.70 is logged and left out.
			recalls = new ArrayList<IdentifiedRecall>();
			// add all identified recalls to the list
			for(IdentifiedRecall recall:matchedAppliance.getIdentifiedRecalls()) {
				// but only if they fit the search parameters
				if(recall.getMinimumSimilarity() >= BOTTOM_SIM) {
					log.info("Adding recall " + recall.getRecall().getId() + " to search results with minsim " + recall.getMinimumSimilarity());
					recalls.add(recall);
				}
				else {
					log.info("Not adding recall " + recall.getRecall().getId() + " to search results with minsim " + recall.getMinimumSimilarity() + " below threshold " + BOTTOM_SIM);
				}
			}
		}
		
		// The result is null when no appliance matched, but a list, possibly empty, once a
		// matching appliance was found.
		return recalls;
	}
}
