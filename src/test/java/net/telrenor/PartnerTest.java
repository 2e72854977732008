package net.telrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.QuoteRequest;
import net.rws.common.data.LOBWrapper;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.PriorityLabAPI;
import net.telrenor.data.export.leads.ADSCallEventResponse;
import net.telrenor.data.export.leads.ADSUtility;
import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.data.export.nxtinspekt.NXTInspekt;
import net.telrenor.data.export.recallchek.SendMandrillEmail;
import net.telrenor.data.export.recallchek.SendSendGridEmail;
import net.telrenor.data.mandrill.Domain;
import net.telrenor.data.mandrill.SendResult;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.search.matcher.DehumidifierSerialNumberMatcher;
import net.telrenor.data.recallchek.search.matcher.KenmoreWasherSerialNumberMatcher;
import net.telrenor.data.NoSolicitation;
import net.telrenor.integrations.occ.cms.OCCCMSSynchronizations;
import net.telrenor.triggers.RecallChekTriggerEventHandlerCron;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.util.ApplianceImageArchiver;
import net.telrenor.util.billing.InvoiceUtility;
import stubs.partners.PartnerServer;
import stubs.partners.PartnerServer.Received;

/** The program's partner calls, each against the stand-in: what arrived there and what the program kept from the answer. */
public class PartnerTest {
	private static PartnerServer partners;
	private static WebAppServer web;

	@BeforeClass
	public static void servers() {
		// Loading LocalServers starts the mail, partner and FTP servers once per JVM and sets the
		// partner URLs.
		LocalServers.start();
		partners = LocalServers.PARTNERS;
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		// Null when no test in the class needed the web application.
		if (web != null) {
			web.stop();
		}
	}

	/** The web application, started by the first test that posts to it. */
	private static WebAppServer web() throws Exception {
		// Started on first use and then reused by later tests for the rest of the class.
		if (web == null) {
			web = new WebAppServer().start();
		}
		return web;
	}

	/** A request to the web application in the session of the cookie (null: a new one); form fields name, value, ... are POSTed. */
	private static HttpURLConnection request(String path, String cookie, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(web().url(path)).openConnection();
		// Redirects are not followed, so callers see a 302 instead of the page it points to.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			// form holds name, value pairs, so i steps by two: ("a","x y","b","1") becomes
			// a=x+y&b=1. Only values are URL-encoded, and an odd-length form runs past the array's
			// end.
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			// setDoOutput makes HttpURLConnection send the request as a POST with the written
			// body.
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Reading the status makes the request go out and the response come back, so callers can
		// read the status and headers such as Set-Cookie.
		c.getResponseCode();
		return c;
	}

	private static Received last(String pathPrefix) {
		List<Received> received = partners.received(pathPrefix);
		// Fails with the path in the message when nothing arrived there, instead of failing later
		// on an empty list.
		assertFalse("nothing arrived at " + pathPrefix, received.isEmpty());
		return received.get(received.size() - 1);
	}

	@Test
	public void porchIsToldOfTheReleasedReportAndTheSendIsRecorded() {
		ResidentialProperty property = new ResidentialProperty();
		// The id becomes part of the report-available path checked below.
		property.setId(880011);

		PorchUtility.submitRecallCheckReportAvailable(property);

		Received call = last("/porch/recall-chek/report-available/880011");
		assertEquals("POST", call.method);
		assertEquals("YOUR_PORCH_AUTH_TOKEN", call.headers.get("x-auth-token"));
		// The property's options get the PORCH_RECALLS_SENT key, which marks the report as sent.
		assertTrue(property.getOptions().containsKey(PorchUtility.PORCH_RECALLS_SENT));
	}

	@Test
	public void priorityLabConfirmationIsStoredOnTheProperty() {
		ResidentialProperty property = new ResidentialProperty();
		property.setId(880012);
		property.setIntegratorId(244587096L);

		assertTrue(PriorityLabAPI.createProperty(property));

		Received call = last("/prioritylab/isg/integration/porch/SubmitPorchProperty");
		// Expected value of the auth header; it comes from the local settings.
		assertEquals("local-prioritylab-keylocal-prioritylab-secret", call.headers.get("x-auth-token"));
		assertEquals("NxtInspekt", call.json().getAsJsonObject().get("integrationCompany").getAsString());
		String confirmation = property.getOptions().get("PriorityLab Confirmation");
		assertNotNull(partners.record("prioritylab.properties", confirmation));
	}

