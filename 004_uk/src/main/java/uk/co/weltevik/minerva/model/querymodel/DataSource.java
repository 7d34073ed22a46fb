/*
 * Wraps one JDBC database described by an XML node, together with the structure and data queries
 * that run against it. The static load method reads connection settings, resolves an optional
 * substitution through the owning ClassQueryModel, and builds the DatabaseQuery objects. The
 * constructor loads the driver and opens the connection at once, except for one fixed data source
 * name, which needs no driver or connection and answers its own SELECT strings. executeQuery and
 * executeUpdate both use the shared connection, and each executeQuery call replaces the stored
 * column names of the last query.
 */
package uk.co.weltevik.minerva.model.querymodel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataSource {
	ClassQueryModel model;
	String driver;
	String url;
	String name;
	String username;
	String password;
	Vector queries;
	Connection con;
	/**
	 * Set only when the data source name equals one fixed value; no connection is opened in that
	 * case, so con stays null.
	 */
	boolean handlesOwnQueries;
	/**
	 * Replaced by each executeQuery call that reaches the result metadata, even when it returns no
	 * rows.
	 */
	Object[] lastQueryColumnNames;
	Substitution substitution;

	public Substitution getSubstitution() {
		return substitution;
	}

	public void setSubstitution(Substitution substitution) {
		this.substitution = substitution;
	}

	public boolean isHandlesOwnQueries() {
		return handlesOwnQueries;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public Vector getQueries() {
		return queries;
	}

	public void setQueries(Vector queries) {
		this.queries = queries;
	}

	public Connection getCon() {
		return con;
	}

	@Override
	public String toString() {
		return name;
	}

	public ClassQueryModel getModel() {
		return model;
	}

	public Object[] getLastQueryColumnNames() {
		return lastQueryColumnNames;
	}

	/**
	 * Structure queries are loaded before data queries, and both child nodes are optional. A
	 * substitution name that the model does not know throws QueryException.
	 */
	public static DataSource load(XmlHelper helper, ClassQueryModel model)
			throws QueryException {
		String name = helper.getValue("name");
		String driver = helper.getValue("driver");
		String url = helper.getValue("url");
		String username = helper.getValue("username");
		String password = helper.getValue("password");
		DataSource ds = new DataSource(model, driver, url, name, username,
				password);
		String substitutionName = helper.getValue("substitution");
		if (substitutionName != null) {
			Substitution s = model.getSubstitution(substitutionName);
			ds.setSubstitution(s);
		}
		XmlHelper structureQueriesHelper = helper
				.getHelper("structureQueries");
		if (structureQueriesHelper != null) {
			ds.loadQueries(structureQueriesHelper, true);
		}
		XmlHelper dataQueriesHelper = helper.getHelper("dataQueries");
		if (dataQueriesHelper != null) {
			ds.loadQueries(dataQueriesHelper, false);
		}
		return ds;
	}

	/**
	 * Only children named query are loaded; each one is flagged as a structure or data query
	 * before it is appended.
	 */
	private void loadQueries(XmlHelper xmlHelper, boolean structureQueries) {
		int nodeCount = xmlHelper.getsubnodecount();
		for (int i = 0; i < nodeCount; i++) {
			String subnodeName = xmlHelper.getSubnodeName(i);
			XmlHelper nodeHelper = xmlHelper.getHelper(i);
			if (subnodeName.equalsIgnoreCase("query")) {
				DatabaseQuery dq = DatabaseQuery.load(nodeHelper, this);
				dq.setStructureQuery(structureQueries);
				queries.add(dq);
			}
		}
	}

	/**
	 * Splits the string on whitespace and, for a leading SELECT, returns the remaining words as
	 * the single row; for example, "select a b" gives one row of a and b. Any other command leaves
	 * that row null. A blank string throws NoSuchElementException.
	 */
	public Object[][] executeOwnQuery(String queryString) {
		StringTokenizer tokens = new StringTokenizer(queryString);
		String command = tokens.nextToken();
		Object[][] results = new Object[1][];
		if (command.equalsIgnoreCase("SELECT")) {
			ArrayList column1 = new ArrayList(10);
			while (tokens.hasMoreTokens()) {
				String nextRow = tokens.nextToken();
				column1.add(nextRow);
			}
			results[0] = column1.toArray();
		}
		return results;
	}

	/**
	 * Any failure, including a null name, a driver class that cannot be loaded or a refused
	 * connection, is printed and rethrown as QueryException.
	 */
	public DataSource(ClassQueryModel model, String driver, String url,
			String name, String username, String password)
			throws QueryException {
		this.model = model;
		this.driver = driver;
		this.url = url;
		this.name = name;
		this.username = username;
		this.password = password;
		queries = new Vector(20);
		try {
			if (name.equalsIgnoreCase("ValsaFen")) {
				handlesOwnQueries = true;
			} else {
				Class.forName(driver).newInstance();
				restartConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new QueryException("could not connect to datasource: " + name
					, e);
		}
	}

	/**
	 * Closes any existing connection first. Credentials are used only when both the username and
	 * the password are non-null.
	 */
	public void restartConnection() throws SQLException {
		closeConnection();
		if (username != null && password != null) {
			con = DriverManager.getConnection(url, username, password);
		} else {
			con = DriverManager.getConnection(url);
		}
	}

	/**
	 * con is cleared only when there was no connection or close succeeded; if close throws, the
	 * error is printed and the reference stays.
	 */
	public void closeConnection() {
		try {
			if (con != null) {
				con.close();
			}
			con = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object[] getTableNames() {
		Object retVal[] = null;
		try {
			Vector tableList = new Vector(20);
			DatabaseMetaData dbmd = con.getMetaData();
			ResultSet rs = dbmd.getTables(null, null, "%", null);

			while (rs.next()) {
				// Column 3 of the JDBC getTables result is the table name.
				String tableName = rs.getObject(3).toString();

				tableList.add(tableName);
			}
			retVal = tableList.toArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when reading the metadata failed.
		return retVal;
	}

	public Object[] getColumnNames(String tableName) {
		Object retVal[] = null;
		try {
			Vector tableList = new Vector(20);
			DatabaseMetaData dbmd = con.getMetaData();
			ResultSet rs = dbmd.getColumns(null, null, tableName, "%");
			while (rs.next()) {
				// Column 4 of the JDBC getColumns result is the column name.
				tableList.add(rs.getObject(4).toString());
			}
			rs.close();
			retVal = tableList.toArray();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return retVal;
	}

	/**
	 * Returns up to rowLimit rows with every value turned into a string and SQL NULL given as an
	 * empty string; any error is printed and null is returned.
	 */
	public Object[][] executeQuery(String sql, int rowLimit)
	{

		Object retVal[][] = null;
		try {
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			Vector colNames = new Vector(colCount);
			for (int i = 0; i < colCount; i++) {
				colNames.add(rsmd.getColumnName(i + 1));
			}
			lastQueryColumnNames = colNames.toArray();
			int rowsFetched = 0;
			Vector rows = new Vector(rowLimit);
			// The counter is tested after next succeeds; with rowLimit 2 and five rows, rows one
			// and two are read, and the third next call stops the loop because 2 is not less than
			// 2. A rowLimit of 0 gives an empty array.
			while (rs.next() && rowsFetched++ < rowLimit) {
				Object curRow[] = new Object[colCount];
				for (int i = 0; i < colCount; i++) {
					Object val = rs.getObject(i + 1);
					if (val == null) {
						val = "";
					}
					curRow[i] = val.toString();
				}
				rows.add(curRow);
			}
			rs.close();
			s.close();
			retVal = new Object[rows.size()][colCount];
			for (int i = 0; i < rows.size(); i++) {
				retVal[i] = (Object[]) rows.get(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Failures are printed and thrown as a QueryException, so callers can detect them.
	 */
	public void executeUpdate(String sql) throws QueryException {

		try {
			Statement s = con.createStatement();
			try {
				int numRowsChanged = s.executeUpdate(sql);
				System.out.println(numRowsChanged + " row(s) changed");
			} finally {
				// Closes the statement whether or not the update throws.
				s.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new QueryException("update failed on datasource: " + name, e);
		}

	}

}
