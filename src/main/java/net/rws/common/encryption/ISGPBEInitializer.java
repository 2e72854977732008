package net.rws.common.encryption;

import org.jasypt.encryption.pbe.StandardPBEBigIntegerEncryptor;
import org.jasypt.hibernate3.encryptor.HibernatePBEEncryptorRegistry;

/**
 * Registers the program's password-based encryptors in jasypt's registry before first use. The
 * password is the setting pbe.password; it must stay the same for encrypted ids in old links to
 * decrypt.
 */
public class ISGPBEInitializer {

	/** Registration name of the encryptor of ids shown in public links. */
	public static final String BIG_INT_ENCRYPTOR = "bigIntegerEncryptor";

	private static boolean initialized;

	public static synchronized HibernatePBEEncryptorRegistry getRegistry() {
		HibernatePBEEncryptorRegistry registry = HibernatePBEEncryptorRegistry.getInstance();
		if (!initialized) {
			StandardPBEBigIntegerEncryptor encryptor = new StandardPBEBigIntegerEncryptor();
			encryptor.setPassword(System.getProperty("pbe.password", "local-pbe-password"));
			registry.registerPBEBigIntegerEncryptor(BIG_INT_ENCRYPTOR, encryptor);
			initialized = true;
		}
		return registry;
	}
}
