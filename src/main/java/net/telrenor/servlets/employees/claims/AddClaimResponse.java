/*
 * Serves the add form for ClaimResponse records and, on request, the browser script that submits
 * it. A GET carrying a js parameter gets back the generated submitAddClaimResponse function as
 * plain body text. Any other GET is handled by GenericAddForm, which renders GenericForm.jsp using
 * the action, name, header, class and persistence hooks overridden here. getPossibleElements
 * replaces the form's last element with a link that calls that function, so the page needs the
 * script for the link to work.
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
import net.rws.common.servlets.GenericAddForm;

public class AddClaimResponse extends GenericAddForm {

	private static final long serialVersionUID = 6076478403840872465L;
	
	public final static String FORM_ACTION = "/isg/employees/claims/AddClaimResponse";
	public final static String FORM_NAME = "AddClaimResponse";
	public final static String HEADER = "Add Claim Response - " +
	"<a href=\"\" onclick=\"return loadPopup('searchclaimsystem', '/isg/employees/claims/SearchClaimResponse');\">Search Existing</a> - " +
	"<a onclick=\"return closeOutcomeResponse();\" href=\"\">Close Window</a>";
	
	private static final String JSP = "/GenericForm.jsp";
	
	/**
	 * Only the presence of js is tested, so even an empty value selects the script branch; the
	 * writer is closed so nothing more is appended.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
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
		// Each call builds a new PersistenceInterface on "recalls".
		return new PersistenceInterface("recalls");
	}

	@Override
	protected String getSubmitLabel() {
		return "Add Claim Response";
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// Drops the final element from the superclass list; an empty list would make remove(-1)
		// throw IndexOutOfBoundsException.
		elements.remove(elements.size() - 1);
		elements.add(new Element("<a href=\"\" onclick=\"return submitAddClaimResponse()\">Add Claim Response</a>"));
		return elements;
	}
	
	private String getJSSubmit() {
		StringBuilder js = new StringBuilder();
		js.append("function submitAddClaimResponse() {\n");
		
		js.append("var element = document.getElementById('searchclaimsystem');\n");
		
		// Element ids and post keys share the ClaimResponse prefix plus the field name, so
		// renaming a field means changing both.
		js.append("var serviceId = document.getElementById('ClaimResponseserviceId').options[document.getElementById('ClaimResponseserviceId').selectedIndex].value;\n");
		js.append("var label = document.getElementById('ClaimResponselabel').value;\n");
		js.append("var content = document.getElementById('ClaimResponsecontent').value;\n");
		// The checkbox posts 'true' only when checked.
		js.append("var active = document.getElementById('ClaimResponseactive').checked ? 'true' : '';\n");
		js.append("var solicitationContent = document.getElementById('ClaimResponsesolicitationContent').value;\n");
		js.append("console.log('content: '+content);");
		
		js.append("\nvar response = postData({");
		js.append("'ClaimResponseserviceId': serviceId, 'ClaimResponselabel': label, ");
		js.append("'ClaimResponsecontent': content, 'ClaimResponseactive': active, 'ClaimResponsesolicitationContent': solicitationContent");
		// FORM_ACTION is spliced in so the post returns to this servlet, with loadFunction handed
		// to postData.
		js.append("}, '" + FORM_ACTION + "', loadFunction);\n");
	    // The target element is cleared and shown a loader image while the post runs; returning
	    // false keeps the link from following its empty href.
	    js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
	    js.append("element.innerHTML = '';\n");
	    js.append("return false;");
		js.append("}\n");
		
		return js.toString();
	}

	@Override
	protected String getDescription() {
		// Placeholder key words listed under the form for use in response content.
		return "<b>Key Words:</b>$APPLIANCE_AGE, $AMOUNT_APPROVED, $AMOUNT_REQUESTED, $POLICY_EXPIRATION";
	}
}
