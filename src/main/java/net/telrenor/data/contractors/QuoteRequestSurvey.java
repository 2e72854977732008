/*
 * Stores one survey response, made up of an optional star rating, a follow-up question and answer,
 * and free-text feedback. It is linked to one email event and to the quote requests whose survey
 * field points at it.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.telrenor.data.EmailEvent;

@Entity
public class QuoteRequestSurvey implements Serializable
	{

		private static final long serialVersionUID = -9081699825834459343L;

		@Id
		@GeneratedValue
		private long					id;
		/**
		 * Integer rather than int, so a survey with no rating stores null instead of 0.
		 */
		private Integer				starRating;
		/**
		 * Each of these three text columns is declared with length 500, so longer text can fail or
		 * be cut short on save depending on the database.
		 */
		@Column(length = 500)
		private String				followupQuestion;
		@Column(length = 500)
		private String				followupAnswer;
		@Column(length = 500)
		private String				feedback;

		/**
		 * No cascade: the email event must be persisted on its own.
		 */
		@OneToOne(targetEntity = EmailEvent.class)
		private EmailEvent		emailEvent;

		/**
		 * Inverse of QuoteRequest.survey; changes made only to this list are not written to the
		 * database, so set the link on each QuoteRequest instead.
		 */
		@OneToMany(targetEntity = QuoteRequest.class,
		    mappedBy = "survey")
		private List<QuoteRequest> quoteRequests;

		public long getId()
			{
				return id;
			}
		public void setId(long id)
			{
				this.id = id;
			}
		public Integer getStarRating()
			{
				return starRating;
			}
		public void setStarRating(Integer starRating)
			{
				this.starRating = starRating;
			}
		public String getFollowupQuestion()
			{
				return followupQuestion;
			}
		public void setFollowupQuestion(String followupQuestion)
			{
				this.followupQuestion = followupQuestion;
			}
		public String getFollowupAnswer()
			{
				return followupAnswer;
			}
		public void setFollowupAnswer(String followupAnswer)
			{
				this.followupAnswer = followupAnswer;
			}
		public String getFeedback()
			{
				return feedback;
			}
		public void setFeedback(String feedback)
			{
				this.feedback = feedback;
			}
		public EmailEvent getEmailEvent()
			{
				return emailEvent;
			}
		public void setEmailEvent(EmailEvent emailEvent)
			{
				this.emailEvent = emailEvent;
			}
		public List<QuoteRequest> getQuoteRequests()
			{
				return quoteRequests;
			}
		public void setQuoteRequests(List<QuoteRequest> quoteRequests)
			{
				this.quoteRequests = quoteRequests;
			}
	}
