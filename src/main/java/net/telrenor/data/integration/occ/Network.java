package net.telrenor.data.integration.occ;

/**
 * The network (inspection company) a quote request comes from.
 */
public class Network {

	private long id;
	private String name;

	public Network(long id, String name) {
		this.id = id;
		this.name = name;
	}
}
