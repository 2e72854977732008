package net.telrenor.data.integration.occ;

/**
 * One requested service of a quote request as the OCC API takes it: how many contractors may
 * still be assigned, the category and service code, and the client's description.
 */
public class QuoteRequestDescription {
	private long id;
	private int contractors_requested;
	private String parent_category;
	private String category;
	private String service_code;
	private Object description;

	public QuoteRequestDescription(long id, int contractorsRequested, String parentCategory, String category, String serviceCode, Object description) {
		this.id = id;
		this.contractors_requested = contractorsRequested;
		this.parent_category = parentCategory;
		this.category = category;
		this.service_code = serviceCode;
		this.description = description;
	}
}
