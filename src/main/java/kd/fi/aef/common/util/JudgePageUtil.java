/*
 * Tells where an archive operation was started from, by the variables its option holds.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.OperateOption;

public class JudgePageUtil {
	/** The archive page. */
	public static boolean isFromArchievePage(OperateOption option) {
		return option.containsVariable("archivePage");
	}

	/** The merge-report archive page. */
	public static boolean isFromMergeRptArchivePage(OperateOption option) {
		return option.containsVariable("mergeRptArchivePage");
	}

	/** The scheduled run of an intelligent accounting schema. */
	public static boolean isFromIntellexec(OperateOption option) {
		return option.containsVariable("gl_intellexecschema");
	}
}
