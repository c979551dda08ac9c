// Stand-in for the task server (v4 REST API) that com.norlelio.request.task.TaskRestApi calls over
// HTTP (an outside server, not available here). It keeps trees and runs in memory (see TaskTrees).
package stub.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the task API under any base path (the application base URL of the KS_RQT_TaskServer
 * record, e.g. http://127.0.0.1:8092/kinetic-task), at &lt;base&gt;/app/api/v1/:
 * <ul>
 * <li>POST run-tree/{source}/{sourceGroup}/{tree} (path segments percent-encoded), body a JSON
 * object or empty: records a run of that active tree.</li>
 * <li>GET trees?source=&amp;sourceGroup= and GET export-trees?source=&amp;sourceGroup=:
 * {"message", "trees": [{"source", "sourceGroup", "name", "type", "status", "definitionId",
 * "structure"}]}, the unarchived trees.</li>
 * <li>POST import-tree {"source", "sourceGroup", "name", "type", "status", "structure"}: stores the
 * tree, replacing one of the same name.</li>
 * <li>POST archive-trees {"source", "sourceGroup", "name"}: archives it (all of the source group
 * without a name).</li>
 * <li>POST clone-trees {"source": {"from", "to"}, "sourceGroup": {"from", "to"}, "localRoutines":
 * [{"from", "to"}]}: copies the trees.</li>
 * <li>GET runs?source=&amp;sourceGroup=&amp;tree= (each optional): {"message", "runs": [...]}, the
 * recorded runs, for checking by hand.</li>
 * </ul>
 * Every call needs the X-Authentication-Token header equal to the token the server was started
 * with, else 401. Answers are 200 with JSON, 400 with {"message": ...} for bad input, 404 for an
 * unknown path and 405 for a wrong HTTP method.
 *
 * Usage: java stub.task.TaskServer &lt;port&gt; &lt;authentication token&gt;
 */
public class TaskServer {

	private static final String API_PATH = "/app/api/v1/";

	private final String token;
	private final TaskTrees trees = new TaskTrees();
	private final HttpServer server;

	/**
	 * Starts the server on 127.0.0.1 at the port (0 picks a free one, see getPort).
	 */
	public TaskServer(int port, String token) throws IOException {
		this.token = token;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java stub.task.TaskServer <port> <authentication token>");
			System.exit(2);
		}
		TaskServer server = new TaskServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Task server stand-in listening on http://127.0.0.1:" + server.getPort() + "/ (API under <any base path>" + API_PATH + ")");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The stored trees and runs, for tests that start the server in process.
	 */
	public TaskTrees getTrees() {
		return trees;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String rawPath = exchange.getRequestURI().getRawPath();
			int api = rawPath.indexOf(API_PATH);
			if (api < 0) {
				send(exchange, 404, message("There is no task API at " + exchange.getRequestURI().getPath() + "."));
				return;
			}
			String headerToken = exchange.getRequestHeaders().getFirst("X-Authentication-Token");
			if (headerToken == null || !headerToken.equals(token)) {
				send(exchange, 401, message("The X-Authentication-Token header is missing or wrong."));
				return;
			}
			String[] segments = rawPath.substring(api + API_PATH.length()).split("/", -1);
			for (int i = 0; i < segments.length; i++) {
				segments[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
			}
			String endpoint = segments[0];
			boolean post = "POST".equals(exchange.getRequestMethod());
			boolean get = "GET".equals(exchange.getRequestMethod());
			Map<String, Object> reply;
			try {
				if ("run-tree".equals(endpoint) && segments.length == 4) {
					if (!post) { send(exchange, 405, message("Use POST.")); return; }
					reply = runTree(segments[1], segments[2], segments[3], readBody(exchange));
				} else if (("trees".equals(endpoint) || "export-trees".equals(endpoint)) && segments.length == 1) {
					if (!get) { send(exchange, 405, message("Use GET.")); return; }
					Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
					List<Map<String, Object>> list = trees.list(query.get("source"), query.get("sourceGroup"));
					reply = message("Found " + list.size() + " trees.");
					reply.put("trees", list);
				} else if ("import-tree".equals(endpoint) && segments.length == 1) {
					if (!post) { send(exchange, 405, message("Use POST.")); return; }
					Map<?, ?> body = jsonObject(readBody(exchange));
					Map<String, Object> tree = trees.importTree(text(body, "source"), text(body, "sourceGroup"),
						text(body, "name"), text(body, "type"), text(body, "status"), text(body, "structure"));
					reply = message("Imported the " + tree.get("type") + " '" + tree.get("name") + "'.");
				} else if ("archive-trees".equals(endpoint) && segments.length == 1) {
					if (!post) { send(exchange, 405, message("Use POST.")); return; }
					Map<?, ?> body = jsonObject(readBody(exchange));
					int count = trees.archive(text(body, "source"), text(body, "sourceGroup"), text(body, "name"));
					reply = message("Archived " + count + " trees.");
				} else if ("clone-trees".equals(endpoint) && segments.length == 1) {
					if (!post) { send(exchange, 405, message("Use POST.")); return; }
					reply = cloneTrees(jsonObject(readBody(exchange)));
				} else if ("runs".equals(endpoint) && segments.length == 1) {
					if (!get) { send(exchange, 405, message("Use GET.")); return; }
					Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
					List<Map<String, Object>> runs = trees.getRuns(query.get("source"), query.get("sourceGroup"), query.get("tree"));
					reply = message("Found " + runs.size() + " runs.");
					reply.put("runs", runs);
				} else {
					send(exchange, 404, message("There is no task API at " + exchange.getRequestURI().getPath() + "."));
					return;
				}
			} catch (IllegalArgumentException e) {
				send(exchange, 400, message(e.getMessage()));
				return;
			}
			send(exchange, 200, reply);
		} catch (RuntimeException e) {
			send(exchange, 500, message(e.toString()));
		} finally {
			exchange.close();
		}
	}

	private Map<String, Object> runTree(String source, String sourceGroup, String name, String body) {
		Object data = null;
		if (body.trim().length() > 0) {
			data = jsonObject(body);
		}
		Map<String, Object> run = trees.run(source, sourceGroup, name, data);
		Map<String, Object> reply = message("Started run " + run.get("id") + " of the tree '" + name + "'.");
		reply.put("runId", run.get("id"));
		return reply;
	}

	private Map<String, Object> cloneTrees(Map<?, ?> body) {
		Map<?, ?> source = object(body, "source");
		Map<?, ?> sourceGroup = object(body, "sourceGroup");
		Map<String, String> localRoutines = new LinkedHashMap<>();
		Object routines = body.get("localRoutines");
		if (routines != null) {
			if (!(routines instanceof List)) {
				throw new IllegalArgumentException("The localRoutines must be an array.");
			}
			for (Object routine : (List<?>) routines) {
				if (!(routine instanceof Map) || text((Map<?, ?>) routine, "from") == null) {
					throw new IllegalArgumentException("Each localRoutines entry must be an object with a \"from\" definitionId.");
				}
				localRoutines.put(text((Map<?, ?>) routine, "from"), text((Map<?, ?>) routine, "to"));
			}
		}
		List<Map<String, Object>> copies = trees.cloneTrees(text(source, "from"), text(source, "to"),
			text(sourceGroup, "from"), text(sourceGroup, "to"), localRoutines);
		return message("Cloned " + copies.size() + " trees.");
	}

	private static Map<String, Object> message(String message) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("message", message);
		return reply;
	}

	private static Map<?, ?> jsonObject(String body) {
		try {
			Object parsed = new JSONParser().parse(body);
			if (parsed instanceof Map) {
				return (Map<?, ?>) parsed;
			}
		} catch (ParseException e) {
			// answered below
		}
		throw new IllegalArgumentException("The request body must be a JSON object.");
	}

	private static Map<?, ?> object(Map<?, ?> body, String name) {
		Object value = body.get(name);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("The " + name + " must be an object with \"from\" and \"to\".");
		}
		return (Map<?, ?>) value;
	}

	private static String text(Map<?, ?> body, String name) {
		Object value = body.get(name);
		if (value != null && !(value instanceof String)) {
			throw new IllegalArgumentException("The " + name + " must be a string.");
		}
		return (String) value;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equal = pair.indexOf('=');
				if (pair.length() > 0) {
					query.putIfAbsent(URLDecoder.decode(equal < 0 ? pair : pair.substring(0, equal), StandardCharsets.UTF_8),
						equal < 0 ? "" : URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/**
	 * Reads the body as UTF-8, or as ISO-8859-1 when it is not valid UTF-8: TaskRestApi sends its
	 * body as a StringEntity, which encodes in ISO-8859-1.
	 */
	private static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		byte[] bytes = out.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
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
