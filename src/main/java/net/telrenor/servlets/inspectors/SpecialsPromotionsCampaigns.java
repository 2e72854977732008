/*
 * A session-scoped JSF bean that lets a company sign up for one promotional upgrade package. init
 * loads the company's past sign-up events from the fieldchangevent table and then derives which
 * options to offer; the order matters because the option check reads the loaded rows.
 * enableCampaign takes the option held in campaign and requires a leads program on the company. It
 * then turns on the package's services, starts 90-day trials, lowers billing prices toward the
 * package price, saves a Signup event and reruns init. Once any campaign is recorded, no option is
 * offered again.
 */
package net.telrenor.servlets.inspectors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.Tier;
import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.servlets.ISGServletConstants;
import net.rws.common.FormatUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

@ManagedBean
@SessionScoped
public class SpecialsPromotionsCampaigns implements Serializable{

	private static final long serialVersionUID = -5475238772260568591L;
    private static Logger log=Logger.getLogger(SpecialsPromotionsCampaigns.class);
    /**
     * Option labels double as the stored event value, so these exact strings are compared against
     * rows loaded from the database.
     */
    public static final String FULL_PACKAGE_90_DAY_UPGRADE      = "$20 Full Package 90 Day Upgrade w/ 500 Free Brochures";
    public static final String FULL_PACKAGE_PLUS_NXT_90_DAY_UPGRADE = "$25 Full Package + NXT Structural 90 Day Upgrade w/ 500 Free Brochures";
    /**
     * The fieldname and description written on each sign-up event, which the lookup query filters
     * on to find them again.
     */
    public static final String FIELD_CHANGE_EVENT_FIELD_NAME    = "Specials/Promotions/Campaigns";
    public static final String SIGNUP                           = "Signup";
    /**
     * Offer order of the options; updateAvailableCampaigns copies it.
     */
    public static final String[] campaignOptions =
    {
    	FULL_PACKAGE_90_DAY_UPGRADE,
        FULL_PACKAGE_PLUS_NXT_90_DAY_UPGRADE
    };
    
    /**
     * Rows of {changedate, newvalue, username} from updateExistingCampaignInfos, ordered by value
     * and then by date.
     */
    private List<Object[]> existingCampaignInfos    = null;
    /**
     * Options shown to the user; empty once any campaign has been recorded.
     */
    private List<String> availableCampaignOptions   = null;
    /**
     * The option chosen on the page; reset to null after each enableCampaign.
     */
    private String campaign                         = null;

    /**
     * Must run before the page reads availableCampaignOptions, and the two calls must stay in this
     * order, because updateAvailableCampaigns iterates existingCampaignInfos and would fail on its
     * initial null.
     */
    public void init(){
    	updateExistingCampaignInfos();
    	updateAvailableCampaigns();
    }
    
    public void enableCampaign(){
// getSession(false) returns null when no session exists; the code then requires companyId and
// USER_ID to be present as Longs.
HttpSession session = (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false);
		
		long companyId      = (Long) session.getAttribute("companyId");
		long userId         = (Long) session.getAttribute(ISGServletConstants.USER_ID);
		PersistenceInterface pi = null;
		FieldChangeEvent fce    = new FieldChangeEvent();
		BillableGroup company   = null;
		
		log.info("Enabling Campaign: " + getCampaign());
		
		try
		{
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
                        
            // Without a leads program nothing is changed or saved; only an error message is queued
            // for the page.
            if (company.getNewLeadsProgram() == null)
            {
                FacesContext.getCurrentInstance().addMessage(null,  new FacesMessage("Error",
                                                                                     "ALP Program Must be Selected for " + getCampaign()));
            }
            else
            {
                // The event records which user signed the company up for which option, under the
                // fieldname and description that updateExistingCampaignInfos searches for.
                fce.setFieldName(FIELD_CHANGE_EVENT_FIELD_NAME);
        	    fce.setNewValue(getCampaign());
                fce.setUserId(userId);
                fce.setObjectClass(BillableGroup.class);
                fce.setObjectId(companyId);
                fce.setDescription(SIGNUP);
            
                // Changes are made on the company entity loaded through pi; only fce is saved
                // explicitly here.
                enablePackage(pi,
                              getCampaign(),
                              company);

                // An option matching neither constant leaves the company untouched, but this event
                // is still saved.
                pi.save(fce);
                
                FacesContext.getCurrentInstance().addMessage(null,  new FacesMessage("Success",
                                                                                     getCampaign() + " Enabled"));
            }
		}
		finally
		{
			if(pi!=null)
			{
				pi.close();
			}
		}

		// Runs after pi is closed, so the new event is read by a fresh query and the offered
		// options are recomputed.
		init();
		setCampaign(null);
    }
    
