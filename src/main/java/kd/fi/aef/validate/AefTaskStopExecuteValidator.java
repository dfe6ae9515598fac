/*
 * Adds a message for every task whose status is neither "0" nor "1", so the stop operation can
 * only act on tasks in those two states.
 */
package kd.fi.aef.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AefTaskStopExecuteValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			String taskstatus = (String) dataEntity.getValue("taskstatus");
			if (!("0".equals(taskstatus) || "1".equals(taskstatus))) {
				addMessage(dataEntity, ResManager.loadKDString("等待和执行中的任务才能终止。",
								"AefTaskStopExecuteValidator_0", "fi-aef-opplugin", new Object[0]));
			}
		}
	}
}
