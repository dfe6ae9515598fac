/*
 * Upload ways 3 and 6: the archive server over HTTP, with basic authentication and the configured
 * request method.
 */
package kd.fi.aef.logic.output;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.common.util.DowJonesVideoImp;

public class ArchiveServerHandler extends AbstractDocumentServerHandler {
	@Override
	protected boolean addsSuccessIds() {
		// True, so executeReveral copies the reversed ids into the result's success ids.
		return true;
	}

	@Override
	public void upload(String billType, Long billId, Map<String, byte[]> documents) throws Exception {
		// A blank requestway falls back to POST; otherwise the value is upper-cased, so the tests'
		// 'put' is sent as PUT.
		String method = StringUtils.isBlank(config.getString("requestway")) ? "POST" : config.getString("requestway").toUpperCase();
		DowJonesVideoImp.uploadBillInfo(config, method, billType, billId, documents, ResManager.loadKDString("归档服务器上传失败，状态码%s。",
				"ArchiveServerHandler_0", "fi-aef-common", new Object[0]));
	}

	@Override
	public boolean remove(String billType, Long billId) throws Exception {
		// Sends DELETE to the path billType/billId, for example ap_finapbill/43. Only status 200
		// counts as removed; any other status returns false, which reverse reports as a failed
		// bill.
		return DowJonesVideoImp.send(config, "DELETE", billType + "/" + billId, null) == 200;
	}
}
