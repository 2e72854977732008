/*
 * Records field-level changes as FieldChangeEvent objects. getChangedFields compares two objects
 * by calling a class's public getters through reflection, saveFieldChangeEvent checks and saves
 * one value pair, and the list helpers filter, save and sort events by date. Both paths compare
 * through sameValue and store values through toString, so dates and nulls are treated the same
 * either way.
 */
package net.rws.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.PersistenceInterface;

/**
 * Finds, orders and saves FieldChangeEvents.
 */
public class FieldChangeEventUtility {

	/**
	 * One event per property of clazz whose value differs between the two objects. Only plain
	 * values are compared (numbers, booleans, characters, strings, dates, enums), read through
	 * their public getters; values are recorded as strings.
	 */
	public static List<FieldChangeEvent> getChangedFields(Object existingObject, Object formObject, Class<?> clazz,
			long objectId, long userId, long parentId) throws IllegalAccessException, InvocationTargetException {
		List<FieldChangeEvent> events = new ArrayList<FieldChangeEvent>();
		// One timestamp is taken before the loop, so all events from one comparison share the same
		// change date.
		Date changeDate = new Date();
		// getMethods includes inherited public methods; both objects are read through clazz's
		// getters, so each must be an instance of clazz or invoke throws IllegalArgumentException.
		for (Method getter : clazz.getMethods()) {
			String fieldName = getPropertyName(getter);
			// Collections and associated objects are never compared, because their return types
			// are not plain values.
			if (fieldName == null || !isPlainValue(getter.getReturnType())) {
				continue;
			}
			Object oldValue = getter.invoke(existingObject);
			Object newValue = getter.invoke(formObject);
			if (!sameValue(oldValue, newValue)) {
				events.add(new FieldChangeEvent(objectId, parentId, clazz, userId, changeDate, fieldName, toString(oldValue),
						toString(newValue)));
			}
		}
		return events;
	}

	/**
	 * Saves an event for fieldName when the old and new value differ.
	 */
	public static void saveFieldChangeEvent(PersistenceInterface pi, Object oldValue, Object newValue, Class<?> clazz,
			String fieldName, long objectId, long parentId, long userId) {
		if (!sameValue(oldValue, newValue)) {
			pi.save(new FieldChangeEvent(objectId, parentId, clazz, userId, new Date(), fieldName, toString(oldValue),
					toString(newValue)));
		}
	}

	public static void saveFieldChangeEvents(PersistenceInterface pi, List<FieldChangeEvent> fieldChangeEvents) {
		for (FieldChangeEvent fieldChangeEvent : fieldChangeEvents) {
			pi.save(fieldChangeEvent);
		}
	}

	/**
	 * Removes the events of fieldName from the list.
	 */
	public static void removeFieldChageEvent(List<FieldChangeEvent> fieldChangeEvents, String fieldName) {
		Iterator<FieldChangeEvent> events = fieldChangeEvents.iterator();
		while (events.hasNext()) {
			// Removing through the iterator lets the list change during the walk; fieldName must
			// not be null.
			if (fieldName.equals(events.next().getFieldName())) {
				events.remove();
			}
		}
	}

	/**
	 * The events sorted by change date, "ASC" (oldest first) or "DESC".
	 */
	public static List<FieldChangeEvent> orderFieldChangeEvents(List<FieldChangeEvent> fieldChangeEvents, String order) {
		// Sorts a copy, so the caller's list keeps its order.
		List<FieldChangeEvent> ordered = new ArrayList<FieldChangeEvent>(fieldChangeEvents);
		Comparator<FieldChangeEvent> byDate = new Comparator<FieldChangeEvent>() {
			public int compare(FieldChangeEvent a, FieldChangeEvent b) {
				if (a.getChangeDate() == null || b.getChangeDate() == null) {
					// A null date sorts before any date in ascending order and after it in DESC,
					// since reverseOrder inverts the whole comparison; two nulls count as equal.
					return a.getChangeDate() == null ? (b.getChangeDate() == null ? 0 : -1) : 1;
				}
				return Long.compare(a.getChangeDate().getTime(), b.getChangeDate().getTime());
			}
		};
		// Any order other than "DESC" in any case, null included, sorts ascending.
		Collections.sort(ordered, "DESC".equalsIgnoreCase(order) ? Collections.reverseOrder(byDate) : byDate);
		return ordered;
	}

	/**
	 * Example: "isActive" has prefix 2 and gives "active", "getURL" gives "uRL", and a method
	 * named just "get" or "is" gives null; getClass is dropped because Object declares it.
	 */
	private static String getPropertyName(Method method) {
		if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
				|| method.getDeclaringClass() == Object.class) {
			return null;
		}
		String name = method.getName();
		int prefix = name.startsWith("get") ? 3 : (name.startsWith("is") ? 2 : 0);
		if (prefix == 0 || name.length() == prefix) {
			return null;
		}
		return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
	}

	private static boolean isPlainValue(Class<?> type) {
		return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Character.class || type == String.class || Date.class.isAssignableFrom(type) || type.isEnum();
	}

	private static boolean sameValue(Object a, Object b) {
		// Dates compare by getTime, so a Date and a java.sql.Timestamp of the same millisecond
		// count as equal whichever side is the Timestamp.
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a == null ? b == null : a.equals(b);
	}

	private static String toString(Object value) {
		// Null stays null instead of becoming "null", so an event shows a value being set or
		// cleared.
		return value == null ? null : String.valueOf(value);
	}
}
