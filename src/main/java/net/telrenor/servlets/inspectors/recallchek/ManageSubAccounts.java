/*
 * Lists, edits, adds and deletes the sub-accounts of the company whose id is in the session. GET
 * fills the form from the sub-account named by companyNameSelected. POST branches on submitValue
 * and the delete parameter to refresh, delete, or add/update; both methods then forward to the JSP
 * with the sub-account names and an errors map. Add/update builds a detached SubAccount from the
 * form fields and validates it. It then either copies it onto the stored sub-account matched by
 * the selected name or appends it to the company's list. The static name helpers are also used by
 * the logo servlet.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class ManageSubAccounts extends HttpServlet {
	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(ManageSubAccounts.class);
	
	/**
	 * Request attribute names. Most of them double as the form parameter names read in
	 * getSubAccountFromForm, so the JSP must use the same keys for both.
	 */
	public static final String ERRORS="errors";
	
	public static final String SUB_ACCOUNT="subAccount";
	public static final String COMPANY_NAME_LOOKUP="companyNameLookup";
	public static final String COMPANY_NAME_SELECTED="companyNameSelected";
	public static final String COMPANY_NAME="companyName";
	public static final String CONTACT_NAME="contactName";
	public static final String PHONE_NUMBER="phoneNumber";
	public static final String EMAIL="email";
	public static final String ADDRESS="address";
	public static final String CITY="city";
	public static final String STATE="state";
	public static final String ZIPCODE="zipcode";
	public static final String SUBMIT_VALUE="submitValue";
	public static final String PROCEED_PERCENT="proceedPercent";
	public static final String FIXED_FEE="fixedFee";
	public static final String UNAVAILABLE_EMAILS="unavailableEmails";
	public static final String DELETE="delete";
	public static final String ADD_UPDATE="addUpdate";
	private static final String JSP="/isg/inspectors/recallchek/ManageSubAccounts.fjsp";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException,IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi=null;
		try {
			pi= new PersistenceInterface();
			
			// Unboxing throws when the session lacks companyId. pi is already open at this point,
			// and the finally block closes it.
			long companyId = (Long)session.getAttribute("companyId"); 			
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			refreshSubAccountData(request,currentInspectorGroup);

			request.setAttribute(COMPANY_NAME_LOOKUP, ManageSubAccounts.getCompanyNames(currentInspectorGroup.getSubAccounts()));	
			request.setAttribute(ERRORS, new HashMap<String,String>());
		} finally {
			if (pi!=null) pi.close();
		}
		RequestDispatcher dispatcher= request.getRequestDispatcher(JSP);
		dispatcher.forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException,IOException {
		String delete = request.getParameter(DELETE);		
		String submitValue = request.getParameter(SUBMIT_VALUE);			
		HttpSession session = request.getSession(true);
		PersistenceInterface pi=null;
		try {
			pi= new PersistenceInterface();			
			long companyId = (Long)session.getAttribute("companyId"); 
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			
			// A default empty map, so the refresh and delete branches still hand the JSP an errors
			// map. The add/update branch replaces it.
			request.setAttribute(ERRORS, new HashMap<String,String>());
			// lookupCompany is checked before delete, and any POST that is neither is treated as
			// add/update.
			if ("lookupCompany".equals(submitValue)) {
				log.info("Refreshing account data "+submitValue);
				refreshSubAccountData(request,currentInspectorGroup);
			} else if (delete!=null) {
				log.info("Deleting account data");
				deleteSubAccount(request, currentInspectorGroup,pi);				
			} else {
				request.setAttribute(ERRORS, addUpdateSubAccount(request, currentInspectorGroup));
			}
			// Names are read after the branch, so an added or removed sub-account shows up in the
			// list.
			request.setAttribute(COMPANY_NAME_LOOKUP, ManageSubAccounts.getCompanyNames(currentInspectorGroup.getSubAccounts()));	
		} finally {
			if (pi!=null) pi.close();
		}
		RequestDispatcher dispatcher= request.getRequestDispatcher(JSP);
		dispatcher.forward(request, response);
	}
	
	/**
	 * Returns the errors map; an empty map means nothing blocked the change. A missing or empty
	 * selected name creates a new sub-account, and a selected name edits the stored one with that
	 * name. On validation errors the submitted values are echoed back to the form.
	 */
	private static Map<String,String> addUpdateSubAccount(HttpServletRequest request, BillableGroup company){
		Map<String,String> errors = new HashMap<String,String>();
		
		Response response = getSubAccountFromForm(request,errors);
		SubAccount newSubAccount = response.getSubAccount();
		String companyNameSelected = response.getCompanyNameSelected();
		
		if (errors.size()==0) {
			// Besides checking the fields, validation parses the percent and the fee into
			// newSubAccount, so it has to run before the copy or the append below.
			errors = validateSubAccount(response,errors); 

		} else {
			SubAccount subAccount = getSubAccountByName(companyNameSelected,company.getSubAccounts());
			newSubAccount = subAccount;
		}
		
		if (errors.size()==0) {
			// In edit mode the stored object is changed in place through copySubAccount, so its id
			// and its company link stay the same.
			if (companyNameSelected!=null && companyNameSelected.length()>0) {
				SubAccount subAccount = getSubAccountByName(companyNameSelected, company.getSubAccounts());
				// A selected name that matches nothing returns the empty map, so the page shows no
				// error and nothing changes.
				if (subAccount==null) return errors;
				log.info("Updating subaccount "+subAccount.getId());
				copySubAccount(subAccount,newSubAccount);
				setSubAccountAttributes(request, subAccount);
				request.setAttribute(COMPANY_NAME_SELECTED, companyNameSelected);
			} else {
				log.info("Saving new subaccount");
				// Links both sides: the new sub-account points to the company and joins the
				// company's list.
				newSubAccount.setCompany(company);
				company.getSubAccounts().add(newSubAccount);

			}
		} else {
			// Echoes the submitted values so the user can correct them without retyping.
			setSubAccountAttributes(request, newSubAccount);
			request.setAttribute(COMPANY_NAME_SELECTED, companyNameSelected);
		}
		
		return errors;
	}	
	/**
	 * Copies the ten editable fields from the form-built account onto the stored one. The id and
	 * the company link are left untouched.
	 */
	private static void copySubAccount(SubAccount existingAccount,SubAccount newAccount) {
		existingAccount.setAddress(newAccount.getAddress());
		existingAccount.setCity(newAccount.getCity());
		existingAccount.setCompanyName(newAccount.getCompanyName());
		existingAccount.setContactName(newAccount.getContactName());
		existingAccount.setEmail(newAccount.getEmail());
		existingAccount.setPhoneNumber(newAccount.getPhoneNumber());
		existingAccount.setState(newAccount.getState());
		existingAccount.setZipcode(newAccount.getZipcode());
		existingAccount.setPercentOfProceeds(newAccount.getPercentOfProceeds());
		existingAccount.setFixedFee(newAccount.getFixedFee());		
	}
	/**
	 * Unlinks the sub-account from both sides before pi.delete. An empty or unmatched name deletes
	 * nothing.
	 */
	private static void deleteSubAccount(HttpServletRequest request,BillableGroup company,PersistenceInterface pi) {
		String companyNameSelected = request.getParameter(COMPANY_NAME_SELECTED);
		if (companyNameSelected!=null && companyNameSelected.length()>0) {
			SubAccount subAccount = getSubAccountByName(companyNameSelected, company.getSubAccounts());
			if (subAccount==null) return;
			log.info("Deleting subaccount "+subAccount.getId());
			subAccount.setCompany(null);
			company.getSubAccounts().remove(subAccount);
			pi.delete(subAccount);			
		}
	}
	/**
	 * Fills the form from the stored sub-account with the selected name. An empty or unmatched
	 * name leaves the form blank.
	 */
	private static void refreshSubAccountData(HttpServletRequest request,BillableGroup company) {
		String companyNameSelected = request.getParameter(COMPANY_NAME_SELECTED);	
		if (companyNameSelected!=null && companyNameSelected.length()>0) {
			SubAccount subAccount = getSubAccountByName(companyNameSelected, company.getSubAccounts());
			if (subAccount!=null) setSubAccountAttributes(request, subAccount);
		}	
	}
	private static void setSubAccountAttributes(HttpServletRequest request,SubAccount subAccount) {

		request.setAttribute(COMPANY_NAME,subAccount.getCompanyName());
		request.setAttribute(CONTACT_NAME,subAccount.getContactName());
		request.setAttribute(EMAIL,subAccount.getEmail());
		request.setAttribute(PHONE_NUMBER,subAccount.getPhoneNumber());
		request.setAttribute(ADDRESS,subAccount.getAddress());
		request.setAttribute(CITY,subAccount.getCity());
		request.setAttribute(STATE,subAccount.getState());		
		request.setAttribute(ZIPCODE,subAccount.getZipcode());	
		request.setAttribute(COMPANY_NAME_SELECTED,subAccount.getCompanyName());
		// Percent and fee are shown with exactly two decimals in the default locale. For example,
		// 12.5 becomes 12.50, and 1234 becomes 1,234.00 in a locale that uses grouping.
		request.setAttribute(PROCEED_PERCENT,formatPrice(subAccount.getPercentOfProceeds(),2));
		request.setAttribute(FIXED_FEE,formatPrice(subAccount.getFixedFee(),2));
	
	}
	/**
	 * Sets both the minimum and the maximum fraction digits to decimals. NumberFormat rounds
	 * HALF_EVEN by default, so 0.125 with 2 decimals gives 0.12.
	 */
	private static String formatPrice(double price, int decimals) {
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(decimals);
		format.setMinimumFractionDigits(decimals);
		return format.format(price);
	}
	/**
	 * Linear, case-sensitive, exact-name search. With duplicate names the first in list order
	 * wins, and no match returns null.
	 */
	public static SubAccount getSubAccountByName(String companyName,List<SubAccount> subAccounts) {
		for (SubAccount subAccount : subAccounts) {
			if (subAccount.getCompanyName().equals(companyName))  {
				return subAccount;
			}
		}
		return null;
	}
	/**
	 * Adds one entry per failed field, keyed by the attribute name the JSP shows beside that
	 * field, and returns the same map it was given. It also writes the parsed percent and fee into
	 * the sub-account.
	 */
	private static Map<String,String> validateSubAccount(Response response,Map<String,String> errors) {
		SubAccount subAccount = response.getSubAccount();
		if (!ValidationUtility.isValidString(subAccount.getAddress())) {
			errors.put(ADDRESS, "*Address required");
		}	
		if (!ValidationUtility.isValidPhoneNumberKey(subAccount.getPhoneNumber())) { 
			errors.put(PHONE_NUMBER, "*Phone number required in XXXXXXXXXX format.");
		}
		if (!ValidationUtility.isValidString(subAccount.getCompanyName())) {
			errors.put(COMPANY_NAME,"*Company name required.");
		}	
		if (!ValidationUtility.isValidString(subAccount.getCity())) {
			errors.put(CITY, "*City required.");
		}	
		if (!ValidationUtility.isValidString(subAccount.getState())) {
			errors.put(STATE,"*State required.");
		}	

		if (!ValidationUtility.isValidZipcode(subAccount.getZipcode())) {
			errors.put(ZIPCODE, "*Zipcode required.");
		}
		if (!ValidationUtility.isValidEmail(subAccount.getEmail())) {
			errors.put(EMAIL, "*Email address required in xxx@xxx.com.");
		}
		
		if (!ValidationUtility.isValidString(subAccount.getContactName())) {
			errors.put(CONTACT_NAME, "*Contact name required.");
		}		
		if (!ValidationUtility.isValidString(response.getProceedPercent()) && !ValidationUtility.isValidString(response.getProceedPercent())) {
			errors.put(PROCEED_PERCENT, "*Please provide the percentage of proceeds that goes to the sub-account holder");
		} else {
			try {
				// Double.parseDouble accepts text such as "12.5" or " 7 " (surrounding whitespace
				// is trimmed). It rejects "12%" or "1,000", which end up in the catch.
				subAccount.setPercentOfProceeds(Double.parseDouble(response.getProceedPercent()));
			} catch (NumberFormatException e) {
				log.warn(e,e);
				errors.put(PROCEED_PERCENT, "*Invalid Proceed percent.");
			}
		}	
		if (!ValidationUtility.isValidString(response.getFixedFee())) {
			errors.put(FIXED_FEE, "*Please provide the fixed fee that goes to the sub-account holder for each transaction");
		} else {
			try {
				subAccount.setFixedFee(Double.parseDouble(response.getFixedFee()));
			} catch (NumberFormatException e) {
				log.warn(e,e);
				errors.put(FIXED_FEE,"*Invalid Fixed Fee.");
			}
		}	
		
		
		return errors;
	}
	/**
	 * Builds a new, unsaved SubAccount from the form fields. Percent, fee and the selected name
	 * stay as raw strings in Response so validation can parse them and report errors.
	 */
	private static Response getSubAccountFromForm(HttpServletRequest request,Map<String,String> errors) {
		SubAccount newGroup = new SubAccount();
		
		Response response = new Response();
		response.setSubAccount(newGroup);
		newGroup.setPhoneNumber(request.getParameter(PHONE_NUMBER));
		newGroup.setCompanyName(request.getParameter(COMPANY_NAME));
		newGroup.setAddress(request.getParameter(ADDRESS));
		newGroup.setCity(request.getParameter(CITY));
		newGroup.setState(request.getParameter(STATE));		
		newGroup.setZipcode(request.getParameter(ZIPCODE));	
		newGroup.setEmail(request.getParameter(EMAIL));
		newGroup.setContactName(request.getParameter(CONTACT_NAME));	
		
		response.setCompanyNameSelected(request.getParameter(COMPANY_NAME_SELECTED));
		response.setProceedPercent(request.getParameter(PROCEED_PERCENT));
		response.setFixedFee(request.getParameter(FIXED_FEE));
		return response;
	}
	
	/**
	 * Returns a new ArrayList in the sub-accounts' order, so callers such as getAllAccountNames
	 * may insert into it.
	 */
	public static List<String> getCompanyNames(List<SubAccount> subAccounts) {
		List<String> subAccountNames = new ArrayList<String>();
		for (SubAccount subAccount : subAccounts) {
			subAccountNames.add(subAccount.getCompanyName());
		}
		return subAccountNames;
	}
}
