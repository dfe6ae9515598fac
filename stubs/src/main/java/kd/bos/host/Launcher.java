/*
 * Stand-in for the host platform's runtime: runs a scenario file. It loads "data" into the store,
 * sets the current user, runs each step as the host would (an operation on rows or ids, or a form
 * operation on a list or bill view) and prints what came of it, then the rows of "show". A step's
 * "where" picks the ids of the stored rows that hold the given values.
 */
package kd.bos.host;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.OperationMetadata;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Launcher {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: Launcher SCENARIO.json");
			System.exit(2);
		}
		run(new ObjectMapper().readTree(new File(args[0])), System.out);
	}

	public static void run(JsonNode scenario, PrintStream out) {
		DataStore.clear();
		if (scenario.has("user")) {
			RequestContext.get().setCurrUserId(scenario.get("user").asLong());
		}
		if (scenario.has("data")) {
			DataStore.load(scenario.get("data"));
		}
		int index = 0;
		for (JsonNode step : scenario.path("steps")) {
			index++;
			if (step.has("form")) {
				HostView view = runForm(step);
				out.println("step " + index + ": " + step.get("form").asText() + "." + step.get("operation").asText());
				view.getCalls().forEach(call -> out.println("  " + call));
			} else {
				OperationResult result = runOperation(step);
				out.println("step " + index + ": " + step.get("entity").asText() + "." + step.get("operation").asText()
						+ " success=" + result.isSuccess() + " successPks=" + result.getSuccessPkIds());
				for (OperateErrorInfo error : result.getAllErrorInfo()) {
					out.println("  [" + error.getLevel() + "] " + (error.getTitle() == null ? "" : error.getTitle() + ": ") + error.getMessage());
				}
			}
		}
		for (JsonNode entity : scenario.path("show")) {
			out.println(entity.asText() + ":");
			QueryServiceHelper.query(entity.asText(), "", null).forEach(row -> out.println("  " + describe(row)));
		}
	}

	public static OperationResult runOperation(JsonNode step) {
		String entity = step.get("entity").asText();
		OperateOption option = optionOf(step.path("option"));
		if (step.has("objects")) {
			List<DynamicObject> rows = new ArrayList<>();
			for (JsonNode node : step.get("objects")) {
				DynamicObject row = DataStore.toObject(entity, node, null);
				if (row.getPkValue() == null) {
					row.set("id", 0L);
				}
				rows.add(row);
			}
			return OperationServiceHelper.executeOperate(step.get("operation").asText(), entity, rows.toArray(new DynamicObject[0]), option);
		}
		List<Object> ids = new ArrayList<>();
		step.path("ids").forEach(id -> ids.add(id.isIntegralNumber() ? (Object) id.longValue() : id.asText()));
		if (step.has("where")) {
			// the ids of the stored rows whose fields hold these values
			List<QFilter> filters = new ArrayList<>();
			step.get("where").fields().forEachRemaining(f -> filters.add(new QFilter(f.getKey(), "=", DataStore.toValue(f.getKey(), f.getValue(), null))));
			QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).forEach(row -> ids.add(row.getPkValue()));
		}
		return OperationServiceHelper.executeOperate(step.get("operation").asText(), entity, ids.toArray(), option);
	}

	public static HostView runForm(JsonNode step) {
		String form = step.get("form").asText();
		List<String> classes = OperationMetadata.classesOf(form, step.get("operation").asText(), "form");
		Object[] ids = new Object[step.path("ids").size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = step.get("ids").get(i).longValue();
		}
		HostView view = "bill".equals(step.path("view").asText()) ? HostView.bill(ids.length > 0 ? ids[0] : null) : HostView.list(ids);
		FormOperate operate = OperationMetadata.create(classes.get(0));
		operate.invoke(form, view);
		return view;
	}

	/** Option values as the archive pages send them: an object or array is serialized to Base64. */
	public static OperateOption optionOf(JsonNode node) {
		OperateOption option = OperateOption.create();
		node.fields().forEachRemaining(field -> {
			JsonNode value = field.getValue();
			if (value.isObject()) {
				HashMap<Long, Object> map = new HashMap<>();
				value.fields().forEachRemaining(e -> map.put(Long.valueOf(e.getKey()), plain(e.getValue())));
				option.setVariableValue(field.getKey(), SerializationUtils.serializeToBase64(map));
			} else if (value.isArray()) {
				HashSet<Long> set = new HashSet<>();
				value.forEach(v -> set.add(v.longValue()));
				option.setVariableValue(field.getKey(), SerializationUtils.serializeToBase64(set));
			} else {
				option.setVariableValue(field.getKey(), value.asText());
			}
		});
		return option;
	}

	private static Object plain(JsonNode value) {
		return value.isNull() ? null : value.isIntegralNumber() ? (Object) value.longValue() : value.asText();
	}

	public static String describe(Object value) {
		if (value instanceof DynamicObject) {
			Map<String, Object> values = ((DynamicObject) value).getValues();
			return values.entrySet().stream().map(e -> e.getKey() + "=" + describe(e.getValue()))
					.collect(Collectors.joining(", ", "{", "}"));
		}
		if (value instanceof DynamicObjectCollection) {
			return ((DynamicObjectCollection) value).stream().map(Launcher::describe).collect(Collectors.joining(", ", "[", "]"));
		}
		return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : String.valueOf(value);
	}
}
