/*
 * Records one call logged against a company. The agent is fixed by the constructor, dateCreated is
 * stamped when the object is built, and the company, call type, order id, extra question and
 * answer, and call details are filled in through setters.
 */
package net.telrenor.data.billing.callcenter;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.users.User;

/**
 * One call a call center agent logged for a company; createdBy is the agent and dateCreated the
 * moment of construction.
 */
@Entity
public class CallTracking implements Serializable {

	private static final long serialVersionUID = 1145864838822398426L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = User.class)
	private User createdBy;
	/**
	 * Each new instance gets the current time; a row loaded from the database has it replaced by
	 * the stored date, and with no setter a new record keeps its construction time.
	 */
	private Date dateCreated = new Date();
	@ManyToOne(targetEntity = BillableGroup.class)
	private BillableGroup company;
	private String callType;
	private String orderId;
	private String additionalQuestion;
	private String additionalQuestionAnswer;
	/**
	 * Call details may run to 10000 characters in the mapped column, while the other strings keep
	 * the provider's default length.
	 */
	@Column(length = 10000)
	private String callDetails;

	/**
	 * JPA uses this to load rows; it leaves createdBy null.
	 */
	public CallTracking() {
	}

	/**
	 * Constructor for new records; createdBy has no setter, so this is the only way code here sets
	 * the agent.
	 */
	public CallTracking(User createdBy) {
		this.createdBy = createdBy;
	}

	public long getId() {
		return id;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAdditionalQuestion() {
		return additionalQuestion;
	}

	public void setAdditionalQuestion(String additionalQuestion) {
		this.additionalQuestion = additionalQuestion;
	}

	public String getAdditionalQuestionAnswer() {
		return additionalQuestionAnswer;
	}

	public void setAdditionalQuestionAnswer(String additionalQuestionAnswer) {
		this.additionalQuestionAnswer = additionalQuestionAnswer;
	}

	public String getCallDetails() {
		return callDetails;
	}

	public void setCallDetails(String callDetails) {
		this.callDetails = callDetails;
	}
}
