/*
 * Stand-in for the host platform's query result set: the rows of a query, closed after use.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public void close() {
	}
}
