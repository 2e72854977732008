/*
 * Drives two app pages in HtmlUnit against a locally started web application and checks the
 * effects of their scripts. Each test first saves its data, then logs in by POSTing the login
 * form, and then acts on the page: the inspector's property page (product box toggle, date picker,
 * lookup of existing properties by street) and the employee's contractor popup (add, then search).
 * Names come from NAME, a per-run timestamp, so rows from earlier runs never match. The server is
 * started once for the class and stopped after it. Each test uses its own browser, closed by
 * try-with-resources, and waits for background scripts after every action that starts them.
 */
package net.telrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.util.FalsifyingWebConnection;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

/** The pages' own scripts in a browser (HtmlUnit, which fails on any script error), with the scripts the app serves. */
public class PageScriptsTest {
	/**
	 * The current milliseconds are written in base 36, giving a short alphanumeric token. It fits
	 * into company names, usernames and streets, and differs from run to run.
	 */
	private static final String NAME = "js" + Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Shared by both tests; start() sets it and stop() stops it.
	 */
	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebAppServer().start();
		// Opens and closes one persistence session before any test saves data.
		new PersistenceInterface().close();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** An inspector's property page: a product's box shows its fields, a date input takes the picked day, the street lists the company's properties there. */
	@Test
	public void inspectorsPropertyPageRunsItsScripts() throws Exception {
		BillableGroup company = new BillableGroup();
		company.setCompanyName(NAME + " Inspections");
		// Accepted terms, both products enabled and an active inspectoradmin user are what this
		// test sets up to reach the property page; the recallchek product gives the page the box
		// clicked below.
		company.setTermsState(BillableGroup.TermsStatus.ACCEPTED);
		company.setCimId(NAME);
		company.getEnabledServices().add("recallchek");
		company.getEnabledServices().add("buyBackGuarantee");
		company.getUser().setUserName(NAME + "inspector");
		company.getUser().setPassword("pw");
		company.getUser().setRole("inspectoradmin");
		company.getUser().setActive(true);
		ResidentialProperty property = new ResidentialProperty();
		property.setFirstName("Ann");
		property.setLastName(NAME);
		property.setStreet("1 " + NAME + " Way");
		property.setInspectionDate(new Date());
		property.setCompany(company);
		PersistenceInterface pi = new PersistenceInterface();
		try {
			// The company is saved before the property that refers to it.
			pi.save(company);
			pi.save(property);
		} finally {
			pi.close();
		}
		try (WebClient browser = browser()) {
			WebRequest login = new WebRequest(new URL(server.url("/isg/Login")), HttpMethod.POST);
			// The login form takes username and password fields; the browser keeps the session
			// cookie for the page requests that follow.
			login.setRequestParameters(Arrays.asList(new NameValuePair("username", NAME + "inspector"), new NameValuePair("password", "pw")));
			browser.getPage(login);
			HtmlPage page = browser.getPage(server.url("/isg/inspectors/AddProperty"));
			// Gives scripts started on page load up to 2000 ms to finish.
			browser.waitForBackgroundJavaScript(2000);

			HtmlElement recallChekRow = page.getFirstByXPath("//*[contains(@class, 'recallChekClass')]");
			// The recallChekClass row starts hidden through its inline style and must be shown
			// once the recallchek box is clicked.
			assertTrue(recallChekRow.getAttribute("style").contains("none"));
			page.getHtmlElementById("recallchek").click();
			browser.waitForBackgroundJavaScript(2000);
			assertFalse(recallChekRow.getAttribute("style").contains("none"));

			HtmlInput date = page.getHtmlElementById("inspectionDate");
			// Focusing the input opens the date picker; the anchor with data-day 15 picks the
			// 15th, so the value must read as two digits, /15/, then a four-digit year.
			date.focus();
			((HtmlAnchor) page.getFirstByXPath("//a[@data-day='15']")).click();
			assertTrue(date.getValueAttribute(), date.getValueAttribute().matches("\\d\\d/15/\\d{4}"));

			HtmlInput street = page.getHtmlElementById("address");
			street.focus();
			browser.waitForBackgroundJavaScript(2000);
			// The typed street ends in lower-case "way" while the saved one ends in "Way", so the
			// lookup must find the property despite the case difference.
			street.type("1 " + NAME + " way");
			// Moving focus to the city field leaves the street input, which starts the lookup; the
			// first option must then carry the saved property's id.
			page.getHtmlElementById("city").focus();
			browser.waitForBackgroundJavaScript(2000);
			HtmlSelect existing = page.getHtmlElementById("existingProperties");
			assertEquals(String.valueOf(property.getId()), existing.getOption(0).getValueAttribute());
		}
	}

