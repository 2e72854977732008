/*
 * Serializable holder for one service row: an id, a service name, a claim count and a report link
 * string. All four are set through the setters when the object is built and can be changed later.
 * No value is checked.
 */
package net.telrenor.dto.agents;

import java.io.Serializable;

public class GlobalServiceDTO implements Serializable {

	private static final long serialVersionUID = 2874702573793284202L;

	private Long id;
	private String serviceName;
	private int numClaims;
	private String reportLink;
	
	/**
	 * The arguments put reportLink before numClaims, which is not the order of the fields, so
	 * callers must match this signature.
	 */
	public GlobalServiceDTO(Long id, String serviceName, String reportLink, int numClaims) {
		setId(id);
		setServiceName(serviceName);
		setReportLink(reportLink);
		setNumClaims(numClaims);
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getNumClaims() {
		return numClaims;
	}

	public void setNumClaims(int numClaims) {
		this.numClaims = numClaims;
	}
	
	public String getReportLink() {
		return reportLink;
	}

	public void setReportLink(String reportLink) {
		this.reportLink = reportLink;
	}
	
}
