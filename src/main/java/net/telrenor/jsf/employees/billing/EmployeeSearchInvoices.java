/*
 * Session-scoped JSF bean behind an invoice search screen. init fills the type and status
 * dropdowns and the assignee map. search turns the current filter fields into a new LazyInvoice.
 * Both export methods reload every matching row from that LazyInvoice and stream it to the HTTP
 * response, as an XLS workbook or as one merged PDF. search has to run before either export,
 * because both dereference the invoices field. Each export writes straight to the servlet output
 * stream and then marks the JSF response complete, so no page is rendered after the file.
 */
package net.telrenor.jsf.employees.billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.dto.employees.billing.LazyInvoice;
import net.telrenor.dto.employees.billing.SearchInvoiceDTO;
import net.telrenor.servlets.employees.billing.ReviewInvoices;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.primefaces.PrimeFaces;

/**
 * Session scope keeps the filter values and the last LazyInvoice between requests, so an export
 * after a search sees the same filters and results.
 */
@ManagedBean(name = "employeeSearchInvoices")
@SessionScoped
public class EmployeeSearchInvoices implements Serializable {

	private static final long serialVersionUID = 5171015218919837623L;
	
	private static Logger log = Logger.getLogger(EmployeeSearchInvoices.class);

	private List<String> invoiceTypes;
	private String invoiceType;
	private List<String> statuses;
	private String status;
	/**
	 * Keys are the labels shown in the dropdown and values are what gets submitted: a user id as a
	 * string, or the literal "" or "Unassigned".
	 */
	private Map<String, String> assignedToUsers;
	private String assignedTo;
	private Long invoiceId;
	private Long companyId;
	private Date startDate;
	private Date endDate;
	private String companyName;
	private String companyPhone;
	private String insLabCOCNumber;
	private String insLabOrderId;
	private String reviewed;
	private List<String> servicesInvoiced;
	private boolean admin;
	
	/**
	 * Stays null until search runs.
	 */
	private LazyInvoice invoices;

	/**
	 * Builds fresh lists on each call, so calling it again replaces the entries instead of
	 * appending duplicates; the admin flag reflects the role of the request current at that call.
	 */
	public void init() {
		invoiceTypes = new ArrayList<String>();
		statuses = new ArrayList<String>();
		assignedToUsers = getAssignedToUsersFromDB();
		admin = JSFUtil.getRequest().isUserInRole("admin");

		invoiceTypes.add("Inspector");
		invoiceTypes.add("Lead Recipient");
		invoiceTypes.add("Franchise");
		invoiceTypes.add("3rd Party");
		// The first type, "Inspector", is the default selection.
		invoiceType = invoiceTypes.get(0);

		// The leading blank entry lets the status filter stay unset; the enum values follow in
		// declaration order.
		statuses.add("");
		for (Invoice.InvoiceState invoiceState : Invoice.InvoiceState.values()) {
			statuses.add(invoiceState.toString());
		}

	}
	
