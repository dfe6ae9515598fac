/*
 * Stand-in for the host platform's query filter: property, compare and value, joined by and.
 * A reference compares by its id, a path through entry rows matches when any row matches,
 * Boolean equals "1"/"0", numbers and dates compare by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

public class QFilter implements java.io.Serializable {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.matches(row)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean matches(DynamicObject row) {
		for (QFilter filter : ands) {
			if (!filter.matches(row)) {
				return false;
			}
		}
		return matchPath(row, property);
	}

	private boolean matchPath(DynamicObject row, String path) {
		int dot = path.indexOf('.');
		if (dot > 0 && !row.containsProperty(path)) {
			Object head = row.get(path.substring(0, dot));
			if (head instanceof DynamicObjectCollection) {
				for (DynamicObject entry : (DynamicObjectCollection) head) {
					if (matchPath(entry, path.substring(dot + 1))) {
						return true;
					}
				}
				return false;
			}
		}
		return compare(row.get(path));
	}

	private boolean compare(Object value) {
		Object actual = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		switch (cp) {
			case "=":
				return same(actual, this.value);
			case "!=":
				return !same(actual, this.value);
			case "in":
				return values(this.value).stream().anyMatch(v -> same(actual, v));
			// Only >= and < are ordered compares here, and any other compare, such as > or like,
			// throws when a row is matched, while the platform's QFilter accepts those.
			default:
				Integer order = order(actual, this.value);
				if (order == null) {
					return false;
				}
				switch (cp) {
					case ">=": return order >= 0;
					case "<": return order < 0;
					default: throw new IllegalArgumentException("QFilter: " + cp);
				}
		}
	}

	private static Collection<?> values(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return value == null ? List.of() : List.of(value);
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Boolean || b instanceof Boolean) {
			return flag(a) == flag(b);
		}
		Integer order = order(a, b);
		return order != null ? order == 0 : Objects.equals(a, b) || (a != null && b != null && a.toString().equals(b.toString()));
	}

	private static boolean flag(Object v) {
		return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
	}

	private static Integer order(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = DataStore.number(a);
			BigDecimal y = DataStore.number(b);
			return x == null || y == null ? null : x.compareTo(y);
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).compareTo((String) b);
		}
		return null;
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
	}
}
