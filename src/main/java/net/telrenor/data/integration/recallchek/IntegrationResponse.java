/*
 * Collects the results of an integration request (properties, appliances, agents, agent history,
 * services, errors, confirmation and account status) and renders the whole object as JSON or XML.
 * Callers fill it through constructors and setters, then call getResponse, which uses Gson for
 * JSON or a freshly configured XStream for XML. The XML path renames classes and fields, so
 * element names differ from the Java field names. The JSON path keeps field names as they are.
 */
package net.telrenor.data.integration.recallchek;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.ClassAliasingMapper;

import java.util.ArrayList;
import java.util.List;

public class IntegrationResponse {
	
	private List<IntegrationProperty> properties;
	private List<IntegrationAppliance> appliances;
	private List<IntegrationError> errors;
	
	private IntegrationAgent agent;
	private List<IntegrationAgent> agents;
	
	private AgentHistory agentHistory;
		
	private String confirmation;
	private List<String> services;
	private List<Service> defaultServices;
	
	private String accountStatus;
	
	
	public IntegrationResponse() {
		super();
	}
	
	/**
	 * Neither this constructor nor the ones chained to it trim confirmation; only setConfirmation
	 * does.
	 */
	public IntegrationResponse(String confirmation, List<IntegrationError> errors) {
		this.confirmation = confirmation;
		this.errors = errors;
	}
	
	public IntegrationResponse(String confirmation, List<IntegrationError> errors, List<IntegrationProperty> properties) {
		this(confirmation, errors);
		this.properties = properties;
	}

	/**
	 * Passes a null confirmation, so a response built this way carries only errors and a single
	 * agent.
	 */
	public IntegrationResponse(List<IntegrationError> errors, IntegrationAgent agent) {
		this(null, errors);
		this.agent = agent;
	}
	
	public void setConfirmation(String confirmation) {
		// Null stays null; otherwise surrounding whitespace is stripped, so " ABC " is stored as
		// "ABC".
		this.confirmation = confirmation != null ?confirmation.trim() : null;
	}

	public void setErrors(List<IntegrationError> errors) {
		this.errors = errors;
	}

	public String getConfirmation() {
		return confirmation;
	}

	public List<IntegrationError> getErrors() {
		// A null list yields a new empty list that is not stored, so adding to it does not change
		// this response; use setErrors to attach errors.
		if (errors == null)
			return new ArrayList<IntegrationError>();

		return errors;
	}

	public String getResponse(boolean json) {
		if (json) {
			// Gson reflects over every field of this object and by default leaves out fields that
			// are null.
			return new Gson().toJson(this);
		} else {
			return toXml();
		}
	}

	private String toXml() {
		// A new XStream is built on every call, so the aliases set here apply only to this
		// rendering and nothing is shared between calls.
		XStream xstream = new XStream(new DomDriver());

		ClassAliasingMapper serviceMapper = new ClassAliasingMapper(xstream.getMapper());
		ClassAliasingMapper otherEmailMapper = new ClassAliasingMapper(xstream.getMapper());
		ClassAliasingMapper conciergeServicesMapper = new ClassAliasingMapper(xstream.getMapper());

		// Each mapper renames plain String elements inside one collection, so a services list of
		// two entries comes out as two service elements instead of two string elements.
		serviceMapper.addClassAlias("service", String.class);
		otherEmailMapper.addClassAlias("otheremail", String.class);
		conciergeServicesMapper.addClassAlias("conciergeService", String.class);

		// Local converters bind those mappers to one field each, so the String renaming does not
		// spread to other lists.
		xstream.registerLocalConverter(IntegrationResponse.class, "services", new CollectionConverter(serviceMapper));
		xstream.registerLocalConverter(IntegrationAgent.class, "otherEmails", new CollectionConverter(otherEmailMapper));
		xstream.registerLocalConverter(IntegrationAgent.class, "conciergeServices", new CollectionConverter(conciergeServicesMapper));
		
		xstream.alias("appliance", IntegrationAppliance.class);
		xstream.aliasField("appliances", IntegrationProperty.class, "appliances");
		xstream.alias("property", IntegrationProperty.class);
		xstream.alias("recall", IntegrationRecall.class);
		xstream.aliasField("recalls", IntegrationAppliance.class, "recalls");
		xstream.alias("service", Service.class);
		
		xstream.alias("agent", IntegrationAgent.class);
		// Agent fields get an agent prefix in the XML, so firstName is written as agentFirstName.
		xstream.aliasField("agentFirstName", IntegrationAgent.class, "firstName");
		xstream.aliasField("agentLastName", IntegrationAgent.class, "lastName");
		xstream.aliasField("agentAddress", IntegrationAgent.class, "address");
		xstream.aliasField("agentCity", IntegrationAgent.class, "city");
		xstream.aliasField("agentState", IntegrationAgent.class, "state");
		xstream.aliasField("agentZipcode", IntegrationAgent.class, "zipcode");
		xstream.aliasField("agentPhoneNumber", IntegrationAgent.class, "phoneNumber");
		xstream.aliasField("conciergeServices", IntegrationAgent.class, "conciergeService");
		
		xstream.alias("error", IntegrationError.class);
		xstream.alias("response", IntegrationResponse.class);
		xstream.aliasField("properties", IntegrationResponse.class, "properties");
		xstream.aliasField("errors", IntegrationResponse.class, "errors");
		// IntegrationError fields are written in lower case: errorCode becomes errorcode and error
		// becomes errormessage.
		xstream.aliasField("errorcode", IntegrationError.class, "errorCode");
		xstream.aliasField("errormessage", IntegrationError.class, "error");
		xstream.aliasField("services", IntegrationResponse.class, "service");

		return xstream.toXML(this);
	}

	public void setProperties(List<IntegrationProperty> properties) {
		this.properties = properties;
	}

	public List<IntegrationProperty> getProperties() {
		return properties;
	}
	
	public IntegrationAgent getAgent() {
		return agent;
	}
	
	public void setAgent(IntegrationAgent agent) {
		this.agent = agent;
	}

	public List<String> getServices() {
		return services;
	}

	public void setServices(List<String> services) {
		this.services = services;
	}

	public List<IntegrationAgent> getAgents() {
		// Unlike getErrors, the empty list created here is kept, so callers can add agents to the
		// returned list directly.
		if (this.agents == null) {
			this.agents = new ArrayList<IntegrationAgent>();
		}
		return agents;
	}

	public void setAgents(List<IntegrationAgent> agents) {
		this.agents = agents;
	}

	
	public AgentHistory getAgentHistory() {
		return agentHistory;
	}

	public void setAgentHistory(AgentHistory agentHistory) {
		this.agentHistory = agentHistory;
	}

	public List<IntegrationAppliance> getAppliances() {
		return appliances;
	}

	public void setAppliances(List<IntegrationAppliance> appliances) {
		this.appliances = appliances;
	}

	public List<Service> getDefaultServices() {
		return defaultServices;
	}

	public void setDefaultServices(List<Service> defaultServices) {
		this.defaultServices = defaultServices;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	
	
}
