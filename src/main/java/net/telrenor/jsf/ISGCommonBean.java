package net.telrenor.jsf;

import net.rws.common.CommonBean;

/**
 * The project's name for the common JSF bean base: beans that extend it are CommonBeans.
 */
public class ISGCommonBean extends CommonBean {

	private static final long serialVersionUID = 1L;
}
