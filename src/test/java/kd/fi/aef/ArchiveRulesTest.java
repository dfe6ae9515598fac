package kd.fi.aef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.host.Launcher;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.task.TaskPeriodUtils;

class ArchiveRulesTest extends AefTestBase {
	private static Date day(LocalDate date) {
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	@Test
	void periodsPerAiRangeComeFromTheBooksCurrentPeriod() {
		LocalDate y = LocalDate.now().minusDays(1);
		load("{gl_accountbook: [{id: 1, org: 100, bookstype: 3, periodtype: 7, curperiod: 4}], fa_assetbook: [{id: 1, org: 100, depreuse: 8,"
				+ " periodtype: 7, curperiod: 3}], bd_period: [{id: 1, periodtype: 7, begindate: '" + y.minusDays(40) + "', enddate: '" + y.minusDays(20)
				+ "'}, {id: 2, periodtype: 7, begindate: '" + y.minusDays(19) + "', enddate: '" + y + "'}, {id: 4, periodtype: 7, begindate: '"
				+ y.plusDays(31) + "', enddate: '" + y.plusDays(60) + "'}, {id: 3, periodtype: 7, begindate: '" + y.plusDays(1) + "', enddate: '"
				+ y.plusDays(30) + "'}]}");
		OperateOption option = Launcher.optionOf(json("{archivetype: 'finance', orgs: [100, 200]}"));
		Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> books = TaskPeriodUtils.getPeriodIdsAiExecute(option);
		FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>> book = books.get(100L);
		assertEquals(List.of("bd_accountbookstype", 3L, 7L, 3L, 2L, 4L), List.of(book.item1, book.item2, book.item3, book.item4.item1,
				book.item4.item2, book.item4.item3));
		assertNull(books.get(200L));
		option.setVariableValue("isFa", "true");
		book = TaskPeriodUtils.getPeriodIdsAiExecute(option).get(100L);
		assertEquals(List.of("fa_depreuse", 8L, 2L, 2L, 3L), List.of(book.item1, book.item2, book.item4.item1, book.item4.item2, book.item4.item3));
	}

	@Test
	void billTasksTakeTheDatesOfTheirRange() {
		LocalDate today = LocalDate.now();
		LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
		assertEquals(List.of(day(lastMonth), day(today.withDayOfMonth(1).minusDays(1))), List.of(TaskPeriodUtils.getDateRange("1")));
		assertEquals(List.of(day(today.minusDays(1)), day(today.minusDays(1))), List.of(TaskPeriodUtils.getDateRange("2")));
		assertEquals(List.of(day(today.withDayOfMonth(1)), day(today)), List.of(TaskPeriodUtils.getDateRange("3")));
	}

	@Test
	void splitKeepsTheRangeAndBatchesTheRest() {
		StringBuilder bills = new StringBuilder();
		for (int id = 1; id <= 204; id++) {
			bills.append(id == 1 ? "" : ",").append("{id: ").append(id).append(", org: ").append(id == 2 ? 200 : 100)
					.append(", billstatus: '").append(id == 3 ? "A" : "C").append("'}");
		}
		load("{ap_finapbill: [" + bills + "], aef_acelre: [{id: 1, billid: 4, billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}}]}");
		SchemeEntry entry = new SchemeEntry();
		entry.setBillType("ap_finapbill");
		entry.setArchiverange("{\"billstatus\": \"C\"}");
		List<SchemeEntry> batches = SplitDataUtil.splitData(List.of(entry), Launcher.optionOf(json("{archivetype: 'bill', org: '100'}")));
		assertEquals(List.of(200, 1), batches.stream().map(b -> b.getIds().size()).collect(Collectors.toList()));
		Set<Long> ids = batches.stream().flatMap(b -> b.getIds().stream()).collect(Collectors.toSet());
		assertEquals(Set.of(1L), ids.stream().filter(id -> id <= 4).collect(Collectors.toSet()));
		assertEquals("ap_finapbill", batches.get(1).getBillType());
	}
}
