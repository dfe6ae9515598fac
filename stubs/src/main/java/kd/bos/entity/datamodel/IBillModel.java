/*
 * Stand-in for the host platform's bill model.
 */
package kd.bos.entity.datamodel;

public interface IBillModel {
	Object getPKValue();
}
