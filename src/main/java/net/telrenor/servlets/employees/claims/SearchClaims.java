/*
 * Serves an employee page that searches claims by many optional filters, lists the matches fifty
 * at a time, and can export every match as a spreadsheet. A POST reads and validates the submitted
 * form and runs the search from the first row. When there are no errors, it stores the submitted
 * values in the session. A GET reruns those stored values at the row offset in the query string,
 * which is how the Previous and Next links page. Both handlers put three lookup lists and the
 * search results into one six-slot array, which getPossibleElements unpacks to build the form and
 * the results table. The search is a list of SearchCriteria built from the values map: join
 * aliases, filters, sort order, and projections whose order fixes the column indexes that the
 * table and export code read back.
 */
package net.telrenor.servlets.employees.claims;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.claims.ClaimV2;
import net.telrenor.reports.ReportsGenerator;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateRangePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.hibernate.Hibernate;

/**
 * Extends GenericForm by supplying the form elements through getPossibleElements and
 * getFormValues. It calls inherited helpers such as getValuesMap, validateInput,
 * setRequiredAttributes and getElement.
 */
public class SearchClaims extends GenericForm {
   
   private static final long serialVersionUID = 2425093688141794509L;

   /**
    * The form posts to this path. The paging links built in getResultsTable point at the same path
    * with a firstResult parameter, so they arrive at doGet.
    */
   private static final String FORM_ACTION = "/isg/employees/claims/SearchClaims";

   private static final String FORM_NAME = "SearchClaims";

   private static final String HEADING = "Search Claims";
   
   /**
    * Session key for the values map of the last search that passed validation. doPost writes it
    * and doGet reads it, so paging reuses the same criteria without the form being submitted
    * again.
    */
   private static final String CACHE = "SearchClaimsCache";
   
   /**
    * Field names of the two sort selects. getSearchConstraints reads them back from the values map
    * to build the ORDER_BY criterion.
    */
   private static final String SORT = "sort";
   
   private static final String SORT_ORDER = "sortOrder";
   
   /**
    * Shows the form and, if a search is cached in the session, that search's page starting at
    * firstResult. With nothing cached, slots 3 and 4 stay null, so the results table is empty and
    * shows neither rows nor a "No Results" line. No validation runs here, so the error map passed
    * on is always empty.
    */
   public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
      // getSession() creates a session if none exists, so even a first visit has a session to
      // check for cached values.
      HttpSession session = request.getSession();
      PersistenceInterface pi = null;
      @SuppressWarnings("unchecked")
      List<String> claimSystems = null;
      @SuppressWarnings("unchecked")
      List<Object[]> claimsApprovers = null;
      @SuppressWarnings("unchecked")
      List<Object[]> changedByUsers = null;
      Map<String,String> errors = new HashMap<String,String>();
      Map<String,Object> values = session.getAttribute(CACHE) != null ? (Map<String,Object>) session.getAttribute(CACHE) : null;
      
      // Integer.parseInt throws NumberFormatException if firstResult is not an integer. The
      // Previous and Next links set it to the current offset minus or plus fifty.
      int firstResult = request.getParameter("firstResult") != null ? Integer.parseInt(request.getParameter("firstResult")) : 0;
      
      // Slot layout shared with getPossibleElements: 0 claim system names, 1 approver rows, 2
      // changed-by user rows, 3 the page of result rows, 4 the total match count, 5 the starting
      // offset. The empty lists are placeholders until the try block fills the first three slots.
      Object[] inputConditions = new Object[] {
            new ArrayList<String>(),
            new ArrayList<Object>(),
            new ArrayList<Object[]>(),
            null,
            null,
            firstResult
      };

      try {
         // One persistence session serves the lookups and the search. The finally block closes it
         // even when a query throws, so every database read has to happen before that point.
         pi = new PersistenceInterface("recalls");
         
         claimsApprovers = getApprovers(pi);
         claimSystems = getClaimSystems(pi);
         changedByUsers = getChangedByUsers(pi);
         
         inputConditions[0] = claimSystems;
         inputConditions[1] = claimsApprovers;
         inputConditions[2] = changedByUsers;
         
         if ( values != null ) {
            // isExport is false here, so a GET always returns a page of at most fifty rows, never
            // the full export list.
            Object[] results = searchClaims(pi,values,firstResult, false);
            
            inputConditions[3] = results[0];
            inputConditions[4] = results[1];
         }               
      }
      finally {
         if ( pi != null ) {
            pi.close();
         }
      }
      
      setRequiredAttributes(request,inputConditions,FORM_ACTION,FORM_NAME,HEADING);
      setInputsAttribute(request,inputConditions);
      setValuesAttribute(request,values);
      request.setAttribute("error",errors);
      
