/*
 * Stand-in for the host platform's entry collection: a list of rows whose parent is the owner.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final transient Object parent;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(Object parent) {
		this.parent = parent;
	}

	public Object getParent() {
		return parent;
	}
}
