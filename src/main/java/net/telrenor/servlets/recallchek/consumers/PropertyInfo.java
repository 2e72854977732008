/*
 * Collects the property owner's name, address and one or more typed email addresses after payment.
 * Both handlers need the tempData session attribute left by the payment step and use its company
 * id to list the email types that company does not offer, which the form gets as
 * unavailableEmails. A valid POST stores the ResidentialProperty in the session and redirects to
 * the appliance page. An invalid one shows the form again with the entered property and the error
 * map.
 */
package net.telrenor.servlets.recallchek.consumers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.consumers.TempConsumerData;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class PropertyInfo extends HttpServlet
{

	private static final long serialVersionUID = 4444342889250493811L;
    private static final Logger log = Logger.getLogger(PropertyInfo.class);
    private static final String JSP = "/isg/recallchek/consumers/propertydata.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        HttpSession session = request.getSession();
        PersistenceInterface pi = null;
        // Requires the payment step to have run first: tempData is dereferenced below without a
        // null check.
        TempConsumerData tempData = (TempConsumerData)session.getAttribute("tempData");
        
        try
        {
            pi = new PersistenceInterface();
            // An empty property and an empty error map let the page render a blank form.
            request.setAttribute("property", new ResidentialProperty());
            request.setAttribute("error", new HashMap<String, String>());
            request.setAttribute("unavailableEmails",
            		getUnavailableEmailType(pi, request, tempData.getCompanyId()));
            request.getRequestDispatcher(JSP).forward(request, response);
        }
        finally
        {
            if(pi != null)
                pi.close();
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        HttpSession session = request.getSession();
        ResidentialProperty property = getPropertyFromForm(request, new ResidentialProperty());
        
        Map<String, String> errors = validateFormData(property);
        PersistenceInterface pi = null;
        
        try
        {
            pi = new PersistenceInterface();
            
            if(errors.size() == 0)
            {
                session.setAttribute("property", property);
                // The redirect makes the browser send a new GET to the appliance page; the
                // property reaches it only through the session.
                response.sendRedirect("/recallchek/consumers/applianceinfo");
                response.flushBuffer();
            }
            else
            {
                TempConsumerData tempData = (TempConsumerData)session.getAttribute("tempData");
                request.setAttribute("unavailableEmails",
                		getUnavailableEmailType(pi, request, tempData.getCompanyId()));
                request.setAttribute("error", errors);
                request.setAttribute("property", property);
                request.getRequestDispatcher(JSP).forward(request, response);
            }
        }
        finally
        {
            if(pi != null)
                pi.close();
        }
    }
    
    /**
     * Returns a new list holding the company's unavailable consumer email types, so callers can
     * change it without touching the preferences.
     */
    public static List<EmailType> getUnavailableEmailType(PersistenceInterface pi, HttpServletRequest request, long companyId)
    {
        List<EmailType> emailType = new ArrayList<EmailType>();
        BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
        emailType.addAll(company.getCompanyPreferences().getUnavailableConsumerEmails());
        
        return emailType;
    }
    
    /**
     * Fills the given property from parameters. Emails come from numbered pairs emailType0/email0
     * through emailType99/email99; gaps are allowed, and a pair with either side blank is skipped.
     * E.g. email0 and email3 with the same type give one map entry with both addresses joined by a
     * semicolon.
     */
    public ResidentialProperty getPropertyFromForm(HttpServletRequest request, ResidentialProperty property)
    {
        property.setFirstName(request.getParameter("firstName"));
        property.setLastName(request.getParameter("lastName"));
        
        String emailType, email;
        Map<EmailType, String> emails = new HashMap<EmailType, String>();
        for(int i=0; i < 100; i++)
        {
            emailType = request.getParameter("emailType" + i);
            email = request.getParameter("email" + i);
            if(ValidationUtility.isValidString(emailType) && ValidationUtility.isValidString(email))
            {
                email = email.trim();
                emailType = emailType.trim();
                // valueOf throws IllegalArgumentException when the converted web string names no
                // EmailType constant.
                EmailType emailTypeEnum = EmailType.valueOf(EmailType.webStringToEnumString(emailType));
                //Several addresses of the same type are joined with ';'
                if(emails.containsKey(emailTypeEnum))
                    emails.put(emailTypeEnum, emails.get(emailTypeEnum) + ";" + email);
                else
                    emails.put(emailTypeEnum, email);
            }
        }
        property.setEmails(emails);
        
        property.setStreet(request.getParameter("address"));
        property.setCity(request.getParameter("city"));
        property.setState(request.getParameter("state"));
        property.setZipcode(request.getParameter("zipcode"));
        
        return property;
    }
    
    /**
     * Returns field name to marker message and is empty when valid. An empty email map flags
     * email0. Otherwise each address is numbered by walking EmailType in declaration order and the
     * split addresses within each type, e.g. two addresses of the first present type and one of
     * the next get indexes 0, 1 and 2.
     */
    public static Map<String, String> validateFormData(ResidentialProperty property)
    {
        Map<String, String> invalidMap = new HashMap<String, String>();

        if(!ServletUtility.isValidString(property.getFirstName()))
            invalidMap.put("firstName", "*");
        if(!ServletUtility.isValidString(property.getLastName()))
            invalidMap.put("lastName", "*");
        
        if(property.getEmails().size() > 0)
        {
            int i = 0;
            for(EmailType emailType : EmailType.values())
            {
                if(property.getEmails().containsKey(emailType))
                {
                    String emailString = property.getEmails().get(emailType);
                    for(String email : SendEmail.getEmailList(emailString))
                    {
                        if(!ValidationUtility.isValidEmail(email))
                            invalidMap.put("email" + i, "*Required format XXX@XXX.XXX");
                        i++;
                    }
                }
            }
        }
        else
            invalidMap.put("email0", "*");
        
        if(!ServletUtility.isValidString(property.getStreet()))
            invalidMap.put("address", "*");
        // City and state are required only when the zipcode is not valid, so a blank city passes
        // when the zipcode is valid.
        if(!ServletUtility.isValidString(property.getCity()) && !ValidationUtility.isValidZipcode(property.getZipcode()))
            invalidMap.put("city", "*");
        if(!ServletUtility.isValidString(property.getState()) && !ValidationUtility.isValidZipcode(property.getZipcode()))
            invalidMap.put("state", "*");
        
        // A non-blank zipcode that fails is always flagged. A blank or missing one is flagged only
        // when city or state is also missing, so the form needs either a valid zipcode or both
        // city and state.
        if(property.getZipcode() != null && property.getZipcode().trim().length() != 0 && !ValidationUtility.isValidZipcode(property.getZipcode()))
            invalidMap.put("zipcode", "*Required Format DDDDD or DDDDD-DDDD");
        else if(!ValidationUtility.isValidZipcode(property.getZipcode()) && 
        		(!ServletUtility.isValidString(property.getState()) || 
        		 !ServletUtility.isValidString(property.getCity())))
            invalidMap.put("zipcode", "*Required Format DDDDD or DDDDD-DDDD");
        
        return invalidMap;
    }
}
