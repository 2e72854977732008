package net.telrenor.data.integration.recallchek;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties an agent has been involved with, as sent to integrations.
 */
public class AgentHistory {

	private List<IntegrationProperty> properties = new ArrayList<IntegrationProperty>();

	public List<IntegrationProperty> getProperties() {
		return properties;
	}
}
