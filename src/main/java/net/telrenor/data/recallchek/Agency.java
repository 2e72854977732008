/*
 * JPA entity for a real estate agency that belongs to a BillableGroup, with contact details, a
 * website, a logo, an office id and a map of string data. Most fields have plain getters and
 * setters. The metadata map is reached only through getMetaData, which creates it when it is
 * absent. The agents list has no accessor here and is mapped from the Agent side.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import net.rws.common.data.ImageWrapper;
import net.telrenor.data.company.BillableGroup;
import org.hibernate.annotations.CollectionOfElements;

/**
 * A real estate agency of a company (table agency). metaData keeps ids of the agency in outside
 * systems (agency_metadata: agency_id, mapkey, element); bamOfficeId is its office in BAM.
 */
@Entity
public class Agency implements Serializable {

	private static final long serialVersionUID = 706785854478136016L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Many agencies may point to one BillableGroup; no cascade is set, so saving or deleting an
	 * agency leaves the group row as it is.
	 */
	@ManyToOne(targetEntity = BillableGroup.class)
	private BillableGroup company;
	private String companyName;
	private String phoneNumber;
	private String address;
	private String address2;
	private String city;
	private String state;
	private String zipCode;
	private String website;
	/**
	 * A primitive int, so an agency with no BAM office set reads as 0.
	 */
	private int bamOfficeId;
	/**
	 * Cascade ALL ties the logo to the agency: it is saved, merged and removed along with it.
	 */
	@OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
	private ImageWrapper companyLogo;
	/**
	 * Keys go in mapkey and values in the default element column, with no length set here.
	 */
	@CollectionOfElements
	@MapKeyColumn(name = "mapkey")
	private Map<String, String> metaData;
	/** The agency's agents (Agent.agency), deleted with it; the agency searches count them. */
	@OneToMany(targetEntity = Agent.class, mappedBy = "agency", cascade = CascadeType.REMOVE)
	private List<Agent> agents;

	/**
	 * When the field is null it creates an empty HashMap, then returns the live map, so callers
	 * can put entries without a null check and those entries are saved with the agency.
	 */
	public Map<String, String> getMetaData() {
		if (metaData == null) {
			metaData = new HashMap<String, String>();
		}
		return metaData;
	}

	public long getId() {
		return id;
	}

	/**
	 * Overrides the generated id; an agency given the id of an existing row stands for that row
	 * when it is saved or merged.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public int getBamOfficeId() {
		return bamOfficeId;
	}

	public void setBamOfficeId(int bamOfficeId) {
		this.bamOfficeId = bamOfficeId;
	}

	public ImageWrapper getCompanyLogo() {
		return companyLogo;
	}

	public void setCompanyLogo(ImageWrapper companyLogo) {
		this.companyLogo = companyLogo;
	}
}
