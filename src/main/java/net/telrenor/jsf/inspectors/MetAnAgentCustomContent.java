/*
 * Lets a user edit up to three custom text fields for one numbered template of the company held by
 * the owning MetAnAgent bean. loadContent fetches the company's stored rows for the chosen
 * template, copies the active current-version text into field1–field3 and opens the client dialog.
 * saveContent writes the edited fields back through one PersistenceInterface, then refreshes the
 * bean's templates and hides the dialog. saveContent depends on the templateNumber left by the
 * last loadContent, so loadContent must run first. Each stored row keeps a version-keyed map of
 * texts, and saving a changed value adds a new version rather than overwriting.
 */
package net.telrenor.jsf.inspectors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import net.telrenor.campaigns.MetAnAgentCampaign;
import net.telrenor.data.company.BillableGroup;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.primefaces.PrimeFaces;

public class MetAnAgentCustomContent implements Serializable 
{
	private static final long serialVersionUID = -7613636880258788276L;
	private static Logger log = Logger.getLogger(MetAnAgentCustomContent.class);
	/**
	 * Number of custom fields the dialog shows for each template number 1–15, built once by the
	 * static block below and shared by all instances.
	 */
	private static Map<Integer, Integer> customFieldsByTemplate;
	private MetAnAgent bean;
	private int templateNumber;
	/**
	 * Starts at 3 from the constructor until loadContent replaces it with the template's count
	 * from customFieldsByTemplate.
	 */
	private int fieldsToShow;
	/**
	 * field1–field3 are bound to the dialog inputs; each holds the current-version text of an
	 * active row for that field number, or null when there is none.
	 */
	private String field1;
	private String field2;
	private String field3;
	
	static
	{
		customFieldsByTemplate = initializeCustomFieldsByTemplate();
	}
	
	public MetAnAgentCustomContent(MetAnAgent bean)
	{
		setFieldsToShow(3);
		setBean(bean);
	}
	
