/*
 * Backs an admin form that creates or edits one lead recipient campaign, its sales commissions and
 * its zip code availability area. init either loads a stored campaign by id or starts an empty
 * one, then adds one blank commission row for entry. handleFileUpload parses an uploaded
 * spreadsheet into pending zip codes, which save or update then store and clear. save inserts a
 * new campaign and calls init to reload it, while update rewrites an existing one. Each database
 * step opens its own PersistenceInterface and closes it in a finally block.
 */
package net.telrenor.jsf.admin.leads.recipients;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import jxl.read.biff.BiffException;

import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.SalesCommission;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.jsf.ISGCommonBean;
import net.rws.common.data.HibernateString;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;
import org.primefaces.event.FileUploadEvent;

@ManagedBean
@ViewScoped
public class ManageLeadRecipientCampaign extends ISGCommonBean implements Serializable
{
	private static final long	serialVersionUID	= -2463754769335052047L;
	private static Logger		log					= Logger.getLogger(ManageLeadRecipientCampaign.class);
	/** Column header holding the zip code in the uploaded sheet */
	private static String		ZIPCODE				= "ZIPCODE";
	/**
	 * When null, init builds a new campaign; save sets it to the id of the campaign it just
	 * stored.
	 */
	private Long 				id;
	private Long				leadRecipientId;
	private LeadRecipientCampaign campaign;
	private Long 				linkedCampaignId;
	private Long 				transferServiceId;
	/**
	 * Number of zip code rows stored for this campaign, counted after loading and after update
	 * replaces the zip codes.
	 */
	private int					uploadedZipCodes;
	private List<SalesCommission>	salesCommissions;
	/**
	 * Zip codes from the last upload that are not yet stored; null means no new upload, so update
	 * leaves the stored area as it is.
	 */
	private List<HibernateString>	zipCodes;
	
	/**
	 * Must run before the form is used, because the other methods read campaign and
	 * salesCommissions without null checks.
	 */
	public void init()
	{
		if (getId() != null) // Campaign in DB
			initializeCampaign(getId());

		else
		{
			// Completely empty campaign
			campaign = new LeadRecipientCampaign();
			// A new campaign has its own commission list edited directly, whereas a loaded
			// campaign is edited through copies.
			salesCommissions = campaign.getSalesCommissions();
		}
		
		// Ends every init with exactly one blank commission row at the end of the list.
		padSalesCommissions();
	}
	
	private void initUploadedZipCodes(PersistenceInterface pi, long id) {
		// The id is a long, so concatenating it into the SQL can only add a number.
		String query = "select count(leadrecipientcampaign_id) from leadrecipientcampaign_hibernatesearchablestring where leadrecipientcampaign_id=" + id;
		// The code expects the native count query to return a single BigInteger.
		int count = ((BigInteger)pi.getSession().createSQLQuery(query).list().get(0)).intValue();
		setUploadedZipCodes(count);
	}
	
	/** Create a copy of the given sales commissions **/
	private List<SalesCommission> getSalesCommissionsCopy(List<SalesCommission> salesCommissions) {
		List<SalesCommission> salesCommissionsCopy = new ArrayList<SalesCommission>();
		for (SalesCommission salesCommission : salesCommissions)
			salesCommissionsCopy.add(new SalesCommission(salesCommission));
		return salesCommissionsCopy;
	}

	/** Add a blank sales commission object for the admin UI **/
	public void padSalesCommissions()
	{
		// Removing blanks first stops repeated calls from piling up blank rows, e.g. [A, blank]
		// becomes [A] and then [A, blank] again.
		removeEmptyCommissions();
		getSalesCommissions().add(new SalesCommission());
	}

	/** Remove any sales commission with amount, sales from and sales to all NULL **/
	private void removeEmptyCommissions()
	{
		for (int i = 0; i < getSalesCommissions().size(); i++)
		{
			SalesCommission commission = getSalesCommissions().get(i);
			if (commission.getAmount() == null && commission.getSalesFrom() == null && commission.getSalesTo() == null)
			{
				getSalesCommissions().remove(i);
				// Stepping back re-checks the element that shifted into slot i, e.g. with blanks
				// at indexes 1 and 2, removing index 1 moves the second blank to index 1, and it
				// is then removed too.
				i--;
			}
		}
	}
	
