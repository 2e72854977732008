/*
 * Persistent record of one product recall, mapped to the recalls table. It holds descriptive text,
 * five contact pairs, release numbers, review flags and a group of model- and serial-number
 * pattern fields. Most fields carry GenericConfig and Style attributes (searchAble, showInResults,
 * required, editableRoles, label, width, height), which are only metadata within this class.
 * Instances are built either fresh, with a creation timestamp, or from another recall through the
 * copy constructor, which carries over only part of the state. No getter or setter validates,
 * trims or transforms its value.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
@Table(name="recalls")
	public class Recall implements DBObject,Serializable{
	/**
	 * Fixed serialization version, so serialized instances stay compatible across recompiles as
	 * long as this number is unchanged.
	 */
	private static final long serialVersionUID = 6669176166014342369L;
	@Id
	@GeneratedValue
	@GenericConfig( searchAble = true, showInResults =true )
	private long id;
	
	/**
	 * Column length 800 caps the stored notes. The copy constructor does not carry them over.
	 */
	@GenericConfig(required=false,searchAble=false)
	@Style(width="400",height="50")
	@Column(length=800)
	private String reviewNotes;
	
	/**
	 * Primitive flag that defaults to false for both new and copied instances. Its config lists
	 * admin as the editable role and gives the display label.
	 */
	@GenericConfig( searchAble = false,  showInResults =false, label="RT Reviewed",editableRoles="admin")
	private boolean reviewed;
	
	/**
	 * Both release numbers are marked searchAble and showInResults, and both are copied by the
	 * copy constructor.
	 */
	@GenericConfig( searchAble = true, showInResults =true )
	private String releaseNumber1;
	@GenericConfig( searchAble = true, showInResults =true )	
	private String releaseNumber2;
	/**
	 * originalDate and revisedDate are free-form strings rather than Date values. No format is
	 * enforced, and database ordering on them is textual, so "10/01" sorts before "9/01".
	 */
	@GenericConfig( searchAble = true, showInResults =false )
	private String originalDate;
	@GenericConfig(required=false,editableRoles="admin")
	private String revisedDate;
	/**
	 * Has no annotations, so it maps with the provider's default column settings and carries no
	 * GenericConfig metadata.
	 */
	private String source; 
	@GenericConfig( searchAble = true, showInResults =true)
	private String nameOfProduct;
	@GenericConfig( searchAble = true, showInResults =true)
	private String brand;
	
	/**
	 * Marked required=false while staying searchable and shown in results.
	 */
	@GenericConfig( searchAble = true, showInResults =true, required=false )
	private String modelNumber;
	
	/**
	 * Stored independently of modelNumber, like serialNumberFirst6. Calling setModelNumber does
	 * not update this field, so anything that sets one must set the other to keep them consistent.
	 */
	@GenericConfig(required=false,searchAble=false,editableRoles="admin")
	private String modelNumberFirst5;
	/**
	 * Defaults to false. The copy constructor does not copy it, so a copied recall always starts
	 * with this flag false.
	 */
	@GenericConfig(required=false,searchAble=false,editableRoles="admin")
	private boolean requiresSerialNumber;
	
	/**
	 * This field, serialNumberEndsWith and serialNumberRegex are raw strings whose column lengths
	 * are 1000, 1000 and 200. This class does not parse, split or compile them, so any pattern
	 * text, including an invalid regex, is stored exactly as given.
	 */
	@GenericConfig(required=false,searchAble=false)
	@Column(length=1000)
	@Style(width="400",height="50")
	private String serialNumberStartsWith;
	
	@GenericConfig(required=false,searchAble=false)
	@Style(width="400",height="50")
	@Column(length=1000)
	private String serialNumberEndsWith;
	
	@GenericConfig(required=false,searchAble=false)
	@Style(width="400",height="50")
	@Column(length=200)
	private String serialNumberRegex;
	
	/**
	 * The three exclude fields each have a column length of 400 and list admin as the editable
	 * role. Like the other serial-number pattern fields, they are left null by the copy
	 * constructor.
	 */
	@GenericConfig(required=false,searchAble=false,editableRoles="admin")
	@Column(length=400)
	@Style(width="400",height="50")
	private String excludeSerialNumberStartsWith;
	
	@GenericConfig(required=false,searchAble=false,editableRoles="admin")
	@Style(width="400",height="50")
	@Column(length=400)
	private String excludeSerialNumberEndsWith;
	
	@GenericConfig(required=false,searchAble=false,editableRoles="admin")
	@Column(length=400)
	@Style(width="400",height="50")
	private String excludeSerialNumberRegex;
	
	/**
	 * The two unlikely fields mirror the exclude starts/ends pair in length (400) and config. No
	 * regex variant exists for this group.
	 */
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	@Column(length=400)
	@Style(width="400",height="50")
	private String unlikelySerialNumberStartsWith;
	
	@GenericConfig(required=false,searchAble=false,editableRoles="admin")
	@Style(width="400",height="50")
	@Column(length=400)
	private String unlikelySerialNumberEndsWith;
	
	/**
	 * The explicit length 255 equals the JPA default column length, so removing it would not
	 * change the mapping.
	 */
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	@Style(width="400",height="50")
	@Column(length=255)
	private String excludeState;
	
	/**
	 * Kept separate from the serial-number pattern fields; unlike them, the copy constructor
	 * copies this one.
	 */
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String serialNumberFirst6;
	
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String mfgNumber;
	
	@GenericConfig(searchAble=true, showInResults=false,editableRoles="admin")
	private String madeIn;
	@GenericConfig(searchAble=true,showInResults=true,editableRoles="admin")
	private String manufacturer;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String dateCode;
	/**
	 * A string rather than a number, so values are stored exactly as entered and no arithmetic or
	 * range check applies.
	 */
	@GenericConfig(editableRoles="admin")	
	private String unitsSold;
	/**
	 * Column length 500, searchable but hidden from results, with a 225-wide display style.
	 */
	@Column(length=500)
	@GenericConfig( searchAble = true, showInResults =false)
	@Style( height="50",width="225")
	private String commonProductNames;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String correspondingDocumentation;	
	/**
	 * Five contact type/number pairs follow. Only the first pair omits required=false, and the
	 * copy constructor copies all ten fields.
	 */
	@GenericConfig(editableRoles="admin")
	private String contactType1;
	@GenericConfig(editableRoles="admin")
	private String contactNumber1;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactType2;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactNumber2;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactType3;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactNumber3;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactType4;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactNumber4;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactType5;
	@GenericConfig(required=false, searchAble=false,editableRoles="admin")
	private String contactNumber5;
	/**
	 * description, hazard, incidents, remedy and soldAt each allow 8000 characters. description
	 * has no GenericConfig, while the others list admin as the editable role.
	 */
	@Column(length=8000)
	private String description;
	@GenericConfig(editableRoles="admin")
	@Column(length=8000)
	private String hazard;
	@GenericConfig(editableRoles="admin")
	@Column(length=8000)
	private String incidents;
	@GenericConfig(editableRoles="admin")
	@Column(length=8000)
	private String remedy;
	/**
	 * Column length 1000 and no GenericConfig. It is copied by the copy constructor.
	 */
	@Column(length=1000)
	private String consumerContactNotes;
	@Column(length=8000)
	private String soldAt;
	/**
	 * Primitive flag defaulting to false and marked searchAble. The copy constructor leaves it
	 * false.
	 */
	@GenericConfig(required=false, searchAble=true,editableRoles="admin")
	private boolean classActionLawsuit;
	
	/**
	 * Stored verbatim like the other pattern fields and not copied by the copy constructor.
	 */
	@GenericConfig(required=false, searchAble=true,editableRoles="admin")
	private String customSerialNumberMatcher;
	/**
	 * Set by the no-argument constructor. editableRoles is given as an empty array, unlike the
	 * "admin" value used elsewhere.
	 */
	@GenericConfig(editableRoles={}, required=false)
	private Date dateCreated;
	
