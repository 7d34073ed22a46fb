/*
 * Represents one run of a database query with concrete parameter values, loaded from XML or built
 * internally, and fills a row/column result table on first access. The constructor turns each
 * parameter definition into a QueryParameter and writes its text into the query wherever a '?'
 * appears. Parameters that start with '?' instead take their values from another named query in
 * the shared model, so the instance runs nothing itself. On execute it builds child instances from
 * those values, one per combination when a parameter yields several, and takes its result from the
 * first child. Results stay cached until a caller asks for them.
 */
package uk.co.weltevik.minerva.model.querymodel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.util.Environment;

/**
 * Represents an actual executions of a query with parameters
 * 
 */
public class QueryInstance
{
    DatabaseQuery query;
    ClassQueryModel model;
    /**
     * Vector obtained from the model; the single-child path in createChildQueries adds its child
     * here so it can later be found by name.
     */
    Vector masterQueries;
    String name;
    QueryParameter[] parameters;
    
    /**
     * Maps each position in execution order to a parameter index, so that a parameter always comes
     * after the parameter it depends on.
     */
    int[] parameterExecutionOrder;
    String queryString;
    /**
     * Null until executed; getResult and getResult(row, col) use null as the signal to run the
     * query.
     */
    Object[][] result;
    Object[] columnNames;
    /**
     * Set when at least one parameter draws its value from another query, which makes execute
     * build children instead of running SQL.
     */
    boolean dependsOnParent;
    /**
     * Set when a dependent parameter uses '*' for its row or column, or a column range with ':',
     * so one value can expand into many children.
     */
    boolean hasMultipleChildren;
    /**
     * Filled only by createChildQueries, which runs for a dependent instance on execute, or for an
     * update instance in getChildQueries.
     */
    QueryInstance[] childQueries;
    /**
     * Set only on the JDBC path of execute; a data source that runs its own queries leaves these
     * counts unchanged.
     */
    int colCount;
    int rowCount;
    
    /**
     * Load this query instance from an XML stream
     * @param helper the XML stream
     * @param dq the {@link DatabaseQuery} definition the instance is based on
     * @return the {@link QueryInstance}
     */
    public static QueryInstance load(XmlHelper helper, DatabaseQuery dq)
    {
        // Parameters are gathered in the order they appear, which matters because each one fills
        // the next '?' of the query.
        String name = helper.getValue("name");
        Vector params = new Vector(20);
        String curParam = helper.getValue("parameter");
        // Reads "parameter" entries until getValue returns null.
        while (curParam != null)
        {
            params.add(curParam);
            curParam = helper.getValue("parameter");
        }
        QueryInstance retVal = null;
        // Update definitions get an UpdateInstance, which getResult never executes.
        if (dq.isUpdate())
        {
            retVal = new UpdateInstance(dq, name, params.toArray());
        }
        else
        {
            retVal = new QueryInstance(dq, name, params.toArray());
        }
        return retVal;
    }



	/**
	 * Builds queryString by substituting parameters, then works out which parameters depend on
	 * each other and in what order they must be resolved.
	 */
	public QueryInstance(DatabaseQuery query, String name, Object[] parameters)
	{
		super();
		this.query = query;
		this.name = name;
		// Parameters are stored by their toString text, so any object passed in becomes a plain
		// definition string.
		this.parameters = new QueryParameter[parameters.length];
		for (int i = 0; i<parameters.length; i++)
		{
		    this.parameters[i] = new QueryParameter(parameters[i].toString());
		}
		model = query.dataSource.getModel();
		masterQueries = model.getMasterQueries();
		
		// Without parameters the definition's query text is used unchanged.
		if (query.getParameterCount() > 0)
		{
		    String parentQuery = query.getQuery();
		    StringBuffer sbQuery = new StringBuffer(parentQuery.length() + 50);
		    int currentParameter = 0;
		    for (int i = 0; i < parentQuery.length(); i++)
		    {
		        char curChar = parentQuery.charAt(i);
		        // Every '?' character counts, including one inside a quoted literal, and each
		        // consumes the next parameter, so the array needs one entry per '?'.
		        if (curChar == '?')
		        {
		            QueryParameter qp = this.parameters[currentParameter++];
		            // A dependent parameter leaves its '?' in place, since its value only becomes
		            // known when children are built, and marks the whole instance as dependent.
		            if (qp.dependsOnParentQuery)
		            {
		                dependsOnParent = true;
		                if (qp.spawnsMultipleChildren)
		                {
		                    hasMultipleChildren = true;
		                }
		                sbQuery.append(curChar);
		            }
		            else
		            {
		                sbQuery.append(qp.toString());
		            }
		        }
		        else
		        {
		            sbQuery.append(curChar);
		        }
		    }
		    queryString = sbQuery.toString();
		}
		else
		{
		    queryString = query.getQuery();
		}
		// Must run after the parameters array exists, as it reads and updates every
		// QueryParameter.
		setParameterDependencies();
	}

