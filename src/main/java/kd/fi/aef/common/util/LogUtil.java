/*
 * Archive error logs (aef_errorlog) and log lines.
 */
package kd.fi.aef.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Rows come from generateArchiveErrorLog and are stored by saveErrorLog; ArchivePageEngin passes
 * type "1" for a failed bill.
 */
public class LogUtil {
	/** A new, unsaved error log row. */
	public static DynamicObject generateArchiveErrorLog(String billType, Long billId, long schemeId, String type,
			String billNo, String message) {
		// Stays unsaved until it goes through saveErrorLog.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("aef_errorlog");
		log.set("billtype", billType);
		log.set("billid", billId);
		log.set("wayid", schemeId);
		log.set("type", type);
		log.set("billno", billNo);
		log.set("message", message);
		log.set("createtime", new Date());
		return log;
	}

	public static void saveErrorLog(List<DynamicObject> logs) {
		// All rows are saved in one call.
		SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
	}

	public static void printLog(Log logger, String pattern, Object... args) {
		// The pattern and arguments are passed to the logger as they are.
		logger.info(pattern, args);
	}
}
