/*
 * EmailEvent is a row in the emailevents table that records one email: its address, a type label
 * taken from the string constants, whether it was sent, when it was opened, and its stored URL. It
 * owns the tracked links found in the HTML content, which are persisted in cascade with it. It can
 * also be tied to RecallTrakAdd entries through a lazily loaded many-to-many relation. The list
 * getters create empty lists on first access, so callers can add to the results directly.
 */
package net.telrenor.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import net.telrenor.data.recallchek.RecallTrakAdd;

@Entity
@Table(name="emailevents")
public class EmailEvent {

    /**
     * These are the email types used anywhere
     */

    public static final String LEAD_PROPOSAL = "Lead Proposal";
    public static final String INVALID_LEAD_NOTIFICATION = "Invalid Lead Notification";
    public static final String ELIGIBLE_POLICIES = "Eligible Policies";
    public static final String INSPECTOR_LAB_REPORT = "InspectorLab Report";
    public static final String INSPECTOR_LAB_COC_RECEIVED = "InspectorLab COC Received";
    public static final String INSPECTOR_LAB_ELECTRONIC_COC_RECEIVED = "InspectorLab Electronic COC Received";
    public static final String ONE_ON_ONE = "One On One";
    public static final String ONE_ON_ONE_NO_SHOW = "One On One No Show";
    public static final String ONE_YEAR_OFFER = "1 Year Offer";
    public static final String NXT_STRUCTURAL_OFFER = "NXT Structural Offer";
    public static final String BREEZE_RADON_REPORT = "Breeze Radon Report";
    public static final String NXT_STRUCTURAL_SELLERS = "NXT Seller's Offer";
    public static final String MET_AN_AGENT = "Met An Agent";
    public static final String CONTRACTOR_NETWORK = "Contractor Network";
    public static final String LEAD_RECIPIENT_CAMPAIGN_OPT_OUT = "Lead Opt Out";
    public static final String LEAD_RECIPIENT_CAMPAIGN_CALL_REQUEST = "Lead Call Request";
    public static final String LEAD_RECIPIENT_CAMPAIGN_DELIVERY = "Lead Delivery";

    /**
     * Zero until Hibernate assigns a generated id when the event is saved.
     */
    @Id @GeneratedValue
    private long id;
    private String email;
    /**
     * Stored as free text, so any string is accepted, not only the constants above.
     */
    private String emailType;
    private String description;
    /**
     * Defaults to the moment the object is created, including when it is built through the
     * constructors below.
     */
    private Date eventDate = new Date();
    private boolean sent;
    /**
     * Stays null until an open is recorded with setOpened.
     */
    private Date opened;
    @Column(length=1000)
    private String emailUrl;
    /**
     * Fetched lazily, so reading this list after the Hibernate session has closed may fail for a
     * loaded event.
     */
    @ManyToMany(fetch=FetchType.LAZY, targetEntity=RecallTrakAdd.class)
    private List<RecallTrakAdd> recallTrakAdds;
    /**
     * These are all the links contained within the html content
     */
    @OneToMany(targetEntity=EmailEventLink.class, mappedBy="emailEvent", cascade=CascadeType.ALL)
    private List<EmailEventLink> links;

    public EmailEvent() {
    }

    /**
     * Chains to the no-arg constructor so the eventDate default applies, then sets the address,
     * type and sent flag.
     */
    public EmailEvent(String email, String emailType, boolean sent) {
        this();
        setEmail(email);
        this.emailType = emailType;
        this.sent = sent;
    }

    /**
     * Same as the three-argument constructor, plus the URL of the email content, stored in a
     * column of up to 1000 characters.
     */
    public EmailEvent(String email, String emailType, boolean sent, String emailUrl) {
        this(email, emailType, sent);
        setEmailUrl(emailUrl);
    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmailType() {
		return emailType;
	}

	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setOpened(Date opened) {
		this.opened = opened;
	}

	public Date getOpened() {
		return opened;
	}

	/**
	 * Never returns null: a missing list is replaced by an empty one that is stored, so additions
	 * persist in this object.
	 */
	public List<RecallTrakAdd> getRecallTrakAdds() {
        if (recallTrakAdds == null) {
            recallTrakAdds = new ArrayList<RecallTrakAdd>();
        }
        return recallTrakAdds;
    }

    public void setRecallTrakAdds(List<RecallTrakAdd> recallTrakAdds) {
        this.recallTrakAdds = recallTrakAdds;
    }

    public String getEmailUrl() {
        return emailUrl;
    }

    public void setEmailUrl(String emailUrl) {
        this.emailUrl = emailUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

	/**
	 * The link side owns this relation through its emailEvent field, so a link added here must
	 * also have setEmailEvent called on it for the join to be saved. Cascade ALL saves the link
	 * along with the event.
	 */
	public List<EmailEventLink> getLinks() {
        if (links == null) {
            links = new ArrayList<EmailEventLink>();
        }
        return links;
    }

    public void setLinks(List<EmailEventLink> links) {
        this.links = links;
    }

}