/**
 * Stamps the creation time with the current moment. When loading a row with field access, the
 * provider runs this constructor too and then overwrites the stamp with the stored value.
 */
public Recall() {
	setDateCreated(new Date());
}	



/**
 * Copies descriptive, contact, release and model fields, serialNumberFirst6 and dateCreated from
 * the given recall. It does not copy id, which stays 0, or reviewed, reviewNotes,
 * requiresSerialNumber, classActionLawsuit, excludeState, customSerialNumberMatcher or any
 * serial-number starts/ends/regex/exclude/unlikely field, which stay at their defaults. A null
 * argument throws NullPointerException on the first getter call.
 */
public Recall(Recall recall) {
		this.brand =  recall.getBrand();
		this.commonProductNames =  recall.getCommonProductNames();
		this.consumerContactNotes =  recall.getConsumerContactNotes();
		this.contactNumber1 =  recall.getContactNumber1();
		this.contactNumber2 =  recall.getContactNumber2();
		this.contactNumber3 =  recall.getContactNumber3();
		this.contactNumber4 =  recall.getContactNumber4();
		this.contactNumber5 =  recall.getContactNumber5();
		this.contactType1 = recall.getContactType1();
		this.contactType2 = recall.getContactType2();
		this.contactType3 = recall.getContactType3();
		this.contactType4 = recall.getContactType4();
		this.contactType5 = recall.getContactType5();
		this.correspondingDocumentation = recall.getCorrespondingDocumentation();
		this.madeIn = recall.getMadeIn();
		this.dateCode = recall.getDateCode();
		this.description = recall.getDescription();
		this.hazard = recall.getHazard();
		this.incidents = recall.getIncidents();
		this.manufacturer = recall.getManufacturer();
		this.mfgNumber = recall.getMfgNumber();
		this.modelNumber = recall.getModelNumber();
		this.modelNumberFirst5 = recall.getModelNumberFirst5();
		this.nameOfProduct = recall.getNameOfProduct();
		this.originalDate = recall.getOriginalDate();
		this.releaseNumber1 = recall.getReleaseNumber1();
		this.releaseNumber2 = recall.getReleaseNumber2();
		this.remedy = recall.getRemedy();
		this.revisedDate = recall.getRevisedDate();
		this.serialNumberFirst6 = recall.getSerialNumberFirst6();
		this.soldAt = recall.getSoldAt();
		this.source = recall.getSource();
		this.unitsSold = recall.getUnitsSold();
		// It does not call the no-argument constructor, so the copy keeps the source's timestamp,
		// including null. It also shares the same Date instance, so mutating that Date through
		// either recall changes both.
		this.dateCreated = recall.getDateCreated();
}	



