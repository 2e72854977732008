package net.rws.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Gives the logins and keys the code asks for. They are read once from a settings file: the file
 * the setting passwords.file names, else passwords.properties on the classpath. A key the file
 * does not set is null.
 */
public class PasswordManager {

	private static final Logger log = Logger.getLogger(PasswordManager.class);
	private static PasswordManager instance;

	private final Properties passwords = new Properties();

	private PasswordManager() {
		String file = System.getProperty("passwords.file");
		try (InputStream in = file != null ? new FileInputStream(file)
				: PasswordManager.class.getClassLoader().getResourceAsStream("passwords.properties")) {
			if (in != null) {
				passwords.load(in);
			} else {
				log.warn("No passwords.properties found: every login and key is unset");
			}
		} catch (IOException e) {
			log.error("Cannot read the passwords file " + file + ": " + e, e);
		}
	}

	public static synchronized PasswordManager getInstance() {
		if (instance == null) {
			instance = new PasswordManager();
		}
		return instance;
	}

	/** The value of the key, null when it is missing or blank. */
	private String get(String key) {
		String value = passwords.getProperty(key);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	/** The value for the pool's account when one is given and set, else the pool's own. */
	private String get(String pool, String account, String name) {
		String value = account != null ? get(pool + "." + account + "." + name) : null;
		return value != null ? value : get(pool + "." + name);
	}

	/** The payment gateway's API login for the database pool (key pool.login). */
	public String getLogin(String pool, String account) {
		return get(pool, account, "login");
	}

	/** The payment gateway's transaction key for the database pool (key pool.transactionKey). */
	public String getTransactionKey(String pool, String account) {
		return get(pool, account, "transactionKey");
	}

	public String getSendGridAPIKey() {
		return get("sendgrid.apiKey");
	}

	public String getMandrillAPIKey() {
		return get("mandrill.apiKey");
	}

	public String getPriorityLabAPIKey() {
		return get("prioritylab.apiKey");
	}

	public String getPriorityLabAPISecret() {
		return get("prioritylab.apiSecret");
	}
}
