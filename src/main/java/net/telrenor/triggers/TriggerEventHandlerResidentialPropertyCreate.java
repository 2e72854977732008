/*
 * Handles a property create event, the only property action the factory maps, by loading the
 * ResidentialProperty for the event's record id and sending it to PriorityLabAPI.createProperty,
 * whose boolean becomes the handler's result.
 */
package net.telrenor.triggers;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PriorityLabAPI;
import net.rws.common.data.TriggerEvent;
import net.rws.common.triggers.TriggerEventHandler;
import net.rws.common.util.DatabaseRoutines;

public class TriggerEventHandlerResidentialPropertyCreate extends
		TriggerEventHandler {
	public TriggerEventHandlerResidentialPropertyCreate(
			TriggerEvent triggerEvent) {
		super(triggerEvent);
	}

	public boolean handleTriggerEvent() {
		ResidentialProperty residentialProperty = DatabaseRoutines
				.getObjectById(getPi(), getTriggerEvent().getRecordId(),
						ResidentialProperty.class);
		// a property that no longer exists counts as handled
		boolean created = true;
		if (residentialProperty != null) {
			created = PriorityLabAPI.createProperty(residentialProperty);
		}
		return created;
	}
}
