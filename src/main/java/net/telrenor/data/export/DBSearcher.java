package net.telrenor.data.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rws.common.util.SearchCriteria;

/**
 * Runs several criteria searches in one go, in a session of its own.
 */
public class DBSearcher {

	/**
	 * For each class, the results of each of its constraint lists, in the same order: the list
	 * at index i holds what searchClassByCriteria gives for the i-th constraint list.
	 */
	@SuppressWarnings("rawtypes")
	public Map<Class, List> searchClassByMultipleCriteria(Map<Class, List<List<SearchCriteria>>> classConstraints) {
		Map<Class, List> results = new HashMap<Class, List>();
		PersistenceInterface pi = new PersistenceInterface();
		try {
			for (Map.Entry<Class, List<List<SearchCriteria>>> entry : classConstraints.entrySet()) {
				List<List> classResults = new ArrayList<List>();
				for (List<SearchCriteria> constraints : entry.getValue()) {
					classResults.add(pi.searchClassByCriteria(entry.getKey(), constraints));
				}
				results.put(entry.getKey(), classResults);
			}
		} finally {
			pi.close();
		}
		return results;
	}
}
