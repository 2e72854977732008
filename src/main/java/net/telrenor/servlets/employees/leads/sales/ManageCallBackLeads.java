/*
 * Narrows the lead listing inherited from ManageLeads to leads that are due for a call back. These
 * are leads assigned to the given user that have a disposition outside the closed-out set and a
 * call-back date up to the end of today.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.users.User;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

public class ManageCallBackLeads extends ManageLeads {

	private static final long serialVersionUID = -4129914436370471345L;
	public static final String FORM_ACTION = "/isg/employees/leads/sales/ManageCallBackLeads";
	private static final String HEADER = "Manage Call Backs";

	@Override
	protected List<Object[]> getCallableLeads(PersistenceInterface pi, User assignedTo, int firstResult, long leadsProgram) {

		List<Object[]> leads = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// The two aliases join property and its newLeadsProgram so that the "newLeadsProgram.id"
		// filter below can refer to them.
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));		
		constraints.add(new SearchCriteria("assignedTo", assignedTo, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("disposition", "", SearchCriteria.searchTypes.NOT_NULL));		
		constraints.add(new SearchCriteria("disposition", LeadUtility.getClosedOutDispositions(), SearchCriteria.searchTypes.NOT_IN));
		// The range runs from a fixed early start date through the end of the current day, so
		// overdue call backs stay in the list along with today's.
		constraints.add(new SearchCriteria("callBackDate", FormatUtility.getDateFromField("1/1/2009"), FormatUtility.adjustDateEndOfDay(new Date()), SearchCriteria.searchTypes.DATE));		
		// A leadsProgram of 0 means no program filter.
		if(leadsProgram != 0L) {
			constraints.add(new SearchCriteria("newLeadsProgram.id", leadsProgram, SearchCriteria.searchTypes.EQUALITY));	
		}
		constraints.add(new SearchCriteria("callBackDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("disposition", "ASC", SearchCriteria.searchTypes.ORDER_BY));

		// The parent's projection constraints make each result row an Object[] rather than a Lead.
		constraints.addAll(getProjectionConstraints());
		leads = (List<Object[]>) pi.searchClassByCriteria(Lead.class, constraints);
		return leads;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	@Override
	protected List<Object[]> orderLeadsByTimeZone(String[] timezoneOrder,
			List<Object[]> leads) {
		// do nothing, the list is already sorted by callBackDate and disposition
		return leads;
	}

}
