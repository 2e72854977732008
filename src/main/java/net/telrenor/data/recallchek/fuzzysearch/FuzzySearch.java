package net.telrenor.data.recallchek.fuzzysearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.telrenor.data.NameStringPair;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.util.RecallUtility;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;

/**
 * Matches recalls against a model number, brand and product name by building in-memory Lucene
 * indexes and relaxing the model number threshold step by step. The model number entry of
 * minSimMap is lowered during a search and set back at the start of the next, so each search
 * starts from the default thresholds.
 */
public class FuzzySearch {
	private static Logger log = Logger.getLogger(FuzzySearch.class);
	/**
	 * The model number is shortened only while its trimmed length exceeds this, so the shortest
	 * form searched has two characters.
	 */
	private final int MINIMUM_CHUNK_LENGTH = 2;
	
	protected final static float minimumSimilarity = 0.99f;
	protected final static float minSimAppliance = 0.5f;
	protected final static float minSimBrand = 0.7f;
	/**
	 * With the defaults the model number threshold runs 0.99, 0.941, 0.892, 0.843, 0.794, 0.745,
	 * 0.696, 0.647 and so on, 0.049 lower each step, until it falls under bottomSimilarity.
	 */
	protected final static float minSimilarityDecrement = 0.049f;
	protected float bottomSimilarity = 0.5979998f;
	protected float modelOnlyBottomSimilarity = 0.7f;
	protected float wildcardBottomSimilarity = 0.7f;
	/**
	 * Used only by main; callers of fuzzySearch pass their own target.
	 */
	private static final int minimumResults = 3;
	
	//Constants for map keys
	public final static String MODEL_NUMBER = "modelnumber";
	public final static String BRAND = "brand";
	public final static String NAME_OF_PRODUCT = "nameofproduct";
	
	public final static String ID = "id";
	
	
	public final static String STRING_SEARCH = "string search";
	public final static String MODEL_NUMBER_SEARCH = "model number search";

	//The minimum number of characters a wildcarded modelnumber needs, otherwise it is excluded
	protected final static int MIN_CHARACTERS_WILDCARD = 7;

	//Map holding min similarity values
		protected Map<String, Float> minSimMap;
	//Map holding methods for querying data.
		protected Map<String, String> searchType;
	
	/**
	 * Constructs a FuzzySearch object with specfied bottom similarity values
	 * @param bottomSimilarity The smallest similarity value to search with
	 * @param modelOnlySimilarity The modelnumber similarity above which a modelnumber-only search is also performed
	 * @param wildcardBottomSimilarity The smallest similarity value to return wildcarded values
	 */
	public FuzzySearch(float bottomSimilarity, float modelOnlySimilarity, float wildcardBottomSimilarity){
		//Set up the defaults
		this();
		
		this.bottomSimilarity = bottomSimilarity;
		
		this.modelOnlyBottomSimilarity = modelOnlySimilarity; 
		this.wildcardBottomSimilarity = wildcardBottomSimilarity;
	}
	
	/**
	 * Constructs the FuzzySearch using default bottom similarity threshhold values
	 */
	public FuzzySearch() {
		//Default similarity threshold values
		setMinSimMap();
		
		//Map describes what type of search to use for each field
		searchType = new HashMap<String, String>();
		// Every field name given to fuzzySearch with a non-empty value needs an entry here and in
		// minSimMap, because createQueries looks up both by name.
		searchType.put(MODEL_NUMBER, MODEL_NUMBER_SEARCH);
		searchType.put(BRAND, STRING_SEARCH);
		searchType.put(NAME_OF_PRODUCT, STRING_SEARCH);
	}


	
	
	private void setMinSimMap() {
		minSimMap = new HashMap<String, Float>();
		minSimMap.put(MODEL_NUMBER, Float.valueOf(minimumSimilarity));
		minSimMap.put(BRAND, Float.valueOf(minSimBrand));
		minSimMap.put(NAME_OF_PRODUCT, Float.valueOf(minSimAppliance));
	}
	
