/*
 * Stand-in for the host platform's data row: a property map with its entity number and parent.
 * Paths "a.b" walk through references and entry rows; "x_id" is the id of reference x.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements java.io.Serializable {
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public DynamicObject(String entityName, Object parent) {
		this(entityName);
		this.parent = parent;
	}

	public MainEntityType getDataEntityType() {
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object getParent() {
		return parent;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String path) {
		if (values.containsKey(path)) {
			return values.get(path);
		}
		int dot = path.indexOf('.');
		if (dot > 0) {
			Object head = get(path.substring(0, dot));
			String rest = path.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(rest);
			}
			if (head instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) head;
				return rows.isEmpty() ? null : rows.get(0).get(rest);
			}
			// a bare id stands for the reference itself
			return "id".equals(rest) ? head : null;
		}
		if (path.endsWith("_id")) {
			Object ref = values.get(path.substring(0, path.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		return null;
	}

	public String getString(String path) {
		Object value = get(path);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String path) {
		Object value = get(path);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
	}

	public boolean getBoolean(String path) {
		Object value = get(path);
		return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
	}

	public Date getDate(String path) {
		return (Date) get(path);
	}

	public DynamicObject getDynamicObject(String path) {
		return (DynamicObject) get(path);
	}

	/** An entry collection that is not there yet starts empty. */
	public DynamicObjectCollection getDynamicObjectCollection(String path) {
		Object value = get(path);
		if (value == null && !path.contains(".")) {
			value = new DynamicObjectCollection();
			values.put(path, value);
		}
		return (DynamicObjectCollection) value;
	}

	/** A deep copy: references and entry rows are copied too. */
	public DynamicObject copy(Object newParent) {
		DynamicObject copy = new DynamicObject(entityName, newParent);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.copy(copy));
				}
				value = rows;
			} else if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).copy(copy);
			}
			copy.values.put(entry.getKey(), value);
		}
		return copy;
	}

	@Override
	public String toString() {
		return entityName + values;
	}
}
