/*
 * Upload way 5: the document collection service behind the open API. Each bill is collected under
 * the id that the image view asks the service for.
 */
package kd.fi.aef.logic.output;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class OpenApiHandler extends AbstractDocumentServerHandler {
	@Override
	protected boolean addsSuccessIds() {
		return true;
	}

	/** gl_voucher42, 42 for an asset card, ap_invoice_42 for a payable, otherwise type_42. */
	static String collectId(String billType, Long billId) {
		if ("gl_voucher".equals(billType)) {
			return "gl_voucher" + billId;
		} else if ("fa_card_fin".equals(billType)) {
			return billId.toString();
		}
		return ("ap_finapbill".equals(billType) ? "ap_invoice" : billType) + "_" + billId;
	}

	@Override
	public void upload(String billType, Long billId, Map<String, byte[]> documents) {
		Map<String, Object> params = new HashMap<>(4);
		params.put("billId", collectId(billType, billId));
		params.put("sourceSystem", "cangqiong");
		params.put("files", documents);
		OpenApiResult result = OpenApiSdkUtil.invoke("/v2/fpy/eafc_collect/collect", params);
		if (!result.isStatus()) {
			throw new KDBizException(result.getMessage());
		}
	}

	@Override
	public boolean remove(String billType, Long billId) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("billIds", Collections.singletonList(collectId(billType, billId)));
		return OpenApiSdkUtil.invoke("/v2/fpy/eafc_collect/delete", params).isStatus();
	}
}
