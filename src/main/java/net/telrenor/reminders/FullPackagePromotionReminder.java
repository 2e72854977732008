/*
 * Sends email alerts about companies whose latest signup for either of two full-package promotions
 * falls within the past 365 days. The constructor loads those signup rows once, and the daily and
 * quarter-hourly hooks both work through that cached list. The daily run alerts on companies with
 * no submissions since signup when the signup was exactly 15 or 30 days ago. The quarter-hourly
 * run alerts on companies with at least 20 submissions since 30 days before signup, skipping
 * companies that already have a recorded fliers alert. Each alert that is handled is saved as a
 * FieldChangeEvent on the company.
 */
package net.telrenor.reminders;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.FormatUtility;
import net.rws.common.data.FieldChangeEvent;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

public class FullPackagePromotionReminder implements Reminder {

    /**
     * These descriptions are written into the saved events. The fliers value must equal the
     * description filtered in getFliersAlertSent, or alerts would be resent.
     */
    private static final String EVENT_NO_ACTIVITY = "No Activity Alert";

    private static final String EVENT_FLIERS_ALERT = "Fliers Alert";

    /**
     * A semicolon-separated string that SendEmail.getEmailList turns into a recipient list.
     */
    private static final String NEW_SIGNUP_RECIPIENT = "alerts.one@mailer.example; alerts.two@mailer.example";

    private static final String FLIER_RECIPIENT = "alerts.two@mailer.example";

    private static Logger log = Logger.getLogger(FullPackagePromotionReminder.class);

    /**
     * The column order (0 id, 1 latest signup date, 2 campaign, 3 company name, 4 contact, 5
     * phone, 6 email) is relied on by every alert method.
     */
    @SuppressWarnings("unchecked")
    private List<Object[]> companyInfos = null;

    /**
     * The query runs at construction, so later runs see the rows as they were when the object was
     * built.
     */
    public FullPackagePromotionReminder(){
        this.setCompanyInfos(this.getPromotionEnabledCompanies());
    }

