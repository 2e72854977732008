/*
 * Orders Response objects newest first by comparing their creation dates and flipping the sign
 * with -1.
 */
package net.telrenor.comparator;

import java.util.Comparator;

import net.telrenor.data.hor.Response;

import org.apache.log4j.Logger;

public class ResponseComparator implements Comparator<Response> {
    private static Logger log = Logger.getLogger(ResponseComparator.class);

    public int compare(Response o1, Response o2) {
        return o1.getDateCreated().compareTo(o2.getDateCreated()) * -1;
    }
}