    private void enablePackage(PersistenceInterface pi,
                               String campaignOption,
                               BillableGroup company) 
    {
    	// Picks the package by exact string match against the option constants.
    	if (FULL_PACKAGE_90_DAY_UPGRADE.equals(campaignOption))
    	{
            enableFullPackage90DayUpgrade(pi,
                                          company);
    	} 
    	else if (FULL_PACKAGE_PLUS_NXT_90_DAY_UPGRADE.equals(campaignOption))
    	{
            enableFullPackagePlusNXT90DayUpgrade(pi,
                                                 company);
    	} 
    }

    private void enableFullPackage90DayUpgrade(PersistenceInterface pi,
                                                BillableGroup company)
    {
        // roofProtectionPlan is enabled, but it gets no trial and no price change below.
        List<String> enabledServices = Arrays.asList("recallchek",
                                                     "limitedWarranty",
                                                     "sewerGuard",
                                                     "moldSafe",
                                                     "roofProtectionPlan");
        
    	for (String enabledService : enabledServices)
        {
            company.setEnabledService(enabledService);
        }
    	
        enableFullPackageTrials(company);
        
        adjustFullPackagePricing(20.00f,
                                 company);
    }

	/**
	 * Gives recallchek, limited warranty, mold safe and sewer guard each a 90-day trial with a
	 * limit of 10000, starting at the beginning of today.
	 */
	private void enableFullPackageTrials(BillableGroup company) {
		company.getTrialPeriod().setLimitedWarrantyDuration(90);
		company.getTrialPeriod().setLimitedWarrantyLimit(10000);
		company.getTrialPeriod().setLimitedWarrantyStartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
		company.getTrialPeriod().setMoldSafeDuration(90);
		company.getTrialPeriod().setMoldSafeLimit(10000);
		company.getTrialPeriod().setMoldSafeStartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
		company.getTrialPeriod().setRecallChekDuration(90);
		company.getTrialPeriod().setRecallChekLimit(10000);
		company.getTrialPeriod().setRecallChekStartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
		company.getTrialPeriod().setSewerGuardDuration(90);
		company.getTrialPeriod().setSewerGuardLimit(10000);
		company.getTrialPeriod().setSewerGuardStartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
	}
    
