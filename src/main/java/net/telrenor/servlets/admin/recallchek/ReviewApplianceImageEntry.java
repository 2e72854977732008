package net.telrenor.servlets.admin.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.employees.recallchek.ApplianceImageEntry;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.hibernate.Hibernate;

/**
 * Admin page listing appliances whose images await review, and recording the admin's decision on
 * each.
 */
public class ReviewApplianceImageEntry extends GenericForm {

		private static final long serialVersionUID = 1100072961696187735L;

		/**
		 * At most 5 appliances per page. doPost processes exactly the batch stored by the last
		 * doGet.
		 */
		private static final int IMAGES_TO_REVIEW = 5;

		private static final String JSP = "/isg/admin/recallchek/ReviewApplianceImageEntry.fjsp";

		public static final String FORM_NAME = "ReviewApplianceImageEntry";

		public static final String FORM_ACTION = "/isg/admin/recallchek/"
				+ FORM_NAME;

		public static final String HEADER = "Review Appliance Image Entry";

		private String getQuery(int imagesToReview)
		{		
			// States are matched by enum ordinal, so reordering Appliance.ImageReviewState changes
			// which rows match. Ascending id order shows the oldest pending rows first.
			String query =
				"select a.id as applianceid, a.nameofproduct, a.brand, "+
				"a.modelnumber, a.serialnumber, a.appliancephoto_id, "+
				"prod.property as propertyid, a.imagereviewstate, "+
				"a.imageentryby, a.dateofmanufacture, a.cannotidentifyreason "+
				"from appliances a inner join products prod on prod.id=a.recallchek "+
				"where a.imagereviewstate in "+
				"("+Appliance.ImageReviewState.ADMIN_REVIEW.ordinal()+","+
				Appliance.ImageReviewState.THIRD_PARTY_ADMIN_REVIEW.ordinal()+") "+
				"order by a.id asc "+
				"limit "+imagesToReview;		
			
			return query;
		}
		
		/**
		 * This will query a list of appliances, in ID asc order, that are set to
		 * the admin review state. Then, the admin can view the details and
		 * images of these appliances so that they can approve/deny the entry of
		 * these appliances by the employees. 
		 */
		public void doGet(HttpServletRequest request,
				HttpServletResponse response) throws ServletException,
				IOException {

			PersistenceInterface pi = null;

			HttpSession session = request.getSession();
			List<Object[]> appliances = null;
			
			AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();

			try {

				pi = new PersistenceInterface();
				
				autoCompleteArrays.getAutoCompleteArrays()
						.put(
								"appliances",
								RecallUtility.getUniqueAppliances(pi, pi
										.getRecalls()));
				autoCompleteArrays.getAutoCompleteArrays().put(
						"brand",
						RecallUtility.getUniqueBrands(pi, pi
								.getRecalls()));

				// The scalar order fixes the Object[] layout: index 0 is the appliance id and
				// index 7 the review state, as read in setApplianceState.
				appliances = (List<Object[]>) pi.getSession()
						.createSQLQuery(getQuery(IMAGES_TO_REVIEW))
						.addScalar("applianceid", Hibernate.LONG)
						.addScalar("nameofproduct", Hibernate.STRING)
						.addScalar("brand", Hibernate.STRING)
						.addScalar("modelnumber", Hibernate.STRING)
						.addScalar("serialnumber", Hibernate.STRING)
						.addScalar("appliancephoto_id", Hibernate.LONG)
						.addScalar("propertyid", Hibernate.LONG)
						.addScalar("imagereviewstate", Hibernate.INTEGER)
						.addScalar("imageentryby", Hibernate.LONG)
						.addScalar("dateofmanufacture", Hibernate.STRING)
						.addScalar("cannotidentifyreason", Hibernate.STRING)
						.list();

			} finally {
				// Closed even when a query throws. Both result lists have already been read by
				// this point.
				if (pi != null)
					pi.close();
			}

			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);

			request.setAttribute("autocompleteArray", autoCompleteArrays);
			
