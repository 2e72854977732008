/*
 * Shows an owner the appliances awaiting re-entry for one property and stores what they correct.
 * doGet looks up the appliances for the propertyId parameter. It builds a group of fields per
 * appliance, each filled with the retry value or, failing that, the stored value, and forwards to
 * the shared GenericForm.fjsp page. doPost reads those groups back by index and checks that each
 * appliance belongs to the property. It stages the updates in one transaction and either commits
 * them or rolls them back and calls doGet again with the errors set, so the same form comes back
 * with what was posted.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.alarmleads.ClickThrough;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class ApplianceResubmit extends GenericForm {
  private static final long serialVersionUID = -3319259520079826457L;
  private static Logger log = Logger.getLogger(ApplianceResubmit.class);  
  private static final String FORM_ACTION = "/ApplianceResubmit";
  public static final String FORM_NAME = "applianceResubmit";
  private static final String HEADING = "Resubmit Appliance Information";
    
  /**
   * (non-Javadoc)
   * @see net.rws.common.servlets.GenericForm#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String encryptedId = request.getParameter("propertyId");
    PersistenceInterface pi = null;
    // With no property reference the method returns before opening a session and writes nothing
    // itself.
    if(encryptedId == null || encryptedId.trim().length() == 0) {
      return;
    }
    
    try {
      pi = new PersistenceInterface();
      List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
      constraints.add(new SearchCriteria("encryptedId",encryptedId,SearchCriteria.searchTypes.EQUALITY));
      // The inner join on appliance_capture_retry keeps only appliances that have a retry row,
      // which is what lets the loop below read row 0 of each retry query without a size check.
      List<BigInteger> applianceIds = pi.getSession().createSQLQuery("select a.id from appliances a inner join products p on a.recallchek = p.id inner join appliance_capture_retry acr on a.id = acr.appliance_id where p.encryptedId = :encryptedId")
          .setParameter("encryptedId", encryptedId).list();
      // An empty result still forwards to the form page, with an error and an empty input list.
      if(applianceIds.size() == 0) {
        log.debug("Appliances size is 0");
        request.setAttribute("error", "No appliances found");
        request.setAttribute("inputs", new ArrayList<Element>());
      }
      else {
        log.debug("Retrieved appliance");
        int i = 0;
        
        List<Element> inputs = new ArrayList<Element>();
        Map formValues = new HashMap<String,Object>();
        // The count travels as a hidden field so doPost knows how many indexed groups to read;
        // with 3 appliances it is "3" and the groups are numbered 0 to 2.
        inputs.add(new Hidden("AppliancesCount", "Appliance Count", false, Input.Validation.STRING, "*Make Required", ""));
        formValues.put("AppliancesCount", ""+applianceIds.size());
        // The property reference is posted back so doPost can check ownership of each appliance
        // against it.
        inputs.add(new Hidden("propertyId", "Property", false, Input.Validation.STRING, "", ""));
        formValues.put("propertyId", encryptedId);
        
        for(BigInteger id: applianceIds) {
          log.debug("Getting appliance " + id);
          // The database id becomes the loop index's hidden value, so the form's numbering is
          // positional and the real id is carried alongside it.
          Appliance appliance = DatabaseRoutines.getObjectById(pi, id.longValue(), Appliance.class);
          List<Object[]> updatedAppliance = pi.getSession().createSQLQuery("select updated_appliance_brand, updated_appliance_nameofproduct, updated_appliance_modelnumber, updated_appliance_serialnumber from appliance_capture_retry where appliance_id = " + id).list();
          
          // The greeting is built once, from the owner of the first appliance; every appliance
          // here shares the same property, so later owners would give the same name.
          if(i == 0) {
            // The first name is escaped because it is placed inside a message that already
            // contains HTML markup.
            request.setAttribute("message", "Hello " + Element.escape(appliance.getRecallChek().getProperty().getFirstName()) + ". Thank you for completing your warranty registration. <br/>  "
                + "Below you will find references to " + applianceIds.size() + " appliances." 
                + "Please fill in this form so we can verify your appliances and monitor your recalls.");
          }
          log.debug("Got appliance belonging to " + appliance.getRecallChek().getProperty().getFirstName());
          
          inputs.add(new Hidden("appliance"+i,"ID",true,Input.Validation.STRING,"",""));
          formValues.put("appliance"+i,""+appliance.getId());
          
          // CHECK IF SOMETHING ALREADY IN FORM
          inputs.add(new Text("make"+i,"Make",true,Input.Validation.STRING,"*Make Required",""));
          // Indices 0 to 3 follow the column order of the retry query; a null retry value, such as
          // a brand not yet resubmitted, falls back to the appliance's stored brand.
          formValues.put("make"+i, updatedAppliance.get(0)[0] != null ? updatedAppliance.get(0)[0] : appliance.getBrand());
          inputs.add(new Text("Name"+i,"Name",true,Input.Validation.STRING,"*Appliance Name",""));
          formValues.put("Name"+i, updatedAppliance.get(0)[1] != null ? updatedAppliance.get(0)[1] : appliance.getNameOfProduct());
          inputs.add(new Text("model"+i,"Model Number",true,Input.Validation.STRING,"*Model Number Required",""));
          formValues.put("model"+i, updatedAppliance.get(0)[2] != null ? updatedAppliance.get(0)[2] : appliance.getModelNumber());
          inputs.add(new Text("serial"+i,"Serial Number",true,Input.Validation.STRING,"*Serial Number Required",""));
          formValues.put("serial"+i, updatedAppliance.get(0)[3] != null ? updatedAppliance.get(0)[3] : appliance.getSerialNumber());
          
          
          // The index only advances after all four fields are added, so each appliance's fields
          // share one suffix.
          i++;
          
            
          
        }
        inputs.add(new Submit("submit button", "Submit Appliances"));
        
       
      
        // Shown again after a refused post: what was posted, over what is stored.
        if(request.getAttribute("error") != null) {
          formValues.putAll(getValuesMap(request, new HashMap<String,String>()));
        }
        request.setAttribute("inputs", inputs);
        request.setAttribute("values", formValues);
        
      }
      // Both branches reach this forward, so an empty result and a filled form use the same page.
      request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response); 
    }
    catch (Exception ex) {
      log.error(ex,ex);
      // The forward may already have committed the response, and sending an error after that would
      // fail.
      if(!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }  
    finally {
      // The session is closed whether the lookup succeeded, failed or found nothing.
      if(pi != null) {
        pi.close();
      }
    }
  } //doGet()
  
  /**
   * (non-Javadoc)
   * @see net.rws.common.servlets.GenericForm#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    PersistenceInterface pi = null;
    try {
      pi = new PersistenceInterface();
      Map<String,String> errors = new HashMap<String,String>();
      // The same errors map is handed to getValuesMap and then added to below, so its entries and
      // the blank-field checks end up in one map.
      Map<String,Object> values = getValuesMap(request, errors);
      // A missing or non-numeric count makes parseInt throw, and the catch block answers with a
      // 500.
      int numAppliances = Integer.parseInt((String)values.get("AppliancesCount"));
      String encryptedId = request.getParameter("propertyId");
      
      for(int i = 0; i < numAppliances; i++) {
        String id = (String)values.get("appliance" + i);
        String make = (String)values.get("make" + i);
        String name = (String)values.get("Name" + i);
        String model =(String)values.get("model" + i);
        String serial = (String)values.get("serial" + i);
        // Blank fields are left out of values; each is required, as the form says.
        if(make == null) {
          errors.put("make" + i, "*Make Required");
        }
        if(name == null) {
          errors.put("Name" + i, "*Appliance Name");
        }
        if(model == null) {
          errors.put("model" + i, "*Model Number Required");
        }
        if(serial == null) {
          errors.put("serial" + i, "*Serial Number Required");
        }
        // Each posted id must belong to a product with the posted property reference; otherwise
        // the whole transaction is rolled back and a 403 is sent, even for the last appliance.
        Number owned = (Number)pi.getSession().createSQLQuery("select count(*) from appliances a inner join products p on a.recallchek = p.id where p.encryptedId = :encryptedId and a.id = :id")
            .setParameter("encryptedId", encryptedId)
            .setParameter("id", id != null ? Long.valueOf(id) : null)
            .uniqueResult();
        // A null count, or zero, counts as not owned.
        if(owned == null || owned.intValue() == 0) {
          pi.getSession().getTransaction().rollback();
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
        String updateQuery = "update appliance_capture_retry set updated_appliance_brand = :make, updated_appliance_nameofproduct = :name, updated_appliance_modelnumber = :model, updated_appliance_serialnumber = :serial where appliance_id = :id";
        // The update runs even when this group has blank fields; such updates stay uncommitted and
        // are undone by the rollback below.
        pi.getSession().createSQLQuery(updateQuery)
            .setParameter("make", make)
            .setParameter("name", name)
            .setParameter("model", model)
            .setParameter("serial", serial)
            .setParameter("id", id != null ? Long.valueOf(id) : null)
            .executeUpdate();
        
      } //for
      
      log.debug(values);
      // With an error nothing is stored: the form is shown again with the errors.
      if(!errors.isEmpty()) {
        pi.getSession().getTransaction().rollback();
        request.setAttribute("error", errors);
        // Because the error attribute is now set, doGet lays the posted values over the stored
        // ones before showing the form.
        doGet(request, response);
        return;
      }
      // Committed before the confirmation goes out, so it shows only what is stored.
      if(!pi.close()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      request.setAttribute("message", "Thank you. Your appliance information has been submitted.");
      request.setAttribute("inputs", new ArrayList<Element>());
      request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
      
     
    }
    catch(Exception ex) {
      log.error(ex,ex);
      if(pi != null) {
        // Rolling back here undoes any updates staged before the exception; the finally block
        // still closes the session.
        pi.getSession().getTransaction().rollback();
      }
      if(!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    finally {
      if(pi != null) {
        pi.close();
      }
    }
  } 
  
  @Override
  protected Class getDesignatedClass() {
    // This class supplies ClickThrough as the class that GenericForm is given.
    return ClickThrough.class;
  }
  
  protected String getDescription() {
    return "Thank you for helping us with your warranty information." + "Please submit your appliance information using the form below.";
  }

  @Override
  protected String getHeader() {
    return "Appliance resubmittal form";
  }

  @Override
  protected Map<String,Object> getFormValues(Class clazz, Object object,
      HttpServletRequest request) {
    // doGet and doPost build their inputs and values themselves, so this returns null.
    return null;
  }

  @Override
  protected List<Element> getPossibleElements(Object inputConditions) {
    // The input list is built in doGet, so this returns null.
    return null;
  }
} //Class
