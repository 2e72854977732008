package net.telrenor.data.integration.recallchek;

/**
 * A service an integrator may submit, whether it is on by default and its default modifier.
 * Written into the integration XML by IntegrationResponse.
 */
public class Service {

	private String name;
	private boolean isDefault;
	private String modifier;

	public Service(String name, boolean isDefault, String modifier) {
		this.name = name;
		this.isDefault = isDefault;
		this.modifier = modifier;
	}
}
