/*
 * Stand-in for the host platform's open-API result.
 */
package kd.bos.openapi.common.result;

public class OpenApiResult {
	private final boolean status;
	private final Object data;
	private final String message;

	public OpenApiResult(boolean status, Object data, String message) {
		this.status = status;
		this.data = data;
		this.message = message;
	}

	public boolean isStatus() {
		return status;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}
}
