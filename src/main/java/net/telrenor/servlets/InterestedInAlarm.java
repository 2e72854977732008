/*
 * Backs a lead form for home alarm offers: the base add-form flow takes its object class, header,
 * description and Submit label from the overrides here. Saving is overridden to do nothing, so
 * this class writes no lead through the persistence interface; performAction instead emails the
 * filled ClickThrough as an alarm lead notice. On success a thank-you message goes into the
 * MESSAGE request attribute. On failure an entry is added to the errors map under ERROR.
 */
package net.telrenor.servlets;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.alarmleads.ClickThrough;
import net.telrenor.util.EmailUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericAddForm;

/**
 * Purpose: To take people who want to be
 * contacted about alarm systems 
 */ 
public class InterestedInAlarm extends GenericAddForm {
	private static final long serialVersionUID = -3319259520079826457L;

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		// A new persistence interface is built on each call, though the empty saveObject never
		// uses it to store anything.
		return new net.telrenor.data.export.PersistenceInterface();
	}

	/**
	 * 
	 * @see net.rws.common.servlets.GenericAddForm#getDesignatedClass()
	 */
	@Override
	protected Class getDesignatedClass() {
		// The base form fills an object of this class, which is why performAction can cast the
		// filled object to ClickThrough.
		return ClickThrough.class;
	}

	/**
	 * 
	 * @see net.rws.common.servlets.GenericAddForm#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "If you would like to be contacted about our exclusive offers on "
				+ "home security systems, please fill out the form below.  A "
				+ "sales representitive will be in contact with you within 24 hours.";
	}

	/**
	 * 
	 * @see net.rws.common.servlets.GenericAddForm#getHeader()
	 */
	@Override
	protected String getHeader() {
		return "Interested in a great deal on an Alarm System?";
	}

	/**
	 * The submit button should not say Save
	 * 
	 * @see net.rws.common.servlets.GenericAddForm#getSubmitLabel()
	 */
	@Override
	protected String getSubmitLabel() {
		return "Submit";
	}

	/**
	 * Does nothing.  The form is not saved
	 * @see net.rws.common.servlets.GenericAddForm#saveObject(net.rws.common.data.DBObject, net.rws.common.data.PersistenceInterface, java.util.Map, java.util.Map, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected void saveObject(DBObject filledObject, PersistenceInterface pi,
			Map<String, String> errors, Map<String, Object> values,
			HttpServletRequest request) {
	}

	/**
	 * Sends the alarm lead email prospect
	 * @see net.rws.common.servlets.GenericAddForm#performAction(net.rws.common.data.PersistenceInterface, net.rws.common.data.DBObject, net.rws.common.data.DBObject, java.util.Map, java.util.Map, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected void performAction(PersistenceInterface pi,
			DBObject filledObject, DBObject existingObject,
			Map<String, String> errors, Map<String, Object> values,
			HttpServletRequest request) {
		// The cast assumes the filled object is a ClickThrough, matching getDesignatedClass; the
		// boolean result from the email call alone picks the branch.
		if (EmailUtility.sendClickThroughAlarmLeadNotice((ClickThrough) filledObject)){
			request.setAttribute(ISGServletConstants.MESSAGE, "Thank you for your interest in our exclusive alarm offers.  " +
				"A sales representative will be contacting you in the next 24 hours.");
			values = new HashMap<String, Object>();
		} else {
			// Only the errors map changes in this branch; no message attribute is set, so the
			// thank-you text appears only after a successful send.
			errors.put(ISGServletConstants.ERROR, "An unexpected error occurred processingn your lead.");
		}
	}
}
