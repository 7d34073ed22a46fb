/*
 * Shows a modal options dialog for exporting the current model to a JSON file, then runs the
 * export on a worker thread while a modal progress dialog blocks input. The constructor copies the
 * main frame's current model and keeps that copy's JSON, so each export can change a working model
 * freely and the model can be rebuilt from the JSON after every attempt. export() reads the check
 * boxes and scenario combos, applies factorisation, static conversion and scenario reordering to
 * the working model in that order, turns the other options into export flags and writes the result
 * to the given path. The worker thread finds the progress dialog through the pbd field and closes
 * it when it finishes.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import com.valsafen.api.exception.CalculationException;
import com.valsafen.api.exception.NodeException;
import com.valsafen.api.model.DataSet;
import com.valsafen.api.model.Model;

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
     * Target file for the exported JSON; export() creates it or overwrites it.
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
     * Working copy that export() changes in place; the Export handler rebuilds it from
     * modelOriginalJson after every attempt.
     */
    private Model model = null;
    /**
     * Snapshot taken in init(); each export attempt starts again from this.
     */
    private JSONObject modelOriginalJson = null;
    /**
     * Set by the ProgressBarDialog constructor and read by the worker thread so it can close the
     * progress dialog.
     */
    private ProgressBarDialog pbd = null;
    private final JDialog dialog;
    private final MinervaMainFrame mmf = MinervaMainFrame.getInstance();

    public ModelExportDialog(String exportPath) {
        super(MinervaMainFrame.getInstance(), "Export Model for Cloud", true);
        this.exportPath = exportPath;
        this.dialog = this;
        init();
    }

    protected void paintComponent(final Graphics g) {
        System.out.println(getSize());
    }

    /**
     * Builds the form. If the model cannot be copied, it disposes the dialog, reports the error
     * and returns before any control is created.
     */
    private void init() {
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setLayout(new GridBagLayout());
        try {
            // Copies the model, serialises it, then rebuilds it from that JSON, so the working
            // model and the snapshot start out identical.
            model = Model.createModel(mmf.getCurrentModel());
            modelOriginalJson = model.toJson();
            model = Model.createModel(modelOriginalJson);
        } catch (Exception ex) {
            Logger.printThrowableIfDebug(ex);
            dialog.dispose();
            JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage("Failed to initialize model: " + ex.getMessage(), 300), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        chFactorise = new JCheckBox("Binary factorize simulation nodes", false);
        this.add(chFactorise, new GBC(0, 0));

        JPanel comboHolderStatic = new JPanel(new BorderLayout(0, 0));
        jcScenariosStatic = new JComboBox<>();
        chStatic = new JCheckBox("Convert non-observed simulation nodes to static from scenario:", false);
        // A scenario combo is enabled only while its check box is ticked; unticking resets it to
        // index 0, the "Select scenario" placeholder, which export() treats as no selection.
        jcScenariosStatic.setEnabled(chStatic.isSelected());
        chStatic.addActionListener(e -> {
            jcScenariosStatic.setEnabled(chStatic.isSelected());
            if (!chStatic.isSelected()) {
                jcScenariosStatic.setSelectedIndex(0);
            }
        });

        comboHolderStatic.add(chStatic, BorderLayout.WEST);
        comboHolderStatic.add(jcScenariosStatic, BorderLayout.EAST);
        this.add(comboHolderStatic, new GBC(0, 1, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));

        JPanel comboHolderCloud = new JPanel(new BorderLayout(0, 0));
        jcScenariosCloud = new JComboBox<>();
        chCloud = new JCheckBox("Copy scenario for Cloud: ", false);
        jcScenariosCloud.setEnabled(chCloud.isSelected());
        chCloud.addActionListener(e -> {
            jcScenariosCloud.setEnabled(chCloud.isSelected());
            if (!chCloud.isSelected()) {
                jcScenariosCloud.setSelectedIndex(0);
            }
        });

        comboHolderCloud.add(chCloud, BorderLayout.WEST);
        comboHolderCloud.add(jcScenariosCloud, BorderLayout.EAST);
        this.add(comboHolderCloud, new GBC(0, 2, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));

        // The placeholder must be added before the data set ids so it sits at index 0, the index
        // the check box listeners reset to.
        jcScenariosStatic.addItem("Select scenario");
        jcScenariosCloud.addItem("Select scenario");

        model.getDataSetList().stream().forEach((ds) -> {
            jcScenariosStatic.addItem(ds.getId());
            jcScenariosCloud.addItem(ds.getId());
        });

        chMeta = new JCheckBox("Keep meta, names, notes and descriptions of Model, Networks and Nodes", false);
        this.add(chMeta, new GBC(0, 3));

        chResults = new JCheckBox("Keep scenario results", false);
        this.add(chResults, new GBC(0, 4));

        chObs = new JCheckBox("Keep observations, constants and variable values", false);
        this.add(chObs, new GBC(0, 5));

        chRiskTable = new JCheckBox("Keep risk table", false);
        this.add(chRiskTable, new GBC(0, 6));

        // Row 7 is empty; GridBagLayout gives empty rows no height, so no gap appears.
        chTables = new JCheckBox("Keep cached NPTs for non-simulation nodes with Expressions", false);
        this.add(chTables, new GBC(0, 8));

        JPanel buttonRow = new JPanel(new BorderLayout());
        this.add(buttonRow, new GBC(0, 9, GridBagConstraints.EAST, new Insets(0, 0, 2, 2)));

        JPanel buttonHolder = new JPanel(new GridLayout(1, 2, 5, 0));
        buttonRow.add(buttonHolder, BorderLayout.EAST);

        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener(e -> dialog.dispose());
        buttonHolder.add(jbCancel);

        JButton jbExport = new JButton("Export");
        // The export runs off the event thread, so the modal progress dialog created after start()
        // can show and repaint while the work runs.
        jbExport.addActionListener(e -> {
            new Thread(() -> {
                try {
                    export();
                    JOptionPane.showMessageDialog(mmf, "Done!");
                    dialog.dispose();
                } catch (Exception ex) {
                    Logger.printThrowableIfDebug(ex);
                    String messages = Logger.getMessageStack(ex).stream().collect(Collectors.joining("\n"));
                    JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage(messages, 300), "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    try {
                        if (getPbd() != null) {
                            getPbd().dispose();
                        }
                        // If the rebuild fails, the working model may be left changed, so the user
                        // is asked to reload.
                        model = Model.createModel(modelOriginalJson);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage("Please reload the original model", 300), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }).start();
            // The constructor blocks in setVisible(true) because the dialog is modal, and it
            // returns only when the worker disposes it.
            new ProgressBarDialog();
        });
        buttonHolder.add(jbExport);
        this.setResizable(true);
        this.pack();
        this.setLocationRelativeTo(mmf);
        // Deferred so the modal setVisible call runs after the constructor returns rather than
        // blocking inside it.
        SwingUtilities.invokeLater(() -> {
            this.setVisible(true);
        });
    }

    /**
     * Shorthand GridBagConstraints holding grid cell, anchor and optional insets; the two-argument
     * form anchors to WEST.
     */
    private static class GBC extends GridBagConstraints {

        public GBC(int x, int y) {
            this.gridx = x;
            this.gridy = y;
            this.anchor = GridBagConstraints.WEST;
        }

        public GBC(int x, int y, int align) {
            this.gridx = x;
            this.gridy = y;
            this.anchor = align;
        }

        public GBC(int x, int y, int align, Insets margin) {
            this.gridx = x;
            this.gridy = y;
            this.anchor = align;
            this.insets = margin;
        }
    }

    /**
     * Steps run in a fixed order: factorise, check the cloud scenario, run static conversion,
     * reorder or remove scenarios, collect flags, then serialise and write. Each failed check
     * throws before the file is written, but earlier steps may already have changed the working
     * model.
     */
    private void export() throws Exception {
        //perform simulation node factorization first
        if (chFactorise.isSelected()) {
            model.factorize();
        }
        List<Model.ExportFlag> flags = new ArrayList<>();
        // The cloud scenario is checked before static conversion, so a missing selection fails
        // before the costly calculate and convert steps.
        if (chCloud.isSelected()) {
            // The selected item is turned into a string; looking up the placeholder text is
            // expected to give null.
            DataSet dsCloud = model.getDataSet(jcScenariosCloud.getSelectedItem() + "");
            if (dsCloud == null) {
                throw new Exception("Scenario not selected for cloud copy. Please select a scenario from drop down list.");
            }
        }
        //perform static conversion at this point (after factorization, before scenario purge)
        if (chStatic.isSelected()) {
            DataSet ds = model.getDataSet(jcScenariosStatic.getSelectedItem() + "");
            if (ds == null) {
                throw new Exception("Scenario not selected for static conversion. Please select a scenario from drop down list.");
            }
            try {
                // The model is calculated for the chosen scenario before convertToStatic uses that
                // scenario.
                model.calculate(null, Arrays.asList(ds), Model.CalculationFlag.KEEP_TAILS_ZERO_REGIONS);
            } catch (CalculationException ex) {
                throw new Exception("Failed to precalculate the model during static initialization", ex);
            }
            try {
                model.convertToStatic(ds);
            } catch (NodeException ex) {
                throw new Exception("Static conversion failed", ex);
            }
        }
        if (chCloud.isSelected()) {
            DataSet dsCloud = model.getDataSet(jcScenariosCloud.getSelectedItem() + "");
            flags.add(Model.ExportFlag.CLOUD_DATASET);
            //make sure the selected scenario is first in the model scenarios list
            if (!Objects.equals(model.getDataSetList().get(0), dsCloud)) {
                // check for results removal
                if (!chObs.isSelected() && !chResults.isSelected()) {
                    // if observations and results are not kept: delete all scenarios except the selected one
                    for (DataSet ds : model.getDataSetList()) {
                        // Ids are compared without regard to case, so a scenario whose id differs
                        // only by case is also kept.
                        if (!dsCloud.getId().equalsIgnoreCase(ds.getId())) {
                            model.removeDataSet(ds);
                        }
                    }
                } else {
                    // if results are kept, scenarios are reordered instead of removed
                    // so that the selected scenario is in position 0
                    List<JSONObject> dsJsons = new ArrayList<>();
                    // store selected scenario first
                    dsJsons.add(dsCloud.toJson());
                    for (DataSet ds : model.getDataSetList()) {
                        if (!dsCloud.getId().equalsIgnoreCase(ds.getId())) {
                            // store all other scenarios in a list
                            dsJsons.add(ds.toJson());
                        }
                        // remove all scenarios
                        model.removeDataSet(ds);
                    }
                    // recreate model scenarios based on the list of json's so that selected one is the first
                    for (JSONObject dsJson : dsJsons) {
                        model.createDataSet(dsJson);
                    }
                }
            }
        }
        //now set other flags

        if (chMeta.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_META);
        }
        if (chObs.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_OBSERVATIONS);
        }
        if (chResults.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_RESULTS);
        }
        if (chRiskTable.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_RISK_TABLE);
        }
        if (chTables.isSelected()) {
            flags.add(Model.ExportFlag.KEEP_TABLES);
        }

        // finally compose json
        JSONObject json = model.export(flags.toArray(new Model.ExportFlag[0]));
        // spit json to file
        Files.write(Paths.get(exportPath), json.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

    }

    protected ProgressBarDialog getPbd() {
        return this.pbd;
    }

    protected void setPbd(ProgressBarDialog pbd) {
        this.pbd = pbd;
    }

    /**
     * Modal, indeterminate progress dialog owned by the export dialog. Its close button does
     * nothing, so only the worker's dispose() removes it.
     */
    class ProgressBarDialog extends JDialog {

        public ProgressBarDialog() {
            super(dialog, "Preparing to export... Please wait", true);
            // Registers itself before setVisible(true) blocks, so the worker can find it through
            // getPbd().
            ModelExportDialog.this.setPbd(this);
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            this.setLayout(new GridBagLayout());
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setPreferredSize(new Dimension(300, 30));
            progressBar.setIndeterminate(true);
            this.add(progressBar, new GBC(0, 0, GridBagConstraints.NORTH, new Insets(15, 30, 15, 30)));
            this.pack();
            this.setLocationRelativeTo(dialog);
            this.setVisible(true);
        }
    }

}
