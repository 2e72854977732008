package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.EmailProposal;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;

import org.apache.log4j.Logger;

/*
 * Edits an existing call event and updates the lead it belongs to
 */
public class EditCallEvent extends CreateCallEvent {

	private static final long serialVersionUID = -5385144488070064316L;
	private static Logger log = Logger.getLogger(EditCallEvent.class);
	public static final String FORM_ACTION = "/isg/employees/leads/sales/EditCallEvent";
	public static final String HEADING = "Edit Call Event";
	public static final String FORM_NAME = "formName";	

	
	// =======================================================================================
	/**
	 * Displays the form filled with the values of the call event given by the "id" parameter.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException 
	{
		long callEventId = Long.parseLong(request.getParameter("id"));
		PersistenceInterface pi = null;	
		String username = request.getRemoteUser();
		
		try 
		{
			pi = new PersistenceInterface();
			LeadCallEvent leadCallEvent = DatabaseRoutines.getObjectById(pi, callEventId, LeadCallEvent.class);
			ResidentialProperty property = leadCallEvent.getLead().getProperty();
			User user = pi.getUserByName(username).get(0);		
			Agent agent = AgentUtility.getBuyersAgentForRecallTrak(property.getId(), property.getBuyersAgentEmails(), pi, null);
	    	Map<String, Object> values = getFormValues(null, new Object[] {property, agent, leadCallEvent}, request);	
	    	List<EmailProposal> emailProposals = DatabaseRoutines.getEmailProposals(pi);
	    	Object[] inputConditions = new Object[] {pi, property, user, agent, emailProposals};
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		} 
		finally 
		{
			if (pi != null) {pi.close();}
		}
		RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
		dispatcher.forward(request, response);
	}
	//	=======================================================================================================================
	
	
	/**
	 * Validates the input; on errors the form is shown again, otherwise the call event and its lead
	 * are updated and the user is redirected to the manage lead screen.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		String username = request.getRemoteUser();
		PersistenceInterface pi = null;
		String callBackDate, inspectionComments, inspectorSurvey;

		try
		{
			pi = new PersistenceInterface();
			long callEventId = Long.parseLong(request.getParameter("id"));
			LeadCallEvent callEvent = DatabaseRoutines.getObjectById(pi, callEventId, LeadCallEvent.class);
			ResidentialProperty property = callEvent.getLead().getProperty();
			User user = pi.getUserByName(username).get(0);		
			Agent agent = AgentUtility.getBuyersAgentForRecallTrak(property.getId(), property.getBuyersAgentEmails(), pi, null);
			List<EmailProposal> emailProposals = DatabaseRoutines.getEmailProposals(pi);
			Object[] inputConditions = new Object[] {pi, property, user, agent, emailProposals};		
			errors.putAll(validateInput(values, inputConditions)); 
			
			// on successful input validation completed
			if (errors.size() == 0) 
			{												
				// Gather the submitted values from the values map
				callBackDate = (String) values.get("callBackDate");
				inspectionComments = (String) values.get("inspectionNotes");
				inspectorSurvey = (String) values.get("inspectionSurvey");
				callEvent.setDisposition(LeadCallEvent.Disposition.valueOf((String) values.get("disposition")));
				
				// If its call back time, set date
				if (LeadCallEvent.Disposition.Call_Back.equals(callEvent.getDisposition()) || 
					LeadCallEvent.Disposition.Left_Message.equals(callEvent.getDisposition()) ||
					LeadCallEvent.Disposition.No_Answer.equals(callEvent.getDisposition())) 
				{
					Date date = FormatUtility.getDateTimeFromString(callBackDate);
					callEvent.setCallBackDate(date);			
				} 
				else 
				{
					callEvent.setCallBackDate(null);
				}				
				
				// Update notes, inspection comments and inspection survey
				property.getLead().setDisposition(callEvent.getDisposition());
				property.getLead().setNotes((String) values.get("leadNotes"));
				property.getLead().setInspectionComments(inspectionComments);
				property.getLead().setInspectorSurvey(inspectorSurvey);
				
				response.sendRedirect("/isg/employees/leads/sales/ManageLead?propertyId=" + property.getId());	
			} 
			else 
			{	
				// Errors need to be displayed
				request.setAttribute("error", errors);
				setValuesAttribute(request, values);
				setInputsAttribute(request, inputConditions);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
				RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
				dispatcher.forward(request, response);
			}				
		}
		finally
		{
			if (pi != null) {pi.close();}
		}
	}	
		// this method is designed to extract values from the inputted property/agent/call event objects
		 // and populate an object (really a map) that can be re-populated to the JSP and displayed 
		
		
		@Override
		protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
						
			Map<String, Object> values = super.getFormValues(clazz, object, request);
			LeadCallEvent leadCallEvent = (LeadCallEvent) ((Object[])object)[2];
			
			values.put("callBackDate", FormatUtility.getDateTimeString(leadCallEvent.getCallBackDate()));
			values.put("disposition", leadCallEvent.getDisposition().toString());
			values.put("inspectionSurvey", leadCallEvent.getLead().getInspectorSurvey());
			values.put("id", leadCallEvent.getId());			
			
			return values;	    
	 }
	// this method is designed to define the possible input elements that can be used by the form 
							
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) 
	{
			// initially set the elements to those of the super class
			List<Element> elements = super.getPossibleElements(inputConditions);
			
			// rename the confirm button
			elements.get(elements.size() - 1).setLabel("Update Call Event");
			
			// add a hidden id element
			elements.add(0, new Hidden("id", "", true, Input.Validation.INTEGER, "", ""));
			
			// return the elements
			return elements;	
	}
}
