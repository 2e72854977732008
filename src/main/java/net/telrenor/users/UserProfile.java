/*
 * Persists a user's profile as a generated id plus a list of LeadCallEvent.Disposition values,
 * which Hibernate stores as an element collection.
 */
package net.telrenor.users;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import net.telrenor.data.alarmleads.LeadCallEvent;

import org.hibernate.annotations.CollectionOfElements;

@Entity
public class UserProfile implements Serializable
{

	private static final long serialVersionUID = -8236762749257989835L;

	@Id @GeneratedValue private long id;
	
	@CollectionOfElements(targetElement = LeadCallEvent.Disposition.class)
	private List<LeadCallEvent.Disposition> searchableDispositions;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public List<LeadCallEvent.Disposition> getSearchableDispositions()
	{
		// The list is created on first read. A profile loaded or built with no dispositions, or
		// given null through the setter, still returns an empty list that callers can add to in
		// place.
		if (searchableDispositions == null)
		{
			searchableDispositions = new ArrayList<LeadCallEvent.Disposition>();
		}
		return searchableDispositions;
	}

	public void setSearchableDispositions(List<LeadCallEvent.Disposition> searchableDispositions)
	{
		this.searchableDispositions = searchableDispositions;
	}	
}
