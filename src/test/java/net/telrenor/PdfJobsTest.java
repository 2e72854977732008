package net.telrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.rws.common.data.ImageWrapper;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.servlets.inspectors.GetFlyer;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The PDFs an inspection company gets from the web application, drawn with the art, templates and
 * fonts of the classpath: its recall report in each style, every flyer template, a flier and
 * leave-behind cards of stored templates, and its invoice rendered from the invoice page.
 */
public class PdfJobsTest {
	private static final String NAME = "pdf" + Long.toString(System.currentTimeMillis(), 36);
	private static WebAppServer server;
	private static BillableGroup company;
	private static CookieManager inspector;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebAppServer().start();
		// GetPdf renders the invoice page of the running application
		System.setProperty("app.url", server.url(""));
		company = new BillableGroup();
		company.setCompanyName(NAME + " Inspections & Sons");
		company.setPhoneNumber("5555550142");
		company.setWebsite("www.example.com");
		company.setAshi(true);
		company.setCimId("cim-" + NAME);
		company.setTermsState(BillableGroup.TermsStatus.ACCEPTED);
		company.getUser().setUserName(NAME);
		company.getUser().setPassword("pw");
		company.getUser().setRole("inspectoradmin");
		company.getUser().setActive(true);
		company.getLogos().setReportCoverLogo(new ImageWrapper(read("ASHI.png"), "logo.png"));
		save(company);
		inspector = new CookieManager();
		send(inspector, "/isg/Login", "username=" + NAME + "&password=pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void recallReportShowsEveryMatchBandInBothStyles() throws Exception {
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setFirstName("Rita");
		property.setLastName(NAME);
		property.setStreet("1 Elm St");
		property.setInspectionDate(new Date());
		save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		save(recallChek);
		float[] similarities = { 0.95f, 0.91f, 0.86f, 0.80f, 0.76f, 0.70f, 0.66f, 0.60f, 0.50f };
		for (int i = 0; i <= similarities.length; i++) {
			Appliance appliance = new Appliance();
			appliance.setRecallChek(recallChek);
			appliance.setNameOfProduct("Heater " + i);
			// the last has no model number: unmatchable
			appliance.setModelNumber(i < similarities.length ? "H-" + i : null);
			if (i < similarities.length) {
				Recall recall = new Recall();
				for (Method setter : Recall.class.getMethods()) {
					if (setter.getName().startsWith("set") && setter.getParameterTypes().length == 1
							&& setter.getParameterTypes()[0] == String.class) {
						setter.invoke(recall, "");
					}
				}
				recall.setNameOfProduct("Heater " + i);
				save(recall);
				IdentifiedRecall identified = new IdentifiedRecall();
				identified.setRecall(recall);
				identified.setMinimumSimilarity(similarities[i]);
				appliance.getIdentifiedRecalls().add(identified);
			}
			save(appliance);
		}

		for (String style : new String[] { CompanyPreferences.RC_REPORT_CLASSIC, CompanyPreferences.RC_REPORT_STANDARD }) {
			PersistenceInterface pi = new PersistenceInterface();
			try {
				BillableGroup stored = DatabaseRoutines.getObjectById(pi, company.getId(), BillableGroup.class);
				stored.getCompanyPreferences().setRecallChekReportStyle(style);
				pi.save(stored);
			} finally {
				pi.close();
			}
			String report = pdfText(send(inspector, "/isg/inspectors/recallchek/ShowReport?id=" + property.getId()));
			// each band draws its own match figure, e.g. 20graph.png in the classic style, rcreport/25graph.png in the other
			assertTrue(style, report.contains("Rita " + NAME) && report.contains("95% Match") && report.contains("Unmatchable")
					&& report.contains(CompanyPreferences.RC_REPORT_CLASSIC.equals(style) ? "20% Match" : "25% Match"));
		}
	}

	@Test
	public void everyFlyerTemplateCarriesTheCompanysPhone() throws Exception {
		Set<String> names = new LinkedHashSet<String>();
		for (Map<String, ?> templates : new Map[] { GetFlyer.filesFlyerInfos, GetFlyer.filesFlyerInfos100Day,
				GetFlyer.houseMasterFlyerInfos, GetFlyer.pillarToPostFlyerInfos, GetFlyer.winFlyerInfos, GetFlyer.rtFlyerInfos,
				GetFlyer.rcFaxForms, GetFlyer.leadsFlyerInfos }) {
			names.addAll(templates.keySet());
		}
		for (String name : names) {
			String flyer = pdfText(send(inspector, "/isg/inspectors/GetFlyer?fileName=" + URLEncoder.encode(name, "UTF-8")));
			// the 90-day templates carry the logo alone
			assertTrue(name, flyer.replaceAll("\\D", "").contains("5555550142") || name.startsWith("90Day"));
		}
	}

