/*
 * Session-scoped JSF bean that lists a company's lead-program prices in an editable table and
 * keeps edited prices as per-company overrides in the company's preferences. init loads the
 * company named by the session's companyId and builds one row per price, taking an override from
 * preferences when present and the program's default otherwise. onCellEdit maps the edited row
 * back to its tier and product and passes the new amount to updatePricing, which adds or removes
 * the override. init must fill productInfos before any edit, since rows are found by index.
 */
package net.telrenor.servlets.inspectors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.Tier;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.primefaces.event.CellEditEvent;

/**
 * Backing bean for managing pricing in leads program.
 *
 */
@SessionScoped
@ManagedBean // will use session from currently authenticated user
public class ManageLeadsProgramPricing implements Serializable{
	private static final long serialVersionUID = 7412354203762743668L;

	private static Logger log = Logger.getLogger(ManageLeadsProgramPricing.class);

	/**
	 * Table rows as {Integer tier, String product key, Float amount}; the inspection fee uses tier
	 * 0.
	 */
	private List<Object[]> productInfos;

	public void init() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		HttpSession session = (HttpSession) facesContext.getExternalContext().getSession(false);
		long companyId = (long) session.getAttribute("companyId");
		net.telrenor.data.export.PersistenceInterface pi = null;
		BillableGroup company = null;
		
	
		Object[] productInfo = null;
		String prefsKey = null;
		float amount = 0.0f;
		
		
		try {
			pi = new net.telrenor.data.export.PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);

			// The list is reset before the program check, so a company without a leads program
			// shows an empty table.
			productInfos = new ArrayList<Object[]>();

			// malformed...expects these objects
			if(company.getNewLeadsProgram() == null)
			    return;
			
			// The inspection fee gets a row only when its default is non-zero.
			if (company.getNewLeadsProgram().getInspectionFee() != 0.0) {
				prefsKey = LeadUtility.getALPPricingKey(company.getNewLeadsProgram().getId(), 0, "inspectionFee");
				// A stored override is text and is parsed, for example "45.00" to 45.0; without
				// one, the program's default fee is used.
				amount = (company.getCompanyPreferences().getPreferences().containsKey(prefsKey) ? Float.parseFloat(company.getCompanyPreferences().getPreferences().get(prefsKey)):company.getNewLeadsProgram().getInspectionFee());
				productInfo = new Object[]{0,"inspectionFee",amount};
				productInfos.add(productInfo);
			}


			
			
			
			// One row per product within each tier, keyed in preferences by program id, tier and
			// product.
			for (Map.Entry<Integer, Tier> entry : company.getNewLeadsProgram().getTiers().entrySet()) {
				int tier = entry.getKey();

				for (Map.Entry<String, Float> entry1 : entry.getValue().getProducts().entrySet()) {
					prefsKey = LeadUtility.getALPPricingKey(company.getNewLeadsProgram().getId(), tier, entry1.getKey());
					amount = (company.getCompanyPreferences().getPreferences().containsKey(prefsKey) ? Float.parseFloat(company.getCompanyPreferences().getPreferences().get(prefsKey)):entry1.getValue());
					productInfo = new Object[]{tier,entry1.getKey(),amount};
					productInfos.add(productInfo);
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Listener attached to each datatable cell, triggered if the cell value changed.
	 */
	public void onCellEdit(CellEditEvent event) {
		Object oldValue = event.getOldValue();
		Object newValue = event.getNewValue();
		int rowIndex = event.getRowIndex();

		// Nothing is stored when the value is null or equal to the old one.
		if (newValue != null && !newValue.equals(oldValue)) {
			int tier = (int)this.getProductInfos().get(rowIndex)[0]; // col 0, tierLevel
			String serviceId = (String)this.getProductInfos().get(rowIndex)[1]; // col 1, product id
			// The edited cell arrives as text, so "12.5" becomes 12.5f.
			float amount = Float.parseFloat((String)newValue); // col2, product value per tier level for a company

			updatePricing(tier, serviceId, amount);
			
			FacesContext ctx = FacesContext.getCurrentInstance();
			// The info message is added only when no error-level message exists, such as the one
			// updatePricing adds on failure.
			if (ctx.getMaximumSeverity() == null || ctx.getMaximumSeverity().compareTo(FacesMessage.SEVERITY_ERROR) < 0) {
				FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Value Changed", "Old: " + oldValue + ", New:" + newValue);
				ctx.addMessage(null, msg);
			}
		}
	}
	
	
	private void updatePricing(int tier,String serviceId, float amount){
		FacesContext facesContext = FacesContext.getCurrentInstance();
		HttpSession session = (HttpSession) facesContext.getExternalContext().getSession(false);
		long companyId = (long) session.getAttribute("companyId");
		net.telrenor.data.export.PersistenceInterface pi = null;
		BillableGroup company = null;
		String prefsKey = null;
		
		float defaultAmount = 0.0f;
		
		try {

			pi = new net.telrenor.data.export.PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			prefsKey = LeadUtility.getALPPricingKey(company.getNewLeadsProgram().getId(), tier, serviceId);
			// The default is the program's inspection fee for the "inspectionFee" row, otherwise
			// that tier's product price.
			defaultAmount = ("inspectionFee".equals(serviceId) ? company.getNewLeadsProgram().getInspectionFee() : company.getNewLeadsProgram().getTiers().get(tier).getProducts().get(serviceId));
			
			// A price different from the default is stored as an override with two decimals; a
			// price equal to the default removes the override so the default applies again.
			if(defaultAmount != amount){
				company.getCompanyPreferences().getPreferences().put(prefsKey, FormatUtility.formatPrice(amount, 2, false));
			} else {
				company.getCompanyPreferences().getPreferences().remove(prefsKey);
			}
			
		} catch (Exception e){
		    log.error(e,e);
		    facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Value Not Changed", "The price could not be stored."));
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
	
	}

	public List<Object[]> getProductInfos() {
		return productInfos;
	}

	public void setProductInfos(List<Object[]> productInfos) {
		this.productInfos = productInfos;
	}
}
