/*
 * Stand-in for the imaging system (upload way 1) and the archive server (ways 3 and 6): a small
 * HTTP server on loopback that keeps documents in memory. POST or PUT /{billType}/{billId}/{name}
 * stores a document, DELETE /{billType}/{billId} removes the bill's documents (404 when it has
 * none), GET /{billType}/{billId} lists them. With user:password set, other credentials get 401.
 * Arguments: port [user:password].
 */
package archiveserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ArchiveServer {
	private final Map<String, Map<String, byte[]>> bills = new ConcurrentHashMap<>();
	private final String credentials;
	private final HttpServer server;

	public ArchiveServer(int port, String credentials) throws IOException {
		this.credentials = credentials;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ArchiveServer server = new ArchiveServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("archive server on 127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Bill "billType/billId" -> document name -> content. */
	public Map<String, Map<String, byte[]>> getBills() {
		return bills;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		String body = "";
		String[] path = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").split("/");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
			status = 401;
		} else if (path.length < 2) {
			status = 400;
		} else {
			String bill = decode(path[0]) + "/" + decode(path[1]);
			String method = exchange.getRequestMethod();
			if (("POST".equals(method) || "PUT".equals(method)) && path.length == 3) {
				bills.computeIfAbsent(bill, k -> new ConcurrentHashMap<>()).put(decode(path[2]), exchange.getRequestBody().readAllBytes());
				status = 200;
			} else if ("DELETE".equals(method)) {
				status = bills.remove(bill) != null ? 200 : 404;
			} else if ("GET".equals(method)) {
				Map<String, byte[]> documents = bills.get(bill);
				status = documents != null ? 200 : 404;
				body = documents != null ? String.join("\n", documents.keySet()) : "";
			} else {
				status = 405;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String decode(String segment) {
		return URLDecoder.decode(segment, StandardCharsets.UTF_8);
	}
}
