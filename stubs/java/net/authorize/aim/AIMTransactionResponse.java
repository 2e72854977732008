// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.aim;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The answer to a direct card charge, read from the gateway's delimited reply, and kept with the
 * product it paid for.
 */
@Entity
public class AIMTransactionResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private String responseCode;
	private String responseReasonCode;
	private String responseReasonText;
	private String transactionId;
	private String method;
	private String accountNumber;
	private String cardType;

	protected AIMTransactionResponse() {
	}

	/**
	 * Fields by position: 1 response code, 3 reason code, 4 reason text, 7 transaction id,
	 * 11 method, 51 account number, 52 card type; a missing field reads as "".
	 */
	public AIMTransactionResponse(String directResponse, String delimiter) {
		String[] fields = directResponse == null ? new String[0] : directResponse.split(Pattern.quote(delimiter), -1);
		responseCode = field(fields, 1);
		responseReasonCode = field(fields, 3);
		responseReasonText = field(fields, 4);
		transactionId = field(fields, 7);
		method = field(fields, 11);
		accountNumber = field(fields, 51);
		cardType = field(fields, 52);
	}

	public AIMTransactionResponse(AIMTransactionResponse other) {
		responseCode = other.responseCode;
		responseReasonCode = other.responseReasonCode;
		responseReasonText = other.responseReasonText;
		transactionId = other.transactionId;
		method = other.method;
		accountNumber = other.accountNumber;
		cardType = other.cardType;
	}

	private static String field(String[] fields, int position) {
		return position <= fields.length ? fields[position - 1] : "";
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getResponseReasonCode() {
		return responseReasonCode;
	}

	public String getResponseReasonText() {
		return responseReasonText;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getMethod() {
		return method;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getCardType() {
		return cardType;
	}
}
