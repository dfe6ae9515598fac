/*
 * Archives one scheme entry, or with isReverse "2" reverses its archive records. Each bill is
 * printed with the entry's templates, gets its attachments and, for a voucher, its source bills,
 * is uploaded through the upload way's handler and recorded in aef_acelre (aef_acelre_tax for
 * tax). A finance report or the merged report is printed as a report under a bill id of its own,
 * a finance report recorded in aef_acelre_rpt. A failing bill is an error message of the result.
 */
package kd.fi.aef.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.output.IDocumentServerHandler;

/**
 * Each instance runs one scheme entry on its own; call starts a new ArchiveResult every time and
 * only reads the entry and option. The fields are protected so that the ArchiveEngineImpl subclass
 * works on them unchanged.
 */
public class ArchivePageEngin implements Callable<ArchiveResult> {
	private static final Log logger = LogFactory.getLog(ArchivePageEngin.class);
	/**
	 * On archiving, its ids are bill ids of one batch. On reversal they are archive record ids, as
	 * SplitDataUtil.splitReverse groups them.
	 */
	protected final SchemeEntry scheme;
	/**
	 * Carries the run's variables: uploadway, archivetype, isReverse, org, isFa, booktype or
	 * fadepreuse.
	 */
	protected final OperateOption option;

	public ArchivePageEngin(SchemeEntry scheme, OperateOption option) {
		this.scheme = scheme;
		this.option = option;
	}

	/** The archive records of a bill type: finance reports, tax bills, or the others. */
	public static String recordEntity(String billType, String archiveType) {
		// The report test comes first, so a finance report goes to aef_acelre_rpt even with
		// archivetype "tax". SplitDataUtil uses this same choice to find bills already archived,
		// so the two sides always look in the entity written here.
		if (JudgeBillType.isFinaceRpt(billType)) {
			return "aef_acelre_rpt";
		}
		return "tax".equals(archiveType) ? "aef_acelre_tax" : "aef_acelre";
	}

	/**
	 * The result starts successful. Only a failing bill or a failed reversal turns it false, and
	 * one failure marks the whole run failed.
	 */
	@Override
	public ArchiveResult call() throws Exception {
		ArchiveResult result = new ArchiveResult();
		String billType = scheme.getBillType();
		result.getBillTypes().add(billType);
		// The option's uploadway, which ArchiveUtil.getServerConfig copies from the server
		// configuration, takes precedence over the entry's own.
		String uploadWay = option.getVariableValue("uploadway", scheme.getUploadWay());
		IDocumentServerHandler handler = LogicUtils.getDocumentServerByUploadWay(uploadWay);
		// The server is set up once, before any upload or reversal of this run.
		handler.initServer();
		String recordEntity = recordEntity(billType, option.getVariableValue("archivetype", ""));
		// Only the exact text "2" reverses; any other value, or no variable at all, archives.
		if ("2".equals(option.getVariableValue("isReverse"))) {
			// 反归档
			OperationResult reversal = new OperationResult();
			// The ids reversed count as successes, and each error the handler puts into reversal
			// becomes a message.
			result.getSuccessPkIds().addAll(handler.reverse(scheme.getIds(), reversal, recordEntity));
			result.setIsSuccess(reversal.isSuccess());
			for (OperateErrorInfo errorInfo : reversal.getAllErrorInfo()) {
				result.getErrorMessages().add(errorInfo.getMessage());
			}
			return result;
		}
		// A report has no bill ids to loop over, so it is archived once under a newly generated
		// id, and the entry's ids are ignored.
		if (JudgeBillType.isRptFrom(billType) || JudgeBillType.isFinaceRpt(billType)) {
			archive(handler, DBServiceHelper.genGlobalLongId(), uploadWay, recordEntity, result);
		} else {
			// Each bill catches its own failure inside archive, so one bad bill does not stop the
			// rest of the batch.
			for (Long billId : scheme.getIds()) {
				archive(handler, billId, uploadWay, recordEntity, result);
			}
		}
		return result;
	}

