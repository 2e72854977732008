/*
 * Imports MetAnAgent records for the bean's company from an uploaded spreadsheet in two steps.
 * uploadAgents reads the file into header-keyed row maps, turns each row into an AgentUploadDTO
 * carrying its own validation message, and stores the list for review; openDialog clears any
 * earlier list. importAgents validates again only the rows marked for import, and saves them as
 * new agents only if none of them fails. The agents list and the error text are the state shared
 * between these steps and the page.
 */
package net.telrenor.jsf.inspectors;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import jxl.read.biff.BiffException;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.dto.metanagent.AgentUploadDTO;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.validators.MetAnAgentExists;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

public class MetAnAgentUpload implements Serializable
{
	private static final long serialVersionUID = -8112055339346030297L;
	private static Logger log = Logger.getLogger(MetAnAgentUpload.class);
	/**
	 * Column headers the reader's row maps are looked up by; a sheet whose headers differ yields
	 * null for that column.
	 */
	private static final String FIRST_NAME = "FIRST NAME";
	private static final String LAST_NAME = "LAST NAME";
	private static final String EMAIL = "EMAIL";
	private static final String PHONE_NUMBER = "PHONE NUMBER";
	private MetAnAgent bean;
	/**
	 * Summary of validation failures from the last upload or import attempt; null when every
	 * checked row passed.
	 */
	private String error;
	/**
	 * Rows from the last upload awaiting review and import; null before an upload, after a file
	 * read error and after a successful import.
	 */
	private List<AgentUploadDTO> agents;

	public MetAnAgentUpload(MetAnAgent bean)
	{
		setBean(bean);
	}

	public void uploadAgents(FileUploadEvent event)
	{
		uploadAgents(event.getFile().getContent());
	}
	
	/**
	 * Counts this company's agents with origin 'Website Upload' created since the start of the
	 * current day, the same origin importAgents stamps on new rows.
	 */
	private int getAgentsUploadedToday(PersistenceInterface pi, Long companyId)
	{
		String startDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateBeginningOfDay(new Date()));
		String query = "select count(id) from metanagent where company_id=" + companyId + " and origin='Website Upload' and datecreated >= '" + startDateString + "'";
		int agentsUploaded = ((BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();
		
		return agentsUploaded;
	}
	
	/**
	 * The local error holds only file read failures, while setError(null) clears the field that
	 * getAgents may set with a row error count.
	 */
	private void uploadAgents(byte[] agentFile)
	{
		List<Map<String, String>> rows = null;
		List<AgentUploadDTO> agents = null;
		PersistenceInterface pi = null;
		String error = null;
		setError(null);
		
		try
		{
			rows = new GenericExcelReader().getRowMaps(agentFile);
			pi = new PersistenceInterface();
			agents = getAgents(pi, rows);
		}
		catch(BiffException e)
		{
			error = "Error: Could not read file";
		}
		catch(IOException e)
		{
			error = "Error: Could not read file";
		}
		finally
		{
			if(pi != null)
				pi.close();
		}

		// The "File Uploaded" message is added whenever the file was read, even if some rows
		// failed validation; those are reported through the error field and each row's own
		// message.
		if(error != null)
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(error, null));
		else
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("File Uploaded: Review Agents for Import", null));

