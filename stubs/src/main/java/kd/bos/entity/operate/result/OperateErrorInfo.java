/*
 * Stand-in for the host platform's operation message: level, title, message and the row's pk.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
	private ErrorLevel level = ErrorLevel.Error;
	private Object pkValue;
	private String title;
	private String message;

	public OperateErrorInfo() {
	}

	/**
	 * The error code is ignored in this stub, while the platform's OperateErrorInfo keeps it with
	 * its getter.
	 */
	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.level = level;
		this.pkValue = pkValue;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	public void setLevel(ErrorLevel level) {
		this.level = level;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
