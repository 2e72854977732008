/*
 * Checks every 20 seconds whether a "pause.out" resource is visible to the thread's context class
 * loader and publishes the result in a volatile flag that other threads read. The loop stops after
 * setParentRunning(false), noticed once the current sleep ends.
 */
package net.telrenor.controllers.recallchek.marketing;

import org.apache.log4j.Logger;

public class PauseMonitor implements Runnable{

	private static Logger log = Logger.getLogger(PauseMonitor.class);
	
	/**
	 * False until the first check completes.
	 */
	private volatile boolean isPaused;
	private volatile boolean isParentRunning = true;

	@Override
	public void run() {
		while(isParentRunning()){
			try {
				// Paused while a "pause.out" resource is present on the classpath
				setPaused(Thread.currentThread().getContextClassLoader().getResource("pause.out")!=null);
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				log.error(e,e);
			}
		}
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public boolean isParentRunning() {
		return isParentRunning;
	}

	public void setParentRunning(boolean isParentRunning) {
		this.isParentRunning = isParentRunning;
	}
}
