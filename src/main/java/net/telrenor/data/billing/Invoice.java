/*
 * Persistent invoice entity for one company and billing period, mapped to the bills table through
 * JPA and Hibernate annotations. Most members are lazily created collections of per-item amounts
 * keyed by Long, used and remaining counters for prepaid items, and the dates and amounts of the
 * billing cycle. Money enters through addTransaction and removeTransaction, which keep
 * amountBilled in step with the transactions list, while setAmountBilled() recomputes that total
 * from scratch. canDelete, canRefund and getApprovedTransactions read the transactions to decide
 * what may happen to the invoice. setReviewed ties the reviewed flag to the state and the closing
 * date.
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
import javax.persistence.Table;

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
 * A company's invoice, holding the per-product prices, prepaid counts,
 * transactions and scheduled payments of a billing period.
 */
@Entity
@Table(name = "bills")
public class Invoice implements DBObject, Serializable {

	/**
	 * Fixed serialization id. Changing it makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 8875791509677291537L;

	/**
	 * Values meant for invoicingStrategy. The constructor starts every new invoice on the dynamic
	 * one, but setInvoicingStrategy accepts any string.
	 */
	public static final String INVOICING_STRATEGY_DYNAMIC = "dynamic";
	public static final String INVOICING_STRATEGY_STATIC = "static";

	/**
	 * Candidate values for the division field. setDivision does not check its argument against
	 * them.
	 */
	public static final String DIVISION_ISG =					"ISG";
	public static final String DIVISION_BREEZE_PRIORITYLAB = 	"Breeze / PriorityLab";
	
	/**
	 * Status of the invoice. setReviewed(true) is the only method here that picks a value itself
	 * (REVIEWED); every other state comes from outside through setInvoiceState.
	 */
	public enum InvoiceState {
		REVIEWED,
		DECLINED,
		NO_PREPAID,
		NO_CARD,
		ERROR,
		EXPIRED,
		CHECK_PAY,
		NEGATIVE_BALANCE,
		COLLECTIONS,
		PAYMENT_PLAN;
	}

	/**
	 * Database key generated on insert. On a new instance it stays 0 until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue
	private long id;
	/**
	 * Refers to the owning company by id only. No association is mapped, so loading an invoice
	 * does not load a company.
	 */
	private long companyId;
	
	/**
	 * Each amount map is a Hibernate element collection kept in its own table and fetched lazily.
	 * Reading it after the session has closed can fail with a lazy-initialization error. The
	 * getters below replace a null field with an empty map.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float> inspectionPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> recallChekPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> consumerRecallChekPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> warrantyPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> termitePropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> sewerGuardPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> radonPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> moldSafePropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> roofProtectionPlanPropertyPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> printOrderPrices;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> leadPayOuts;
	/**
	 * Unlike the neighbouring maps, this one holds String values rather than Float amounts.
	 */
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, String> productSaleCommissions;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> buyBackGuarantees;
	@CollectionOfElements( fetch = FetchType.LAZY)
	private Map<Long, Float> nxtStructuralWarranties;
	
	/**
	 * Sub-account items are owned by the invoice: CascadeType.ALL saves, merges and deletes them
	 * together with it.
	 */
	@OneToMany(fetch= FetchType.LAZY, cascade=CascadeType.ALL, targetEntity=SubAccountItem.class)
	private List<SubAccountItem> subAccountPropertyProceeds;

	/**
	 * Each prepaid product has a used and a remaining counter, both starting at 0. The setters
	 * store whatever int they are given, and nothing in this class keeps the sum of a pair
	 * constant.
	 */
	private int prepaidRecallCheksUsed;
	private int prepaidRecallCheksRemaining;

	private int prepaidWarrantiesUsed;
	private int prepaidWarrantiesRemaining;

	private int prepaidTermitesUsed;
	private int prepaidTermitesRemaining;

	private int prepaidSewerGuardsUsed;
	private int prepaidSewerGuardsRemaining;

	private int prepaidRadonsUsed;
	private int prepaidRadonsRemaining;

	private int prepaidMoldSafesUsed;
	private int prepaidMoldSafesRemaining;

	private int prepaidRoofProtectionPlansUsed;
	private int prepaidRoofProtectionPlansRemaining;

