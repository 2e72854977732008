/*
 * Holds the service request that comes back after a quote submission, read and written through its
 * getter and setter.
 */
package net.telrenor.integrations.occ.cms;

import net.telrenor.data.integration.occ.ServiceRequest;
import net.telrenor.integration.occ.APIResponse;

public class SubmitQuoteResponse extends APIResponse {

	private ServiceRequest service_request;
	
	
	public ServiceRequest getService_request() {
		return service_request;
	}
	
	public void setService_request(ServiceRequest service_request) {
		this.service_request = service_request;
	}
	
}
