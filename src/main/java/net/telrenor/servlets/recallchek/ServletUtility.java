/*
 * Static helpers shared by the recall servlets: reading and expiring request cookies, checking
 * that a company id belongs to a company or its sub-accounts, turning nullable strings and dates
 * into form-ready text, picking the user's employee role, and copying a classpath text file to a
 * response writer with optional HTML spliced in. The recall builders turn lists of identified
 * recalls into HTML; getResultRows first maps each distinct release number to a color, then emits
 * one row per match with a checkbox, a hidden similarity field and a match-strength drop-down
 * preset from any already-reported recall. Apart from the logger, nothing is shared between calls.
 */
package net.telrenor.servlets.recallchek;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;

import org.apache.log4j.Logger;

public class ServletUtility {
    private static Logger log = Logger.getLogger(ServletUtility.class);

    private static final String GREEN = "green";
    private static final String RED = "red";
    private static final String BLUE = "blue";
    private static final String SPRING_GREEN = "springgreen";
    private static final String PURPLE = "purple";
    private static final String AQUA = "aqua";
    private static final String BLACK = "black";
    private static final String CHARTREUSE = "Chartreuse";
    private static final String CORAL = "coral";
    private static final String TURQUOISE = "turquoise";
    private static final String CYAN = "cyan";
    private static final String GOLD = "gold";
    private static final String NAVY = "navy";
    private static final String SALMON = "salmon";
    private static final String TEAL = "teal";
    private static final String WHEAT = "wheat";
    private static final String SNOW = "snow";

    /**
     * Palette cycled by getRecallColors; its 17 entries are handed out in this order, so the first
     * distinct release number is always green and an eighteenth distinct one wraps back to green.
     * Entry 0 also colors the No Matches row.
     */
    private static final String[] RESULTS_COLORS = {
            GREEN,
            RED,
            BLUE,
            SPRING_GREEN,
            PURPLE,
            AQUA,
            BLACK,
            CHARTREUSE,
            CORAL,
            TURQUOISE,
            CYAN,
            GOLD,
            NAVY,
            SALMON,
            TEAL,
            WHEAT,
            SNOW};

    /**
     * Remove cookie from the response
     *
     * @param response the HttpServletResponse object
     * @param cookie   the Cookie object
     */
    public static void removeCookie(HttpServletResponse response, Cookie cookie) {
        // A null cookie is ignored. The replacement keeps the name but has an empty value and max
        // age 0, which tells the browser to delete it; browsers only apply this to a stored cookie
        // whose domain and path match the replacement's.
        if (cookie != null) {
            Cookie newCookie = new Cookie(cookie.getName(), "");
            newCookie.setMaxAge(0);
            // @TODO: Externally configure domain
            newCookie.setDomain("site.example");
            response.addCookie(newCookie);
        }
    }

    /**
     * Return a cookie for the specific name.
     *
     * @param cookies      An array of cookies
     * @param cookieName   The cookie name
     * @param defaultCookie A default value
     * @return The cookie
     */
    public static Cookie getCookie(Cookie[] cookies, String cookieName,
                                   Cookie defaultCookie) {
        // A null array is treated as empty, so the default comes back. The first cookie whose name
        // matches exactly wins; later duplicates are ignored.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            Cookie cookie = cookies[i];

            if (cookieName.equals(cookie.getName())) {
                return (cookie);
            }
        }

