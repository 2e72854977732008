package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.telrenor.data.Inspector;
import net.telrenor.util.CompanyUtility;

/**
 * This class is responsible for creating various reports that are built around 
 * RecallCheks and their related objects.
 * 
 */
public abstract class RecallChekReport {

	/**
	 * Unique method to the particular report we are creating i.e. by brand
	 * model, city etc..
	 * @param isCompanyCMI Whether the parent company is considered CMI
	 * @return The generated report
	 */
	public abstract ByteArrayOutputStream createReport(boolean isCompanyCMI);

	/**
	 * Returns whether the given report requested should be CMI.  It is CMI only if
	 * the company is considered CMI.  Both the company and the query
	 * string are considered.  If an inspector by name can be found that is not considered
	 * CMI then we will not consider this report CMI.
	 * @param isCompanyCMI Whether the parent company is considered CMI
	 * @param inspectorName A string that represents an inspector that is part of the trade area
	 * query
	 * @param inspectors A list of all inspectors known to the application
	 * @return Whether the given query assures that the report will be CMI
	 */
	protected boolean isCMI(boolean isCompanyCMI, String inspectorName, List<Inspector> inspectors) {
		boolean isCMI = isCompanyCMI;
		Inspector inspector = CompanyUtility.getInspectorByName(inspectors, inspectorName);
		// A non-CMI company always yields false. Otherwise the report stays CMI unless a named
		// inspector is found and that inspector is not CMI. A null name or an unknown inspector
		// keeps it CMI.
		isCMI = isCMI && (inspectorName == null || inspector == null || inspector.isCmi());
		return isCMI;
	}
}
