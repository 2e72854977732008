/*
 * Drains email events that another thread adds to a shared map and writes each one to the database
 * as an emailevents row plus a products_emailevents link row. Both threads lock the same map, and
 * run swaps its contents out before writing. After setFinish(true), one more drain pass begins
 * before the loop exits, so events added before the call are still written.
 */
package net.telrenor.controllers.recallchek.marketing;

import java.util.LinkedHashMap;
import java.util.Map;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;

public class EventLogger implements Runnable{

	//Parameters
	private static Logger log = Logger.getLogger(EventLogger.class);
	private Map<String,EmailEvent> events = null;
	private volatile boolean finish = false;
	
	//Constructor
	public EventLogger(Map<String,EmailEvent> events){
		this.events = events;
	}
	
	@Override
	public void run() {
		// Writes collected email events to the database until finished
		boolean finishLoop = false;
		// finishLoop records finish at the start of each pass, so the loop exits only after a pass
		// that began with finish already true.
		while(!finish || !finishLoop){
			PersistenceInterface pi = null;
			finishLoop = finish;
			Map<String,EmailEvent> workingEvents = getWorkingEvents();
			int i = 1;
			if(workingEvents.size()==0){
				try {
					// Waits five seconds before checking again when nothing was queued.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.error(e,e);
				}
				continue;
			}
			try{
				pi = new PersistenceInterface();
				for(Map.Entry<String,EmailEvent> entry:workingEvents.entrySet()){
					// Key holds tab separated values, the second one being the product id
					String[] identifier = entry.getKey().split("\t");
					// A key without a numeric second field throws here, outside the per-event try,
					// so the outer catch drops the rest of this drained batch.
					long productId = Long.parseLong(identifier[1]);
					EmailEvent emailEvent = entry.getValue();
										
					String email = emailEvent.getEmail();
					String emailType = String.valueOf(emailEvent.getEmailType());
					String emailUrl = String.valueOf(emailEvent.getEmailUrl());
					String insert1 = "insert into emailevents values(nextval('hibernate_sequence'), :email, :emailType, '"+FormatUtility.getDateTimeSQLString(emailEvent.getEventDate())+"', null, "+emailEvent.isSent()+", :emailUrl);";
					// lastval() returns the id just drawn by insert1 in the same session, so the
					// two statements must run back to back on one session.
					String insert2 = "insert into products_emailevents values ("+productId+", lastval());";
					
					//Log the event
					try {
						// i starts at 1 and is checked before it is incremented, so the session is
						// reopened before the 100th, 200th and later events. The reopen comes
						// before insert1, which keeps each insert pair on one session.
						if(i%100==0){
							pi.close();
							pi = new PersistenceInterface();
						}
						i++;
						log.info("Executing: "+insert1);
						log.info("Executing: "+insert2);
						pi.getSession().createSQLQuery(insert1)
							.setParameter("email", email)
							.setParameter("emailType", emailType)
							.setParameter("emailUrl", emailUrl)
							.executeUpdate();
						pi.getSession().createSQLQuery(insert2).executeUpdate();
					} catch (Exception e) {
						// A failing event is logged and skipped; the loop moves on to the next
						// event.
						log.error(e,e);
					}
				}
			}catch(Exception e){
				log.error(e,e);
			}finally{
				if(pi!=null)pi.close();
			}
		}
	}
	
	/**
	 * Copying and then clearing under the lock means each event is handed to only one pass.
	 */
	private Map<String,EmailEvent> getWorkingEvents(){
		// Creates a copy of the events container and clears the original to allow other threads adding content to it
		Map<String,EmailEvent> workingEvents = new LinkedHashMap<String,EmailEvent>();
		synchronized(events){
			workingEvents.putAll(events);
			events.clear();
		}
		return workingEvents;
	}

	//Getters and Setters
	public boolean isFinish() {
		return finish;
	}
	public void setFinish(boolean finish) {
		this.finish = finish;
	}
	
}
