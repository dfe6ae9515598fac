/*
 * Stand-in for the host platform's open-API gateway and the document collection service behind
 * it, in this process: it keeps collected documents by bill id, deletes them, and answers a view
 * URL for collected bills.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.openapi.common.result.OpenApiResult;

public class OpenApiSdkUtil {
	private static final Map<String, Map<String, byte[]>> COLLECTED = new ConcurrentHashMap<>();

	public static Map<String, Map<String, byte[]>> getCollected() {
		return COLLECTED;
	}

	@SuppressWarnings("unchecked")
	public static OpenApiResult invoke(String path, Map<String, Object> params) {
		if (path.endsWith("/collect")) {
			COLLECTED.computeIfAbsent((String) params.get("billId"), k -> new ConcurrentHashMap<>())
					.putAll((Map<String, byte[]>) params.get("files"));
			return new OpenApiResult(true, null, null);
		}
		List<String> billIds = ((Collection<?>) params.get("billIds")).stream().map(String::valueOf).collect(Collectors.toList());
		List<String> found = billIds.stream().filter(COLLECTED::containsKey).collect(Collectors.toList());
		if (found.isEmpty()) {
			return new OpenApiResult(false, null, "no collected documents: " + billIds);
		}
		if (path.endsWith("/delete")) {
			found.forEach(COLLECTED::remove);
			return new OpenApiResult(true, found, null);
		}
		if (path.endsWith("/detailview/accessUrlByBillIds")) {
			return new OpenApiResult(true, Map.of("url", "http://localhost/eafc/detailview?billIds=" + String.join(",", found)), null);
		}
		return new OpenApiResult(false, null, "unknown api: " + path);
	}
}
