/*
 * Lets the account holder whose RecallChek id sits in the session view and edit the property's
 * contact details, address and login. Each request first reads the form parameters into a new,
 * unsaved property graph. It then checks that graph against the stored property. If there are no
 * warnings, it copies the fields onto the stored property and its user. Either way it forwards to
 * the JSP with a "property" request attribute. POST runs the same path as GET, and the
 * PersistenceInterface opened for the request is closed in the finally block.
 */
package net.telrenor.servlets.consumers.recallchek;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class UpdateAccountInformation
 */
public class UpdateAccountInformation extends HttpServlet {
	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(UpdateAccountInformation.class);

	/**
	 * These parameter names are also the keys of the warnings map, so the JSP can find a field's
	 * warning under the field's own name.
	 */
	private static String FIRST_NAME = "firstName";
	private static String LAST_NAME = "lastName";

	private static String EMAIL = "email";
	private static String PHONENUMBER = "phonenumber";

	private static String STREET = "street";
	private static String ZIPCODE = "zipcode";

	private static String CITY = "city";
	private static String STATE = "state";

	private static String USER = "username";
	private static String PASSWORD = "password";

	/**
	 * A value must have at least this many characters: a 6-character username gets a warning and a
	 * 7-character one passes.
	 */
	private static final int USERNAME_MIN_LENGTH = 7;
	private static final int PASSWORD_MIN_LENGTH = 7;

	private static final String JSP = "/isg/consumers/recallchek/UpdateAccountInformation.fjsp";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PersistenceInterface pi = null;

