package net.rws.common.triggers;

import java.util.ArrayList;
import java.util.List;

import net.rws.common.data.PersistenceInterface;
import net.rws.common.data.TriggerEvent;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Handles the queued TriggerEvents of a pool, oldest first. An event is deleted once its handler
 * returns true; an event without a handler, or whose handler fails, stays queued for the next
 * run. Each event is committed on its own, so one failure does not undo the others.
 */
public abstract class TriggerEventHandlerCron {
	private static Logger log = Logger.getLogger(TriggerEventHandlerCron.class);

	protected abstract TriggerEventHandlerFactory getTriggerEventHandlerFactory();

	protected abstract String getDbName();

	@SuppressWarnings("unchecked")
	public void run() {
		TriggerEventHandlerFactory factory = getTriggerEventHandlerFactory();
		List<Long> eventIds;
		PersistenceInterface pi = new PersistenceInterface(getDbName());
		try {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
			eventIds = pi.searchClassByCriteria(TriggerEvent.class, constraints);
		} finally {
			pi.close();
		}
		for (Long eventId : eventIds) {
			pi = new PersistenceInterface(getDbName());
			try {
				TriggerEvent event = (TriggerEvent) pi.getSession().get(TriggerEvent.class, eventId);
				TriggerEventHandler handler = event != null ? factory.getTriggerEventHandler(event) : null;
				if (handler == null) {
					log.warn("No handler for trigger event " + eventId);
					continue;
				}
				handler.setPi(pi);
				if (handler.handleTriggerEvent()) {
					pi.delete(event);
				} else {
					log.warn("Trigger event " + eventId + " was not handled; it stays queued");
				}
			} catch (RuntimeException e) {
				log.error("Trigger event " + eventId + " failed", e);
			} finally {
				pi.close();
			}
		}
	}
}
