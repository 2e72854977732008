/*
 * Contract for checks that decide whether an appliance matches, returning true on a match.
 */
package net.telrenor.data.recallchek.search.matcher;

import net.telrenor.data.recallchek.Appliance;

public interface ApplianceFieldMatcher {
	boolean matchField(Appliance appliance);
}
