/*
 * Persists trial settings per product. Eight products each have a start date, a duration and a
 * limit, and the top product has a start date and duration but no limit. Durations and limits
 * begin at DEFAULT_DURATION and DEFAULT_PRODUCT_LIMIT. Field initializers set them for the recall,
 * limited warranty and termite products, and the constructor sets them for sewer guard, radon,
 * roof protection plan, mold-safe and nxt1. Start dates begin null, and topDuration begins at 0
 * because neither path sets it. The class only stores values; nothing here checks dates against
 * durations or counts against limits.
 */
package net.telrenor.data.billing;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "trialperiods")
public class TrialPeriod implements Serializable {

	/**
	 * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -8393442841065689653L;

	/**
	 * Initial duration for every product except top.
	 */
	public static final int DEFAULT_DURATION = 60;

	/**
	 * Initial limit for every product that has a limit field.
	 */
	public static final int DEFAULT_PRODUCT_LIMIT = 100;

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Null until set; no start date is ever defaulted.
	 */
	private Date recallChekStartDate;

	private int recallChekDuration = DEFAULT_DURATION;

	private int recallChekLimit = DEFAULT_PRODUCT_LIMIT;

	private Date limitedWarrantyStartDate;
	
	private int limitedWarrantyDuration = DEFAULT_DURATION;

	private int limitedWarrantyLimit = DEFAULT_PRODUCT_LIMIT;

	private Date termiteStartDate;
	
	private int termiteDuration = DEFAULT_DURATION;

	private int termiteLimit = DEFAULT_PRODUCT_LIMIT;
	
	private Date sewerGuardStartDate;
	
	/**
	 * Left without an initializer; the constructor assigns the default, as it does for each
	 * duration and limit field from here through nxt1Limit.
	 */
	private int sewerGuardDuration;

	private int sewerGuardLimit;

	private Date radonStartDate;

	private int radonDuration;

	private int radonLimit;
	
	private Date roofProtectionPlanStartDate;

	private int roofProtectionPlanDuration;

	private int roofProtectionPlanLimit;

	private Date moldSafeStartDate;
	
	private int moldSafeDuration;

	private int moldSafeLimit;
	
	private Date nxt1StartDate;
	
	private int nxt1Duration;

	private int nxt1Limit;

	/**
	 * No limit field pairs with this date, unlike the other products.
	 */
	private Date topStartDate;

	/**
	 * Not set by an initializer or by the constructor, so it starts at 0 rather than
	 * DEFAULT_DURATION.
	 */
	private int topDuration;

