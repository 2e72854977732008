/*
 * Persistent, abstract invoice record for one company over a start/end date range, built for
 * subclasses to extend. It holds per-product price maps keyed by long ids, prepaid usage counters,
 * transactions, scheduled payments, invoice entries and a workflow state. Every collection getter
 * creates an empty container the first time it finds the field null and keeps that container on
 * the field, so callers can add to the result directly. The billed total follows the transaction
 * list through addTransaction and removeTransaction, or is recomputed with the no-argument
 * setAmountBilled. setReviewed changes the reviewed flag, the state and the closing date together,
 * and refund and delete eligibility are derived from the transactions.
 */
package net.telrenor.data.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.telrenor.data.ScheduledPayment;
import net.telrenor.data.Transaction;
import net.telrenor.data.billing.callcenter.CallCenterStats;
import net.telrenor.data.company.SubAccountItem;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.data.DBObject;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

/**
 * Abstract JPA entity, so only subclasses are instantiated, and the fields mapped here are
 * persisted as part of each concrete invoice kind.
 */
@Entity
public abstract class BaseInvoice implements DBObject, Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long		serialVersionUID							= 8875791509677291537L;

	/**
	 * Values for invoicingStrategy. The constructor picks the dynamic one as the default, and
	 * setInvoicingStrategy accepts any string without checking it against these two.
	 */
	public static final String		INVOICING_STRATEGY_DYNAMIC					= "dynamic";
	public static final String		INVOICING_STRATEGY_STATIC					= "static";

	// the following constants are used to identify the source in which the invoice data is coming from.
	public static final String		DIVISION_ISG								= "ISG";
	/**
	 * Candidate values for the division field. setDivision stores any string, so these constants
	 * are a convention rather than a constraint.
	 */
	public static final String		DIVISION_BREEZE_PRIORITYLAB					= "Breeze / PriorityLab";

	/**
	 * Filled in by the persistence provider when the entity is first saved, so an unsaved invoice
	 * reports the primitive default of 0.
	 */
	@Id
	@GeneratedValue
	private long					id;

	/**
	 * A plain numeric reference with no mapped relation, so nothing here checks that the company
	 * exists.
	 */
	private long					companyId;

	/**
	 * Each price map is a lazily fetched element collection, so reading it after its Hibernate
	 * session has closed can raise a lazy-initialization error instead of returning values.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			inspectionPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			recallChekPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			consumerRecallChekPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			warrantyPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			termitePropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			sewerGuardPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			radonPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			moldSafePropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			roofProtectionPlanPropertyPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			printOrderPrices;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			leadPayOuts;

	/**
	 * Unlike the neighbouring maps, commission values are kept as strings, so any arithmetic on
	 * them needs parsing first.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, String>			productSaleCommissions;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			buyBackGuarantees;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float>			nxtStructuralWarranties;

	/**
	 * Cascade ALL means that saving, merging or deleting the invoice carries over to these
	 * SubAccountItem rows.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = SubAccountItem.class)
	private List<SubAccountItem>		subAccountPropertyProceeds;

	// prepaid orders
	private int							prepaidRecallCheksUsed;
	/**
	 * Each used/remaining pair is a pair of independent ints: no setter in this class adjusts one
	 * when the other changes, so callers must keep both sides of a pair in step.
	 */
	private int							prepaidRecallCheksRemaining;
	private int							prepaidWarrantiesUsed;
	private int							prepaidWarrantiesRemaining;
	private int							prepaidTermitesUsed;
	private int							prepaidTermitesRemaining;
	private int							prepaidSewerGuardsUsed;
	private int							prepaidSewerGuardsRemaining;
	private int							prepaidRadonsUsed;
	private int							prepaidRadonsRemaining;
	private int							prepaidMoldSafesUsed;
	private int							prepaidMoldSafesRemaining;
	private int							prepaidRoofProtectionPlansUsed;
	private int							prepaidRoofProtectionPlansRemaining;

	/**
	 * The SQL ordering sorts loaded entries by key ascending, while a map newly created by the
	 * getter is a LinkedHashMap that keeps insertion order until the next reload.
	 */
	@CollectionOfElements
	@OrderBy(clause = "mapkey asc")
	private Map<String, Float>			modifications;

	private Date						startDate;

	private Date						endDate;

	/**
	 * Changed through setReviewed, which also updates invoiceState and dateClosed, so assigning
	 * the field by other means would leave those two stale.
	 */
	private boolean						reviewed;

	/**
	 * Kept as a float. addTransaction and removeTransaction keep it rounded, but the float setter
	 * and the summing overload store the value without rounding.
	 */
	private float						amountBilled;

	private String						companyName;

	@GenericConfig(editableRoles = {})
	private InvoiceState				invoiceState;

	@CollectionOfElements
	private Map<Long, String>			incompleteLeadProperties;

	private int							tier;

	private long						leadsProgramId;

	private String						leadsProgram;

	private Date						leadPayoutDate;

	private String						chargeProfile;

	private String						cimPaymentProfileId;

	/**
	 * Set to the construction time for new invoices; loading a saved invoice replaces it with the
	 * stored value.
	 */
	private Date						invoiceDate				= new Date();

	private float						amountCredited;

	/**
	 * Stored independently of amountCredited; no method here derives one from the other.
	 */
	private float						creditRemaining;

	private Date						dateClosed;

	/**
	 * The database ordering applies only when the list is loaded. Transactions added in memory are
	 * appended to the end, so date order is guaranteed only after a reload.
	 */
	@OneToMany(targetEntity = Transaction.class, cascade = CascadeType.ALL)
	@javax.persistence.OrderBy("transactionDate ASC")
	private List<Transaction> transactions;

	/**
	 * The same as for transactions: ordered by dateScheduled when loaded, appended in call order
	 * when added in memory.
	 */
	@OneToMany(cascade = CascadeType.ALL, targetEntity = ScheduledPayment.class)
	@javax.persistence.OrderBy("dateScheduled ASC")
	private List<ScheduledPayment>		scheduledPayments;

	/**
	 * Cascade ALL makes the prepaid order live and die with this invoice when it is saved or
	 * deleted.
	 */
	@OneToOne(targetEntity = PrePaidOrder.class, cascade = CascadeType.ALL)
	private PrePaidOrder				prepaidOrder;

	/**
	 * No cascade is declared, so the stats object must already be persisted before this invoice
	 * refers to it; the join column name is fixed to match the existing schema column.
	 */
	@OneToOne(targetEntity = CallCenterStats.class)
	@JoinColumn(name = "callcenterstatus_id")
	private CallCenterStats				callcenterStats;

	// notes on this entry; like modifications left by human processes
	@Column(length = 1000)
	private String						notes;

	// the entries that make up this invoice
	@OneToMany(targetEntity = InvoiceEntry.class, cascade = CascadeType.ALL)
	private List<InvoiceEntry>			invoiceEntries;

	// the admin user this invoice is assigned to
	@OneToOne(targetEntity = User.class)
	private User						assignedTo;

	// generic way to track the number of prepaid products used and remaining.
	@CollectionOfElements
	private Map<String, Integer>		prepaidItemsUsed;

	/**
	 * Keyed by free-form item names, so a misspelled key silently creates a separate counter
	 * instead of updating the existing one.
	 */
	@CollectionOfElements
	private Map<String, Integer>		prepaidItemsRemaining;

	// how this invoice was built, either static or dynamic
	private String						invoicingStrategy;

	/**
	 * Expected to hold one of the DIVISION_ constants, or null when it was never set.
	 */
	private String						division;

	/**
	 * Also runs when the persistence provider instantiates a subclass on load, after which the
	 * stored strategy overwrites this default.
	 */
	public BaseInvoice()
	{
		setInvoicingStrategy(INVOICING_STRATEGY_DYNAMIC);
	}

	/**
	 * Within this class only REVIEWED is ever assigned automatically, in setReviewed; every other
	 * state comes from callers of setInvoiceState.
	 */
	public enum InvoiceState {
		REVIEWED, DECLINED, NO_PREPAID, NO_CARD, ERROR, EXPIRED, CHECK_PAY, NEGATIVE_BALANCE, COLLECTIONS, PAYMENT_PLAN
	};

	@Override
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getCompanyId()
	{
		return companyId;
	}

	public void setCompanyId(long companyId)
	{
		this.companyId = companyId;
	}

	/**
	 * Returns the live map rather than a copy, so additions made by the caller are persisted with
	 * the invoice.
	 */
	public Map<String, Float> getModifications()
	{
		if (modifications == null) {
			modifications = new LinkedHashMap<String, Float>();
		}
		return modifications;
	}

	public void setModifications(final Map<String, Float> modifications)
	{
		this.modifications = modifications;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(final Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(final Date endDate)
	{
		this.endDate = endDate;
	}

	/**
	 * Marking an invoice reviewed forces the state to REVIEWED and stamps dateClosed with the
	 * current time. Unmarking it only clears dateClosed and leaves invoiceState as it was, for
	 * example still REVIEWED.
	 */
	public void setReviewed(final boolean reviewed)
	{
		if (reviewed) {
			// The state is overwritten whatever it held before, so for example a DECLINED invoice
			// becomes REVIEWED.
			invoiceState = InvoiceState.REVIEWED;
			setDateClosed(new Date());
		} else {
			setDateClosed(null);
		}
		this.reviewed = reviewed;
	}

	public boolean isReviewed()
	{
		return reviewed;
	}

	/**
	 * Stores the value exactly as given, without the two-decimal rounding that addTransaction and
	 * removeTransaction apply.
	 */
	public void setAmountBilled(float amountBilled)
	{
		this.amountBilled = amountBilled;
	}

	public float getAmountBilled()
	{
		return amountBilled;
	}

	// recalculates the amount billed as the sum of all transactions
	public void setAmountBilled()
	{
		// Adds up every transaction in the list whatever its status, with raw float addition and
		// no rounding. For example, transactions of 10.10 and 20.20 give roughly 30.3, possibly
		// with float error, and an empty list gives 0.
		float amountBilled = 0;
		for (Transaction transaction : getTransactions()) {
			amountBilled += transaction.getAmount();
		}
		this.amountBilled = amountBilled;
	}

	public void setRecallChekPropertyPrices(Map<Long, Float> recallChekPropertyPrices)
	{
		this.recallChekPropertyPrices = recallChekPropertyPrices;
	}

	public Map<Long, Float> getRecallChekPropertyPrices()
	{
		// Creating the map on first access assigns a new, empty collection to the field, which is
		// then saved as part of the entity.
		if (recallChekPropertyPrices == null) {
			recallChekPropertyPrices = new HashMap<Long, Float>();
		}
		return recallChekPropertyPrices;
	}

	public void setWarrantyPropertyPrices(Map<Long, Float> warrantyPropertyPrices)
	{
		this.warrantyPropertyPrices = warrantyPropertyPrices;
	}

	public Map<Long, Float> getWarrantyPropertyPrices()
	{
		if (warrantyPropertyPrices == null) {
			warrantyPropertyPrices = new HashMap<Long, Float>();
		}
		return warrantyPropertyPrices;
	}

	public void setConsumerRecallChekPropertyPrices(Map<Long, Float> consumerRecallChekPropertyPrices)
	{
		this.consumerRecallChekPropertyPrices = consumerRecallChekPropertyPrices;
	}

	public Map<Long, Float> getConsumerRecallChekPropertyPrices()
	{
		if (consumerRecallChekPropertyPrices == null) {
			consumerRecallChekPropertyPrices = new HashMap<Long, Float>();
		}
		return consumerRecallChekPropertyPrices;
	}

	public void setSubAccountPropertyProceeds(List<SubAccountItem> subAccountPropertyProceeds)
	{
		this.subAccountPropertyProceeds = subAccountPropertyProceeds;
	}

	public List<SubAccountItem> getSubAccountPropertyProceeds()
	{
		// An empty list is created and kept on first access, so the cascade will persist items
		// that callers add to it.
		if (subAccountPropertyProceeds == null) {
			subAccountPropertyProceeds = new ArrayList<>();
		}
		return subAccountPropertyProceeds;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public void setPrepaidRecallCheksUsed(int prepaidRecallCheksUsed)
	{
		this.prepaidRecallCheksUsed = prepaidRecallCheksUsed;
	}

	public int getPrepaidRecallCheksUsed()
	{
		return prepaidRecallCheksUsed;
	}

	public void setPrepaidWarrantiesUsed(int prepaidWarrantiesUsed)
	{
		this.prepaidWarrantiesUsed = prepaidWarrantiesUsed;
	}

	public int getPrepaidWarrantiesUsed()
	{
		return prepaidWarrantiesUsed;
	}

	public void setTermitePropertyPrices(Map<Long, Float> termitePropertyPrices)
	{
		this.termitePropertyPrices = termitePropertyPrices;
	}

	public Map<Long, Float> getTermitePropertyPrices()
	{
		if (termitePropertyPrices == null) {
			termitePropertyPrices = new HashMap<Long, Float>();
		}
		return termitePropertyPrices;
	}

	public void setPrepaidTermitesUsed(int prepaidTermitesUsed)
	{
		this.prepaidTermitesUsed = prepaidTermitesUsed;
	}

	public int getPrepaidTermitesUsed()
	{
		return prepaidTermitesUsed;
	}

	public void setPrepaidRecallCheksRemaining(int prepaidRecallCheksRemaining)
	{
		this.prepaidRecallCheksRemaining = prepaidRecallCheksRemaining;
	}

	public int getPrepaidRecallCheksRemaining()
	{
		return prepaidRecallCheksRemaining;
	}

	public void setPrepaidWarrantiesRemaining(int prepaidWarrantiesRemaining)
	{
		this.prepaidWarrantiesRemaining = prepaidWarrantiesRemaining;
	}

	public int getPrepaidWarrantiesRemaining()
	{
		return prepaidWarrantiesRemaining;
	}

	public void setPrepaidTermitesRemaining(int prepaidTermitesRemaining)
	{
		this.prepaidTermitesRemaining = prepaidTermitesRemaining;
	}

	public int getPrepaidTermitesRemaining()
	{
		return prepaidTermitesRemaining;
	}

	public InvoiceState getInvoiceState()
	{
		return invoiceState;
	}

	public void setInvoiceState(InvoiceState invoiceState)
	{
		this.invoiceState = invoiceState;
	}

	public Map<Long, String> getIncompleteLeadProperties()
	{
		// Lazily created like the price maps; the key and value meanings are left to the code that
		// fills it.
		if (incompleteLeadProperties == null) {
			incompleteLeadProperties = new HashMap<Long, String>();
		}
		return incompleteLeadProperties;
	}

	public void setIncompleteLeadProperties(Map<Long, String> incompleteLeadProperties)
	{
		this.incompleteLeadProperties = incompleteLeadProperties;
	}

	public Map<Long, Float> getLeadPayOuts()
	{
		if (leadPayOuts == null) {
			leadPayOuts = new HashMap<Long, Float>();
		}
		return leadPayOuts;
	}

	public void setLeadPayOuts(Map<Long, Float> leadPayOuts)
	{
		this.leadPayOuts = leadPayOuts;
	}

	public int getTier()
	{
		return tier;
	}

	public void setTier(int tier)
	{
		this.tier = tier;
	}

	public Date getLeadPayoutDate()
	{
		return leadPayoutDate;
	}

	public void setLeadPayoutDate(Date leadPayoutDate)
	{
		this.leadPayoutDate = leadPayoutDate;
	}

	public long getLeadsProgramId()
	{
		return leadsProgramId;
	}

	public void setLeadsProgramId(long leadsProgramId)
	{
		this.leadsProgramId = leadsProgramId;
	}

	public String getLeadsProgram()
	{
		return leadsProgram;
	}

	public void setLeadsProgram(String leadsProgram)
	{
		this.leadsProgram = leadsProgram;
	}

	public String getCimPaymentProfileId()
	{
		return cimPaymentProfileId;
	}

	public void setCimPaymentProfileId(String cimPaymentProfileId)
	{
		this.cimPaymentProfileId = cimPaymentProfileId;
	}

	public String getChargeProfile()
	{
		return chargeProfile;
	}

	public void setChargeProfile(String chargeProfile)
	{
		this.chargeProfile = chargeProfile;
	}

	public Map<Long, Float> getPrintOrderPrices()
	{
		if (printOrderPrices == null) {
			printOrderPrices = new HashMap<Long, Float>();
		}
		return printOrderPrices;
	}

	public void setPrintOrderPrices(Map<Long, Float> printOrderPrices)
	{
		this.printOrderPrices = printOrderPrices;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public int getPrepaidSewerGuardsUsed()
	{
		return prepaidSewerGuardsUsed;
	}

	public void setPrepaidSewerGuardsUsed(int prepaidSewerGuardsUsed)
	{
		this.prepaidSewerGuardsUsed = prepaidSewerGuardsUsed;
	}

	public int getPrepaidSewerGuardsRemaining()
	{
		return prepaidSewerGuardsRemaining;
	}

	public void setPrepaidSewerGuardsRemaining(int prepaidSewerGuardsRemaining)
	{
		this.prepaidSewerGuardsRemaining = prepaidSewerGuardsRemaining;
	}

	public Map<Long, Float> getSewerGuardPropertyPrices()
	{
		if (sewerGuardPropertyPrices == null) {
			sewerGuardPropertyPrices = new HashMap<Long, Float>();
		}
		return sewerGuardPropertyPrices;
	}

	public void setSewerGuardPropertyPrices(Map<Long, Float> sewerGuardPropertyPrices)
	{
		this.sewerGuardPropertyPrices = sewerGuardPropertyPrices;
	}

	public float getAmountCredited()
	{
		return amountCredited;
	}

	public void setAmountCredited(float amountCredited)
	{
		this.amountCredited = amountCredited;
	}

	public float getCreditRemaining()
	{
		return creditRemaining;
	}

	public void setCreditRemaining(float creditRemaining)
	{
		this.creditRemaining = creditRemaining;
	}

	public Map<Long, Float> getRadonPropertyPrices()
	{
		if (radonPropertyPrices == null) {
			radonPropertyPrices = new HashMap<Long, Float>();
		}
		return radonPropertyPrices;
	}

	public void setRadonPropertyPrices(Map<Long, Float> radonPropertyPrices)
	{
		this.radonPropertyPrices = radonPropertyPrices;
	}

	public int getPrepaidRadonsUsed()
	{
		return prepaidRadonsUsed;
	}

	public void setPrepaidRadonsUsed(int prepaidRadonsUsed)
	{
		this.prepaidRadonsUsed = prepaidRadonsUsed;
	}

	public int getPrepaidRadonsRemaining()
	{
		return prepaidRadonsRemaining;
	}

	public void setPrepaidRadonsRemaining(int prepaidRadonsRemaining)
	{
		this.prepaidRadonsRemaining = prepaidRadonsRemaining;
	}

	public Map<Long, Float> getMoldSafePropertyPrices()
	{
		if (moldSafePropertyPrices == null) {
			moldSafePropertyPrices = new HashMap<Long, Float>();
		}
		return moldSafePropertyPrices;
	}

	public void setMoldSafePropertyPrices(Map<Long, Float> moldSafePropertyPrices)
	{
		this.moldSafePropertyPrices = moldSafePropertyPrices;
	}

	public int getPrepaidMoldSafesUsed()
	{
		return prepaidMoldSafesUsed;
	}

	public void setPrepaidMoldSafesUsed(int prepaidMoldSafesUsed)
	{
		this.prepaidMoldSafesUsed = prepaidMoldSafesUsed;
	}

	public int getPrepaidMoldSafesRemaining()
	{
		return prepaidMoldSafesRemaining;
	}

	public void setPrepaidMoldSafesRemaining(int prepaidMoldSafesRemaining)
	{
		this.prepaidMoldSafesRemaining = prepaidMoldSafesRemaining;
	}

	public PrePaidOrder getPrepaidOrder()
	{
		return prepaidOrder;
	}

	public void setPrepaidOrder(PrePaidOrder prepaidOrder)
	{
		this.prepaidOrder = prepaidOrder;
	}

	public Map<Long, Float> getRoofProtectionPlanPropertyPrices()
	{
		if (roofProtectionPlanPropertyPrices == null) {
			roofProtectionPlanPropertyPrices = new HashMap<Long, Float>();
		}
		return roofProtectionPlanPropertyPrices;
	}

	public void setRoofProtectionPlanPropertyPrices(Map<Long, Float> roofProtectionPlanPropertyPrices)
	{
		this.roofProtectionPlanPropertyPrices = roofProtectionPlanPropertyPrices;
	}

	public int getPrepaidRoofProtectionPlansUsed()
	{
		return prepaidRoofProtectionPlansUsed;
	}

	public void setPrepaidRoofProtectionPlansUsed(int prepaidRoofProtectionPlansUsed)
	{
		this.prepaidRoofProtectionPlansUsed = prepaidRoofProtectionPlansUsed;
	}

	public int getPrepaidRoofProtectionPlansRemaining()
	{
		return prepaidRoofProtectionPlansRemaining;
	}

	public void setPrepaidRoofProtectionPlansRemaining(int prepaidRoofProtectionPlansRemaining)
	{
		this.prepaidRoofProtectionPlansRemaining = prepaidRoofProtectionPlansRemaining;
	}

	public Map<Long, String> getProductSaleCommissions()
	{
		// A LinkedHashMap keeps entries in insertion order for a new map; a map loaded from the
		// database keeps whatever order Hibernate gives it.
		if (productSaleCommissions == null) {
			productSaleCommissions = new LinkedHashMap<>();
		}
		return productSaleCommissions;
	}

	public void setProductSaleCommissions(Map<Long, String> productSaleCommissions)
	{
		this.productSaleCommissions = productSaleCommissions;
	}

	public Map<Long, Float> getInspectionPropertyPrices()
	{
		if (inspectionPropertyPrices == null) {
			inspectionPropertyPrices = new LinkedHashMap<>();
		}
		return inspectionPropertyPrices;
	}

	public void setInspectionPropertyPrices(Map<Long, Float> inspectionPropertyPrices)
	{
		this.inspectionPropertyPrices = inspectionPropertyPrices;
	}

	public Map<Long, Float> getBuyBackGuarantees()
	{
		if (buyBackGuarantees == null) {
			buyBackGuarantees = new LinkedHashMap<>();
		}
		return buyBackGuarantees;
	}

	public void setBuyBackGuarantees(Map<Long, Float> buyBackGuarantees)
	{
		this.buyBackGuarantees = buyBackGuarantees;
	}

	public CallCenterStats getCallcenterStats()
	{
		return callcenterStats;
	}

	public void setCallcenterStats(CallCenterStats callcenterStats)
	{
		this.callcenterStats = callcenterStats;
	}

	public void addTransaction(Transaction transaction)
	{
		// The new total is passed through FormatUtility.formatPrice with 2 and parsed back, so a
		// float sum such as 19.99 + 5.01, which can land slightly off 25, is stored as 25.0.
		// Float.parseFloat throws NumberFormatException if the formatted text is not a plain
		// number. The amount is added whatever the transaction's status is.
		amountBilled = Float.parseFloat(FormatUtility.formatPrice(amountBilled + transaction.getAmount(), 2, false));
		// The total is updated before the list, so if the list add throws, amountBilled has
		// already changed.
		getTransactions().add(transaction);
	}

	public void removeTransaction(Transaction transaction)
	{
		// Subtracts and rounds in the same way, and does so even when remove does not find the
		// transaction, which is matched by equals. Removing a transaction that is not in the list
		// still lowers the total.
		amountBilled = Float.parseFloat(FormatUtility.formatPrice(amountBilled - transaction.getAmount(), 2, false));
		getTransactions().remove(transaction);
	}

	public List<Transaction> getTransactions()
	{
		if (transactions == null) {
			transactions = new ArrayList<>();
		}
		return transactions;
	}

	public void setTransactions(List<Transaction> transactions)
	{
		this.transactions = transactions;
	}

	public List<ScheduledPayment> getScheduledPayments()
	{
		if (scheduledPayments == null) {
			scheduledPayments = new ArrayList<>();
		}
		return scheduledPayments;
	}

	public void setScheduledPayments(List<ScheduledPayment> scheduledPayments)
	{
		this.scheduledPayments = scheduledPayments;
	}

	public Date getDateClosed()
	{
		return dateClosed;
	}

	public void setDateClosed(Date dateClosed)
	{
		this.dateClosed = dateClosed;
	}

	public boolean canDelete()
	{
		// True when there are no transactions, or when the total is exactly zero. For example,
		// amounts of 50 and -50 added through addTransaction round to 0.0, so that invoice can be
		// deleted.
		return getTransactions().size() == 0 || getAmountBilled() == 0;
	}

	public boolean canRefund()
	{
		// Requires exactly one approved, unrefunded transaction whose payment type is exactly
		// "Credit Card". Two approved card charges give false. getApprovedTransactions runs twice
		// here, building a fresh list each time.
		return getApprovedTransactions().size() == 1 && "Credit Card".equals(getApprovedTransactions().get(0).getPaymentType());
	}

	public List<Transaction> getApprovedTransactions()
	{
		// A new list is built on every call, so changing it does not affect the invoice's stored
		// transactions.
		List<Transaction> approvedTransactions = new ArrayList<>();
		for (Transaction transaction : getTransactions()) {
			// The status comparison is case-sensitive, and calling equals on the literal means a
			// null status simply fails the test. A transaction that already has a linked refund
			// transaction is left out.
			if ("Approved".equals(transaction.getStatus()) && transaction.getRefundTransaction() == null) {
				approvedTransactions.add(transaction);
			}
		}
		return approvedTransactions;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public List<InvoiceEntry> getInvoiceEntries()
	{
		// Cascade ALL on the field means entries added to this list are saved and deleted together
		// with the invoice.
		if (invoiceEntries == null) {
			invoiceEntries = new ArrayList<>();
		}
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<InvoiceEntry> invoiceEntries)
	{
		this.invoiceEntries = invoiceEntries;
	}

	public Map<Long, Float> getNxtStructuralWarranties()
	{
		if (nxtStructuralWarranties == null) {
			nxtStructuralWarranties = new HashMap<>();
		}
		return nxtStructuralWarranties;
	}

	public void setNxtStructuralWarranties(Map<Long, Float> nxtStructuralWarranties)
	{
		this.nxtStructuralWarranties = nxtStructuralWarranties;
	}

	public User getAssignedTo()
	{
		return assignedTo;
	}

	public void setAssignedTo(User assignedTo)
	{
		this.assignedTo = assignedTo;
	}

	public Map<String, Integer> getPrepaidItemsUsed()
	{
		// Lazily created like the other collections; the counts are keyed by item name rather than
		// held in the fixed per-product int fields.
		if (prepaidItemsUsed == null) {
			prepaidItemsUsed = new HashMap<>();
		}
		return prepaidItemsUsed;
	}

	public void setPrepaidItemsUsed(Map<String, Integer> prepaidItemsUsed)
	{
		this.prepaidItemsUsed = prepaidItemsUsed;
	}

	public Map<String, Integer> getPrepaidItemsRemaining()
	{
		if (prepaidItemsRemaining == null) {
			prepaidItemsRemaining = new HashMap<>();
		}
		return prepaidItemsRemaining;
	}

	public void setPrepaidItemsRemaining(Map<String, Integer> prepaidItemsRemaining)
	{
		this.prepaidItemsRemaining = prepaidItemsRemaining;
	}

	public String getInvoicingStrategy()
	{
		// Returns "dynamic" unless a caller or the stored row has set something else.
		return invoicingStrategy;
	}

	public void setInvoicingStrategy(String invoicingStrategy)
	{
		this.invoicingStrategy = invoicingStrategy;
	}

	public String getDivision()
	{
		return division;
	}

	public void setDivision(String division)
	{
		this.division = division;
	}

}
