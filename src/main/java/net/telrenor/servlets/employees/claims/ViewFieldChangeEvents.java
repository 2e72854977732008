/*
 * Handles GET requests that show a claim's change history. It reads the "id" value, loads that
 * ClaimV2, and fetches every FieldChangeEvent whose objectId or parentId matches either the
 * claim's id or its claim system's id, sorted ascending. It also builds id-to-name lookups for
 * employee users and for claim systems. One PersistenceInterface serves all these queries and is
 * closed before the events and both maps are put on the request and forwarded to JSP. A request
 * without a valid id gets no forward and no attributes.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimSystem;
import net.telrenor.data.products.claims.ClaimV2;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.SearchCriteria;

/**
 * Reachable only over a confidential transport, and only by the admin, employeeadmin or employee
 * roles.
 */
@WebServlet(urlPatterns = { "/isg/employees/claims/ViewFieldChangeEvents" })
@ServletSecurity(value=@HttpConstraint(transportGuarantee = ServletSecurity.TransportGuarantee.CONFIDENTIAL, rolesAllowed = {"admin", "employeeadmin", "employee"}))
public class ViewFieldChangeEvents extends GenericForm {
	private static final long serialVersionUID = -3335304651219119709L;
	private static final String JSP = "/isg/employees/warranty/ViewFieldChangeEvents.jsp";
	// Request attribute key under which the user id-to-username map is published.
	public static String USERS = "users";
	
	// POST writes nothing; only GET renders the history.
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
		// A missing or non-numeric id becomes 0, which the guard below treats as no claim.
		long claimId = ValidationUtility.isValidLong((String)values.get("id")) ? Long.parseLong((String) values.get("id")) : 0;
		PersistenceInterface pi = null;
		List<FieldChangeEvent> fieldChangeEvents = null;
		ClaimV2 claim = null;
		List<User> users = null;
		List<ClaimSystem> claimSystems = null;
		Map<Long, String> usernamesById = null;
		Map<Long, String> claimSystemsById = null;
		
		// Returns before any connection is opened, so nothing is set on the request and nothing is
		// forwarded.
		if (claimId == 0) {
			return;
		}
		
		// Every lookup shares this one connection. The finally block closes it even if a query
		// throws, and forwarding happens only after it is closed.
		try {
			pi = new PersistenceInterface("recalls");
			claim = DatabaseRoutines.getObjectById(pi, claimId, ClaimV2.class);
			fieldChangeEvents = getFieldChangeEvents(pi, claim);
			users = net.telrenor.util.DatabaseRoutines.getUsers(pi, ServletConstants.EMPLOYEE_ROLES);
			usernamesById = getUsernamesById(users);
			// An empty criteria list is passed, so the search is not narrowed by any field.
			claimSystems = pi.searchClassByCriteria(ClaimSystem.class, new ArrayList<SearchCriteria>());
			claimSystemsById = getClaimSystemsById(claimSystems);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// The JSP gets the sorted events and the two lookup maps under these three keys.
		request.setAttribute("values", fieldChangeEvents);
		request.setAttribute(USERS, usernamesById);
		request.setAttribute("claimSystem", claimSystemsById);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	// Maps each claim system id to its system name; if an id repeats, the later entry wins.
	private Map<Long, String> getClaimSystemsById(List<ClaimSystem> claimSystems) {
		Map<Long, String> claimSystemsById = new HashMap<>();
		
		for (ClaimSystem claimSystem : claimSystems) {
			claimSystemsById.put(claimSystem.getId(),claimSystem.getSystem());
		}
		
		return claimSystemsById;
	}

	// Maps each user id to its username; if an id repeats, the later entry wins.
	private Map<Long, String> getUsernamesById(List<User> users) {
		Map<Long, String> usernamesById = new HashMap<>();
		
		for (User user : users) {
			usernamesById.put(user.getId(), user.getUserName());
		}
		
		return usernamesById;
	}

	// Matches events in a single OR of two IN tests. Example: for claim 42 with claim system 7,
	// the id list is [42, 7], and an event matches if objectId or parentId is 42 or 7. The result
	// is then reordered by FieldChangeEventUtility with "ASC".
	@SuppressWarnings("unchecked")
	private List<FieldChangeEvent> getFieldChangeEvents(PersistenceInterface pi, ClaimV2 claim) {
		List<Long> claimIds = getClaimIds(claim);
		List<FieldChangeEvent> fieldChangeEvents = null;
		List<SearchCriteria> constraints = new ArrayList<>();
		
		constraints.add(
			new SearchCriteria("or", 
				new SearchCriteria("objectId", claimIds, SearchCriteria.searchTypes.IN), 
				new SearchCriteria("parentId", claimIds, SearchCriteria.searchTypes.IN), 
			SearchCriteria.searchTypes.OR)
		);
		
		fieldChangeEvents = (List<FieldChangeEvent>) pi.searchClassByCriteria(FieldChangeEvent.class, constraints);
		fieldChangeEvents = FieldChangeEventUtility.orderFieldChangeEvents(fieldChangeEvents, "ASC");
		
		return fieldChangeEvents;
	}
	
	// The claim's own id always comes first. The claim system's id is added only when one is
	// attached, so the list holds one or two ids.
	private List<Long> getClaimIds(ClaimV2 claim) {
		List<Long> claimIds = new ArrayList<>();
		claimIds.add(claim.getId());
		
		if (claim.getClaimSystem() != null) {
			claimIds.add(claim.getClaimSystem().getId());
		}
		
		return claimIds;
	}

	// Neither of these GenericForm hooks is called from doGet; both return null.
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
	
}
