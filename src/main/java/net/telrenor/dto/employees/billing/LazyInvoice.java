/*
 * Builds the employee invoice list by running up to four separate criteria queries, one per
 * invoice type, each starting from the shared date, id and reviewed constraints and adding its own
 * company, status and assignee rules, projections and ordering. The results are flattened into
 * uniform five-element rows, counted, and cut to the requested page in memory, and each kept row
 * then becomes a SearchInvoiceDTO whose total is computed from the fully loaded invoice. One
 * PersistenceInterface is opened per load and shared by every query and lookup until it is closed.
 */
package net.telrenor.dto.employees.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * PrimeFaces lazy model of the employee invoice search: inspector ("Customer"), 3rd party, lead
 * recipient and franchise invoices matching the filters, in that type order. A blank invoice type
 * searches all four. The filters work as in the SearchInvoices servlet: the start date matches
 * invoices starting on or after it, the end date invoices ending on or before it; status and
 * assignee only exist on inspector (and, for status, lead recipient) invoices, so the other types
 * give no rows when they are set. With exportPdfForMail the rows are ordered by company. The sort
 * and filter arguments are ignored.
 */
public class LazyInvoice extends LazyDataModel<SearchInvoiceDTO> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each is compared to invoiceType with equals, so only these exact strings select a single
	 * type.
	 */
	private static final String TYPE_INSPECTOR = "Inspector";
	private static final String TYPE_LEAD_RECIPIENT = "Lead Recipient";
	private static final String TYPE_FRANCHISE = "Franchise";
	private static final String TYPE_3RD_PARTY = "3rd Party";
	/**
	 * Inspector rows carry this label instead of TYPE_INSPECTOR, and getDTO branches on it.
	 */
	private static final String DTO_TYPE_INSPECTOR = "Customer";
	/**
	 * An assignedTo of exactly this value selects inspector invoices that have no assignee.
	 */
	private static final String UNASSIGNED = "Unassigned";

	private String invoiceType;
	private String status;
	/**
	 * Either UNASSIGNED, a numeric user id, or blank; any other value adds no assignee rule to
	 * inspector invoices but still empties the other types.
	 */
	private String assignedTo;
	private Long invoiceId;
	private Long companyId;
	private Date startDate;
	private Date endDate;
	private String companyName;
	private String companyPhone;
	private String insLabCOCNumber;
	private String insLabOrderId;
	/**
	 * "Yes" filters to reviewed invoices; any other non-blank value filters to unreviewed ones.
	 */
	private String reviewed;
	private List<String> servicesInvoiced;
	/**
	 * Switches every type's ordering to group rows by company; it does not change which rows
	 * match.
	 */
	private boolean exportPdfForMail;

	public LazyInvoice(String invoiceType, String status, String assignedTo, Long invoiceId, Long companyId, Date startDate, Date endDate,
			String companyName, String companyPhone, String insLabCOCNumber, String insLabOrderId, String reviewed, List<String> servicesInvoiced,
			boolean exportPdfForMail) {
		this.invoiceType = invoiceType;
		this.status = status;
		this.assignedTo = assignedTo;
		this.invoiceId = invoiceId;
		this.companyId = companyId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.companyName = companyName;
		this.companyPhone = companyPhone;
		this.insLabCOCNumber = insLabCOCNumber;
		this.insLabOrderId = insLabOrderId;
		this.reviewed = reviewed;
		this.servicesInvoiced = servicesInvoiced;
		this.exportPdfForMail = exportPdfForMail;
	}

	public void setExportPdfForMail(boolean exportPdfForMail) {
		this.exportPdfForMail = exportPdfForMail;
	}

	@Override
	public List<SearchInvoiceDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, FilterMeta> filters) {
		// The typed null selects the SortMeta overload, so both entry points share one
		// implementation.
		return load(first, pageSize, (Map<String, SortMeta>) null, filters);
	}

	/**
	 * A pageSize of -1 loads every matching row; otherwise first is the row offset into all types
	 * together. Only the rows returned are loaded to compute their totals.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<SearchInvoiceDTO> load(int first, int pageSize, Map<String, SortMeta> sortMeta, Map<String, FilterMeta> filters) {
		List<SearchInvoiceDTO> dtos = new ArrayList<SearchInvoiceDTO>();
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// Every matching row of every searched type is fetched here before paging, because a
			// page can straddle two types.
			List<Object[]> rows = new ArrayList<Object[]>();
			if (isTypeSearched(TYPE_INSPECTOR)) {
				addRows(rows, DTO_TYPE_INSPECTOR, pi.searchClassByCriteria(Invoice.class, getInvoiceCriteria(pi)));
			}
			if (isTypeSearched(TYPE_3RD_PARTY)) {
				addRows(rows, TYPE_3RD_PARTY, pi.searchClassByCriteria(IntegrationInvoice.class, getIntegrationInvoiceCriteria(pi)));
			}
			if (isTypeSearched(TYPE_LEAD_RECIPIENT)) {
				addRows(rows, TYPE_LEAD_RECIPIENT, pi.searchClassByCriteria(LeadRecipientInvoice.class, getLeadRecipientInvoiceCriteria()));
			}
			if (isTypeSearched(TYPE_FRANCHISE)) {
				addRows(rows, TYPE_FRANCHISE, pi.searchClassByCriteria(FranchiseInvoice.class, getFranchiseInvoiceCriteria()));
			}
			setRowCount(rows.size());

			// Example: 3 inspector and 2 3rd-party rows, first 4, pageSize 10: from is 4 and to is
			// min(14, 5) = 5, so the page is the second 3rd-party row. Math.min keeps subList in
			// range when first is past the end, giving an empty page.
			int from = pageSize == -1 ? 0 : Math.min(first, rows.size());
			int to = pageSize == -1 ? rows.size() : Math.min(first + pageSize, rows.size());
			for (Object[] row : rows.subList(from, to)) {
				dtos.add(getDTO(pi, row));
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		return dtos;
	}

	private boolean isTypeSearched(String type) {
		// Any non-blank value other than the four TYPE_ constants searches no type at all, giving
		// an empty result.
		return !ValidationUtility.isValidString(invoiceType) || type.equals(invoiceType);
	}

	/** Each row becomes {type, id, name, date, state}. */
	private void addRows(List<Object[]> rows, String type, List<Object[]> results) {
		for (Object[] result : results) {
			// Each criteria method projects id first and then a name, a date and a state column,
			// so result[0..3] line up across types.
			rows.add(new Object[] { type, result[0], result[1], result[2], result[3] });
		}
	}

	private SearchInvoiceDTO getDTO(PersistenceInterface pi, Object[] row) {
		String type = (String) row[0];
		long id = (Long) row[1];
		// For 3rd-party rows this is the account id, replaced below by the account's company name.
		String name = row[2] != null ? row[2].toString() : null;
		Date date = (Date) row[3];
		// A null state shows as N/A; for 3rd-party and franchise rows the state column is
		// dateClosed, so an invoice with no close date reads N/A.
		String state = row[4] != null ? row[4].toString() : "N/A";
		float total = 0;
		if (DTO_TYPE_INSPECTOR.equals(type)) {
			// Each row loads its whole invoice by id to total it, one lookup per row on the page.
			total = InvoiceUtility.getInvoiceTotal(DatabaseRoutines.getObjectById(pi, id, Invoice.class));
		} else if (TYPE_3RD_PARTY.equals(type)) {
			IntegrationAccount account = DatabaseRoutines.getObjectById(pi, (Long) row[2], IntegrationAccount.class);
			// An account that cannot be found leaves the name null instead of failing.
			name = account != null ? account.getCompanyName() : null;
			total = InvoiceUtility.getInvoiceTotal(DatabaseRoutines.getObjectById(pi, id, IntegrationInvoice.class));
		} else if (TYPE_LEAD_RECIPIENT.equals(type)) {
			total = LeadRecipientInvoiceUtility.getInvoiceTotal(DatabaseRoutines.getObjectById(pi, id, LeadRecipientInvoice.class));
		} else {
			total = FranchiseInvoiceUtility.getInvoiceTotal(DatabaseRoutines.getObjectById(pi, id, FranchiseInvoice.class));
		}
		return new SearchInvoiceDTO(id, type, name, date, state, total);
	}

	/** The dates, invoice id and reviewed flag shared by the four types, and the id projection first. */
	private List<SearchCriteria> getSearchCriteria() {
		List<SearchCriteria> criteria = new ArrayList<SearchCriteria>();
		if (startDate != null) {
			// The start is widened to the beginning of its day, so invoices starting at any time
			// that day match.
			criteria.add(new SearchCriteria("startDate", FormatUtility.adjustDateBeginningOfDay(startDate), null, SearchCriteria.searchTypes.DATE));
		}
		if (endDate != null) {
			// The end is widened to the end of its day, so invoices ending late that day still
			// match.
			criteria.add(new SearchCriteria("endDate", null, FormatUtility.adjustDateEndOfDay(endDate), SearchCriteria.searchTypes.DATE));
		}
		if (invoiceId != null) {
			criteria.add(new SearchCriteria("id", invoiceId, SearchCriteria.searchTypes.EQUALITY));
		}
		if (ValidationUtility.isValidString(reviewed)) {
			criteria.add(new SearchCriteria("reviewed", "Yes".equals(reviewed), SearchCriteria.searchTypes.EQUALITY));
		}
		// addRows reads result[0] as the id, which holds because every type method adds its own
		// projections after this one.
		criteria.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		return criteria;
	}

	/** An IN on the ids of the matching companies (id 0 when none match); nothing without company filters. */
	private void addCompanyIds(PersistenceInterface pi, List<SearchCriteria> criteria, Class companyClass, String phoneField, String idField) {
		// companyName is a LIKE, while phone and id are equalities, all sent in one company query.
		List<SearchCriteria> companyCriteria = new ArrayList<SearchCriteria>();
		if (ValidationUtility.isValidString(companyName)) {
			companyCriteria.add(new SearchCriteria("companyName", companyName, SearchCriteria.searchTypes.LIKE));
		}
		if (ValidationUtility.isValidString(companyPhone)) {
			companyCriteria.add(new SearchCriteria(phoneField, companyPhone, SearchCriteria.searchTypes.EQUALITY));
		}
		if (companyId != null) {
			companyCriteria.add(new SearchCriteria("id", companyId, SearchCriteria.searchTypes.EQUALITY));
		}
		// With no company filter nothing is added, so invoices of every company stay in.
		if (companyCriteria.size() > 0) {
			companyCriteria.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
			List<Object> companyIds = pi.searchClassByCriteria(companyClass, companyCriteria);
			if (companyIds.size() > 0) {
				criteria.add(new SearchCriteria(idField, companyIds, SearchCriteria.searchTypes.IN));
			} else {
				// Keeps the company filter in force when no company matched; adding nothing would
				// let every invoice through.
				criteria.add(new SearchCriteria(idField, 0l, SearchCriteria.searchTypes.EQUALITY));
			}
		}
	}

	/** Projects id, companyName, invoiceDate, invoiceState. */
	private List<SearchCriteria> getInvoiceCriteria(PersistenceInterface pi) {
		List<SearchCriteria> criteria = getSearchCriteria();
		// Unassigned is checked before the numeric test; any other non-numeric assignedTo adds no
		// rule here.
		if (UNASSIGNED.equals(assignedTo)) {
			criteria.add(new SearchCriteria("assignedTo", "assignedTo", SearchCriteria.searchTypes.NULL));
		} else if (ValidationUtility.isValidLong(assignedTo)) {
			criteria.add(new SearchCriteria("assignedTo", "assignedTo", SearchCriteria.searchTypes.ALIAS));
			criteria.add(new SearchCriteria("assignedTo.id", Long.parseLong(assignedTo), SearchCriteria.searchTypes.EQUALITY));
		}
		if (ValidationUtility.isValidString(status)) {
			// valueOf throws IllegalArgumentException for a status that is not an InvoiceState
			// name.
			criteria.add(new SearchCriteria("invoiceState", Invoice.InvoiceState.valueOf(status), SearchCriteria.searchTypes.EQUALITY));
		}
		addCompanyIds(pi, criteria, BillableGroup.class, "phoneNumber", "companyId");
		// Normally invoices are ordered by end date first; for mail export the company columns
		// lead, so each company's invoices are adjacent.
		if (!exportPdfForMail) {
			criteria.add(new SearchCriteria("endDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		}
		criteria.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		criteria.add(new SearchCriteria("companyId", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		// These three follow the id projection, giving name, invoice date and state at positions 1
		// to 3.
		criteria.add(new SearchCriteria("companyName", "companyName", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("invoiceDate", "invoiceDate", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("invoiceState", "invoiceState", SearchCriteria.searchTypes.PROJECTION));
		return criteria;
	}

	/** Projects id, integrationAccountId, startDate, dateClosed. */
	private List<SearchCriteria> getIntegrationInvoiceCriteria(PersistenceInterface pi) {
		List<SearchCriteria> criteria = getSearchCriteria();
		if (ValidationUtility.isValidString(status) || ValidationUtility.isValidString(assignedTo)) {
			criteria.add(new SearchCriteria("id", 0l, SearchCriteria.searchTypes.EQUALITY));
		}
		// Integration accounts keep their phone in contactPhoneNumber, and invoices point at them
		// through integrationAccountId.
		addCompanyIds(pi, criteria, IntegrationAccount.class, "contactPhoneNumber", "integrationAccountId");
		// For mail export rows are ordered by account id, since the company name is only looked up
		// later in getDTO.
		criteria.add(new SearchCriteria(exportPdfForMail ? "integrationAccountId" : "startDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		// The account id takes position 1, and getDTO turns it into the account's company name.
		criteria.add(new SearchCriteria("integrationAccountId", "integrationAccountId", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("dateClosed", "dateClosed", SearchCriteria.searchTypes.PROJECTION));
		return criteria;
	}

	/** Projects id, leadRecipient.company, startDate, invoiceState. Lead recipients have no phone number here. */
	private List<SearchCriteria> getLeadRecipientInvoiceCriteria() {
		List<SearchCriteria> criteria = getSearchCriteria();
		// An assignee or phone filter empties this type.
		if (ValidationUtility.isValidString(assignedTo) || ValidationUtility.isValidString(companyPhone)) {
			criteria.add(new SearchCriteria("id", 0l, SearchCriteria.searchTypes.EQUALITY));
		}
		if (ValidationUtility.isValidString(status)) {
			// Lead recipient invoices use the InvoiceState enum, so the same status names apply.
			criteria.add(new SearchCriteria("invoiceState", Invoice.InvoiceState.valueOf(status), SearchCriteria.searchTypes.EQUALITY));
		}
		// The alias lets the company filter, id filter, ordering and projection use leadRecipient
		// paths.
		criteria.add(new SearchCriteria("leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
		if (ValidationUtility.isValidString(companyName)) {
			criteria.add(new SearchCriteria("leadRecipient.company", companyName, SearchCriteria.searchTypes.LIKE));
		}
		if (companyId != null) {
			// companyId is compared with the lead recipient's own id here, not a billable group
			// id.
			criteria.add(new SearchCriteria("leadRecipient.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		}
		// Mail export orders by company, then id, so one recipient's invoices are adjacent;
		// otherwise rows are ordered by start date.
		if (exportPdfForMail) {
			criteria.add(new SearchCriteria("leadRecipient.company", "ASC", SearchCriteria.searchTypes.ORDER_BY));
			criteria.add(new SearchCriteria("leadRecipient.id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		} else {
			criteria.add(new SearchCriteria("startDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		}
		criteria.add(new SearchCriteria("leadRecipient.company", "leadRecipient.company", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("invoiceState", "invoiceState", SearchCriteria.searchTypes.PROJECTION));
		return criteria;
	}

	/** Projects id, franchise.name, startDate, dateClosed. */
	private List<SearchCriteria> getFranchiseInvoiceCriteria() {
		List<SearchCriteria> criteria = getSearchCriteria();
		// Franchises have no phone number.
		if (ValidationUtility.isValidString(status) || ValidationUtility.isValidString(assignedTo) || ValidationUtility.isValidString(companyPhone)) {
			criteria.add(new SearchCriteria("id", 0l, SearchCriteria.searchTypes.EQUALITY));
		}
		criteria.add(new SearchCriteria("franchise", "franchise", SearchCriteria.searchTypes.ALIAS));
		if (ValidationUtility.isValidString(companyName)) {
			criteria.add(new SearchCriteria("franchise.name", companyName, SearchCriteria.searchTypes.LIKE));
		}
		if (companyId != null) {
			criteria.add(new SearchCriteria("franchise.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		}
		// Same grouping rule as for lead recipients, keyed on franchise name and id.
		if (exportPdfForMail) {
			criteria.add(new SearchCriteria("franchise.name", "ASC", SearchCriteria.searchTypes.ORDER_BY));
			criteria.add(new SearchCriteria("franchise.id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		} else {
			criteria.add(new SearchCriteria("startDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		}
		criteria.add(new SearchCriteria("franchise.name", "franchise.name", SearchCriteria.searchTypes.PROJECTION));
		criteria.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.PROJECTION));
		// dateClosed fills the state position and shows as N/A in getDTO when null.
		criteria.add(new SearchCriteria("dateClosed", "dateClosed", SearchCriteria.searchTypes.PROJECTION));
		return criteria;
	}
}
