/*
 * Stand-in for the host platform's request context: one process-wide context.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private volatile long currUserId = 1L;
	private final String traceId = UUID.randomUUID().toString().replace("-", "");

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getTraceId() {
		return traceId;
	}
}