/**
 * Stores any value without a check. On an entity the provider already manages, changing the
 * generated id breaks the link to its row.
 */
public void setId(long id) {
	this.id = id;
}

@Override
public long getId() {
	return id;
}

public String getBrand() {
    return brand;
}

public void setBrand(String brand) {
    this.brand = brand;
}

public String getConsumerContactNotes() {
    return consumerContactNotes;
}

public void setConsumerContactNotes(String consumerContactNotes) {
    this.consumerContactNotes = consumerContactNotes;
}

public String getContactNumber1() {
    return contactNumber1;
}

public void setContactNumber1(String contactNumber1) {
    this.contactNumber1 = contactNumber1;
}

public String getContactNumber2() {
    return contactNumber2;
}

public void setContactNumber2(String contactNumber2) {
    this.contactNumber2 = contactNumber2;
}

public String getContactNumber3() {
    return contactNumber3;
}

public void setContactNumber3(String contactNumber3) {
    this.contactNumber3 = contactNumber3;
}

public String getContactNumber4() {
    return contactNumber4;
}

public void setContactNumber4(String contactNumber4) {
    this.contactNumber4 = contactNumber4;
}

public String getContactNumber5() {
    return contactNumber5;
}

public void setContactNumber5(String contactNumber5) {
    this.contactNumber5 = contactNumber5;
}

