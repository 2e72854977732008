/*
 * Exercises the session life cycle of PersistenceInterface on the recalls database. Save then
 * close commits, and a second close repeats the first result. A save after close opens new work
 * that the next close commits. A failed save rolls back everything in the session and makes close
 * return false. Each test removes its zipcode through a fresh PersistenceInterface.
 */
package net.rws.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import net.telrenor.data.Zipcode;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;

import org.junit.Test;

/**
 * Session life cycle on the "recalls" pool (PostgreSQL on this machine), through the project's own
 * PersistenceInterface and DatabaseRoutines.
 */
public class PersistenceInterfaceTest {

	/**
	 * A random code zero-padded to five digits (42 becomes "00042") keeps runs from clashing on
	 * the same zipcode.
	 */
	private final String code = String.format("%05d", new Random().nextInt(100000));

	@Test
	public void savedObjectIsCommittedByCloseAndFoundAgain() {
		PersistenceInterface pi = new PersistenceInterface();
		Zipcode zipcode = new Zipcode(code);
		try {
			assertTrue(pi.save(zipcode) && pi.close());
		} finally {
			// Runs in finally so the session is closed even when the first assertion fails. It
			// also checks that closing twice gives the same true.
			assertTrue("a second close returns the first result", pi.close());
		}

		pi = new PersistenceInterface();
		try {
			assertEquals(code, DatabaseRoutines.getZipcode(pi, code).getZipcode());
			Zipcode read = DatabaseRoutines.getObjectById(pi, zipcode.getId(), Zipcode.class);
			// An id with no row gives null rather than an exception.
			assertNull(DatabaseRoutines.getObjectById(pi, -1, Zipcode.class));
			pi.deleteZipcode(read);
		} finally {
			assertTrue(pi.close());
		}
	}

	@Test
	public void objectSavedAfterCloseIsCommittedByTheNextClose() {
		PersistenceInterface pi = new PersistenceInterface();
		// The interface is closed before anything is saved. A later save must still work, and the
		// close after it must commit.
		assertTrue(pi.close());
		Zipcode zipcode = new Zipcode(code);
		assertTrue("a trigger event is saved after the property was committed", pi.save(zipcode) && pi.close());

		pi = new PersistenceInterface();
		try {
			pi.deleteZipcode(DatabaseRoutines.getObjectById(pi, zipcode.getId(), Zipcode.class));
		} finally {
			assertTrue(pi.close());
		}
	}

	@Test
	public void failedSaveRollsBackAndCloseReportsIt() {
		PersistenceInterface pi = new PersistenceInterface();
		Zipcode zipcode = new Zipcode(code);
		assertTrue(pi.save(zipcode));
		// StringBuilder is not a mapped class, so save returns false instead of throwing, and the
		// session is marked failed.
		assertFalse("an object of no mapped class cannot be saved", pi.save(new StringBuilder()));
		assertFalse(pi.close());
		// Close keeps reporting the failure on every call.
		assertFalse(pi.close());

		pi = new PersistenceInterface();
		try {
			assertNull("the earlier save was rolled back too", DatabaseRoutines.getObjectById(pi, zipcode.getId(), Zipcode.class));
		} finally {
			pi.close();
		}
	}
}