    @SuppressWarnings("unchecked")
    private List<Object[]> getPromotionEnabledCompanies() {
        List<Object[]> companyInfos = null;
        PersistenceInterface pi = null;
        // Rows are grouped per company, campaign and contact details, and each group keeps its
        // latest Signup change date. Only groups whose latest date falls within the last 365 days
        // are kept, and objectid comes back as a BigInteger.
        String query = "select f.objectid, max(f.changedate), f.newvalue, c.companyname, c.contactname, c.phonenumber, c.email from fieldchangevent f inner join billablegroups c on c.id=f.objectid where f.fieldname='Specials/Promotions/Campaigns' and f.newvalue in ('$20 Full Package 90 Day Upgrade w/ 500 Free Brochures', '$25 Full Package + NXT Structural 90 Day Upgrade w/ 500 Free Brochures') and f.description='Signup' group by 1,3,4,5,6,7 having max(changedate) >= '"
                + FormatUtility.getDateTimeSQLString(new DateTime().minusDays(365).toDate()) + "'";

        try {
            // The session is closed in finally even if the query throws.
            pi = new PersistenceInterface("recalls");
            companyInfos = pi.getSession().createSQLQuery(query).list();
        }
        finally {
            if (pi != null)
                pi.close();
        }

        return companyInfos;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getFliersAlertSent() {
        List<Long> companyIds = null;
        PersistenceInterface pi = null;
        // Returns the ids of companies that already have a fliers alert event for either campaign.
        String query = "select objectid from fieldchangevent where fieldname='Specials/Promotions/Campaigns' and newvalue in ('$20 Full Package 90 Day Upgrade w/ 500 Free Brochures', '$25 Full Package + NXT Structural 90 Day Upgrade w/ 500 Free Brochures') and description='Fliers Alert'";

        try {
            pi = new PersistenceInterface("recalls");
            // addScalar types objectid as Long, so contains(companyId) in sendFliersAlert compares
            // boxed Long values.
            companyIds = pi.getSession().createSQLQuery(query).addScalar("objectid", Hibernate.LONG).list();
        }
        finally {
            if (pi != null)
                pi.close();
        }

        return companyIds;
    }

    @Override
    public void sendDailyReminders() {
        // Both hooks read the same list loaded by the constructor.
        this.sendNoActivityAlert(this.getCompanyInfos());
    }

    @Override
    public void sendHourlyReminders() {
    }

    @Override
    public void sendQuarterHourlyReminders() {
        this.sendFliersAlert(companyInfos);
    }

    @SuppressWarnings("unchecked")
    private void sendFliersAlert(List<Object[]> companyInfos) {
        // Fetched once before the loop, so events saved during this run are not in it.
        List<Long> fliersAlertSent = this.getFliersAlertSent();
        PersistenceInterface pi = null;

        try {
            pi = new PersistenceInterface("recalls");

            FieldChangeEvent fce;

            for (Object[] companyInfo : companyInfos) {
                long companyId = ((BigInteger)companyInfo[0]).longValue();
                int submissions = 0;
                Date startDate = (Date) companyInfo[1];
                // The counting window starts 30 days before the signup date. Example: a signup on
                // day 40 counts submissions made from day 10 onward.
                Date targetDate = new DateTime(startDate).minusDays(30).toDate();
                String campaign = (String) companyInfo[2];
                String query = "select count(id) from newproperties where company=" + companyId + " and datesubmitted >= '" + FormatUtility.getDateTimeSQLString(targetDate) + "'";

                // Companies already alerted are skipped before the count query runs.
                if (fliersAlertSent.contains(companyId)) {
                    continue;
                }

                // The count comes back as a BigInteger in the first row.
                submissions = ((BigInteger)pi.getSession().createSQLQuery(query).list().get(0)).intValue();

                if (submissions >= 20) {
                    fce = new FieldChangeEvent();

                    // The event is saved only when sendFlierAlert succeeds.
                    if (!this.sendFlierAlert(companyInfo)) {
                        continue;
                    }
                    fce.setFieldName("Specials/Promotions/Campaigns");
                    fce.setNewValue(campaign);
                    fce.setObjectClass(BillableGroup.class);
                    fce.setObjectId(companyId);
                    fce.setDescription(EVENT_FLIERS_ALERT);

                    // flush sends the insert to the database before the next company is processed.
                    pi.save(fce);
                    pi.flush();
                }
            }
        }
        finally {
            if (pi != null)
                pi.close();
        }
    }

    /**
     * Builds an HTML message from the cached row's columns. The caller uses the boolean returned
     * by SendEmail to decide whether to record the event.
     */
    private boolean sendFlierAlert(Object[] companyInfo) {
        long companyId = ((BigInteger)companyInfo[0]).longValue();
        Date startDate = (Date) companyInfo[1];
        String campaign = (String) companyInfo[2];
        String companyName = (String) companyInfo[3];
        String contact = (String) companyInfo[4];
        String phoneNumber = (String) companyInfo[5];
        String email = (String) companyInfo[6];

        String subject = campaign + ": Flier Fulfillment Notification for " + companyName;
        String body = "The following client signed up for the " + campaign
                + " and has enough submissions to fulfill their fliers. Please send their 500 fliers." + "<br/><br/>Campaign: "
                + campaign + "<br/>Campaign Started: " + FormatUtility.getDateString(startDate) + "<br/>Company Id: " + companyId
                + "<br/>Company Name: " + companyName + "<br/>Contact: " + contact + "<br/>Phone Number: "
                + FormatUtility.formatPhoneNumber(phoneNumber) + "<br/>Email: " + email;
        log.info(campaign + " Flier Alert for Company " + companyId + " sent");

        return SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
                SendEmail.getEmailList(FLIER_RECIPIENT), new ArrayList<String>(), subject, body);
    }

