/*
 * Records one call made on a Lead: the caller, when the record was created, the outcome as a
 * Disposition, an optional call-back date and a duration. Disposition sorts its constants into
 * groups through isClosedOut, isInvalid, isInvalid3rdParty and isValidInteraction, each a fixed
 * list of constants. It also offers name-based helpers for display and ordering. The constructor
 * sets the creation time and a duration of -1.
 */
package net.telrenor.data.alarmleads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import net.telrenor.data.products.Lead;
import net.telrenor.users.User;
import net.rws.common.data.DBObject;

@Entity
@Table(name = "leadcallevents")
public class LeadCallEvent implements DBObject {
	
	/**
	 * Each string equals the name of the field it is named after, so it matches that persistent
	 * property by name.
	 */
	public static final String ID = "id";
	public static final String CALLER = "caller";
	public static final String DISPOSITION = "disposition";
	public static final String CALL_BACK_DATE = "callBackDate";
	public static final String DATE_CREATED = "dateCreated";
	
	@Id
	@GeneratedValue
	private long id;
	
	private Date dateCreated;
	
	@OneToOne(fetch = FetchType.LAZY, targetEntity = User.class)
	private User caller;
	
	private Disposition disposition;
	private Date callBackDate;
	
	@ManyToOne(targetEntity = Lead.class, fetch = FetchType.LAZY)
	@JoinColumn(name= "lead")
	private Lead lead;
	
	private int duration;
	
	public static enum Disposition {
		Do_Not_Call,
		Sold,
		Call_Back,
		No_Answer,
		Left_Message,
		Email_Opt_Out,
		Invalid_Number,
		Duplicate_Number,
		S_Bad_Credit,
		Sale_Canceled,
		Agent_Phone_Number,
		New_Lead,
		Interested,
		Final_Contact,
		Wrong_Number,
		Disconnected,
		Expired,
		Agent_Opt_Out,
		Too_Many_Duplicates,
		Under_Competitor_Alarm_Contract,
		Out_Of_Service_Area,
		Left_3rd_Message,
		Not_Interested,
		Failed_Inspection,
		Rental_Property,
		Win_Back,
		Win_Back_2,
		Week_4_Call_Back,
		To_Be_Closed,
		Training,
		Pitch_Pending,
		Sold_Installed,
		Client_Request,
		Transfer_Request,
		Direct_To_Concierge,
		Attempt_1,
		Attempt_2,
		Attempt_3,
		Attempt_4,
		Reserve,
		Closing_Pushed_Out,
		Cable_Interested,
		Security_Interested,
		Shopping;
		
		/**
		 * Converts each constant with toString, which here is the constant's name, and keeps the
		 * list order. An empty list gives an empty list, and a null list throws
		 * NullPointerException.
		 */
		public static List<String> getDispositionString(List<Disposition> dispositions) {
			List<String> stringDispositions = new ArrayList<String>();
			for(Disposition dispo : dispositions) {
				stringDispositions.add(dispo.toString());
			}
			return stringDispositions;
		}
		
		/**
		 * Swaps every underscore for a space, so Left_3rd_Message becomes "Left 3rd Message".
		 */
		public String getDisplayString() {
			return toString().replace("_", " ");
		}
		
		/**
		 * Ignores the constant it is called on and returns every constant in case-sensitive String
		 * order of its name, turning each sorted name back into a constant with valueOf. Because
		 * '_' sorts before lowercase letters, S_Bad_Credit comes before Sale_Canceled, and
		 * Win_Back comes before Win_Back_2 because it is a prefix of it.
		 */
		public List<Disposition> sort() {
			List<String> dispositionStrings = new ArrayList<String>();
			List<Disposition> dispositions = new ArrayList<Disposition>();
			for (Disposition disposition : Disposition.values()) {
				dispositionStrings.add(disposition.toString());
			}
			Collections.sort(dispositionStrings);
			for (String dispositionString : dispositionStrings) {
				dispositions.add(valueOf(dispositionString));
			}
			return dispositions;
		}
		
