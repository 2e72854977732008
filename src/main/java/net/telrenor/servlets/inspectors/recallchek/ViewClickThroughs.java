/*
 * Lists click-through records for the session's company, newest first, as a five-column HTML table
 * shown on the shared generic form page. doGet runs a criteria query against the "recalls"
 * persistence unit, closes it, and hands the raw rows to the GenericForm helpers.
 * getPossibleElements takes those rows as its input conditions and turns them into the table. The
 * row layout is fixed by getClickThroughConstraints: each row is an Object[] whose positions
 * follow the order of its projection entries, and getClickThroughTable reads them by index.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.recallchek.RTClickThrough;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

/**
 * Lists the click-throughs on the RecallTrak adds of the current company,
 * newest first.
 */
public class ViewClickThroughs extends GenericForm {

    public static final String FORM_ACTION = "/isg/inspectors/recallchek/ViewClickThroughs";

    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {

        final HttpSession session = request.getSession();

        PersistenceInterface pi = null;
        // If the session has no companyId, longValue throws NullPointerException before any query
        // runs.
        final long companyId = ((Long) session.getAttribute("companyId")).longValue();
        List<Object[]> clickThroughs = null;

        // The persistence object is closed in finally even when the search throws, and always
        // before rendering starts.
        try {
            pi = new PersistenceInterface("recalls");

            clickThroughs =
                pi.searchClassByCriteria(RTClickThrough.class, getClickThroughConstraints(companyId));
        } finally {
            if (pi != null) {
                pi.close();
            }
        }

        // The same rows go both to the inputs attribute and to setRequiredAttributes. The title
        // string carries raw HTML that links to the email settings page.
        setInputsAttribute(request, clickThroughs);
        setRequiredAttributes(
            request,
            clickThroughs,
            "",
            "",
            "RecallTrak Add Click-Throughs - <a href=\"/isg/inspectors/recallchek/EmailPrefs\">Email Settings</a>");
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {

    }

    @Override
    protected Map<String, Object> getFormValues(@SuppressWarnings("rawtypes") final Class clazz,
        final Object object, final HttpServletRequest request) {
        return null;
    }

    @Override
    protected List<Element> getPossibleElements(final Object inputConditions) {
        final List<Element> elements = new ArrayList<Element>();

        // This unchecked cast works only when inputConditions is the List<Object[]> that doGet
        // stored.
        @SuppressWarnings("unchecked")
        final List<Object[]> clickThroughs = (List<Object[]>) inputConditions;

        elements.add(getClickThroughTable(clickThroughs));

        return elements;
    }

    private Table getClickThroughTable(final List<Object[]> clickThroughs) {
        final List<Element> elements = new ArrayList<Element>();
        // The table has five columns: the first five elements are headers, and every row below
        // must add exactly five more so the cells stay aligned.
        final Table table = new Table(elements, 5);

        elements.add(new Element("Add Name"));
        elements.add(new Element("Click Date"));
        elements.add(new Element("Property Owner"));
        elements.add(new Element("Property Street"));
        elements.add(new Element("Property City"));

        // Positions 0 to 6 follow the projection order in getClickThroughConstraints: add name,
        // click date, property id, street, city, first name and last name. Reordering either side
        // breaks these casts.
        for (Object[] clickThrough : clickThroughs) {
            final String addCompany = (String) clickThrough[0];
            final Date clickThroughDate = (Date) clickThrough[1];
            // Unboxing to long throws NullPointerException if a row has no property id.
            final long propertyId = (Long) clickThrough[2];
            final String street = (String) clickThrough[3];
            final String city = (String) clickThrough[4];
            final String firstName = (String) clickThrough[5];
            final String lastName = (String) clickThrough[6];

            elements.add(new Element(Element.escape(addCompany)));
            elements.add(new Element(FormatUtility.getDateTimeString(clickThroughDate)));
            // String concatenation turns a null part into the text null, so a first name Ann with
            // no last name shows as "Ann null".
            elements.add(new Element(Element.escape(firstName + " " + lastName)));
            // Only the street text is escaped; the numeric property id goes straight into the
            // EditProperty link.
            elements.add(new Element("<a href=\"/isg/inspectors/EditProperty?propertyId="
                + propertyId + "\">" + Element.escape(street) + "</a>"));
            elements.add(new Element(Element.escape(city)));
        }

        return table;
    }

    private List<SearchCriteria> getClickThroughConstraints(final long companyId) {
        final List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        // Select add company, click date and property id, street, city, first and
        // last name for the company's adds, ordered by click date descending
        constraints.add(new SearchCriteria("recallTrakAdd", "recallTrakAdd",
            SearchCriteria.searchTypes.ALIAS));
        // The equality filter below refers to this alias of the add's inspection company, and the
        // property alias is what the property.* projections use.
        constraints.add(new SearchCriteria("recallTrakAdd.inspectionCompany",
            "recallTrakAddInspectionCompany", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));

        // Keeps only click-throughs whose add belongs to the session company.
        constraints.add(new SearchCriteria("recallTrakAddInspectionCompany.id", Long.valueOf(companyId),
            SearchCriteria.searchTypes.EQUALITY));
        // Projection order sets the row index, so this first projection is index 0, which the
        // table shows as the add name.
        constraints.add(new SearchCriteria("recallTrakAdd.company", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("clickThroughDate", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.id", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.street", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.city", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.firstName", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.lastName", "clickThroughDate",
            SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("clickThroughDate", "DESC",
            SearchCriteria.searchTypes.ORDER_BY));

        return constraints;
    }

}
