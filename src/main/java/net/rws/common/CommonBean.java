package net.rws.common;

import java.io.Serializable;

/**
 * Base of the JSF managed beans.
 */
public class CommonBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public CommonBean() {
	}
}
