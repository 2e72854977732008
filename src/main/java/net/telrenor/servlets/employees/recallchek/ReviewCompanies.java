/*
 * Serves an HTML page listing every billing group whose terms status is not ACCEPTED, with a null
 * status counting as not accepted, and a checkbox beside each group. A "Send Notices" submit
 * emails the checked groups a terms-and-conditions message. The form posts back to this servlet,
 * whose doPost simply runs doGet. doGet first sends the notices and closes its
 * PersistenceInterface, then opens a new one and reloads the groups before rendering. If no group
 * is left unaccepted, a red notice replaces the table.
 */
package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;

import org.apache.log4j.Logger;

public class ReviewCompanies extends HttpServlet {
	private static Logger log = Logger.getLogger(ReviewCompanies.class);   	
	private static final long serialVersionUID = -3242304565319439793L;
		
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// Declared outside the try so the finally can close whichever instance is current at the
		// end, including the one reopened after sending.
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface();
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
		    String title = "Company Terms and Conditions Review";
		    String submit = request.getParameter("submit");
		    String startHtml = "<html><BODY>\n"
		    	+ "<script type=\"text/javascript\" src=\"/javascript.js\"></script>"
		    	+ "<H3 ALIGN=CENTER>" + title + "</H3>\n" +
		    	 "<UL>\n";
		    String endHtml = "</UL>\n</BODY></HTML>";
		    // This load only tells the send loop how many send<i> parameters to check. The index i
		    // is a position in this full list, accepted groups included, so the rendered names can
		    // have gaps such as send0, send3.
		    List<BillableGroup> companies = (List<BillableGroup>) pi.searchClassByCriteria(BillableGroup.class, 
		    		new ArrayList());		    
	    	// Only the submit button's value triggers sending; a plain GET just renders.
	    	if("Send Notices".equals(submit)){
		    	for(int i = 0; i < companies.size(); ++i){
		    		String sendBox = request.getParameter("send"+i);
		    		if(sendBox != null){
		    			// The checkbox value is the group id, not the index, so the lookup does
		    			// not depend on the list order.
		    			BillableGroup company = pi.getBillableGroupById(Long.parseLong(sendBox));
		    			if(company != null){
							// The status becomes PENDING only when the send reports success; a
							// failed send leaves the status unchanged.
							if (SendEmail.sendTermsAndConditionsMessageClient(company))
								company.setTermsState(BillableGroup.TermsStatus.PENDING);
		    	    		// Spaces the sends one second apart, so checking five groups holds the
		    	    		// request for at least five seconds. An interrupt is only logged, and
		    	    		// the loop goes on.
		    	    		try{
		    	    			Thread.sleep(1000);
		    	    		}catch(InterruptedException e){
		    	    			log.error(e);
		    	    		}
		    			}
		    		}
		    	}
		    	// A false result from close is logged, and a new instance is opened so the reload
		    	// below does not use the closed one.
		    	if(!pi.close())
		    		log.error("Error updating release status");
		    	pi = new PersistenceInterface();
	    	}
	    	companies = pi.searchClassByCriteria(BillableGroup.class, new ArrayList());
	    	// Uses the same null-or-not-ACCEPTED test as the table rows, so an empty list also
	    	// gives the all-accepted message.
	    	if(hasUnacceptedCompany(companies))
	    		out.println(startHtml + getCompaniesTable(companies) + endHtml);
	    	else
	    		out.println(startHtml + "<br><font color=red>All Companies have accepted the Terms Agreement.</font><br>" + endHtml);
		} finally{
			if(pi != null)
				pi.close();
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doGet(request, response);
	}
	
	private String getCompaniesTable(List<BillableGroup> companies) {
		StringBuilder string = new StringBuilder();
		string.append("<div name=reviewform class=reviewform><table border=1><form name=review action=\"ReviewCompanies\" method=POST>" +
				"<tr><th>Companies</th><th>Company Name</th><th>Terms Status</th>" +
				"<th><input type=checkbox name=selectAll onClick=\"checkUnCheckAll(document.review);\"/></th></tr>");
		for(int i = 0; i < companies.size(); ++i){
			BillableGroup company = companies.get(i);
			if(company.getTermsState() == null || 
					!company.getTermsState().equals(BillableGroup.TermsStatus.ACCEPTED)){
				// A null status shows as "Not Accepted"; any other non-ACCEPTED status shows its
				// toString text.
				String termsstate = company.getTermsState() != null ? 
						company.getTermsState().toString() : "Not Accepted";
				string.append("<tr><th><a href=\"/isg/employees/recallchek/CompanyLookupForm?inspectorPhone="
						+ escapeHtml(company.getPhoneNumber()) + "\">View</a></th>" 
						+ "<td>" + escapeHtml(company.getCompanyName()) + "</td>"
						+ "<td>" + termsstate + "</td>"
						+ "<td><input type=checkbox name=send" + i 
						+ " value=" + company.getId() + " /></td>"
						+ "</tr>");
			}
			
		}
		string.append("</table><input type=submit name=submit value=\"Send Notices\"></form></div>");
		return string.toString();
	}

	/**
	 * Returns true at the first group with a null or non-ACCEPTED status; it returns false only
	 * after every group passes.
	 */
	private static boolean hasUnacceptedCompany(List<BillableGroup> companies) {
		for (BillableGroup company : companies) {
			if (company.getTermsState() == null ||
					!company.getTermsState().equals(BillableGroup.TermsStatus.ACCEPTED))
				return true;
		}
		return false;
	}

	/**
	 * Null input returns null, so callers concatenating the result get the text "null". Both quote
	 * kinds are escaped, e.g. a<"b' becomes a&lt;&quot;b&#39;.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
