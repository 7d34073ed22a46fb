package uk.co.weltevik.minervaapps.basicminerva;
import com.valsafen.api.util.Advisory;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.guicomponents.ConvolutionGUI.ConvolutionDialog;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.hid.HIDSolverDialog;
import uk.co.weltevik.minerva.guicomponents.learning.EMDialog;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarEvent;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.JSONGraphicsManipulator;
import uk.co.weltevik.minerva.guicomponents.valueofinformation.VOIAnalysisDialog;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculatorException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaPropertiesFormatException;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModelException;

public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {

    /**
     * Resolved once, when the class loads, against the working directory.
     */
    public static final String TOOL_HELP_FILE = Paths.get(Config.getDirectoryWorking()).resolve("weltevik.ai modeller user manual.pdf").toString();
    
    protected String applicationDisplayName =  "";

    /** Used for save operations and setting the window title. */
    protected String modelFileName = null;

    /** The current open model. */
    protected Model currentModel = null;

    /** Used for displaying general information to the user. */
    protected JLabel statusBar = new JLabel();

    /**
     * The MetaDataTreeView occupying the left side of the whole application
     * window.
     */
    MetaDataTreeView leftPane;

    /** The right-hand side pane on the application. */
    RightHandPane rightPane;

    /*
     * Buttons for GUI.
     */
    JButton propertiesBtn;
    JButton nodestatesBtn;
    JButton nptBtn;
    JButton nodecnstsBtn;
    JButton nodenotesBtn;
    JButton nodeappearanceBtn;
    JButton texteditBtn;
    JButton risktableentryBtn;
    JButton graphpropsBtn;
    JButton scenariopropsBtn;
    
    @Override
    public void buttonPressed(ApplicationToolbarEvent event, ApplicationToolbar.ApplicationToolbarButton toolbarButton, JMenuItem menuItem) {
        // Every branch is tested, not else-if. Names match exactly and are case-sensitive, for
        // example "Import Cases" against "import Model".
        String functionname = toolbarButton.getButtonFunction();
        if (functionname.equals("propagate")) {
            // The glass pane is shown before propagation starts.
            this.getGlassPane().setVisible(true);
            runDDPropagation();
        }
        if (functionname.equals("new Model")) {
            createNewModelFunctionRequested();
        }
        if (functionname.equals("open Model")) {
            // Opening and importing run on a new thread, so this handler returns without waiting
            // for the file to load.
            new Thread(
                    () -> openModelFunctionRequested(FileHandler.getCurrentDir(), false)).start();
        }
        if (functionname.equals("save Model")) {
            saveFunctionRequested();
        }
        if (functionname.equals("import Model")) {
            new Thread(
                    () -> importModelFunctionRequested()).start();
        }
        if (functionname.equals("close Model")) {
            closeModelFunctionRequested();
        }
        if (functionname.equals("Import Cases")) {
            importScenariosFunctionRequested();
        }
        if (functionname.equals("Export Cases")) {
            exportScenariosFunctionRequested();
        }
        if (functionname.equals("Application Properties")) {
            applicationPropertiesRequested();
        }
        if (functionname.equals("Model Properties")) {
            modelPropertiesRequested();
        }
        if (functionname.equals("AutoPropagate")) {
            // AutoPropagate follows the button's current selected state rather than toggling a
            // stored value.
            setAutoPropagate(toolbarButton.getButton().isSelected());
        }
        if (functionname.equals("recalculate NPTS")) {
            recalculateNPTSFunctionRequested();
        }
        if (functionname.equals("Help")) {
            displayHelp(MinervaMainFrame.TOOL_HELP_FILE);
        }
        if (functionname.equals("weltevik.ai cloud service")) {
            openCloudPortal();
        }
        if (functionname.equals("Sensitivity Analyser")) {
            displaySensitivityAnalysis();
        }
        if (functionname.equals("Multivariate Analyser")) {
            displayMultivariateAnalysis();
        }

        if (functionname.equals("Value of Information Analyser")) {
            displayVoIAnalysis();
        }

        if (functionname.equals("Hybrid Influence Diagram Analyser")) {
            displayHidAnalysis();
        }
        
        if (functionname.equals("CONVOLUTION")) {
            // Convolution errors are only logged in debug mode; the user sees no message.
            try {
                displayConvolution();
            } catch (Exception ex) {
                Logger.printThrowableIfDebug(ex);
            }
        }
        
        if (functionname.equals("Launch Learning")) {
            displayEM();
        }
    }

    /**
     * Visible instances are disposed even when no model is open, so pressing the button with no
     * model still closes an old analyser.
     */
    private void displaySensitivityAnalysis() {
        // Get rid of any other existing instances of this dialog.
        for (Window win : Window.getWindows()) {
            if ((win.isVisible()) && (win instanceof SensitivityAnalysisDialog)) {
                win.dispose();
            }
        }

        if (currentModel == null) {
            return;
        }

        try {
            SensitivityAnalysisDialog sensitivityAnalysisDialog = new SensitivityAnalysisDialog(this, currentModel);
        } catch (FileHandlingException e) {
            JOptionPane.showMessageDialog(this, "Sensitivity Analyser Error", "Failed to initialise Sensitivity Analyser", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void displayMultivariateAnalysis() {

        // Dispose the old dialog before showing a new one.
        for (Window win : Window.getWindows()) {
            if ((win.isVisible()) && (win instanceof MultivariateAnalysisDialog)) {
                win.dispose();
            }
        }

        if (currentModel == null) {
            return;
        }

        MultivariateAnalysisDialog multivariateAnalysisDialog = new MultivariateAnalysisDialog(this.getInstance());

        multivariateAnalysisDialog.setup(this.getInstance().currentModel);

    }

    private void displayVoIAnalysis() {

        if (currentModel == null) {
            return;
        }

        VOIAnalysisDialog voiAnalysisDialog = new VOIAnalysisDialog(this);

        // if the currently selected item is an ExtendedBN - set this as the focus
        FamilyMember selectedMember = leftPane.getSelectedFamilyMember();
        // When a network is selected, the dialog opens focused on it; any other selection,
        // including none, gives no initial network.
        if (selectedMember instanceof ExtendedBN) {
            voiAnalysisDialog.setup(currentModel, ((ExtendedBN) selectedMember).getId());
        } else { // no ExtendedBN selected, so don't set an initial value
            voiAnalysisDialog.setup(currentModel);
        }

    }

    private void displayHidAnalysis() {

        if (currentModel == null) {
            return;
        }

        HIDSolverDialog hidSolverDialog = new HIDSolverDialog(this);

        // if the currently selected item is an ExtendedBN - set this as the focus
        FamilyMember selectedMember = leftPane.getSelectedFamilyMember();
        if (selectedMember instanceof ExtendedBN) {
            // modelFileName may be null here for a model that has no file name.
            hidSolverDialog.setup(currentModel, modelFileName, ((ExtendedBN) selectedMember).getId());
        } else { // no ExtendedBN selected, so don't set an initial value
            hidSolverDialog.setup(currentModel, modelFileName);
        }

    }

    /*
     * Display CONVOLUTION
     */
    private void displayConvolution() throws Exception {

        // Dispose the old dialog before showing a new one.
        for (Window win : Window.getWindows()) {
            if ((win.isVisible()) && (win instanceof ConvolutionDialog)) {
                win.dispose();
            }
        }

        if (currentModel == null) {
            return;
        }

        ConvolutionDialog convolutionDialog = new ConvolutionDialog(this.getInstance());

        convolutionDialog.setup(this.getInstance().currentModel);

    }

    /**
     * Displays EM.
     */
    private void displayEM() {

        if (currentModel == null) {
            return;
        }

        EMDialog eMDialog = new EMDialog(this.getInstance(), true);

        FamilyMember selectedMember = leftPane.getSelectedFamilyMember();
        String originalModelFileName = modelFileName;
        String tempFileName = "", tempFilePath = "";
        Model tempModel = null;
        try {
            tempFilePath = FileHandler.generateRandomTempPath(true);
            // The "cmp" extension matters: refreshModel loads diagrams, monitor defaults, view,
            // pane settings and monitor positions only when tempFileName ends with "cmp".
            tempFileName = tempFilePath + FileHandler.generateRandomFileName(tempFilePath, "temp_before_em_", "cmp", true, true);
            this.simpleSave(tempFileName);
            tempModel = Model.load(tempFileName);
        } catch (FileHandlingException ex) {
            ex.printStackTrace(Logger.err());
            // If saving or reloading the copy fails, the dialog is never set up.
            return;
        }

        if (selectedMember instanceof ExtendedBN) {
            eMDialog.setup(this, tempModel, originalModelFileName, tempFileName, ((ExtendedBN) selectedMember).getId());
        } else { // no ExtendedBN selected, so don't set an initial value
            eMDialog.setup(this, tempModel, originalModelFileName, tempFileName);
        }
        
        // Restores the name captured before the temporary save, so the frame keeps pointing at the
        // user's file rather than the temp copy if the save changed it.
        this.modelFileName = originalModelFileName;


    }
    
    /**
     * Replaces the open model with the learnt result. Returns false when resultModel is null or
     * when any step throws. A failure of the model-changed event below is reported to the user but
     * still returns true.
     */
    public boolean refreshModel(Model resultModel, String originalModelFileName, String tempFileName, int extendedBNId, Map<Integer, Integer> nptSource) {

        try {

            Model model = resultModel;
            if (model == null) {
                return false;
            }

            List aestheticData = null;
            ExtendedBN netExBN = null; // we'll need to assign any loaded net-aesthetics to the final net.

            // close model
            if (currentModel != null) {
                closeModel();
            }

            // A null originalModelFileName throws here, after any previous model has already been
            // closed above; the outer catch then returns false. An empty name maps to null, which
            // leaves the title and status bar unchanged.
            modelFileName = originalModelFileName.equals("") ? null : originalModelFileName;

            currentModel = model;
            currentModel.addModelListener(this);
            changeMenuItemsForModel(true);
            changeToolbarButtonsForModel(true);
            if (modelFileName != null) {
                statusBar.setText(applicationDisplayName
                        + "                    Model is open.");
            }
            setUpAndSizePanels();
            getContentPane().validate();
            if (modelFileName != null) {
                setTitle(applicationDisplayName + " - " + modelFileName);
            }

            // nptSource maps node ids to NPT sources within the network extendedBNId. Pairs whose
            // network or node is missing are skipped silently.
            nptSource.forEach((key, value) -> {
                try {
                    model.getExtendedBN(extendedBNId).getExtendedNode(key).setNptSource(value);
                } catch (ExtendedBNNotFoundException | ExtendedNodeNotFoundException ex) {
                    // missing network or node: skip it
                }
            });

            // Load supporting components.
            if (tempFileName.endsWith("cmp")) {
                boolean applyModelGraphSettingsToEachNode = false;
                loadDiagsAndImages(tempFileName, model, false);
                loadMonitorDefaults(tempFileName, model, false, applyModelGraphSettingsToEachNode);
                loadViewSettings(tempFileName);
                loadPaneSettings(tempFileName);
            }

            if (aestheticData != null) {
                rightPane.getGraphicalViewManager().layoutExtendedBNWithAesthetics(aestheticData,
                        netExBN);
            }

            /*
             * Load visible monitor positions.
             */
            if (tempFileName.endsWith("cmp")) {
                loadVisibleMonitorPositions(tempFileName, model);
            }
            try {
                // The learnt network is the only event attribute, so listeners of
                // EXTENDEDBN_LEARNT_FROM_DATA can tell which network changed.
                List eventAttributes = new ArrayList<>();
                eventAttributes.add(model.getExtendedBN(extendedBNId));
                currentModel.fireModelChangedEvent(currentModel,
                        ModelEvent.EXTENDEDBN_LEARNT_FROM_DATA, eventAttributes);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "There was a problem compiling the model. Please consult the error log for more information.",
                        "Compilation Problem", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace(Logger.err());
            }
            
            showNodeProblemMessage(model);

            // This is a static flag, so resetting it affects every model in the process, not just
            // this one.
            Model.BINARY_FACTORIZATION = true;
        } catch (Exception ex) {
            return false;
        }

        return true;

    }
    
    /**
     * The flag "other" drives states, NPT, constants, notes, graph and scenario properties
     * together. All buttons must be created before this is called.
     */
    public void setNodeButtonsEnabled(boolean properties, boolean appearance, boolean textformat, boolean riskTable, boolean other) {
        propertiesBtn.setEnabled(properties);
        nodestatesBtn.setEnabled(other);
        nptBtn.setEnabled(other);
        nodecnstsBtn.setEnabled(other);
        nodenotesBtn.setEnabled(other);
        nodeappearanceBtn.setEnabled(appearance);
        texteditBtn.setEnabled(textformat);
        risktableentryBtn.setEnabled(riskTable);
        graphpropsBtn.setEnabled(other);
        scenariopropsBtn.setEnabled(other);
    }
    
    /**
     * For opening a model-file.
     */
    public class FileOpener implements Progressable {

        protected int lengthOfProgressableTask = -1;
        protected int progress = 1;
        protected boolean progressableTaskDone = false;
        protected boolean terminateProgressableTask = false;
        private static final int PROGRESS_LOAD_MODEL = 50;
        private static final int PROGRESS_LOAD_DIAGS = 60;
        private static final int PROGRESS_LOAD_MONITOR_DEFAULTS = 10;
        private static final int PROGRESS_NET_AESTHETICS_LAYOUT = 5;
        private static final int PROGRESS_MERGE = 20;
        private static final int PROGRESS_CLOSE_MODEL = 10;
        private static final int PROGRESS_CONFIGURE_PANELS = 100;
        private static final int PROGRESS_UPDATE_TREE = 80;
        private static final int PROGRESS_LOAD_GUI_PROPS = 10;
        private static final int PROGRESS_COMPILE_BNS = 80;
        private static final double PROGRESS_BUFFER = 1.03;

        private MinervaMainFrame parentMMF;
        
        /**
         * Only the frame can create an opener. As an inner class it also reaches the frame's
         * fields, such as currentModel and the panes, directly.
         */
        private FileOpener(MinervaMainFrame mmf){
            this.parentMMF = mmf;
        }

        /**
         * Open a model and show it in the GUI.
         *
         * @param file2open
         * @param mergeModels If true then merge the opened file's contents with
         * the currently open model.
         * @param optionToMergeGraphProps If true and mergeModels is true then
         * ensure the graphics properties of a node in the newly opened file
         * overwrite those of a node with the same name in the current open
         * model.
         * @throws FileHandlingException
         * @throws IOException
         * @throws ModelException
         * @throws InconsistentEvidenceException
         * @throws ExtendedBNException
         * @throws FamilyMemberException
         * @throws ProbabilityCalculatorException
         * @throws uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModelException
         */
        public Model open(String file2open, boolean mergeModels,
                          boolean useMergedMetaData, boolean optionToMergeGraphProps) throws ModelException,
                FileHandlingException, IOException, FamilyMemberException,
                ExtendedBNException, MinervaPropertiesFormatException, InconsistentEvidenceException, ProbabilityCalculatorException, LinkModelException {
            calculateLengthOfProgressableTask(file2open, mergeModels);

            Model model;

            boolean cmpxMode = FileHandler.isCmpxMode(file2open);

            com.valsafen.api.model.Model apiModel = null;
            if (cmpxMode) {
                try {
                    //we need to connect this particular thread to advisory group so we can see messages coming from ValsaFen library
                    Advisory.getGroupByKey(MinervaMainFrame.getInstance()).linkToThread(Thread.currentThread());
                    //modelling in ValsaFen API
                    apiModel = com.valsafen.api.model.Model.loadModel(file2open);
                    //get backing model
                    model = apiModel.getLogicModel();
                } catch (com.valsafen.api.exception.ModelException ex) {
                    // API load errors are wrapped with the cause kept, so callers only handle
                    // FileHandlingException.
                    throw new FileHandlingException("Invalid data in file", ex);
                }
            } else { //CMX mode
                model = FileHandler.loadModelFromFile(file2open);
            }

            // A null load returns before any frame state changes, and the current model stays
            // open.
            if (model == null) {
                return null;
            }

            // After trial expiry, a model whose instance version is not exactly 999.0 is refused.
            // This happens before the current model is closed or merged into.
            if (Environment.getProductInstance().isFreeTrial() && model
                    .getModelInstanceVersion() != 999.0) {
                throw new FileHandlingException("Only model library examples are allowed after trial expiry");
            }

            updateCurrentProgress(PROGRESS_LOAD_MODEL);
            List aestheticData = null;
            ExtendedBN netExBN = null;

            // Aesthetic data from a .net file goes to the last network in the list. That list must
            // not be empty here.
            if (doesFileEndWithNET(file2open)) {
                aestheticData = model.getNetFileAestheticData();
                List bnList = model.getExtendedBNList().getExtendedBNs();
                netExBN = (ExtendedBN) bnList.get(bnList.size() - 1);
            }

            if (mergeModels) {
                Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
                Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;

                /*
                 * Importing is refused while the model has hidden nodes that
                 * are not being shown.
                 */
                if (!hiddenNodes && hiddenNodesInModel) {
                    JOptionPane.showMessageDialog(
                            Logger.getTopLevelComponent(),
                            "There are hidden nodes in this model. To import a model you will first need to"
                                    + " click the toolbar button 'Show/hide hidden nodes' It must be in the on state.",
                            "Model import not allowed", JOptionPane.ERROR_MESSAGE);

                    updateCurrentProgress(PROGRESS_UPDATE_TREE);

                    if (!mergeModels && doesFileEndWithValidModelExtension(file2open)) {
                        loadVisibleMonitorPositions(file2open, model);
                    }
                    if (doesFileEndWithNET(file2open)) {
                        leftPane.selectFirstChildOfRoot();
                    }

                    updateCurrentProgress(PROGRESS_LOAD_GUI_PROPS);

                    try {
                        currentModel.compileAllExtendedBNs();
                        updateCurrentProgress(PROGRESS_COMPILE_BNS);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(parentMMF,
                                "There was a problem compiling the model. Please consult the error log"
                                        + " for more information.",
                                "Compilation Problem",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace(Logger.err());
                    }

                    progressableTaskDone = true;
                    showNodeProblemMessage(model);
                    Model openedModel = model;
                    Model.BINARY_FACTORIZATION = true;
                    return model;
                }
                
                if (cmpxMode) {
                    try {
                        // The true flag marks a merge. A graphics failure is only reported, and
                        // loading continues because the model structure is already in place.
                        JSONGraphicsManipulator.loadGraphicsFromJSON(model, apiModel, true);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        String message = JOptionMessageHandler.wrapHTMLMessage(
                                "Model graphics data was corrupted and failed to load.\nThe structure of the model is unaffected.",
                                300);
                        JOptionPane.showMessageDialog(
                                Logger.getTopLevelComponent(),
                                message,
                                "Graphics corrupted", JOptionPane.ERROR_MESSAGE);
                    }
                    updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                } else {
                    if (doesFileEndWithValidModelExtension(file2open)) {
                        boolean applyModelGraphSettingsToEachNode = true;
                        loadSupportingComponents(file2open, model, mergeModels,
                                applyModelGraphSettingsToEachNode);
                        updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                    }
                }

                loadNetAsthetics(aestheticData, netExBN);

                // Importing into an empty frame simply adopts the model. Otherwise its contents
                // are merged into the current model, and modelFileName and the title stay as they
                // were.
                if (currentModel == null) {
                    currentModel = model;
                } else {
                    currentModel.merge(model, true, useMergedMetaData, null);
                    updateCurrentProgress(PROGRESS_MERGE);
                }
                // The canvases are merged and validated only after the model merge, so they
                // reflect the combined networks.
                rightPane.getGraphicalViewManager().mergeCanvassesofOldMDIs();
                rightPane.getGraphicalViewManager().validateCanvasses();
                leftPane.setExpanded(true);
                updateTree();

            } else {

                // close model
                if (currentModel != null) {
                    // The previous model is closed before it is replaced. Progress for this step
                    // is counted only when there was one.
                    closeModel();
                    updateCurrentProgress(PROGRESS_CLOSE_MODEL);
                }

                currentModel = model;

                modelFileName = file2open;
                // modelFileName keeps the path as given, while the model stores its absolute form.
                currentModel.setFilePathAbsolute((new File(file2open)).getAbsolutePath());
                currentModel.addModelListener(parentMMF);
                changeMenuItemsForModel(true);
                changeToolbarButtonsForModel(true);
                statusBar.setText(applicationDisplayName
                        + "                    Model is open.");
                setUpAndSizePanels();
                updateCurrentProgress(PROGRESS_CONFIGURE_PANELS);
                getContentPane().validate();
                setTitle(applicationDisplayName + " - "
                        + file2open);

                // A model without cases gets "Case 1" in both the model and the scenario manager.
                // The added event is fired so views showing cases pick it up.
                if (currentModel.getScenarioList().getScenarios().isEmpty()) {
                    Logger.logIfDebug("Model has no Cases, adding one automatically upon loading");
                    currentModel.addScenario("Case 1");
                    Scenario scenario1 = new Scenario(
                            new NameDescription("Case 1", "Case 1"));
                    getRightPane().getScenarioManager().addScenario(scenario1, true);
                    getRightPane().getScenarioManager().fireScenarioAdded(getRightPane().getScenarioManager(),
                            scenario1);

                }

                if (cmpxMode) {
                    try {
                        JSONGraphicsManipulator.loadGraphicsFromJSON(model, apiModel, false);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        String message = JOptionMessageHandler.wrapHTMLMessage(
                                "Model graphics data was corrupted and failed to load.\nThe structure of the model is unaffected.",
                                300);
                        JOptionPane.showMessageDialog(
                                Logger.getTopLevelComponent(),
                                message,
                                "Graphics corrupted", JOptionPane.ERROR_MESSAGE);
                    }
                    updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                } else {
                    // Load supporting components.
                    if (doesFileEndWithValidModelExtension(file2open)) {
                        boolean applyModelGraphSettingsToEachNode = false;
                        loadSupportingComponents(file2open, model, mergeModels,
                                applyModelGraphSettingsToEachNode);
                        // View and pane settings are restored only when opening, never when
                        // merging, so an import keeps the current layout.
                        loadViewSettings(file2open);
                        loadPaneSettings(file2open);
                        updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                    }
                }

                loadNetAsthetics(aestheticData, netExBN);
            }
            
            updateCurrentProgress(PROGRESS_UPDATE_TREE);
            /*
             * Load visible monitor positions
             */
            if (!mergeModels && doesFileEndWithValidModelExtension(file2open)) {
                loadVisibleMonitorPositions(file2open, model);
            }
            if (doesFileEndWithNET(file2open)) {
                leftPane.selectFirstChildOfRoot();
            }

            updateCurrentProgress(PROGRESS_LOAD_GUI_PROPS);

            // A compile failure is reported but does not abort the open; the model is still
            // returned and shown.
            try {
                currentModel.compileAllExtendedBNs();
                updateCurrentProgress(PROGRESS_COMPILE_BNS);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parentMMF,
                        "There was a problem compiling the model. Please consult the error log"
                                + " for more information.",
                        "Compilation Problem", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace(Logger.err());
            }

            // Marked done before any message dialogs, so progress reporting does not wait on the
            // user.
            progressableTaskDone = true;
            showNodeProblemMessage(model);
            Model openedModel = model;
            Model.BINARY_FACTORIZATION = true;
            MinervaMainFrame.this.limitFreeTrial(false);
            // show any advisory messages collected while loading
            Advisory.AdvisoryGroup aGroup = Advisory.getGroupByKey(MinervaMainFrame.getInstance());
            if (aGroup != null) {
                List<String> lines = Advisory.compileAdvisoryMessages(aGroup);
                if (!lines.isEmpty()) {
                    JOptionPane.showMessageDialog(parentMMF, JOptionMessageHandler.renderBigMessage(lines), "Advisory Warning", JOptionPane.INFORMATION_MESSAGE);
                }
                Advisory.destroy(aGroup);
            }
            return model;
        }
    }

}