    @SuppressWarnings("unchecked")
    private void sendNoActivityAlert(List<Object[]> companyInfos) {
        PersistenceInterface pi = null;

        try {
            pi = new PersistenceInterface("recalls");

            for (Object[] companyInfo : companyInfos) {
                long companyId = ((BigInteger)companyInfo[0]).longValue();
                Date startDate = (Date) companyInfo[1];
                String campaign = (String) companyInfo[2];
                // Counts submissions made since the exact signup timestamp.
                String query = "select count(id) from newproperties where company=" + companyId + " and datesubmitted >= '" + FormatUtility.getDateTimeSQLString(startDate) + "'";
                int submissions = 0;
                FieldChangeEvent fce = new FieldChangeEvent();

                submissions = ((BigInteger)pi.getSession().createSQLQuery(query).list().get(0)).intValue();
                // Truncating to the start of the day makes the comparison match calendar days.
                // Example: a signup at 15:00 exactly 15 days before today equals today minus 15
                // days at 00:00.
                startDate = FormatUtility.adjustDateBeginningOfDay(startDate);

                if (submissions == 0 && (FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(15).toDate()).getTime() == startDate.getTime() 
                        || FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(30).toDate()).getTime() == startDate.getTime())) {

                    // The Object[] overload builds and sends the email.
                    this.sendNoActivityAlert(companyInfo);
                    fce.setFieldName("Specials/Promotions/Campaigns");
                    fce.setNewValue(campaign);
                    fce.setObjectClass(BillableGroup.class);
                    fce.setObjectId(companyId);
                    fce.setDescription(EVENT_NO_ACTIVITY);

                    pi.save(fce);
                }
            }
        }
        finally {
            if (pi != null)
                pi.close();
        }
    }

    /**
     * Uses the same row layout as sendFlierAlert, with a fixed pair of recipients.
     */
    private boolean sendNoActivityAlert(Object[] companyInfo) {
        long companyId = ((BigInteger)companyInfo[0]).longValue();
        Date startDate = (Date) companyInfo[1];
        String campaign = (String) companyInfo[2];
        String companyName = (String) companyInfo[3];
        String contact = (String) companyInfo[4];
        String phoneNumber = (String) companyInfo[5];
        String email = (String) companyInfo[6];

        String subject = campaign + ": No Activity for " + companyName;
        String body = "The following client signed up for the " + campaign
                + " but has not made any submissions. Please follow-up per Pat Sample" + "<br/><br/>Campaign: "
                + campaign + "<br/>Campaign Started: " + FormatUtility.getDateString(startDate) + "<br/>Company Id: " + companyId
                + "<br/>CompanyName: " + companyName + "<br/>Contact: " + contact + "<br/>Phone Number: "
                + FormatUtility.formatPhoneNumber(phoneNumber) + "<br/>Email: " + email;
        log.info(campaign + " No Activity Alert for Company " + companyId + " sent.");

        return SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
                Arrays.asList("alerts.three@mailer.example", "alerts.two@mailer.example"), new ArrayList<String>(), subject, body);
    }

    /**
     * Collects rows whose signup falls strictly between the start and end of yesterday into one
     * HTML table, and sends it only when at least one row matched.
     */
    private void sendNewSignupsAlert(List<Object[]> companyInfos) {
        String body = "<table>";
        List<Object[]> newSignups = new ArrayList<Object[]>();
        String subject = "New Signups for Full Package Upgrades";
        body += "<tr><td>Company ID</td><td>Promotion</td><td>Signup Date</td><td>Company</td><td>Contact</td><td>Phone</td><td>Email</td></tr>";

        for (Object[] companyInfo : companyInfos) {
            long companyId = ((BigInteger)companyInfo[0]).longValue();
            Date startDate = (Date) companyInfo[1];
            String campaign = (String) companyInfo[2];
            String companyName = (String) companyInfo[3];
            String contact = (String) companyInfo[4];
            String phoneNumber = (String) companyInfo[5];
            String email = (String) companyInfo[6];
            Date targetStartDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(1).toDate());
            Date targetEndDate = FormatUtility.adjustDateEndOfDay(new DateTime().minusDays(1).toDate());

            if (startDate.after(targetStartDate) && startDate.before(targetEndDate)) {
                body += "<tr>";
                body += "<td>" + companyId + "</td><td>" + campaign + "</td><td>" + FormatUtility.getDateString(startDate)
                        + "</td><td>" + companyName + "</td><td>" + contact + "</td><td>" + FormatUtility.formatPhoneNumber(phoneNumber)
                        + "</td><td>" + email + "</td>";
                body += "</tr>";

                newSignups.add(companyInfo);
            }
        }

        body += "</table>";

        if (newSignups.size() > 0) {
            SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
                    SendEmail.getEmailList(NEW_SIGNUP_RECIPIENT), new ArrayList<String>(), subject, body);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Object[]> getCompanyInfos() {
        return this.companyInfos;
    }

    @SuppressWarnings("unchecked")
    public void setCompanyInfos(List<Object[]> companyInfos) {
        this.companyInfos = companyInfos;
    }
}