		/**
		 * The cases have no break, so a match runs every later case, but each case only sets true.
		 * The result is therefore true for any listed constant and false for the rest, such as
		 * Call_Back. A new case whose body set false would be overwritten by the cases below it.
		 */
		public boolean isClosedOut() {
			boolean closedOut = false;
			switch(this) {
				case Do_Not_Call:
					closedOut = true;
				case Duplicate_Number:
					closedOut = true;
				case Email_Opt_Out:
					closedOut = true;
				case Agent_Opt_Out:
					closedOut = true;
				case Invalid_Number:
					closedOut = true;
				case Too_Many_Duplicates:
					closedOut = true;
				case Sold:
					closedOut = true;
				case Sold_Installed:
					closedOut = true;
				case S_Bad_Credit:
					closedOut = true;
				case Sale_Canceled:
					closedOut = true;
				case Agent_Phone_Number:
					closedOut = true;
				case Final_Contact:
					closedOut = true;
				case Wrong_Number:
					closedOut = true;
				case Disconnected:
					closedOut = true;
				case Expired:
					closedOut = true;
				case Under_Competitor_Alarm_Contract:
					closedOut = true;
				case Out_Of_Service_Area:
					closedOut = true;
				case Not_Interested:
					closedOut = true;
				case Failed_Inspection:
					closedOut = true;
				case Win_Back:
					closedOut = true;
				case Win_Back_2:
					closedOut = true;
			}
			return closedOut;
		}
		
		/**
		 * Works the same way as isClosedOut and is true only for the seven constants listed. For
		 * example, Do_Not_Call gives false here although isClosedOut is true for it.
		 */
		public boolean isInvalid() {
			boolean invalid = false;
			switch(this) {
				case Agent_Opt_Out:
					invalid = true;
				case Invalid_Number:
					invalid = true;
				case Too_Many_Duplicates:
					invalid = true;
				case Agent_Phone_Number:
					invalid = true;
				case Wrong_Number:
					invalid = true;
				case Disconnected:
					invalid = true;
				case Expired:
					invalid = true;
			}
			return invalid;
		}
		
		/**
		 * Nine constants, and their order makes no difference. Compared with isInvalid, this adds
		 * Do_Not_Call, Duplicate_Number and Email_Opt_Out, and leaves out Expired.
		 */
		public boolean isInvalid3rdParty() {
			boolean invalid = false;
			switch(this) {
				case Do_Not_Call:
					invalid = true;
				case Duplicate_Number:
					invalid = true;
				case Email_Opt_Out:
					invalid = true;
				case Invalid_Number:
					invalid = true;
				case Too_Many_Duplicates:
					invalid = true;
				case Disconnected:
					invalid = true;
				case Wrong_Number:
					invalid = true;
				case Agent_Opt_Out:
					invalid = true;
				case Agent_Phone_Number:
					invalid = true;
			}
			return invalid;
		}
		
		/**
		 * True for the seventeen constants listed. No_Answer, Left_Message, the Attempt_ constants
		 * and the others not listed give false.
		 */
		public boolean isValidInteraction() {
			boolean validInteraction = false;
			switch(this) {
				case Do_Not_Call:
					validInteraction = true;
				case Sold:
					validInteraction = true;
				case Call_Back:
					validInteraction = true;
				case S_Bad_Credit:
					validInteraction = true;
				case Sale_Canceled:
					validInteraction = true;
				case Interested:
					validInteraction = true;
				case Under_Competitor_Alarm_Contract:
					validInteraction = true;
				case Out_Of_Service_Area:
					validInteraction = true;
				case Not_Interested:
					validInteraction = true;
				case Failed_Inspection:
					validInteraction = true;
				case To_Be_Closed:
					validInteraction = true;
				case Pitch_Pending:
					validInteraction = true;
				case Client_Request:
					validInteraction = true;
				case Closing_Pushed_Out:
					validInteraction = true;
				case Cable_Interested:
					validInteraction = true;
				case Security_Interested:
					validInteraction = true;
				case Shopping:
					validInteraction = true;
			}
			return validInteraction;
		}
		
	}

	/**
	 * A new event gets the current time and a duration of -1. When Hibernate loads a row it also
	 * runs this constructor, then overwrites both fields with the stored values.
	 */
	public LeadCallEvent() {
		setDateCreated(new Date());
		setDuration(-1);
	}
	
	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public User getCaller() {
		return caller;
	}

	public void setCaller(User caller) {
		this.caller = caller;
	}

	public Disposition getDisposition() {
		return disposition;
	}

	public void setDisposition(Disposition disposition) {
		this.disposition = disposition;
	}

	public Date getCallBackDate() {
		return callBackDate;
	}

	public void setCallBackDate(Date callBackDate) {
		this.callBackDate = callBackDate;
	}

	public Lead getLead() {
		return lead;
	}

	public void setLead(Lead lead) {
		this.lead = lead;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
}
