/*
 * Seeds a company, an active referral to the contractor with the fixed id, a property and a quote
 * request marked for API delivery, then runs the contractor network job with the
 * deliverQuoteRequests argument. The seeding session is closed before the job runs, and a fresh
 * session is opened afterwards. The fresh session reloads the request from the database rather
 * than from the first session's cached objects, so the checks see what the job stored.
 */
package net.telrenor.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import net.telrenor.LocalServers;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.contractors.QuoteRequest;
import net.telrenor.data.export.PersistenceInterface;

/** The contractor network job: a quote request to be delivered by API goes to the OCC contractor and is marked delivered. */
public class ContractorNetworkCampaignTest {

	/**
	 * Runs once before any test in the class, so the shared local servers are up before seeding
	 * begins.
	 */
	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void quoteRequestForTheOCCContractorIsDeliveredByAPI() {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Vendor Network Inspections");
		pi.save(company);
		// the one contractor with an API route, by the id the job names
		pi.getSession().createSQLQuery("insert into contractor (id, companyname, bulk) select :id, 'OCC', false "
				+ "where not exists (select 1 from contractor where id = :id)").setLong("id", 494234662L).executeUpdate();
		ContractorReferral referral = new ContractorReferral();
		referral.setCompany(company);
		// load returns a proxy by id without querying, so it relies on the row inserted just above
		// existing when the proxy is first used.
		referral.setContractor((Contractor) pi.getSession().load(Contractor.class, 494234662L));
		referral.setStatus("Active");
		pi.save(referral);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("5 Quote Ln");
		pi.save(property);
		QuoteRequest quoteRequest = new QuoteRequest();
		quoteRequest.setProperty(property);
		quoteRequest.setContractorReferral(referral);
		quoteRequest.setContactName("Quinn Buyer");
		quoteRequest.setDateCreated(new Date());
		quoteRequest.setDeliverBy("API");
		pi.save(quoteRequest);
		// Closing here hands the data over before the job opens its own sessions.
		pi.close();

		ContractorNetworkCampaign.main("deliverQuoteRequests");

		pi = new PersistenceInterface();
		try {
			// get reads the row anew, so a delivery date set by the job shows up here.
			quoteRequest = (QuoteRequest) pi.getSession().get(QuoteRequest.class, quoteRequest.getId());
			assertNotNull(quoteRequest.getDateDelivered());
			// The stored API confirmation is the key for looking up what the partner stub recorded
			// under occ.quotes; matching its id to the request's id ties the sent payload to this
			// request.
			JsonObject sent = LocalServers.PARTNERS.record("occ.quotes", quoteRequest.getApiConfirmation());
			assertEquals(quoteRequest.getId(), sent.get("id").getAsLong());
		} finally {
			pi.close();
		}
	}
}
