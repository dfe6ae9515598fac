/*
 * Stand-in for the host platform's save service: stores the rows, giving new ones their ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			DataStore.save(obj);
		}
		return dataEntities;
	}
}
