/*
 * Extends Question with the billable group it belongs to, an assigned user and a free-text topic;
 * both constructors only delegate to Question.
 */
package net.telrenor.data.hor;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.users.User;

@Entity
public class CompanyQuestion extends Question {
	
	/**
	 * Many questions can point to the same group; there is no cascade, so the group must already
	 * be persisted.
	 */
	@ManyToOne(targetEntity=BillableGroup.class)
	private BillableGroup company;
	
	/**
	 * There is no cascade here either, so the user must exist before this question is saved.
	 */
	@OneToOne(targetEntity=User.class)
	private User assignedTo;
	
	private String topic;
	
	public CompanyQuestion() {
		super();
	}
	
	public CompanyQuestion(Question.Types type) {
		super(type);
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public User getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(User assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

}
