package net.rws.common.data.google;

/**
 * Reply of the geocoding service: a status ("OK", "ZERO_RESULTS", ...) and the matches. Field
 * names follow the service's JSON.
 */
public class GeoCodeResponse {

	private String status;

	private GeoCodeResults[] results;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public GeoCodeResults[] getResults() {
		return results;
	}

	public void setResults(GeoCodeResults[] results) {
		this.results = results;
	}
}
