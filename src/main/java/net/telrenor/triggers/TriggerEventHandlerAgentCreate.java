/*
 * Handles an agent create event by loading the Agent for the event's record id and returning the
 * boolean result of BAMDashboardAPI2.createAgent for it.
 */
package net.telrenor.triggers;

import net.telrenor.data.export.BAMDashboardAPI2;
import net.telrenor.data.recallchek.Agent;
import net.rws.common.data.TriggerEvent;
import net.rws.common.triggers.TriggerEventHandler;
import net.rws.common.util.DatabaseRoutines;

public class TriggerEventHandlerAgentCreate extends TriggerEventHandler {
	public TriggerEventHandlerAgentCreate(TriggerEvent triggerEvent) {
		super(triggerEvent);
	}

	public boolean handleTriggerEvent() {
		Agent agent = DatabaseRoutines.getObjectById(getPi(), getTriggerEvent().getRecordId(), Agent.class);
		return BAMDashboardAPI2.createAgent(agent);
	}
}
