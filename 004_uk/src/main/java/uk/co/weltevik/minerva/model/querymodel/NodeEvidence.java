/*
 * Ties a node name to the query instance that gave its observations and the mapping that chose
 * that query. All three are set once, in the constructor.
 */
package uk.co.weltevik.minerva.model.querymodel;

/** The query instance that gives one node's observations for one query object. */
public class NodeEvidence {
	private final String nodeName;
	private final QueryInstance queryInstance;
	private final NodeQueryMapping nodeQueryMapping;

	public NodeEvidence(String nodeName, QueryInstance queryInstance, NodeQueryMapping nodeQueryMapping) {
		this.nodeName = nodeName;
		this.queryInstance = queryInstance;
		this.nodeQueryMapping = nodeQueryMapping;
	}

	public String getNodeName() {
		return nodeName;
	}

	public QueryInstance getQueryInstance() {
		return queryInstance;
	}

	public NodeQueryMapping getNodeQueryMapping() {
		return nodeQueryMapping;
	}
}
