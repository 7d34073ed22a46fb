package uk.co.weltevik.minerva.util.binaryfactorisation.util;

import java.util.HashMap;

/**
 * Gives the nodes made for the sub-expressions of an expression their ids: each distinct
 * sub-expression text (such as "a_plus_b") gets one id "new_node_N", and ID_TABLE_REVERSE maps
 * the id back to the text.
 */
public class BNIDTable {

	private static final String NEW_NODE_PREFIX = "new_node_";

	/** sub-expression text to generated id */
	public HashMap ID_TABLE = new HashMap();

	/** generated id to sub-expression text */
	public HashMap ID_TABLE_REVERSE = new HashMap();

	/**
	 * Ids count up per table, so they are unique only within one BNIDTable; two tables both start
	 * at new_node_0.
	 */
	private int nextId = 0;

	/**
	 * The id for the node of the given text: with generateId, the id already given to that text
	 * or a new one; without, the text itself (a variable names an existing node).
	 */
	public String addNodeIDToIDTable(String nodeName, boolean generateId) {
		// The name passed through here is recorded in neither map.
		if (!generateId) return nodeName;
		String id = (String) ID_TABLE.get(nodeName);
		if (id == null) {
			// The post-increment gives new_node_0 first, then new_node_1.
			id = NEW_NODE_PREFIX + nextId++;
			ID_TABLE.put(nodeName, id);
			ID_TABLE_REVERSE.put(id, nodeName);
		}
		return id;
	}
}
