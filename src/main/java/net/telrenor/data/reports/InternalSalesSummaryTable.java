/*
 * Holds the report-wide figures for one date of an internal sales summary, together with one
 * InternalSalesCallerSummaryTable per staff member. It is a plain mutable bean with no logic:
 * whoever builds the report fills each field through its setter, and the view reads them back
 * through the getters. Lists are stored and returned by reference, not copied. Object fields stay
 * null until set, and the int fields start at 0.
 */
package net.telrenor.data.reports;

import java.util.Date;
import java.util.List;

import net.telrenor.users.User;

public class InternalSalesSummaryTable {

	private Date date;
	private int daysOut;
	private List<User> callLogsNotReceived;
	/**
	 * Untyped rows. This class places no rule on each array's length or column order, so a reader
	 * must use the same layout as the code that fills the list.
	 */
	private List<Object[]> callEventsNotVerified;
	private List<Integer> callEvents;
	private List<Integer> unverifiedCallEvents;
	private List<Integer> sales;
	private List<Integer> leadsExpiring;
	/**
	 * These three counts each start at 0 and are set on their own. The class keeps no relation
	 * between them, such as assigned plus unassigned equalling the total.
	 */
	private int callableLeads;
	private int assignedCallableLeads;
	private int unassignedCallableLeads;
	/**
	 * One caller table per staff member. The list is kept by reference, so later changes to it
	 * show up in this summary.
	 */
	private List<InternalSalesCallerSummaryTable> staffMemberSummaryTables;
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public List<User> getCallLogsNotReceived() {
		return callLogsNotReceived;
	}
	public void setCallLogsNotReceived(List<User> callLogsNotReceived) {
		this.callLogsNotReceived = callLogsNotReceived;
	}
	public List<Object[]> getCallEventsNotVerified() {
		return callEventsNotVerified;
	}
	public void setCallEventsNotVerified(List<Object[]> callEventsNotVerified) {
		this.callEventsNotVerified = callEventsNotVerified;
	}
	public List<Integer> getCallEvents() {
		return callEvents;
	}
	public void setCallEvents(List<Integer> callEvents) {
		this.callEvents = callEvents;
	}
	public List<Integer> getUnverifiedCallEvents() {
		return unverifiedCallEvents;
	}
	public void setUnverifiedCallEvents(List<Integer> unverifiedCallEvents) {
		this.unverifiedCallEvents = unverifiedCallEvents;
	}
	public List<Integer> getSales() {
		return sales;
	}
	public void setSales(List<Integer> sales) {
		this.sales = sales;
	}
	public List<Integer> getLeadsExpiring() {
		return leadsExpiring;
	}
	public void setLeadsExpiring(List<Integer> leadsExpiring) {
		this.leadsExpiring = leadsExpiring;
	}
	public int getCallableLeads() {
		return callableLeads;
	}
	public void setCallableLeads(int callableLeads) {
		this.callableLeads = callableLeads;
	}
	public int getAssignedCallableLeads() {
		return assignedCallableLeads;
	}
	public void setAssignedCallableLeads(int assignedCallableLeads) {
		this.assignedCallableLeads = assignedCallableLeads;
	}
	public int getUnassignedCallableLeads() {
		return unassignedCallableLeads;
	}
	public void setUnassignedCallableLeads(int unassignedCallableLeads) {
		this.unassignedCallableLeads = unassignedCallableLeads;
	}
	public List<InternalSalesCallerSummaryTable> getStaffMemberSummaryTables() {
		return staffMemberSummaryTables;
	}
	public void setStaffMemberSummaryTables(
			List<InternalSalesCallerSummaryTable> staffMemberSummaryTables) {
		this.staffMemberSummaryTables = staffMemberSummaryTables;
	}
	public int getDaysOut() {
		return daysOut;
	}
	public void setDaysOut(int daysOut) {
		this.daysOut = daysOut;
	}
	
	
	
	
}
