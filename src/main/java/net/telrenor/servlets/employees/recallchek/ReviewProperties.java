/*
 * Shows employees the properties whose RecallChek release status is FAILED, PENDING_IMAGE_ENTRY,
 * RT_REVIEW or UNRELEASED, by forwarding a projected row list and its size to a JSP. On POST it
 * marks the checked properties PENDING_RELEASE. doPost makes its updates through its own
 * PersistenceInterface, closes it, then calls doGet, which opens a fresh one and reloads the rows
 * for display. Both handlers set the same session attribute before any other work.
 */
package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class ReviewProperties extends HttpServlet {
	private static Logger log = Logger.getLogger(ReviewProperties.class);   	
	private static final long serialVersionUID = -3242304565319439793L;
	
	public static final String TOTAL_PROPERTIES = "totalProperties";
	public static final String PROPERTIES = "properties";
	public static final String FORM_ACTION = "/isg/employees/recallchek/ReviewProperties";
	public static final String FORM_NAME = "reviewPropertiesForm";
	/**
	 * Upper bound on the send<i> indexes doPost reads: send0 through send1999 are honored, and any
	 * higher index is ignored.
	 */
	public static final int MAX_REVIEW_PROPERTIES = 2000;
	
	private final String JSP = "/isg/employees/recallchek/ReviewProperties.fjsp";
	
	/**
	 * The array order is also the display order: orderProperties lists all FAILED rows first, then
	 * PENDING_IMAGE_ENTRY, RT_REVIEW and UNRELEASED.
	 */
	private static final RecallChek.ReleaseStatus[] REVIEWABLE_STATUS = {RecallChek.ReleaseStatus.FAILED,
		RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY, RecallChek.ReleaseStatus.RT_REVIEW,
		RecallChek.ReleaseStatus.UNRELEASED};
		
	@Override	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		session.setAttribute("reviewingProperties", "recallchekReview");
		PersistenceInterface pi = null;
		try{
			log.info("Fetching cached properties for " + request.getRemoteUser());
			pi = new PersistenceInterface();
			List<Object[]> residentialProperties = DatabaseRoutines.getPropertyProjectionByReleaseStatus(pi, 
					Arrays.asList(REVIEWABLE_STATUS));
			residentialProperties = orderProperties(residentialProperties);
			request.setAttribute(ReviewProperties.PROPERTIES, residentialProperties);
			request.setAttribute(ReviewProperties.TOTAL_PROPERTIES, residentialProperties.size());	
		    RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
		    dispatcher.forward(request,response);
		} catch(Exception e){
			log.error(e, e);
			throw new ServletException(e);
		}
		finally{
			if(pi != null)
				pi.close();
		}
	}
	
	/**
	 * Makes one pass over the list per status, keeping the query's order within each status group.
	 * Rows whose status is not in REVIEWABLE_STATUS are dropped. For example, rows with statuses
	 * UNRELEASED, FAILED, UNRELEASED come out as FAILED, UNRELEASED, UNRELEASED.
	 */
	private List<Object[]> orderProperties(List<Object[]> list) {
		List<Object[]> properties = new ArrayList<Object[]>();
		for(RecallChek.ReleaseStatus releaseStatus : REVIEWABLE_STATUS) {
			properties.addAll(getPropertiesByStatus(releaseStatus, list));
		}
		return properties;
	}

	private List<Object[]> getPropertiesByStatus(
			net.telrenor.data.products.RecallChek.ReleaseStatus releaseStatus, List<Object[]> list) {
		List<Object[]> requestedList = new ArrayList<Object[]>();
		for(Object[] property : list) {
			// Reads index 7 of each projected row as the release status, so the projection must
			// keep that column at position 7.
			RecallChek.ReleaseStatus propertyReleaseStatus = (RecallChek.ReleaseStatus) property[7];
			if(releaseStatus.equals(propertyReleaseStatus)) {
				requestedList.add(property);
			}
		}
		return requestedList;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		session.setAttribute("reviewingProperties", "recallchekReview");
		PersistenceInterface pi = null;
		try{
			log.info("--Releasing properties for " + request.getRemoteUser());
			pi = new PersistenceInterface();
			request.getParameter("totalProperties");
			// Each checked box carries a property id as its value; the loop number only names the
			// parameter.
			for(int i = 0; i < MAX_REVIEW_PROPERTIES; ++i){
				String sendBox = request.getParameter("send"+i);
				if(sendBox != null){
					ResidentialProperty property = DatabaseRoutines.getObjectById(pi, 
							Long.parseLong(sendBox), ResidentialProperty.class);
					// Skips missing properties, properties without a RecallChek, and those already
					// RELEASED or PENDING_RELEASE, so resubmitting the same boxes changes nothing
					// a second time.
					if(property == null || property.getRecallChek() == null ||
						property.getRecallChek().getReleaseStatus().equals(RecallChek.ReleaseStatus.RELEASED) ||
						property.getRecallChek().getReleaseStatus().equals(RecallChek.ReleaseStatus.PENDING_RELEASE)){
						continue;
					}
					property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_RELEASE);
					pi.save(property);
				}
			}
		}catch(Exception e){
			log.error(e, e);
		}
		finally{
			if(pi != null)
				pi.close();
		}
		doGet(request, response);
	}
	
}
