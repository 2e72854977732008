/*
 * Describes one call event: its type, the number dialled, a product code and when the call was
 * made.
 */
package net.telrenor.data.export.leads;

import java.util.Date;

public class PorchCallEvent {
	private String type;
	private String toNumber;
	private String productCode;
	/**
	 * Epoch milliseconds; as a primitive it reads 0, the epoch itself, when it was never set.
	 */
	private long calledAt;
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getToNumber() {
		return toNumber;
	}
	public void setToNumber(String toNumber) {
		this.toNumber = toNumber;
	}
	public long getCalledAt() {
		return calledAt;
	}
	public void setCalledAt(long calledAt) {
		this.calledAt = calledAt;
	}
	
	/**
	 * Builds a new Date from calledAt on every call.
	 */
	public Date getCalledAtDate() {
		return new Date(this.getCalledAt());
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
}
