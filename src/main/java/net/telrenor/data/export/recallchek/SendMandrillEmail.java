/*
 * Calls three Mandrill API endpoints: list sending domains, check one domain, and send a message.
 * Each call serializes a request object with Gson, posts it through HttpUtil.postJson to BASE_URL
 * plus the endpoint path, and first tries to parse the success shape. When that fails, it parses
 * the body as a SendError, logs the raw response and returns the result as an Object. Callers must
 * check the runtime type of the result, which is a success object, a SendError, or null when
 * neither parse yields anything.
 */
package net.telrenor.data.export.recallchek;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.telrenor.data.mandrill.CheckDomainRequest;
import net.telrenor.data.mandrill.Domain;
import net.telrenor.data.mandrill.GsonDateAdapter;
import net.telrenor.data.mandrill.Message;
import net.telrenor.data.mandrill.Recipient;
import net.telrenor.data.mandrill.Request;
import net.telrenor.data.mandrill.SendError;
import net.telrenor.data.mandrill.SendRequest;
import net.telrenor.data.mandrill.SendResult;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;

public class SendMandrillEmail {
	private static Logger log = Logger.getLogger(SendMandrillEmail.class);
	/**
	 * Read once when the class loads; the system property mandrill.url replaces the default
	 * endpoint root.
	 */
	private static final String BASE_URL = System.getProperty("mandrill.url", "https://mandrillapp.com/api/1.0/");
	private static final String SEND_JSON_URL = "/messages/send.json";
	private static final String DOMAINS_JSON_URL = "/senders/domains.json";
	private static final String CHECK_DOMAIN_JSON_URL = "/senders/check-domain.json";
	private static final String ERROR_INVALID_KEY = "Invalid_Key";
	
	private static SendMandrillEmail instance;
	
	private SendMandrillEmail() {
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards. The class has no
	 * instance fields, so every instance behaves alike.
	 */
	public static SendMandrillEmail getInstance() {
		if(instance == null) {
			instance = new SendMandrillEmail();
		}
		return instance;		
	}
	
	/**
	 * Returns List<Domain> when the response is a JSON array, otherwise the parsed SendError. If
	 * the response is null, Gson parses it to null, so the method returns null.
	 */
	public Object getDomains(String apiKey) {
    	Request request = null;

    	// create domains request
		request = new Request(apiKey);
		String url = BASE_URL + DOMAINS_JSON_URL;
		String json = new Gson().toJson(request);
		
		// send domain request
		String response = HttpUtil.postJson(url, json);

		// check if domains successfully retrieved
		// get domains response
    	List<Domain> domains = getDomainResponses(response);
		
		// get error response if request failed
		SendError error = (domains != null) ? null : getSendError(response);

		// output response
		if(response != null) {
			log.info("Mandrill Response: " + response);
		}
		
		return (domains != null) ? domains : error;

    }
   
    public Object checkDomain(String apiKey, String domain) {
        Request request = null;

    	// create check domain request
		request = new CheckDomainRequest(apiKey,domain);
		String url = BASE_URL + CHECK_DOMAIN_JSON_URL;
		String json = new Gson().toJson(request);
		
		// send domain request
		String response = HttpUtil.postJson(url, json);

		// check if domain successfully retrieved
		// get domain response
    	Domain domainResponse = getDomain(response);
		
		// get error response if request failed
		SendError error = (domainResponse != null && domainResponse.getDomain() != null) ? null : getSendError(response);

		// output response
		if(response != null) {
			log.info("Mandrill Response: " + response);
		}
		
		// Unlike the other calls, the error wins here, and a Domain without a name is returned
		// only when no SendError could be parsed.
		return (error != null) ? error : domainResponse;

    }

    
    /**
     * Returns List<SendResult> for a JSON array reply, otherwise a SendError, or null when neither
     * parse yields a result.
     */
    public Object sendEmail(String apiKey, String to, String from, String subject, String body) {
        SendRequest sendRequest = null;
        // create send request
		sendRequest = createSendRequest(apiKey,to,from,subject,body);
		String url = BASE_URL + SEND_JSON_URL;
		String json = new Gson().toJson(sendRequest);
		
		// send email request
		String response = HttpUtil.postJson(url, json);

		// check if email successfully sent
		// get send results
    	List<SendResult> results = getSendResults(response);
		
		// get error response if send request failed
		SendError error = (results != null) ? null : getSendError(response);

		// output response
		if(response != null) {
			log.info("Mandrill Response: " + response);
		}
		
		return (results != null) ? results : error;
    }
    private SendError getSendError(String json) {
    	SendError error = null;
    	try {
    		// Any JSON object parses as a SendError, so a non-null result only means the body was
    		// an object, not that the fields are filled.
    		error = new Gson().fromJson(json, SendError.class);
		} catch (JsonSyntaxException e) {
			// response could not be parsed, return null
		}
    	
    	return error;
    }
    
    private Domain getDomain(String json) {
    	Domain domain = null;
    	 // setup gson
    	GsonDateAdapter dateAdapter = new GsonDateAdapter(TimeZone.getTimeZone("UTC"));
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, dateAdapter).setPrettyPrinting().create();
    	try {
    		domain = gson.fromJson(json, Domain.class);
		} catch (JsonSyntaxException e) {
			// response could not be parsed, return null
		}
    	
    	return domain;
    }
    
    private List<Domain> getDomainResponses(String json) {
    	Type listType = new TypeToken<List<Domain>>(){}.getType();
    	List<Domain> results = null;
    	// setup gson
    	GsonDateAdapter dateAdapter = new GsonDateAdapter(TimeZone.getTimeZone("UTC"));
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, dateAdapter).setPrettyPrinting().create();
    	try {
    		results = gson.fromJson(json, listType);
		} catch (JsonSyntaxException e) {
			// response could not be parsed, return null
		}
    	
    	return results;
    }
    
    private List<SendResult> getSendResults(String json) {
    	Type listType = new TypeToken<List<SendResult>>(){}.getType();
    	List<SendResult> results = null;
    	try {
    		// This parse uses a plain Gson with no date adapter, unlike the domain parsers.
    		results = new Gson().fromJson(json, listType);
		} catch (JsonSyntaxException e) {
			// response could not be parsed, return null
		}
    	
    	return results;
    }
    
    /**
     * The API key travels inside the JSON body, not in a header.
     */
    private SendRequest createSendRequest(String apiKey, String to, String from, String subject, String body) {
    	SendRequest sendRequest = new SendRequest();
    	
		// first create message
		Message message = createMessage(to,from,subject,body);

		// set mandrill request
		sendRequest.setKey(apiKey);
		sendRequest.setMessage(message);
		
		return sendRequest;    	
    }

	private Message createMessage(String to, String from, String subject, String body) {
		Message message = new Message();
		Recipient[] recipients = getRecipients(to);
		
		// set message
        message.setFrom_email(from);
        message.setHtml(body);
        message.setSubject(subject);
        
		// set recipients
        message.setTo(recipients);
        return message;
	}
	
	/**
	 * The to string is split by SendEmail.getEmailList, and each address becomes a recipient of
	 * type "to". An empty split gives an empty array.
	 */
	private Recipient[] getRecipients(String to) {
		List<Recipient> recipients = new ArrayList<Recipient>();
		// setup recipient list
		for(String email : SendEmail.getEmailList(to)) {
			Recipient recipient = new Recipient();
			recipient.setEmail(email);
			recipient.setType("to");
	        recipients.add(recipient);			
		}
		return recipients.toArray(new Recipient[recipients.size()]);
	}
}
