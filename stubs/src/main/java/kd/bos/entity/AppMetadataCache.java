/*
 * Stand-in for the host platform's app metadata: reads the store's bos_devportal_bizapp rows.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
	public static AppInfo getAppInfo(String appNumber) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number", new QFilter("number", "=", appNumber).toArray());
		return app == null ? null : new AppInfo(app.getString("id"));
	}

	public static class AppInfo {
		private final String id;

		public AppInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
