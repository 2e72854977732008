package net.rws.common.triggers;

import net.rws.common.data.TriggerEvent;

/**
 * Chooses the handler of a TriggerEvent.
 */
public abstract class TriggerEventHandlerFactory {

	/**
	 * The handler of the event's record class and action, or null when there is none.
	 */
	public abstract TriggerEventHandler getTriggerEventHandler(TriggerEvent triggerEvent);
}
