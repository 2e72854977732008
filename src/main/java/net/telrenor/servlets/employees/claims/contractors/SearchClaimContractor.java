/*
 * Serves a popup search over claim contractors on top of GenericSearchForm. A GET carrying a "js"
 * parameter returns only the JavaScript function submitSearchClaimContractor. Any other GET goes
 * to the base form. In the rendered form, the trailing three table elements are replaced by a
 * button that calls that function, which posts the field values back to FORM_ACTION through
 * postData. Each result row gets an Edit link and a Select link. The Select link passes the
 * contractor text from CreateClaim.getClaimContractorACV to setContractorField, escaped so it
 * stays inside a quoted JavaScript string in an HTML attribute.
 */
package net.telrenor.servlets.employees.claims.contractors;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimContractor;
import net.telrenor.servlets.employees.claims.CreateClaim;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericSearchForm;

import org.apache.log4j.Logger;

public class SearchClaimContractor extends GenericSearchForm {
  private static final long serialVersionUID = -241265254761833347L;

  /** Logging object. */
  private static Logger log = Logger.getLogger(SearchClaimContractor.class);
  
  /** Form Action. */
  public static final String FORM_ACTION = "/isg/employees/claims/contractors/SearchClaimContractor";
  
  /** Header. */
  private static final String HEADER = 
    "Search Contractors - <a href=\"\" onclick=\"return loadPopup('popup', '/isg/employees/claims/contractors/AddClaimContractor');\" >(+)</a> - <a href=\"\" onclick=\"return closePopup();\">(X)</a>";
  
  /** JSP Path. */
  private static final String JSP = "/GenericForm.jsp";

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // The script request is answered and closed here, before any base-class handling, so the page
    // can load the submit function on its own.
    if (request.getParameter("js") != null) {
      String js = getJSSubmit();
      
      response.getWriter().print(js);
      response.flushBuffer();
      response.getWriter().close();
      return;
    }
    
    super.doGet(request, response);
  }
  
  @Override
  protected String getViewElementContent(Object object, Object[] objectArray) {
    // The row array is read by position: index 0 is cast to Long, indexes 1, 2, 3, 5 and 6 to
    // String, and index 4 is not used. A different shape of row breaks these casts.
    String selectString = CreateClaim.getClaimContractorACV(
        (String) objectArray[1],
        (String) objectArray[2], 
        (String) objectArray[3], 
        (String) objectArray[5],
        (String) objectArray[6],
        (Long) objectArray[0]);
    // The text is placed inside a single-quoted JavaScript string, which sits inside a
    // double-quoted onclick attribute, so it must be escaped for both contexts.
    selectString = (selectString != null) ? escapeJsString(selectString) : null;
    log.info("Select String: " + selectString);
    return "<a href=\"\" onclick=\"return loadPopup('popup', '/isg/employees/claims/contractors/" +
      "EditClaimContractor?id=" + object + "');\">Edit</a>&nbsp;&nbsp;&nbsp;" +
      "<a href=\"\" onclick=\"setContractorField('" + selectString + "'); return closePopup();\">Select</a>";
  }

  private static String escapeJsString(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\x22"); break;
        case '<': sb.append("\\x3c"); break;
        case '>': sb.append("\\x3e"); break;
        case '&': sb.append("\\x26"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default:
          if (c < 0x20 || c == 0x2028 || c == 0x2029) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  @Override
  protected String getJsp() {
    return JSP;
  }

  @Override
  protected String getHeader() {
    return HEADER;
  }

  @Override
  protected String getFormName() {
    return "searchClaimContractor";
  }

  @Override
  protected PersistenceInterface getPersistenceInterface() {
    return new PersistenceInterface("recalls");
  }

  @Override
  protected Element getEnumerationInput(String name, Class clazz) {
    return null;
  }

  @Override
  protected String getViewAction() {
    return "/isg/employees/claims/contractors/EditClaimContractor?id=";
  }

  @Override
  protected String getDeleteAction() {
    return null;
  }

  @Override
  protected Class getSearchClass() {
    return null;
  }
  
  @Override
  protected Class getDesignatedClass() {
    return ClaimContractor.class;
  }

  @Override
  protected String getFormAction() {
    return FORM_ACTION;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected List<Element> getPossibleElements(Object inputConditions) {
    List<Element> elements = super.getPossibleElements(inputConditions);
    
    // Assumes the first element is the search Table. It drops that table's last three elements and
    // appends a button. The button only works if submitSearchClaimContractor was loaded through
    // the js request. Its false return keeps the browser from submitting the form itself.
    Table searchForm = (Table) elements.get(0);
    searchForm.getElements().remove(searchForm.getElements().size() - 1);
    searchForm.getElements().remove(searchForm.getElements().size() - 1);
    searchForm.getElements().remove(searchForm.getElements().size() - 1);
    searchForm.getElements().add(
        new Element("<button class=\"submitbutton\" onclick=\"return " +
            "submitSearchClaimContractor()\">Search</button>"));
    return elements;
  }
  
  /**
   * The form is reached as document.<getFormName()>, and each input name is "ClaimContractor" plus
   * a field name. Renaming the form or those fields means changing this script as well.
   */
  private String getJSSubmit() {
    StringBuilder js = new StringBuilder();
    //Submit javascript.
    js.append("function submitSearchClaimContractor() {\n");
    js.append("var element = document.getElementById('popup');\n");
    js.append("var ClaimContractorname = document." + getFormName() + ".ClaimContractorname.value;\n");
    js.append("var ClaimContractorphoneNumber = document." + getFormName() + ".ClaimContractorphoneNumber.value;\n");
    js.append("var ClaimContractoremail = document." + getFormName() + ".ClaimContractoremail.value;\n");
    js.append("var ClaimContractorstreet1 = document." + getFormName() + ".ClaimContractorstreet1.value;\n");
    js.append("var ClaimContractorcity = document." + getFormName() + ".ClaimContractorcity.value;\n");
    js.append("var ClaimContractorstate = document." + getFormName() + ".ClaimContractorstate.value;\n");
    js.append("var ClaimContractorzipCode = document." + getFormName() + ".ClaimContractorzipCode.value;\n");
    js.append("\nvar response = postData({");
    js.append("'ClaimContractorname': ClaimContractorname, " +
    		"'ClaimContractorphoneNumber': ClaimContractorphoneNumber, " +
    		"'ClaimContractoremail': ClaimContractoremail, " +
    		"'ClaimContractorstreet1': ClaimContractorstreet1, " +
    		"'ClaimContractorcity': ClaimContractorcity, " +
    		"'ClaimContractorstate': ClaimContractorstate, " +
    		"'ClaimContractorzipCode': ClaimContractorzipCode");
    // Posts the collected values to getFormAction() with loadFunction as the callback.
    js.append("}, '" + getFormAction() + "', loadFunction);\n");
    // Right after the post is started, the popup is emptied and the loader image is set as its
    // background. The function returns false so the button does not also submit the form.
    js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
    js.append("element.innerHTML = '';\n");
    js.append("return false;");
    js.append("}\n");
    
    return js.toString();
  }
}
