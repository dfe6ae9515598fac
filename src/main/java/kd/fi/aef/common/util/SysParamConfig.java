/*
 * The values of aef_sysparam by key, behind a cache. A key is read from the store the first time
 * it is asked for; the save operation keeps the cache in step through put and remove.
 */
package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamConfig {
	private static final Map<String, String> CACHE = new HashMap<>();

	public static synchronized String get(String key) {
		if (!CACHE.containsKey(key)) {
			DynamicObject param = QueryServiceHelper.queryOne("aef_sysparam", "key,value", new QFilter("key", "=", key).toArray());
			if (param == null) {
				return null;
			}
			CACHE.put(key, param.getString("value"));
		}
		return CACHE.get(key);
	}

	public static synchronized void put(String key, String value) {
		CACHE.put(key, value);
	}

	public static synchronized void remove(String key) {
		CACHE.remove(key);
	}

	/** The default when the key is absent or its value is not true or false. */
	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		if (value == null || !("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim()))) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	/** The default when the key is absent or its value is not a number. */
	public static int getInt(String key, int defaultValue) {
		try {
			String value = get(key);
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
