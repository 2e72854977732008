/*
 * Supplies the change history of one parent object to a PrimeFaces lazy table, using native SQL
 * through a PersistenceInterface session. load runs the row query for every fieldchangevent with
 * the stored parentid. It runs the count query only while totalResults is null, closes the
 * interface in finally, and then turns each Object[] row into a FieldChangeEventDTO.
 */
package net.telrenor.dto.agents;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyFieldChangeEvent extends LazyDataModel<FieldChangeEventDTO> {

	private static final long serialVersionUID = 6781217053210228877L;
	
	private long objectId;
	private Integer totalResults = null;

	public LazyFieldChangeEvent(long objectId) {
		setObjectId(objectId);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<FieldChangeEventDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, FilterMeta> filters) {
		PersistenceInterface pi = null;
		
		// The user column is resolved in order: the users table username, then the rwsusers
		// username, and otherwise the raw userid cast to text. Its position and that of the other
		// columns must match the indexes in convertToChangeEventDTOs.
		String resultsQuery = 
			"select case when rcu.username is not null then rcu.username " +
			"when rwsu.username is not null then rwsu.username " +
			"else cast(f.userid as character varying(255)) " +
			"end, f.fieldname, f.changedate, f.oldvalue, f.newvalue "+
			"from fieldchangevent f " +
			"left join users rcu on rcu.id=f.userid " +
			"left join rwsusers rwsu on rwsu.id=f.userid " +
			"where f.parentid=" + getObjectId();
		
		String countQuery = 
			"select count(id) " +
			"from fieldchangevent " +
			"where parentid = " + getObjectId();
		
		List<Object[]> changeEvents;
		try {
			pi = new PersistenceInterface();
			changeEvents =  pi.getSession().createSQLQuery(resultsQuery).list();
			// The native count comes back as BigInteger, and it is converted to int only on the
			// first load. After that the cached value is reused until setTotalResults(null) is
			// called.
			totalResults = totalResults == null ? ((BigInteger)pi.getSession().createSQLQuery(countQuery).list().get(0)).intValue() : totalResults.intValue();
			setRowCount(totalResults);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		return convertToChangeEventDTOs(changeEvents);
	}
	
	/**
	 * Index 0 is the resolved user name, then field name, change date, old value and new value, in
	 * the order the SELECT lists them.
	 */
	private List<FieldChangeEventDTO> convertToChangeEventDTOs(List<Object[]> changeEvents) {
		List<FieldChangeEventDTO> dtos = new ArrayList<FieldChangeEventDTO>();
		
		for (Object[] changeEvent : changeEvents) {
			String userName = (String)changeEvent[0];
			String fieldName = (String)changeEvent[1];
			Date changeDate = (Date)changeEvent[2];
			String oldValue = (String)changeEvent[3];
			String newValue = (String)changeEvent[4];
			
			FieldChangeEventDTO dto = new FieldChangeEventDTO(userName, fieldName, changeDate, oldValue, newValue);
			dtos.add(dto);
		}
		
		return dtos;
	}
	
	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}
}
