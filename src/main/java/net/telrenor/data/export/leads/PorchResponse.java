/*
 * Wraps a reply as a PorchBody and a PorchError, each of which stays null until it is set.
 */
package net.telrenor.data.export.leads;

public class PorchResponse {
	private PorchBody body;
	private PorchError error;
	
	
	public PorchBody getBody() {
		return body;
	}
	public void setBody(PorchBody body) {
		this.body = body;
	}
	public PorchError getError() {
		return error;
	}
	public void setError(PorchError error) {
		this.error = error;
	}
}
