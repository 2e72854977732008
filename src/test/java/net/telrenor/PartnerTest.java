package net.telrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PriorityLabAPI;
import net.telrenor.data.export.leads.ADSCallEventResponse;
import net.telrenor.data.export.leads.ADSUtility;
import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.data.export.nxtinspekt.NXTInspekt;
import net.telrenor.data.export.recallchek.SendMandrillEmail;
import net.telrenor.data.export.recallchek.SendSendGridEmail;
import net.telrenor.data.mandrill.Domain;
import net.telrenor.data.mandrill.SendResult;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.search.matcher.DehumidifierSerialNumberMatcher;
import net.telrenor.data.recallchek.search.matcher.KenmoreWasherSerialNumberMatcher;
import net.telrenor.util.billing.InvoiceUtility;
import stubs.partners.PartnerServer;
import stubs.partners.PartnerServer.Received;

/** The program's partner calls, each against the stand-in: what arrived there and what the program kept from the answer. */
public class PartnerTest {
	private static PartnerServer partners;

	@BeforeClass
	public static void servers() {
		LocalServers.start();
		partners = LocalServers.PARTNERS;
	}

	private static Received last(String pathPrefix) {
		List<Received> received = partners.received(pathPrefix);
		assertFalse("nothing arrived at " + pathPrefix, received.isEmpty());
		return received.get(received.size() - 1);
	}

	@Test
	public void porchIsToldOfTheReleasedReportAndTheSendIsRecorded() {
		ResidentialProperty property = new ResidentialProperty();
		property.setId(880011);

		PorchUtility.submitRecallCheckReportAvailable(property);

		Received call = last("/porch/recall-chek/report-available/880011");
		assertEquals("POST", call.method);
		assertEquals("YOUR_PORCH_AUTH_TOKEN", call.headers.get("x-auth-token"));
		assertTrue(property.getOptions().containsKey(PorchUtility.PORCH_RECALLS_SENT));
	}

	@Test
	public void priorityLabConfirmationIsStoredOnTheProperty() {
		ResidentialProperty property = new ResidentialProperty();
		property.setId(880012);
		property.setIntegratorId(244587096L);

		assertTrue(PriorityLabAPI.createProperty(property));

		Received call = last("/prioritylab/isg/integration/porch/SubmitPorchProperty");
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
		assertEquals(pdf.length, report.get("fileSize").getAsInt());
	}

	@Test
	public void adsCallEventsAreReadForTheLead() {
		partners.putRecord("ads.calls", "ONIT-5", JsonParser.parseString(
				"{\"concierge_status\":\"Sold\",\"calls\":[{\"agent_name\":\"Dana\",\"direction\":\"outbound\",\"start_time\":\"2024-05-01 10:00:00\",\"disposition\":\"Sale\"}]}")
				.getAsJsonObject());

		ADSCallEventResponse response = ADSUtility.getCallStats("5", "ONIT-5");

		assertEquals("Sold", response.getConcierge_status());
		assertEquals("Dana", response.getCalls().get(0).getAgent_name());
		assertEquals("YOUR_CALL_STATS_API_KEY", last("/ads/api/rws_fetch").params.get("api_key"));
	}

	@Test
	public void exchangeRateComesFromTheRateService() {
		partners.putRate("CAD", 1.25);

		assertEquals(1.25f, InvoiceUtility.getExchangeRate("CAD"), 0.0001f);
		assertEquals(1f, InvoiceUtility.getExchangeRate("USD"), 0.0001f);
		assertEquals(1, partners.received("/openexchangerates/api/latest.json").size());
	}

	@Test
	public void washerSerialIsRecalledOnlyWhenTheRecallSiteSaysAffected() {
		partners.putRecall("592-29336", "W1001", "affected");

		assertTrue(new KenmoreWasherSerialNumberMatcher().matchField(appliance("592-29336AA", "W1001")));
		assertFalse(new KenmoreWasherSerialNumberMatcher().matchField(appliance("592-29336AA", "W1002")));
		assertEquals("592-29336", last("/samsung/ca/RecallWasherCaController.do").params.get("model"));
	}

	@Test
	public void dehumidifierAlreadyRegisteredCountsAsRecalled() {
		partners.putRecall("DHM25", "D2001", "registered");

		assertTrue(new DehumidifierSerialNumberMatcher().matchField(appliance("DHM25", "D2001")));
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

		assertFalse(SendSendGridEmail.getInstance().sendEmail(null, "buyer@home.example", "agent@realty.example", "Welcome", "<p>Hi</p>"));
	}

	@Test
	public void mandrillSendsAndThenListsTheSendingDomain() {
		Object results = SendMandrillEmail.getInstance().sendEmail("md-key", "buyer@home.example", "agent@sender-domain.example", "Welcome", "<p>Hi</p>");

		assertEquals("sent", ((SendResult) ((List<?>) results).get(0)).getStatus());
		Object domains = SendMandrillEmail.getInstance().getDomains("md-key");
		assertEquals("sender-domain.example", ((Domain) ((List<?>) domains).get(0)).getDomain());
	}

	private static Appliance appliance(String model, String serial) {
		Appliance appliance = new Appliance();
		appliance.setModelNumber(model);
		appliance.setSerialNumber(serial);
		return appliance;
	}
}
