/*
 * Builds the leads POST body: the lead JSON from ZohoLead becomes the only element of a data
 * array, next to a LARID string and a one-element trigger array.
 */
package net.telrenor.data.export.leads;

import net.telrenor.data.ResidentialProperty;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ZohoWrapper{
	public String data;
	public String trigger = "approval";
	public String LARID = "3137860000001114059";

	public ZohoWrapper(ResidentialProperty property){
		ZohoLead lead = new ZohoLead(property);
		setData(lead.toJSON());
	}


	public String getData(){
		return data;
	}


	public void setData(String data){
		this.data = data;
	}


	public String toJSON(){
		// Embed the lead object and the trigger as arrays
		try{
			JSONObject json = new JSONObject();
			// The stored string is parsed back into an object so that it nests as JSON rather than
			// as a quoted string.
			json.put("data", new JSONArray().put(new JSONObject(data)));
			json.put("LARID", LARID);
			json.put("trigger", new JSONArray().put(trigger));
			
			return json.toString();
		}catch (JSONException e){
			// Rethrown unchecked, so the catch of Exception in ZoHoCRM.submitLead still logs it.
			throw new IllegalStateException(e);
		}
	}
}
