/*
 * Wraps a list of MobileStats so it can be written as XML through XStream.
 */
package net.telrenor.servlets.integration.recallchek;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.List;

import net.telrenor.data.MobileStats;

class MobileStatsList {
	private List<MobileStats> mobileStats;
	
	public MobileStatsList(List<MobileStats> mobileStats) {
		this.setMobileStats(mobileStats);
	}
	
	public List<MobileStats> getMobileStats() {
		return mobileStats;
	}

	public void setMobileStats(List<MobileStats> mobileStats) {
		this.mobileStats = mobileStats;
	}

	/**
	 * Creates a new XStream on each call; the aliases name the root element response, the list
	 * element stats and each entry mobilestats, in place of class and field names.
	 */
	public String toXml() {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("mobilestats", MobileStats.class);
		xstream.alias("response", MobileStatsList.class);
		xstream.aliasField("stats", MobileStatsList.class, "mobileStats");

		return xstream.toXML(this);
	}
}
