/*
 * Sends calls to the pull API using one access token shared by all callers through a single lazily
 * created instance. addInternalNote first calls obtainAccessToken, which reuses the stored token
 * until its expiry time passes and otherwise asks generateToken for a new one. The note request is
 * sent only when a token came back. Within obtainAccessToken, the token and its expiry are always
 * stored together.
 */
package net.telrenor.data.export.nxtinspekt;

import java.util.Date;

import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NXTInspektAPIRequester {

	private static Logger log = Logger.getLogger(NXTInspektAPIRequester.class);

	private static NXTInspektAPIRequester instance;
	
	private String accessToken;
	private Date accessTokenExpires = null;

	public static NXTInspektAPIRequester getInstance() {

		if (instance == null) {
			instance = new NXTInspektAPIRequester();
		}

		return instance;
	}

	// private constructor to ensure singleton
	private NXTInspektAPIRequester() {

	}
	
	/**
	 * Add an internal note to the requested appointment.
	 * 
	 * @return the API response, or null if no access token could be obtained or the request failed
	 */
	public NXTInspektAPIResponse addInternalNote(String appointmentUuid, String note) {
		
		String accessToken = obtainAccessToken();
		
		// The request is built even when the token is null but is sent only when one exists, so a
		// null return means either no token or a failed call.
		AddInternalNote request = new AddInternalNote(accessToken, appointmentUuid, note);
		
		return accessToken != null ? request.performGetRequest() : null;
	}

	private String obtainAccessToken() {
		
		String accessToken = getAccessToken();
		
		// Expiry is read only when a token is stored, since both are set together; a token
		// expiring at 12:00 UTC is reused up to 12:00 and renewed after it.
		if (accessToken == null || getAccessTokenExpires().before(new Date())) {
			
			GenerateTokenRequest request = new GenerateTokenRequest(NXTInspektAPIConstants.MY_API_KEY, NXTInspektAPIConstants.MY_SECRET_KEY);
			
			NXTInspektAPIResponse response = request.performGetRequest();
					
			if (response != null && response.isSuccess()) {
				setAccessToken(response.getResults().getAccessToken());
				// The expiry text has its space replaced by T so Joda can parse it as ISO form,
				// read in UTC.
				setAccessTokenExpires(new DateTime(response.getResults().getExpirationDatetime().replace(" ", "T"), DateTimeZone.UTC).toDate());
				accessToken = getAccessToken();
			}
			else if (response != null && response.getError() != null && ValidationUtility.isValidString(response.getError().getExpirationDatetime())) {
				// The API reports a still valid token inside the error message
				String parsedAccessToken = response.getError().getMessage().replace("Access Token ", "").replace(" is not expired.", "").trim();
				// Only a 64-character token left after the message text is stripped is accepted;
				// otherwise the stored values stay as they were and the previously stored token is
				// returned.
				if (ValidationUtility.isValidString(parsedAccessToken) && parsedAccessToken.length() == 64) {
					setAccessToken(parsedAccessToken);
					setAccessTokenExpires(new DateTime(response.getError().getExpirationDatetime().replace(" ", "T"), DateTimeZone.UTC).toDate());
					accessToken = getAccessToken();
				}
			}			
		}
		
		return accessToken;
	}

	public Date getAccessTokenExpires() {
		return accessTokenExpires;
	}

	public void setAccessTokenExpires(Date accessTokenExpires) {
		this.accessTokenExpires = accessTokenExpires;
	}
	
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
