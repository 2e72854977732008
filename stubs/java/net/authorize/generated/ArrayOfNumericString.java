// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfNumericString {

	protected List<String> numericString = new ArrayList<String>();

	public List<String> getNumericString() {
		return numericString;
	}
}