	/**
	 * Initialize a LeadRecipientCampaign object
	 * @param id of the existing LeadRecipientCampaign object in the DB
	 */
	private void initializeCampaign(long id)
	{
		PersistenceInterface pi = null;
		try
		{
			pi = new PersistenceInterface();
			campaign = DatabaseRoutines.getObjectById(pi, id, LeadRecipientCampaign.class);
			// Turns related entities into plain ids for the form; save and update rebuild the
			// references from these ids.
			this.leadRecipientId = getCampaign().getLeadRecipient().getId();
			this.linkedCampaignId = ((getCampaign().getLinkedCampaign() != null)? Long.valueOf(getCampaign().getLinkedCampaign().getId()) : null);
			this.transferServiceId = ((getCampaign().getTransferService() != null) ? Long.valueOf(getCampaign().getTransferService().getId()) : null);
			// The form edits these new SalesCommission objects, not the loaded campaign's own
			// list; update() deletes that old list and stores copies of these in its place.
			salesCommissions = getSalesCommissionsCopy(getCampaign().getSalesCommissions()); 
			this.initUploadedZipCodes(pi, id);
		}
		finally
		{
			if (pi != null) pi.close();
		}
	}

	/** Save a new campaign to the DB. Creates an entirely new object. */
	public void save()
	{
		PersistenceInterface pi = null;
		LeadRecipientCampaign campaign = getCampaign();
		// Carries only the chosen recipient id, so the campaign points to an existing recipient by
		// key.
		LeadRecipient leadRecipient = new LeadRecipient();
		try
		{
			pi = new PersistenceInterface();

			leadRecipient.setId(getLeadRecipientId());

			campaign.setTransferService(getTransferService());
			campaign.setLinkedCampaign(getLinkedCampaign());
			// Drops the padded blank row and any row without an amount.
			campaign.setSalesCommissions(getSalesCommissionsForSave());
			campaign.setLeadRecipient(leadRecipient);
			// Stores null if nothing was uploaded before saving.
			campaign.setAvailabilityArea(getZipCodes());
			pi.save(campaign);
		}
		finally
		{
			if (pi != null) pi.close();
		}
		// Clears the pending upload so it is not applied a second time.
		setZipCodes(null);
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Sucess: Campaign Created", ""));
		// With the id set, init reloads the stored campaign so the form now edits it as an
		// existing record.
		this.setId(campaign.getId());
		init();
	}
	/** Update an existing campaign in the DB. **/
	public void update()
	{
		PersistenceInterface pi = null;
		LeadRecipientCampaign campaign = this.getCampaign();
		try
		{
			pi = new PersistenceInterface();
			// The campaign is attached to this session first, so the deletes and replacements
			// below act on it.
			pi.update(campaign);

			// Delete old commission objects & add updated ones
			while (campaign.getSalesCommissions().size() > 0)
				pi.delete(campaign.getSalesCommissions().remove(0));
			campaign.setTransferService(getTransferService());
			campaign.setLinkedCampaign(getLinkedCampaign());
			// Stores new copies of the kept rows, so the form's own list objects never become the
			// campaign's list.
			campaign.setSalesCommissions(getSalesCommissionsCopy(getSalesCommissionsForSave()));
			
			// Replaces the availability area only when a new sheet was uploaded since the last
			// save or update.
			if (getZipCodes()!=null){
				//update zipcodes
				while ( campaign.getAvailabilityArea().size()>0)
					pi.delete(campaign.getAvailabilityArea().remove(0));
				
				campaign.getAvailabilityArea().addAll(this.getZipCodes());
				// Flushing first lets the native count query see the rows that were just replaced.
				pi.flush();
				this.initUploadedZipCodes(pi, getId());
			}
		}
		finally
		{
			if (pi != null) pi.close();
		}

		setZipCodes(null);
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Sucess: Campaign Updated", ""));
	}

