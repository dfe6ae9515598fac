/*
 * Stand-in for the host platform's distributed lock: one lock a key inside this process.
 */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock() {
		return HELD.add(key);
	}

	public void unlock() {
		HELD.remove(key);
	}
}
