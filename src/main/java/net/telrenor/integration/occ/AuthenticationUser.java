/*
 * Request body for sign-in, where the username is carried in the email field.
 */
package net.telrenor.integration.occ;

class AuthenticationUser {
	public String email;
	public String password;
	
	public AuthenticationUser(String email, String password) {
		this.email = email;
		this.password = password;
	}
}