    /**
     * For parameter i, fed by query Q, marks every other dependent parameter k whose source query
     * is itself parameterised by Q; k then depends on i and records which of its source query's
     * parameters matches. Example: if parameter 0 reads query "sites" and parameter 1 reads
     * "readings", whose parameter 2 also reads "sites", then parameter 1 gets dependsOnParameter 0
     * and dependsOnParameterParameter 2.
     */
    private void checkIfDependentOnParameterQuery(String queryName, int parameterUsingQuery)
    {
        for (int i = 0; i < parameters.length; i++)
        {
            if (i != parameterUsingQuery)
            {
                QueryParameter qp = parameters[i];
                if (qp.dependsOnParentQuery)
                {
                    String parentQueryName = qp.advanceQueryName;
                    QueryInstance parentQuery = model.findMasterQuery(parentQueryName);
                    if (parentQuery != null)
                    {
                        // Only a source query that is itself dependent can have children keyed by
                        // that parameter, so other sources are skipped.
                        if (parentQuery.dependsOnParent)
                        {
                            for (int j = 0; j < parentQuery.parameters.length; j++)
                            {
                                QueryParameter parentParameter = parentQuery.parameters[j];
                                if (queryName.equals(parentParameter.advanceQueryName))
                                {
                                    // When several source parameters match, the last matching
                                    // index is kept.
                                    qp.dependsOnParameter = parameterUsingQuery;
                                    qp.dependsOnParameterParameter = j;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * First records the dependencies between parameters, then orders them so each parameter
     * follows the one it depends on.
     */
    private void setParameterDependencies()
    {
        for (int i = 0; i < parameters.length; i++)
        {
            QueryParameter qp = parameters[i];
            if (qp.dependsOnParentQuery)
            {
                String parentQueryName = qp.advanceQueryName;
                checkIfDependentOnParameterQuery(parentQueryName, i);
            }
        }
        
        // Each parameter is placed exactly once, guarded by its addedToExecutionOrder flag.
        parameterExecutionOrder = new int[parameters.length];
        int nextAvailableOrder = 0;
        for (int i = 0; i < parameters.length; i++)
        {
            nextAvailableOrder = addParameterOrder(i, nextAvailableOrder); 
        }
    }
    
    /**
     * Depth-first placement that returns the next free slot. Example: with three parameters where
     * parameter 0 depends on 2, the call for 0 places 2 first, then 0, and the call for 1 places
     * 1, giving order [2, 0, 1].
     */
    private int addParameterOrder(int paramNumber, int nextAvailableOrder)
    {
        QueryParameter qp = parameters[paramNumber];
        if (qp.addedToExecutionOrder)
        {
            return nextAvailableOrder;
        }
        // A parameter's dependency is placed before it, so its value is chosen first when children
        // are built.
        if (qp.dependsOnParameter != -1)
        {
            nextAvailableOrder = addParameterOrder(qp.dependsOnParameter, nextAvailableOrder);
        }
        parameterExecutionOrder[nextAvailableOrder] = paramNumber;
        qp.addedToExecutionOrder = true;
        nextAvailableOrder++;
        return nextAvailableOrder;
    }
    
    /**
     * Builds one child for every combination of alternative values, walking the parameters in
     * execution order; parameterNumber is a position in that order, not a parameter index.
     * Example: parameters with 3 and 2 alternatives produce 6 children.
     */
    private void createChildQueriesVaryingSingleParameter(ArrayList childQueryList, int parameterNumber, String[] childParameters) throws SQLException
    {
        int orderNumber = parameterExecutionOrder[parameterNumber];
        QueryParameter qp = parameters[orderNumber];
        // Earlier positions are already filled in childParameters, which a dependent parameter
        // needs in order to pick the right source child; getAlternateValue then reads the list
        // this call just stored on qp.
        Vector alternateValues = qp.getAlternateValues(model, childParameters);
        int numAlternateValues = alternateValues.size();
        for (int i = 0; i < numAlternateValues; i++)
        {
            String alternateParameter = qp.getAlternateValue(i);
            childParameters[orderNumber] = alternateParameter;
            // Reaching the last position means every slot of childParameters holds a value.
            if (parameterNumber == (parameters.length-1))
            {
                // we have all the parameters we need to create a child query
                String childName = name;
                for (int j = 0; j < childParameters.length; j++)
                {
                    // The child name joins the parent name and all values, for example "flow" with
                    // values 3 and A gives "flow_3_A".
                    childName = childName + "_" + childParameters[j];
                }
                // The copy matters because the same childParameters array is overwritten by the
                // next iterations and recursive calls.
                Object[] childParametersCopy = childParameters.clone();
                QueryInstance qi = null;
                if (query.isUpdate)
                {
                    qi = new UpdateInstance(query, childName, childParametersCopy);
                }
                else
                {
                    qi = new QueryInstance(query, childName, childParametersCopy);
                }
                childQueryList.add(qi);
            }
            else
            {
                // need to go and ask for further parameter values for subsequent parameters
                createChildQueriesVaryingSingleParameter(childQueryList, parameterNumber + 1, childParameters);
            }
        }
    }
    
    /**
     * Fills childQueries and copies the result and column names from the first child. With
     * multiple children the combinations come from the recursive builder; otherwise a single
     * child, named with "_1", is built from one value per parameter.
     */
    private void createChildQueries() throws SQLException
    {
        if (hasMultipleChildren)
        {
            ArrayList childQueryList = new ArrayList();
            String[] childParameters = new String[parameters.length];
            createChildQueriesVaryingSingleParameter(childQueryList, 0, childParameters);
            childQueries = new QueryInstance[childQueryList.size()];
            for (int i = 0; i < childQueries.length; i++)
            {
                childQueries[i] = (QueryInstance)childQueryList.get(i);
            }
            // Getting the first child's result runs that child, and the parent's table then holds
            // only that child's rows; the other children are read through getChildResult.
            result = childQueries[0].getResult();
            columnNames = childQueries[0].columnNames;
        }
        else
        {
            childQueries = new QueryInstance[1];
            Object[] childParameters = new Object[parameters.length];
            for (int i = 0; i<childParameters.length; i++)
            {
                QueryParameter qp = parameters[i];
                // A dependent parameter that names one row and column reads that single cell from
                // the source query, for example "? rates 0 2" reads row 0, column 2.
                if (qp.dependsOnParentQuery && qp.resultString == null && !qp.usesParentParameter)
                {
                    QueryInstance parentQuery = model.findMasterQuery(qp.advanceQueryName);
                    childParameters[i] = String.valueOf(parentQuery.getResult(Integer.parseInt(qp.rowString), Integer.parseInt(qp.colString)));
                }
                else
                {
                    // Otherwise the first alternative is used, or the parameter's value when no
                    // alternatives have been loaded.
                    childParameters[i] = qp.getAlternateValue(0);
                }
            }
            childQueries[0] = new QueryInstance(query, name + "_1", childParameters);
            result = childQueries[0].getResult();
            columnNames = childQueries[0].getColumnNames();
            // Registering the child lets later lookups by name find it among the master queries.
            masterQueries.add(childQueries[0]);
        }
    }
    
    /**
     * Execute the query
     * @throws SQLException
     */
    public void execute() throws SQLException
    {
        // A dependent instance never runs its own queryString, which may still contain '?'
        // markers; its result comes from its children.
        if (dependsOnParent)
        {
            createChildQueries();
        }
        else
        {
            DataSource ds = query.getDataSource();
            if (ds.isHandlesOwnQueries())
            {
                // This path sets only result, leaving columnNames, colCount and rowCount as they
                // were.
                result = ds.executeOwnQuery(queryString);
            }
            else
            {
                // When a Substitution is present, a value it reports as no observation becomes
                // null and a value it maps is replaced by the mapped text; null cells are left
                // alone.
                Substitution subs = ds.getSubstitution();
                Connection con = ds.getCon();
                Statement s = con.createStatement();
    
                Environment.out().println("Executing: " + queryString);
                ResultSet rs = s.executeQuery(queryString);
                ResultSetMetaData rsmd = rs.getMetaData();
                colCount = rsmd.getColumnCount();
                // Column names are read while reading the first row, so a query that returns no
                // rows leaves every name null.
                columnNames = new String[colCount];
                rowCount = 0;
                ArrayList resultArray = new ArrayList(20);
                while (rs.next())
                {
                    Object[] curRow = new Object[colCount];
                    for (int i = 0; i < colCount; i++)
                    {
                        curRow[i] = rs.getObject(i+1);
                        if (subs != null)
                        {
                            if (curRow[i] != null)
                            {
                                String curValue = curRow[i].toString();
                                if (subs.isNoObservation(curValue))
                                {
                                    curRow[i] = null;
                                }
                                else
                                {
                                    String subsValue = subs.getValue(curValue);
                                    if (subsValue != null)
                                    {
                                        curRow[i] = subsValue;
                                    }
                                }
                            }
                        }
                        if (columnNames[i] == null)
                        {
                            String colName = rsmd.getColumnName(i+1);
                            columnNames[i] = colName;
                        }
                    }
                    resultArray.add(curRow);
                    rowCount++;
                }
                rs.close();
                s.close();
    
                // Each row array collected above becomes a row of the table as it is, replacing
                // the freshly allocated inner arrays.
                result = new Object[rowCount][colCount];
                for (int i = 0; i < rowCount; i++)
                {
                    result[i] = (Object[])resultArray.get(i);
                }
            }
        }
    }
    
    /**
     * Convert reference to column name to column number
     * @param colName
     * @return column number
     */
    public int columnNameToNumber(String colName)
    {
        // Returns the index of the first column whose name equals colName exactly, or -1 when no
        // names are known or none match.
        int retVal = -1;
        if (columnNames != null)
        {
            for (int i = 0; i<columnNames.length; i++)
            {
                String curCol = (String)columnNames[i];
                if (curCol != null && curCol.equals(colName))
                {
                    retVal = i;
                    break;
                }
            }
        }
        return retVal;
    }
    
    /**
     * Runs the query lazily the first time it is asked for; a zero-row result is an empty array,
     * not null, so it is not run again.
     */
    public Object[][] getResult() throws SQLException
    {
        // Update queries are never executed here, so their result stays as it is, which is null
        // unless set elsewhere.
        if (!query.isUpdate())
        {
            if (result == null)
            {
                execute();
            }
        }
        return result;
    }
    
    /**
     * With multiple children the value comes from the given child; otherwise childNumber is
     * ignored and the instance's own table is read.
     */
    public Object getChildResult(int childNumber, int row, int col) throws SQLException
    {
        Object retVal = null;
        if (result == null)
        {
            execute();
        }
        if (hasMultipleChildren)
        {
            retVal = childQueries[childNumber].getResult(row, col);
        }
        else
        {
            retVal = result[row][col];
        }
        return retVal;
    }
    
    /**
     * Unlike getResult(), this executes whenever result is null, update queries included.
     */
    public Object getResult(int row, int col) throws SQLException
    {
        Object retVal = null;
        if (result == null)
        {
            execute();
        }
        retVal = result[row][col];
        return retVal;
    }



    /**
     * @return parameters
     */
    public QueryParameter[] getParameters()
    {
        return parameters;
    }



    /**
     * @return name
     */
    public String getName()
    {
        return name;
    }



    /**
     * @param name name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }



    /**
     * @return query
     */
    public DatabaseQuery getQuery()
    {
        return query;
    }



    /**
     * @param query query to set
     */
    public void setQuery(DatabaseQuery query)
    {
        this.query = query;
    }


    /**
     * @return columnNames
     */
    public Object[] getColumnNames()
    {
        // Null before execution, and entries are null when the last JDBC run returned no rows.
        return columnNames;
    }



    /**
     * @return queryString
     */
    public String getQueryString()
    {
        return queryString;
    }
    
    /**
     * String representation
     */
    public String toString()
    {
        return name;
    }
    
    /**
     * Represents a parameter to a query
     */
    class QueryParameter
    {
        String definition;
        /**
         * Name of the source query, the second token of a definition starting with '?'; for a
         * "result" definition it holds "result".
         */
        String advanceQueryName;
        String rowString;
        String colString;
        /**
         * Name of the statistic to take from a MarginalDataItem, such as "mean", set only for "?
         * result" definitions.
         */
        String resultString;
        /**
         * Value applied from an observation; used by getAlternateValue when no alternatives have
         * been loaded.
         */
        String value;
        int parentParameterNumber;
        
        boolean dependsOnParentQuery;
        boolean spawnsMultipleChildren;
        boolean usesParentParameter;
        boolean addedToExecutionOrder;
        
        Vector alternateChildParameters;
        /**
         * Index of the parameter whose chosen value selects this parameter's source child, or -1
         * when there is none.
         */
        int dependsOnParameter;
        /**
         * Index of the parameter in the source query's children that must equal that chosen value.
         */
        int dependsOnParameterParameter;
        
        /**
         * Alternatives, once loaded, take precedence over value, and are turned into text with
         * toString.
         */
        public String getAlternateValue(int index)
        {
            String retVal = value;
            if (alternateChildParameters != null)
            {
                retVal = alternateChildParameters.elementAt(index).toString();
            }
            return retVal;
        }
        
        /**
         * Get the {@link Vector} of potential values for the parameter
         * @param model
         * @param paramValues
         * @return values
         * @throws SQLException
         */
        public Vector getAlternateValues(ClassQueryModel model, String[] paramValues) throws SQLException
        {
            // The parameter this one depends on comes earlier in execution order, so its chosen
            // value is already in paramValues.
            if (dependsOnParameter != -1)
            {
                String advanceParameter = paramValues[dependsOnParameter];
                QueryInstance advanceQuery = model.findMasterQuery(advanceQueryName);
                advanceQuery.getResult(); // this should spawn the children queries
                QueryInstance[] advanceChildren = advanceQuery.getChildQueries();
                // If no child matches, the list stays null and null is returned.
                alternateChildParameters = null;
                for (int i = 0; i < advanceChildren.length; i++)
                {
                    QueryInstance advanceChild = advanceChildren[i];
                    // Children are matched on their parameter's definition text, which holds the
                    // value substituted when that child was built.
                    String dependentParamVal = advanceChild.parameters[dependsOnParameterParameter].definition;
                    if (advanceParameter.equals(dependentParamVal))
                    {
                        convertChildResultsToalternatives(advanceChild);
                        break;
                    }
                }
            }
            else if (dependsOnParentQuery && resultString == null)
            {
                // A plain dependent parameter takes its alternatives from all the cells the source
                // query returns in the chosen columns.
                QueryInstance advanceQuery = model.findMasterQuery(advanceQueryName);
                convertChildResultsToalternatives(advanceQuery);
            }
            else
            {
                // A parameter with a fixed value has exactly one alternative, its own definition.
                alternateChildParameters = new Vector();
                alternateChildParameters.add(definition);
            }
            return alternateChildParameters;
        }
        
        private void convertChildResultsToalternatives(QueryInstance childQuery) throws SQLException
        {
            if (childQuery == null)
            {
                Environment.out().println();
            }
            Object[][] childResults = childQuery.getResult();
            alternateChildParameters = new Vector();
            String[] colRange = colString.equals("*") ? null : colString.split(":"); // one column, "first:last", or "*" for all
            // Every row contributes, since rowString is not consulted here. Example: colString
            // "1:3" over 4 rows gives 12 values in row order, columns 1, 2, 3 of each row.
            for (int j = 0; j < childResults.length; j++)
            {
                // A single column "n" splits into one element, so the first and last column are
                // both n.
                int lastCol = colRange == null ? childResults[j].length - 1 : Integer.parseInt(colRange[colRange.length - 1]);
                for (int colNumber = colRange == null ? 0 : Integer.parseInt(colRange[0]); colNumber <= lastCol; colNumber++)
                {
                    alternateChildParameters.add(childResults[j][colNumber]);
                }
            }
        }
        
        /**
         * Parses a definition made of whitespace-separated tokens. Example: "? prices * 2" reads
         * query "prices", every row, column 2, and spawns multiple children; "? result mean" sets
         * resultString to "mean"; a definition not starting with '?' is a fixed value.
         */
        QueryParameter(String definition)
        {
            super();
            this.definition = definition;
            dependsOnParentQuery = false;
            spawnsMultipleChildren = false;
            usesParentParameter = false;
            dependsOnParameter = -1;
            if (definition.startsWith("?"))
            {
                dependsOnParentQuery = true;
                StringTokenizer tokens = new StringTokenizer(definition, " \t");
                tokens.nextToken();
                advanceQueryName = tokens.nextToken();
                // The comparison ignores case, so "RESULT" is treated the same way.
                if (advanceQueryName.equalsIgnoreCase("result"))
                {
                    resultString = tokens.nextToken();
                }
                else
                {
                    rowString = tokens.nextToken();
                    colString = tokens.nextToken();
                    // Any wildcard or column range can produce more than one value, so the owning
                    // instance must build a child per value.
                    if (rowString.equals("*") ||
                         colString.equals("*") ||
                         colString.indexOf(":") > -1)
                    {
                        spawnsMultipleChildren = true;
                    }
                    // A '?' in the row position means the column token is read as the number of
                    // the parent parameter to use.
                    if (rowString.equals("?"))
                    {
                        usesParentParameter = true;
                        parentParameterNumber = Integer.parseInt(colString);
                    }
                }
            }
        }

       /**
        * Looks up the named statistic, ignoring case, among mean, median, sd, variance,
        * lowerPercentile and upperPercentile, and throws for any other name.
        */
       public double getNodeResult(MarginalDataItem mdi, String whatToGet) throws Exception
        {
            double ret = 0;

            // All six statistics are read before the choice is made, so an exception from any
            // getter propagates even when that statistic is not requested.
            double mean = mdi.getMeanValue();
            double median = mdi.getMedianValue();
            double sd = mdi.getStandardDeviationValue();
            double variance = mdi.getVarianceValue();
            double lowerPercentile = mdi.getLowerPercentile();
            double upperPercentile = mdi.getUpperPercentile();

            if (whatToGet.equalsIgnoreCase("mean"))
            {
                ret = mean;
            }
            else if (whatToGet.equalsIgnoreCase("median"))
            {
                ret = median;
            }
            else if (whatToGet.equalsIgnoreCase("sd"))
            {
                ret = sd;
            }
            else if (whatToGet.equalsIgnoreCase("variance"))
            {
                ret = variance;
            }
            else if (whatToGet.equalsIgnoreCase("lowerPercentile"))
            {
                ret = lowerPercentile;
            }
            else if (whatToGet.equalsIgnoreCase("upperPercentile"))
            {
                ret = upperPercentile;
            }
            else
            {
                throw new Exception("Unknown data item: " + whatToGet);
            }
            return ret;

        }
        
        /**
         * Without a statistic name the value falls back to the definition, only if it is still
         * unset; otherwise it becomes the statistic as text, for example a mean of 2.5 gives
         * "2.5".
         */
        void applyObservationValue(MarginalDataItem mdi) throws Exception
        {
            if (resultString == null)
            {
                if (value == null)
                {
                    value = definition;
                }
            }
            else
            {
                value = Double.toString(getNodeResult(mdi, resultString));
            }
        }
        
        public String toString()
        {
            return definition;
        }
    }

    /**
     * @return hasMultipleChildren
     */
    public boolean isHasMultipleChildren()
    {
        return hasMultipleChildren;
    }

    /**
     * @return the number of child queries
     */
    public int getNumberChildren()  throws SQLException
    {
        // childQueries stays null for a non-dependent instance, as only createChildQueries fills
        // it.
        getResult(); // this forces the child queries to get evaluated
        return childQueries.length;
    }
    
    /**
     * @return the child queries
     */
    public QueryInstance[] getChildQueries() throws SQLException
    {
        // Update instances are never executed by getResult, so their children are built directly,
        // once.
        if (query.isUpdate)
        {
            if (childQueries == null)
            {
                createChildQueries();
            }
        }
        else
        {
            getResult(); // this forces the child queries to get evaluated
        }
        return childQueries;
    }
}
