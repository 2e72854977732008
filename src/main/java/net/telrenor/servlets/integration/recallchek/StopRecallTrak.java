/*
 * Turns off marketing for one property's RecallChek on behalf of an integration client, with the
 * property id sent as confirmationNumber. doGet first checks that all four credentials are
 * present, then logs in through IntegrationServletUtility, returning the errors at once after
 * either step fails. It then parses confirmationNumber, loads the property and, if nothing went
 * wrong, sets marketable to false and saves. The outcome is written as an IntegrationResponse in
 * the format chosen by whether a json parameter was sent, and POST is handled the same way as GET.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;

import org.apache.log4j.Logger;

/**
 * Marks the RecallChek of the property identified by confirmationNumber as
 * not marketable, after validating the integration and inspector logins.
 * 
 */
public class StopRecallTrak extends HttpServlet {
	private static Logger log = Logger.getLogger(StopRecallTrak.class);
	private static final long serialVersionUID = -3242304565319439793L;

	/**
	 * Used both as the request parameter name and as the single error-map key for errors 437, 438
	 * and 439, so at most one of them is reported.
	 */
	private static final String CONFIRMATION_NUMBER = "confirmationNumber";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		String integrationUserName = request
				.getParameter("integrationUserName");
		String integrationPassword = request
				.getParameter("integrationPassword");
		String inspectorUserName = request
				.getParameter("inspectorUserName");
		String inspectorPassword = request
				.getParameter("inspectorPassword");
		String confirmationNumber = request.getParameter(CONFIRMATION_NUMBER);
		// Only the parameter's presence matters; any value, even an empty one, selects the JSON
		// format.
		boolean jsonResponse = request
				.getParameter("json") != null;
		log.info("Got a integration/StopRecallTrak Request");
		// Stays empty unless the save succeeds, and is sent as the confirmation text either way.
		String confirmation = "";
		try {
			// Checked before the database is opened, so an early return leaves pi null and nothing
			// is closed.
			IntegrationServletUtility.validateCredentialsPresent(
					integrationUserName, integrationPassword,
					inspectorUserName, inspectorPassword, errors);
			if (errors.size() > 0) {
				log.warn("Invalid inspector/integration information "
						+ integrationUserName + " " + inspectorUserName);
				IntegrationServletUtility.sendResponse(confirmationNumber,
						errors, jsonResponse, out);
				return;
			}
			pi = new PersistenceInterface();

			IntegrationServletUtility.validateLogin(pi, integrationUserName,
					integrationPassword, inspectorUserName, inspectorPassword,
					errors);
			if (errors.size() > 0) {
				log.warn("Invalid inspector/integration information "
						+ integrationUserName + " " + inspectorUserName);
				IntegrationServletUtility.sendResponse(confirmationNumber,
						errors, jsonResponse, out);
				return;
			}

			log.info("Got valid login information for integration/StopRecallTrak Request");
			ResidentialProperty property = null;
			if (confirmationNumber == null) {
				log.warn("null value passed for " + CONFIRMATION_NUMBER);
				IntegrationError error = new IntegrationError(
							"No " + CONFIRMATION_NUMBER + " sent", "437");
				errors.put(CONFIRMATION_NUMBER, error);
			} else {
				// A failed parse leaves 0 here, but the containsKey check below then skips the
				// lookup; for example "12a" gives error 438, while "0042" parses to 42.
				long propertyId = 0;
				try {
					propertyId = Long.parseLong(confirmationNumber);
				} catch (NumberFormatException e) {
					log.warn("Invalid " + CONFIRMATION_NUMBER + " passed", e);
					IntegrationError error = new IntegrationError(
							"The " + CONFIRMATION_NUMBER
									+ " was not a valid integer", "438");
					errors.put(CONFIRMATION_NUMBER, error);
				}
				if (!errors.containsKey(CONFIRMATION_NUMBER)) {
					property = pi.getPropertyById(propertyId);
					// A well-formed id with no stored property gives error 439.
					if (property == null) {
						log.warn("Invalid " + CONFIRMATION_NUMBER
								+ ".  No property associated with that "
								+ CONFIRMATION_NUMBER);
						log.warn("null value passed for " + CONFIRMATION_NUMBER);
						IntegrationError error = new IntegrationError(
								"There is no property associated with this "
										+ CONFIRMATION_NUMBER, "439");
						errors.put(CONFIRMATION_NUMBER, error);
					}
				}
			}
			if (errors.size() > 0) {
				log.warn("Invalid data submitted to integration/StopRecallTrak "
						+ integrationUserName + ", " + inspectorUserName);
			} else {

				log.info("Setting marketable to false for "
							+ confirmationNumber
							+ " integration/StopRecallTrak Request");
					property.getRecallChek().setMarketable(false);
					// Reports "Updated" only when save and close both return true; the && skips
					// close when save fails, and the finally block calls close again in every case
					// because pi is non-null.
					if (pi.save(property) && pi.close())
						confirmation = "Updated";
					else {
						IntegrationError error = new IntegrationError(
								"An error occurred while trying to save the property.  Property not submitted",
								"432");
						errors.put("An error occurred while trying to save the property.  Property not submitted",
								error);
					}

			}

			// On failure the confirmation is the empty string, and the error list stays null when
			// the map is empty.
			IntegrationResponse integrationReponse = new IntegrationResponse(
					confirmation,
					(errors.size() == 0 ? null : IntegrationServletUtility
							.getErrorListFromMap(errors)));
			String xmlResponse = integrationReponse
					.getResponse(jsonResponse);
			out.print(xmlResponse);
		} finally {
			if (pi != null)
				pi.close();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST takes exactly the same path as GET.
		doGet(request, response);
	}

}
