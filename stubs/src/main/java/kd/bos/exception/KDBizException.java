/*
 * Stand-in for the host platform's business exception: a message, or an error code and its args.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	private final transient Object[] args;

	public KDBizException(String message) {
		super(message);
		this.args = new Object[0];
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage() + (args.length > 0 ? ": " + args[0] : ""));
		this.args = args;
	}

	public Object[] getArgs() {
		return args;
	}
}
