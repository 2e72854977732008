/*
 * Builds a sign-in request whose body is the credentials, sends it by POST through performRequest,
 * and reads the reply as an AuthenticationResponse.
 */
package net.telrenor.integration.occ;

public class AuthenticationRequest extends APIRequest {
	public AuthenticationRequest(String username, String password) {
		AuthenticationUser user = new AuthenticationUser(username, password);
		this.setEndPoint(OCCAPIConstants.API_ENDPOINT_AUTHENTICATE_USER);
		this.setRequestBody(user);
		this.setResponseClass(AuthenticationResponse.class);
	}
	
	@Override
	public APIResponse performRequest() {
		return((AuthenticationResponse)this.postRequest());
	}	
}
