/*
 * Stand-in for the host platform's operation result: successful until set otherwise; success
 * pks, error infos and a bill count.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OperationResult {
	private boolean success = true;
	private boolean showMessage;
	private int billCount;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void removeSuccessPkIds(List<Object> pkIds) {
		successPkIds.removeAll(pkIds);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	/** The messages of every error info, one a line. */
	public String getMessage() {
		return allErrorInfo.stream().map(OperateErrorInfo::getMessage).filter(Objects::nonNull).collect(Collectors.joining("\n"));
	}
}
