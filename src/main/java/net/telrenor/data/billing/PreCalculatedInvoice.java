/*
 * Adds no state to BaseInvoice; only maps it to the precalculated_bills table.
 */
package net.telrenor.data.billing;

import javax.persistence.Table;

@Table(name = "precalculated_bills")
public class PreCalculatedInvoice extends BaseInvoice {

	private static final long serialVersionUID = 1L;

}
