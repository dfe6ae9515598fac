/*
 * The imaging system holds no documents of the bill.
 */
package kd.fi.aef.exception;

public class BillNotExistException extends Exception {
	public BillNotExistException(String message) {
		super(message);
	}
}