	/**
	 * Extra charges by label. Rows loaded from the database come back sorted by key ascending
	 * through the OrderBy clause. A map created by getModifications keeps insertion order, so the
	 * order can differ before and after a reload.
	 */
	@CollectionOfElements
	@OrderBy(clause="mapkey asc")
	private Map<String, Float> modifications;

	/**
	 * Bounds of the billed period, as set by callers. No method here checks startDate against
	 * endDate.
	 */
	private Date startDate;
	private Date endDate;

	/**
	 * Changed together with invoiceState and dateClosed through setReviewed.
	 */
	private boolean reviewed;

	/**
	 * Kept in step with the transactions by addTransaction and removeTransaction, which pass the
	 * total through FormatUtility, and by setAmountBilled(), which sums the amounts without that
	 * step.
	 */
	private float amountBilled; // the total of the transaction amounts

	private String companyName;

	@GenericConfig(editableRoles = {})
	private InvoiceState invoiceState;

	/**
	 * String values keyed by Long. Callers fill it through the live map that
	 * getIncompleteLeadProperties returns.
	 */
	@CollectionOfElements
	private Map<Long, String> incompleteLeadProperties;

	private int tier;

	private long leadsProgramId;

	private String leadsProgram;

	private Date leadPayoutDate;

	private String chargeProfile;

	private String cimPaymentProfileId;

	/**
	 * Set to the construction time. For a loaded invoice, the persisted value replaces it.
	 */
	private Date invoiceDate = new Date();

	/**
	 * amountCredited and creditRemaining are stored as given. No method here derives one from the
	 * other or from the transactions.
	 */
	private float amountCredited;

	private float creditRemaining;

	/**
	 * setReviewed(true) sets this to the current time and setReviewed(false) clears it.
	 * setDateClosed can also set it directly.
	 */
	private Date dateClosed;

	/**
	 * Transactions are owned by the invoice through CascadeType.ALL and are loaded sorted by
	 * transactionDate ascending. A list changed in memory keeps the order in which elements were
	 * added.
	 */
	@OneToMany(targetEntity=Transaction.class, cascade=CascadeType.ALL)
	@javax.persistence.OrderBy("transactionDate ASC")
	private List<Transaction> transactions;

	/**
	 * Scheduled payments cascade the same way and are loaded in order of dateScheduled.
	 */
	@OneToMany(cascade=CascadeType.ALL, targetEntity=ScheduledPayment.class)
	@javax.persistence.OrderBy("dateScheduled ASC")
	private List<ScheduledPayment> scheduledPayments;

	/**
	 * One prepaid order per invoice, saved and deleted together with it.
	 */
	@OneToOne(targetEntity=PrePaidOrder.class, cascade=CascadeType.ALL)
	private PrePaidOrder prepaidOrder;

	/**
	 * Linked through the callcenterstatus_id column. There is no cascade, so the stats record must
	 * already be persistent when the invoice is saved; a transient one makes Hibernate refuse the
	 * flush.
	 */
	@OneToOne(targetEntity=CallCenterStats.class)
	@JoinColumn(name="callcenterstatus_id")
	private CallCenterStats callcenterStats;

	/**
	 * Column sized to 1000 characters, so longer notes can be rejected by the database at flush
	 * time.
	 */
	@Column(length=1000)
	private String notes;

	/**
	 * Invoice entries cascade with the invoice, like the transactions.
	 */
	@OneToMany(targetEntity=InvoiceEntry.class, cascade=CascadeType.ALL)
	private List<InvoiceEntry> invoiceEntries;

	/**
	 * User the invoice is assigned to. There is no cascade, so changes to the user are not saved
	 * through the invoice.
	 */
	@OneToOne(targetEntity=User.class)
	private User assignedTo;

	/**
	 * Prepaid quantities keyed by item name. They sit alongside the fixed int counter pairs above,
	 * and this class keeps the two forms apart without synchronising them.
	 */
	@CollectionOfElements
	private Map<String,Integer> prepaidItemsUsed;
	@CollectionOfElements
	private Map<String, Integer> prepaidItemsRemaining;

	private String invoicingStrategy;
	
	private String division;

