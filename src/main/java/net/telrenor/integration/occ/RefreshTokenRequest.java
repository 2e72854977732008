/*
 * Refreshes a session by sending a GET to the refresh endpoint with the current access token and
 * with the refresh token as the "token" parameter.
 */
package net.telrenor.integration.occ;

public class RefreshTokenRequest extends APIRequest {
	private static final String PARAMETER_TOKEN = "token";
	
	public RefreshTokenRequest(String authToken, String refreshToken) {
		this.setEndPoint(OCCAPIConstants.API_ENDPOINT_REFRESH_TOKEN);
		this.setResponseClass(AuthenticationResponse.class);
		this.setToken(authToken);
		this.getParameters().put(PARAMETER_TOKEN, refreshToken);
	}
	
	
	@Override
	public APIResponse performRequest() {
		return((AuthenticationResponse)this.getRequest());
	}
}
