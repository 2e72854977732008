package net.telrenor.data.recallchek;

import java.util.ArrayList;
import java.util.List;
import net.rws.common.html.Element;

/**
 * A lead offer shown to consumers: heading, text and the form inputs it asks for.
 */
public class Offer {

	private String heading;
	private String content;
	private List<Element> inputs = new ArrayList<Element>();

	public Offer(String heading, String content) {
		this.heading = heading;
		this.content = content;
	}

	public String getHeading() {
		return heading;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Element> getInputs() {
		return inputs;
	}
}
