/*
 * Serves a leave-behind card PDF for the session company, named by the name request parameter. A
 * name containing "LeaveBehindV2" is rendered by LeaveBehindCardsV2 after that marker is stripped,
 * and any other name by LeaveBehindCards. The persistence session is closed before the generated
 * bytes are written.
 */
package net.telrenor.servlets.inspectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.pdf.marketing.inspectors.LeaveBehindCards;
import net.telrenor.pdf.marketing.inspectors.LeaveBehindCardsV2;
import net.rws.common.util.DatabaseRoutines;

public class GetLeaveBehind extends HttpServlet {

	private static final long serialVersionUID = -6497480360243003261L;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		HttpSession session 	= request.getSession();
		String flierName  		= request.getParameter("name");
		// Without a name, the request is refused with 400 before any database work.
		if(flierName == null){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// The company comes only from the session, defaulting to id 0.
		long companyId 	    	= ((session.getAttribute("companyId") != null)) ? (Long) session.getAttribute("companyId") : 0;
		PersistenceInterface pi = null;
		
		ByteArrayOutputStream baos = null;
		try{
			pi = new PersistenceInterface();
			BillableGroup company   = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			// For example, "BlueLeaveBehindV2" passes "Blue" to the V2 generator.
			if(flierName.contains("LeaveBehindV2")){
				LeaveBehindCardsV2 lbc = new LeaveBehindCardsV2(flierName.replace("LeaveBehindV2", ""), company);
				baos = lbc.generateLeaveBehindCard(pi);
			}else{
				LeaveBehindCards lbc = new LeaveBehindCards(flierName, company);
				baos = lbc.generateLeaveBehindCard(pi);
			}
			
		}finally{
			if(pi != null){
				pi.close();
			}
		}
		
		//pdf response
		response.setContentType("application/pdf");
		// The download name keeps the full request name, marker included, e.g.
		// "LeaveBehindBlueLeaveBehindV2.pdf".
		response.setHeader("Content-Disposition", "filename=LeaveBehind"+flierName+".pdf");
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setHeader("Pragma", "public");
		response.setContentLength(baos.size());
		baos.writeTo(response.getOutputStream());
		
		response.getOutputStream().flush();
	}

}
