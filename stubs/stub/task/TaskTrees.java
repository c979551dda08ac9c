// Stand-in for the storage of the task server that com.norlelio.request.task.TaskRestApi calls (an
// outside server, not available here): trees and routines per source and source group, and the
// runs started on them, kept in memory.
package stub.task;

import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The trees the stand-in task server holds. A tree is named within its source and source group;
 * its structure is the tree XML (root element "tree", with type, status, definitionId and
 * taskTree children). Archived trees are kept but no longer listed, run or cloned. Methods throw
 * IllegalArgumentException for input the server answers with 400.
 */
public class TaskTrees {

	public static final String ARCHIVED = "Archived";

	private final List<Map<String, Object>> trees = new ArrayList<>();
	private final List<Map<String, Object>> runs = new ArrayList<>();

	/**
	 * Stores a tree, replacing the unarchived tree of the same source, source group and name.
	 */
	public synchronized Map<String, Object> importTree(String source, String sourceGroup, String name, String type,
		String status, String structure) {
		required("source", source);
		required("sourceGroup", sourceGroup);
		required("name", name);
		required("type", type);
		required("structure", structure);
		Element root = parseTree(structure);
		Map<String, Object> tree = new LinkedHashMap<>();
		tree.put("source", source);
		tree.put("sourceGroup", sourceGroup);
		tree.put("name", name);
		tree.put("type", type);
		tree.put("status", isBlank(status) ? "Active" : status);
		tree.put("definitionId", childText(root, "definitionId"));
		tree.put("structure", structure);
		Map<String, Object> existing = find(source, sourceGroup, name);
		if (existing != null) {
			trees.set(trees.indexOf(existing), tree);
		} else {
			trees.add(tree);
		}
		return tree;
	}