	/** The flier draws the association logo and a registered font; the cards draw in trebuc.ttf. */
	@Test
	public void flierAndLeaveBehindCardsAreDrawnOnStoredTemplates() throws Exception {
		Agent agent = new Agent();
		agent.setLogo(new ImageWrapper(read("NAHI.png"), "agent.png"));
		agent.setCompanyLogo(new ImageWrapper(read("NAHI.png"), "office.png"));
		save(agent);
		NewFlyerInfo flier = template(NAME, NAME);
		Logo logo = new Logo(300, 600, 150, 80);
		logo.setLogoType(Logo.AFFILIATE);
		logo.setFlyerInfo(flier);
		Text text = new Text(50, 500, Text.BLACK, "liberation sans bold", 14);
		text.setContent("$COMPANY");
		text.setFlyerInfo(flier);
		flier.getLogos().add(logo);
		flier.getTexts().add(text);
		save(flier);
		save(template("LeaveBehindV2" + NAME, "LeaveBehind"));

		String flierText = pdfText(send(inspector, "/isg/GetFlier?id=" + flier.getId()));
		assertTrue(flierText, flierText.contains(NAME + " Inspections & Sons"));
		String cards = pdfText(send(inspector, "/isg/inspectors/GetLeaveBehind?name=LeaveBehindV2" + NAME));
		assertTrue(cards, cards.contains(NAME + " Inspections & Sons") && cards.contains("555-0142"));
	}

	/** The flier fills in the client of the company's own property, and refuses another company's property. */
	@Test
	public void flierFillsInTheClientOfTheCompanysOwnPropertyOnly() throws Exception {
		Agent agent = new Agent();
		agent.setLogo(new ImageWrapper(read("NAHI.png"), "agent.png"));
		agent.setCompanyLogo(new ImageWrapper(read("NAHI.png"), "office.png"));
		save(agent);
		NewFlyerInfo flier = template(NAME + "client", NAME, "$CLIENT_NAME");
		ResidentialProperty own = property(company, "Olga"), others = property(otherCompany(), "Otto");

		assertTrue(pdfText(send(inspector, "/isg/GetFlier?id=" + flier.getId() + "&propertyId=" + own.getId())).contains("Olga " + NAME));
		assertEquals(403, send(inspector, "/isg/GetFlier?id=" + flier.getId() + "&propertyId=" + others.getId()).getResponseCode());
	}

	/** The flier of an agent's login prints the agent's own phone number where the template asks for it. */
	@Test
	public void agentsFlierCarriesTheAgentsPhone() throws Exception {
		User user = new User();
		user.setUserName(NAME + "agent");
		user.setPassword("pw");
		user.setRole("agent");
		user.setActive(true);
		save(user);
		Agent agent = new Agent();
		agent.setUserName(NAME + "agent");
		agent.setPhoneNumber("5555550177");
		agent.setSignupCompanyId(company.getId());
		save(agent);
		NewFlyerInfo flier = template(NAME + "agent", NAME, "Call $AGENT_PHONE");
		CookieManager cookies = new CookieManager();
		send(cookies, "/isg/Login", "username=" + NAME + "agent&password=pw");

		String flierText = pdfText(send(cookies, "/isg/GetFlier?id=" + flier.getId()));
		assertTrue(flierText, flierText.contains("Call (555) 555-0177"));
	}

	/** The custom agent flier draws an agent of the company, and refuses another company's agent. */
	@Test
	public void customAgentFlierDrawsTheCompanysOwnAgentOnly() throws Exception {
		// the Do-It-Yourself template of its fixed id, as src/main/sql/recalls-rows.sql adds it
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/recalls", "postgres", "");
				PreparedStatement pdf = db.prepareStatement("insert into imagewrapper (id, filename, filebytes) values (14590970, 'Do-It-Yourself.pdf', ?) on conflict (id) do nothing")) {
			pdf.setBytes(1, template("Do-It-Yourself", "ISG").getPdf().getFileBytes());
			pdf.executeUpdate();
			db.createStatement().executeUpdate("insert into newflyerinfo (id, name, franchise, numpages, pdf_id) values (14590970, 'Do-It-Yourself', 'ISG', 1, 14590970) on conflict (id) do nothing");
		}
		Agent own = new Agent(), others = new Agent();
		own.setFirstName("Ada");
		own.setLastName(NAME);
		own.setPrimaryEmail(NAME + "ada@agents.example");
		own.setSignupCompanyId(company.getId());
		others.setPrimaryEmail(NAME + "otto@agents.example");
		others.setSignupCompanyId(otherCompany().getId());
		save(own);
		save(others);

