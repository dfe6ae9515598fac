/*
 * What one archive engine run came to: success, the error messages, the ids it archived or
 * reversed and the bill types it worked on.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArchiveResult {
	private boolean isSuccess = true;
	private final List<String> errorMessages = new ArrayList<>();
	private final List<Long> successPkIds = new ArrayList<>();
	private final Set<String> billTypes = new HashSet<>();

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public List<Long> getSuccessPkIds() {
		return successPkIds;
	}

	public Set<String> getBillTypes() {
		return billTypes;
	}
}
