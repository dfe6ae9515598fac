/*
 * Exercises the save operation of the archive scheme entity through run, sending one scheme per
 * call and comparing the returned messages, in order, with the expected validation texts. Scheme
 * strings are built by concatenation, and AP is reused as the bill type fragment of bill and
 * finance rows. Where a check depends on other rows, such as entity metadata or existing archive
 * records, load is given those rows before the save.
 */
package kd.fi.aef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class ArchiveSchemeSaveTest extends AefTestBase {
	/**
	 * Bill type fragment for ap_finapbill; two rows that both carry it count as duplicates.
	 */
	private static final String AP = "billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}";

	private static OperationResult save(String scheme) {
		return run("{entity: 'aef_archivescheme', operation: 'save', objects: [" + scheme + "]}");
	}

	@Test
	void validSchemeIsStored() {
		assertTrue(save("{name: 'ok', archivetype: 'bill', entryentity: [{" + AP + ", printtemplate_display: 't', datefield: 'bizdate'}]}").isSuccess());
		assertEquals("ok", rows("aef_archivescheme").get(0).getString("name"));
	}

	@Test
	void rowChecksOfBillAndFinanceSchemes() {
		load("{bos_entityobject: [{id: 'e1', number: 'gl_voucher', bizappid: 'gl'}, {id: 'e2', number: 'ap_finapbill', bizappid: 'ap'}]}");
		// Two bill rows with the same bill type give only the duplicate message. The loaded
		// metadata puts gl_voucher under app gl and ap_finapbill under ap, which is what lets the
		// finance case below see rows from two apps.
		assertEquals(List.of("归档数据的“单据类型”不能重复，请修改。"), messages(save("{archivetype: 'bill', entryentity: [{" + AP
				+ ", printtemplate_display: 't', datefield: 'd'}, {" + AP + ", printtemplate_display: 't', datefield: 'd'}]}")));
		assertEquals(List.of("同一个归档方案不能跨应用归档数据。"), messages(save("{archivetype: 'finance', entryentity: [{billtype: "
				+ "{id: 'gl_voucher', number: 'gl_voucher'}, printtemplate_display: 't'}, {" + AP + ", printtemplate_display: 't'}]}")));
		// A row with nothing but the attachment flag reports four missing fields for row 1, in
		// this order: bill type, template, archive date, attachment tab.
		assertEquals(List.of("请选择“归档数据”第1行：“单据类型”。", "请选择“归档数据”第1行：“适用模板”。", "请选择“归档数据”第1行：“归档日期”。",
				"请选择“归档数据”第1行：“附件页签”。"), messages(save("{archivetype: 'bill', entryentity: [{isneedattachfile: '1'}]}")));
		// A bei_elecstatement row with only a date field saves, so no template is demanded for it.
		assertTrue(save("{archivetype: 'bill', entryentity: [{billtype: {id: 'bei_elecstatement', number: 'bei_elecstatement'}, datefield: 'd'}]}").isSuccess());
	}

	@Test
	void reportFormSchemeTakesOneRowAndNoChangeOnceArchived() {
		// Archive record 500 has wayid 11, which locks scheme 11 against the second save while
		// schemes 12 and 13 are unaffected.
		load("{aef_acelre: [{id: 500, wayid: 11}]}");
		assertEquals(List.of("“归档类型”为报表时，归档数据不支持配置多分录。"),
				messages(save("{id: 12, archivetype: 'reportform', entryentity: [{archiverangereport: '{}'}, {archiverangereport: '{}'}]}")));
		assertEquals(List.of("方案已存在对应的归档记录，不能修改。"),
				messages(save("{id: 11, archivetype: 'reportform', entryentity: [{archiverangereport: '{}'}]}")));
		assertEquals(List.of("请选择“归档数据”第1行：“归档范围”。"), messages(save("{id: 13, archivetype: 'reportform', entryentity: [{}]}")));
	}

	@Test
	void taxRowsNeedArchiveDataAndDistinctReportTypes() {
		String nsrxx = "billtype: {id: 'tcvat_nsrxx', number: 'tcvat_nsrxx'}, archiverangereport: '{\"taxticcttype\": \"a\"}'";
		// Expects three messages in this order: row 1 report type, a duplicate report type on row
		// 2, and row 2 archive data, which that row omits.
		assertEquals(List.of("请选择第1行：“申报表类型”。", "第2行：“申报表类型不能重复”。", "请选择第2行：“归档资料”。"),
				messages(save("{archivetype: 'tax', entryentity: [{" + nsrxx + ", taxarchivedata: 'tccit'}, {" + nsrxx + "}]}")));
		// With taxarchivedata 'bill', row 1 is instead asked for its archive date and then its
		// template.
		assertEquals(List.of("请选择“归档数据”第1行：“归档日期”。", "请选择“归档数据”第1行：“适用模板”。"),
				messages(save("{archivetype: 'tax', entryentity: [{" + nsrxx + ", taxarchivedata: 'bill'}]}")));
		// A plain string bill type with an empty range leaves only the archive data message.
		assertEquals(List.of("请选择第1行：“归档资料”。"), messages(save("{archivetype: 'tax', entryentity: [{billtype: 'tcvat_nsrxx', archiverangereport: ''}]}")));
	}
}
