package net.rws.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.rws.common.data.HibernateString;

/**
 * Conversions between the collection shapes the program passes around.
 */
public class ConversionUtility {

	/** The mean of the values, 0 for none. */
	public static float calculateAverage(List<Integer> values) {
		if (values == null || values.isEmpty()) {
			return 0;
		}
		long sum = 0;
		int count = 0;
		for (Integer value : values) {
			if (value != null) {
				sum += value;
				count++;
			}
		}
		return count == 0 ? 0 : (float) sum / count;
	}

	public static List<String> hibernateStringToString(List<HibernateString> hibernateStrings) {
		List<String> strings = new ArrayList<String>();
		if (hibernateStrings != null) {
			for (HibernateString hibernateString : hibernateStrings) {
				strings.add(hibernateString == null ? null : hibernateString.getValue());
			}
		}
		return strings;
	}

	/** The array's elements as a list (an empty list for null). */
	public static List<String> listToArray(String[] array) {
		return array == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(array));
	}

	/** The map's values, in its order. */
	public static List<String> mapToList(Map<String, String> map) {
		return map == null ? new ArrayList<String>() : new ArrayList<String>(map.values());
	}

	/** The list without repeats, keeping first occurrences in order. */
	public static List<Long> removeDuplicates(List<Long> list) {
		return list == null ? null : new ArrayList<Long>(new LinkedHashSet<Long>(list));
	}

	/** The same entries ordered by value, smallest first. */
	public static Map<Long, Double> sortByComparator(Map<Long, Double> map) {
		List<Map.Entry<Long, Double>> entries = new ArrayList<Map.Entry<Long, Double>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<Long, Double>>() {
			public int compare(Map.Entry<Long, Double> a, Map.Entry<Long, Double> b) {
				return a.getValue().compareTo(b.getValue());
			}
		});
		Map<Long, Double> sorted = new LinkedHashMap<Long, Double>();
		for (Map.Entry<Long, Double> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	/** Each text parsed as a number (blanks trimmed). */
	public static List<Long> stringToLong(List<String> strings) {
		List<Long> longs = new ArrayList<Long>();
		for (String string : strings) {
			longs.add(Long.valueOf(string.trim()));
		}
		return longs;
	}
}
