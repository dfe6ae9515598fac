/*
 * End-to-end tests of the archive operation on aef_archivescheme. Each test loads entities, runs
 * archive either for one page (archivePage with explicit task ids) or on a schedule
 * (gl_intellexecschema), and then checks the archive records, the stored document paths or
 * collected uploads, the task status and batch count, and the error messages. Documents of upload
 * way 2 are written under a temporary directory, way 5 uploads are collected in OpenApiSdkUtil,
 * and ways 1, 3 and 6 go to a local ArchiveServer.
 */
package kd.fi.aef;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import archiveserver.ArchiveServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

class ArchiveOpServiceTest extends AefTestBase {
	/**
	 * Static so the directory exists before the BeforeAll method publishes it; every test in the
	 * class shares it.
	 */
	@TempDir
	static Path files;
	/**
	 * Shared metadata: six entity objects with their apps, print templates tpl_ap and tpl_v
	 * enabled and tpl_off disabled, three payable bills (dated today, 40 days ago and a fixed
	 * date), and tasks 70, which is waiting, and 71. It ends with a comma so callers can append
	 * further entities.
	 */
	static final String META = "bos_entityobject: [{id: 'e1', number: 'gl_voucher', bizappid: 'gl'}, {id: 'e2', number: 'ap_finapbill',"
			+ " name: '财务应付单', bizappid: 'ap'}, {id: 'e3', number: 'gl_rpt_generalledger', bizappid: 'gl'}, {id: 'e4', number: 'tcvat_nsrxx', bizappid: 'ap'}, {id: 'e5', number: 'fa_card_fin', bizappid: 'gl'}, {id: 'e6', number: 'bei_elecstatement', bizappid: 'ap'}],"
			+ " bos_devportal_bizapp: [{id: 'GL', number: 'gl'}, {id: 'AP', number: 'ap'}], bas_manageprinttpl: [{id: 1, printtplid: {number: 'tpl_ap'},"
			+ " enable: '1'}, {id: 2, printtplid: {number: 'tpl_off'}, enable: '0'}], bos_manageprinttpl: [{id: 3, printtplid: {number: 'tpl_v'}, enable: '1'}],"
			+ " ap_finapbill: [{id: 42, billno: 'AP-042', org: {id: 100}, bizdate: '" + LocalDate.now() + "'}, {id: 43, billno: 'AP-043', org: {id: 100},"
			+ " bizdate: '" + LocalDate.now().minusDays(40) + "'}, {id: 44, billno: 'AP-044', org: {id: 100}, bizdate: '2026-10-01'}], aef_task: [{id: 70, taskstatus: '0'}, {id: 71}],";
	/**
	 * Scheme entry for payable bills, keyed on bizdate, with ai range "3" and template tpl_ap. The
	 * object is left open so callers can add fields before closing it.
	 */
	static final String AP = "{id: 101, billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}, datefield: 'bizdate', aiarchive: '3',"
			+ " printtemplate_tag: '[{\"templateNumber\":\"tpl_ap\"}]'";
	/**
	 * A window from 60 days ago to today, which covers bills 42 and 43.
	 */
	static final String DATES = "startdate: '" + LocalDate.now().minusDays(60) + "', enddate: '" + LocalDate.now() + "'";

	@BeforeAll
	static void fileRoot() {
		// The file service writes under this root, which is why the tests read stored documents
		// through files.resolve.
		System.setProperty("aef.file.root", files.toString());
	}

	static OperationResult archivePage(long scheme, String type, long task, String extra) {
		// One org, 100, mapped to the given task and to aef_task_tax for tax or aef_task
		// otherwise, with empty periods; extra adds or overrides option fields.
		return run("{entity: 'aef_archivescheme', operation: 'archive', ids: [" + scheme + "], option: {archivePage: 'true', archiveplan: '" + scheme
				+ "', archivetype: '" + type + "', orgs: [100], taskIds: {'100': " + task + "}, taskEntityNames: {'100': '"
				+ ("tax".equals(type) ? "aef_task_tax" : "aef_task") + "'}, periods: {}, " + extra + "}}");
	}

	static Set<String> values(String entity, String field) {
		// Collected as a set, so duplicate values and order do not matter in the assertions.
		return rows(entity).stream().map(r -> r.getString(field)).collect(toSet());
	}

