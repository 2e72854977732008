/*
 * Shared names for the pull API: the base URL, which the nxtinspekt.api.url system property can
 * override, the sub-paths each request appends to it, and the query parameter names and endpoint
 * values.
 */
package net.telrenor.data.export.nxtinspekt;

public class NXTInspektAPIConstants {
	public static final String MY_API_KEY = "YOUR_API_KEY";
	public static final String MY_SECRET_KEY = "YOUR_SECRET_KEY";

	// API URL
	public static final String BASE_URL = System.getProperty("nxtinspekt.api.url", "https://api2.nxtinspekt.com/api/pull/v1");
	public static final String SUB_BASE_URL_APPOINTMENT = "/appointment";
	public static final String SUB_BASE_URL_MISCELLANEOUS = "/miscellaneous";

	// API Parameter
	public static final String END_POINT = "endPoint";
	public static final String API_KEY = "apiKey";
    public static final String SECRET_KEY = "secretKey";
    /**
     * The token returned by generateToken is sent under this name on appointment calls such as
     * addInternalNote.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String APPOINTMENT_UUID = "appointmentUUID";
    public static final String APPOINTMENT_NOTE = "appointmentNote";

    // API END_POINT
    public static final String END_POINT_GENERATE_TOKEN = "generateToken";
    public static final String END_POINT_ADD_INTERNAL_NOTE = "addInternalNote";
}
