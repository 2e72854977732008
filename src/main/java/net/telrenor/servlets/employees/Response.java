package net.telrenor.servlets.employees;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.users.User;

/**
 * Form values of the company pages (employees' and inspectors' ManageCompany): the company and
 * the password of its user, typed twice. A new Response holds a new company.
 */
public class Response {
	private BillableGroup company = new BillableGroup();
	private String password;
	private String confirmPassword;

	public Response() {
	}

	/**
	 * A new company whose sales rep is the given user.
	 */
	public Response(long userId) {
		company.setSalesRep(new User(userId));
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
}
