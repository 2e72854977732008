/*
 * Scheduled entry point for trigger event processing: main calls the inherited run only when
 * CronUtility reports no process under this class name, and the two overrides supply the handler
 * factory and the database name.
 */
package net.telrenor.triggers;

import net.rws.common.triggers.TriggerEventHandlerCron;
import net.rws.common.triggers.TriggerEventHandlerFactory;
import net.rws.common.util.CronUtility;

import org.apache.log4j.Logger;

public class RecallChekTriggerEventHandlerCron extends TriggerEventHandlerCron {
	
	private static Logger log = Logger.getLogger(RecallChekTriggerEventHandlerCron.class);

	public static void main(String... args) {
		boolean processRunning = CronUtility
				.isProcessRunning("RecallChekTriggerEventHandlerCron");
		if (!processRunning) {
            try {
                new RecallChekTriggerEventHandlerCron().run();
            } catch (Exception e) {
                log.error(e, e);
            }
        }	
	}
	
	protected TriggerEventHandlerFactory getTriggerEventHandlerFactory() {
		return new RecallChekTriggerEventHandlerFactory();
	}
	
	protected String getDbName() {
		return "recalls";
	}
}
