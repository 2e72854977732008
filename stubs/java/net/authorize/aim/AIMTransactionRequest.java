// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.aim;

import java.util.LinkedHashMap;
import java.util.Map;

public class AIMTransactionRequest {

	private final Map<String, String> nameValuePairs = new LinkedHashMap<String, String>();

	public void addNameValuePair(String name, String value) {
		nameValuePairs.put(name, value);
	}
}
