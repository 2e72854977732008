/*
 * Handles an agency delete event from its metadata alone: the company id and BAM office id stored
 * by addDeleteAgencyTriggerEvent are parsed back and passed to BAMDashboardAPI2.deleteAgency.
 */
package net.telrenor.triggers;

import net.telrenor.data.export.BAMDashboardAPI2;
import net.rws.common.data.TriggerEvent;
import net.rws.common.triggers.TriggerEventHandler;

public class TriggerEventHandlerAgencyDelete extends TriggerEventHandler{

	public TriggerEventHandlerAgencyDelete(TriggerEvent triggerEvent) {
		super(triggerEvent);
	}
	
	public boolean handleTriggerEvent() {
		// A missing key reaches the parse as null, which throws NumberFormatException.
		long isgCompanyId = Long.parseLong(getTriggerEvent().getMetaData().get(TriggerEventUtility.ISG_COMPANY_ID));
		int bamOfficeId = Integer.parseInt(getTriggerEvent().getMetaData().get(TriggerEventUtility.BAM_ID));
		return BAMDashboardAPI2.deleteAgency(isgCompanyId, bamOfficeId);
	}
}
