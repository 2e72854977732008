/*
 * Renders one recall, chosen by the numeric id request parameter, as a two-column HTML table of
 * its fields. Without an id, the request is redirected to the add-property form. An id with no
 * matching recall gets a 404. The PersistenceInterface is opened only on the id path and closed in
 * a finally block, so it is released on the 404 return too.
 */
package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Recall;
import net.rws.common.FormatUtility;

public class ViewRecall extends HttpServlet {
	private static final String ID = "id";	
	private static final long serialVersionUID = -3242304565319439793L;	
	
	@Override	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
	    String title = "Recall Data";
	    String id = request.getParameter(ID);	    
	    String startHtml = "<html><BODY>\n"
	    	+ "<H3 ALIGN=CENTER>" + title + "</H3>\n";
	    // Closes the table that is opened after startHtml on the found-recall path.
	    String endHtml = "</table>\n</BODY></HTML>";
	    if(id == null){
	    	response.sendRedirect("/recallchek/employees/AddPropertyForm.html");
	    	out.println(startHtml + endHtml);
	    }
	    else{
	    	PersistenceInterface pi = new PersistenceInterface();
	    	try {
	    	// A non-numeric id makes parseLong throw NumberFormatException, which leaves this
	    	// method; the finally still closes pi.
	    	Recall recall = pi.getRecallById(Long.parseLong(id));	    	
	    	if (recall == null) {
	    		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    		return;
	    	}
	    	out.println(startHtml);
	    	out.println("<table border=1>");
	    	// The two release number parts are joined with a hyphen before escaping; a null part
	    	// appears as the text "null".
	    	out.println(getTableRow("Release Number", escapeHtml(recall.getReleaseNumber1() + "-" + recall.getReleaseNumber2())));
	    	out.println(getTableRow("Manufacturer", escapeHtml(recall.getManufacturer())));
	    	out.println(getTableRow("Brand", escapeHtml(recall.getBrand())));
	    	out.println(getTableRow("Model Number", escapeHtml(recall.getModelNumber())));
	    	out.println(getTableRow("Appliance", escapeHtml(recall.getNameOfProduct())));
	    	// The description goes through FormatUtility.getHtmlString instead of escapeHtml.
	    	out.println(getTableRow("Description", FormatUtility.getHtmlString(recall.getDescription())));
	    	out.println(getTableRow("Documentation", escapeHtml(recall.getCorrespondingDocumentation())));
	    	out.println(endHtml);
	    	} finally {
	    	pi.close();
	    	}
	    }
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * A null cell value, such as escapeHtml returns for a null field, renders as an empty cell.
	 * The header is inserted unescaped.
	 */
	public String getTableRow(String header, String data){
		return "<tr><th>" + header + "</th><td>" + (data == null ? "" : data) + "</td></tr>";
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. Tom's <b> becomes Tom&#39;s
	 * &lt;b&gt;; null passes through as null.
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
