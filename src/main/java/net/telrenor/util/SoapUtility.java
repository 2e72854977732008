/*
 * Converts between the SOAP-facing RecallChek property objects and the ResidentialProperty domain
 * model, in both directions. Inbound, soapRecallChekPropertyToRecallChekProperty builds a new
 * property holding one RecallChek product, merges the email pairs into a per-type map, normalises
 * the state, turns each SOAP appliance into an Appliance with any photo, and sets the release
 * status. Outbound, residentialPropertyToSoapRecallChekProperty copies the contact fields back,
 * expands each per-type email string into typed pairs, and rebuilds the appliance array. The
 * methods are static and share only the logger.
 */
package net.telrenor.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.soap.recallchek.EmailPair;
import net.telrenor.data.integration.soap.recallchek.SoapAppliance;
import net.telrenor.data.integration.soap.recallchek.SoapRecallChekProperty;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RecallChek.ReleaseStatus;
import net.telrenor.data.recallchek.Appliance;
import net.rws.common.AddressUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.LOBWrapper;

import org.apache.log4j.Logger;

public class SoapUtility {
	private static Logger log = Logger.getLogger( SoapUtility.class );

	/**
	 * Copies the five text fields only; the photo is handled by the caller, and the Appliance is
	 * bound to the given RecallChek through its constructor.
	 */
	private static Appliance soapApplianceToAppliance( SoapAppliance soapAppliance , RecallChek recallChek ){
		Appliance appliance = new Appliance( recallChek );
		appliance.setBrand( soapAppliance.getBrand() );
		appliance.setModelNumber( soapAppliance.getModelnumber() );
		appliance.setNameOfProduct( soapAppliance.getNameofproduct() );
		appliance.setNotes( soapAppliance.getNotes() );
		appliance.setSerialNumber( soapAppliance.getSerialnumber() );
		return appliance;
	}

	public static ResidentialProperty soapRecallChekPropertyToRecallChekProperty( SoapRecallChekProperty soapProperty ){
		ResidentialProperty property = new ResidentialProperty();
		RecallChek recallChek = new RecallChek();
		// Links property and RecallChek both ways before anything else, so later access through
		// the property, such as the appliance list below, reaches this RecallChek.
		recallChek.setProperty(property);
		property.getProducts().add( recallChek );
		property.setStreet( soapProperty.getAddress_street() );
		property.setCity( soapProperty.getCity() );
		// Submission time is the moment of conversion, not a value taken from the SOAP request.
		property.setDateSubmitted( new Date() );
		// The emails array must be non-null, since the helper iterates it directly.
		property.setEmails( getEmailMapFromEmailPairs( soapProperty.getEmails() ) );
		property.setFirstName( soapProperty.getFirstname() );
		property.setInspectionDate( soapProperty.getInspectiondate() );
		property.setInspectorName( soapProperty.getInspectorname() );
		property.setLastName( soapProperty.getLastname() );
		property.setPhoneNumber( soapProperty.getPhonenumber() );
		property.setState( soapProperty.getState() );
		// The upper-cased state is looked up in AddressUtility's map; on a hit the state is
		// replaced by the mapped value, otherwise the text is kept as sent, and a null state skips
		// the lookup.
		if( property.getState() != null && AddressUtility.getStateAbbreviations().containsKey( property.getState().toUpperCase() ) ){
			property.setState( AddressUtility.getStateAbbreviations().get( property.getState().toUpperCase() ) );
		}
		property.setZipcode( soapProperty.getZipcode() );
		// For an integrator username of feed1 this gives "feed1, integration", while lastEdited
		// keeps the bare name.
		property.setSubmittedBy( soapProperty.getIntegratorsusername() + ", integration" );
		property.setLastEdited( soapProperty.getIntegratorsusername() );

		// Each value is wrapped in asterisks so leading or trailing whitespace is visible in the
		// log.
		log.info( "Street - *" + property.getStreet() + "*" );
		log.info( "City - *" + property.getCity() + "*" );
		log.info( "First Name - *" + property.getFirstName() + "*" );
		log.info( "Last Name - *" + property.getLastName() + "*" );
		log.info( "Inspection Date - *" + property.getInspectionDate() + "*" );
		log.info( "Inspector Name - *" + property.getInspectorName() + "*" );
		log.info( "Phone Number - *" + property.getPhoneNumber() + "*" );
		log.info( "State - *" + property.getState() + "*" );
		log.info( "Zipcode - *" + property.getZipcode() + "*" );
		log.info( "Submitted By - *" + property.getSubmittedBy() + "*" );

		// This status can be overwritten below: any appliance with a photo sets
		// PENDING_IMAGE_ENTRY, so a pending request carrying one photo ends as
		// PENDING_IMAGE_ENTRY.
		if( soapProperty.isPending() ){
			recallChek.setReleaseStatus( ReleaseStatus.PENDING_DATA );
		}

		//handle adding of appliances
		if( soapProperty.getAppliances() != null ){
			for( SoapAppliance soapAppliance : soapProperty.getAppliances() ){
				Appliance appliance = SoapUtility.soapApplianceToAppliance( soapAppliance, recallChek );
				String applianceLogString = appliance.getNameOfProduct() + " - " + appliance.getBrand() + " - " + appliance.getModelNumber() + " - " + appliance.getSerialNumber();
				appliance.setRecallChek( recallChek );
				property.getRecallChek().getAppliances1().add( appliance );

				if( soapAppliance.getAppliancePhoto() != null ){
					// The SOAP photo is passed through RecallChek.getFinalApplianceImage, and the
					// resulting bytes are both wrapped as image.jpg and kept as transient bytes on
					// that wrapper.
					byte[] appliancePhoto = RecallChek.getFinalApplianceImage( soapAppliance.getAppliancePhoto() );
					appliance.setAppliancePhoto( new LOBWrapper( appliancePhoto , true , "image.jpg") );
					appliance.getAppliancePhoto().setTransientFileBytes( appliancePhoto );
					recallChek.setReleaseStatus( ReleaseStatus.PENDING_IMAGE_ENTRY );
					// Appends the processed byte count, for example " - 20480", to the appliance's
					// log line.
					applianceLogString += " - " + appliancePhoto.length;
				}
				log.info( applianceLogString );
			}
		}

		//handle adding home photo
		if( soapProperty.getHomePhoto() != null ){
			// The home photo is wrapped as received with a null second argument; it does not go
			// through the processing the appliance photos get.
			ImageWrapper imageWrapper = new ImageWrapper( soapProperty.getHomePhoto() , null );
			property.setHomePhoto( imageWrapper );
		}
		return property;
	}

