/*
 * Carries two username and password pairs, one labelled integration and one labelled inspector, as
 * a plain mutable bean. Every getter returns and every setter stores its value exactly as given,
 * with no trimming, null checks or validation.
 */
package net.telrenor.data.integration.soap.recallchek;

public class Authorization {
	private String integrationUsername;
	private String integrationPassword;

	private String inspectorUsername;
	private String inspectorPassword;

	/**
	 * All four fields stay null until their setters are called.
	 */
	public Authorization() {
		super();
	}

	public String getIntegrationUsername() {
		return integrationUsername;
	}

	public void setIntegrationUsername(String integrationUsername) {
		this.integrationUsername = integrationUsername;
	}

	public String getIntegrationPassword() {
		return integrationPassword;
	}

	public void setIntegrationPassword(String integrationPassword) {
		this.integrationPassword = integrationPassword;
	}

	public String getInspectorUsername() {
		return inspectorUsername;
	}

	public void setInspectorUsername(String inspectorUsername) {
		this.inspectorUsername = inspectorUsername;
	}

	public String getInspectorPassword() {
		return inspectorPassword;
	}

	public void setInspectorPassword(String inspectorPassword) {
		this.inspectorPassword = inspectorPassword;
	}
}
