/*
 * Describes one image placed on a flyer page: its type, position offsets, size limits, alignment,
 * colour code and page number, plus a link to the owning NewFlyerInfo. It is a JPA entity, but the
 * image bytes are marked transient and so are not mapped to a column. The copy constructors
 * duplicate the layout settings, so a flyer template can be cloned with new entities.
 */
package net.telrenor.data.pdf;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
public class Logo implements  DBObject {
	public static String COMPANY = "Company";
	public static String AGENT = "Agent";
	public static String AGENT_COMPANY = "Agent Company";
	public static String AFFILIATE = "affiliate";
	public static String COMPANY_BANNER = "Company Banner";
	public static String COMPANY_BARCODE = "Company Barcode";
	public static String FILL = "Fill";
	
	/**
	 * This order is the order returned by getLogoTypes, which the Style annotation on logoType
	 * names as its options method; the array itself is returned, so changing an element changes it
	 * for every caller.
	 */
	public static String[] LOGO_TYPES = {COMPANY,AGENT,AGENT_COMPANY,AFFILIATE,COMPANY_BANNER,COMPANY_BARCODE,FILL};
	
	
	@Id
	@GeneratedValue
	private long id;
	private String name;
	
	@Style(htmlType="select", optionsMethod="getLogoTypes")
	private String logoType;
	
	@Transient
	@GenericConfig(editableRoles={})
	private byte[] logo;
	
	private float horizontalOffset;
	private float verticalOffset;
	private float maxWidth;
	private float maxHeight;
	/**
	 * Defaults to 1, while Text defaults its alignment to 0.
	 */
	private int alignment = 1;
	private String colorCode;
		
	@ManyToOne(targetEntity= NewFlyerInfo.class)
	@JoinColumn(name="flyerInfo")
	@GenericConfig(editableRoles={})
	private NewFlyerInfo flyerInfo;
	
	private int page;
	
	public Logo() {
		// Every constructor that chains here starts on page 0 unless a page argument overrides it.
		super();
		setPage(0);
	}
	
	public Logo(float horizontalOffset, float verticalOffset, float maxWidth, float maxHeight){
		this();
		setHorizontalOffset(horizontalOffset);
		setVerticalOffset(verticalOffset);
		setMaxWidth(maxWidth);
		setMaxHeight(maxHeight);
	}
	
	public Logo(float horizontalOffset, float verticalOffset, float maxWidth, float maxHeight, int page){
		this(horizontalOffset,verticalOffset,maxWidth,maxHeight);
		setPage(page);
	}
	
	/**
	 * Does not chain to this() and copies neither id nor flyerInfo, so the copy starts with id 0
	 * and no owner; the image byte array is the source's own array, not a duplicate.
	 */
	public Logo(Logo logo){
		setHorizontalOffset(logo.getHorizontalOffset());
		setVerticalOffset(logo.getVerticalOffset());
		setMaxWidth(logo.getMaxWidth());
		setMaxHeight(logo.getMaxHeight());
		setLogoType(logo.getLogoType());
		setName(logo.getName());
		setLogo(logo.getLogo());
		setPage(logo.getPage());
		setAlignment(logo.getAlignment());
		setColorCode(logo.getColorCode());
	}
	
	/**
	 * Used when cloning a flyer: the copy is attached to the new parent, so its many-to-one join
	 * column points at that flyer.
	 */
	public Logo(Logo logo, NewFlyerInfo newFlyerInfo) {
		this(logo);
		setFlyerInfo(newFlyerInfo);
	}
	
	public float getHorizontalOffset() {
		return horizontalOffset;
	}
	
	public static String[] getLogoTypes(){
		return LOGO_TYPES;
	}


	public void setHorizontalOffset(float horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}


	public float getVerticalOffset() {
		return verticalOffset;
	}


	public void setVerticalOffset(float verticalOffset) {
		this.verticalOffset = verticalOffset;
	}


	public float getMaxWidth() {
		return maxWidth;
	}


	public void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
	}


	public float getMaxHeight() {
		return maxHeight;
	}


	public void setMaxHeight(float maxHeight) {
		this.maxHeight = maxHeight;
	}

	public byte[] getLogo() {
		return logo;
	}
	

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}



	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getLogoType() {
		return logoType;
	}

	public void setLogoType(String logoType) {
		this.logoType = logoType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public NewFlyerInfo getFlyerInfo() {
		return flyerInfo;
	}

	public void setFlyerInfo(NewFlyerInfo flyerInfo) {
		this.flyerInfo = flyerInfo;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	

}
