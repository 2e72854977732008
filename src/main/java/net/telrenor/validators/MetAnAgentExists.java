/*
 * JSF validator that rejects an email already used by another agent in the same company. The
 * company comes from the component's "companyId" attribute, or from the session if that attribute
 * is absent. An optional "agentId" attribute excludes the agent being edited. Values that fail the
 * single-email format check return early with no lookup. Otherwise a PersistenceInterface is
 * opened for the query and closed in finally, and a match raises a ValidatorException with an
 * error message.
 */
package net.telrenor.validators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import net.telrenor.data.agentmarketing.MetAnAgent;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.ValidationUtility;
import net.rws.common.util.JSFUtil;
import net.rws.common.util.SearchCriteria;

import org.primefaces.validate.ClientValidator;

@FacesValidator(value = "metAnAgentExistsValidator")
public class MetAnAgentExists implements Validator, ClientValidator{
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException{
		boolean emailExists = false;
		PersistenceInterface pi = null;
		// Both attributes are cast to Long, so a value of another type throws ClassCastException.
		long companyId = component.getAttributes().get("companyId") != null ? (Long)component.getAttributes().get("companyId"): JSFUtil.getSessionLongValue("companyId");
		Long agentId = component.getAttributes().get("agentId") != null ? (Long)component.getAttributes().get("agentId"): null;
		if(!ValidationUtility.isValidEmailSingle((String)value)){
			return;
		}
		try{
			pi = new PersistenceInterface();
			emailExists = doesAgentExist(pi, (String)value, companyId, agentId);
		}finally{
			// pi is only null here if the constructor itself threw.
			if(pi != null){
				pi.close();
			}
		}
		if(emailExists){
	    	throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "An agent w/ email " + value+ " already exists", null));
		}
	}
	/**
	 * The caller owns pi and must close it; this method never does.
	 */
	public static boolean doesAgentExist(PersistenceInterface pi, String email, long companyId, Long agentId){
		List<SearchCriteria>constraints = new ArrayList<SearchCriteria>();
		List<MetAnAgent>agents = null;
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		// The value is lowercased before the equality comparison.
		constraints.add(new SearchCriteria("email", email.toLowerCase(), SearchCriteria.searchTypes.EQUALITY));
		// When editing an existing agent, ignore that agent's own record
		if(agentId != null){
			constraints.add(new SearchCriteria("id", agentId, SearchCriteria.searchTypes.INEQUALITY));
		}
		agents =  pi.searchClassByCriteria(MetAnAgent.class, constraints);
		// Any matching row counts, including duplicates already stored.
		return agents.size() > 0;
	}
	@Override
	public Map<String, Object> getMetadata() {
		// No parameters are passed to the client-side validator.
		return null;
	}
	@Override
	public String getValidatorId(){
	    return("emailValidator");
	}
}
