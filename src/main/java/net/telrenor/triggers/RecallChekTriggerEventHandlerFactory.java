/*
 * Picks the handler for a stored trigger event, first by its record class and then by its action
 * string. Agent and Agency map create, update and delete to their own handlers, while
 * ResidentialProperty maps only create. Any other class or action gives null, so the caller
 * receives no handler.
 */
package net.telrenor.triggers;

import net.telrenor.data.recallchek.Agent;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.recallchek.Agency;
import net.rws.common.data.TriggerEvent;
import net.rws.common.triggers.TriggerEventHandler;
import net.rws.common.triggers.TriggerEventHandlerFactory;

public class RecallChekTriggerEventHandlerFactory extends
		TriggerEventHandlerFactory {

	public TriggerEventHandler getTriggerEventHandler(TriggerEvent triggerEvent) {
		TriggerEventHandler triggerEventHandler = null;
		// Class names are compared exactly and case-sensitively against simple names, the same
		// form TriggerEventUtility writes; for example, "Agent" with action "update" gives a
		// TriggerEventHandlerAgentUpdate.
		if (triggerEvent.getRecordClass().equals(
				Agent.class.getSimpleName())) {
			triggerEventHandler = getAgentTriggerEventHandler(triggerEvent);
		} else if (triggerEvent.getRecordClass().equals(
				Agency.class.getSimpleName())) {
			triggerEventHandler = getAgencyTriggerEventHandler(triggerEvent);
		} else if (triggerEvent.getRecordClass().equals(
				ResidentialProperty.class.getSimpleName())) {
			triggerEventHandler = getResidentialPropertyEventHandler(triggerEvent);
		}

		// Stays null when the record class matches none of the three names.
		return triggerEventHandler;
	}

	private TriggerEventHandler getResidentialPropertyEventHandler(
			TriggerEvent triggerEvent) {
		TriggerEventHandler triggerEventHandler = null;

		// Only "create" is mapped, so "update" or "delete" events for a property fall to default
		// and return null.
		switch (triggerEvent.getAction()) {
		case "create":
			triggerEventHandler = new TriggerEventHandlerResidentialPropertyCreate(
					triggerEvent);
			break;
		default:
			break;
		}
		return triggerEventHandler;
	}

	private TriggerEventHandler getAgentTriggerEventHandler(
			TriggerEvent triggerEvent) {
		TriggerEventHandler triggerEventHandler = null;

		switch (triggerEvent.getAction()) {
		case "create":
			triggerEventHandler = new TriggerEventHandlerAgentCreate(
					triggerEvent);
			break;
		case "update":
			triggerEventHandler = new TriggerEventHandlerAgentUpdate(
					triggerEvent);
			break;
		case "delete":
			triggerEventHandler = new TriggerEventHandlerAgentDelete(
					triggerEvent);
			break;
		// As in each switch here, an unknown action leaves the handler null.
		default:
			break;
		}

		return triggerEventHandler;
	}

	private TriggerEventHandler getAgencyTriggerEventHandler(
			TriggerEvent triggerEvent) {
		TriggerEventHandler triggerEventHandler = null;

		switch (triggerEvent.getAction()) {
		case "create":
			triggerEventHandler = new TriggerEventHandlerAgencyCreate(
					triggerEvent);
			break;
		case "update":
			triggerEventHandler = new TriggerEventHandlerAgencyUpdate(
					triggerEvent);
			break;
		case "delete":
			triggerEventHandler = new TriggerEventHandlerAgencyDelete(
					triggerEvent);
			break;
		default:
			break;
		}

		return triggerEventHandler;
	}

}
