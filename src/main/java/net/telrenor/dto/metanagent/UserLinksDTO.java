package net.telrenor.dto.metanagent;

import java.io.Serializable;

/**
 * A user's name and the public page link shown for it.
 */
public class UserLinksDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;

	public UserLinksDTO(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
