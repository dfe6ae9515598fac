/*
 * Reverses archiving for the records of the operated entity. excute first checks that an archive
 * server is configured and then splits the ids into batches of 1000. When support_fi_archive_new
 * is on, which is the default, each batch goes to an IDocumentServerHandler chosen by upload way.
 * Otherwise each batch goes to a deletion routine chosen by upload way and entity. One
 * OperationResult is passed through every batch and gathers bill counts, error infos and success
 * ids. The upload-way 3/5/6 routines run their split scheme tasks on a shared five-thread pool.
 */
package fi.evtezo.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.common.util.ArchieveBatchUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.common.util.ImageServerUtil;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.exception.BillNotExistException;
import kd.fi.aef.exception.CannotConnectToSysException;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.output.IDocumentServerHandler;

public class ReverseFilingOpService extends EntityOperateService {
	/**
	 * Attachment file service, used only by the FTP path to delete the stored image files by their
	 * path.
	 */
	private FileService imageService = FileServiceFactory.getAttachmentFileService();
	// 定义读取线程池的大小和缓存
	private static final int threadSize = 5;
	/**
	 * Static, so one pool of five threads is shared by every instance and every call. It is also
	 * handed to the handler on the new path.
	 */
	private static ThreadPool threadPoolCash = ThreadPools.newFixedThreadPool("fi/evtezo/ReverseArchiveEngin", threadSize);
    
    private static final Log logger = LogFactory.getLog(ReverseFilingOpService.class);

	/**
	 * Set by initDocumentServerHandler on each new-path call to excute, so it holds the handler
	 * for the last upload way initialised on this instance.
	 */
	protected IDocumentServerHandler documentServerHandler ;

    public IDocumentServerHandler getDocumentServerHandler() {
        return documentServerHandler;
    }

    /**
     * Must run before getDocumentServerHandler is used in excute; until then the field is null.
     */
    private void initDocumentServerHandler(String uploadWay) throws Exception {
        documentServerHandler = LogicUtils.getDocumentServerByUploadWay(uploadWay);
        documentServerHandler.initServer();
    }

	/**
	 * Does nothing here; all the work is done in excute, which receives ids rather than loaded
	 * entities.
	 */
	protected void executeOperate(DynamicObject[] dataEntities) {
	}