	/**
	 * Returns copies of the unarchived trees of a source and source group, in import order.
	 */
	public synchronized List<Map<String, Object>> list(String source, String sourceGroup) {
		required("source", source);
		required("sourceGroup", sourceGroup);
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> tree : trees) {
			if (isListed(tree, source, sourceGroup)) {
				result.add(new LinkedHashMap<>(tree));
			}
		}
		return result;
	}

	/**
	 * Archives the unarchived trees of a source and source group, only the named one if a name is
	 * given. Returns how many were archived; none is bad input.
	 */
	public synchronized int archive(String source, String sourceGroup, String name) {
		required("source", source);
		required("sourceGroup", sourceGroup);
		int count = 0;
		for (Map<String, Object> tree : trees) {
			if (isListed(tree, source, sourceGroup) && (name == null || name.equals(tree.get("name")))) {
				tree.put("status", ARCHIVED);
				count++;
			}
		}
		if (count == 0) {
			throw new IllegalArgumentException("There is no tree to archive in " + describe(source, sourceGroup)
				+ (name == null ? "" : " named '" + name + "'") + ".");
		}
		return count;
	}

	/**
	 * Copies the unarchived trees of one source and source group to another. Each local routine
	 * mapping (from definitionId to definitionId) gives the copied routine its new definitionId, a
	 * new one when "to" is null, and the new id replaces the old one in every copied structure.
	 * Returns the copies; no tree to copy, or a copy whose name is taken at the target, is bad input.
	 */
	public synchronized List<Map<String, Object>> cloneTrees(String fromSource, String toSource,
		String fromSourceGroup, String toSourceGroup, Map<String, String> localRoutines) {
		required("source.from", fromSource);
		required("source.to", toSource);
		required("sourceGroup.from", fromSourceGroup);
		required("sourceGroup.to", toSourceGroup);
		List<Map<String, Object>> sources = list(fromSource, fromSourceGroup);
		if (sources.isEmpty()) {
			throw new IllegalArgumentException("There are no trees to clone in " + describe(fromSource, fromSourceGroup) + ".");
		}
		Map<String, String> definitionIds = new LinkedHashMap<>();
		for (Map.Entry<String, String> routine : localRoutines.entrySet()) {
			definitionIds.put(routine.getKey(),
				routine.getValue() != null ? routine.getValue() : "routine_" + UUID.randomUUID().toString().replace("-", ""));
		}
		for (Map<String, Object> tree : sources) {
			if (find(toSource, toSourceGroup, (String) tree.get("name")) != null) {
				throw new IllegalArgumentException("The tree '" + tree.get("name") + "' already exists in "
					+ describe(toSource, toSourceGroup) + ".");
			}
		}
		List<Map<String, Object>> copies = new ArrayList<>();
		for (Map<String, Object> tree : sources) {
			String structure = (String) tree.get("structure");
			String definitionId = (String) tree.get("definitionId");
			for (Map.Entry<String, String> mapping : definitionIds.entrySet()) {
				structure = structure.replace(mapping.getKey(), mapping.getValue());
				if (mapping.getKey().equals(definitionId)) {
					definitionId = mapping.getValue();
				}
			}
			Map<String, Object> copy = new LinkedHashMap<>(tree);
			copy.put("source", toSource);
			copy.put("sourceGroup", toSourceGroup);
			copy.put("definitionId", definitionId);
			copy.put("structure", structure);
			trees.add(copy);
			copies.add(new LinkedHashMap<>(copy));
		}
		return copies;
	}

	/**
	 * Records a run of an unarchived, active tree with the data it was started with. Returns the
	 * run record.
	 */
	public synchronized Map<String, Object> run(String source, String sourceGroup, String name, Object data) {
		Map<String, Object> tree = find(source, sourceGroup, name);
		if (tree == null) {
			throw new IllegalArgumentException("There is no tree named '" + name + "' in " + describe(source, sourceGroup) + ".");
		}
		if (!"Active".equals(tree.get("status"))) {
			throw new IllegalArgumentException("The tree '" + name + "' in " + describe(source, sourceGroup)
				+ " is not active (status " + tree.get("status") + ").");
		}
		// This stub only stores the run record and executes nothing in the tree, unlike the task
		// server, which processes the tree once a run is started.
		Map<String, Object> run = new LinkedHashMap<>();
		run.put("id", (long) runs.size() + 1);
		run.put("source", source);
		run.put("sourceGroup", sourceGroup);
		run.put("tree", name);
		run.put("data", data);
		run.put("createdAt", Instant.now().toString());
		runs.add(run);
		return run;
	}

	/**
	 * Returns the recorded runs, all of them or those of a source, source group and tree where
	 * those are not null.
	 */
	public synchronized List<Map<String, Object>> getRuns(String source, String sourceGroup, String tree) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> run : runs) {
			if ((source == null || source.equals(run.get("source")))
				&& (sourceGroup == null || sourceGroup.equals(run.get("sourceGroup")))
				&& (tree == null || tree.equals(run.get("tree")))) {
				result.add(new LinkedHashMap<>(run));
			}
		}
		return result;
	}

	private Map<String, Object> find(String source, String sourceGroup, String name) {
		for (Map<String, Object> tree : trees) {
			if (isListed(tree, source, sourceGroup) && tree.get("name").equals(name)) {
				return tree;
			}
		}
		return null;
	}

	private static boolean isListed(Map<String, Object> tree, String source, String sourceGroup) {
		return tree.get("source").equals(source) && tree.get("sourceGroup").equals(sourceGroup)
			&& !ARCHIVED.equals(tree.get("status"));
	}

	private static Element parseTree(String structure) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(structure))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("The structure is not well-formed XML: " + e.getMessage());
		}
		if (!"tree".equals(root.getNodeName())) {
			throw new IllegalArgumentException("The structure must be a <tree> element, not <" + root.getNodeName() + ">.");
		}
		return root;
	}

	private static String childText(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				String text = child.getTextContent().trim();
				return text.length() == 0 ? null : text;
			}
		}
		return null;
	}

	private static void required(String name, String value) {
		if (isBlank(value)) {
			throw new IllegalArgumentException("The " + name + " is required.");
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static String describe(String source, String sourceGroup) {
		return "the source '" + source + "' and source group '" + sourceGroup + "'";
	}
}
