/*
 * Runs one FuzzySearch on a worker thread and keeps its result for later polling. run builds the
 * search from either the default thresholds or the three values held in bottomSimiliarities, asks
 * for at least 10 results, and stores the returned list in matches before it clears isRunning. A
 * caller polls isRunning until it is false and then reads getMatches; the list is null while the
 * search runs and stays null if the search threw an IOException.
 */
package net.telrenor.data.recallchek.fuzzysearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.NameStringPair;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;

import org.apache.log4j.Logger;

public class FuzzySearchThread implements Runnable{

	private static Logger log = Logger.getLogger(FuzzySearchThread.class);
	private List<NameStringPair> fields;
	private List<Recall> availableRecalls;
	private List<IdentifiedRecall> matches = null;
	volatile boolean isRunning = true;
	private List<Float> bottomSimiliarities;
	
	public FuzzySearchThread(List<NameStringPair> fields,
			List<Recall> availableRecalls) {
		super();
		this.fields = fields;
		this.availableRecalls = availableRecalls;
	}
	
	/**
	 * Constructs a fuzzy search thread with specified bottomsimilarity thresholds
	 * @param fields
	 * @param availableRecalls
	 * @param bottomSimilarity
	 * @param modelOnlySimilarity
	 * @param wildcardBottomSimilarity
	 */
	public FuzzySearchThread(List<NameStringPair> fields,
			List<Recall> availableRecalls, float bottomSimilarity, float modelOnlySimilarity, float wildcardBottomSimilarity ) {
		this(fields, availableRecalls);
		// The values are appended in the order run reads them back: index 0 bottom, 1 model-only,
		// 2 wildcard.
		this.getBottomSimiliarities().add(Float.valueOf(bottomSimilarity));
		this.getBottomSimiliarities().add(Float.valueOf(modelOnlySimilarity));
		this.getBottomSimiliarities().add(Float.valueOf(wildcardBottomSimilarity));
		
	}

	@Override
	public void run() {
		
		FuzzySearch fuzzySearch = null;
		
		// An empty list means the two-argument constructor was used, so the FuzzySearch defaults
		// apply.
		if (getBottomSimiliarities().size() == 0) {
			fuzzySearch = new FuzzySearch();
		} else {
			fuzzySearch = new FuzzySearch(getBottomSimiliarities().get(0).floatValue(), getBottomSimiliarities().get(1).floatValue(), getBottomSimiliarities().get(2).floatValue());
		}
		
		List<IdentifiedRecall> matches = null;
		try {
			// The 10 is the result count at which FuzzySearch stops relaxing the model number
			// threshold.
			matches =  fuzzySearch.fuzzySearch(this.fields,  this.availableRecalls, 10);
		}
		catch (IOException e) {
			log.error(e);
			return;
		}
		finally {
			// Set in finally so that matches is written before isRunning is cleared, even on the
			// IOException path.
			this.matches = matches;
			isRunning = false;
		}
	}
	
	/**
	 * Returns the recalls assigned by the search. Can be either a null value if the searh hasn't completed
	 * or correct 
	 * @return
	 */
	public List<IdentifiedRecall> getMatches() {
		return matches;
	}

	/**
	 * Returns true if search is running
	 * @return
	 */
	public boolean isRunning() {
		return isRunning;
	}

	public List<Float> getBottomSimiliarities() {
		// Created on first use, so the constructor at 768 can append to it.
		if (this.bottomSimiliarities == null) bottomSimiliarities = new ArrayList<Float>();
		return bottomSimiliarities;
	}

	public void setBottomSimiliarities(List<Float> bottomSimiliarities) {
		this.bottomSimiliarities = bottomSimiliarities;
	}
	
	
}
