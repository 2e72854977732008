package net.rws.common.data;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.persistence.Entity;

import net.rws.common.util.HibernateUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.EJB3NamingStrategy;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.mapping.Collection;
import org.hibernate.type.StandardBasicTypes;

/**
 * One Hibernate session, with a transaction open from construction to close, on a named pool. Used
 * again after close (e.g. a trigger event saved after the property was committed), it opens a new
 * session and transaction, which the next close commits.
 *
 * Each pool is configured by &lt;pool&gt;.cfg.xml on the classpath. A pool without its own file is a
 * CRM database: crm.cfg.xml is used with the pool name appended to its connection URL. A JDBC URL
 * given to the constructor replaces the file's. Every class annotated @Entity under net.telrenor and
 * net.rws.common is mapped. The session factory of a pool is built once and shared.
 */
public class PersistenceInterface {
	private static Logger log = Logger.getLogger(PersistenceInterface.class);

	private static final String[] ENTITY_PACKAGES = { "net.telrenor", "net.rws.common", "net.authorize" };
	private static final String CRM_CONFIGURATION = "crm.cfg.xml";
	private static final String URL_PROPERTY = "hibernate.connection.url";

	/** The key column of a mapped Map is "mapkey", the name the native SQL and @OrderBy clauses read. */
	private static final EJB3NamingStrategy MAP_KEY_NAMING = new EJB3NamingStrategy() {
		@Override
		public String columnName(String columnName) {
			return columnName.toLowerCase().endsWith("_key") ? "mapkey" : super.columnName(columnName);
		}
	};

	private static final Pattern SUBSTRING_FROM = Pattern.compile("substring\\(\\s*([\\w.]+)\\s+from\\s+('[^']*')\\s*\\)", Pattern.CASE_INSENSITIVE);

	private static final Map<String, SessionFactory> sessionFactories = new HashMap<String, SessionFactory>();
	private static List<Class<?>> entityClasses;

	protected Session sess;
	private final SessionFactory factory;

	/** The transaction begun at construction; once it ends, the session hands out a new one. */
	private Transaction transaction;
	private boolean closed;
	private boolean closeResult;

	public PersistenceInterface(String poolName) {
		this(poolName, null);
	}

	public PersistenceInterface(String poolName, String jdbcUrl) {
		factory = getSessionFactory(poolName, jdbcUrl);
		open();
	}

	private void open() {
		sess = factory.openSession();
		transaction = sess.beginTransaction();
		closed = false;
	}

	/** The session, a new one when this was closed. */
	private Session session() {
		if (closed) {
			open();
		}
		return sess;
	}

	private static synchronized SessionFactory getSessionFactory(String poolName, String jdbcUrl) {
		String key = jdbcUrl == null ? poolName : poolName + " " + jdbcUrl;
		SessionFactory factory = sessionFactories.get(key);
		if (factory == null) {
			AnnotationConfiguration configuration = new AnnotationConfiguration();
			String resource = poolName + ".cfg.xml";
			if (PersistenceInterface.class.getClassLoader().getResource(resource) != null) {
				configuration.configure(resource);
			} else {
				configuration.configure(CRM_CONFIGURATION);
				configuration.setProperty(URL_PROPERTY, configuration.getProperty(URL_PROPERTY) + poolName);
			}
			if (jdbcUrl != null) {
				configuration.setProperty(URL_PROPERTY, jdbcUrl);
			}
			configuration.setNamingStrategy(MAP_KEY_NAMING);
			for (Class<?> entityClass : getEntityClasses()) {
				configuration.addAnnotatedClass(entityClass);
			}
			// Hibernate's order-by parser cannot read the SQL form substring(x from pattern) of an
			// @OrderBy clause (CompanyLead's call events): it gets PostgreSQL's equal substring(x, pattern).
			configuration.addSqlFunction("substring", new StandardSQLFunction("substring", StandardBasicTypes.STRING));
			configuration.buildMappings();
			for (Iterator<?> collections = configuration.getCollectionMappings(); collections.hasNext();) {
				Collection collection = (Collection) collections.next();
				if (collection.getOrderBy() != null) {
					collection.setOrderBy(SUBSTRING_FROM.matcher(collection.getOrderBy()).replaceAll("substring($1, $2)"));
				}
			}
			log.info("Building the session factory of pool " + poolName + " on " + configuration.getProperty(URL_PROPERTY));
			factory = configuration.buildSessionFactory();
			sessionFactories.put(key, factory);
		}
		return factory;
	}

