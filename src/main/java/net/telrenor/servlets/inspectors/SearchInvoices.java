/*
 * Each request builds a list of search criteria that begins with the company filter,
 * newest-end-date ordering and a six-field projection, then adds optional date and id filters and
 * fetches at most MAX_INVOICES rows as Object arrays. Those rows travel through
 * setRequiredAttributes and setInputsAttribute back into getPossibleElements, which appends a
 * results table after the search inputs when rows exist. The projection order in
 * getRequiredSearchCriteria and the array indexes read in getResultsTable must stay in step.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

/**
 * Searches the session company's invoices by id and date. The last valid POSTed search is kept in the
 * session so a later GET reruns it.
 */
public class SearchInvoices extends GenericForm {

	private static final long serialVersionUID = -2918242328860467674L;
	
	private static final String INVOICE_ID 				= "invoiceId";
	private static final String INVOICE_DATE_START 		= "startDate";
	private static final String INVOICE_DATE_END 		= "endDate";
	
	private static final String HEADER					= "Search for Invoices";
	private static final String FORM_NAME				= "searchInvoicesForm";
	private static final String FORM_ACTION				= "/isg/inspectors/billing/SearchInvoices";
	private static final String ID						= "id";
	/**
	 * Session key for the form values of the last POST that passed validation; doGet falls back to
	 * an empty map, which yields only the required criteria and so the newest invoices.
	 */
	private static final String CACHED_INVOICE_SEARCH	= "cachedInvoiceSearch";
	/**
	 * Row cap passed to every search; getResultsTable shows a warning when exactly this many rows
	 * come back.
	 */
	private static final int MAX_INVOICES				= 50;
	
	public SearchInvoices() {
		super();
	}
	
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		HttpSession session 				= request.getSession();
		// Cached values skip validateInput here because doPost stores them only after they pass
		// it.
		Map<String, Object> cachedSearchValues 					= (session.getAttribute(CACHED_INVOICE_SEARCH) != null) ? 
																(Map<String, Object>) session.getAttribute(CACHED_INVOICE_SEARCH) : 
																new HashMap<String, Object>();
		// The session must already hold companyId; a missing attribute fails when the cast value
		// is unboxed.
		long companyId  					= (Long) session.getAttribute("companyId");
		PersistenceInterface pi				= null;
		List<Object[]> invoiceData			= null;
		
		try {
			pi							= new PersistenceInterface();
			List<SearchCriteria> invoiceSearchCriteria 	= getSearchCriteria(cachedSearchValues, companyId);
			// The fetch finishes and the handle closes before the page is forwarded, so rendering
			// works only from the projected rows.
			invoiceData					= pi.searchClassByCriteria(Invoice.class, invoiceSearchCriteria, MAX_INVOICES, 0);
		}finally {
			if(pi != null) {pi.close();}
		}
		
