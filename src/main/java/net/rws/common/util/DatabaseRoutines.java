package net.rws.common.util;

import net.rws.common.data.PersistenceInterface;

/**
 * Lookups shared by every pool.
 */
public class DatabaseRoutines {

	/**
	 * The object of that class and id, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectById(PersistenceInterface pi, long id, Class<T> clazz) {
		return (T) pi.getSession().get(clazz, id);
	}
}
