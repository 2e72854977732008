package net.rws.common.util;

/**
 * Enum constants from the ordinals that native queries give.
 */
public class EnumUtility {

	/** The constant with the ordinal, or null for null or an ordinal out of range. */
	public static <E extends Enum<E>> E getEnum(E[] values, Integer ordinal) {
		if (values == null || ordinal == null || ordinal < 0 || ordinal >= values.length) {
			return null;
		}
		return values[ordinal];
	}
}
