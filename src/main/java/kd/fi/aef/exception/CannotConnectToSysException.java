/*
 * The imaging system or archive server cannot be reached.
 */
package kd.fi.aef.exception;

public class CannotConnectToSysException extends Exception {
	public CannotConnectToSysException(String message, Throwable cause) {
		super(message, cause);
	}
}
