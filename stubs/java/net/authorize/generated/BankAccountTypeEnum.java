// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public enum BankAccountTypeEnum {

	CHECKING("Checking"),
	SAVINGS("Savings"),
	BUSINESS_CHECKING("Business Checking");

	private final String label;

	BankAccountTypeEnum(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}
}
