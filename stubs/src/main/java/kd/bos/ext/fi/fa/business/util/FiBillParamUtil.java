/*
 * Stand-in for the host platform's parameter service: the system property named by the key.
 */
package kd.bos.ext.fi.fa.business.util;

public class FiBillParamUtil {
	public static String getStringValue(String appId, String formId, String key, Object orgId, boolean global) {
		return System.getProperty(key);
	}
}
