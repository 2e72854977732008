// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class GetAccountBalanceResult {

	private final String availableBalance;

	public GetAccountBalanceResult(String availableBalance) {
		this.availableBalance = availableBalance;
	}

	public String getAvailableBalance() {
		return availableBalance;
	}
}
