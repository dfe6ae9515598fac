/*
 * Stand-in for the host platform's database: one in-memory store, entity number -> rows. The
 * launcher and the tests fill it from JSON. Rows go in and come out as copies.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {
	private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
	private static long lastId = 100000L;

	private DataStore() {
	}

	public static synchronized void clear() {
		TABLES.clear();
	}

	/** Loads {"entity": [rows...], ...}. */
	public static void load(JsonNode data) {
		data.fields().forEachRemaining(table -> {
			for (JsonNode row : table.getValue()) {
				save(toObject(table.getKey(), row, null));
			}
		});
	}

	public static DynamicObject toObject(String entity, JsonNode node, Object parent) {
		DynamicObject obj = new DynamicObject(entity, parent);
		node.fields().forEachRemaining(field -> obj.set(field.getKey(), toValue(field.getKey(), field.getValue(), obj)));
		return obj;
	}

	/** JSON to values: Long, BigDecimal, Boolean, Date, String, a reference or entry rows. */
	public static Object toValue(String name, JsonNode node, DynamicObject owner) {
		if (node == null || node.isNull()) {
			return null;
		} else if (node.isIntegralNumber()) {
			return node.longValue();
		} else if (node.isNumber()) {
			return node.decimalValue();
		} else if (node.isBoolean()) {
			return node.booleanValue();
		} else if (node.isObject()) {
			return toObject(name, node, owner);
		} else if (node.isArray()) {
			DynamicObjectCollection rows = new DynamicObjectCollection();
			for (JsonNode row : node) {
				rows.add(toObject(name, row, owner));
			}
			return rows;
		}
		String text = node.asText();
		if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
			try {
				return new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(text);
			} catch (ParseException e) {
				return text;
			}
		}
		return text;
	}

	public static synchronized long newId() {
		return ++lastId;
	}

	/** Gives a row without an id (and its entry rows) a new id, in place, and stores a copy. */
	public static synchronized void save(DynamicObject obj) {
		assignIds(obj);
		String entity = obj.getDataEntityType().getName();
		List<DynamicObject> rows = TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
		rows.removeIf(row -> Objects.equals(row.getPkValue(), obj.getPkValue()));
		rows.add(obj.copy(null));
	}

	private static void assignIds(DynamicObject obj) {
		Object id = obj.getPkValue();
		if (id == null || Long.valueOf(0L).equals(id)) {
			obj.set("id", newId());
		} else if (id instanceof Long) {
			lastId = Math.max(lastId, (Long) id);
		}
		for (Object value : obj.getValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(DataStore::assignIds);
			}
		}
	}

	/** Copies of the rows that match every filter. */
	public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject row : TABLES.getOrDefault(entity, new ArrayList<>())) {
			if (QFilter.matchesAll(row, filters)) {
				result.add(row.copy(null));
			}
		}
		return result;
	}

	public static synchronized int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (Iterator<DynamicObject> it = TABLES.getOrDefault(entity, new ArrayList<>()).iterator(); it.hasNext();) {
			if (QFilter.matchesAll(it.next(), filters)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	public static BigDecimal number(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		try {
			return value == null ? null : new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
