/*
 * Checks the system parameter entity in three ways. Save keeps SysParamConfig's values in step
 * with the stored rows. Save refuses blank, duplicate or out-of-range values. Saving or deleting
 * controlperiodselect depends on whether an enabled finance scheme has an entry with aiarchive
 * '3'.
 */
package kd.fi.aef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.aef.common.util.SysParamConfig;

class SysParamTest extends AefTestBase {
	/**
	 * An enabled finance scheme whose entry has aiarchive '3'; the delete test later loads a
	 * disabled scheme under the same id 10.
	 */
	private static final String AI_SCHEME = "{aef_archivescheme: [{id: 10, archivetype: 'finance', enable: true, entryentity: [{aiarchive: '3'}]}]}";

	private static OperationResult save(String object) {
		return run("{entity: 'aef_sysparam', operation: 'save', objects: [" + object + "]}");
	}

	@Test
	void saveStoresTheKeyAndKeepsTheCacheInStep() {
		load("{aef_sysparam: [{id: 1, key: 'a', value: '1'}]}");
		assertEquals("1", SysParamConfig.get("a"));
		assertTrue(save("{key: 'newkey', value: 'v'}").isSuccess());
		assertEquals("v", SysParamConfig.get("newkey"));
		// Saving row 1 under key b renames it: a is gone from the cache, b is present, and two
		// rows remain in all.
		assertTrue(save("{id: 1, key: 'b', value: '2'}").isSuccess());
		assertNull(SysParamConfig.get("a"));
		assertEquals("2", SysParamConfig.get("b"));
		assertEquals(2, rows("aef_sysparam").size());
	}

	@Test
	void saveRefusesEachBrokenRule() {
		load("{aef_sysparam: [{id: 1, key: 'a', value: '1'}]}");
		assertEquals("key不能为空。", messages(save("{key: ' ', value: 'v'}")).get(0));
		assertEquals("value不能为空。", messages(save("{key: 'k', value: ''}")).get(0));
		// A new row with an existing key is refused, while saving row 1 with its own key a is not
		// a duplicate.
		assertEquals("key：[a]已存在。", messages(save("{key: 'a', value: '2'}")).get(0));
		assertTrue(save("{id: 1, key: 'a', value: '3'}").isSuccess());
		String size = "{key: 'fi.evtezo.archive.archiveorgslimitsize', value: '%s'}";
		// The archive org limit must be numeric and within 1 to 1000, so 12a, 0 and 1001 fail and
		// 1000 saves, as the second row.
		assertEquals("“归档组织”数必须是数字。", messages(save(String.format(size, "12a"))).get(0));
		assertEquals("“归档组织”数最小为1。", messages(save(String.format(size, "0"))).get(0));
		assertEquals("“归档组织”数最大为1000。", messages(save(String.format(size, "1001"))).get(0));
		assertTrue(save(String.format(size, "1000")).isSuccess());
		assertEquals(2, rows("aef_sysparam").size());
	}

	@Test
	void periodSwitchIsRefusedWhileAnAiCurrentPeriodSchemeExists() {
		load(AI_SCHEME);
		// Setting controlperiodselect to 'True' is refused while the scheme exists, capital letter
		// included, but 'false' saves.
		assertEquals("切换后财务类型的归档方案不支持智能方案归档当期，请先修改方案再切换参数。",
				messages(save("{key: 'controlperiodselect', value: 'True'}")).get(0));
		assertTrue(save("{key: 'controlperiodselect', value: 'false'}").isSuccess());
	}

	@Test
	void deleteRefusesThePeriodSwitchOnlyWhileSuchASchemeExists() {
		load("{aef_sysparam: [{id: 1, key: 'controlperiodselect', value: 'false'}, {id: 2, key: 'a', value: '1'}]}");
		load(AI_SCHEME);
		// Only the switch row is refused: row 2 is deleted, leaving one row.
		OperationResult refused = run("{entity: 'aef_sysparam', operation: 'delete', ids: [1, 2]}");
		assertFalse(refused.isSuccess());
		assertEquals("删除后财务类型的归档方案不支持智能方案归档当期，请先修改方案再删除参数。", messages(refused).get(0));
		assertEquals(1, rows("aef_sysparam").size());
		// The scheme loaded under id 10 with enable false lets row 1 be deleted.
		load("{aef_archivescheme: [{id: 10, archivetype: 'finance', enable: false, entryentity: [{aiarchive: '3'}]}]}");
		assertTrue(run("{entity: 'aef_sysparam', operation: 'delete', ids: [1]}").isSuccess());
		assertTrue(rows("aef_sysparam").isEmpty());
	}
}
