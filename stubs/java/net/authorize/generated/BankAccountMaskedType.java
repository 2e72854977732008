// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class BankAccountMaskedType {

	protected BankAccountTypeEnum accountType;
	protected String routingNumber;
	protected String accountNumber;
	protected String nameOnAccount;
	protected String echeckType;
	protected String bankName;

	public BankAccountTypeEnum getAccountType() {
		return accountType;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getNameOnAccount() {
		return nameOnAccount;
	}

	public String getEcheckType() {
		return echeckType;
	}

	public String getBankName() {
		return bankName;
	}
}
