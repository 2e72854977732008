/*
 * Receives Mandrill webhook calls and adds every event's recipient to a do-not-solicit list. The
 * mandrill_events parameter carries a JSON array of events. That array is wrapped in a root object
 * and parsed with XStream into a MandrillResponse. For each event that has a message email, the
 * lowercased address is saved as a NoSolicitation in the recalls database, unless it is already
 * there, along with the event name. GET and POST share one path; the reply is the text "received"
 * unless an exception answers 500.
 */
package net.telrenor.servlets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.NoSolicitation;
import net.telrenor.data.mail.MandrillClick;
import net.telrenor.data.mail.MandrillEvent;
import net.telrenor.data.mail.MandrillMessage;
import net.telrenor.data.mail.MandrillOpen;
import net.telrenor.data.mail.MandrillResponse;
import net.telrenor.data.mail.MandrillSmtpEvent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class MandrillWebhook extends GenericForm {
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
   	Map<String, String> errors = new HashMap<String, String>();
   	Map<String, Object> values = getValuesMap(request, errors);
   	String json = (String) values.get(MANDRILL_EVENTS);
   	MandrillResponse mandrillResponse = null;
   	NoSolicitation nosolicitation = null;
   	PersistenceInterface pi = null;
   	// A missing or blank payload skips all database work and still answers "received".
   	if (json != null && json.trim().length() > 0) {
   		// The bare array gets a single root named response, matching the alias in
   		// getMandrillResponse. Example: [{...}] becomes {"response" : {"events" : [{...}]}}.
   		json = "{\"response\" : {\"events\" : " + json + "}}";
   		mandrillResponse = getMandrillResponse(json);
   		try {
   			pi = new PersistenceInterface("recalls");
   			for (MandrillEvent event : mandrillResponse.getEvents()) {
   				// Events without a message, or whose message has no email, are skipped.
   				if (event.getMsg() == null || event.getMsg().getEmail() == null) {
   					continue;
   				}
   				// Lowercasing keeps the stored address and the duplicate lookup in the same case,
   				// whatever case the event uses.
   				String recipient = event.getMsg().getEmail().toLowerCase();
       			if (DatabaseRoutines.getNoSolicitations(pi, null, recipient).size() == 0) {
       				nosolicitation = new NoSolicitation();
       				nosolicitation.setEmail(recipient);
       				nosolicitation.setMandrillResponse(event.getEvent());
       				pi.save(nosolicitation);
       				log.info("Adding " + recipient + " to do not solicit list");
       			} else {
       				log.info(recipient + " is already on the do not solicit list.");
       			}
   			}
   			// A false result from close is turned into an exception, so the caller gets a 500
   			// instead of "received".
   			if (!pi.close()) {
   				throw new IllegalStateException("The do not solicit list was not saved");
   			}
   		} catch (Exception e) {
   			log.error(e, e);
   			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
   			return;
   		} finally {
   			if (pi != null) {
   				pi.close();
   			}
   		}
   	}
   	response.getWriter().write("received");
   	response.flushBuffer();
   }

   @Override
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
   	doGet(request, response);
   }

	private MandrillResponse getMandrillResponse(String json) {
		XStream xstream = new XStream(new JettisonMappedXmlDriver());
		// Default security plus the wildcard allow-list limits which types XStream will build to
		// those under net.telrenor.data.mail.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "net.telrenor.data.mail.**" });
		xstream.alias("response", MandrillResponse.class);
		// Implicit collections map the events, opens, clicks and smtp_events JSON arrays straight
		// onto list fields, with no wrapper element.
		xstream.addImplicitCollection(MandrillResponse.class, "events", MandrillEvent.class);
		xstream.addImplicitCollection(MandrillMessage.class, "opens", MandrillOpen.class);
		xstream.addImplicitCollection(MandrillMessage.class, "clicks", MandrillClick.class);
		xstream.addImplicitCollection(MandrillMessage.class, "smtp_events", MandrillSmtpEvent.class);
		return (MandrillResponse) xstream.fromXML(json);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
	
   private static final long serialVersionUID = -8689952125066528696L;
   private static Logger log = Logger.getLogger(MandrillWebhook.class);
   private static final String MANDRILL_EVENTS = "mandrill_events";
   private static final String HARD_BOUNCE = "hard_bounce";
   private static final String SOFT_BOUNCE = "soft_bounce";
   private static final String SPAM = "spam";
   private static final String UNSUB = "unsub";
   private static final String REJECT = "reject";
}
