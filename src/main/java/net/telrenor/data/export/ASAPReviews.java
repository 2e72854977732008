/*
 * Runs as a command-line batch that finds properties whose company has the asapReviews preference
 * enabled and sends one review email per property. The mode argument picks the query: "RS" covers
 * the last hour of product submissions, and "EOD" covers today's inspections plus ones entered
 * late. sendClientInfosByQuery then walks the rows over one shared PersistenceInterface session.
 * Each row becomes a ClientInfo enriched with agent names and phones, is rendered to HTML by the
 * mailer page and gets a one-row CSV attachment. Only after a successful send is the property
 * marked in newproperties_options, and both queries exclude properties that already carry that
 * marker, which stops repeat emails across runs.
 */
package net.telrenor.data.export;

import com.csvreader.CsvWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.controllers.recallchek.ControllerUtility;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ASAPReviews
	{
		private static Logger						log						= Logger.getLogger(ASAPReviews.class);

		private static final String			EMAIL_URL			= "/isg/emails/ASAPReviews.jsp";

		/**
		 * Every email this job sends goes to this single address, with the client's details in the
		 * body and the CSV.
		 */
		private static final String			EMAIL_RECIPIENT	= "office@review-partner.example";

		/**
		 * Mode codes accepted as the first command-line argument; any other value makes
		 * sendClientInfos do nothing.
		 */
		private static final String			END_OF_DAY		= "EOD";
		private static final String			RECENTLY_SUBMITTED = "RS";

		public static void main(String... args)
			{
				// The running-process check includes the mode argument, so an RS run and an EOD
				// run can overlap but two runs of the same mode cannot; with no argument, both the
				// check and the send are skipped.
				if (args.length > 0 && ControllerUtility.isProcessRunning("net.telrenor.data.export.ASAPReviews " + args[0]))
					{
						log.error("Cannot start ASAPReviews while existing process running. Shutting down");
						return;
					}

				try
					{
						if (args.length > 0)
							{
								ASAPReviews.sendClientInfos(args[0]);
							}
					}
				catch (Exception e)
					{
						// Any exception, including runtime ones from the queries or casts, is only
						// logged, and main then returns.
						log.error(e, e);
					}
			}

		public static void sendClientInfos(String queryType)
			{
				String query = null;

				if (RECENTLY_SUBMITTED.equals(queryType))
					{
						// IF A PROPERTY WAS SUBMITTED IN THE LAST HOUR
						String dateSubmittedStart = FormatUtility.getDateTimeSQLString(new DateTime().minusHours(1)
								.toDate());
						// Example: a run at 14:20 selects products submitted between 13:20 and
						// 14:20.
						String dateSubmittedEnd = FormatUtility.getDateTimeSQLString(new Date());

						// Joins products and filters on product type and a release status value,
						// and the window applies to the product's datesubmitted rather than the
						// property's.
						query = "select prop.id, prop.firstname, prop.lastname, prop.street, prop.city, prop.state, prop.zipcode, prop.inspectiondate, "
								+ "prop.inspectorname, prop.clientemails, prop.phonenumber, prop.buyersagentemails, prop.sellersagentemails, "
								+ "b.companyname, b.email, b.contactname, b.phonenumber from newproperties prop inner join billablegroups b on prop.company=b.id "
								+ "inner join companypreferences_preferences prefs on b.companypreferences_id=prefs.companypreferences_id "
								+ "inner join products prod on prop.id=prod.property "
								+ "where prefs.mapkey='asapReviews' and prefs.element='true' "
								+ "and prod.dtype='RecallChek' and prod.releasestatus!='5' "
								+ "and prod.datesubmitted between '"
								+ dateSubmittedStart
								+ "' and '"
								+ dateSubmittedEnd
								+ "' and prop.id not in (select newproperties_id from newproperties_options where mapkey='asapReviews')";

						sendClientInfosByQuery(query);
					}
				else if (END_OF_DAY.equals(queryType))
					{
						// Today's bounds run from the beginning to the end of the day; the same
						// start value also serves as the cutoff for an inspection before today in
						// the query below.
						String inspDateStart = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateBeginningOfDay(new Date()));
						String inspDateEnd = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(new Date()));

						// ALSO INCLUDE PROPERTIES SUBMITTED YESTERDAY WITH AN INSPECTION DATE BEFORE TODAY

						String dateSubmittedStart = FormatUtility.getDateTimeSQLString(FormatUtility
								.adjustDateBeginningOfDay(new DateTime().minusDays(1).toDate()));

						String dateSubmittedEnd = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(new DateTime()
								.minusDays(1).toDate()));

						// Example: an EOD run on day D picks properties inspected on D, plus those
						// submitted on D-1 whose inspection date falls before D. distinct
						// collapses the identical rows the left join with newproperties_options
						// can produce.
						query = "select distinct(prop.id), prop.firstname, prop.lastname, prop.street, prop.city, prop.state, prop.zipcode, prop.inspectiondate, "
								+ "prop.inspectorname, prop.clientemails, prop.phonenumber, prop.buyersagentemails, prop.sellersagentemails, "
								+ "b.companyname, b.email, b.contactname, b.phonenumber from newproperties prop inner join billablegroups b on prop.company=b.id "
								+ "inner join companypreferences_preferences prefs on b.companypreferences_id=prefs.companypreferences_id "
								+ "left join newproperties_options no on prop.id=no.newproperties_id "
								+ "where prefs.mapkey='asapReviews' and prefs.element='true' "
								+ "and ((prop.inspectiondate between '"
								+ inspDateStart
								+ "' and '"
								+ inspDateEnd
								+ "') or (prop.datesubmitted between '"
								+ dateSubmittedStart
								+ "' and '"
								+ dateSubmittedEnd
								+ "'"
								+ " and prop.inspectiondate < '"
								+ inspDateStart
								+ "')) and prop.id not in (select newproperties_id from newproperties_options where mapkey='asapReviews')";

						sendClientInfosByQuery(query);
					}
			}

		/**
		 * Any query passed in must return the same 17 columns in the same order as the two built
		 * above, because getClientInfo reads them by index.
		 */
		public static void sendClientInfosByQuery(String query)
			{
				PersistenceInterface pi = null;
				List<Object[]> results = null;
				ClientInfo clientInfo = null;

				try
					{
						pi = new PersistenceInterface();
						// Native SQL, so each row arrives as an Object[] in select-list order.
						results = pi.getSession().createSQLQuery(query).list();

						for (Object[] result : results)
							{
								// The cast assumes the driver returns the id column as BigInteger;
								// any other type throws ClassCastException.
								long propertyId = ((BigInteger) result[0]).longValue();
								clientInfo = getClientInfo(pi, result);

								// The marker row is written only after a confirmed send, so a
								// failed render or send leaves the property eligible for the next
								// run.
								if (sendClientInfo(clientInfo))
									{
										log.info("Sent ASAP Reviews Email for property " + propertyId);
										markPropertySent(pi, propertyId);
									}
							}
					}
				catch (IOException e)
					{
						// Only IOException is handled here, and it ends the loop for the remaining
						// rows; other exceptions propagate to main after the finally block closes
						// the session.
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
		 * The insert names no columns, so its three values must match the table's column order; it
		 * records the current timestamp with the asapReviews key that both queries test in their
		 * not-in subquery.
		 */
		private static void markPropertySent(PersistenceInterface pi, long propertyId)
			{
				String updateQuery = "insert into newproperties_options values(" + propertyId + ", '"
						+ FormatUtility.getDateTimeSQLString(new Date()) + "', 'asapReviews');";

				pi.getSession().createSQLQuery(updateQuery).executeUpdate();
			}

		/**
		 * Index 0 is the property id and is unused here; indexes 1 to 12 come from the property
		 * and 13 to 16 from the company. Indexes 11 and 12, the buyers' and sellers' agent email
		 * columns, are read out of order below.
		 */
		private static ClientInfo getClientInfo(PersistenceInterface pi, Object[] result)
			{
				String clientFirstName = (String) result[1];
				String clientLastName = (String) result[2];
				String street = (String) result[3];
				String city = (String) result[4];
				String state = (String) result[5];
				String zipCode = (String) result[6];
				Date inspectionDate = (Date) result[7];
				String inspectedBy = (String) result[8];
				String clientEmail = (String) result[9];
				String phoneNumber = (String) result[10];
				String company = (String) result[13];
				String companyEmail = (String) result[14];
				String companyContact = (String) result[15];
				String companyPhone = (String) result[16];
				String baEmail = (String) result[11];
				String baName = null;
				String baPhone = null;
				String saEmail = (String) result[12];
				String saName = null;
				String saPhone = null;

				ClientInfo clientInfo = null;
				Agent agent = null;

				// Agents are looked up only when the whole email string passes isValidEmail; each
				// address from SendEmail.getEmailList is then tried, and a later match overwrites
				// an earlier one's name and phone, so the last matching agent wins.
				if (ValidationUtility.isValidEmail(baEmail))
					{
						for (String email : SendEmail.getEmailList(baEmail))
							{
								agent = DatabaseRoutines.getAgentByEmail(pi, email);
								if (agent != null)
									{
										if ((agent.getFirstName() != null) || (agent.getLastName() != null))
											{
												// First and last names are joined with no separator:
												// for example, "Ann" and "Lee" give "AnnLee".
												baName = agent.getFirstName() + agent.getLastName();
											}
										// The phone is taken from any matching agent, even one
										// whose name fields are both null.
										baPhone = agent.getPhoneNumber();
									}
							}
					}
				if (ValidationUtility.isValidEmail(saEmail))
					{
						for (String email : SendEmail.getEmailList(saEmail))
							{
								agent = DatabaseRoutines.getAgentByEmail(pi, email);
								if (agent != null)
									{
										if ((agent.getFirstName() != null) || (agent.getLastName() != null))
											{
												saName = agent.getFirstName() + agent.getLastName();
											}
										saPhone = agent.getPhoneNumber();
									}
							}
					}

				// ClientInfo takes each agent's email, then phone, then name; keep this order when
				// adding fields.
				clientInfo = new ClientInfo(clientFirstName, clientLastName, street, city, state, zipCode, inspectionDate,
						inspectedBy, clientEmail, phoneNumber, company, companyEmail, companyContact, companyPhone, baEmail,
						baPhone, baName, saEmail, saPhone, saName);

				return clientInfo;
			}

		private static boolean sendClientInfo(ClientInfo clientInfo) throws IOException
			{
				Map<String, String> parameters = getParameters(clientInfo);
				// The email body is the HTML page rendered by the mailer URL from these
				// parameters; when it cannot be fetched, nothing is sent.
				String html = HttpUtil.getWebPage(System.getProperty("app.url", "http://mailer.example") + EMAIL_URL, parameters);
				if (html == null)
					{
						return false;
					}
				// The subject and the attachment name below are built by string concatenation, so
				// a null company or street appears as the text "null".
				String subject = "Inspection Review for " + clientInfo.getCompany();

				byte[] csvFile = getCSVFile(clientInfo);
				List<byte[]> files = new ArrayList<byte[]>();
				List<String> fileNames = new ArrayList<String>();
				files.add(csvFile);
				fileNames.add(clientInfo.getStreet() + ".csv");
				
				// Returns SendEmail's result unchanged, and that result decides whether the caller
				// marks the property as sent.
				return SendEmail.sendMandrillHtmlEmailWithAttachments("info@sender.example", EMAIL_RECIPIENT, null, files,
						fileNames, subject, html);
			}

		private static byte[] getCSVFile(ClientInfo clientInfo) throws IOException
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Uses the JVM's default charset, so non-ASCII names are encoded according to the
				// host setting.
				CsvWriter writer = new CsvWriter(baos, ',', Charset.defaultCharset());
				
				// The header and data rows share this 20-column layout. Its order, with email and
				// phone after zip and before the inspection date, differs from ClientInfo's
				// constructor, so keep header and values index-aligned.
				String[] record = {"clientFirstName", "clientLastName", "street", "city", "state", "zipCode", "email", "phoneNumber", "inspectionDate", "inspectedBy", 
						"company", "companyContact", "companyPhone", "companyEmail", "baEmail", "baPhone", "baName", "saEmail", "saPhone", "saName"};
				
				writer.writeRecord(record);
				
				// Reuses the header's length so the data row has the same column count.
				record = new String[record.length];
				
				// A null value is written as "N/A"; an empty string is written as is.
				record[0] = (clientInfo.getClientFirstName() != null ? clientInfo.getClientFirstName() : "N/A");
				record[1] = (clientInfo.getClientLastName() != null ? clientInfo.getClientLastName() : "N/A");
				record[2] = (clientInfo.getStreet() != null ? clientInfo.getStreet() : "N/A");
				record[3] = (clientInfo.getCity() != null ? clientInfo.getCity() : "N/A");
				record[4] = (clientInfo.getState() != null ? clientInfo.getState() : "N/A");
				record[5] = (clientInfo.getZipCode() != null ? clientInfo.getZipCode() : "N/A");
				record[6] = (clientInfo.getEmail() != null ? clientInfo.getEmail() : "N/A");
				record[7] = (clientInfo.getPhoneNumber() != null ? clientInfo.getPhoneNumber() : "N/A");
				record[8] = (clientInfo.getInspectionDate() != null ? FormatUtility.getDateString(clientInfo.getInspectionDate()) : "N/A");
				record[9] = (clientInfo.getInspectedBy() != null ? clientInfo.getInspectedBy() : "N/A");
				record[10] = (clientInfo.getCompany() != null ? clientInfo.getCompany() : "N/A");
				record[11] = (clientInfo.getCompanyContact() != null ? clientInfo.getCompanyContact() : "N/A");
				record[12] = (clientInfo.getCompanyPhone() != null ? clientInfo.getCompanyPhone() : "N/A");
				record[13] = (clientInfo.getCompanyEmail() != null ? clientInfo.getCompanyEmail() : "N/A");
				record[14] = (clientInfo.getBaEmail() != null ? clientInfo.getBaEmail() : "N/A");
				record[15] = (clientInfo.getBaPhone() != null ? clientInfo.getBaPhone() : "N/A");
				record[16] = (clientInfo.getBaName() != null ? clientInfo.getBaName() : "N/A");
				record[17] = (clientInfo.getSaEmail() != null ? clientInfo.getSaEmail() : "N/A");
				record[18] = (clientInfo.getSaPhone() != null ? clientInfo.getSaPhone() : "N/A");
				record[19] = (clientInfo.getSaName() != null ? clientInfo.getSaName() : "N/A");
				
				
				writer.writeRecord(record);
				writer.flush();
				// The writer is flushed and closed before toByteArray so all buffered output has
				// reached the byte stream.
				writer.close();
				
				return baos.toByteArray();
			}

		/**
		 * Keys are the request parameter names sent to the mailer page; null values go into the
		 * map as null, and what the request does with them is up to HttpUtil.getWebPage.
		 */
		private static Map<String, String> getParameters(ClientInfo clientInfo)
			{
				Map<String, String> parameters = new HashMap<String, String>();

				parameters.put("clientFirstName", clientInfo.getClientFirstName());
				parameters.put("clientLastName", clientInfo.getClientLastName());
				parameters.put("street", clientInfo.getStreet());
				parameters.put("city", clientInfo.getCity());
				parameters.put("state", clientInfo.getState());
				parameters.put("zipCode", clientInfo.getZipCode());
				parameters.put("inspectionDate", FormatUtility.getDateString(clientInfo.getInspectionDate()));
				parameters.put("inspectedBy", clientInfo.getInspectedBy());
				parameters.put("email", clientInfo.getEmail());
				parameters.put("phoneNumber", clientInfo.getPhoneNumber());
				parameters.put("company", clientInfo.getCompany());
				parameters.put("companyEmail", clientInfo.getCompanyEmail());
				parameters.put("companyContact", clientInfo.getCompanyContact());
				parameters.put("companyPhone", clientInfo.getCompanyPhone());
				parameters.put("baEmail", clientInfo.getBaEmail());
				parameters.put("baName", clientInfo.getBaName());
				parameters.put("baPhone", clientInfo.getBaPhone());
				parameters.put("saEmail", clientInfo.getSaEmail());
				parameters.put("saName", clientInfo.getSaName());
				parameters.put("saPhone", clientInfo.getSaPhone());

				return parameters;
			}
	}
