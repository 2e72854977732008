/*
 * Tests searchClassByCriteria, which turns a list of SearchCriteria into a query on Transaction.
 * Before each test, three transactions are saved under a currency unique to that test: an approved
 * 10.25 with a -10.25 refund linked to it, and an approved 5.5, at increasing dates. Every query
 * starts from mine(), which restricts to that currency, so other rows never count. After each
 * test, the refund links are cleared and flushed before the rows are deleted.
 */
package net.rws.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria.searchTypes;
import net.telrenor.data.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Criteria queries built from SearchCriteria, run on the "recalls" pool (PostgreSQL).
 */
public class HibernateUtilTest {

	/**
	 * A currency taken from the nanosecond clock, kept below eight digits, separates this test's
	 * rows from any others.
	 */
	private final String currency = "T" + System.nanoTime() % 100000000;
	private final List<Transaction> saved = new ArrayList<Transaction>();

	@Before
	public void saveTransactions() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		Transaction refunded = transaction(10.25f, "Approved", new Date(1000000L));
		Transaction refund = transaction(-10.25f, "Refund", new Date(2000000L));
		// The refund is first in the save loop, so it is stored before the transaction that refers
		// to it.
		refunded.setRefundTransaction(refund);
		Transaction other = transaction(5.5f, "Approved", new Date(3000000L));
		for (Transaction transaction : Arrays.asList(refund, refunded, other)) {
			pi.save(transaction);
			saved.add(transaction);
		}
		pi.close();
	}

	@After
	public void deleteTransactions() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		for (Transaction transaction : saved) {
			// All links are cleared and flushed before any delete, so no row is deleted while
			// another still points at it.
			transaction.setRefundTransaction(null);
			pi.update(transaction);
		}
		pi.flush();
		for (Transaction transaction : saved) {
			pi.delete(transaction);
		}
		pi.close();
	}

	@Test
	public void countAndSumComeBackAsIntegerAndFloat() {
		List<SearchCriteria> constraints = mine();
		constraints.add(new SearchCriteria("status", "Approved", searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));
		constraints.add(new SearchCriteria("amount", "amount", searchTypes.SUM));
		Object[] row = (Object[]) search(constraints).get(0);
		// Two rows are approved: COUNT must come back as Integer 2, and SUM as Float 10.25 + 5.5 =
		// 15.75.
		assertEquals(Integer.valueOf(2), (Integer) row[0]);
		assertEquals(15.75f, (Float) row[1], 0.001f);
	}

	@Test
	public void aliasListedAfterItsConstraintStillJoins() {
		List<SearchCriteria> constraints = mine();
		// This constraint uses the alias "refund" before the ALIAS entry defines it, and the join
		// must still be made. Only the 10.25 whose refund has status Refund matches.
		constraints.add(new SearchCriteria("refund.status", "Refund", searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("refundTransaction", "refund", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("amount", "", searchTypes.PROJECTION));
		assertEquals(Collections.singletonList(10.25f), search(constraints));
	}

	@Test
	public void dateRangeWithOneOpenEndAndOrdering() {
		List<SearchCriteria> constraints = mine();
		// Only a start date is given, and the null end leaves the range open. That keeps the rows
		// at 2000000 and 3000000 ms, returned newest first.
		constraints.add(new SearchCriteria("transactionDate", new Date(1500000L), null, searchTypes.DATE));
		constraints.add(new SearchCriteria("status", "", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("transactionDate", "DESC", searchTypes.ORDER_BY));
		assertEquals(Arrays.asList("Approved", "Refund"), search(constraints));
	}

	@Test
	public void countAliasedAsTheRestrictedIdStillBindsTheIds() {
		List<SearchCriteria> constraints = mine();
		List<Long> ids = new ArrayList<Long>();
		for (Transaction transaction : saved) {
			ids.add(transaction.getId());
		}
		// The IN restriction and the COUNT both use the name "id". The IN list must still bind to
		// the property, so all three rows are counted.
		constraints.add(new SearchCriteria("id", ids, searchTypes.IN));
		constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));
		assertEquals(Collections.singletonList(3), search(constraints));
	}

	@Test
	public void distinctRowsSortedByAPropertyTheyDoNotSelect() {
		List<SearchCriteria> constraints = mine();
		constraints.add(new SearchCriteria("transactionDate", "DESC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("amount", "", searchTypes.DISTINCT_PROJECTION));
		// The distinct amounts must follow transactionDate descending even though the date is not
		// selected: 5.5 (3000000), then -10.25, then 10.25.
		assertEquals(Arrays.asList(5.5f, -10.25f, 10.25f), search(constraints));
	}

	@Test
	public void groupedRowsSortedByAPropertyTheyDoNotGroup() {
		List<SearchCriteria> constraints = mine();
		constraints.add(new SearchCriteria("transactionDate", "DESC", searchTypes.ORDER_BY));
		// With the date ordering placed before the grouping entry, the grouped amounts still come
		// back by date: 5.5, -10.25, 10.25.
		constraints.add(new SearchCriteria("amount", "amount", searchTypes.GROUP));
		assertEquals(Arrays.asList(5.5f, -10.25f, 10.25f), search(constraints));
	}

	@Test
	public void emptyInMatchesNothingAndEmptyNotInEverything() {
		List<SearchCriteria> constraints = mine();
		// An empty NOT_IN excludes nothing. In the OR, the empty IN matches nothing, so only the
		// case-insensitive "approved" match remains, giving a count of 2.
		constraints.add(new SearchCriteria("id", new ArrayList<Long>(), searchTypes.NOT_IN));
		constraints.add(new SearchCriteria("or", new SearchCriteria("id", new ArrayList<Long>(), searchTypes.IN),
				new SearchCriteria("status", "approved", searchTypes.EQUALS_IGNORE_CASE), searchTypes.OR));
		constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));
		assertEquals(Collections.singletonList(2), search(constraints));
	}

	/**
	 * Every query starts from this list, so each search sees only the three transactions saved for
	 * this test.
	 */
	private List<SearchCriteria> mine() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("currency", currency, searchTypes.EQUALITY));
		return constraints;
	}

	@SuppressWarnings("rawtypes")
	private List search(List<SearchCriteria> constraints) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
			return pi.searchClassByCriteria(Transaction.class, constraints);
		} finally {
			pi.close();
		}
	}

	/**
	 * Builds an unsaved transaction under this test's currency. saveTransactions persists it and
	 * records it for cleanup.
	 */
	private Transaction transaction(float amount, String status, Date date) {
		Transaction transaction = new Transaction();
		transaction.setAmount(amount);
		transaction.setStatus(status);
		transaction.setTransactionDate(date);
		transaction.setCurrency(currency);
		return transaction;
	}
}
