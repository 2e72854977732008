/*
 * Shared names for request parameters, session and request attributes and the referral cookie,
 * plus the HomeVerified status codes.
 */
package net.telrenor.servlets.homeverified;

import java.util.ArrayList;
import java.util.List;

public class HomeVerifiedConstants {

	public static final String COMPANY_ID = "companyId";
	public static final String HOMEVERIFIED_REFERRING_COMPANY_COOKIE = "homeverifiedReferringCompanyId";
	public static final String EDIT_PROPERTY = "editProperty";
	public static final String PROPERTY = "homeVerifiedProperty";
	public static final String HOME_VERIFIED_FRAME = "/homeverified/FrameTemplate.jsp";

	public static final int HOMEVERIFIED_REPORT_FOUND = 1;
	public static final int HOMEVERIFIED_REPORT_NOT_FOUND = -300;
	public static final int HOMEVERIFIED_REPORT_RECEIVED = 100;
	
	public static final int[] ACCEPTED_STATUS_CODES = {
			HOMEVERIFIED_REPORT_FOUND,
			HOMEVERIFIED_REPORT_NOT_FOUND,
			HOMEVERIFIED_REPORT_RECEIVED
	};
	
	/**
	 * Returns a new, modifiable list of the accepted codes in array order (1, -300, 100), so
	 * changes to it leave the array untouched.
	 */
	public static List<Integer> getAcceptedAPIStatusCodes() {
		List<Integer> acceptedStatusCodes = new ArrayList<Integer>();
		for (int code : ACCEPTED_STATUS_CODES) {
			acceptedStatusCodes.add(code);
		}
		
		return acceptedStatusCodes;
	}
}
