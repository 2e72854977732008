/*
 * Lists, for one property, when its lead was scheduled to be sent and whether it was sent to each
 * lead recipient campaign. `init` runs one native query on the default database for the campaign
 * assignments of the property's `Lead` product. It formats both dates as strings and appends one
 * bean per row to `campaignAssignments`. `propertyId` must be set before `init`. Exceptions are
 * not caught here and propagate to the caller, while the `finally` block still closes the
 * connection.
 */
package net.telrenor.jsf.employees.leads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.jsf.employees.leads.beans.CampaignAssignmentBean;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;

@ManagedBean
@ViewScoped
public class ViewCampaignAssignments implements Serializable
	{
		private static final long serialVersionUID = 4255341221938603349L;

		private static Logger log = Logger.getLogger(ViewCampaignAssignments.class);

		/**
		 * Rows shown by the view; `init` appends without clearing.
		 */
		private List<CampaignAssignmentBean> campaignAssignments;

		private long propertyId;

		public ViewCampaignAssignments()
			{

			}

		public void init()
			{
				this.loadCampaignAssignments();
			}

		private void loadCampaignAssignments()
			{
				PersistenceInterface pi = null;
				List<Object[]> results = null;
				try
					{
						pi = new PersistenceInterface();
						// Columns are the scheduled send date, the actual send date and the
						// campaign name.
						results = (List<Object[]>) pi.getSession()
								.createSQLQuery(
										"select ca.sendOn, ca.leadSent, lrc.campaignname from products lead inner join campaignassignment ca on lead.id=ca.lead_id inner join leadrecipientcampaign lrc on ca.leadrecipientcampaign_id=lrc.id where lead.dtype='Lead' and lead.property = '" + this.getPropertyId() + "';")
								.list();
						for (Object[] result : results)
							{
								String sendOn 			= FormatUtility.getDateString((Date) result[0]);
								String leadSent 		= FormatUtility.getDateString((Date) result[1]);
								String campaignName 	= (String) result[2];

								CampaignAssignmentBean campaignAssignment = new CampaignAssignmentBean();
								// A null formatted sent date is shown as "Not Sent".
								leadSent = leadSent != null ? leadSent : "Not Sent"; 
								campaignAssignment.setSendOn(sendOn);
								campaignAssignment.setLeadSent(leadSent);
								campaignAssignment.setCampaignName(campaignName);

								this.getCampaignAssignments().add(campaignAssignment);
							}
					}
				finally
					{
						if (pi != null)
							{
								pi.close();
							}
					}
			}

		public long getPropertyId()
			{
				return propertyId;
			}

		public void setPropertyId(long propertyId)
			{
				this.propertyId = propertyId;
			}

		public List<CampaignAssignmentBean> getCampaignAssignments()
			{
				// Creates the list lazily so `loadCampaignAssignments` can always add to it.
				this.campaignAssignments = this.campaignAssignments == null ? new ArrayList<CampaignAssignmentBean>() : this.campaignAssignments;
				return campaignAssignments;
			}

		public void setCampaignAssignments(List<CampaignAssignmentBean> campaignAssignments)
			{
				this.campaignAssignments = campaignAssignments;
			}

	}
