/*
 * Drives the AddRecall form over HTTP against a started WebAppServer. Before the tests, an admin
 * user with a unique name is saved and logged in. The session cookie goes into one shared
 * CookieManager, so every request runs as that admin. The GET test expects the form inside the
 * content frame with no errors. The POST test leaves out a required field and expects that field's
 * error, the entered values shown again, and no record created.
 */
package net.rws.common.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import net.telrenor.WebAppServer;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's AddRecall form, in its frame, through the started application as an admin who logged in. */
public class GenericFormPageTest {
	private static WebAppServer server;
	/**
	 * One cookie store for all requests, so the login cookie set in start reaches the test
	 * requests.
	 */
	private static final CookieManager admin = new CookieManager();

	@BeforeClass
	public static void start() throws Exception {
		server = new WebAppServer().start();
		User user = new User();
		// The current time in base 36 as a suffix gives a user name that earlier runs are unlikely
		// to have used.
		user.setUserName("form" + Long.toString(System.currentTimeMillis(), 36));
		user.setPassword("pw");
		user.setRole("admin");
		user.setActive(true);
		PersistenceInterface pi = new PersistenceInterface();
		try {
			pi.save(user);
		} finally {
			pi.close();
		}
		// The user is saved and its session closed before the login request, so the login reads a
		// committed account.
		request("/isg/Login", "username=" + user.getUserName() + "&password=pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void getDrawsTheEntityInputsInTheFrame() throws Exception {
		String page = request("/isg/admin/recallchek/AddRecall", null);
		assertTrue(page, page.startsWith("200") && page.contains("<div id=\"content\">"));
		assertTrue(page, page.contains("Add Recall</h2>"));
		assertTrue(page, page.contains("name=\"RecallreleaseNumber1\""));
		// the admin may edit the field that is read-only for other roles
		assertFalse(page, Pattern.compile("name=\"RecallrevisedDate\"[^>]*readonly").matcher(page).find());
		assertFalse(page, page.contains("class=\"error\""));
	}

	@Test
	public void postWithoutARequiredFieldShowsItsError() throws Exception {
		// RecallreleaseNumber1 is left out on purpose, so its "is required" error must appear
		// beside that input.
		String page = request("/isg/admin/recallchek/AddRecall", "RecallreleaseNumber2=R2&RecallnameOfProduct=Toaster&Recallbrand=Acme&submit=Add+Recall");
		assertTrue(page, Pattern.compile("name=\"RecallreleaseNumber1\"[^>]*/> <span class=\"error\">\\*[^<]+ is required</span>")
				.matcher(page).find());
		assertTrue(page, page.contains("value=\"Toaster\""));
		assertFalse(page, page.contains("Record created"));
	}

	/** The status and body of a request in the admin's session; a body makes it a POST. */
	private static String request(String path, String body) throws Exception {
		URL url = new URL(server.url(path));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so each response's status and cookies are those of the
		// requested path itself.
		c.setInstanceFollowRedirects(false);
		// Copies the stored cookies for this URL into the request headers before anything is sent.
		admin.get(url.toURI(), c.getRequestProperties()).forEach((k, v) -> v.forEach(x -> c.addRequestProperty(k, x)));
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getHeaderFields sends the request and returns the response headers, and their Set-Cookie
		// values go into the shared store.
		admin.put(url.toURI(), c.getHeaderFields());
		// Statuses of 400 and above carry their body on the error stream, which may be null. The
		// result is the status, a newline, and the body.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + "\n" + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