        return (defaultCookie);
    }

    /**
     * Return a cookie value for the specific name.
     *
     * @param cookies   An array of cookies
     * @param cookieName   The cookie name
     * @param defaultValue the default value to return if cookie is not found
     * @return The cookie value (or <code>defaultValue</code> if the cookie name wasn't found)
     */
    public static String getCookieValue(Cookie[] cookies, String cookieName,
                                        String defaultValue) {
        // Passing null as the default lets a missing cookie be told apart from one whose value is
        // empty, e.g. a cookie present with value "" returns "", not defaultValue.
        Cookie cookie = getCookie(cookies, cookieName, null);

        if (cookie != null) {
            return (cookie.getValue());
        } else {
            return (defaultValue);
        }
    }

    /**
     * @return whether the property is of the company or one of its sub-accounts; false for no company
     */
    public static boolean isPropertyOfCompany(ResidentialProperty property, BillableGroup company) {
        // Both null checks run before the id comparison, so a property without a company, or a
        // null company, gives false rather than reaching isCompanyIdValid.
        return property.getCompany() != null && company != null && isCompanyIdValid(property.getCompany().getId(), company);
    }

    /**
     * @param companyId the company id to check
     * @param company   the company to check
     * @return whether the residential property company id matches the company
     */
    public static boolean isCompanyIdValid(long companyId, BillableGroup company) {
        // True when the id is the company's own or any of its sub-accounts', e.g. company 5 with
        // sub-accounts 7 and 9 accepts 5, 7 and 9 and rejects 8. The company must not be null.
        if (companyId == company.getId()) {
            return true;
        }
        for (SubAccount account : company.getSubAccounts()) {
            if (companyId == account.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param date the date to transform
     * @return a standard format for the date ("MM/dd/yyyy")
     */
    public static String getDateString(Date date) {
        // A new formatter per call keeps threads from sharing one, since SimpleDateFormat holds
        // mutable state. A null date yields an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        return date != null ? sdf.format(date) : "";
    }

    /**
     * @param string the string to start with
     * @return whether the string is valid (not null or empty spaces)
     */
    public static boolean isValidString(String string) {
        return string != null && string.trim().length() > 0;
    }

    /**
     * @param string a string to check if empty
     * @return what to place into a form field value
     */
    public static String getFormValue(String string) {
        // Null or whitespace-only becomes ""; anything else is returned untrimmed, so " a " stays
        // " a ".
        return string == null || string.trim().length() == 0 ? "" : string;
    }

    /**
     * @param value               the value to check
     * @return a checkbox form value
     */
    public static String getChecked(String value) {
        // The leading space lets the result be appended straight after an input tag's other
        // attributes.
        return value != null && value.trim().length() > 0 ? " checked" : "";
    }

    /**
     * @param request the http servlet request
     * @return the string to place into a form field value from a request parameter
     */
    public static String getFormValues(HttpServletRequest request, Map<String, Boolean> badData, String key) {
        // Any entry for the key in badData blanks the field, even one mapped to false, because
        // only a null lookup counts as good. Otherwise the raw parameter is echoed back, or ""
        // when absent.
        return (badData.get(key) == null && request.getParameter(key) != null) ?
                request.getParameter(key) : "";
    }

    /**
     * @param request the request params
     * @return the string to place into a form field value from a request parameter value
     */
    public static String getFormValues(Map<String, String> request, Map<String, Boolean> badData, String key) {
        // Same rule as the request version, reading from an already-collected parameter map.
        return (badData.get(key) == null && request.get(key) != null) ?
                request.get(key) : "";
    }

    public static String getFormValues(String value, Map<String, Boolean> badData, String key) {
        // Same rule again for a value the caller has already looked up; key is used only for the
        // badData lookup.
        return (badData.get(key) == null && value != null) ?
                value : "";
    }

    public static String getUserRole(HttpServletRequest request) {
        // Returns the first role in EMPLOYEE_ROLES order that the container says the user holds,
        // so a user in several roles gets the earliest listed one; null if none match.
        String userRole = null;
        for (String role : ServletConstants.EMPLOYEE_ROLES) {
            if (request.isUserInRole(role)) {
                userRole = role;
                break;
            }
        }
        return userRole;
    }

    public static void writeResponseFromFile(String filename, PrintWriter out, HttpServletRequest request) {
        try {
            // The resource is found through the thread's context class loader and opened as a
            // File, so it has to exist as a plain file: URI on disk. Read and URI errors are
            // logged, and whatever was already written stays in the output.
            URI fileUri = Thread.currentThread().getContextClassLoader().getResource(filename).toURI();
            BufferedReader reader = new BufferedReader(new FileReader(new File(fileUri)));
            String line = null;
            try {
                while((line = reader.readLine()) != null) {
                    out.println(line);
                }
            } finally {
                // Closing in finally releases the file even when writing a line fails.
                reader.close();
            }
        } catch (IOException e) {
            log.error(e);
        } catch (URISyntaxException e) {
            log.error(e);
        }
    }

    public static void writeDynamicResponseWithFile(String filename, PrintWriter out, HttpServletRequest request,
                                                    String html) {
        try {
            URI fileUri = Thread.currentThread().getContextClassLoader().getResource(filename).toURI();
            BufferedReader reader = new BufferedReader(new FileReader(new File(fileUri)));
            String line = null;
            boolean foundLine;
            try {
                while((line = reader.readLine()) != null) {
                    foundLine = false;
                    // Every line containing the opening quote div gets html appended right after
                    // it on the same output line, so the injected markup lands inside that div;
                    // foundLine keeps such a line from also being printed a second time.
                    if(line.contains("<div id=\"quote\">")) {
                        foundLine = true;
                        out.println(line + html);
                    }
                    if(!foundLine) {
                        out.println(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            log.error(e);
        } catch (URISyntaxException e) {
            log.error(e);
        }
    }

    /**
     * Builds one row per recall with a View link, product name, brand and model in green, and the
     * label the reverse match-strength map gives for the minimum similarity; a similarity without
     * a label is concatenated as the text null. An empty list gives an empty table.
     */
    public static String getIdentifiedRecallsTable(List<IdentifiedRecall> recalls) {
        String html = "";
        html = "<table style=\"border-spacing: 12px\">\n";
        for (IdentifiedRecall recall : recalls) {
            html += "<tr>\n";
            html += "<td><a href=\"/isg/employees/recallchek/ViewRecall?id=" +
                    recall.getRecall().getId() + "\" target=\"_blank\">View</a></td>";
            html += "<td><font color=\"green\">" + recall.getRecall().getNameOfProduct() + "</font></td>";
            html += "<td><font color=\"green\">" + recall.getRecall().getBrand() + "</font></td>";
            html += "<td><font color=\"green\">" + recall.getRecall().getModelNumber() + "</font></td>";
            html += "<td>" + ServletConstants.getReverseMatchStrengthMap().get(
                    recall.getMinimumSimilarity()) + "</td>";
            html += "</tr>";
        }
        html += "</table>";
        return html;
    }

    public static String getResultRows(List<IdentifiedRecall> matchedRecalls, int checkBoxIndex, List<IdentifiedRecall> reportedRecalls) {
        Map<String, String> recallColors = getRecallColors(matchedRecalls);
        StringBuilder rows = new StringBuilder();
        // An empty match list still yields one row so the results area is not blank.
        if(matchedRecalls.size() == 0) {
            rows.append("<tr><td/><td><font color=" + RESULTS_COLORS[0] + "/>No Matches</font></td></tr>");
        }
        // At most MAX_RESULTS rows are emitted, but colors were assigned above over the full list,
        // so a release number's color does not depend on the cap.
        for(int i = 0; i < matchedRecalls.size() && i < ServletConstants.MAX_RESULTS; i++) {
            IdentifiedRecall matchedRecall = matchedRecalls.get(i);
            // Suffix shared by the row's form fields, e.g. checkBoxIndex 3 and i 0 give "3-0",
            // naming selectResult3-0 and matchStrength3-0.
            String index = checkBoxIndex + "-" + i;
            IdentifiedRecall reportedRecall = null;
            String selectedMatchStrength = null;
            String releaseNumber = matchedRecall.getRecall().getReleaseNumber1() + "-" + matchedRecall.getRecall().getReleaseNumber2();
            // Finds the reported recall with the same recall id; the loop does not stop at a hit,
            // so if several match, the last one sets the checkbox and preselected strength. An
            // unmapped similarity becomes "", which matches no option.
            for(IdentifiedRecall recall : reportedRecalls) {
                if(recall.getRecall().getId() == matchedRecall.getRecall().getId()) {
                    reportedRecall = recall;
                    selectedMatchStrength = ServletConstants.getReverseMatchStrengthMap().get(reportedRecall.getMinimumSimilarity());
                    selectedMatchStrength = selectedMatchStrength == null ? "" : selectedMatchStrength;
                    if(log.isDebugEnabled()) {
                        log.debug("Setting selectedMatchStrength to " + selectedMatchStrength);
                    }
                }
            }
            // The checkbox value is the IdentifiedRecall id, not the recall id. When nothing was
            // reported, selectedMatchStrength is null, no option is marked selected and the
            // browser shows Match, the first one.
            rows.append(getRecallRow(matchedRecall.getRecall(), recallColors.get(releaseNumber)) + "<td colspan=\"2\">Select" +
                    "<input type=checkbox name=selectResult" + (checkBoxIndex) + "-" + i + " id=\"selectResult" + (checkBoxIndex) + "-" + i + "\" value=" + matchedRecall.getId() +
                    (reportedRecall != null ? " checked" : "") + " />" +
                    "<input type=\"hidden\" value=\"" + matchedRecall.getMinimumSimilarity() + "\" name=\"minSim" + (checkBoxIndex) + i + "\" id=\"minSim" + (checkBoxIndex) + i + "\"/>" +
                    "<select name=matchStrength" + index + " id=\"matchStrength" + index + "\" >" +
                    getOption("Match", selectedMatchStrength) +
                    getOption("Potential Match", selectedMatchStrength) +
                    getOption("Partial Match", selectedMatchStrength) +
                    getOption("Unlikely Match", selectedMatchStrength) +
                    getOption("Very Unlikely Match", selectedMatchStrength) +
                    getOption("Admin Review", selectedMatchStrength) +
                    "</select></td></tr>"
            );
        }
        return rows.toString();
    }

    /**
     * Colors are given in order of first appearance of each release-number pair, e.g. pairs 10-1,
     * 10-1, 10-2 give green, green, red; the counter advances only on a new pair, so repeats do
     * not skip colors.
     */
    private static Map<String, String> getRecallColors(List<IdentifiedRecall> recalls) {
        Map<String, String> recallColors = new HashMap<String, String>();
        int i = 0;
        for(IdentifiedRecall recall : recalls) {
            String releaseNumber = recall.getRecall().getReleaseNumber1() + "-" + recall.getRecall().getReleaseNumber2();
            if(!recallColors.containsKey(releaseNumber)) {
                recallColors.put(releaseNumber, RESULTS_COLORS[i % RESULTS_COLORS.length]);
                i++;
            }
        }
        return recallColors;
    }

    public static String getOption(String value, String selectedMatchStrength) {
        // Exact, case-sensitive comparison; a null selection selects nothing.
        boolean isSelected = value.equals(selectedMatchStrength);
        return isSelected ? "<option selected>" + value + "</option>" : "<option>" + value + "</option>";
    }
    private static String getRecallRow(Recall recall, String color) {
        // Opens a row and fills four cells but leaves it open; getResultRows appends the select
        // cell and the closing tr.
        return "<tr><td align=center><a target=\"_blank\" href=/isg/admin/recallchek/EditRecall?id=" +
                recall.getId() + ">View</td><td border=1><font color=" + color + ">" +
                recall.getNameOfProduct() + "</font></td><td><font color=" + color +
                ">" + recall.getBrand() + "</font></td><td><font color=" + color +
                ">" + recall.getModelNumber() + "</font></td>";
    }
}
