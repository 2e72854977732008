/*
 * Builds a sample RecallChek PDF for the logged-in company and streams it back as a download.
 * doPost validates the submitted CustomRCReportInfo form. getProperty then combines the form's
 * address and client name with the session company into a ResidentialProperty, and getRecallChek
 * attaches nine fixed demo appliances, some carrying recalls loaded from the database.
 * RecallUtility turns that property into a RecallChekReport, and its bytes become the response
 * body. If validation fails, the form page is shown again with the errors and the entered values.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.CustomRCReportInfo;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.util.RecallUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class CustomRCReport extends GenericAddForm {
	
	private static final long serialVersionUID = 4019511519037687647L;
	private static Logger log = Logger.getLogger(CustomRCReport.class);
	private static String JSP = "/GenericForm.jsp";
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		log.info(this.getDesignatedClass() + " Post by " + request.getRemoteUser());
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = this.getValuesMap(request, errors);
		
		// The request and the designated class travel together as one condition array, and the
		// same array is handed to validation and to the form-rendering helpers.
		Object inputConditions = new Object[] { request, this.getDesignatedClass() };
		errors.putAll(this.validateInput(values, inputConditions));
		
		if (errors.size() == 0) {
			HttpSession session = request.getSession();
			PersistenceInterface pi = null;
			// The session must already hold a companyId Long, and the report is branded for that
			// company.
			long companyId = (Long) session.getAttribute("companyId");
			try {
				log.info("Creating Custom RC Report");
				pi = this.getPersistenceInterface();
				// Turns the validated values into an instance of the designated class, which is
				// why the cast to CustomRCReportInfo on the next line holds.
				DBObject formObject = getFormObject(this.getDesignatedClass(), values, request);
					CustomRCReportInfo obj = (CustomRCReportInfo) formObject;
					BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
					ResidentialProperty property = getProperty(pi, obj, company);
					RecallChekReport report = RecallUtility.getRecallChekReport(property);
					ByteArrayOutputStream baos = null;
					// The form's print flag goes to createReport, and the whole PDF is built in
					// memory before any byte is sent.
					baos = report.createReport(obj.isForPrint());
					// The force-download type and the no-cache headers ask the browser to save the
					// file under the fixed name instead of showing or reusing a cached copy.
					response.setContentType("application/force-download");
					response.setHeader("Content-Disposition", "filename=\"SampleRecallChekReport.pdf\"");
					response.setHeader("Expires", "0");
					response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
					response.setHeader("Pragma", "public");
					// The length can be set up front because the full PDF is already in the
					// buffer.
					response.setContentLength(baos.size());
					baos.writeTo(response.getOutputStream());
					response.getOutputStream().flush();
			} catch (IllegalArgumentException e) {
				log.error(e,e);
			}
			catch (SecurityException e) {
				log.error(e,e);
			} 
			finally {
				// Once opened, the persistence interface is closed on every path, including after
				// an exception.
				if (pi != null)
					pi.close();
			}
		}
		else {
			// On the error path, the errors, the submitted values and the form metadata are put on
			// the request so the JSP can redraw the form with messages.
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			setRequiredAttributes(request, inputConditions, this.getFormAction(), this.getFormName(), this.getHeader());
			setInputsAttribute(request, inputConditions);
			request.getRequestDispatcher(this.getJsp()).forward(request, response);
		}
	}
	
	/**
	 * The property is assembled in memory, and nothing in this method saves it.
	 */
	protected ResidentialProperty getProperty(PersistenceInterface pi, CustomRCReportInfo obj, BillableGroup company) {
		ResidentialProperty property = new ResidentialProperty();
		RecallChek recallChek = getRecallChek(pi);
		property.setCompany(company);
		property.setCity(obj.getCity());
		property.setFirstName(obj.getClientName());
		// The form has a single client name, so it fills the first name and the last name stays
		// empty.
		property.setLastName("");
		// The inspection date is the moment the request is handled.
		property.setInspectionDate(new Date());
		property.setState(obj.getState());
		property.setStreet(obj.getStreet());
		property.setZipcode(obj.getZipcode());
		// The RecallChek is linked both ways: it points at the property and is added to the
		// property's product list.
		recallChek.setProperty(property);
		property.getProducts().add(recallChek);
		return property;
	}

	/**
	 * Builds the fixed demo inventory. The six arrays below are read by the same index, so they
	 * must keep the same length (nine) and the same order.
	 */
	protected RecallChek getRecallChek(PersistenceInterface pi) {
		RecallChek recallChek = new RecallChek();
		String[] appliances = new String[] { "Dishwasher", "Water Heater", "A/C", "Furnace", "Oven", "Microwave", "Washing Machine", "Dryer", "Referigerator"};
		String[] brands = new String[] { "Maytag", "American Proline", "Zephyr", "Goodman", "GE", "Kenmore",  "Kenmore", "Kenmore", "Maytag"};
		String[] modelNumbers = new String[] { "MDB4050AWA", "05150T4030Y", "EADB037JAS", "CK2410", "JBP24W0H2WW", "721.64663300", "41744102301", "41784042500", "PSC25NSTASS" };
		String[] serialNumbers = new String[] { "10923476WB", "012487343", "998312449", "RG215767Q", "LG900921B", "XV981298495", "DL1232425", "YM293892852", "12329852JG" };
		// A recall id of 0 means the appliance gets no recall, and a non-zero id is paired with
		// the minSims value at the same index. For example, index 0, the Maytag Dishwasher, gets
		// recall 7576244 with 0.95, while index 2, the Zephyr A/C, gets none.
		long[] recallIds = new long[] { 7576244, 7576040, 0, 0, 0, 7577270, 0, 0, 7576728 };
		float[] minSims = new float[] { 0.95f, 0.9f, 0, 0, 0, 0.85f, 0, 0, 0.79f };
		for (int i = 0; i < appliances.length; i++) {
			Appliance appliance = new Appliance(recallChek);
			String applianceType = appliances[i];
			String brand = brands[i];
			String modelNumber = modelNumbers[i];
			String serialNumber = serialNumbers[i];
			long recallId = recallIds[i];
			
			
			appliance.setBrand(brand);
			appliance.setModelNumber(modelNumber);
			appliance.setNameOfProduct(applianceType);
			appliance.setSerialNumber(serialNumber);
			if (recallId != 0) {
				// Each non-zero id costs one database lookup through pi, which makes four lookups
				// per report.
				Recall recall = DatabaseRoutines.getObjectById(pi, recallId, Recall.class);
				float minSim = minSims[i];
				IdentifiedRecall reportedRecall = new IdentifiedRecall(recall, minSim);
				appliance.getIdentifiedRecalls().add(reportedRecall);	
			}
			// Appliances are added in array order, even though each was built with the RecallChek
			// passed to its constructor.
			recallChek.getAppliances1().add(appliance);
		}
		return recallChek;
	}
	
	@Override
	protected String getJsp() {
		return JSP;
	}

	protected Class getDesignatedClass() {
		return CustomRCReportInfo.class;
	}
	
	/**
	 * Each call opens a new export persistence interface, which doPost closes in its finally
	 * block.
	 */
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected String getSubmitLabel() {
		return "Download Report";
	}
	
	protected boolean isLockUI() {
		return false;
	}
}
