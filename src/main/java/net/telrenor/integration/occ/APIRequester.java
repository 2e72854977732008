/*
 * Keeps one shared set of session tokens for the OCC API and offers two calls on it, fetching
 * service categories and submitting a quote request. Each call first asks obtainAccessToken for a
 * token, which signs in when none is held, refreshes once the stored expiry has passed, and
 * otherwise reuses the current one. The token then goes into a request object, and the result of
 * its performRequest is cast to the matching response type. Failures come back as null plus an
 * error log rather than as exceptions.
 */
package net.telrenor.integration.occ;

import java.util.Date;
import java.util.List;

import net.telrenor.data.integration.occ.OCCQuoteRequest;
import net.telrenor.data.integration.occ.OCCServiceCategory;
import net.telrenor.integrations.occ.cms.GetServiceCoverageRequest;
import net.telrenor.integrations.occ.cms.GetServiceCoverageResponse;
import net.telrenor.integrations.occ.cms.SubmitQuoteRequest;
import net.telrenor.integrations.occ.cms.SubmitQuoteResponse;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class APIRequester {
	private static Logger log = Logger.getLogger(APIRequester.class);
	/**
	 * Expiry is set here rather than taken from the server reply, for example a token obtained at
	 * 10:00 is refreshed on the first call after 10:05.
	 */
	private static final int TOKEN_EXPIRATION_MINUTES = 5;
	
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static APIRequester instance = null;
	
	private String accessToken;
	private String refreshToken;
	/**
	 * Null until the first successful sign-in, and set together with accessToken.
	 */
	private Date accessTokenExpires = null;
	
	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized APIRequester getInstance() {
		if(instance == null) {
			instance = new APIRequester();
		}
		return(instance);
	}
	
	protected APIRequester() {} //Make the Constructor Protected
	
	
	/**
	 * May return null if sign-in fails. If a refresh fails, the old token and expiry are kept, so
	 * the stale token is returned and the refresh is tried again on the next call.
	 */
	public synchronized String obtainAccessToken() {
		if(this.getAccessToken() == null) {
			AuthenticationRequest authReq = new AuthenticationRequest(OCCAPIConstants.API_USERNAME, OCCAPIConstants.API_PASSWORD);
			AuthenticationResponse authResp = (AuthenticationResponse)authReq.performRequest();
			if(authResp != null) {
				this.setAccessToken(authResp.getToken());
				this.setRefreshToken(authResp.getRefresh_token());
				// Expiry is measured from this host's clock at the moment the reply arrives.
				this.setAccessTokenExpires(new DateTime().plusMinutes(TOKEN_EXPIRATION_MINUTES).toDate());
			}
		} else if(this.getAccessTokenExpires().before(new Date())) {
			//Refresh Token
			RefreshTokenRequest refreshTokenReq = new RefreshTokenRequest(this.getAccessToken(), this.getRefreshToken());
			AuthenticationResponse authResp = (AuthenticationResponse)refreshTokenReq.performRequest();
			if(authResp != null) {
				this.setAccessToken(authResp.getToken());
				this.setRefreshToken(authResp.getRefresh_token());
				this.setAccessTokenExpires(new DateTime().plusMinutes(TOKEN_EXPIRATION_MINUTES).toDate());
			}
		}
			
		return(this.getAccessToken());
	}
	
	
	/**
	 * Returns null when there is no reply or the reply has no category list; an empty list is
	 * passed through as is.
	 */
	public List<OCCServiceCategory> getCMSServiceAreas() {
		String token = this.obtainAccessToken();
		
		//** Obtain Valid Service Categories **//
		GetServiceCoverageRequest servCoverageReq = new GetServiceCoverageRequest(token);
		GetServiceCoverageResponse servCoverResp = (GetServiceCoverageResponse)servCoverageReq.performRequest();
		List<OCCServiceCategory> cmsServiceAreas = null;
		if(servCoverResp == null) {
			log.error("No response fetching OCC CMS Service Areas");
		} else if(servCoverResp.getService_categories() == null) {
			log.error("No Service Categories in response when fetching OCC CMS Service Areas");
		} else {
			cmsServiceAreas = servCoverResp.getService_categories();
		}
		
		return(cmsServiceAreas);
	}
	
	
	/**
	 * Returns null on failure; otherwise the service request id as a decimal string, for example
	 * id 4512 gives "4512".
	 */
	public String submitQuoteRequest(OCCQuoteRequest quoteReq) {
		String token = this.obtainAccessToken();
		String confirmation = null;
		
		//** Submit Quote Request **//
		SubmitQuoteRequest submitQuoteReq = new SubmitQuoteRequest(token, quoteReq);
		SubmitQuoteResponse quoteResponse = (SubmitQuoteResponse)submitQuoteReq.performRequest();
		if(quoteResponse == null) {
			log.error("No Response Submitting Quote Request " + quoteReq.getId() + " to OCC");
		} else {
			if(quoteResponse.getService_request() == null) {
				log.error("No Confirmation Submitting Quote Request " + quoteReq.getId() + " to OCC");
			} else {
				confirmation = Integer.toString(quoteResponse.getService_request().getId().intValue());
			}
		}
		
		return(confirmation);
	}
	
	
	
	
	/************************
	 *  BEGIN  SETTERS/GETTERS
	 ************************/
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getAccessTokenExpires() {
		return accessTokenExpires;
	}

	public void setAccessTokenExpires(Date accessTokenExpires) {
		this.accessTokenExpires = accessTokenExpires;
	}
	/************************
	 *  END  SETTERS/GETTERS
	 ************************/
}
