/*
 * Defines a stored ad placement for a company: where it shows (position, USA and Canada flags,
 * target zip codes), what it shows (two images and a click-through link) and when it runs (a
 * campaign type with a start month, a frequency or chosen months). It is a plain JPA/Hibernate
 * entity in the recalltrakadd table, and each field carries GenericConfig and Style attributes for
 * search, listing, required checks and editing. The constructor fills defaults; the accessors only
 * move values, except that the zip code list is created on first read.
 */
package net.telrenor.data.recallchek;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import net.telrenor.data.company.BillableGroup;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name="recalltrakadd")
public class RecallTrakAdd implements DBObject {
	
	/**
	 * The Style option lists below reference these constants, so editing a value here also changes
	 * the options offered there.
	 */
	static public final String TOP_HORIZONTAL = "Top Horizontal";
	static public final String MIDDLE_HORIZONTAL = "Middle Horizontal";
	static public final String BOTTOM_HORIZONTAL = "Bottom Horizontal";
	static public final String VERTICAL = "Vertical";
	static public final String MONTHLY = "Monthly";
	static public final String FROM_INSPECTION = "From Inspection";
	
	@Id
	@GeneratedValue
	@GenericConfig(searchAble=true, showInResults=true)
	private long id;
	
	@GenericConfig(searchAble=true, showInResults=true, required=true)
	private String company;
	
	@GenericConfig(searchAble=true, showInResults=true, required=false)
	private boolean active;

	@GenericConfig(searchAble=true, showInResults=true, required=false)
	@Style(htmlType="select", options={MONTHLY, FROM_INSPECTION})
	private String campaignType;
	
	/**
	 * startMonth and frequency are boxed and start null rather than 0, so an unset value stays
	 * distinguishable from a real one.
	 */
	@GenericConfig(required=false, searchAble=false)
	private Integer startMonth = null;
	
	@GenericConfig(required=false, searchAble=false)
	private Integer frequency = null;
	
	/**
	 * optionsMethod names the static getMonthlyOptions method as a string, so renaming that method
	 * must be matched here; chosen months are kept as rows in a separate element collection.
	 */
	@GenericConfig(required=false, searchAble=false)
	@Style(htmlType="booleanList", optionsMethod="getMonthlyOptions",width="4")
	@CollectionOfElements
	private List<String> campaignMonths;
	
	
	
	@GenericConfig(searchAble=false, showInResults=false, required=true)
	private String clickThroughLink;
	
	@GenericConfig(label="USA", searchAble=false, showInResults=false, required=false)
	private boolean usa;
	
	@GenericConfig(searchAble=false, showInResults=false, required=false)
	private boolean canada;
	
	@GenericConfig(searchAble=false, showInResults=true, required=true)
	@Style(htmlType="select", options={TOP_HORIZONTAL, MIDDLE_HORIZONTAL, BOTTOM_HORIZONTAL})
	private String position;
	
	/**
	 * Both images cascade all operations, so saving or deleting this ad also saves or deletes its
	 * ImageWrapper rows.
	 */
	@OneToOne(targetEntity=ImageWrapper.class,cascade={CascadeType.ALL})
	@GenericConfig(label="Image", searchAble=false, showInResults=false, required=false, editableRoles={"admin", "inspectoradmin"})
	private ImageWrapper image;
	
	@OneToOne(targetEntity=ImageWrapper.class,cascade={CascadeType.ALL})
	@GenericConfig(label="Image Small(120px)", searchAble=false, showInResults=false, required=false, editableRoles={"admin"})
	private ImageWrapper imageSmall;
	
	/**
	 * Loaded lazily, so reading zip codes after the Hibernate session closes can fail.
	 */
	@CollectionOfElements(targetElement=String.class,fetch = FetchType.LAZY)
	private List<String> targetAreaZipcodes;
	
	/**
	 * No cascade here, so the linked BillableGroup is not saved along with this ad.
	 */
	@OneToOne(targetEntity=BillableGroup.class)
	@GenericConfig(customClass=true, editableRoles={}, required=false, showInResults=false, searchAble=false)
	private BillableGroup inspectionCompany;
		


	/**
	 * A new ad starts active, shown in both countries, at VERTICAL position, with a link holding
	 * only the scheme prefix.
	 */
	public RecallTrakAdd(){
		setActive(true);
		setPosition(VERTICAL);
		setUsa(true);
		setCanada(true);
		setClickThroughLink("http://");
	}
	
	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}
	/**
	 * Creates and stores an empty list on first read, so callers can add to the result directly; a
	 * null passed to the setter is replaced again on the next read.
	 */
	public List<String> getTargetAreaZipcodes() {
		if(targetAreaZipcodes == null){targetAreaZipcodes = new ArrayList<String>();}
		return targetAreaZipcodes;
	}

	public void setTargetAreaZipcodes(List<String> targetArea) {
		this.targetAreaZipcodes = targetArea;
	}

	public String getClickThroughLink() {
		return clickThroughLink;
	}

	public void setClickThroughLink(String clickThroughLink) {
		this.clickThroughLink = clickThroughLink;
	}

	public ImageWrapper getImage() {
		return image;
	}

	public void setImage(ImageWrapper image) {
		this.image = image;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isUsa() {
		return usa;
	}

	public void setUsa(boolean usa) {
		this.usa = usa;
	}

	public boolean isCanada() {
		return canada;
	}

	public void setCanada(boolean canada) {
		this.canada = canada;
	}

	public Integer getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(Integer startMonth) {
		this.startMonth = startMonth;
	}

	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	public ImageWrapper getImageSmall() {
		return imageSmall;
	}

	public void setImageSmall(ImageWrapper imageSmall) {
		this.imageSmall = imageSmall;
	}

	public BillableGroup getInspectionCompany() {
		return inspectionCompany;
	}

	public void setInspectionCompany(BillableGroup inspectionCompany) {
		this.inspectionCompany = inspectionCompany;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Unlike the zip code getter, this returns null when no months were ever set.
	 */
	public List<String> getCampaignMonths() {
		return campaignMonths;
	}

	public void setCampaignMonths(List<String> campaignMonths) {
		this.campaignMonths = campaignMonths;
	}
	
	public String getCampaignType() {
		return campaignType;
	}

	public void setCampaignType(String campaignType) {
		this.campaignType = campaignType;
	}
	/**
	 * Builds a new array on each call, so callers may change it freely; these twelve names are the
	 * choices offered for campaignMonths.
	 */
	public static String[] getMonthlyOptions(){
		return new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	}
}
