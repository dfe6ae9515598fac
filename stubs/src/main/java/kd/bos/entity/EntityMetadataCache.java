/*
 * Stand-in for the host platform's metadata cache: a MainEntityType for any entity number.
 */
package kd.bos.entity;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String number) {
		return new MainEntityType(number);
	}
}
