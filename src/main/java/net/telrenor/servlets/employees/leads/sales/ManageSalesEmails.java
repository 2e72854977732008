/*
 * Servlet page that lists email proposals above a generic add form for new EmailProposal records.
 * GET loads the proposals and renders the form. POST validates the submitted values, saves a new
 * record and re-renders the same page with either a success message and a fresh proposal list, or
 * the collected errors. Both handlers pass the request, the designated class and the proposal list
 * in a three-element array, and getPossibleElements reads the list at index 2.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.alarmleads.EmailProposal;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericAddForm;

import org.apache.log4j.Logger;

public class ManageSalesEmails extends GenericAddForm
{
	private static final long	serialVersionUID	= -566818998599530114L;
	private static Logger	log	= Logger.getLogger(ManageSalesEmails.class);

	private static final String	FORM_ACTION	= "/isg/employees/leads/sales/ManageSalesEmails";
	private static final String	FORM_NAME	= "ManageSalesEmails";
	private static final String	HEADER	= "Manage Sales Emails";


	protected String getFormAction()
	{
		return FORM_ACTION;
	}

	protected String getFormName()
	{
		return FORM_NAME;
	}

	protected String getHeader()
	{
		return HEADER;
	}

	protected String getSubmitLabel()
	{
		return "Add Email";
	}

	@SuppressWarnings("unchecked")
	protected Class getDesignatedClass()
	{
		return EmailProposal.class;
	}
	
  /**
   * The casts to net.telrenor.data.export.PersistenceInterface in this class depend on this returning
   * that subtype.
   */
  protected PersistenceInterface getPersistenceInterface(){
    return new net.telrenor.data.export.PersistenceInterface();
  }

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		log.info(getDesignatedClass()+ " Get by " + request.getRemoteUser());

		PersistenceInterface pi = null;

		try {

		  pi = getPersistenceInterface();
		  // Proposals are loaded while persistence is open; it is closed in the finally block
		  // before the forward.
		  List<EmailProposal> emailProposals = DatabaseRoutines.getEmailProposals((net.telrenor.data.export.PersistenceInterface) pi);

		  Object inputConditions[] = new Object[3];
			inputConditions[0] = request;
			inputConditions[1] = getDesignatedClass();
			inputConditions[2] = emailProposals;

			setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getHeader());
			setInputsAttribute( request, inputConditions );
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		log.info(getDesignatedClass()+ " Post by " + request.getRemoteUser());

		Map<String, String>			errors = new HashMap<String, String>();
		Map<String, Object>			values = getValuesMap( request, errors );
		Object inputConditions[] = new Object[3];
		inputConditions[0] = request;
		inputConditions[1] = getDesignatedClass();
		inputConditions[2] = new ArrayList<EmailProposal>();

		// Validation runs before any database access. If it fails, index 2 stays an empty list and
		// the page shows the table with no proposals.
		errors.putAll(validateInput(values, inputConditions));

		if(errors.size() == 0){
			PersistenceInterface pi = null;

			try {
			  pi = getPersistenceInterface();
			  // Loaded before saving, so the page still lists the existing proposals if the save
			  // fails.
			  List<EmailProposal> proposals = DatabaseRoutines.getEmailProposals((net.telrenor.data.export.PersistenceInterface) pi);

				DBObject formObject = this.getFormObject(getDesignatedClass(), values, request);
				inputConditions[2] = proposals;

				// A record counts as created only when a form object was built and both save and
				// flush report success; otherwise a generic error is shown.
				if(formObject != null && pi.save(formObject) && pi.flush()){
					log.info("New record created");
					request.setAttribute("message", "*Record created " + formObject.getId());
					// Clearing the values empties the form after a success, and the list is
					// reloaded below so the new proposal appears.
					values = new HashMap<String, Object>();

					List<EmailProposal> proposals2 = DatabaseRoutines.getEmailProposals((net.telrenor.data.export.PersistenceInterface) pi);
					inputConditions[2] = proposals2;
				}
				else{
					log.error("Error saving/creating form object");
					errors.put("error", "*Error creating record");
				}
			} catch (IllegalArgumentException e) {
				// Only IllegalArgumentException and SecurityException are turned into an error
				// message; other exceptions propagate after the finally block closes persistence.
				log.error(e,e);
				errors.put("error", "*Error creating record");
			} catch (SecurityException e) {
				log.error(e,e);
				errors.put("error", "*Error creating record");
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}

		// Errors, values and inputs are set on every path, success or failure, before the forward.
		request.setAttribute("error", errors);
		setValuesAttribute(request, values);
		setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getHeader());
		setInputsAttribute(request, inputConditions);

		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

  @Override
	@SuppressWarnings("unchecked")
	protected List<Element> getPossibleElements( Object inputConditions )
	{
		List<Element>	elements = super.getPossibleElements( inputConditions);

		List<EmailProposal>			proposals = (List<EmailProposal>)((Object[])inputConditions)[2];

		Table			proposalsTable = getEmailProposalsTable(proposals);
		// Inserted at index 0 so the proposals table renders above the add form's fields.
		elements.add( 0, proposalsTable );

		return elements;
	}

	/**
	 * Builds a three-column table with a title row spanning all columns. Each proposal then adds
	 * an Edit link, its HTML-escaped label (left null when absent) and a Delete link that opens in
	 * a new window. Both links are keyed by the proposal id.
	 */
	protected Table getEmailProposalsTable(List<EmailProposal> emailProposals){

		List<Element>		elements = new ArrayList<Element>();

		Table							table = new Table( elements, 3);

		Element e = new Element("Email Proposals");
		e.setColspan(3);
		elements.add( e );

		for(EmailProposal emailProposal : emailProposals){
			elements.add( new Element( "<a href=\"/isg/employees/leads/sales/EditSalesEmails?id=" + emailProposal.getId() + "\">Edit</a>") );
			elements.add( new Element( emailProposal.getLabel() != null ? FormatUtility.getHtmlString(emailProposal.getLabel()) : emailProposal.getLabel()) );
			elements.add( new Element( "<a href=\"/isg/employees/leads/sales/DeleteSalesEmails?id=" + emailProposal.getId() + "\" target=\"_blank\">Delete</a>") );
		}

		return table;
	}

}