	/**
	 * Field initializers run before this body, so after construction all eight durations and
	 * limits hold the defaults, whichever path set them. When a stored row is loaded, the provider
	 * overwrites them with the persisted values after construction.
	 */
	public TrialPeriod() {
		setSewerGuardDuration(DEFAULT_DURATION);
		setSewerGuardLimit(DEFAULT_PRODUCT_LIMIT);
		setRadonDuration(DEFAULT_DURATION);
		setRadonLimit(DEFAULT_PRODUCT_LIMIT);
		setRoofProtectionPlanDuration(DEFAULT_DURATION);
		setRoofProtectionPlanLimit(DEFAULT_PRODUCT_LIMIT);
		setMoldSafeDuration(DEFAULT_DURATION);
		setMoldSafeLimit(DEFAULT_PRODUCT_LIMIT);
		setNxt1Duration(DEFAULT_DURATION);
		setNxt1Limit(DEFAULT_PRODUCT_LIMIT);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getRecallChekStartDate() {
		return recallChekStartDate;
	}

	public void setRecallChekStartDate(Date recallChekStartDate) {
		this.recallChekStartDate = recallChekStartDate;
	}

	public int getRecallChekDuration() {
		return recallChekDuration;
	}

	/**
	 * Stored as given; zero or negative durations are not rejected here.
	 */
	public void setRecallChekDuration(int recallChekDuration) {
		this.recallChekDuration = recallChekDuration;
	}

	public int getRecallChekLimit() {
		return recallChekLimit;
	}

	/**
	 * Stored as given; nothing here rejects zero or negative limits.
	 */
	public void setRecallChekLimit(int recallChekLimit) {
		this.recallChekLimit = recallChekLimit;
	}

	public Date getLimitedWarrantyStartDate() {
		return limitedWarrantyStartDate;
	}

	public void setLimitedWarrantyStartDate(Date limitedWarrantyStartDate) {
		this.limitedWarrantyStartDate = limitedWarrantyStartDate;
	}

	public int getLimitedWarrantyDuration() {
		return limitedWarrantyDuration;
	}

	public void setLimitedWarrantyDuration(int limitedWarrantyDuration) {
		this.limitedWarrantyDuration = limitedWarrantyDuration;
	}

	public int getLimitedWarrantyLimit() {
		return limitedWarrantyLimit;
	}

	public void setLimitedWarrantyLimit(int limitedWarrantyLimit) {
		this.limitedWarrantyLimit = limitedWarrantyLimit;
	}

	public Date getTermiteStartDate() {
		return termiteStartDate;
	}

	public void setTermiteStartDate(Date termiteStartDate) {
		this.termiteStartDate = termiteStartDate;
	}

	public int getTermiteDuration() {
		return termiteDuration;
	}

	public void setTermiteDuration(int termiteDuration) {
		this.termiteDuration = termiteDuration;
	}

	public int getTermiteLimit() {
		return termiteLimit;
	}

	public void setTermiteLimit(int termiteLimit) {
		this.termiteLimit = termiteLimit;
	}

	public Date getSewerGuardStartDate() {
		return sewerGuardStartDate;
	}

	public void setSewerGuardStartDate(Date sewerGuardStartDate) {
		this.sewerGuardStartDate = sewerGuardStartDate;
	}

	public int getSewerGuardDuration() {
		return sewerGuardDuration;
	}

	public void setSewerGuardDuration(int sewerGuardDuration) {
		this.sewerGuardDuration = sewerGuardDuration;
	}

	public int getSewerGuardLimit() {
		return sewerGuardLimit;
	}

	public void setSewerGuardLimit(int sewerGuardLimit) {
		this.sewerGuardLimit = sewerGuardLimit;
	}

	public Date getRadonStartDate() {
		return radonStartDate;
	}

	public void setRadonStartDate(Date radonStartDate) {
		this.radonStartDate = radonStartDate;
	}

	public int getRadonDuration() {
		return radonDuration;
	}

	public void setRadonDuration(int radonDuration) {
		this.radonDuration = radonDuration;
	}

	public int getRadonLimit() {
		return radonLimit;
	}

	public void setRadonLimit(int radonLimit) {
		this.radonLimit = radonLimit;
	}

	public Date getMoldSafeStartDate() {
		return moldSafeStartDate;
	}

	public void setMoldSafeStartDate(Date moldSafeStartDate) {
		this.moldSafeStartDate = moldSafeStartDate;
	}

	public int getMoldSafeDuration() {
		return moldSafeDuration;
	}

	public void setMoldSafeDuration(int moldSafeDuration) {
		this.moldSafeDuration = moldSafeDuration;
	}

	public int getMoldSafeLimit() {
		return moldSafeLimit;
	}

	public void setMoldSafeLimit(int moldSafeLimit) {
		this.moldSafeLimit = moldSafeLimit;
	}

	public Date getTopStartDate() {
		return topStartDate;
	}

	public void setTopStartDate(Date topStartDate) {
		this.topStartDate = topStartDate;
	}

	public int getTopDuration() {
		return topDuration;
	}

	public void setTopDuration(int topDuration) {
		this.topDuration = topDuration;
	}

	public Date getNxt1StartDate() {
		return nxt1StartDate;
	}

	public void setNxt1StartDate(Date nxt1StartDate) {
		this.nxt1StartDate = nxt1StartDate;
	}

	public int getNxt1Duration() {
		return nxt1Duration;
	}

	public void setNxt1Duration(int nxt1Duration) {
		this.nxt1Duration = nxt1Duration;
	}

	public int getNxt1Limit() {
		return nxt1Limit;
	}

	public void setNxt1Limit(int nxt1Limit) {
		this.nxt1Limit = nxt1Limit;
	}

	public Date getRoofProtectionPlanStartDate() {
		return roofProtectionPlanStartDate;
	}

	public void setRoofProtectionPlanStartDate(Date roofProtectionPlanStartDate) {
		this.roofProtectionPlanStartDate = roofProtectionPlanStartDate;
	}

	public int getRoofProtectionPlanDuration() {
		return roofProtectionPlanDuration;
	}

	public void setRoofProtectionPlanDuration(int roofProtectionPlanDuration) {
		this.roofProtectionPlanDuration = roofProtectionPlanDuration;
	}

	public int getRoofProtectionPlanLimit() {
		return roofProtectionPlanLimit;
	}

	public void setRoofProtectionPlanLimit(int roofProtectionPlanLimit) {
		this.roofProtectionPlanLimit = roofProtectionPlanLimit;
	}

}
