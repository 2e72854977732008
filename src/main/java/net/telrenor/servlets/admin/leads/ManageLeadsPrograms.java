/*
 * Lists every leads program from DatabaseRoutines as a two-column table of linked name and active
 * flag, under a link for adding a new program. doGet loads the programs in a session that it
 * closes before rendering, and passes them to the shared form page through setInputsAttribute.
 * doPost just repeats the GET.
 */
package net.telrenor.servlets.admin.leads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageLeadsPrograms extends GenericForm {

	private static final long serialVersionUID = -1919703256193137035L;
	private static Logger log = Logger.getLogger(ManageLeadsPrograms.class);
	
	private String HEADER = "Manage Leads Programs";
	/**
	 * Links from the list go to the single-program form, with the program id appended as a query
	 * parameter.
	 */
	private static final String MANAGE_PROGRAM_URL = ManageLeadsProgram.FORM_ACTION;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		PersistenceInterface pi = null;
		
		try{
			pi = new PersistenceInterface();
			
			List<LeadsProgram> leadsPrograms = DatabaseRoutines.getLeadsPrograms(pi);
			setInputsAttribute(request, leadsPrograms);
			
		} finally {
			if( pi != null ) {
				pi.getSession().close();
			}
		}
		
		setRequiredAttributes(request, new ArrayList<LeadsProgram>(), "", "", HEADER);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * The list shows no form values, so none are supplied.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	/**
	 * Expects inputConditions to be a List of LeadsProgram. Two heading elements start a
	 * two-column table, and each program adds a name link and a coloured Yes or No. The returned
	 * list holds the Add link followed by that table.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<LeadsProgram> leadsPrograms = (List<LeadsProgram>) inputConditions;
		
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("Program"));
		elements.add(new Element("Active"));
		
		for(LeadsProgram program : leadsPrograms) {
			// The name is escaped before it becomes link text; the id is a number and goes in
			// unchanged.
			elements.add(new Element("<a href=\"" + MANAGE_PROGRAM_URL + "?" + ManageLeadsProgram.LEADS_PROGRAM_ID + "=" + program.getId() + "\">"
					+ escapeHtml(program.getProgramName()) + "</a>", Element.Alignment.left));
			elements.add(new Element(program.isActive() ? "<font color=\"green\">Yes</font>" : "<font color=\"red\">No</font>" ));			
		}
		
		Element tierTable = new Table(elements, 2);

		elements = new ArrayList<Element>();		
		elements.add(new Element("<a href=\"" + ManageLeadsProgram.FORM_ACTION + "\">Add Leads Program</a>"));
		
		elements.add(tierTable);
		
		return elements;
	}

	/**
	 * Replaces the five HTML-special characters with entities and leaves all others as they are; a
	 * null value becomes the text "null" through String.valueOf. Example: A<B & C gives A&lt;B
	 * &amp; C.
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
