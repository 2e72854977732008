/*
 * Exercises the employee property and lead pages through an in-process web server, posting forms
 * built from the HTML each page returns. Setup runs once for the class and saves two users and two
 * companies. An employee admin who handles inspectors and technicians owns an inspection company
 * with one submitted property, and a technicians-only employee owns a service technician company
 * with another. Every test logs in again with its own cookie manager, since JUnit makes a new
 * instance for each test. The post helper copies the first form's inputs and selects, so a test
 * adds only the fields it changes.
 */
package net.telrenor.servlets.employees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telrenor.WebAppServer;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.data.recallchek.search.CachedSearchResult;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An employee uses the property and lead pages by submitting what they draw: the review list, the property search and the lead search. */
public class ReviewAndSearchPagesTest {
	/**
	 * A base-36 timestamp shared by every user name, company and street this class saves, which
	 * tells this run's rows apart from earlier ones.
	 */
	private static final String NAME = "pages" + Long.toString(System.currentTimeMillis(), 36);
	private static WebAppServer server;
	/**
	 * Static so that every test can find the rows set up once for the class.
	 */
	private static ResidentialProperty property;
	private static ResidentialProperty technicianProperty;
	private final CookieManager employee = new CookieManager();

	@BeforeClass
	public static void start() throws Exception {
		server = new WebAppServer().start();
		PersistenceInterface pi = new PersistenceInterface();
		User user = new User();
		user.setUserName(NAME);
		user.setPassword("pw");
		// An employee admin who handles both account types, so its searches cover inspectors and
		// technicians.
		user.setRole("employeeadmin");
		user.setActive(true);
		user.setHandlesInspectors(true);
		user.setHandlesTechnicians(true);
		BillableGroup company = new BillableGroup();
		company.setCompanyName(NAME + " Inspections");
		pi.save(user);
		property = submittedProperty(pi, company, "1 " + NAME + " St");
		User techDesk = new User();
		techDesk.setUserName(NAME + "tech");
		techDesk.setPassword("pw");
		// A plain employee who handles technicians only, used by the account type filter test.
		techDesk.setRole("employee");
		techDesk.setActive(true);
		techDesk.setHandlesTechnicians(true);
		BillableGroup technicians = new BillableGroup();
		technicians.setCompanyName(NAME + " Technicians");
		technicians.setAccountType(BillableGroup.AccountType.SERVICE_TECHNICIAN);
		pi.save(techDesk);
		technicianProperty = submittedProperty(pi, technicians, "2 " + NAME + " St");
		// Closing commits the setup, so the server's requests can see these rows.
		pi.close();
	}

