package net.telrenor.creditcardprocessing;

import java.util.Date;
import java.util.List;

import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.rws.common.FormatUtility;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.Transaction;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.billing.InvoiceUtility;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;

/**
 * The daily run of the recurring (extended service) billing: every profile that is not
 * "Inactive" and whose next billing date has come is charged its amount on its CIM payment
 * profile. Each charge is recorded as a transaction of the profile: "Approved" moves the next
 * billing date one month on; "Declined" (the gateway refused) or "Error" (no answer) leaves it,
 * so the profile is charged again on the next run and ExtendedServicesController marks it late,
 * past due and finally inactive, and mails the failed payment notice.
 */
public class ScheduledPaymentUtility {
	private static Logger log = Logger.getLogger(ScheduledPaymentUtility.class);

	@SuppressWarnings("unchecked")
	public static void runScheduledBilling(String dbPool) {
		PersistenceInterface pi = new PersistenceInterface(dbPool);
		try {
			Date endOfToday = FormatUtility.adjustDateEndOfDay(new Date());
			List<RecurringBillingProfile> profiles = pi.getSession().createCriteria(RecurringBillingProfile.class)
					.add(Restrictions.le("nextBillingDate", endOfToday))
					.add(Restrictions.or(Restrictions.isNull("status"), Restrictions.ne("status", "Inactive")))
					.list();
			log.info("Recurring billing: " + profiles.size() + " profiles due");
			for (RecurringBillingProfile profile : profiles) {
				chargeProfile(pi, profile);
			}
		} finally {
			pi.close();
		}
	}

	/**
	 * Charges one profile, records the outcome and, when approved, advances its next billing
	 * date by one month. Each charge is committed at once, so a later failure can't undo it.
	 */
	static Transaction chargeProfile(PersistenceInterface pi, RecurringBillingProfile profile) {
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi, profile.getCIMId(), profile.getDefaultPaymentProfile(), profile.getAmount());
		Transaction transaction = new Transaction();
		transaction.setAmount(profile.getAmount());
		transaction.setPaymentProfileId(profile.getDefaultPaymentProfile());
		transaction.setTransactionDate(new Date());
		if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			transaction.setTransactionId(aimResponse.getTransactionId());
			transaction.setStatus("Approved");
			profile.setNextBillingDate(new DateTime(profile.getNextBillingDate()).plusMonths(1).toDate());
			log.info("Recurring billing profile " + profile.getId() + " charged " + profile.getAmount());
		} else if (response != null) {
			transaction.setStatus("Declined");
			log.warn("Recurring billing profile " + profile.getId() + " declined: " + response.getMessages().getMessage().get(0).getText());
		} else {
			transaction.setStatus("Error");
			log.error("No response from the payment gateway for recurring billing profile " + profile.getId());
		}
		profile.getTransactions().add(transaction);
		pi.getSession().flush();
		pi.getSession().getTransaction().commit();
		pi.getSession().beginTransaction();
		return transaction;
	}
}