	@Test
	public void nxtInspektReceivesTheReportForTheAppointment() {
		byte[] pdf = "%PDF-1.4 report".getBytes();

		assertTrue(NXTInspekt.uploadReport("appt-77", "company-key-9", "Report - RecallChek", "recallchekreport5.pdf", pdf, true));

		JsonObject report = partners.record("nxtinspekt.reports", "appt-77");
		assertEquals("company-key-9", report.get("inspectorUsername").getAsString());
		assertEquals("true", report.get("markSentIfStandAlone").getAsString());
		assertEquals("recallchekreport5.pdf", report.get("fileName").getAsString());
		// fileSize must equal the byte count of the upload: "%PDF-1.4 report" is 15 bytes.
		assertEquals(pdf.length, report.get("fileSize").getAsInt());
	}

	@Test
	public void adsCallEventsAreReadForTheLead() {
		// Seeds call events under the lead key; getCallStats below must return the concierge
		// status and first call from this JSON.
		partners.putRecord("ads.calls", "ONIT-5", JsonParser.parseString(
				"{\"concierge_status\":\"Sold\",\"calls\":[{\"agent_name\":\"Dana\",\"direction\":\"outbound\",\"start_time\":\"2024-05-01 10:00:00\",\"disposition\":\"Sale\"}]}")
				.getAsJsonObject());

		ADSCallEventResponse response = ADSUtility.getCallStats("5", "ONIT-5");

		assertEquals("Sold", response.getConcierge_status());
		assertEquals("Dana", response.getCalls().get(0).getAgent_name());
		// The API key travels as the api_key query parameter of the fetch.
		assertEquals("YOUR_CALL_STATS_API_KEY", last("/ads/api/rws_fetch").params.get("api_key"));
	}

	@Test
	public void exchangeRateComesFromTheRateService() {
		partners.putRate("CAD", 1.25);

		assertEquals(1.25f, InvoiceUtility.getExchangeRate("CAD"), 0.0001f);
		assertEquals(1f, InvoiceUtility.getExchangeRate("USD"), 0.0001f);
		// The two lookups above made exactly one request to the rate service.
		assertEquals(1, partners.received("/openexchangerates/api/latest.json").size());
	}

	@Test
	public void washerSerialIsRecalledOnlyWhenTheRecallSiteSaysAffected() {
		// The recall status is seeded for model "592-29336" and serial W1001; only that serial is
		// "affected".
		partners.putRecall("592-29336", "W1001", "affected");

		// The appliance model carries extra letters after the model the matcher sends; the
		// parameter check below shows only "592-29336" goes out.
		assertTrue(new KenmoreWasherSerialNumberMatcher().matchField(appliance("592-29336AA", "W1001")));
		assertFalse(new KenmoreWasherSerialNumberMatcher().matchField(appliance("592-29336AA", "W1002")));
		assertEquals("592-29336", last("/samsung/ca/RecallWasherCaController.do").params.get("model"));
	}

	@Test
	public void dehumidifierAlreadyRegisteredCountsAsRecalled() {
		// The "registered" status must still count as recalled for this serial.
		partners.putRecall("DHM25", "D2001", "registered");

		assertTrue(new DehumidifierSerialNumberMatcher().matchField(appliance("DHM25", "D2001")));
		// The recall request carries the brand as the Brand parameter.
		assertEquals("Airworks", last("/recallrtr/dehumidifier/Home/RefundType").params.get("Brand"));
	}

	@Test
	public void geocodingSetsPositionAndCountyFromTheZipCode() {
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet("1 Main St");
		property.setCity("Chicago");
		property.setState("IL");
		property.setZipcode("60601");

		property.updateGeoCoding();

		assertEquals("41.8858", property.getLatitude());
		assertEquals("Cook County", property.getCounty());
	}

	@Test
	public void sendGridAcceptsTheMailOnlyWithAKey() {
		assertTrue(SendSendGridEmail.getInstance().sendEmail("sg-key", "buyer@home.example", "agent@realty.example", "Welcome", "<p>Hi</p>"));
		assertTrue(last("/sendgrid/mail/send").text().contains("buyer@home.example"));

		// With a null key the send returns false.
		assertFalse(SendSendGridEmail.getInstance().sendEmail(null, "buyer@home.example", "agent@realty.example", "Welcome", "<p>Hi</p>"));
	}

