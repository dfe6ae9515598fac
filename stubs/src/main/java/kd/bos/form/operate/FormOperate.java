/*
 * Stand-in for the host platform's form operation: the host calls invoke with the form's entity
 * and view, which runs invokeOperation().
 */
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class FormOperate {
	private String entityId;
	private IFormView view;

	public OperationResult invoke(String entityId, IFormView view) {
		this.entityId = entityId;
		this.view = view;
		return invokeOperation();
	}

	protected abstract OperationResult invokeOperation();

	public String getEntityId() {
		return entityId;
	}

	public IFormView getView() {
		return view;
	}
}
