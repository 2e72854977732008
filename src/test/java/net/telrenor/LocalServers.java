package net.telrenor;

import java.io.File;
import java.nio.file.Files;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.partners.PartnerFtpServer;
import stubs.partners.PartnerServer;

/**
 * Test harness: the mail server (GreenMail, SMTP and IMAP), the partner stand-in and the FTP
 * stand-in on this machine, started once per test JVM, with the program's settings pointed at them
 * (a setting already given, e.g. by the build, is kept and its port used; else free ports are taken).
 */
public class LocalServers {
	public static final GreenMail MAIL;
	public static final PartnerServer PARTNERS;
	public static final PartnerFtpServer FTP;

	static {
		try {
			String base = "http://127.0.0.1:" + setting("partners.port", freePort());
			for (String partner : new String[] { "sendgrid", "porch", "ads", "nxtinspekt", "prioritylab", "partnerlab",
					"requestbuilder", "occ", "openexchangerates", "recallrtr", "bam", "homeverified", "fullconcierge" }) {
				setting(partner + ".url", base + "/" + partner);
			}
			setting("mandrill.url", base + "/mandrill/");
			setting("google.maps.url", base + "/google");
			setting("samsung.recall.url", base + "/samsung");
			setting("bam.timeclock.url", base + "/timeclock");
			setting("smtp.host", "127.0.0.1");
			setting("imap.host", "127.0.0.1");
			setting("livedrive.ftp.host", "127.0.0.1");
			setting("recalls.ftp.host", "127.0.0.1");
			setting("recalls.ftp.port", setting("livedrive.ftp.port", freePort()));
			MAIL = new GreenMail(new ServerSetup[] { new ServerSetup(Integer.parseInt(setting("smtp.port", freePort())), "127.0.0.1", "smtp"),
					new ServerSetup(Integer.parseInt(setting("imap.port", freePort())), "127.0.0.1", "imap") })
					.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
			MAIL.start();
			PARTNERS = new PartnerServer(Integer.parseInt(setting("partners.port", freePort()))).start();
			File ftpRoot = Files.createTempDirectory("ftp").toFile();
			FTP = new PartnerFtpServer(Integer.getInteger("livedrive.ftp.port"), ftpRoot).start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Starts the servers (once). */
	public static void start() {
	}

	private static String freePort() throws java.io.IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return Integer.toString(socket.getLocalPort());
		}
	}

	private static String setting(String name, String value) {
		if (System.getProperty(name) == null) {
			System.setProperty(name, value);
		}
		return System.getProperty(name);
	}
}