    // target price is the amount the 4 services should equal
    private void adjustFullPackagePricing(float targetPrice, BillableGroup company)
    {
        // Prices come from the program's maximum tier for 100, or from an empty Tier when there is
        // no program; in the latter case every price below falls back to the billing settings.
        Tier tier       = company.getNewLeadsProgram() != null ?
                          company.getNewLeadsProgram().getMaxTier(100) :
                          new Tier();
        BillingSettings settings = company.getBillingSettings();
        float currentServiceCost = (float) 0.00;
        float amountToDeduct = (float) 0.00;
        
        // A tier price takes precedence over the billing setting when summing, yet the loop lowers
        // only the billing settings.
        currentServiceCost += tier.getProducts().containsKey("recallchek") ? 
                             tier.getProducts().get("recallchek") :
                             settings.getRecallchekPrice();

        currentServiceCost += tier.getProducts().containsKey("limitedWarranty") ? 
                             tier.getProducts().get("limitedWarranty") :
                             settings.getPrice90Day();
        
        currentServiceCost += tier.getProducts().containsKey("sewerGuard") ? 
                tier.getProducts().get("sewerGuard") :
                settings.getPriceSewerGuard();

        currentServiceCost += tier.getProducts().containsKey("moldSafe") ? 
                tier.getProducts().get("moldSafe") :
                settings.getPriceMoldSafe();
        
        // Example: recallchek 5, limited warranty 12, sewer guard 6 and mold safe 4 sum to 27, so
        // amountToDeduct is 7 and the loop runs 7 times; an amount of 7.5 runs 8 times, and zero
        // or less runs none.
        amountToDeduct = currentServiceCost - targetPrice;
        
        // Deduct one dollar at a time from the first service still above its floor.
        for (float i = 0; i < amountToDeduct; i++)
        {
            // Each price is lowered only while it is at or above its threshold (mold safe 2, sewer
            // guard 4, 90-day 10, recallchek 3), so mold safe is drained first; when none
            // qualifies, an iteration changes nothing and the total can stay above the target.
            if (settings.getPriceMoldSafe() >= 2)
            {
                settings.setPriceMoldSafe(settings.getPriceMoldSafe() - 1);
            }
            else if (settings.getPriceSewerGuard() >= 4)
            {
                settings.setPriceSewerGuard(settings.getPriceSewerGuard() - 1);
            }
            else if (settings.getPrice90Day() >= 10)
            {
                settings.setPrice90Day(settings.getPrice90Day() - 1);
            }
            else if (settings.getRecallchekPrice() >= 3)
            {
                settings.setRecallchekPrice(settings.getRecallchekPrice() - 1);
            }
        }
    }
        
    private void adjustFullPackagePlusNXTPricing(float targetPrice, BillableGroup company)
    {
        // The same price lookup as adjustFullPackagePricing, with the NXT structural warranty
        // added as a fifth service.
        Tier tier       = company.getNewLeadsProgram() != null ?
                          company.getNewLeadsProgram().getMaxTier(100) :
                          new Tier();
        BillingSettings settings = company.getBillingSettings();
        float currentServiceCost = (float) 0.00;

        currentServiceCost += tier.getProducts().containsKey("recallchek") ? 
                             tier.getProducts().get("recallchek") :
                             settings.getRecallchekPrice();

        currentServiceCost += tier.getProducts().containsKey("limitedWarranty") ? 
                             tier.getProducts().get("limitedWarranty") :
                             settings.getPrice90Day();
        
        currentServiceCost += tier.getProducts().containsKey("sewerGuard") ? 
                tier.getProducts().get("sewerGuard") :
                settings.getPriceSewerGuard();

        currentServiceCost += tier.getProducts().containsKey("moldSafe") ? 
                tier.getProducts().get("moldSafe") :
                settings.getPriceMoldSafe();

        currentServiceCost += tier.getProducts().containsKey("nxtStructuralWarranty") ? 
                tier.getProducts().get("nxtStructuralWarranty") :
                settings.getPriceNXT1StructuralWarranty();
        
        // Counts down from the current total instead of up from zero: a total of 30 against 25
        // runs with i at 30, 29, 28, 27 and 26, five steps, while 25.5 runs a single step.
        for (float i = currentServiceCost; i > targetPrice; i--)
        {
        	// NXT is lowered second, while it is at or above 5, between mold safe and sewer guard.
        	if (settings.getPriceMoldSafe() >= 2)
            {
                settings.setPriceMoldSafe(settings.getPriceMoldSafe() - 1);
            }
            else if (settings.getPriceNXT1StructuralWarranty() >= 5)
            {
                settings.setPriceNXT1StructuralWarranty(settings.getPriceNXT1StructuralWarranty() - 1);
            }
            else if (settings.getPriceSewerGuard() >= 4)
            {
                settings.setPriceSewerGuard(settings.getPriceSewerGuard() - 1);
            }
            else if (settings.getPrice90Day() >= 10)
            {
                settings.setPrice90Day(settings.getPrice90Day() - 1);
            }
            else if (settings.getRecallchekPrice() >= 3)
            {
                settings.setRecallchekPrice(settings.getRecallchekPrice() - 1);
            }
        }
    }
        