	private void archive(IDocumentServerHandler handler, Long billId, String uploadWay, String recordEntity, ArchiveResult result) {
		String billType = scheme.getBillType();
		String billNo = billType + "-" + billId;
		try {
			// Insertion order is kept: templates first, then attachments, then source bills. A
			// later document with the same name replaces an earlier one.
			Map<String, byte[]> documents = new LinkedHashMap<>();
			// Built now but saved only after the upload succeeds, so a failed bill leaves no
			// record and the next split picks it up again.
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject(recordEntity);
			if (JudgeBillType.isRptFrom(billType) || JudgeBillType.isFinaceRpt(billType)) {
				documents.put(billType + ".txt", PrintServiceHelper.printReport(billType, reportParams()));
				// aef_acelre_rpt holds the bill type as text, the other record entities as a
				// reference; SplitDataUtil.billTypeOf reads both forms.
				record.set("billtype", "aef_acelre_rpt".equals(recordEntity) ? billType : SplitDataUtil.billTypeRef(billType));
				// A non-numeric org makes Long.valueOf throw, which fails this report like any
				// other error.
				record.set("org", option.containsVariable("org") ? Long.valueOf(option.getVariableValue("org")) : null);
			} else {
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billType);
				if (bill == null) {
					// A missing bill fails only this bill.
					throw new KDBizException(ResManager.loadKDString("单据不存在。", "ArchivePageEngin_1", "fi-aef-common", new Object[0]));
				}
				billNo = bill.getString("billno");
				for (String template : templates()) {
					documents.put(template + ".txt", PrintServiceHelper.printBill(billType, billId, template));
				}
				// Attachments are added only when the entry's flag is exactly "1".
				if ("1".equals(scheme.getArchieveAttach())) {
					addAttachments(documents, billId);
				}
				if ("gl_voucher".equals(billType)) {
					addSourceBills(documents, billId);
				}
				record.set("billtype", SplitDataUtil.billTypeRef(billType));
				record.set("org", bill.get("org"));
			}
			// If the upload throws, the record is not saved and the id is not counted as a
			// success.
			handler.upload(billType, billId, documents);
			record.set("billid", billId);
			record.set("billno", billNo);
			record.set("wayid", scheme.getSchemeId());
			record.set("uploadway", uploadWay);
			record.set("archivetime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { record });
			// Added last, so an id is a success only once its record is saved.
			result.getSuccessPkIds().add(billId);
		} catch (Exception e) {
			logger.error(e);
			result.setIsSuccess(false);
			// %1$s takes the bill number and %2$s the exception's message.
			String message = String.format(ResManager.loadKDString("单据%1$s归档失败：%2$s", "ArchivePageEngin_0",
					"fi-aef-common", new Object[0]), billNo, e.getMessage());
			result.getErrorMessages().add(message);
			// Type "1" marks a failed archive in aef_errorlog.
			LogUtil.saveErrorLog(Collections.singletonList(
					LogUtil.generateArchiveErrorLog(billType, billId, scheme.getSchemeId(), "1", billNo, message)));
		}
	}

	/** The merged report prints its range; a finance report its org, period and book. */
	private Map<String, Object> reportParams() {
		// Example: isFa "true" gives the key fadepreuse with the option's fadepreuse value. A
		// missing isFa parses as false, which gives booktype.
		Map<String, Object> params = new LinkedHashMap<>();
		if (JudgeBillType.isRptFrom(scheme.getBillType())) {
			params.put("archiverange", scheme.getArchiverange());
			return params;
		}
		params.put("org", option.getVariableValue("org"));
		params.put("period", scheme.getPeriodId());
		// 固定资产按折旧用途，其余按账簿类型
		String book = Boolean.parseBoolean(option.getVariableValue("isFa")) ? "fadepreuse" : "booktype";
		params.put(book, option.getVariableValue(book));
		return params;
	}

	/** The enabled sample and templates of the entry; the bill type's own listing without any. */
	private List<String> templates() {
		// The print sample comes first and counts only when a print type is set. Tag templates
		// follow, with duplicates skipped. Example: sample S1 and tags S1, T2 give S1, T2.
		List<String> templates = new ArrayList<>(2);
		if (StringUtils.isNotBlank(scheme.getPrintsampleId()) && scheme.getPrintType() != null) {
			templates.add(scheme.getPrintsampleId());
		}
		if (StringUtils.isNotBlank(scheme.getPrintTemplatetag())) {
			for (PrintTemplate template : SerializationUtils.fromJsonStringToList(scheme.getPrintTemplatetag(), PrintTemplate.class)) {
				if (!templates.contains(template.getTemplateNumber())) {
					templates.add(template.getTemplateNumber());
				}
			}
		}
		// With neither a sample nor tags, the bill type number itself is used as the template.
		if (templates.isEmpty()) {
			templates.add(scheme.getBillType());
		}
		return templates;
	}

	private void addAttachments(Map<String, byte[]> documents, Long billId) {
		// A blank key list adds nothing, even when the attachment flag is "1".
		if (StringUtils.isBlank(scheme.getAttachtabJson())) {
			return;
		}
		for (String attachKey : SerializationUtils.fromJsonStringToList(scheme.getAttachtabJson(), String.class)) {
			for (DynamicObject attachment : AttachmentServiceHelper.getAttachments(scheme.getBillType(), billId, attachKey)) {
				// The attachment's name is the document name, so two attachments with the same
				// name keep only the last.
				documents.put(attachment.getString("name"), String.valueOf(attachment.get("content")).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A voucher's source bills (ai_daptracker), each printed with its bill type's template. */
	private void addSourceBills(Map<String, byte[]> documents, Long voucherId) {
		// With no template map, no source bill is printed.
		Map<String, String> templates = scheme.getRefBillTempInfo() == null ? Collections.emptyMap() : scheme.getRefBillTempInfo();
		for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid",
				new QFilter("voucherid", "=", voucherId).toArray())) {
			String sourceType = tracker.getString("billtype");
			String template = templates.get(sourceType);
			// Source bill types with no template are skipped. The name holds type, id and
			// template, so type st, id 5, template t gives st_5_t.txt, distinct for each source
			// bill.
			if (StringUtils.isNotBlank(template)) {
				Long sourceId = tracker.getLong("sourcebillid");
				documents.put(sourceType + "_" + sourceId + "_" + template + ".txt", PrintServiceHelper.printBill(sourceType, sourceId, template));
			}
		}
	}
}
