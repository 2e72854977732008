package net.telrenor.data.integration.occ;

/**
 * The service request OCC creates for a submitted quote request.
 */
public class ServiceRequest {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
