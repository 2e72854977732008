package net.rws.common.util;

import net.rws.common.FormatUtility;
import net.rws.common.data.google.DistanceMatrixResponse;
import net.rws.common.data.google.GeoCodeResponse;
import net.rws.common.data.google.GeoCodeResults;
import net.rws.common.data.google.GeoCodeResults.AddressComponent;

import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Geocoding and driving distances from the maps web service (its address is the setting
 * google.maps.url, its key the setting google.maps.key), and straight-line distances.
 */
public class MapUtility {

	private static final Logger log = Logger.getLogger(MapUtility.class);

	private static final double EARTH_RADIUS_MILES = 3958.8;
	private static final double EARTH_RADIUS_KILOMETERS = 6371.0;

	/** Full street words and the abbreviation a stored street uses. */
	private static final String[][] STREET_WORDS = { { "Street", "St" }, { "Avenue", "Ave" }, { "Road", "Rd" },
			{ "Drive", "Dr" }, { "Lane", "Ln" }, { "Court", "Ct" }, { "Circle", "Cir" }, { "Boulevard", "Blvd" },
			{ "Place", "Pl" }, { "Terrace", "Ter" }, { "Parkway", "Pkwy" }, { "Highway", "Hwy" }, { "Trail", "Trl" },
			{ "Square", "Sq" }, { "Northeast", "NE" }, { "Northwest", "NW" }, { "Southeast", "SE" }, { "Southwest", "SW" },
			{ "North", "N" }, { "South", "S" }, { "East", "E" }, { "West", "W" } };

	private static String getBaseUrl() {
		String url = System.getProperty("google.maps.url", "https://maps.googleapis.com/maps/api");
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String getKeyParameter() {
		String key = System.getProperty("google.maps.key");
		return key == null || key.trim().length() == 0 ? "" : "&key=" + FormatUtility.urlEncode(key.trim());
	}

	private static <T> T get(String url, Class<T> type) {
		String json = HttpUtil.getWebPage(url);
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, type);
		} catch (JsonParseException e) {
			log.error("Unreadable answer from " + url + ": " + e);
			return null;
		}
	}

	/** The geocoding of the address (status "OK" and results when found); null when the service cannot be reached. */
	public static GeoCodeResponse geoCodeAddress(String address) {
		return get(getBaseUrl() + "/geocode/json?address=" + FormatUtility.urlEncode(address) + getKeyParameter(),
				GeoCodeResponse.class);
	}

	/**
	 * Driving distances from the origin ("lat,lng") to each destination (separated by "|"), one
	 * element per destination in their order; null when the service cannot be reached.
	 */
	public static DistanceMatrixResponse getDistanceMatrix(String origin, String destinations) {
		String cleanDestinations = destinations == null ? "" : destinations.replaceAll("\\s*\\|\\s*", "|").trim();
		return get(getBaseUrl() + "/distancematrix/json?origins=" + FormatUtility.urlEncode(origin) + "&destinations="
				+ FormatUtility.urlEncode(cleanDestinations) + getKeyParameter(), DistanceMatrixResponse.class);
	}

	private static String getComponent(GeoCodeResults result, String type) {
		if (result == null || result.getAddressComponents() == null) {
			return null;
		}
		for (AddressComponent component : result.getAddressComponents()) {
			if (component.getTypes() != null) {
				for (String componentType : component.getTypes()) {
					if (type.equals(componentType)) {
						return component.getLongName();
					}
				}
			}
		}
		return null;
	}

	/** The county of the match ("Travis County"), or null. */
	public static String getCounty(GeoCodeResults result) {
		return getComponent(result, "administrative_area_level_2");
	}

	/** The postal code of the match, or null. */
	public static String getZipCode(GeoCodeResults result) {
		return getComponent(result, "postal_code");
	}

	/** Great-circle distance between two positions in degrees, in miles, or in kilometres when inKilometers is set. */
	public static double getDistanceFromCoordinates(double lat1, double lng1, double lat2, double lng2, boolean inKilometers) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (inKilometers ? EARTH_RADIUS_KILOMETERS : EARTH_RADIUS_MILES) * c;
	}

	/**
	 * The street with single blanks and its street words abbreviated ("123  North Main Street." gives
	 * "123 N Main St"). Null stays null.
	 */
	public static String normalizeStreet(String street) {
		if (street == null) {
			return null;
		}
		StringBuilder normalized = new StringBuilder();
		for (String word : street.trim().split("\\s+")) {
			String bare = word.endsWith(".") ? word.substring(0, word.length() - 1) : word;
			for (String[] streetWord : STREET_WORDS) {
				if (streetWord[0].equalsIgnoreCase(bare) || streetWord[1].equalsIgnoreCase(bare)) {
					word = streetWord[1];
					break;
				}
			}
			if (word.length() > 0) {
				normalized.append(normalized.length() > 0 ? " " : "").append(word);
			}
		}
		return normalized.toString();
	}
}
