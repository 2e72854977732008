/*
 * Builds a read-only dashboard for the franchisor whose id is stored in the session. doGet runs
 * three counting queries through one persistence interface and packs the results into a three-slot
 * array. It passes that array to setRequiredAttributes and setInputsAttribute before forwarding to
 * the generic form page, and getPossibleElements turns the same array into tables. All three
 * queries share one scope: each record's property is joined to its company, and only valid records
 * of companies belonging to this franchisor are kept. Slot 0 holds the RecallChek total, slot 1
 * the sold-lead total and slot 2 the per-company rows, and both sides read these same indices.
 */
package net.telrenor.servlets.franchisors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.company.Franchisor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.RecallChek;
import net.rws.common.html.Element;
import net.rws.common.html.Element.Alignment;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

public class FranchisorDashboard extends GenericForm {

	
	private static final long serialVersionUID = -6342666374949309191L;
	
	private static final String HEADER = "Franchise Dashboard";

	@Override
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession();
		
		PersistenceInterface pi = null;
		
		// The session must hold a Long under "id"; the cast unboxes it, so a missing attribute
		// fails here before any query runs.
		long franchisorId = (Long) session.getAttribute("id");
		
		Object[] inputConditions = new Object[3];
			
		// The persistence interface is closed in finally whatever happens; if a query throws, the
		// exception leaves doGet and nothing is forwarded.
		try {
			pi = new PersistenceInterface();
			Franchisor franchisor = DatabaseRoutines.getObjectById(pi, franchisorId, Franchisor.class);
			
			List<Object[]> recallChekCounts = getCompanyProductResults(pi, franchisor, RecallChek.class);
			
			// The COUNT criterion makes this search yield a single value, and the cast to int
			// needs that first element to be an Integer.
			int totalRecallCheks = (int) pi.searchClassByCriteria(RecallChek.class, getProductResultsConstraints(franchisor)).get(0);
			
			// This has the same scope as the RecallChek count plus a Sold disposition filter, so
			// only leads recorded as sales are counted.
			int totalAlarmSales = (int)pi.searchClassByCriteria(Lead.class, getAlarmSalesConstraints(franchisor)).get(0);
			
			inputConditions[0] = totalRecallCheks;
			inputConditions[1] = totalAlarmSales;
			inputConditions[2] = recallChekCounts;
		}
		finally {
			if( pi != null) pi.close();
		}
		
		setRequiredAttributes(request, inputConditions, "", "", HEADER);
		setInputsAttribute(request, inputConditions);
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	/**
	 * Runs the grouped per-company query for the given product class and returns its rows as they
	 * come; the unchecked cast assumes the search yields Object[] rows.
	 */
	private List<Object[]> getCompanyProductResults(PersistenceInterface pi, Franchisor franchisor, Class clazz) {
		List<SearchCriteria> constraints = getCompanyProductResultsConstraints(franchisor);
		
		return (List<Object[]>)pi.searchClassByCriteria(clazz, constraints);
	}
	
	/**
	 * Aliases property and then property.company so the franchisor filter on company.franchisor
	 * can reach through both joins, then counts matching records by property id.
	 */
	private List<SearchCriteria> getAlarmSalesConstraints(Franchisor franchisor) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.franchisor", franchisor, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("disposition", Disposition.Sold, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("property.id", "id", searchTypes.COUNT));
		
		return constraints;
	}
	
	/**
	 * Differs from getAlarmSalesConstraints only by lacking the Sold disposition filter, so it
	 * counts every valid record of the searched class.
	 */
	private List<SearchCriteria> getProductResultsConstraints(Franchisor franchisor) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.franchisor", franchisor, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("property.id", "id", searchTypes.COUNT));
		
		return constraints;
	}
	
	/**
	 * Produces one row per company from two GROUP criteria for name and contact, ascending order
	 * by contact name and a COUNT of ids. getPossibleElements shows columns 0, 1 and 2 as name,
	 * contact and count, so these criteria and that column order must stay in step.
	 */
	private List<SearchCriteria> getCompanyProductResultsConstraints(Franchisor franchisor) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.franchisor", franchisor, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("company.companyName", "company.id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.contactName", "company.id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.contactName", "ASC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));
		
		return constraints;
	}

	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		
		Object[] conditionsArray = (Object[])inputConditions;
		int totalRecallCheks = (int)conditionsArray[0];
		int totalAlarmSales = (int)conditionsArray[1];
		List<Object[]> companyResults = (List<Object[]>)conditionsArray[2];
		
		List<Element> elements = new ArrayList<Element>();
		// The totals table has two columns, label then value, and its four cells are added to the
		// list after the list is given to the Table.
		Table resultsTable = new Table(elements, 2);
		
		elements.add(new Element("Total RecallCheks Utilized:"));
		elements.add(new Element(""+totalRecallCheks));
		
		elements.add(new Element("Total Alarm Sales:"));
		elements.add(new Element(""+totalAlarmSales));
		
		// The variable is reused for the list actually returned, which starts with the totals
		// table; the table is added through a raw List, bypassing the Element type parameter.
		elements = new ArrayList<Element>();
		((List) elements).add(resultsTable);
		
		// The company table appears only when the grouped query returned rows. For two companies
		// it gets three header cells plus six data cells, laid out as three rows of three.
		if( companyResults.size() > 0 ) {
			List<Element> resultsTableElements = new ArrayList<Element>();
			resultsTable = new Table(resultsTableElements, 3);
			resultsTableElements.add(new Element("Company Name", Alignment.left));
			resultsTableElements.add(new Element("Company Contact", Alignment.left));
			resultsTableElements.add(new Element("RecallCheks Utilized", Alignment.left));
			
			for( Object resultRow[] : companyResults) {
				resultsTableElements.add(new Element(""+resultRow[0], Alignment.left));
				resultsTableElements.add(new Element(""+resultRow[1], Alignment.left));
				resultsTableElements.add(new Element(""+resultRow[2], Alignment.left));
			}
			
			((List) elements).add(resultsTable);
		}
		
		return elements;
	}

}
