/*
 * Persists an inspector's profile to the inspectors table: name, email, cell phone and form and
 * search flags, tied to a billing group and a user account. Both relations cascade every JPA
 * operation, so saving or removing an inspector does the same to its group and user.
 */
package net.telrenor.data;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.users.User;

@Entity
@Table(name="inspectors")
public class Inspector implements Serializable
{
	private static final long serialVersionUID = -2347136271768331445L;
	@Id
	@GeneratedValue
	private long id;
	
	@ManyToOne(targetEntity = net.telrenor.data.company.BillableGroup.class, cascade
	= {CascadeType.ALL}, fetch = FetchType.EAGER)
	@JoinColumn(name="company")
	private BillableGroup company;
	private String inspectorName;
	private String inspectorEmail;
	private boolean autoFillName;
	private boolean showSNForm = false;
	private boolean showNotesForm = false;
	private String cellPhone;
	private boolean cmi;
	private boolean limitSearch;
	@Transient
	private String role;
	
	@OneToOne(targetEntity=User.class, fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
	private User user;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
	
	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setInspectorName(String inspectorName) {
		this.inspectorName = inspectorName;
	}

	public String getInspectorName() {
		return inspectorName;
	}

	public void setInspectorEmail(String inspectorEmail) {
		this.inspectorEmail = inspectorEmail;
	}

	public String getInspectorEmail() {
		return inspectorEmail;
	}

	public void setAutoFillName(boolean autoFillName) {
		this.autoFillName = autoFillName;
	}

	public boolean isAutoFillName() {
		return autoFillName;
	}

	public void setShowSNForm(boolean showSNForm) {
		this.showSNForm = showSNForm;
	}

	public boolean isShowSNForm() {
		return showSNForm;
	}

	public void setShowNotesForm(boolean showNotesForm) {
		this.showNotesForm = showNotesForm;
	}

	public boolean isShowNotesForm() {
		return showNotesForm;
	}

	public String getCellPhone()
	{
		return cellPhone;
	}

	public void setCellPhone(String cellPhone)
	{
		this.cellPhone = cellPhone;
	}

	public boolean isCmi()
	{
		return cmi;
	}

	public void setCmi(boolean cmi)
	{
		this.cmi = cmi;
	}

	public boolean isLimitSearch()
	{
		return limitSearch;
	}

	public void setLimitSearch(boolean limitSearch)
	{
		this.limitSearch = limitSearch;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public User getUser() 
	{
		// Never returns null: a missing user is replaced by a new empty User kept in the field,
		// which the cascade then persists when the inspector is saved.
		if(user == null)
		{
			user = new User();
		}
		
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
