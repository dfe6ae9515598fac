/*
 * Stand-in for the host platform's operation option: string variables.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperateOption {
	private final Map<String, String> variables = new ConcurrentHashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public String getVariableValue(String key) {
		return variables.get(key);
	}

	public String getVariableValue(String key, String defaultValue) {
		return variables.getOrDefault(key, defaultValue);
	}

	/** A null value removes the variable. */
	public void setVariableValue(String key, String value) {
		if (value == null) {
			variables.remove(key);
		} else {
			variables.put(key, value);
		}
	}

	public boolean containsVariable(String key) {
		return variables.containsKey(key);
	}
}
