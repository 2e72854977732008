/*
 * Wraps an HTML email body and rewrites its links for event tracking while it is constructed.
 * getEmailLinks collects each anchor tag that has a double-quoted href, then adds the last img tag
 * with a double-quoted src as the open-tracking entry, keyed by exact tag text in insertion order.
 * applyClickThroughLinks rewrites each of those tags in the body and appends its link to the list
 * in the same order.
 */
package net.telrenor.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class EmailEventLinkEmail
{
	private static Logger log = Logger.getLogger(EmailEventLinkEmail.class);
	public static final String UNSUBSCRIBE_TITLE = "Unsubscribe";
	public static final String OPEN_TRACKING = "Open Tracking";
	private String body;
	private List<EmailEventLink> emailEventLinks;
	
	public EmailEventLinkEmail(String body)
	{
		this.setBody(body);
		// Must run after setBody, since both tag scans read the stored body.
		applyClickThroughLinks();
	}
	
	private void applyClickThroughLinks()
	{
		Map<String, EmailEventLink> emailLinks = getEmailLinks();
		
		for(Map.Entry<String, EmailEventLink> emailLinkEntry : emailLinks.entrySet())
		{
			EmailEventLink emailEventLink = emailLinkEntry.getValue();
			String anchor = emailLinkEntry.getKey();
			
			String url = emailEventLink.getUrl();
			// With an empty url the link goes into the first empty href or src attribute, quoted
			// so a dollar sign or backslash stays literal; otherwise every occurrence of url
			// inside the tag becomes the link.
			String appliedAnchor = url.isEmpty()
				? anchor.replaceFirst("(href|src)=\"\"", "$1=\"" + Matcher.quoteReplacement(emailEventLink.getLink()) + "\"")
				: anchor.replace(url, emailEventLink.getLink());
			// Replaces every copy of the tag in the body, so identical anchors, which share one
			// map key, all get the same rewrite.
			String body = this.getBody().replace(anchor, appliedAnchor);
			this.setBody(body);
			this.getEmailEventLinks().add(emailEventLink);
		}
	}
	
	private Map<String, EmailEventLink> getEmailLinks()
	{
		Map<String, EmailEventLink> emailLinks = new LinkedHashMap<String, EmailEventLink>();
	    // The pattern needs a space after "a" and ends at the first '>', so a '>' inside an
	    // attribute value cuts the tag short.
	    Pattern anchorPattern = Pattern.compile("<a [^>]*>");
	    Matcher anchorMatcher = anchorPattern.matcher(this.getBody());
	    
	    // iterate through each anchor tag
	    while(anchorMatcher.find())
	    {
	    	String anchor = anchorMatcher.group();
	    	Pattern hrefPattern = Pattern.compile("href=\"[^\"]*\"");
	    	Pattern titlePattern = Pattern.compile("title=\"[^\"]*\"");
	    	Matcher hrefMatcher = hrefPattern.matcher(anchor);
	    	Matcher titleMatcher = titlePattern.matcher(anchor);
	    	String href = null;
	    	String title = null;
	    	
	    	boolean foundHref = hrefMatcher.find();
	    	boolean foundTitle = titleMatcher.find();
	    	
	    	EmailEventLink emailEventLink = null; 
	    	
	    	if(foundHref == false)
	    	{
	    		log.error("Could not locate href for anchor " + anchor);
	    		continue;
	    	}
	    	
	    	if(foundHref)
	    	{
	    		// Drops every quote and the attribute prefix: href="page.html" becomes page.html.
	    		href = hrefMatcher.group().replaceAll("\"", "").replace("href=", "").trim();
	    	}
	    	
	    	if(foundTitle)
	    	{
	    		// The title stays null when the anchor has none, and that same value becomes the
	    		// link name.
	    		title = titleMatcher.group().replaceAll("\"", "").replace("title=", "").trim();
	    	}
	    	
	    	emailEventLink = new EmailEventLink(href, title);
	    	emailEventLink.setLinkName(title);
			// A repeated identical tag overwrites the earlier entry but keeps its first position.
			emailLinks.put(anchor,  emailEventLink);
	    }
	    
	    emailLinks.putAll(getOpenTrackingLink()); // Parse the image tag for the open tracking
		return emailLinks;
	}
	
	/**
	 *  Parse the email message for the image tag and set that to the open tracking URL
	 */
	private Map<String, EmailEventLink> getOpenTrackingLink()
	{
		Map<String, EmailEventLink> emailLinks = new LinkedHashMap<>();
		Pattern imgPattern = Pattern.compile("<img [^>]*>"); 
		Matcher imgMatcher = imgPattern.matcher(this.getBody());
		String image = null;
		EmailEventLink emailEventLink = null;
		
		// Only the last img tag in the body is kept; earlier images are never rewritten.
		while(imgMatcher.find())
		{
			image = imgMatcher.group();
		}
		
		if(ValidationUtility.isValidString(image))
		{
			Pattern srcPattern = Pattern.compile("src=\"[^\"]*\"");
			Matcher srcMatcher = srcPattern.matcher(image);
			String src = null;
			
			// Without a quoted src the map stays empty and no open-tracking link is recorded.
			if(srcMatcher.find())
			{
				src = srcMatcher.group().replaceAll("\"", "").replace("src=", "").trim();
				emailEventLink = new EmailEventLink(src, OPEN_TRACKING);
				emailEventLink.setTracksOpen(true);
				emailLinks.put(image, emailEventLink);
			}
		}
		
		return emailLinks;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<EmailEventLink> getEmailEventLinks() 
	{
		// Created on first use, so the getter never returns null, even after
		// setEmailEventLinks(null).
		if(emailEventLinks == null)
		{
			emailEventLinks = new ArrayList<EmailEventLink>();
		}
		
		return emailEventLinks;
	}

	public void setEmailEventLinks(List<EmailEventLink> emailEventLinks) {
		this.emailEventLinks = emailEventLinks;
	}
}
