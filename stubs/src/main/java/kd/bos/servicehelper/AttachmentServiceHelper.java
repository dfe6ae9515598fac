/*
 * Stand-in for the host platform's attachment service: the store's bos_attachment rows
 * (formid, interid, attachkey, name, content).
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
	public static List<DynamicObject> getAttachments(String formId, Object pkId, String attachKey) {
		QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pkId).and("attachkey", "=", attachKey);
		return QueryServiceHelper.query("bos_attachment", "name,content", filter.toArray());
	}
}
