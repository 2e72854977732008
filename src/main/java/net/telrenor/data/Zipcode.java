/*
 * Keeps one postal code with its place names and coordinates as a persisted row; the one-argument
 * constructor sets only the code. City, state and metropolitan area have getters only, so within
 * this class they are filled only when the persistence provider loads a row.
 */
package net.telrenor.data;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Reference data for one ZIP or postal code (table zipcode); latitude and longitude are filled
 * by geocoding, county and metropolitanArea by the metro area import.
 */
@Entity
public class Zipcode implements Serializable {

	private static final long serialVersionUID = 2277385886685357822L;

	@Id @GeneratedValue
	private long id;
	private String zipcode;
	private String city;
	private String state;
	private String county;
	private String metropolitanArea;
	/**
	 * Latitude and longitude are stored as text, so callers must parse them before any distance
	 * arithmetic. Both stay null until set.
	 */
	private String latitude;
	private String longitude;

	public Zipcode() {
	}

	public Zipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public long getId() {
		return id;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getMetropolitanArea() {
		return metropolitanArea;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
