package net.telrenor.users;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import org.hibernate.annotations.CollectionOfElements;

/**
 * A login account, persisted to the users table. userName and password are the columns the
 * container's JDBC realm reads; role is the one role name of the account, read by the realm from
 * the same row. preferences are stored in users_preferences (users_id, mapkey, element).
 */
@Entity
@Table(name="users")
public class User implements Serializable {

	private static final long serialVersionUID = 2032122172526246471L;

	@Id @GeneratedValue
	private long id;
	private String userName;
	private String password;
	private String role;
	/** A new account is active; only AddUser and EditUser set it from their form. */
	private boolean active = true;
	private String email;
	private String emailReplyTo;
	/** The address the user's phone mails its call logs from (AlarmLeadsInternalUtil). */
	private String emailCallLog;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String timeZone;
	private boolean handlesInspectors;
	private boolean handlesTechnicians;
	private boolean internationalCalls;
	/** Daily opening capacity; 0 means the user takes no opening calls. */
	private int opener;
	/** Daily closing capacity; 0 means the user takes no closing calls. */
	private int closer;
	private int newLeadsPerDay;
	@CollectionOfElements
	@MapKeyColumn(name = "mapkey")
	private Map<String, String> preferences;
	@OneToOne(targetEntity = UserProfile.class, cascade = CascadeType.ALL)
	private UserProfile userProfile;

	public User() {
	}

	/**
	 * An id-only reference to a stored user.
	 */
	public User(long id) {
		this.id = id;
	}

	public Map<String, String> getPreferences() {
		if (preferences == null) {
			preferences = new HashMap<String, String>();
		}
		return preferences;
	}

	/**
	 * Users are the same when their ids are, so an id-only reference equals the loaded row.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof User && ((User) object).getId() == getId();
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailReplyTo() {
		return emailReplyTo;
	}

	public String getEmailCallLog() {
		return emailCallLog;
	}

	public void setEmailCallLog(String emailCallLog) {
		this.emailCallLog = emailCallLog;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isHandlesInspectors() {
		return handlesInspectors;
	}

	public void setHandlesInspectors(boolean handlesInspectors) {
		this.handlesInspectors = handlesInspectors;
	}

	public boolean isHandlesTechnicians() {
		return handlesTechnicians;
	}

	public void setHandlesTechnicians(boolean handlesTechnicians) {
		this.handlesTechnicians = handlesTechnicians;
	}

	public boolean isInternationalCalls() {
		return internationalCalls;
	}

	public int getOpener() {
		return opener;
	}

	public int getCloser() {
		return closer;
	}

	public int getNewLeadsPerDay() {
		return newLeadsPerDay;
	}

	public void setPreferences(Map<String, String> preferences) {
		this.preferences = preferences;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}
}
