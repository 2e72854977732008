package net.rws.common.data.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.OrderBy;

/**
 * A report defined in the database: a subject, the roles that may run it (each followed by a
 * comma, e.g. "admin,employee,") and its sheets, sheet name to SQL query. A query may use the
 * parameters :startDate and :endDate. Sheets come in name order.
 */
@Entity
public class ScheduledReport implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private String subject;

	private String role;

	@CollectionOfElements(fetch = FetchType.EAGER)
	@MapKey(columns = @Column(name = "sheetName"))
	@Column(name = "query", length = 10000)
	@OrderBy(clause = "sheetName")
	private Map<String, String> excelSheets = new LinkedHashMap<String, String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Map<String, String> getExcelSheets() {
		return excelSheets;
	}

	public void setExcelSheets(Map<String, String> excelSheets) {
		this.excelSheets = excelSheets;
	}
}
