/*
 * Validates an archive scheme before save by walking its "entryentity" rows. Each row gets the
 * checks for the scheme's archive type: finance, bill, report form or tax. Across rows, the code
 * also rejects a repeated bill type, finance rows from more than one app, and a repeated tax
 * report type. Every failure becomes an Error-level message on the scheme, and row numbers in the
 * messages are 1-based.
 */
package kd.fi.aef.validate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveSchemeSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String archivetype = (String) dataEntity.getValue("archivetype");
			DynamicObjectCollection dynObjs = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			// A report-form scheme may hold only one row. It also cannot be changed once an
			// "aef_acelre" record points to it through wayid.
			if ("reportform".equals(archivetype)) {
				if (dynObjs.size() > 1) {
					// 报表任务，不支持配置多分录
					addMessage(dataEntity, ResManager.loadKDString("“归档类型”为报表时，归档数据不支持配置多分录。",
							"ArchiveSchemeSaveValidator_9", "fi-aef-opplugin", new Object[0]), ErrorLevel.Error);
				}
				// 已存在相应的归档记录，不允许修改方案
				Long id = (Long) dataEntity.getBillPkId();
				// The existence lookup only runs for a positive id, so a scheme with a null or
				// non-positive id skips it.
				if (null != id) {
					if (id > 0) {
						QFilter qFilter = new QFilter("wayid", "=", id);
						boolean exists = QueryServiceHelper.exists("aef_acelre", new QFilter[] { qFilter });
						if (exists) {
							addMessage(dataEntity, ResManager.loadKDString("方案已存在对应的归档记录，不能修改。",
									"ArchiveSchemeSaveValidator_7", "fi-aef-opplugin", new Object[0]),
									ErrorLevel.Error);
						}
					}
				}
			}
			// These sets are created again for each scheme, so duplicates are only detected within
			// one scheme's rows.
			Set <String> bills = new HashSet <>(16);
			Set <String> appIdSet = new HashSet <>(16);
			Set <String> ticctTypes = new HashSet <>(16);
			int rowIndex = 0;
			for (DynamicObject dynObj : dynObjs) {
				// The counter is incremented before use, so the first row is reported as row 1.
				rowIndex++;
				String number = dynObj.getString("billtype.number");
				// The current row is compared only with earlier rows, because its own number is
				// added at the end of the loop body. After the first duplicate, the loop stops
				// checking this scheme's remaining rows.
				if (bills.contains(number)) {
					addMessage(dataEntity, ResManager.loadKDString("归档数据的“单据类型”不能重复，请修改。",
							"ArchiveSchemeSaveValidator_8", "fi-aef-opplugin", new Object[0]), ErrorLevel.Error);
					break;
				}
				switch (archivetype) {
					// The cross-app check runs before the common checks and shares appIdSet across
					// all rows of the scheme.
					case "finance":
						// 财务类型校验不能跨应用
						checkFinanceCrossApp(dataEntity, appIdSet, number);
						commonValidate(dataEntity, dynObj, rowIndex);
						break;
					case "bill":
						commonValidate(dataEntity, dynObj, rowIndex);
						// 归档日期
						if (StringUtils.isBlank(dynObj.getString("datefield"))) {
							String format = ResManager.loadKDString("请选择“归档数据”第%s行：“归档日期”。", "ArchiveSchemeSaveValidator_2",
									"fi-aef-opplugin", new Object[0]);
							String content = String.format(format, rowIndex);
							addMessage(dataEntity, content, ErrorLevel.Error);
						}
						// The attachment tab is only required when the row's isneedattachfile is
						// "1".
						if ("1".equals(dynObj.getString("isneedattachfile"))) {
							if (StringUtils.isBlank(dynObj.getString("attachtab"))) {
								String format = ResManager.loadKDString("请选择“归档数据”第%s行：“附件页签”。",
										"ArchiveSchemeSaveValidator_10", "fi-aef-opplugin", new Object[0]);
								String content = String.format(format, rowIndex);
								addMessage(dataEntity, content, ErrorLevel.Error);
							}
						}
						break;
					case "reportform":
						// 校验归档范围
						if (StringUtils.isBlank(dynObj.getString("archiverangereport"))) {
							String format = ResManager.loadKDString("请选择“归档数据”第%s行：“归档范围”。",
									"ArchiveSchemeSaveValidator_3", "fi-aef-opplugin", new Object[0]);
							String content = String.format(format, rowIndex);
							addMessage(dataEntity, content, ErrorLevel.Error);
						}
						break;
					// The report type comes from the JSON in archiverangereport and is matched
					// against types recorded from earlier "tcvat_nsrxx" rows. For example, two
					// such rows both holding the same taxticcttype flag row 2 as a repeat.
					case "tax": {
						Map <String, Object> rangeMap = SerializationUtils
								.fromJsonString(dynObj.getString("archiverangereport"), Map.class);
						String taxticcttype = rangeMap == null ? null : (String) rangeMap.get("taxticcttype");
						if (ticctTypes.contains(taxticcttype)) {
							String format = ResManager.loadKDString("第%s行：“申报表类型不能重复”。",
									"ArchiveSchemeSaveValidator_13", "fi-aef-opplugin", new Object[0]);
							String content = String.format(format, rowIndex);
							addMessage(dataEntity, content, ErrorLevel.Error);
						}
						taxValidate(dataEntity, dynObj, rowIndex);
						break;
					}
					default:
						break;
				}
				// "tcvat_nsrxx" rows record their report type instead of their bill number, so
				// they can repeat as long as the report types differ. "gl_voucher" is never
				// recorded, and blank numbers are ignored.
				if ("tcvat_nsrxx".equals(number)) {
					String string = dynObj.getString("archiverangereport");
					if (StringUtils.isNotBlank(string)) {
						Map <String, Object> rangeMap = SerializationUtils.fromJsonString(string, Map.class);
						String taxticcttype = (String) rangeMap.get("taxticcttype");
						ticctTypes.add(taxticcttype);
					}
				} else if ("gl_voucher".equals(number)) {
					// 凭证允许重复配置，不参与单据类型重复校验
				} else if (StringUtils.isNotBlank(number)) {
					bills.add(number);
				}

			}
		}
	}

	/**
	 * 财务方案校验是否跨应用
	 * 
	 * @param dataEntity
	 * @param appIdSet 应用集合
	 * @param number 单据类型编码
	 */
	private void checkFinanceCrossApp(ExtendedDataEntity dataEntity, Set <String> appIdSet, String number) {
		// Rows with no bill type number are skipped and add no app.
		if (StringUtils.isEmpty(number)) {
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
		String appId = dataEntityType.getAppId();
		appIdSet.add(appId);
		// The set only grows, so once a second app appears, every later row with a number adds
		// another message. For example, rows in apps X, X, Y, X produce messages on rows 3 and 4.
		if (appIdSet.size() > 1) {
			addMessage(dataEntity,
					ResManager.loadKDString("同一个归档方案不能跨应用归档数据。", "ArchiveSchemeSaveValidator_14",
							"fi-aef-opplugin", new Object[0]),
					ErrorLevel.Error);
		}
	}

	/**
	 * 税务归档定义校验
	 *
	 * @param dataEntity
	 * @param dynObj
	 * @param rowIndex
	 */
	private void taxValidate(ExtendedDataEntity dataEntity, DynamicObject dynObj, int rowIndex) {
		// Tax rows always need their archive data and bill type. Extra fields are required
		// depending on the archive data value.
		String taxarchivedata = dynObj.getString("taxarchivedata");
		if (StringUtils.isBlank(taxarchivedata)) {
			String format = ResManager.loadKDString("请选择第%s行：“归档资料”。", "ArchiveSchemeSaveValidator_11",
					"fi-aef-opplugin", new Object[0]);
			String content = String.format(format, rowIndex);
			addMessage(dataEntity, content, ErrorLevel.Error);
		}
		if (StringUtils.isBlank(dynObj.getString("billtype"))) {
			String format = ResManager.loadKDString("请选择“归档数据”第%s行：“单据类型”。",
					"ArchiveSchemeSaveValidator_5", "fi-aef-opplugin", new Object[0]);
			String content = String.format(format, rowIndex);
			addMessage(dataEntity, content, ErrorLevel.Error);
		}
		if ("tccit".equals(taxarchivedata)) {
			// For "tccit", the row's own taxticcttype field must be set; this is separate from the
			// value read from the JSON range.
			if (dynObj.get("taxticcttype") == null) {
				String format = ResManager.loadKDString("请选择第%s行：“申报表类型”。", "ArchiveSchemeSaveValidator_12",
						"fi-aef-opplugin", new Object[0]);
				String content = String.format(format, rowIndex);
				addMessage(dataEntity, content, ErrorLevel.Error);
			}
		}
		// For "bill", tax rows need the same date and template fields as bill-type schemes.
		if ("bill".equals(taxarchivedata)) {
			// 归档日期
			if (StringUtils.isBlank(dynObj.getString("datefield"))) {
				String format = ResManager.loadKDString("请选择“归档数据”第%s行：“归档日期”。", "ArchiveSchemeSaveValidator_2",
						"fi-aef-opplugin", new Object[0]);
				String content = String.format(format, rowIndex);
				addMessage(dataEntity, content, ErrorLevel.Error);
			}
			if (StringUtils.isBlank(dynObj.getString("printtemplate_display"))) {
				String format = ResManager.loadKDString("请选择“归档数据”第%s行：“适用模板”。",
						"ArchiveSchemeSaveValidator_6", "fi-aef-opplugin", new Object[0]);
				String content = String.format(format, rowIndex);
				addMessage(dataEntity, content, ErrorLevel.Error);
			}
		}
	}

	/**
	 * 通用校验：单据类型、适用模板
	 * 
	 * @param dataEntity
	 * @param dynObj
	 * @param rowIndex
	 */
	private void commonValidate(ExtendedDataEntity dataEntity, DynamicObject dynObj, int rowIndex) {
		if (StringUtils.isBlank(dynObj.getString("billtype"))) {
			String format = ResManager.loadKDString("请选择“归档数据”第%s行：“单据类型”。",
					"ArchiveSchemeSaveValidator_5", "fi-aef-opplugin", new Object[0]);
			String content = String.format(format, rowIndex);
			addMessage(dataEntity, content, ErrorLevel.Error);
		}
		// 适用模板
		if (StringUtils.isBlank(dynObj.getString("printtemplate_display"))) {
			// 电子对账单无需适用模板
			if ("bei_elecstatement".equals(dynObj.getString("billtype.id"))) {
				return;
			}
			String format = ResManager.loadKDString("请选择“归档数据”第%s行：“适用模板”。",
					"ArchiveSchemeSaveValidator_6", "fi-aef-opplugin", new Object[0]);
			String content = String.format(format, rowIndex);
			addMessage(dataEntity, content, ErrorLevel.Error);
		}
	}

}
