/*
 * Base for servlets that render an HTML form from a classpath file, refilling submitted values and
 * marking missing required fields. Subclasses supply the field names, required set and warning
 * texts through the abstract getters, and the resource path in correspondingHtml. Each request
 * reloads that setup, reads the parameters, computes warnings from them, then streams the file
 * line by line, rewriting each line that names a form field. The per-request results live in
 * instance fields that all requests share, which is why doGet does this work while holding the
 * servlet's lock.
 */
package net.telrenor.servlets.recallchek;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class GenericForm extends HttpServlet {

	private static final long serialVersionUID = -3242304565319439793L;
	private static Logger log = Logger.getLogger(GenericForm.class);
	
	/**
	 * These initializers call the abstract getters while the object is being constructed, before
	 * any subclass field initializers have run; doGet calls the getters again on each request.
	 */
	protected String formFields[] = getFormFields();
	protected Map<String,String> formFieldValues;
	protected Map<String,String> formFieldLabels = getFormFieldLabels();
	protected Map<String,Boolean> formFieldRequired = getFieldRequired();
	protected Map<String,String> possibleFormFieldWarnings = getPossibleFormFieldWarnings();
	protected Map<String,String> currentFormFieldWarnings;
	protected String correspondingHtml;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException	{

		PrintWriter out = response.getWriter();
		
		// A servlet instance serves concurrent requests, and formFieldValues and
		// currentFormFieldWarnings are instance fields, so the whole fill-and-write sequence is
		// locked to keep one request from writing another's values. Values must be read before
		// warnings are computed, because the warning step reads formFieldValues.
		synchronized (this) {
			possibleFormFieldWarnings = getPossibleFormFieldWarnings();
			formFieldLabels = getFormFieldLabels();
			formFieldRequired = getFieldRequired();
			formFieldValues = getFormFieldValues(request);
			currentFormFieldWarnings = getCurrentFormFieldWarnings();
			
			writeDynamicResponseWithFile(correspondingHtml,out,request);
		}

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		doGet(request, response);
	}
	
	protected abstract String[] getFormFields();

	protected abstract Map<String,String> getFormFieldLabels();
	
	protected abstract Map<String,Boolean> getFieldRequired();
	
	protected abstract Map<String,String> getPossibleFormFieldWarnings();
	
	/**
	 * A field counts as required whenever it is a key in formFieldRequired, whatever Boolean it
	 * maps to. Its warning text comes from possibleFormFieldWarnings, and a field with no entry
	 * there gets a null warning.
	 */
	protected Map<String,String> getCurrentFormFieldWarnings(){
		Map<String,String> warnings = new LinkedHashMap<String,String>();
		for(String field : formFields){
			String value = formFieldValues.get(field);
			if(formFieldRequired.containsKey(field) && !ServletUtility.isValidString(value)){
				warnings.put(field, possibleFormFieldWarnings.get(field));
			}
		}
		return warnings;
	}
	
	protected Map<String,String> getFormFieldValues(HttpServletRequest request){
		Map<String,String> values = new HashMap<String,String>();
		for(String field : formFields){
			// Absent parameters become empty strings, so every listed field has an entry and
			// writeDynamicResponseWithFile appends a value attribute for each of them.
			values.put(field, request.getParameter(field)==null ? "" : request.getParameter(field));
		}
		return values;
	}
	
	// Echoes the HTML file, filling in the value and any warning on each line that holds a form field
	protected void writeDynamicResponseWithFile(String file,PrintWriter out
			,HttpServletRequest request){
		try {
			URI fileUri = Thread.currentThread().getContextClassLoader()
					.getResource(file).toURI();
			try (BufferedReader reader = new BufferedReader(
					new FileReader(new File(fileUri)))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					boolean foundLine = false;
					for(String field : formFields){
						// Only the first listed field whose name attribute appears on a line is
						// handled; the break leaves any other field on that line untouched.
						if(line.contains("name=\""+field+"\"")){
							// Trimming makes the tag's closing the last two characters. For
							// example, <input name="City" /> with the value Reno becomes <input
							// name="City" value="Reno"/>.
							String outputLine = line.trim();
							if(formFieldValues.containsKey(field)){
								// drops the closing "/>" so a value attribute can be appended
								outputLine = outputLine.substring(0,outputLine.length()-2);
								outputLine += "value=\""+escapeHtml(formFieldValues.get(field))+"\"/>";
							}
							if(currentFormFieldWarnings.containsKey(field)){
								// The warning is placed after the tag on the same output line.
								outputLine += "<font color=\"red\">"+currentFormFieldWarnings.get(field)+"</font>";
							}
							out.println(outputLine);
							foundLine = true;
							break;
						}
					}
					// Lines naming no form field are echoed unchanged, without trimming.
					if(!foundLine){
						out.println(line);
					}
				}
			}
		} catch (IOException e) {
			// Read failures are only logged, leaving the response holding whatever lines were
			// already written.
			log.error(e);
		} catch (URISyntaxException e) {
			log.error(e);
		}
	}
	
	/**
	 * The ampersand is replaced first. If it were replaced later, the & of the new entities would
	 * also be escaped, so < would end up as &amp;lt;.
	 */
	private static String escapeHtml(String value){
		if(value == null){
			return null;
		}
		return value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