	/**
	 * Main engine of the class. Searches a given list of recalls fuzzily using search fields.
	 * @param fields List of search fields
	 * @param recalls List of recalls to be examined using fuzzy search.
	 * @param minimumResults The number of results wanted before the search stops
	 * @return The recalls that best match the fields
	 */
	
	
	public List<IdentifiedRecall> fuzzySearch(List<NameStringPair> fields, List<Recall> recalls, int minimumResults) throws IOException {
			// Starts from the defaults, since a previous search on this instance lowered the model
			// number threshold
			setMinSimMap();
			
			// Begin by copying all of the recalls into a list that we can manipulate
			List<Recall> availableRecalls = copyRecalls(recalls);

			List<SearchResult> matchedRecalls = new ArrayList<SearchResult>();
			
			//Convert fields to a map so that we can modify the modelnumber field
			Map<String, String> fieldsMap = nameValuePairsToMap(fields);
		
			Map<String, String> modelOnlyFieldsMap = new HashMap<String, String>();
			if (fieldsMap.containsKey(MODEL_NUMBER)){
				// Upper-cased, then filtered with the pattern for non-word characters other than
				// '*', so wildcards stay in the search value. Recall model numbers get the same
				// treatment when indexed, which keeps both sides comparable.
				fieldsMap.put(MODEL_NUMBER, RecallUtility.filterString(fieldsMap.get(MODEL_NUMBER).toUpperCase(), "[\\W&&[^\\*]]", false));
			}
			
			// The key is always put, even with a null value. This map therefore has exactly one
			// key, and createSearchDirectory builds a model-only index from it that leaves out
			// heavily wildcarded recalls.
			modelOnlyFieldsMap.put(MODEL_NUMBER, fieldsMap.get(MODEL_NUMBER));
			
			//Create search directorys
			RAMDirectory directory = createSearchDirectory(availableRecalls, fieldsMap );  
			RAMDirectory modelOnlyDirectory = createSearchDirectory(availableRecalls, modelOnlyFieldsMap);
			//Search the directory with the query
			
			
			matchedRecalls = fuzzySearchByFields(fieldsMap, directory, modelOnlyDirectory, availableRecalls, minimumResults);
			directory.close();
			modelOnlyDirectory.close();
			
			//Return Recalls
			return getReportedRecallsFromSearchResults(matchedRecalls);
		}


	