      request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);
   }

   /**
    * Handles a submitted search or export. firstResult is fixed at 0, so every new search starts
    * on the first page no matter which page was being viewed.
    */
   public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
      HttpSession session = request.getSession();
      PersistenceInterface pi = null;
      @SuppressWarnings("unchecked")
      List<String> claimSystems = null;
      @SuppressWarnings("unchecked")
      List<Object[]> claimsApprovers = null;
      @SuppressWarnings("unchecked")
      List<Object[]> changedByUsers = null;
      int firstResult = 0;
      Object[] inputConditions = new Object[] {
            new ArrayList<String>(),
            new ArrayList<Object>(),
            new ArrayList<Object[]>(),
            null,
            null,
            firstResult
      };
      Map<String,String> errors = new HashMap<String,String>();
      // getValuesMap receives the errors map. The search below runs only while that map stays
      // empty.
      Map<String,Object> values = getValuesMap(request,errors);
      // The Export Results submit button is named exportResults. Its key in the values map is what
      // switches this request to the spreadsheet response.
      boolean isExport = values.containsKey("exportResults");
      
      try {
         pi = new PersistenceInterface("recalls");
         
         claimsApprovers = getApprovers(pi);
         claimSystems = getClaimSystems(pi);
         changedByUsers = getChangedByUsers(pi);
         
         inputConditions[0] = claimSystems;
         inputConditions[1] = claimsApprovers;
         inputConditions[2] = changedByUsers;
         
         // Runs after the three lookup lists are stored in inputConditions, because validation
         // receives that same array.
         validateInput(values,inputConditions);
         
         // The session cache is written only after a search with no errors. Paging by GET
         // therefore never reruns criteria that failed validation.
         if ( errors.size() == 0 ) {
            // For an export the search is unpaged and returns every match. The total is still
            // counted.
            Object[] results = searchClaims(pi,values,firstResult, isExport);
            
            inputConditions[3] = results[0];
            inputConditions[4] = results[1];
            
            session.setAttribute(CACHE,values);
         }
      }
      finally {
         if ( pi != null ) {
            pi.close();
         }
      }
      
      // With no errors, an export streams the whole result list as a spreadsheet instead of
      // forwarding to the form. With errors, the form is shown again even if export was pressed.
      if ( isExport && errors.size() == 0 ) {
         // inputConditions[3] holds the unpaged list set above. This runs after pi is closed,
         // which works because the rows are already loaded into memory.
         ByteArrayOutputStream baos = getExcel((List<Object[]>) inputConditions[3]);
         
         // The download is offered under the name results.xls.
         response.setContentType("application/excel");
         response.setHeader("Content-Disposition","filename=\"results.xls\"");
         // These three headers ask clients and proxies not to reuse a cached copy of the download.
         response.setHeader("Expires","0");
         response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0"); 
         response.setHeader("Pragma","public");
         // The whole workbook is built in memory first, so its exact size is known for the
         // Content-Length header.
         response.setContentLength(baos.size());
         baos.writeTo(response.getOutputStream());
         response.getOutputStream().flush();
      }
      else {
         setRequiredAttributes(request,inputConditions,FORM_ACTION,FORM_NAME,HEADING);
         setInputsAttribute(request,inputConditions);
         setValuesAttribute(request,values);
         request.setAttribute("error",errors);
      
         request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);
      }
   }

   protected Map<String,Object> getFormValues(Class clazz,Object object,HttpServletRequest request) {
      return null;
   }
   
   /**
    * Builds the form in display order from the six-slot inputConditions array filled by doGet or
    * doPost. Plain "<br/>" elements split the layout into groups. The two submit buttons share a
    * two-column table, and the results table comes last. Slots 4 and 5 are cast to Integer and
    * unboxed: slot 4 falls back to 0 when no search ran, but slot 5 must never be null.
    */
   @SuppressWarnings("unchecked")
   protected List<Element> getPossibleElements(Object inputConditions) {          
      Object[] conditionsArray = (Object[]) inputConditions;
      List<String> claimSystems = (List<String>)conditionsArray[0];
      List<Object[]> claimsApprovers = (List<Object[]>)conditionsArray[1];
      List<Object[]> changedByUsers = (List<Object[]>)conditionsArray[2];
      List<Object[]> results = conditionsArray[3] != null ? (List<Object[]>)conditionsArray[3] : null;
      int numResults = conditionsArray[4] != null ? (Integer) conditionsArray[4] : 0;
      int firstResult = (Integer) conditionsArray[5];
      
      List<Element> elements = new ArrayList<Element>();
      Script anyTime = new Script();
      Script jQuery = new Script();
      jQuery.getAttributes().put("src","/javascript/jQuery.js");
      anyTime.getAttributes().put("src","/javascript/anytimec.js?1");
      
      elements.add(jQuery);
      elements.add(anyTime);
      
      elements.add(getServiceForSelect());
      elements.add(new Text("claimNumber","Claim Number",false,Input.Validation.STRING,"*","*"));
      // Each date filter is a DateRangePicker named after its base field. getSearchConstraints
      // reads that name plus Begin and End, for example claimDateBegin and claimDateEnd.
      elements.add(new DateRangePicker("claimDate","Claim Date",false,new DatePicker("claimDate","Claim Date: ",false,"*","*")));
      // The current-status list ends with the two group pseudo-statuses. The existed-status list
      // has none, because it is matched against single values in field change records.
      elements.add(CreateClaim.getSelect("claimStatus","Current Claim Status: ",getClaimStatusOptions(true),false));
      elements.add(CreateClaim.getSelect("existedClaimStatus", "Existed Claim Status: ",getClaimStatusOptions(false), false));
      elements.add(CreateClaim.getSelect("receiptMethod","Receipt Method: ",AvailableFields.receiptMethods,false));
      elements.add(new DateRangePicker("createdOn","Created On: ",false,new DatePicker("createdOn","Created On: ",false,"*","*")));
      elements.add(new DateRangePicker("closedDate","Closed On: ",false,new DatePicker("closedDate","Closed On: ",false,"*","*")));
      elements.add(new DateRangePicker("closingDate","Closing Date: ",false,new DatePicker("closingDate","Closing Date: ",false,"*","*")));
      // changedByUsers rows are first name, last name and id, as selected by getChangedByUsers.
      // The chosen id is later parsed as a long.
      elements.add(CreateClaim.getUserSelect("changedBy","Changed By: ",changedByUsers));
      elements.add(new Element("<br/>"));      
      elements.add(new Text("companyId","Company Id",false,Input.Validation.INTEGER,"*","* Integers only"));
      elements.add(new Text("companyName","Company Name",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("companyPhone","Company Phone",false,Input.Validation.PHONE_AS_KEY,"*","*DDDDDDDDDD Format"));
      elements.add(new Element("<br/>"));
      elements.add(new Text("propertyId","Property Id",false,Input.Validation.INTEGER,"*","* Integers only"));
      elements.add(new Text("clientFirstName","First Name",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("clientLastName","Last Name",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("clientPhoneNumber","Phone Number",false,Input.Validation.PHONE,"*","* DDD-DDD-DDDD"));
      elements.add(new Text("clientEmail","Email",false,Input.Validation.EMAIL,"*","* XXX@XXX.XXX"));
      elements.add(new Element("<br/>"));      
      elements.add(new Text("address","Claim Address",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("city","Claim City",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("state","Claim State",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("zipcode","Claim Zip Code",false,Input.Validation.STRING));
      elements.add(new Element("<br/>"));     
      elements.add(new Text("mailingAddress","Mailing Address",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("mailingCity","Mailing City",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("mailingState","Mailing State",false,Input.Validation.STRING,"*","*"));
      elements.add(new Text("mailingZipCode","Mailing Zip Code",false,Input.Validation.ZIPCODE,"*","*DDDDD or ADA-DAD"));
      elements.add(new Element("<br/>"));  
      // Created with no options here; its three options are added after the list is complete.
      elements.add(new Select("homeWarranty","Home Warranty: ",false));
      elements.add(new Text("homeWarrantyCompany","Home Warranty Company: ",false,Input.Validation.STRING,"*","*"));      
      elements.add(getClaimSystemSelect(claimSystems));
      elements.add(getClaimSystemGroupSelect());
      elements.add(new Text("diagnosis","Diagnosis: ",false,Input.Validation.STRING,"*","*"));
      elements.add(new Element("<br/>"));
      elements.add(new Text("amountRequested","Amount Requested: ",false,Input.Validation.FLOAT));
      elements.add(new Text("amountApproved","Amount Approved: ",false,Input.Validation.FLOAT));
      elements.add(new DateRangePicker("approvedDate","Determination Date: ",false,new DatePicker("approvedDate","Determination Date: ",false,"*","*")));
      elements.add(new DateRangePicker("processedDate","Processed Date: ",false,new DatePicker("processedDate","Processed Date: ",false,"*","*")));
      // claimsApprovers rows come from getApprovers in the same first name, last name, id layout
      // as the changed-by rows.
      elements.add(CreateClaim.getUserSelect("approvedBy","Approved By: ",claimsApprovers));
      elements.add(new Text("checkNumber","Check #: ",false,Input.Validation.INTEGER));
      elements.add(new DateRangePicker("checkDate","Check Date: ",false,new DatePicker("checkDate","Check Date: ",false,"*","*")));
      elements.add(new DateRangePicker("checkSent","Check Sent: ",false,new DatePicker("checkSent","Check Sent: ",false,"*","*")));
      elements.add(new Element("<br/>"));
      elements.add(getSortSelect());
      Table submitTable = new Table(new ArrayList<Element>(),2);
      submitTable.getElements().add(new Submit("Search Claims","Search Claims"));
      // Named exportResults; doPost checks for that key to choose the spreadsheet response.
      submitTable.getElements().add(new Submit("exportResults","Export Results",false));
      elements.add(submitTable);
      // results is null when no search ran, which produces an empty table.
      elements.add(getResultsTable(results,numResults,firstResult));
      
      ((Select)(getElement("homeWarranty",elements))).getPossibleValues().put("","");
      ((Select)(getElement("homeWarranty",elements))).getPossibleValues().put("YES","YES");
      ((Select)(getElement("homeWarranty",elements))).getPossibleValues().put("NO","NO");
      
      return elements;
   }
   
   /**
    * Starts with a blank option, then adds each name from AvailableFields.claimSystemGroupOptions,
    * each submitted as itself. getSearchConstraints matches the choice against
    * claimSystem.systemGroup.
    */
   private Select getClaimSystemGroupSelect() {
      Select select = new Select("systemGroup","Claim System Group: ",false);
      select.getPossibleValues().put("","");
      
      for ( String systemGroup : AvailableFields.claimSystemGroupOptions ) {
         select.getPossibleValues().put(systemGroup,systemGroup);
      }
      
      return select;
   }
   
   /**
    * Options are the distinct names read by getClaimSystems, after a blank first entry. Each name
    * is both label and value and is matched against claimSystem.systemGroup's sibling path
    * claimSystem.system.
    */
   private Select getClaimSystemSelect(List<String> claimSystems) {
      Select select = new Select("claimSystem","Claim System: ",false);
      select.getPossibleValues().put("","");
      
      for ( String claimSystem : claimSystems ) {
         select.getPossibleValues().put(claimSystem,claimSystem);
      }
      
      return select;
   }
   
   /**
    * Groups the sort field and sort direction selects under one label. Each field option maps a
    * label to a property path that resolves under the aliases set in getSearchConstraints, such as
    * property.street through the property alias. A new option needs such a path, because the value
    * goes straight into the ORDER_BY criterion.
    */
   private MultiElement getSortSelect() {
      MultiElement multiElement = new MultiElement(new ArrayList<Element>(),"Sort");
      Select sortField = new Select(SORT,"",true);
      Select sortOrder = new Select(SORT_ORDER,"",true);
      
      sortField.getPossibleValues().put("Date Created","createdDate");
      sortField.getPossibleValues().put("Claim Date","claimDate");
      sortField.getPossibleValues().put("Claim Address","property.street");
      sortField.getPossibleValues().put("Claim City","property.city");
      sortField.getPossibleValues().put("Claim State","property.state");
      sortField.getPossibleValues().put("Company Name","company.companyName");
      
      sortOrder.getPossibleValues().put("ASC","ASC");
      sortOrder.getPossibleValues().put("DESC","DESC");
      
      multiElement.getElements().add(sortField);
      multiElement.getElements().add(sortOrder);
      
      return multiElement;
   }
   
   /**
    * Renders one page as an eight-column table: a summary line, a header row, one row per result,
    * then the paging links. Row arrays follow the projection order from getProjectionConstraints:
    * 0 claim id, 1 number, 2 company id, 3 company name, 4 property id, 5 street, 6 status, 7
    * system, 8 service id, 9 created date.
    */
   private Table getResultsTable(List<Object[]> results,int numResults,int firstResult) {
      List<Element> elements = new ArrayList<Element>();
      Table table = new Table(elements,8);
      
      if ( results != null && results.size() > 0 ) {
         Element resultSummary = new Element("",Element.Alignment.left);
         
         // With fifty or fewer matches there is only one page. Otherwise the range comes from the
         // offset and the row count. For example, firstResult 50 with 50 rows of 120 reads
         // "Displaying 51 - 100 of 120", and firstResult 100 with 20 rows reads "Displaying 101 -
         // 120 of 120".
         if ( numResults <= 50 ) {
            resultSummary.setLabel("Displaying 1 - " + numResults + " of " + numResults);
         }
         else {
            resultSummary.setLabel("Displaying " + (firstResult + 1) + " - " + (firstResult + results.size()) + " of " + numResults);
         }
         
         resultSummary.setColspan(8);
         
         elements.add(resultSummary);
         
         // This blank header sits above the View link column. The header has eight cells, matching
         // the eight cells added for each row.
         elements.add(new Element(""));
         elements.add(new Element("Claim #"));
         elements.add(new Element("Status"));
         elements.add(new Element("Created"));
         elements.add(new Element("System"));
         elements.add(new Element("Service"));
         elements.add(new Element("Claim Address"));
         elements.add(new Element("Inspection Company"));
         
         for ( Object[] result : results ) {
            long claimId = (Long) result[0];
            // Text read from the database goes through escapeHtml before it is placed into the
            // HTML. The ids are numeric and the date string comes from FormatUtility.
            String claimNumber = escapeHtml((String) result[1]);
            long companyId = (Long) result[2];
            String companyName = escapeHtml((String) result[3]);
            long propertyId = (Long) result[4];
            String street = escapeHtml((String) result[5]);
            String claimStatus = escapeHtml((String) result[6]);
            String system = escapeHtml((String) result[7]);
            String serviceId = (String) result[8];
            // Looks up the product by its service id so the table shows the service name rather
            // than the raw id.
            String serviceName = escapeHtml(Product.getProductFromServiceId(serviceId).getServiceName());
            String createdDate = FormatUtility.getDateString((Date) result[9]);
            String viewClaim = "<a href=\"/isg/employees/claims/EditClaim?claimId=" + claimId + "\">View</a>";
            String viewCompany = "<a href=\"/isg/employees/ManageCompany?companyId=" + companyId + "\">" + companyName + "</a>";
            String viewProperty = "<a href=\"/isg/employees/EditProperty?propertyId=" + propertyId + "\">" + street + "</a>";
            
            // Legal Case claims are shown in red. The status is wrapped last because each earlier
            // line compares against the plain status text; wrapping it first would make every
            // later comparison fail.
            claimNumber = "Legal Case".equals(claimStatus) ? "<font color=\"red\">" + claimNumber + "</font>" : claimNumber;
            system = "Legal Case".equals(claimStatus) ? "<font color=\"red\">" + system + "</font>" : system;
            serviceName = "Legal Case".equals(claimStatus) ? "<font color=\"red\">" + serviceName + "</font>" : serviceName;
            createdDate = "Legal Case".equals(claimStatus) ? "<font color=\"red\">" + createdDate + "</font>" : createdDate;
            claimStatus = "Legal Case".equals(claimStatus) ? "<font color=\"red\">" + claimStatus + "</font>" : claimStatus;
            
            // These eight cells must stay in the same order as the header cells above.
            elements.add(new Element(viewClaim));
            elements.add(new Element(claimNumber));
            elements.add(new Element(claimStatus));
            elements.add(new Element(createdDate));
            elements.add(new Element(system));
            elements.add(new Element(serviceName));
            elements.add(new Element(viewProperty));
            elements.add(new Element(viewCompany));
         }
         
         String previous = "";
         String next = "";
         
         // Previous steps back fifty rows and appears on any page after the first. Next appears
         // only when this page has exactly fifty rows, so a shorter page is treated as the last
         // one. For example, offset 50 with 50 rows links to 0 and 100.
         if ( firstResult != 0 ) {
            previous = "<a href=\"/isg/employees/claims/SearchClaims?firstResult=" + (firstResult - 50) + "\">Previous</a>";
         }
         
         if ( results.size() == 50 ) {
            next = "<a href=\"/isg/employees/claims/SearchClaims?firstResult=" + (firstResult + 50) + "\">Next</a>";
         }
         
         // The separator is added only when both links are present.
         if ( previous.length() > 0 && next.length() > 0 ) {
            previous = previous + " - ";
         }
         
         Element links = new Element(previous + next);
         
         links.setAlignment(Element.Alignment.center);
         links.setColspan(9);
         
         elements.add(links);
      }
      else if ( results != null ) {
         Element resultSummary = new Element("No Results",Element.Alignment.left);
         resultSummary.setColspan(5);
         
         elements.add(resultSummary);
      }
      
      return table;
   }
   
   /**
    * Null passes through. The five characters replaced cover both element text and quoted
    * attribute values. For example, A&B <x> becomes A&amp;B &lt;x&gt;.
    */
   private static String escapeHtml(String value) {
      if ( value == null ) {
         return null;
      }
      
      StringBuilder sb = new StringBuilder(value.length());
      
      for ( char c : value.toCharArray() ) {
         switch ( c ) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      
      return sb.toString();
   }
   
   /**
    * Builds the status options with a blank first entry. AvailableFields.claimsStatus is copied
    * into an ArrayList because the list from Arrays.asList has a fixed size and add would throw
    * UnsupportedOperationException. With statuses A and B and the flag set, the result is "", A,
    * B, "(Open Claim Statuses)", "(Closed Claim Statuses)"; without the flag it is "", A, B. The
    * pseudo-status text must match what getSearchConstraints compares against.
    */
   private String[] getClaimStatusOptions(boolean openClosedOptions) {
      List<String> claimStatuses = new ArrayList<String>(Arrays.asList(AvailableFields.claimsStatus));
      
      claimStatuses.add(0,"");
      
      if ( openClosedOptions ) {
         claimStatuses.add("(Open Claim Statuses)");
         claimStatuses.add("(Closed Claim Statuses)");
      }

      return claimStatuses.toArray(new String[claimStatuses.size()]);
   }
   
   /**
    * Lists only ClaimableProduct instances. Each is labelled with its service name and submits its
    * service id, because the serviceFor filter compares the choice with product.serviceId.
    */
   private Select getServiceForSelect() {
      Select select = new Select("serviceFor","Claim Type",false);
      
      select.getPossibleValues().put("","");
      
      for ( Product product : AvailableFields.products ) {
         if ( product instanceof ClaimableProduct ) {
            select.getPossibleValues().put(product.getServiceName(),product.getServiceId());
         }
      }
      
      return select;
   }
   
   /**
    * Runs the search and its count and returns a two-element array: the row list, then the total.
    * Callers place these into inputConditions slots 3 and 4. The existed-status claim ids are
    * fetched first because both constraint lists need them. The lists are built separately because
    * each gets its own additions: the count list has no ORDER_BY and gets a distinct count of ids,
    * while the search list gets the projections.
    */
   private Object[] searchClaims(PersistenceInterface pi,Map<String,Object> values,int firstResult,boolean isExport) {
      List<Long> existedClaimStatusClaimIds = getExistedClaimStatusClaimIds(pi, values);
      List<SearchCriteria> searchConstraints = getSearchConstraints(values,false,existedClaimStatusClaimIds);
      List<SearchCriteria> countConstraints = getSearchConstraints(values,true,existedClaimStatusClaimIds);
      countConstraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.DISTINCT_COUNT));
      
      // Projections are appended after the filters and ORDER_BY, and only to the search list.
      searchConstraints.addAll(getProjectionConstraints(values));
      
      @SuppressWarnings("unchecked")
      List<Object[]> results = isExport ? 
            (List<Object[]>) pi.searchClassByCriteria(ClaimV2.class,searchConstraints) : 
            (List<Object[]>) pi.searchClassByCriteria(ClaimV2.class,searchConstraints,50,firstResult);
      @SuppressWarnings("unchecked")
      int total = (Integer) pi.searchClassByCriteria(ClaimV2.class,countConstraints).get(0);
      
      return new Object[] {
            results,total
      };
   }

	/**
	 * Returns null when no existed status was chosen, so getSearchConstraints adds no id filter.
	 * Otherwise it runs native SQL over field change records to find the ids of ClaimV2 objects
	 * whose status field was ever set to the chosen value, so a claim matches even if its current
	 * status differs. The status and class name are bound as parameters. An empty result becomes
	 * an id filter on -1, and repeated ids are harmless inside an IN filter.
	 */
	private List<Long> getExistedClaimStatusClaimIds(PersistenceInterface pi,
			Map<String, Object> values) {
		List<Long> existedClaimStatusClaimIds = null;
		   String existedClaimStatus = (String) values.get("existedClaimStatus");
	      
	   if (ValidationUtility.isValidString(existedClaimStatus)) {
		   String query = "select objectid from fieldchangevent where newvalue=:status and fieldname='status' and objectclass=:objectClass";
		   // addScalar types objectid as a long, so the list holds Long values for the id IN
		   // filter.
		   existedClaimStatusClaimIds = pi.getSession()
				   .createSQLQuery(query)
				   .addScalar("objectid", Hibernate.LONG)
				   .setString("status", existedClaimStatus)
				   .setString("objectClass", ClaimV2.class.getCanonicalName())
				   .list();
	   }

		return existedClaimStatusClaimIds;
	}
   
   /**
    * Chooses the columns each result row returns, in a fixed order. The table reads indexes 0 to 9
    * and the export reads up to index 22, so inserting, removing or reordering an entry shifts
    * every later index and breaks the casts there. The id entry is the only one marked as a
    * distinct projection.
    */
   private List<SearchCriteria> getProjectionConstraints(Map<String,Object> values) {
      List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
      
      constraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.DISTINCT_PROJECTION));
      constraints.add(new SearchCriteria("claimNumber","claimNumber",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("company.id","id",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("company.companyName","companyName",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.id","id",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.street","id",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("status","id",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("claimSystem.system","id",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("product.serviceId","id",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("createdDate","createdDate",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("amountApproved","amountApproved",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("amountRequested","amountrequested",SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("approvedDate", "approvedDate", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("closedDate", "closedDate", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.city", "property.city", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.state", "property.state", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.zipcode", "property.zipcode", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.firstName", "property.firstName", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.lastName", "property.lastName", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.clientEmails", "property.clientEmails", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("property.phoneNumber", "property.phoneNumber", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("checkNumber", "checkNumber", SearchCriteria.searchTypes.PROJECTION));
      constraints.add(new SearchCriteria("checkDate", "checkDate", SearchCriteria.searchTypes.PROJECTION));

      return constraints;
   }
   
   /**
    * Puts the rows into one sheet named Results and passes the map to
    * ReportsGenerator.generateBAOS. doPost writes the returned stream out as results.xls.
    */
   protected ByteArrayOutputStream getExcel(List<Object[]> results) {
      List<List<String>> rows = getExcelRows(results);
      Map<String,List<List<String>>> sheets = new HashMap<String,List<List<String>>>();
      
      sheets.put("Results",rows);
      
      return ReportsGenerator.generateBAOS(sheets);
   }
   
   /**
    * Produces a header row followed by one row per result, reading the projection indexes set in
    * getProjectionConstraints. Each row's 21 cells must stay in step with getExcelHeader. The
    * claim type column holds the raw service id, while the HTML table shows the service name.
    * Amounts are formatted to two decimals, and dates go through FormatUtility.
    */
   private List<List<String>> getExcelRows(List<Object[]> results) {
      List<List<String>> rows = new ArrayList<List<String>>();
      
      rows.add(getExcelHeader());
      
      for(Object[] result : results) {
         String claimNumber = (String) result[1];
         String claimStatus = (String) result[6];
         Date dateCreated = (Date) result[9];
         String claimSystem = (String) result[7];
         String claimType = (String) result[8];
         long propertyId = (Long) result[4];
         String street = (String) result[5];
         String inspectionCompany = (String) result[3];
         // The two amounts and the check number below are unboxed into primitives, so these
         // projected columns are read as Float and Integer.
         float amountApproved = (Float) result[10];
         float amountRequested = (Float) result[11];
         Date approvedDate = (Date) result[12];
         Date closedDate = (Date) result[13];
         String city = (String) result[14];
         String state = (String) result[15];
         String zipCode = (String) result[16];
         String firstName = (String) result[17];
         String lastName = (String) result[18];
         String clientEmail = (String) result[19];
         String phoneNumber = (String) result[20];
         int  checkNumber = (Integer) result[21];
         Date checkDate = (Date) result[22];
         List<String> row = new ArrayList<String>();
         
         row.add(claimNumber);
         row.add(claimStatus);
         row.add(FormatUtility.getDateString(dateCreated));
         row.add(claimSystem);
         row.add(claimType);
         row.add(Long.toString(propertyId));
         row.add(street);
         row.add(city);
         row.add(state);
         row.add(zipCode);
         row.add(firstName);
         row.add(lastName);
         row.add(clientEmail);
         row.add(FormatUtility.formatPhoneNumber(phoneNumber));
         row.add(inspectionCompany);
         row.add(FormatUtility.formatPrice(amountApproved, 2));
         row.add(FormatUtility.formatPrice(amountRequested, 2));
         row.add(FormatUtility.getDateString(approvedDate));
         row.add(FormatUtility.getDateString(closedDate));
         // A check number of 0 is written as an empty cell rather than "0".
         row.add(checkNumber != 0 ? Integer.toString(checkNumber) : "");
         row.add(FormatUtility.getDateString(checkDate));
         
         rows.add(row);
      }
      
      return rows;
   }
   
   /**
    * Column titles in the same order as the cells added in getExcelRows; adding a column means
    * changing both methods.
    */
   private List<String> getExcelHeader() {
      List<String> header = new ArrayList<String>();
      
      header.add("Claim Number");
      header.add("Claim Status");
      header.add("Date Created");
      header.add("Claim System");
      header.add("Claim Type");
      header.add("Property Id");
      header.add("Property Address");
      header.add("Property City");
      header.add("Property State");
      header.add("Property Zip Code");
      header.add("Client First Name");
      header.add("Client Last Name");
      header.add("Client Email");
      header.add("Client Phone #");
      header.add("Inspection Company");
      header.add("Amount Approved");
      header.add("Amount Requested");
      header.add("Approved Date");
      header.add("Closed Date");
      header.add("Check #");
      header.add("Check Date");
      return header;
   }
   
   /**
    * Turns the values map into criteria. The four aliases come first so later paths such as
    * property.city and company.id resolve. claimSystem is a left join, so claims with no system
    * still match unless a system filter is set. Each filter is added only when its key is present.
    * Names, addresses, email, diagnosis and warranty company use LIKE; claim number, ids, phones,
    * amounts and select choices use EQUALITY. When forCount is set, ORDER_BY is left out because
    * the list feeds the distinct count.
    */
   private List<SearchCriteria> getSearchConstraints(Map<String,Object> values,boolean forCount, List<Long> existedClaimStatusClaimIds) {
      List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
      
      constraints.add(new SearchCriteria("product","product",SearchCriteria.searchTypes.ALIAS));
      constraints.add(new SearchCriteria("product.property","property",SearchCriteria.searchTypes.ALIAS));
      constraints.add(new SearchCriteria("property.company","company",SearchCriteria.searchTypes.ALIAS));
      constraints.add(new SearchCriteria("claimSystem","claimSystem",SearchCriteria.searchTypes.ALIAS_LEFT));
      
      if ( values.containsKey("serviceFor") ) {
         constraints.add(new SearchCriteria("product.serviceId",(String) values.get("serviceFor"),SearchCriteria.searchTypes.EQUALITY));
      }
      
      if ( values.containsKey("claimNumber") ) {
         constraints.add(new SearchCriteria("claimNumber",(String) values.get("claimNumber"),SearchCriteria.searchTypes.EQUALITY));
      }
      
      // Each date filter has three cases. With both ends given, the range runs from the begin date
      // to the end of the end date's day. With only one end given, the range covers that single
      // day, from the parsed date to the end of the same day. For example, claimDateBegin alone
      // gives that date through the end of that day. The same pattern repeats for every date field
      // below.
      if ( values.containsKey("claimDateBegin") && values.containsKey("claimDateEnd") ) {
         constraints.add(new SearchCriteria("claimDate",
               FormatUtility.getDateFromField((String) values.get("claimDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("claimDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("claimDateBegin") ) {
         constraints.add(new SearchCriteria("claimDate",
               FormatUtility.getDateFromField((String) values.get("claimDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("claimDateBegin"))),
               SearchCriteria.searchTypes.DATE));         
      }
      else if ( values.containsKey("claimDateEnd") ) {
         constraints.add(new SearchCriteria("claimDate",
               FormatUtility.getDateFromField((String) values.get("claimDateEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("claimDateEnd"))),
               SearchCriteria.searchTypes.DATE));  
      }
      
      // The two pseudo-statuses from getClaimStatusOptions expand into IN filters over the open or
      // closed status lists. Any other value must match the status exactly.
      if ( values.containsKey("claimStatus") ) {
         String value = (String) values.get("claimStatus");
         
         if ( "(Open Claim Statuses)".equals(value) ) {
            constraints.add(new SearchCriteria("status",Arrays.asList(AvailableFields.openClaimStatuses),SearchCriteria.searchTypes.IN));
         }
         else if ( "(Closed Claim Statuses)".equals(value) ) {
            constraints.add(new SearchCriteria("status",Arrays.asList(AvailableFields.closedClaimStatuses),SearchCriteria.searchTypes.IN));
         }
         else {
            constraints.add(new SearchCriteria("status",value,SearchCriteria.searchTypes.EQUALITY));
         }
      }
      
      if ( values.containsKey("receiptMethod") ) {
         constraints.add(new SearchCriteria("receiptMethod",(String) values.get("receiptMethod"),SearchCriteria.searchTypes.EQUALITY));
      }
      
      if ( values.containsKey("createdOnBegin") && values.containsKey("createdOnEnd") ) {
         constraints.add(new SearchCriteria("createdDate",
               FormatUtility.getDateFromField((String) values.get("createdOnBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("createdOnEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("createdOnBegin") ) {
         constraints.add(new SearchCriteria("createdDate",
               FormatUtility.getDateFromField((String) values.get("createdOnBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("createdOnBegin"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("createdOnEnd") ) {
         constraints.add(new SearchCriteria("createdDate",
               FormatUtility.getDateFromField((String) values.get("createdOnEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("createdOnEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      
      if ( values.containsKey("closedDateBegin") && values.containsKey("closedDateEnd") ) {
         constraints.add(new SearchCriteria("closedDate",
               FormatUtility.getDateFromField((String) values.get("closedDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("closedDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("closedDateBegin") ) {
         constraints.add(new SearchCriteria("closedDate",
               FormatUtility.getDateFromField((String) values.get("closedDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("closedDateBegin"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("closedDateEnd") ) {
         constraints.add(new SearchCriteria("closedDate",
               FormatUtility.getDateFromField((String) values.get("closedDateEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("closedDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      
      if ( values.containsKey("closingDateBegin") && values.containsKey("closingDateEnd") ) {
         // closingDate belongs to the property, so this filter goes through the property alias
         // rather than the claim.
         constraints.add(new SearchCriteria("property.closingDate",
               FormatUtility.getDateFromField((String) values.get("closingDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("closingDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("closingDateBegin") ) {
         constraints.add(new SearchCriteria("property.closingDate",
               FormatUtility.getDateFromField((String) values.get("closingDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("closingDateBegin"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("closingDateEnd") ) {
         constraints.add(new SearchCriteria("property.closingDate",
               FormatUtility.getDateFromField((String) values.get("closingDateEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("closingDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      
      if ( values.containsKey("companyId") ) {
         // parseLong, and the parseInt and parseFloat calls below, throw NumberFormatException on
         // text that is not a number.
         constraints.add(new SearchCriteria("company.id",Long.parseLong((String) values.get("companyId")),SearchCriteria.searchTypes.EQUALITY));
      }
      
      if ( values.containsKey("companyName") ) {
         constraints.add(new SearchCriteria("company.companyName",(String) values.get("companyName"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("companyPhone") ) {
         constraints.add(new SearchCriteria("company.phoneNumber",(String) values.get("companyPhone"),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("propertyId") ) {
         constraints.add(new SearchCriteria("property.id",Long.parseLong((String) values.get("propertyId")),SearchCriteria.searchTypes.EQUALITY));         
      }

      if ( values.containsKey("clientFirstName") ) {
         constraints.add(new SearchCriteria("property.firstName",(String) values.get("clientFirstName"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("clientLastName") ) {
         constraints.add(new SearchCriteria("property.lastName",(String) values.get("clientLastName"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("clientPhoneNumber") ) {
         constraints.add(new SearchCriteria("property.phoneNumber",(String) values.get("clientPhoneNumber"),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("clientEmail") ) {
         constraints.add(new SearchCriteria("property.clientEmails",(String) values.get("clientEmail"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("address") ) {
         constraints.add(new SearchCriteria("property.street",(String) values.get("address"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("city") ) {
         constraints.add(new SearchCriteria("property.city",(String) values.get("city"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("state") ) {
         constraints.add(new SearchCriteria("property.state",(String) values.get("state"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("zipcode") ) {
         constraints.add(new SearchCriteria("property.zipcode",(String) values.get("zipcode"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("mailingAddress") ) {
         constraints.add(new SearchCriteria("mailingStreet",(String) values.get("mailingAddress"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("mailingCity") ) {
         constraints.add(new SearchCriteria("mailingCity",(String) values.get("mailingCity"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("mailingState") ) {
         constraints.add(new SearchCriteria("mailingState",(String) values.get("mailingState"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("mailingZipCode") ) {
         constraints.add(new SearchCriteria("mailingZipCode",(String) values.get("mailingZipCode"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("homeWarranty") ) {
         // YES becomes true; any other value, including NO, becomes false.
         constraints.add(new SearchCriteria("homeWarranty",Boolean.valueOf("YES".equals(values.get("homeWarranty"))),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("homeWarrantyCompany") ) {
         constraints.add(new SearchCriteria("homeWarrantyCompany",(String) values.get("homeWarrantyCompany"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("claimSystem") ) {
         // These two filters use the left-joined claimSystem alias. Setting either one excludes
         // claims that have no system, because a missing system cannot equal the chosen value.
         constraints.add(new SearchCriteria("claimSystem.system",(String) values.get("claimSystem"),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("systemGroup") ) {
         constraints.add(new SearchCriteria("claimSystem.systemGroup",(String) values.get("systemGroup"),SearchCriteria.searchTypes.EQUALITY));         
      }

      if ( values.containsKey("diagnosis") ) {
         constraints.add(new SearchCriteria("diagnosis",(String) values.get("diagnosis"),SearchCriteria.searchTypes.LIKE));         
      }
      
      if ( values.containsKey("amountRequested") ) {
         constraints.add(new SearchCriteria("amountRequested",Float.parseFloat((String) values.get("amountRequested")),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("amountApproved") ) {
         constraints.add(new SearchCriteria("amountApproved",Float.parseFloat((String) values.get("amountApproved")),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("approvedDateBegin") && values.containsKey("approvedDateEnd") ) {
         constraints.add(new SearchCriteria("approvedDate",
               FormatUtility.getDateFromField((String) values.get("approvedDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("approvedDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("approvedDateBegin") ) {
         constraints.add(new SearchCriteria("approvedDate",
               FormatUtility.getDateFromField((String) values.get("approvedDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("approvedDateBegin"))),
               SearchCriteria.searchTypes.DATE));         
      }
      else if ( values.containsKey("approvedDateEnd") ) {
         constraints.add(new SearchCriteria("approvedDate",
               FormatUtility.getDateFromField((String) values.get("approvedDateEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("approvedDateEnd"))),
               SearchCriteria.searchTypes.DATE));  
      }
      
      if ( values.containsKey("processedDateBegin") && values.containsKey("processedDateEnd") ) {
         constraints.add(new SearchCriteria("processedDate",
               FormatUtility.getDateFromField((String) values.get("processedDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("processedDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("processedDateBegin") ) {
         constraints.add(new SearchCriteria("processedDate",
               FormatUtility.getDateFromField((String) values.get("processedDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("processedDateBegin"))),
               SearchCriteria.searchTypes.DATE));         
      }
      else if ( values.containsKey("processedDateEnd") ) {
         constraints.add(new SearchCriteria("processedDate",
               FormatUtility.getDateFromField((String) values.get("processedDateEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("processedDateEnd"))),
               SearchCriteria.searchTypes.DATE));  
      }
      
      // The approvedBy alias is added only when this filter is used, so other searches carry no
      // join to the approver.
      if ( values.containsKey("approvedBy") ) {
         constraints.add(new SearchCriteria("approvedBy","approvedBy",SearchCriteria.searchTypes.ALIAS));         
         constraints.add(new SearchCriteria("approvedBy.id",Long.parseLong((String) values.get("approvedBy")),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("checkNumber") ) {
         constraints.add(new SearchCriteria("checkNumber",Integer.parseInt((String) values.get("checkNumber")),SearchCriteria.searchTypes.EQUALITY));         
      }
      
      if ( values.containsKey("checkDateBegin") && values.containsKey("checkDateEnd") ) {
         constraints.add(new SearchCriteria("checkDate",
               FormatUtility.getDateFromField((String) values.get("checkDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("checkDateEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("checkDateBegin") ) {
         constraints.add(new SearchCriteria("checkDate",
               FormatUtility.getDateFromField((String) values.get("checkDateBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("checkDateBegin"))),
               SearchCriteria.searchTypes.DATE));         
      }
      else if ( values.containsKey("checkDateEnd") ) {
         constraints.add(new SearchCriteria("checkDate",
               FormatUtility.getDateFromField((String) values.get("checkDateEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("checkDateEnd"))),
               SearchCriteria.searchTypes.DATE));  
      }
      
      if ( values.containsKey("checkSentBegin") && values.containsKey("checkSentEnd") ) {
         constraints.add(new SearchCriteria("checkSent",
               FormatUtility.getDateFromField((String) values.get("checkSentBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("checkSentEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("checkSentBegin") ) {
         constraints.add(new SearchCriteria("checkSent",
               FormatUtility.getDateFromField((String) values.get("checkSentBegin")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("checkSentBegin"))),
               SearchCriteria.searchTypes.DATE));
      }
      else if ( values.containsKey("checkSentEnd") ) {
         constraints.add(new SearchCriteria("checkSent",
               FormatUtility.getDateFromField((String) values.get("checkSentEnd")),
               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField((String) values.get("checkSentEnd"))),
               SearchCriteria.searchTypes.DATE));
      }
      
      if ( !forCount ) {
         // The first argument is the property path chosen in the sort field select, and the second
         // is the ASC or DESC choice.
         constraints.add(new SearchCriteria(values.get(SORT) + "",values.get(SORT_ORDER) + "",SearchCriteria.searchTypes.ORDER_BY));
      }
      
      // A null list means no existed status was chosen. A non-null list limits the results to
      // claim ids found in the field change records.
      if (existedClaimStatusClaimIds != null) {
    	  if (existedClaimStatusClaimIds.size() == 0) { // no result for subquery, so we can ignore main query as well.
    		  constraints.add(new SearchCriteria("id",Long.valueOf(-1L),SearchCriteria.searchTypes.EQUALITY));  
    	  }else {
    		  constraints.add(new SearchCriteria("id",existedClaimStatusClaimIds, SearchCriteria.searchTypes.IN));
    	  }
      }
      
      // Matches claims where the chosen user either recorded a field change or created a note. All
      // three joins are left joins, so a claim needs only one of the two kinds of record, and the
      // OR criterion combines the two id comparisons.
      if ( values.containsKey("changedBy") ) {
         constraints.add(new SearchCriteria("fieldChangeEvents","fce",SearchCriteria.searchTypes.ALIAS_LEFT));         
         constraints.add(new SearchCriteria("notesResponses","note",SearchCriteria.searchTypes.ALIAS_LEFT));
         constraints.add(new SearchCriteria("note.createdBy","noteCreatedBy",SearchCriteria.searchTypes.ALIAS_LEFT));
         
         constraints.add(new SearchCriteria("or",new SearchCriteria("fce.userId",Long.parseLong((String) values.get("changedBy")),SearchCriteria.searchTypes.EQUALITY),
               new SearchCriteria("noteCreatedBy.id",Long.parseLong((String) values.get("changedBy")),SearchCriteria.searchTypes.EQUALITY),SearchCriteria.searchTypes.OR));         
      }
            
      return constraints;
   }
   
   /**
    * Runs native SQL that lists users with any field change record on a ClaimV2, as rows of first
    * name, last name and id ordered by those columns. The class name placed in the query is
    * ClaimV2's canonical name, the same value getExistedClaimStatusClaimIds binds as a parameter.
    */
   private List<Object[]> getChangedByUsers(PersistenceInterface pi) {
      List<Object[]> users = null;
      String query = "select firstname, lastname, id from users where id in (select distinct(userid) from fieldchangevent where objectclass='" + 
         ClaimV2.class.getCanonicalName() + "') order by firstname, lastname, id";
      
      users = pi.getSession().createSQLQuery(query).list();
      
      return users;
   }
   
   /**
    * Lists users referenced as approver by at least one claim, as first name, last name and id
    * rows ordered by first name only. The result feeds the Approved By select.
    */
   private List<Object[]> getApprovers(PersistenceInterface pi) {
      List<Object[]> users = null;
      String query = "select firstname, lastname, id from users where id in " +
            "(select distinct(approvedby_id) from claimsv2 where approvedby_id is not null) order by firstname asc"; 
            
      users = pi.getSession().createSQLQuery(query).list();
      
      return users;
   }
   
   /**
    * Returns the distinct claim system names from the claimsystem table in alphabetical order.
    * They become the options of getClaimSystemSelect after its blank entry.
    */
   private List<String> getClaimSystems(PersistenceInterface pi) {
      return pi.getSession().createSQLQuery("select distinct(system) from claimsystem order by system asc").list();
   }
}