		setValuesAttribute(request, cachedSearchValues);
		setRequiredAttributes(request, invoiceData, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, invoiceData);
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		
	}

	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		HttpSession session 								= request.getSession();
		long companyId  									= (Long) session.getAttribute("companyId");
		
		Map<String, String> errors 							= new HashMap<String, String>();
		Map<String, Object> formValues 						= getValuesMap(request, errors);
		
		List<Object[]> invoiceData							= null;
		
		PersistenceInterface pi								= null;
		
		try {
			// A null condition makes getPossibleElements build the inputs without a results table,
			// which is all validation needs.
			errors.putAll(validateInput(formValues, null));
			
			// The store is opened only for valid input; otherwise invoiceData stays null and no
			// results table is drawn.
			if(errors.size() == 0) {
				pi = new PersistenceInterface();
				List<SearchCriteria> invoiceSearchCriteria 	= getSearchCriteria(formValues, companyId);
				invoiceData				= pi.searchClassByCriteria(Invoice.class, invoiceSearchCriteria, MAX_INVOICES, 0);
			}
		}finally {
			if(pi != null) {pi.close();}
		}
		
		// The values are cached only when they passed validation.
		if(errors.size() == 0) {
			// Storing here means a later GET reruns exactly this search, including its date and id
			// filters.
			session.setAttribute(CACHED_INVOICE_SEARCH, formValues);
		}
		setValuesAttribute(request, formValues);
		// The error map is set even when empty.
		request.setAttribute("error", errors);
		setRequiredAttributes(request, invoiceData, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, invoiceData);

		RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
		dispatcher.forward(request, response);
	}
	
	/**
	 * Turns form strings into criteria appended after the required ones; a date that
	 * FormatUtility.getDateFromField cannot parse counts as absent. With both dates, an OR joins a
	 * DATE criterion on startDate and one on endDate, each given both bounds. With only one date,
	 * an EQUALITY criterion is made on that field, the end date first moved to the end of its day
	 * by adjustDateEndOfDay.
	 */
	private List<SearchCriteria> getSearchCriteria(Map<String, Object> formValues, long companyId) {
		String beginDate 	= (String) formValues.get(INVOICE_DATE_START);
		String endDate 		= (String) formValues.get(INVOICE_DATE_END);
		String invoiceId 	= (String) formValues.get(INVOICE_ID);

		List<SearchCriteria> searchCriteria 	= getRequiredSearchCriteria(companyId);
		
		if(FormatUtility.getDateFromField(beginDate) != null || FormatUtility.getDateFromField(endDate) != null) {
			if(FormatUtility.getDateFromField(beginDate) != null && 
					FormatUtility.getDateFromField(endDate) != null) {
				searchCriteria.add(new SearchCriteria("or", 
						new SearchCriteria(INVOICE_DATE_START, FormatUtility.getDateFromField(beginDate), FormatUtility.getDateFromField(endDate), 
								SearchCriteria.searchTypes.DATE), 
						new SearchCriteria(INVOICE_DATE_END, FormatUtility.getDateFromField(beginDate), FormatUtility.getDateFromField(endDate), 
								SearchCriteria.searchTypes.DATE),
								SearchCriteria.searchTypes.OR));
			}else if(FormatUtility.getDateFromField(beginDate) != null) {
				searchCriteria.add(new SearchCriteria(INVOICE_DATE_START, FormatUtility.getDateFromField(beginDate), 
						SearchCriteria.searchTypes.EQUALITY));
			}else if(FormatUtility.getDateFromField(endDate) != null) {
				searchCriteria.add(new SearchCriteria(INVOICE_DATE_END, FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), 
						SearchCriteria.searchTypes.EQUALITY));
			}
		}
		
		if(ServletUtility.isValidString(invoiceId)) {
			// Long.parseLong relies on the INTEGER validation of the id field having passed before
			// this runs.
			searchCriteria.add(new SearchCriteria(ID, Long.parseLong(invoiceId), SearchCriteria.searchTypes.EQUALITY));
		}
		
		return searchCriteria;
	}
	
	/**
	 * Always placed first: the company filter, descending order by endDate so the row cap keeps
	 * the newest invoices, and projections whose order fixes each row's layout as 0 id, 1
	 * startDate, 2 endDate, 3 dateClosed, 4 amountBilled, 5 reviewed.
	 */
	private List<SearchCriteria> getRequiredSearchCriteria(long companyId) {
		List<SearchCriteria> searchConstraints 	= new ArrayList<SearchCriteria>();
		
		searchConstraints.add(new SearchCriteria("companyId", companyId, SearchCriteria.searchTypes.EQUALITY));
		searchConstraints.add(new SearchCriteria(INVOICE_DATE_END, "DESC", SearchCriteria.searchTypes.ORDER_BY));
		searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria(INVOICE_DATE_START, "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria(INVOICE_DATE_END, "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("dateClosed", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("amountBilled", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("reviewed", "", SearchCriteria.searchTypes.PROJECTION));
		
		return searchConstraints;
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs 					= new ArrayList<Element>();
		// inputConditions is the row list from a search, or null when no search ran or validation
		// failed.
		List<Object[]> invoiceData				= (inputConditions != null) ? (List<Object[]>) inputConditions : null;
		
		inputs.add(new Text(INVOICE_ID, "Invoice Id:", false, Input.Validation.INTEGER, "", "*Invalid invoice id"));
		
		inputs.add(new Text(INVOICE_DATE_START, "Start Date:", false, Input.Validation.DATE, "", "*Start date must be in DD/MM/YYYY"));
		inputs.add(new Text(INVOICE_DATE_END, "End Date:", false, Input.Validation.DATE, "", "*End date must be in DD/MM/YYYY"));
		
		inputs.add(new Submit("submitId", "Search Invoices"));
		
		// No table is added when no search ran; an empty result still gets a table holding only
		// the headers.
		if(invoiceData != null) {
			((List) inputs).add(getResultsTable(invoiceData));
		}
	
		return inputs;
	}
	
	/**
	 * Six-column table: a header row, then six cells per invoice read by position from the
	 * projected row. A reviewed invoice shows as Settled with its amount; any other shows as Open
	 * with a blank amount cell.
	 */
	private Table getResultsTable(List<Object[]> invoiceData) {
		List<Element> elements 		=  new ArrayList<Element>();
		int colspan					= 6; 
		Table table					= new Table(elements, colspan);
		
		table.getAttributes().put("style", "border-style: solid; border-width: 1px;");
		table.getAttributes().put("cellpadding", "10");
		
		
		// add the headers
		elements.add(new Element("View Invoice"));
		elements.add(new Element("Statement Period"));
		elements.add(new Element("Status"));
		elements.add(new Element("Date Processed"));
		elements.add(new Element("Amount Billed"));
		elements.add(new Element("Pdf"));
		
		// add the invoices
		for(int i = 0; i < invoiceData.size(); i++) {
			Object[] invoiceDatum	= invoiceData.get(i);
			long invoiceId			= (Long) invoiceDatum[0];
			Date startDate			= (Date) invoiceDatum[1];
			Date endDate			= (Date) invoiceDatum[2];
			// Index 3 is the dateClosed projection, shown under Date Processed.
			Date transactionDate	= (Date) invoiceDatum[3];
			float amountBilled		= (Float) invoiceDatum[4];
			boolean reviewed		= (Boolean) invoiceDatum[5];
			String statusString		= reviewed ? "<font color=\"green\">Settled</font>" : "<font color=\"red\">Open</font>";
			
			// add the elements
			elements.add(new Element("<a target=\"_blank\" href=\"/isg/inspectors/billing/ViewInvoice?invoiceId=" + invoiceId + "\">View</a>"));
			elements.add(new Element(FormatUtility.getDateString(startDate) + " - " + FormatUtility.getDateString(endDate)));
			elements.add(new Element(statusString));
			elements.add(new Element(FormatUtility.getDateString(transactionDate)));
			elements.add(new Element(reviewed ? "$" + FormatUtility.formatPrice(amountBilled, 2) : "", Element.Alignment.left));
			
			elements.add(new Element("<a target=\"_blank\" href=\"/isg/inspectors/billing/GetPdf?invoiceId=" + invoiceId + "\">Pdf</a>"));
		}
		
		// add in a message if there were too many invoices
		if(invoiceData.size() == MAX_INVOICES) {
			// Exactly MAX_INVOICES rows means the cap may have cut the results; the note spans all
			// six columns so it sits on its own row.
			Element element = new Element("<font color=\"red\">The maximum of " + MAX_INVOICES + " invoices are being displayed.  " +
											"Enter a start and end date above to reduce the scope of your search.</font>");
			
			element.setColspan(colspan);
			elements.add(element);
		}
		
		return table;
	}
}
