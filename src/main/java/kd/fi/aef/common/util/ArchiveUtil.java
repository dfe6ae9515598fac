/*
 * Checks that an archive server is configured before archiving or reversing.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class ArchiveUtil {
	/**
	 * "" after copying the configured upload way into the option, or the message to show when no
	 * server is configured.
	 */
	public static String getServerConfig(OperateOption option) {
		DynamicObject config = ImageServerUtil.getImageDynamicObject();
		if (config == null) {
			return ResManager.loadKDString("没有配置归档服务器。", "ArchiveUtil_0", "fi-aef-common", new Object[0]);
		}
		option.setVariableValue("uploadway", config.getString("uploadway"));
		return "";
	}
}
