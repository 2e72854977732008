package net.rws.common.util;

import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The request and the session values of the current JSF request.
 */
public class JSFUtil {

	private static ExternalContext getExternalContext() {
		FacesContext context = FacesContext.getCurrentInstance();
		return context == null ? null : context.getExternalContext();
	}

	private static Object getSessionValue(String key) {
		ExternalContext context = getExternalContext();
		if (context == null) {
			return null;
		}
		Map<String, Object> session = context.getSessionMap();
		return session == null ? null : session.get(key);
	}

	public static HttpServletRequest getRequest() {
		ExternalContext context = getExternalContext();
		return context == null ? null : (HttpServletRequest) context.getRequest();
	}

	/** The session value as a Long (stored as a number or as text); null when absent or not a number. */
	public static Long getSessionLongValue(String key) {
		Object value = getSessionValue(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				return Long.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public static String getSessionStringValue(String key) {
		Object value = getSessionValue(key);
		return value == null ? null : value.toString();
	}

	/** The session value as a boolean, or the default when absent. */
	public static boolean getSessionBooleanValue(String key, boolean defaultValue) {
		Object value = getSessionValue(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
