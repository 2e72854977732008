/*
 * Serves the property search page for non-employee accounts by extending the employees-package
 * search servlet and narrowing its form. doPost validates the submitted criteria, applies the
 * inspector name limit and an optional company or sub-account choice, runs the search, and then
 * either streams an Excel file or forwards to the search view. It also stores the criteria in the
 * session under searchCriteria, and doGet replays them when they are present or else builds a
 * blank form with default sorts. doGet and doPost each open their own PersistenceInterface and
 * close it in a finally block.
 */
package net.telrenor.servlets.inspectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.SMART;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Select;

import org.apache.log4j.Logger;

public class SearchProperties extends net.telrenor.servlets.employees.SearchProperties{
	private static final long serialVersionUID = 626491046968628440L;
	private static Logger log = Logger.getLogger(SearchProperties.class);
	/**
	 * Form field name shared by the company select built in getPossibleElements and the lookup in
	 * doPost; both must use the same key.
	 */
	private static final String COMPANY_SELECT="companySelect";
	public static final String FORM_ACTION = "/isg/inspectors/SearchProperties";
	/**
	 * HTML for an embedded Flash video player, with a nested object element for non-IE browsers
	 * and a download link shown when Flash is missing.
	 */
	protected static final String VIDEO="<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\"384\" height=\"221\" id=\"FLVPlayer\"><param name=\"movie\" value=\"/FLVPlayer_RecallChek.swf\" /><param name=\"quality\" value=\"high\" /><param name=\"wmode\" value=\"opaque\" /><param name=\"scale\" value=\"noscale\" /><param name=\"salign\" value=\"lt\" /><param name=\"FlashVars\" value=\"&amp;MM_ComponentVersion=1&amp;skinName=/Clear_Skin_2&amp;streamName=/video/PropertySearch&amp;autoPlay=false&amp;autoRewind=true\" /><param name=\"swfversion\" value=\"8,0,0,0\" /><param name=\"expressinstall\" value=\"/Scripts/expressInstall.swf\" /><!--[if !IE]>--><object type=\"application/x-shockwave-flash\" data=\"/FLVPlayer_RecallChek.swf\" width=\"384\" height=\"221\"><!--<![endif]--><param name=\"quality\" value=\"high\" /><param name=\"wmode\" value=\"opaque\" /><param name=\"scale\" value=\"noscale\" /><param name=\"salign\" value=\"lt\" /><param name=\"FlashVars\" value=\"&amp;MM_ComponentVersion=1&amp;skinName=/Clear_Skin_2&amp;streamName=/video/PropertySearch&amp;autoPlay=false&amp;autoRewind=false\" /><param name=\"swfversion\" value=\"8,0,0,0\" /><param name=\"expressinstall\" value=\"/Scripts/expressInstall.swf\" /><div><h4>Content on this page requires a newer version of Adobe Flash Player.</h4><p><a href=\"https://www.adobe.com/go/getflashplayer\"><img src=\"https://www.adobe.com/images/shared/download_buttons/get_flash_player.gif\" alt=\"Get Adobe Flash player\" /></a></p></div><!--[if !IE]>--></object><!--<![endif]--></object>";
	protected static final String DEFAULT_JSP="/isg/inspectors/Search.fjsp";
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		// The session must already hold companyId as a Long; getSession(true) may create an empty
		// session, and the unboxing cast then throws.
		long companyId = (Long) session.getAttribute("companyId");
		// Criteria saved by an earlier error-free doPost; null on a first visit.
		Map<String,Object> formValues = (Map<String,Object>) session.getAttribute("searchCriteria");
		PersistenceInterface pi = null;
		String userRole = (String) session.getAttribute("userRole");
		session.setAttribute("reviewingProperties","recallchekSearch");
		try{
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			List<Element> inputs=null;
			Select propertyType = null;
			String propertyTypeDefault = null;
			if(formValues!=null){
				log.info("Got Cached Search Criteria");
				// Replays the saved search with export off, so a GET never returns a spreadsheet.
				handleSearch(request, pi, formValues, false, userRole, false, false);
				setRequiredAttributes(request, new Object[]{company,pi},getFormAction(),"propertySearchForm","Property Search");
				request.setAttribute("inputs", getPossibleElements(new Object[]{company,pi}));
				setValuesAttribute(request,formValues);
				request.setAttribute("propertyType",(String)formValues.get("propertyType"));
			}else{
				inputs = this.getPossibleElements(new Object[]{company,pi});
				formValues=new HashMap<String,Object>();
				propertyType = (Select)getElement("propertyType",inputs);
				// The default property type is the value of the second entry in the select's
				// options, in the map's iteration order; with options {a->1, b->2, c->3} it is
				// "2", and with one or no option it is null.
				propertyTypeDefault = propertyType.getPossibleValues().size()>1 ?(String) ((Map.Entry)propertyType.getPossibleValues().entrySet().toArray()[1]).getValue() : null;
				formValues.put("sort0","Date Submitted");
				formValues.put("sort1","Date Submitted");
				formValues.put("sort2","Date Submitted");
				setValuesAttribute(request,formValues);
				setRequiredAttributes(request, new Object[]{company,pi},getFormAction(),"propertySearchForm","Property Search");
				formValues.put("propertyType",propertyTypeDefault);
				request.setAttribute("inputs",inputs);
			}
			request.setAttribute("hideJQuery", "true");
			// The forward runs inside the try, so pi stays open while the view renders and is
			// closed only after the forward returns.
			request.getRequestDispatcher(getJsp()).forward(request, response);	
		}finally{
			if(pi!=null){
				pi.close();
			}
		}
	}
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		Map<String,String> errors = new HashMap<String,String>();
		// Parses the request into form values and records parse errors in errors; validateInput
		// adds more below.
		Map<String,Object> formValues = getValuesMap(request, errors);
		long companyId = (Long) session.getAttribute("companyId");
		// The mere presence of the exportResults key selects export, whatever its value.
		boolean isExport = formValues.containsKey("exportResults");
		String userRole = (String) session.getAttribute("userRole");
		
		try{
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			errors.putAll(validateInput(formValues, new Object[]{company,pi}));
			// The search and the session updates run only when there are no errors; otherwise the
			// form below is re-rendered with the submitted values and the error map.
			if(errors.size()==0){
				String inspectorNameRestriction = getInspectorNameRestriction(session,request,pi);
				// A submitted company id replaces the session company only if it is the account
				// itself or one of its sub-accounts; any other id is ignored and the search stays
				// on the session company.
				if(formValues.get(COMPANY_SELECT)!=null && isCompanyOrSubAccount(company, (String)formValues.get(COMPANY_SELECT))){
					companyId = Long.parseLong((String)formValues.get(COMPANY_SELECT));
				}
				if(inspectorNameRestriction!=null){
					// A limited inspector's name overwrites any inspectorName the user typed.
					formValues.put("inspectorName", inspectorNameRestriction);
				}
				formValues.put("companyId", Long.toString(companyId));
				session.setAttribute("reviewingProperties","recallchekSearch");
				// Stored so that a later doGet can replay this search.
				session.setAttribute("searchCriteria",formValues);
				handleSearch(request, pi, formValues, isExport, userRole, false, false);
			}
			request.setAttribute("hideJQuery", "true");
			request.setAttribute("error", errors);
			
			// Form attributes are set whether or not the search ran, so the view can redisplay the
			// form alongside the errors.
			setRequiredAttributes(request, new Object[]{company,pi},getFormAction(),"propertySearchForm","Property Search");
			request.setAttribute("inputs", getPossibleElements(new Object[]{company,pi}));
			setValuesAttribute(request,formValues);
			request.setAttribute("propertyType",(String)formValues.get("propertyType"));
		}finally{
			if(pi!=null){
				pi.close();
			}
		}
		// The export branch runs after pi is closed; getExcel works only from the request and
		// formValues.
		if(isExport && errors.size()==0){
			ByteArrayOutputStream baos = getExcel(request, formValues);
	        response.setContentType("application/excel");
	        response.setHeader("Content-Disposition", "filename=\"results.xls\"");
	        response.setHeader("Expires", "0");
			response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "public");
			// The length comes from the fully buffered workbook, so the whole file is built in
			// memory before any byte is sent.
			response.setContentLength(baos.size());
	        baos.writeTo(response.getOutputStream());
	        response.getOutputStream().flush();
		}else{
			request.getRequestDispatcher(getJsp()).forward(request, response);
		}
	}
	protected String getInspectorNameRestriction(HttpSession session, HttpServletRequest request, PersistenceInterface pi) {
		String inspectorNameRestriction=null;
		// Only users in the container role inspector can be restricted; everyone else gets null
		// and no name filter.
		if(request.isUserInRole("inspector")){
			// The session must hold the inspector id as a Long under the key inspector.
			long inspectorId = (Long) session.getAttribute("inspector");
			Inspector inspector = DatabaseRoutines.getObjectById(pi, inspectorId,Inspector.class);
			// The name is returned only when the inspector record has search limiting on.
			inspectorNameRestriction = inspector.isLimitSearch() ? inspector.getInspectorName() : null;
		}
		return inspectorNameRestriction;
	}
	/**
	 * Ids are compared as decimal strings; for company 42 with sub-account 57, "42" and "57" match
	 * and "99" does not.
	 */
	private boolean isCompanyOrSubAccount(BillableGroup company, String selectedId) {
		if(selectedId.equals(""+company.getId())){
			return true;
		}
		for(SubAccount subAccount:company.getSubAccounts()){
			if(selectedId.equals(""+subAccount.getId())){
				return true;
			}
		}
		return false;
	}
	/**
	 * doGet and doPost take both the form target and the view from these two methods, so
	 * overriding them changes both.
	 */
	protected String getFormAction() {
		return FORM_ACTION;
	}
	protected String getJsp() {
		return DEFAULT_JSP;
	}
	protected List<Product> getEnabledProducts(BillableGroup company) {
		// SMART is appended to the list that the company's getEnabledProducts returns.
		List<Product> enabledProducts = company.getEnabledProducts();
        // SMART is added for every account type except service technicians
		if(!BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(company.getAccountType())){
			enabledProducts.add(new SMART());
		}
        return enabledProducts;
	}
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// inputConditions must be an Object[] of {company, PersistenceInterface}, as doGet and
		// doPost pass it.
		BillableGroup company = (BillableGroup) ((Object[])inputConditions)[0];
		// The parent builds its field set from this account's products, pi, false and an empty
		// product list.
		List<Element> inputs = super.getPossibleElements(new Object[]{this.getEnabledProducts(company),((Object[])inputConditions)[1],false,new ArrayList<Product>()});
		//Remove a bunch of stuff that employees can see, but other accounts can not.
		removeElement("franchisor", inputs);
		removeElement("mic", inputs);
		removeElement("rtTerritoryHolder", inputs);		
		removeElement("groupedByCompany", inputs);		
		removeElement("leadsSummary", inputs);	
		removeElement("phoneNumber", inputs);	
		removeElement("companyName", inputs);	
		removeElement("companyId", inputs);	
		removeElement("submittedBy", inputs);
		removeElement("franchise", inputs);
		// The company select appears only for accounts with sub-accounts: the account itself comes
		// first, then each sub-account, each label mapped to its id as text, and the select is
		// inserted at the head of inputs so it renders first.
		if(company.getSubAccounts().size()>0){
			Select companySelect = new Select(COMPANY_SELECT,"Company",false,"","");
			// Options are keyed by company name, so two accounts sharing a name leave a single
			// entry that holds the later id.
			companySelect.getPossibleValues().put(company.getCompanyName(), ""+company.getId());
			for(SubAccount subAccount:company.getSubAccounts()){
				companySelect.getPossibleValues().put(subAccount.getCompanyName(), ""+subAccount.getId());
			}
			((List) inputs).add(0, companySelect);
		}
		return inputs;
	}
	
}