public String getContactType1() {
    return contactType1;
}

public void setContactType1(String contactType1) {
    this.contactType1 = contactType1;
}

public String getContactType2() {
    return contactType2;
}

public void setContactType2(String contactType2) {
    this.contactType2 = contactType2;
}

public String getContactType3() {
    return contactType3;
}

public void setContactType3(String contactType3) {
    this.contactType3 = contactType3;
}

public String getContactType4() {
    return contactType4;
}

public void setContactType4(String contactType4) {
    this.contactType4 = contactType4;
}

public String getContactType5() {
    return contactType5;
}

public void setContactType5(String contactType5) {
    this.contactType5 = contactType5;
}

public String getCorrespondingDocumentation() {
    return correspondingDocumentation;
}

public void setCorrespondingDocumentation(String correspondingDocumentation) {
    this.correspondingDocumentation = correspondingDocumentation;
}

public String getMadeIn() {
    return madeIn;
}

public void setMadeIn(String madeIn) {
    this.madeIn = madeIn;
}

public String getDateCode() {
    return dateCode;
}

public void setDateCode(String dateCode) {
    this.dateCode = dateCode;
}

public String getDescription() {
    return description;
}

public void setDescription(String description) {
    this.description = description;
}

public String getHazard() {
    return hazard;
}

public void setHazard(String hazard) {
    this.hazard = hazard;
}

public String getIncidents() {
    return incidents;
}

public void setIncidents(String incidents) {
    this.incidents = incidents;
}

public String getManufacturer() {
    return manufacturer;
}

public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
}

public String getMfgNumber() {
    return mfgNumber;
}

public void setMfgNumber(String mfgNumber) {
    this.mfgNumber = mfgNumber;
}

public String getModelNumber() {
    return modelNumber;
}

public void setModelNumber(String modelNumber) {
    this.modelNumber = modelNumber;
}

public String getModelNumberFirst5() {
    return modelNumberFirst5;
}

public void setModelNumberFirst5(String modelNumberFirst5) {
    this.modelNumberFirst5 = modelNumberFirst5;
}

public String getNameOfProduct() {
    return nameOfProduct;
}

public void setNameOfProduct(String nameOfProduct) {
    this.nameOfProduct = nameOfProduct;
}

public String getOriginalDate() {
    return originalDate;
}

public void setOriginalDate(String originalDate) {
    this.originalDate = originalDate;
}

public String getReleaseNumber1() {
    return releaseNumber1;
}

public void setReleaseNumber1(String releaseNumber1) {
    this.releaseNumber1 = releaseNumber1;
}

public String getReleaseNumber2() {
    return releaseNumber2;
}

public void setReleaseNumber2(String releaseNumber2) {
    this.releaseNumber2 = releaseNumber2;
}

public String getRemedy() {
    return remedy;
}

public void setRemedy(String remedy) {
    this.remedy = remedy;
}

public String getRevisedDate() {
    return revisedDate;
}

public void setRevisedDate(String revisedDate) {
    this.revisedDate = revisedDate;
}

public String getSerialNumberFirst6() {
    return serialNumberFirst6;
}

public void setSerialNumberFirst6(String serialNumberFirst6) {
    this.serialNumberFirst6 = serialNumberFirst6;
}

public String getSoldAt() {
    // soldAt is declared with a length of 8000, so long retailer lists fit without truncation at
    // the mapping level.
    return soldAt;
}

public void setSoldAt(String soldAt) {
    this.soldAt = soldAt;
}

public String getSource() {
    return source;
}

public void setSource(String source) {
    this.source = source;
}

public String getUnitsSold() {
    return unitsSold;
}

public void setUnitsSold(String unitsSold) {
    this.unitsSold = unitsSold;
}


/**
 * This setter sits before its getter, out of the usual order. Both are plain field accessors.
 */