			// Kept in the session rather than the request because doPost needs this list to map
			// form indexes back to appliance rows.
			session.setAttribute("appliances", appliances);
			
			request.getRequestDispatcher(JSP).forward(request, response);

		}

		/**
		 * Sets the state of an appliance that has been reviewed in the following way:<br>
		 * - If the appliance has already been set to third party admin review, after
		 * being submitted by a third party employee, then the appliance will be updated
		 * with the values in the form, and the state will be set to approve_third_party.<br>
		 * - If the appliance was not set to third party admin review, then the value of the 
		 * appliance object will equal the value of the form object, or the appliance has
		 * been denied so the form values are different. In both cases, the appliance will
		 * be updated to state reviewed so that it doesn't show up in this list again.
		 * 
		 * */
		public void doPost(HttpServletRequest request, HttpServletResponse response)
										throws ServletException, IOException
		{
			PersistenceInterface pi = null;
			Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());	
						
			HttpSession session = request.getSession();
			// Index i in field names such as "brand0" and "brand1" matches position i in this
			// list. Without an earlier GET in the session the list is null, and the loop throws.
			List<Object[]> appliances = (List<Object[]>)session.getAttribute("appliances");
			
			long userId = ((Long)session.getAttribute(ISGServletConstants.USER_ID)).longValue();
			
			try
			{
				pi = new PersistenceInterface();
				
				for(int i = 0; i < appliances.size(); i++)
				{
					Object[] applianceInfo = appliances.get(i);				
					
					// Every submitted value passes through getHtmlString before the update.
					String nameOfProduct = FormatUtility.getHtmlString((String)values.get("nameOfProduct"+i));
					String brand = FormatUtility.getHtmlString((String)values.get("brand"+i));
					String modelNumber = FormatUtility.getHtmlString((String)values.get("modelNumer"+i));
					String serialNumber = FormatUtility.getHtmlString((String)values.get("serialNumber"+i));
					String dateOfManufacture = FormatUtility.getHtmlString((String)values.get("dateOfManufacture"+i));
					String cannotIdentify = FormatUtility.getHtmlString((String)values.get("cannotIdentify"+i));
					
					setApplianceState(pi, userId, applianceInfo, nameOfProduct, brand,
									  modelNumber, serialNumber, dateOfManufacture,
									  cannotIdentify);

				}
			}
			finally
			{
				if(pi != null)
					pi.close();
			}
			
			// Re-runs doGet so the page shows the next pending batch.
			doGet(request, response);
		}

		
		protected Map<String, Object> getFormValues(Class clazz, Object object,
				HttpServletRequest request) {
			return null;
		}

		protected List<Element> getPossibleElements(Object inputConditions) {
			return new ArrayList<Element>();
		}
		
		/**
		 * Rows in THIRD_PARTY_ADMIN_REVIEW are passed on as APPROVE_THIRD_PARTY, and all others as
		 * REVIEWED. Both carry the reviewer id and the current time.
		 */
		protected void setApplianceState(PersistenceInterface pi, long userId,
										 Object[] appliance, String nameOfProduct,
										 String brand, String modelNumber, String serialNumber,
										 String dateOfManufacture, String cannotIdentify)
		{
			long id = ((Long)appliance[0]).longValue();
			// Index 7 is imagereviewstate, following the scalar order in doGet.
			int imageReviewState = ((Integer)appliance[7]).intValue();
			
			if(Appliance.ImageReviewState.THIRD_PARTY_ADMIN_REVIEW.ordinal() == imageReviewState)
			{				
				ApplianceImageEntry.updateAppliance(pi, id, nameOfProduct, brand, modelNumber,
											  					serialNumber, dateOfManufacture,
											  					cannotIdentify,
											  					Appliance.ImageReviewState.APPROVE_THIRD_PARTY,
											  					userId, new Date());				
			}
			else
			{
				ApplianceImageEntry.updateAppliance(pi, id, nameOfProduct, brand, modelNumber,
												serialNumber, dateOfManufacture,
												cannotIdentify,
												Appliance.ImageReviewState.REVIEWED,
												userId, new Date());
			}
		}		
}
