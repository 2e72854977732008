/*
 * Serves the edit form for an existing ClaimSystem and the script that submits it. A GET with a js
 * parameter writes the generated submitEditClaimSystem function as the body; any other GET goes to
 * GenericEditForm, which renders GenericForm.jsp using the hooks below. getPossibleElements drops
 * one element and appends a link calling the script, which posts the record id with the edited
 * fields back to FORM_ACTION.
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
import net.rws.common.servlets.GenericEditForm;

public class EditClaimSystem extends GenericEditForm {

	private static final long serialVersionUID = -2891203258246829013L;
	
	public final static String FORM_ACTION = "/isg/employees/claims/EditClaimSystem";
	public final static String FORM_NAME = "EditClaimSystem";
	public final static String HEADER = "Edit Claim System - " +
	"<a href=\"\" onclick=\"return loadPopup('searchclaimsystem', '/isg/employees/claims/SearchClaimSystem');\">Search Results</a> - " +
	"<a onclick=\"return closeSearchClaimSystem();\" href=\"\">Close Window</a>";
	
	private static final String JSP = "/GenericForm.jsp";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Any js value, including empty, selects the script branch; the writer is closed
		// afterwards.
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
		// A new PersistenceInterface on "recalls" is built per call.
		return new PersistenceInterface("recalls");
	}

	@Override
	protected String getSubmitLabel() {
		return "Update Claim System";
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// Drops the element just before the last and appends the script link at the end; with
		// fewer than two elements remove throws IndexOutOfBoundsException.
		elements.remove(elements.size() - 2);
		elements.add(new Element("<a href=\"\" onclick=\"return submitEditClaimSystem()\">Update Claim System</a>"));
		return elements;
	}
	
	private String getJSSubmit() {
		StringBuilder js = new StringBuilder();
		js.append("function submitEditClaimSystem() {\n");
		
		js.append("var element = document.getElementById('searchclaimsystem');\n");
		
		// The id comes from the element with id 'id', so the post updates that record.
		js.append("var id = document.getElementById('id').value;\n");
		// Both selects send the value of their selected option.
		js.append("var serviceId = document.getElementById('ClaimSystemserviceId').options[document.getElementById('ClaimSystemserviceId').selectedIndex].value;\n");
		js.append("var serviceModifier = document.getElementById('ClaimSystemserviceModifier').options[document.getElementById('ClaimSystemserviceModifier').selectedIndex].value;\n");
		js.append("var system = document.getElementById('ClaimSystemsystem').value;\n");
		js.append("var systemGroup = document.getElementById('ClaimSystemsystemGroup').value;\n");
		// Covered is sent as 'true' only when the box is checked.
		js.append("var covered = document.getElementById('ClaimSystemcovered').checked ? 'true' : '';\n");
		
		js.append("\nvar response = postData({");
		js.append("'id':id, 'ClaimSystemserviceId': serviceId, 'ClaimSystemserviceModifier': serviceModifier, ");
		js.append("'ClaimSystemsystem': system, 'ClaimSystemcovered': covered, 'ClaimSystemsystemGroup': systemGroup");
		js.append("}, '" + FORM_ACTION + "', loadFunction);\n");
	    // While posting, the target element is emptied and given the loader image; returning false
	    // keeps the link from following its href.
	    js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
	    js.append("element.innerHTML = '';\n");
	    js.append("return false;");
		js.append("}\n");
		
		return js.toString();
	}
}
