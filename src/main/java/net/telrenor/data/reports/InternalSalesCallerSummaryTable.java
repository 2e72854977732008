/*
 * Holds one caller's figures for an internal sales summary report as a plain mutable bean: the
 * caller User, lists of integer counts, start and end Dates, float averages and time-clock
 * strings, plus one float sales average. It computes nothing. Each setter stores the list
 * reference it is given and each getter hands back that same reference, so changing a returned
 * list changes this table. Every field stays null until it is set, except the float, which starts
 * at 0.0.
 */
package net.telrenor.data.reports;

import java.util.Date;
import java.util.List;

import net.telrenor.users.User;

public class InternalSalesCallerSummaryTable {

	private User caller;
	private List<Integer> callEvents;
	private List<Integer> unverifiedCallEvents;
	private List<Integer> sales;
	private List<Date> startTime;
	private List<Date> endTime;
	private List<Float> avgCallDuration;
	private List<Float> avgCallFrequency;
	private List<String> timeClocks;
	
	/**
	 * Unlike the other figures, this is one value rather than a list, so it reads as 0.0 until
	 * setSalesAverage is called.
	 */
	private float salesAverage;
	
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
	public List<Date> getStartTime() {
		return startTime;
	}
	public void setStartTime(List<Date> startTime) {
		this.startTime = startTime;
	}
	public List<Date> getEndTime() {
		return endTime;
	}
	public void setEndTime(List<Date> endTime) {
		this.endTime = endTime;
	}
	public List<Float> getAvgCallDuration() {
		return avgCallDuration;
	}
	public void setAvgCallDuration(List<Float> avgCallDuration) {
		this.avgCallDuration = avgCallDuration;
	}
	public List<Float> getAvgCallFrequency() {
		return avgCallFrequency;
	}
	public void setAvgCallFrequency(List<Float> avgCallFrequency) {
		this.avgCallFrequency = avgCallFrequency;
	}
	public float getSalesAverage() {
		return salesAverage;
	}
	public void setSalesAverage(float salesAverage) {
		this.salesAverage = salesAverage;
	}
	public User getCaller() {
		return caller;
	}
	public void setCaller(User caller) {
		this.caller = caller;
	}
	public List<String> getTimeClocks() {
		return timeClocks;
	}
	public void setTimeClocks(List<String> timeClocks) {
		this.timeClocks = timeClocks;
	}
}
