/*
 * Supplies extra fixed invoice entries keyed by numeric id: the public method returns a new empty
 * map, and the private helper adds one fixed-cost entry to a caller's map.
 */
package net.telrenor.util.billing;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.InvoiceEntry;
import net.rws.common.FormatUtility;

public class MiscellaneousFees {

    public static Map<Long, List<InvoiceEntry>> getHomeInspectorMiscellaneousMonthlyFees(Date startDate, Date endDate) {
        return new HashMap<Long, List<InvoiceEntry>>();
    }
    
    private static void addRIAMiscFees(Date invoiceStartDate, Map<Long, List<InvoiceEntry>> miscFees) {
        Date startDate = FormatUtility.getDateFromField("2/1/21");
        Date endDate = FormatUtility.getDateFromField("1/31/22");
        
        // Added only when the invoice start is strictly before the cutoff; put replaces any list
        // already under this key, and the Arrays.asList list is fixed-size.
        if (invoiceStartDate.before(endDate)) {
            InvoiceEntry invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(2500.00f);
            invoiceEntry.setDescription("Monthly fee for Alex Sample");
            miscFees.put(127934210l, Arrays.asList(new InvoiceEntry[] { invoiceEntry }));
        }
    }
}
