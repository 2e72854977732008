package net.telrenor.data.bam;

/**
 * An office (agency) as the BAM dashboard API takes it. Names follow the API's JSON keys.
 */
public class BAMOffice {

	private Integer id;
	private String rcAgencyId;
	private String name;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;

	public void setId(Integer id) {
		this.id = id;
	}

	public void setRcAgencyId(String rcAgencyId) {
		this.rcAgencyId = rcAgencyId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
