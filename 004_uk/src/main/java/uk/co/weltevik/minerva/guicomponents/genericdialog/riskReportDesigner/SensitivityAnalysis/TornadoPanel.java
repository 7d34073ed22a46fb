/*
 * Runs a sensitivity analysis for one report item and shows the results as a vertical stack of
 * tornado charts. On construction it saves the given model to a temporary file and reloads it. It
 * then builds a SensitivityAnalyser from the report item's settings, target, sources and scenario,
 * and runs the analysis at once. getComponent() must be called before update(), because it creates
 * the panel that update() clears and refills. A change to the original model rebuilds the
 * analyser, but the charts are only refreshed when update() is called.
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
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

public class TornadoPanel implements ReportResultInterface, ModelListener{

    private Model model;
    private ReportDataItem reportDataItem;
    private SensitivityAnalyser sensitivityAnalyser;
    private JPanel chartPanel;
    /**
     * The model passed in, kept so this listener can be removed from it; the field model holds the
     * reloaded copy that is analysed.
     */
    private Model originalModel;
    /**
     * Fixed path under the JVM temp directory, so every instance writes to the same file name.
     */
    private String tempfile;

  public TornadoPanel(Model model, ReportDataItem reportDataItem) {
    this.model = model;
    this.reportDataItem = reportDataItem;
    setupSensitivityAnalyser();
    runSensitivityAnalysis(); 

  }

    private void setupSensitivityAnalyser() {
        originalModel = model;
        try {
            // the analysis works on a copy of the model, saved and reloaded via a temporary file
            tempfile = new File(System.getProperty("java.io.tmpdir"), "temp.cmp").getPath();
            model.save(tempfile);
            model = model.load(tempfile);
        } catch (FileHandlingException e) {e.printStackTrace();
        }
        // A listener is registered on each call, so modelChanged removes the previous one before
        // calling this again.
        originalModel.addModelListener(this);
        sensitivityAnalyser = new SensitivityAnalyser(model);
        // The settings object is shared with the report item, not copied.
        sensitivityAnalyser.settings = reportDataItem.sensitivityAnalysisSettings;
        sensitivityAnalyser.setTarget(createTarget());
        sensitivityAnalyser.setSources(createSources());
        // Exactly one scenario is added to each new analyser, so getScenarioData().get(0) in
        // addTornadoChartsToPanel is that scenario's result.
        sensitivityAnalyser.addScenario(model.getScenarioAtIndex(reportDataItem.scenarioID));
    }

    private NodeBNPair createTarget() {
        //turn pointer in reportdataitem into actual target...
        int[] targetIDs = reportDataItem.sensitivityTarget;
        return createNodeBNPairFromIDs(targetIDs);
    }

    private List<NodeBNPair> createSources() {
        //turn pointers in reportdataitem into actual sources...
        List<NodeBNPair> sources = new ArrayList<NodeBNPair>();
        // Each entry is a {bn id, node id} pair; pairs that cannot be resolved are dropped rather
        // than failing the whole list.
        for (int[] nodeBNPair : reportDataItem.sensitivitySources) {
            NodeBNPair source = createNodeBNPairFromIDs(nodeBNPair);
            if (source != null) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Element 0 is the ExtendedBN id and element 1 the node id. If either is not found, the
     * failure is logged and null is returned. A null source is left out of the source list; a null
     * target means no analysis is run and no charts are built.
     */
    private NodeBNPair createNodeBNPairFromIDs(int[] targetIDs) {
        try {
            //get bn ID
            ExtendedBN extendedBN = model.getExtendedBN(targetIDs[0]);
            //get node ID
            ExtendedNode extendedNode = extendedBN.getExtendedNode(targetIDs[1]);
            return new NodeBNPair(extendedBN, extendedNode);
        } catch (ExtendedNodeNotFoundException ex) {
            Logger.getLogger(TornadoPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtendedBNNotFoundException ex) {
            Logger.getLogger(TornadoPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
        
        
    }
    private void runSensitivityAnalysis(){
        // With no target, the method returns before any progress dialog is created.
        if (sensitivityAnalyser.getTarget() == null) {
            return;
        }
        // the worker is run directly, so the analysis completes on the calling thread
        JDialog dialog = null;
        final ProgressBarDialog pbd = new ProgressBarDialog("Sensitivity Analysis", true, dialog);
        try {
          SwingWorker Task = new SwingWorker() {
            public Model doInBackground() {

              pbd.setProgressable(sensitivityAnalyser);
              pbd.startProgress(1000);
              // A failed analysis is reported to the user and the progressable task is terminated,
              // so the method still returns normally.
              try {
                 sensitivityAnalyser.analyse();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Could not complete Analysis", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                sensitivityAnalyser.terminateProgressableTask();
            }
              return null;
            }
            public void finished() {
              pbd.repaint();
            }
          };
          Task.run();
        }
        finally {
          // Runs whether or not the analysis threw, so the progress dialog is always told to
          // close.
          pbd.setKillDialog(true);
        }
    }

    private void addTornadoChartsToPanel() {
        if (sensitivityAnalyser.getTarget() == null) {
            return;
        }
        try {
            TornadoGraphs tornadoGraphs = new TornadoGraphs(sensitivityAnalyser.getTarget(), sensitivityAnalyser.getSources(), sensitivityAnalyser.settings);
            // Charts are generated from the first, and only, scenario added in
            // setupSensitivityAnalyser.
            tornadoGraphs.generateAllTornados((SensitivityAnalysisScenarioData)sensitivityAnalyser.getScenarioData().get(0));
            for (JFreeChart chart : tornadoGraphs.getTornadoGraphsList()) {
                JPanel panel = new ChartPanel(chart, 
                                              true, //properties
                                              true, //save
                                              true, //print
                                              true, //zoom
                                              true); //tooltips
                
                // Each chart asks for 250 by 150 pixels, and the PAGE_AXIS layout stacks them top
                // to bottom.
                panel.setPreferredSize(new Dimension(250,150));
                chartPanel.add(panel);
            }
        } catch (MinervaIndexException ex) {
            // Charts added before the exception stay in the panel.
            Logger.getLogger(TornadoPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Call dispose() when no longer using. This will remove model listeners.
     */
    public void dispose(){
        if (originalModel!=null){
            originalModel.removeModelListener(this);
        }
        System.out.println("Disposed");
    }

    /**
     * @return The GUI.
     */
    @Override
    public Component getComponent() {
        chartPanel = new JPanel();
        chartPanel.setLayout( new BoxLayout(chartPanel, BoxLayout.PAGE_AXIS));
        addTornadoChartsToPanel();
        return chartPanel;
    }

    /**
     * Called to specifically force the class to update.
     */
    @Override
    public void update() {
        // Without clearing first, each update would add a second set of charts below the old ones.
        chartPanel.removeAll();
        runSensitivityAnalysis();
        addTornadoChartsToPanel();
    }

    public void modelChanged(ModelEvent ebne) {
        if (originalModel!=null){
            originalModel.removeModelListener(this);
        }
        // The model that raised the event becomes the new source, and setup saves and reloads a
        // fresh copy of it. No analysis is run here.
        model = (Model) ebne.getSource();
        setupSensitivityAnalyser();
    }

    @Override
    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {}

    @Override
    public void modelPropagationStarting(ModelEvent me) {}
    @Override
    public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {}

    
}