	/**
	 * Two nested loops. The inner loop repeats the search with the model number shortened by one
	 * character until minimumResults hits are collected or the number is down to two characters.
	 * The outer loop then lowers the model number threshold. If the target is still not met, it
	 * raises the target by 4, or by 1 once the target is above 8, and starts again from the full
	 * model number. For example, a target of 3 grows to 7, 11, 12, 13.
	 */
	private List<SearchResult> fuzzySearchByFields(Map<String, String> fields, RAMDirectory searchDirectory, RAMDirectory modelOnlySearchDirectory, List<Recall> recalls, int minimumResults) throws IOException {
		
		
		List<SearchResult> matchedRecalls = null;
		boolean originalString = false;

		matchedRecalls = new ArrayList<SearchResult>();

			do {// Continue until we get enough results
			
						Map<String, String> myFields =  new HashMap<String,String>();
						// Works on a copy, so shortening leaves fields intact and each outer pass
						// begins with the full model number.
						myFields.putAll(fields);
						do { //Loop while the modelnumber is being reduced and we don't have enough results
							List<SearchResult> newResults = null;
							
							boolean hasModelNumber = myFields.get(MODEL_NUMBER) != null && myFields.get(MODEL_NUMBER).trim().length() > 0;
							boolean hasBrand = (myFields.get(BRAND) != null && myFields.get(BRAND).trim().length() > 0);
							boolean hasAppliance = (myFields.get(NAME_OF_PRODUCT) != null && myFields.get(NAME_OF_PRODUCT).trim().length() > 0);
							
							// True only while the model number still has its submitted length.
							// hasModelNumber is tested first, so a search without a model number
							// never reads the length of a missing value.
							originalString =  hasModelNumber && myFields.get(MODEL_NUMBER).length() == fields.get(MODEL_NUMBER).length(); 
								
							newResults = performFuzzySearch(searchDirectory, recalls, myFields, originalString);
						 	matchedRecalls = mergeResultLists(matchedRecalls, newResults);
								
						 	//Perform query in model only directory if there is a model and submitted brand with a lowered modelnumber threshold
				if(hasModelNumber && (hasBrand || hasAppliance) && Float.compare( minSimMap.get(MODEL_NUMBER).floatValue(), this.modelOnlyBottomSimilarity)> 0){
					Map<String, String> modelNumberOnlyFields = new HashMap<String, String>();
					modelNumberOnlyFields.put(MODEL_NUMBER, myFields.get(MODEL_NUMBER));
					
					List<SearchResult> modelNumberOnlyRecalls = performFuzzySearch(modelOnlySearchDirectory, recalls, modelNumberOnlyFields, originalString);
					matchedRecalls = mergeResultLists( matchedRecalls, modelNumberOnlyRecalls);
				}
						 	if (log.isDebugEnabled()) log.debug("MatchedRecalls "+ matchedRecalls.size());
						 	
						} while( matchedRecalls.size() < minimumResults && reduceLengthOfField(myFields, MODEL_NUMBER));
						
						//Reduce modelnumber threshold since we need more results
						minSimMap.put(MODEL_NUMBER, minSimMap.get(MODEL_NUMBER)-minSimilarityDecrement);
						
						if (log.isDebugEnabled()){ 
							log.debug("Min Similarity set to " + minSimMap.get(MODEL_NUMBER));
						}
						
						//If we've reached enough results, return them
						if (matchedRecalls.size() >= minimumResults) return matchedRecalls;
				
						// The return above already handles the enough-results case, so the <= test
						// below is always true at this point. The loop ends only when the
						// threshold drops under bottomSimilarity.
						minimumResults += (minimumResults > 8) ? 1 : 4;
						
			} while (matchedRecalls.size() <=  minimumResults && minSimMap.get(MODEL_NUMBER) >= bottomSimilarity);
			
		return matchedRecalls;
	}

	



	/**
	 * Builds one query per non-empty field and runs them as a chain, so a recall must match every
	 * given field.
	 */
	private List<SearchResult> performFuzzySearch(RAMDirectory searchDirectory, List<Recall> recalls, Map<String,String> fields, boolean originalString) throws IOException {

		List<Query> queries = createQueries(fields, originalString);
		List<Long> searchIds = executeQueries(queries, searchDirectory, recalls, fields);			
		return getSearchResults(searchIds, recalls );
	}





	/**
	 * Each query after the first runs against an index rebuilt from the previous query's hits,
	 * which gives an AND across fields. A query with no hits ends the chain and its empty list is
	 * returned, discarding earlier hits.
	 */
	private List<Long> executeQueries(List<Query> queries, RAMDirectory directory, List<Recall> recalls, Map<String, String> fields) throws IOException {
		RAMDirectory tempDirectory;
		List<Long> searchIds = new ArrayList<Long>();
		tempDirectory = directory;
		int i = 0;

		for (Query query : queries) {
			searchIds = performQuery(query, tempDirectory);

			// The directory passed in belongs to the caller and is not closed here; only the
			// intermediate ones built below are.
			if (i != 0) tempDirectory.close();

			if (searchIds.size() == 0) {
				log.debug("Increasing breadth of search");
				break;
			} else {

				List<SearchResult> searchResults = getSearchResults(searchIds, recalls );
				List<Recall> matchedRecalls = getRecallsFromSearchResults(searchResults);

				//Create a directory with the reduced recalls
				tempDirectory = createSearchDirectory(matchedRecalls, fields);
			}
			i++;
		}
		return searchIds;
	}

	
	
