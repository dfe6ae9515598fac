/*
 * The archive engine under the name the new archive path submits.
 */
package kd.fi.aef.logic.engine;

import kd.bos.dataentity.OperateOption;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.entity.SchemeEntry;

public class ArchiveEngineImpl extends ArchivePageEngin {
	public ArchiveEngineImpl(SchemeEntry scheme, OperateOption option) {
		super(scheme, option);
	}
}
