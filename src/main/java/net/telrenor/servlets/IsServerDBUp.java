package net.telrenor.servlets;

/**
 * Purpose:  To do integration health checks
 */
public class IsServerDBUp extends net.rws.common.servlets.IsServerDBUp {

	private static final long serialVersionUID = -4579233237558654375L;

	/** 
	 * @see net.rws.common.servlets.IsServerDBUp#getDBPool()
	 */
	@Override
	protected String getDBPool() {
		return ISGServletConstants.RECALLS_POOL_NAME;
	}
}
