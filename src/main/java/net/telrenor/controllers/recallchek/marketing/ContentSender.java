package net.telrenor.controllers.recallchek.marketing;

import java.util.LinkedHashMap;
import java.util.Map;

import net.telrenor.controllers.recallchek.MarketingController;
import net.telrenor.data.EmailEvent;

import org.apache.log4j.Logger;

/**
 * Empties the shared emailContent map, sends each entry as a newsletter, and records the outcome
 * in events under the same key.
 */
public class ContentSender implements Runnable{

	//Parameters
	private static Logger log = Logger.getLogger(ContentSender.class);
	private Map<String,String[]> emailContent = null;
	private Map<String,EmailEvent> events = null;
	private volatile boolean finish = false;
	
	public ContentSender(Map<String,String[]> emailContent, Map<String,EmailEvent> events){
		//Initialize collections
		this.emailContent = emailContent;
		this.events = events;
	}
	
	@Override
	public void run() {
		// Sends emails if there is content
		try{
			boolean finishLoop = false;
			// finishLoop holds finish as read at the start of the pass, so one more full pass runs
			// after finish turns true. Content added before setFinish is still sent.
			while(!finishLoop || !finish){
				finishLoop = finish;
				Map<String,String[]> workingContent = getWorkingContent();
				if(workingContent.size()==0){
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						log.error(e,e);
					}
					continue;
				}
				for(Map.Entry<String,String[]> entry:workingContent.entrySet()){
					//Gather parameters from values
					String recipient = entry.getValue()[0];
					String subject = entry.getValue()[1];
					String content = entry.getValue()[2];
					String url = (entry.getValue().length>=4)?entry.getValue()[3]:null;
					
					boolean sent = false;
					// There are at most two attempts, 5 seconds apart, and the event records
					// whether either one succeeded.
					for(int i=0; i<2; i++){
						sent = MarketingController.sendNewsLetter(subject, content, recipient);
						if(sent){
							log.info("Sent RT Newsletter for "+entry.getKey());
							break;
						}
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							log.error(e,e);
						}
					}
					
					//Create an EmailEvent
					EmailEvent emailEvent = new EmailEvent(recipient, "RecallTrak", sent, url);
					
					synchronized(events){
						//Add the event to the map under the content's key
						events.put(entry.getKey(), emailEvent);
					}
				}
			}
		}catch(Exception e){
			log.error(e,e);
		}
	}
	
	/**
	 * Producers must lock on the same map object for this copy-and-clear to be safe against them.
	 */
	private Map<String,String[]> getWorkingContent(){
		// Creates a copy of the emailcontent container and clears the original to allow other threads adding content to it
		Map<String,String[]> workingContent = new LinkedHashMap<String,String[]>();
		synchronized(emailContent){
			workingContent.putAll(emailContent);
			emailContent.clear();
		}
		return workingContent;
	}

	//Getters and setters
	public boolean isFinish() {
		return finish;
	}
	public void setFinish(boolean finish) {
		this.finish = finish;
	}
	
}
