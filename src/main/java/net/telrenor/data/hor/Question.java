package net.telrenor.data.hor;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Base of the homeowner questions (HORQuestion, CompanyQuestion), all kept in the one question
 * table (default single-table inheritance, DTYPE discriminator). type is stored as its ordinal,
 * which native SQL compares, so constants are only ever appended.
 */
@Entity
public abstract class Question implements Serializable {

	private static final long serialVersionUID = 3540659593410847640L;

	@Id @GeneratedValue
	private long id;
	private Types type;

	public static enum Types {
		COMPLAINT
	}

	public Question() {
	}

	public Question(Types type) {
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Types getType() {
		return type;
	}

	public void setType(Types type) {
		this.type = type;
	}
}
