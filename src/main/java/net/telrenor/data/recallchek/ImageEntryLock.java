/*
 * Persists one text value of up to 2000 characters, lockedAppliances, under a numeric id that the
 * persistence provider generates; the class has no other state or behavior.
 */
package net.telrenor.data.recallchek;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class ImageEntryLock {
  @Id
  @GeneratedValue
  private long id;

  @Column(length=2000)
  private String lockedAppliances;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

	public String getLockedAppliances() {
		return lockedAppliances;
	}

	public void setLockedAppliances(String lockedAppliances) {
		this.lockedAppliances = lockedAppliances;
	}
}
