package uk.co.weltevik.minerva.model.querymodel;

/**
 * One query of a data source: its SQL (with {@code ?} for each parameter), whether it is an
 * update, and whether it builds structure. Loading it also loads its instance, named as the query
 * and carrying its {@code parameter} values, into the model's master queries or updates.
 */
public class DatabaseQuery {
	String name;
	String query;
	DataSource dataSource;
	boolean isUpdate;
	boolean structureQuery;

	public static DatabaseQuery load(XmlHelper helper, DataSource dataSource) {
		DatabaseQuery dq = new DatabaseQuery();
		dq.dataSource = dataSource;
		dq.query = helper.getValue("sql");
		// Any type other than update, including none, makes a query.
		dq.isUpdate = "update".equalsIgnoreCase(helper.getValue("type"));
		// The query takes its name from the instance, so the name is unset until this call
		// returns.
		QueryInstance qi = QueryInstance.load(helper, dq);
		dq.name = qi.getName();
		ClassQueryModel model = dataSource.getModel();
		(dq.isUpdate ? model.getMasterUpdates() : model.getMasterQueries()).add(qi);
		return dq;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public boolean isStructureQuery() {
		return structureQuery;
	}

	public void setStructureQuery(boolean structureQuery) {
		this.structureQuery = structureQuery;
	}

	/** The number of {@code ?} placeholders in the SQL. */
	public int getParameterCount() {
		// Counts every ?, including any inside SQL literals. For example, "SELECT a FROM t WHERE b
		// = ? AND c = ?" gives 2. Null SQL gives 0.
		return query == null ? 0 : (int) query.chars().filter(c -> c == '?').count();
	}

	public String toString() {
		return name;
	}
}
