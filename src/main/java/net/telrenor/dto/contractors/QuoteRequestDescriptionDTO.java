package net.telrenor.dto.contractors;

import java.io.Serializable;

/**
 * One requested service of a quote request: its description and the service category name.
 */
public class QuoteRequestDescriptionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private String serviceCategory;

	public QuoteRequestDescriptionDTO(String description, String serviceCategory) {
		this.description = description;
		this.serviceCategory = serviceCategory;
	}

	public String getDescription() {
		return description;
	}

	public String getServiceCategory() {
		return serviceCategory;
	}
}
