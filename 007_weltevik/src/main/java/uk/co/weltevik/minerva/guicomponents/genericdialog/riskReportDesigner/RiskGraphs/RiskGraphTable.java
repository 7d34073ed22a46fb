/*
 * Fills a two-column table of label and value pairs for one node's marginal result under one
 * scenario. For a node that ContinuousEN reports as really continuous, it lists summary statistics
 * and two percentiles from the scenario's marginal item. For any other node, it lists one row per
 * data point of that item's dataset. Every number goes through getRoundedValue, which takes its
 * decimal places from the node's display defaults.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * A table containing values of graph
 */
public class RiskGraphTable extends JTable {

    private final ExtendedNode node;
    private final Model model;
    private final Scenario scenario;
    private final ObjectDefaults objectDefaults;

    public RiskGraphTable(ExtendedNode node, Model model, Scenario scenario, ObjectDefaults ods) {
        this.node = node;
        this.model = model;
        this.scenario = scenario;
        this.objectDefaults = ods;

        // The fields must be assigned before this call, because building the model reads the node,
        // model, scenario and defaults.
        setModel(createTableModel());
        setupTableDefaults();
    }

    private TableModel createTableModel() {
        Object[][] data=null;
        if (ContinuousEN.isRealContinuous(node)) {
            data = new Object[6][2];//mean, median, sd, variance, 2 x percentiles

            // The statistics all come from the single marginal item at the scenario's index.
            MarginalDataItem marginalDataItemForScenario = getMarginalDataItemForScenario(model, model.getExtendedBNForNode(node), node, scenario);
            
            data[0][0] = "Mean";
            data[0][1] = getRoundedValue(marginalDataItemForScenario.getMeanValue());

            data[1][0] = "Median";
            data[1][1] = getRoundedValue(marginalDataItemForScenario.getMedianValue());

            data[2][0] = "SD";
            data[2][1] = getRoundedValue(marginalDataItemForScenario.getStandardDeviationValue());

            data[3][0] = "Variance";
            data[3][1] = getRoundedValue(marginalDataItemForScenario.getVarianceValue());

            data[4][0] = "Lower %";
            // The percentile label comes from the display defaults as a String. The row then shows
            // that label followed by the rounded value in brackets, for example "label (1.234)".
            String lowerPercentile = (String) objectDefaults.getDefaultValue("Lower Percentile", true);

            data[4][1] = lowerPercentile+" ("+getRoundedValue(marginalDataItemForScenario.getLowerPercentile())+")";

            data[5][0] = "Upper %";
            String upperPercentile = (String) objectDefaults.getDefaultValue("upper Percentile", true);
            data[5][1] = upperPercentile + " ("+ getRoundedValue(marginalDataItemForScenario.getUpperPercentile())+")";
            
        } else {
            List<DataPoint> dataPoints = getDataPointsFromMarginalDataItemList(model, model.getExtendedBNForNode(node), node, scenario);
            // One row per data point, so an empty dataset gives a table with no rows.
            data = new Object[dataPoints.size()][2];

            for (int i = 0; i < dataPoints.size(); ++i) {
                DataPoint dataPoint = dataPoints.get(i);
                data[i][0] = dataPoint.getLabel();
                data[i][1] = getRoundedValue(dataPoint.getValue());
            }
        }

        // Both column headers are empty strings, so the table shows labels and values with no
        // captions.
        return new DefaultTableModel(data, new Object[]{"", ""});
    }
    
    /**
     * Builds a pattern of "#." followed by one '#' per decimal place, formats the value with it,
     * and parses the text back into a double. With 3 places, 0.12345 becomes ".123" and then
     * 0.123. Because every place is '#', trailing zeros are dropped, and with no grouping in the
     * pattern, large numbers keep no separators.
     */
    private double getRoundedValue(double value){
        int decPlaces = getRoundingPlaces();
        String decFormatString = "#.";
        for(int i=0;i<decPlaces;i++){
            decFormatString+="#";
        }
        // Locale-neutral symbols so the formatted text can be parsed back
        return Double.valueOf(new DecimalFormat(decFormatString, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value));
    }
    
    /**
     * The "hgraph decimal places" default sets the number of places when present; otherwise 3
     * places are used.
     */
    private int getRoundingPlaces(){
        int decPlaces = 0;
        if(objectDefaults.containsStingKey("hgraph decimal places")){
            decPlaces = objectDefaults.getDefaultValueAsInteger("hgraph decimal places", true);
        }else{
            decPlaces = 3;
        }
        return decPlaces;
    }

    /**
     * The scenario id is used as the index into the node's marginal list, so the list must hold an
     * item at that position.
     */
    private MarginalDataItem getMarginalDataItemForScenario(Model model, ExtendedBN extendedBNForNode, ExtendedNode node, Scenario scenario) {
        MarginalDataItemList marginalDataItemListForNode = model.getMarginalDataStore().getMarginalDataItemListForNode(extendedBNForNode, node);
        return marginalDataItemListForNode.getMarginalDataItemAtIndex(scenario.getId());
    }

    /**
     * Reaches the data points through the scenario's marginal item and its dataset.
     */
    private List<DataPoint> getDataPointsFromMarginalDataItemList(Model model, ExtendedBN extendedBNForNode, ExtendedNode node, Scenario scenario) {

        MarginalDataItem marginalDataItemAtIndex = getMarginalDataItemForScenario(model, extendedBNForNode, node, scenario);

        DataSet dataset = marginalDataItemAtIndex.getDataset();

        return dataset.getDataPoints();
    }

    private void setupTableDefaults() {
    }
}
