/*
 * Orders property rows newest first by date, so viewAgent shows merged inspections and policies in
 * descending date order.
 */
package net.telrenor.jsf.employees.agents;

import java.util.Comparator;

import net.telrenor.dto.agents.GlobalPropertyDTO;

class SortGlobalProperty implements Comparator<GlobalPropertyDTO> {
  @Override
  public int compare(GlobalPropertyDTO a, GlobalPropertyDTO b) {
    // Comparing b against a reverses the natural date order, putting later dates first.
    return b.getPropertyDate().compareTo(a.getPropertyDate());
  }
}