	@Test
	public void mandrillSendsAndThenListsTheSendingDomain() {
		// The result is a list of SendResult, and the sending domain is taken from the from
		// address.
		Object results = SendMandrillEmail.getInstance().sendEmail("md-key", "buyer@home.example", "agent@sender-domain.example", "Welcome", "<p>Hi</p>");

		assertEquals("sent", ((SendResult) ((List<?>) results).get(0)).getStatus());
		// getDomains must then list the domain of the from address used above.
		Object domains = SendMandrillEmail.getInstance().getDomains("md-key");
		assertEquals("sender-domain.example", ((Domain) ((List<?>) domains).get(0)).getDomain());
	}

	@Test
	public void occSignsInAndItsServiceRequestIdBecomesTheConfirmation() {
		BillableGroup company = new BillableGroup();
		company.setId(4401);
		company.setCompanyName("Acme Inspections");
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("9 Elm St");
		QuoteRequest quoteRequest = new QuoteRequest();
		quoteRequest.setId(9901);
		quoteRequest.setProperty(property);
		quoteRequest.setContactName("Pat Buyer");

		// Signs in with the service account, submits the quote, and stores the returned service
		// request id as the quote's API confirmation.
		OCCCMSSynchronizations.getInstance().submitQuoteRequest(quoteRequest);

		JsonObject quote = partners.record("occ.quotes", quoteRequest.getApiConfirmation());
		assertEquals(9901, quote.get("id").getAsLong());
		assertEquals("api-user@service.example", last("/occ/api/v1/users/sign_in").json().getAsJsonObject().get("email").getAsString());
	}

	/** The OCC hail damage report: a row whose hail size is text is left out, and the other rows are still imported. */
	@Test
	public void occHailDamageReportWithATextHailSizeImportsTheOtherRows() throws Exception {
		ResidentialProperty unsized = new ResidentialProperty();
		ResidentialProperty sized = new ResidentialProperty();
		PersistenceInterface pi = new PersistenceInterface();
		pi.save(unsized);
		pi.save(sized);
		pi.close();
		File report = File.createTempFile("OCCHailDamage", ".csv");
		// The report has 20 columns: the id in column 0, the storm date in column 8, the hail size
		// in column 9 and the serviced zip in column 19. The first data row has "large" as its
		// hail size, the second 1.75.
		Files.writeString(report.toPath(), "id,,,,,,,,storm date,hail size,,,,,,,,,,serviced\n"
				+ unsized.getId() + ",,,,,,,,5/2/2024,large,,,,,,,,,,78704\n"
				+ sized.getId() + ",,,,,,,,5/2/2024,1.75,,,,,,,,,,78704\n");
		// the job reads the report from a fixed path: point it at this one for the run
		Field path = OCCCMSSynchronizations.class.getDeclaredField("HAIL_DAMAGE_REPORT");
		path.setAccessible(true);
		// The current path is kept and put back in finally, so later tests see the job's usual
		// path.
		Object given = path.get(null);
		path.set(null, report.getPath());
		try {
			OCCCMSSynchronizations.getInstance().importHailDamageData();
		} finally {
			path.set(null, given);
			report.delete();
		}

		pi = new PersistenceInterface();
		try {
			assertEquals("1.75", ((ResidentialProperty) pi.getSession().get(ResidentialProperty.class, sized.getId())).getOptions().get("hailSize"));
			// The unsized property gets no hailStormDate either, so its whole row is skipped, not
			// just the hail size.
			assertFalse(((ResidentialProperty) pi.getSession().get(ResidentialProperty.class, unsized.getId())).getOptions().containsKey("hailStormDate"));
		} finally {
			pi.close();
		}
	}

	@Test
	public void archiverMovesReleasedAppliancePhotosToTheArchive() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Archive Test Inspections");
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
		// The submission time falls inside the window given to the archiver below, which covers
		// that day up to the next.
		recallChek.setDateSubmitted(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2011-03-05 12:00"));
		pi.save(recallChek);
		Appliance appliance = new Appliance(recallChek);
		appliance.setAppliancePhoto(new LOBWrapper("jpeg bytes".getBytes()));
		pi.save(appliance);
		pi.close();

		ApplianceImageArchiver.archiveApplianceImages(new SimpleDateFormat("yyyy-MM-dd").parse("2011-03-05"),
				new SimpleDateFormat("yyyy-MM-dd").parse("2011-03-06"));

		// The photo must be written under the FTP home of LIVE_DRIVE_USER, with the company,
		// property and appliance ids as the last path parts.
		File archived = new File(LocalServers.FTP.home(ApplianceImageArchiver.LIVE_DRIVE_USER), "Appliance Images/111/2/5/"
				+ company.getId() + "/" + property.getId() + "/" + appliance.getId() + ".jpg");
		assertEquals("jpeg bytes", new String(Files.readAllBytes(archived.toPath())));
		pi = new PersistenceInterface();
		// After copying, the photo is cleared from the database row.
		assertEquals(null, ((Appliance) pi.getSession().get(Appliance.class, appliance.getId())).getAppliancePhoto());
		pi.close();
	}

