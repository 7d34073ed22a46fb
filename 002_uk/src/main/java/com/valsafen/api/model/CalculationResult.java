/*
 * Holds one node's calculated distribution for one data set and moves it between the program's
 * marginal data item and the API's JSON. DataSet builds it from the marginal data store after a
 * calculation, or from the results array of a data set's JSON, and in the JSON case writes it back
 * into the store through toMarginalDataItem so the program sees it too. Interval values keep their
 * bounds as ResultInterval; other values are plain ResultValue.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * The calculated distribution of a node in a data set: {@code {network, node, resultValues: [{label,
 * value}], summaryStatistics: {mean, median, ...}}}.
 */
public class CalculationResult {

    /** Members of a result's JSON. */
    public enum Field {
        /**
         * results names the array in a data set's JSON; the others name members of one result.
         */
        results, network, node, resultValues, summaryStatistics
    }

    /** Members of the summary statistics of a numeric node. */
    public enum SummaryStatistic {
        /**
         * Keys of summaryStatistics, written only for numeric nodes and read back as 0 when
         * missing.
         */
        mean, median, standardDeviation, variance, entropy, lowerPercentile, upperPercentile
    }

    private final Node node;

    /**
     * In the order of the data points or JSON entries, which toMarginalDataItem relies on to pair
     * values with states by position.
     */
    private final List<ResultValue> values;

    /**
     * Empty, never null, when there are no statistics; toJson then leaves the member out.
     */
    private final JSONObject summaryStatistics;

    CalculationResult(Node node, List<ResultValue> values, JSONObject summaryStatistics) {
        this.node = node;
        this.values = values;
        this.summaryStatistics = summaryStatistics;
    }

