/*
 * JSF view-scoped bean that removes an inspection property for the logged-in company, either on
 * its own or together with an emailed cancellation request. The page sets propertyId and
 * cancellationReason, then calls cancelInspection or removeRecallChekSubmit. Both actions end in
 * removeRecallChek, which does the ownership check and the deletion, and both report the outcome
 * as a FacesMessage.
 */
package net.telrenor.servlets.inspectors;

import java.io.Serializable;
import java.util.ArrayList;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;

@ManagedBean
@ViewScoped
public class DeleteProperty implements Serializable{
	private static final long serialVersionUID = 2808584525549236960L;
	  private static Logger log = Logger.getLogger (DeleteProperty.class);
	  private long propertyId;
	  private String cancellationReason;
	
	  /**
	   * Rejects a blank reason, then emails the reason as the HTML body, with the property id in
	   * the subject, to a fixed staff list before trying the removal.
	   */
	  public void cancelInspection() {
		    FacesContext context = FacesContext.getCurrentInstance();
		    String subject = "Delete Inspection - " + getPropertyId();
		    String html = getCancellationReason();
		    if (html == null || html.trim().length() == 0) {
	          context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Provide Explanation for Deletion"));
	          return;
		    }
		    
		    // The email goes out before the removal is attempted, so a missing or foreign property
		    // still produces a cancellation request, as the error text says.
		    SendEmail.sendMandrillHtmlEmail("info@company.example", "info@company.example", SendEmail.getEmailList("staff1@company.example, staff2@company.example"), new ArrayList<String>(), subject, html);
		    if (!removeRecallChek()) {
	          context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Property Not Found, RecallChek Not Removed; Cancellation Request sent"));
	          return;
		    }
	        context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "", "RecallChek Removed from Property and Cancellation Request sent"));
	  }
	  
	  /**
	   * Runs the removal alone, with no email and no reason required.
	   */
	  public void removeRecallChekSubmit() {
		    FacesContext context = FacesContext.getCurrentInstance();
		    if (!removeRecallChek()) {
	          context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Property Not Found, RecallChek Not Removed"));
	          return;
		    }
	        context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "", "RecallChek Removed from Property"));
	  }
	  
	  /**
	   * Returns true only when the property exists, the session has a companyId and
	   * ServletUtility.isPropertyOfCompany accepts the pair; the property is then passed, with the
	   * same persistence interface, to the admin servlet's deleteAppointment. Exceptions from
	   * loading or deleting propagate after pi is closed.
	   */
	  public boolean removeRecallChek() {
		    PersistenceInterface pi = null;
		    ResidentialProperty property = null;
		    boolean deleted = true;
		    try {
		      pi = new PersistenceInterface();
		      property = DatabaseRoutines.getObjectById(pi, getPropertyId(), ResidentialProperty.class);
		      Long companyId = JSFUtil.getSessionLongValue("companyId");
		      // only a property of the user's company or one of its sub-accounts
		      if (property != null && companyId != null
		          && ServletUtility.isPropertyOfCompany(property, DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class)))
		        net.telrenor.servlets.admin.DeleteProperty.deleteAppointment(pi, property);
		      else
		    	  deleted = false;
		    } 
		    finally {
		      if (pi != null)
		        pi.close();
		    } 
		    return deleted;
	  }
	  
	  public String getCancellationReason() {
		    return this.cancellationReason;
	  }
	  
	  public void setCancellationReason(String cancellationReason) {
		    this.cancellationReason = cancellationReason;
	  }
	  
	  public long getPropertyId() {
		    return this.propertyId;
	  }
	  
	  public void setPropertyId(long propertyId) {
	    this.propertyId = propertyId;
	  }
}
