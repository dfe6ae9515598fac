/*
 * Upload way 1: the imaging system.
 */
package kd.fi.aef.logic.output;

import java.util.Map;

import kd.fi.aef.common.util.DowJonesVideoImp;

public class ImageSystemHandler extends AbstractDocumentServerHandler {
	@Override
	public void upload(String billType, Long billId, Map<String, byte[]> documents) throws Exception {
		DowJonesVideoImp.uploadBillInfo(billType, billId, documents);
	}

	@Override
	public boolean remove(String billType, Long billId) throws Exception {
		return DowJonesVideoImp.deleteBillInfo(billType, billId);
	}
}
