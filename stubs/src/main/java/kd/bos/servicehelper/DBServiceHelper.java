/*
 * Stand-in for the host platform's id service.
 */
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {
	public static String genStringId() {
		return Long.toString(DataStore.newId(), 36) + Long.toHexString(System.nanoTime());
	}

	public static long genGlobalLongId() {
		return DataStore.newId();
	}
}
