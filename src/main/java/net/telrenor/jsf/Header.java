package net.telrenor.jsf;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

/**
 * Access to what the page header shows, i.e. the signed-in user's session.
 */
public class Header {

	/**
	 * The HTTP session of the current JSF request, created if there is none yet.
	 */
	public static HttpSession getSession() {
		return (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(true);
	}
}
