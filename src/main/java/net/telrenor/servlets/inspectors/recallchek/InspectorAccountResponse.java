/*
 * Carries one inspector account form between parsing, validation and redisplay: the Inspector with
 * its User, the password pair held apart from the User until validation passes, the selected id as
 * raw text, and the active flag.
 */
package net.telrenor.servlets.inspectors.recallchek;

import net.telrenor.data.Inspector;

class InspectorAccountResponse {
	
	private Inspector inspector;
	private String password;
	private String confirmPassword;
	
	/**
	 * Raw id from the selection list; blank or null means a new account.
	 */
	private String inspectorNameSelected;
	
	private boolean active;
	
	public InspectorAccountResponse() {}
	
	public void setInspector(Inspector inspector) {
		this.inspector = inspector;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
	
	public Inspector getInspector() {
		return inspector;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setInspectorNameSelected(String inspectorNameSelected) {
		this.inspectorNameSelected = inspectorNameSelected;
	}

	public String getInspectorNameSelected() {
		return inspectorNameSelected;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
