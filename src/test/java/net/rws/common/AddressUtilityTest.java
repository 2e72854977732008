/*
 * Checks that the Java and SQL forms of street normalization agree. For each sample street, the
 * test runs the SQL expression on PostgreSQL and compares its result with normalizeAddress.
 */
package net.rws.common;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * SubmitProperty matches an existing property by comparing normalizeAddress(street) with the SQL
 * expression applied to the stored street, so both must give the same text.
 */
public class AddressUtilityTest {

	@Test
	public void javaAndSqlNormalizeStreetsAlike() throws Exception {
		// The database URL comes from the system property db.url, defaulting to a local PostgreSQL
		// database named recalls.
		String url = System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/recalls");
		String[] streets = { "123 North Main Street", "123 N. Main St", "45 Oak Ave., Apt 3", "9 Northern Blvd" };
		// The first two samples differ only in abbreviations, so in Java they must already
		// normalize to the same text before the SQL side is compared.
		assertEquals(AddressUtility.normalizeAddress(streets[0]), AddressUtility.normalizeAddress(streets[1]));
		try (Connection connection = DriverManager.getConnection(url, "postgres", "");
				PreparedStatement statement = connection.prepareStatement(
						"select " + AddressUtility.getNormalizeAddressRegExpReplaceStatements("street", null) + " from (select ? as street) s")) {
			for (String street : streets) {
				statement.setString(1, street);
				try (ResultSet result = statement.executeQuery()) {
					result.next();
					// The raw street is the assertion message, so a failure names the sample on
					// which Java and SQL disagreed.
					assertEquals(street, AddressUtility.normalizeAddress(street), result.getString(1));
				}
			}
		}
	}
}
