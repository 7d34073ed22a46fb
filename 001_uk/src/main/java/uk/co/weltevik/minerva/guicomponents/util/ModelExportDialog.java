/*
 * Exports a copy of the currently open model to a JSON file at a given path, with options chosen
 * through check boxes. Construction copies the main frame's model by way of a JSON snapshot, fills
 * two case combo boxes with data-set ids and shows the dialog later on the event thread. Pressing
 * Export runs export() on a worker thread while a modal, indeterminate progress dialog, registered
 * through setPbd, blocks the window. export() changes the working copy (factorizing, static
 * conversion, reordering or dropping data sets), collects export flags and writes the file. The
 * worker's finally block then closes the progress dialog and rebuilds the working copy from the
 * snapshot.
 */
package uk.co.weltevik.minerva.guicomponents.util;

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
    //PATH
    private final String exportPath;
    //CHECK BOXES
    private JCheckBox chFactorise;
    private JCheckBox chStatic;
    private JCheckBox chCloud;
    private JCheckBox chMeta;
    private JCheckBox chResults;
    private JCheckBox chObs;
    private JCheckBox chRiskTable;
    private JCheckBox chTables;
    //COMBO BOXES
    private JComboBox<String> jcScenariosStatic;
    private JComboBox<String> jcScenariosCloud;
    /**
     * Working copy that export() changes in place; it is rebuilt after each export attempt.
     */
    private Model model = null;
    /**
     * Snapshot taken in init and used to restore the working copy after an export.
     */
    private JSONObject modelOriginalJson = null;
    private ProgressBarDialog pbd = null;
    /**
     * Reference to this dialog, used by the listeners to dispose it and as the owner of the
     * progress dialog.
     */
    private final JDialog dialog;
    private final MinervaMainFrame mmf = MinervaMainFrame.getInstance();

    public ModelExportDialog(String exportPath) {
        super(MinervaMainFrame.getInstance(), "Export Model with options", true);
        this.exportPath = exportPath;
        dialog = this;
        init();
    }

    protected void paintComponent(Graphics g) {
        System.out.println(this.getSize());
    }

    private void init() {
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setLayout(new GridBagLayout());
        try {
            // The working copy is built from the same JSON snapshot that is kept for restoring, so
            // the rebuild after an export recreates exactly this starting state.
            model = Model.createModel(mmf.getCurrentModel());
            modelOriginalJson = model.toJson();
            model = Model.createModel(modelOriginalJson);
        } catch (Exception ex) {
            Logger.printThrowableIfDebug(ex);
            // On failure, the dialog is disposed and init returns before any controls are added or
            // the dialog is made visible.
            dialog.dispose();
            JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage("Failed to initialize model: " + ex.getMessage(), 300), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        this.chFactorise = new JCheckBox("Binary factorize simulation nodes", false);
        this.add(chFactorise, new GBC(0, 0));
        JPanel comboHolderStatic = new JPanel(new BorderLayout(0, 0));
        this.jcScenariosStatic = new JComboBox<>();
        this.chStatic = new JCheckBox("Convert non-observed simulation nodes to static from case:", false);
        this.jcScenariosStatic.setEnabled(chStatic.isSelected());
        this.chStatic.addActionListener(e -> {
            jcScenariosStatic.setEnabled(chStatic.isSelected());
            if (!chStatic.isSelected()) {
                // Index 0 is the "Select case" placeholder added below.
                jcScenariosStatic.setSelectedIndex(0);
            }
        });
        comboHolderStatic.add(this.chStatic, BorderLayout.WEST);
        comboHolderStatic.add(this.jcScenariosStatic, BorderLayout.EAST);
        this.add(comboHolderStatic, new GBC(0, 1, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
        JPanel comboHolderCloud = new JPanel(new BorderLayout(0, 0));
        this.jcScenariosCloud = new JComboBox<>();
        this.chCloud = new JCheckBox("Copy case for Cloud: ", false);
        this.jcScenariosCloud.setEnabled(chCloud.isSelected());
        this.chCloud.addActionListener(e -> {
            jcScenariosCloud.setEnabled(chCloud.isSelected());
            if (!chCloud.isSelected()) {
                jcScenariosCloud.setSelectedIndex(0);
            }
        });
        comboHolderCloud.add(this.chCloud, BorderLayout.WEST);
        comboHolderCloud.add(this.jcScenariosCloud, BorderLayout.EAST);
        this.add(comboHolderCloud, new GBC(0, 2, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
        // The placeholder goes first so that it sits at index 0; export() looks up the selected
        // text as a data-set id, and its null check rejects the placeholder.
        jcScenariosStatic.addItem("Select case");
        jcScenariosCloud.addItem("Select case");
        // Both combo boxes list the same ids, in the model's data-set order.
        model.getDataSetList().stream().forEach((ds) -> {
            jcScenariosStatic.addItem(ds.getId());
            jcScenariosCloud.addItem(ds.getId());
        });
        this.chMeta = new JCheckBox("Keep meta, names, notes and descriptions of Model, Networks and Nodes", false);
        this.add(chMeta, new GBC(0, 3));
        this.chResults = new JCheckBox("Keep case results", false);
        this.add(this.chResults, new GBC(0, 4));
        this.chObs = new JCheckBox("Keep case data (observations, constants and variable values)", false);
        this.add(this.chObs, new GBC(0, 5));
        this.chRiskTable = new JCheckBox("Keep questionnaire table", false);
        this.add(this.chRiskTable, new GBC(0, 6));
        this.chTables = new JCheckBox("Keep cached NPTs for non-simulation nodes with Expressions", false);
        // Row 7 is skipped; an empty GridBagLayout row takes no space.
        this.add(this.chTables, new GBC(0, 8));
        JPanel buttonRow = new JPanel(new BorderLayout());
        this.add(buttonRow, new GBC(0, 9, GridBagConstraints.EAST, new Insets(0, 0, 2, 2)));
        JPanel buttonHolder = new JPanel(new GridLayout(1, 2, 5, 0));
        buttonRow.add(buttonHolder, BorderLayout.EAST);
        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener(e -> {
            dialog.dispose();
        });
        buttonHolder.add(jbCancel);
        JButton jbExport = new JButton("Export");
        jbExport.addActionListener(e -> {
            // The export runs off the event thread so that the modal progress dialog created below
            // can appear and repaint while the work is in progress.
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
                        // Rebuilds the working model from the saved JSON whatever the outcome, so
                        // a later export starts from the original, and otherwise asks the user to
                        // reload it.
                        model = Model.createModel(modelOriginalJson);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        JOptionPane.showMessageDialog(mmf, JOptionMessageHandler.wrapHTMLMessage("Please reload the original model", 300), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }).start();
            // The constructor registers itself through setPbd and, being modal, blocks this
            // listener until the worker's finally block disposes it.
            new ProgressBarDialog();
        });
        buttonHolder.add(jbExport);
        this.setResizable(true);
        this.pack();
        this.setLocationRelativeTo(mmf);
        SwingUtilities.invokeLater(() -> {
            this.setVisible(true);
        });
    }

    /**
     * GridBagConstraints to make these things readable using default horizontal alignment
     */
    private static class GBC extends GridBagConstraints {
        /**
         * Without an explicit alignment, cells are anchored to the west.
         */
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
     * Steps run in a fixed order: factorize, check the cloud case, calculate and convert to
     * static, move or filter data sets for the cloud case, then gather flags and write. The cloud
     * selection is checked before the static calculation so that a missing case fails early. Any
     * exception reaches the Export listener, which shows the message stack, and the working copy
     * is rebuilt afterwards.
     */
    private void export() throws Exception {
        //FACTORIZE
        if (chFactorise.isSelected()) {
            model.factorize();
        }
        List<Model.ExportFlag> flags = new ArrayList<>();
        //CLOUD
        if (chCloud.isSelected()) {
            // Appending "" turns the selected combo item into the String id used for the lookup.
            DataSet dsCloud = model.getDataSet(jcScenariosCloud.getSelectedItem() + "");
            if (dsCloud == null) {
                throw new Exception("Scenario not selected for cloud copy. Please select a scenario from drop down list.");
            }
        }
        if (chStatic.isSelected()) {
            DataSet ds = model.getDataSet(jcScenariosStatic.getSelectedItem() + "");
            if (ds == null) {
                throw new Exception("Scenario not selected for static conversion. Please select a scenario from drop down list.");
            }
            //STATIC CALCULATE
            try {
                ArrayList<Model.CalculationFlag> calculationFlags = new ArrayList<>();
                calculationFlags.add(Model.CalculationFlag.WITH_ANCESTORS);
                // The chosen case is calculated, with the WITH_ANCESTORS flag, before it is
                // converted to static.
                model.calculate(null, Arrays.asList(ds), calculationFlags.toArray(new Model.CalculationFlag[0]));
            } catch (Exception ex) {
                throw new Exception("Failed to precalculate the model during static initialization", ex);
            }
            //STATIC CONVERSION
            try {
                // Static conversion is done with an empty set of conversion flags.
                model.convertToStatic(ds, new Model.ConversionFlag[0]);
            } catch (NodeException ex) {
                throw new Exception("Static conversion failed", ex);
            }
        }

        if (chCloud.isSelected()) {
            // The cloud case was already checked for null above.
            DataSet dsCloud = model.getDataSet(jcScenariosCloud.getSelectedItem() + "");
            flags.add(Model.ExportFlag.CLOUD_DATASET);
            // Nothing is rearranged when the cloud case is already the first data set.
            if (!Objects.equals(model.getDataSetList().get(0), dsCloud)) {
                // When observations or results are kept, every data set is serialized with the
                // cloud case first, then all of them are removed and recreated in that order; for
                // example, sets A, B, C with cloud case C are rebuilt as C, A, B.
                if (chObs.isSelected() || chResults.isSelected()) {
                    // Recreate the data sets so that the cloud one comes first
                    List<JSONObject> dsJsons = new ArrayList<>();
                    dsJsons.add(dsCloud.toJson());
                    for (DataSet ds : model.getDataSetList()) {
                        // Ids are compared case-insensitively, so the cloud case is serialized
                        // only once, at the front.
                        if (!dsCloud.getId().equalsIgnoreCase(ds.getId())) {
                            dsJsons.add(ds.toJson());
                        }
                        model.removeDataSet(ds);
                    }
                    for (JSONObject dsJson : dsJsons) {
                        model.createDataSet(dsJson);
                    }
                } else {
                    // With no case data or results kept, only the cloud case survives and every
                    // other data set is removed.
                    for (DataSet ds : model.getDataSetList()) {
                        if (!dsCloud.getId().equalsIgnoreCase(ds.getId())) {
                            model.removeDataSet(ds);
                        }
                    }
                }
            }
        }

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
        // The flags reach the export in the order they were added: the cloud flag first, then the
        // keep flags.
        JSONObject json = model.export(flags.toArray(new Model.ExportFlag[0]));
        // CREATE with TRUNCATE_EXISTING creates the file when it is missing and otherwise replaces
        // its contents; getBytes uses the platform default charset.
        Files.write(Paths.get(exportPath), json.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    protected ProgressBarDialog getPbd() {
        return pbd;
    }

    protected void setPbd(ProgressBarDialog pbd) {
        this.pbd = pbd;
    }

    /**
     * Modal child of this dialog that the user cannot close; only the worker's finally block,
     * reaching it through getPbd, disposes it.
     */
    class ProgressBarDialog extends JDialog {

        public ProgressBarDialog() {
            super(dialog, "Preparing to export... Please wait", true);
            // The registration has to come before setVisible, because setVisible on a modal dialog
            // blocks until it is disposed.
            ModelExportDialog.this.setPbd(this);
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            this.setLayout(new GridBagLayout());
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setPreferredSize(new Dimension(300, 30));
            // Indeterminate, because export() reports no progress; the 0 to 100 range is never
            // used.
            progressBar.setIndeterminate(true);
            this.add(progressBar, new GBC(0, 0, GridBagConstraints.NORTH, new Insets(15, 30, 15, 30)));
            this.pack();
            this.setLocationRelativeTo(dialog);
            this.setVisible(true);
        }
    }
}
