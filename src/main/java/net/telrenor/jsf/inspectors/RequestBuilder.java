/*
 * View-scoped JSF bean for a company's Request Builder settings: one main switch and two email
 * options, kept as entries in the company preference map. init reads the three flags, treating a
 * missing key as false. The email toggles write straight to preferences, while updateEnabled first
 * creates, enables or disables the company's member on the remote service. It stores the main flag
 * only when the service answered with a member id. Each action opens and closes its own
 * persistence session and reads the company id from the JSF session.
 */
package net.telrenor.jsf.inspectors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.ValidationUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@ManagedBean
@ViewScoped
public class RequestBuilder implements Serializable
{
	private static final long serialVersionUID = 607315291187801L;
	private static Logger log = Logger.getLogger(RequestBuilder.class);
	/**
	 * These flags are bound to the page toggles and hold the new value by the time an update
	 * method runs.
	 */
	private boolean enabled;
	private boolean emailHomebuyerEnabled;
	private boolean emailBuyersAgentEnabled;
	/**
	 * Preference-map keys; the member-id entry keeps the "_id" the remote service returned when
	 * the member was created.
	 */
	public static final String REQUEST_BUILDER_MEMBER_ID = "requestBuilderMemberId";
	public static final String REQUEST_BUILDER_ENABLED = "requestBuilderEnabled";
	public static final String REQUEST_BUILDER_EMAIL_HOMEBUYER = "requestBuilderEmailHomeBuyer";
	public static final String REQUEST_BUILDER_EMAIL_BUYERS_AGENT = "requestBuilderEmailBuyersAgent";
	/**
	 * Sent as the "password" parameter on every call to the remote service.
	 */
	public static final String REQUEST_BUILDER_API_PASSWORD = "REQUEST_BUILDER_API_PASSWORD_PLACEHOLDER";
	/**
	 * Base URL of the remote service, overridable with the requestbuilder.url system property.
	 */
	public static final String REQUEST_BUILDER_DOMAIN = System.getProperty("requestbuilder.url", "https://requestbuilder.org");
	
	/**
	 * Loads the company's preferences once and sets each flag true only when its stored value is
	 * exactly "true".
	 */
	public void init()
	{
		Long companyId = JSFUtil.getSessionLongValue("companyId");
		PersistenceInterface pi = null;
		BillableGroup company = null;
		Map<String, String> preferences = null;
		
		try
		{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);			
			preferences = company.getCompanyPreferences().getPreferences();
			enabled = Boolean.TRUE.toString().equals(getOrDefault(preferences, REQUEST_BUILDER_ENABLED, Boolean.FALSE.toString()));
			emailHomebuyerEnabled = Boolean.TRUE.toString().equals(getOrDefault(preferences, REQUEST_BUILDER_EMAIL_HOMEBUYER, Boolean.FALSE.toString()));
			emailBuyersAgentEnabled = Boolean.TRUE.toString().equals(getOrDefault(preferences, REQUEST_BUILDER_EMAIL_BUYERS_AGENT, Boolean.FALSE.toString()));
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
	}
	
	/**
	 * Returns the default only when the key is absent, so a key mapped to null yields null, which
	 * init then reads as false.
	 */
	private String getOrDefault(Map<String, String> preferences, String key, String defaultValue)
	{
		return preferences.containsKey(key) ? preferences.get(key) : defaultValue;
	}
	
	/**
	 * Because the preference is written only after a member id comes back, a failed or empty
	 * service reply leaves the stored setting unchanged and shows an error instead.
	 */
	public void updateEnabled() throws JSONException
	{
		String memberId = setupRequestBuilderMember(isEnabled());
		
		if(memberId != null)
			updateSetting("Request Builder", REQUEST_BUILDER_ENABLED, isEnabled());
		else
		{
			FacesContext.getCurrentInstance().addMessage(null, 
					new FacesMessage("Error: An unexpected error occurred updating your account", "An unexpected error occurred updating your account"));
		}
	}
	
	public void updateEmailHomebuyer()
	{
		updateSetting("Email Homebuyer", REQUEST_BUILDER_EMAIL_HOMEBUYER, isEmailHomebuyerEnabled());
	}
	
	public void updateEmailBuyersAgent()
	{
		updateSetting("Email Buyer's Agent", REQUEST_BUILDER_EMAIL_BUYERS_AGENT, isEmailBuyersAgentEnabled());
	}
	
