/*
 * Builds one list of call activity for a single property, newest first, drawn from every lead
 * recipient campaign that the property's lead was assigned to. `init` queries the default database
 * for those assignments and hands each row to a dispatcher. The dispatcher picks the source from
 * the recipient: Porch's contact report, the ADS call stats plus the CRM database, or only the
 * named CRM database. Every result is appended to the shared `callEvents` list, which is then
 * sorted once by date. `propertyId` must be set before `init`, because both the assignment query
 * and every source read it.
 */
package net.telrenor.jsf.employees.leads;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.leads.ADSCall;
import net.telrenor.data.export.leads.ADSCallEventResponse;
import net.telrenor.data.export.leads.ADSNote;
import net.telrenor.data.export.leads.ADSUtility;
import net.telrenor.data.export.leads.FullConciergeAPI;
import net.telrenor.data.export.leads.PorchCallEvent;
import net.telrenor.data.export.leads.PorchResponse;
import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.jsf.employees.leads.beans.CallEventBean;
import net.telrenor.reports.DailyLeadsReportGenerator;
import net.rws.common.FormatUtility;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

@ManagedBean
@ViewScoped
public class ViewCallEvents implements Serializable
	{
		private static final long serialVersionUID = 4255341221938603349L;

		private static Logger log = Logger.getLogger(ViewCallEvents.class);

		/**
		 * Rows shown by the view; `init` appends to this list without clearing it first.
		 */
		private List<CallEventBean> callEvents;

		/**
		 * Property whose events are loaded; it is read by `loadCampaignAssignments` and passed to
		 * every source.
		 */
		private long propertyId;

		public ViewCallEvents()
			{

			}

		/**
		 * Entry point: loads and sorts the events for the current `propertyId`.
		 */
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
						// Each row is recipient id, company, campaign name, CRM database name and
						// confirmation number, for every campaign assignment of the property's
						// `Lead` product, ordered by company.
						results = (List<Object[]>) pi.getSession()
								.createSQLQuery(
										"select lr.id, lr.company, lrc.campaignname, lr.crmdb, ca.confirmationnumber from products lead inner join campaignassignment ca on lead.id=ca.lead_id inner join leadrecipientcampaign lrc on ca.leadrecipientcampaign_id=lrc.id inner join leadrecipient lr on lrc.leadrecipient=lr.id where lead.dtype='Lead' and lead.property = '" + this.getPropertyId() + "' order by lr.company;")
								.list();
						pi.close();

						for (Object[] result : results)
							{
								// The native query yields the id as a `BigInteger`, so it is
								// narrowed to `long` for comparison with the ADS constant.
								long leadRecipientId 			= ((BigInteger) result[0]).longValue();
								String leadRecipientCompany 	= (String) result[1];
								String campaignName 			= (String) result[2];
								String crmDB 					= (String) result[3];
								String confirmationNumber 		= (String) result[4];
								// Calls the six-argument private `getCallEvents` overload, not the
								// list getter, and merges its result into the shared list.
								this.getCallEvents().addAll(this.getCallEvents(leadRecipientId, leadRecipientCompany, crmDB, this.getPropertyId(), campaignName, confirmationNumber));
							}
						
						// Sorting once after all rows are merged interleaves events from different
						// recipients by date. An exception in the loop skips this sort and leaves
						// the events gathered so far in insertion order.
						this.orderCallEvents(this.getCallEvents());
					}
				catch (HttpException e)
					{
						log.error(e, e);
					}
				catch (IOException e)
					{
						log.error(e, e);
					}
				catch (JSONException e)
					{
						log.error(e, e);
					}
				finally
					{
						if (pi != null)
							{
								pi.close();
							}
					}
			}
		
		/**
		 * [private]
		 * Loads call events from a particular lead source
		 * 
		 * @param leadRecipientId
		 * @param leadRecipientCompany
		 * @param crmDB
		 * @param propertyId
		 * @param campaignName
		 * @param confirmationNumber
		 * @throws HttpException
		 * @throws IOException
		 * @throws JSONException
		 */
		private List<CallEventBean> getCallEvents(long leadRecipientId, String leadRecipientCompany, String crmDB, long propertyId, String campaignName, String confirmationNumber) throws HttpException, IOException, JSONException
			{
				// Chooses the source by recipient, in this order. A company of exactly "Porch"
				// uses the Porch report only when a confirmation number exists; for example, a
				// Porch row with a null confirmation number yields an empty list even if `crmDB`
				// is set. The ADS id always reads the CRM database and adds ADS stats only with a
				// confirmation number. Any other recipient reads its CRM database if it names one.
				// The result is never null.
				List<CallEventBean> callEvents = null;
				if("Porch".equals(leadRecipientCompany))
					{
						if(confirmationNumber != null)
							{
								callEvents = this.getPorchCallEvents(propertyId);
							}
						else
							{
								callEvents = new ArrayList<CallEventBean>();
							}
					}
				else if(DailyLeadsReportGenerator.ADS == leadRecipientId)
					{
						callEvents = this.getCRMCallEvents(crmDB, propertyId, campaignName);
						if(confirmationNumber != null)
							{
								// `getCRMCallEvents` always returns a new `ArrayList`, so `addAll`
								// can extend it. The confirmation number is passed as the ADS
								// `onitId`.
								callEvents.addAll(this.getADSCallEvents("" + propertyId, confirmationNumber));
							}
					}
				else if(crmDB != null)
					{
						callEvents = this.getCRMCallEvents(crmDB, propertyId, campaignName);
					}
				else
					{
						callEvents = new ArrayList<CallEventBean>();
					}
				
				return callEvents;
			}

		/**
		 * [private]
		 * orders the list of call events by date, descending.
		 * 
		 * @param callEvents
		 */
		private List<CallEventBean> orderCallEvents(List<CallEventBean> callEvents)
			{
				// Orders newest first, and dates that come back null sort after all dated events.
				// For example, event dates of day 1, null and day 3 end up as day 3, day 1, null.
				Comparator<CallEventBean> comparator = new Comparator<CallEventBean>()
				{
					@Override
					public int compare(CallEventBean left, CallEventBean right)
						{
							Date leftDate = FormatUtility.getDateFromField(left.getEventDate());
							Date rightDate = FormatUtility.getDateFromField(right.getEventDate());
							
							int compare = 0;
							if(leftDate == null && rightDate == null)
								{
									compare = 0;
								}
							else if(leftDate == null && rightDate != null)
								{
									compare = 1;
								}
							else if(leftDate != null && rightDate == null)
								{
									compare = -1;
								}
							else
								{
									// Arguments are swapped relative to natural order to make the
									// sort descending.
									compare = rightDate.compareTo(leftDate);
								}

							return compare;
						}
				};
				
				// Sorts the given list in place; the returned list is that same object.
				Collections.sort(callEvents, comparator);
				
				return callEvents;
			}
		
		/**
		 * [private]
		 * Loads call events from ADS endpoint
		 * 
		 * @param propertyId
		 * @param onitId
		 */
		private List<CallEventBean> getADSCallEvents(String propertyId, String onitId)
			{
				// Three outcomes. A null response gives one ERROR bean. A non-null error list
				// gives one ERROR bean per message, and calls and notes are then ignored.
				// Otherwise there is one bean per call, followed by one per note.
				List<CallEventBean> callEvents = new ArrayList<CallEventBean>();
				ADSCallEventResponse adsResponse = ADSUtility.getCallStats(propertyId, onitId);
				
				if(adsResponse == null)
					{
						CallEventBean bean = new CallEventBean();
						bean.setCampaignName("ERROR");
						bean.setDescription("No response");
						
						callEvents.add(bean);
					}
				else if (adsResponse.getErrors() != null)
					{
						for(String error : adsResponse.getErrors())
							{
								CallEventBean bean = new CallEventBean();
								bean.setCampaignName("ERROR");
								bean.setDescription(error);
								
								callEvents.add(bean);
							}
					}
				else
					{
						for(ADSCall call : adsResponse.getCalls())
							{
								CallEventBean bean = new CallEventBean();
								bean.setCallDisposition(call.getDisposition());
								bean.setCaller(call.getAgent_name());
								// The campaign name column carries the call direction, and notes
								// are labelled "Note" in the same column.
								bean.setCampaignName(call.getDirection());
								bean.setEventDate(FormatUtility.getDateTimeString(call.getStart_time()));
								
								callEvents.add(bean);
							}
						for(ADSNote note : adsResponse.getNotes())
							{
								CallEventBean bean = new CallEventBean();
								bean.setCaller(note.getAgent_name());
								bean.setCampaignName("Note");
								bean.setDescription(note.getText());
								bean.setEventDate(FormatUtility.getDateTimeString(note.getTimestamp()));
								
								callEvents.add(bean);
							}
					}
		
				return callEvents;
			}
		
		/**
		 * [private]
		 * Loads call events from Porch endpoint
		 * 
		 * @param propertyId
		 */
		private List<CallEventBean> getPorchCallEvents(long propertyId)
			{
				// Four outcomes. A null response gives one ERROR "No response" bean. A reported
				// error gives one ERROR bean holding its code. A body with call events gives one
				// bean per event. Any other response gives one ERROR "Invalid Response" bean.
				List<CallEventBean> callEvents = new ArrayList<CallEventBean>();
				PorchResponse porchResponse = PorchUtility.getContactReport(propertyId);
				
				if(porchResponse == null)
					{
						CallEventBean bean = new CallEventBean();
						bean.setCampaignName("ERROR");
						bean.setDescription("No response");
						
						callEvents.add(bean);
					}
				else if (porchResponse.getError() != null)
					{
						CallEventBean bean = new CallEventBean();
						bean.setCampaignName("ERROR");
						bean.setDescription(porchResponse.getError().getCode());
						
						callEvents.add(bean);
					}
				else if(porchResponse.getBody() != null && porchResponse.getBody().getCallEvents() != null)
					{
						for(PorchCallEvent porchEvent : porchResponse.getBody().getCallEvents())
							{
								CallEventBean bean = new CallEventBean();
								bean.setCallDisposition(porchEvent.getType());
								bean.setCampaignName(porchEvent.getProductCode());
								// The dialed number is shown as the description.
								bean.setDescription(porchEvent.getToNumber());
								bean.setEventDate(FormatUtility.getDateTimeString(porchEvent.getCalledAtDate()));
								
								callEvents.add(bean);
							}
					}
				else
					{
						CallEventBean bean = new CallEventBean();
						bean.setCampaignName("ERROR");
						bean.setDescription("Invalid Response");
						
						callEvents.add(bean);
					}
				
				return callEvents;
			}
		
		/**
		 * [private]
		 * Gets a full concierge lead's tasks from the web service and creates a CallEventBean for each.
		 * 
		 * @param propertyId
		 * @param campaignName
		 * @throws HttpException
		 * @throws IOException
		 * @throws JSONException
		 */
		private List<CallEventBean> getFullConciergeCallEvents(long propertyId, String campaignName) throws HttpException, IOException, JSONException
			{
				// Each task array is read positionally as subject, disposition and created
				// timestamp.
				List<CallEventBean> callEvents = new ArrayList<CallEventBean>();
				List<String[]> fcTasks = FullConciergeAPI.getTasks(propertyId);
				
				for(String[] task : fcTasks)
					{
						String subject 			= task[0];
						String disposition 		= task[1];
						// A "+0000" offset is rewritten to the "Z" suffix before the timestamp is
						// parsed, then reformatted for display.
						String createdDate 		= FormatUtility.getDateTimeString(FormatUtility.getDateTimeFromString(task[2].replace("+0000", "Z")));

						CallEventBean callEvent = new CallEventBean();
						// A missing disposition is shown as "N/A".
						callEvent.setCallDisposition(disposition == null ? "N/A" : disposition);
						callEvent.setCampaignName(campaignName);
						callEvent.setDescription(subject);
						callEvent.setEventDate(createdDate);
						
						callEvents.add(callEvent);
					}
				
				return callEvents;
			}

		/**
		 * [private]
		 * Gets the calls and notes recorded for a property in the given CRM database as CallEventBeans.
		 * 
		 * @param crmDB
		 * @param propertyId
		 * @param campaignName
		 */
		private List<CallEventBean> getCRMCallEvents(String crmDB, long propertyId, String campaignName)
			{
				PersistenceInterface pi = null;
				List<Object[]> results = null;
				// Created before the `try` block, so a failure still returns an empty or partial
				// list rather than null.
				List<CallEventBean> callEvents = new ArrayList<CallEventBean>();

				try
					{
						// Opens a connection to the CRM database named by `crmDB`, not the default
						// one.
						pi = new PersistenceInterface(crmDB);
						
						// Calls are matched to the property through `recallchekpropertyid`, oldest
						// first.
						results = (List<Object[]>) pi.getSession().createSQLQuery(
								"select lce.datecreated, lce.disposition, u.username from leadcallevents lce inner join products lead on lce.lead = lead.id inner join newproperties property on lead.property=property.id inner join users u on lce.caller_id=u.id where property.recallchekpropertyid='"
										+ propertyId + "' order by lce.datecreated asc").list();
						for (Object[] result : results)
							{
								String eventDate 	= FormatUtility.getDateTimeString((Date) result[0]);
								// The disposition column holds a `Disposition` ordinal. For
								// example, 0 maps to the first enum constant, and null maps to
								// "N/A".
								String disposition 	= result[1] != null ? LeadCallEvent.Disposition.values()[(Integer) result[1]].toString() : "N/A";
								String user 		= (String) result[2];

								CallEventBean callEvent = new CallEventBean();
								callEvent.setCallDisposition(disposition);
								callEvent.setCaller(user);
								callEvent.setCampaignName(campaignName);
								// Call rows are labelled "Call" in the description, while note
								// rows below are labelled "Notes" in the disposition column.
								callEvent.setDescription("Call");
								callEvent.setEventDate(eventDate);
								
								callEvents.add(callEvent);
							}

						// Second query on the same session reads the notes, which are appended
						// after all calls.
						results = (List<Object[]>) pi.getSession().createSQLQuery(
								"select lcn.creationdate, lcn.notes, u.username from leadcallnotes lcn inner join products lead on lcn.lead_id = lead.id inner join newproperties property on lead.property=property.id inner join users u on lcn.user_id=u.id where property.recallchekpropertyid='"
										+ propertyId + "' order by lcn.creationdate asc").list();
						for (Object[] result : results)
							{
								String eventDate 	= FormatUtility.getDateTimeString((Date) result[0]);
								String notes 		= (String) result[1];
								String user 		= (String) result[2];

								CallEventBean callEvent = new CallEventBean();
								callEvent.setCallDisposition("Notes");
								callEvent.setCaller(user);
								callEvent.setCampaignName(campaignName);
								callEvent.setDescription(notes);
								callEvent.setEventDate(eventDate);
								
								callEvents.add(callEvent);
							}
					}
				catch(Exception e)
					{
						log.error(e, e);
					}
				finally
					{
						if (pi != null)
							{
								pi.close();
							}
					}

				return callEvents;
			}

		public long getPropertyId()
			{
				return propertyId;
			}

		public void setPropertyId(long propertyId)
			{
				this.propertyId = propertyId;
			}

		public List<CallEventBean> getCallEvents()
			{
				// Creates the list lazily, so callers and `addAll` never see null.
				this.callEvents = this.callEvents == null ? new ArrayList<CallEventBean>() : this.callEvents;
				return callEvents;
			}

		public void setCallEvents(List<CallEventBean> callEvents)
			{
				this.callEvents = callEvents;
			}

	}