	/**
	 * The inner join on bills limits the list to users who are the assignee of at least one bill,
	 * ordered by first name, and the LinkedHashMap keeps that order for the dropdown.
	 */
	private Map<String, String> getAssignedToUsersFromDB() {
		PersistenceInterface pi = null;
		Map<String, String> usersMap = new LinkedHashMap<String, String>();
		
		try {
			pi = new PersistenceInterface();
			
			@SuppressWarnings("unchecked")
			List<Object[]> users = pi.getSession()
					.createSQLQuery("select distinct(users.id), users.firstname, users.lastname from users inner join bills on users.id=bills.assignedto_id order by users.firstname")
					.list();
			
			// Put first so the blank and "Unassigned" choices lead the list; if two users share a
			// first and last name, the later row overwrites the earlier one under the same key.
			usersMap.put("", "");
			usersMap.put("Unassigned", "Unassigned");
			
			for (Object[] user : users) {
				// For example the row (7, "Ann", "Lee") becomes key "Ann Lee" with value "7".
				usersMap.put(user[1] + " " + user[2], user[0].toString());
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		return usersMap;
	}

	/**
	 * Each search replaces the previous LazyInvoice entirely; getServicesInvoiced is used here so
	 * the list argument is never null.
	 */
	public void search() {
		setInvoices(new LazyInvoice(getInvoiceType(), getStatus(), getAssignedTo(), getInvoiceId(), getCompanyId(), getStartDate(), getEndDate(), getCompanyName(), getCompanyPhone(), getInsLabCOCNumber(), getInsLabOrderId(), getReviewed(), getServicesInvoiced(), false));
	}
	
	public void exportIntoExcel() throws IOException {
		// Asks the LazyInvoice for rows from offset 0 with page size -1 and no sort arguments, and
		// treats the result as the whole match list.
		List<SearchInvoiceDTO> allInvoices = invoices.load(0, -1, null, null);
		
		HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
		ServletOutputStream out = response.getOutputStream();
		
		FacesContext faces = FacesContext.getCurrentInstance();
		String fileName = "results.xls";
		
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		
		// Row 0 is the header; columns 2 and 7 both carry the heading "Status", while the per-type
		// loops below put different data in column 7.
		HSSFRow row = sheet.createRow(0);
		row.createCell(0).setCellValue("Invoice Id");
		row.createCell(1).setCellValue("Type");
		row.createCell(2).setCellValue("Status");
		row.createCell(3).setCellValue("Company");
		row.createCell(4).setCellValue("Invoice Date");
		row.createCell(5).setCellValue("Start Date");
		row.createCell(6).setCellValue("End Date");
		row.createCell(7).setCellValue("Status");
		row.createCell(8).setCellValue("Total");
		row.createCell(9).setCellValue("Amount Paid");
		row.createCell(10).setCellValue("Outstanding");
		
		// One persistence session serves every entity lookup in the four loops and is closed in
		// the finally block.
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			
			int rowNumber = 1;
			
			// Rows are grouped by type in a fixed order (Customer, 3rd Party, Lead Recipient,
			// Franchise) whatever the search order was; a DTO whose type string matches none of
			// these four is not written.
			List<SearchInvoiceDTO> invoiceResults = getSearchInvoices("Customer", allInvoices);
			
			for (SearchInvoiceDTO searchInvoiceDTO : invoiceResults) {
				long invoiceId = searchInvoiceDTO.getInvoiceId();
				
				Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
				
				float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
				float amountBilled = invoice.getAmountBilled();
				// For example, a total of 250.0 with 100.0 billed gives an outstanding value of
				// 150.0.
				float outstanding = invoiceTotal - amountBilled;
				
				row = sheet.createRow(rowNumber);
				row.createCell(0).setCellValue(invoiceId);
				row.createCell(1).setCellValue("Inspector");
				// A null invoice state is shown as "N/A" rather than throwing.
				row.createCell(2).setCellValue(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "N/A");
				row.createCell(3).setCellValue(invoice.getCompanyName());
				row.createCell(4).setCellValue(FormatUtility.getDateString(invoice.getInvoiceDate()));
				row.createCell(5).setCellValue(FormatUtility.getDateString(invoice.getStartDate()));
				row.createCell(6).setCellValue(FormatUtility.getDateString(invoice.getEndDate()));
				row.createCell(7).setCellValue(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "N/A");
				row.createCell(8).setCellValue(InvoiceUtility.getInvoiceTotal(invoice));
				row.createCell(9).setCellValue(invoice.getAmountBilled());
				row.createCell(10).setCellValue(outstanding);
				
				rowNumber++;
			}
			
			List<SearchInvoiceDTO> integrationResults = getSearchInvoices("3rd Party", allInvoices);
			
			for (SearchInvoiceDTO searchInvoiceDTO : integrationResults) {
				long invoiceId = searchInvoiceDTO.getInvoiceId();
				
				// The account is loaded separately from the invoice's stored account id to get a
				// company name.
				IntegrationInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
				IntegrationAccount account = DatabaseRoutines.getObjectById(pi, invoice.getIntegrationAccountId(), IntegrationAccount.class);
				
				row = sheet.createRow(rowNumber);
				row.createCell(0).setCellValue(invoiceId);
				row.createCell(1).setCellValue("Integration");
				row.createCell(2).setCellValue("N/A");
				row.createCell(3).setCellValue(account.getCompanyName());
				// For integration rows, columns 4 to 6 hold the start, end and closed dates,
				// column 7 holds the review flag, and columns 9 and 10 stay empty.
				row.createCell(4).setCellValue(FormatUtility.getDateString(invoice.getStartDate()));
				row.createCell(5).setCellValue(FormatUtility.getDateString(invoice.getEndDate()));
				row.createCell(6).setCellValue(FormatUtility.getDateString(invoice.getDateClosed()));
				row.createCell(7).setCellValue(invoice.isReviewed() ? "Reviewed" : "Not Reviewed");
				row.createCell(8).setCellValue(InvoiceUtility.getInvoiceTotal(invoice));
				
				rowNumber++;
			}
			
			List<SearchInvoiceDTO> leadRecipientResults = getSearchInvoices("Lead Recipient", allInvoices);
			
			for (SearchInvoiceDTO searchInvoiceDTO : leadRecipientResults) {
				long invoiceId = searchInvoiceDTO.getInvoiceId();
				
				LeadRecipientInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
				
				// Total and billed amounts are computed once and reused for both the outstanding
				// value and the cells.
				float invoiceTotal = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice);
				float amountBilled = invoice.getAmountBilled();
				float outstanding = invoiceTotal - amountBilled;
				
				row = sheet.createRow(rowNumber);
				row.createCell(0).setCellValue(invoiceId);
				row.createCell(1).setCellValue("Lead Recipient");
				row.createCell(2).setCellValue(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "N/A");
				row.createCell(3).setCellValue(invoice.getLeadRecipient().getCompany());
				// Like integration rows, the dates here fill columns 4 to 6 as start, end and
				// closed.
				row.createCell(4).setCellValue(FormatUtility.getDateString(invoice.getStartDate()));
				row.createCell(5).setCellValue(FormatUtility.getDateString(invoice.getEndDate()));
				row.createCell(6).setCellValue(FormatUtility.getDateString(invoice.getDateClosed()));
				row.createCell(7).setCellValue(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "N/A");
				row.createCell(8).setCellValue(invoiceTotal);
				row.createCell(9).setCellValue(amountBilled);
				row.createCell(10).setCellValue(outstanding);
				
				rowNumber++;
			}
			
			List<SearchInvoiceDTO> franchiseResults = getSearchInvoices("Franchise", allInvoices);
			
			for (SearchInvoiceDTO searchInvoiceDTO : franchiseResults) {
				long invoiceId = searchInvoiceDTO.getInvoiceId();
				
				FranchiseInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
				
				// Franchise rows follow the integration layout: status "N/A", review flag in
				// column 7, and only a total in the amount columns.
				row = sheet.createRow(rowNumber);
				row.createCell(0).setCellValue(invoiceId);
				row.createCell(1).setCellValue("Franchise");
				row.createCell(2).setCellValue("N/A");
				row.createCell(3).setCellValue(invoice.getFranchise().getName());
				row.createCell(4).setCellValue(FormatUtility.getDateString(invoice.getStartDate()));
				row.createCell(5).setCellValue(FormatUtility.getDateString(invoice.getEndDate()));
				row.createCell(6).setCellValue(FormatUtility.getDateString(invoice.getDateClosed()));
				row.createCell(7).setCellValue(invoice.isReviewed() ? "Reviewed" : "Not Reviewed");
				row.createCell(8).setCellValue(FranchiseInvoiceUtility.getInvoiceTotal(invoice));
				
				rowNumber++;
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// The headers are set only after the workbook is built, but still before any bytes are
		// written to the stream.
		response.setContentType("application/vnd.ms-excel");
		response.setHeader("Content-disposition", "attachment; filename=" + fileName);
		// The cookie exported=true is added to the same response that carries the file.
		faces.getExternalContext().addResponseCookie("exported", "true", Collections.emptyMap());
		
		wb.write(out);
		
		out.flush();
		out.close();
		
		// Queues a client-side call that hides the widget named blockUI.
		PrimeFaces.current().executeScript("PF('blockUI').hide()");
		
		// Stops JSF from rendering a view after the file bytes have been written.
		faces.responseComplete();
	}
	
	/**
	 * Keeps the input order and compares the type with a case-sensitive exact match; it returns an
	 * empty list when nothing matches.
	 */
	private List<SearchInvoiceDTO> getSearchInvoices(String invoiceType, List<SearchInvoiceDTO> allInvoices) {
		List<SearchInvoiceDTO> searchInvoices = new ArrayList<SearchInvoiceDTO>();
		
		for (SearchInvoiceDTO invoiceDTO : allInvoices) {
			if (invoiceType.equals(invoiceDTO.getInvoiceType())) {
				searchInvoices.add(invoiceDTO);
			}
		}
		
		return searchInvoices;
	}
	
	/**
	 * forMail is set on the LazyInvoice before load so that loading can take it into account, and
	 * it is also passed to the PDF merge.
	 */
	public void exportIntoPdf(boolean forMail) throws IOException {
		HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		
		ServletOutputStream out = response.getOutputStream();
		
		invoices.setExportPdfForMail(forMail);
		
		List<SearchInvoiceDTO> allInvoices = invoices.load(0, -1, null, null);
		
		List<Long> selectedInvoices = new ArrayList<Long>();
		
		// Invoice ids are collected in the order load returns them.
		for (SearchInvoiceDTO invoiceDTO : allInvoices) {
			selectedInvoices.add(invoiceDTO.getInvoiceId());
		}
		
		// The whole merged PDF is held in memory, which is what lets the exact Content-Length be
		// set below.
		ByteArrayOutputStream baos = ReviewInvoices.mergeOutstandingInvoices(request, selectedInvoices, forMail);
		
		response.setContentType("application/pdf"); 
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setHeader("Pragma", "public");
		// Without an "attachment" disposition, the browser may show the PDF inline instead of
		// saving it.
		response.setHeader("Content-Disposition", "filename=\"Invoices.pdf\"");
		response.setContentLength(baos.size());
		
		baos.writeTo(out);
		
		out.flush();
		out.close();
		
		FacesContext.getCurrentInstance().responseComplete();
	}

	public List<String> getInvoiceTypes() {
		return invoiceTypes;
	}

	public void setInvoiceTypes(List<String> invoiceTypes) {
		this.invoiceTypes = invoiceTypes;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public List<String> getStatuses() {
		return statuses;
	}

	public void setStatuses(List<String> statuses) {
		this.statuses = statuses;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Map<String, String> getAssignedToUsers() {
		return assignedToUsers;
	}

	public void setAssignedToUsers(Map<String, String> assignedToUsers) {
		this.assignedToUsers = assignedToUsers;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Long getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(Long invoiceId) {
		this.invoiceId = invoiceId;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public void setCompanyPhone(String companyPhone) {
		this.companyPhone = companyPhone;
	}

	public String getInsLabCOCNumber() {
		return insLabCOCNumber;
	}

	public void setInsLabCOCNumber(String insLabCOCNumber) {
		this.insLabCOCNumber = insLabCOCNumber;
	}

	public String getInsLabOrderId() {
		return insLabOrderId;
	}

	public void setInsLabOrderId(String insLabOrderId) {
		this.insLabOrderId = insLabOrderId;
	}

	public String getReviewed() {
		return reviewed;
	}

	public void setReviewed(String reviewed) {
		this.reviewed = reviewed;
	}

	public List<String> getServicesInvoiced() {
		// Creates an empty list on first access, so callers such as search never receive null even
		// before the form sets a value.
		if (servicesInvoiced == null) {
			servicesInvoiced = new ArrayList<String>();
		}
		return servicesInvoiced;
	}

	public void setServicesInvoiced(List<String> servicesInvoiced) {
		this.servicesInvoiced = servicesInvoiced;
	}
	
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public LazyInvoice getInvoices() {
		return invoices;
	}

	public void setInvoices(LazyInvoice invoices) {
		this.invoices = invoices;
	}

}