		assertTrue(pdfText(send(inspector, "/isg/inspectors/recallchek/CustomRTAgentFlier?id=" + own.getId())).contains("Ada " + NAME));
		assertEquals(403, send(inspector, "/isg/inspectors/recallchek/CustomRTAgentFlier?id=" + others.getId()).getResponseCode());
	}

	@Test
	public void invoicePdfIsRenderedFromTheInvoicePage() throws Exception {
		Invoice invoice = new Invoice();
		invoice.setCompanyId(company.getId());
		invoice.setStartDate(new Date());
		invoice.setEndDate(new Date());
		invoice.getRecallChekPropertyPrices().put(1L, 12.5f);
		InvoiceEntry entry = new InvoiceEntry();
		entry.setDescription("Setup & <extra> services");
		entry.setCost(25f);
		invoice.getInvoiceEntries().add(entry);
		save(invoice);

		String pdf = pdfText(send(inspector, "/isg/GetInvoicePdf?invoiceId=" + invoice.getId()));
		assertTrue(pdf, pdf.contains("Invoice #" + invoice.getId()) && pdf.contains(NAME + " Inspections & Sons")
				&& pdf.contains("Setup & <extra> services") && pdf.contains("Amount Due: $37.50"));
	}

	/** A stored flyer template of two blank pages. */
	/** The template with one line of text, saved. */
	private static NewFlyerInfo template(String name, String franchise, String content) throws Exception {
		NewFlyerInfo flier = template(name, franchise);
		Text text = new Text(50, 500, Text.BLACK, "liberation sans bold", 14);
		text.setContent(content);
		text.setFlyerInfo(flier);
		flier.getTexts().add(text);
		save(flier);
		return flier;
	}

	private static NewFlyerInfo template(String name, String franchise) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph(" "));
		document.newPage();
		document.add(new Paragraph(" "));
		document.close();
		NewFlyerInfo flier = new NewFlyerInfo();
		flier.setName(name);
		flier.setFranchise(franchise);
		flier.setNumPages(2);
		flier.setPdf(new ImageWrapper(pdf.toByteArray(), name + ".pdf"));
		return flier;
	}

	/** A property of the company, its client first name and NAME. */
	private static ResidentialProperty property(BillableGroup owner, String firstName) {
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(owner);
		property.setFirstName(firstName);
		property.setLastName(NAME);
		save(property);
		return property;
	}

	/** Another inspection company. */
	private static BillableGroup otherCompany() {
		BillableGroup other = new BillableGroup();
		other.setCompanyName(NAME + " Other");
		other.getUser().setUserName(NAME + "other" + System.nanoTime());
		save(other);
		return other;
	}

	private static void save(Object object) {
		PersistenceInterface pi = new PersistenceInterface();
		try {
			pi.save(object);
		} finally {
			pi.close();
		}
	}

	private static byte[] read(String resource) throws Exception {
		try (InputStream in = PdfJobsTest.class.getClassLoader().getResourceAsStream(resource)) {
			return in.readAllBytes();
		}
	}

	private static String pdfText(HttpURLConnection c) throws Exception {
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream(); PDDocument pdf = PDDocument.load(in.readAllBytes())) {
			return new PDFTextStripper().getText(pdf);
		}
	}

	private static HttpURLConnection send(CookieManager cookies, String path) throws Exception {
		return send(cookies, path, null);
	}

	/** A request with the cookies of one browser, which keep the login; a form body makes it a POST. */
	private static HttpURLConnection send(CookieManager cookies, String path, String form) throws Exception {
		URL url = new URL(server.url(path));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setInstanceFollowRedirects(false);
		cookies.get(url.toURI(), c.getRequestProperties()).forEach((k, v) -> v.forEach(x -> c.addRequestProperty(k, x)));
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
		cookies.put(url.toURI(), c.getHeaderFields());
		return c;
	}
}
