/*
 * Checks that values encrypted for links read back intact: the query text encoded by
 * CryptoUtility, and a BigInteger passed through the registry's PBE encryptor.
 */
package net.rws.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import net.rws.common.encryption.ISGPBEInitializer;

import org.jasypt.encryption.pbe.PBEBigIntegerEncryptor;
import org.junit.Test;

/** The reset-password link and the public report link carry encrypted values that must read back. */
public class CryptoUtilityTest {

	@Test
	public void resetPasswordQueryDecodesFromItsUrlSafeText() {
		String query = "userId=42&companyId=7&companyContact=Ann O'Neil&date=2024-01-02 03:04:05";
		String encoded = CryptoUtility.encode(query);
		// Only letters, digits, '_' and '-' may appear, so the encoded text can go into a link
		// without escaping.
		assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]+"));
		assertEquals(query, CryptoUtility.decode(encoded));
		// Encoding must be deterministic, because equal text has to give equal encodings.
		assertEquals("the same text encodes the same (ForgotPassword compares encodings)", encoded, CryptoUtility.encode(query));
		// Text that was never encoded must decode to an empty string rather than throw.
		assertEquals("", CryptoUtility.decode("not-encoded"));
	}

	@Test
	public void reportLinkIdDecrypts() {
		PBEBigIntegerEncryptor encryptor = ISGPBEInitializer.getRegistry().getPBEBigIntegerEncryptor(ISGPBEInitializer.BIG_INT_ENCRYPTOR);
		BigInteger encrypted = encryptor.encrypt(BigInteger.valueOf(12345));
		// The encrypted number round-trips through its decimal string, as a link carries it. An
		// encryptor fetched a second time must still decrypt it.
		assertEquals(BigInteger.valueOf(12345), ISGPBEInitializer.getRegistry()
				.getPBEBigIntegerEncryptor(ISGPBEInitializer.BIG_INT_ENCRYPTOR).decrypt(new BigInteger(encrypted.toString())));
	}
}