	/**
	 * Builds the success message in the same step as the change and adds it after the session is
	 * closed.
	 */
	private void updateSetting(String message, String key, boolean value)
	{
		PersistenceInterface pi = null;
		BillableGroup company = null;
		Map<String, String> preferences = null;
		FacesMessage facesMessage= null;
		Long companyId = JSFUtil.getSessionLongValue("companyId");
		
		try
		{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);			
			preferences = company.getCompanyPreferences().getPreferences();
			
			// Disabling removes the key instead of storing "false", which init's default also
			// reads as false.
			if(value)
			{
				preferences.put(key, Boolean.TRUE.toString());
				facesMessage = new FacesMessage("Success: " + message + " Enabled");
			}
			else
			{
				preferences.remove(key);
				facesMessage = new FacesMessage("Success: " + message + " Disabled");
			}
		}
		finally
		{
			if(pi != null)
				pi.close();
		}

		FacesContext.getCurrentInstance().addMessage(null, facesMessage);
	}
	
	/**
	 * Returns a member id on success and null otherwise. With no stored id and active, it creates
	 * a member and stores the new id; with a stored id it enables or disables that member. With no
	 * stored id and inactive it does nothing and returns null, so updateEnabled reports an error.
	 */
	private String setupRequestBuilderMember(boolean active) throws JSONException
	{
		PersistenceInterface pi = null;
		BillableGroup company = null;
		Map<String, String> preferences = null;
		String memberId = null;
		Long companyId = JSFUtil.getSessionLongValue("companyId");
		
		try
		{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);			
			preferences = company.getCompanyPreferences().getPreferences();
			memberId = preferences.get(REQUEST_BUILDER_MEMBER_ID);
			
			if(memberId == null && active)
			{
				memberId = createMember(company);
				
				if(memberId != null)
					company.getCompanyPreferences().getPreferences().put(REQUEST_BUILDER_MEMBER_ID, memberId);
			}
			else if(memberId != null && active)
				memberId = enableMember(memberId);
			else if(memberId != null && !active)
				memberId = disableMember(memberId);
		}
		finally
		{
			if(pi != null)
				pi.close();
		}

		return memberId;
	}
	
	/**
	 * Returns the "_id" from the service's JSON reply, or null when the reply is empty or lacks
	 * "_id"; malformed JSON throws JSONException to the caller.
	 */
	private String enableMember(String memberId) throws JSONException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		String response = null;
		
		parameters.put("password", REQUEST_BUILDER_API_PASSWORD);
		parameters.put("id", memberId);
		response = HttpUtil.getWebPage(REQUEST_BUILDER_DOMAIN + "/_functions/enableMember", parameters);
		
		if(ValidationUtility.isValidString(response))
		{
			JSONObject json = new JSONObject(response);
			
			if(json.has("_id"))
				response = json.getString("_id");
			else
				response = null;
		}
		else
			response = null;
			
		return response;
	}
	
	/**
	 * Same request and reply handling as enableMember, against the disableMember function.
	 */
	private String disableMember(String memberId) throws JSONException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		String response = null;
		
		parameters.put("password", REQUEST_BUILDER_API_PASSWORD);
		parameters.put("id", memberId);
		response = HttpUtil.getWebPage(REQUEST_BUILDER_DOMAIN + "/_functions/disableMember", parameters);
		
		if(ValidationUtility.isValidString(response))
		{
			JSONObject json = new JSONObject(response);
			
			if(json.has("_id"))
				response = json.getString("_id");
			else
				response = null;
		}
		else
			response = null;
			
		return response;
	}

	/**
	 * Sends the company's name, email, address and id to the addMember function; returns the new
	 * "_id", or null when the reply is empty or has no "_id".
	 */
	private String createMember(BillableGroup company) throws JSONException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		String response = null;
		String memberId = null;
		
		parameters.put("password", REQUEST_BUILDER_API_PASSWORD);
		parameters.put("member", company.getCompanyName());
		parameters.put("email", company.getEmail());
		parameters.put("al1", company.getAddress());
		parameters.put("city", company.getCity());
		parameters.put("state", company.getState());
		parameters.put("zip", company.getZipcode());
		// Concatenating with "" turns the numeric id into a string parameter.
		parameters.put("companyId", "" + company.getId());
		response = HttpUtil.getWebPage(REQUEST_BUILDER_DOMAIN + "/_functions/addMember", parameters);
		
		if(ValidationUtility.isValidString(response))
		{
			JSONObject json = new JSONObject(response);
			
			if(json.has("_id"))
				memberId = json.getString("_id");
		}

		return memberId;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEmailHomebuyerEnabled()
	{
		return emailHomebuyerEnabled;
	}

	public void setEmailHomebuyerEnabled(boolean emailHomebuyerEnabled)
	{
		this.emailHomebuyerEnabled = emailHomebuyerEnabled;
	}

	public boolean isEmailBuyersAgentEnabled()
	{
		return emailBuyersAgentEnabled;
	}

	public void setEmailBuyersAgentEnabled(boolean emailBuyersAgentEnabled)
	{
		this.emailBuyersAgentEnabled = emailBuyersAgentEnabled;
	}
}
