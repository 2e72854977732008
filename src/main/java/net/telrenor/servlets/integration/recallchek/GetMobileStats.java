/*
 * Returns MobileStats records whose creation date falls between dateStart and dateEnd.
 * getPossibleElements declares both as required date fields, and errors collected while reading
 * and validating the values are turned into code 101 errors and sent before any database access.
 * Valid dates go into a single DATE search criterion on creationDate, capped at MAX_RESULTS rows,
 * and the list is written as XML through MobileStatsList. Failures during the search produce a
 * code 499 error, and the PersistenceInterface is closed in finally.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.MobileStats;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

/**
 * Returns the mobile stats created within a date range as XML.
 *
 */
public class GetMobileStats extends GenericForm
{
	private static final long serialVersionUID = 5485308955185438984L;

	private static final String DATE_START = "dateStart";
	private static final String DATE_END = "dateEnd";

	private static final String INVALID_VALUE = "Invalid value submitted for ";
	private static final String INVALID_VALUE_CODE = "101";
	/**
	 * Only the first 5000 matching rows, from offset 0, are returned; further matches are dropped
	 * without notice.
	 */
	private static final int MAX_RESULTS = 5000;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		IntegrationResponse integrationResponse = new IntegrationResponse();
		PersistenceInterface pi = null;
		
		// Each error becomes one code 101 entry whose message is the prefix plus the map key, so a
		// key dateEnd gives "Invalid value submitted for dateEnd"; this error reply follows the
		// json parameter.
		errors.putAll(this.validateInput(values, null));
		if(errors.size() > 0) {
			for (Map.Entry<String, String> entry : errors.entrySet())
			{
				IntegrationError integrationError = new IntegrationError(INVALID_VALUE + entry.getKey(),INVALID_VALUE_CODE);
				integrationResponse.getErrors().add(integrationError);
			}
			response.getWriter().write(integrationResponse.getResponse(request.getParameter("json") != null));
			response.flushBuffer();
			return;
		}
		
		// convert and correct
		Date dateStart = FormatUtility.getDateFromField((String)values.get(DATE_START));
		Date dateEnd = FormatUtility.getDateFromField((String)values.get(DATE_END));
		// The adjusted end date, not the raw parsed one, becomes the upper bound of the
		// creationDate range.
		dateEnd = FormatUtility.adjustDateEndOfDay(dateEnd);
		
		try
		{
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			pi = new PersistenceInterface();
			constraints.add(new SearchCriteria("creationDate", dateStart, dateEnd, SearchCriteria.searchTypes.DATE));
			List<MobileStats> mobileStats = pi.searchClassByCriteria(MobileStats.class, constraints, MAX_RESULTS, 0);
			
			MobileStatsList mobileStatsList = new MobileStatsList(mobileStats);
			// Success is always written as XML, while the error replies follow the json parameter.
			response.getWriter().write(mobileStatsList.toXml());
			response.flushBuffer();
		}
		catch (Exception e)
		{
			// Any exception from opening persistence, the search or serialization yields a code
			// 499 error, and the exception itself is not logged here.
			IntegrationError integrationError = new IntegrationError("An unexpected error has occurred", "499");
			integrationResponse.getErrors().add(integrationError);
			response.getWriter().write(integrationResponse.getResponse(request.getParameter("json") != null));
			response.flushBuffer();
			return;
		}
		finally
		{
			if (pi != null) pi.close();
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,	HttpServletRequest request)
	{
		return null;
	}
	
	/**
	 * Declares dateStart and dateEnd as required text inputs validated as dates.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Text(DATE_START, true, Input.Validation.DATE));
		elements.add(new Text(DATE_END, true, Input.Validation.DATE));
		return elements;
	}	
}