	/**
	 * Filters on amount alone: a row with sales from and to but no amount is not saved.
	 */
	private List<SalesCommission> getSalesCommissionsForSave()
	{
		List<SalesCommission> salesCommissionsForSave = new ArrayList<SalesCommission>();
		for (SalesCommission salesCommission : getSalesCommissions())
		{
			if (salesCommission.getAmount() != null)
				salesCommissionsForSave.add(salesCommission);
		}
		return salesCommissionsForSave;
	}
	/** Create a LeadRecipientCampaign object from the linked campaign id **/
	private LeadRecipientCampaign getLinkedCampaign()
	{
		LeadRecipientCampaign campaign = null;
		if (getLinkedCampaignId() != null)
		{
			campaign = new LeadRecipientCampaign();
			campaign.setId(getLinkedCampaignId());
		}
		return campaign;
	}
	/** Create a LeadProduct object from the transfer service id **/
	private LeadProduct getTransferService()
	{
		LeadProduct leadProduct = null;
		if (getTransferServiceId() != null)
		{
			leadProduct = new LeadProduct();
			leadProduct.setId(getTransferServiceId());
		}
		return leadProduct;
	}

	/**
	 * Sets zipCodes even when parsing failed, so a bad upload discards an earlier valid one.
	 */
	public void handleFileUpload(FileUploadEvent event) {
        byte[] fileBytes= event.getFile().getContent();
        List<HibernateString>zipcodes=getZipCodesFromFile(fileBytes);
        FacesMessage msg = null;
        setZipCodes(zipcodes);
        if (zipcodes!=null) {
            msg = new FacesMessage("Successful", event.getFile().getFileName() + " is uploaded.");
        }else{
        	msg = new FacesMessage("Error", "Invalid File");
        }
       
        log.info("Handling file upload");
        FacesContext.getCurrentInstance().addMessage(null, msg);
    }
	private List<HibernateString> getZipCodesFromFile(byte[] file){
		
		GenericExcelReader reader = new GenericExcelReader();
		// Stays null when the file can't be read or a row has no zip code, which the caller
		// reports as "Invalid File".
		List<HibernateString> result = null;
        try {
            List<Map<String, String>> rows = reader.getRowMaps(file);
            result=new ArrayList<HibernateString>();
                       
            for(Map<String, String>row : rows ) {
                // Each row is keyed by column header; a sheet without a ZIPCODE column fails on
                // its first row.
                String zipcode =row.get(ZIPCODE);
                if (zipcode == null)
                    return null;
                // pad four-digit zip codes with a leading zero
                zipcode = (zipcode.length() == 4) ? "0" + zipcode : zipcode;
                HibernateString zipcodeToInsert = new HibernateString(zipcode);
                // Skips repeats by HibernateString equality, e.g. "1234" becomes "01234", and a
                // later "01234" is then not added again.
                if (!result.contains(zipcodeToInsert))
                {
                	result.add(zipcodeToInsert);
                }
            }
        } catch (BiffException e) {
           log.error(e, e);
        } catch (IOException e) {
        	log.error(e, e);
        }
        
        return result;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getLeadRecipientId() {
		return leadRecipientId;
	}
	public void setLeadRecipientId(Long leadRecipientId) {
		this.leadRecipientId = leadRecipientId;
	}
	public LeadRecipientCampaign getCampaign() {
		return campaign;
	}
	public void setCampaign(LeadRecipientCampaign campaign) {
		this.campaign = campaign;
	}
	public Long getLinkedCampaignId() {
		return linkedCampaignId;
	}
	public void setLinkedCampaignId(Long linkedCampaignId) {
		this.linkedCampaignId = linkedCampaignId;
	}
	public Long getTransferServiceId() {
		return transferServiceId;
	}
	public void setTransferServiceId(Long transferServiceId) {
		this.transferServiceId = transferServiceId;
	}
	public int getUploadedZipCodes() {
		return uploadedZipCodes;
	}
	public void setUploadedZipCodes(int uploadedZipCodes) {
		this.uploadedZipCodes = uploadedZipCodes;
	}
	public List<SalesCommission> getSalesCommissions() {
		return salesCommissions;
	}
	public void setSalesCommissions(List<SalesCommission> salesCommissions) {
		this.salesCommissions = salesCommissions;
	}
	public List<HibernateString> getZipCodes() {
		return zipCodes;
	}
	public void setZipCodes(List<HibernateString> zipCodes) {
		this.zipCodes = zipCodes;
	}
	
}
