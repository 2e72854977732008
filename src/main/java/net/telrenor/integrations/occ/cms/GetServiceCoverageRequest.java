/*
 * Fetches service coverage with an authenticated GET to the coverage endpoint, passing the
 * caller's access token, and reads the reply as a GetServiceCoverageResponse.
 */
package net.telrenor.integrations.occ.cms;

import net.telrenor.integration.occ.APIRequest;
import net.telrenor.integration.occ.APIResponse;
import net.telrenor.integration.occ.OCCAPIConstants;

public class GetServiceCoverageRequest extends APIRequest {
	public GetServiceCoverageRequest(String authToken) {
		this.setEndPoint(OCCAPIConstants.API_ENDPOINT_GET_SERVICE_COVERAGE);
		this.setResponseClass(GetServiceCoverageResponse.class);
		this.setToken(authToken);
	}
	
	
	@Override
	public APIResponse performRequest() {
		return((GetServiceCoverageResponse)this.getRequest());
	}
}
