/*
 * Serves the policy PDF stored on an ExtendedService through GetImageAsPdf, supplying its
 * persistence interface and the lookup of the stored document.
 */
package net.telrenor.servlets.consumers.extendedservices;

import net.telrenor.data.extendedservices.ExtendedService;
import net.rws.common.data.LOBWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GetImageAsPdf;
import net.rws.common.util.DatabaseRoutines;

public class GetPolicyPdf extends GetImageAsPdf {

	private static final long serialVersionUID = -2434696197720258759L;
	
	public static final String FORM_ACTION = "/isg/consumers/extendedservices/GetPolicyPdf";
	public static final String FORM_ACTION_PUBLIC = "/isg/extendedservices/GetPolicyPdf";


	
	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}




	/**
	 * The id names an ExtendedService. An unknown id yields null instead of a wrapper.
	 */
	@Override
	protected LOBWrapper getWrapper(PersistenceInterface pi, long imageWrapperId) {
		ExtendedService extendedService = DatabaseRoutines.getObjectById(pi, imageWrapperId, ExtendedService.class);
		return extendedService != null? extendedService.getPolicyPDF() : null;
	}
}
