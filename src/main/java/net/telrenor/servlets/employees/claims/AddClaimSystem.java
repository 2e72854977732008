/*
 * Serves the add form for ClaimSystem records and the script that submits it. A GET with a js
 * parameter writes the generated submitAddClaimSystem function as the body and closes the writer.
 * Other GETs go to GenericAddForm, which renders GenericForm.jsp using the hooks below.
 * getPossibleElements swaps the last element for a link calling that script.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimSystem;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericAddForm;

public class AddClaimSystem extends GenericAddForm {

	private static final long serialVersionUID = 2668048621996767665L;
	
	public final static String FORM_ACTION = "/isg/employees/claims/AddClaimSystem";
	public final static String FORM_NAME = "AddClaimSystem";
	public final static String HEADER = "Add Claim System - " +
	"<a href=\"\" onclick=\"return loadPopup('searchclaimsystem', '/isg/employees/claims/SearchClaimSystem');\">Search Existing</a> - " +
	"<a onclick=\"return closeSearchClaimSystem();\" href=\"\">Close Window</a>";
	
	private static final String JSP = "/GenericForm.jsp";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Presence of js alone picks the script branch, whatever its value.
		if(request.getParameter("js") != null) {
			String js = getJSSubmit();
    		response.getWriter().print(js);
    		response.flushBuffer();
    		response.getWriter().close();
    	} else {
    		super.doGet(request, response);
    	}
	}
	
	@Override
	protected String getJsp() {
		return JSP;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected Class getDesignatedClass() {
		return ClaimSystem.class;
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		// A fresh PersistenceInterface on "recalls" is returned on every call.
		return new PersistenceInterface("recalls");
	}

	@Override
	protected String getSubmitLabel() {
		return "Add Claim System";
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// Removes the last element the superclass produced, then appends the script link in its
		// place at the end.
		elements.remove(elements.size() - 1);
		elements.add(new Element("<a href=\"\" onclick=\"return submitAddClaimSystem()\">Add Claim System</a>"));
		return elements;
	}
	
	private String getJSSubmit() {
		StringBuilder js = new StringBuilder();
		js.append("function submitAddClaimSystem() {\n");
		
		js.append("var element = document.getElementById('searchclaimsystem');\n");
		
		// Both select lists are read by their selected option's value; serviceModifier uses the
		// same pattern as serviceId.
		js.append("var serviceId = document.getElementById('ClaimSystemserviceId').options[document.getElementById('ClaimSystemserviceId').selectedIndex].value;\n");
		js.append("var serviceModifier = document.getElementById('ClaimSystemserviceModifier').options[document.getElementById('ClaimSystemserviceModifier').selectedIndex].value;\n");
		js.append("var system = document.getElementById('ClaimSystemsystem').value;\n");
		js.append("var systemGroup = document.getElementById('ClaimSystemsystemGroup').value;\n");
		// Covered is sent as 'true' only when the box is checked.
		js.append("var covered = document.getElementById('ClaimSystemcovered').checked ? 'true' : '';\n");
		
		js.append("\nvar response = postData({");
		// Keys must keep the ClaimSystem prefix plus field name to line up with the form's element
		// ids.
		js.append("'ClaimSystemserviceId': serviceId, 'ClaimSystemserviceModifier':serviceModifier , 'ClaimSystemsystem': system, ");
		js.append("'ClaimSystemcovered': covered, 'ClaimSystemsystemGroup': systemGroup");
		js.append("}, '" + FORM_ACTION + "', loadFunction);\n");
	    // While the post runs the target element is emptied and given the loader image; returning
	    // false stops the link navigating.
	    js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
	    js.append("element.innerHTML = '';\n");
	    js.append("return false;");
		js.append("}\n");
		
		return js.toString();
	}
}
