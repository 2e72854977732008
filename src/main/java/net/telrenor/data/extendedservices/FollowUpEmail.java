/*
 * Defines a JPA entity for one follow-up email attached to an extended service: its subject, body,
 * description and active flag, and how and when it goes out, expressed as a method, a single or
 * recurring strategy, an increment and a delay. Its extendedService field holds the foreign key
 * that ExtendedService's followUpEmails list maps to.
 */
package net.telrenor.data.extendedservices;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
public class FollowUpEmail implements DBObject, Serializable {

	private static final long serialVersionUID = -5008896845875536577L;
	
	/**
	 * These are compile-time constants, so they can feed annotation options and also serve as the
	 * stored method and strategy values. Renaming one changes what new rows store, but rows
	 * already saved keep the old text.
	 */
	public static final String FOLLOW_UP_METHOD_PAYMENT = "Payment";
	public static final String FOLLOW_UP_STRATEGY_SINGLE = "Single";
	public static final String FOLLOW_UP_STRATEGY_RECURRING = "Recurring";
	
	@GeneratedValue
    @Id
    @GenericConfig(searchAble=false, showInResults=true)
    private long id;
	
	private boolean active;
	
	private String description;
	
	@Style(htmlType="select", options=FOLLOW_UP_METHOD_PAYMENT)
	private String followUpMethod;
	
	@Style(htmlType="select", options={FOLLOW_UP_STRATEGY_SINGLE, FOLLOW_UP_STRATEGY_RECURRING})
	private String followUpStrategy;
	
	private int followUpIncrement;
	
	private int followUpDelay;
	
	private String subject;
	
	@Column(length=10000)
	private String body;

	@GenericConfig(editableRoles={})
	@OneToOne(targetEntity=ExtendedService.class)
    private ExtendedService extendedService;
	 
	/**
	 * New instances start active. The persistence provider also uses this constructor when it
	 * loads a row, and then overwrites active with the stored value.
	 */
	public FollowUpEmail() {
		this.setActive(true);
	}
	
	@Override
	public long getId() {
		return id;
	}

	public String getFollowUpMethod() {
		return followUpMethod;
	}

	public void setFollowUpMethod(String followUpMethod) {
		this.followUpMethod = followUpMethod;
	}

	public String getFollowUpStrategy() {
		return followUpStrategy;
	}

	public void setFollowUpStrategy(String followUpStrategy) {
		this.followUpStrategy = followUpStrategy;
	}

	public int getFollowUpIncrement() {
		return followUpIncrement;
	}

	public void setFollowUpIncrement(int followUpIncrement) {
		this.followUpIncrement = followUpIncrement;
	}

	public int getFollowUpDelay() {
		return followUpDelay;
	}

	public void setFollowUpDelay(int followUpDelay) {
		this.followUpDelay = followUpDelay;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public ExtendedService getExtendedService() {
		return extendedService;
	}

	public void setExtendedService(ExtendedService extendedService) {
		this.extendedService = extendedService;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
