/*
 * Checks the users table and other tables against the SQL that outside readers and other jobs run
 * on them. Each test works in one persistence session opened in open(). rollBack() rolls back that
 * session's transaction, so the saved users and preferences never stay. The first test saves a
 * user through saveUser() and finds it with the realm's queries, the program's lookup by name and
 * the claims-approver query. The second test only needs each native query to run without a schema
 * error.
 */
package net.telrenor.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.telrenor.data.AutoCompleteValue;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.hor.Question;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The "recalls" schema built from the entities (PostgreSQL on this machine): the users table the
 * login realm reads, the program's own queries on it, and native SQL of other jobs on the new
 * tables. Everything is rolled back.
 */
public class UserMappingTest {

	/**
	 * A fresh session for each test; everything the test saves goes through it so that rollBack()
	 * can undo it.
	 */
	private PersistenceInterface pi;

	@Before
	public void open() {
		pi = new PersistenceInterface();
	}

	@After
	public void rollBack() {
		// Rolling back the session's transaction discards every save and flush made during the
		// test.
		pi.getSession().getTransaction().rollback();
		pi.close();
	}

	private User saveUser(String role) {
		User user = new User();
		// nanoTime makes the name unique, so uniqueResult() sees one row and getUserByName returns
		// exactly one user.
		user.setUserName("mapping" + System.nanoTime());
		user.setPassword("secret");
		user.setRole(role);
		user.setActive(true);
		// This preference is stored as a row in users_preferences, which is where the approver
		// query looks.
		user.getPreferences().put("Claims Approver", "true");
		// save and flush both report success as booleans; the flush writes the rows so the native
		// SQL below can see them.
		assertTrue(pi.save(user) && pi.flush());
		return user;
	}

	@Test
	public void realmAndProgramFindTheSavedUser() {
		User user = saveUser("employee");

		// The JDBC realm's two queries: credentials by user name, roles by the user's key.
		Object password = pi.getSession().createSQLQuery("select password from users where username = :name")
				.setParameter("name", user.getUserName()).uniqueResult();
		assertEquals("secret", password);
		// The self-join on id returns the role stored in the user's own row.
		Object role = pi.getSession().createSQLQuery("select r.role from users r, users u where u.id = :id and r.id = u.id")
				.setParameter("id", user.getId()).uniqueResult();
		assertEquals("employee", role);

		List<User> byName = pi.getUserByName(user.getUserName());
		assertEquals(1, byName.size());
		assertEquals(user, byName.get(0));

		// The saved user is active and has the preference set to 'true', so at least one row must
		// come back.
		List<?> approvers = pi.getSession().createSQLQuery("select firstname, lastname, id from users where (id in (select users_id from users_preferences where mapkey='Claims Approver' and element='true') and active='true')").list();
		assertTrue(approvers.size() >= 1);
	}

	@Test
	public void nativeQueriesOfOtherJobsRunOnTheSchema() {
		assertNotNull(pi.getAutoCompleteValues(AutoCompleteValue.FIELDS.BRAND));
		// The results are never checked; list() throws when a table or column named in a query is
		// missing.
		String[] queries = {
				"select n.id, n.creationdate, n.notes, u.username, u.id as userid from notes n inner join users u on u.id=n.user_id inner join billablegroups_notes bn on bn.notes_id=n.id where bn.billablegroups_id = 0",
				"select t.id as transactionid, bt.bills_id as invoiceid, cast(t.amount as float), t.transactiondate, cast(t.exchangerate as float), t.paymenttype from transaction t inner join bills_transaction bt on bt.transactions_id=t.id left join transaction rt on rt.id=t.refundtransaction_id where t.status='Approved' and t.amount > 0",
				"select cr.id, sa.radius, sa.zipcode, cr.company_id from contractorreferral cr inner join contractor c on c.id=cr.contractor_id inner join contractorsettings_contractorservicearea cssa on cssa.contractorsettings_id=c.settings_id inner join contractorservicearea sa on sa.id=cssa.servicearea_id where cr.status='Active' and cr.company_id is not null",
				"select max(e.eventdate) from metanagent a inner join metanagent_emailevents me on me.metanagent_id=a.id inner join emailevents e on e.id=me.emailevents_id where a.id != 0 and e.sent is true",
				"select distinct(prod.property) from products prod inner join products_fieldchangevents pfc on prod.id=pfc.products_id inner join fieldchangevents fc on fc.id=pfc.fieldchangeevents_id where fc.changedate is not null",
				"select distinct(p.id) from paymentnotice p inner join paymentnotice_invoiceentry pi on pi.paymentnotice_id=p.id inner join invoiceentry ie on ie.id=pi.invoiceentries_id where ie.clazzid in (select invoiceentries_id from leadrecipientinvoice_invoiceentry)",
				"select ra.id from registeredagent ra inner join users u on u.id = ra.user_id where u.username = 'nobody'",
				"select s.id from servicecategory s inner join servicecategoryoutcome sco on sco.id=s.outcome_id inner join quoterequestdescription qrd on qrd.servicecategory_id=s.id",
				"select count(*) from question q where q.type=" + Question.Types.COMPLAINT.ordinal(),
		};
		for (String query : queries) {
			pi.getSession().createSQLQuery(query).list();
		}
	}
}
