package net.rws.common.triggers;

import net.rws.common.data.PersistenceInterface;
import net.rws.common.data.TriggerEvent;

/**
 * Carries out one TriggerEvent, using the PersistenceInterface of the run that handles it.
 */
public abstract class TriggerEventHandler {

	private final TriggerEvent triggerEvent;

	private PersistenceInterface pi;

	protected TriggerEventHandler(TriggerEvent triggerEvent) {
		this.triggerEvent = triggerEvent;
	}

	/**
	 * True when the event was handled and can be removed.
	 */
	public abstract boolean handleTriggerEvent();

	public TriggerEvent getTriggerEvent() {
		return triggerEvent;
	}

	public PersistenceInterface getPi() {
		return pi;
	}

	public void setPi(PersistenceInterface pi) {
		this.pi = pi;
	}
}
