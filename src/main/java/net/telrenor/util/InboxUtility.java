package net.telrenor.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * Mail sessions for reading an inbox over IMAP.
 */
public class InboxUtility {

	/**
	 * A session for the user's IMAP inbox on the host. The port is the setting imap.port (143 when
	 * unset); the property named by authPropertyName (e.g. "mail.smtp.auth") is switched on and the
	 * user and password are given to the session's authenticator.
	 */
	public static Session getSession(final String user, final String password, String host, String authPropertyName) {
		Properties props = new Properties();
		props.put("mail.store.protocol", "imap");
		props.put("mail.imap.host", host);
		props.put("mail.imap.port", System.getProperty("imap.port", "143"));
		props.put("mail.user", user);
		props.put(authPropertyName, "true");
		return Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}
}
