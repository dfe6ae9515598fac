/*
 * Splits ids into batches.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.List;

public class ArchieveBatchUtil {
	/** Long batches of at most size ids, in their order. */
	public static List<List<Long>> splitIds(Object[] ids, int size) {
		List<List<Long>> batches = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			if (i % size == 0) {
				batches.add(new ArrayList<>(size));
			}
			batches.get(batches.size() - 1).add(Long.valueOf(String.valueOf(ids[i])));
		}
		return batches;
	}
}
