/*
 * Writes one extended service's stored terms text as the raw response body. The service is looked
 * up by the serviceFor entry of a values map already set as a request attribute, and POST does the
 * same.
 */
package net.telrenor.servlets.consumers.extendedservices;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedService;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class GetTerms extends GenericForm {

	private static final long serialVersionUID = -8780118507731877463L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// serviceFor is read from the request's "values" attribute, not from a parameter, so
		// earlier code must have put that map on the request.
		Map<String, Object> values = (Map<String, Object>)request.getAttribute("values");
		String serviceIdString = (String) values.get("serviceFor");
		long serviceId = 0;
		
		PersistenceInterface pi = null;
		ExtendedService service = null;
		String terms = null;
		try{
			// A missing or non-numeric id, such as "abc", makes parseLong throw, and the method
			// returns with an empty body.
			serviceId = Long.parseLong(serviceIdString);
			pi = new PersistenceInterface();
			service = DatabaseRoutines.getObjectById(pi, serviceId, ExtendedService.class);
			if (service != null)
				terms = service.getTerms();
		}catch(NumberFormatException e){
			//Invalid service id: write nothing
			return;
		}finally{
			if (pi != null)
				pi.close();
		}
		// An unknown service, or a service without terms, also leaves the body empty.
		if (terms == null)
			return;
		response.getWriter().write(terms);
		response.flushBuffer();
	}

	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * doGet builds no form, so both GenericForm hooks return null.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}


	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
