/*
 * Stand-in for the host platform's entry collection: a list of rows, each with its owner as parent.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
