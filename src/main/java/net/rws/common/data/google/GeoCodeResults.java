/*
 * Gson target for one geocoding match. @SerializedName maps the reply's snake_case keys to fields,
 * and the nested AddressComponent and Geometry classes take the nested objects. A key missing from
 * the reply leaves its field null. Gson fills the objects by reflection, so the no-argument
 * constructors and the annotated names must stay.
 */
package net.rws.common.data.google;

import com.google.gson.annotations.SerializedName;

/**
 * One match of a geocoding reply: its address parts and its position.
 */
public class GeoCodeResults {

	/**
	 * Without this annotation Gson would look for a key named formattedAddress, which the reply
	 * lacks, and the field would stay null.
	 */
	@SerializedName("formatted_address")
	private String formattedAddress;

	@SerializedName("address_components")
	private AddressComponent[] addressComponents;

	private Geometry geometry;

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public AddressComponent[] getAddressComponents() {
		return addressComponents;
	}

	public void setAddressComponents(AddressComponent[] addressComponents) {
		this.addressComponents = addressComponents;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * One part of the address; its types say which ("postal_code", "administrative_area_level_2"
	 * for the county, ...).
	 */
	public static class AddressComponent {

		@SerializedName("long_name")
		private String longName;

		@SerializedName("short_name")
		private String shortName;

		/**
		 * A component can carry several types at once. A caller finds a part by searching this
		 * array, e.g. for "postal_code".
		 */
		private String[] types;

		public String getLongName() {
			return longName;
		}

		public void setLongName(String longName) {
			this.longName = longName;
		}

		public String getShortName() {
			return shortName;
		}

		public void setShortName(String shortName) {
			this.shortName = shortName;
		}

		public String[] getTypes() {
			return types;
		}

		public void setTypes(String[] types) {
			this.types = types;
		}
	}

	/**
	 * Only the location is kept. Gson skips the other keys of the reply's geometry object.
	 */
	public static class Geometry {

		private Location location;

		public Location getLocation() {
			return location;
		}

		public void setLocation(Location location) {
			this.location = location;
		}
	}
}
