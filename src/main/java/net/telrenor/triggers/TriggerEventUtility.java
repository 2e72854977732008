/*
 * Builds and saves the TriggerEvent records that the factory later dispatches, each holding the
 * record's simple class name, its id, an action string and optional metadata. Create and update
 * events carry null metadata. Delete events copy the BAM id and company id into metadata, which is
 * where the delete handlers read them. Every public add method ends in addTriggerEvent, which
 * saves through the given persistence interface.
 */
package net.telrenor.triggers;

import java.util.HashMap;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.data.TriggerEvent;

public class TriggerEventUtility {
	
	/**
	 * Keys shared with the delete handlers; renaming either makes handlers look up keys that saved
	 * events lack, so their parsing fails.
	 */
	public static final String BAM_ID = "bamId";
	public static final String ISG_COMPANY_ID = "isgCompanyId";
	
	public static void addPropertyTriggerEvent(PersistenceInterface pi, ResidentialProperty residentialProperty) {
		// Property events are always "create", the only action the factory handles for this class.
		addTriggerEvent(pi, ResidentialProperty.class.getSimpleName(), residentialProperty.getId(), "create", null);
	}
	
	public static void addCreateAgentTriggerEvent(PersistenceInterface pi, Agent agent) {
		addAgentTriggerEvent(pi, agent, "create", null);
	}
	
	public static void addUpdateAgentTriggerEvent(PersistenceInterface pi, Agent agent) {
		addAgentTriggerEvent(pi, agent, "update", null);
	}
	
	public static void addDeleteAgentTriggerEvent(PersistenceInterface pi, Agent agent) {
		// Values are stored as strings; for example, an agent with BAM id 42 in company 7 gives
		// bamId="42" and isgCompanyId="7", which the handler reads back with Integer.parseInt and
		// Long.parseLong.
		Map<String, String> metaData = new HashMap<>();
		metaData.put(TriggerEventUtility.BAM_ID, Integer.toString(agent.getBamAgentId()));
		metaData.put(TriggerEventUtility.ISG_COMPANY_ID, Long.toString(agent.getAgency().getCompany().getId()));
		addAgentTriggerEvent(pi, agent, "delete", metaData);
	}
	
	public static void addAgentTriggerEvent(PersistenceInterface pi, Agent agent, String action, Map<String, String> metaData) {
		addTriggerEvent(pi, Agent.class.getSimpleName(), agent.getId(), action, metaData);
	}
	
	public static void addCreateAgencyTriggerEvent(PersistenceInterface pi, Agency agency) {
		addAgencyTriggerEvent(pi, agency, "create", null);
	}
	
	public static void addUpdateAgencyTriggerEvent(PersistenceInterface pi, Agency agency) {
		addAgencyTriggerEvent(pi, agency, "update", null);
	}
	
	public static void addDeleteAgencyTriggerEvent(PersistenceInterface pi, Agency agency) {
		Map<String, String> metaData = new HashMap<>();
		metaData.put(TriggerEventUtility.BAM_ID, Integer.toString(agency.getBamOfficeId()));
		metaData.put(TriggerEventUtility.ISG_COMPANY_ID, Long.toString(agency.getCompany().getId()));
		addAgencyTriggerEvent(pi, agency, "delete", metaData);
	}
	
	public static void addAgencyTriggerEvent(PersistenceInterface pi, Agency agency, String action, Map<String, String> metaData) {
		addTriggerEvent(pi, Agency.class.getSimpleName(), agency.getId(), action, metaData);
	}
	
	public static void addTriggerEvent(PersistenceInterface pi, String simpleClassName,
			long recordId, String action, Map<String,String> metaData) {
		TriggerEvent triggerEvent = new TriggerEvent();
		triggerEvent.setAction(action);
		triggerEvent.setRecordClass(simpleClassName);
		triggerEvent.setRecordId(recordId);
		triggerEvent.setMetaData(metaData);
		pi.save(triggerEvent);
	}
}
