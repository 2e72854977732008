/*
 * Search popup for claim responses, built by overriding hooks of GenericSearchForm. A request
 * carrying the "js" parameter gets the text of a JavaScript function instead of the page. The
 * form's Search link calls that function, which reads the field values and posts them back to
 * FORM_ACTION so results load inside the popup container. getDesignatedClass names ClaimResponse
 * as the searched type, and each result links to its edit popup.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimResponse;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericSearchForm;

public class SearchClaimResponse extends GenericSearchForm {
	
	private static final long serialVersionUID = 8709961746879481020L;

	public final static String FORM_ACTION = "/isg/employees/claims/SearchClaimResponse";
	
	public final static String FORM_NAME = "SearchClaimResponse";

	/**
	 * Header HTML whose links open the add form in the same popup container and close the window
	 * through the page-side functions loadPopup and closeOutcomeResponse.
	 */
	public final static String HEADER = "Search Claim Response - <a href=\"\" onclick=\"return loadPopup(\'searchclaimsystem\', \'/isg/employees/claims/AddClaimResponse\');\">Add New</a> - <a onclick=\"return closeOutcomeResponse();\" href=\"\">Close Window</a>"; 
	
	private static final String JSP = "/GenericForm.jsp";
	
	public final static String JS = "js";

    

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Only the presence of "js" matters, not its value. The writer is flushed and closed so
		// the script text is the whole response body.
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
		// The value is both the link text and the id query parameter, so an object printing as 42
		// opens EditClaimResponse?id=42 in the popup.
		return "<a href=\"\" onclick=\"return loadPopup('searchclaimsystem', '/isg/employees/claims/EditClaimResponse?id=" + object +"');\">" + object + "</a>";
	}

	@Override
	protected String getDeleteAction() {
		return null;
	}

	@SuppressWarnings({ "unchecked" })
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
		return ClaimResponse.class;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) 
	{
		// Replaces the last three elements of the first table with one Search link that runs the
		// generated script. The cast needs the first element to be a Table, and remove throws
		// IndexOutOfBoundsException if it holds fewer than three elements.
		List<Element> elements = super.getPossibleElements(inputConditions);
		Table searchForm = (Table)elements.get(0);
		searchForm.getElements().remove(searchForm.getElements().size()-1);
		searchForm.getElements().remove(searchForm.getElements().size()-1);
		searchForm.getElements().remove(searchForm.getElements().size()-1);
		searchForm.getElements().add(new Element ("<a href=\"\" onclick=\"return submitSearchOutcomeResponse()\">Search</a>"));
		return elements;
	}
	
	private String getJSSubmit()
	{
		StringBuilder js = new StringBuilder();
		// Field ids join "ClaimResponse" with a field name, and the posted keys reuse those same
		// ids. Active and serviceId are read from select elements and label from a text input. The
		// container gets a loader background and is emptied after the post is started with
		// loadFunction. Returning false keeps the link from following its empty href.
		js.append("function submitSearchOutcomeResponse() {\n");
		js.append("var element = document.getElementById('searchclaimsystem');\n");
		js.append("var active = document.getElementById('ClaimResponseactive')." +
				"options[document.getElementById('ClaimResponseactive').selectedIndex].value;\n");
		js.append("var serviceId = document.getElementById('ClaimResponseserviceId')."
				+ "options[document.getElementById('ClaimResponseserviceId').selectedIndex].value;\n");
		js.append("var label = document.getElementById('ClaimResponselabel').value;\n");
		js.append("\nvar response = postData({");
		js.append("'ClaimResponseserviceId': serviceId, " +
				"'ClaimResponselabel': label, " + 
				"'ClaimResponseactive': active");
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