public void setCommonProductNames(String commonProductNames) {
	this.commonProductNames = commonProductNames;
}

public String getCommonProductNames() {
	return commonProductNames;
}
	


/**
 * Reads the review flag, which only setReviewed changes after construction.
 */
public boolean isReviewed() {
	return reviewed;
}

public void setReviewed(boolean reviewed) {
	this.reviewed = reviewed;
}

public boolean isClassActionLawsuit() {
	return classActionLawsuit;
}

public void setClassActionLawsuit(boolean classActionLawsuit) {
	this.classActionLawsuit = classActionLawsuit;
}

public boolean isRequiresSerialNumber() {
	return requiresSerialNumber;
}

/**
 * The parameter name is plural while the field is singular. The value is stored unchanged.
 */
public void setRequiresSerialNumber(boolean requiresSerialNumbers) {
	this.requiresSerialNumber = requiresSerialNumbers;
}

public String getSerialNumberStartsWith() {
	return serialNumberStartsWith;
}

public void setSerialNumberStartsWith(String serialNumberStartsWith) {
	this.serialNumberStartsWith = serialNumberStartsWith;
}

public String getSerialNumberEndsWith() {
	return serialNumberEndsWith;
}

public void setSerialNumberEndsWith(String serialNumberEndsWith) {
	this.serialNumberEndsWith = serialNumberEndsWith;
}

public String getExcludeSerialNumberStartsWith() {
	return excludeSerialNumberStartsWith;
}

public void setExcludeSerialNumberStartsWith(
		String excludeSerialNumberStartsWith) {
	this.excludeSerialNumberStartsWith = excludeSerialNumberStartsWith;
}

public String getExcludeSerialNumberEndsWith() {
	return excludeSerialNumberEndsWith;
}

public void setExcludeSerialNumberEndsWith(String excludeSerialNumberEndsWith) {
	this.excludeSerialNumberEndsWith = excludeSerialNumberEndsWith;
}

public String getUnlikelySerialNumberStartsWith() {
	return unlikelySerialNumberStartsWith;
}

public void setUnlikelySerialNumberStartsWith(
		String unlikelySerialNumberStartsWith) {
	this.unlikelySerialNumberStartsWith = unlikelySerialNumberStartsWith;
}

public String getUnlikelySerialNumberEndsWith() {
	return unlikelySerialNumberEndsWith;
}

public void setUnlikelySerialNumberEndsWith(String unlikelySerialNumberEndsWith) {
	this.unlikelySerialNumberEndsWith = unlikelySerialNumberEndsWith;
}

public String getExcludeState() {
	return excludeState;
}

public void setExcludeState(String excludeState) {
	this.excludeState = excludeState;
}



/**
 * Returns the stored text as entered; no matching logic lives in this class.
 */
public String getCustomSerialNumberMatcher() {
	return customSerialNumberMatcher;
}

public void setCustomSerialNumberMatcher(String customSerialNumberMatcher) {
	this.customSerialNumberMatcher = customSerialNumberMatcher;
}



public String getExcludeSerialNumberRegex() {
	return excludeSerialNumberRegex;
}

public void setExcludeSerialNumberRegex(String excludeSerialNumberRegex) {
	this.excludeSerialNumberRegex = excludeSerialNumberRegex;
}



public String getSerialNumberRegex() {
	return serialNumberRegex;
}

public void setSerialNumberRegex(String serialNumberRegex) {
	this.serialNumberRegex = serialNumberRegex;
}



/**
 * Returns the stored Date instance itself, so a caller that mutates it changes this recall's
 * creation time.
 */
public Date getDateCreated() {
		return dateCreated;
	}



/**
 * Stores the given reference directly, null included, so later changes to the passed Date show up
 * here.
 */
public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}



public String getReviewNotes() {
	return reviewNotes;
}



/**
 * Stores the notes as given. Text longer than the 800-character column can be rejected by the
 * database when saved.
 */
public void setReviewNotes(String reviewNotes) {
	this.reviewNotes = reviewNotes;
}



}
