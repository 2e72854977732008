/*
 * Checks three calculations with no server: an invoice total built from its items, a product line
 * summary's description and running revenue, and the trailing month and week ranges used by the
 * weekly reports. Each test builds its inputs in memory and compares the results directly.
 */
package net.telrenor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telrenor.data.billing.InvoiceItem;
import net.telrenor.reports.gaap.ProductLineSummary;
import net.telrenor.servlets.employees.billing.ViewInvoice;

import org.junit.Test;

public class ReportRulesTest {

	@Test
	public void invoiceTotalSumsTheLineTotalsNotTheUnitPrices() {
		// The line totals 30 and -5 sum to 25, whereas the unit prices 10 and -1 would give 9.
		List<InvoiceItem> items = Arrays.asList(new InvoiceItem(3, "RecallCheks", 10f, 30f),
				new InvoiceItem(-1, "No Email Lead Deduction", -1f, -5f));
		assertEquals(25f, ViewInvoice.getInvoiceTotal(items), 0.001f);
	}

	@Test
	public void productLineSummaryDescribesProductWithModifierAndAccumulates() {
		ProductLineSummary plus = new ProductLineSummary("termiteProtection", 180, "Plus", 0f);
		plus.setRevenue(plus.getRevenue() + 20f);
		// Revenue accumulates only through get and then set: 0 + 20 + 5.5 = 25.5.
		plus.setRevenue(plus.getRevenue() + 5.5f);
		assertEquals("termiteProtection Plus", plus.getProductModifierDescription());
		assertEquals(25.5f, plus.getRevenue(), 0.001f);
		// An empty modifier leaves the product name as it is, with no trailing space.
		assertEquals("sewerGuard", new ProductLineSummary("sewerGuard", 90, "", 0f).getProductModifierDescription());
	}

	@Test
	public void trailingPeriodsStartWithTheCurrentOneAndDoNotOverlap() {
		// Asking for 2 trailing months returns 3 pairs, with the current month first.
		List<DatePair> months = WeeklyReportsGenerator.getTrailingMonthDatePairs(2);
		assertEquals(3, months.size());
		assertTrue(months.get(0).getDate2().getTime() <= new Date().getTime());
		for (int i = 1; i < months.size(); i++) {
			// Each older period must end one millisecond before the newer one after it begins.
			assertEquals(months.get(i - 1).getDate1().getTime() - 1, months.get(i).getDate2().getTime());
			assertTrue(months.get(i).getDate1().before(months.get(i).getDate2()));
		}
		List<DatePair> weeks = WeeklyReportsGenerator.getTrailingWeekDatePairs(1);
		// A week spans seven days less one millisecond, and the one-hour delta absorbs a daylight
		// saving shift inside the week.
		assertEquals(7L * 24 * 3600 * 1000 - 1, weeks.get(1).getDate2().getTime() - weeks.get(1).getDate1().getTime(), 3600 * 1000);
	}
}
