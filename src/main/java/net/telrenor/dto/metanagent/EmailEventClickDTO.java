/*
 * Serializable holder that pairs a link name with how many clicks it received, both set through
 * the constructor or setters.
 */
package net.telrenor.dto.metanagent;

import java.io.Serializable;

public class EmailEventClickDTO implements Serializable {
	private static final long serialVersionUID = -6085454580937636220L;
	
	private String linkName;
	private Integer numClicks;
	
	public EmailEventClickDTO(String linkName, Integer numClicks) {
		setLinkName(linkName);
		setNumClicks(numClicks);
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public Integer getNumClicks() {
		return numClicks;
	}

	public void setNumClicks(Integer numClicks) {
		this.numClicks = numClicks;
	}
	
}
