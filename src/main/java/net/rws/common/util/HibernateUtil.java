package net.rws.common.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.AggregateProjection;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.transform.BasicTransformerAdapter;
import org.hibernate.type.Type;

/**
 * Builds Criteria queries from lists of SearchCriteria.
 */
public class HibernateUtil {
	private static Logger log = Logger.getLogger(HibernateUtil.class);

	/**
	 * Aliases are created first, so a constraint may come before the alias it uses. Projections are
	 * selected in list order: none gives entities of the class, one gives single values, more give
	 * Object[] rows; a projected collection of the class comes as that collection. A
	 * DISTINCT_PROJECTION makes the whole row distinct (a sort property it does not select is
	 * selected after the others and left out of the rows, as PostgreSQL orders a distinct select
	 * only by what it selects; in a grouped select such a sort property is grouped by too, as
	 * PostgreSQL orders it only by what it groups or aggregates). Counts come back as Integer
	 * and sums in the type of the summed property. Returns null when a constraint cannot be built.
	 */
	@SuppressWarnings("rawtypes")
	public static Criteria generateHibernateQueryString(Class clazz, List<SearchCriteria> constraints, Session session) {
		Criteria criteria = session.createCriteria(clazz);
		if (constraints == null) {
			return criteria;
		}
		try {
			for (SearchCriteria constraint : constraints) {
				if (constraint.getSearchType() == SearchCriteria.searchTypes.ALIAS) {
					criteria.createAlias(constraint.getName(), (String) constraint.getValue1());
				} else if (constraint.getSearchType() == SearchCriteria.searchTypes.ALIAS_LEFT) {
					criteria.createAlias(constraint.getName(), (String) constraint.getValue1(), CriteriaSpecification.LEFT_JOIN);
				}
			}
			ProjectionList projections = Projections.projectionList();
			boolean distinct = false;
			boolean grouped = false;
			Set<Object> selected = new HashSet<Object>();
			List<String> sorts = new ArrayList<String>();
			List<Integer> counts = new ArrayList<Integer>();
			Map<Integer, String> collections = new HashMap<Integer, String>();
			ClassMetadata metadata = session.getSessionFactory().getClassMetadata(clazz);
			for (SearchCriteria constraint : constraints) {
				String name = constraint.getName();
				switch (constraint.getSearchType()) {
				case ALIAS:
				case ALIAS_LEFT:
					break;
				case DISTINCT_PROJECTION:
					distinct = true;
					// and selected as a PROJECTION
				case PROJECTION:
					if (isCollection(metadata, name)) {
						// a collection of the class: the owner's id is selected, the collection put in its place
						collections.put(projections.getLength(), name);
						projections.add(alias(Projections.id(), constraint));
					} else {
						projections.add(alias(Projections.property(name), constraint));
					}
					selected.add(name);
					selected.add(constraint.getValue1());
					break;
				case GROUP:
					grouped = true;
					projections.add(alias(Projections.groupProperty(name), constraint));
					selected.add(name);
					selected.add(constraint.getValue1());
					break;
				case COUNT:
				case COUNT_AS:
					counts.add(projections.getLength());
					projections.add(alias(Projections.count(name), constraint));
					break;
				case DISTINCT_COUNT:
					counts.add(projections.getLength());
					projections.add(alias(Projections.countDistinct(name), constraint));
					break;
				case SUM:
					projections.add(alias(new PropertyTypedAggregateProjection("sum", name), constraint));
					break;
				case MAX:
					projections.add(alias(Projections.max(name), constraint));
					break;
				case ORDER_BY:
					criteria.addOrder("DESC".equalsIgnoreCase(String.valueOf(constraint.getValue1())) ? Order.desc(name) : Order.asc(name));
					sorts.add(name);
					break;
				case MAX_RESULTS:
					criteria.setMaxResults(((Number) constraint.getValue1()).intValue());
					break;
				default:
					Criterion criterion = getCriterion(constraint);
					if (criterion != null) {
						criteria.add(criterion);
					}
				}
			}
			if (projections.getLength() > 0) {
				final int length = projections.getLength();
				for (String sort : sorts) {
					if ((distinct || grouped) && selected.add(sort)) {
						projections.add(grouped ? Projections.groupProperty(sort) : Projections.property(sort));
					}
				}
				criteria.setProjection(distinct ? Projections.distinct(projections) : projections);
				if (!counts.isEmpty() || !collections.isEmpty() || projections.getLength() > length) {
					criteria.setResultTransformer(new ProjectedRowTransformer(length, counts, collections, session, clazz, metadata));
				}
			}
			return criteria;
		} catch (RuntimeException e) {
			log.error("Cannot build a query of " + clazz.getName() + " from " + constraints, e);
			return null;
		}
	}

