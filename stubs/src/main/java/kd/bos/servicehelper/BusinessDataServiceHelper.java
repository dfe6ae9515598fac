/*
 * Stand-in for the host platform's business data service: loads whole rows from the in-memory
 * store and makes new ones.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entity) {
		return QueryServiceHelper.queryOne(entity, "", new QFilter("id", "=", pk).toArray());
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		return DataStore.query(type.getName(), new QFilter("id", "in", pks).toArray()).toArray(new DynamicObject[0]);
	}

	public static DynamicObject newDynamicObject(String entity) {
		DynamicObject obj = new DynamicObject(entity);
		obj.set("id", 0L);
		return obj;
	}
}
