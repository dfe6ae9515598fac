/*
 * Archive task rows (aef_task, aef_task_tax): building them for a scheduled run and moving them
 * through their states: "0" waiting, "1" running, "2" stopped, "3" finished, "4" failed.
 */
package kd.fi.aef.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.common.util.DateUtil;

public class TaskDao {
	/**
	 * Shared by every buildTasks call in the JVM and used only modulo 10000, so task numbers cycle
	 * through 0000–9999.
	 */
	private static final AtomicInteger TASK_SEQ = new AtomicInteger();

	public static void startTask(Long taskId, String taskEntityName, Date beginTime) {
		// Like every state change here, this is a load, change and save of one row; an id that
		// loads nothing changes nothing and raises no error.
		update(taskId, taskEntityName, task -> {
			task.set("taskstatus", "1");
			task.set("beginTime", beginTime);
		});
	}

	public static void finishTask(Long taskId, String taskEntityName, Date beginTime) {
		// Status "3" with no error text.
		end(taskId, taskEntityName, "3", null, beginTime);
	}

	public static void failTask(Long taskId, String taskEntityName, String error, Date beginTime) {
		end(taskId, taskEntityName, "4", error, beginTime);
	}

	public static void updateTask(Long taskId, String taskEntityName, int batchcount) {
		update(taskId, taskEntityName, task -> task.set("batchcount", batchcount));
	}

	/** Each row: {status, endTime, timespent, id}. */
	public static void stopTask(List<Object[]> params, String taskEntityName) {
		for (Object[] param : params) {
			// param[3] is the id, and the values are stored exactly as given, with no type
			// conversion.
			update(param[3], taskEntityName, task -> {
				task.set("taskstatus", param[0]);
				task.set("endTime", param[1]);
				task.set("timespent", param[2]);
			});
		}
	}

	private static void end(Long taskId, String taskEntityName, String status, String error, Date beginTime) {
		// The end time is taken once, before the row is loaded, so endTime and timespent agree.
		// For example, a begin time 90 seconds earlier gives a timespent of 90000 ms.
		Date endTime = new Date();
		update(taskId, taskEntityName, task -> {
			task.set("taskstatus", status);
			task.set("endTime", endTime);
			task.set("timespent", endTime.getTime() - beginTime.getTime());
			// A null error keeps any error text already on the row.
			if (error != null) {
				task.set("error", error);
			}
		});
	}

	private static void update(Object taskId, String taskEntityName, Consumer<DynamicObject> change) {
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, taskEntityName);
		if (task != null) {
			change.accept(task);
			SaveServiceHelper.save(new DynamicObject[] { task });
		}
	}

	/**
	 * New unsaved tasks, one per org of the option and ai range: waiting with the range's period
	 * (finance) or dates, or failed when a finance org has no book or period.
	 */
	@SuppressWarnings("unchecked")
	public static List<Tuple<DynamicObject, String>> buildTasks(OperateOption option,
			Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> periods, Set<String> aiRanges) {
		String archiveType = option.getVariableValue("archivetype");
		// Only "tax" uses aef_task_tax; finance, bill and every other type use aef_task.
		String taskEntityName = "tax".equals(archiveType) ? "aef_task_tax" : "aef_task";
		List<Tuple<DynamicObject, String>> tasks = new ArrayList<>();
		for (Long orgId : (Set<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("orgs"))) {
			for (String aiRange : aiRanges) {
				// Ai ranges other than "1", "2" and "3" are skipped silently and build no task.
				if (!"1".equals(aiRange) && !"2".equals(aiRange) && !"3".equals(aiRange)) {
					continue;
				}
				DynamicObject task = BusinessDataServiceHelper.newDynamicObject(taskEntityName);
				// The number is "AT", then the current time to the second, then four digits of the
				// shared counter; a counter value of 7 gives AT<yyyyMMddHHmmss>0007.
				task.set("taskno", "AT" + DateUtil.format(new Date(), "yyyyMMddHHmmss") + String.format("%04d", TASK_SEQ.incrementAndGet() % 10000));
				task.set("org", orgId);
				task.set("archivescheme", Long.valueOf(option.getVariableValue("archiveplan")));
				task.set("taskstatus", "0");
				if ("finance".equals(archiveType)) {
					FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>> book = periods.get(orgId);
					// "1" takes the previous period, "2" the period containing yesterday, and any
					// other kept range the current period. An org mapped to null, meaning it has
					// no book, yields a null period.
					Long periodId = book == null ? null : "1".equals(aiRange) ? book.item4.item1 : "2".equals(aiRange) ? book.item4.item2 : book.item4.item3;
					if (periodId == null) {
						// The failed task is still returned with its error, so the caller can
						// store and report it like any other task.
						task.set("taskstatus", "4");
						task.set("error", String.format(ResManager.loadKDString("组织%s没有可归档的账簿期间。", "TaskDao_0",
								"fi-aef-common", new Object[0]), orgId));
					} else {
						task.set("bookstypedim", book.item1);
						task.set("bookstype", book.item2);
						task.set("periodtype", book.item3);
						task.set("filingperiod", periodId);
					}
				} else {
					// Bill and tax tasks get dates instead of a period; for example, range "2"
					// sets both the start and end date to yesterday.
					Date[] range = TaskPeriodUtils.getDateRange(aiRange);
					task.set("startdate", range[0]);
					task.set("enddate", range[1]);
				}
				// Each task is paired with its ai range, because the task row itself does not
				// record the range.
				tasks.add(new Tuple<>(task, aiRange));
			}
		}
		return tasks;
	}
}
