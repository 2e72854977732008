/*
 * Provides data access over the Hibernate session `sess` inherited from the base class: lookups by
 * id, HQL searches, criteria searches built by HibernateUtil, and save, update and delete
 * wrappers. Each wrapper that catches HibernateException reports the failure, rolls back the
 * session's current transaction and returns false instead of throwing. All recalls are cached in
 * one class-wide list shared by every instance. getRecalls loads that list on first use, and
 * resetRecalls replaces it; both take the class lock.
 */
package net.telrenor.data.export;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.AutoCompleteValue;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.users.User;
import net.rws.common.util.HibernateUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;

public class PersistenceInterface extends net.rws.common.data.PersistenceInterface {
	private static Logger log = Logger.getLogger(PersistenceInterface.class);

	/**
	 * Pool name used by the no-argument constructor.
	 */
	private static String POOL_NAME = "recalls";

	/**
	 * Volatile so that a list stored under the class lock is seen by the unlocked read in
	 * getRecalls; null means not loaded yet.
	 */
	private static volatile List<Recall> recalls;

	public PersistenceInterface(String pool) {
		super(pool);
	}

	public PersistenceInterface() {
		super(POOL_NAME);
	}

	/**
	 * Loads only when the cache is still empty, so concurrent first calls on any instance query
	 * once.
	 */
	private void createRecalls() {
		synchronized (PersistenceInterface.class) {
			if (recalls == null) {
				recalls = sess.createQuery("from Recall order by id").list();
			}
		}
	}

	/**
	 * Always runs a fresh query and replaces the shared list, under the same lock as createRecalls
	 * so a reload and a first load never overlap.
	 */
	public void resetRecalls() {
		synchronized (PersistenceInterface.class) {
			recalls = sess.createQuery("from Recall order by id").list();
		}
	}

	/**
	 * Reads the volatile field without locking and only enters createRecalls when it is null,
	 * which checks again under the lock. Returns the shared list object itself, the same one for
	 * every instance.
	 */
	public List<Recall> getRecalls() {
		if (recalls == null) {
			createRecalls();
		}
		return recalls;
	}

	public Recall getRecallById(long id) {
		return (Recall) sess.get(Recall.class, id);
	}

	public BillableGroup getBillableGroupById(long id) {
		return (BillableGroup) sess.get(BillableGroup.class, id);
	}

	public IdentifiedRecall getReportedRecallById(long id) {
		return (IdentifiedRecall) sess.get(IdentifiedRecall.class, id);
	}

	/**
	 * saveOrUpdate inserts a new recall or updates an existing one. The cached list is not touched
	 * here; call resetRecalls to see the change.
	 */
	public boolean saveRecall(Recall recall) {
		try {
			sess.saveOrUpdate(recall);
			return true;
		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	public boolean deleteRecall(Recall recall) {
		try {
			sess.delete(recall);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	/**
	 * Deletes the recalls in the cached list one by one. The first failure rolls back and returns
	 * false, so later recalls in the list are not deleted. The cache still holds the deleted
	 * objects afterwards.
	 */
	public boolean deleteRecalls() {
		for (Recall recall : getRecalls()) {
			try {
				sess.delete(recall);
			} catch (HibernateException e) {
				log.error(e, e);
				sess.getTransaction().rollback();
				return false;
			}
		}
		return true;
	}

	public boolean updateRecall(Recall recall) {
		try {
			sess.update(recall);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	/**
	 * Plain save only inserts; unlike saveRecall it does not fall back to an update.
	 */
	public boolean saveUser(User user) {
		try {
			sess.save(user);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	public boolean updateUser(User user) {
		try {
			sess.update(user);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	public boolean deleteUser(User user) {
		try {
			sess.delete(user);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	public boolean saveBillableGroup(BillableGroup BillableGroup) {
		try {
			sess.save(BillableGroup);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	public boolean updateBillableGroup(BillableGroup BillableGroup) {
		try {
			sess.update(BillableGroup);
			return true;

		} catch (HibernateException e) {
			log.error(e, e);
			sess.getTransaction().rollback();
			return false;
		}
	}

	public List<BillableGroup> searchBillableGroupsByPhone(String phoneNumber) {
		return sess.createQuery("from BillableGroup where phonenumber=:phoneNumber").setParameter("phoneNumber", phoneNumber).list();
	}

	/**
	 * Matches groups whose own user has this name, plus groups named as company by any Inspector
	 * whose user has this name. The one parameter is bound for both subqueries.
	 */
	public List<BillableGroup> searchBillableGroupsByUser(String userName) {
		return sess
				.createQuery(
						"from BillableGroup where user.id in (select id from User where userName=:userName) or id in (select company from Inspector where user.id in (select id from User where userName=:userName))")
				.setParameter("userName", userName)
				.list();
	}

	public List<BillableGroup> searchBillableGroups(String phoneNumber, String companyName) {
		return sess.createQuery("from BillableGroup where phonenumber=:phoneNumber and companyname=:companyName")
				.setParameter("phoneNumber", phoneNumber).setParameter("companyName", companyName).list();
	}

	public ResidentialProperty getPropertyById(long id) {
		return (ResidentialProperty) sess.get(ResidentialProperty.class, id);
	}

	public List<User> getUserByName(String userName) {
		return sess.createQuery("from User where username=:userName").setParameter("userName", userName).list();
	}

	public boolean deleteZipcode(Zipcode zipcode) {
		try {
			sess.delete(zipcode);
			return true;

		} catch (HibernateException e) {
			e.printStackTrace();
			sess.getTransaction().rollback();
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List searchClassByCriteria(Class className, List<SearchCriteria> constraints) {
		Criteria query = HibernateUtil.generateHibernateQueryString(className, constraints, sess);
		if (query == null) {
			return null;
		}
		return query.list();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List searchClassByCriteria(Class className, List<SearchCriteria> constraints, int fetchSize, int firstResult) {
		Criteria query = HibernateUtil.generateHibernateQueryString(className, constraints, sess);
		if (query == null) {
			return null;
		}
		query.setMaxResults(fetchSize);
		query.setFirstResult(firstResult);
		return query.list();
	}

	public List<IntegrationAccount> getIntegrationAccountByUserName(String userName) {
		// A null name returns a new empty list without querying.
		if (userName == null) {
			return new ArrayList<IntegrationAccount>();
		}
		return sess.createQuery("from IntegrationAccount where username=:userName").setParameter("userName", userName).list();
	}

	public List<AutoCompleteValue> getAutoCompleteValues(AutoCompleteValue.FIELDS field) {
		// Compares the field column with the enum constant's ordinal written as text. For example,
		// the constant at ordinal 2 matches rows whose field is '2', so reordering the enum
		// changes which rows match.
		return sess.createQuery("from AutoCompleteValue where field='" + field.ordinal() + "' order by id").list();
	}
	
	public List<String> getDistinctCompanyNames() {
		// Each company name appears once, in no guaranteed order.
		return sess.createQuery("select distinct(companyName) from BillableGroup").list();
	}

}
