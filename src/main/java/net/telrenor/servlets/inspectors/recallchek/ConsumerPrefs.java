/*
 * Edits the consumer portal preferences of the session's company or of one of its sub-accounts,
 * chosen by name. doGet loads the company from the session id, picks the account to change, copies
 * its stored preferences into request attributes and forwards to the JSP. doPost reads the
 * submitted price, currency, promo codes, email-type checkboxes, welcome content, video embed code
 * and the two flags, then validates them. Only when there are no errors does it write them into
 * that account's preferences. In either case it sends the submitted values and any errors back to
 * the same JSP. Both methods use the same key constants, which serve as request parameter names
 * and as request attribute names, so the JSP renders the same way after a GET or a POST.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;

public class ConsumerPrefs extends HttpServlet {

    private static final long serialVersionUID = -5835546050930571734L;
    private static Logger log = Logger.getLogger(ConsumerPrefs.class);

    /**
     * Each key is both the name of the request parameter that doPost reads and the name of the
     * attribute the JSP receives; PROMO_CODE, PROMO_PRICE and PROMO_DESCRIPTION also take a row
     * index as a suffix, as in promoCode0.
     */
    public static final String CONSUMER_PRICE = "price";
    public static final String CURRENCY = "currency";
    public static final String PROMO_CODE = "promoCode";
    public static final String PROMO_PRICE = "promoPrice";
    public static final String PROMO_DESCRIPTION = "promoDescription";
    public static final String NUM_PROMOS = "numPromos";
    public static final String ERRORS = "errors";
    public static final String COMPANY_NAME_LOOKUP = "companyNameLookup";
    public static final String COMPANY_NAME_SELECTED = "companyNameSelected";
    public static final String UNAVAILABLE_EMAILS = "unavailableEmails";
    public static final String SHOW_WELCOME = "showWelcome";
    public static final String SHOW_HEADER = "showHeader";
    public static final String WELCOME_CONTENT = "rte1";
    public static final String VIDEO_EMBED = "videoEmbed";

    public static final int EMPTY_PROMOS = 10;

    private static final String JSP = "/isg/inspectors/recallchek/ConsumerPrefs.fjsp";

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The session must already hold companyId; unboxing a missing attribute throws
        // NullPointerException.
        HttpSession session = request.getSession(true);
        PersistenceInterface pi = null;

        try {
            // set up persistence
            pi = new PersistenceInterface();

            // get the session values
            long companyId = (Long) session.getAttribute("companyId");
            BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);

            // The freshly loaded company replaces the session copy on every GET and POST.
            session.setAttribute("currentInspectorGroup", currentInspectorGroup);
            String companyNameSelect = request.getParameter(COMPANY_NAME_SELECTED);

            BillableGroup toChange = null;

            // A null name, or one equal to the main company's name, selects the main company; any
            // other name is looked up among its sub-accounts. For example, a sub-account called
            // North selects that sub-account.
            if (companyNameSelect != null
                    && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())) {
                toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect,
                    currentInspectorGroup.getSubAccounts());

            }
            else {
                toChange = currentInspectorGroup;
            }

            setConsumerPrefsAttributes(request, toChange);

            // The account-name list starts with the main company, followed by its sub-accounts.
            request.setAttribute(COMPANY_NAME_LOOKUP, getAllAccountNames(currentInspectorGroup));
            request.setAttribute(COMPANY_NAME_SELECTED, companyNameSelect);

            RequestDispatcher dispatcher = request.getRequestDispatcher(getJsp());
            dispatcher.forward(request, response);

        }
        finally {
            if (pi != null) {
                pi.close();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = request.getSession(true);
        PersistenceInterface pi = null;

        try {
            // set up persistence
            pi = new PersistenceInterface();

            // get the session values
            long companyId = (Long) session.getAttribute("companyId");
            BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
            session.setAttribute("currentInspectorGroup", currentInspectorGroup);

            String companyNameSelect = request.getParameter(COMPANY_NAME_SELECTED);

            Map<String, String> errors = new HashMap<String, String>();
            // Linked maps keep the promo codes in form row order, so they are shown again in the
            // order they were entered.
            Map<String, Float> promoCodes = new LinkedHashMap<String, Float>();
            Map<String, String> promoCodeDescriptions = new LinkedHashMap<String, String>();

            List<ResidentialProperty.EmailType> unavailableEmailType = null;
            String price = request.getParameter(CONSUMER_PRICE);

            BillableGroup toChange = null;

            // get all params from the request that we are interested in
            String videoEmbedCode = null;
            String welcomeContent = null;
            String showHeader = null;
            String showWelcome = null;
            String currency = null;

            if (companyNameSelect != null
                    && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())) {
                toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect,
                    currentInspectorGroup.getSubAccounts());

            }
            else {
                toChange = currentInspectorGroup;
            }

            // An email type whose checkbox parameter is missing becomes unavailable to consumers.
            unavailableEmailType = getUnavailableEmailType(request);

            // get the promo codes from the request
            getPromoCodes(request, errors, toChange.getCompanyPreferences().getPromoCodes().size(),
                promoCodes, promoCodeDescriptions);

            videoEmbedCode = request.getParameter(VIDEO_EMBED);
            welcomeContent = request.getParameter(WELCOME_CONTENT);
            showHeader = request.getParameter(SHOW_HEADER);
            showWelcome = request.getParameter(SHOW_WELCOME);
            currency = request.getParameter(CURRENCY);

            // validate the contents
            validatePromoCodes(promoCodes, errors);
            // Error keys match the field names, so the JSP can show each message next to its
            // field.
            validateConsumerPrice(price, errors);

            // can't be longer than 1,000 chars
            if (videoEmbedCode != null && videoEmbedCode.length() > 1000) {
                errors.put(VIDEO_EMBED, "*Video Embed Code may not exceed 1000 characters");
            }

            // can't be longer than 5,000 chars, formatting included
            if (welcomeContent != null && welcomeContent.length() > 5000) {
                errors
                    .put(
                        WELCOME_CONTENT,
                        "*Welcome content may not exceed 5000 characters, including formatting characters only visible when \"View Source\" is selected.");
            }

            if (companyNameSelect != null
                    && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())) {
                toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect,
                    currentInspectorGroup.getSubAccounts());

            }
            else {
                toChange = currentInspectorGroup;
            }

            // if there are no errors, save the preferences and set the message
            if (errors.size() == 0) {
                toChange.getCompanyPreferences().setShowWelcomePage(showWelcome != null);
                toChange.getCompanyPreferences().setShowHeader(showHeader != null);
                toChange.getCompanyPreferences().setVideoEmbedCode(videoEmbedCode);
                toChange.getCompanyPreferences().setConsumerWelcomeContent(welcomeContent);
                // formatPrice is reached only after validateConsumerPrice has found no error, so
                // the price string parses.
                toChange.getCompanyPreferences().setConsumerCost(formatPrice(price, 2));
                toChange.getCompanyPreferences().setPromoCodes(promoCodes);
                toChange.getCompanyPreferences().setPromoCodeDescriptions(promoCodeDescriptions);
                toChange.getCompanyPreferences().setCurrency(currency);

                // The stored list is cleared and refilled in place instead of being replaced.
                toChange.getCompanyPreferences().getUnavailableConsumerEmails().clear();
                toChange.getCompanyPreferences().getUnavailableConsumerEmails().addAll(
                    unavailableEmailType);

                // After a save, the price shown comes from the stored value formatted to two
                // decimals; after an error, the raw submitted text is shown so the user can
                // correct it.
                request
                    .setAttribute(CONSUMER_PRICE, FormatUtility.formatPrice(toChange
                        .getCompanyPreferences().getConsumerCost(), 2));
                request.setAttribute("message", "Consumer Portal Preferences Updated");
            }
            // otherwise, pass the submitted price back so that it will
            // be displayed on the page, with errors
            else {
                request.setAttribute(CONSUMER_PRICE, price);
            }

            // The submitted values are sent back whatever the outcome, so a rejected form keeps
            // the user's input; the flags become "checked" or "".
            request.setAttribute(CURRENCY, currency);
            request.setAttribute(WELCOME_CONTENT, welcomeContent);
            request.setAttribute(VIDEO_EMBED, videoEmbedCode);
            request.setAttribute(SHOW_HEADER, (showHeader != null ? "checked" : ""));
            request.setAttribute(SHOW_WELCOME, (showWelcome != null ? "checked" : ""));
            request.setAttribute(UNAVAILABLE_EMAILS, unavailableEmailType);
            request.setAttribute(COMPANY_NAME_SELECTED, companyNameSelect);

            // get all the company names and set the attribute
            request.setAttribute(COMPANY_NAME_LOOKUP, getAllAccountNames(currentInspectorGroup));
            request.setAttribute(PROMO_CODE, promoCodes);
            request.setAttribute(PROMO_DESCRIPTION, promoCodeDescriptions);

            request.setAttribute(ERRORS, errors);
            RequestDispatcher dispatcher = request.getRequestDispatcher(getJsp());
            dispatcher.forward(request, response);

        }
        finally {
            if (pi != null) {
                pi.close();
            }
        }
    }

    protected String getJsp() {
        return JSP;
    }

    // return the list of email types that will not be available for consumers to
    // configure
    private List<ResidentialProperty.EmailType> getUnavailableEmailType(HttpServletRequest request) {

        // Goes through every EmailType value. For example, if only one type's checkbox was ticked,
        // every other type is in the returned list.
        List<ResidentialProperty.EmailType> unavailableEmailType = new ArrayList<ResidentialProperty.EmailType>();

        for (ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
            if (request.getParameter(emailType.toString()) == null) {
                unavailableEmailType.add(emailType);
            }
        }

        return unavailableEmailType;
    }

    /**
     * Fills the page from stored preferences only; the errors map is empty, so a GET shows no
     * messages.
     */
    private void setConsumerPrefsAttributes(HttpServletRequest request,
            BillableGroup currentInspectorGroup) {
        Map<String, Float> promoCodes = currentInspectorGroup.getCompanyPreferences()
            .getPromoCodes();
        float price = currentInspectorGroup.getCompanyPreferences().getConsumerCost();

        Map<String, String> errors = new HashMap<String, String>();

        request.setAttribute(ERRORS, errors);
        request.setAttribute(PROMO_CODE, promoCodes);
        request.setAttribute(PROMO_DESCRIPTION, currentInspectorGroup.getCompanyPreferences()
            .getPromoCodeDescriptions());
        request.setAttribute(UNAVAILABLE_EMAILS, currentInspectorGroup.getCompanyPreferences()
            .getUnavailableConsumerEmails());
        request.setAttribute(CONSUMER_PRICE, FormatUtility.formatPrice(price, 2));
        request.setAttribute(CURRENCY, currentInspectorGroup.getCompanyPreferences().getCurrency());
        request.setAttribute(SHOW_HEADER, (currentInspectorGroup.getCompanyPreferences()
            .isShowHeader()) ? "checked" : "");
        request.setAttribute(SHOW_WELCOME, (currentInspectorGroup.getCompanyPreferences()
            .isShowWelcomePage()) ? "checked" : "");
        request
            .setAttribute(VIDEO_EMBED, currentInspectorGroup.getCompanyPreferences()
                .getVideoEmbedCode());
        request.setAttribute(WELCOME_CONTENT, currentInspectorGroup.getCompanyPreferences()
            .getConsumerWelcomeContent());

    }

    /**
     * Formats with the US locale to exactly decimals fraction digits, removes the grouping commas
     * and parses the result again. For example, "1234.5" becomes "1,234.50", then "1234.50", then
     * 1234.5f. Non-numeric input throws NumberFormatException, so callers validate first.
     */
    private float formatPrice(String price, int decimals) {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(decimals);
        format.setMinimumFractionDigits(decimals);

        String newPrice = format.format(Float.parseFloat(price));

        return Float.parseFloat(newPrice.replace(",", ""));
    }

    /**
     * A non-numeric price is logged and recorded under CONSUMER_PRICE; the parsed value itself is
     * discarded.
     */
    private void validateConsumerPrice(String price, Map<String, String> errors) {
        try {
            Float.parseFloat(price);
        }
        catch (NumberFormatException e) {
            log.warn(e, e);
            errors.put(CONSUMER_PRICE, "* Invalid consumer price");
        }
    }

    // check if any promo codes are missing a price
    private void validatePromoCodes(Map<String, Float> promoCodes, Map<String, String> errors) {
        Set<String> keys = promoCodes.keySet();

        int i = 0;

        for (String key : keys) {
            if (promoCodes.get(key) == null) {
                errors.put(PROMO_PRICE + "i", "* Provide a price for the promotion");
            }

            i++;
        }
    }

    // get all the promo codes that are input on the form and validate their prices as
    // we get them
    private void getPromoCodes(HttpServletRequest request, Map<String, String> errors,
            int currentPromoCodes, Map<String, Float> promoCodes,
            Map<String, String> promoCodeDescriptions) {

        // numPromos sets how many indexed rows are read; for example, 3 reads promoCode0 to
        // promoCode2. Integer.parseInt also throws NumberFormatException on a missing parameter,
        // which keeps the stored count.
        int numEmails = currentPromoCodes;

        try {
            numEmails = Integer.parseInt(request.getParameter(NUM_PROMOS));
        }
        catch (NumberFormatException e) {
            log.error(e, e);
            log.info("Current Promo codes " + currentPromoCodes);

        }

        for (int i = 0; i < numEmails; i++) {
            String promoCode = request.getParameter(PROMO_CODE + "" + i);
            String promoPriceString = request.getParameter(PROMO_PRICE + "" + i);
            String promoDescription = request.getParameter(PROMO_DESCRIPTION + "" + i);

            // Rows with a blank code or no price parameter are skipped without an error. If two
            // rows share a code, the later row overwrites the earlier one in both maps.
            if ((promoCode != null && promoCode.trim().length() > 0 && promoPriceString != null)) {
                boolean parsed = true;

                try {
                    Float.parseFloat(promoPriceString);
                }
                catch (NumberFormatException e) {
                    log.warn(e, e);

                    parsed = false;
                    errors.put(PROMO_PRICE + i, "* Invalid Price");
                }

                if (parsed) {
                    promoCodes.put(promoCode, formatPrice(promoPriceString, 2));
                }
                else {
                    // An unparsable price keeps its code with 0f, so the row is shown again along
                    // with its indexed error, such as promoPrice2.
                    promoCodes.put(promoCode, 0f);
                }

                promoCodeDescriptions.put(promoCode, promoDescription);

                log.info("Got Promocode " + promoCode + " and price " + promoPriceString);
            }
        }
    }

    private List<String> getAllAccountNames(BillableGroup company) {
        // The list returned by getCompanyNames must accept insertion, because the main company's
        // name is put at index 0.
        List<String> companyNames = ManageSubAccounts.getCompanyNames(company.getSubAccounts());
        companyNames.add(0, company.getCompanyName());

        return companyNames;
    }

}
