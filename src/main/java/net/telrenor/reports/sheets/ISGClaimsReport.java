/*
 * Builds a three-sheet claims workbook as ordered string grids, named for the day before the call.
 * getSheets opens one PersistenceInterface, runs three ClaimV2 searches through it and closes it
 * in a finally block even when a search throws. Each search filters by status and, optionally, by
 * whether finalApprovalDate is set, and sorts by approvedDate ascending. getClaimByStatus turns
 * each result into a header row followed by one row per claim, and the LinkedHashMap keeps the
 * sheets in the order they are put.
 */
package net.telrenor.reports.sheets;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.claims.ClaimV2;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.joda.time.DateTime;

public class ISGClaimsReport {

    /**
     * Evaluated on each call, so the title and file name carry the day before the call, however
     * long the JVM has run.
     */
    public static Date getYesterday() {
        return new DateTime().minusDays(1).toDate();
    }

    public static String getTitle() {
        return "ISG Claims " + FormatUtility.getDateString(getYesterday());
    }

    public static String getFileName() {
        // Reuses getTitle, so the file name carries the same date text; each call reads the clock
        // again, so calls made on either side of midnight can get different dates.
        return getTitle() + ".xls";
    }

    /**
     * Each value starts with the header row, so a status with no matching claims still gives a
     * one-row sheet. If the constructor or a search throws, the exception propagates after pi is
     * closed and no map is returned.
     */
    public static Map<String, List<List<String>>> getSheets() {
        PersistenceInterface pi = null;
        Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
        List<List<String>> claims = null;

        try {
            pi = new PersistenceInterface();
            // Passing null adds no finalApprovalDate criterion, so every Special Escalation claim
            // is listed whether or not its final approval date is set.
            claims = getClaimByStatus(pi, "Special Escalation", null);
            sheets.put("Special Escalation Claims", claims);

            // The same status is split two ways: true keeps claims whose finalApprovalDate is set
            // and false keeps those where it is null, so these two sheets divide the Approved
            // Pending Payment claims between them.
            claims = getClaimByStatus(pi, "Approved Pending Payment", true);
            sheets.put("Ready for Payment", claims);

            claims = getClaimByStatus(pi, "Approved Pending Payment", false);
            sheets.put("Final Review Needed", claims);
        } finally {
            if (pi != null) {
                pi.close();
            }
        }
        return sheets;
    }

    /**
     * Rows keep the search's approvedDate ascending order. Each row has 19 cells that match
     * getApprovedClaimsHeader position by position, so a new column has to be added to both
     * methods at the same index.
     */
    private static List<List<String>> getClaimByStatus(PersistenceInterface pi, String status, Boolean finalApprovalDateSet) {
        List<ClaimV2> claims = pi.searchClassByCriteria(ClaimV2.class, getClaimsByStatusConstraints(status, finalApprovalDateSet));
        List<List<String>> rows = new ArrayList<List<String>>();

        rows.add(getApprovedClaimsHeader());

        for (ClaimV2 claim : claims) {
            List<String> row = new ArrayList<String>();
            ResidentialProperty property = claim.getProduct().getProperty();
            BillableGroup company = property.getCompany();
            row.add(claim.getClaimNumber());
            row.add(claim.getStatus());
            // The approver is written as first and last name joined by a space; with no approver
            // the cell holds an empty string.
            row.add(claim.getApprovedBy() != null ? claim.getApprovedBy().getFirstName() + " " + claim.getApprovedBy().getLastName() : "");
            row.add(FormatUtility.getDateString(claim.getApprovedDate()));
            row.add(FormatUtility.formatPrice(claim.getAmountApproved(), 2));
            row.add(claim.getPayTo());
            row.add(claim.getClaimSystem().getSystem());
            row.add(claim.getDiagnosis());
            // The name and address cells come from the claim's property, while the mailing cells
            // after them come from the claim itself; the header labels the property address as
            // Claim Street, City, State and Zip Code.
            row.add(property.getFirstName());
            row.add(property.getLastName());
            row.add(property.getStreet());
            row.add(property.getCity());
            row.add(property.getState());
            row.add(property.getZipcode());
            row.add(claim.getMailingStreet());
            row.add(claim.getMailingCity());
            row.add(claim.getMailingState());
            row.add(claim.getMailingZipCode());
            // The billable group's company name fills the column headed Inspection Company.
            row.add(company.getCompanyName());
            rows.add(row);
        }
        return rows;
    }

    private static List<String> getApprovedClaimsHeader() {
        List<String> headers = new ArrayList<String>();

        headers.add("Claim #");
        headers.add("Claim Status");
        headers.add("Approved By");
        headers.add("Approval Date");
        headers.add("Amount Approved");
        headers.add("Pay To");
        headers.add("Claim System");
        headers.add("Diagnosis");
        headers.add("First Name");
        headers.add("Last Name");
        headers.add("Claim Street");
        headers.add("Claim City");
        headers.add("Claim State");
        headers.add("Claim Zip Code");
        headers.add("Mailing Street");
        headers.add("Mailing City");
        headers.add("Mailing State");
        headers.add("Mailing Zip Code");
        headers.add("Inspection Company");

        return headers;
    }

    /**
     * The status equality comes first, then an optional finalApprovalDate check, then the
     * ascending approvedDate order. For example, ("Approved Pending Payment", true) yields three
     * criteria and ("Special Escalation", null) yields two.
     */
    private static List<SearchCriteria> getClaimsByStatusConstraints(String status, Boolean finalApprovalDateSet) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("status", status, SearchCriteria.searchTypes.EQUALITY));

        // null means the final approval date is not filtered at all
        if (finalApprovalDateSet != null) {
            if (finalApprovalDateSet) {
                constraints.add(new SearchCriteria("finalApprovalDate", "finalApprovalDate", SearchCriteria.searchTypes.NOT_NULL));
            } else {
                constraints.add(new SearchCriteria("finalApprovalDate", "finalApprovalDate", SearchCriteria.searchTypes.NULL));
            }
        }

        constraints.add(new SearchCriteria("approvedDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return constraints;
    }
}
