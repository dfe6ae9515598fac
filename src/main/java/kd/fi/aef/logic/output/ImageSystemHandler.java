/*
 * Upload way 1: the imaging system.
 */
package kd.fi.aef.logic.output;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.aef.common.util.DowJonesVideoImp;

public class ImageSystemHandler extends AbstractDocumentServerHandler {
	@Override
	public void upload(String billType, Long billId, Map<String, byte[]> documents) throws Exception {
		// Always POST; unlike ArchiveServerHandler, this handler ignores the configured
		// requestway.
		DowJonesVideoImp.uploadBillInfo(config, "POST", billType, billId, documents, ResManager.loadKDString("影像系统上传失败，状态码%s。",
				"ImageSystemHandler_0", "fi-aef-common", new Object[0]));
	}

	@Override
	public boolean remove(String billType, Long billId) throws Exception {
		// The imaging system call does not take the server configuration; its boolean goes
		// straight back to reverse.
		return DowJonesVideoImp.deleteBillInfo(billType, billId);
	}
}
