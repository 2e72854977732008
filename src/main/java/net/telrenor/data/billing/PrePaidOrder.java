/*
 * Persists a prepaid order holding a prepaid count, a free count and a unit cost for each of six
 * product kinds. getTotalCost multiplies each prepaid count by its unit cost and sums the six
 * products, so free counts never raise the total. Only the recall and warranty costs start with
 * defaults. The other four costs start at 0 and add nothing until set.
 */
package net.telrenor.data.billing;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "prepaidorders")
public class PrePaidOrder {

	/**
	 * Initial unit cost for a new order's recall checks; a loaded order's stored cost replaces it.
	 */
	private static final float DEFAULT_PREPAID_RECALLCHEK_COST = 6.00f;

	/**
	 * Initial unit cost for warranties, applied the same way.
	 */
	private static final float DEFAULT_PREPAID_WARRANTY_COST = 12.00f;

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Counted into getTotalCost at costRecallChek each.
	 */
	private int prePaidRecalls;

	/**
	 * Free counts are stored alongside the prepaid ones but never priced by getTotalCost.
	 */
	private int freeRecalls;

	private int prePaidWarranties;

	private int freeWarranties;

	private int prePaidTermiteWarranties;
	
	private int freeTermiteWarranties;

	private int prePaidSewerGards;

	private int freeSewerGards;
	
	private int prePaidMoldSafes;

	private int freeMoldSafes;
	
	private int prePaidMoldTests;

	private int freeMoldTests;
	
	private float costRecallChek = DEFAULT_PREPAID_RECALLCHEK_COST;

	private float costWarranty = DEFAULT_PREPAID_WARRANTY_COST;
	 
	/**
	 * No initializer, so it is 0 until set; the sewer, mold-safe and mold-test costs behave the
	 * same.
	 */
	private float costTermiteWarranty;
	 
	private float costSewerGard;

	private float costMoldSafe;
	 
	private float costMoldTest;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPrePaidRecalls() {
		return prePaidRecalls;
	}

	public void setPrePaidRecalls(int prePaidRecalls) {
		this.prePaidRecalls = prePaidRecalls;
	}

	public int getFreeRecalls() {
		return freeRecalls;
	}

	public void setFreeRecalls(int freeRecalls) {
		this.freeRecalls = freeRecalls;
	}

	public int getPrePaidWarranties() {
		return prePaidWarranties;
	}

	public void setPrePaidWarranties(int prePaidWarranties) {
		this.prePaidWarranties = prePaidWarranties;
	}

	public int getFreeWarranties() {
		return freeWarranties;
	}

	public void setFreeWarranties(int freeWarranties) {
		this.freeWarranties = freeWarranties;
	}

	public float getCostRecallChek() {
		return costRecallChek;
	}

	public void setCostRecallChek(float costRecallChek) {
		this.costRecallChek = costRecallChek;
	}

	public float getCostWarranty() {
		return costWarranty;
	}

	public void setCostWarranty(float costWarranty) {
		this.costWarranty = costWarranty;
	}
	
	/**
	 * Sums prepaid count times unit cost over all six kinds, widening each int count to float.
	 * Example with defaults: 3 recalls at 6.00 and 2 warranties at 12.00 give 18.00 + 24.00 =
	 * 42.0. A termite count adds 0 until costTermiteWarranty is set.
	 */
	public float getTotalCost() {
		return (this.prePaidRecalls * this.costRecallChek)
			+ (this.prePaidWarranties  * this.costWarranty)
			+ (this.prePaidTermiteWarranties  * this.costTermiteWarranty)
			+ (this.prePaidMoldSafes * this.costMoldSafe)
			+ (this.prePaidMoldTests * this.costMoldTest)
			+ (this.prePaidSewerGards * this.costSewerGard);
	}

	public void setPrePaidTermiteWarranties(int prePaidTermiteWarranties) {
		this.prePaidTermiteWarranties = prePaidTermiteWarranties;
	}

	public int getPrePaidTermiteWarranties() {
		return prePaidTermiteWarranties;
	}

	public void setFreeTermiteWarranties(int freeTermiteWarranties) {
		this.freeTermiteWarranties = freeTermiteWarranties;
	}

	public int getFreeTermiteWarranties() {
		return freeTermiteWarranties;
	}
	
	public void setCostTermiteWarranty(float costTermiteWarranty) {
		this.costTermiteWarranty = costTermiteWarranty;
	}

	public float getCostTermiteWarranty() {
		return costTermiteWarranty;
	}

	public int getPrePaidSewerGards() {
		return prePaidSewerGards;
	}

	public void setPrePaidSewerGards(int prePaidSewerGards) {
		this.prePaidSewerGards = prePaidSewerGards;
	}

	public int getFreeSewerGards() {
		return freeSewerGards;
	}

	public void setFreeSewerGards(int freeSewerGards) {
		this.freeSewerGards = freeSewerGards;
	}

	public int getPrePaidMoldSafes() {
		return prePaidMoldSafes;
	}

	public void setPrePaidMoldSafes(int prePaidMoldSafes) {
		this.prePaidMoldSafes = prePaidMoldSafes;
	}

	public int getFreeMoldSafes() {
		return freeMoldSafes;
	}

	public void setFreeMoldSafes(int freeMoldSafes) {
		this.freeMoldSafes = freeMoldSafes;
	}

	public int getPrePaidMoldTests() {
		return prePaidMoldTests;
	}

	public void setPrePaidMoldTests(int prePaidMoldTests) {
		this.prePaidMoldTests = prePaidMoldTests;
	}

	public int getFreeMoldTests() {
		return freeMoldTests;
	}

	public void setFreeMoldTests(int freeMoldTests) {
		this.freeMoldTests = freeMoldTests;
	}

	public float getCostSewerGard() {
		return costSewerGard;
	}

	public void setCostSewerGard(float costSewerGard) {
		this.costSewerGard = costSewerGard;
	}

	public float getCostMoldSafe() {
		return costMoldSafe;
	}

	public void setCostMoldSafe(float costMoldSafe) {
		this.costMoldSafe = costMoldSafe;
	}

	public float getCostMoldTest() {
		return costMoldTest;
	}

	public void setCostMoldTest(float costMoldTest) {
		this.costMoldTest = costMoldTest;
	}

}
