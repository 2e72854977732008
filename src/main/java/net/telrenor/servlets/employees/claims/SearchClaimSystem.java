/*
 * Search popup for claim systems, built by overriding hooks of GenericSearchForm. A request with
 * the "js" parameter receives the source of a JavaScript submit function rather than the page. The
 * form's own submit controls are swapped for a link calling that function, which collects the
 * field values and posts them to FORM_ACTION. Results show inside the same popup container.
 * getDesignatedClass names ClaimSystem as the searched type, and each result links to an edit
 * popup for its id.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimSystem;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericSearchForm;

public class SearchClaimSystem extends GenericSearchForm {
	
	
	private static final long serialVersionUID = -636004881453209930L;

	public final static String FORM_ACTION = "/isg/employees/claims/SearchClaimSystem";
	
	public final static String FORM_NAME = "SearchClaimSystem";

	/**
	 * Header HTML linking to the add form, opened in the same container, and to
	 * closeSearchClaimSystem; both functions must exist on the hosting page.
	 */
	public final static String HEADER = "Search Claim System - <a href=\"\" onclick=\"return loadPopup(\'searchclaimsystem\', \'/isg/employees/claims/AddClaimSystem\');\">Add New</a> - <a onclick=\"return closeSearchClaimSystem();\" href=\"\">Close Window</a>"; 
	
	private static final String JSP = "/GenericForm.jsp";
	
	public final static String JS = "js";

    
    

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Any value of "js" selects the script branch. Flushing and closing the writer keeps the
		// script as the only response content.
		if (request.getParameter(JS) != null){
			String js = getJSSubmit();
			response.getWriter().print(js);
			
			response.flushBuffer();
			response.getWriter().close();
		}else{
			
			super.doGet(request, response);
		}
	}	
	
	@Override
	protected String getJsp() {
		return JSP;
	}

	@Override
	protected Map<String, Object> getInitialValues(HttpServletRequest request) {
		  return new HashMap<String, Object>();
	}


	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	
	
	@SuppressWarnings("unchecked")
	@Override
	protected Element getEnumerationInput(String name, Class clazz) {
		return null;
	}


	

	@Override
	protected String getViewElementContent(Object object) {
		// The same value serves as link text and as the id parameter, so 7 yields a link to
		// EditClaimSystem?id=7 loaded into the popup.
		return "<a href=\"\" onclick=\"return loadPopup('searchclaimsystem', '/isg/employees/claims/EditClaimSystem?id=" + object +"');\">" + object + "</a>";
	}

	@Override
	protected String getDeleteAction() {
		
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class getSearchClass() {
		return null;
	}


	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}
	
	protected String getHeader(){
		return HEADER;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class getDesignatedClass() {
		return ClaimSystem.class;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) 
	{
		// Drops the last three elements of the first table and adds a Search link that calls the
		// generated function. This requires that first element to be a Table with at least three
		// elements, or the cast or remove fails.
		List<Element> elements = super.getPossibleElements(inputConditions);
		Table searchForm = (Table)elements.get(0);
		searchForm.getElements().remove(searchForm.getElements().size()-1);
		searchForm.getElements().remove(searchForm.getElements().size()-1);
		searchForm.getElements().remove(searchForm.getElements().size()-1);
		searchForm.getElements().add(new Element ("<a href=\"\" onclick=\"return submitSearchClaimSystem()\">Search</a>"));
		return elements;
	}
	
	private String getJSSubmit()
	{
		StringBuilder js = new StringBuilder();
		// serviceId and covered are read from select elements, while system and systemGroup come
		// from text inputs. Each id combines "ClaimSystem" with a field name and is reused as the
		// posted key. The loader background and emptied container show until the reply arrives
		// through loadFunction. Returning false stops the empty href from reloading the page.
		js.append("function submitSearchClaimSystem() {\n");
		js.append("var element = document.getElementById('searchclaimsystem');\n");
		js.append("var serviceId = document.getElementById('ClaimSystemserviceId')."
				+ "options[document.getElementById('ClaimSystemserviceId').selectedIndex].value;\n");
		js.append("var system = document.getElementById('ClaimSystemsystem').value;\n");
		js.append("var systemGroup = document.getElementById('ClaimSystemsystemGroup').value;\n");
		js.append("var covered = document.getElementById('ClaimSystemcovered')." +
				"options[document.getElementById('ClaimSystemcovered').selectedIndex].value;\n");
		js.append("\nvar response = postData({");
		js.append("'ClaimSystemserviceId': serviceId, " +
				"'ClaimSystemsystem': system, " + 
				"'ClaimSystemcovered': covered, " + 
				"'ClaimSystemsystemGroup': systemGroup");
		js.append("}, '" + FORM_ACTION + "', loadFunction);\n");
		
		js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
		js.append("element.innerHTML = '';\n");
		js.append("return false;");
		js.append("}\n");
		return js.toString();
	}


	@Override
	protected String getViewAction() {
		return "";
	}
}
