/*
 * Drives the reversefiling operation on the archive record entities (aef_acelre for bills,
 * aef_acelre_rpt for reports, aef_acelre_tax for tax) and checks which records go, which stay and
 * which messages come back. The service configs point at an ArchiveServer started once for the
 * class on loopback. After a reversal the tests look for leftovers in its bills map, in the
 * collected map of OpenApiSdkUtil and under a temporary file root passed through aef.file.root.
 * Tests for the older path load OLD_PATH, which stores support_fi_archive_new as false. Tests that
 * loop clear DataStore at the top of each pass, so one pass never sees another's rows.
 */
package kd.fi.aef;

import static kd.fi.aef.ArchiveOpServiceTest.AP;
import static kd.fi.aef.ArchiveOpServiceTest.DATES;
import static kd.fi.aef.ArchiveOpServiceTest.META;
import static kd.fi.aef.ArchiveOpServiceTest.archivePage;
import static kd.fi.aef.ArchiveOpServiceTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import archiveserver.ArchiveServer;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.DataStore;

class ReverseFilingTest extends AefTestBase {
	@TempDir
	static Path files;
	/**
	 * Shared by every test in the class, so documents one test leaves in its bills map are still
	 * there in the next.
	 */
	static ArchiveServer server;
	static final String OLD_PATH = "aef_sysparam: [{id: 1, key: 'support_fi_archive_new', value: 'false'}],";
	/**
	 * Two bill records (bill 42 as AP-042, bill 99 as AP-099), two report records and one tax
	 * record. In these tests, the bill record whose bill is never put on the remote side, AP-099,
	 * is the one that fails.
	 */
	static final String RECORDS = "aef_acelre: [{id: 1, billid: 42, billno: 'AP-042', billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}},"
			+ " {id: 2, billid: 99, billno: 'AP-099', billtype: {id: 'ap_finapbill', number: 'ap_finapbill'}}], aef_acelre_rpt: [{id: 3, billid: 77,"
			+ " billtype: 'gl_rpt_generalledger'}, {id: 4, billid: 78, billtype: 'gl_rpt_generalledger'}], aef_acelre_tax: [{id: 5, billid: 300,"
			+ " billtype: {id: 'tcvat_nsrxx', number: 'tcvat_nsrxx'}}]";