	@Test
	public void queuedAgentIsCreatedOnTheBAMDashboardAndKeepsItsBAMId() {
		PersistenceInterface pi = new PersistenceInterface();
		Agent agent = new Agent();
		agent.setFirstName("Bea");
		agent.setPrimaryEmail("bea@realty.example");
		agent.setSignupCompanyId(4402);
		pi.save(agent);
		// flush writes the agent row before the trigger event that refers to it is queued in the
		// same session.
		pi.flush();
		TriggerEventUtility.addCreateAgentTriggerEvent(pi, agent);
		pi.close();

		RecallChekTriggerEventHandlerCron.main();

		pi = new PersistenceInterface();
		try {
			Integer bamAgentId = ((Agent) pi.getSession().get(Agent.class, agent.getId())).getBamAgentId();
			assertNotNull(bamAgentId);
			JsonObject created = partners.record("bam.agents", bamAgentId.toString());
			assertEquals(4402, created.get("rcCompanyId").getAsLong());
			assertEquals("" + agent.getId(), created.getAsJsonObject("agent").get("rcAgentId").getAsString());
			assertEquals("bea@realty.example", created.getAsJsonObject("agent").get("email").getAsString());
		} finally {
			pi.close();
		}
	}

	@Test
	public void homeVerifiedLookupThatFindsAReportLeadsToPayment() throws Exception {
		// Seeds a report for this address, so the lookup below finds one.
		partners.putHomeVerifiedReport("12", "Maple", "Toronto", "M5V2T6");

		HttpURLConnection form = request("/homeverified/GetPropertyInfo", null, "email", "owner@home.example", "streetNumber", "12",
				"streetName", "Maple", "streetType", "AVE", "city", "Toronto", "province", "ON", "zipcode", "M5V2T6");

		JsonObject sent = last("/homeverified/api/property").json().getAsJsonObject();
		// The form's lookup must ask the partner with lookupOnly set and pass the owner's email.
		assertTrue(sent.get("lookupOnly").getAsBoolean());
		assertEquals("owner@home.example", sent.get("email").getAsString());
		// the property with the found report is kept in the session: the payment page shows instead of sending back to the form
		String session = form.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(200, request("/homeverified/GetPaymentInfo", session).getResponseCode());
		// Without the session cookie no found property is held, so the payment page redirects
		// back.
		assertEquals(302, request("/homeverified/GetPaymentInfo", null).getResponseCode());
	}

	@Test
	public void mandrillRejectEventPutsTheAddressOnTheDoNotSolicitList() throws Exception {
		// The nanoTime suffix makes the address unique, so exactly one do-not-solicit row can
		// match it.
		String address = "nobody" + System.nanoTime() + "@nowhere";
		SendMandrillEmail.getInstance().sendEmail("md-key", address, "agent@sender-domain.example", "Welcome", "<p>Hi</p>");

		HttpURLConnection c = (HttpURLConnection) new URL(partners.url("mandrill") + "/_webhook?url="
				+ URLEncoder.encode(web().url("/isg/MandrillWebhook"), "UTF-8")).openConnection();
		assertEquals(200, c.getResponseCode());

		// The do-not-solicit list is read through the common PersistenceInterface opened on
		// "recalls".
		net.rws.common.data.PersistenceInterface pi = new net.rws.common.data.PersistenceInterface("recalls");
		try {
			List<NoSolicitation> listed = net.telrenor.util.DatabaseRoutines.getNoSolicitations(pi, null, address);
			assertEquals(1, listed.size());
		} finally {
			pi.close();
		}
	}

	/**
	 * An unsaved appliance with only a model and a serial, which is all the serial matchers above
	 * are given.
	 */
	private static Appliance appliance(String model, String serial) {
		Appliance appliance = new Appliance();
		appliance.setModelNumber(model);
		appliance.setSerialNumber(serial);
		return appliance;
	}
}
