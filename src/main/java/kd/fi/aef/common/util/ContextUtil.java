/*
 * The current request's user.
 */
package kd.fi.aef.common.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
	public static long getUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
