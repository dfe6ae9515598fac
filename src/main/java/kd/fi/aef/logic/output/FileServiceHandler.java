/*
 * Upload way 2: the file service, each file's path kept in aef_archieve_imagepath.
 */
package kd.fi.aef.logic.output;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.common.util.SplitDataUtil;

public class FileServiceHandler extends AbstractDocumentServerHandler {
	/**
	 * One attachment file service per handler, shared by upload and remove.
	 */
	private final FileService fileService = FileServiceFactory.getAttachmentFileService();

	@Override
	public void upload(String billType, Long billId, Map<String, byte[]> documents) {
		// Each document gets its own path row, saved as soon as its file is uploaded, so a failure
		// partway through leaves the earlier files and rows in place.
		for (Map.Entry<String, byte[]> document : documents.entrySet()) {
			DynamicObject image = BusinessDataServiceHelper.newDynamicObject("aef_archieve_imagepath");
			image.set("billid", billId);
			image.set("billtype", SplitDataUtil.billTypeRef(billType));
			image.set("imagepath", fileService.upload("aef/" + billType + "/" + billId + "/" + document.getKey(), document.getValue()));
			SaveServiceHelper.save(new DynamicObject[] { image });
		}
	}

	/** false when no file of the bill is kept. */
	@Override
	public boolean remove(String billType, Long billId) {
		// The bill type is stored through billTypeRef, so the filter matches the type's id against
		// the plain billType string.
		QFilter filter = new QFilter("billid", "=", billId).and("billtype.id", "=", billType);
		DynamicObjectCollection images = QueryServiceHelper.query("aef_archieve_imagepath", "id,imagepath", filter.toArray());
		for (DynamicObject image : images) {
			// The file is deleted first and then its row, each on its own, so a failure partway
			// through leaves the remaining rows in place.
			fileService.delete(image.getString("imagepath"));
			DeleteServiceHelper.delete("aef_archieve_imagepath", new QFilter("id", "=", image.getPkValue()).toArray());
		}
		return !images.isEmpty();
	}
}