	@Override
	public OperationResult excute(Object[] ids) throws Exception {
		// The base operation runs before the checks below. A null ids array makes the method
		// return null rather than an OperationResult.
		super.excute(ids);
		String billType = this.billEntityType.getName();
		if(ids == null) {
			return null;
		}

		// With no server configuration, a FatalError result is returned before any batching or
		// parameter lookup.
		DynamicObject imageDynamicObject = ImageServerUtil.getImageDynamicObject();
		// 判断是否有归档服务器，没有则不能开启归档流程
		if (imageDynamicObject == null) {
			return createErrorResult(ResManager.loadKDString("没有配置归档服务器。", "ReverseFilingOpService_1",
                    "fi-aef-opplugin", new Object[0]));
		}
		String uploadway = imageDynamicObject.getString("uploadway");
		List<List<Long>> idLists = ArchieveBatchUtil.splitIds(ids, 1000);
		OperationResult result = new OperationResult();
		// Defaults to true, so the legacy routines below run only when the parameter is explicitly
		// false.
		boolean isSupport = SysParamConfig.getBoolean("support_fi_archive_new", true);
		// A non-empty message aborts the whole operation with an exception before any batch is
		// touched.
		String message = ArchiveUtil.getServerConfig(getOption());
		if (!StringUtils.isEmpty(message)) {
			throw new KDBizException(message);
		}
		if (isSupport) {
            initDocumentServerHandler(uploadway);
            for (List<Long> idList : idLists) {
                // The handler receives the accumulated result and returns it, so errors and counts
                // from earlier batches carry forward.
                result = getDocumentServerHandler().executeReveral(idList, result, billEntityType, getOption(), threadPoolCash);
                // For upload ways 3, 5 and 6 the batch is not added wholesale. Success ids for
                // those ways come only from what the handler itself puts into the result.
                if(result.isSuccess() && !"3".equals(uploadway) && !"5".equals(uploadway) && !"6".equals(uploadway)){
                    result.getSuccessPkIds().addAll(idList);
                }
            }
            return result;
        }
		if ("1".equals(uploadway)) {
			boolean isRpt = false;
			// Report records keep billtype as a plain string, whereas other entities keep it as a
			// reference whose number is read. deleteImagesByDowJones branches on this flag.
			if("aef_acelre_rpt".equals(billType)){
				isRpt = true;
			}
			for (List<Long> idList : idLists) {
				// deleteImagesByDowJones empties idList and refills it with the ids it actually
				// deleted, so the addAll below adds only those. It also never sets success back to
				// true. After one failing batch, later batches are still processed, but their ids
				// are not added here.
				result = deleteImagesByDowJones(idList, result,isRpt);
				if(result.isSuccess()){
					result.getSuccessPkIds().addAll(idList);
				}
			}
			// Both this return and the final one hand back the same accumulated result.
			if (!result.isSuccess()) {
				return result;
			}
		} else if ("2".equals(uploadway)) {
			for (List<Long> idList : idLists) {
				// deleteImagesByFtp also never resets success to true, so a failure in one batch
				// stops the success ids of every later batch from being recorded.
				result = deleteImagesByFtp(idList, result);
				if(result.isSuccess()){
					result.getSuccessPkIds().addAll(idList);
				}
			}
			if (!result.isSuccess()) {
				return result;
			}
		} else if("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)) {
			for (List<Long> idList : idLists) {
				if("aef_acelre_rpt".equals(billType)){
					result = deleteRptByFpy(idList, result, imageDynamicObject);
				}else if("aef_acelre_tax".equals(billType)){
					result = deleteTaxByFpy(idList, result, imageDynamicObject);
				}
				else{
					result = deleteImagesByFpy(idList, result, imageDynamicObject);
				}
			}
			if (!result.isSuccess()) {
				return result;
			}
		}
		return result;
	}


	/**
	 * Deletes the archived bill info through DowJonesVideoImp one record at a time. It reuses the
	 * caller's idList to collect the aef_acelre ids whose remote deletion succeeded or was
	 * tolerated, then deletes those rows.
	 */
	private OperationResult deleteImagesByDowJones(List<Long> idList, OperationResult result,boolean isRpt) {
		String entityKey = this.billEntityType.getName();
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", idList) };
		DynamicObjectCollection dynamicObjects;
		if(isRpt) {
			dynamicObjects = QueryServiceHelper.query(entityKey,
					"billid,billtype,id,billno", qFilters);
		}
		else{
			dynamicObjects = QueryServiceHelper.query(entityKey,
					"billid,billtype.number,id,billno", qFilters);
		}
		// Counts the rows actually found, so requested ids with no row add nothing to the bill
		// count.
		result.setBillCount(result.getBillCount() + dynamicObjects.size());
		// Clearing the caller's list here means excute later sees only the ids added in this loop.
		idList.clear();
		for (int i = 0; i < dynamicObjects.size(); i++) {
			DynamicObject dynamicObject = dynamicObjects.get(i);
			Long billid = dynamicObject.getLong("billid");
			String billType;
			if(isRpt){
				billType = dynamicObject.getString("billtype");
			}
			else {
				billType = dynamicObject.getString("billtype.number");
			}
			try {
				// A false return is treated as a failure for this bill, not as an exception.
				boolean flag = DowJonesVideoImp.deleteBillInfo(billType, billid);
				if (flag) {
					idList.add(dynamicObject.getLong("id"));
				} else {
					// 删除失败，返回错误信息
					result.setSuccess(false);
					OperateErrorInfo error = createOperateErrorInfo(dynamicObject.getString("billno"));
					result.addErrorInfo(error);
					// Deletes the archive rows collected so far right away. Those ids stay in
					// idList, so the delete after the loop covers them again.
					DeleteServiceHelper.delete(entityKey, new QFilter[] { new QFilter("id", "in", idList) });

				}

			}
			// 单据不存在
			catch (BillNotExistException be) {
				// A missing bill is tolerated only for financial report types. Its archive row is
				// then deleted like a success.
				if (JudgeBillType.isFinaceRpt(billType)) {
					// 将这类型的清空记录容错成功
					idList.add(dynamicObject.getLong("id"));
				}
				else {
					result.setSuccess(false);
					OperateErrorInfo error = createOperateErrorInfo(dynamicObject.getString("billno"));
					result.addErrorInfo(error);
				}
			// 无法连接，反归档失败
			} catch (CannotConnectToSysException e) {
				// On a connection failure the archive row is kept and only an error naming the
				// bill number is recorded.
				result.setSuccess(false);
				OperateErrorInfo error = createOperateErrorInfo(dynamicObject.getString("billno"));
				result.addErrorInfo(error);
			}
		}
		DeleteServiceHelper.delete(entityKey, new QFilter[] { new QFilter("id", "in", idList) });
		return result;
	}

