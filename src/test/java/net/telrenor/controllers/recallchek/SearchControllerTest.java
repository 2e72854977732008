/*
 * Covers the recall search job in three ways: a full database run of SearchController.main, the
 * FuzzySearch engine on its own, and the serial-number range check. The first test needs the local
 * servers, which are started once for the class. It saves a company, property, unreleased
 * RecallChek and an appliance meant to match nothing, closes its session, runs the job, then reads
 * back the status and the appliance's cache. The other two tests save nothing.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telrenor.LocalServers;
import net.telrenor.data.NameStringPair;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.fuzzysearch.FuzzySearch;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search job's caching run (image processing paused): an unreleased RecallChek whose
 * appliances match no recall is searched, cached, found clean and set to pending release.
 */
public class SearchControllerTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void unreleasedRecallChekWithoutMatchesIsReleased() {
		PersistenceInterface pi = new PersistenceInterface();
		// companies without a position are geocoded at the end, one every 35 seconds: give them one
		pi.getSession().createQuery("update BillableGroup set geoEncoding = :none where geoEncoding is null")
				.setParameter("none", "0\t0").executeUpdate();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Search Test Inspections");
		// Tab-separated latitude and longitude, in the same form as the placeholder written above,
		// so this company is not left for geocoding either.
		company.setGeoEncoding("39.1\t-94.6");
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("5 Search Way");
		property.setDateSubmitted(new Date());
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setValid(true);
		recallChek.setDateSubmitted(new Date());
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
		pi.save(recallChek);
		Appliance appliance = new Appliance();
		appliance.setRecallChek(recallChek);
		appliance.setNameOfProduct("Refrigerator");
		appliance.setBrand("Nobrandatall");
		// The brand and model are chosen to resemble no recall, so the search finds nothing and
		// the RecallChek can move to PENDING_RELEASE.
		appliance.setModelNumber("QQZ-0000-NOMATCH");
		pi.save(appliance);
		pi.close();

		// Runs synchronously in the test's thread, so the reads below see what the job committed
		// before it returned.
		SearchController.main("0", "0", "pauseImageProcessing");

		pi = new PersistenceInterface();
		try {
			recallChek = (RecallChek) pi.getSession().get(RecallChek.class, recallChek.getId());
			assertEquals(RecallChek.ReleaseStatus.PENDING_RELEASE, recallChek.getReleaseStatus());
			// Expected null: an appliance with no match is left without a cached entry.
			assertNull(((Appliance) pi.getSession().get(Appliance.class, appliance.getId())).getCachedAppliance());
		} finally {
			pi.close();
		}
	}

	/** A search engine used for a second appliance starts again at the strictest model threshold. */
	@Test
	public void aSecondSearchFindsItsRecallAtTheSameThresholdAsTheFirst() throws Exception {
		Recall recall = new Recall();
		// The recall is never saved. Its id is set by hand because the engine is given an
		// in-memory list.
		recall.setId(1);
		recall.setBrand("ACME");
		recall.setNameOfProduct("DISHWASHER");
		recall.setModelNumber("DW12345");
		// The query fields carry exactly the recall's brand, product name and model, so both
		// searches should find it.
		List<NameStringPair> fields = Arrays.asList(new NameStringPair(FuzzySearch.BRAND, "ACME"),
				new NameStringPair(FuzzySearch.NAME_OF_PRODUCT, "DISHWASHER"), new NameStringPair(FuzzySearch.MODEL_NUMBER, "DW12345"));
		FuzzySearch search = new FuzzySearch();
		// With a one-element list and a last argument of 1, get(0) is the single result. Its
		// minimum similarity records the threshold at which the recall was found.
		float first = search.fuzzySearch(fields, Arrays.asList(recall), 1).get(0).getMinimumSimilarity();
		// A delta of zero: the second search on the same engine instance must report the identical
		// threshold, so nothing left by the first search may change it.
		assertEquals(first, search.fuzzySearch(fields, Arrays.asList(recall), 1).get(0).getMinimumSimilarity(), 0f);
	}

	/**
	 * The timeout fails the test if the check has not returned within ten seconds.
	 */
	@Test(timeout = 10000)
	public void aSerialRangeWhoseEndDiffersInCaseEndsWithoutAMatch() {
		// The range ends a1 and A5 differ only in case. B9 lies past them whichever case is used,
		// so the expected answer is false.
		assertFalse(SearchController.doesSerialNumberMatch("B9", "a1-A5", true));
	}
}
