/*
 * Stand-in for the host platform's conversion metadata: numbers tables as it meets entities and
 * gives the entity number of a table id back.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
	private static final List<String> TABLES = new ArrayList<>();

	public static synchronized long tableIdOf(String entity) {
		if (!TABLES.contains(entity)) {
			TABLES.add(entity);
		}
		return TABLES.indexOf(entity) + 1L;
	}

	public static synchronized TableDefine loadTableDefine(long tableId) {
		return new TableDefine(tableId > 0 && tableId <= TABLES.size() ? TABLES.get((int) tableId - 1) : null);
	}
}
