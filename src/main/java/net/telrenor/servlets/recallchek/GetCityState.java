/*
 * Looks up a zipcode by exact match on the zipcode parameter and prints the first match's city and
 * state as City,State, each passed through FormatUtility.getHtmlString. When nothing matches it
 * prints an empty line, and POST is handled the same way.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Zipcode;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class GetCityState extends HttpServlet {

	private static final long serialVersionUID = -8728670153616295572L;
	private static Logger log = Logger.getLogger(GetCityState.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		PersistenceInterface pi = null;
		try{
			// The persistence interface is closed in the finally block whether the lookup succeeds
			// or throws.
			pi = new PersistenceInterface();
			String zipcode = request.getParameter("zipcode");
			List<SearchCriteria> searchCriterium = new ArrayList<SearchCriteria> ();
			SearchCriteria searchCriteria = new SearchCriteria("zipcode", zipcode, SearchCriteria.searchTypes.EQUALITY);
			searchCriterium.add(searchCriteria);
			List<Zipcode> zipcodes = pi.searchClassByCriteria(Zipcode.class, 
					searchCriterium);
			// When several rows match, only the first result's city and state are written.
			if(zipcodes.size() > 0){
				out.println(FormatUtility.getHtmlString(zipcodes.get(0).getCity())+","
						+FormatUtility.getHtmlString(zipcodes.get(0).getState()));
			} else {
				out.println("");
			}
		} finally{
			if(pi != null){
				pi.close();
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		doGet(request, response);
	}
	
}