	@BeforeAll
	static void start() throws Exception {
		// The file root is set before the server and any operation start, and the assertions
		// resolve document paths against the same directory.
		System.setProperty("aef.file.root", files.toString());
		// Port 0 picks a free port, which getPort reads back; the credentials match the username
		// and password that config writes.
		server = new ArchiveServer(0, "arch:secret");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Builds a service config row for one upload way at loopback with the server's credentials;
	 * tests swap the port or the password to make calls fail.
	 */
	static String config(String way, int port) {
		return "aef_serviceconfig: [{id: 1, uploadway: '" + way + "', serviceip: '127.0.0.1', serviceport: '" + port
				+ "', requestway: 'post', username: 'arch', password: 'secret'}]";
	}

	/**
	 * Joins the ids with commas, so ids 1 and 2 give "ids: [1,2]"; calling with no ids sends an
	 * empty list.
	 */
	static OperationResult reverse(String entity, long... ids) {
		StringBuilder list = new StringBuilder();
		for (long id : ids) {
			list.append(list.length() == 0 ? "" : ",").append(id);
		}
		return run("{entity: '" + entity + "', operation: 'reversefiling', ids: [" + list + "]}");
	}

	@Test
	void defaultPathReversesArchivedBillsOnEveryUploadWay() throws Exception {
		// Upload ways 1, 2, 3 and 5 each start from an empty store and collected map, then archive
		// scheme 10 through archivePage before reversing every record this produced.
		for (String way : new String[] { "1", "2", "3", "5" }) {
			DataStore.clear();
			OpenApiSdkUtil.getCollected().clear();
			load("{" + config(way, server.getPort()) + ", " + META + " aef_archivescheme: [{id: 10, archivetype: 'bill', entryentity: [" + AP + "}]}]}");
			archivePage(10, "bill", 70, DATES);
			Set<Object> ids = new HashSet<>();
			rows("aef_acelre").forEach(r -> ids.add(r.getPkValue()));
			// Archiving must leave exactly two records. Each pass passes its way as the assertion
			// message, so a failure names the way.
			assertEquals(2, ids.size(), way);
			OperationResult result = reverse("aef_acelre", ids.stream().mapToLong(id -> (Long) id).toArray());
			assertTrue(result.isSuccess(), way);
			assertEquals(ids, new HashSet<>(result.getSuccessPkIds()), way);
			// After reversal nothing is left in any place a way could have used: records, image
			// paths, the server, the collected map and the file root.
			assertTrue(rows("aef_acelre").isEmpty() && rows("aef_archieve_imagepath").isEmpty(), way);
			assertFalse(server.getBills().containsKey("ap_finapbill/42") || OpenApiSdkUtil.getCollected().containsKey("ap_invoice_42"), way);
			assertFalse(Files.exists(files.resolve("aef/ap_finapbill/42/tpl_ap.txt")), way);
		}
	}

	@Test
	void defaultPathKeepsWhatItCannotReverse() {
		// With no service config loaded yet, the first error is fatal and says no archive server
		// is configured.
		OperationResult noServer = reverse("aef_acelre", 1);
		assertEquals(ErrorLevel.FatalError, noServer.getAllErrorInfo().get(0).getLevel());
		assertEquals(List.of("没有配置归档服务器。"), messages(noServer));
		load("{" + config("1", server.getPort()) + ", " + RECORDS + "}");
		// Only bill 42 is on the server, so record 1 reverses, while record 2 fails under its bill
		// number AP-099 and stays.
		server.getBills().put("ap_finapbill/42", Map.of());
		OperationResult result = reverse("aef_acelre", 1, 2);
		assertFalse(result.isSuccess());
		assertEquals(List.of("单据AP-099反归档失败。"), messages(result));
		assertEquals(Set.of("99"), values("aef_acelre", "billid"));
	}

	@Test
	void reportFormSchemeRecordsLockTheSchemeAndAreReversed() {
		// Report scheme template; %d takes the scheme id: 750 is archived, 760 never is.
		String scheme = "{id: %d, archivetype: 'reportform', entryentity: [{archiverangereport: 's'}]}";
		// Runs once on the default path (empty prefix) and once with OLD_PATH.
		for (String path : new String[] { "", OLD_PATH }) {
			DataStore.clear();
			load("{" + path + "aef_serviceconfig: [{id: 1, uploadway: '2'}], aef_task: [{id: 751}], aef_archivescheme: [" + String.format(scheme, 750) + "]}");
			// Archives scheme 750 with merged report pages under task 751. This yields one image
			// path, and the last check expects its file to be gone.
			run("{entity: 'aef_archivescheme', operation: 'archive', ids: [750], option: {mergeRptArchivePage: 'true', archiveplan: '750',"
					+ " taskId: '751', taskEntityName: 'aef_task'}}");
			String document = values("aef_archieve_imagepath", "imagepath").iterator().next();
			// Once scheme 750 has a record, saving it again is refused, while the unarchived 760
			// still saves.
			assertEquals(List.of("方案已存在对应的归档记录，不能修改。"),
					messages(run("{entity: 'aef_archivescheme', operation: 'save', objects: [" + String.format(scheme, 750) + "]}")));
			assertTrue(run("{entity: 'aef_archivescheme', operation: 'save', objects: [" + String.format(scheme, 760) + "]}").isSuccess());
			// Picks records by wayid instead of by ids; exactly one record of scheme 750 is
			// reversed.
			assertEquals(1, run("{entity: 'aef_acelre', operation: 'reversefiling', where: {wayid: 750}}").getSuccessPkIds().size(), path);
			assertTrue(rows("aef_acelre").isEmpty() && !Files.exists(files.resolve(document)), path);
		}
	}

	@Test
	void olderPathOnTheImagingSystem() throws Exception {
		load("{" + OLD_PATH + config("1", server.getPort()) + ", " + RECORDS + "}");
		// Only report 78 is held, yet report records 3 and 4 both reverse on this path, whereas
		// the bill record for AP-099 fails.
		server.getBills().put("ap_finapbill/42", Map.of());
		server.getBills().put("gl_rpt_generalledger/78", Map.of());
		OperationResult bills = reverse("aef_acelre", 1, 2);
		assertEquals(List.of("单据AP-099反归档失败。"), messages(bills));
		assertEquals(Set.of("99"), values("aef_acelre", "billid"));
		OperationResult reports = reverse("aef_acelre_rpt", 3, 4);
		assertTrue(reports.isSuccess());
		assertEquals(List.of(3L, 4L), reports.getSuccessPkIds());
		// Both requested report records count, not only the held one.
		assertEquals(2, reports.getBillCount());
		assertTrue(rows("aef_acelre_rpt").isEmpty());
		int closed;
		// Binds and releases a free port, so the config below points where no server was started.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		load("{" + config("1", closed) + "}");
		assertEquals(List.of("单据AP-099反归档失败。"), messages(reverse("aef_acelre", 2)));
		// With bill 99 now on the server, a wrong password still makes AP-099 fail and keep its
		// record. The bill is removed afterwards so later tests do not find it.
		server.getBills().put("ap_finapbill/99", Map.of());
		load("{" + config("1", server.getPort()).replace("secret", "wrong") + "}");
		assertEquals(List.of("单据AP-099反归档失败。"), messages(reverse("aef_acelre", 2)));
		assertEquals(Set.of("99"), values("aef_acelre", "billid"));
		server.getBills().remove("ap_finapbill/99");
	}

	@Test
	void olderPathOnTheFileService() throws Exception {
		// Writes a document file and image path row 9 for bill 42 on the file-service way (2).
		// Reversing record 1 must delete both, while record 2 stays.
		Files.createDirectories(files.resolve("old"));
		Files.writeString(files.resolve("old/42.txt"), "x");
		load("{" + OLD_PATH + "aef_serviceconfig: [{id: 1, uploadway: '2'}], " + RECORDS + ", aef_archieve_imagepath: [{id: 9, billid: 42,"
				+ " billtype: {id: 'ap_finapbill'}, imagepath: 'old/42.txt'}]}");
		OperationResult result = reverse("aef_acelre", 1);
		assertTrue(result.isSuccess());
		assertEquals(List.of(1L), result.getSuccessPkIds());
		assertFalse(Files.exists(files.resolve("old/42.txt")));
		assertTrue(rows("aef_archieve_imagepath").isEmpty());
		assertEquals(Set.of("99"), values("aef_acelre", "billid"));
	}

	@Test
	void olderPathRunsTheEngineForArchiveServerAndOpenApiRecords() {
		// Passes for the archive server (3) and the collected service (5). Way 5 keys the
		// collected map differently, so ap_finapbill/42 becomes ap_invoice_42 and
		// gl_rpt_generalledger/77 becomes gl_rpt_generalledger_77.
		for (String way : new String[] { "3", "5" }) {
			DataStore.clear();
			load("{" + OLD_PATH + config(way, server.getPort()) + ", " + RECORDS + "}");
			for (String bill : new String[] { "ap_finapbill/42", "gl_rpt_generalledger/77", "tcvat_nsrxx/300" }) {
				(way.equals("3") ? server.getBills() : OpenApiSdkUtil.getCollected()).put(way.equals("3") ? bill : bill.replace("ap_finapbill", "ap_invoice").replace('/', '_'), Map.of());
			}
			// Only bill 42 is held, so record 1 succeeds and record 2 fails, yet both count as
			// bills.
			OperationResult bills = reverse("aef_acelre", 1, 2);
			assertEquals(List.of(1L), bills.getSuccessPkIds(), way);
			assertEquals(List.of("单据AP-099反归档失败。"), messages(bills), way);
			assertEquals(2, bills.getBillCount(), way);
			assertEquals(List.of(3L), reverse("aef_acelre_rpt", 3).getSuccessPkIds(), way);
			assertEquals(List.of(5L), reverse("aef_acelre_tax", 5).getSuccessPkIds(), way);
			// Only record 3 was requested, so report record 4 (bill 78) is the one left.
			assertEquals(Set.of(78L), rows("aef_acelre_rpt").stream().map(r -> r.getLong("billid")).collect(Collectors.toSet()), way);
			assertTrue(rows("aef_acelre_tax").isEmpty(), way);
		}
		// The shared server and the collected map must both be empty at the end.
		assertTrue(server.getBills().isEmpty() && OpenApiSdkUtil.getCollected().isEmpty());
	}
}