	private static Map<EmailType,String> getEmailMapFromEmailPairs( EmailPair[] emailPairs ){
		Map<EmailType,String> emailTypes = new HashMap<EmailType,String>();
		for( EmailPair emailPair : emailPairs ){
			String emailType = emailPair.getEmailType();
			EmailType convertedEmailType = EmailType.valueOf(emailType.toString());
			if( emailTypes.containsKey( convertedEmailType ) ){
				emailTypes.put( convertedEmailType, emailTypes.get( convertedEmailType ) + ";" + emailPair.getEmail() );
			}else{
				emailTypes.put( convertedEmailType, emailPair.getEmail() );
			}
		}
		return emailTypes;
	}

	/**
	 * @param property - from which to derive
	 * @return SoapRecallChekProperty - soap object
	 */
	public static SoapRecallChekProperty residentialPropertyToSoapRecallChekProperty( ResidentialProperty property ) {
		// Builds a fresh SOAP object; photos, submitter, submission date and integrator username
		// are not copied back.
		SoapRecallChekProperty soapProperty = new SoapRecallChekProperty();
		soapProperty.setFirstname( property.getFirstName() );
		soapProperty.setLastname( property.getLastName() );
		soapProperty.setAddress_street( property.getStreet() );
		// Without a RecallChek, the appliances array and the pending flag stay at the
		// SoapRecallChekProperty defaults.
		if( property.getRecallChek() != null ){
			soapProperty.setAppliances( getSoapApplianceArray( property.getRecallChek().getAppliances1() ) );
		}
		soapProperty.setCity( property.getCity() );
		soapProperty.setEmails( getSoapEmailPairs( property ) );
		soapProperty.setInspectiondate( property.getInspectionDate() );
		soapProperty.setInspectorname( property.getInspectorName() );
		soapProperty.setPhonenumber( property.getPhoneNumber() );
		soapProperty.setState( property.getState() );
		soapProperty.setZipcode( property.getZipcode() );
		if( property.getRecallChek() != null ){
			// Only PENDING_DATA maps to true; PENDING_IMAGE_ENTRY and every other status report
			// false.
			soapProperty.setPending( ReleaseStatus.PENDING_DATA.equals( property.getRecallChek().getReleaseStatus() ) );
		}
		return soapProperty;
	}

