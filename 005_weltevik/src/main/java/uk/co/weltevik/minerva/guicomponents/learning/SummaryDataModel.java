package uk.co.weltevik.minerva.guicomponents.learning;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.EM.Data;

/**
 * Swing table model with one row per data column, summarising how that column's values compare
 * with the states of the matching network node. All cells are computed once in the constructor.
 */
public class SummaryDataModel extends AbstractTableModel
{
  private final String[] columnNames = { "Variable name","Node name","Node Type", "Number of unique states", "States found in data","States not found in data", "Number of missing values" };
  private final Object[][] summaryData;
  private final ExtendedBN ebn;

  /** 
   * Instantiate the table model.
   * 
   * @param data The data
   * @param ebn The extended Bayesian network
   */
  public SummaryDataModel(Data data, ExtendedBN ebn)
  {
    this.ebn = ebn;
    // Rows are sized by getCounterColumn() but filled by iterating over the first row of
    // obsDataArray, so the two counts are expected to agree. Row 0 of obsDataArray holds the
    // column headers, which are also the node identifiers.
    summaryData = new Object[data.getCounterColumn()][columnNames.length];

    for (int i = 0; i < data.obsDataArray[0].length; i++)
    {
      ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(data.obsDataArray[0][i]);
      summaryData[i][0] = data.obsDataArray[0][i];
      // A header with no matching node still gets a row, with blank name and type cells.
      summaryData[i][1] = (node == null) ? "" : node.toString();
      summaryData[i][2] = getNodeType(node);
      summaryData[i][3] = data.statesInData[i].size();
      // Besides building the text, this widens data.globalmin and data.globalmax for numeric
      // nodes, so building the model updates the Data object.
      summaryData[i][4] = getFoundStateDetails(data.statesInData[i], node,data);
      summaryData[i][5] = getUnusedStateDetails(data.statesInData[i], node);
      summaryData[i][6] = data.missingValues[i];
   }
  }

  /**
   * Get a display name for the node type
   * 
   * @param node The extended node
   * @return The display name
   */
  private String getNodeType(ExtendedNode node)
  {
	// RankedEN is tested before ContinuousIntervalEN, since a ranked node can also be a continuous
	// interval node and must still be labelled "Ranked". A null or unlisted node type gives an
	// empty string.
	if (node instanceof RankedEN)
	{
		return "Ranked";
	} else if (node instanceof ContinuousIntervalEN)
	{
		return "Continuous Interval";
	} else if (node instanceof IntegerIntervalEN)
	{
		return "Integer Interval";
	} else if (node instanceof DiscreteRealEN)
	{
		return "Discrete Real";
	} else if (node instanceof LabelledEN)
	{
		return "Labelled";
	} else if (node instanceof BooleanEN)
	{
		return "Boolean";
	} else {
		return "";
	}
  }

