/*
 * Provides the search page for company leads on GenericSearchForm. Result rows link to
 * EditCompanyLead and DeleteCompanyLead by id. The call-back date range starts prefilled from a
 * fixed start date to today. An assignedTo value in "Last, First" form becomes an alias join plus
 * first- and last-name equality criteria. Results are ordered by call-back date when either date
 * bound is present, and by id otherwise.
 */
package net.telrenor.servlets.employees.companyleads;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.company.CompanyLead;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericSearchForm;
import net.rws.common.util.SearchCriteria;

public class SearchCompanyLead extends GenericSearchForm {

  /** Serial Version UID. */
  private static final long serialVersionUID = -606362840987855405L;

  /** Form Action. */
  public static final String FORM_ACTION = "/isg/employees/companyleads/SearchCompanyLeads";
  
  /** Header. */
  public static final String HEADER = "Search Company Leads";

  @Override
  protected PersistenceInterface getPersistenceInterface() {
    return new PersistenceInterface("recalls");
  }

  @Override
  protected Element getEnumerationInput(String name, Class clazz) {
    return null;
  }

  @Override
  protected String getHeader() {
    return HEADER;
  }

  @Override
  protected String getFormAction() {
    return FORM_ACTION;
  }

  @Override
  protected String getViewAction() {
    return "/isg/employees/companyleads/EditCompanyLead?id=";
  }

  @Override
  protected String getDeleteAction() {
    return "/isg/employees/companyleads/DeleteCompanyLead?id=";
  }

  @Override
  protected Class getDesignatedClass() {
    return CompanyLead.class;
  }

  @Override
  protected Class getSearchClass() {
    return null;
  }
  
  @Override 
  protected Map<String, Object> getInitialValues(HttpServletRequest request) {
    // The end bound is today's date as formatted by FormatUtility, so the default range always
    // reaches the current day.
    Map<String, Object> values = new HashMap<String, Object>();
    
    values.put("callBackDateBegin", "1/1/2014");
    values.put("callBackDateEnd", FormatUtility.getDateString(new Date()));
    
    return values;
  }
  
  @Override
  protected List<SearchCriteria> getCustomClassSearchConstraints(String value, Field field) {
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    SearchCriteria constraint = null;
    
    // Only assignedTo gets custom criteria, and any other field returns an empty list. The value
    // is split like the add form's: "Smith, Jane" gives firstName Jane and lastName Smith. The
    // ALIAS criterion is added before the two equality criteria that use the "assignedTo." prefix.
    if ("assignedTo".equals(field.getName())) {
      String selectedUser = value;
      String[] userNames = selectedUser.split(",");
      String firstName = userNames[1].trim();
      String lastName = userNames[0].trim();
      constraint = new SearchCriteria("assignedTo", "assignedTo", SearchCriteria.searchTypes.ALIAS);
      constraints.add(constraint);
      
      constraint = new SearchCriteria("assignedTo.firstName", firstName, SearchCriteria.searchTypes.EQUALITY);
      constraints.add(constraint);
      
      constraint = new SearchCriteria("assignedTo.lastName", lastName, SearchCriteria.searchTypes.EQUALITY);
      constraints.add(constraint);
    }
    
    return constraints;
  }
  
  @Override
  protected List<SearchCriteria> getOrderByConstraints(Map<String, Object> values) {
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    // Either call-back bound alone is enough to switch the ordering to callBackDate ascending.
    boolean searchByCallBack = values.containsKey("callBackDateBegin") || values.containsKey("callBackDateEnd");
    
    if (searchByCallBack) {
      constraints.add(new SearchCriteria("callBackDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
    }
    else {
      constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
    }
    
    return constraints;
  }
}
