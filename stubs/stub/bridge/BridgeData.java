// Stand-in for the data behind the bridge service that com.norlelio.bridges.BridgeConnector calls
// (a stand-in for the outside bridge service, which is not available here): the records of a JSON
// data file, grouped by structure, and the query form the stand-in accepts.
package stub.bridge;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The records of a data file, by structure name. The file is a JSON object whose keys are the
 * structure names and whose values are arrays of records (JSON objects of field name to value),
 * for example {"People": [{"Login": "ann", "Department": "Sales"}]}. Values are kept as text
 * (numbers and booleans as written, null as null). The fields of a structure are the keys of its
 * records, in the order they first appear.
 *
 * Query form: clauses joined with "&", each "field=value" (equal) or "field!=value" (not equal);
 * an empty query matches every record. A value may hold bridge parameter tags,
 * <%=parameter["name"]%>, replaced with the "parameter[name]" value sent with the call. A missing
 * value and an empty value are equal. For example: Department=<%=parameter["Department"]%>&Status!=Inactive
 */
public class BridgeData {

	/** The tag the model mapping's query uses for a qualification parameter. */
	private static final Pattern PARAMETER_PATTERN =
		Pattern.compile("<%=\\s*parameter\\[\\\"(.+?)\\\"\\]\\s*%>");

	private final Map<String, List<Map<String, String>>> structures;

	public BridgeData(Map<String, List<Map<String, String>>> structures) {
		this.structures = structures;
	}

	/**
	 * Reads a data file as described at the top of this class.
	 */
	public static BridgeData read(File file) throws IOException {
		Object parsed;
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			parsed = new JSONParser().parse(reader, new LinkedContainerFactory());
		} catch (ParseException e) {
			throw new IOException("The data file " + file + " is not valid JSON: " + e, e);
		}
		if (!(parsed instanceof Map)) {
			throw new IOException("The data file " + file + " must hold a JSON object of structure name to records.");
		}
		Map<String, List<Map<String, String>>> structures = new LinkedHashMap<>();
		for (Map.Entry<?, ?> structure : ((Map<?, ?>) parsed).entrySet()) {
			if (!(structure.getValue() instanceof List)) {
				throw new IOException("The structure '" + structure.getKey() + "' must be an array of records.");
			}
			List<Map<String, String>> records = new ArrayList<>();
			for (Object record : (List<?>) structure.getValue()) {
				if (!(record instanceof Map)) {
					throw new IOException("Every record of the structure '" + structure.getKey() + "' must be a JSON object.");
				}
				Map<String, String> values = new LinkedHashMap<>();
				for (Map.Entry<?, ?> field : ((Map<?, ?>) record).entrySet()) {
					values.put((String) field.getKey(), toText(field.getValue()));
				}
				records.add(values);
			}
			structures.put((String) structure.getKey(), records);
		}
		return new BridgeData(structures);
	}

	/**
	 * Returns true if the structure exists.
	 */
	public boolean hasStructure(String structure) {
		return structures.containsKey(structure);
	}

	/**
	 * Returns the field names of a structure: the keys of its records, in first-seen order.
	 */
	public List<String> getFields(String structure) {
		Set<String> fields = new LinkedHashSet<>();
		for (Map<String, String> record : structures.get(structure)) {
			fields.addAll(record.keySet());
		}
		return new ArrayList<>(fields);
	}

	/**
	 * Returns the records of the structure that match the query, in data file order.
	 * @throws BridgeQueryException if the query is not in the accepted form, names a field the
	 *     structure does not have, or uses a parameter that was not sent
	 */
	public List<Map<String, String>> find(String structure, String query, Map<String, String> parameters)
		throws BridgeQueryException {
		List<String> fields = getFields(structure);
		List<String[]> clauses = new ArrayList<>();
		if (query != null && query.trim().length() > 0) {
			for (String clause : query.split("&")) {
				int notEqual = clause.indexOf("!=");
				int equal = clause.indexOf('=');
				if (equal < 0) {
					throw new BridgeQueryException("The query clause '" + clause + "' is not in the form field=value or field!=value.");
				}
				boolean negated = notEqual >= 0 && notEqual < equal;
				String field = clause.substring(0, negated ? notEqual : equal).trim();
				String value = clause.substring(equal + 1);
				if (field.length() == 0) {
					throw new BridgeQueryException("The query clause '" + clause + "' has no field name.");
				}
				if (!fields.contains(field)) {
					throw new BridgeQueryException("The query names the field '" + field + "', which the '" + structure + "' structure does not have.");
				}
				clauses.add(new String[] { field, negated ? "!=" : "=", replaceParameters(value, parameters) });
			}
		}
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> record : structures.get(structure)) {
			boolean matches = true;
			for (String[] clause : clauses) {
				String value = record.get(clause[0]);
				boolean equal = (value == null ? "" : value).equals(clause[2]);
				if (equal != "=".equals(clause[1])) {
					matches = false;
					break;
				}
			}
			if (matches) {
				result.add(record);
			}
		}
		return result;
	}

	/**
	 * Turns the comma-joined "fields" of a call into a list of names, without repeats; an empty
	 * list asks for every field of the structure.
	 * @throws BridgeQueryException if a field is not a field of the structure
	 */
	public List<String> selectFields(String structure, String fieldList) throws BridgeQueryException {
		List<String> fields = getFields(structure);
		if (fieldList == null || fieldList.trim().length() == 0) {
			return fields;
		}
		Set<String> selected = new LinkedHashSet<>();
		for (String field : fieldList.split(",")) {
			field = field.trim();
			if (field.length() == 0) {
				continue;
			}
			if (!fields.contains(field)) {
				throw new BridgeQueryException("The field '" + field + "' is not a field of the '" + structure + "' structure.");
			}
			selected.add(field);
		}
		return new ArrayList<>(selected);
	}

	private static String replaceParameters(String value, Map<String, String> parameters) throws BridgeQueryException {
		Matcher matcher = PARAMETER_PATTERN.matcher(value);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			if (!parameters.containsKey(name)) {
				throw new BridgeQueryException("The query uses the parameter '" + name + "', which was not sent.");
			}
			String parameter = parameters.get(name);
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(parameter == null ? "" : parameter));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private static String toText(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Map || value instanceof List) {
			return JSONValue.toJSONString(value);
		} else {
			return value.toString();
		}
	}

	/**
	 * A query or field list the stand-in cannot answer; its message is sent back to the caller.
	 */
	public static class BridgeQueryException extends Exception {
		private static final long serialVersionUID = 1L;

		public BridgeQueryException(String message) {
			super(message);
		}
	}

	/**
	 * Keeps the data file's key order.
	 */
	private static class LinkedContainerFactory implements ContainerFactory {
		public List creatArrayContainer() {
			return new JSONArray();
		}

		public Map createObjectContainer() {
			return new LinkedHashMap<>();
		}
	}
}
