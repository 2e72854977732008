/*
 * Lets a company administrator load, create, update and delete the inspector accounts of the
 * company held in the session. Each handler opens a PersistenceInterface, loads the company by
 * companyId, closes it in finally and forwards to the same form page. Form fields travel both ways
 * under the same constant names: getInspectorFromForm reads them as parameters into an
 * InspectorAccountResponse and setInspectorAttributes writes them back as attributes. Each action
 * on a selected id first checks through belongsToCompany that the id is in this company's
 * inspector list.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class ManageInspectorAccounts extends HttpServlet {

	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(ManageInspectorAccounts.class);

	/**
	 * Checkbox fields such as ACTIVE, AUTOFILL, CMI and LIMIT_SEARCH count as true when their
	 * parameter is present at all.
	 */
	public static final String ACTIVE = "active";
	public static final String INSPECTOR_ACCOUNT = "inspectorAccount";
	public static final String INSPECTOR_NAME_LOOKUP = "inspectorNameLookup";
	public static final String INSPECTOR_NAME_SELECTED = "inspectorNameSelected";
	public static final String INSPECTOR_NAME = "contactName";
	public static final String INSPECTOR_EMAIL = "email";
	public static final String INSPECTOR_PHONE = "inspectorPhone";
	public static final String ROLE = "role";
	public static final String AUTOFILL = "autofill";
	public static final String LIMIT_SEARCH = "limitSearch";
	public static final String CMI = "cmi";
	public static final String COMPANY_CMI = "companyCMI";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String CONFIRM_PASSWORD = "confirmPassword";
	public static final String SUBMIT_VALUE = "submitValue";
	public static final String IS_TECHNICIAN = "isTechnician";
	public static final String DELETE = "delete";
	public static final String ADD_UPDATE = "addUpdate";

	private static final String JSP = "/isg/inspectors/recallchek/ManageInspectorAccounts.fjsp";

	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			long companyId = (Long) session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
		
			refreshInspectorData(request, currentInspectorGroup, pi);
			
			request.setAttribute(INSPECTOR_NAME_LOOKUP, getInspectorNames(currentInspectorGroup.getInspectors()));	
			request.setAttribute("error", new HashMap<String, String>());
			request.setAttribute(COMPANY_CMI, currentInspectorGroup.isCmi());
			
			// IS_TECHNICIAN is set only for service technician companies; otherwise the attribute
			// is absent.
			if (BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(currentInspectorGroup.getAccountType())) {
				request.setAttribute(IS_TECHNICIAN, true);
			}
		} finally {
			if (pi != null) pi.close();		
		}
		
		request.getRequestDispatcher(getJsp()).forward(request, response);
	}

	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		String delete = request.getParameter(DELETE);
		String submitValue = request.getParameter(SUBMIT_VALUE);
		

		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
		
			long companyId = (Long) session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			
			request.setAttribute("error", new HashMap<String, String>());
			
			// The lookupCompany submit only loads the chosen inspector into the form, a delete
			// parameter removes the chosen account, and anything else is handled as add or update.
			if ("lookupCompany".equals(submitValue)) {
				refreshInspectorData(request, currentInspectorGroup, pi);
				request.setAttribute(INSPECTOR_NAME_LOOKUP, getInspectorNames(currentInspectorGroup.getInspectors()));
			} else if (delete != null) { 
				// Set before deleting; on success deleteSubAccount replaces it with a list without
				// the removed inspector.
				request.setAttribute(INSPECTOR_NAME_LOOKUP, getInspectorNames(currentInspectorGroup.getInspectors()));
				request.setAttribute("error", deleteSubAccount(request, currentInspectorGroup, pi));
			} else { 
				request.setAttribute("error", addUpdateInspector(request, currentInspectorGroup, pi));
				// Reloaded so the lookup shows the new or renamed inspector with its current
				// active state.
				currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
				request.setAttribute(INSPECTOR_NAME_LOOKUP, getInspectorNames(currentInspectorGroup.getInspectors()));
			}
			request.setAttribute(COMPANY_CMI, currentInspectorGroup.isCmi());
			
			if (BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(currentInspectorGroup.getAccountType())) {
				request.setAttribute(IS_TECHNICIAN, true);
			}
		} finally {
		
			if (pi!= null ) pi.close();			
		}
		
		request.getRequestDispatcher(getJsp()).forward(request, response);
	}

	/**
	 * Returns the error map, empty on success; a non-blank selected id updates that inspector, a
	 * blank or missing one creates a new account.
	 */
	private Map<String, String> addUpdateInspector(HttpServletRequest request, BillableGroup company, PersistenceInterface pi) {
		
		Map<String, String> errors = new HashMap<>();
		InspectorAccountResponse response = getInspectorFromForm(request);
		Inspector newInspector = response.getInspector();
		String inspectorNameSelected = response.getInspectorNameSelected();
		// the roles the form offers
		List<String> roles = BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(company.getAccountType()) ? Arrays.asList("techadmin") : Arrays.asList("inspector", "inspectoradmin", "inspectorsalesrep");
		// A missing or unlisted role is recorded but validation still runs, so all field errors
		// show together and the role error alone blocks saving.
		if (!roles.contains(newInspector.getRole())) {
			errors.put(ROLE, "*Choose a role from the list");
		}
		if (inspectorNameSelected!= null && inspectorNameSelected.length() > 0) {

			// A non-numeric id throws NumberFormatException out of this method; only the delete
			// path catches exceptions.
			long inspectorId = Long.parseLong(inspectorNameSelected);
			Inspector existingInspector = DatabaseRoutines.getObjectById(pi, inspectorId, Inspector.class);
			
			// An id outside this company's list records an error, skips validation and leaves the
			// stored inspector unchanged.
			if (!belongsToCompany(existingInspector, company)) {
				errors.put(INSPECTOR_NAME_SELECTED, "*Inspector account not found");
			} else {
				errors = validateInspectorAccount(existingInspector, response, errors, pi);
			}
			if (errors.size() == 0) {
				User user = existingInspector.getUser();

				user.setUserName(newInspector.getUser().getUserName());
				// Only a non-blank password replaces the stored one; username, role and active
				// flag are overwritten from the form every time.
				if (ValidationUtility.isValidString(response.getPassword())) {
					user.setPassword(response.getPassword());
				}
				user.setRole(newInspector.getRole());
				user.setActive(response.isActive());
				
				copyInspector(existingInspector, newInspector);
				request.setAttribute("message", "User Account Updated");
			} else {
				// Stored values are written first; setInspectorAttributes below then overwrites
				// every form field with the submitted ones, so the page shows what was typed in
				// both outcomes.
				refreshInspectorData(request, company, pi);
				request.setAttribute("error", errors);
			}
			setInspectorAttributes(request, response);	
			request.setAttribute(INSPECTOR_NAME_SELECTED, inspectorNameSelected);
		} else {
			// add new account
			errors = validateInspectorAccount(new Inspector(), response, errors, pi);
			
			if (errors.size() == 0) {
				// The new inspector is tied to the company, added to its list, and takes its
				// notes-form and serial-number flags from the company preferences.
				newInspector.setCompany(company);
				newInspector.setShowNotesForm(company.getCompanyPreferences().isShowNotesForm());
				newInspector.setShowSNForm(company.getCompanyPreferences().isShowSerialNumber());
				company.getInspectors().add(newInspector);
				User user = newInspector.getUser();
				user.setActive(response.isActive());
				user.setPassword(response.getPassword());
				user.setRole(newInspector.getRole());
								
				// flush runs only when save returns false; either returning true sets the message,
				// and if both return false only a log entry is written.
				if (pi.save(user) || pi.flush()) {
					request.setAttribute("message", "User Account Created");
				} else {
					log.error("Error saving inspector user account " + newInspector.getUser().getUserName());
				}
			} else {
				request.setAttribute("error", errors);
				setInspectorAttributes(request, response);					
			}
		}
		return errors;
	}

	/**
	 * Copies the six profile fields; username, password, role and active are set on the User by
	 * the caller.
	 */
	private static void copyInspector(Inspector existingInspector, Inspector newInspector) {
		
		existingInspector.setAutoFillName(newInspector.isAutoFillName());
		existingInspector.setInspectorEmail(newInspector.getInspectorEmail());
		existingInspector.setInspectorName(newInspector.getInspectorName());
		existingInspector.setCellPhone(newInspector.getCellPhone());
		existingInspector.setCmi(newInspector.isCmi());
		existingInspector.setLimitSearch(newInspector.isLimitSearch());
	}

	/**
	 * A blank or missing selection does nothing and returns an empty map. The delete is refused if
	 * the inspector is not in the company's list or if its username equals the logged-in user's.
	 */
	private static Map<String, String> deleteSubAccount(HttpServletRequest request, BillableGroup company, PersistenceInterface pi) {
		
		String companyNameSelected = request.getParameter(INSPECTOR_NAME_SELECTED);
		Inspector inspector = null;
		
		Map<String, String> errors = new HashMap<String, String>();
		try {
			if (companyNameSelected != null && companyNameSelected.length() > 0) {
			
				long inspectorId = Long.parseLong(companyNameSelected);
				inspector = DatabaseRoutines.getObjectById(pi, inspectorId, Inspector.class);
				
				if (!belongsToCompany(inspector, company)) {
					errors.put(DELETE, "*Inspector account not found");
				} else if (request.getRemoteUser().equals(inspector.getUser().getUserName())) {
					errors.put(DELETE, "*You are currently logged into the account you are trying to delete. Please login to a different account to complete deletion.");
				} else {
					
					// Unlinked from the company and dropped from its list before the delete, then
					// flushed so a constraint failure surfaces inside the try.
					inspector.setCompany(null);
					company.getInspectors().remove(inspector);
					pi.getSession().delete(inspector);
					pi.getSession().flush();
					
					request.setAttribute("message", "User Account Deleted");		
					request.setAttribute(INSPECTOR_NAME_LOOKUP, getInspectorNames(company.getInspectors()));	
				}
			}
		} catch (Exception e) {
			// Any exception, including a non-numeric id or a flush failure, ends here: the error
			// is reported, the transaction rolled back, and the session cleared and closed.
			log.error("Error deleting inspector account " + companyNameSelected, e);
			errors.put(DELETE, "*Cannot Delete Account. Assigned to other records. Deactivate instead.");
			pi.getSession().getTransaction().rollback();
			pi.getSession().clear();
			pi.getSession().close();			
		}
		return errors;
	}

	/**
	 * With a selection in this company, fills the form from stored values with blank passwords; a
	 * selection outside the company sets nothing, and no selection sets only the active flag.
	 */
	private void refreshInspectorData(HttpServletRequest request, BillableGroup company, PersistenceInterface pi) {
		
		String companyNameSelected = request.getParameter(INSPECTOR_NAME_SELECTED);
		
		if (companyNameSelected!= null && companyNameSelected.length() > 0) {
		
			long inspectorId = Long.parseLong(companyNameSelected);
			Inspector inspector = DatabaseRoutines.getObjectById(pi, inspectorId, Inspector.class);
			User user = inspector != null ? inspector.getUser() : null;
			
			if (belongsToCompany(inspector, company)) {
				// The role is stored on the User, so it is copied onto the inspector for
				// setInspectorAttributes to read.
				inspector.setRole(user.getRole());
				setInspectorAttributes(request, getInspectorResponse(inspector));
				request.setAttribute(INSPECTOR_NAME_SELECTED, companyNameSelected);
			}
		} else {
			//account is active by default for new inspector accounts
			request.setAttribute(ACTIVE, true);
		}
	}

	/**
	 * Decided by id against the company's inspector list, so an inspector of another company
	 * fails, as does null.
	 */
	private static boolean belongsToCompany(Inspector inspector, BillableGroup company) {
		
		return inspector != null && getInspectorNames(company.getInspectors()).containsKey(inspector.getId());
	}

	private InspectorAccountResponse getInspectorResponse(Inspector inspector) {
		
		User user = inspector.getUser();
		
		InspectorAccountResponse response = new InspectorAccountResponse();
		response.setInspector(inspector);
		// the form shows no password: left blank, the stored one stays
		response.setPassword("");
		response.setConfirmPassword("");
		response.setActive(user.isActive());
		
		return response;
	}

	private void setInspectorAttributes(HttpServletRequest request, InspectorAccountResponse response) {
		
		Inspector inspector = response.getInspector();
		request.setAttribute(ACTIVE, response.isActive());
		request.setAttribute(INSPECTOR_NAME, inspector.getInspectorName());
		request.setAttribute(INSPECTOR_EMAIL, inspector.getInspectorEmail());
		request.setAttribute(AUTOFILL, inspector.isAutoFillName());
		request.setAttribute(USERNAME, inspector.getUser().getUserName());
		request.setAttribute(PASSWORD, response.getPassword());
		request.setAttribute(CONFIRM_PASSWORD, response.getConfirmPassword());
		request.setAttribute(INSPECTOR_PHONE, inspector.getCellPhone());
		request.setAttribute(CMI, inspector.isCmi());
		request.setAttribute(LIMIT_SEARCH, inspector.isLimitSearch());
		request.setAttribute(ROLE, inspector.getRole());
	}

	/**
	 * First inspector whose trimmed name equals the argument exactly; the argument itself is not
	 * trimmed, and null when none match.
	 */
	public static Inspector getInspectorByName(String inspectorName, List<Inspector> inspectors) {
		
		for (Inspector inspector : inspectors) {
			if (inspector.getInspectorName().trim().equals(inspectorName)) {
				return inspector;
			}
		}
		return null;
	}

	/**
	 * Adds errors to the given map and returns that same map. Email and phone are optional and
	 * format-checked only when non-blank; a username that differs from the existing inspector's
	 * must not match any user pi.getUserByName finds.
	 */
	private Map<String, String> validateInspectorAccount(Inspector existingInspector, InspectorAccountResponse response, Map<String, String> errors, PersistenceInterface pi) {
		
		Inspector inspector = response.getInspector();
		
		if (!ValidationUtility.isValidString(inspector.getInspectorName())) {
			errors.put(INSPECTOR_NAME, "*Inspector name required");
		}
		if (ValidationUtility.isValidString(inspector.getInspectorEmail()) && !ValidationUtility.isValidEmail(inspector.getInspectorEmail())) {
			errors.put(INSPECTOR_EMAIL, "*Invalid email format XXX@XXX.XXX");
		}
		
		if (ValidationUtility.isValidString(inspector.getCellPhone()) && !ValidationUtility.isValidPhoneNumberFormat(inspector.getCellPhone())) {
			errors.put(INSPECTOR_PHONE, "*Invalid phone number, XXX-XXX-XXXX");
		}
		
		if (!ValidationUtility.isValidString(inspector.getUser().getUserName())) {
			errors.put(USERNAME, "*Username required");
		} else if (existingInspector != null && !inspector.getUser().getUserName().equals(existingInspector.getUser().getUserName()) && pi.getUserByName(inspector.getUser().getUserName()).size() > 0) {
				errors.put(USERNAME, "*Username already in use.  Choose different username");
		}
		
		// A blank password is an error only when existingInspector has id 0; otherwise both fields
		// must match under Objects.equals. An update with both left blank passes and keeps the
		// stored password.
		if (!ValidationUtility.isValidString(response.getPassword()) && existingInspector.getId() == 0) {
			errors.put(PASSWORD, "*Password required");
		} else if (!Objects.equals(response.getPassword(), response.getConfirmPassword())) {
			errors.put(PASSWORD, "*Passwords must match.  Please reconfirm your password");
		}
		return errors;
	}

	/**
	 * Builds a fresh, unsaved Inspector and User from the parameters.
	 */
	private static InspectorAccountResponse getInspectorFromForm(HttpServletRequest request) {
		
		InspectorAccountResponse response = new InspectorAccountResponse();

		Inspector inspector = new Inspector();
		
		inspector.setAutoFillName(request.getParameter(AUTOFILL) != null);
		inspector.setInspectorEmail(request.getParameter(INSPECTOR_EMAIL));
		inspector.setInspectorName(request.getParameter(INSPECTOR_NAME));
		
		User user = new User();
		user.setUserName(request.getParameter(USERNAME));
		inspector.setUser(user);
		inspector.setCellPhone(request.getParameter(INSPECTOR_PHONE));
		inspector.setCmi(request.getParameter(CMI) != null);
		inspector.setLimitSearch(request.getParameter(LIMIT_SEARCH) != null);
		inspector.setRole(request.getParameter(ROLE));
		
		response.setActive(request.getParameter(ACTIVE) != null);
		response.setInspector(inspector);
		response.setPassword(request.getParameter(PASSWORD));
		response.setConfirmPassword(request.getParameter(CONFIRM_PASSWORD));
		
		response.setInspectorNameSelected(request.getParameter(INSPECTOR_NAME_SELECTED));
		
		return response;
	}

	/**
	 * Keeps list order through LinkedHashMap; a repeated id keeps its first entry. Each label is
	 * the name followed by (Active) or (Inactive), and belongsToCompany uses the keys for
	 * membership.
	 */
	public static Map<Long,String> getInspectorNames(List<Inspector> inspectors) {
		
		Map<Long,String> inspectorNames = new LinkedHashMap<Long,String>();
		for (Inspector inspector : inspectors) {
			if (!inspectorNames.containsKey(inspector.getId())) {
				String active = inspector.getUser().isActive() ? "(Active)" : "(Inactive)";
				inspectorNames.put(inspector.getId(), inspector.getInspectorName() + " " + active);
			}
		}
		return inspectorNames;
	}

	protected String getJsp() {
		return JSP;
	}
}