  /**
   * Get the min and max details for node states that are found in the data
   * 
   * @param states The states found in the data
   * @param node The extended node
   * @param data The data
   * @return The states found
   */
  private String getFoundStateDetails(SortedSet<String> states, ExtendedNode node, Data data)
  {
    if (states.isEmpty())
    {
      return "";
    }

    //Check for continuous
    else if ((node instanceof ContinuousIntervalEN) && !(node instanceof RankedEN))
    {
      String resultString = "";
      boolean found = false;
      // The infinite starting values mean the first parsed number always replaces both bounds.
      double min = Double.POSITIVE_INFINITY;
      double max = Double.NEGATIVE_INFINITY;

      List<String> unrecognisedStates = new ArrayList<String>();
      for (String str : states)
      {
        try
        {
          // Values that fail to parse are collected and listed separately rather than aborting the
          // row. For example, {"1.5", "3", "x"} gives "Min = 1.5, Max = 3.0; Non-continuous
          // values: x".
          double val = Double.parseDouble(str);
          found = true;
          if (val < min)
          {
            min = val;
          }
          if (val > max)
          {
            max = val;
          }
        }

        catch (NumberFormatException ex)
        {
          unrecognisedStates.add(str);
        }
      }

      if (found)
      {
        resultString = "Min = " + min + ", Max = " + max;
        if(min < data.globalmin)
          data.globalmin = min;
        if(max > data.globalmax)
          data.globalmax = max;
      }
      if (!unrecognisedStates.isEmpty())
      {
        if (!resultString.isEmpty())
        {
          resultString += "; ";
        }
        resultString += "Non-continuous values: " + unrecognisedStates.stream().reduce((acc, item) -> acc + ", " + item).orElse("");
      }
      return resultString;
    }
    
    //check for integer
    else if (node instanceof IntegerIntervalEN)
    {
       String resultString = "";
       boolean found = false;
       // Starting at the int extremes means the first parsed value always sets both min and max.
       // Values such as "2.5" are reported as non-integer.
       int min = Integer.MAX_VALUE;
       int max = Integer.MIN_VALUE;
       List<String> unrecognisedStates = new ArrayList<String>();
       for (String str : states)
       {
         try
         {
           int val = Integer.parseInt(str);
           found = true;
           if (val < min)
           {
             min = val;
           }
           if (val > max)
           {
             max = val;
           }
         }
         catch (NumberFormatException ex)
         {
           unrecognisedStates.add(str);
         }
       }

       if (found)
       {
         resultString = "Min = " + min + ", Max = " + max;
         if(min < data.globalmin)
             data.globalmin = min;
           if(max > data.globalmax)
             data.globalmax = max;
       }
       if (!unrecognisedStates.isEmpty())
       {
         if (!resultString.isEmpty())
         {
           resultString += "; ";
         }
         resultString += "Non-integer values: " + unrecognisedStates.stream().reduce((acc, item) -> acc + ", " + item).orElse("");
       }
       return resultString;
     }
    else return states.stream().reduce((acc, item) -> acc + ", " + item).orElse("");
  }

  /**
   * Get the states that are not found in the data.
   * 
   * @param states The states found in the data
   * @param node The extended node
   * @return The states
   */
  private String getUnusedStateDetails(SortedSet<String> states, ExtendedNode node)
  {
    //Skip for continuous, integer, and non-nodes
    if (node == null)
    {
      return "";
    }
    else if ((node instanceof ContinuousIntervalEN) && !(node instanceof RankedEN))
    {
      return "";
    }
    else if (node instanceof IntegerIntervalEN)
    {
      return "";
    }

    //Get a list of states in the model node that are not found in the datafile
    List<String> statesNotUsed = new ArrayList<String>();
    // Comparing against every data state for each model state costs O(model states × data states).
    // The comparison ignores case, so "TRUE" in the data matches a "True" state.
    List<String> modelStateNames = (List<String>) node.getExtendedStates().stream()
      .map(e -> ((ExtendedState) e).getName().getShortDescription()).collect(Collectors.toList())
    ;
    for (String modelStateName : modelStateNames)
    {
      boolean found = false;
      for(String state: states)
      {
        if (modelStateName.equalsIgnoreCase(state))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        statesNotUsed.add(modelStateName);
      }
    }
    // An empty result means every model state appeared in the data.
    return statesNotUsed.stream().reduce((acc, item) -> acc + ", " + item).orElse("");
  }

  /** 
   * Get the number of rows.
   * 
   * @return The number of rows
   */
  @Override
  public int getRowCount()
  {
    return summaryData.length;
  }

  /**
   * Get the number of columns.
   */
  @Override
  public int getColumnCount()
  {
    return columnNames.length;
  }

  /** 
   * Get the column name.
   * 
   * @param col The column 
   * 
   * @return The column name
   */
  @Override
  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  /**
   * Get the value at the specified row column.
   * 
   * @param rowIndex The row
   * @param columnIndex The column
   * 
   * @return The value
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    return summaryData[rowIndex][columnIndex];
  }
  
  /**
   * Get the column class of a column.
   * 
   * @param c The column index
   */
  @Override
  public Class getColumnClass(int c)
  {
    // The type is taken from row 0, so there must be at least one row. A null cell falls back to
    // String.
    Object obj = getValueAt(0, c);
    return obj == null ? String.class : obj.getClass();
  }
}
