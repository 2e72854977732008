package net.rws.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.rws.common.util.DatabaseRoutines;
import net.telrenor.data.Zipcode;

import org.junit.Test;

/**
 * Session life cycle on the "recalls" pool (PostgreSQL on this machine).
 */
public class PersistenceInterfaceTest {

	@Test
	public void savedObjectIsCommittedByCloseAndReadBack() {
		String code = "T" + System.nanoTime() % 100000000;
		PersistenceInterface pi = new PersistenceInterface("recalls");
		Zipcode zipcode = new Zipcode(code);
		try {
			assertTrue(pi.save(zipcode) && pi.close());
		} finally {
			assertTrue("a second close returns the first result", pi.close());
		}

		pi = new PersistenceInterface("recalls");
		try {
			Zipcode read = DatabaseRoutines.getObjectById(pi, zipcode.getId(), Zipcode.class);
			assertEquals(code, read.getZipcode());
			assertNull(DatabaseRoutines.getObjectById(pi, -1, Zipcode.class));
			pi.delete(read);
		} finally {
			assertTrue(pi.close());
		}
	}

	@Test
	public void failedSaveRollsBackAndCloseReportsIt() {
		String code = "F" + System.nanoTime() % 100000000;
		PersistenceInterface pi = new PersistenceInterface("recalls");
		Zipcode zipcode = new Zipcode(code);
		assertTrue(pi.save(zipcode));
		assertFalse("an object of no mapped class cannot be saved", pi.save(new StringBuilder()));
		assertFalse(pi.close());
		assertFalse(pi.close());

		pi = new PersistenceInterface("recalls");
		try {
			assertNull("the earlier save was rolled back too", DatabaseRoutines.getObjectById(pi, zipcode.getId(), Zipcode.class));
		} finally {
			pi.close();
		}
	}
}
