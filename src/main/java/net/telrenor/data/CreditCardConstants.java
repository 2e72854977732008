package net.telrenor.data;

/**
 * Payment gateway outcomes, as stored in Transaction.status.
 */
public final class CreditCardConstants {

	/**
	 * Outcomes of a charge that did not go through (a payment is otherwise "Approved").
	 */
	public static final String[] FAILED_PAYMENT_OUTCOMES = { "Declined", "Expired", "Error" };

	private CreditCardConstants() {
	}
}
