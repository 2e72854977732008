/*
 * Turns a tracked e-mail link into a redirect. doGet takes a uuid from the request values and
 * finds the matching link record. It sends the browser to the link's URL, marks the link's e-mail
 * event as opened if it was not yet, and saves a click record. An unknown or invalid uuid gets a
 * 404 with an empty body; POST does nothing.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.EmailEventClick;
import net.telrenor.data.EmailEventLink;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

/**
 * @description: This servlet tracks any links clicked by the user
 */
public class EmailLink extends GenericForm {
  private static final long serialVersionUID = 1741926478444336281L;
    
  /**
   * (non-Javadoc)
   * @see net.rws.common.servlets.GenericForm#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The errors map is thrown away; only the values are used.
    Map<String,Object> values = getValuesMap(request, new HashMap<String,String>());
    String uuid = (String)values.get("id");
    PersistenceInterface pi = null;
    EmailEventLink link = null;
    EmailEventClick click = null;
    String redirect = null;
    
    // The lookup is skipped for an invalid uuid, leaving redirect null so the 404 branch below
    // answers.
    if(ValidationUtility.isValidString(uuid)) {
      try {
        pi = new PersistenceInterface("recalls");
        link = getEmailEventLink(pi, uuid);
        if(link != null) {
          redirect = link.getUrl();
          // The redirect goes out before the event and click are updated, so the browser moves on
          // even if saving fails; such an exception leaves the method after the session is closed.
          response.sendRedirect(redirect);
          response.getWriter().close();
          // Only the first click sets the opened time; later clicks leave it unchanged.
          if (link.getEmailEvent().getOpened() == null) { 
            link.getEmailEvent().setOpened(new Date());
          } // if
          click = new EmailEventClick(link);
          pi.save(click);
        } // if
      } finally {
        if(pi != null) {
          pi.close();
        }
      }
      
    } // if
    
    // Reached with a null redirect both when the uuid is invalid and when no link matches it.
    if (redirect == null) {
      response.setStatus(404);
      response.getOutputStream().flush();
      response.getOutputStream().close();
    } // if
  } // doGet()
  
  /**
   * (non-Javadoc)
   * @see net.rws.common.servlets.GenericForm#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // do nothing
  } // doPost()
  
  /* (non-Javadoc)
   * @see net.rws.common.servlets.GenericForm#getFormValues(java.lang.Class, java.lang.Object, javax.servlet.http.HttpServletRequest)
   */
  @Override
  protected Map<String, Object> getFormValues(Class clazz, Object object,
                                              HttpServletRequest request) {
    // The tracker never builds a form, so it has no form values to supply.
    return null;  // Not required for this servlet
  } // getFormValues();
  
  /* (non-Javadoc)
   * @see net.rws.common.servlets.GenericForm#getPossibleElements(java.lang.Object)
   */
  @Override
  protected List<Element> getPossibleElements(Object inputConditions) {
    // With no form there are no elements to offer, so this returns null.
    return null;  // Not required for this servlet
  } // getPossibleElements();
  
  /**
   * Finds the associated <code>EmailEventLink</code> object by the uuid given
   * @param pi
   * @param uuid
   * @return
   */
  private EmailEventLink getEmailEventLink(PersistenceInterface pi, String uuid) {
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    List<EmailEventLink> links = null;
    EmailEventLink link = null;
    constraints.add(new SearchCriteria("uuid",uuid,SearchCriteria.searchTypes.EQUALITY));
    links = (List<EmailEventLink>)pi.searchClassByCriteria(EmailEventLink.class, constraints);
    // With several matches the first one returned is used; with none the method returns null.
    if (links.size() > 0) {
      link = links.get(0);
    } // if
    return link;
  } // getEmailEventLink()
} //Class
