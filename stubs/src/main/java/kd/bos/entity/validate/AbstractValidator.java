/*
 * Stand-in for the host platform's validator base: validate() looks at dataEntities and adds
 * messages; a row with an Error or FatalError message drops out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private final List<ExtendedDataEntity> failed = new ArrayList<>();
	private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

	public abstract void validate();

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public List<ExtendedDataEntity> getFailed() {
		return failed;
	}

	public List<OperateErrorInfo> getErrorInfos() {
		return errorInfos;
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		OperateErrorInfo info = new OperateErrorInfo(null, level, dataEntity.getBillPkId());
		info.setMessage(message);
		errorInfos.add(info);
		if (level != ErrorLevel.Warning) {
			failed.add(dataEntity);
		}
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}
}
