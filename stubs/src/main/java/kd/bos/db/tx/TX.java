/*
 * Stand-in for the host platform's transactions: plain handles.
 */
package kd.bos.db.tx;

public class TX {
	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}
}
