/*
 * Pairs a recall with a snapshot of the similarity thresholds in force when it was found.
 * FuzzySearch orders merged results and drops weak wildcard matches by the model number entry of
 * that snapshot.
 */
package net.telrenor.data.recallchek.fuzzysearch;

import java.util.HashMap;
import java.util.Map;

import net.telrenor.data.recallchek.Recall;

public class SearchResult {
	private Recall recall;
	private Map<String, Float> minSimMap;
	
	/**
	 * The map is copied because FuzzySearch keeps lowering its own model number threshold, and
	 * earlier results must keep the value they were found at.
	 */
	public SearchResult(Recall recall, Map<String, Float> minSimMap){
		this.recall = recall;
		//Copy min sim map 
		this.minSimMap = new HashMap<String, Float>(minSimMap);
	}
	/**
	 * @return the recall
	 */
	public Recall getRecall() {
		return recall;
	}
	/**
	 * @param recall the recall to set
	 */
	public void setRecall(Recall recall) {
		this.recall = recall;
	}
	/**
	 * @return the minSimMap
	 */
	public Map<String, Float> getMinSimMap() {
		return minSimMap;
	}
	/**
	 * @param minSimMap the minSimMap to set
	 */
	public void setMinSimMap(Map<String, Float> minSimMap) {
		this.minSimMap = minSimMap;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((minSimMap == null) ? 0 : minSimMap.hashCode());
		result = prime * result + ((recall == null) ? 0 : recall.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SearchResult other = (SearchResult) obj;
		if (recall == null) {
			if (other.recall != null)
				return false;
		} else if (!recall.equals(other.recall))
			return false;
		return true;
	}
}
