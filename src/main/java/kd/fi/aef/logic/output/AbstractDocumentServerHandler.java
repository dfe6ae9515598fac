/*
 * What every upload way shares: the server configuration and the reversal of archive records,
 * bill by bill through remove.
 */
package kd.fi.aef.logic.output;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.common.util.ImageServerUtil;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.exception.BillNotExistException;

public abstract class AbstractDocumentServerHandler implements IDocumentServerHandler {
	private static final Log logger = LogFactory.getLog(AbstractDocumentServerHandler.class);
	/**
	 * Filled by initServer; handlers whose upload or remove read it see null until initServer has
	 * run.
	 */
	protected DynamicObject config;

	@Override
	public void initServer() {
		config = ImageServerUtil.getImageDynamicObject();
		// When no archive server is configured, initServer throws at once, so no upload or
		// reversal starts; the tests expect this message as the only error.
		if (config == null) {
			throw new KDBizException(ResManager.loadKDString("没有配置归档服务器。", "AbstractDocumentServerHandler_0",
					"fi-aef-common", new Object[0]));
		}
	}

	/** Whether executeReveral adds the reversed ids to the success ids itself. */
	protected boolean addsSuccessIds() {
		return false;
	}

	@Override
	public List<Long> reverse(List<Long> ids, OperationResult result, String type) {
		List<Long> reversed = new ArrayList<>(ids.size());
		for (DynamicObject record : QueryServiceHelper.query(type, "id,billid,billtype,billno", new QFilter("id", "in", ids).toArray())) {
			String billType = SplitDataUtil.billTypeOf(record);
			try {
				// A false return is not an exception, so it skips both catch blocks and reaches
				// the per-bill error below.
				if (remove(billType, record.getLong("billid"))) {
					reversed.add(record.getLong("id"));
					continue;
				}
			} catch (BillNotExistException e) {
				// 财务报表不存在时容错成功
				if (JudgeBillType.isFinaceRpt(billType)) {
					// Only finance reports that no longer exist count as reversed; a
					// BillNotExistException for any other bill type falls through to the error
					// without being logged.
					reversed.add(record.getLong("id"));
					continue;
				}
			} catch (Exception e) {
				// Any other failure is logged and then reported like a false remove; the loop goes
				// on with the next record.
				logger.error(e);
			}
			// One failed bill marks the whole result unsuccessful, but the other records in the
			// batch are still reversed. Ids that the query does not find produce neither an error
			// nor a reversed entry.
			result.setSuccess(false);
			OperateErrorInfo errorInfo = new OperateErrorInfo(null, ErrorLevel.Error, record.getPkValue());
			errorInfo.setMessage(String.format(ResManager.loadKDString("单据%s反归档失败。", "AbstractDocumentServerHandler_1",
					"fi-aef-common", new Object[0]), record.getString("billno")));
			result.addErrorInfo(errorInfo);
		}
		// Only the archive records whose documents were removed are deleted; failed ones keep
		// their rows.
		DeleteServiceHelper.delete(type, new QFilter("id", "in", reversed).toArray());
		return reversed;
	}

	@Override
	public OperationResult executeReveral(List<Long> ids, OperationResult result, MainEntityType type, OperateOption option,
			ThreadPool pool) {
		// The bill count grows by the full batch size, failures included.
		result.setBillCount(result.getBillCount() + ids.size());
		List<Long> reversed = reverse(ids, result, type.getName());
		if (addsSuccessIds()) {
			// By default the caller fills the success ids; handlers that return true from
			// addsSuccessIds get the reversed ids added here.
			result.getSuccessPkIds().addAll(reversed);
		}
		return result;
	}
}
