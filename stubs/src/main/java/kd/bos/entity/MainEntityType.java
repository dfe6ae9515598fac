/*
 * Stand-in for the host platform's entity metadata: its app id and display name come from the
 * store's bos_entityobject row of that number.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MainEntityType {
	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private DynamicObject meta() {
		return QueryServiceHelper.queryOne("bos_entityobject", "id,number,name,bizappid", new QFilter("number", "=", name).toArray());
	}

	public String getAppId() {
		DynamicObject meta = meta();
		return meta == null ? null : meta.getString("bizappid");
	}

	public String getDisplayName() {
		DynamicObject meta = meta();
		return meta == null || meta.getString("name") == null ? name : meta.getString("name");
	}
}
