package net.telrenor.util;

/**
 * Holds String constants of SQL keywords
 */
public class SQLConstants {

	/**
	 * Ascending constant
	 */
	public static final String ASC = "ASC";
	
	/**
	 * Descending constant
	 */
	public static final String DES = "DESC";

}
