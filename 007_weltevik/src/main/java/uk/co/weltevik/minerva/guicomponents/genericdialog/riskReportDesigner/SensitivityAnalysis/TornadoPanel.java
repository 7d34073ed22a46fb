/*
 * Runs a sensitivity analysis on a saved-and-reloaded copy of a model and shows the resulting
 * tornado charts stacked in one panel. The constructor copies the model, configures a
 * SensitivityAnalyser with the target, sources and scenario from the report data item, and runs
 * the analysis at once. getComponent builds the chart panel, and update clears it, reruns the
 * analysis and rebuilds the charts, so getComponent must be called before update. The panel
 * listens to the model it was given, and on a change it rebuilds the analyser from the event's
 * source model without rerunning it.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.SensitivityAnalysis;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisScenarioData;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.TornadoGraphs;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * Represents the final result of generating a sensitivity analysis report item
 *
 */
public class TornadoPanel implements ReportResultInterface, ModelListener{

    /**
     * After setup this refers to the reloaded copy that the analysis runs on, not to the model
     * passed in.
     */
    private Model model;
    private ReportDataItem reportDataItem;
    private SensitivityAnalyser sensitivityAnalyser;
    private JPanel chartPanel;
    /**
     * The model this panel listens to; dispose and modelChanged remove the listener from it.
     */
    private Model originalModel;

    /**
     * Only the analysis runs here; no charts exist until getComponent is called.
     */
    public TornadoPanel(Model model, ReportDataItem reportDataItem) {
        this.model = model;
        this.reportDataItem = reportDataItem;
        setupSensitivityAnalyser();
        runSensitivityAnalysis();
    }

    /**
     * Saves the current model to a random temporary .cmp file and loads it back, so the analyser
     * works on a separate Model object. If file handling fails, the trace is printed and the
     * analyser is left as it was, which is null on first construction.
     */
    private void setupSensitivityAnalyser(){
        //Copy model and perform analysis in new model so that original model
        //is not overwritten
        originalModel = model;     
        String path_original =   "Original.cmp";
       String  path_sa =   "SensitivityAnalysis.cmp";
        try {
            String temp_dir = FileHandler.generateRandomTempPath(true);
            String temp_file = FileHandler.generateRandomFileName(temp_dir, "sensitivity_", "cmp", true, true);
            String path_temp = temp_dir + temp_file;
            model.save(path_temp);
            model = Model.load(path_temp);
            path_original = FileHandler.generateRandomTempPath(true) + path_original;
            new File(path_original).deleteOnExit();            
            path_sa = FileHandler.generateRandomTempPath(true) + path_sa;
            new File(path_sa).deleteOnExit();      
            // Each setup adds the listener again; modelChanged removes it first, so one
            // registration is kept per setup.
            originalModel.addModelListener(this);
            sensitivityAnalyser = new SensitivityAnalyser(model);
            sensitivityAnalyser.settings = reportDataItem.sensitivityAnalysisSettings;
            sensitivityAnalyser.setTarget(createTarget());
            sensitivityAnalyser.setSources(createSources());
            // The scenario is looked up by index in the copy. It is the only scenario added here,
            // which is why the charts read scenario data at index 0.
            sensitivityAnalyser.addScenario(model.getScenarioAtIndex(reportDataItem.scenarioID));
        } catch (FileHandlingException e) {
               e.printStackTrace(Environment.err());
           }
        
    }
    
    /**
     * Creates analysis target from NodeBNPair stored in the report data item
     */
    private NodeBNPair createTarget() {
        int[] targetIDs = reportDataItem.sensitivityTarget;
        return createNodeBNPairFromIDs(targetIDs);
    }
    
