/*
 * Checks the add-card servlet when the payment gateway declines the card. The test saves a company
 * and puts its id in the session map, then posts a filled card form through proxy request, session
 * and dispatcher objects. Those proxies write everything the servlet sets into plain maps, so the
 * assertions can read the forward target and the error. It then reloads the company in a new
 * persistence session to confirm that no CIM id and no payment profile were stored.
 */
package net.telrenor.servlets.inspectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;

import org.junit.Test;

/** An inspector adds a card: the payment gateway refuses it and the form shows the gateway's error. */
public class AddCardTest {

	@Test
	public void refusedCardIsShownWithTheGatewayError() throws Exception {
		// The company is saved in its own persistence session, and that session is closed before
		// the servlet runs.
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Card Test Inspections");
		pi.save(company);
		pi.close();
		Map<String, Object> attributes = new HashMap<String, Object>();
		Map<String, Object> session = new HashMap<String, Object>();
		// The servlet gets its company from the "companyId" session attribute, which points it at
		// the company saved above.
		session.put("companyId", company.getId());
		// The form is a flat list of name, value pairs, which request() reads two entries at a
		// time, so its length must be even.
		String[] form = { "firstName", "Pat Doe", "address", "1 Main St", "city", "Springfield", "state", "IL",
				"zipcode", "62701", "creditcardnumber", "4111111111111111", "expirationMonth", "12",
				"expirationYear", "2030", "ccv", "123", "paymentProfileType", "Default Profile" };

		// The response is null, so every check reads the request attributes and the forward target
		// recorded by the proxies.
		new AddCard().doPost(request(form, attributes, session), null);

		assertEquals(AddCard.JSP, attributes.get("forwardedTo"));
		// The "error" attribute is itself a map, and the gateway's message is stored under its
		// "error" key.
		assertEquals("Declined: no payment gateway is connected.", ((Map<?, ?>) attributes.get("error")).get("error"));
		pi = new PersistenceInterface();
		try {
			// The company is reloaded in a fresh session so the checks see what was stored, not
			// the object held in memory.
			company = DatabaseRoutines.getObjectById(pi, company.getId(), BillableGroup.class);
			assertNull(company.getCimId());
			assertEquals(0, company.getPaymentProfiles().size());
		} finally {
			pi.close();
		}
	}

	/** A form POST; its attributes, the forward target ("forwardedTo") and its session are kept in the maps. */
	private static HttpServletRequest request(String[] form, Map<String, Object> attributes, Map<String, Object> session) {
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		// An odd-length form would make form[i + 1] throw ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < form.length; i += 2) {
			parameters.put(form[i], new String[] { form[i + 1] });
		}
		HttpSession httpSession = (HttpSession) proxy(HttpSession.class, session, null);
		return (HttpServletRequest) Proxy.newProxyInstance(AddCardTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return "POST";
			case "getContentType": return "application/x-www-form-urlencoded";
			case "getParameterMap": return parameters;
			// Only the first value of a parameter is returned, and an unknown name gives null.
			case "getParameter": return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
			case "getSession": return httpSession;
			// Each dispatcher is built for the path it was asked for, so its forward records that
			// exact path.
			case "getRequestDispatcher": return proxy(RequestDispatcher.class, attributes, (String) a[0]);
			// Any other request method falls through to the attribute handler, which has no
			// forward path.
			default: return handler(attributes, null).invoke(p, m, a);
			}
		});
	}

	private static Object proxy(Class<?> type, Map<String, Object> attributes, String path) {
		return Proxy.newProxyInstance(AddCardTest.class.getClassLoader(), new Class<?>[] { type }, handler(attributes, path));
	}

	private static InvocationHandler handler(Map<String, Object> attributes, String path) {
		return (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute": return attributes.get(a[0]);
			case "setAttribute": return attributes.put((String) a[0], a[1]);
			case "removeAttribute": return attributes.remove(a[0]);
			// A forward only records the dispatcher's path under "forwardedTo" in the attribute
			// map.
			case "forward": return attributes.put("forwardedTo", path);
			// A proxy may not return null for a primitive return type, so the zero value of that
			// type is read from a new one-element array (0 for int, false for boolean); void and
			// object types get null.
			default: return m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
			}
		};
	}
}
