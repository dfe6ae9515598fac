/*
 * Stand-in for the host platform's operation service entry: finds the binding of entity.opKey in
 * the app's metadata and runs it.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.OperationMetadata;
import kd.bos.service.operation.EntityOperateService;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
		return run(opKey, entity, dataEntities, option);
	}

	public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
		return run(opKey, entity, ids, option);
	}

	private static OperationResult run(String opKey, String entity, Object[] rowsOrIds, OperateOption option) {
		List<String> services = OperationMetadata.classesOf(entity, opKey, "service");
		EntityOperateService service = services.isEmpty() ? new EntityOperateService() : OperationMetadata.create(services.get(0));
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		OperationMetadata.classesOf(entity, opKey, "plugin").forEach(name -> plugIns.add(OperationMetadata.create(name)));
		List<AbstractValidator> validators = new ArrayList<>();
		OperationMetadata.classesOf(entity, opKey, "validator").forEach(name -> validators.add(OperationMetadata.create(name)));
		service.initialize(EntityMetadataCache.getDataEntityType(entity), opKey, option, plugIns, validators);
		try {
			return rowsOrIds instanceof DynamicObject[] ? service.excute((DynamicObject[]) rowsOrIds) : service.excute(rowsOrIds);
		} catch (Exception e) {
			OperationResult result = new OperationResult();
			result.setSuccess(false);
			result.addErrorInfo(EntityOperateService.errorOf(e));
			return result;
		}
	}
}