    /**
     * Creates list of analysis sources from the NodeBNPairs stored in the report data item
     */
    private List<NodeBNPair> createSources() {
        // A pair that fails lookup is skipped, so the list can be shorter than the stored sources,
        // or empty.
        List<NodeBNPair> sources = new ArrayList<>();
        for (int[] nodeBNPair : reportDataItem.sensitivitySources) {
            NodeBNPair source = createNodeBNPairFromIDs(nodeBNPair);
            if (source != null) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Expects ids as {BN id, node id}. If either lookup fails, the error is logged and null is
     * returned. A null source is left out of the list; a null target means no analysis or charts.
     */
    private NodeBNPair createNodeBNPairFromIDs(int[] ids) {
        try {
            ExtendedBN extendedBN = model.getExtendedBN(ids[0]);
            ExtendedNode extendedNode = extendedBN.getExtendedNode(ids[1]);
            return new NodeBNPair(extendedBN, extendedNode);
        } catch (ExtendedNodeNotFoundException ex) {
            Logger.getLogger(TornadoPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtendedBNNotFoundException ex) {
            Logger.getLogger(TornadoPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Does nothing when the target could not be resolved; the chart step checks the same
     * condition.
     */
    private void runSensitivityAnalysis() {
        if (sensitivityAnalyser.getTarget() == null) {
            return;
        }
        JDialog dialog = null;
        ProgressBarDialog progressBarDialog = new ProgressBarDialog("Sensitivity Analysis", true, dialog);
        try {
            // SwingWorker.run executes doInBackground on the calling thread, so the analysis has
            // finished before run returns and before the finally block closes the progress dialog.
            SwingWorker Task;
            Task = new SwingWorker<Model, Object>() {

                @Override
                public Model doInBackground() {
                    progressBarDialog.setProgressable(sensitivityAnalyser);
                    progressBarDialog.startProgress(1000);
                    try {
                        sensitivityAnalyser.analyse();
                    } catch (Exception e) {
                        // On failure the message is shown, the trace is printed and the progress
                        // task is terminated; the charts are still built afterwards from whatever
                        // data the analyser holds.
                        JOptionPane.showMessageDialog(null, e.getMessage(), "Could not complete Analysis", JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace(Environment.err());
                        sensitivityAnalyser.terminateProgressableTask();
                    }
                    return null;
                }

                public void finished() {
                    progressBarDialog.repaint();

                }
            };

            Task.run();

        } finally {
            // Closes the progress dialog even if the analysis throws.
            progressBarDialog.setKillDialog(true);
        }

    }

    /**
     * Builds one ChartPanel per tornado chart with a preferred size of 250 by 150 and adds it to
     * chartPanel, which must already have been created by getComponent.
     */
    private void addTornadoChartsToPanel() {
        if (sensitivityAnalyser.getTarget() == null) {
            return;
        }
        try {
            TornadoGraphs tornadoGraphs = new TornadoGraphs(sensitivityAnalyser.getTarget(), sensitivityAnalyser.getSources(), sensitivityAnalyser.settings);
            tornadoGraphs.generateAllTornados(sensitivityAnalyser.getScenarioData().get(0));
            for (JFreeChart chart : tornadoGraphs.getTornadoGraphsList()) {
                JPanel panel = new ChartPanel(chart, true, true, true, true, true);
                panel.setPreferredSize(new Dimension(250, 150));
                chartPanel.add(panel);
            }
        } catch (MinervaIndexException ex) {
            // An index error stops the loop; charts added before it stay on the panel.
            Logger.getLogger(TornadoPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Stops model change callbacks from reaching this panel once the report view is discarded.
     */
    public void dispose(){
        if(originalModel!= null){
        originalModel.removeModelListener(this);
        }
        Environment.out().println("Disposed");
    }

    @Override
    public Component getComponent() {
        // A fresh panel with vertical stacking is made on each call, so earlier panels no longer
        // receive charts.
        chartPanel = new JPanel();
        chartPanel.setLayout(new BoxLayout(chartPanel, BoxLayout.PAGE_AXIS));
        addTornadoChartsToPanel();
        return chartPanel;
    }

    @Override
    public void update() {
        // Uses the current analyser, so after a modelChanged event the rerun works on the new
        // copy.
        chartPanel.removeAll();
        runSensitivityAnalysis();
        addTornadoChartsToPanel();
        
    }

    @Override
    public void modelInconsistentEvidencePropagated(ModelEvent modelEvent) {
    }

    @Override
    public void modelChanged(ModelEvent modelEvent) {
        
        if(originalModel!= null){
            originalModel.removeModelListener(this);
            }
        // The source of the event becomes the model to copy. Setup registers this panel on it
        // again, and the next update runs the analysis.
        model = (Model) modelEvent.getSource();
        setupSensitivityAnalyser();
        
    }

    @Override
    public void modelPropagationStarting(ModelEvent modelEvent) {
    }

    @Override
    public void modelPropagationFinished(ModelEvent modelEvent, boolean completionSuccessful) {
    }

}
