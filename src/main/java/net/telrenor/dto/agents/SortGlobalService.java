/*
 * Orders GlobalServiceDTOs by service name using String's case-sensitive natural order. A null
 * name throws NullPointerException.
 */
package net.telrenor.dto.agents;

import java.util.Comparator;

class SortGlobalService implements Comparator<GlobalServiceDTO> {

	@Override
	public int compare(GlobalServiceDTO a, GlobalServiceDTO b) {
		return a.getServiceName().compareTo(b.getServiceName());
	}
}
