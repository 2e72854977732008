/*
 * PrimeFaces lazy data model that pages contractor invoices out of the persistence layer and turns
 * each result row into a ContractorInvoiceDTO. The constructor supplies the filters: a company id,
 * a contractor id, a paid or unpaid status and a free search string. getSearchConstraints turns
 * these into criteria, and getResultsConstraints and getCountConstraints each start from their own
 * fresh list of them, adding either projections with grouping and ordering or a distinct id count.
 * load runs both queries, caches the count after the first call, converts rows by position and
 * attaches action labels chosen by which id is set and by the invoice state.
 */
package net.telrenor.dto.contractors;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyContractorInvoice extends LazyDataModel<ContractorInvoiceDTO> {
	private static final long serialVersionUID = -1254472661343512456L;
	private static Logger log= Logger.getLogger(LazyContractorInvoice.class);
	
	/**
	 * Only the Paid value is compared in getSearchConstraints, and any other non-empty status
	 * filters for invoices that are not in the REVIEWED state.
	 */
	private static final String INVOICE_STATUS_PAID = "Paid";
	private static final String INVOICE_STATUS_UNPAID = "Unpaid";
	
	/**
	 * Whichever of companyId and contractorId is set decides the viewer. A company id selects the
	 * inspector actions and searches contractor fields; otherwise the contractor actions and
	 * company fields are used.
	 */
	private Long companyId;
	private Long contractorId;
	private String invoiceStatus;
	private String searchField;
	/**
	 * This caches the row count. While it is null, the count query runs on the next load; once
	 * set, it is reused until setTotalResults changes it.
	 */
	private Integer totalResults=null;
	
	public LazyContractorInvoice(Long companyId, Long contractorId, String invoiceStatus, String searchField){
		setCompanyId(companyId);
		setContractorId(contractorId);
		setInvoiceStatus(invoiceStatus);
		setSearchField(searchField);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<ContractorInvoiceDTO> load(int first, int pageSize,	String sortField, SortOrder sortOrder, Map<String, FilterMeta> filters) {
		
		List<ContractorInvoiceDTO> contractorInvoiceDTOs = new ArrayList<ContractorInvoiceDTO>();
		PersistenceInterface pi = null;
		List<Object[]> contractorInvoices = null;
		// The two lists are built separately because each one gets different criteria appended to
		// the same shared filters.
		List<SearchCriteria> resultsConstraints = getResultsConstraints();
		List<SearchCriteria> countConstraints = getCountConstraints();
		
		try {
			pi = new PersistenceInterface();
			// A page size of -1 fetches every matching row; any other value passes pageSize and
			// first to the paged search. The ordering comes only from getResultsConstraints, and
			// sortField, sortOrder and filters are not consulted.
			contractorInvoices = (pageSize==-1)?pi.searchClassByCriteria(ContractorInvoice.class, resultsConstraints):pi.searchClassByCriteria(ContractorInvoice.class, resultsConstraints, pageSize, first);
			// The count query gives a single value that the code expects to be an Integer. It runs
			// only while totalResults is null, so paging through a table issues one count.
			totalResults  = (totalResults==null)?((Integer) pi.searchClassByCriteria(ContractorInvoice.class, countConstraints).get(0)):totalResults;
			setRowCount(totalResults);
		} finally {
			// Closing in finally releases the persistence interface even when a query throws. The
			// rows are already in the list, so the conversion runs after the close.
			if(pi!=null) pi.close();
		}
		
		contractorInvoiceDTOs = convertToContractorInvoiceDTOs(contractorInvoices);
		
		return contractorInvoiceDTOs;
	}
	
	private List<ContractorInvoiceDTO> convertToContractorInvoiceDTOs(List<Object[]> contractorInvoices){
		List<ContractorInvoiceDTO> contractorInvoiceDTOs = new ArrayList<ContractorInvoiceDTO>();
		
		// Each row is read by position, in the order the PROJECTION and SUM criteria are added in
		// getResultsConstraints: 0 is the id, 1 to 4 are contractor fields, 5 to 9 are company
		// fields and the company id, 10 to 12 are the dates and the state, 13 is the summed entry
		// cost and 14 is the amount billed. Reordering either side shifts every later index.
		for(Object[] contractorInvoiceResult : contractorInvoices){
			//get data from objects array
			long id = (Long)contractorInvoiceResult[0];
			String contractorCompanyName = (String)contractorInvoiceResult[1];
			String contractorContactName = (String)contractorInvoiceResult[2];
			String contractorPhoneNumber = (String)contractorInvoiceResult[3];
			String contractorEmail = (String)contractorInvoiceResult[4];
			String inspectionCompanyName = (String)contractorInvoiceResult[5];
			String inspectionContactName = (String)contractorInvoiceResult[6];
			String inspectionPhoneNumber = (String)contractorInvoiceResult[7];
			String inspectionEmail = (String)contractorInvoiceResult[8];
			long inspectionCompanyId = (Long)contractorInvoiceResult[9];
			Date startDate = (Date)contractorInvoiceResult[10];
			Date endDate = (Date)contractorInvoiceResult[11];
			// A null state becomes an empty string for display, while the raw enum, possibly null,
			// is still passed to getActions below.
			String invoiceState = (contractorInvoiceResult[12]!=null)?((Invoice.InvoiceState)contractorInvoiceResult[12]).toString():"";
			// The summed entry cost becomes the DTO total and the billed amount becomes
			// amountPaid. Both are unboxed, so the code expects non-null Float values.
			float total = (Float)contractorInvoiceResult[13];
			float amountPaid = (Float)contractorInvoiceResult[14];

			//create DTO
			ContractorInvoiceDTO contractorInvoiceDTO = new ContractorInvoiceDTO(id, contractorCompanyName, contractorContactName,
					contractorPhoneNumber, contractorEmail, inspectionCompanyName, inspectionContactName, inspectionPhoneNumber, inspectionEmail,
					inspectionCompanyId, startDate, endDate, invoiceState, total, amountPaid);
			// Calling getActions on the DTO creates its list before the state-dependent labels are
			// appended to it.
			contractorInvoiceDTO.getActions().addAll(getActions((Invoice.InvoiceState)contractorInvoiceResult[12]));
			contractorInvoiceDTOs.add(contractorInvoiceDTO);
		}
		
		return contractorInvoiceDTOs;
	}

	/**
	 * The company id is checked first, so when both ids are set the inspector actions are used.
	 * When neither is set, the result is null.
	 */
	private List<String> getActions(Invoice.InvoiceState invoiceState) {
		List<String> actions = null;
		
		if(getCompanyId()!=null){
			actions = getInspectorActions(invoiceState);
		}else if (getContractorId()!=null){
			actions = getContractorActions(invoiceState);
		}
		return actions;
	}

	/**
	 * Every row gets View. A REVIEWED invoice also gets Refund and Resend Receipt, and any other
	 * state, including null, gets Charge. For example, a REVIEWED invoice yields View, Refund,
	 * Resend Receipt.
	 */
	private List<String> getInspectorActions(Invoice.InvoiceState invoiceState) {
		List<String> actions = new ArrayList<String>();
		actions.add("View");
		
		if(Invoice.InvoiceState.REVIEWED.equals(invoiceState)){
			actions.add("Refund");
			actions.add("Resend Receipt");
		}else{
			actions.add("Charge");
		}
			
		return actions;
	}
	
	/**
	 * Contractors get View, plus Charge unless the invoice is REVIEWED. Calling equals on the
	 * constant handles a null state, which counts as not reviewed.
	 */
	private List<String> getContractorActions(Invoice.InvoiceState invoiceState) {
		List<String> actions = new ArrayList<String>();
		actions.add("View");
		
		if(!Invoice.InvoiceState.REVIEWED.equals(invoiceState)){
			actions.add("Charge");
		}
			
		return actions;
	}
	
	@SuppressWarnings("deprecation")
	private List<SearchCriteria> getCountConstraints(){
		List<SearchCriteria> constraints = getSearchConstraints();
		// The alias join over invoiceEntries yields one row per entry, so a distinct count on id
		// counts each invoice once.
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
		
		return constraints;
	}

	@SuppressWarnings("deprecation")
	private List<SearchCriteria> getResultsConstraints()  {
		// Projections, groups and orderings are appended after the shared filters from
		// getSearchConstraints.
		List<SearchCriteria> constraints = getSearchConstraints();

		// The order of the PROJECTION and SUM criteria below fixes the column indexes that
		// convertToContractorInvoiceDTOs reads.
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		//contractor
		constraints.add(new SearchCriteria("contractor.companyName", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.contactName", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.phoneNumber", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.email", "id", SearchCriteria.searchTypes.PROJECTION));
		//company
		constraints.add(new SearchCriteria("company.companyName", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.contactName", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.phoneNumber", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.email", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.PROJECTION));

		//invoice
		constraints.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("endDate", "endDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("invoiceState", "invoiceState", SearchCriteria.searchTypes.PROJECTION));
		//invoice entry
		constraints.add(new SearchCriteria("invoiceEntry.cost", "invoiceEntry.cost", SearchCriteria.searchTypes.SUM));
		//contractor invoice
		constraints.add(new SearchCriteria("amountBilled", "amountBilled", SearchCriteria.searchTypes.PROJECTION));

		// Entry costs are summed per invoice, so every other projected column is repeated here as
		// a GROUP criterion. A column added to the projections must also be grouped for the
		// aggregate query to be valid SQL.
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.GROUP));
		//contractor
		constraints.add(new SearchCriteria("contractor.companyName", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.contactName", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.phoneNumber", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.email", "id", SearchCriteria.searchTypes.GROUP));
		//company
		constraints.add(new SearchCriteria("company.companyName", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.contactName", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.phoneNumber", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.email", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.GROUP));

		//invoice
		constraints.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("endDate", "endDate", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("invoiceState", "invoiceState", SearchCriteria.searchTypes.GROUP));
		//contractor invoice
		constraints.add(new SearchCriteria("amountBilled", "amountBilled", SearchCriteria.searchTypes.GROUP));

		// The newest invoice date comes first, with the contractor company name and then the
		// contact name, alphabetically, as tie-breakers.
		constraints.add(new SearchCriteria("invoiceDate", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		//contractor
		constraints.add(new SearchCriteria("contractor.companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("contractor.contactName", "ASC", SearchCriteria.searchTypes.ORDER_BY));

		return constraints;
	}
	
	@SuppressWarnings("deprecation")
	private List<SearchCriteria> getSearchConstraints()  {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		// These aliases declare the joins that later criteria refer to by the names invoiceEntry,
		// company and contractor.
		constraints.add(new SearchCriteria("invoiceEntries", "invoiceEntry", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractorReferral", "contractorReferral", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractorReferral.company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractorReferral.contractor", "contractor", SearchCriteria.searchTypes.ALIAS));
		
		// The id filters are added independently, so both can apply at once.
		if(getCompanyId()!=null){
			constraints.add(new SearchCriteria("company.id", getCompanyId(), SearchCriteria.searchTypes.EQUALITY));
		}
		if(getContractorId()!=null){
			constraints.add(new SearchCriteria("contractor.id", getContractorId(), SearchCriteria.searchTypes.EQUALITY));
		}
		if(ValidationUtility.isValidString(getInvoiceStatus())){
			// For example, the status Paid gives invoiceState equal to REVIEWED, while Unpaid or
			// any other non-empty text gives invoiceState not equal to REVIEWED.
			SearchCriteria.searchTypes searchType = INVOICE_STATUS_PAID.equals(getInvoiceStatus())?SearchCriteria.searchTypes.EQUALITY:SearchCriteria.searchTypes.INEQUALITY;
			constraints.add(new SearchCriteria("invoiceState", Invoice.InvoiceState.REVIEWED, searchType));
		}
		if(ValidationUtility.isValidString(getSearchField())){
			constraints.add(getSearchFieldConstraint(getCompanyId(), getContractorId(), getSearchField()));
		}
		
		return constraints;
	}
	
	@SuppressWarnings("deprecation")
	private SearchCriteria getSearchFieldConstraint(Long companyId, Long contractorId, String searchField) {
		SearchCriteria searchCriteria = null;
		// The search looks at the other party: with a company id it searches contractor fields,
		// and otherwise it searches company fields.
		String alias = (companyId!=null)?"contractor":"company";
		
		// The checks run in order, so text accepted as a long is matched as an invoice id and
		// never reaches the email or phone checks.
		if(ValidationUtility.isValidLong(searchField)){
			searchCriteria = new SearchCriteria("id", Long.parseLong(searchField), SearchCriteria.searchTypes.EQUALITY);
		}else if(ValidationUtility.isValidEmail(searchField)){
			searchCriteria = new SearchCriteria(alias + ".email", searchField, SearchCriteria.searchTypes.LIKE);
		}else if(ValidationUtility.isValidPhoneNumber(searchField)){
			// The search text is passed through the same FormatUtility.formatPhoneNumber that the
			// DTO setter uses before the LIKE match.
			searchCriteria = new SearchCriteria(alias + ".phoneNumber", FormatUtility.formatPhoneNumber(searchField), SearchCriteria.searchTypes.LIKE);			
		}else{
			// Any other text matches either the company name or the contact name under the chosen
			// alias.
			searchCriteria = new SearchCriteria("or", 
					new SearchCriteria(alias + ".companyName", searchField, SearchCriteria.searchTypes.LIKE),
					new SearchCriteria(alias + ".contactName", searchField, SearchCriteria.searchTypes.LIKE),
					SearchCriteria.searchTypes.OR
				);
		}
		
		return searchCriteria;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	/**
	 * Setting null makes the count query run again on the next load.
	 */
	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}

	public String getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public Long getContractorId() {
		return contractorId;
	}

	public void setContractorId(Long contractorId) {
		this.contractorId = contractorId;
	}
}
