package net.rws.common.data;

import java.io.Serializable;

/**
 * An entity handled by the generic servlets; its id is the primary key.
 */
public interface DBObject extends Serializable {

	long getId();
}
