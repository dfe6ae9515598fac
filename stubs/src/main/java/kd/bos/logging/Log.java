/*
 * Stand-in for the host platform's logger: prints to standard error, "{}" filled by the args.
 */
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	private void print(String level, String message, Object... args) {
		StringBuilder text = new StringBuilder(String.valueOf(message));
		for (Object arg : args) {
			int at = text.indexOf("{}");
			if (at < 0) {
				break;
			}
			text.replace(at, at + 2, String.valueOf(arg));
		}
		System.err.println(level + " " + name + " - " + text);
	}

	public void info(String message, Object... args) {
		print("INFO", message, args);
	}

	public void error(String message, Object... args) {
		print("ERROR", message, args);
	}

	public void error(Throwable e) {
		print("ERROR", String.valueOf(e));
	}

	/**
	 * Only the exception's text is printed here, without the stack trace the platform's logger
	 * records.
	 */
	public void error(String message, Throwable e) {
		print("ERROR", message + " " + e);
	}
}
