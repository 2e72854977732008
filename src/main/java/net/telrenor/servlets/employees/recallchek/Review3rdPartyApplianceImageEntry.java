/*
 * Serves a review page for appliance image entries that are in inspector or third-party review
 * states, ten at a time, as a subclass of ApplianceImageEntry. Its overrides supply the batch
 * query, form name, action, header and page size. setApplianceState chooses each reviewed
 * appliance's next review state from the reviewer's flag and the appliance's current state.
 */
package net.telrenor.servlets.employees.recallchek;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.Appliance.ImageReviewState;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;

import org.apache.log4j.Logger;

public class Review3rdPartyApplianceImageEntry extends ApplianceImageEntry
{
	private static final long serialVersionUID = 1100072961696187735L;
	private static Logger log = Logger.getLogger(
		Review3rdPartyApplianceImageEntry.class);
	/**
	 * Used both as the query limit and as the number of appliances to show, which keeps the two
	 * equal.
	 */
	private static final int IMAGES_TO_REVIEW = 10;
	private static final String JSP = "/isg/employees/recallchek/" +
		"ApplianceImageEntry.fjsp";

	public static final String FORM_NAME =
		"Review3rdPartyApplianceImageEntry";
	public static final String FORM_ACTION =
		"/isg/employees/recallchek/Review3rdPartyApplianceImageEntry";
	public static final String HEADER =
		"Review 3rd PartyAppliance Image Entry";

	/**
	 * The review states whose appliances are offered on this page; a new list is built on each
	 * call.
	 */
	private List<Appliance.ImageReviewState> getImageReviewStates()
	{
		List<Appliance.ImageReviewState> imageReviewStates =
			new ArrayList<Appliance.ImageReviewState>();

		imageReviewStates.add(Appliance.ImageReviewState.INSPECTOR_REVIEW);
		imageReviewStates.add(Appliance.ImageReviewState.THIRD_PARTY_REVIEW);
		imageReviewStates.add(Appliance.ImageReviewState.THIRD_PARTY_REVIEW_VALID_MODEL);

		return imageReviewStates;
	}

	@Override
	protected List<Object[]> getImageAppliances(
		PersistenceInterface pi, List<Long> lockedAppliances)
	{
		// Passes the page size, the review states and the locked appliance ids to the shared
		// review query.
		List<Object[]> imagesToReview = DatabaseRoutines.getImageAppliancesForReview(pi,
			IMAGES_TO_REVIEW, getImageReviewStates(), lockedAppliances);

		return imagesToReview;
	}

	@Override
	protected String getFormName()
	{
		return FORM_NAME;
	}

	@Override
	protected String getFormAction()
	{
		return FORM_ACTION;
	}

	@Override
	protected String getHeader()
	{
		return HEADER;
	}

	@Override
	protected int getAppliancesToShow()
	{
		return IMAGES_TO_REVIEW;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
		HttpServletRequest request)
	{
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		return new ArrayList<Element>();
	}

	@Override
	protected void setApplianceState(
		PersistenceInterface pi, long userId, Object[] appliance,
		String nameOfProduct, String brand, String modelNumber,
		String serialNumber, String dateOfManufacture, String cannotIdentify)
	{
		// Four outcomes follow from two checks: a flagged third-party state gives
		// THIRD_PARTY_ADMIN_REVIEW, any other flagged state gives ADMIN_REVIEW, an unflagged
		// non-third-party state gives REVIEWED, and an unflagged third-party state gives
		// APPROVE_THIRD_PARTY.
		long id = (Long)appliance[APPLIANCE_ID_INDEX];
		ImageReviewState imageReviewState = (ImageReviewState)appliance[IMAGE_REVIEW_STATE_INDEX];
		// Both "needsReviewed" and "ambiguous" count as a request for further review; any other
		// value, including null, does not.
		boolean needsReviewed = "needsReviewed".equals(cannotIdentify) ||
			"ambiguous".equals(cannotIdentify);

		// Flagged for review while in a 3rd party review state.
		if (needsReviewed && (ImageReviewState.THIRD_PARTY_REVIEW.equals(
			imageReviewState) || ImageReviewState.THIRD_PARTY_REVIEW_VALID_MODEL.
			equals(imageReviewState)))
		{
			log.info("Sending appliance " + id +
				" to " + ImageReviewState.THIRD_PARTY_ADMIN_REVIEW);
			// Each branch calls updateAppliance with the same posted fields, the reviewer and the
			// current time; only the target state differs.
			updateAppliance(pi, id, nameOfProduct, brand, modelNumber, serialNumber,
				dateOfManufacture, cannotIdentify,
				ImageReviewState.THIRD_PARTY_ADMIN_REVIEW, userId, new Date());
		}
		// Flagged for review (needs review or ambiguous) in any other state.
		else if (needsReviewed)
		{
			log.info("Sending appliance " + id + " to " + ImageReviewState.ADMIN_REVIEW);
			updateAppliance(pi, id, nameOfProduct, brand, modelNumber, serialNumber,
				dateOfManufacture, cannotIdentify, ImageReviewState.ADMIN_REVIEW,
				userId, new Date());
		}
		// The regular appliance image entry was approved.
		else if (!(ImageReviewState.THIRD_PARTY_REVIEW.equals(imageReviewState)) &&
			!(ImageReviewState.THIRD_PARTY_REVIEW_VALID_MODEL.equals(imageReviewState)))
		{
			log.info("Sending appliance " + id + " to " + ImageReviewState.REVIEWED);
			updateAppliance(pi, id, nameOfProduct, brand, modelNumber, serialNumber,
				dateOfManufacture, cannotIdentify, ImageReviewState.REVIEWED,
				userId, new Date());
		}
		// A 3rd party image entry was approved.
		else
		{
			log.info("Sending appliance " + id +
				" to " + ImageReviewState.APPROVE_THIRD_PARTY);
			updateAppliance(pi, id, nameOfProduct, brand, modelNumber, serialNumber,
				dateOfManufacture, cannotIdentify,
				ImageReviewState.APPROVE_THIRD_PARTY, userId, new Date());
		}
	}
}