	/**
	 * The @Entity classes of the entity packages, found in the class directories and jars of the
	 * class path.
	 */
	private static synchronized List<Class<?>> getEntityClasses() {
		if (entityClasses == null) {
			List<String> names = new ArrayList<String>();
			ClassLoader loader = PersistenceInterface.class.getClassLoader();
			for (String entityPackage : ENTITY_PACKAGES) {
				String path = entityPackage.replace('.', '/');
				try {
					Enumeration<URL> roots = loader.getResources(path);
					while (roots.hasMoreElements()) {
						addClassNames(roots.nextElement(), path, names);
					}
				} catch (IOException e) {
					log.error(e, e);
				}
			}
			List<Class<?>> classes = new ArrayList<Class<?>>();
			for (String name : names) {
				try {
					Class<?> candidate = Class.forName(name, false, loader);
					if (candidate.isAnnotationPresent(Entity.class) && !classes.contains(candidate)) {
						classes.add(candidate);
					}
				} catch (Throwable e) {
					log.debug("Not mapped: " + name + " (" + e + ")");
				}
			}
			entityClasses = classes;
		}
		return entityClasses;
	}

	private static void addClassNames(URL root, String path, List<String> names) throws IOException {
		if ("file".equals(root.getProtocol())) {
			addClassNames(new File(URLDecoder.decode(root.getPath(), "UTF-8")), path, names);
		} else {
			URLConnection connection = root.openConnection();
			if (connection instanceof JarURLConnection) {
				JarFile jar = ((JarURLConnection) connection).getJarFile();
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String entry = entries.nextElement().getName();
					if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
						names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
					}
				}
			}
		}
	}

	private static void addClassNames(File directory, String path, List<String> names) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addClassNames(file, path + "/" + file.getName(), names);
			} else if (file.getName().endsWith(".class")) {
				String name = file.getName();
				names.add((path + "/" + name.substring(0, name.length() - ".class".length())).replace('/', '.'));
			}
		}
	}

	public Session getSession() {
		return session();
	}

	/**
	 * Stores a new object or the changes of a loaded one. A failure rolls the transaction back and
	 * returns false.
	 */
	public boolean save(Object object) {
		try {
			session().saveOrUpdate(object);
			return true;
		} catch (HibernateException e) {
			log.error(e, e);
			rollback();
			return false;
		}
	}

	public void update(Object object) {
		try {
			session().update(object);
		} catch (HibernateException e) {
			log.error(e, e);
			rollback();
		}
	}

	public void delete(Object object) {
		try {
			session().delete(object);
		} catch (HibernateException e) {
			log.error(e, e);
			rollback();
		}
	}

	/**
	 * Writes the pending changes (and assigns the ids of new rows) without committing.
	 */
	public boolean flush() {
		try {
			session().flush();
			return true;
		} catch (HibernateException e) {
			log.error(e, e);
			rollback();
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	public List searchClassByCriteria(Class className, List<SearchCriteria> constraints) {
		Criteria query = HibernateUtil.generateHibernateQueryString(className, constraints, session());
		if (query == null) {
			return null;
		}
		return query.list();
	}

	@SuppressWarnings("rawtypes")
	public List searchClassByCriteria(Class className, List<SearchCriteria> constraints, LockMode lockMode) {
		Criteria query = HibernateUtil.generateHibernateQueryString(className, constraints, session());
		if (query == null) {
			return null;
		}
		query.setLockMode(lockMode);
		return query.list();
	}

	@SuppressWarnings("rawtypes")
	public List searchClassByCriteria(Class className, List<SearchCriteria> constraints, int fetchSize, int firstResult) {
		Criteria query = HibernateUtil.generateHibernateQueryString(className, constraints, session());
		if (query == null) {
			return null;
		}
		query.setMaxResults(fetchSize);
		query.setFirstResult(firstResult);
		return query.list();
	}

	/**
	 * Commits and closes the session. True when the work was committed; false when the commit
	 * failed or the transaction had been rolled back. Later calls return the first call's result.
	 */
	public boolean close() {
		if (closed) {
			return closeResult;
		}
		closed = true;
		boolean committed = true;
		try {
			Transaction current = sess.getTransaction();
			if (current.isActive()) {
				current.commit();
			} else if (transaction.wasRolledBack() || current.wasRolledBack()) {
				committed = false;
			}
		} catch (HibernateException e) {
			log.error(e, e);
			committed = false;
			rollback();
		} finally {
			try {
				if (sess.isOpen()) {
					sess.close();
				}
			} catch (HibernateException e) {
				log.error(e, e);
			}
		}
		closeResult = committed;
		return committed;
	}

	private void rollback() {
		try {
			Transaction current = sess.getTransaction();
			if (current.isActive()) {
				current.rollback();
			}
		} catch (HibernateException e) {
			log.error(e, e);
		}
	}
}
