package net.telrenor.data;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An address that must not be emailed, persisted to the nosolicitationlist table. An entry with
 * no emailType blocks every kind of email to the address.
 */
@Entity
@Table(name = "nosolicitationlist")
public class NoSolicitation implements Serializable {

	private static final long serialVersionUID = 4201453347924597241L;

	@Id @GeneratedValue
	private long id;
	private String email;
	private String emailType;
	private String mandrillResponse;

	public long getId() {
		return id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMandrillResponse(String mandrillResponse) {
		this.mandrillResponse = mandrillResponse;
	}
}