	/** A property of the company, submitted today, with an unreleased RecallChek; saves the company, the property and the RecallChek. */
	private static ResidentialProperty submittedProperty(PersistenceInterface pi, BillableGroup company, String street) {
		ResidentialProperty submitted = new ResidentialProperty();
		submitted.setStreet(street);
		submitted.setCompany(company);
		submitted.setDateSubmitted(new Date());
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(submitted);
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
		recallChek.setDateSubmitted(new Date());
		// Saved in reference order: the company, then the property that points to it, then the
		// RecallChek that points to the property.
		pi.save(company);
		pi.save(submitted);
		pi.save(recallChek);
		return submitted;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void tickedReviewRowIsQueuedForRelease() throws Exception {
		login();
		String page = server.request(employee, "/isg/employees/recallchek/ReviewProperties", null);
		// The checkbox for this property has a numbered name, and group 1 is reused to tick it in
		// the post.
		Matcher box = Pattern.compile("name=\"(send\\d+)\" value=\"" + property.getId() + "\"").matcher(page);
		assertTrue(page, box.find());

		// Posts the drawn form plus the ticked checkbox for this property alone.
		server.request(employee, action(page), post(page) + box.group(1) + "=" + property.getId());

		PersistenceInterface pi = new PersistenceInterface();
		try {
			ResidentialProperty stored = DatabaseRoutines.getObjectById(pi, property.getId(), ResidentialProperty.class);
			assertEquals(RecallChek.ReleaseStatus.PENDING_RELEASE, stored.getRecallChek().getReleaseStatus());
		} finally {
			pi.close();
		}
	}

	/** On a rapid release page of twelve appliances, row 11's second result is saved with the match strength chosen in row 11, not in row 1. */
	@Test
	public void rapidReleaseSavesTheMatchStrengthChosenInTheRow() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		try {
			// Twelve recalls, each cached as a result for every appliance, so every appliance
			// carries twelve results at similarity 0.9.
			List<Recall> recalls = new ArrayList<Recall>();
			for (int i = 0; i < 12; i++) {
				Recall recall = new Recall();
				recall.setNameOfProduct(NAME + " recall " + i);
				pi.save(recall);
				recalls.add(recall);
			}
			BillableGroup company = new BillableGroup();
			company.setCompanyName(NAME + " Appliances");
			ResidentialProperty submitted = new ResidentialProperty();
			submitted.setCompany(company);
			RecallChek recallChek = new RecallChek();
			recallChek.setProperty(submitted);
			recallChek.setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
			pi.save(company);
			pi.save(submitted);
			pi.save(recallChek);
			for (int i = 0; i < 12; i++) {
				Appliance appliance = new Appliance(recallChek);
				appliance.setNameOfProduct(NAME + " appliance " + i);
				pi.save(appliance);
				List<CachedSearchResult> results = new ArrayList<CachedSearchResult>();
				for (Recall recall : recalls) {
					results.add(new CachedSearchResult(recall.getId(), 0.9f));
				}
				// Most cached fields are passed as null or false. Only the appliance, its product
				// name and the result list matter here.
				pi.save(new CachedAppliance(appliance, appliance.getNameOfProduct(), null, null, null, false, results, null, false));
			}
		} finally {
			pi.close();
		}
		login();
		String page = server.request(employee, "/isg/employees/recallchek/RapidRelease", null);
		Matcher row1 = Pattern.compile("name=\"appliance1\" value=\"([^\"]*)\"").matcher(page);
		Matcher row11 = Pattern.compile("name=\"appliance11\" value=\"([^\"]*)\"").matcher(page);
		// Both rows must show this run's appliances, so row 11's value names the appliance whose
		// saved result is queried below.
		assertTrue(page, row1.find() && row1.group(1).startsWith(NAME) && row11.find() && row11.group(1).startsWith(NAME));
		// the form as the browser posts it: every field and every row's match strengths, row 11's second result ticked as an unlikely match
		StringBuilder post = new StringBuilder();
		// The first alternative is a plain named input (groups 1 and 2). The second is a result
		// checkbox with its value, followed by a hidden input and the strength select (groups 3 to
		// 5).
		Matcher field = Pattern.compile("<input name=\"([^\"]+)\" value=\"([^\"]*)\">"
				+ "|<input type=checkbox name=(\\S+) [^>]*value=(\\d+)[^>]*/><input type=\"hidden\"[^>]*/><select name=(\\S+) ").matcher(page);
		while (field.find()) {
			if (field.group(1) != null) {
				post.append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), "UTF-8")).append('&');
			} else if (field.group(3).equals("selectResult11-1")) {
				// Row 11's second result is ticked, with its strength set to Unlikely Match.
				post.append(field.group(3)).append('=').append(field.group(4)).append('&').append(field.group(5)).append("=Unlikely+Match&");
			} else {
				// Other results stay unticked, and their selects are posted as Match, so row 1
				// carries a different strength from row 11.
				post.append(field.group(5)).append("=Match&");
			}
		}
		server.request(employee, "/isg/employees/recallchek/RapidRelease", post.toString());

		pi = new PersistenceInterface();
		try {
			// Reads the minimum similarity saved for row 11's appliance. uniqueResult expects a
			// single row, the one ticked result.
			Number similarity = (Number) pi.getSession().createSQLQuery("select ir.minimumsimilarity from appliances a"
					+ " join appliances_identifiedrecall ai on ai.appliances_id = a.id join identifiedrecall ir on ir.id = ai.identifiedrecalls_id"
					+ " where a.nameofproduct = :name").setString("name", row11.group(1)).uniqueResult();
			// The saved similarity must equal the strength map's value for Unlikely Match.
			assertEquals(ServletConstants.getMatchStrengthMap().get("Unlikely Match"), similarity.floatValue(), 0.001f);
		} finally {
			pi.close();
		}
	}

	@Test
	public void drawnSearchFormFindsThePropertyByCompany() throws Exception {
		login();
		String page = server.request(employee, "/isg/employees/SearchProperties", null);
		// Swaps the empty companyName field for this run's name before posting. The replace needs
		// the field to be drawn empty and followed by another field.
		String results = server.request(employee, action(page), post(page).replace("companyName=&", "companyName=" + URLEncoder.encode(NAME, "UTF-8") + "&")
				+ "searchProperties=Perform+Search");
		// The closing quote after the id stops property 12 from matching a link to property 123.
		assertTrue(results, results.contains("EditProperty?propertyId=" + property.getId() + "\""));
	}

	/** An employee who handles technicians only finds no property of an inspector company. */
	@Test
	public void searchShowsOnlyTheAccountTypesTheEmployeeHandles() throws Exception {
		// Logs in as the technicians-only user instead of the admin.
		server.request(employee, "/isg/Login", "username=" + NAME + "tech&password=pw");
		String page = server.request(employee, "/isg/employees/SearchProperties", null);
		String results = server.request(employee, action(page), post(page).replace("companyName=&", "companyName=" + URLEncoder.encode(NAME, "UTF-8") + "&")
				+ "searchProperties=Perform+Search");
		assertTrue(results, results.contains("EditProperty?propertyId=" + technicianProperty.getId() + "\""));
		assertFalse(results, results.contains("EditProperty?propertyId=" + property.getId() + "\""));
	}

	/** The lead search's export, which its form offers to admins alone, gives an employee admin the search page again. */
	@Test
	public void leadExportIsLeftToAdmins() throws Exception {
		login();
		String page = server.request(employee, "/isg/employees/leads/sales/SearchLeads", null);
		String results = server.request(employee, action(page), post(page) + "exportResults=Export+Search+Results");
		// Any form in the response counts as the search page drawn again.
		assertTrue(results.contains("<form"));
	}

	/** Transferring more leads than the search found tells the employee how many there are. */
	@Test
	public void transferOfMoreLeadsThanFoundIsRefused() throws Exception {
		login();
		String page = server.request(employee, "/isg/employees/leads/sales/SearchLeads", null);
		// No lead is saved with this run's name, so the search finds zero leads, and that sets the
		// transfer limit.
		server.request(employee, action(page), post(page).replace("clientLastName=&", "clientLastName=" + NAME + "&") + "searchLeads=Search+Leads");
		// Asks to transfer one lead when none were found, so the message gives the range 0 to 0.
		String transfer = server.request(employee, "/isg/employees/leads/sales/TransferLeads", "transferTo=0&amountToTransfer=1");
		assertTrue(transfer, transfer.contains("Amount to Transfer must be between 0 and 0"));
	}

	private void login() throws Exception {
		server.request(employee, "/isg/Login", "username=" + NAME + "&password=pw");
	}

	private static String action(String page) {
		// Returns the action of the first form on the page, or fails the test with the page as its
		// message when there is no form.
		Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
		assertTrue(page, form.find());
		return form.group(1);
	}

	/** The first form's text and hidden inputs with the values they show, and each select's chosen option. */
	private static String post(String page) throws Exception {
		// Takes the text only up to the first closing form tag. On a page without a form, indexOf
		// returns -1 and substring throws.
		String form = page.substring(page.indexOf("<form"), page.indexOf("</form>"));
		StringBuilder post = new StringBuilder();
		// Each value is URL-encoded so that spaces and ampersands in it do not break the request
		// body.
		Matcher input = Pattern.compile("<input type=\"(?:text|hidden)\" name=\"([^\"]+)\"[^>]*value=\"([^\"]*)\"").matcher(form);
		while (input.find()) {
			post.append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2), "UTF-8")).append('&');
		}
		Matcher select = Pattern.compile("(?s)<select name=\"([^\"]+)\"[^>]*>(.*?)</select>").matcher(form);
		while (select.find()) {
			Matcher chosen = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
			Matcher first = Pattern.compile("<option value=\"([^\"]*)\"").matcher(select.group(2));
			// Uses the chosen option's value, else the first option's, else an empty string. For a
			// select with options A and B where B is selected, this gives B; with none selected it
			// gives A.
			String value = chosen.find() ? chosen.group(1) : first.find() ? first.group(1) : "";
			post.append(select.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
		}
		return post.toString();
	}
}
