/*
 * Stand-in for the host platform's validated row wrapper.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public Object getValue(String path) {
		return dataEntity.get(path);
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
