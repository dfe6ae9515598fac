/*
 * Stand-in for the host platform's transaction handle: plain, it rolls nothing back.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