	/**
	 * Every new invoice starts on the dynamic strategy. Hibernate also uses this no-argument
	 * constructor when loading, then writes the stored value over it.
	 */
	public Invoice() {
		setInvoicingStrategy(INVOICING_STRATEGY_DYNAMIC);
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	/**
	 * @return the additional charges, kept in insertion order
	 */
	public Map<String, Float> getModifications() {
		if (modifications == null) {
			modifications = new LinkedHashMap<String, Float>();
		}
		return modifications;
	}

	public void setModifications(Map<String, Float> modifications) {
		this.modifications = modifications;
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @param reviewed the reviewed to set; true also marks the invoice REVIEWED and closes it
	 */
	public void setReviewed(boolean reviewed) {
		if (reviewed) {
			this.invoiceState = InvoiceState.REVIEWED;
			setDateClosed(new Date());
		} else {
			setDateClosed(null);
		}
		this.reviewed = reviewed;
	}

	/**
	 * @return the reviewed
	 */
	public boolean isReviewed() {
		return reviewed;
	}

	/**
	 * @param amountBilled the amountBilled to set
	 */
	public void setAmountBilled(float amountBilled) {
		this.amountBilled = amountBilled;
	}

	/**
	 * @return the amountBilled
	 */
	public float getAmountBilled() {
		return amountBilled;
	}

	/**
	 * Recomputes amountBilled as the plain float sum of every transaction amount, discarding the
	 * running total; with no transactions the result is 0. Example: amounts 20.0 and -5.0 give
	 * 15.0. Unlike addTransaction, no formatting round trip is applied.
	 */
	public void setAmountBilled() {
		float amountBilled = 0;
		for (Transaction transaction : getTransactions()) {
			amountBilled += transaction.getAmount();
		}
		this.amountBilled = amountBilled;
	}

	/**
	 * @param recallChekPropertyPrices the recallChekPropertyPrices to set
	 */
	public void setRecallChekPropertyPrices(Map<Long, Float> recallChekPropertyPrices) {
		this.recallChekPropertyPrices = recallChekPropertyPrices;
	}

	/**
	 * @return the recallChekPropertyPrices
	 */
	public Map<Long, Float> getRecallChekPropertyPrices() {
		// Lazy creation shared by the collection getters: a null field, as on a new invoice, gets
		// an empty mutable collection. That collection is stored and returned, so later calls and
		// all callers work on the same instance.
		if (recallChekPropertyPrices == null) {
			recallChekPropertyPrices = new HashMap<Long, Float>();
		}
		return recallChekPropertyPrices;
	}

	/**
	 * @param warrantyPropertyPrices the warrantyPropertyPrices to set
	 */
	public void setWarrantyPropertyPrices(Map<Long, Float> warrantyPropertyPrices) {
		this.warrantyPropertyPrices = warrantyPropertyPrices;
	}

	/**
	 * @return the warrantyPropertyPrices
	 */
	public Map<Long, Float> getWarrantyPropertyPrices() {
		if (warrantyPropertyPrices == null) {
			warrantyPropertyPrices = new HashMap<Long, Float>();
		}
		return warrantyPropertyPrices;
	}

	/**
	 * @param consumerRecallChekPropertyPrices the consumerRecallChekPropertyPrices to set
	 */
	public void setConsumerRecallChekPropertyPrices(
			Map<Long, Float> consumerRecallChekPropertyPrices) {
		this.consumerRecallChekPropertyPrices = consumerRecallChekPropertyPrices;
	}

	public Map<Long, Float> getConsumerRecallChekPropertyPrices() {
		if (consumerRecallChekPropertyPrices == null) {
			consumerRecallChekPropertyPrices = new HashMap<Long, Float>();
		}
		return consumerRecallChekPropertyPrices;
	}

	public void setSubAccountPropertyProceeds(List<SubAccountItem> subAccountPropertyProceeds) {
		this.subAccountPropertyProceeds = subAccountPropertyProceeds;
	}

	public List<SubAccountItem> getSubAccountPropertyProceeds() {
		if (subAccountPropertyProceeds == null) {
			subAccountPropertyProceeds = new ArrayList<SubAccountItem>();
		}
		return subAccountPropertyProceeds;
	}

	/**
	 * @param companyName the companyName to set
	 */
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * @return the companyName
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * @param prepaidRecallCheksUsed the prepaidRecallCheksUsed to set
	 */
	public void setPrepaidRecallCheksUsed(int prepaidRecallCheksUsed) {
		this.prepaidRecallCheksUsed = prepaidRecallCheksUsed;
	}

	/**
	 * @return the prepaidRecallCheksUsed
	 */
	public int getPrepaidRecallCheksUsed() {
		return prepaidRecallCheksUsed;
	}

	/**
	 * @param prepaidWarrantiesUsed the prepaidWarrantiesUsed to set
	 */
	public void setPrepaidWarrantiesUsed(int prepaidWarrantiesUsed) {
		this.prepaidWarrantiesUsed = prepaidWarrantiesUsed;
	}

	/**
	 * @return the prepaidWarrantiesUsed
	 */
	public int getPrepaidWarrantiesUsed() {
		return prepaidWarrantiesUsed;
	}

	/**
	 * @param termitePropertyPrices the termitePropertyPrices to set
	 */
	public void setTermitePropertyPrices(Map<Long, Float> termitePropertyPrices) {
		this.termitePropertyPrices = termitePropertyPrices;
	}

	/**
	 * @return the termitePropertyPrices
	 */
	public Map<Long, Float> getTermitePropertyPrices() {
		if (termitePropertyPrices == null) {
			termitePropertyPrices = new HashMap<Long, Float>();
		}
		return termitePropertyPrices;
	}

	/**
	 * @param prepaidTermitesUsed the prepaidTermitesUsed to set
	 */
	public void setPrepaidTermitesUsed(int prepaidTermitesUsed) {
		this.prepaidTermitesUsed = prepaidTermitesUsed;
	}

	/**
	 * @return the prepaidTermitesUsed
	 */
	public int getPrepaidTermitesUsed() {
		return prepaidTermitesUsed;
	}

	/**
	 * @param prepaidRecallCheksRemaining the prepaidRecallCheksRemaining to set
	 */
	public void setPrepaidRecallCheksRemaining(int prepaidRecallCheksRemaining) {
		this.prepaidRecallCheksRemaining = prepaidRecallCheksRemaining;
	}

	/**
	 * @return the prepaidRecallCheksRemaining
	 */
	public int getPrepaidRecallCheksRemaining() {
		return prepaidRecallCheksRemaining;
	}

	/**
	 * @param prepaidWarrantiesRemaining the prepaidWarrantiesRemaining to set
	 */
	public void setPrepaidWarrantiesRemaining(int prepaidWarrantiesRemaining) {
		this.prepaidWarrantiesRemaining = prepaidWarrantiesRemaining;
	}

	/**
	 * @return the prepaidWarrantiesRemaining
	 */
	public int getPrepaidWarrantiesRemaining() {
		return prepaidWarrantiesRemaining;
	}

	/**
	 * @param prepaidTermitesRemaining the prepaidTermitesRemaining to set
	 */
	public void setPrepaidTermitesRemaining(int prepaidTermitesRemaining) {
		this.prepaidTermitesRemaining = prepaidTermitesRemaining;
	}

	/**
	 * @return the prepaidTermitesRemaining
	 */
	public int getPrepaidTermitesRemaining() {
		return prepaidTermitesRemaining;
	}
	/**
	 * @return the invoiceState
	 */
	public InvoiceState getInvoiceState() {
		return invoiceState;
	}

	/**
	 * @param invoiceState the invoiceState to set
	 */
	public void setInvoiceState(InvoiceState invoiceState) {
		this.invoiceState = invoiceState;
 	}

	public Map<Long, String> getIncompleteLeadProperties() {
		if (incompleteLeadProperties == null) {
			incompleteLeadProperties = new HashMap<Long, String>();
		}
		return incompleteLeadProperties;
	}

	public void setIncompleteLeadProperties(Map<Long, String> incompleteLeadProperties) {
		this.incompleteLeadProperties = incompleteLeadProperties;
	}

	public Map<Long, Float> getLeadPayOuts() {
		if (leadPayOuts == null) {
			leadPayOuts = new HashMap<Long, Float>();
		}
		return leadPayOuts;
	}

	public void setLeadPayOuts(Map<Long, Float> leadPayOuts) {
		this.leadPayOuts = leadPayOuts;
	}

	public int getTier() {
		return tier;
	}

	public void setTier(int tier) {
		this.tier = tier;
	}

	public Date getLeadPayoutDate() {
		return leadPayoutDate;
	}

	public void setLeadPayoutDate(Date leadPayoutDate) {
		this.leadPayoutDate = leadPayoutDate;
	}

	public long getLeadsProgramId() {
		return leadsProgramId;
	}

	public void setLeadsProgramId(long leadsProgramId) {
		this.leadsProgramId = leadsProgramId;
	}

	public String getLeadsProgram() {
		return leadsProgram;
	}

	public void setLeadsProgram(String leadsProgram) {
		this.leadsProgram = leadsProgram;
	}

	public String getCimPaymentProfileId() {
		return cimPaymentProfileId;
	}

	public void setCimPaymentProfileId(String cimPaymentProfileId) {
		this.cimPaymentProfileId = cimPaymentProfileId;
	}

	public String getChargeProfile() {
		return chargeProfile;
	}

	public void setChargeProfile(String chargeProfile) {
		this.chargeProfile = chargeProfile;
	}

	public Map<Long, Float> getPrintOrderPrices() {
		if (printOrderPrices == null) {
			printOrderPrices = new HashMap<Long, Float>();
		}
		return printOrderPrices;
	}

	public void setPrintOrderPrices(Map<Long, Float> printOrderPrices) {
		this.printOrderPrices = printOrderPrices;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public int getPrepaidSewerGuardsUsed() {
		return prepaidSewerGuardsUsed;
	}

	public void setPrepaidSewerGuardsUsed(int prepaidSewerGuardsUsed) {
		this.prepaidSewerGuardsUsed = prepaidSewerGuardsUsed;
	}

	public int getPrepaidSewerGuardsRemaining() {
		return prepaidSewerGuardsRemaining;
	}

	public void setPrepaidSewerGuardsRemaining(int prepaidSewerGuardsRemaining) {
		this.prepaidSewerGuardsRemaining = prepaidSewerGuardsRemaining;
	}

	public Map<Long, Float> getSewerGuardPropertyPrices() {
		if (sewerGuardPropertyPrices == null) {
			sewerGuardPropertyPrices = new HashMap<Long, Float>();
		}
		return sewerGuardPropertyPrices;
	}

	public void setSewerGuardPropertyPrices(
			Map<Long, Float> sewerGuardPropertyPrices) {
		this.sewerGuardPropertyPrices = sewerGuardPropertyPrices;
	}

	public float getAmountCredited() {
		return amountCredited;
	}

	public void setAmountCredited(float amountCredited) {
		this.amountCredited = amountCredited;
	}

	public float getCreditRemaining() {
		return creditRemaining;
	}

	public void setCreditRemaining(float creditRemaining) {
		this.creditRemaining = creditRemaining;
	}

	public Map<Long, Float> getRadonPropertyPrices() {
		if (radonPropertyPrices == null) {
			radonPropertyPrices = new HashMap<Long, Float>();
		}
		return radonPropertyPrices;
	}

	public void setRadonPropertyPrices(Map<Long, Float> radonPropertyPrices) {
		this.radonPropertyPrices = radonPropertyPrices;
	}

	public int getPrepaidRadonsUsed() {
		return prepaidRadonsUsed;
	}

	public void setPrepaidRadonsUsed(int prepaidRadonsUsed) {
		this.prepaidRadonsUsed = prepaidRadonsUsed;
	}

	public int getPrepaidRadonsRemaining() {
		return prepaidRadonsRemaining;
	}

	public void setPrepaidRadonsRemaining(int prepaidRadonsRemaining) {
		this.prepaidRadonsRemaining = prepaidRadonsRemaining;
	}

	public Map<Long, Float> getMoldSafePropertyPrices() {
		if (moldSafePropertyPrices == null) {
			moldSafePropertyPrices = new HashMap<Long, Float>();
		}

		return moldSafePropertyPrices;
	}

	public void setMoldSafePropertyPrices(
			Map<Long, Float> moldSafePropertyPrices) {
		this.moldSafePropertyPrices = moldSafePropertyPrices;
	}

	public int getPrepaidMoldSafesUsed() {
		return prepaidMoldSafesUsed;
	}

	public void setPrepaidMoldSafesUsed(int prepaidMoldSafesUsed) {
		this.prepaidMoldSafesUsed = prepaidMoldSafesUsed;
	}

	public int getPrepaidMoldSafesRemaining() {
		return prepaidMoldSafesRemaining;
	}

	public void setPrepaidMoldSafesRemaining(int prepaidMoldSafesRemaining) {
		this.prepaidMoldSafesRemaining = prepaidMoldSafesRemaining;
	}

	public PrePaidOrder getPrepaidOrder() {
		return prepaidOrder;
	}

	public void setPrepaidOrder(PrePaidOrder prepaidOrder) {
		this.prepaidOrder = prepaidOrder;
	}

	public Map<Long, Float> getRoofProtectionPlanPropertyPrices() {
		if (roofProtectionPlanPropertyPrices == null) {
			roofProtectionPlanPropertyPrices = new HashMap<Long, Float>();
		}
		return roofProtectionPlanPropertyPrices;
	}

	public void setRoofProtectionPlanPropertyPrices(
			Map<Long, Float> roofProtectionPlanPropertyPrices) {
		this.roofProtectionPlanPropertyPrices = roofProtectionPlanPropertyPrices;
	}

	public int getPrepaidRoofProtectionPlansUsed() {
		return prepaidRoofProtectionPlansUsed;
	}

	public void setPrepaidRoofProtectionPlansUsed(
			int prepaidRoofProtectionPlansUsed) {
		this.prepaidRoofProtectionPlansUsed = prepaidRoofProtectionPlansUsed;
	}

	public int getPrepaidRoofProtectionPlansRemaining() {
		return prepaidRoofProtectionPlansRemaining;
	}

	public void setPrepaidRoofProtectionPlansRemaining(
			int prepaidRoofProtectionPlansRemaining) {
		this.prepaidRoofProtectionPlansRemaining = prepaidRoofProtectionPlansRemaining;
	}

	public Map<Long, String> getProductSaleCommissions() {
		if (productSaleCommissions == null) {
			// A LinkedHashMap is used here, so entries added in memory keep insertion order. Most
			// of the other amount maps use HashMap, whose iteration order is unspecified.
			productSaleCommissions = new LinkedHashMap<Long, String>();
		}
		return productSaleCommissions;
	}
	
	public void setProductSaleCommissions(Map<Long, String> productSaleCommissions) {
		this.productSaleCommissions = productSaleCommissions;
	}

	public Map<Long, Float> getInspectionPropertyPrices() {
		if(inspectionPropertyPrices == null) {
			inspectionPropertyPrices = new LinkedHashMap<Long, Float>();
		}
		return inspectionPropertyPrices;
	}

	public void setInspectionPropertyPrices(Map<Long, Float> inspectionPropertyPrices) {
		this.inspectionPropertyPrices = inspectionPropertyPrices;
	}

	public Map<Long, Float> getBuyBackGuarantees() {
		if (buyBackGuarantees == null) {
			buyBackGuarantees = new LinkedHashMap<Long, Float>();
		}
		return buyBackGuarantees;
	}
	
	public void setBuyBackGuarantees(Map<Long, Float> buyBackGuarantees) {
		this.buyBackGuarantees = buyBackGuarantees;
	}

	public CallCenterStats getCallcenterStats() {
		return callcenterStats;
	}

	public void setCallcenterStats(CallCenterStats callcenterStats) {
		this.callcenterStats = callcenterStats;
	}
	
	public void addTransaction(Transaction transaction) {
		// The total is updated before the transaction joins the list. The sum goes through
		// FormatUtility.formatPrice with 2 and false and is read back with Float.parseFloat. If
		// that string does not parse, a NumberFormatException escapes, and neither amountBilled
		// nor the list has changed.
		this.amountBilled = Float.parseFloat(FormatUtility.formatPrice(this.amountBilled + transaction.getAmount(), 2, false));
		this.getTransactions().add(transaction);
	}
	
	public void removeTransaction(Transaction transaction) {
		// Subtracts the amount with the same format round trip, then drops the transaction with
		// List.remove. That call matches by equals and removes only the first match.
		this.amountBilled = Float.parseFloat(FormatUtility.formatPrice(this.amountBilled - transaction.getAmount(), 2, false));
		this.getTransactions().remove(transaction);
	}
	
	/**
	 * Returns the live list. Adding to it directly, rather than through addTransaction, leaves
	 * amountBilled unchanged until setAmountBilled() is called.
	 */
	public List<Transaction> getTransactions() {
		if(transactions == null) {
			transactions = new ArrayList<Transaction>();
		}
		return transactions;
	}

	/**
	 * Replaces the list without touching amountBilled. Call setAmountBilled() afterwards to bring
	 * the total in line.
	 */
	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}
	
	public List<ScheduledPayment> getScheduledPayments() {
		if(scheduledPayments == null) {
			scheduledPayments = new ArrayList<ScheduledPayment>();
		}
		return scheduledPayments;
	}

	public void setScheduledPayments(List<ScheduledPayment> scheduledPayments) {
		this.scheduledPayments = scheduledPayments;
	}

	public Date getDateClosed() {
		return dateClosed;
	}

	public void setDateClosed(Date dateClosed) {
		this.dateClosed = dateClosed;
	}

	public boolean canDelete() {
		// True when there are no transactions or when the billed total is exactly 0. Example:
		// amounts 50 and -50 summed by setAmountBilled() leave amountBilled at 0, so the invoice
		// is deletable even though it holds two transactions.
		return getTransactions().size() == 0 || getAmountBilled() == 0 ? true : false;
	}

	public boolean canRefund() {
		// True only when exactly one approved, not yet refunded transaction exists and its payment
		// type equals "Credit Card". Two such transactions, or one paid another way, give false.
		// The approved list is built twice here, once for the size and once for the element.
		return getApprovedTransactions().size() == 1 && "Credit Card".equals(getApprovedTransactions().get(0).getPaymentType());
	}

	public List<Transaction> getApprovedTransactions() {
		// Each call builds a fresh list of the transactions whose status equals "Approved" and
		// that have no refund transaction, kept in the invoice's current order. Adding to or
		// removing from the result does not change the invoice's own list.
		ArrayList<Transaction> approvedTransactions = new ArrayList<Transaction>();
		for (Transaction transaction : getTransactions()) {
			if ("Approved".equals(transaction.getStatus()) && transaction.getRefundTransaction() == null) {
				approvedTransactions.add(transaction);
			}
		}
		return approvedTransactions;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<InvoiceEntry> getInvoiceEntries() {
		if(invoiceEntries == null) {
			invoiceEntries = new ArrayList<InvoiceEntry>();
		}
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<InvoiceEntry> invoiceEntries) {
		this.invoiceEntries = invoiceEntries;
	}

	public Map<Long, Float> getNxtStructuralWarranties() {
		if(nxtStructuralWarranties == null) {
			nxtStructuralWarranties = new HashMap<Long, Float>();
		}
		return nxtStructuralWarranties;
	}

	public void setNxtStructuralWarranties(Map<Long, Float> nxtStructuralWarranties) {
		this.nxtStructuralWarranties = nxtStructuralWarranties;
	}

	public User getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(User assignedTo) {
		this.assignedTo = assignedTo;
	}

	/**
	 * @return a map of item to quantity used
	 */
	public Map<String, Integer> getPrepaidItemsUsed() {
		// Maps item name to quantity. A key that is absent means nothing has been recorded, and
		// get returns null for it rather than 0.
		if (prepaidItemsUsed == null) {
			prepaidItemsUsed = new HashMap<String, Integer>();
		}
		return prepaidItemsUsed;
	}

	public void setPrepaidItemsUsed(Map<String, Integer> prepaidItemsUsed) {
		this.prepaidItemsUsed = prepaidItemsUsed;
	}

	public Map<String, Integer> getPrepaidItemsRemaining() {
		if (prepaidItemsRemaining == null) {
			prepaidItemsRemaining = new HashMap<String, Integer>();
		}
		return prepaidItemsRemaining;
	}

	public void setPrepaidItemsRemaining(Map<String, Integer> prepaidItemsRemaining) {
		this.prepaidItemsRemaining = prepaidItemsRemaining;
	}

	public String getInvoicingStrategy() {
		return invoicingStrategy;
	}

	/**
	 * Stores any string, including values other than the two strategy constants, and null.
	 */
	public void setInvoicingStrategy(String invoicingStrategy) {
		this.invoicingStrategy = invoicingStrategy;
	}

	public String getDivision() {
		return division;
	}
	
	public void setDivision(String division) {
		this.division = division;
	}
}
