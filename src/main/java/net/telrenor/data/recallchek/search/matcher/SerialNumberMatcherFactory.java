/*
 * Creates the serial number matcher named by a recall's custom class name, using reflection.
 */
package net.telrenor.data.recallchek.search.matcher;

import net.telrenor.data.recallchek.Recall;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class SerialNumberMatcherFactory {
	private static Logger log = Logger.getLogger(SerialNumberMatcherFactory.class);
	
	private Recall recall;
	
	public SerialNumberMatcherFactory(Recall recall) {
		setRecall(recall);
	}
	
	/**
	 * Builds a new instance on every call through the class's accessible no-argument constructor.
	 * The class must implement SerialNumberMatcher for the cast to succeed. Returns null when the
	 * recall names no valid class, or when loading or instantiation fails, after logging the
	 * error.
	 */
	public SerialNumberMatcher getMatcher() {
		SerialNumberMatcher matcher = null;
		if (ValidationUtility.isValidString(getRecall().getCustomSerialNumberMatcher())) {
			try {
				matcher = (SerialNumberMatcher) Class.forName(getRecall().getCustomSerialNumberMatcher()).newInstance();
			} catch (InstantiationException | IllegalAccessException
					| ClassNotFoundException e) {
				log.error(e, e);
			}
		}
		
		return matcher;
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
}
