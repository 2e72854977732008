/*
 * Narrows ApplianceFieldMatcher to serial number checks without adding methods.
 */
package net.telrenor.data.recallchek.search.matcher;

public interface SerialNumberMatcher extends ApplianceFieldMatcher {
	
}