	@Test
	void archivePageArchivesTheOrgsBillsInRangeOnce() throws Exception {
		// Upload way 2 is the file service; bill 42 also has an attachment under tab 'att'.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " aef_archivescheme: [{id: 10, archivetype: 'bill', entryentity: [" + AP
				+ ", isneedattachfile: '1', attachtabJson: '[\"att\"]'}]}], bos_attachment: [{id: 1, formid: 'ap_finapbill', interid: 42, attachkey: 'att',"
				+ " name: 'scan.pdf', content: 'pdf'}]}");
		assertTrue(archivePage(10, "bill", 70, DATES).isSuccess());
		// Only bills 42 and 43 fall inside the window.
		assertEquals(Set.of("AP-042", "AP-043"), values("aef_acelre", "billno"));
		assertEquals(Set.of("10"), values("aef_acelre", "wayid"));
		assertEquals(Set.of("2"), values("aef_acelre", "uploadway"));
		// Each bill gets its template printed as tpl_ap.txt, and bill 42 also gets its attachment,
		// giving three paths in all.
		assertEquals(Set.of("aef/ap_finapbill/42/tpl_ap.txt", "aef/ap_finapbill/42/scan.pdf", "aef/ap_finapbill/43/tpl_ap.txt"),
				values("aef_archieve_imagepath", "imagepath"));
		assertEquals("pdf", Files.readString(files.resolve("aef/ap_finapbill/42/scan.pdf")));
		assertEquals("3", row("aef_task", 70).getString("taskstatus"));
		assertEquals(1L, row("aef_task", 70).getLong("batchcount"));
		// A second run over the same window finds nothing new, so task 71 fails with the no-data
		// message and the record count stays at 2.
		archivePage(10, "bill", 71, DATES);
		assertEquals("4", row("aef_task", 71).getString("taskstatus"));
		assertEquals("暂无需要归档的数据。", row("aef_task", 71).getString("error"));
		assertEquals(2, rows("aef_acelre").size());
	}

	@Test
	void billsInTheSchemesRangeArchiveInBatchesOf200() {
		StringBuilder bills = new StringBuilder();
		// 203 bills of org 100, where bill 1 has status A and the others C.
		for (int id = 1; id <= 203; id++) {
			bills.append(",{id: ").append(id).append(", org: 100, billstatus: '").append(id == 1 ? "A" : "C").append("'}");
		}
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " aef_archivescheme: [{id: 10, archivetype: 'bill', entryentity: [{billtype:"
				+ " {id: 'ap_finapbill', number: 'ap_finapbill'}, printtemplate_tag: '[{\"templateNumber\":\"tpl_ap\"}]', archiverangejson: '{\"billstatus\":\"C\"}'}]}],"
				+ " ap_finapbill: [{id: 204, org: 200, billstatus: 'C'}" + bills + "]}");
		assertTrue(archivePage(10, "bill", 70, DATES).isSuccess());
		// 202 bills: 203 minus bill 1, which the range's billstatus C excludes; bill 204 belongs
		// to org 200. Split into batches of 200 and 2, this gives a batch count of 2.
		assertEquals(202, rows("aef_acelre").size());
		assertFalse(values("aef_acelre", "billid").contains("1"));
		assertEquals(2L, row("aef_task", 70).getLong("batchcount"));
	}

	@Test
	void financeSchemeArchivesVouchersWithSourceBillsAndTheReport() {
		// The collected uploads are cleared first so this test's keys are checked alone.
		OpenApiSdkUtil.getCollected().clear();
		// Upload way 5. The voucher entry also archives its source payable bills through tpl_ap,
		// and the tracker links voucher 900 to bill 42. Voucher 901 is in period 54.
		load("{aef_serviceconfig: [{id: 1, uploadway: '5'}], " + META + " aef_archivescheme: [{id: 20, archivetype: 'finance', entryentity: ["
				+ "{billtype: {id: 'gl_voucher', number: 'gl_voucher'}, printtemplate_tag: '[{\"templateNumber\":\"tpl_v\"}]', largesamplejson_tag:"
				+ " '[{\"billType\":\"ap_finapbill\",\"refbillsampleid\":\"tpl_ap\"}]'}, {billtype: {id: 'gl_rpt_generalledger', number: 'gl_rpt_generalledger'},"
				+ " printtemplate_tag: '[{\"templateNumber\":\"tpl_v\"}]'}]}], ai_daptracker: [{id: 1, voucherid: 900, billtype: 'ap_finapbill', sourcebillid: 42}],"
				+ " gl_voucher: [{id: 900, billno: 'V-900', org: 100, period: {id: 55}, booktype: 3}, {id: 901, org: 100, period: 54, booktype: 3}]}");
		// Period 55 and book type 3 select voucher 900 only.
		assertTrue(archivePage(20, "finance", 70, "periods: {'100': 55}, booktype: '3'").isSuccess());
		assertEquals(Set.of("900"), values("aef_acelre", "billid"));
		// Both the voucher's own template and its source bill's document, named
		// billtype_id_template, are collected under the key gl_voucher900.
		assertEquals(Set.of("tpl_v.txt", "ap_finapbill_42_tpl_ap.txt"), OpenApiSdkUtil.getCollected().get("gl_voucher900").keySet());
		// The report entry is recorded in aef_acelre_rpt and collected under gl_rpt_generalledger_
		// plus its bill id.
		DynamicObject report = rows("aef_acelre_rpt").get(0);
		assertEquals("gl_rpt_generalledger", report.getString("billtype"));
		assertTrue(OpenApiSdkUtil.getCollected().containsKey("gl_rpt_generalledger_" + report.getLong("billid")));
		assertEquals(2L, row("aef_task", 70).getLong("batchcount"));
		// With no periods the finance task still ends as finished, status 3, not failed.
		archivePage(20, "finance", 71, "periods: {}");
		assertEquals("3", row("aef_task", 71).getString("taskstatus"));
	}

	@Test
	void taxSchemeArchivesTheRowsOfItsReportType() {
		// The report range keeps taxticcttype 'a', so of rows 300 and 301 only 300 qualifies.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " aef_task_tax: [{id: 73}], aef_archivescheme: [{id: 30, archivetype: 'tax',"
				+ " entryentity: [{billtype: {id: 'tcvat_nsrxx', number: 'tcvat_nsrxx'}, printtemplate_tag: '[{\"templateNumber\":\"tpl_ap\"}]', datefield: 'bizdate',"
				+ " archiverangereport: '{\"taxarchivedata\":\"bill\",\"taxticcttype\":\"a\"}'}]}], tcvat_nsrxx: [{id: 300, org: 100, bizdate: '" + LocalDate.now() + "',"
				+ " taxticcttype: 'a'}, {id: 301, org: 100, bizdate: '" + LocalDate.now() + "', taxticcttype: 'b'}]}");
		assertTrue(archivePage(30, "tax", 73, DATES).isSuccess());
		assertEquals(Set.of("300"), values("aef_acelre_tax", "billid"));
		assertEquals("3", row("aef_task_tax", 73).getString("taskstatus"));
	}

	@Test
	void disabledTemplateOrMissingServerStopsTheArchive() {
		// No server configuration is loaded, and the only template is the disabled tpl_off.
		load("{" + META + " aef_archivescheme: [{id: 10, archivetype: 'bill', entryentity: [{billtype: {id: 'ap_finapbill', number: 'ap_finapbill'},"
				+ " printtemplate_tag: '[{\"templateNumber\":\"tpl_off\"}]'}]}]}");
		assertFalse(archivePage(10, "bill", 70, DATES).isSuccess());
		// The missing server stops the run before task 70 leaves status 0.
		assertEquals("0", row("aef_task", 70).getString("taskstatus"));
		// Scheduled and plain runs both report the missing server as their only message.
		OperationResult scheduled = run("{entity: 'aef_archivescheme', operation: 'archive', ids: [10], option: {gl_intellexecschema: '1'}}");
		assertEquals(List.of("没有配置归档服务器。"), messages(scheduled));
		assertEquals(List.of("没有配置归档服务器。"), messages(run("{entity: 'aef_archivescheme', operation: 'archive', ids: [10]}")));
		// Load adds to the existing data, so the scheme with the disabled template remains and the
		// task error names the entity as 财务应付单.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}]}");
		archivePage(10, "bill", 70, DATES);
		assertEquals("财务应付单没有可用模板。", row("aef_task", 70).getString("error"));
		// Upload way 4 is expected to fail the run even with the enabled template.
		load("{aef_serviceconfig: [{id: 1, uploadway: '4'}], aef_archivescheme: [{id: 10, archivetype: 'bill', entryentity: [" + AP + "}]}]}");
		assertFalse(archivePage(10, "bill", 71, DATES).isSuccess());
	}

	@Test
	void mergedReportAndReportFormTaskArchiveOneReportEach() throws Exception {
		// Report-form scheme whose entry range is 'scene s2'.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " aef_archivescheme: [{id: 40, archivetype: 'reportform', entryentity:"
				+ " [{largesamplejson_tag: 'scene s2'}]}]}");
		// The merged-report page takes its range, 'scene s1', from the option on task 70, and the
		// ordinary page on task 71 uses the entry's 'scene s2'.
		run("{entity: 'aef_archivescheme', operation: 'archive', ids: [40], option: {mergeRptArchivePage: 'true', archiveplan: '40', pageId: 'p1',"
				+ " taskId: '70', taskEntityName: 'aef_task', mergeRptArchiveRangeJsonInfo: 'scene s1'}}");
		run("{entity: 'aef_archivescheme', operation: 'archive', ids: [40], option: {archivePage: 'true', archiveplan: '40', archivetype: 'reportform',"
				+ " taskId: '71', taskEntityName: 'aef_task'}}");
		assertEquals(Set.of("aef_rpt"), values("aef_acelre", "billtype.number"));
		assertEquals("3", row("aef_task", 70).getString("taskstatus"));
		assertEquals("3", row("aef_task", 71).getString("taskstatus"));
		String text = "";
		// The files' contents are joined and passed as the assertion message, so a failure shows
		// what was written.
		for (String path : values("aef_archieve_imagepath", "imagepath")) {
			text += Files.readString(files.resolve(path));
		}
		assertTrue(text.contains("archiverange: scene s1") && text.contains("archiverange: scene s2"), text);
	}

	@Test
	void scheduledRunBuildsAndArchivesTasksPerPermittedOrg() {
		// Org 100 (East) and org 300 (North) are permitted for user 1, and West is not. Only org
		// 100 has a book, current period 56; period 55 comes before it. Scheme 20 is finance with
		// ai range "1", scheme 10 is bill, and scheme 11 is disabled.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " gl_intellexecschema: [{id: 1, orgentryentity: [{orgid: {id: 100, name: 'East'}},"
				+ " {orgid: {id: 200, name: 'West'}}, {orgid: {id: 300, name: 'North'}}]}], perm_userorg: [{id: 1, user: 1, org: 100}, {id: 2, user: 1, org: 300}],"
				+ " gl_accountbook: [{id: 1, org: 100, bookstype: 3, periodtype: 7, curperiod: 56}], bd_period: [{id: 55, periodtype: 7, begindate: '2026-11-01',"
				+ " enddate: '2026-11-30'}, {id: 56, periodtype: 7, begindate: '2026-12-01', enddate: '2026-12-31'}], gl_voucher: [{id: 900, billno: 'V-900', org: 100,"
				+ " period: 55, booktype: 3}], aef_archivescheme: [{id: 20, name: 'F', archivetype: 'finance', enable: true, entryentity: [{billtype: {id: 'gl_voucher',"
				+ " number: 'gl_voucher'}, aiarchive: '1', printtemplate_tag: '[{\"templateNumber\":\"tpl_v\"}]'}]}, {id: 10, name: 'B', archivetype: 'bill',"
				+ " enable: true, entryentity: [" + AP + "}]}, {id: 11, archivetype: 'bill', enable: false, entryentity: [" + AP + "}]}]}");
		OperationResult result = run("{entity: 'aef_archivescheme', operation: 'archive', ids: [20, 10, 11], option: {gl_intellexecschema: '1'}}");
		// West fails on permission in both schemes. North fails the finance scheme for lack of a
		// book period and the bill scheme for lack of data.
		assertEquals(List.of("归档方案“F”，组织“West”，归档失败，失败原因“West无权限。”", "归档方案“F”，组织“North”，归档失败，失败原因“组织300没有可归档的账簿期间。”",
				"归档方案“B”，组织“West”，归档失败，失败原因“West无权限。”", "归档方案“B”，组织“North”，归档失败，失败原因“暂无需要归档的数据。”"), messages(result));
		// Schemes 20 and 10 each have a failed org, and only 11 is in the success ids.
		assertEquals(List.of(11L), result.getSuccessPkIds());
		// Voucher 900 is in period 55, the previous period; bill 42 is dated today, inside ai
		// range "3". Bill 43, 40 days old, is outside the current month.
		assertEquals(Set.of("900", "42"), values("aef_acelre", "billid"));
		List<DynamicObject> tasks = rows("aef_task");
		// Four tasks built by this run, plus tasks 70 and 71 from META.
		assertEquals(4 + 2, tasks.size());
		DynamicObject finance = tasks.stream().filter(t -> t.getLong("archivescheme") == 20 && t.getLong("org") == 100).findFirst().get();
		// Ai range "1" files period 55, the period before the book's current period 56.
		assertEquals(55L, finance.getLong("filingperiod"));
		assertEquals("3", finance.getString("taskstatus"));
		// An unknown schedule id is reported without archiving anything.
		assertEquals(List.of("不存在智能核算调度方案。"), messages(run("{entity: 'aef_archivescheme', operation: 'archive', ids: [20], option: {gl_intellexecschema: '9'}}")));
	}

	@Test
	void scheduledRunFiltersEachFinanceSchemeByItsOwnBook() {
		// Org 100 has a general ledger book (book type 3) and an asset book (depreciation use 8),
		// both at current period 56. Scheme 20 archives vouchers and scheme 21 asset cards, both
		// for the current period.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " gl_intellexecschema: [{id: 1, orgentryentity: [{orgid: {id: 100, name: 'East'}}]}],"
				+ " gl_accountbook: [{id: 1, org: 100, bookstype: 3, periodtype: 7, curperiod: 56}], fa_assetbook: [{id: 2, org: 100, depreuse: 8, periodtype: 7,"
				+ " curperiod: 56}], gl_voucher: [{id: 900, org: 100, period: 56, booktype: 3}], fa_card_fin: [{id: 800, org: 100, period: 56, depreuse: 8},"
				+ " {id: 801, org: 100, period: 56, depreuse: 8}], aef_archivescheme: [{id: 20, archivetype: 'finance', enable: true, entryentity: [{billtype:"
				+ " {id: 'gl_voucher', number: 'gl_voucher'}, aiarchive: '3', printtemplate_tag: '[{\"templateNumber\":\"tpl_v\"}]'}]}, {id: 21, archivetype: 'finance',"
				+ " enable: true, entryentity: [{billtype: {id: 'fa_card_fin', number: 'fa_card_fin'}, aiarchive: '3', printtemplate_tag: '[{\"templateNumber\":\"tpl_v\"}]'}]}]}");
		OperationResult result = run("{entity: 'aef_archivescheme', operation: 'archive', ids: [20, 21], option: {gl_intellexecschema: '1'}}");
		// Each scheme finds its rows through its own book: voucher 900 by book type 3, and cards
		// 800 and 801 by depreciation use 8.
		assertEquals(List.of(), messages(result));
		assertEquals(List.of(20L, 21L), result.getSuccessPkIds());
		assertEquals(Set.of("900", "800", "801"), values("aef_acelre", "billid"));
	}

	@Test
	void scheduledRunArchivesStatementsWithoutARangeAsLastMonth() {
		// The statement is dated the first day of last month, and its entry sets no ai range.
		load("{aef_serviceconfig: [{id: 1, uploadway: '2'}], " + META + " gl_intellexecschema: [{id: 1, orgentryentity: [{orgid: {id: 100, name: 'East'}}]}],"
				+ " bei_elecstatement: [{id: 500, org: 100, bizdate: '" + LocalDate.now().minusMonths(1).withDayOfMonth(1) + "'}], aef_archivescheme: [{id: 12,"
				+ " archivetype: 'bill', enable: true, entryentity: [{billtype: {id: 'bei_elecstatement', number: 'bei_elecstatement'}, datefield: 'bizdate',"
				+ " printtemplate_tag: '[{\"templateNumber\":\"tpl_ap\"}]'}]}]}");
		assertEquals(List.of(), messages(run("{entity: 'aef_archivescheme', operation: 'archive', ids: [12], option: {gl_intellexecschema: '1'}}")));
		assertEquals(Set.of("500"), values("aef_acelre", "billid"));
	}

	@Test
	void imagingSystemAndArchiveServerTakeTheDocumentsOverHttp() throws Exception {
		// Port 0 lets the local server pick a free port; it accepts only the credentials arch and
		// secret.
		ArchiveServer server = new ArchiveServer(0, "arch:secret");
		try {
			// The first %s is the upload way and the second the password.
			String config = "uploadway: '%s', serviceip: '127.0.0.1', serviceport: '" + server.getPort() + "', requestway: 'put', username: 'arch', password: '%s'";
			String data = "{" + META + " aef_archivescheme: [{id: 10, archivetype: 'bill', entryentity: [" + AP + "}]}], aef_serviceconfig: [{id: 1, ";
			for (String way : new String[] { "1", "6" }) {
				DataStore.clear();
				load(data + String.format(config, way, "secret") + "}]}");
				assertTrue(archivePage(10, "bill", 70, DATES).isSuccess());
				// Removing the bill from the server's map ensures the next way's check sees only
				// its own upload.
				assertEquals(Set.of("tpl_ap.txt"), server.getBills().remove("ap_finapbill/43").keySet());
				assertEquals(Set.of(way), values("aef_acelre", "uploadway"));
			}
			DataStore.clear();
			// Way 3 with the wrong password gets status 401, so no record is written and the
			// failure appears in aef_errorlog.
			load(data + String.format(config, "3", "wrong") + "}]}");
			assertFalse(archivePage(10, "bill", 70, DATES).isSuccess());
			assertTrue(rows("aef_acelre").isEmpty());
			assertTrue(values("aef_errorlog", "message").contains("单据AP-042归档失败：归档服务器上传失败，状态码401。"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
