/*
 * Declares the SOAP web service with two operations. One submits a property and one fetches a
 * property; both take a request bound as "recallchekproperty" and return a SoapResponse.
 */
package net.telrenor.servlets.soap.recallchek;

import javax.jws.WebParam;
import javax.jws.WebService;

import net.telrenor.data.integration.soap.recallchek.SoapRecallChekProperty;
import net.telrenor.data.integration.soap.recallchek.SoapResponse;

@WebService
public interface SubmitProperty {
	SoapResponse submitAProperty(@WebParam(name="recallchekproperty") SoapRecallChekProperty property);
	SoapResponse getAProperty(@WebParam(name="recallchekproperty") SoapRecallChekProperty property); 
}
