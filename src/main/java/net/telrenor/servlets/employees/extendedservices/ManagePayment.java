/*
 * Reuses the consumer-side ManagePayment flow for employees by overriding its hooks. The JSP and
 * form action point at employee paths, and the account id is read from the "id" request parameter.
 * Two hidden inputs carry the account id and property id through the form, and setAccountValues
 * fills the same two keys so the hidden fields have values to show.
 */
package net.telrenor.servlets.employees.extendedservices;

import java.util.List;
import java.util.Map;

import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.ServletSecurity.TransportGuarantee;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ManagePayment
 */
@WebServlet(urlPatterns = { "/isg/employees/extendedservices/ManagePayment" })
@ServletSecurity(value = @HttpConstraint(transportGuarantee = TransportGuarantee.CONFIDENTIAL, rolesAllowed = { "admin", "employeeadmin", "employee" }))
public class ManagePayment extends net.telrenor.servlets.consumers.extendedservices.ManagePayment {
	private static final long serialVersionUID = -5991879594336848116L;
	private static Logger log = Logger.getLogger(ManagePayment.class);
	public static final String JSP = "/isg/employees/extendedservices/ManagePaymentInfo.jsp";

	@Override
	protected String getJSP() {
		return JSP;
	}

	@Override
	protected long getAccountId(HttpServletRequest request) {
		// A missing or non-numeric id throws NumberFormatException here.
		return Long.parseLong(request.getParameter("id"));
	}

	@Override
	protected String getFormAction() {
		return "/isg/employees/extendedservices/ManagePayment";
	}

	@Override
	protected void setAccountValues(Map<String, Object> values, ExtendedServiceAccount account) {
		values.put("id", account.getId());
		values.put("propertyId", account.getReferringProperty().getId());
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Appends to the list the superclass returns, so that list must be mutable. The names "id"
		// and "propertyId" match the keys written in setAccountValues.
		List<Element> inputs = super.getPossibleElements(inputConditions);
		inputs.add(new Hidden("id", "", false, Input.Validation.INTEGER, "", ""));
		inputs.add(new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
		return inputs;
	}
}
