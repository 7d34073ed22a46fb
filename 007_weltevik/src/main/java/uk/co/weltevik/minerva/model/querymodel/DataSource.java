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

import uk.co.weltevik.minerva.util.Environment;

/**
 * A named database connection plus the queries loaded for it; a source named "ValsaFen" opens no
 * connection and answers queries through executeOwnQuery.
 */
public class DataSource {

	ClassQueryModel model;
	String driver;
	String url;
	String name;
	String username;
  String password;
	Vector queries;

	Connection con;
  boolean handlesOwnQueries;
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


	public String toString() {
		return name;
	}


	public ClassQueryModel getModel() {
		return model;
	}

  /**returns the column names as returned by the SQL result set.
   * Could be improved - does not allow for the aliasing of column names
   * that can be done with "AS" (e.g. Select code_npt as Code_ValsaFen,...)
   * @return the column names of the last executed query
   */
public Object[] getLastQueryColumnNames() {
  return lastQueryColumnNames;
}

	public static DataSource load(XmlHelper helper, ClassQueryModel model) throws QueryException {
		String name = helper.getValue("name");
		String driver = helper.getValue("driver");
		String url = helper.getValue("url");
		String username = helper.getValue("username");

    String password = helper.getValue("password");

		DataSource ds = new DataSource(model, driver, url, name, username, password);

        String substitutionName = helper.getValue("substitution");
        // A substitution is looked up only when named; the model's lookup result is set as it is.
        if (substitutionName != null) {
            Substitution s = model.getSubstitution(substitutionName);
            ds.setSubstitution(s);
        }

		XmlHelper structureQueriesHelper = helper.getHelper("structureQueries");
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
	 * Loads the "query" subnodes of xmlHelper and adds them to the queries of this data source
	 * @param xmlHelper the helper holding the query subnodes
	 * @param structureQueries whether the loaded queries are structure queries
	 */
	private void loadQueries(XmlHelper xmlHelper, boolean structureQueries) {
		int nodeCount = xmlHelper.getsubnodecount();
		for (int i = 0; i < nodeCount; i++) {
			String subnodeName = xmlHelper.getSubnodeName(i);
			XmlHelper nodeHelper = xmlHelper.getHelper(i);
			// Only subnodes named "query", ignoring case, are loaded; all other subnodes are
			// skipped.
			if (subnodeName.equalsIgnoreCase("query")) {
				DatabaseQuery dq = DatabaseQuery.load(nodeHelper, this);
				dq.setStructureQuery(structureQueries);
				queries.add(dq);
			}
		}
	}

  /** Splits queryString into whitespace separated tokens. If the first token
   * is SELECT, the remaining tokens are returned as the first row of the results.
   * @param queryString the query to parse
   * @return the parsed results; the first row is null unless the command is SELECT
   */
  public Object[][] executeOwnQuery(String queryString) {
    StringTokenizer tokens = new StringTokenizer(queryString);
    // Throws NoSuchElementException when queryString is empty or all whitespace.
    String command = tokens.nextToken();
    Object[][] results = new Object[1][];

    // "SELECT a b c" yields one row {a, b, c}; any other command leaves results[0] null.
    if (command.equalsIgnoreCase("SELECT")) {
      ArrayList column1 = new ArrayList(10);

      while (tokens.hasMoreTokens()) {
        String nextRow = tokens.nextToken();

        column1.add(nextRow);
      }

      results[0] = column1.toArray();

      return results;
    }

    return results;
  }

public DataSource(ClassQueryModel model, String driver, String url, String name, String username, String password) throws QueryException {
  this.model = model;
  this.driver = driver;
  this.url = url;
  this.name = name;
  this.username = username;
  this.password = password;
  queries = new Vector(20);
  try {
    // Checked before anything else, so a null name fails here and is reported as a connection
    // failure.
    if (name.equalsIgnoreCase("ValsaFen")) {
      handlesOwnQueries = true;
    }
    else {

      // Loads the driver class so DriverManager can find it before the connection opens.
      Class.forName(driver).newInstance();
      restartConnection();
    }
  }
  catch (Exception e) {
    e.printStackTrace(Environment.err());
    throw new QueryException("could not connect to datasource: " + name, e);
  }
}


public void restartConnection() throws SQLException {
  closeConnection();
  // Credentials are passed only when both are present; otherwise the URL alone must carry them.
  if (username!=null && password!=null) {
    con = DriverManager.getConnection(url, username, password);
  }
  else {
    con = DriverManager.getConnection(url);
  }
}

public void closeConnection() {
  try {
    if (con!=null) {
      con.close();
    }
    con = null;
  }
  catch (Exception e) {
    e.printStackTrace(Environment.err());
  }
}

public Object[] getTableNames() {
	// Returns null on any failure, including a missing connection for the "ValsaFen" source.
	Object[] retVal = null;
	try {
		Vector tableList = new Vector(20);
		DatabaseMetaData dbmd = con.getMetaData();
		ResultSet rs = dbmd.getTables(null, null, "%", null);
		while (rs.next()) {
			String tableName = rs.getObject(3).toString();
			tableList.add(tableName);
		}
		retVal = tableList.toArray();
	}
	catch (Exception e) {
		e.printStackTrace(Environment.err());
	}
	return retVal;
}

/** Gets the column names of the given table from the database metadata
 * @return the column names, or null if they could not be read
 */
public Object[] getColumnNames(String tableName) {
	Object[] retVal = null;
	try {
		Vector tableList = new Vector(20);
		DatabaseMetaData dbmd = con.getMetaData();
		ResultSet rs = dbmd.getColumns(null, null, tableName, "%");
		while (rs.next()) {
			tableList.add(rs.getObject(4).toString());
		}
    rs.close();
		retVal = tableList.toArray();
	}
	catch (Exception e) {
		e.printStackTrace(Environment.err());
	}
	return retVal;
}

public  Object[][] executeQuery (String sql, int rowLimit) {
	// Stays null if anything fails, so callers must test for null rather than rely on an empty
	// array.
	Object[][] retVal =(Object[][]) null;
	try {
		Statement s = con.createStatement();
		ResultSet rs = s.executeQuery(sql);
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		Vector colNames = new Vector(colCount);

		for (int i=0; i<colCount; i++) {
			colNames.add(rsmd.getColumnName(i+1));
		}
    // Updated before rows are read, so it keeps these columns even if fetching rows fails
    // afterwards.
    lastQueryColumnNames = colNames.toArray();

		int rowsFetched = 0;
		Vector rows = new Vector(rowLimit);
		// rs.next() runs first, so one more row is advanced past the limit but not stored; at most
		// rowLimit rows are kept.
		while (rs.next() && rowsFetched++<rowLimit) {
			Object[] curRow = new Object[colCount];
			for (int i=0; i<colCount; i++) {
				Object val = rs.getObject(i+1);
				if (val==null) {
					val = "";
				}
				// SQL NULL values become empty strings and every value is stored as its string
				// form.
				curRow[i] = val.toString();
			}
			rows.add(curRow);
		}
    rs.close();
    s.close();
		retVal = new Object[rows.size()][colCount];
		for (int i=0; i<rows.size(); i++) {
			retVal[i] = (Object[])rows.get(i);
		}
	}
	catch (Exception e) {
		e.printStackTrace(Environment.err());
	}
	return retVal;
}



public void executeUpdate (String sql) throws QueryException {
	try {
		Statement s = con.createStatement();
		try {
			int numRowsChanged = s.executeUpdate(sql);
			Environment.out().println(numRowsChanged + " row(s) changed");
		}
		finally {
			s.close();
		}
	}
	catch (Exception e) {
		e.printStackTrace(Environment.err());
		throw new QueryException("update failed on datasource: " + name, e);
	}
}

}
