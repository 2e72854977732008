/*
 * JPA entity for one call-center order: an identifier string, an address, an inspection date and a
 * cost, linked to the CallCenterStats record it is billed under. CallCenterStats adds up the cost
 * of its orders and counts them against its inspection minimum when it builds its total.
 */
package net.telrenor.data.billing.callcenter;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.data.DBObject;

@Entity
public class CallCenterOrder implements DBObject {
	
	@Id
    @GeneratedValue
	private long id;
	
	private String oid;
	private String address;

	private Date inspectionDate;
	
	/**
	 * Added unchanged into CallCenterStats.getOrdersTotal, so it is the order's full charge in the
	 * stats total.
	 */
	private float cost;
	
	/**
	 * Owning side of the link, stored in the callcenterstats_id column. Because CallCenterStats
	 * maps its list with mappedBy, this field alone decides which stats record the order belongs
	 * to once persisted.
	 */
	@ManyToOne(targetEntity=CallCenterStats.class)
    @JoinColumn(name="callcenterstats_id")
    @GenericConfig(editableRoles={})
	private CallCenterStats callCenterStats;

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public CallCenterStats getCallCenterStats() {
		return callCenterStats;
	}

	public void setCallCenterStats(CallCenterStats callCenterStats) {
		this.callCenterStats = callCenterStats;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