	/**
	 * Returns a list of Recalls from a list of ids and a list of Recall prototypes
	 * @param matchedValues
	 * @param recalls
	 * @return
	 */
	protected List<SearchResult> getSearchResults(List<Long> matchedValues, List<Recall> recalls ){
		// Each result snapshots minSimMap, recording the model number threshold at which the
		// recall was found; merging and reporting rank by that value. Ids with no recall in the
		// list are logged and skipped.
		List<SearchResult> matchedRecalls = new ArrayList<SearchResult>();
		for(int i = 0; i < matchedValues.size(); i++){
			long matchedValue = matchedValues.get(i).longValue();
			Recall matchedRecall = RecallUtility.getRecallsById(recalls, matchedValue);
			
			if (matchedRecall != null){
				matchedRecalls.add(new SearchResult(matchedRecall, minSimMap));
			} else {
				log.error("Could not find recall id " + matchedValue);
			}
		}
		return matchedRecalls;
	}
	

	/**
	 * Performs a Lucene query using a Query object and a RAMDirectory that contains Recalls
	 * @param query Query object to be performed on the directory
	 * @param directory Directory containing a set of Recalls to be searched
	 * @return
	 */
	protected List<Long> performQuery(Query query, RAMDirectory directory) {
		IndexSearcher searcher;
		List<Long> matchedValues = null;
		try {
			searcher = new IndexSearcher(directory);
			
			// At most 1000 hits are taken; further matches are dropped.
			TopDocs rs = searcher.search(query, null, 1000);
			
			matchedValues = new ArrayList<Long>();
			for (ScoreDoc hit : rs.scoreDocs) {
				Document firstHit = searcher.doc(hit.doc);
				matchedValues.add(Long.valueOf(Long.parseLong(firstHit.getValues(ID)[0])));
				
			}
			
			if (log.isDebugEnabled())
					log.debug("Query returned " + matchedValues.size()); 			
			searcher.close();
			
		} catch (CorruptIndexException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
		// Stays null if the search throws; the exception is only logged.
		return matchedValues;
	}

	/**
	 * This method creates query objects using a collection of fields
	 * 
	 * @param fields List of fields or specific variables of the customer's appliance question
	 * @param originalString Whether the modelnumber is still at its original length
	 * @return
	 */
	private List<Query> createQueries(Map<String, String> fields, boolean originalString) {
		Query fq;
		List<Query> queries = new ArrayList<Query>();
		Set<String> keys = fields.keySet();
		for (String key : keys) {
			NameStringPair field = new NameStringPair(key, fields.get(key));
				if (field.getValue() != null && field.getValue().trim().length() > 0) {
					//Get type of search
					String searchType = this.searchType.get(field.getName());
					fq = null;
					
					//Build a fuzzy query for the modelnumber
					if (searchType.equals(MODEL_NUMBER_SEARCH)) {						
						// Upper-cased because indexed values are upper-cased and NOT_ANALYZED, so
						// terms must match case exactly.
						String searchString = field.getValue().toUpperCase();
						searchString = RecallUtility.filterString(searchString, "[\\W&&[^\\*]]", false);						
						
						if (log.isDebugEnabled()) log.debug("Creating fuzzy query for modelnumber with value " + searchString);								
						// A four-character model number that has been shortened, searched at
						// exactly bottomSimilarity, gets the looser fixed 0.49 instead.
						if (searchString.length() == 4 && Float.compare(minSimMap.get(field.getName()), this.bottomSimilarity) == 0 && ! originalString){
							fq = new FuzzyQuery(new Term(field.getName(), searchString), 0.49f);
						} else {
							fq = new FuzzyQuery(new Term(field.getName(), searchString), minSimMap.get(field.getName()));
						}
						
					//Build a Boolean query for strings	
					} else if(searchType.equals(STRING_SEARCH)) {

						//String search
						
							String searchString = field.getValue().toUpperCase();
							
							if (log.isDebugEnabled())
									log.debug("Creating boolean query for string with value " + searchString);
							
							// The search text is chunked the same way as the indexed recall text.
							// Each chunk becomes a SHOULD clause, so matching any one chunk is
							// enough for the field.
							List<String> terms = getChunks(searchString);
							
							if (terms.size() > 0) {
								
								fq = new BooleanQuery();
								//Loop through all the String search terms
								for (String term : terms) {

									//Create a fuzzy query for each term
									Query subQuery = new FuzzyQuery(new Term(field.getName(), term), minSimMap.get(field.getName()));
									//Add it
									((BooleanQuery)fq).add(subQuery, BooleanClause.Occur.SHOULD);
								}
							} else { 
								
								//There were no terms, just do a fuzzy query for that value
								fq = new FuzzyQuery(new Term(field.getName(), searchString), minSimMap.get(field.getName()));
								}
					
					}
					queries.add(fq);
				}
			
		}
		return queries;
	}
	
	/**
	 * Creates an index of a list of recalls and the search fields
	 * @param recalls List of recalls to be indexed
	 * @param fields List of search fields
	 * @return A RAMDirectory for searching on
	 */
	private RAMDirectory createSearchDirectory(List<Recall> recalls, Map<String, String> fields) throws IOException {
	
		RAMDirectory directory = new RAMDirectory();
	    // The create flag is true, so every call starts an empty index in a new directory.
	    IndexWriter writer = new IndexWriter(directory, new SimpleAnalyzer(), true,
	                org.apache.lucene.index.IndexWriter.MaxFieldLength.UNLIMITED);
	   
	    //Get the necessary fields
	    String searchModelNumber = fields.get(MODEL_NUMBER);
	    String searchBrand = fields.get(BRAND);
	    String searchAppliance = fields.get(NAME_OF_PRODUCT);
	    
	    // A map holding only the model number marks the model-only index, from which recalls with
	    // heavily wildcarded model numbers are left out.
	    boolean isModelOnlyDirectory = (fields.size() == 1 && fields.containsKey(MODEL_NUMBER) ? true : false);
	    
	    //Loop through all the recalls examining them and indexing them
		for (Recall recall : recalls) {
			Document doc = new Document();
			String modelNumber;
			
			// Brand and product text are indexed only when the search supplies that field;
			// otherwise these lists are empty.
			List<String> brands = getRecallStringsIndexableValue(searchBrand, recall.getBrand());
			List<String> appliances = getRecallStringsIndexableValue(searchAppliance, recall.getCommonProductNames());

			
			//Only manipulate modelnumber if there were brands or appliances returned 
			//Otherwise, do not modify the modelnumber
			boolean hasBrandAppliance = brands.size() > 0 && appliances.size() > 0;
			// hasBrandAppliance only means search and recall both have brand and product text. It
			// says nothing about whether they agree; the brand and product queries decide that.
			modelNumber = getRecallModelNumberIndexableValue(searchModelNumber, recall.getModelNumber(), hasBrandAppliance);
			
			//If this is a modelnumber-only directory
			if (isModelOnlyDirectory){
				//If there's a model number and it's a wildcard exclusionable length and wildcard ratio
				if (recall.getModelNumber() != null && isWildCardExcludable(recall.getModelNumber())) {
					//Skip this recall
					continue;
				}
			}
			
			
			
			
			//If there is a matching recall model / search model, index it normally
			if (modelNumber.length() > 0) {
				//Add all the necessary fields
				doc.add(new Field(MODEL_NUMBER, modelNumber.toUpperCase(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				indexStrings(BRAND, brands, doc);
				indexStrings(NAME_OF_PRODUCT, appliances, doc);

				//Add the id from this recall to the index because we want to access it whenever we want
				doc.add(new Field(ID, Long.toString(recall.getId()), Field.Store.YES, Field.Index.NO));

				writer.addDocument(doc);
			}
			//Otherwise, if this is an unmodified recall modelnumber, let it pass without comparison
			else if (recall.getModelNumber() == null || recall.getModelNumber().trim().length() == 0) {
					//Add all the necessary fields
					indexStrings(BRAND, brands, doc);
					indexStrings(NAME_OF_PRODUCT, appliances, doc);

					//Add the id from this recall to the index because we want to access it whenever we want
					doc.add(new Field(ID, Long.toString(recall.getId()), Field.Store.YES, Field.Index.NO));

					// Recalls without a model number are indexed without the model field, so a
					// model number query cannot match them. A recall whose model number reduced to
					// empty is not indexed at all; when the search has no model number, this
					// applies to every recall that has one.
					writer.addDocument(doc);
			}

		}	
		//Optimize & close
		writer.optimize();
		// Closing commits the added documents so the IndexSearcher later opened on this directory
		// sees them.
		writer.close();
	    
	    
		return directory;
	}
	
	
	/**
	 * Performs a test to determine whether this recall can be excluded because of the number of wildcard characters / nonwildcardCharacters
	 * @param modelNumber
	 * @return true if should be excluded
	 */
	
	public static boolean isWildCardExcludable(String modelNumber) {
		// Excludes only when the number contains '*' and is either shorter than 7 characters or
		// more than 40% '*'. "AB*" (3 characters) and "ABCD***" (3/7 ≈ 0.43) are excluded, while
		// "ABCDE**" (2/7 ≈ 0.29) is kept. Numbers without '*', including the empty string, are
		// never excluded, so the ratio never divides by zero.
		int numWildCards = 0;
		int numCharacters = modelNumber.length();
		boolean wildCardExcludable = false;
		
		//Calculate the number of wildcard characters
		for ( char character : modelNumber.toCharArray()) if (character == '*') numWildCards += 1; 
		
		//Perform the test if there were wildcards
		if (numWildCards > 0) {
			float wildCardRatio = (float) numWildCards / numCharacters;
			wildCardExcludable = (numCharacters < MIN_CHARACTERS_WILDCARD || wildCardRatio > .40 ? true : false);
		}
		
		
		return wildCardExcludable;
	}


	private void indexStrings(String indexFields, List<String> values,
			Document doc) {
		for (String value : values) {
			if (value != null && value.trim().length() > 0) {
				
				// Upper-cased and NOT_ANALYZED, so each chunk is one exact term.
				doc.add(new Field(indexFields, value.toUpperCase(), Field.Store.YES,
			            Field.Index.NOT_ANALYZED));
			}
		}
	}
	
	private List<String> getRecallStringsIndexableValue(String searchString, String recallString){
		List<String> indexableValues = new ArrayList<String>();
		
		
		
		// Returns an empty list when either side is blank, so a field the search did not supply is
		// never indexed.
		if (searchString != null && searchString.trim().length() > 0 &&  recallString != null && recallString.trim().length() > 0) {
				indexableValues = getChunks(recallString);
		}
		
		
		return indexableValues;
	}
		
	
	
	/**
	 * Returns the value to index as a recall's model number; an empty result means no model field
	 * for that recall.
	 */
	private String getRecallModelNumberIndexableValue(String searchModelNumber, String recallModelNumber, boolean hasBrandAppliance) {
	
		String indexableValue = "";
	
		//Determine if this is a searchable field
		boolean searchable = (searchModelNumber != null && searchModelNumber.trim().length() > 0 ? true : false);
		boolean recallModelExists = (recallModelNumber != null && recallModelNumber.trim().length() > 0 ? true : false);

		//If this is a searchable field and there is a modelnumber in the recall,
		//	filter it against the search modelnumber
		if (searchable) {
			if (recallModelExists) {
				//Filter the string
				indexableValue = RecallUtility.filterString(recallModelNumber.toUpperCase(), "[\\W&&[^\\*]]", false);

				//Perform wildcard match using RecallUtility
				indexableValue = RecallUtility.wildCardFilter(indexableValue, searchModelNumber, '*');
				
				//Trim it down if it's longer than the search string
				if (indexableValue.length() > searchModelNumber.length()) {
					// Cut to the search length so a shortened search number is compared with an
					// equally long prefix. For example, a filtered "DU1030XT" against search
					// "DU103" becomes "DU103".
					indexableValue = indexableValue.substring(0, searchModelNumber.length());
				}


			// 	If this is a searchable field and there is no modelnumber, but there is a brand and appliance in common:
			} else {
				
				/*
				 * If there are no products or brands in common
				 * 	return the empty string, signaling to the search engine that it shouldn't
				 * 	be indexed
				 */
				if (hasBrandAppliance) {
					// A recall without a model number but with brand and product text is indexed
					// under the search number itself. Its model query then matches exactly, and
					// brand and product decide.
					indexableValue = RecallUtility.filterString(searchModelNumber.toUpperCase(), "[\\W&&[^\\*]]", false);
				}
			}
		}
		
		return indexableValue;
	}


	/**
	 * Splits on spaces and commas. When the value is only delimiters, split returns no pieces and
	 * the whole value is kept as one chunk. The duplicate check compares the raw trimmed piece, so
	 * variants added by formatChunk can repeat.
	 */
	private List<String> getChunks(String value) {
		List<String> chunks = new ArrayList<String>();
		
		//Splits the string into chunks delimited by spaces and commas
		String[] arr = value.split("[ ,]");
		
		//If there aren't any chunks, just add the origin value
		if (arr.length == 0) {
			chunks.add(value);
		} else {
			//Take care of both with and without whitespace formatting
			
			for (String chunk : arr) {
				//If its not a blank chunk and not already added
				if (chunk.trim().length() != 0 && !chunks.contains(chunk.trim())) {
					chunks.addAll(formatChunk(chunk.trim()));
				}
			}
		}
		
		return chunks;
	}
	
	/**
	 * Returns variants of one chunk. "G.E." gives "GE", "G" and "E"; "SIDE-BY-SIDE" gives
	 * "SIDEBYSIDE", "SIDE", "BY", "SIDE"; a plain word like "DISHWASHER" comes back as itself; "/"
	 * gives nothing.
	 */
	private List<String> formatChunk(String chunk) {
		List<String> chunks = new ArrayList<String>();
		String noSpaceChunk = chunk.replaceAll("\\W", "").trim();
		String spaceChunk = chunk.replaceAll("\\W", " ").trim();
		
		//If the chunk after non-word character removal doesn't have a length of 0 (like '/')
		//	and it's not equal to the original chunk, add it
		if (noSpaceChunk.length() > 0 && !noSpaceChunk.equals(chunk)) {
			chunks.add(noSpaceChunk);
		}
		
		if (spaceChunk.length() > 0 &&  !spaceChunk.equals(chunk) && !chunks.contains(spaceChunk)) {
			String[] arr = spaceChunk.trim().split(" ");
			for (String string : arr) {
				chunks.add(string);
			}
		}
		
		if (chunks.size() == 0 && noSpaceChunk.length() != 0) {
			chunks.add(chunk);
		}
		
		
		return chunks;
	}
	
	private List<Recall> copyRecalls(List<Recall> toCopy) {
		List<Recall> copy = new ArrayList<Recall>();
		for (Recall recall : toCopy) {
			Recall newRecall = new Recall(recall);
			// The id is set explicitly because results are later looked up by id.
			newRecall.setId(recall.getId());
			copy.add(newRecall);
		}
		return copy;
	}
	
	/**
	 * Creates copies of recalls for the identification match codes so that they don't get mixed up
	 * @param results
	 * @return
	 */
	protected List<IdentifiedRecall> getReportedRecallsFromSearchResults(List<SearchResult> results ){
		List<IdentifiedRecall> recalls = new ArrayList<IdentifiedRecall>();
		for (SearchResult result : results) {
			// Skips a wildcarded recall found only below wildcardBottomSimilarity (default 0.7).
			// Found at 0.745 it is reported, at 0.696 it is not. The reported score is that model
			// threshold.
			if (result.getRecall().getModelNumber() != null && result.getRecall().getModelNumber().contains("*") && Float.compare(result.getMinSimMap().get(MODEL_NUMBER), this.wildcardBottomSimilarity) < 0) continue;
			IdentifiedRecall reportedRecall = new IdentifiedRecall(result.getRecall(), result.getMinSimMap().get(MODEL_NUMBER));
			reportedRecall.setId(result.getRecall().getId());
			recalls.add(reportedRecall);
		}
		
		return recalls;
	}
	
	
	private Map<String, String> nameValuePairsToMap(List<NameStringPair> pairs){
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (NameStringPair pair: pairs) {
			// A repeated name keeps its last value; insertion order is kept.
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	
	
	/**
	 * Merges results list one into list two. Both results lists are sorted in descending order in terms of modelnumber similarity
	 * @param results1
	 * @param results2
	 * @return The sorted list
	 */
	private List<SearchResult> mergeResultLists(List<SearchResult> results1, List<SearchResult> results2) {
		
		//These better not be null!
		
		List<SearchResult> mergedResults = results2;
		
		// Both lists are in descending model threshold order, and results2 is modified in place
		// and returned. Each results1 entry, taken last to first, goes in front of the first entry
		// it equals or beats. Since SearchResult equality compares only the recall, a recall
		// already in results2 is moved up and keeps its results1 snapshot with the higher
		// threshold. A results1 entry ranking below everything in results2 finds no slot and is
		// not added.
		if (results1.size() == 0) {
			return results2; // it's already sorted
		} else if (results2.size() == 0) {
			return results1; // it's already sorted
		}
		
		for (SearchResult result : results1){
			if (log.isDebugEnabled()) log.debug("Result1 " + result.getRecall().getModelNumber() + "-" + result.getMinSimMap().get(MODEL_NUMBER));
		}
		
		for (SearchResult result : results2){
			if (log.isDebugEnabled()) log.debug("Result2 " + result.getRecall().getModelNumber() + "-" + result.getMinSimMap().get(MODEL_NUMBER));
		}
		
		//search result after lowering min sim should always be lower than search result with higher min sim
		for (int j = results1.size() - 1; j >= 0; j--) {
			SearchResult result = results1.get(j);
			for (int i = 0; i < mergedResults.size(); i++) {
				
				SearchResult mergedResult = mergedResults.get(i);
				
				//Not already in mergedResults and larger than mergedResult
				if (!mergedResults.contains(result) && result.getMinSimMap().get(MODEL_NUMBER) >= mergedResult.getMinSimMap().get(MODEL_NUMBER)) {
					mergedResults.add(i, result);
					break;
				} else if ( mergedResults.contains(result) && result.getMinSimMap().get(MODEL_NUMBER) >= mergedResult.getMinSimMap().get(MODEL_NUMBER)) {
					mergedResults.remove(result);
					mergedResults.add(i,result);
					break;
				}
			}
		}
		
		return mergedResults;
	}


	protected List<Recall> getRecallsFromSearchResults(List<SearchResult> results ){
		List<Recall> recalls = new ArrayList<Recall>();
		for (SearchResult result : results) {
			recalls.add(result.getRecall());
		}
		
		return recalls;
	}
	
	/**
	 * Drops the last character: "DU1030XTXSO" becomes "DU1030XTXS", and so on down to "DU".
	 * Returns false once the trimmed length is 2 or less, or when the field is absent.
	 */
	private boolean reduceLengthOfField(Map<String, String> fields, String fieldToModify){
		//Constant needed so that a minimum meaningful number of characters are included
		
		
		String value = fields.get(fieldToModify);
		//If its length is greater than the minimum
		if (value != null &&  value.trim().length() > this.MINIMUM_CHUNK_LENGTH ) {
			//Set it to be chars up to 1 less than the current length
			fields.put(fieldToModify, value.substring(0, value.length() - 1));
			return true;
		}
		
		//Return false if it can't be reduced
		return false;
	}
	
	/**
	 * Sample run against recalls from PersistenceInterface; the results are not used.
	 */
	public static void main(String[] args) throws IOException {
		
		PersistenceInterface pi = new PersistenceInterface();
		List<Recall> recalls = pi.getRecalls();
		
		FuzzySearch fs = new FuzzySearch();
		List<NameStringPair> fields = new ArrayList<NameStringPair>();
		
		log.info("Begin Search");
		
		fields.add(new NameStringPair(NAME_OF_PRODUCT, "Dishwasher"));
		fields.add(new NameStringPair(BRAND, "Frigidaire"));
		fields.add(new NameStringPair(MODEL_NUMBER, "du1030xtxso"));
		for (IdentifiedRecall recall : fs.fuzzySearch(fields, recalls, FuzzySearch.minimumResults)) {
		}
		log.info("End Search");
		
	}
}
