/*
 * Stand-in for the host platform's query service over the in-memory store. Every path stays
 * readable on the rows it gives, whatever the selected fields.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(DataStore.query(entity, filters));
		return rows;
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		List<DynamicObject> rows = DataStore.query(entity, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !DataStore.query(entity, filters).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return new DataSet(DataStore.query(entity, filters).stream().map(Row::new).collect(Collectors.toList()));
	}
}
