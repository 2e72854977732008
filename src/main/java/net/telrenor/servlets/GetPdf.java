/*
 * Serves the parent class's image-as-PDF servlet at /GetPdf, giving it a persistence interface
 * built with the name recalls.
 */
package net.telrenor.servlets;

import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GetImageAsPdf;

public class GetPdf extends GetImageAsPdf {
    
    private static final long serialVersionUID = 3435391000961904925L;

	public static final String FORM_ACTION = "/GetPdf";
	
	protected PersistenceInterface getPersistenceInterface() {
		
		return new PersistenceInterface("recalls");
	}
}
