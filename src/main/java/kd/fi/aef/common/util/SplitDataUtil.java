/*
 * Splits scheme entries into the batches the archive engine runs, and archive records into the
 * entries it reverses.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.entity.SchemeEntry;

public class SplitDataUtil {
	/** 每批归档的单据数 */
	private static final int BATCH_SIZE = 200;

	/**
	 * Per entry, the rows to archive minus those already archived, in batches; an entry with
	 * nothing to archive drops out. A finance report is one entry carrying the period.
	 */
	@SuppressWarnings("unchecked")
	public static List<SchemeEntry> splitData(List<SchemeEntry> schemes, OperateOption option) {
		// Entries keep their input order, and the batches of one entry follow each other.
		List<SchemeEntry> result = new ArrayList<>();
		// With no archivetype, the value "" picks aef_acelre records and the date-range branch.
		String archiveType = option.getVariableValue("archivetype", "");
		for (SchemeEntry scheme : schemes) {
			String billType = scheme.getBillType();
			// The merged report passes through without ids; the engine prints it once.
			if (JudgeBillType.isRptFrom(billType)) {
				result.add(scheme);
				continue;
			}
			if (JudgeBillType.isFinaceRpt(billType)) {
				// With no periodId the period is 0.
				scheme.setPeriodId(Long.parseLong(option.getVariableValue("periodId", "0")));
				result.add(scheme);
				continue;
			}
			List<QFilter> filters = new ArrayList<>();
			// Every bill entry needs a numeric org, since Long.valueOf throws otherwise.
			filters.add(new QFilter("org", "=", Long.valueOf(option.getVariableValue("org"))));
			if ("finance".equals(archiveType)) {
				filters.add(new QFilter("period", "=", Long.valueOf(option.getVariableValue("periodId", "0"))));
				// 固定资产按折旧用途，其余按账簿类型
				boolean isFa = Boolean.parseBoolean(option.getVariableValue("isFa"));
				// A book filter is added only when the option holds that variable.
				if (!isFa && option.containsVariable("booktype")) {
					filters.add(new QFilter("booktype", "=", Long.valueOf(option.getVariableValue("booktype"))));
				}
				if (isFa && option.containsVariable("fadepreuse")) {
					filters.add(new QFilter("depreuse", "=", Long.valueOf(option.getVariableValue("fadepreuse"))));
				}
			} else if (StringUtils.isNotBlank(scheme.getDateField())) {
				// A blank date parses to null and leaves that side of the range open.
				Date start = DateUtil.parse(option.getVariableValue("startdate"), "yyyy-MM-dd");
				Date end = DateUtil.parse(option.getVariableValue("enddate"), "yyyy-MM-dd");
				if (start != null) {
					filters.add(new QFilter(scheme.getDateField(), ">=", start));
				}
				if (end != null) {
					// 结束日期当天全天
					filters.add(new QFilter(scheme.getDateField(), "<", new Date(end.getTime() + 24L * 3600 * 1000)));
				}
			}
			// The range is a JSON object; each key is a field that must equal its value.
			if (StringUtils.isNotBlank(scheme.getArchiverange())) {
				((Map<String, Object>) SerializationUtils.fromJsonString(scheme.getArchiverange(), Map.class))
						.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
			}
			if (StringUtils.isNotBlank(scheme.getArchiverangeReport())) {
				// Only taxticcttype is read from the report range.
				Object ticctType = SerializationUtils.fromJsonString(scheme.getArchiverangeReport(), Map.class).get("taxticcttype");
				if (ticctType != null) {
					filters.add(new QFilter("taxticcttype", "=", ticctType));
				}
			}
			List<Long> ids = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query(billType, "id", filters.toArray(new QFilter[0]))) {
				ids.add(row.getLong("id"));
			}
			// 已归档的单据不再归档
			QFilter archived = new QFilter("billtype.number", "=", billType).and("billid", "in", ids);
			Set<Long> archivedIds = new HashSet<>();
			for (DynamicObject record : QueryServiceHelper.query(ArchivePageEngin.recordEntity(billType, archiveType),
					"billid", archived.toArray())) {
				archivedIds.add(record.getLong("billid"));
			}
			ids.removeAll(archivedIds);
			// Example: 450 remaining ids give batches of 200, 200 and 50, which become three
			// entries. No ids give no batch, so the entry drops out.
			for (List<Long> batch : ArchieveBatchUtil.splitIds(ids.toArray(), BATCH_SIZE)) {
				// Each batch gets its own entry with its own id list.
				result.add(scheme.copy(batch));
			}
		}
		return result;
	}

	/** Bill archive records (aef_acelre), one entry a bill type. */
	public static List<SchemeEntry> splitReverseFilingData(List<Long> ids, OperateOption option) {
		return splitReverse(ids, "aef_acelre");
	}

	/** Report archive records (aef_acelre_rpt), one entry a bill type. */
	public static List<SchemeEntry> splitReverseRpt(List<Long> ids) {
		return splitReverse(ids, "aef_acelre_rpt");
	}

	/** Tax archive records (aef_acelre_tax), one entry a bill type. */
	public static List<SchemeEntry> splitReverseTax(List<Long> ids) {
		return splitReverse(ids, "aef_acelre_tax");
	}

	private static List<SchemeEntry> splitReverse(List<Long> ids, String recordEntity) {
		Map<String, List<Long>> idsByType = new LinkedHashMap<>();
		// Ids with no record are simply absent from the grouping.
		for (DynamicObject record : QueryServiceHelper.query(recordEntity, "id,billtype", new QFilter("id", "in", ids).toArray())) {
			// Grouped in query order by each record's bill type, in either of its stored forms.
			idsByType.computeIfAbsent(billTypeOf(record), k -> new ArrayList<>()).add(record.getLong("id"));
		}
		List<SchemeEntry> entries = new ArrayList<>(idsByType.size());
		idsByType.forEach((billType, recordIds) -> {
			SchemeEntry entry = new SchemeEntry();
			entry.setBillType(billType);
			// Only the bill type and record ids are set; every other field keeps its default.
			entries.add(entry.copy(recordIds));
		});
		return entries;
	}

	/** The bill type reference an archive or image-path record holds. */
	public static DynamicObject billTypeRef(String billType) {
		DynamicObject type = new DynamicObject("billtype");
		type.set("id", billType);
		// Both id and number hold the bill type number.
		type.set("number", billType);
		return type;
	}

	/** An archive record's bill type: a reference, or plain text on report records. */
	public static String billTypeOf(DynamicObject record) {
		// The instanceof test picks the reading that fits the stored form.
		return record.get("billtype") instanceof DynamicObject ? record.getString("billtype.number") : record.getString("billtype");
	}
}
