/*
 * Reads the archive server configuration (aef_serviceconfig); there is at most one.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImageServerUtil {
	/** The configuration row, or null when none is saved. */
	public static DynamicObject getImageDynamicObject() {
		return QueryServiceHelper.queryOne("aef_serviceconfig",
				"id,uploadway,serviceip,serviceport,requestway,username,password", null);
	}
}
