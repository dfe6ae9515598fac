/*
 * Stand-in for the host platform's trace id helper.
 */
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {
	public static String getCurrentTraceIdString() {
		return RequestContext.get().getTraceId();
	}
}
