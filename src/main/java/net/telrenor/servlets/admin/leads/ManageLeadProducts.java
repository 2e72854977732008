/*
 * Shows every lead product in a table and links each one to its edit form. doGet loads the
 * products, hands the list to the base class as input conditions, and forwards to the shared form
 * page. getPossibleElements turns the list into an "Add Lead Product" link followed by a
 * five-column table. A post is handled the same way as a get.
 */
package net.telrenor.servlets.admin.leads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageLeadProducts extends GenericForm {

	private static final long serialVersionUID = -1919703256193137035L;
	
	private static Logger log = Logger.getLogger(ManageLeadProducts.class);
	
	private String HEADER = "Manage Lead Products";
	
	/**
	 * Edit links and the Add link both point to ManageLeadProduct, which loads a product when
	 * given an id and starts a new one without it.
	 */
	private static final String MANAGE_PRODUCT_URL = ManageLeadProduct.FORM_ACTION;
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The products are loaded and set as input conditions inside the try, and the session is
		// closed before the page is rendered.
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			List<LeadProduct> leadProducts = DatabaseRoutines.getLeadProducts(pi);
			this.setInputsAttribute(request, leadProducts);
		} finally {
			if (pi != null) {
				pi.getSession().close();
			}
		}
		this.setRequiredAttributes(request, new ArrayList(), "", "", HEADER);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * The unchecked cast requires inputConditions to be the product list set in doGet. Five header
	 * cells come first, then five cells per product, matching the 5 given to Table, so two
	 * products give 15 cells. Name, type and company are escaped, and the cost is formatted to 2
	 * places by FormatUtility.formatPrice with a "$" in front.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<LeadProduct> LeadProducts = (List<LeadProduct>) inputConditions;
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("Product"));
		elements.add(new Element("Product Type"));
		elements.add(new Element("Company"));
		elements.add(new Element("Cost"));
		elements.add(new Element("Active"));
		for (LeadProduct product : LeadProducts) {
			elements.add(new Element("<a href=\"" + MANAGE_PRODUCT_URL + "?id=" + product.getId() + "\">" + escapeHtml(product.getProductName()) + "</a>", Element.Alignment.left));
			elements.add(new Element(escapeHtml(product.getProductType()), Element.Alignment.left));
			elements.add(new Element(escapeHtml(product.getCompany()), Element.Alignment.left));
			elements.add(new Element("$" + FormatUtility.formatPrice(product.getCost(), 2), Element.Alignment.left));
			// Active products show a green Yes, and inactive ones a red No.
			elements.add(new Element(product.isActive() ? "<font color=\"green\">Yes</font>" : "<font color=\"red\">No</font>"));
		}
		Table tierTable = new Table(elements, 5);
		// A new list sets the order on the page: the Add link first, then the table.
		elements = new ArrayList<Element>();
		elements.add(new Element("<a href=\"" + ManageLeadProduct.FORM_ACTION + "\">Add Lead Product</a>"));
		elements.add(tierTable);
		return elements;
	}

	/**
	 * Escapes the five HTML-significant characters, e.g. A&B <"x"> becomes A&amp;B
	 * &lt;&quot;x&quot;&gt;. Null returns null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// The builder starts at the input length, and each escape only makes the string longer.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
