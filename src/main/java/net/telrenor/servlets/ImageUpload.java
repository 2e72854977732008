/*
 * Adapts the shared image upload servlet to this app by returning the recalls pool as its database
 * name and the URL constant from the two overridden getters.
 */
package net.telrenor.servlets;

/**
 * Provides a way for the app to upload images
 */
public class ImageUpload extends net.rws.common.servlets.ImageUpload {
 	
	private static final long serialVersionUID = 2621073188643034107L;
	public static final String URL = "https://images.example/ShowImage";
	public static final String FORM_ACTION = "/ImageUpload";

	@Override
	protected String getDBName() {
		return ISGServletConstants.RECALLS_POOL_NAME;
	}

	@Override
	protected String getURL() {
		return URL;
	}
}
