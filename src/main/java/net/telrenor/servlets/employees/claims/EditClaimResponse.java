/*
 * Serves the edit form for an existing ClaimResponse and the script that submits changes to it. A
 * GET with a js parameter returns the generated submitEditClaimResponse function and closes the
 * writer; other GETs are rendered by GenericEditForm through GenericForm.jsp using the hooks
 * overridden here. getPossibleElements removes one element and appends a link to that function.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimResponse;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericEditForm;

public class EditClaimResponse extends GenericEditForm {

	private static final long serialVersionUID = -3431260772781842102L;
	
	public final static String FORM_ACTION = "/isg/employees/claims/EditClaimResponse";
	public final static String FORM_NAME = "EditClaimResponse";
	public final static String HEADER = "Edit Claim Response - " +
	"<a href=\"\" onclick=\"return loadPopup('searchclaimsystem', '/isg/employees/claims/SearchClaimResponse');\">Search Results</a> - " +
	"<a onclick=\"return closeOutcomeResponse();\" href=\"\">Close Window</a>";
	
	private static final String JSP = "/GenericForm.jsp";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the presence of js matters, not its value.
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
		return ClaimResponse.class;
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		// Every call returns a new PersistenceInterface on "recalls".
		return new PersistenceInterface("recalls");
	}

	@Override
	protected String getSubmitLabel() {
		return "Update Claim Response";
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// Removes the second-to-last element, keeping the last one, then appends the link after
		// it; fewer than two elements would throw IndexOutOfBoundsException.
		elements.remove(elements.size() - 2);
		elements.add(new Element("<a href=\"\" onclick=\"return submitEditClaimResponse()\">Update Claim Response</a>"));
		return elements;
	}
	
	private String getJSSubmit() {
		StringBuilder js = new StringBuilder();
		js.append("function submitEditClaimResponse() {\n");
		
		js.append("var element = document.getElementById('searchclaimsystem');\n");
		
		// The record id is read from the element with id 'id' and posted first so the edit targets
		// that record.
		js.append("var id = document.getElementById('id').value;\n");
		js.append("var serviceId = document.getElementById('ClaimResponseserviceId').options[document.getElementById('ClaimResponseserviceId').selectedIndex].value;\n");
		js.append("var label = document.getElementById('ClaimResponselabel').value;\n");
		js.append("var content = document.getElementById('ClaimResponsecontent').value;\n");
		// Active posts 'true' only when checked.
		js.append("var active = document.getElementById('ClaimResponseactive').checked ? 'true' : '';\n");
		js.append("var solicitationContent = document.getElementById('ClaimResponsesolicitationContent').value;\n");
		
		js.append("\nvar response = postData({");
		// Keys keep the ClaimResponse prefix plus field name, matching the element ids read above.
		js.append("'id':id, 'ClaimResponseserviceId': serviceId, 'ClaimResponselabel': label, ");
		js.append("'ClaimResponsecontent': content, 'ClaimResponseactive':active, 'ClaimResponsesolicitationContent': solicitationContent");
		js.append("}, '" + FORM_ACTION + "', loadFunction);\n");
	    // The target element is cleared and shown the loader image during the post; returning
	    // false stops the empty href navigating.
	    js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
	    js.append("element.innerHTML = '';\n");
	    js.append("return false;");
		js.append("}\n");
		
		return js.toString();
	}
	
	@Override
	protected String getDescription() {
		// Same key word list as the add form.
		return "<b>Key Words:</b>$APPLIANCE_AGE, $AMOUNT_APPROVED, $AMOUNT_REQUESTED, $POLICY_EXPIRATION";
	}
}
