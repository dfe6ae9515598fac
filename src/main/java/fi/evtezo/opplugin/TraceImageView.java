/*
 * Handles an operation that shows document images for the first selected bill, either through an
 * external archive viewer URL or through the image view form. It looks up an aef_acelre record for
 * the bill and also gathers the bill's upstream bills, keyed by entity number. When that record's
 * uploadway is "5", an open API call returns a URL to open. Otherwise the gathered bills are
 * serialized and passed to the image form. For vouchers, upstream bills are found from source
 * bills recorded in ai_daptracker, and every lookup shares a cache from table id to entity number.
 */
package fi.evtezo.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class TraceImageView extends FormOperate {
	/**
	 * Used both as the filter field and as the row column read from ai_daptracker.
	 */
	private static final String VOUCHERID = "voucherid";

	@Override
	protected OperationResult invokeOperation() {
		String billType = getEntityId();
		// Never null as written; the set is empty when the view is neither a list nor a bill view
		// or holds no Long keys.
		Set<Long> billIds = getSelectedBillIds();
		if (billIds == null || billIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择“单据”。", "TraceImageView_0", "bos-ext-fi", new Object[0]));
			return null;
		}

		List<QFilter> qfilters = new ArrayList<>();
		// Only one bill drives the lookup and the image form. A HashSet has no defined order, so
		// with several rows selected the chosen bill is not fixed.
		Long billId = billIds.iterator().next();
		qfilters.add(new QFilter("billid", "=", billId));
		qfilters.add(new QFilter("billtype.number", "=", billType));
		DynamicObject archiveRecord = QueryServiceHelper.queryOne("aef_acelre", "id,uploadway", qfilters.toArray(new QFilter[0]));
		Map<String, Set<Long>> map = showImage(billId, billType);
		// Stops only when there is neither an aef_acelre record nor any upstream bill; for a
		// voucher with no tracker rows, showImage returns null.
		if (archiveRecord == null && (map == null || map.isEmpty())) {
			getView().showTipNotification(ResManager.loadKDString("所选单据无可查看影像。", "TraceImageView_1", "bos-ext-fi", new Object[0]));
			return null;
		} else if (archiveRecord != null && "5".equals(archiveRecord.getString("uploadway"))) {
			Map<String, Object> params = new HashMap<>(16);
			// Vouchers always use 1; other types go through getBusinessType with isattach false,
			// so unmapped types give 3.
			params.put("businessType", String.valueOf("gl_voucher".equals(billType) ? 1 : getBusinessType(billType, false)));
			params.put("sourceSystem", DATASOURCE);
			params.put("billIds", billIds.stream().map(id -> getBillId(billType, id)).collect(Collectors.toList()));
			OpenApiResult apiResult = OpenApiSdkUtil.invoke("/v2/fpy/eafc_collect/detailview/accessUrlByBillIds", params);
			// On success the data is read as a map whose "url" entry is opened.
			if (apiResult.isStatus()) {
				@SuppressWarnings("unchecked")
				Map<String, String> data = (Map<String, String>) apiResult.getData();
				getView().openUrl(data.get("url")); 
			} else {
				getView().showTipNotification(String.format(ResManager
						.loadKDString("所选单据调阅归档影像失败：%1$s", "TraceImageView_2", "fi-aef-opplugin", new Object[0]), apiResult.getMessage()));
			}
			return null;
		}

		// Reached when a record exists with another uploadway, or there is no record but upstream
		// bills were found.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("aef_image_imageview");
		showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		showParameter.setCustomParam("billType", billType);
		showParameter.setCustomParam("billId", billId);
		if (archiveRecord != null) {
			showParameter.setCustomParam("uploadway", archiveRecord.getString("uploadway"));
		}
		// The entity-number-to-ids map travels as a Base64 string, so the image form must
		// deserialize it to the same type.
		showParameter.setCustomParam("bfRowLinkUp", SerializationUtils.serializeToBase64(map));
		getView().showForm(showParameter);
		return null;
	}

	/**
	 * Maps cash and bank bill types to fixed codes, for example "bei_elecstatement" and
	 * "cas_bankstatement" both to 20. Any other type gives 3, or 4 when isattach is true.
	 */
	private int getBusinessType(String billtype,boolean isattach) {
		int i = 3;
		switch(billtype) {
		case "cas_cashjournal": i = 18; break;
		case "cas_bankjournal": i = 17; break;
		case "bei_elecstatement":
		case "cas_bankstatement": i = 20; break;
		case "cas_balanceadjust": i = 19; break;
		default: if(isattach) i = 4;
		}
		return i;
	}

	/**
	 * Builds the id the archive API expects. For example, with id 42: gl_voucher gives
	 * "gl_voucher42" with no separator, fa_card_fin gives "42", ap_finapbill gives
	 * "ap_invoice_42", and other types give "type_42".
	 */
	public static String getBillId(String billType, Long billId) {
		if ("gl_voucher".equals(billType)) {
			return "gl_voucher" + billId.toString();
		} else if ("fa_card_fin".equals(billType)) {
			return billId.toString();
		} else if ("ap_finapbill".equals(billType)) {
			billType = "ap_invoice";
		}
		return billType + "_" + billId.toString();
	}

	public static final String DATASOURCE = "cangqiong";

	/**
	 * 凭证：先从ai_daptracker取凭证对应的源单，再联查源单的上游单据；
	 * 其他单据：直接联查该单据的上游单据。
	 * 返回单据类型与单据id集合的映射。
	 */
	private Map<String, Set<Long>> showImage(Long voucherId, String billType) {
		if ("gl_voucher".equals(billType)) {
			Set<Long> ids = new HashSet<Long>();
			// 先取ai_daptracker，再构造数据
			ids.add(voucherId);
			Map<Long, Map<String, Set<Long>>> map = this.getLinkUpBills(ids);
			// Null when the voucher has no ai_daptracker rows or its source bills yielded no
			// nodes.
			return map.get(voucherId);
		}
		return this.getLinkUpForCommonBills(billType, voucherId);
	}

	private Map<String, Set<Long>> getLinkUpForCommonBills(String billType, Long billId) {
		Map<String, Set<Long>> map = new HashMap<String, Set<Long>>();
		Map<Long, String> typeCache = new HashMap<Long, String>();
		// Loads the link-up tree for this single bill; the empty string is passed as the second
		// argument.
		List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(billType, "", new Long[] {billId});
		getChildNodes(map, linkUpNodes, typeCache);
		return map;
	}

	/**
	 * Walks the tree depth first and records every node at every depth under its entity number.
	 * Both branches record the node and only the first recurses, so sets absorb bills reached
	 * through several rows or paths.
	 */
	private void getChildNodes(Map<String, Set<Long>> map, List<BFRowLinkUpNode> linkUpNodes, Map<Long, String> typeCache) {
		for (BFRowLinkUpNode node : linkUpNodes) {
			BFRowId rowId = node.getRowId();
			String entityNumber = findType(rowId, typeCache);
			if (node.findAllSourceNodes() != null && !node.findAllSourceNodes().isEmpty()) {
				this.putDataToMap(map, entityNumber, node.getRowId());
				getChildNodes(map, node.findAllSourceNodes(), typeCache);
			} else {
				this.putDataToMap(map, entityNumber,node.getRowId());
			}
		}
	}

	/**
	 * Returns voucher id to entity number to bill ids. Tracker rows are grouped by source bill
	 * type so each type needs one link-up load.
	 */
	private Map<Long, Map<String, Set<Long>>> getLinkUpBills(Set<Long> ids) {
		Map<Long, String> typeCache = new HashMap<Long, String>();
		Map<Long, Map<String, Set<Long>>> map = new HashMap<Long, Map<String, Set<Long>>>();
		Map<String, Set<Long>> billtypeAndId = new HashMap<String, Set<Long>>();
		Map<String, Long> voucherBilltypeMap = new HashMap<String, Long>();
		QFilter qFilter = new QFilter(VOUCHERID, "in", ids);
		// Try-with-resources closes the DataSet even if iteration fails.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.AefUtil.getLinkUpBills","ai_daptracker", "voucherid,billtype,sourcebillid", qFilter.toArray(), null)) {
			for(Row row : dataSet) {
				Long vourcherId = row.getLong(VOUCHERID);
				String billType = row.getString("billtype");
				Long sourcebillid = row.getLong("sourcebillid");
				// The key is bill type plus id with no separator, e.g. "ar_x" and 12 give
				// "ar_x12". If one source bill is tracked for several vouchers, the last row read
				// wins.
				voucherBilltypeMap.put(billType + sourcebillid, vourcherId);
				if(billtypeAndId.containsKey(billType)) {
					billtypeAndId.get(billType).add(sourcebillid);
				} else {
					Set<Long> set = new HashSet<Long>();
					set.add(sourcebillid);
					billtypeAndId.put(billType, set);
				}
			}
		}
		for (Map.Entry<String, Set<Long>> sourceentry : billtypeAndId.entrySet()) {
			List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(sourceentry.getKey(), "", sourceentry.getValue().toArray(new Long[] {}));
			// The type cache is reused across bill types, so each table's metadata is loaded once
			// per call.
			getChildNodes(map, linkUpNodes, voucherBilltypeMap, typeCache);
		}
		return map;
	}

	private void getChildNodes(Map<Long, Map<String, Set<Long>>> map, List<BFRowLinkUpNode> linkUpNodes, Map<String, Long> voucherBilltypeMap, Map<Long, String> typeCache) {
		for (BFRowLinkUpNode node : linkUpNodes) {
			BFRowId rowId = node.getRowId();
			String entityNumber = findType(rowId, typeCache);
			// Matches only when the node's entity number equals the tracker's billtype. Otherwise
			// voucherId is null, and the node is stored under a null key.
			Long voucherId = voucherBilltypeMap.get(entityNumber + rowId.getBillId());
			if (node.findAllSourceNodes() != null && !node.findAllSourceNodes().isEmpty()) {
				this.putDataToMap(map, voucherId, entityNumber, node.getRowId());
				// Descendants inherit the voucher id found for their top-level node instead of
				// looking it up again.
				getChildNodes(map, node.findAllSourceNodes(), voucherId, typeCache);
			} else {
				this.putDataToMap(map, voucherId, entityNumber,node.getRowId());
			}
		}
	}

	/**
	 * Same walk as the single-bill version, but every node is filed under the given voucher id.
	 */
	private void getChildNodes(Map<Long, Map<String, Set<Long>>> map, List<BFRowLinkUpNode> findAllSourceNodes, Long voucherId, Map<Long, String> typeCache) {
		for (BFRowLinkUpNode node : findAllSourceNodes) {
			BFRowId rowId = node.getRowId();
			String entityNumber = findType(rowId, typeCache);
			if (node.findAllSourceNodes() != null && !node.findAllSourceNodes().isEmpty()) {
				this.putDataToMap(map, voucherId, entityNumber, node.getRowId());
				getChildNodes(map, node.findAllSourceNodes(), voucherId, typeCache);
			} else {
				this.putDataToMap(map, voucherId, entityNumber, node.getRowId());
			}
		}
	}

	/**
	 * Adds the row's bill id to the set for the entity number, creating the set on first use;
	 * different rows of one bill collapse into one id.
	 */
	private void putDataToMap(Map<String, Set<Long>> map, String entityNumber, BFRowId rowId) {
		if (map.containsKey(entityNumber)) {
			map.get(entityNumber).add(rowId.getBillId());
		} else {
			Set<Long> set = new HashSet<Long>();
			set.add(rowId.getBillId());
			map.put(entityNumber, set);
		}
	}
	/*
	 * map：最外层map中voucherid
	 * 第二层map中单据类型
	 * set中单据id
	 */
	private void putDataToMap(Map<Long, Map<String, Set<Long>>> map, Long voucherId, String entityNumber, BFRowId bfRowId) {
		// Creates the inner map and set on demand, so a voucher's map only holds entity numbers
		// that were actually found.
		if (map.containsKey(voucherId)) {
			Map<String, Set<Long>> dataMap = map.get(voucherId);
			if(dataMap.containsKey(entityNumber)) {
				dataMap.get(entityNumber).add(bfRowId.getBillId());
				map.put(voucherId, dataMap);
			} else {
				Set<Long> set = new HashSet<Long>();
				set.add(bfRowId.getBillId());
				dataMap.put(entityNumber, set);
				map.put(voucherId, dataMap);
			}
		} else {
			Map<String, Set<Long>> dataMap = new HashMap<String, Set<Long>>();
			Set<Long> set = new HashSet<Long>();
			set.add(bfRowId.getBillId());
			dataMap.put(entityNumber, set);
			map.put(voucherId, dataMap);
		}
	}

	private String findType(BFRowId rowId, Map<Long, String> typeCache) {
		long tableId = 0;
		// A null rowId falls back to table id 0, which goes through the same lookup and cache.
		if (rowId != null) {
			tableId = rowId.getMainTableId();
		}
		String type = null;
		if (typeCache.containsKey(tableId)) {
			type = typeCache.get(tableId);
		} else {
			// On a cache miss the table metadata is loaded once and its entity number stored for
			// later nodes on the same table.
			TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
			type = tableDefine.getEntityNumber();
			typeCache.put(tableId, type);
		}
		return type;
	}

	protected HashSet<Long> getSelectedBillIds() {
		HashSet<Long> billIds = new HashSet<>();
		// In a list view, collects the primary keys of the selected rows and skips any that are
		// not Long.
		if (this.getView() instanceof IListView) {
			IListView listView = (IListView) this.getView();
			for (ListSelectedRow row : listView.getSelectedRows()) {
				if (row.getPrimaryKeyValue() instanceof Long) {
					Long billId = (Long) row.getPrimaryKeyValue();
					if (!billIds.contains(billId)) {
						billIds.add(billId);
					}
				}
			}
		} else if (this.getView() instanceof IBillView) {
			// In a bill view, uses the current model's primary key if it is a Long; any other view
			// type gives an empty set.
			IBillView billView = (IBillView) this.getView();
			IBillModel billModel = (IBillModel) billView.getModel();
			if (billModel.getPKValue() instanceof Long) {
				Long billId = (Long) billModel.getPKValue();
				billIds.add(billId);
			}
		}

		return billIds;
	}
}
