/*
 * Serves the page for editing an existing residential property, reusing the form machinery
 * inherited from AddProperty. A GET finds the property id in the request or the session, loads the
 * property and its products, builds input conditions from the company plus the property's own
 * products, and forwards to the generic form JSP. A POST rebuilds the values and validates them,
 * then handles alternate submits and the clear-appliances checkbox. When the post is clean, it
 * merges the form data into the loaded property, adds a note, advances the RecallChek release
 * status and commits by closing the PersistenceInterface. A successful commit redirects to a list
 * page; a failed commit or invalid input re-shows the form, and a stale-state conflict redirects
 * back to the GET page with an error.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Notes;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.SMART;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Script;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.StaleStateException;

public class EditProperty extends AddProperty{
	private static Logger log = Logger.getLogger(EditProperty.class);

	private static final long serialVersionUID = 5296302021762244468L;
	
	private static final String HEADER =  "Edit Property";

	public static final String FORM_ACTION = "/isg/employees/EditProperty";
	
	public static final String FORM_NAME = "EditPropertyForm";
	
	/**
	 * Number of appliance rows used when the posted values carry no numAppliance entry; see
	 * getPropertyInputConditions.
	 */
	public static final int APPLIANCES_TO_SHOW = 15;

	

	//======================================================================== 
	/** 
	 * Handle GET requests to the servlet.
	 * 
	 *    @param request - Passed in by servlet container 
	 *    @param response - Passed in by servlet container 
	 *    @exception ServletException 
	 *    @exception IOException 
	 */ 
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
		
		// The query parameter wins; the session value is only a fallback, so a request without the
		// parameter edits whichever property was last opened in this session.
		String propertyId = request.getParameter("propertyId");
		
		PersistenceInterface pi = null;
		
		HttpSession session = request.getSession();
		
		if (propertyId == null){
			propertyId = (String) session.getAttribute("propertyId");
		}
		
		// Written back every time so later requests in the session can omit the parameter; if both
		// sources are null, Long.parseLong in handleGetRequest throws NumberFormatException.
		session.setAttribute("propertyId", propertyId);
		
		// The persistence interface is closed in the finally block even when loading throws, and
		// the forward happens only afterwards, so the JSP sees just the request attributes set
		// here.
		try{
			// Initialize the Hibernate persistence interface 
			pi = new PersistenceInterface(); 

			// Handle the get request
			handleGetRequest(session, request, pi, propertyId);
		}
		finally{
			// Close the session to the database
			if (pi != null){
				pi.close(); 
			}
		}

		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	private void handleGetRequest(HttpSession session
								, HttpServletRequest request
								, PersistenceInterface pi
								, String propertyId) {
		ResidentialProperty property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
		// Forces the lazily loaded products collection to load while the database session is still
		// open, because the input-condition building iterates it afterwards.
		Hibernate.initialize(property.getProducts());
		BillableGroup company = property.getCompany();
		PropertyInputConditions inputConditions = getPropertyInputConditionsGet(session, request, property, company, pi);
		// The values map is built from both the loaded property and the input conditions, so the
		// form opens pre-filled with the stored data.
		Map<String, Object> values = getFormValues(null, new Object[]{property, inputConditions}, request);
		Map<String, String> errors = new HashMap<String, String>();
		
		// This parameter is set by the StaleStateException redirect in doPost; it is shown only
		// when ValidationUtility accepts it as a valid string.
		String error = request.getParameter("error");
		
		updatePropertyInputConditions(inputConditions, property);
		
		setHiddenValues(values, inputConditions);
	
		// Create the attributes needed for the form
		setRequiredAttributes(request
			, inputConditions
			, getFormAction()
			, getFormName()
			, getCompanyHeader(company));
	
		setInputsAttribute(request, inputConditions);
		
		setValuesAttribute(request, values);
		
		if (ValidationUtility.isValidString(error)){
			errors.put("error", error);
			request.setAttribute("error", errors);
		}
		
		request.setAttribute("onLoad", getOnload(inputConditions));
	}

	@Override
	protected String getOnload(PropertyInputConditions inputConditions){
		// Appends a call that loads the notes into the notesTable placeholder; for a property id
		// of 42 the result is the parent's script followed by "loadNotes(42);".
		return super.getOnload(inputConditions) + "loadNotes(" + inputConditions.getPropertyId() + ");";
	}
	
	/** 
	 * Handle POST requests to the servlet
	 * 
	 *    @param request - Passed in by servlet container 
	 *    @param response - Passed in by servlet container 
	 *    @exception ServletException 
	 *    @exception IOException 
	 */ 
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
		PersistenceInterface pi = null;

		HttpSession session = request.getSession();
		// Declared outside the try so the StaleStateException handler can put the id back into the
		// redirect URL.
		String propertyId = null;
		try{
			// Create map of user input and a map for errors
			pi = new PersistenceInterface(); 
			Map<String, String> errors = new HashMap<String, String>();
			// getValuesMap may already put parse errors into the errors map; validation errors are
			// added to the same map below.
			Map<String, Object> values = getValuesMap(request, errors);
			// get the property
			propertyId = (String)values.get("propertyId");

			// Unboxing the session attribute requires USER_ID to be present; a missing attribute
			// throws NullPointerException before any property is loaded.
			long userId = (Long) session.getAttribute(ISGServletConstants.USER_ID);
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);

			User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			Hibernate.initialize(property.getProducts());
			BillableGroup company = property.getCompany();
			// Unlike the GET path, the conditions come from the posted values, and products chosen
			// on the form are matched with the property's stored products.
			PropertyInputConditions inputConditions = getPropertyInputConditions(session, request, values, property, pi);

			
			// Validate input
			errors.putAll(validateInput(values, inputConditions));
			
			// Handle alternate submits
			handleAlternateSubmits(values, company.getCompanyPreferences(), inputConditions);
			
			// Handle the clear appliances checkbox
			if (values.get("clearAppliances") != null && property.getRecallChek() != null){
				handleClearAppliances(values, inputConditions, property.getRecallChek());
			}
			
			// Process the property if there are no errors and its not an alternate post
			if (errors.size() == 0 && !inputConditions.getAlternateSubmit()){
				// create the property from the values
				RecallChek.ReleaseStatus existingReleaseStatus = property.getRecallChek() != null ? RecallChek.ReleaseStatus.valueOf(property.getRecallChek().getReleaseStatus().toString()) : null;
				
				ResidentialProperty formProperty = getResidentialProperty(values, inputConditions, company);
				String propertyNotes = (String) values.get("propertyNotes");
				
				// fill out the rest of the property info with the lead and company info
				updatePropertyInputConditions(inputConditions, formProperty);
				
				// Get the fragmented stuff from the product forms
				mergeProperties(values, inputConditions, property, formProperty);
				property.setLastEdited(request.getRemoteUser());

				// A note is created only when the notes field holds a valid string, so an empty
				// field adds no blank note.
				if (ValidationUtility.isValidString(propertyNotes)){
					Notes note = new Notes();
					note.setNotes(propertyNotes);
					note.setUser(user);
					property.getNotes().add(note);
				}
				
				// Only an admin who used the "send" button changes the status this way: RT_REVIEW
				// goes to RELEASED and any other status goes to PENDING_RELEASE. Otherwise a
				// PENDING_DATA report with at least one appliance moves to UNRELEASED.
				if(values.containsKey("updateAndSendProperty") && "admin".equals(user.getRole())) {
					if(RecallChek.ReleaseStatus.RT_REVIEW.equals(property.getRecallChek().getReleaseStatus())) {
						property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
					} else {
						property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_RELEASE);
					}
				} else if (property.getRecallChek() != null && RecallChek.ReleaseStatus.PENDING_DATA.equals(property.getRecallChek().getReleaseStatus()) && property.getRecallChek().getAppliances1().size() > 0) {
					// move the status from pending data to unreleased once appliances exist and the report wasn't sent
					property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
				}
				
				// The submitted date is stamped on the post that moves the report out of
				// PENDING_DATA, for example PENDING_DATA to UNRELEASED once appliances exist;
				// later posts leave it untouched.
				if (RecallChek.ReleaseStatus.PENDING_DATA.equals(existingReleaseStatus) && !RecallChek.ReleaseStatus.PENDING_DATA.equals(property.getRecallChek().getReleaseStatus())){
					property.getRecallChek().setDateSubmitted(new Date());
				}
				
				updateLeadsProgram(property, company);
				
				// Set the alternate submit value to false
				setHiddenValues(values, inputConditions);

				
				// Create the attributes needed for the form
				setRequiredAttributes(request
						, inputConditions
						, getFormAction()
						, getFormName()
						, getCompanyHeader(company));
			
				setInputsAttribute(request, inputConditions);
				
				setValuesAttribute(request, values);
				
				// Runs before the commit so its changes are saved in the same close call.
				RecallUtility.updatePropertyZipcode(pi, property);
				
				// try to save
				if (pi.close()){
					log.info("Property Updated for company " + company.getId() + " with confirmation id " + property.getId());
					redirect(response, request, property.getId());
					return;
				}
				else{
					// A failed commit falls through to the forward at the end, re-showing the form
					// with this message.
					errors.put("error","*An unexpected error occurred saving the property");
					request.setAttribute("error", errors);
				}
			}
			else {
				// Set the alternate submit value to false
				setHiddenValues(values, inputConditions);

				// Create the attributes needed for the form
				setRequiredAttributes(request
						, inputConditions
						, getFormAction()
						, getFormName()
						, getCompanyHeader(company));
				
				setInputsAttribute(request, inputConditions);
				
				setValuesAttribute(request, values);
				
				// Clearing appliances counts as a completed update even though nothing is
				// committed on this path: a success message is shown and the errors gathered
				// during validation are thrown away.
				if (values.get("clearAppliances") != null && property.getRecallChek() != null){
					log.info("Property Updated for company " + company.getId() + " with confirmation id " + property.getId());
					request.setAttribute("message", "Property has been successfully updated");
					errors.clear();
				}

				request.setAttribute("error", errors);
			}

			request.setAttribute("onLoad", getOnload(inputConditions));
		}
		catch(StaleStateException e){
			log.error(e,e);
			response.sendRedirect(getFormAction() + "?" + (propertyId != null ? "propertyId=" + propertyId + "&" : "")
					+ "error=" + URLEncoder.encode("*The property was changed by another user, please review it and try again", "UTF-8"));
			return;
		}
		finally{
			if (pi != null){
				pi.close(); 
			}
		}

		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
		
	/**
	 * Returns to the RecallChek review list when the session has no reviewingProperties attribute
	 * or it equals "recallchekReview"; any other value goes to the property search. The writer is
	 * closed right after sendRedirect, then the buffer is flushed.
	 */
	protected void redirect(HttpServletResponse response, HttpServletRequest request, long propertyId) throws IOException, ServletException{
		HttpSession session = request.getSession();
		boolean redirectReview = session.getAttribute("reviewingProperties") == null 
								|| session.getAttribute("reviewingProperties").equals("recallchekReview");
		
		if (redirectReview){
			response.sendRedirect("/isg/employees/recallchek/ReviewProperties");
			response.getWriter().close();
		}
		else{
			response.sendRedirect("/isg/employees/SearchProperties");
			response.getWriter().close();
		}
		
		response.flushBuffer();
	}
	
	/**
	 * Subclasses can override this; the stale-state redirect and the Lead link check in
	 * getProductsTable both use it.
	 */
	protected String getFormAction(){
		return FORM_ACTION;
	}
	
	//========================================================================
	/** 
	 * Set the property's leads program from the company when it has a valid lead but no program
	 * 
	 * 	@param property
	 * 	@param company
	 */
	protected void updateLeadsProgram(ResidentialProperty property, BillableGroup company){
		// Update the leads program
		if (property.getLead() != null
		&& property.getLead().isValid()
		&& property.getNewLeadsProgram() == null){
			log.info("Setting the leads program for property " + company.getNewLeadsProgram().getProgramName());
			property.setNewLeadsProgram(company.getNewLeadsProgram());
		}
	}
	

	/**
	 * Builds the conditions for a POST from the posted values. numAppliance defaults to
	 * APPLIANCES_TO_SHOW and propertyId to 0 when absent, and Integer.parseInt or Long.parseLong
	 * throws on non-numeric text. Each selected product is replaced by the property's stored
	 * instance where one exists, so the stored record is kept. Its duration and modifier are then
	 * copied onto the matching entry of the company's available products, so the form shows the
	 * property's own settings.
	 */
	protected PropertyInputConditions getPropertyInputConditions(HttpSession session
																, HttpServletRequest request
																, Map<String, Object> values
																, ResidentialProperty property
																, PersistenceInterface pi){
		PropertyInputConditions inputConditions = new PropertyInputConditions();
		
		List<Product> availableProducts = property.getCompany().getEnabledProducts();
		
		List<Product> selectedProducts = getSelectedProducts(property.getCompany(), values);
		
		// get(0) expects at least one user matching the remote user name; an empty list throws
		// IndexOutOfBoundsException.
		User user = pi.getUserByName(request.getRemoteUser()).get(0);
		
		int numAppliances = values.get("numAppliance") != null ? Integer.parseInt((String)values.get("numAppliance")) : APPLIANCES_TO_SHOW;
		
		long propertyId = values.get("propertyId") != null ? Long.parseLong((String)values.get("propertyId")) : 0;
		
		if (property.getRecallChek() != null){
			inputConditions.setRcReleaseStatus(property.getRecallChek().getReleaseStatus());
		}
		
		// Merge the selectedProducts and existingProducts, the selectedProduct has all of the fragmented info
		// so we want to keep that
		List<Product> updatedSelectedProducts = new ArrayList<Product>();

		// The selected products are new objects built from the form. Matching through
		// getProductFrom decides whether the property already owns that product type.
		for (Product product : selectedProducts){
			Product existingProduct = product.getProductFrom(property.getProducts());
			if (existingProduct != null){
				// A reused stored product is marked valid again because the form still selects it.
				existingProduct.setValid(true);
				updatedSelectedProducts.add(existingProduct);
			}
			else {
				// A newly selected product is attached to the property and gets the company's
				// billing defaults. RadonProtectionPlan gets only a modifier, MoldSafe only a
				// duration, and other types none.
				product.setProperty(property);
				updatedSelectedProducts.add(product);
				// Pointing existingProduct at the new product lets the copy step below read from
				// whichever instance will be kept.
				existingProduct = product;
				// Set the modifiers and durations for our products
				if (product instanceof LimitedWarranty){
					String modifier = CompanyUtility.getLimitedWarrantyModifier(property.getCompany());
					LimitedWarranty limitedWarranty = (LimitedWarranty) product;
					limitedWarranty.setDuration(property.getCompany().getBillingSettings().getWarrantyDuration());
					limitedWarranty.setModifier(modifier);
				}
				else if (product instanceof TermiteProtectionPlan){
					TermiteProtectionPlan tpp = (TermiteProtectionPlan) product;
					String modifier = CompanyUtility.getClaimableProductModifier(property.getCompany());
					tpp.setDuration(property.getCompany().getBillingSettings().getTppDuration());
					tpp.setModifier(modifier);
				}
				else if (product instanceof SewerGuard){
					SewerGuard sewerGard = (SewerGuard) product;
					String modifier = CompanyUtility.getClaimableProductModifier(property.getCompany());
					sewerGard.setDuration(property.getCompany().getBillingSettings().getSewerGardDuration());
					sewerGard.setModifier(modifier);
				}
				else if (product instanceof RadonProtectionPlan){
					RadonProtectionPlan rpp = (RadonProtectionPlan) product;
					String modifier = CompanyUtility.getClaimableProductModifier(property.getCompany());
					rpp.setModifier(modifier);
				}
				else if (product instanceof MoldSafe){
					MoldSafe moldSafe = (MoldSafe) product;
					moldSafe.setDuration(property.getCompany().getBillingSettings().getMoldSafeDuration());
				}
			}
		
			// set the duration for our products
			if (product instanceof LimitedWarranty) {
			     LimitedWarranty warranty = (LimitedWarranty) product.getProductFrom(availableProducts);
			     if(warranty != null){
			    	 warranty.setDuration(((LimitedWarranty)existingProduct).getDuration());
			    	 warranty.setModifier(((LimitedWarranty)existingProduct).getModifier());
			     }
			} else if(product instanceof TermiteProtectionPlan) {
			     TermiteProtectionPlan tpp = (TermiteProtectionPlan) product.getProductFrom(availableProducts);
			     if (tpp != null) {
			    	 tpp.setDuration(((TermiteProtectionPlan)existingProduct).getDuration());
			    	 tpp.setModifier(((TermiteProtectionPlan)existingProduct).getModifier());
			     }
			} else if(product instanceof SewerGuard) {
			     SewerGuard sg = (SewerGuard) product.getProductFrom(availableProducts);
			     if (sg != null) {
			    	 sg.setDuration(((SewerGuard)existingProduct).getDuration());
			    	 sg.setModifier(((SewerGuard)existingProduct).getModifier());
			     }
			} else if (product instanceof NXTStructuralWarranty) {
			     NXTStructuralWarranty nxt = (NXTStructuralWarranty) product.getProductFrom(availableProducts);
			     if(nxt != null){
			    	 nxt.setDuration(((NXTStructuralWarranty)existingProduct).getDuration());
			    	 nxt.setModifier(((NXTStructuralWarranty)existingProduct).getModifier());
			     }
			}  else if (product instanceof MoldSafe) {
			     MoldSafe ms = (MoldSafe) product.getProductFrom(availableProducts);
			     if(ms != null){
			    	 ms.setDuration(((MoldSafe)existingProduct).getDuration());
			     }
			}
		}
		
		inputConditions.setCurrentUser(user);
		inputConditions.setCompanyId(property.getCompany().getId());
		inputConditions.setAvailableProducts(availableProducts);
		inputConditions.setSelectedProducts(updatedSelectedProducts);
		inputConditions.setNumberOfAppliances(numAppliances);
		inputConditions.setPi(pi);
		inputConditions.setPropertyId(propertyId);
		inputConditions.setFormName(getFormName());
		// Both lists are appended to, so they start from whatever a new PropertyInputConditions
		// already holds.
		inputConditions.getAgentEmails().addAll(property.getCompany().getBuyersAgentEmails());
		inputConditions.getInspectorNames().addAll(RecallUtility.getInspectorNames(property.getCompany().getInspectors()));
		inputConditions.setTimezone((String)session.getAttribute("timezone"));
		inputConditions.setHasHomePhoto(property.getHomePhoto() != null);
		// The property's own leads program wins; the company's program is only a fallback for
		// display.
		if (property.getNewLeadsProgram() == null){
			inputConditions.setNewLeadsProgram(property.getCompany().getNewLeadsProgram());
		}
		else{
			inputConditions.setNewLeadsProgram(property.getNewLeadsProgram());
		}
		
		// The address is street and zipcode joined by one space, for example "12 Main St 12345".
		inputConditions.setAddress(property.getStreet() + " " + property.getZipcode());
		inputConditions.setRequestURI(request.getServerName());
		
		// Get the file cache if there is one
		inputConditions.getFileCache().putAll(getFileCache(values));
		
		return inputConditions;
	}
	
	/**
	 * Builds the conditions for a GET by starting from the parent's company-based conditions.
	 * Products the property owns but the company no longer lists are added to the available list,
	 * then each owned product's duration, modifier or NXT seller flag is copied onto its available
	 * entry. The lookups are used without null checks, relying on the add just before them when
	 * isContainedBy reports the product absent.
	 */
	protected PropertyInputConditions getPropertyInputConditionsGet(HttpSession session
																, HttpServletRequest request
																, ResidentialProperty property
																, BillableGroup company
																, PersistenceInterface pi){
		PropertyInputConditions inputConditions = super.getPropertyInputConditions(request, company, pi);
		
		// Taken from the loaded property.
		long propertyId = property.getId();
		
		User user = pi.getUserByName(request.getRemoteUser()).get(0);
		
		inputConditions.setHasHomePhoto(property.getHomePhoto() != null);
		inputConditions.setPropertyId(propertyId);
		inputConditions.setFormName(getFormName());
		
		if (property.getNewLeadsProgram() == null){
			inputConditions.setNewLeadsProgram(company.getNewLeadsProgram());
		}
		else{
			inputConditions.setNewLeadsProgram(property.getNewLeadsProgram());
		}
		
		if (property.getRecallChek() != null){
			inputConditions.setRcReleaseStatus(property.getRecallChek().getReleaseStatus());
		}
		
		//put the product's associated with this property onto the input conditions
		for(Product product : property.getProducts()) {
			if(!product.isContainedBy(inputConditions.getAvailableProducts())) {
				inputConditions.getAvailableProducts().add(product);
			}
			
			// set the duration for our products
			if (product instanceof LimitedWarranty) {
			     LimitedWarranty availableProduct = (LimitedWarranty) product.getProductFrom(inputConditions.getAvailableProducts());
			     availableProduct.setDuration(((LimitedWarranty)product).getDuration());
			     availableProduct.setModifier(((LimitedWarranty)product).getModifier());
			} else if(product instanceof TermiteProtectionPlan) {
			     TermiteProtectionPlan availableProduct = (TermiteProtectionPlan) product.getProductFrom(inputConditions.getAvailableProducts());
			     availableProduct.setDuration(((TermiteProtectionPlan)product).getDuration());
			     availableProduct.setModifier(((TermiteProtectionPlan)product).getModifier());
			} else if(product instanceof SewerGuard) {
			     SewerGuard availableProduct = (SewerGuard) product.getProductFrom(inputConditions.getAvailableProducts());
			     availableProduct.setModifier(((SewerGuard) product).getModifier());
			     availableProduct.setDuration(((SewerGuard) product).getDuration());
			} else if (product instanceof NXTStructuralWarranty) {
			     NXTStructuralWarranty availableProduct = (NXTStructuralWarranty) product.getProductFrom(inputConditions.getAvailableProducts());
			     availableProduct.setModifier(product.getModifier());
			     availableProduct.setNxtSellersRegistered(((NXTStructuralWarranty)product).isNxtSellersRegistered());
			} else if (product instanceof RadonProtectionPlan) {
			     RadonProtectionPlan availableProduct = (RadonProtectionPlan) product.getProductFrom(inputConditions.getAvailableProducts());
			     availableProduct.setModifier(product.getModifier());
			} else if (product instanceof MoldSafe) {
			     MoldSafe availableProduct = (MoldSafe) product.getProductFrom(inputConditions.getAvailableProducts());
			     availableProduct.setDuration(((MoldSafe)product).getDuration());
			}
		}
		inputConditions.setCurrentUser(user);
		inputConditions.setAddress(property.getStreet() + " " + property.getZipcode());
		inputConditions.setTimezone((String)session.getAttribute("timezone"));
		
		return inputConditions;
	}
	
	protected String getHeader(){
		return HEADER;
	}

	/**
	 * Takes the parent's elements and expects the last one to be a Submit; the cast fails
	 * otherwise. The recallchek.js script is put first, and the save button is relabelled. An
	 * admin also gets a send-report button when RecallChek is selected and the status is not
	 * PENDING_IMAGE_ENTRY.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions){
		List<Element> elements = super.getPossibleElements(inputConditions);
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
		List<Element> submitTableElements = new ArrayList<Element>();

		// Create extra JS script
		Script recallChekJS = new Script();
		
		// Remove the submit button
		Submit saveSubmit = (Submit) elements.remove(elements.size()-1);
		
		recallChekJS.getAttributes().put("src", "/javascript/recallchek.js");
		elements.add(0, recallChekJS);
		
		saveSubmit.setLabel("Update Property");
		submitTableElements.add(saveSubmit);

		if (new RecallChek().getProductFrom(propertyInputConditions.getSelectedProducts()) != null
				&& !RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY.equals(propertyInputConditions.getRcReleaseStatus())
				&& "admin".equals(propertyInputConditions.getCurrentUser().getRole())){
			submitTableElements.add(new Submit("updateAndSendProperty", "Update Property and Send Report"));
		}
		
		addNotesTablePlaceholder(elements);
		
		// The column count equals the number of buttons, so one or two buttons always sit in a
		// single row.
		Table submitTable = new Table(submitTableElements, submitTableElements.size());
		elements.add(submitTable);

		return elements;
	}
	
	protected String getFormName(){
		return FORM_NAME;
	}
	
	/**
	 * Puts the notes div directly after the propertyNotes input; if that input sits at index 7,
	 * the div goes to index 8. If getElement finds nothing and indexOf returns -1, the div lands
	 * at index 0. loadNotes from the onLoad script fills the div.
	 */
	private void addNotesTablePlaceholder(List<Element> elements) {
		Element notesTable = new Element("notesTable", "<div id='notesTable'/>");
		Element addNotes = this.getElement("propertyNotes", elements);
		notesTable.setColspan(2);
		notesTable.setAlignment(Element.Alignment.center);
		elements.add(elements.indexOf(addNotes)+1, notesTable);
	}
	
	/**
	 * Create the table that will show our products
	 * 
	 * @param propertyInputConditions
	 */
	protected Table getProductsTable(PropertyInputConditions propertyInputConditions){
		List<Product> availableProducts = propertyInputConditions.getAvailableProducts();

		List<Element> elements = new ArrayList<Element>();
		
		elements.add(new Element("<h2>Products</h2>", Element.Alignment.left));
		elements.add(new Element(""));
		elements.add(new Element(""));
		
		for (Product product : availableProducts){
			
			if(product instanceof Lead){
				Element element = null;
				if (getFormAction().contains("employees")){
					element = new Element("<a href=\"/isg/employees/leads/sales/ManageLead?propertyId=" + propertyInputConditions.getPropertyId() + "\">" +  propertyInputConditions.getNewLeadsProgram().getProgramName() + " " + product.getServiceName() + "</a>" 
							, Element.Alignment.right);
				}
				else{
					element = new Element(propertyInputConditions.getNewLeadsProgram().getProgramName() + " " + product.getServiceName()
							, Element.Alignment.right);
				}

				element.setWidth("200px");
				elements.add(element);
			}
			else{
				Element element = new Element(product.getServiceName(), Element.Alignment.right);
				element.setWidth("200px");
			
				elements.add(element);
			}

			// The checkbox is named by the service id, matching the id that the onChange script
			// selects with jQuery.
			CheckBox checkBox = new CheckBox(product.getServiceId(), "", "","");
			// Checking the box shows every element carrying the product's HTML class, and
			// unchecking hides them, so product-specific inputs appear only for selected products.
			checkBox.getAttributes().put("onChange", "if ($('#" + product.getServiceId() + "').attr('checked')) {$('." + product.getHtmlClass() + "').show('slow');} else {$('." + product.getHtmlClass() + "').hide('slow');}");
			elements.add(checkBox);
			checkBox.setWidth("20px");
			
			if (product instanceof Lead){
				Element element = new Element("<font color=\"red\">*Deselecting this box will result in you, the inspector, being billed for selected sevices.</font>"
						, Element.Alignment.left);
				element.setWidth("300px");
				
				elements.add(element);
			}
			else if(product instanceof ClaimableProduct) {
				// only valid claimable products get a claim link
				if (product.isValid()){
					elements.add(getClaimableProduct3rdColumn(propertyInputConditions, product));
				}
				else{
					Element element = new Element("");
					element.setWidth("300px");
					elements.add(element);
				
				}
			}
			else {
				Element element = new Element("");
				element.setWidth("300px");
			
				elements.add(element);
			}
		}
		
		Table productsTable  = new Table(elements, 3);
		productsTable.setValignment(Element.VerticalAlignment.top);
		
		return productsTable;
	}
	
	/**
	 * Every claimable product gets a New Claim link carrying the property id and its service id.
	 * SewerGuard, TermiteProtectionPlan and SMART also get an Extension link that opens a popup of
	 * extended services for the property, e.g. ViewExtendedServices?id=42.
	 */
	protected Element getClaimableProduct3rdColumn(PropertyInputConditions propertyInputConditions, Product product){
		String extention = (product instanceof SewerGuard
				|| product instanceof TermiteProtectionPlan
					|| product instanceof SMART) ? "&nbsp;&nbsp;<a href=\"\" onclick=\"return loadDefaultPopup('/isg/employees/extendedservices/ViewExtendedServices?id=" + propertyInputConditions.getPropertyId() + "');\">Extension</a>" : "";
		
		Element element = new Element("<a href=\"/isg/employees/claims/CreateClaim?propertyId=" + propertyInputConditions.getPropertyId() + "&serviceFor=" + product.getServiceId() + "\">New Claim</a>" + extention
				, Element.Alignment.left);
		element.setWidth("275px");
	
		return element;
	}
	
}
