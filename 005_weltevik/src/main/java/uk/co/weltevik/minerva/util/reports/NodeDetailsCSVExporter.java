package uk.co.weltevik.minerva.util.reports;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.io.CSVWriter;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;

/**
 * Class for exporting the distributions of a Marginal node and some summary
 * statistics to a CSV file.
 *
 */
public class NodeDetailsCSVExporter {

    /**
     * This lazily created singleton is not synchronised, so concurrent first calls may each create
     * their own instance.
     */
    private static NodeDetailsCSVExporter instance = null;

    /**
     * Returns the shared instance of this singleton class, creating it on
     * first use.
     */
    public static NodeDetailsCSVExporter getInstance() {
        if (instance == null) {
            instance = new NodeDetailsCSVExporter();
        }
        return instance;
    }

    /**
     * Exports a node's marginal to a CSV file
     *
     * @param filename name of the file to export to
     * @param mdi marginal node to be exported
     * @param node extendedNode marginal node belongs to
     * @param bn bayesian net node belongs to
     * @throws IOException if the file cannot be written
     */
    public void export(String filename, MarginalDataItem mdi, ExtendedNode node, ExtendedBN bn) throws IOException {
        // The writer is closed only on success, so an exception thrown while writing leaves the
        // file handle open.
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        CSVWriter writer = new CSVWriter(bw);
        writer.writeNext(new String[]{"Risk Object", bn.getName().getShortDescription()});
        writer.writeNext(new String[]{"Node Name", node.getName().getShortDescription()});
        writer.writeNext(new String[]{"Node Id", node.getConnNodeId()});
        // Ranked nodes extend ContinuousEN but are exported as discrete, as a state and value
        // table.
        if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
            //Continuous node
            writeContinuousNode(writer, mdi, (ContinuousEN) node);
        } else {
            //Discrete or ranked node
            writeDiscreteNode(writer, mdi, node);
        }
        writer.flush();
        writer.close();
    }

    /**
     * Writes a continuous marginal node to the csv file
     *
     * @param writer CSVWriter to write to
     * @param mdi marginal node to be exported
     * @param node extendedNode marginal node belongs to
     */
    public void writeContinuousNode(CSVWriter writer, MarginalDataItem mdi, ContinuousEN node) {
        writer.writeNext(new String[]{""});
        writer.writeNext(new String[]{"Summary Statistics"});
        writer.writeNext(new String[]{"Mean", "" + mdi.getMeanValue()});
        writer.writeNext(new String[]{"Median", "" + mdi.getMedianValue()});
        writer.writeNext(new String[]{"Variance", "" + mdi.getVarianceValue()});
        writer.writeNext(new String[]{"Standard Deviation", "" + mdi.getStandardDeviationValue()});
        List localPercentileValueList = new ArrayList();
        // Index 0 is read as the lower percentile setting and index 2 as the upper, so the list
        // must have at least three entries.
        localPercentileValueList = node.getPercentileSettingsAndValues(mdi);
        //Write lower percentile
        writer.writeNext(new String[]{"Lower Percentile [" + localPercentileValueList.get(0) + "]", "" + mdi.getLowerPercentile()});
        //Write upper percentile
        writer.writeNext(new String[]{"Upper Percentile [" + localPercentileValueList.get(2) + "]", "" + mdi.getUpperPercentile()});
        writer.writeNext(new String[]{""});
        //Write distribution
        //Table Header
        writer.writeNext(new String[]{"Lower Bound", "Upper Bound", "Value"});
        DataSet ds = mdi.getDataset();
        List dps = ds.getDataPoints();
        for (int i = 0; i < dps.size(); i++) {
            // Every data point of a continuous marginal is cast to IntervalDataPoint, so any other
            // point type throws ClassCastException.
            IntervalDataPoint dp = (IntervalDataPoint) dps.get(i);
            //Check if a value or an interval range
            if (dp.getIntervalLowerBound() == dp.getIntervalUpperBound()) {
                //interval is scalar
                writer.writeNext(new String[]{dp.getIntervalLowerBound() + "", "", dp.getValue() + ""});
            } else {
                //interval is a range
                writer.writeNext(new String[]{dp.getIntervalLowerBound() + "", dp.getIntervalUpperBound() + "", dp.getValue() + ""});
            }
        }
    }
    /**
     * Writes a discrete marginal node to a csv file
     * 
     * @param writer CSVWriter to write to
     * @param mdi marginal node to be exported
     * @param node extendedNode marginal node belongs to
     */
    public void writeDiscreteNode(CSVWriter writer, MarginalDataItem mdi, ExtendedNode node) {
        writer.writeNext(new String[]{""});
        //Write distribution
        //Table Header
        writer.writeNext(new String[]{"State", "Value"});
        DataSet ds = mdi.getDataset();
        List dps = ds.getDataPoints();
        for (int i = 0; i < dps.size(); i++) {
            DataPoint dp = (DataPoint) dps.get(i);
            writer.writeNext(new String[]{dp.getLabel(), dp.getValue() + ""});
        }
    }
}
