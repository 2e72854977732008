// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class BankAccountType {

	protected BankAccountTypeEnum accountType;
	protected String routingNumber;
	protected String accountNumber;
	protected String nameOnAccount;
	protected String echeckType;
	protected String bankName;

	public BankAccountTypeEnum getAccountType() {
		return accountType;
	}

	public void setAccountType(BankAccountTypeEnum accountType) {
		this.accountType = accountType;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getNameOnAccount() {
		return nameOnAccount;
	}

	public void setNameOnAccount(String nameOnAccount) {
		this.nameOnAccount = nameOnAccount;
	}

	/**
	 * Only echeckType has no getter here; the generated Authorize.Net class has a getter for each
	 * field.
	 */
	public void setEcheckType(String echeckType) {
		this.echeckType = echeckType;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
}
