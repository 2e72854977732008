package net.telrenor.servlets.employees;

import net.telrenor.data.integration.recallchek.IntegrationAccount;

/**
 * Form values of the integration account page: the account and the password typed twice. It starts
 * with a new account for the form's values to be set on.
 */
public class ManageIntegrationAccountResponse {

	private IntegrationAccount integrationAccount = new IntegrationAccount();
	private String password;
	private String confirmPassword;

	public IntegrationAccount getIntegrationAccount() {
		return integrationAccount;
	}

	public void setIntegrationAccount(IntegrationAccount integrationAccount) {
		this.integrationAccount = integrationAccount;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
}
