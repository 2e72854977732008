package net.telrenor.data.integration.occ;

import java.util.List;

/**
 * A service category OCC covers, with its service code and the postal codes covered.
 */
public class OCCServiceCategory {

	private String service_code;
	private List<String> postal_codes;

	public String getService_code() {
		return service_code;
	}

	public void setService_code(String service_code) {
		this.service_code = service_code;
	}

	public List<String> getPostal_codes() {
		return postal_codes;
	}

	public void setPostal_codes(List<String> postal_codes) {
		this.postal_codes = postal_codes;
	}
}
