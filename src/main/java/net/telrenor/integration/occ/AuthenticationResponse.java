package net.telrenor.integration.occ;

/**
 * Reply to a sign-in or token refresh: the access token and the token that refreshes it.
 */
public class AuthenticationResponse extends APIResponse {
	private String token;
	private String refresh_token;

	public String getToken() {
		return token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}
}
