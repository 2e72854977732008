/*
 * Holds the service category list from a coverage reply; APIRequester treats a null list as a
 * failed fetch and logs an error.
 */
package net.telrenor.integrations.occ.cms;

import java.util.List;

import net.telrenor.data.integration.occ.OCCServiceCategory;
import net.telrenor.integration.occ.APIResponse;

public class GetServiceCoverageResponse extends APIResponse {
	private List<OCCServiceCategory> service_categories;

	public List<OCCServiceCategory> getService_categories() {
		return service_categories;
	}

	public void setService_categories(List<OCCServiceCategory> service_categories) {
		this.service_categories = service_categories;
	}
}
