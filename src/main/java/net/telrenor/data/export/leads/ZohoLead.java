/*
 * Holds one lead as public fields whose names are the exact JSON keys sent to the CRM. The fields
 * are filled from a ResidentialProperty and serialised by toJSON for ZohoWrapper. Fields not taken
 * from the property keep the fixed defaults declared below.
 */
package net.telrenor.data.export.leads;

import java.util.Date;

import net.telrenor.data.ResidentialProperty;
import net.rws.common.FormatUtility;

import org.codehaus.jettison.json.JSONObject;

public class ZohoLead{
	public String First_Name;
	public String Last_Name;
	public String Description;
	public String Mailing_Street;
	public String Mailing_City;
	public String Mailing_State;
	public String Mailing_Zip;
	public String Phone;
	public String Email;
	/**
	 * These defaults go out with every lead built through ZohoWrapper, which calls none of their
	 * setters.
	 */
	public boolean Existing_Alarm_System = false;
	public String Current_Alarm_Provider = "Other";
	public String Wired_or_Wireless = "No";
	public String Lead_Source = "Example Lead Partner";
	public String Stage = "Lead";
	public String Lead_Status = "Lead";
	public String Lead_Provider_ID = "16287fc9-530d-4b80-924a-8f844b7172d2";
	/**
	 * Evaluated each time an instance is constructed, so it holds the creation time as formatted
	 * by FormatUtility, not the time the lead is sent.
	 */
	public String Lead_Date = FormatUtility.getDateTimeSQLString(new Date());
	

	/**
	 * Copies name, address, phone and email from the property. Description is never set here and
	 * stays null. Email takes getClientEmails() as returned.
	 */
	public ZohoLead(ResidentialProperty property){
		setFirst_Name(property.getFirstName());
		setLast_Name(property.getLastName());
		setMailing_Street(property.getStreet());
		setMailing_City(property.getCity());
		setMailing_State(property.getState());
		setMailing_Zip(property.getZipcode());
		setPhone(property.getPhoneNumber());
		setEmail(property.getClientEmails());
	}
	
	
	public String getLead_Source(){
		return Lead_Source;
	}


	public void setLead_Source(String lead_Source){
		Lead_Source = lead_Source;
	}


	public String getEmail(){
		return Email;
	}


	public void setEmail(String email){
		Email = email;
	}


	/**
	 * Uses the JSONObject(Object, String[]) constructor, which looks up each listed name as a
	 * public field of this object, so the array entries and the field names must match exactly.
	 * The list covers all seventeen fields, and Existing_Alarm_System goes out as a JSON boolean.
	 */
	public String toJSON(){
		return new JSONObject(this, new String[] {
				"First_Name",
				"Last_Name",
				"Description",
				"Mailing_Street",
				"Mailing_City",
				"Mailing_State",
				"Mailing_Zip",
				"Phone",
				"Email",
				"Existing_Alarm_System",
				"Current_Alarm_Provider",
				"Wired_or_Wireless",
				"Lead_Source",
				"Stage",
				"Lead_Status",
				"Lead_Provider_ID",
				"Lead_Date"
		}).toString();
	}


	public String getFirst_Name(){
		return First_Name;
	}


	public void setFirst_Name(String first_Name){
		First_Name = first_Name;
	}


	public String getLast_Name(){
		return Last_Name;
	}


	public void setLast_Name(String last_Name){
		Last_Name = last_Name;
	}


	public String getDescription(){
		return Description;
	}


	public void setDescription(String description){
		Description = description;
	}


	public String getMailing_Street(){
		return Mailing_Street;
	}


	public void setMailing_Street(String mailing_Street){
		Mailing_Street = mailing_Street;
	}


	public String getMailing_City(){
		return Mailing_City;
	}


	public void setMailing_City(String mailing_City){
		Mailing_City = mailing_City;
	}


	public String getMailing_State(){
		return Mailing_State;
	}


	public void setMailing_State(String mailing_State){
		Mailing_State = mailing_State;
	}


	public String getMailing_Zip(){
		return Mailing_Zip;
	}


	public void setMailing_Zip(String mailing_Zip){
		Mailing_Zip = mailing_Zip;
	}


	public String getPhone(){
		return Phone;
	}


	public void setPhone(String phone){
		Phone = phone;
	}


	public boolean isExisting_Alarm_System(){
		return Existing_Alarm_System;
	}


	public void setExisting_Alarm_System(boolean existing_Alarm_System){
		Existing_Alarm_System = existing_Alarm_System;
	}


	public String getCurrent_Alarm_Provider(){
		return Current_Alarm_Provider;
	}


	public void setCurrent_Alarm_Provider(String current_Alarm_Provider){
		Current_Alarm_Provider = current_Alarm_Provider;
	}


	public String getWired_or_Wireless(){
		return Wired_or_Wireless;
	}


	public void setWired_or_Wireless(String wired_or_Wireless){
		Wired_or_Wireless = wired_or_Wireless;
	}


	public String getStage(){
		return Stage;
	}


	public void setStage(String stage){
		Stage = stage;
	}


	public String getLead_Status(){
		return Lead_Status;
	}


	public void setLead_Status(String lead_Status){
		Lead_Status = lead_Status;
	}


	public String getLead_Provider_ID(){
		return Lead_Provider_ID;
	}


	public void setLead_Provider_ID(String lead_Provider_ID){
		Lead_Provider_ID = lead_Provider_ID;
	}


	public String getLead_Date(){
		return Lead_Date;
	}


	public void setLead_Date(String lead_Date){
		Lead_Date = lead_Date;
	}	
	
}