    private void enableFullPackagePlusNXT90DayUpgrade(PersistenceInterface pi,
                                                BillableGroup company)
    {
        List<String> enabledServices = Arrays.asList("recallchek",
                                                     "limitedWarranty",
                                                     "sewerGuard",
                                                     "moldSafe",
                                                     "roofProtectionPlan",
                                                     "nxtStructuralWarranty");
        
    	for (String enabledService : enabledServices)
        {
            company.setEnabledService(enabledService);
        }
    	
        enableFullPackageTrials(company);
        
        adjustFullPackagePlusNXTPricing(25.00f,
                                        company);
        
		// The NXT trial is set after pricing, with the same 90 days, 10000 limit and start of
		// today as the other trials.
		company.getTrialPeriod().setNxt1Duration(90);
		company.getTrialPeriod().setNxt1Limit(10000);
		company.getTrialPeriod().setNxt1StartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
    }
	
    private void updateAvailableCampaigns()
    {
        // The options are copied into an ArrayList so that clear() below works; the list from
        // Arrays.asList alone is fixed-size.
        this.availableCampaignOptions = new ArrayList<String>(Arrays.asList(SpecialsPromotionsCampaigns.campaignOptions));
        
        for (String campaignOption : SpecialsPromotionsCampaigns.campaignOptions)
        {
            boolean campaignEnabled = false;
        	// Column 1 of each row is the stored option label.
        	for (Object[] existingCampaignInfo : this.getExistingCampaignInfos())
        	{
                if (campaignOption.equals((String) existingCampaignInfo[1]))
                {
                	campaignEnabled = true;
                	break;
                }
        	}
        	
        	if (campaignEnabled)
        	{
        		// A match on any option empties the whole list, not just that option, so no option
        		// is offered once any campaign has been recorded.
        		this.availableCampaignOptions.clear();
        		return;
        	}
        }
    }

	private void updateExistingCampaignInfos() {
		HttpSession session = (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false);
		// The same session precondition as enableCampaign: companyId must be present as a Long.
		long companyId = (Long) session.getAttribute("companyId");
		PersistenceInterface pi = null;
		
		try
		{
			pi=new PersistenceInterface("recalls");
			
			// The left join keeps events whose user row is missing, giving them a null username.
			this.setExistingCampaignInfos(
				(List<Object[]>) pi.getSession().createSQLQuery(
					"select f.changedate, f.newvalue, u.username from fieldchangevent f left join users u on u.id=f.userid where f.fieldname='" + 
					FIELD_CHANGE_EVENT_FIELD_NAME + 
					"' and f.objectid=" + companyId + 
					" and f.description='" + SIGNUP + "' order by f.newvalue, f.changedate").list());
		}
		finally
		{
			if(pi!=null)
			{
				pi.close();
			}
		}
	}

	/**
	 * @return the existingCampaignInfos
	 */
	public List<Object[]> getExistingCampaignInfos() {
		return existingCampaignInfos;
	}

	/**
	 * @param existingCampaignInfos the existingCampaignInfos to set
	 */
	public void setExistingCampaignInfos(List<Object[]> existingCampaignInfos) {
		this.existingCampaignInfos = existingCampaignInfos;
	}

	/**
	 * @return the availableCampaignOptions
	 */
	public List<String> getAvailableCampaignOptions() {
		return availableCampaignOptions;
	}

	/**
	 * @param availableCampaignOptions the availableCampaignOptions to set
	 */
	public void setAvailableCampaignOptions(List<String> availableCampaignOptions) {
		this.availableCampaignOptions = availableCampaignOptions;
	}

	/**
	 * @return the campaign
	 */
	public String getCampaign() {
		return campaign;
	}

	/**
	 * @param campaign the campaign to set
	 */
	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}
}
