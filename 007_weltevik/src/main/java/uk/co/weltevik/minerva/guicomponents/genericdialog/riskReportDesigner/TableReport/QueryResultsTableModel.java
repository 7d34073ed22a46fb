/*
 * Fills a read-only table with one row per report data item, showing the node name with its id,
 * the state or statistic, the value, and a colour code taken from the node's colour set.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TableReport;

import java.util.Iterator;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.NonEditableDefaultTableModel;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;

public class QueryResultsTableModel extends NonEditableDefaultTableModel {

    private final List<ReportDataItem> queryResults;
    
    public QueryResultsTableModel(List<ReportDataItem> queryResults){
    this.queryResults = queryResults;
    String[] columnNames = {"Node Name", "State/Statistic", "Probability/Value",  "ColorCoding"};
    setColumnIdentifiers(columnNames);
    setFilteredData(this.queryResults);
    
    
    }

    /**
     * Rows are inserted in list order at index count, so row i holds item i. Each row starts empty
     * and is then filled cell by cell. Every item needs a non-null extendedNode.
     */
    private void setFilteredData(List<ReportDataItem> filteredResults) {
        
        Iterator<ReportDataItem> itr = filteredResults.iterator();
        int count = 0;
        while (itr.hasNext()) {
            ReportDataItem result = itr.next();
            String state_Statistic = result.stateStatisticName;
            ExtendedNode node = result.extendedNode;

            insertRow(count, new Object[]{

            });
            // For a node named Risk with id r1, the cell reads "Risk (r1)".
            setValueAt(node.getName().getShortDescription() + " (" + node.getConnNodeId() + ")", count , 0);
            setValueAt(state_Statistic, count , 1);
            setValueAt(result.value, count , 2);
            // The colour code depends on both the state or statistic name and the value.
            setValueAt(node.getColorSet().getColorCode(state_Statistic, result.value), count , 3);
            count++;
        }
    }
    

    
}
