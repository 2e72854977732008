/*
 * Posts a converted quote request, with the given token, to the leads integration endpoint and
 * maps the reply onto SubmitQuoteResponse.
 */
package net.telrenor.integrations.occ.cms;

import net.telrenor.data.integration.occ.OCCQuoteRequest;
import net.telrenor.integration.occ.APIRequest;
import net.telrenor.integration.occ.APIResponse;

public class SubmitQuoteRequest  extends APIRequest {
	
	public SubmitQuoteRequest(String token, OCCQuoteRequest occQuoteRequest){
		this.setEndPoint("/leads/v1/integrations/rws");
		this.setResponseClass(SubmitQuoteResponse.class);
		this.setRequestBody(occQuoteRequest);
		this.setToken(token);
	}
	
	@Override
	public APIResponse performRequest(){
		return (SubmitQuoteResponse)this.postRequest();
	}
}
