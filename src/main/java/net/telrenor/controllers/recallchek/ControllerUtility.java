/*
 * Checks whether a process is running by sending ps -ewf through grep under /bin/sh and counting
 * the output lines that do not contain grep.
 */
package net.telrenor.controllers.recallchek;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ControllerUtility {
    
    private static Logger log = Logger.getLogger(ControllerUtility.class);

    /**
     * Args are joined with a backslash-escaped space so the shell passes grep a single pattern;
     * e.g. "java" with {"a","b"} becomes "java\ a\ b".
     */
    public static boolean isProcessRunning(String processName, String[] args) {
        String argString = "";
        if(args.length > 0){
            argString = "\\ "+(StringUtils.join(args, "\\ "));
        }
        return isProcessRunning(processName+argString);
    }
    
    public static boolean isProcessRunning(String processName) {
        boolean isRunning = false;
        String[] cmd = { "/bin/sh", "-c", "ps -ewf | grep " + processName };
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String s = null;
            int i = 0;
            while ((s = stdInput.readLine()) != null) {
                if (!s.contains("grep")) {
                    ++i;
                }
            }
            // At least two non-grep lines are needed for true; an IOException is logged and gives
            // false.
            isRunning = i > 1;
            stdInput.close();
        } catch (IOException e) {
            log.error(e,e);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return isRunning;
    }
}
