/*
 * EmailEventLink is one tracked link inside an EmailEvent's HTML. Each link gets a random UUID
 * when created, and getLink builds the tracking URL that carries that UUID instead of the
 * destination address. The constructors chain, so every path through them assigns the UUID and
 * sets tracksOpen to false before any overrides. Clicks recorded against the link are persisted in
 * cascade through the clicks list.
 */
package net.telrenor.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class EmailEventLink {
    @Id @GeneratedValue
    private long id;
    private boolean tracksOpen;
    private String linkName; // The name given to the link
    /**
     * Set to a random UUID string in the no-arg constructor, which the other constructors call
     * first, so every new link gets its own value.
     */
    private String uuid;
    private String url;
    /**
     * This side owns the relation that EmailEvent.links maps by "emailEvent"; it must be set for
     * the link to be joined to its event in the database.
     */
    @ManyToOne(targetEntity=EmailEvent.class)
    private EmailEvent emailEvent;
    /**
     * Owned by the click's "link" field. Unlike EmailEvent's lists, getClicks does not create an
     * empty list, so it returns null until a list is set or loaded.
     */
    @OneToMany(targetEntity=EmailEventClick.class, mappedBy="link", cascade=CascadeType.ALL)
    private List<EmailEventClick> clicks;

    /**
     * tracksOpen is set to false explicitly here, and only the three-argument constructor turns it
     * on.
     */
    public EmailEventLink() {
        setTracksOpen(false);
        setUuid(UUID.randomUUID().toString());
    }

    public EmailEventLink(String url, String linkName) {
        this();
        setUrl(url);
        setLinkName(linkName);
    }

    public EmailEventLink(String url, String linkName, boolean tracksOpen) {
        this(url, linkName);
        setTracksOpen(tracksOpen);
    }

    /**
     * The UUID is URL-encoded into the id query parameter. UTF-8 is a charset every Java platform
     * must support, so the catch does not run in practice; the method would return null only if it
     * did.
     */
    public String getLink() {
        String link = null;
        try {
            link = "http://mail-tracker.example/EmailLink?id=" + URLEncoder.encode(getUuid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return link;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public EmailEvent getEmailEvent() {
        return emailEvent;
    }

    public void setEmailEvent(EmailEvent emailEvent) {
        this.emailEvent = emailEvent;
    }

    public List<EmailEventClick> getClicks() {
        return clicks;
    }

    public void setClicks(List<EmailEventClick> clicks) {
        this.clicks = clicks;
    }

    public boolean isTracksOpen() {
        return tracksOpen;
    }

    public void setTracksOpen(boolean tracksOpen) {
        this.tracksOpen = tracksOpen;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }
}
