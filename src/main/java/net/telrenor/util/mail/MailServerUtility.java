package net.telrenor.util.mail;

import net.telrenor.data.export.PersistenceInterface;

import org.apache.log4j.Logger;

/**
 * Keeps the mail server's accounts in step with the users: its database (pool "mail") holds a
 * mailbox table (one row a mail account: username = the address, password, name) and an alias
 * table (mail to address goes to goto). Both tables are created when missing.
 */
public class MailServerUtility {
	private static Logger log = Logger.getLogger(MailServerUtility.class);

	/**
	 * Makes mail to the address go to the reply-to address instead: the alias row of the address
	 * is updated, or added when there is none.
	 */
	public static void addUpdateAlias(PersistenceInterface pi, String email, String replyTo) {
		createTables(pi);
		int updated = pi.getSession().createSQLQuery("update alias set goto = :goto, active = true where address = :address")
				.setParameter("goto", replyTo).setParameter("address", email).executeUpdate();
		if (updated == 0) {
			pi.getSession().createSQLQuery("insert into alias (address, goto, active) values (:address, :goto, true)")
					.setParameter("address", email).setParameter("goto", replyTo).executeUpdate();
		}
		log.info("Mail alias " + email + " -> " + replyTo);
	}

	/**
	 * Creates or updates the mail account of a user. The account found under the previous address
	 * (or, failing that, the current one) is renamed to the current address and given the name
	 * and password; with no such account a new one is added. An alias of the address is removed,
	 * so its mail is delivered to the account again.
	 */
	public static void addUpdateEmailUser(PersistenceInterface pi, String userName, String previousUserName, String email, String previousEmail, String password) {
		createTables(pi);
		String existing = previousEmail != null ? previousEmail : email;
		int updated = pi.getSession().createSQLQuery("update mailbox set username = :username, name = :name, password = :password, active = true where username = :existing")
				.setParameter("username", email).setParameter("name", userName).setParameter("password", password)
				.setParameter("existing", existing).executeUpdate();
		if (updated == 0 && !existing.equals(email)) {
			updated = pi.getSession().createSQLQuery("update mailbox set name = :name, password = :password, active = true where username = :username")
					.setParameter("name", userName).setParameter("password", password).setParameter("username", email).executeUpdate();
		}
		if (updated == 0) {
			pi.getSession().createSQLQuery("insert into mailbox (username, name, password, active) values (:username, :name, :password, true)")
					.setParameter("username", email).setParameter("name", userName).setParameter("password", password).executeUpdate();
		}
		pi.getSession().createSQLQuery("delete from alias where address = :address").setParameter("address", email).executeUpdate();
		log.info("Mail account " + email + (previousUserName != null ? " (was " + previousUserName + ")" : ""));
	}

	private static void createTables(PersistenceInterface pi) {
		pi.getSession().createSQLQuery("create table if not exists mailbox (username varchar(255) primary key, name varchar(255), password varchar(255), active boolean)").executeUpdate();
		pi.getSession().createSQLQuery("create table if not exists alias (address varchar(255) primary key, goto varchar(255), active boolean)").executeUpdate();
	}
}
