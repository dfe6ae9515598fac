/*
 * Stand-in for the host platform's query row: reads the paths of one stored row.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
	private final DynamicObject row;

	public Row(DynamicObject row) {
		this.row = row;
	}

	public String getString(String path) {
		return row.getString(path);
	}

	public Long getLong(String path) {
		return row.get(path) == null ? null : row.getLong(path);
	}
}
