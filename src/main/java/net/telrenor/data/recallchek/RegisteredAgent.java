/*
 * Read-only JPA entity for an agent signed up for mailers: only getters exist, so its values come
 * from the stored row. It links to its login User and keeps a list of email addresses, a lazily
 * loaded photo and a map of text keyed by integers.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToOne;
import net.rws.common.data.ImageWrapper;
import net.telrenor.users.User;
import org.hibernate.annotations.CollectionOfElements;

/**
 * An agent registered for RecallTrak mailers (table registeredagent, login in user_id).
 */
@Entity
public class RegisteredAgent implements Serializable {

	private static final long serialVersionUID = 2345183215179874579L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Many registered agents may share one User row; no cascade is set, so the user is not saved
	 * or removed with the agent.
	 */
	@ManyToOne(targetEntity = User.class)
	private User user;
	private String firstName;
	private String lastName;
	private String companyName;
	private String phoneNumber;
	private String website;
	/**
	 * Stored in a separate element table; there is no accessor for it here.
	 */
	@CollectionOfElements
	private List<String> emails;
	/**
	 * With a lazy fetch the photo is loaded only when first used, which needs an open session;
	 * cascade ALL saves and removes it with the agent.
	 */
	@OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private ImageWrapper photo;
	/**
	 * Integer keys go in mapkey, and each text value may hold up to 50000 characters in element.
	 */
	@CollectionOfElements
	@Column(name = "element", length = 50000)
	@MapKeyColumn(name = "mapkey")
	private Map<Integer, String> solicitationsByMonth;

	public long getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWebsite() {
		return website;
	}

	public ImageWrapper getPhoto() {
		return photo;
	}

	/**
	 * Returns the field as it is, without creating a map, so on a new object it is null.
	 */
	public Map<Integer, String> getSolicitationsByMonth() {
		return solicitationsByMonth;
	}
}
