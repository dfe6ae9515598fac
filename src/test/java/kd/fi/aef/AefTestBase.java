/*
 * Base for the archive tests. Before each test it empties the in-memory DataStore and drops the
 * system parameters the tests may set. Tests then load entity rows given as relaxed JSON, run an
 * operation step through Launcher, and read rows and error messages back through
 * QueryServiceHelper.
 */
package kd.fi.aef;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Launcher;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.SysParamConfig;

/** Runs steps as the launcher does, on data given in relaxed JSON (single quotes, bare names). */
public abstract class AefTestBase {
	/**
	 * Accepts single-quoted strings and unquoted field names, so test data can be written as {id:
	 * 'e1'} inside Java strings.
	 */
	private static final JsonMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
			.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

	@BeforeEach
	void clearStore() {
		DataStore.clear();
		// Removing these keys keeps parameters set by one test from leaking into the next.
		for (String key : new String[] { "support_fi_archive_new", "controlperiodselect", "issplitbook", "a", "b" }) {
			SysParamConfig.remove(key);
		}
	}

	protected static JsonNode json(String text) {
		try {
			return JSON.readTree(text);
		} catch (Exception e) {
			// The bad text becomes the exception message, so a parse failure shows which test data
			// was wrong.
			throw new IllegalArgumentException(text, e);
		}
	}

	protected static void load(String data) {
		DataStore.load(json(data));
	}

	protected static OperationResult run(String step) {
		return Launcher.runOperation(json(step));
	}

	protected static List<DynamicObject> rows(String entity) {
		// An empty field list and a null filter return whole rows, so assertions can read any
		// field.
		return QueryServiceHelper.query(entity, "", null);
	}

	protected static DynamicObject row(String entity, long id) {
		// Returns null when no row has the id, so a missing task fails at the caller's getString
		// or getLong.
		return rows(entity).stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
	}

	protected static List<String> messages(OperationResult result) {
		// Keeps the order of getAllErrorInfo, so list assertions depend on the order in which
		// errors were added.
		return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
	}
}
