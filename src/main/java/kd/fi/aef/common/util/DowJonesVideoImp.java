/*
 * The imaging system's client, over HTTP at the configured serviceip:serviceport: a bill's
 * documents are stored at /{billType}/{billId}/{name} and removed at /{billType}/{billId}. The
 * archive server of upload ways 3 and 6 speaks the same paths, so its handler sends through here.
 */
package kd.fi.aef.common.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.aef.exception.BillNotExistException;
import kd.fi.aef.exception.CannotConnectToSysException;

public class DowJonesVideoImp {
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(5)).build();

	/** Uploads each document of the bill with method; another status than 2xx throws failure, filled with it. */
	public static void uploadBillInfo(DynamicObject config, String method, String billType, Long billId, Map<String, byte[]> documents,
			String failure) throws CannotConnectToSysException {
		for (Map.Entry<String, byte[]> document : documents.entrySet()) {
			int status = send(config, method, billType + "/" + billId + "/" + document.getKey(), document.getValue());
			if (status / 100 != 2) {
				throw new KDBizException(String.format(failure, status));
			}
		}
	}

	/**
	 * Removes the bill's documents: true when removed, false on another answer; a bill the system
	 * does not hold throws BillNotExistException.
	 */
	public static boolean deleteBillInfo(String billType, Long billId) throws BillNotExistException, CannotConnectToSysException {
		int status = send(ImageServerUtil.getImageDynamicObject(), "DELETE", billType + "/" + billId, null);
		if (status == 404) {
			throw new BillNotExistException(billType + "/" + billId);
		}
		return status == 200;
	}

	/**
	 * Sends one request to the configured server, with basic authentication when a user name is
	 * configured, and gives the status back.
	 */
	public static int send(DynamicObject config, String method, String path, byte[] body) throws CannotConnectToSysException {
		String url = "http://" + config.getString("serviceip") + ":" + config.getString("serviceport") + "/";
		try {
			StringBuilder encoded = new StringBuilder();
			for (String segment : path.split("/")) {
				encoded.append(encoded.length() == 0 ? "" : "/").append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + encoded)).timeout(Duration.ofSeconds(30))
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			String user = config.getString("username");
			if (StringUtils.isNotBlank(user)) {
				String password = config.getString("password");
				request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
			}
			return CLIENT.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CannotConnectToSysException(url, e);
		} catch (Exception e) {
			throw new CannotConnectToSysException(url, e);
		}
	}
}
