/*
 * Checks save validation of the service config entity and the stop operation on tax tasks,
 * comparing the messages that run returns. The server checks are chained: each expected message
 * appears only once the fields of the earlier checks are filled in. The valid config saved at the
 * end is what makes the later file-service save fail as a duplicate.
 */
package kd.fi.aef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class ServiceConfigAndTaskTest extends AefTestBase {
	/**
	 * Returns only the messages, so an empty list means the save passed.
	 */
	private static List<String> saveConfig(String config) {
		return messages(run("{entity: 'aef_serviceconfig', operation: 'save', objects: [" + config + "]}"));
	}

	@Test
	void serverConfigurationIsCheckedPerUploadWay() {
		assertEquals(List.of("请填写服务器地址。"), saveConfig("{uploadway: '1', serviceport: '80'}"));
		// A non-numeric port and an out-of-range one (70000 is above 65535) both give the port
		// message, while 65535 passes.
		assertEquals(List.of("端口填写不正确。"), saveConfig("{uploadway: '3', serviceip: '127.0.0.1', serviceport: 'abc'}"));
		assertEquals(List.of("端口填写不正确。"), saveConfig("{uploadway: '6', serviceip: '127.0.0.1', serviceport: '70000'}"));
		String server = "uploadway: '3', serviceip: '127.0.0.1', serviceport: '65535'";
		assertEquals(List.of("请填写“请求方式”。"), saveConfig("{" + server + "}"));
		assertEquals(List.of("请输入“用户名”。"), saveConfig("{" + server + ", requestway: 'post'}"));
		assertEquals(List.of("请输入密码。"), saveConfig("{" + server + ", requestway: 'post', username: 'u'}"));
		assertEquals(List.of(), saveConfig("{" + server + ", requestway: 'post', username: 'u', password: 'p'}"));
		// A second config is refused even for way 2, and only one row is stored.
		assertEquals(List.of("已存在服务器配置信息。"), saveConfig("{uploadway: '2'}"));
		assertEquals(1, rows("aef_serviceconfig").size());
	}

	@Test
	void fileServiceNeedsNoAddress() {
		assertEquals(List.of(), saveConfig("{uploadway: '2'}"));
	}

	@Test
	void stopEndsWaitingAndRunningTasksOnly() {
		// Task 1 has status 0, task 2 status 1 with a begin time, task 3 status 3. Stopping all
		// three refuses only task 3, reported by its primary key.
		load("{aef_task_tax: [{id: 1, taskstatus: '0'}, {id: 2, taskstatus: '1', beginTime: '2026-01-01 10:00:00'}, {id: 3, taskstatus: '3'}]}");
		OperationResult result = run("{entity: 'aef_task_tax', operation: 'stop', ids: [1, 2, 3]}");
		assertFalse(result.isSuccess());
		assertEquals(List.of("等待和执行中的任务才能终止。"), messages(result));
		assertEquals(3L, result.getAllErrorInfo().get(0).getPkValue());
		DynamicObject running = row("aef_task_tax", 2);
		assertEquals("2", running.getString("taskstatus"));
		// The running task's timespent is endTime minus beginTime in milliseconds. Task 1, which
		// has no begin time, gets 0 but is still set to status 2.
		assertEquals(running.getDate("endTime").getTime() - running.getDate("beginTime").getTime(), running.getLong("timespent"));
		assertEquals(0L, row("aef_task_tax", 1).getLong("timespent"));
		assertEquals("2", row("aef_task_tax", 1).getString("taskstatus"));
		assertEquals("3", row("aef_task_tax", 3).getString("taskstatus"));
	}
}
