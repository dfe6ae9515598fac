/*
 * The periods and dates a scheduled archive run works on, by ai range: "1" the previous period
 * or month, "2" the period or day of yesterday, "3" the current period or this month to today.
 */
package kd.fi.aef.task;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskPeriodUtils {
	/**
	 * For each finance org of the option: the book dimension, the book type or depreciation use,
	 * the period type and the periods of ai ranges 1, 2 and 3; null for an org without a book.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> getPeriodIdsAiExecute(OperateOption option) {
		Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> result = new HashMap<>();
		if (!"finance".equals(option.getVariableValue("archivetype"))) {
			return result;
		}
		boolean isFa = Boolean.parseBoolean(option.getVariableValue("isFa"));
		Date yesterday = toDate(LocalDate.now().minusDays(1));
		for (Long orgId : (Set<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("orgs"))) {
			DynamicObject book = QueryServiceHelper.queryOne(isFa ? "fa_assetbook" : "gl_accountbook",
					"bookstype,depreuse,periodtype,curperiod", new QFilter("org", "=", orgId).toArray());
			if (book == null) {
				result.put(orgId, null);
				continue;
			}
			long periodType = book.getLong("periodtype");
			long current = book.getLong("curperiod");
			List<DynamicObject> periods = QueryServiceHelper.query("bd_period", "id,begindate,enddate",
					new QFilter("periodtype", "=", periodType).toArray());
			periods.sort(Comparator.comparing(period -> period.getDate("begindate")));
			Long previous = null;
			Long ofYesterday = null;
			for (int i = 0; i < periods.size(); i++) {
				DynamicObject period = periods.get(i);
				if (period.getLong("id") == current && i > 0) {
					previous = periods.get(i - 1).getLong("id");
				}
				if (!period.getDate("begindate").after(yesterday) && !period.getDate("enddate").before(yesterday)) {
					ofYesterday = period.getLong("id");
				}
			}
			result.put(orgId, new FourTuple<>(isFa ? "fa_depreuse" : "bd_accountbookstype",
					book.getLong(isFa ? "depreuse" : "bookstype"), periodType,
					new ThreeTuple<>(previous, ofYesterday, current == 0 ? null : current)));
		}
		return result;
	}

	/** The start and end date of a bill or tax task's ai range. */
	public static Date[] getDateRange(String aiRange) {
		LocalDate today = LocalDate.now();
		switch (aiRange) {
			case "1":
				LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
				return new Date[] { toDate(lastMonth), toDate(lastMonth.plusMonths(1).minusDays(1)) };
			case "2":
				return new Date[] { toDate(today.minusDays(1)), toDate(today.minusDays(1)) };
			default:
				return new Date[] { toDate(today.withDayOfMonth(1)), toDate(today) };
		}
	}

	private static Date toDate(LocalDate date) {
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
