/*
 * Deletes a stored LeadCallEvent through the generic delete servlet, which uses these hooks for
 * the class to remove and a PersistenceInterface built with "recalls".
 */
package net.telrenor.servlets.employees.leads.sales;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

public class DeleteLeadCallEvent extends GenericDeleteObject {

	public static String FORM_ACTION = "/isg/employees/leads/sales/DeleteLeadCallEvent";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return null;
	}

	protected Class getDesignatedClass() {
		return LeadCallEvent.class;
	}
}
