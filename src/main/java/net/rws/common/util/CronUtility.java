package net.rws.common.util;

/**
 * Helpers for jobs started by cron.
 */
public class CronUtility {

	/**
	 * True when another process runs a Java main class of that simple name, so a second start of
	 * a job can step aside. The current process is not counted.
	 */
	public static boolean isProcessRunning(String mainClassSimpleName) {
		long self = ProcessHandle.current().pid();
		return ProcessHandle.allProcesses().anyMatch(process -> process.pid() != self
				&& process.info().commandLine().map(line -> runsMainClass(line, mainClassSimpleName)).orElse(false));
	}

	private static boolean runsMainClass(String commandLine, String mainClassSimpleName) {
		for (String part : commandLine.split("\\s+")) {
			if (part.equals(mainClassSimpleName) || part.endsWith("." + mainClassSimpleName)) {
				return true;
			}
		}
		return false;
	}
}
