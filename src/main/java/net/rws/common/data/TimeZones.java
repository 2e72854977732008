/*
 * Maps state and province abbreviations to IANA time-zone ids. The map is built once at class load
 * and handed out as an unmodifiable map, so a caller's put throws UnsupportedOperationException.
 * Lookups are case-sensitive: "ny" and any unlisted code give null from get.
 */
package net.rws.common.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The time zone of each US state and Canadian province, keyed by upper-case abbreviation. A state
 * split between zones takes the zone of most of its people.
 */
public class TimeZones {

	public static final String ATLANTIC = "America/Halifax";
	public static final String NEWFOUNDLAND = "America/St_Johns";
	public static final String EASTERN = "America/New_York";
	public static final String CENTRAL = "America/Chicago";
	/**
	 * Saskatchewan and Arizona get their own ids, apart from CENTRAL and MOUNTAIN, because these
	 * zones keep standard time all year.
	 */
	public static final String SASKATCHEWAN = "America/Regina";
	public static final String MOUNTAIN = "America/Denver";
	public static final String ARIZONA = "America/Phoenix";
	public static final String PACIFIC = "America/Los_Angeles";
	public static final String ALASKA = "America/Anchorage";
	public static final String HAWAII = "Pacific/Honolulu";

	/** From the earliest local time to the latest: every zone getTimezonesByState returns. */
	public static final String[] TIME_ZONE_ORDER = { NEWFOUNDLAND, ATLANTIC, EASTERN, CENTRAL, SASKATCHEWAN, MOUNTAIN, ARIZONA, PACIFIC,
			ALASKA, HAWAII };

	private static final Map<String, String> TIMEZONES_BY_STATE;

	static {
		Map<String, String> zones = new HashMap<String, String>();
		put(zones, EASTERN, "CT", "DE", "DC", "FL", "GA", "IN", "KY", "ME", "MD", "MA", "MI", "NH", "NJ", "NY", "NC", "OH",
				"PA", "RI", "SC", "VT", "VA", "WV", "ON", "QC");
		put(zones, CENTRAL, "AL", "AR", "IL", "IA", "KS", "LA", "MN", "MS", "MO", "NE", "ND", "OK", "SD", "TN", "TX", "WI",
				"MB");
		put(zones, SASKATCHEWAN, "SK");
		put(zones, MOUNTAIN, "CO", "ID", "MT", "NM", "UT", "WY", "AB", "NT");
		put(zones, ARIZONA, "AZ");
		put(zones, PACIFIC, "CA", "NV", "OR", "WA", "BC", "YT");
		put(zones, ALASKA, "AK");
		put(zones, HAWAII, "HI");
		// Puerto Rico and the US Virgin Islands share the Atlantic zone with the Maritime
		// provinces.
		put(zones, ATLANTIC, "PR", "VI", "NB", "NS", "PE");
		put(zones, NEWFOUNDLAND, "NL");
		TIMEZONES_BY_STATE = Collections.unmodifiableMap(zones);
	}

	/**
	 * A later call for the same abbreviation would overwrite the earlier zone. Each abbreviation
	 * is listed once in the static block.
	 */
	private static void put(Map<String, String> zones, String zone, String... states) {
		for (String state : states) {
			zones.put(state, zone);
		}
	}

	/**
	 * Returns the shared unmodifiable map itself, not a copy.
	 */
	public static Map<String, String> getTimezonesByState() {
		return TIMEZONES_BY_STATE;
	}
}