	/** A collection-valued property of the class itself. */
	private static boolean isCollection(ClassMetadata metadata, String name) {
		return metadata != null && Arrays.asList(metadata.getPropertyNames()).contains(name)
				&& metadata.getPropertyType(name).isCollectionType();
	}

	/**
	 * The projection under the alias given as value1, when there is one.
	 */
	private static Projection alias(Projection projection, SearchCriteria constraint) {
		if (constraint.getValue1() instanceof String && ((String) constraint.getValue1()).length() > 0) {
			return Projections.alias(projection, (String) constraint.getValue1());
		}
		return projection;
	}

	/**
	 * The restriction of one constraint; null when it restricts nothing (a DATE range with neither
	 * end, a NOT_IN of an empty collection).
	 */
	private static Criterion getCriterion(SearchCriteria constraint) {
		String name = constraint.getName();
		Object value = constraint.getValue1();
		switch (constraint.getSearchType()) {
		case EQUALITY:
			return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
		case INEQUALITY:
			return value == null ? Restrictions.isNotNull(name) : Restrictions.ne(name, value);
		case EQUALS_IGNORE_CASE:
			return Restrictions.eq(name, value).ignoreCase();
		case LIKE:
			return Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE);
		case GREATER_THAN:
			return Restrictions.gt(name, value);
		case LESS_THAN:
			return Restrictions.lt(name, value);
		case DATE:
			Object end = constraint.getValue2();
			if (value != null && end != null) {
				return Restrictions.between(name, value, end);
			} else if (value != null) {
				return Restrictions.ge(name, value);
			} else if (end != null) {
				return Restrictions.le(name, end);
			}
			return null;
		case IN:
			Collection<?> in = toCollection(value);
			return in.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, in);
		case NOT_IN:
			Collection<?> notIn = toCollection(value);
			return notIn.isEmpty() ? null : Restrictions.not(Restrictions.in(name, notIn));
		case NULL:
			return Restrictions.isNull(name);
		case NOT_NULL:
			return Restrictions.isNotNull(name);
		case IS_EMPTY:
			return Restrictions.isEmpty(name);
		case OR:
		case AND:
			Criterion first = getCriterion((SearchCriteria) value);
			Criterion second = getCriterion((SearchCriteria) constraint.getValue2());
			if (first == null || second == null) {
				return first == null ? second : first;
			}
			return constraint.getSearchType() == SearchCriteria.searchTypes.OR ? Restrictions.or(first, second)
					: Restrictions.and(first, second);
		default:
			throw new IllegalArgumentException(constraint.getSearchType() + " is not a restriction: " + constraint);
		}
	}

	private static Collection<?> toCollection(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Arrays.asList(value);
	}

	/**
	 * The rows as callers read them: counts as Integer (the count itself stays a Long to Hibernate, so
	 * a restriction on a property that a count is aliased as still binds in the property's type), a
	 * projected collection as the collection of the row's object, the sort properties that only a
	 * distinct or grouped select needed left out, one value for one projection.
	 */
	private static class ProjectedRowTransformer extends BasicTransformerAdapter {
		private static final long serialVersionUID = 1L;
		private final int length;
		private final List<Integer> counts;
		private final Map<Integer, String> collections;
		private final transient Session session;
		private final Class<?> clazz;
		private final transient ClassMetadata metadata;

		ProjectedRowTransformer(int length, List<Integer> counts, Map<Integer, String> collections, Session session, Class<?> clazz,
				ClassMetadata metadata) {
			this.length = length;
			this.counts = counts;
			this.collections = collections;
			this.session = session;
			this.clazz = clazz;
			this.metadata = metadata;
		}

		@Override
		public Object transformTuple(Object[] tuple, String[] aliases) {
			for (int count : counts) {
				tuple[count] = tuple[count] == null ? null : Integer.valueOf(((Number) tuple[count]).intValue());
			}
			for (Map.Entry<Integer, String> collection : collections.entrySet()) {
				Object owner = session.get(clazz, (Serializable) tuple[collection.getKey()]);
				tuple[collection.getKey()] = metadata.getPropertyValue(owner, collection.getValue(), EntityMode.POJO);
			}
			return length == 1 ? tuple[0] : tuple.length == length ? tuple : Arrays.copyOf(tuple, length);
		}
	}

	/**
	 * An aggregate read in the type of its property (a sum of a float property is a Float).
	 */
	private static class PropertyTypedAggregateProjection extends AggregateProjection {
		private static final long serialVersionUID = 1L;

		PropertyTypedAggregateProjection(String function, String propertyName) {
			super(function, propertyName);
		}

		@Override
		public Type[] getTypes(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
			return new Type[] { criteriaQuery.getType(criteria, propertyName) };
		}
	}
}
