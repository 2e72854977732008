/*
 * Plain holder pairing a sub-account with a selected company name and two values kept as strings,
 * a proceed percentage and a fixed fee. Each field has a getter and setter and stays null until
 * set, since the constructor assigns nothing.
 */
package net.telrenor.servlets.inspectors.recallchek;

import net.telrenor.data.company.SubAccount;

class Response {
	private SubAccount subAccount;
	private String companyNameSelected;
	private String proceedPercent;
	private String fixedFee;
	
	public Response() {
		
	}
	
	public void setSubAccount(SubAccount subAccount) {
		this.subAccount = subAccount;
	}
	
	public SubAccount getSubAccount() {
		return subAccount;
	}
	
	public void setCompanyNameSelected(String companyNameSelected) {
		this.companyNameSelected = companyNameSelected;
	}
	
	public String getCompanyNameSelected() {
		return companyNameSelected;
	}
	
	public void setProceedPercent(String proceedPercent) {
		this.proceedPercent = proceedPercent;
	}
	
	public String getProceedPercent() {
		return proceedPercent;
	}
	
	public void setFixedFee(String fixedFee) {
		this.fixedFee = fixedFee;
	}
	
	public String getFixedFee() {
		return fixedFee;
	}
}
