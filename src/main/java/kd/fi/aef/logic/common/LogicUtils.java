/*
 * Chooses the document handler of an upload way.
 */
package kd.fi.aef.logic.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.aef.logic.output.ArchiveServerHandler;
import kd.fi.aef.logic.output.FileServiceHandler;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.ImageSystemHandler;
import kd.fi.aef.logic.output.OpenApiHandler;

public class LogicUtils {
	/** "1" imaging system, "2" file service, "3"/"6" archive server, "5" open API. */
	public static IDocumentServerHandler getDocumentServerByUploadWay(String uploadWay) {
		// String.valueOf turns null into "null", which falls to default. Each call builds a new
		// handler, so every engine run has its own.
		switch (String.valueOf(uploadWay)) {
			case "1":
				return new ImageSystemHandler();
			case "2":
				return new FileServiceHandler();
			case "3":
			case "6":
				return new ArchiveServerHandler();
			case "5":
				return new OpenApiHandler();
			// Any other way, such as "4", throws with the way in the message.
			default:
				throw new KDBizException(String.format(ResManager.loadKDString("不支持的上传方式：%s。", "LogicUtils_0",
						"fi-aef-common", new Object[0]), uploadWay));
		}
	}
}
