/*
 * Logs an employee into an in-process web server and loads an invoice's modifications page. It
 * posts back every text and hidden input the form draws, with row 0 filled in with a description
 * and an amount. It then reloads the invoice and expects the typed credit under its description.
 * The server is started inside the test and stopped in finally, and the cookie manager carries the
 * login session from one request to the next.
 */
package net.telrenor.servlets.employees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telrenor.WebAppServer;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;

import org.junit.Test;

/** An employee opens an invoice's modifications page and submits what it draws, with one row typed in. */
public class ManageModificationsPageTest {
	private final CookieManager employee = new CookieManager();
	private WebAppServer server;

	@Test
	public void drawnRowsAndInvoiceIdSaveTheModification() throws Exception {
		server = new WebAppServer().start();
		try {
			PersistenceInterface pi = new PersistenceInterface();
			User user = new User();
			// The current time in base 36 keeps the user name unique across runs.
			user.setUserName("mods" + Long.toString(System.currentTimeMillis(), 36));
			user.setPassword("pw");
			user.setRole("employee");
			user.setActive(true);
			pi.save(user);
			Invoice invoice = new Invoice();
			pi.save(invoice);
			pi.close();
			server.request(employee, "/isg/Login", "username=" + user.getUserName() + "&password=pw");

			String page = server.request(employee, "/isg/employees/ManageModifications?invoiceId=" + invoice.getId(), null);
			// The (?s) flag lets the form body span lines. Group 1 is the action and group 2 the
			// form's contents.
			Matcher form = Pattern.compile("(?s)<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>").matcher(page);
			assertTrue(page, form.find());
			StringBuilder post = new StringBuilder();
			// Matches only inputs whose value attribute follows the name, so a field drawn without
			// a value attribute is not posted.
			Matcher input = Pattern.compile("<input type=\"(?:text|hidden)\" name=\"([^\"]+)\"[^>]*value=\"([^\"]*)\"").matcher(form.group(2));
			while (input.find()) {
				// Row 0 gets the typed values, and every other field is posted back as drawn.
				String value = input.group(1).equals("description0") ? "Courtesy credit" : input.group(1).equals("amount0") ? "-12.50" : input.group(2);
				post.append(input.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
			}
			// The post must carry the invoice id and must reach amount9, so the page drew its
			// later rows as well.
			assertTrue(post.toString(), post.indexOf("invoiceId=" + invoice.getId() + "&") >= 0 && post.indexOf("amount9=") >= 0);
			assertTrue(server.request(employee, form.group(1), post.toString()).contains("Modifications update"));

			pi = new PersistenceInterface();
			try {
				invoice = DatabaseRoutines.getObjectById(pi, invoice.getId(), Invoice.class);
				// The description becomes the map key and the amount its value.
				assertEquals(-12.5f, invoice.getModifications().get("Courtesy credit"), 0.001f);
			} finally {
				pi.close();
			}
		} finally {
			server.stop();
		}
	}
}
