/*
 * Checks the traceimage operation that Launcher.runForm starts on a list or bill view. Depending
 * on the data, it opens the image view form with the chosen bill and a serialized map of upstream
 * bills, opens a URL for collected bills, or shows a tip. LINKS chains ap_contract 3 to ap_invoice
 * 7 to ap_finapbill 42, so the upstream map can be checked two steps back.
 */
package kd.fi.aef;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.HostView;
import kd.bos.host.Launcher;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

class TraceImageViewTest extends AefTestBase {
	private static final String LINKS = "botp_link: [{id: 1, sourceentity: 'ap_invoice', sourcebillid: 7, targetentity: 'ap_finapbill', targetbillid: 42},"
			+ " {id: 2, sourceentity: 'ap_contract', sourcebillid: 3, targetentity: 'ap_invoice', targetbillid: 7}]";

	/**
	 * Joins the ids with commas into the request; calling it with none sends an empty list.
	 */
	private static HostView trace(String form, String view, long... ids) {
		StringBuilder list = new StringBuilder();
		for (long id : ids) {
			list.append(list.length() == 0 ? "" : ",").append(id);
		}
		return Launcher.runForm(json("{form: '" + form + "', operation: 'traceimage', view: '" + view + "', ids: [" + list + "]}"));
	}

	private static Object linkUp(HostView view) {
		// bfRowLinkUp holds a Base64 string of a serialized map from entity number to bill ids,
		// which is read back here for comparison.
		return SerializationUtils.deSerializeFromBase64((String) view.getForms().get(0).getCustomParams().get("bfRowLinkUp"));
	}

	@Test
	void listOpensTheImageFormWithTheUpstreamBills() {
		load("{aef_acelre: [{id: 1, billid: 42, billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}, uploadway: '2'}], " + LINKS + "}");
		HostView view = trace("ap_finapbill", "list", 42);
		FormShowParameter form = view.getForms().get(0);
		assertEquals("aef_image_imageview", form.getFormId());
		assertEquals(ShowType.NewWindow, form.getOpenStyle().getShowType());
		assertEquals("ap_finapbill", form.getCustomParams().get("billType"));
		assertEquals(42L, form.getCustomParams().get("billId"));
		assertEquals("2", form.getCustomParams().get("uploadway"));
		// The map includes the selected bill itself (ap_finapbill 42), along with ap_invoice 7 and
		// ap_contract 3 reached through the two links.
		assertEquals(Map.of("ap_finapbill", Set.of(42L), "ap_invoice", Set.of(7L), "ap_contract", Set.of(3L)), linkUp(view));
	}

	@Test
	void voucherAndBillViewFindSourceBillsWithoutARecord() {
		// Voucher 900 has no archive record. The tracker row maps it to ap_finapbill 42, the same
		// upstream chain follows from there, and uploadway stays unset.
		load("{ai_daptracker: [{id: 1, voucherid: 900, billtype: 'ap_finapbill', sourcebillid: 42}], " + LINKS + "}");
		HostView view = trace("gl_voucher", "bill", 900);
		assertEquals(Map.of("ap_finapbill", Set.of(42L), "ap_invoice", Set.of(7L), "ap_contract", Set.of(3L)), linkUp(view));
		assertEquals(null, view.getForms().get(0).getCustomParams().get("uploadway"));
	}

	@Test
	void collectedBillOpensTheCollectionServiceUrl() {
		OpenApiSdkUtil.getCollected().clear();
		load("{aef_acelre: [{id: 1, billid: 42, billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}, uploadway: '5'},"
				+ " {id: 2, billid: 900, billtype: {id: 'gl_voucher', number: 'gl_voucher'}, uploadway: '5'}]}");
		// Bill 42 is collected under ap_invoice_42, so its URL carries that id. The voucher has no
		// collected document, so the tip names gl_voucher900.
		OpenApiSdkUtil.getCollected().put("ap_invoice_42", Map.of());
		assertEquals(List.of("openUrl(http://localhost/eafc/detailview?billIds=ap_invoice_42)"), trace("ap_finapbill", "list", 42).getCalls());
		assertEquals(List.of("showTipNotification(所选单据调阅归档影像失败：no collected documents: [gl_voucher900])"),
				trace("gl_voucher", "list", 900).getCalls());
	}

	@Test
	void tipsWhenNothingIsSelectedOrNothingIsArchived() {
		// No ids gives the select-a-bill tip; a voucher with neither a record nor a tracker row
		// gives the nothing-to-view tip.
		assertEquals(List.of("showTipNotification(请选择“单据”。)"), trace("ap_finapbill", "list").getCalls());
		assertEquals(List.of("showTipNotification(所选单据无可查看影像。)"), trace("gl_voucher", "list", 900).getCalls());
	}
}
