/*
 * Blocks deleting the "controlperiodselect" parameter while an enabled finance scheme has an entry
 * with aiarchive "3"; parameters with any other key pass.
 */
package kd.fi.aef.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String key = (String) dataEntity.getValue("key");
			if ("controlperiodselect".equals(key)) {
				QFilter qFilter = new QFilter("archivetype", "=", "finance");
				QFilter qFilter2 = new QFilter("entryentity.aiarchive", "=", "3");
				QFilter qFilterEnable = new QFilter("enable", "=", "1");
				// All three filters are given together, so a scheme only counts when it is
				// finance, enabled and has such an entry.
				boolean exists = QueryServiceHelper.exists("aef_archivescheme", new QFilter[] { qFilter, qFilter2, qFilterEnable });
				if (exists) {
					addErrorMessage(dataEntity, ResManager.loadKDString("删除后财务类型的归档方案不支持智能方案归档当期，请先修改方案再删除参数。",
									"SysParamSaveValidator_4", "fi-aef-opplugin", new Object[0]));
					// Returning ends validation for the whole batch after the first refusal.
					return;
				}
			}
		}
	}
}