	/**
	 * @param appliances - list of ISG appliances to be converted to an array of SOAP appliances
	 * @return SoapAppliance array - of SOAP appliances for use in SOAP interface.
	 */
	private static SoapAppliance[] getSoapApplianceArray( List<Appliance> appliances ) {
		// One SOAP appliance per list entry in the same order; an empty list gives an empty array.
		SoapAppliance[] soapAppliances = new SoapAppliance[appliances.size()];
		for( int i=0; i<appliances.size(); i++ ) {
			Appliance appliance = appliances.get( i );
			soapAppliances[i] = toSoapAppliance( appliance );
		}
		return soapAppliances;
	}

	/**
	 * @param appliance - ISG appliance to be converted to a SOAP object
	 * @return SoapAppliance - to be used in SOAP interface
	 */
	private static SoapAppliance toSoapAppliance( Appliance appliance ) {
		// Only the text fields are copied; no photo reaches the SOAP side.
		SoapAppliance soapAppliance = new SoapAppliance();
		soapAppliance.setBrand( appliance.getBrand() );
		soapAppliance.setModelnumber( appliance.getModelNumber() );
		soapAppliance.setNameofproduct( appliance.getNameOfProduct() );
		soapAppliance.setNotes( appliance.getNotes() );
		soapAppliance.setSerialnumber( appliance.getSerialNumber() );
		return soapAppliance;
	}

	/**
	 * @param property - ISG property that contains email information
	 * @return EmailPair[] the array of emails for the SOAP interface
	 */
	private static EmailPair[] getSoapEmailPairs( ResidentialProperty property ) {
		// Pairs come out grouped by type in this fixed order, not in the order the addresses were
		// entered.
		List<EmailPair> emailPairs = new ArrayList<EmailPair>();
		emailPairs.addAll( getEmailPairs( property.getClientEmails(), EmailType.CLIENT.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getBuyersAgentEmails(), EmailType.BUYERS_AGENT.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getBuyersAttorneyEmails(), EmailType.BUYERS_ATTORNEY.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getEscrowAgentEmails(), EmailType.ESCROW_AGENT.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getOtherEmails(), EmailType.OTHER.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getSellersAgentEmails(), EmailType.SELLERS_AGENT.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getSellersAttorneyEmails(), EmailType.SELLERS_ATTORNEY.toString() ) );
		emailPairs.addAll( getEmailPairs( property.getTransactionCoordinatorEmails(), EmailType.TRANSACTION_COORDINATOR.toString() ) );
		return toEmailPairArray( emailPairs );
	}

	/**
	 * @param emailPairList - ISG list of emails types to be converted to an array for SOAP
	 * @return EmailPair[] - to be used in SOAP interface.
	 */
	private static EmailPair[] toEmailPairArray( List<EmailPair> emailPairList ) {
		// Copies the list element by element into an array of the same size, keeping the order.
		EmailPair[] emailPairArray = new EmailPair[emailPairList.size()];
		for( int i=0; i<emailPairList.size(); i++ ) {
			EmailPair emailPair = emailPairList.get( i );
			emailPairArray[i] = emailPair;
		}
		return emailPairArray;
	}

	/**
	 * @param emails - basically a semicolon separated list of emails
	 * @param emailType - as a string accepted by the ISG SOAP interface
	 * @return List<EmailPair> - a list of pairs that contain an email and its type, for use in the SOAP interface
	 */
	private static List<EmailPair> getEmailPairs( String emails, String emailType ) {
		List<EmailPair> emailPairs = new ArrayList<EmailPair>();
		// Splitting the stored string is left to SendEmail.getEmailList; each address it returns
		// becomes one pair tagged with emailType.
		for( String email : SendEmail.getEmailList( emails ) ) {
			EmailPair emailPair = new EmailPair();
			emailPair.setEmailType( emailType );
			emailPair.setEmail( email );
			emailPairs.add( emailPair );
		}
		return emailPairs;
	}

}
