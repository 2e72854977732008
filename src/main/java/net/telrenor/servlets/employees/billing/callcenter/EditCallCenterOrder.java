/*
 * Configures GenericEditForm to edit one CallCenterOrder through a "recalls" PersistenceInterface.
 * Its header links back to the order list of the stats record the order belongs to.
 */
package net.telrenor.servlets.employees.billing.callcenter;

import net.telrenor.data.billing.callcenter.CallCenterOrder;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericEditForm;

/**
 * Servlet implementation class EditCallCenterOrder
 *
 */
public class EditCallCenterOrder extends GenericEditForm {
	public static final String FORM_NAME = "EditCallCenterOrder";
	public static final String FORM_ACTION = "/isg/employees/billing/callcenter/EditCallCenterOrder";
	public static final String HEADER = "Edit Stats";

	/**
	 * inputConditions must be an Object[] with the order at index 3 and a non-null
	 * CallCenterStats; otherwise the cast or the getId call throws. For example, stats id 9 gives
	 * a link to ViewCallCenterOrders?id=9.
	 */
	protected String getHeader(Object inputConditions) {
		Object[] conditionsArray = (Object[])inputConditions;
		CallCenterOrder order = (CallCenterOrder)conditionsArray[3];
		return HEADER
				+ " - "
				+ "<a href=\""
				+ ViewCallCenterOrders.FORM_ACTION + "?id=" + order.getCallCenterStats().getId()
				+ "\">"
				+ "Return to Orders"
				+ "</a>";
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return "Update Order";
	}

	protected Class getDesignatedClass() {
		return CallCenterOrder.class;
	}
    
}
