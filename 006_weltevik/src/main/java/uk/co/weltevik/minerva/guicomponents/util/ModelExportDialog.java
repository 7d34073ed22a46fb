/*
 * Shows a modal dialog of export options for the main frame's current model and, on Export, writes
 * a reduced JSON copy of that model to exportPath. init builds the option rows and the buttons,
 * and fills both case drop-downs from the current model's scenarios. The Export button runs
 * export() on a new thread and then opens a modal ProgressBarDialog on the event thread. export()
 * works on a model rebuilt from a JSON snapshot and reports progress through the shared pbd field,
 * which the ProgressBarDialog constructor sets. Progress calls made while pbd is still null do
 * nothing. When the thread ends, it disposes the progress dialog and calls Model.createModel with
 * the saved snapshot.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import com.valsafen.api.exception.NodeException;
import com.valsafen.api.model.DataSet;
import com.valsafen.api.model.Model;
import uk.co.weltevik.minerva.model.scenario.Scenario;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public final class ModelExportDialog extends JDialog {

    /**
     * Target file; it is written with CREATE and TRUNCATE_EXISTING, so an existing file at this
     * path is overwritten.
     */
    private final String exportPath;
    private JCheckBox chFactorise;
    private JCheckBox chStatic;
    private JComboBox<String> jcScenariosStatic;
    private JComboBox<String> jcScenariosCloud;
    private JCheckBox chCloud;
    private JCheckBox chMeta;
    private JCheckBox chResults;
    private JCheckBox chObs;
    private JCheckBox chRiskTable;
    private JCheckBox chTables;
    /**
     * Working model that export() changes; it is replaced on each export.
     */
    private Model model = null;
    /**
     * Snapshot of the model taken before any option is applied; the export thread's finally block
     * passes it back to Model.createModel.
     */
    private JSONObject modelOriginalJson = null;
    /**
     * Set only by the ProgressBarDialog constructor and read from the export thread; it stays null
     * until that dialog is built.
     */
    private ProgressBarDialog pbd = null;
    /**
     * Lets the lambdas and the inner ProgressBarDialog name this dialog, since inside that inner
     * class `this` is the progress dialog.
     */
    private final JDialog dialog;
    private final MinervaMainFrame mmf = MinervaMainFrame.getInstance();

    public ModelExportDialog(String exportPath) {
        super(MinervaMainFrame.getInstance(), "Export Model with options", true);
        this.exportPath = exportPath;
        dialog = this;
        // init ends by scheduling setVisible with invokeLater, so this modal dialog blocks only
        // after the constructor has returned.
        init();
    }

    /**
     * Prints the current dialog size.
     */
    protected void paintComponent(final Graphics g) {
        System.out.println(getSize());
        
    }
    
    private void init() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());
        
        
        chFactorise = new JCheckBox("Binary factorize simulation nodes", false);
        add(chFactorise, new GBC(0, 0));

        JPanel comboHolderStatic = new JPanel(new BorderLayout(0, 0));
        jcScenariosStatic = new JComboBox<>();
        chStatic = new JCheckBox("Convert non-observed simulation nodes to static from case:", false);
        // Both drop-downs start disabled because their checkboxes start unchecked.
        jcScenariosStatic.setEnabled(chStatic.isSelected());
        chStatic.addActionListener((e) -> {
            jcScenariosStatic.setEnabled(chStatic.isSelected());
            if(!chStatic.isSelected()) {
                // Unchecking resets the drop-down to index 0, the "Select case" placeholder, which
                // is always present because it is added before any scenario.
                jcScenariosStatic.setSelectedIndex(0);
            }
        });
        comboHolderStatic.add(chStatic, BorderLayout.WEST);
        comboHolderStatic.add(jcScenariosStatic, BorderLayout.EAST);
        add(comboHolderStatic, new GBC(0, 1, GBC.WEST, new Insets(0, 0, 0, 3)));
        
        JPanel comboHolderCloud = new JPanel(new BorderLayout(0, 0));
        jcScenariosCloud = new JComboBox<>();
        chCloud = new JCheckBox("Copy case for Cloud: ", false);
        jcScenariosCloud.setEnabled(chCloud.isSelected());
        chCloud.addActionListener((e) -> {
            jcScenariosCloud.setEnabled(chCloud.isSelected());
            if(!chCloud.isSelected()) {
                jcScenariosCloud.setSelectedIndex(0);
            }
        });
        comboHolderCloud.add(chCloud, BorderLayout.WEST);
        comboHolderCloud.add(jcScenariosCloud, BorderLayout.EAST);
        add(comboHolderCloud, new GBC(0, 2, GBC.WEST, new Insets(0, 0, 0, 3)));
        
        // The placeholder goes first, then one entry per scenario in the same order in both lists.
        // export() finds a data set by this displayed text, and it throws if getDataSet returns
        // null for the chosen entry.
        jcScenariosStatic.addItem("Select case");
        jcScenariosCloud.addItem("Select case");
        ((List<Scenario>) mmf.getCurrentModel().getScenarioList().getScenarios()).stream().forEach(sc -> {
            jcScenariosStatic.addItem(sc.getName().getShortDescription());
            jcScenariosCloud.addItem(sc.getName().getShortDescription());
        });
        

        chMeta = new JCheckBox("Keep meta, names, notes and descriptions of Model, Networks and Nodes", false);
        add(chMeta, new GBC(0, 3));
        
        chResults = new JCheckBox("Keep case results", false);
        add(chResults, new GBC(0, 4));
        
        chObs = new JCheckBox("Keep case data (observations, constants and variable values)", false);
        add(chObs, new GBC(0, 5));
        
        chRiskTable = new JCheckBox("Keep questionnaire table", false);
        add(chRiskTable, new GBC(0, 6));
        
        chTables = new JCheckBox("Keep cached NPTs for non-simulation nodes with Expressions", false);
        // Row 7 is left empty; GridBagLayout gives an empty row no height, so no gap appears.
        add(chTables, new GBC(0, 8));
        
        JPanel buttonRow = new JPanel(new BorderLayout());
        add(buttonRow, new GBC(0, 9, GBC.EAST, new Insets(0, 0, 2, 2)));
        
        JPanel buttonHolder = new JPanel(new GridLayout(1, 2, 5, 0));
        buttonRow.add(buttonHolder, BorderLayout.EAST);
        
        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener((e) -> {
            dialog.dispose();
        });
        buttonHolder.add(jbCancel);
        
        JButton jbExport = new JButton("Export");
        jbExport.addActionListener((e) -> {
            // export() runs off the event thread so the modal progress dialog opened below can
            // block the event thread while it keeps repainting.
            Thread exportThread = new Thread(() -> {
                try {
                    export();
                    JOptionPane.showMessageDialog(mmf, "Done!");
                    dialog.dispose();
                } catch (Exception ex) {
                    Logger.printThrowableIfDebug(ex);
                    String messages = Logger.getMessageStack(ex).stream().collect(Collectors.joining("\n"));
                    JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage(messages, 300),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                } finally {
                    try {
                        if(getPbd() != null) {
                            getPbd().dispose();
                        }
                        // Runs on both success and failure; if it throws, the user is asked to
                        // reload the original model.
                        Model.createModel(modelOriginalJson);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage("Please reload the original model", 300),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            exportThread.start();
            
            // The constructor registers itself through setPbd and then blocks in setVisible until
            // the export thread disposes it.
            new ProgressBarDialog();
        });
        buttonHolder.add(jbExport);
        
        setResizable(true);
        pack();
        setLocationRelativeTo(mmf);
        SwingUtilities.invokeLater(() -> {
            setVisible(true);
        });
    }
    
    /**
     * Shorthand GridBagConstraints for a grid cell; the two-argument form anchors to WEST.
     */
    private static class GBC extends GridBagConstraints {
        
        public GBC(int x, int y) {
            gridx = x;
            gridy = y;
            anchor = GridBagConstraints.WEST;
        }
        
        public GBC(int x, int y, int align) {
            gridx = x;
            gridy = y;
            anchor = align;
        }
        
        public GBC(int x, int y, int align, Insets margin) {
            gridx = x;
            gridy = y;
            anchor = align;
            insets = margin;
        }
        
    }
    
    /**
     * Progress rises through fixed marks: 10, 20 and 30 for setup, 40 for factorising, 50 for
     * static conversion, 60 for the cloud copy, 90 for the export and 100 once written. Unchosen
     * steps skip their marks, so a plain export jumps from 30 to 90.
     */
    private void export() throws Exception {
        try {
            // The model is copied, serialised to the snapshot, then rebuilt from that JSON, so
            // every later step works on the instance made from the snapshot.
            model = Model.createModel(mmf.getCurrentModel());
            setProgressValue(10);
            modelOriginalJson = model.toJson();
            setProgressValue(20);
            model = Model.createModel(modelOriginalJson);
            setProgressValue(30);
        } catch (Exception ex) {
            throw new Exception("Failed to initialize model: " + ex.getMessage(), ex);
        }
        
        if (chFactorise.isSelected()) {
            setProgressTitle("Factorizing...");
            model.factorize();
            setProgressValue(40);
        }
        
        List<Model.ExportFlag> flags = new ArrayList<>();
        
        DataSet dsCloud = null;
        
        // The cloud case is checked before static conversion, so a missing selection fails before
        // the slower calculation.
        if (chCloud.isSelected()) {
            dsCloud = model.getDataSet(jcScenariosCloud.getSelectedItem() + "");
            if (dsCloud == null) {
                throw new Exception("Scenario not selected for cloud copy. Please select a scenario from drop down list.");
            }
        }
        
        if(chStatic.isSelected()) {
            setProgressTitle("Static conversion...");
            DataSet ds = model.getDataSet(jcScenariosStatic.getSelectedItem() + "");
            if (ds == null) {
                throw new Exception("Scenario not selected for static conversion. Please select a scenario from drop down list.");
            }
            
            try {
                ArrayList<Model.CalculationFlag> calculationFlags = new ArrayList<>();
                calculationFlags.add(Model.CalculationFlag.WITH_ANCESTORS);
                // The chosen case is calculated with its ancestors before the nodes are converted
                // to static from it.
                model.calculate(null, Arrays.asList(new DataSet[]{ds}), calculationFlags.toArray(new Model.CalculationFlag[1]));
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception("Failed to precalculate the model during static initialization", ex);
            }
            
            try {
                model.convertToStatic(ds);
            } catch (NodeException ex) {
                throw new Exception("Static conversion failed", ex);
            }
            setProgressValue(50);
        }
        
        if (chCloud.isSelected()) {
            setProgressTitle("Copying data...");
            // The data set is looked up again here, after the optional static conversion, rather
            // than reusing the reference from the earlier check.
            dsCloud = model.getDataSet(jcScenariosCloud.getSelectedItem() + "");
            flags.add(Model.ExportFlag.CLOUD_DATASET);
            // Nothing is changed when the cloud case is already first in the data set list.
            if (!Objects.equals(model.getDataSetList().get(0), dsCloud)) {
                // When neither observations nor results are kept, every data set except the cloud
                // case is removed.
                if(!chObs.isSelected() && !chResults.isSelected()) {
                    for(DataSet ds : model.getDataSetList()) {
                        if(!dsCloud.getId().equalsIgnoreCase(ds.getId())) {
                            model.removeDataSet(ds);
                        }
                    }
                } else {
                    // Otherwise every data set is serialised with the cloud case first, all are
                    // removed, and they are recreated in that order. For example, [A, B, C] with
                    // cloud case B becomes [B, A, C].
                    List<JSONObject> dsJsons = new ArrayList<>();
                    dsJsons.add(dsCloud.toJson());
                    for(DataSet ds : model.getDataSetList()) {
                        if(!dsCloud.getId().equalsIgnoreCase(ds.getId())) {
                            dsJsons.add(ds.toJson());
                        }
                        model.removeDataSet(ds);
                    }
                    for(JSONObject dsJson : dsJsons) {
                        model.createDataSet(dsJson);
                    }
                }
            }
            setProgressValue(60);
        }
        
        if(chMeta.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_META);
        }
        if(chObs.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_OBSERVATIONS);
        }
        if(chResults.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_RESULTS);
        }
        if(chRiskTable.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_RISK_TABLE);
        }
        if(chTables.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_TABLES);
        }
        
        setProgressTitle("Finalizing export...");
        // Each checked option adds one flag, and CLOUD_DATASET is added when the cloud copy ran.
        JSONObject json = model.export(flags.toArray(new Model.ExportFlag[0]));
        setProgressValue(90);
        
        setProgressTitle("Writing export to disk...");
        // getBytes uses the platform default charset.
        Files.write(Paths.get(exportPath), json.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        setProgressValue(100);
    }
    
    protected ProgressBarDialog getPbd() {
        return pbd;
    }

    protected void setPbd(ProgressBarDialog pbd) {
        this.pbd = pbd;
    }
    
    /**
     * The percentage is also shown as the bar's text, for example 40 shows "40%".
     */
    protected void setProgressValue(int percentage) {
        if (getPbd() != null) {
            getPbd().getProgressBarComponent().setValue(percentage);
            getPbd().getProgressBarComponent().setString(percentage + "%");
        }
    }
    
    protected void setProgressTitle(String title) {
        if(getPbd() != null) {
            getPbd().setTitle(title);
        }
    }
    
    class ProgressBarDialog extends JDialog {
        
        private final JProgressBar jProgressBar;

        public ProgressBarDialog() {
            // Modal and owned by the export dialog; setPbd runs before setVisible because
            // setVisible does not return until this dialog is disposed.
            super(dialog, "Preparing to export... Please wait", true);
            setPbd(this);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            setLayout(new GridBagLayout());

            jProgressBar = new JProgressBar(0, 100);
            jProgressBar.setPreferredSize(new Dimension(300, 30));

            jProgressBar.setStringPainted(true);
            jProgressBar.setIndeterminate(false);
            jProgressBar.setMinimum(0);
            jProgressBar.setMaximum(100);
            // Starts at 5% so the bar shows progress before export() reports its first mark.
            jProgressBar.setValue(5);
            jProgressBar.setString("5%");

            add(jProgressBar, new GBC(0, 0, GBC.NORTH, new Insets(15, 30, 15, 30)));
            
            pack();
            setLocationRelativeTo(dialog);
            setVisible(true);
        }

        public JProgressBar getProgressBarComponent() {
            return jProgressBar;
        }
    }
    
}
