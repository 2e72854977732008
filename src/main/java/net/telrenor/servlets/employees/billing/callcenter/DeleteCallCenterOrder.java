/*
 * Configures the GenericDeleteObject servlet to delete CallCenterOrder records through a "recalls"
 * PersistenceInterface, with a "Delete Order" submit label.
 */
package net.telrenor.servlets.employees.billing.callcenter;

import net.telrenor.data.billing.callcenter.CallCenterOrder;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

public class DeleteCallCenterOrder extends GenericDeleteObject {
	private static final long serialVersionUID = -6768366019580012320L;
	/**
	 * ViewCallCenterOrders builds its delete links from this path, adding the order id and a
	 * redirect back to the order list.
	 */
	public static final String FORM_ACTION = "/isg/employees/billing/callcenter/DeleteCallCenterOrder";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return "Delete Order";
	}

	protected Class getDesignatedClass() {
		return CallCenterOrder.class;
	}

}
