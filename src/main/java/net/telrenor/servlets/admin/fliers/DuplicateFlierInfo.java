/*
 * Copies an existing NewFlyerInfo on a GET request. It loads the record named by the "id"
 * parameter, builds a new one with the NewFlyerInfo copy constructor, saves it, and forwards to
 * ViewFlierInfo with either a message or an error attribute. A POST does nothing. The GenericForm
 * hooks for form values and elements return null because this class renders no form.
 */
package net.telrenor.servlets.admin.fliers;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.pdf.NewFlyerInfo;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class DuplicateFlierInfo extends GenericForm {

	private static final long serialVersionUID = 8263034280920119972L;
	
	private static Logger log = Logger.getLogger(DuplicateFlierInfo.class);

	public static final String FORM_ACTION = "/isg/admin/fliers/DuplicateFlierInfo";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;

		// A missing or non-numeric id throws NumberFormatException before any persistence work
		// starts.
		long id = Long.parseLong(request.getParameter("id"));

		try {
			pi = new PersistenceInterface("recalls");
			NewFlyerInfo toCopy = DatabaseRoutines.getObjectById(pi, id, NewFlyerInfo.class);
			NewFlyerInfo newObject = new NewFlyerInfo(toCopy);
			pi.save(newObject);
			
			// The confirmation includes the new record's id. Which attribute gets set depends only
			// on the result of close.
			if (pi.close()) {
				request.setAttribute("message", "Flyer duplicated.  Confirmation# " + newObject.getId());
			} else {
				request.setAttribute("error", "Error occurred duplicating " + this.getDesignatedClass().toString());
			}
			
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// Forwarding keeps the same request, so the target can read the message or error attribute
		// set just above.
		request.getRequestDispatcher("/isg/admin/fliers/ViewFlierInfo").forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
