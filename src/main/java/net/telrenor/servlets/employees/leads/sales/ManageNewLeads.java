/*
 * Lists the new leads assigned to the current user that have no disposition yet or are marked
 * Client_Request, optionally limited to one campaign, and feeds them into the shared ManageLeads
 * paging and table.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.users.User;
import net.rws.common.util.SearchCriteria;

public class ManageNewLeads extends ManageLeads{

  private static final long serialVersionUID = -8445821341246614850L;

  public static final String FORM_ACTION = "/isg/employees/leads/sales/ManageNewLeads";

  private static final String HEADER = "Manage New Leads";

  private static final int DAYS_FROM_INSPECTION = 14;

  @SuppressWarnings("unchecked")
  @Override
  protected List<Object[]> getCallableLeads(PersistenceInterface pi,
                                            User assignedTo,
                                            int firstResult,
                                            long leadsProgram) {

    List<Object[]> leads = null;
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

    @SuppressWarnings("unused")
    int newLeadsCalled = 0;

    // The property alias has to come before the property.newLeadsProgram alias that builds on it,
    // and that second alias is what the newLeadsProgram.id filter below refers to.
    constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
    constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram",
                                       SearchCriteria.searchTypes.ALIAS));
    constraints.add(new SearchCriteria("assignedTo", assignedTo,
                                       SearchCriteria.searchTypes.EQUALITY));
    // A lead qualifies if its disposition is null or equals Client_Request.
    constraints.add(new SearchCriteria("or",
                                       new SearchCriteria("disposition", "",
                                                          SearchCriteria.searchTypes.NULL),
                                       new SearchCriteria("disposition",
                                                          LeadCallEvent.Disposition.Client_Request,
                                                          SearchCriteria.searchTypes.EQUALITY),
                                                          SearchCriteria.searchTypes.OR));

    // A value of 0 means all campaigns, so no campaign filter is added.
    if (leadsProgram != 0) {
      constraints.add(new SearchCriteria("newLeadsProgram.id", leadsProgram,
                                         SearchCriteria.searchTypes.EQUALITY));
    }

    // Leads are sorted by disposition first, then by earliest inspection date. ManageLeads later
    // regroups them by time zone, which keeps this order within each zone.
    constraints.add(new SearchCriteria("disposition", "ASC",
                                       SearchCriteria.searchTypes.ORDER_BY));
    constraints.add(new SearchCriteria("property.inspectionDate", "ASC",
                                       SearchCriteria.searchTypes.ORDER_BY));

    // The projections set the Object[] layout that the base class reads. The whole result is
    // returned, and doGet cuts out the page.
    constraints.addAll(getProjectionConstraints());

    leads = pi.searchClassByCriteria(Lead.class, constraints);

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


}
