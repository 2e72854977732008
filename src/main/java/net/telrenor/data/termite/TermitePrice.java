/*
 * JPA entity mapped to table termiteprices that keeps one float cost per state, with the state
 * string as primary key, so each state has at most one row.
 */
package net.telrenor.data.termite;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "termiteprices")
public class TermitePrice {

	@Id
	private String state;

	private float cost;

	public void setState(String state) {
		this.state = state;
	}
	public String getState() {
		return state;
	}
	public void setCost(float cost) {
		this.cost = cost;
	}
	public float getCost() {
		return cost;
	}
	
	
}
