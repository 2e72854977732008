/*
 * Handles an agency update event by loading the Agency for the event's record id and returning the
 * boolean result of BAMDashboardAPI2.updateAgency for that object.
 */
package net.telrenor.triggers;

import net.telrenor.data.export.BAMDashboardAPI2;
import net.telrenor.data.recallchek.Agency;
import net.rws.common.data.TriggerEvent;
import net.rws.common.triggers.TriggerEventHandler;
import net.rws.common.util.DatabaseRoutines;

public class TriggerEventHandlerAgencyUpdate extends TriggerEventHandler {
	public TriggerEventHandlerAgencyUpdate(TriggerEvent triggerEvent) {
		super(triggerEvent);
	}
	
	public boolean handleTriggerEvent() {
		Agency agency = DatabaseRoutines.getObjectById(getPi(), getTriggerEvent().getRecordId(), Agency.class);
		return BAMDashboardAPI2.updateAgency(agency);
	}
}
