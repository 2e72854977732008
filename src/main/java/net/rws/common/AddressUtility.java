package net.rws.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * State codes and the street normalization used to match addresses, both in Java and inside
 * native SQL (the two must give the same text).
 */
public class AddressUtility {

	private static final String[] STATES = { "ALABAMA", "AL", "ALASKA", "AK", "ARIZONA", "AZ", "ARKANSAS", "AR", "CALIFORNIA",
			"CA", "COLORADO", "CO", "CONNECTICUT", "CT", "DELAWARE", "DE", "DISTRICT OF COLUMBIA", "DC", "FLORIDA", "FL", "GEORGIA",
			"GA", "HAWAII", "HI", "IDAHO", "ID", "ILLINOIS", "IL", "INDIANA", "IN", "IOWA", "IA", "KANSAS", "KS", "KENTUCKY", "KY",
			"LOUISIANA", "LA", "MAINE", "ME", "MARYLAND", "MD", "MASSACHUSETTS", "MA", "MICHIGAN", "MI", "MINNESOTA", "MN",
			"MISSISSIPPI", "MS", "MISSOURI", "MO", "MONTANA", "MT", "NEBRASKA", "NE", "NEVADA", "NV", "NEW HAMPSHIRE", "NH",
			"NEW JERSEY", "NJ", "NEW MEXICO", "NM", "NEW YORK", "NY", "NORTH CAROLINA", "NC", "NORTH DAKOTA", "ND", "OHIO", "OH",
			"OKLAHOMA", "OK", "OREGON", "OR", "PENNSYLVANIA", "PA", "RHODE ISLAND", "RI", "SOUTH CAROLINA", "SC", "SOUTH DAKOTA",
			"SD", "TENNESSEE", "TN", "TEXAS", "TX", "UTAH", "UT", "VERMONT", "VT", "VIRGINIA", "VA", "WASHINGTON", "WA",
			"WEST VIRGINIA", "WV", "WISCONSIN", "WI", "WYOMING", "WY" };

	private static final Map<String, String> STATE_ABBREVIATIONS;

	static {
		Map<String, String> states = new LinkedHashMap<String, String>();
		for (int i = 0; i < STATES.length; i += 2) {
			states.put(STATES[i], STATES[i + 1]);
		}
		STATE_ABBREVIATIONS = Collections.unmodifiableMap(states);
	}

	/** Street words and the abbreviation both sides of a match use for them. */
	private static final String[][] STREET_WORDS = { { "street", "st" }, { "avenue", "ave" }, { "road", "rd" },
			{ "drive", "dr" }, { "lane", "ln" }, { "court", "ct" }, { "circle", "cir" }, { "boulevard", "blvd" },
			{ "place", "pl" }, { "terrace", "ter" }, { "parkway", "pkwy" }, { "highway", "hwy" }, { "trail", "trl" },
			{ "square", "sq" }, { "northeast", "ne" }, { "northwest", "nw" }, { "southeast", "se" }, { "southwest", "sw" },
			{ "north", "n" }, { "south", "s" }, { "east", "e" }, { "west", "w" }, { "apartment", "apt" }, { "suite", "ste" } };

	private static final Pattern DIRECTIONS = Pattern.compile("(north|south)?(east|west)?|n|s|e|w|ne|nw|se|sw");

	/** Upper-case full state name (and "DISTRICT OF COLUMBIA") to its 2-letter code, in alphabetical order. */
	public static Map<String, String> getStateAbbreviations() {
		return STATE_ABBREVIATIONS;
	}

	/**
	 * The street in its matching form: lower case, the usual street words abbreviated, everything
	 * but letters and digits removed ("123 N. Main Street" gives "123nmainst"). Null stays null.
	 */
	public static String normalizeAddress(String street) {
		if (street == null) {
			return null;
		}
		String normalized = street.toLowerCase(Locale.US);
		for (String[] word : STREET_WORDS) {
			normalized = normalized.replaceAll("\\b" + word[0] + "\\b", word[1]);
		}
		return normalized.replaceAll("[^a-z0-9]", "");
	}

	/**
	 * A PostgreSQL expression that gives the column's value in the form normalizeAddress gives a
	 * street, to compare with it in a native query. The expression is the same whatever the street.
	 */
	public static String getNormalizeAddressRegExpReplaceStatements(String column, String street) {
		String expression = "lower(" + column + ")";
		for (String[] word : STREET_WORDS) {
			expression = "regexp_replace(" + expression + ", '\\y" + word[0] + "\\y', '" + word[1] + "', 'g')";
		}
		return "regexp_replace(" + expression + ", '[^a-z0-9]', '', 'g')";
	}

	/**
	 * The part of a street that identifies it, without the extras that vary between records: the
	 * house number and the first word of the name ("123 N. Main Street Apt 4" gives "123 Main"),
	 * for a LIKE search. Null stays null.
	 */
	public static String getCruft(String street) {
		if (street == null) {
			return null;
		}
		String[] words = street.replaceAll("[^A-Za-z0-9 ]", " ").trim().split("\\s+");
		StringBuilder cruft = new StringBuilder(words[0]);
		for (int i = 1; i < words.length; i++) {
			String lower = words[i].toLowerCase(Locale.US);
			if (!DIRECTIONS.matcher(lower).matches()) {
				cruft.append(' ').append(words[i]);
				break;
			}
		}
		return cruft.toString();
	}
}