    /** The result the program's marginal data holds. */
    static CalculationResult of(Node node, MarginalDataItem mdi) {
        List<ResultValue> values = new ArrayList<>();
        // A missing data set gives a result with no values.
        List<?> points = mdi.getDataset() == null ? Collections.emptyList() : mdi.getDataset().getDataPoints();
        List<State> states = node.getStates();
        for (int i = 0; i < points.size(); i++) {
            DataPoint dp = (DataPoint) points.get(i);
            String label = dp.getLabel();
            if (dp instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint) dp;
                if (label == null || label.isEmpty()) {
                    // An interval without a label is named by its bounds, as lower - upper.
                    label = idp.getIntervalLowerBound() + " - " + idp.getIntervalUpperBound();
                }
                values.add(new ResultInterval(label, dp.getValue(), idp.getIntervalLowerBound(), idp.getIntervalUpperBound()));
            } else {
                // Values without a label take the label of the state at the same position, when
                // the node has that many states.
                if ((label == null || label.isEmpty()) && i < states.size()) {
                    label = states.get(i).getLabel();
                }
                values.add(new ResultValue(label, dp.getValue()));
            }
        }
        JSONObject summary = new JSONObject();
        // Only numeric nodes get statistics; for the others summary stays empty.
        if (node.getLogicNode() instanceof NumericalEN) {
            summary.put(SummaryStatistic.mean.toString(), finite(mdi.getMeanValue()))
                    .put(SummaryStatistic.median.toString(), finite(mdi.getMedianValue()))
                    .put(SummaryStatistic.standardDeviation.toString(), finite(mdi.getStandardDeviationValue()))
                    .put(SummaryStatistic.variance.toString(), finite(mdi.getVarianceValue()))
                    .put(SummaryStatistic.entropy.toString(), finite(mdi.getEntropyValue()))
                    .put(SummaryStatistic.lowerPercentile.toString(), finite(mdi.getLowerPercentile()))
                    .put(SummaryStatistic.upperPercentile.toString(), finite(mdi.getUpperPercentile()));
        }
        return new CalculationResult(node, values, summary);
    }

    private static Object finite(double v) {
        // JSON numbers cannot be NaN or infinite and JSONObject rejects them, so such statistics
        // become JSON null.
        return Double.isNaN(v) || Double.isInfinite(v) ? JSONObject.NULL : (Object) v;
    }

    /** A result read from its JSON; the labels of an interval node's values give their ranges. */
    static CalculationResult of(Node node, JSONObject json) {
        List<ResultValue> values = new ArrayList<>();
        JSONArray jValues = json.optJSONArray(Field.resultValues.toString());
        boolean interval = node.getType() == Node.Type.ContinuousInterval || node.getType() == Node.Type.IntegerInterval;
        for (int i = 0; jValues != null && i < jValues.length(); i++) {
            JSONObject v = jValues.getJSONObject(i);
            // Model.label writes a numeric label such as 5.0 as "5", matching a state label.
            String label = Model.label(v.opt(ResultValue.Field.label.toString()));
            double value = v.optDouble(ResultValue.Field.value.toString(), 0);
            // For interval nodes State.bounds parses the label into its range; a null answer keeps
            // the value plain.
            double[] b = interval ? State.bounds(label) : null;
            values.add(b == null ? new ResultValue(label, value) : new ResultInterval(label, value, b[0], b[1]));
        }
        JSONObject summary = json.optJSONObject(Field.summaryStatistics.toString());
        return new CalculationResult(node, values, summary == null ? new JSONObject() : summary);
    }

    /** The program's marginal data item holding this result for the scenario, as its calculation leaves it. */
    MarginalDataItem toMarginalDataItem(Scenario scenario) {
        String name = scenario.getName().getShortDescription();
        MarginalDataItem mdi = new MarginalDataItem(name);
        mdi.setVisible(scenario.isReportable());
        // The call sign ties the item to this scenario's id, and with the next flag the item
        // updates only for that scenario.
        mdi.setCallSignToUpdateOn(Integer.toString(scenario.getId()));
        mdi.setOnlyUpdateOnMatchedCallSign(true);
        mdi.setUpdateOnAllEvidenceRetracted(false);
        DataSet ds = new DataSet(new NameDescription(name, ""), node.getLogicNode().getId());
        List<State> states = node.getStates();
        for (int i = 0; i < values.size(); i++) {
            ResultValue v = values.get(i);
            DataPoint dp = v instanceof ResultInterval ? new IntervalDataPoint(v.getLabel(),
                    ((ResultInterval) v).getLowerBound(), ((ResultInterval) v).getUpperBound()) : new DataPoint(v.getLabel());
            dp.setValue(v.getValue());
            // Values are matched to the node's states by position; a value past the last state
            // gets -1.
            dp.setConnObjectId(i < states.size() ? states.get(i).getLogicState().getId() : -1);
            ds.addDataPoint(dp);
        }
        mdi.setDataset(ds);
        // Missing statistics become 0, as for nodes that never had them.
        mdi.setMeanValue(summaryStatistics.optDouble(SummaryStatistic.mean.toString(), 0));
        mdi.setMedianValue(summaryStatistics.optDouble(SummaryStatistic.median.toString(), 0));
        mdi.setStandardDeviationValue(summaryStatistics.optDouble(SummaryStatistic.standardDeviation.toString(), 0));
        mdi.setVarianceValue(summaryStatistics.optDouble(SummaryStatistic.variance.toString(), 0));
        mdi.setEntropyValue(summaryStatistics.optDouble(SummaryStatistic.entropy.toString(), 0));
        mdi.setLowerPercentile(summaryStatistics.optDouble(SummaryStatistic.lowerPercentile.toString(), 0));
        mdi.setUpperPercentile(summaryStatistics.optDouble(SummaryStatistic.upperPercentile.toString(), 0));
        return mdi;
    }

    public Node getNode() {
        return node;
    }

    public List<ResultValue> getResultValues() {
        return Collections.unmodifiableList(values);
    }

    /** The value with this label, or null. */
    public ResultValue getResultValue(String label) {
        // Returns the first value whose label matches exactly.
        for (ResultValue v : values) {
            if (v.getLabel().equals(label)) {
                return v;
            }
        }
        return null;
    }

    public JSONObject toJson() {
        JSONArray jValues = new JSONArray();
        values.forEach(v -> jValues.put(v.toJson()));
        JSONObject json = new JSONObject().put(Field.network.toString(), node.getNetwork().getId())
                .put(Field.node.toString(), node.getId()).put(Field.resultValues.toString(), jValues);
        // Non-numeric nodes, whose summary is empty, get no summaryStatistics member.
        if (summaryStatistics.length() > 0) {
            json.put(Field.summaryStatistics.toString(), summaryStatistics);
        }
        return json;
    }
}
