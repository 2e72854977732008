/*
 * Persists one claim as a row in the claims table, linked to a single Product and recording when
 * it was submitted, a free-text description and the amount claimed.
 */
package net.telrenor.data.products;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="claims")
public class Claim {
	@Id
	@GeneratedValue
	private long id;
	/**
	 * Eager fetch loads the product with every claim, and with cascade ALL, saving or deleting a
	 * claim also saves or deletes its product.
	 */
	@ManyToOne(targetEntity = Product.class, cascade = CascadeType.ALL, fetch=FetchType.EAGER)
	@JoinColumn(name="product")
	private Product product;
	/**
	 * Defaults to the moment the object is created; setDateSubmitted overrides it.
	 */
	private Date dateSubmitted = new Date();
	/**
	 * The column holds descriptions of up to 5000 characters.
	 */
	@Column(length = 5000)
	private String description;
	private float amountClaimed;
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	public Date getDateSubmitted() {
		return dateSubmitted;
	}
	public void setDateSubmitted(Date dateSubmitted) {
		this.dateSubmitted = dateSubmitted;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public float getAmountClaimed() {
		return amountClaimed;
	}
	public void setAmountClaimed(float amountClaimed) {
		this.amountClaimed = amountClaimed;
	}
	public void setProduct(Product product) {
		this.product = product;
	}
	public Product getProduct() {
		return product;
	}
}
