package uk.co.weltevik.minerva.model.querymodel;

/**
 * Which data query gives the observations of a node: the node's name, the query, the result
 * column to read (default 0), the expression constant to set instead of an observation, and
 * whether surplus result rows may clone the node.
 */
public class NodeQueryMapping {
	private String nodeName;
	private QueryInstance dataQuery;
	private String constantName;
	private int columnNumber;
	private boolean allowCloning;

	public static NodeQueryMapping parseNodeMapping(ClassQueryModel model, XmlHelper helper) throws QueryException {
		NodeQueryMapping m = new NodeQueryMapping();
		m.nodeName = helper.getValue("name");
		String queryName = helper.getValue("query");
		m.dataQuery = model.findMasterQuery(queryName);
		// Master queries are searched first, so a query and an update with the same name resolve
		// to the query.
		if (m.dataQuery == null) m.dataQuery = model.findMasterUpdate(queryName);
		if (m.dataQuery == null)
			throw new QueryException("Query, " + queryName + ", not found for node, " + m.nodeName);
		String column = helper.getValue("column");
		try {
			// A missing column reads as 0. Text that is not an integer stops the load, and no
			// range is checked.
			m.columnNumber = column == null ? 0 : Integer.parseInt(column);
		} catch (NumberFormatException e) {
			throw new QueryException("Column, " + column + ", of node, " + m.nodeName + ", is not a number");
		}
		m.constantName = helper.getValue("constant");
		// Only "true", in any case, allows cloning. An absent value or any other text gives false.
		m.allowCloning = "true".equalsIgnoreCase(helper.getValue("allowCloning"));
		return m;
	}

	public String getNodeName() {
		return nodeName;
	}

	public QueryInstance getDataQuery() {
		return dataQuery;
	}

	public String getConstantName() {
		return constantName;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public boolean isAllowCloning() {
		return allowCloning;
	}
}
