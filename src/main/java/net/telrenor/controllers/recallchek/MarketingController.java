/*
 * Runs a monthly email job for the given date: the constructor first runs the newsletter pipeline,
 * then on day 1 emails each eligible agent a sample newsletter. sendMonthlyUpdates checks that
 * this month's content exists. It then starts three threads that share two LinkedHashMaps:
 * ContentRetriever gets emailContent, ContentSender gets emailContent and events, and EventLogger
 * gets events. The sample path fetches newsletter HTML over HTTP for each agent, puts a cover note
 * in front of it and sends it through sendNewsLetter.
 */
package net.telrenor.controllers.recallchek;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.campaigns.MetAnAgentCampaign;
import net.telrenor.controllers.recallchek.marketing.ContentRetriever;
import net.telrenor.controllers.recallchek.marketing.ContentSender;
import net.telrenor.controllers.recallchek.marketing.EventLogger;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendSendGridEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.RecallTrakContent;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class MarketingController {
	private static Logger log = Logger
			.getLogger(MarketingController.class);
	
	/**
	 * Runs the Monthly RecallTrak Newsletter process for the date passed in,
	 * and on the first day of the month sends the Monthly Sample to agents.
	 * @param args arg 0 host name arg 1 effective date - optional
	 */
	public static void main(String... args){
		// args[0] is required and is read outside the try, so calling with no arguments throws
		// before anything is logged.
		String host = args[0];
		String date = args.length > 1 ? args[1] : null;
		
		Date submissionDate = date != null ? FormatUtility.getDateFromField(date) :
				new Date();
		
		try{
		// All the work runs inside the constructor; any exception it throws is logged here and not
		// rethrown.
		new MarketingController(host, submissionDate);
		}catch(Exception e){
			log.error(e, e);
		}
	}
	
	public MarketingController(String host, Date submissionDate){
		sendMonthlyUpdates(host, submissionDate);
		
		// getDate() gives the day of the month in the local time zone, so samples go out only on
		// the 1st, after the monthly updates.
		if(submissionDate.getDate() == 1){
			log.info("Sending Monthly RecallTrak Samples to Agents");
			sendMonthlyAgentSamples(host);
		}
	}
	
	public void sendMonthlyAgentSamples(String host){
		PersistenceInterface pi = new PersistenceInterface();
		List<Long> agentIds = getMonthlySampleEligibleAgents(pi);
		// The counter rises only at the end of an iteration that completes, so skipped agents and
		// agents that throw do not count toward the session refresh; because it starts at 1, the
		// first refresh comes after 99 counted agents.
		int i = 1;
		
		// This method has no finally block, so the early return must close the session itself.
		if(!isContentSet(pi)){
			log.error("Content is not set");
			pi.close();
			return;
		}
		
		log.info("Sending RT Sample to " + agentIds.size() + " agents");
		for(Long agentId : agentIds){
			try{
				// Closing and reopening the PersistenceInterface drops whatever the old session
				// cached for the agents already processed.
				if(i % 100 == 0){  //refresh the session every 100 agents
					pi.close();
					pi = new PersistenceInterface();
				}
				
				Agent agent = DatabaseRoutines.getObjectById(pi, 
						agentId, Agent.class);
				// Property ids are found by the agent's emails, and any ids the agent's contacts
				// already hold are removed. The contacts for the remaining ids are added at the
				// front of the contact list.
				List<Long> recallchekIds = DatabaseRoutines.getPropertyIdsByAgentEmails(pi, 
						agent.getEmails());
				
				List<Long> unsavedRecallChekIds = AgentUtility.subtractPropertyIds(
						agent.getContacts(), recallchekIds);
				
				if(!ValidationUtility.isValidEmail(agent.getPrimaryEmail())){
					log.error("Invaid email for agent " + agent.getId());
					continue;
				}
				
				agent.getContacts().addAll(0, AgentUtility.getAgentContacts(pi, unsavedRecallChekIds));
				
				// && binds tighter than ||. An agent qualifies with a signup date after 1/1/2013,
				// or with at least one marketable contact. For example, an agent with no signup
				// date and one marketable contact still gets a sample.
				if(agent.getSignupDate() != null && agent.getSignupDate().after(FormatUtility.getDateFromField("1/1/2013")) ||
					AgentUtility.getMarketableAgentContact(agent.getContacts()).size() > 0){
					String agentUnsubscribe = "http://newsletter-service.example/StopSoliciting?" +
							"agentId=" + agentId + "&emailType=AgentRTSample";
					
					String html = "<div style=\"color:black; width: 600px\">" +
							agent.getFirstName() + " " + agent.getLastName() + "," +
							"<br/><br/>Below you will find a sample RecallTrak newsletter that your" +
							" past clients will receive this month as part of the RecallChek performed with " +
							"their home inspection." +
							"<br/><br/>If you need to update your contact information or your picture/logo in " +
							"the newsletter to your clients, you can do so by logging into your account at " +
							"<a href=\"http://newsletter-service.example\">newsletter-service.example</a>.  If you do not know your " +
							"username and password <a href=\"http://newsletter-service.example/isg/ForgotPassword.fjsp" +
							"\">Click Here</a> and submit your email address to receive your log in information " +
							"via email." +
							"<br/><br/>If you no longer wish to receive your monthly sample RecallTrak newsletter, " +
							"you may unsubscribe by <a href=\"" + agentUnsubscribe  + "\">Clicking Here</a>.</div>" +
									"<br/><br/>";
					
					// The content is requested with a fixed test address rather than the agent's
					// own address. It is added to html before the null check, but nothing is sent
					// when the fetch returned null.
					String contentHtml = getRTNewsLetterContent(host, "test@newsletter-service.example", 
							agent.getSignupCompanyId(), agent.getId());
					
					html += contentHtml;
					
					if(contentHtml == null){
						log.error("Failed to retrieve content for agent email " + agent.getId());
					}else if(!sendNewsLetter(new DateTime().monthOfYear().getAsText() + " Sample RecallTrak Email for " +
							agent.getFirstName() + " " + agent.getLastName(), html, agent.getPrimaryEmail())){
						log.warn("Failed to send sample recalltrak email to agent " + agent.getId());
					}else{
						log.info("Sent sample recalltrak newsletter to " + agent.getPrimaryEmail());
					}
				}else{
					log.info("No marketable properties for agent " + agent.getPrimaryEmail());
				}
				
				// Evicting the agent keeps loaded agents from piling up in the session between
				// refreshes.
				pi.getSession().evict(agent);
				i++;
			}catch(Exception e){
				log.error(e, e);
			}
		}
		pi.close();
	}
	
	private List<Long> getMonthlySampleEligibleAgents(PersistenceInterface pi){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("receiveMonthlySample", true, SearchCriteria.searchTypes.EQUALITY));
		// The PROJECTION criterion on id makes the search return agent ids, not Agent objects.
		constraints.add(new SearchCriteria("id", true, SearchCriteria.searchTypes.PROJECTION));
		
		return pi.searchClassByCriteria(Agent.class, constraints);
	}
	
	private boolean isContentSet(PersistenceInterface pi){
		// Only the first RecallTrakContent row is checked; an empty result makes get(0) throw.
		RecallTrakContent content = (RecallTrakContent)pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList<SearchCriteria>()).get(0);
		
		// Calendar.MONTH is zero-based and comes from the current clock, not from submissionDate.
		// Both the Maintenance_Minute key and the General_Content key must map to non-blank text.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String contentKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.Maintenance_Minute, month) + "-" + year;
		String contentToCheck = content.getContent().get(contentKey);
		
		if(contentToCheck == null || contentToCheck.trim().length() == 0) return false;
		
		contentKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.General_Content, month) + "-" + year;
		contentToCheck = content.getContent().get(contentKey);
		
		if(contentToCheck == null || contentToCheck.trim().length() == 0) return false;
		
		return true;
	}
	
	public void sendMonthlyUpdates(String host, 
			Date submissionDate){
		PersistenceInterface pi = null;
		
		Map<String, String[]> emailContent = new LinkedHashMap<String, String[]>();
		Map<String, EmailEvent> events = new LinkedHashMap<String, EmailEvent>();
		
		ContentRetriever contentRetriever = null;
		ContentSender contentSender = null;
		EventLogger eventLogger = null;
		Thread contentRetrieverThread = null;
		Thread contentSenderThread = null;
		Thread eventLoggerThread = null;
		
		log.info("Sending Monthly Solicitation to RecallChek/HOR Customers");
		
		try{
			pi = new PersistenceInterface();
			
			// The session is needed only for this check; a return here still passes through
			// finally, which closes pi.
			if(!isContentSet(pi)){
				log.error("Content is not set");
				return;
			}
			
			pi.close();
	
	
			contentRetriever = new ContentRetriever(host, 
					emailContent, submissionDate);
			contentSender = new ContentSender(emailContent,
					events);
			eventLogger = new EventLogger(events);
			
			contentRetrieverThread = new Thread(contentRetriever);
			contentSenderThread = new Thread(contentSender);
			eventLoggerThread = new Thread(eventLogger);
			
			contentRetrieverThread.start();
			contentSenderThread.start();
			eventLoggerThread.start();
			
			// Shutdown follows the data flow: the sender is told to finish only after the
			// retriever has ended, and the logger only after the sender has ended.
			contentRetrieverThread.join();
			contentSender.setFinish(true);
			contentSenderThread.join();
			eventLogger.setFinish(true);
			eventLoggerThread.join();
		}catch(InterruptedException e){
			log.error(e, e);
			// On failure every stage is flagged to finish, but none of the threads is joined here.
			if(contentRetriever != null) contentRetriever.setFinish(true);
			if(contentSender != null) contentSender.setFinish(true);
			if(eventLogger != null) eventLogger.setFinish(true);
		}catch(Exception e){
			log.error(e, e);
			if(contentRetriever != null) contentRetriever.setFinish(true);
			if(contentSender != null) contentSender.setFinish(true);
			if(eventLogger != null) eventLogger.setFinish(true);
		}finally{
			if(pi != null) pi.close();
		}
		
		log.info("Shutting down");
	}
	
	/**
	 * Returns the day of month as text, plus every later day up to 31 when the date is the last of
	 * its month. For example, 28 February in a non-leap year gives "28,29,30,31", and 15 April
	 * gives "15".
	 */
	public static String getCurrentDays(Date submissionDate){
		DateTime dateTime = new DateTime(submissionDate);
		List<Integer> days = new ArrayList<Integer>();
		int currentDay = dateTime.get(DateTimeFieldType.dayOfMonth());

		days.add(currentDay);
		
		if(isEndOfMonth(dateTime)) {
			for(int i = currentDay + 1; i <= 31; i++){
				days.add(i);
			}
		}
		
		String daysString = "";

		for(int i = 0; i < days.size(); i++){
			int day = days.get(i);
			
			// A lone day gets no comma, the last of several days gets no comma, and every other
			// day is followed by one.
			if(i == 0 && days.size() == 1){
				daysString += day;
			}else if(i != 0 && i == days.size() - 1){
				daysString += day;
			}else{
				daysString += day + ",";
			}
		}
		
		return daysString;
	}
	
	private static boolean isEndOfMonth(DateTime dateTime){
		int currentMonth = dateTime.get(DateTimeFieldType.monthOfYear());
		// The date counts as the end of the month when adding one day moves it into a different
		// month.
		DateTime newDateTime = dateTime.plusDays(1);
		int newMonth = newDateTime.get(DateTimeFieldType.monthOfYear());
		
		return currentMonth != newMonth;
	}
	
	private String getRTNewsLetterContent(String host, String email, long companyId, long agentId){
		DateTime today = new DateTime();
		// The mailer link carries a zero-based month taken from the current clock.
		// monthsFromInspection is always 0.
		int currentMonth = today.get(DateTimeFieldType.monthOfYear()) -1;
		int recalltraksSent = 0;

		String html = null;

        String newsletterLink = "http://" + host + "/isg/emails/RecallTrakAgentMailer?companyId=" 
				+ companyId
				+ "&agentId=" + agentId + "&email=" + email
				+ "&monthOfMailer=" + currentMonth + "&monthsFromInspection=" + recalltraksSent;
		

			log.info("Getting content from link " + newsletterLink);
			html = HttpUtil.getWebPage(newsletterLink);
			
		return html;
	}
	
	public static boolean sendNewsLetter(String subject, String html, String email){
		// Restricted addresses return false without sending. Otherwise the result is whatever
		// SendSendGridEmail.sendEmail reports, which the sample loop logs as success or failure.
		if(EmailUtility.isRestrictedServer(email)){
			log.warn("Not sending Newsletter to restricted server for " + email);
			return false;
		}else{
			return SendSendGridEmail.getInstance().sendEmail(MetAnAgentCampaign.RWS_SENDGRID_PASSWORD, 
					email, "reports@newsletter-service.example", subject, html);
		}
	}

}