	/**
	 * Groups the bill ids by bill type and deletes each matching image file from file storage. It
	 * then removes the image-path rows and the entity rows for the images that were deleted.
	 */
	private OperationResult deleteImagesByFtp(List<Long> idList, OperationResult result) {
		List<Long> imageList = new ArrayList<>();
		// Counts the requested ids, unlike the Dow Jones path, which counts the rows found.
		result.setBillCount(result.getBillCount() + idList.size());
		QFilter idFilter = new QFilter("id", "in", idList);
		DataSet dataSet = QueryServiceHelper.queryDataSet("ReverseFilingOpService.deleteImagesByFtp", this.billEntityType.getName(),
			"id,billno,billid,billtype", new QFilter[] { idFilter }, null);
		// Groups by type, so that rows (T1,10), (T1,11) and (T2,20) give {T1:[10,11], T2:[20]}:
		// one image query per bill type.
		Map<String, List<Long>> map = new HashMap<>();
		for (Row row : dataSet) {
			String billType = row.getString("billtype");
			Long billid = row.getLong("billid");
			if (!map.containsKey(billType)) {
				List<Long> idlist = new ArrayList<>();
				idlist.add(billid);
				map.put(billType, idlist);
			} else {
				List<Long> tempList = map.get(billType);
				tempList.add(billid);
				map.put(billType, tempList);
			}
		}
		dataSet.close();
		List<Long> billidlist = new ArrayList<>();
		for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
			try {
				QFilter billidFilter = new QFilter("billid", "in", entry.getValue());
				// The billtype string read from the entity row is matched against the image
				// table's billtype id.
				QFilter billTypeFilter = new QFilter("billtype.id", "=", entry.getKey());
				QFilter[] filters = new QFilter[]{billidFilter, billTypeFilter};
				DynamicObjectCollection dyns = QueryServiceHelper.query("aef_archieve_imagepath", "id,billid,imagepath", filters);
				for (DynamicObject image : dyns) {
					// If one file deletion throws, the rest of that type's images are skipped.
					// Images already deleted for that type stay collected and are still removed
					// below.
					this.imageService.delete(image.getString("imagepath"));
					imageList.add(image.getLong("id"));
					billidlist.add(image.getLong("billid"));
				}
			} catch (Exception e) {
				result.setSuccess(false);
				// No bill number is known at this point, so the message template is filled with
				// null.
				OperateErrorInfo errorInfo = createOperateErrorInfo(null);
				result.addErrorInfo(errorInfo);
			}
		}
		// Runs even after failures, so only images whose file was deleted lose their path row. If
		// nothing was collected, the id filter is given an empty list.
		DeleteServiceHelper.delete("aef_archieve_imagepath", new QFilter[] { new QFilter("id", "in", imageList) });
		// Entity rows are matched by billid alone, not by id, so every row of this entity carrying
		// one of those bill ids is deleted.
		DeleteServiceHelper.delete(this.billEntityType.getName(), new QFilter[] { new QFilter("billid", "in", billidlist) });
		return result;
	}

	/**
	 * Reverses archiving for ordinary bills by splitting the batch into SchemeEntry tasks, running
	 * each as an ArchivePageEngin on the shared pool and merging the outcomes.
	 */
	private OperationResult deleteImagesByFpy(List<Long> idList, OperationResult result, DynamicObject imageConfig) {
		result.setBillCount(result.getBillCount() + idList.size());
		OperateOption option = buildOption(imageConfig);
		// 调起单据归档，将是否反归档标识调为2
		option.setVariableValue("isReverse","2");
		// Each batch gets a fresh random batchCode; traceId ties the pool tasks to the calling
		// request.
		option.setVariableValue("batchCode", UUID.randomUUID().toString());
		option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
        // issplitbook defaults to true and the general ledger flag to false. Both are stored as
        // the strings "true" or "false".
        boolean issplitbookstr = SysParamConfig.getBoolean("issplitbook", true);
        option.setVariableValue("issplitbook", Boolean.toString(issplitbookstr));
		boolean isSupportGeneralledgerNew = SysParamConfig.getBoolean("support_gl_rpt_generalledger_new", false);
		option.setVariableValue("support_gl_rpt_generalledger_new", Boolean.toString(isSupportGeneralledgerNew));
		List<SchemeEntry> schemes = new ArrayList<>(100);
		// 反归档方案切分
		try{
			// If splitting fails, the method returns at once with one error holding the stack
			// trace text, and no task is submitted for this batch.
			schemes = SplitDataUtil.splitReverseFilingData(idList, option);
		}
		catch (Exception e) {
			result.setSuccess(false);
			String errorMsg = String.format(
					ResManager.loadKDString("切分反归档方案失败，原因为“%s”。", "ReverseFilingOpService_5" , "fi-aef-opplugin" , new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(e));
			OperateErrorInfo errorInfo = createOperateErrorInfo(errorMsg);
			result.addErrorInfo(errorInfo);
			logger.error(e);
			logger.error(errorMsg);
			return result;
		}
		List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size());
		for (SchemeEntry scheme : schemes) {
			// All tasks are submitted before any result is read, so up to five schemes run in
			// parallel on the shared pool.
			Future<ArchiveResult> future = threadPoolCash.submit(new ArchivePageEngin(scheme, option));
			resultList.add(future);
		}
		// Success is reset to true for this batch; any failed task below sets it back to false.
		result.setSuccess(true);
		for (Future<ArchiveResult> taskResult : resultList) {
			try {
				// Future.get blocks until the task finishes and returns the same ArchiveResult on
				// every later call.
				if (!taskResult.get().getIsSuccess()) {
					result.setSuccess(false);
					// A failed task that carries messages adds one error per message, and its
					// partial success ids still count. A failed task without messages adds one
					// generic error naming its bill types and contributes no ids.
					if (taskResult.get().getErrorMessages().size() > 0) {
						for (String errorMessage : taskResult.get().getErrorMessages()) {
							OperateErrorInfo errorInfo = new OperateErrorInfo();
							errorInfo.setLevel(ErrorLevel.Error);
							errorInfo.setMessage(errorMessage);
							result.addErrorInfo(errorInfo);
						}
						result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
						continue;
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setLevel(ErrorLevel.Error);
					errorInfo.setMessage(String.format(
							ResManager.loadKDString("单据%s反归档失败。", "ReverseFilingOpService_2", "fi-aef-opplugin", new Object[0]),
					new Object[] { taskResult.get().getBillTypes().toString() }));
					result.addErrorInfo(errorInfo);

					continue;
				}
				result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
			} catch (Exception e) {
				result.setSuccess(false);
				String errorMsg = String.format(
						ResManager.loadKDString("反归档失败：%s", "ReverseFilingOpService_4", "fi-aef-opplugin", new Object[0]),
						ExceptionUtils.getExceptionStackTraceMessage(e));
				OperateErrorInfo errorInfo = createOperateErrorInfo(errorMsg);
				result.addErrorInfo(errorInfo);
				logger.error(e);
				logger.error(errorMsg);
				return result;
			}
		}
		return result;
	}

	/**
	 * Same flow as deleteImagesByFpy for report records. It marks archivetype as reportform,
	 * splits with splitReverseRpt and sets no issplitbook or general ledger flags.
	 */
	private OperationResult deleteRptByFpy(List<Long> idList, OperationResult result, DynamicObject imageConfig) {
		result.setBillCount(result.getBillCount() + idList.size());
		OperateOption option = buildOption(imageConfig);
		// 调起单据归档，将是否反归档标识调为2
		option.setVariableValue("isReverse","2");
		option.setVariableValue("batchCode", UUID.randomUUID().toString());
		option.setVariableValue("archivetype", "reportform");
		option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
		List<SchemeEntry> schemes = new ArrayList<>(100);
		try{
			schemes = SplitDataUtil.splitReverseRpt(idList);
		}
		catch (Exception e) {
			result.setSuccess(false);
			String errorMsg = String.format(
					ResManager.loadKDString("报表切分反归档方案失败，原因为“%s”。", "ReverseFilingOpService_6" , "fi-aef-opplugin" , new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(e));
			OperateErrorInfo errorInfo = createOperateErrorInfo(errorMsg);
			result.addErrorInfo(errorInfo);
			logger.error(e);
			logger.error(errorMsg);
			return result;
		}
		List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size());
		for (SchemeEntry scheme : schemes) {
			Future<ArchiveResult> future = threadPoolCash.submit(new ArchivePageEngin(scheme, option));
			resultList.add(future);
		}
		result.setSuccess(true);
		for (Future<ArchiveResult> taskResult : resultList) {
			try {
				if (!taskResult.get().getIsSuccess()) {
					result.setSuccess(false);
					if (taskResult.get().getErrorMessages().size() > 0) {
						for (String errorMessage : taskResult.get().getErrorMessages()) {
							OperateErrorInfo errorInfo = new OperateErrorInfo();
							errorInfo.setLevel(ErrorLevel.Error);
							errorInfo.setMessage(errorMessage);
							result.addErrorInfo(errorInfo);
						}
						result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
						continue;
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setLevel(ErrorLevel.Error);
					errorInfo.setMessage(String.format(
							ResManager.loadKDString("单据%s反归档失败。", "ReverseFilingOpService_2", "fi-aef-opplugin", new Object[0]),
							new Object[] { taskResult.get().getBillTypes().toString() }));
					result.addErrorInfo(errorInfo);

					continue;
				}
				result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
			} catch (Exception e) {
				result.setSuccess(false);
				String errorMsg = String.format(
						ResManager.loadKDString("反归档失败：%s", "ReverseFilingOpService_4", "fi-aef-opplugin", new Object[0]),
						ExceptionUtils.getExceptionStackTraceMessage(e));
				OperateErrorInfo errorInfo = createOperateErrorInfo(errorMsg);
				result.addErrorInfo(errorInfo);
				logger.error(e);
				logger.error(errorMsg);
				return result;
			}
		}
		return result;
	}

	/**
	 * Same flow as deleteImagesByFpy for tax records. It marks archivetype as tax, splits with
	 * splitReverseTax and sets no issplitbook or general ledger flags.
	 */
	private OperationResult deleteTaxByFpy(List<Long> idList, OperationResult result, DynamicObject imageConfig) {
		result.setBillCount(result.getBillCount() + idList.size());
		OperateOption option = buildOption(imageConfig);
		// 调起单据归档，将是否反归档标识调为2
		option.setVariableValue("isReverse","2");
		option.setVariableValue("batchCode", UUID.randomUUID().toString());
		option.setVariableValue("archivetype", "tax");
		option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
		List<SchemeEntry> schemes = new ArrayList<>(100);
		try{
			schemes = SplitDataUtil.splitReverseTax(idList);
		}
		catch (Exception e) {
			result.setSuccess(false);
			String errorMsg = String.format(
					ResManager.loadKDString("税务切分反归档方案失败，原因为“%s”。", "ReverseFilingOpService_7" , "fi-aef-opplugin" , new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(e));
			OperateErrorInfo errorInfo = createOperateErrorInfo(errorMsg);
			result.addErrorInfo(errorInfo);
			logger.error(e);
			logger.error(errorMsg);
			return result;
		}
		List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size());
		for (SchemeEntry scheme : schemes) {
			Future<ArchiveResult> future = threadPoolCash.submit(new ArchivePageEngin(scheme, option));
			resultList.add(future);
		}
		result.setSuccess(true);
		for (Future<ArchiveResult> taskResult : resultList) {
			try {
				if (!taskResult.get().getIsSuccess()) {
					result.setSuccess(false);
					if (taskResult.get().getErrorMessages().size() > 0) {
						for (String errorMessage : taskResult.get().getErrorMessages()) {
							OperateErrorInfo errorInfo = new OperateErrorInfo();
							errorInfo.setLevel(ErrorLevel.Error);
							errorInfo.setMessage(errorMessage);
							result.addErrorInfo(errorInfo);
						}
						result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
						continue;
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setLevel(ErrorLevel.Error);
					errorInfo.setMessage(String.format(
							ResManager.loadKDString("单据%s反归档失败。", "ReverseFilingOpService_2", "fi-aef-opplugin", new Object[0]),
							new Object[] { taskResult.get().getBillTypes().toString() }));
					result.addErrorInfo(errorInfo);

					continue;
				}
				result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
			} catch (Exception e) {
				result.setSuccess(false);
				String errorMsg = String.format(
						ResManager.loadKDString("反归档失败：%s", "ReverseFilingOpService_4", "fi-aef-opplugin", new Object[0]),
						ExceptionUtils.getExceptionStackTraceMessage(e));
				OperateErrorInfo errorInfo = createOperateErrorInfo(errorMsg);
				result.addErrorInfo(errorInfo);
				logger.error(e);
				logger.error(errorMsg);
				return result;
			}
		}
		return result;
	}

	/**
	 * Copies the upload way and the server's username, stored as archivesCode, from the server
	 * configuration into the operation's option. The Fpy routines then add their own variables to
	 * it.
	 */
	private OperateOption buildOption(DynamicObject imageConfig)
	{
		OperateOption option = getOption();
		String uploadway = imageConfig.getString("uploadway");
		option.setVariableValue("archivesCode",imageConfig.getString("username"));
		option.setVariableValue("uploadway",uploadway);
		return option;
	}

	/**
	 * Fills the bill number into the failure template; a null bill number appears as the text
	 * "null". The Fpy routines pass a whole error message here, so that message ends up nested
	 * inside the template.
	 */
	private OperateErrorInfo createOperateErrorInfo(String billNo) {
		OperateErrorInfo errorInfo = new OperateErrorInfo();
		errorInfo.setLevel(ErrorLevel.Error);
		errorInfo.setMessage(String.format(ResManager.loadKDString("单据%s反归档失败。", "ReverseFilingOpService_2", "fi-aef-opplugin", new Object[0]),
				new Object[] { billNo }));
		return errorInfo;
	}

	/**
	 * Uses FatalError level and marks the result to be shown. A null message leaves the error
	 * without a message.
	 */
	private OperationResult createErrorResult(String errorMsg) {
		OperationResult result = new OperationResult();
		result.setSuccess(false);
		OperateErrorInfo errorInfo = new OperateErrorInfo();
		errorInfo.setLevel(ErrorLevel.FatalError);
		if (errorMsg != null) {
			errorInfo.setMessage(errorMsg);
		}

		result.addErrorInfo(errorInfo);
		result.setShowMessage(true);
		return result;
	}

}
