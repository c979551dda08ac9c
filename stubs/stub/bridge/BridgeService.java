// Stand-in for the bridge service that com.norlelio.bridges.BridgeConnector calls over HTTP (an
// outside server, not available here). It answers count, retrieve and search from the records of a
// JSON data file (see BridgeData for the file and the query form).
package stub.bridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves POST &lt;base&gt;/count, &lt;base&gt;/retrieve and &lt;base&gt;/search, where &lt;base&gt; is any
 * path (the url of the KS_BRG_Bridge record, e.g. http://127.0.0.1:8091/bridges/sample). The
 * body is form-encoded: structure, query, fields (comma-joined), parameter[name]=value, and
 * metadata[...] / application[...] entries, which are accepted and not used.
 *
 * Answers are HTTP 200 with {"responseCode": 200, "responseMessage": "OK", "data": {...}}:
 * count {"count": n}; retrieve {"record": {field: value} or null}; search {"fields": [...],
 * "records": [[...], ...]}. A call the data cannot answer (no or unknown structure, a bad query, an
 * unknown field, a retrieve matching more than one record) is HTTP 200 with a responseCode of 400
 * (404 for an unknown structure) and the reason in responseMessage, which BridgeConnector turns
 * into a BridgeException. Other paths answer HTTP 404, other HTTP methods 405.
 *
 * Usage: java stub.bridge.BridgeService &lt;port&gt; &lt;data file&gt;
 */
public class BridgeService {

	private final BridgeData data;
	private final HttpServer server;

	/**
	 * Starts the service on 127.0.0.1 at the port (0 picks a free one, see getPort).
	 */
	public BridgeService(int port, BridgeData data) throws IOException {
		this.data = data;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java stub.bridge.BridgeService <port> <data file>");
			System.exit(2);
		}
		BridgeService service = new BridgeService(Integer.parseInt(args[0]), BridgeData.read(new File(args[1])));
		System.out.println("Bridge service stand-in listening on http://127.0.0.1:" + service.getPort() + "/ with " + args[1]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = path.substring(path.lastIndexOf('/') + 1);
			if (!"count".equals(method) && !"retrieve".equals(method) && !"search".equals(method)) {
				send(exchange, 404, error(404, "There is no bridge method at " + path + "; use count, retrieve or search."));
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, error(405, "Bridge calls are sent as POST."));
				return;
			}
			Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
			send(exchange, 200, answer(method, form));
		} catch (RuntimeException e) {
			send(exchange, 500, error(500, e.toString()));
		} finally {
			exchange.close();
		}
	}

	/**
	 * Builds the JSON reply to one bridge call.
	 */
	private Map<String, Object> answer(String method, Map<String, String> form) {
		String structure = form.get("structure");
		if (structure == null || structure.length() == 0) {
			return error(400, "No structure was given.");
		}
		if (!data.hasStructure(structure)) {
			return error(404, "The structure '" + structure + "' does not exist.");
		}
		Map<String, String> parameters = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (entry.getKey().startsWith("parameter[") && entry.getKey().endsWith("]")) {
				parameters.put(entry.getKey().substring(10, entry.getKey().length() - 1), entry.getValue());
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		try {
			List<Map<String, String>> records = data.find(structure, form.get("query"), parameters);
			if ("count".equals(method)) {
				result.put("count", (long) records.size());
			} else {
				List<String> fields = data.selectFields(structure, form.get("fields"));
				if ("retrieve".equals(method)) {
					if (records.size() > 1) {
						return error(400, "The query matched " + records.size() + " '" + structure + "' records; a retrieve must match one at most.");
					}
					Map<String, String> record = null;
					if (records.size() == 1) {
						record = new LinkedHashMap<>();
						for (String field : fields) {
							record.put(field, records.get(0).get(field));
						}
					}
					result.put("record", record);
				} else {
					List<List<String>> rows = new ArrayList<>();
					for (Map<String, String> record : records) {
						List<String> row = new ArrayList<>();
						for (String field : fields) {
							row.add(record.get(field));
						}
						rows.add(row);
					}
					result.put("fields", fields);
					result.put("records", rows);
				}
			}
		} catch (BridgeData.BridgeQueryException e) {
			return error(400, e.getMessage());
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("responseCode", 200L);
		reply.put("responseMessage", "OK");
		reply.put("data", result);
		return reply;
	}

	private static Map<String, Object> error(long code, String message) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("responseCode", code);
		reply.put("responseMessage", message);
		return reply;
	}

	/**
	 * Parses an application/x-www-form-urlencoded UTF-8 body; of a repeated name the first value
	 * is kept.
	 */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equal = pair.indexOf('=');
			String name = URLDecoder.decode(equal < 0 ? pair : pair.substring(0, equal), StandardCharsets.UTF_8);
			String value = equal < 0 ? "" : URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8);
			form.putIfAbsent(name, value);
		}
		return form;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, Map<String, Object> reply) throws IOException {
		byte[] body = JSONValue.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
