/*
 * Backs a session-long search screen over reviewed appliances. init seeds the date range with the
 * start and end of today, runs search, then fills the reviewer drop-down from a native SQL query.
 * search builds a lazy data model from the user, date range, recall flag and sort fields, which
 * the page sets between calls. showImage and showInfo copy an appliance from the model's current
 * rows into currentAppliance and open a client dialog, and clearCurrentAppliance empties it again.
 */
package net.telrenor.jsf.employees.recallchek;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import net.telrenor.dto.recallchek.ApplianceDTO;
import net.telrenor.dto.recallchek.LazyRecallReviewAppliance;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.model.LazyDataModel;

@ManagedBean
@SessionScoped
public class RapidReleaseHistory extends JSFUtil implements Serializable {

	private static final long serialVersionUID = -1703018155694699719L;
	private static Logger log = Logger.getLogger(RapidReleaseHistory.class);
	private Long userId;
	private List<Date> dateRange;
	private String hasRecall;
	private String sort = "DESC";
	private List<SelectItem> userOptions;
	private LazyDataModel<ApplianceDTO> appliances;
	private ApplianceDTO currentAppliance;
		
	@PostConstruct
	public void init() {
		// Both dates must be in the list before search runs, because getStartDate reads index 0
		// and would fail on an empty list.
		getDateRange().add(FormatUtility.adjustDateBeginningOfDay(new Date()));
		getDateRange().add(FormatUtility.adjustDateEndOfDay(new Date()));
		search();
		initializeUserOptions();
	}
	
	/**
	 * It appends to userOptions rather than replacing them, and init is its only caller.
	 */
	@SuppressWarnings("unchecked")
	private void initializeUserOptions() {
		PersistenceInterface pi = null;
		List<Object[]> results = null;	
		// Lists each user who reviewed at least one appliance, ordered by first name. The id
		// arrives as BigInteger and becomes the option value, and the label is first name then
		// last name.
		String query = "select distinct(u.id), u.firstname, u.lastname from appliances a "
			     + "inner join users u on u.id=a.recallreviewby_id order by 2";
		try {
			pi = new PersistenceInterface("recalls");
			results = pi.getSession().createSQLQuery(query).list();
			for (Object[] result : results) {
				long userId = ((BigInteger)result[0]).longValue();
				String firstName = (String)result[1];
				String lastName = (String)result[2];
				SelectItem selectItem = new SelectItem(userId, firstName + " " + lastName);
				getUserOptions().add(selectItem);
			}
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Scans only the rows the lazy model currently wraps. Without a break, the last match wins on
	 * duplicate ids. With no match, currentAppliance keeps its earlier value while the dialog
	 * still opens.
	 */
	public void showImage(long applianceId) {
		for (ApplianceDTO appliance : getAppliances().getWrappedData()) {
			if (appliance.getId() == applianceId) {
				this.setCurrentAppliance(appliance);
			}
		}
		PrimeFaces.current().executeScript("PF('applianceImageDialog').show()");
	}

	public void showInfo(long applianceId) {
		for (ApplianceDTO appliance : getAppliances().getWrappedData()) {
			if (appliance.getId() == applianceId) {
				this.setCurrentAppliance(appliance);
			}
		}
		PrimeFaces.current().executeScript("PF('reviewInfoDialog').show()");
	}

	public void clearCurrentAppliance() {
		setCurrentAppliance(null);
		PrimeFaces.current().ajax().update(new String[] {"applianceImageDialog"});
	}
	
	public void search() {
		// Resetting the table drops its paging and sort state, so the new model starts at its
		// first page. The view must contain a component with id form:appliances.
		DataTable dataTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot().findComponent("form:appliances");
		dataTable.reset();
		// The filter fields are read now, so later changes to them apply only on the next search.
		appliances = new LazyRecallReviewAppliance(getUserId(), getStartDate(), getEndDate(), getHasRecall(), getSort());
	}

	public boolean isRecallAnalyst() {
		return getRequest().isUserInRole("recallAnalyst");
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getStartDate() {
		return FormatUtility.adjustDateBeginningOfDay(getDateRange().get(0));
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public LazyDataModel<ApplianceDTO> getAppliances() {
		return appliances;
	}

	public void setAppliances(LazyDataModel<ApplianceDTO> appliances) {
		this.appliances = appliances;
	}

	public Date getEndDate() {
		// With only one date selected, the end is that date's beginning of day, the same instant
		// as the start.
		return (getDateRange().size() > 1 ? FormatUtility.adjustDateEndOfDay(getDateRange().get(1)) : FormatUtility.adjustDateBeginningOfDay(getDateRange().get(0)));
	}
	
	public List<Date> getDateRange() {
		if (dateRange == null) {
			dateRange = new ArrayList<Date>();
		}
		return dateRange;
	}

	public void setDateRange(List<Date> dateRange) {
		this.dateRange = dateRange;
	}

	public List<SelectItem> getUserOptions() {
		if (userOptions == null) {
			userOptions = new ArrayList<>();
		}
		return userOptions;
	}

	public void setUserOptions(List<SelectItem> userOptions) {
		this.userOptions = userOptions;
	}

	public ApplianceDTO getCurrentAppliance() {
		return currentAppliance;
	}

	public void setCurrentAppliance(ApplianceDTO currentAppliance) {
		this.currentAppliance = currentAppliance;
	}

	public String getHasRecall() {
		return hasRecall;
	}

	public void setHasRecall(String hasRecall) {
		this.hasRecall = hasRecall;
	}
	
}