	/**
	 * Reads the template's row count and content in one "recalls" persistence session, which the
	 * finally block closes even if the fetch fails.
	 */
	public void loadContent(int templateNumber)
	{
		// Unboxing the map result means a template number outside 1–15 throws a
		// NullPointerException before the database is touched or the dialog opens.
		int fieldsToShow = customFieldsByTemplate.get(templateNumber);
		PersistenceInterface pi = null;
		List<net.telrenor.data.company.MetAnAgentCustomContent> customContents = null;
		
		try
		{
			pi = new PersistenceInterface("recalls");
			customContents = MetAnAgentCampaign.getInstance().getCustomContent(pi, templateNumber, getBean().getCompanyId());

			// Fields are cleared first so text from a previously loaded template does not remain
			// in a field that has no active row in this one.
			setField1(null);
			setField2(null);
			setField3(null);
			populateCustomContent(customContents);
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
		
		// Template and field count are set only after a successful load, and the dialog is opened
		// last so it renders the freshly populated fields.
		setTemplateNumber(templateNumber);
		setFieldsToShow(fieldsToShow);
		PrimeFaces.current().executeScript("PF('customContentDialog').show()");
		PrimeFaces.current().executeScript("centerPopup(document.getElementById('customContentDialog'))");
	}
	
	/**
	 * Re-reads the rows for getTemplateNumber() in a new session rather than reusing the list from
	 * loadContent, then refreshes the bean's templates through the same session before closing it.
	 */
	public void saveContent()
	{
		PersistenceInterface pi = null;
		List<net.telrenor.data.company.MetAnAgentCustomContent> customContents = null;
		
		try
		{
			pi = new PersistenceInterface("recalls");
			customContents = MetAnAgentCampaign.getInstance().getCustomContent(pi, getTemplateNumber(), getBean().getCompanyId());
			saveContents(pi, customContents);
			//refresh background templates
			getBean().initializeTemplates(pi, getBean().getCompanyId());
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
		
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Custom Content Updated for Template " + getTemplateNumber(), ""));
		PrimeFaces.current().executeScript("PF('customContentDialog').hide()");
	}
	
	private void saveContents(PersistenceInterface pi, List<net.telrenor.data.company.MetAnAgentCustomContent> customContents)
	{
		saveContent(pi, 1, getField1(), customContents);
		saveContent(pi, 2, getField2(), customContents);
		saveContent(pi, 3, getField3(), customContents);
	}
	
	/**
	 * A non-empty value either reactivates or versions an existing row, or creates a new row; an
	 * empty value deactivates the existing row. Example: a row at version 2 holding "Hi" saved as
	 * "Hello" becomes active, moves to version 3 and maps 3 to "Hello", with 2 to "Hi" kept in the
	 * map.
	 */
	private void saveContent(PersistenceInterface pi, int fieldNumber, String fieldValue, List<net.telrenor.data.company.MetAnAgentCustomContent> customContents)
	{
		net.telrenor.data.company.MetAnAgentCustomContent customContent = getCustomContent(fieldNumber, customContents);
		
		if(ValidationUtility.isValidString(fieldValue))
		{
			if(customContent != null)
			{
				// Compares with the text stored under the current version; an equal value only
				// sets the row active, so no new version is added.
				if(!customContent.getContent().get(customContent.getVersion()).equals(fieldValue))
				{
					customContent.setActive(true);
					customContent.setVersion(customContent.getVersion() + 1);
					customContent.getContent().put(customContent.getVersion(), fieldValue);
				}
				else
					customContent.setActive(true);
			}
			else
				saveNewCustomContent(pi, getTemplateNumber(), fieldNumber, fieldValue, getBean().getCompanyId());
		}
		else if(customContent != null)
			customContent.setActive(false);
	}
	
	/**
	 * Builds a row tied to the company's MetAnAgent config, stores the text under the new object's
	 * starting version, and saves it; only new rows go through pi.save here.
	 */
	private void saveNewCustomContent(PersistenceInterface pi, int templateNumber, int fieldNumber, String content, long companyId)
	{
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		net.telrenor.data.company.MetAnAgentCustomContent customContent = new net.telrenor.data.company.MetAnAgentCustomContent(company.getMetAnAgentConfig());
		
		customContent.getContent().put(customContent.getVersion(), content);
		customContent.setFieldNumber(fieldNumber);
		customContent.setTemplateNumber(templateNumber);
		pi.save(customContent);
	}
	
	/**
	 * Returns the first row whose field number matches, or null when the list has none.
	 */
	private net.telrenor.data.company.MetAnAgentCustomContent getCustomContent(int fieldNumber, List<net.telrenor.data.company.MetAnAgentCustomContent> customContents)
	{
		net.telrenor.data.company.MetAnAgentCustomContent locatedCustomContent = null;
		
		for(net.telrenor.data.company.MetAnAgentCustomContent customContent : customContents)
		{
			if(customContent.getFieldNumber() == fieldNumber)
			{
				locatedCustomContent = customContent;
				break;
			}
		}
		
		return locatedCustomContent;
	}
	
	/**
	 * Inactive rows are skipped and field numbers other than 1–3 are ignored; if two active rows
	 * share a field number, the later one in the list wins.
	 */
	private void populateCustomContent(List<net.telrenor.data.company.MetAnAgentCustomContent> customContents)
	{
		for(net.telrenor.data.company.MetAnAgentCustomContent customContent : customContents)
		{
			if(!customContent.isActive())
				continue;
			
			if(customContent.getFieldNumber() == 1)
				setField1(customContent.getContent().get(customContent.getVersion()));
			else if(customContent.getFieldNumber() == 2)
				setField2(customContent.getContent().get(customContent.getVersion()));
			else if(customContent.getFieldNumber() == 3)
				setField3(customContent.getContent().get(customContent.getVersion()));
		}
	}

	/**
	 * For example template 8 maps to 3 fields, template 3 to 2 and template 4 to 1.
	 */
	private static Map<Integer, Integer> initializeCustomFieldsByTemplate()
	{
		Map<Integer, Integer> customFieldsByTemplate = new HashMap<Integer, Integer>();
		
		customFieldsByTemplate.put(1, 1);
		customFieldsByTemplate.put(2, 2);
		customFieldsByTemplate.put(3, 2);
		customFieldsByTemplate.put(4, 1);
		customFieldsByTemplate.put(5, 2);
		customFieldsByTemplate.put(6, 2);
		customFieldsByTemplate.put(7, 2);
		customFieldsByTemplate.put(8, 3);
		customFieldsByTemplate.put(9, 1);
		customFieldsByTemplate.put(10, 2);
		customFieldsByTemplate.put(11, 1);
		customFieldsByTemplate.put(12, 2);
		customFieldsByTemplate.put(13, 1);
		customFieldsByTemplate.put(14, 2);
		customFieldsByTemplate.put(15, 1);
		
		return customFieldsByTemplate;
	}
	
	public MetAnAgent getBean()
	{
		return bean;
	}

	public void setBean(MetAnAgent bean)
	{
		this.bean = bean;
	}

	public int getFieldsToShow()
	{
		return fieldsToShow;
	}

	public void setFieldsToShow(int fieldsToShow)
	{
		this.fieldsToShow = fieldsToShow;
	}

	public String getField1()
	{
		return field1;
	}

	public void setField1(String field1)
	{
		this.field1 = field1;
	}

	public String getField2()
	{
		return field2;
	}

	public void setField2(String field2)
	{
		this.field2 = field2;
	}

	public String getField3()
	{
		return field3;
	}

	public void setField3(String field3)
	{
		this.field3 = field3;
	}

	public int getTemplateNumber()
	{
		return templateNumber;
	}

	public void setTemplateNumber(int templateNumber)
	{
		this.templateNumber = templateNumber;
	}
}
