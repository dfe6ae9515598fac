/*
 * Stops archive tasks whose status is "0" or "1". The operation first asks for the fields it reads
 * and adds a validator that rejects every other status. Before the transaction, it builds one
 * parameter row per stoppable task and passes all rows to TaskDao.stopTask in a single call.
 */
package kd.fi.aef.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.aef.task.TaskDao;
import kd.fi.aef.validate.AefTaskStopExecuteValidator;

/**
 * 归档任务终止功能
 *
 */
public class AefTaskStopExecuteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List <String> fieldKeys = e.getFieldKeys();
		// Status and beginTime must be loaded here because the validator and
		// beforeExecuteOperationTransaction read them from the data entities.
		fieldKeys.add("id");
		fieldKeys.add("taskno");
		fieldKeys.add("taskstatus");
		fieldKeys.add("beginTime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// -- 终止操作校验
		e.addValidator(new AefTaskStopExecuteValidator());

	}

	/**
	 * 终止任务
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List <Object[]> paramsList = new ArrayList <>(e.getDataEntities().length);
		// One timestamp is taken for the whole batch, so every task stopped together gets the same
		// end time.
		Date endTime = new Date();

		// -- 获取要终止的任务
		for (DynamicObject dynamicObject : e.getDataEntities()) {
			// The status check is repeated here, so only tasks in status "0" or "1" get a
			// parameter row.
			if ("0".equals(dynamicObject.get("taskstatus")) || "1".equals(dynamicObject.get("taskstatus"))) {
				Date beginTime = (Date) dynamicObject.get("beginTime");
				// Time spent is in milliseconds and stays 0 when no begin time is set; for
				// example, a begin time of 10:00:00 and an end of 10:00:05 give 5000.
				long timespent = 0;
				if (beginTime != null) {
					timespent = endTime.getTime() - beginTime.getTime();
				}

				paramsList.add(new Object[] { "2", endTime, timespent, dynamicObject.get("id") }); // -- 2.表示终止态
			}
		}

		// The DAO is called only when at least one task qualifies.
		if (paramsList.size() > 0) {
			TaskDao.stopTask(paramsList, this.billEntityType.getName());
		}
	}
}
