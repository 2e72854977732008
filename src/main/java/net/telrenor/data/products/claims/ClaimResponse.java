/*
 * Holds a reusable approval or denial text that can be tied to a service and switched on or off.
 * Its annotations drive a generic edit and search form. The serviceId select gets its labels and
 * values from getServiceNames and getServiceIds, which both prepend a blank entry so the two
 * arrays stay aligned by index. ClaimV2 refers to one of these as its generic approval or denial.
 */
package net.telrenor.data.products.claims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
public class ClaimResponse implements DBObject {
	
	@GeneratedValue
	@Id
	@GenericConfig(editableRoles = {}, showInResults = true, searchAble = false)
	private long	id;
	@GenericConfig(showInResults = true, required = false)
	private boolean	active;
	
	/**
	 * The method names in this annotation are plain strings, so renaming getServiceNames or
	 * getServiceIds means updating them here too.
	 */
	@GenericConfig(showInResults = true, required = false)
	@Style(htmlType = "select", optionsMethod = "getServiceNames", valuesMethod = "getServiceIds")
	private String	serviceId;
	@GenericConfig(showInResults = true)
	private String	label;
	@Column(length = 10000)
	@GenericConfig(showInResults = false, searchAble = false)
	private String	content;
	/**
	 * The options and values arrays pair by index, and the leading empty pair lets no solicitation
	 * be chosen.
	 */
	@GenericConfig(showInResults = true, searchAble = false, required = false)
	@Style(htmlType = "select", options = { "", "Max Aggregate", "Paid Claim", "Non-Claim" }, values = { "", "MaxAggregate", "PaidClaim", "NonClaim" })
	private String	solicitationContent;
	
	public ClaimResponse() {
		// New responses start active.
		setActive(true);
	}
	
	@Override
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getServiceId() {
		return serviceId;
	}
	
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String[] getServiceIds() {
		// The array is copied into an ArrayList because the list from Arrays.asList is fixed-size
		// and add would throw UnsupportedOperationException.
		List<String> serviceIds = new ArrayList<String>(Arrays.asList(ClaimSystem.getServiceIds()));
		// The blank goes first so that indexes match getServiceNames. For example, ids ["A","B"]
		// become ["", "A", "B"].
		serviceIds.add(0, "");
		return serviceIds.toArray(new String[serviceIds.size()]);
	}
	
	public String[] getServiceNames() {
		// Uses the same copy-and-prepend steps as getServiceIds, so label i pairs with value i.
		List<String> serviceNames = new ArrayList<String>(Arrays.asList(ClaimSystem.getServiceNames()));
		serviceNames.add(0, "");
		return serviceNames.toArray(new String[serviceNames.size()]);
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String getSolicitationContent() {
		return solicitationContent;
	}
	
	public void setSolicitationContent(String solicitationContent) {
		this.solicitationContent = solicitationContent;
	}
}