	/**
	 * The claim page's contractor popup: a contractor added in its drawn add form is found by the
	 * search its drawn search form runs (their scripts read and post the inputs by class + field name).
	 */
	@Test
	public void employeeAddsAndFindsAContractorInTheClaimPopups() throws Exception {
		User employee = new User();
		employee.setUserName(NAME + "employee");
		employee.setPassword("pw");
		employee.setRole("employee");
		employee.setActive(true);
		PersistenceInterface pi = new PersistenceInterface();
		try {
			// The employee is saved in its own session, closed even if the save fails, before the
			// browser logs in.
			pi.save(employee);
		} finally {
			pi.close();
		}
		try (WebClient browser = browser()) {
			WebRequest login = new WebRequest(new URL(server.url("/isg/Login")), HttpMethod.POST);
			login.setRequestParameters(Arrays.asList(new NameValuePair("username", NAME + "employee"), new NameValuePair("password", "pw")));
			browser.getPage(login);
			HtmlPage page = browser.getPage(server.url("/isg/employees/claims/SearchClaims"));
			// Calls the page's own loadPopup function to draw the contractor search into the div
			// with id popup, as the claim page would.
			page.executeJavaScript("loadPopup('popup', '/isg/employees/claims/contractors/SearchClaimContractor')");
			browser.waitForBackgroundJavaScript(2000);
			((HtmlAnchor) page.getFirstByXPath("//div[@id='popup']//a[text()='(+)']")).click();
			browser.waitForBackgroundJavaScript(2000);
			// The phone number comes from the current time, so each run adds a contractor with a
			// new number.
			String[][] typed = { { "name", NAME + " Plumbing" }, { "phoneNumber", "" + System.currentTimeMillis() },
					{ "email", NAME + "@example.com" }, { "street1", "1 Pipe St" }, { "city", "Austin" }, { "state", "TX" }, { "zipCode", "78701" } };
			// Each input is named "ClaimContractor" plus its field, for example
			// "ClaimContractorzipCode"; the popup scripts read the inputs by these names.
			for (String[] field : typed) {
				((HtmlInput) page.getElementByName("ClaimContractor" + field[0])).type(field[1]);
			}
			((HtmlElement) page.getFirstByXPath("//div[@id='popup']//button[text()='Add Contractor']")).click();
			browser.waitForBackgroundJavaScript(2000);
			// The popup text is the failure message, so a failed add shows what the popup said
			// instead.
			assertTrue(page.getHtmlElementById("popup").asNormalizedText(), page.getHtmlElementById("popup").asNormalizedText().contains("Record created"));
			((HtmlAnchor) page.getFirstByXPath("//div[@id='popup']//a[text()='Search']")).click();
			browser.waitForBackgroundJavaScript(2000);
			((HtmlInput) page.getElementByName("ClaimContractorname")).type(NAME);
			((HtmlInput) page.getElementByName("ClaimContractorzipCode")).type("78701");
			((HtmlElement) page.getFirstByXPath("//div[@id='popup']//button[text()='Search']")).click();
			browser.waitForBackgroundJavaScript(2000);
			String results = page.getHtmlElementById("popup").asNormalizedText();
			// Exactly one result is expected, since only this run's contractor has a name
			// containing NAME with zip code 78701.
			assertTrue(results, results.contains("Results 1 - 1 of 1") && results.contains(NAME + " Plumbing"));
		}
	}

	/** A browser with scripts on, that reaches only this machine (an outside script loads empty). */
	private static WebClient browser() {
		// Firefox emulation with CSS off; HtmlUnit still runs scripts and fails the test on a
		// script error.
		WebClient browser = new WebClient(BrowserVersion.FIREFOX);
		browser.getOptions().setCssEnabled(false);
		// FalsifyingWebConnection installs itself as the client's connection in its constructor,
		// so the instance need not be kept.
		new FalsifyingWebConnection(browser) {
			@Override
			public WebResponse getResponse(WebRequest request) throws IOException {
				// Any request to a host other than loopback gets an empty JavaScript response, so
				// outside scripts load as nothing and the test never reaches the network.
				if (!"127.0.0.1".equals(request.getUrl().getHost())) {
					return createWebResponse(request, "", "text/javascript");
				}
				return super.getResponse(request);
			}
		};
		return browser;
	}
}
