/*
 * Stand-in for the host platform's error code: a code and a message pattern.
 */
package kd.bos.exception;

public class ErrorCode implements java.io.Serializable {
	private final String message;

	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
