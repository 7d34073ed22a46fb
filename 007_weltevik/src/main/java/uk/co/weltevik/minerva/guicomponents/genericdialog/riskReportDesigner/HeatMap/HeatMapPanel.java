/*
 * Runs a sensitivity analysis for one report item and shows the result in a JTable with a shading
 * renderer. update builds a new SensitivityAnalyser over the current model, gives it the item's
 * settings, target, sources and one scenario, runs it, and only on success swaps in a new table
 * model; on failure an error dialog shows and the old rows stay. The panel listens to the model so
 * that modelChanged can move it onto the model carried by the event. dispose removes that
 * listener, so it must be called when the panel is dropped or the model keeps notifying it.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.HeatMap;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.NonEditableDefaultTableModel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisScenarioData;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.util.Environment;

/**
 * Heat map of a sensitivity analysis report item: one row per state of each sensitivity node, one
 * column per state of the target (its probability given that state) or, for a continuous target,
 * per summary statistic shown; cells are shaded from white (lowest in the column) to red (highest).
 */
public class HeatMapPanel implements ReportResultInterface, ModelListener {

    private static final String[] STATISTICS = { "@MEAN", "@MEDIAN", "@VARIANCE", "@STDEV", "@UPPERP", "@LOWERP" };
    private static final String[] STATISTIC_NAMES = { "Mean", "Median", "Variance", "SD", "Upper Percentile", "Lower Percentile" };

    private Model model;
    private final ReportDataItem reportDataItem;
    private final JTable table = new JTable();

    public HeatMapPanel(Model model, ReportDataItem reportDataItem) {
        this.model = model;
        this.reportDataItem = reportDataItem;
        // Registered for Object, the class JTable falls back to, so it covers every column without
        // a more specific renderer.
        table.setDefaultRenderer(Object.class, new HeatRenderer());
        model.addModelListener(this);
        update();
    }

    /** Runs the analysis on a copy of the model for the item's scenario and refills the table. */
    @Override
    public final void update() {
        SensitivityAnalyser analyser = new SensitivityAnalyser(model);
        try {
            // The settings must be set before analyse, and createTableModel reads their display
            // flags afterwards.
            analyser.settings = reportDataItem.sensitivityAnalysisSettings;
            analyser.setTarget(createNodeBNPair(reportDataItem.sensitivityTarget));
            List<NodeBNPair> sources = new ArrayList<NodeBNPair>();
            // Each source is a {network id, node id} pair like the target.
            for (int[] ids : reportDataItem.sensitivitySources) sources.add(createNodeBNPair(ids));
            analyser.setSources(sources);
            // scenarioID is used as an index into the model's scenarios; only this one scenario is
            // added, which is why createTableModel reads entry 0.
            analyser.addScenario(model.getScenarioAtIndex(reportDataItem.scenarioID));
            analyser.analyse();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Could not complete Analysis", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace(Environment.err());
            return;
        }
        table.setModel(createTableModel(analyser));
    }

    /** The pair of the model's network and node with the ids {network id, node id}. */
    private NodeBNPair createNodeBNPair(int[] ids) throws ExtendedBNException {
        ExtendedBN extendedBN = model.getExtendedBN(ids[0]);
        return new NodeBNPair(extendedBN, extendedBN.getExtendedNode(ids[1]));
    }

    private NonEditableDefaultTableModel createTableModel(SensitivityAnalyser analyser) {
        ExtendedNode target = analyser.getTarget().getNode();
        boolean continuous = ExtendedNode.isRealContinuous(target);
        boolean[] shown = { analyser.settings.displayMean, analyser.settings.displayMedian, analyser.settings.displayVariance,
            analyser.settings.displaySD, analyser.settings.displayUpperPercentile, analyser.settings.displayLowerPercentile };
        List<Object> columns = new ArrayList<Object>(List.of("Sensitivity Node", "State"));
        if (continuous) {
            for (int i = 0; i < STATISTICS.length; i++) if (shown[i]) columns.add(STATISTIC_NAMES[i]);
        } else {
            for (Object state : target.getExtendedStates()) columns.add(((ExtendedState) state).getName().getShortDescription());
        }
        NonEditableDefaultTableModel tableModel = new NonEditableDefaultTableModel(new Object[0][], columns.toArray());
        SensitivityAnalysisScenarioData data = analyser.getScenarioData().get(0);
        for (Object source : analyser.getSources()) {
            ExtendedNode sourceNode = ((NodeBNPair) source).getNode();
            // The per-source details hold an "INITIALSTATES" list, and each of those states gives
            // one row.
            HashMap details = data.sourcesDetails.get(sourceNode);
            for (Object state : (List) details.get("INITIALSTATES")) {
                ExtendedState sourceState = (ExtendedState) state;
                List<Object> row = new ArrayList<Object>(List.of(sourceNode.getName().getShortDescription(), sourceState.getName().getShortDescription()));
                if (continuous) {
                    // The same shown filter as for the headers keeps cells under their columns,
                    // e.g. with only mean and SD shown the row gets the @MEAN then @STDEV values.
                    for (int i = 0; i < STATISTICS.length; i++) if (shown[i]) row.add(SensitivityAnalyser.getValueOf(details, STATISTICS[i], sourceState, false));
                } else {
                    // One cell per target state, in the same order as the header columns.
                    for (Object t : target.getExtendedStates()) row.add(SensitivityAnalyser.getValueOf(details, target, (ExtendedState) t, sourceState, false));
                }
                tableModel.addRow(row.toArray());
            }
        }
        return tableModel;
    }

    @Override
    public Component getComponent() {
        return table;
    }

    public void dispose() {
        model.removeModelListener(this);
    }

    /** A change of the model's structure makes the next analysis run on the changed model. */
    @Override
    public void modelChanged(ModelEvent modelEvent) {
        // The listener moves off the old model before joining the new one; the table is not
        // refreshed here.
        model.removeModelListener(this);
        model = (Model) modelEvent.getSource();
        model.addModelListener(this);
    }

    @Override
    public void modelInconsistentEvidencePropagated(ModelEvent modelEvent) {
    }

    @Override
    public void modelPropagationStarting(ModelEvent modelEvent) {
    }

    @Override
    public void modelPropagationFinished(ModelEvent modelEvent, boolean completionSuccessful) {
    }

    /** Shades a value cell by its place between the lowest and highest value of its column. */
    private static class HeatRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            // Doubles show with four decimals, e.g. 0.123456 as "0.1235". The renderer is one
            // reused component, so the background is reset to white for each cell or a shade would
            // carry over.
            super.getTableCellRendererComponent(table, value instanceof Double ? String.format("%.4f", value) : value, selected, focus, row, column);
            setBackground(Color.WHITE);
            if (value instanceof Double && !((Double) value).isNaN()) {
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (int r = 0; r < table.getRowCount(); r++) {
                    // NaN cells are left out of the column's range.
                    double v = (Double) table.getValueAt(r, column);
                    if (!Double.isNaN(v)) {
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
                // For column values 0.2, 0.5 and 0.8, 0.5 gives heat 0.5 and colour (1, 0.5, 0.5),
                // 0.8 full red and 0.2 white; a column of equal values stays white without
                // dividing by zero.
                float heat = max > min ? (float) (((Double) value - min) / (max - min)) : 0f;
                setBackground(new Color(1f, 1f - heat, 1f - heat));
            }
            return this;
        }
    }
}