		try {
			log.info("Getting session");
			// Passing false means no new session is made, so a visitor without a session is sent
			// 401 below instead of getting an empty session.
			HttpSession session = request.getSession(false);
			pi = new PersistenceInterface();
			log.info("Opening DB connection");

			Object recallchekAttr = (session == null) ? null : session.getAttribute("recallchek");
			if (recallchekAttr == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			// The attribute must hold a Long; it is unboxed here.
			long recallchekId = (Long) recallchekAttr;

			log.info("Getting property id");
			RecallChek recallchek = DatabaseRoutines.getObjectById(pi, recallchekId, RecallChek.class);

			log.info("Getting property from db");
			ResidentialProperty property = recallchek.getProperty();
			// The form graph is built on every request, even when no form was posted.
			ResidentialProperty newProperty = getProperty(pi, request);
			
			log.info("Getting property from form");
			Map<String, String> warnings = validateProperty(property, newProperty, pi);

			// The returned user is not used.
			recallchek.getUser();

			// With no warnings the stored property is updated in place and then forwarded, so the
			// page shows the saved values.
			if (warnings.size() == 0) {
				updatePropertyInfo(property, newProperty, pi);

				request.setAttribute("property", property);

				RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
				dispatcher.forward(request, response);

			} else {
				log.info("got warnings");
				// After a submit that fails validation, the user's own input is sent back with the
				// warnings so nothing typed is lost. A request that has warnings but no submit
				// parameter, such as a first page load, shows the stored property with no
				// messages.
				if (request.getParameter("submit") != null) {
					log.info("got warnings on submit");
					request.setAttribute("warnings", warnings);
					request.setAttribute("property", newProperty);
				} else {
					log.info("got warnings on get");
					request.setAttribute("property", property);
				}

				RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
				dispatcher.forward(request, response);
			}
		} finally {
			// This also runs after the early return for 401 and when an exception is thrown, so
			// the connection is released on every path.
			if (pi != null) {
				pi.close();
			}
		}

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Copies every edited field onto the stored property; the client email is taken from the
	 * CLIENT entry of the new property's email map. The user is changed only when the username
	 * differs or a password was entered. A blank password field keeps the old password: for
	 * example, the same username with an empty password leaves the user untouched.
	 */
	private void updatePropertyInfo(ResidentialProperty originalProperty, ResidentialProperty newProperty, PersistenceInterface pi) {
		originalProperty.setCity(newProperty.getCity());
		originalProperty.setClientEmails(newProperty.getEmails().get(ResidentialProperty.EmailType.CLIENT));
		originalProperty.setFirstName(newProperty.getFirstName());
		originalProperty.setLastName(newProperty.getLastName());
		originalProperty.setState(newProperty.getState());
		originalProperty.setStreet(newProperty.getStreet());
		originalProperty.setZipcode(newProperty.getZipcode());
		originalProperty.setPhoneNumber(newProperty.getPhoneNumber());
		
		// equals is called on the stored username, so the stored user must have a non-null
		// username.
		if(!originalProperty.getRecallChek().getUser().getUserName().equals(newProperty.getRecallChek().getUserName())
				|| ValidationUtility.isValidString(newProperty.getRecallChek().getPassword()))
		{
			User user = originalProperty.getRecallChek().getUser();
			user.setUserName(newProperty.getRecallChek().getUserName());
			
			if(ValidationUtility.isValidString(newProperty.getRecallChek().getPassword()))
				user.setPassword(newProperty.getRecallChek().getPassword());
		}
		
	}

	/**
	 * Builds a property, RecallChek and User linked to each other and not loaded from the
	 * database. The username and password are set on both the User and the RecallChek, and
	 * validation and update read them back through the RecallChek.
	 */
	private ResidentialProperty getProperty(PersistenceInterface pi, HttpServletRequest request) {
		String firstName = request.getParameter(FIRST_NAME);
		String lastName = request.getParameter(LAST_NAME);
		String email = request.getParameter(EMAIL);
		String phonenumber = request.getParameter(PHONENUMBER);
		String street = request.getParameter(STREET);
		String zipcode = request.getParameter(ZIPCODE);
		String city = request.getParameter(CITY);
		String state = request.getParameter(STATE);
		String username = request.getParameter(USER);
		String password = request.getParameter(PASSWORD);
		
		ResidentialProperty property = new ResidentialProperty();
		RecallChek recallChek = new RecallChek();
		User user = new User();
		recallChek.setUser(user);
		recallChek.setProperty(property);
		property.getProducts().add(recallChek);
		user.setUserName(username);
		user.setPassword(password);
		
		property.setFirstName(firstName);
		property.setLastName(lastName);
		// The single email parameter is stored as the client emails, which validation and update
		// later read as the CLIENT entry of getEmails().
		property.setClientEmails(email);
		property.setPhoneNumber(phonenumber);
		property.setStreet(street);
		property.setZipcode(zipcode);
		property.setCity(city);
		property.setState(state);
		property.getRecallChek().setUserName(username);
		property.getRecallChek().setPassword(password);

		return property;
	}

	/**
	 * Returns field name to message, and an empty map means the input is valid. Phone and password
	 * are optional and are only format- or length-checked when given. oldProperty is used only to
	 * see whether the username changed, and pi only to look up clashes.
	 */
	private Map<String, String> validateProperty(ResidentialProperty oldProperty, 
			ResidentialProperty newProperty,
			PersistenceInterface pi) {

		Map<String, String> warnings = new HashMap<String, String>();

		if (!ValidationUtility.isValidString(newProperty.getFirstName())) {
			warnings.put(FIRST_NAME, "* First Name Required");
		}

		if (!ValidationUtility.isValidString(newProperty.getLastName())) {
			warnings.put(LAST_NAME, "* Last Name Required");
		}

		if (!ValidationUtility.isValidEmail(newProperty.getEmails().get(ResidentialProperty.EmailType.CLIENT))) {
			warnings.put(EMAIL, "* Email Required in XXX@XXX.XXX Format");
		}

		if (ValidationUtility.isValidString(newProperty.getPhoneNumber())) {

			if (!ValidationUtility.isValidPhoneNumberFormatMany(newProperty.getPhoneNumber())) {
				warnings.put(PHONENUMBER, "* Phone Number Required in XXXXXXXXXX");
			}
		}

		if (!ValidationUtility.isValidString(newProperty.getStreet())) {
			warnings.put(STREET, "* Street Address Required");
		}

		if (!ValidationUtility.isValidString(newProperty.getCity())) {
			warnings.put(CITY, "* City Required");
		}

		if (!ValidationUtility.isValidString(newProperty.getState())) {
			warnings.put(STATE, "* State Required");
		}

		if (!ValidationUtility.isValidZipcode(newProperty.getZipcode())) {
			warnings.put(ZIPCODE, "* Zipcode Required in XXXXX or XXXXX-XXXX Format");
		}

		// The else-if chain gives at most one username warning: missing, then too short, then
		// already taken.
		if (!ValidationUtility.isValidString(newProperty.getRecallChek().getUserName())) {
			warnings.put(USER, "* Please provide a username for your account");
		} else if (newProperty.getRecallChek().getUserName().length() < USERNAME_MIN_LENGTH) {
			warnings.put(USER, "* Your username must be atleast " + USERNAME_MIN_LENGTH + " characters in length.");
		} else if(!oldProperty.getRecallChek().getUser().getUserName()
				.equals(newProperty.getRecallChek().getUserName()))
		{
			if(pi.getUserByName(newProperty.getRecallChek().getUserName()).size() != 0)
				warnings.put(USER, "* The username provided is already in use");
		}

		if (ValidationUtility.isValidString(newProperty.getRecallChek().getPassword())) {
			if (newProperty.getRecallChek().getPassword().length() < PASSWORD_MIN_LENGTH) {
				warnings.put(PASSWORD, "* Your password must be atleast " + PASSWORD_MIN_LENGTH + " characters in length");
			}
		}

		return warnings;
	}

}