		// After a read error, agents is still null here, so any earlier list is cleared.
		setAgents(agents);
	}

	/**
	 * Emails seen so far are collected as rows are read, so a repeat is caught against earlier
	 * rows of the same file.
	 */
	private List<AgentUploadDTO> getAgents(PersistenceInterface pi, List<Map<String, String>> rows)
	{
		List<AgentUploadDTO> agents = new ArrayList<AgentUploadDTO>();
		List<String> emails = new ArrayList<String>();
		int validationErrors = 0;
		int agentsUploaded = getAgentsUploadedToday(pi, getBean().getCompanyId());
		
		for(Map<String, String> row : rows)
		{
			String firstName = row.get(FIRST_NAME);
			String lastName = row.get(LAST_NAME);
			String email = row.get(EMAIL) != null ? row.get(EMAIL).toLowerCase() : null;
			String phoneNumber = FormatUtility.stripPhoneNumber(row.get(PHONE_NUMBER));
			String error = validateAgentInfo(pi, getBean().getCompanyId(), email, phoneNumber, emails, agentsUploaded);
			AgentUploadDTO agent = new AgentUploadDTO(firstName, lastName, email, phoneNumber, error);

			if(error != null)
				validationErrors++;
			
			// A row's email is recorded even when that row has an error, so a later row with the
			// same address is still flagged as a duplicate.
			if(ValidationUtility.isValidString(email))
				emails.add(email);
			
			agents.add(agent);
			agentsUploaded++;
		}
		
		if(validationErrors > 0)
			setError(validationErrors + " Errors were found in your data records. Please review errors in red below.");
		
		return agents;
	}
	
	/**
	 * Checks run in order and the first failure is returned, so an invalid email hides any phone
	 * problem; a blank phone number passes, and null means the row is valid.
	 */
	private String validateAgentInfo(PersistenceInterface pi, Long companyId, String email, String phoneNumber, List<String> emails, int agentsUploaded)
	{
		String error = null;
		
		if(!ValidationUtility.isValidEmail(email))
			error = "Invalid Email";
		else if(!ValidationUtility.isValidEmailSingle(email))
			error = "Only 1 Email Allowed";
		else if(emails.contains(email))
			error = "Duplicate Email";
		else if(MetAnAgentExists.doesAgentExist(pi, email, companyId, null))
			error = "Agent Exists w/ Email";
		else if(ValidationUtility.isValidString(phoneNumber) && !ValidationUtility.isValidPhoneNumberKey(phoneNumber))
			error = "Invalid Phone Number";

		return error;
	}
	
	/**
	 * Clears the previous upload so the dialog opens empty, and runs a script that hides page
	 * scrolling behind it.
	 */
	public void openDialog()
	{
		setAgents(null);
		PrimeFaces.current().executeScript("document.body.style.overflow='hidden';");
	}
	
	/**
	 * Validation and saving share one persistence session, closed in finally; saving runs only
	 * when validation left no error.
	 */
	public void importAgents()
	{
		int agentsImported = 0;
		PersistenceInterface pi = null;
		
		setError(null);
		
		try
		{
			pi = new PersistenceInterface();
			validateAgentImport(pi, getBean().getCompanyId(), getAgents());
			
			if(getError() == null)
				agentsImported = importAgents(pi, getBean().getCompanyId(), getAgents());
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
		
		// On failure the list is kept with per-row messages and the page scrolls to the
		// "agentUploads" element; on success the list is cleared.
		if(getError() != null)
		{
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Error: " + getError(), null));
			PrimeFaces.current().scrollTo("agentUploads");
		}
		else
		{
			setAgents(null);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: " + agentsImported+ " Agents Imported", null));
		}
	}
	
	/**
	 * Rows not flagged for import are skipped; every saved agent gets the same company, the
	 * session user as creator and the 'Website Upload' origin.
	 */
	private int importAgents(PersistenceInterface pi, Long companyId, List<AgentUploadDTO> agents)
	{
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		User createdBy = new User(JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID));
		int agentsImported = 0;
		
		for(AgentUploadDTO agentDTO : getAgents())
		{
			if(!agentDTO.isImportRecord())
				continue;
			
			net.telrenor.data.agentmarketing.MetAnAgent agent = new net.telrenor.data.agentmarketing.MetAnAgent();
			agent.setCompany(company);
			agent.setCreatedBy(createdBy);
			agent.setEmail(agentDTO.getEmail());
			agent.setFirstName(agentDTO.getFirstName());
			agent.setLastName(agentDTO.getLastName());
			agent.setOrigin("Website Upload");
			agent.setPhoneNumber(agentDTO.getPhoneNumber());
			pi.save(agent);
			agentsImported++;
		}
		
		return agentsImported;
	}
	
	/**
	 * Unlike upload validation, this pass sees the user's import choices: only importing rows feed
	 * the duplicate list and the error count.
	 */
	private void validateAgentImport(PersistenceInterface pi, Long companyId, List<AgentUploadDTO> agents)
	{
		int validationErrors = 0;
		int agentsUploaded = getAgentsUploadedToday(pi, getBean().getCompanyId());
		
		List<String> emails = new ArrayList<String>();
		
		for(AgentUploadDTO agent : getAgents())
		{
			// A row left out is labelled "Not Importing" but does not count as an error, so it
			// never blocks the import.
			if(!agent.isImportRecord())
			{
				agent.setError("Not Importing");
				continue;
			}
			
			String error = validateAgentInfo(pi, companyId, agent.getEmail(), agent.getPhoneNumber(), emails, agentsUploaded);
			
			agent.setError(error);
			if(ValidationUtility.isValidString(agent.getEmail()))
				emails.add(agent.getEmail());
			
			if(error != null)
				validationErrors++;
			
			agentsUploaded++;
		}
		
		if(validationErrors > 0)
			setError(validationErrors + " Errors were found in your data records. Please review errors in red below.");
	}

	public MetAnAgent getBean()
	{
		return bean;
	}

	public void setBean(MetAnAgent bean)
	{
		this.bean = bean;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public List<AgentUploadDTO> getAgents()
	{
		return agents;
	}

	public void setAgents(List<AgentUploadDTO> agents)
	{
		this.agents = agents;
	}
}
