/*
 * IdentifiedRecall is a JPA entity that links one Recall to an appliance, with a similarity value
 * and the date the match was reported. Two instances are equal when their Recall ids are equal.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

@Entity
public class IdentifiedRecall implements Serializable {
	private static final long serialVersionUID = 4797900122944647913L;

	@Id
	@GeneratedValue
	private long id;
	private float minimumSimilarity;
	private Date dateReported;

	/**
	 * Loaded eagerly, so getRecall() is populated whenever this row is loaded.
	 */
	@OneToOne (fetch = FetchType.EAGER)
	private Recall recall;

	/**
	 * Not persisted; the back reference exists only in memory and must be set again after loading.
	 */
	@Transient
	private Appliance appliance;

	public IdentifiedRecall(){
		// Hibernate uses this constructor too, then replaces the date with the stored one.
		this.setDateReported(new Date());
	}

	public IdentifiedRecall(Recall recall, float minimumSimilarity){
		this();
		this.setRecall(recall);
		this.setMinimumSimilarity(minimumSimilarity);
	}

	public float getMinimumSimilarity() {
		return minimumSimilarity;
	}

	public void setMinimumSimilarity(float minimumSimilarity) {
		this.minimumSimilarity = minimumSimilarity;
	}

	public Date getDateReported() {
		return dateReported;
	}

	public void setDateReported(Date dateReported) {
		this.dateReported = dateReported;
	}

	public Recall getRecall() {
		return recall;
	}

	public void setRecall(Recall recall) {
		this.recall = recall;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Appliance getAppliance() {
		return appliance;
	}

	public void setAppliance(Appliance appliance) {
		this.appliance = appliance;
	}

	@Override
	public boolean equals(Object object){
		if(object == null){
			return false;
		}
		else if(object instanceof IdentifiedRecall){
			return this.equals((IdentifiedRecall)object);
		}
		else{
			// Falls back to Object identity, which is false for any object that is not an
			// IdentifiedRecall.
			return super.equals(object);
		}
	}

	public boolean equals(IdentifiedRecall recall){
		if(recall == null){
			return false;
		}
		else{
			// Equality rests only on the Recall ids, so two matches of the same recall for
			// different appliances or scores count as equal; either Recall being null throws a
			// NullPointerException.
			return this.getRecall().getId() == recall.getRecall().getId();
		}
	}
}
