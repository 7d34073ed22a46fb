package uk.co.weltevik.minerva.model.querymodel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import uk.co.weltevik.minerva.model.MarginalDataItem;

/**
 * An Update Query that has been matched with a user selection (if needed) and a parent query.
 */
public class UpdateInstance extends QueryInstance {
	/**
	 * Use super
	 * 
	 * @param query
	 * @param name
	 * @param parameters
	 */
	public UpdateInstance(DatabaseQuery query, String name,
			Object[] parameters) {
		super(query, name, parameters);
	}

	/**
	 * Check parameters of the update, against parent query / selected values, and copy them in if
	 * required
	 * 
	 * @param parentQuery
	 */
	public void checkUpdateParameters(QueryInstance parentQuery) {
		for (int i = 0; i < parameters.length; i++) {
			QueryParameter qp = parameters[i];
			// A parameter is copied only when it uses a parent parameter and names this parent
			// query. The value comes from the parent's parameter at parentParameterNumber.
			if (qp.usesParentParameter
					&& qp.advanceQueryName.equalsIgnoreCase(parentQuery.query.name)) {
				// Parameters from the same query are OK.
				qp.value = parentQuery.parameters[qp.parentParameterNumber].definition;
			}
		}
	}

	/**
	 * using the results of the observations to create the update queries.
	 * @param mdi The standard output (as used by Minerva)
	 * @throws SQLException
	 * @throws QueryException
	 */
	
	public void applyObservationResults(MarginalDataItem mdi) throws SQLException, QueryException {
		// A fresh parameter array is built. Observation-dependent parameters take the value read
		// from the data item, and the others take their literal definition.
		Object[] completeParameters = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			QueryParameter qp = parameters[i];
			if (qp.dependsOnParentQuery) {
				try {
				qp.applyObservationValue(mdi);
				} catch (Exception e) {
					throw new QueryException(e.toString());
				}
				completeParameters[i] = new QueryParameter(qp.value);
			} else {
				completeParameters[i] = new QueryParameter(qp.definition);
			}
		}
		
		// The update runs as a new instance whose name carries the current time, so the template's
		// own parameters are never executed.
		UpdateInstance tmpChildQuery = new UpdateInstance(query, name + "_"
			+ System.currentTimeMillis(), completeParameters);
		tmpChildQuery.execute();
	}
	
	/**
	 * Execute this update and commit it.
	 * @throws SQLException if query does not execute
	 */
	@Override
	public void execute() throws SQLException {
		DataSource ds = query.getDataSource();
		Connection conn = ds.getCon();
		Statement s = conn.createStatement();
		int rowsModified = 0;
		try {
			rowsModified = s.executeUpdate(queryString);
		} catch (Exception e) {
			throw new SQLException(queryString + " failed with error: "
					+ e.toString());
		}
		System.out.println(rowsModified+" rows modified: "+queryString);
		s.close();
		// The update is committed explicitly, and the connection is restarted afterwards.
		conn.commit();
		ds.restartConnection();
	} 
	
	
}
