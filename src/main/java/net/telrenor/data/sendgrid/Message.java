package net.telrenor.data.sendgrid;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.export.recallchek.SendEmail;

/**
 * Body of the SendGrid mail/send call: one HTML message from one sender. Each address of the
 * "to" list (split as SendEmail.getEmailList splits it) is a recipient of the same message.
 */
public class Message {
	private List<Personalization> personalizations = new ArrayList<Personalization>();
	private Address from;
	private String subject;
	private List<Content> content = new ArrayList<Content>();

	public Message(String to, String from, String body, String subject) {
		Personalization personalization = new Personalization();
		for (String email : SendEmail.getEmailList(to)) {
			personalization.to.add(new Address(email));
		}
		this.personalizations.add(personalization);
		this.from = new Address(from);
		this.subject = subject;
		this.content.add(new Content("text/html", body));
	}

	private static class Personalization {
		private List<Address> to = new ArrayList<Address>();
	}

	private static class Address {
		private String email;

		Address(String email) {
			this.email = email;
		}
	}

	private static class Content {
		private String type;
		private String value;

		Content(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}
}
