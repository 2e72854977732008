/*
 * Checks whether a HomeVerified report exists for a property that GetPropertyInfo.doPost placed on
 * the request. It posts the property through HomeVerifiedAPI and reads the resulting status code.
 * If a report is found, the property goes into the session and the request is forwarded to the
 * payment page. Otherwise an error message is sent back to the property form. Both GET and POST
 * take this same path.
 */
package net.telrenor.servlets.homeverified;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.HomeVerifiedAPI;
import net.telrenor.data.homeverified.HomeVerifiedProperty;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ValidatePropertyInfo extends GenericForm {

	private static final long serialVersionUID = -6700228367571783621L;
	private static Logger log = Logger.getLogger(ValidatePropertyInfo.class);
	
	public static final String FORM_ACTION = "/homeverified/ValidatePropertyInfo";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The property arrives only as a request attribute set by GetPropertyInfo.doPost before
		// its forward, so a direct request finds none.
		HomeVerifiedProperty property = request.getAttribute(HomeVerifiedConstants.PROPERTY) != null ? (HomeVerifiedProperty) request.getAttribute(HomeVerifiedConstants.PROPERTY) : null;
		
		if (property == null) {
			log.warn("No property found in request");
			// Unlike the forwards below, this sends the client a redirect to the form path.
			response.sendRedirect(GetPropertyInfo.JSP);
		} else {
			if (doesHomeVerifiedReportExist(property)) {
				log.info("Home Verified Report exists, forwarding to payment page");
				HttpSession session = request.getSession();
				// Keeping the property in the session lets GetPropertyInfo.doGet prefill the form
				// when the user returns to edit it.
				session.setAttribute(HomeVerifiedConstants.PROPERTY, property);
				request.getRequestDispatcher("/homeverified/GetPaymentInfo.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp").forward(request, response);
			} else {
				log.info("Home Verified Report does not exist in system");
				Map<String,String> errors = new HashMap<String,String>();
				// The message is stored under the key "error" inside a map set as the "error"
				// attribute, the same attribute name GetPropertyInfo uses for its field errors.
				errors.put("error", "Unfortunately a HomeVerified report does not exist for the property data you have supplied.  Double check your property info to make sure it was entered correctly.");
				request.setAttribute("error",errors);
				request.getRequestDispatcher(GetPropertyInfo.JSP).forward(request, response);
			}
		}
	}
	
	private boolean doesHomeVerifiedReportExist(HomeVerifiedProperty property) {
		// The outcome is read from the property's status code after the call, not from a return
		// value. Only HOMEVERIFIED_REPORT_FOUND (1) counts as a report, so RECEIVED (100) and
		// NOT_FOUND (-300) both send the user back to the form.
		HomeVerifiedAPI.postHomeVerifiedProperty(property, true);
		return property.getStatusCode() == HomeVerifiedConstants.HOMEVERIFIED_REPORT_FOUND;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled the same way as GET; forwards from GetPropertyInfo.doPost arrive here.
		doGet(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
