package net.rws.common.util;

import java.io.Serializable;

/**
 * One part of a Criteria query built by HibernateUtil: a constraint, projection, alias, ordering
 * or row limit, by searchType. The name is a property path relative to the queried class or to an
 * alias. value1 is the compared value (or the alias name, or the sort direction); value2 is the
 * end of a DATE range or the second part of an OR/AND.
 */
public class SearchCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum searchTypes {
		EQUALITY, INEQUALITY, EQUALS_IGNORE_CASE, LIKE, GREATER_THAN, LESS_THAN, DATE, IN, NOT_IN, NULL, NOT_NULL,
		IS_EMPTY, OR, AND, ALIAS, ALIAS_LEFT, PROJECTION, DISTINCT_PROJECTION, GROUP, COUNT, COUNT_AS, DISTINCT_COUNT,
		SUM, MAX, ORDER_BY, MAX_RESULTS
	}

	private String name;
	private Object value1;
	private Object value2;
	private searchTypes searchType;

	public SearchCriteria(String name, Object value1, searchTypes searchType) {
		this(name, value1, null, searchType);
	}

	public SearchCriteria(String name, Object value1, Object value2, searchTypes searchType) {
		this.name = name;
		this.value1 = value1;
		this.value2 = value2;
		this.searchType = searchType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue1() {
		return value1;
	}

	public void setValue1(Object value1) {
		this.value1 = value1;
	}

	public Object getValue2() {
		return value2;
	}

	public void setValue2(Object value2) {
		this.value2 = value2;
	}

	public searchTypes getSearchType() {
		return searchType;
	}

	public void setSearchType(searchTypes searchType) {
		this.searchType = searchType;
	}

	@Override
	public String toString() {
		return searchType + "(" + name + ", " + value1 + (value2 != null ? ", " + value2 : "") + ")";
	}
}
