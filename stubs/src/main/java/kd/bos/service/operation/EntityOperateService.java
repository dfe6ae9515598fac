/*
 * Stand-in for the host platform's operation service. A run: the plug-ins prepare the fields,
 * the validators check the rows (a row with an Error drops out), the plug-ins' before event, the
 * operation itself on the remaining rows, the plug-ins' end event; the remaining pks succeed.
 * Without a subclass, save saves, delete deletes and any other key does nothing by itself.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntityOperateService {
	protected MainEntityType billEntityType;
	private String operationKey;
	private OperateOption option;
	private OperationResult operationResult = new OperationResult();
	private List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
	private List<AbstractValidator> validators = new ArrayList<>();

	public void initialize(MainEntityType billEntityType, String operationKey, OperateOption option,
			List<AbstractOperationServicePlugIn> plugIns, List<AbstractValidator> validators) {
		this.billEntityType = billEntityType;
		this.operationKey = operationKey;
		this.option = option == null ? OperateOption.create() : option;
		this.plugIns = plugIns;
		this.validators = validators;
		plugIns.forEach(plugIn -> plugIn.initialize(billEntityType, this.option));
	}

	public OperateOption getOption() {
		return option;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	protected void preparePropertys(List<String> fieldKeys) {
	}

	protected void executeOperate(DynamicObject[] dataEntities) {
		if ("save".equals(operationKey)) {
			SaveServiceHelper.save(dataEntities);
		} else if ("delete".equals(operationKey)) {
			Object[] pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
			DataStore.delete(billEntityType.getName(), new QFilter("id", "in", pks).toArray());
		}
	}

	public OperationResult excute(Object[] ids) throws Exception {
		return excute(BusinessDataServiceHelper.load(ids, billEntityType));
	}

	public OperationResult excute(DynamicObject[] dataEntities) throws Exception {
		OperationResult result = operationResult;
		try {
			List<String> fieldKeys = new ArrayList<>();
			plugIns.forEach(plugIn -> plugIn.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys)));
			preparePropertys(fieldKeys);
			List<AbstractValidator> all = new ArrayList<>(validators);
			plugIns.forEach(plugIn -> plugIn.onAddValidators(new AddValidatorsEventArgs(all)));
			ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
			List<ExtendedDataEntity> failed = new ArrayList<>();
			for (AbstractValidator validator : all) {
				validator.setDataEntities(extended);
				validator.validate();
				failed.addAll(validator.getFailed());
				validator.getErrorInfos().forEach(result::addErrorInfo);
			}
			if (!failed.isEmpty()) {
				result.setSuccess(false);
			}
			DynamicObject[] rows = Arrays.stream(extended).filter(e -> !failed.contains(e))
					.map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
			if (rows.length == 0 && dataEntities.length > 0) {
				return result;
			}
			plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(rows)));
			// No transaction wraps these steps. The plug-ins' beginOperationTransaction and
			// endOperationTransaction events are never raised here, unlike the platform, which
			// raises both around the operation.
			executeOperate(rows);
			plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(rows)));
			Arrays.stream(rows).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
		} catch (Exception e) {
			result.setSuccess(false);
			result.addErrorInfo(errorOf(e));
		}
		return result;
	}

	/** An exception ends the operation in a failed result that carries its message. */
	public static OperateErrorInfo errorOf(Exception e) {
		OperateErrorInfo info = new OperateErrorInfo(null, ErrorLevel.Error, null);
		info.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
		return info;
	}
}
