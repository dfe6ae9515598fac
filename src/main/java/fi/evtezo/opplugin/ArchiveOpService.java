/*
 * Runs archiving for archive scheme records and records the outcome on archive task records.
 * executeOperate picks one of three routes from the operation option: the merge report or report
 * form page, the manual archive page (one task per organization), or intelligent scheduling (tasks
 * built from the scheduling scheme's organizations and periods). Each route writes its parameters
 * into the one shared OperateOption and then calls archieveFromArchievePage. That method builds
 * SchemeEntry batches, takes a distributed lock keyed by archive type and scope, submits one
 * engine per batch to a thread pool, and waits for every result. Each run is wrapped in TaskDao
 * start, finish or fail calls.
 */
package fi.evtezo.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.JudgePageUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;
import kd.fi.aef.task.TaskDao;
import kd.fi.aef.task.TaskPeriodUtils;

public class ArchiveOpService extends EntityOperateService {
    /**
     * Default worker count for the local pool. It is also the fallback when the configured size is
     * outside 1 to 10.
     */
    private static final int threadSize = 5;
    /**
     * 归档锁标志key
     */
    private static final String ARCHIVE_MUTEX_KEY = "archiveMutexKey";


    /**
     * Created once in the static initializer and shared by every instance of the service. Batches
     * are submitted here only when the platform thread pool is turned off.
     */
    private static final ThreadPool threadPoolCash;
    private static final Log logger = LogFactory.getLog(ArchiveOpService.class);
    static {
        // Worked example: a configured value of 7 gives 7 workers; 0 or 12 falls back to 5.
        int archivethreadsize = SysParamConfig.getInt("archivethreadsize", threadSize);
        if (archivethreadsize < 1 || archivethreadsize > 10) {
            archivethreadsize = threadSize;
        }
        threadPoolCash = ThreadPools.newFixedThreadPool("fi/evtezo/ArchiveEngin", archivethreadsize);
    }

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("enable");
        fieldKeys.add("archivetype");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.billtype");
        fieldKeys.add("entryentity.archivetype");
        fieldKeys.add("entryentity.archiverange");
        fieldKeys.add("entryentity.isneedattachfile");
        fieldKeys.add("entryentity.archiveperiod");
        fieldKeys.add("entryentity.printsampleid");
        fieldKeys.add("entryentity.largesamplejson");
        fieldKeys.add("entryentity.largesamplejson_tag");
        fieldKeys.add("entryentity.datefield");
        fieldKeys.add("entryentity.aiarchive");
    }

    @Override
    public OperationResult excute(DynamicObject[] dataEntities) throws Exception {
        OperationResult operationResult = super.excute(dataEntities);
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        List<Object> errorObjectPk = new ArrayList<>(allErrorInfo.size());
        for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
            errorObjectPk.add(operateErrorInfo.getPkValue());
        }
        operationResult.removeSuccessPkIds(errorObjectPk);
        return operationResult;
    }

    /**
     * Chooses the route from option variables. Every route except the server-config early exit
     * ends in archieveFromArchievePage. The page id is read here only for the archive page and the
     * merge report page; otherwise it stays null, and the called routes supply their own.
     */
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        OperateOption option = getOption();
        String pageId = null;
        if (JudgePageUtil.isFromArchievePage(option) || JudgePageUtil.isFromMergeRptArchivePage(option)) {
            pageId = option.getVariableValue("pageId");
        }

        // A non-empty message from the server config check means archiving cannot run. It is
        // reported in a form that suits the caller: intelligent execution gets a fatal error
        // entry, the archive page gets a failed result, and any other caller gets an exception.
        // Then the method returns without archiving.
        String message = ArchiveUtil.getServerConfig(option);
        if (!StringUtils.isEmpty(message)) {
            if (JudgePageUtil.isFromIntellexec(option)) {
                addErrorInfo(message);
            } else if (JudgePageUtil.isFromArchievePage(option)) {
                getOperationResult().setSuccess(false);
            } else {
                throw new KDBizException(message);
            }
            return;
        }
        // Merge report and report form archiving run as one task. Its id and entity name come
        // straight from the option, so taskId must be present as a numeric string.
        if (JudgePageUtil.isFromMergeRptArchivePage(option)
                || (option.containsVariable("archivetype")
                && "reportform".equals(option.getVariableValue("archivetype")))) {
            Long taskId = Long.valueOf(option.getVariableValue("taskId"));
            String taskEntityName = option.getVariableValue("taskEntityName");
            Date beginTime = new Date();
            TaskDao.startTask(taskId, taskEntityName, beginTime);
            // Exceptions are logged and stored on the task, not rethrown, so the operation itself
            // does not fail on this route.
            try {
                archieveFromArchievePage(option, pageId);
                TaskDao.finishTask(taskId, taskEntityName, beginTime);
            } catch (Exception e) {
                String string = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error(string);
                // Business exceptions store only their message on the task. Any other exception
                // stores its full stack trace text.
                if (e instanceof KDBizException) {
                    TaskDao.failTask(taskId, taskEntityName, e.getMessage(), beginTime);
                } else {
                    TaskDao.failTask(taskId, taskEntityName, string, beginTime);
                }
            }
        } else {
            if (JudgePageUtil.isFromArchievePage(option)) {
                // 手动任务
                String taskIdsStr = option.getVariableValue("taskIds");
                Map<Long, Object> taskIds = (Map<Long, Object>) SerializationUtils.deSerializeFromBase64(taskIdsStr);
                String taskEntityNamesStr = option.getVariableValue("taskEntityNames");
                Map<Long, String> taskEntityNames = (Map<Long, String>) SerializationUtils
                        .deSerializeFromBase64(taskEntityNamesStr);
                String periodsIdsMapStr = option.getVariableValue("periods");
                Map<Long, Long> periodIdsMap = (Map<Long, Long>) SerializationUtils
                        .deSerializeFromBase64(periodsIdsMapStr);
                String archivetype = option.getVariableValue("archivetype");
                String orgIdsStr = option.getVariableValue("orgs");
                Set<Long> orgIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(orgIdsStr);
                StringBuilder errorMsgs = new StringBuilder();
                try {
                    for (Long orgId : orgIds) {
                        Long taskId = (Long) taskIds.get(orgId);
                        String taskEntityName = taskEntityNames.get(orgId);
                        // An organization without a task id or task entity name is skipped
                        // silently, and its task is neither started nor failed.
                        if (!(Objects.isNull(taskId) || Objects.isNull(taskEntityName))) {

                            Date beginTime = new Date();
                            try {
                                TaskDao.startTask(taskId, taskEntityName, beginTime);
                                Long periodId = periodIdsMap.get(orgId);
                                // The period list is empty when no period is mapped for the
                                // organization. Finance archiving needs a period, so that task is
                                // finished at once without archiving. Example: if organization 101
                                // has no entry in the periods map and the type is finance, task
                                // 101 goes straight to finished.
                                List<Long> periodIds =
                                        periodId == null ? Collections.emptyList() : Collections.singletonList(periodId);
                                if (periodIds.size() == 0 && "finance".equals(archivetype)) {
                                    TaskDao.finishTask(taskId, taskEntityName, beginTime);
                                    continue;
                                }
                                String periodIdsStr = SerializationUtils.serializeToBase64(periodIds);
                                // The option is shared across organizations. These values
                                // overwrite the previous organization's before each run, and
                                // getLockKey reads org and periodId from them.
                                option.setVariableValue("org", String.valueOf(orgId));
                                option.setVariableValue("periodIds", periodIdsStr);
                                // "0" is written when there is no period, because getLockKey
                                // parses periodId as a long.
                                option.setVariableValue("periodId", (periodId == null ? "0" : periodId.toString()));
                                option.setVariableValue("taskId", String.valueOf(taskId));
                                option.setVariableValue("taskEntityName", taskEntityName);
                                archieveFromArchievePage(option, pageId);
                                TaskDao.finishTask(taskId, taskEntityName, beginTime);
                            } catch (Exception e) {
                                String string = ExceptionUtils.getExceptionStackTraceMessage(e);
                                logger.error(string);
                                if (e instanceof KDBizException) {
                                    errorMsgs.append(e.getMessage()).append("\r\n");
                                    TaskDao.failTask(taskId, taskEntityName, e.getMessage(), beginTime);
                                } else {
                                    errorMsgs.append(string).append("\r\n");
                                    TaskDao.failTask(taskId, taskEntityName, string, beginTime);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    String string = ExceptionUtils.getExceptionStackTraceMessage(e);
                    logger.error(string);
                    if (e instanceof KDBizException) {
                        errorMsgs.append(e.getMessage()).append("\r\n");
                    } else {
                        errorMsgs.append(string).append("\r\n");
                    }
                }
            } else {
                // Intelligent scheduling archives each scheme record on its own.
                // archieveFromAiExce turns any failure into error infos on that record, so one bad
                // scheme does not stop the others.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    //智能任务
                    archieveFromAiExce(dynamicObject, option);
                }
            }
        }
    }

    /**
     * Splits error reporting by exception type. Business exceptions may carry a list of messages
     * and go through handleKDBizException; any other exception becomes one error with its message.
     */
    private void archieveFromAiExce(DynamicObject dynamicObject, OperateOption option) {
        try {
            archieveFromAiExecute(dynamicObject, option);
        } catch (KDBizException e1) {
            handleKDBizException(e1, dynamicObject);
        } catch (Exception e) {
            logger.error(e);
            addErrorInfo(dynamicObject, e.getMessage());
        }
    }

    /**
     * archieveFromAiExecute throws one business exception whose argument is the list of collected
     * messages. Each string in a non-empty collection argument becomes its own error info on the
     * scheme record. With no arguments, the exception message is used.
     */
    private void handleKDBizException(KDBizException e, DynamicObject dynamicObject) {
        logger.error(e);
        Object[] args = e.getArgs();
        if (Objects.nonNull(args) && args.length > 0) {
            for (Object arg : args) {
                if (arg instanceof Collection && !((Collection<?>) arg).isEmpty()) {
                    Collection<?> argCollection = (Collection<?>) arg;
                    for (Object message : argCollection) {
                        addErrorInfo(dynamicObject, (String) message);
                    }
                }
            }
        } else {
            addErrorInfo(dynamicObject, e.getMessage());
        }
    }

    /**
     * The error is tied to the scheme's primary key, which lets excute remove that key from the
     * success list.
     */
    private void addErrorInfo(DynamicObject dynamicObject, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(message);
        errorInfo.setPkValue(dynamicObject.getPkValue());
        errorInfo.setTitle(ResManager.loadKDString("归档失败", "ArchiveOpService_19",
                "fi-aef-opplugin", new Object[0]));
        this.getOperationResult().addErrorInfo(errorInfo);
    }

    /**
     * Archives one scheme for every permitted organization of the intelligent scheduling scheme.
     * The steps are: check organization permissions, create and save tasks in their own
     * transaction, then run each pending task in turn. Failures are collected and thrown together
     * at the end. Disabled schemes return at once.
     */
    private void archieveFromAiExecute(DynamicObject dynamicObject, OperateOption option) {
        if (!dynamicObject.getBoolean("enable")) {
            return;
        }

        // isFa is set before any task runs because getLockKey reads it for finance archiving.
        // buildOption may later force it to "true" for depreciation-use tasks.
        boolean isFa = isFa(dynamicObject);
        option.setVariableValue("isFa", isFa + "");

        // One generated page id is shared by every task of this run.
        String pageId = DBServiceHelper.genStringId();

        //参照手动归档，根据归档方案构造一些option变量
        buildOption(option, dynamicObject);

        // The caller must have put the scheduling scheme id into the option. A missing scheme is a
        // business error.
        Long pk = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
        DynamicObject intelScheme = BusinessDataServiceHelper.loadSingle(pk,
                "gl_intellexecschema");
        if (intelScheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("不存在智能核算调度方案。",
                            "ArchiveOpService_0", "fi-aef-opplugin", new Object[0]));
        }
        // The scheduling scheme's organization entries decide which organizations are archived. An
        // empty list is rejected.
        DynamicObjectCollection orgls = (DynamicObjectCollection) intelScheme.get("orgentryentity");
        if (orgls == null || orgls.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("请先配置智能核算调度组织。",
                            "ArchiveOpService_1", "fi-aef-opplugin", new Object[0]));
        }

        List<String> errorMessages = new ArrayList<>(10);
        HasPermOrgResult userPermOrgs = PermissionServiceHelper
                .getUserHasPermOrgs(ContextUtil.getUserId());

        // Users without permission for every organization are checked against their archive
        // permission organizations. Each organization without permission is removed from orgls and
        // recorded as a failure message, and archiving continues for the rest.
        if (!userPermOrgs.hasAllOrgPerm()) {
            HasPermOrgResult archivePermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                    "15", "aef", "aef_archive", "/=N=NAA4+3V2");
            Iterator<DynamicObject> iterator = orgls.iterator();
            while (iterator.hasNext()) {
                DynamicObject orgObj = iterator.next();
                if (!archivePermOrgs.getHasPermOrgs().contains(orgObj.getLong("orgid.id"))) {
                    String errorMessage = String.format(ResManager.loadKDString("%1$s无权限。", "ArchiveOpService_2",
                            "fi-aef-opplugin", new Object[0]), orgObj.getString("orgid.name"));
                    errorMessages.add(String.format(ResManager.loadKDString("归档方案“%1$s”，组织“%2$s”，归档失败，失败原因“%3$s”",
                                    "ArchiveOpService_21", "fi-aef-opplugin", new Object[0]),
                            dynamicObject.getString("name"),
                            orgObj.getString("orgid.name"),
                            errorMessage));
                    iterator.remove();
                }
            }
        }
        // An archive type with no task entity makes the method return without creating tasks.
        // Report form archiving throws inside getTaskEntityName.
        String taskEntityName = getTaskEntityName(option);
        if (Objects.isNull(taskEntityName)) {
            return;
        }
        // Only the organizations left after the permission check are handed to TaskPeriodUtils
        // through the "orgs" variable.
        Set<Long> orgIds = orgls.stream().map(org -> org.getLong("orgid.id")).collect(Collectors.toSet());
        option.setVariableValue("orgs", SerializationUtils.serializeToBase64(orgIds));
        DynamicObjectCollection entryentities = dynamicObject.getDynamicObjectCollection("entryentity");
        // The distinct intelligent-archive ranges of the scheme's entries, with the electronic
        // statement default applied. They go to TaskDao.buildTasks together with the
        // per-organization periods.
        Set<String> aiRanges = entryentities.stream()
                .map(ArchiveOpService::getAiArchive)
                .collect(Collectors.toSet());
        //获取所有期间
        Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>>
                orgIdsFourTuple = TaskPeriodUtils.getPeriodIdsAiExecute(option);
        //创建归档任务
        List<Tuple<DynamicObject, String>> tasksTuple = TaskDao.buildTasks(option, orgIdsFourTuple, aiRanges);
        // Tasks are saved in a new transaction that commits on its own. A failed save result is
        // turned into an exception, which rolls this transaction back and aborts the whole scheme
        // before any task runs.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] tasks = tasksTuple.stream().map(o -> o.item1).toArray(DynamicObject[]::new);
                OperateOption operateOption = OperateOption.create();
                OperationResult result = OperationServiceHelper.executeOperate("save", taskEntityName, tasks, operateOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        // Maps organization id to its entry so messages can name the organization.
        // Collectors.toMap throws IllegalStateException if two entries share an organization id.
        Map<Long, DynamicObject> orglsMap = orgls.stream().collect(Collectors.toMap(
                org -> org.getLong("orgid.id"), org -> org));
        for (Tuple<DynamicObject, String> tuple : tasksTuple) {
            DynamicObject task = tuple.item1;
            String aiRange = tuple.item2;
            Long orgId = task.getLong("org_id");
            DynamicObject orgObj = orglsMap.get(orgId);
            // Only tasks whose status is "0" are run. Status "4" tasks are reported with their
            // stored error, and tasks in any other status are skipped without a message.
            if (!"0".equals(task.getString("taskstatus"))) {
                if ("4".equals(task.getString("taskstatus"))) {
                    errorMessages.add(String.format(ResManager.loadKDString("归档方案“%1$s”，组织“%2$s”，归档失败，失败原因“%3$s”",
                                    "ArchiveOpService_21", "fi-aef-opplugin", new Object[0]),
                            dynamicObject.getString("name"),
                            orgObj.getString("orgid.name"),
                            task.getString("error")));
                }
                continue;
            }
            // Writes this task's organization, period or date range, and AI range into the shared
            // option, replacing the previous task's values before the lock key is built.
            buildOption(option, task, aiRange);
            option.setVariableValue("pageId", pageId);
            Long taskId = task.getLong("id");
            Date beginTime = new Date();
            TaskDao.startTask(taskId, taskEntityName, beginTime);
            try {
                option.setVariableValue("taskId", String.valueOf(taskId));
                option.setVariableValue("taskEntityName", taskEntityName);
                archieveFromArchievePage(option, pageId);
                TaskDao.finishTask(taskId, taskEntityName, beginTime);
            } catch (Exception e) {
                logger.error(e);
                errorMessages.add(String.format(ResManager.loadKDString("归档方案“%1$s”，组织“%2$s”，归档失败，失败原因“%3$s”",
                                "ArchiveOpService_21", "fi-aef-opplugin", new Object[0]),
                        dynamicObject.getString("name"),
                        orgObj.getString("orgid.name"),
                        e.getMessage()));
                String string = ExceptionUtils.getExceptionStackTraceMessage(e);
                if (e instanceof KDBizException) {
                    TaskDao.failTask(taskId, taskEntityName, e.getMessage(), beginTime);
                } else {
                    TaskDao.failTask(taskId, taskEntityName, string, beginTime);
                }
            }
        }
        // All collected messages are thrown together as the exception argument, and
        // handleKDBizException later splits them into one error each.
        if (!errorMessages.isEmpty()) {
            throw new KDBizException(new ErrorCode("common", "errorMessages"), errorMessages);
        }
    }

    /**
     * 分录的智能归档范围：电子对账单未设置时为 "1"
     */
    private static String getAiArchive(DynamicObject entryentity) {
        // The same default must apply both when tasks are grouped by range and when buildSchemes
        // filters entries by aiRange; otherwise statement entries would not match their task.
        // Example: an electronic statement entry with an empty range gives "1". Any other bill
        // type returns its stored value, which may be null.
        String billType = entryentity.getString("billtype.id");
        String aiarchive = entryentity.getString("aiarchive");
        if ("bei_elecstatement".equals(billType)) {
            return (aiarchive == null || aiarchive.isEmpty()) ? "1" : aiarchive;
        } else {
            return aiarchive;
        }
    }

    /**
     * Finance and bill archiving share the aef_task entity and tax uses aef_task_tax. Report form
     * is refused with an exception, and any other type gives null.
     */
    private String getTaskEntityName(OperateOption option) {
        String taskEntityName;
        String archivetype = option.getVariableValue("archivetype");
        if ("finance".equals(archivetype) || "bill".equals(archivetype)) {
            taskEntityName = "aef_task";
        } else if ("tax".equals(archivetype)) {
            taskEntityName = "aef_task_tax";
        } else if ("reportform".equals(archivetype)) {
            throw new KDBizException(ResManager.loadKDString("暂不支持合并报表智能方案归档。",
                    "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
        } else {
            return null;
        }
        return taskEntityName;
    }

    /**
     * Copies the scheme id and archive type into the option. app_id is taken from the first entry
     * with a non-blank bill type number; later entries are ignored. If no entry has one, app_id is
     * not written.
     */
    private void buildOption(OperateOption option, DynamicObject archiveScheme) {
        option.setVariableValue("archiveplan", archiveScheme.getString("id"));
        String archivetype = archiveScheme.getString("archivetype");
        option.setVariableValue("archivetype", archivetype);

        DynamicObjectCollection archiveSchemeEntry = archiveScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject dyn : archiveSchemeEntry) {
            String billTypeNumber = dyn.getString("billtype.number");
            if(StringUtils.isNotBlank(billTypeNumber)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
                String appId = dataEntityType.getAppId();
                option.setVariableValue("app_id", appId);
                break;
            }
        }
    }


    /**
     * Turns one task into the option variables a single-organization run expects. For finance, the
     * book type dimension decides whether the id becomes booktype or fadepreuse, and start and end
     * period are the same period. Example: organization 101, period 202 gives periods {101: 202},
     * orgs {101}, startperiod = endperiod = 202. Bill and tax tasks pass a yyyy-MM-dd date range,
     * with a null period mapped to the organization.
     */
    private void buildOption(OperateOption option, DynamicObject task, String aiRange) {
        String archivetype = option.getVariableValue("archivetype");
        if ("finance".equals(archivetype)) {
            String bookstypeDim = task.getString("bookstypedim");
            long bookstypeId = task.getLong("bookstype_id");
            long periodtypeid = task.getLong("periodtype_id");
            long periodId = task.getLong("filingperiod_id");
            Long orgId = task.getLong("org_id");
            if ("bd_accountbookstype".equals(bookstypeDim)) {
                option.setVariableValue("booktype", Long.toString(bookstypeId));
            } else if ("fa_depreuse".equals(bookstypeDim)) {
                option.setVariableValue("fadepreuse", Long.toString(bookstypeId));
                option.setVariableValue("isFa", "true");
            }
            option.setVariableValue("periodtype", Long.toString(periodtypeid));
            option.setVariableValue("periodIds", SerializationUtils.serializeToBase64(Collections.singleton(periodId)));
            option.setVariableValue("periodId", Long.toString(periodId));
            option.setVariableValue("periods",
                    SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, periodId)));
            option.setVariableValue("startperiod", Long.toString(periodId));
            option.setVariableValue("endperiod", Long.toString(periodId));
            option.setVariableValue("orgs", SerializationUtils.serializeToBase64(Collections.singleton(orgId)));
            option.setVariableValue("org", Long.toString(orgId));
            option.setVariableValue("aiRange", aiRange);
        } else if ("bill".equals(archivetype) || "tax".equals(archivetype)) {
            Date startdate = task.getDate("startdate");
            Date enddate = task.getDate("enddate");
            Long orgId = task.getLong("org_id");
            option.setVariableValue("startdate", DateUtil.format(startdate, "yyyy-MM-dd"));
            option.setVariableValue("enddate", DateUtil.format(enddate, "yyyy-MM-dd"));
            option.setVariableValue("periods",
                    SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, null)));
            option.setVariableValue("orgs", SerializationUtils.serializeToBase64(Collections.singleton(orgId)));
            option.setVariableValue("org", Long.toString(orgId));
            option.setVariableValue("aiRange", aiRange);
        } else if ("reportform".equals(archivetype)) {
            throw new KDBizException(ResManager.loadKDString("暂不支持合并报表智能方案归档。",
                    "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
        }
    }

    /**
     * Builds the batches, takes the lock, and then runs and waits for every batch engine. Callers
     * rely on this blocking: they finish or fail the task right after it returns. On the merge
     * report page, the page id and the single batch come from the option; otherwise the scheme is
     * reloaded by its archiveplan id.
     */
    private void archieveFromArchievePage(OperateOption option, String pageId)  {
        List<Future<ArchiveResult>> resultList = new ArrayList<>(16);
        List<SchemeEntry> schemes;
        if (option.containsVariable("mergeRptArchivePage")) {
            pageId = option.getVariableValue("pageId");
            schemes = this.buildSchemesByMergeRpt(option);
            boolean isMergeRptArchiveCheckAuth = SysParamConfig.getBoolean("isMergeRptArchiveCheckAuth", false);
            option.setVariableValue("isMergeRptArchiveCheckAuth", Boolean.toString(isMergeRptArchiveCheckAuth));
        } else {
            // The scheme is reloaded here, not taken from the operation's data entities, so entry
            // fields not listed in preparePropertys are also available to buildSchemes.
            DynamicObject schemeDynamicObject = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(option.getVariableValue("archiveplan")), "aef_archivescheme");
            DynamicObjectCollection archiveSchemeEntry = schemeDynamicObject.getDynamicObjectCollection("entryentity");
            // System parameters are copied into the option because the engines read their settings
            // from it.
            boolean isSupportGeneralledgerNew = SysParamConfig.getBoolean("support_gl_rpt_generalledger_new", false);
            option.setVariableValue("support_gl_rpt_generalledger_new", Boolean.toString(isSupportGeneralledgerNew));
            boolean isFindDirtSourceBills = SysParamConfig.getBoolean("findDirtSourceBills", false);
            option.setVariableValue("findDirtSourceBills", Boolean.toString(isFindDirtSourceBills));
            // Failures while building or splitting batches are logged and rethrown as a business
            // exception carrying only the message.
            try {
                schemes = this.buildSchemes(archiveSchemeEntry, option);
                // 切分归档数据
                schemes = SplitDataUtil.splitData(schemes, option);
            } catch (Exception e) {
                logger.error("切分归档方案失败", e);
                throw new KDBizException(e.getMessage());
            }
        }
        logger.info("schemes.size :{}", schemes.size());
        // An empty batch list is a business error, which the callers record on the task as a
        // failure.
        if (schemes.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("暂无需要归档的数据。",
                    "ArchiveOpService_22", "fi-aef-opplugin", new Object[0]));
        }
        int allcount = 0;
        for (SchemeEntry scheme : schemes) {
            String billType = scheme.getBillType();
            if (!JudgeBillType.isFinaceRpt(billType)) {
                if (!JudgeBillType.isRptFrom(billType)) {
                    allcount += scheme.getIds().size();
                    if ("tax".equals(option.getVariableValue("archivetype"))) {
                        if (scheme.getBillType().equals("tcvat_nsrxx")) {
                            allcount = allcount + 1;
                        }
                    }
                }
            } else {
                if (scheme.getPeriodId() == 0L) {
                    continue;
                }
                allcount++;
            }
        }

        logger.info("allcount :{}", allcount);
        // These variables must be in the option before the engines are created, because every
        // engine receives the same option instance.
        option.setVariableValue("isReverse", "1");
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
        this.getIsSplitBookParam(option);
        boolean isSupport = SysParamConfig.getBoolean("support_fi_archive_new", true);
        // The platform pool is used unless the parameter is set to something other than "true".
        // Example: "" or null gives true, "false" gives false, and "abc" also gives false via
        // Boolean.parseBoolean.
        String enablePlatformThreadPoolStr = FiBillParamUtil.getStringValue("83bfebc8000002ac", "/T89/HOQNVSV",
                "enableplatformthreadpool", null, false);
        boolean enablePlatformThreadPool = StringUtils.isEmpty(enablePlatformThreadPoolStr)
                || Boolean.parseBoolean(enablePlatformThreadPoolStr);
        // Every batch comes from one scheme, and the list is known to be non-empty here, so the
        // first batch's scheme id scopes the lock.
        long schemeId = schemes.get(0).getSchemeId();
        // 归档加锁
        DLock dLock = requireMutexFromDLock(option, schemeId);
        if (Objects.isNull(dLock)) {
            String message = ResManager.loadKDString("归档失败，已有在归档中的任务，请等待任务完成后再试。",
                    "AbstractArchiveLogicUnit_2", "fi-aef-common", new Object[0]);
            throw new KDBizException(message);
        }
        // The lock stays held until every future has completed, and finally releases it even when
        // a submission or task update throws.
        try {
            int batchcount = schemes.size();
            option.setVariableValue("batchcount", batchcount + "");
            // Every route sets taskId before calling; a missing value would make Long.valueOf
            // throw outside the batch loop.
            Long taskId = Long.valueOf(option.getVariableValue("taskId"));
            String taskEntityName = option.getVariableValue("taskEntityName");
            option.setVariableValue("traceid", RequestContext.get().getTraceId());
            TaskDao.updateTask(taskId, taskEntityName, batchcount);
            for (SchemeEntry scheme : schemes) {
                Future<ArchiveResult> future;
                // support_fi_archive_new (default true) picks the engine class, and the
                // thread-pool flag picks the pool. The two choices are independent, giving four
                // combinations.
                if (isSupport) {
                    if (enablePlatformThreadPool) {
                        future = ThreadService.submit(new ArchiveEngineImpl(scheme, option), TaskType.AEF_ARCHIVE_TASK);
                    } else {
                        future = threadPoolCash.submit(new ArchiveEngineImpl(scheme, option));
                    }
                } else {
                    if (enablePlatformThreadPool) {
                        future = ThreadService.submit(new ArchivePageEngin(scheme, option), TaskType.AEF_ARCHIVE_TASK);
                    } else {
                        future = threadPoolCash.submit(new ArchivePageEngin(scheme, option));
                    }
                }
                resultList.add(future);
            }
            // Success starts as true and turns false if any batch reports failure or its future
            // throws. Future.get blocks, so the method returns only after every batch has
            // finished.
            getOperationResult().setSuccess(true);
            for (Future<ArchiveResult> taskResult : resultList) {
                try {
                    if (!taskResult.get().getIsSuccess()) {
                        getOperationResult().setSuccess(false);
                    }
                } catch (Exception e) {
                    logger.error(e);
                    getOperationResult().setSuccess(false);
                }
            }
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 归档加锁
     *
     * @param option  option
     * @param schemeId
     */
    private DLock requireMutexFromDLock(OperateOption option, long schemeId) {
        List<DynamicObject> errDynObjList = new ArrayList<>(1);
        String archiveType = option.getVariableValue("archivetype");
        String uniqueKey = getLockKey(option, archiveType, schemeId);
        DLock dLock = DLock.create(uniqueKey).fastMode();
        if (dLock.tryLock()) {
            logger.info("获取到了锁：{}", uniqueKey );
            return dLock;
        }
        String errorMsg = String.format(ResManager.loadKDString("归档类型：%1$s，获取锁失败：%2$s。",
                "ArchiveOpService_17", "fi-aef-opplugin", new Object[0]), archiveType, uniqueKey);
        errDynObjList.add(LogUtil.generateArchiveErrorLog("", 0L,
                schemeId, "1", "", errorMsg));
        logger.error("获取不到锁：{}", uniqueKey);
        //保存错误日志，保存失败时回滚事务
        if (CollectionUtils.isNotEmpty(errDynObjList)) {
            try (TXHandle tx = TX.requiresNew("ArchiveOpService")) {
                try {
                    LogUtil.saveErrorLog(errDynObjList);
                } catch (Exception e) {
                    tx.markRollback();
                }
            }
        }
        return null;
    }

    /**
     * Builds the lock key from the archive type and the scope that must not run twice at once.
     * Examples: finance with org 101, booktype 7, period 202 gives
     * "archiveMutexKey:finance:101:7:202"; without booktype it gives
     * "archiveMutexKey:finance:101:202"; bill gives "archiveMutexKey:bill:101", locking the whole
     * organization whatever the dates. An archive type not listed here gives "archiveMutexKey:",
     * which all such runs share.
     */
    private String getLockKey(OperateOption option, String archiveType, long schemeId) {
        String uniqueKey = "";
        if ("finance".equals(archiveType)) {
            boolean isFa = Boolean.parseBoolean(option.getVariableValue("isFa"));
            long orgId = Long.parseLong(option.getVariableValue("org"));
            // The period defaults to "0" when it is absent, so keys for runs without a period
            // still parse.
            long periodId = Long.parseLong(option.getVariableValue("periodId", "0"));
            if (isFa) {
                String depreUseId = option.getVariableValue("fadepreuse");
                uniqueKey = archiveType + ":" + orgId + ":" + depreUseId + ":" + periodId;
            } else {
                String bookType = "";
                if (option.containsVariable("booktype")) {
                    bookType = option.getVariableValue("booktype");
                }

                if (!"".equals(bookType)) {
                    uniqueKey = archiveType + ":" + orgId + ":" + bookType + ":" + periodId;
                } else {
                    uniqueKey = archiveType + ":" + orgId + ":" + periodId;
                }
            }
        } else if ("bill".equals(archiveType)) {
            long orgId = Long.parseLong(option.getVariableValue("org"));
            uniqueKey = archiveType + ":" + orgId;
        } else if ("reportform".equals(archiveType)) {
            String bcmScene = "";
            if (option.containsVariable("bcmscene")) {
                bcmScene = option.getVariableValue("bcmscene");
            }
            String bcmFy = "";
            if (option.containsVariable("bcmfy")) {
                bcmFy = option.getVariableValue("bcmfy");
            }
            String bcmPeriod = "";
            if (option.containsVariable("bcmperiod")) {
                String bcmperiodJson = option.getVariableValue("bcmperiod");
                Map<Long, String> bcmPeriodMap = (Map<Long, String>) SerializationUtils
                        .deSerializeFromBase64(bcmperiodJson);
                // The report form period is the first key of the deserialized period map, or 0
                // when the map is empty.
                bcmPeriod = String.valueOf(bcmPeriodMap.keySet().stream().findFirst().orElse(0L));
            }
            uniqueKey = archiveType + ":" + schemeId + ":" + bcmScene + ":" + bcmFy + ":" + bcmPeriod;
        } else if ("tax".equals(archiveType)) {
            String org = option.getVariableValue("org");
            uniqueKey = archiveType + ":" + org;
        }
        return ARCHIVE_MUTEX_KEY + ":" + uniqueKey;
    }




    /**
     * Defaults to true and is stored as "true" or "false" for the engines to read.
     */
    private void getIsSplitBookParam(OperateOption option) {
        boolean issplitbookstr = SysParamConfig.getBoolean("issplitbook", true);
        option.setVariableValue("issplitbook", Boolean.toString(issplitbookstr));
    }

    /**
     * Turns scheme entries into archive batches. Report form entries each become one aef_rpt batch
     * without attachments. Other entries are filtered by aiRange and checked against the enabled
     * print templates. If any bill type lacks an enabled template, the whole build is aborted.
     */
    private List<SchemeEntry> buildSchemes(DynamicObjectCollection archiveSchemeEntry,
                                           OperateOption option) {
        List<SchemeEntry> schemes = new ArrayList<>();
        if ("reportform".equals(option.getVariableValue("archivetype"))) {
            // Report form schemes cannot run from intelligent execution, even when reached through
            // this method.
            if (JudgePageUtil.isFromIntellexec(option)) {
                throw new KDBizException(
                        ResManager.loadKDString("暂不支持合并报表智能方案归档。",
                                "ArchiveOpService_13", "fi-aef-opplugin", new Object[0]));
            }
            boolean isMergeRptArchiveCheckAuth = SysParamConfig.getBoolean("isMergeRptArchiveCheckAuth", false);
            option.setVariableValue("isMergeRptArchiveCheckAuth", Boolean.toString(isMergeRptArchiveCheckAuth));
            for (DynamicObject scheme : archiveSchemeEntry) {
                SchemeEntry entry = new SchemeEntry();
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                entry.setArchiverange(scheme.getString("largesamplejson_tag"));
                entry.setBillType("aef_rpt");
                entry.setArchieveAttach("0");
                schemes.add(entry);
            }
        } else {
            // Built once for all entries, so the template lookups run once per build rather than
            // once per entry.
            Map<String, Integer> templateStatusMap = getTemplateStatusMap(archiveSchemeEntry);
            LogUtil.printLog(logger, ResManager.loadKDString("本次归档所有分录模板为：{}",
                    "ArchiveOpService_14", "fi-aef-opplugin", new Object[0]), templateStatusMap);
            Set<String> noTemplatebill = new HashSet<>();
            // aiRange is set only by buildOption for intelligent tasks. When it is blank, every
            // entry is kept; otherwise only entries whose range, after the electronic statement
            // default, equals it.
            String aiRange = option.getVariableValue("aiRange", "");
            for (DynamicObject scheme : archiveSchemeEntry) {
                if (StringUtils.isNotBlank(aiRange) && !aiRange.equals(getAiArchive(scheme))) {
                    continue;
                }
                SchemeEntry entry = new SchemeEntry();
                String printsampleId = scheme.getString("printsampleid");
                String printtemplate_tag = scheme.getString("printtemplate_tag");
                List<String> templatenumbers = new ArrayList<>(2);
                List<PrintTemplate> templateList = new ArrayList<>(2);
                // Templates are kept only if they are enabled in one of the two print template
                // sources. Each kept template gets its source as its print type, and the filtered
                // list is what is stored on the entry.
                if (StringUtils.isNotBlank(printtemplate_tag)) {
                    templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                    templateList = templateList.stream()
                            .filter(template -> templateStatusMap.containsKey(template.getTemplateNumber()))
                            .collect(Collectors.toList());
                    if (templateList.size() > 0) {
                        for (PrintTemplate printTemplate : templateList) {
                            printTemplate.setPrintType(templateStatusMap.get(printTemplate.getTemplateNumber()));
                        }
                    }
                    templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber).collect(Collectors.toList());
                    entry.setPrintTemplatetag(SerializationUtils.toJsonString(templateList));
                }
                String billType = scheme.getString("billtype.number");
                String archiveType = option.getVariableValue("archivetype");
                // Tax entries are added right away. buildTaxEntry does their template check and
                // puts bill types without templates into noTemplatebill.
                if("tax".equals(archiveType)){
                    buildTaxEntry(entry, option, scheme, templateStatusMap, noTemplatebill);
                    schemes.add(entry);
                    continue;
                }
                // Electronic statements skip the print template check and always produce a batch.
                if ("bei_elecstatement".equals(billType)) {
                    entry.setBillType(billType);
                    MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                    String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                    entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                    entry.setApplicationId(appid);
                    buildElecEntry(entry, option, scheme);
                    schemes.add(entry);
                    continue;
                }
                Set<String> allTemplateNumbers = templateStatusMap.keySet();
                templatenumbers.retainAll(allTemplateNumbers);
                // An entry is kept when its print sample is enabled or at least one listed
                // template survived filtering. Otherwise its bill type is collected for the error
                // below.
                if (templateStatusMap.containsKey(printsampleId) || templatenumbers.size() > 0) {
                    entry.setBillType(billType);
                    MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                    String applicationId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                    entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                    entry.setApplicationId(applicationId);
                    entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                    entry.setPrintsampleId(printsampleId);
                    if (StringUtils.isNotBlank(printsampleId)) {
                        entry.setPrintType(templateStatusMap.get(printsampleId));
                    }
                    entry.setArchieveAttach(scheme.getString("isneedattachfile"));
                    entry.setArchieveProcessAttach(scheme.getString("isneedprocessattachfile"));
                    entry.setAttachtabJson(scheme.getString("attachtabJson"));
                    entry.setPageId(option.getVariableValue("pageId"));
                    entry.setUploadWay(option.getVariableValue("uploadway"));
                    // Bill archiving carries the date field and the range JSON used to select
                    // bills.
                    if ("bill".equals(option.getVariableValue("archivetype"))) {
                        entry.setDateField(scheme.getString("datefield"));
                        entry.setArchiverange(scheme.getString("archiverangejson"));
                    }
                    // Vouchers also map each referenced bill type to its sample id and full
                    // Printsample from largesamplejson_tag. If a bill type repeats, the last one
                    // in the list wins.
                    if ("gl_voucher".equals(billType)) {
                        entry.setArchiverange(scheme.getString("archiverangejson"));
                        String largesamplejson_tag = scheme.getString("largesamplejson_tag");
                        if (!StringUtils.isEmpty(largesamplejson_tag)) {
                            Map<String, String> map = new HashMap<>(16);
                            Map<String, Printsample> refBillInfoMap = new HashMap<>(16);
                            List<Printsample> list = SerializationUtils.fromJsonStringToList(largesamplejson_tag,
                                    Printsample.class);
                            for (Printsample printsample : list) {
                                map.put(printsample.getBillType(), printsample.getRefbillsampleid());
                                refBillInfoMap.put(printsample.getBillType(), printsample);
                            }
                            entry.setRefBillTempInfo(map);
                            entry.setRefBillAllInfo(refBillInfoMap);
                        }
                    }
                    schemes.add(entry);
                } else {
                    noTemplatebill.add(billType);
                }
            }
            // Thrown after the loop so every bill type without a template is named at once.
            // Example: display names A and B give "A,B" once the trailing comma is cut.
            if (!noTemplatebill.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String s : noTemplatebill) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(s);
                    sb.append(type.getDisplayName()).append(',');
                }
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%s没有可用模板。",
                                "ArchiveOpService_3", "fi-aef-opplugin", new Object[0]),
                                sb.substring(0, sb.length() - 1)));
            }
        }
        return schemes;
    }

    /**
     * 获取模板状态map，key==模板编码，val==模板来源：1 bas_manageprinttpl 中启用的模板，2 bos_manageprinttpl 中启用的模板
     *
     * @param archiveSchemeEntry
     * @return
     */
    private Map<String, Integer> getTemplateStatusMap(DynamicObjectCollection archiveSchemeEntry) {
        // Two queries. Numbers found enabled in bas_manageprinttpl are removed from the list
        // before bos_manageprinttpl is queried, so a template enabled in both is marked 1.
        // Example: [T1, T2] with T1 enabled in the first source and T2 in the second gives {T1: 1,
        // T2: 2}. A number enabled in neither is absent, and callers treat it as having no
        // template.
        Map<String, Integer> map = new HashMap<>();

        List<String> allList = new ArrayList<>();
        for (DynamicObject schemeEntry : archiveSchemeEntry) {
            String printFormId = schemeEntry.getString("printsampleid");
            String printtemplate_tag = schemeEntry.getString("printtemplate_tag");
            if (StringUtils.isNotBlank(printFormId)) {
                allList.add(printFormId);
            }
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag,
                        PrintTemplate.class);
                List<String> templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber)
                        .collect(Collectors.toList());
                allList.addAll(templatenumbers);
            }
        }
        List<String> oldList = new ArrayList<>();
        QFilter qFilter = new QFilter("enable", "=", "1");
        QFilter qFilter1 = new QFilter("printtplid.number", "in", allList);
        DynamicObjectCollection printsamples = QueryServiceHelper.query("bas_manageprinttpl",
                "printtplid.number,enable", new QFilter[]{qFilter, qFilter1});
        for (DynamicObject printsample : printsamples) {
            oldList.add(printsample.getString("printtplid.number"));
            map.put(printsample.getString("printtplid.number"), 1);
        }
        // removeAll drops every occurrence, so a number repeated across entries is not queried
        // again in the second source.
        allList.removeAll(oldList);

        QFilter qFilter2 = new QFilter("printtplid.number", "in", allList);
        DynamicObjectCollection newPrintsamples = QueryServiceHelper.query("bos_manageprinttpl",
                "printtplid.number,enable", new QFilter[]{qFilter, qFilter2});
        for (DynamicObject printsample : newPrintsamples) {
            if (!map.containsKey(printsample.getString("printtplid.number"))) {
                map.put(printsample.getString("printtplid.number"), 2);
            }
        }
        return map;
    }

    /**
     * Records a fatal error that is not tied to any scheme record, using the message as the title
     * as well.
     */
    private void addErrorInfo(String str) {
        OperateErrorInfo temp = new OperateErrorInfo(str, ErrorLevel.FatalError, 0);
        temp.setMessage(str);
        temp.setTitle(str);
        OperationResult res = getOperationResult();
        res.addErrorInfo(temp);
    }

    /**
     * Builds the single merge report batch from option variables only. An empty archiveplan leaves
     * the scheme id unset, and the attachment flag defaults to "0".
     */
    private List<SchemeEntry> buildSchemesByMergeRpt(OperateOption option) {
        List<SchemeEntry> schemes = new ArrayList<>();
        SchemeEntry entry = new SchemeEntry();
        String schemaId = option.getVariableValue("archiveplan");
        if (!schemaId.isEmpty()) {
            entry.setSchemeId(Long.parseLong(schemaId));
        }
        entry.setPageId(option.getVariableValue("pageId"));
        entry.setUploadWay(option.getVariableValue("uploadway"));
        entry.setArchiverange(option.getVariableValue("mergeRptArchiveRangeJsonInfo"));
        entry.setArchieveAttach(option.getVariableValue("isneedattachfile", "0"));
        entry.setBillType("aef_rpt");
        schemes.add(entry);
        return schemes;
    }

    /**
     * True as soon as one entry's bill type is one of the two fixed-asset bill types. Its result
     * is written to the isFa option variable.
     */
    private boolean isFa(DynamicObject archiveScheme) {
        DynamicObjectCollection entitys = archiveScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entitys) {
            if ("fa_card_fin".equals(entity.getString("billtype.number"))
                    || "fa_rpt_card".equals(entity.getString("billtype.number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the batch fields an electronic statement needs. No print template fields are set,
     * because these entries skip the template check.
     */
    private void buildElecEntry(SchemeEntry entry, OperateOption option, DynamicObject scheme) {
        entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
        entry.setArchieveAttach(scheme.getString("isneedattachfile"));
        entry.setArchieveProcessAttach(scheme.getString("isneedprocessattachfile"));
        entry.setPageId(option.getVariableValue("pageId"));
        entry.setUploadWay(option.getVariableValue("uploadway"));
        entry.setDateField(scheme.getString("datefield"));
        entry.setArchiverange(scheme.getString("archiverangejson"));
    }

    /**
     * The taxarchivedata value in the entry's archiverangereport JSON decides how the batch is
     * filled. "bill" applies the same template rule as buildSchemes. "tccit" needs no template and
     * sets an empty print sample id. Both copy the report range JSON onto the batch.
     */
    private void buildTaxEntry(SchemeEntry entry, OperateOption option, DynamicObject scheme,
                               Map<String, Integer> templateStatusMap, Set<String> noTemplatebill) {
        Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(scheme.getString("archiverangereport"), Map.class);
        String taxarchivedata = (String) rangeMap.get("taxarchivedata");
        String billType = scheme.getString("billtype.number");
        if ("bill".equals(taxarchivedata)) {
            String printsampleId = scheme.getString("printsampleid");
            // Reads the template tag that buildSchemes already stored on the entry after
            // filtering, so a non-empty list here means at least one enabled template.
            // buildSchemes must set it before calling this method.
            String printtemplate_tag = entry.getPrintTemplatetag();
            List<String> templatenumbers = new ArrayList<>(2);
            if (StringUtils.isNotBlank(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag,
                        PrintTemplate.class);
                templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber)
                        .collect(Collectors.toList());
            }
            // A missing template is only recorded here. buildSchemes throws after all entries have
            // been checked.
            if (templateStatusMap.containsKey(printsampleId) || templatenumbers.size() > 0) {
                entry.setBillType(billType);
                MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
                String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
                entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
                entry.setApplicationId(appid);
                entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
                entry.setPrintsampleId(printsampleId);
                if (StringUtils.isNotBlank(printsampleId)) {
                    entry.setPrintType(templateStatusMap.get(printsampleId));
                }
                entry.setArchieveAttach(scheme.getString("isneedattachfile"));
                entry.setArchieveProcessAttach(scheme.getString("isneedprocessattachfile"));
                entry.setAttachtabJson(scheme.getString("attachtabJson"));
                entry.setPageId(option.getVariableValue("pageId"));
                entry.setUploadWay(option.getVariableValue("uploadway"));
                entry.setDateField(scheme.getString("datefield"));
                entry.setArchiverange(scheme.getString("archiverangejson"));
                entry.setArchiverangeReport(scheme.getString("archiverangereport"));
            } else {
                noTemplatebill.add(billType);
            }
        }
        if ("tccit".equals(taxarchivedata)) {
            entry.setBillType(billType);
            MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
            String appid = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
            entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
            entry.setApplicationId(appid);
            entry.setSchemeId(Long.parseLong(((DynamicObject) scheme.getParent()).getPkValue() + ""));
            entry.setPrintsampleId("");
            entry.setArchieveAttach(scheme.getString("isneedattachfile"));
            entry.setArchieveProcessAttach(scheme.getString("isneedprocessattachfile"));
            entry.setAttachtabJson(scheme.getString("attachtabJson"));
            entry.setPageId(option.getVariableValue("pageId"));
            entry.setUploadWay(option.getVariableValue("uploadway"));
            entry.setDateField(scheme.getString("datefield"));
            entry.setArchiverange(scheme.getString("archiverangejson"));
            entry.setArchiverangeReport(scheme.getString("archiverangereport"));
        }
    }
}
