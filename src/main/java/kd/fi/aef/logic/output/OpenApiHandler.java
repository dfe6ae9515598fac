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

import fi.evtezo.opplugin.TraceImageView;

public class OpenApiHandler extends AbstractDocumentServerHandler {
	@Override
	protected boolean addsSuccessIds() {
		return true;
	}

	@Override
	public void upload(String billType, Long billId, Map<String, byte[]> documents) {
		Map<String, Object> params = new HashMap<>(4);
		params.put("billId", TraceImageView.getBillId(billType, billId));
		params.put("sourceSystem", TraceImageView.DATASOURCE);
		params.put("files", documents);
		OpenApiResult result = OpenApiSdkUtil.invoke("/v2/fpy/eafc_collect/collect", params);
		if (!result.isStatus()) {
			throw new KDBizException(result.getMessage());
		}
	}

	@Override
	public boolean remove(String billType, Long billId) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("billIds", Collections.singletonList(TraceImageView.getBillId(billType, billId)));
		return OpenApiSdkUtil.invoke("/v2/fpy/eafc_collect/delete", params).isStatus();
	}
}
