package uk.co.weltevik.minervaapps.basicminerva;
import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;

import uk.co.weltevik.minerva.guicomponents.ConvolutionGUI.ConvolutionDialog;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.VerticalSplitPaneGC;
import uk.co.weltevik.minerva.model.DynDiscPropagation;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.Propagation;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotInitialisedException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.MemoryMonitoring;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minervaapps.util.MinervaReportGenerator2;

/**
 * Main application frame of the Basic Minerva product.
 */
public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {
    /** Determines if the application should allow any GUI to edit data or not*/
    protected boolean editable;
    /** Whether the left hand panel is expanded on load*/
    protected boolean showRiskExplorerOnLoad = true;
    /** Whether the right hand monitor panel is expanded on load*/
    protected boolean showRiskGraphPanelOnLoad = true;
    /** Name of the application, used in report titles */
    protected String applicationDisplayName = "";

    /** Hold the last model to be loaded or created*/
    protected Model currentModel = null;
    /**
     * Shared with both right-pane views; see setUpAndSizePanels.
     */
    private CanvassClipboard ccb = new CanvassClipboard(); //for copy and paste between canvasses
    /** Object defaults for selected data, required to revert to defaults when changed*/
    private ObjectDefaults monitorDefaults = new ObjectDefaults();
    /** Used to change colours etc for canvas items*/
    private JColorChooser jColorChooser = null;

    protected JPanel contentPane;
    /** The application menu bar*/
    protected JMenuBar jMenuBar = new JMenuBar();
    /** The status box at the bottom of the screen to provide messages for the user*/
    protected JLabel statusBar = new JLabel();

    /** Passed to the tree view to allow or prevent schema instantiation*/
    protected boolean allowSchemaInstantiate = true;


    /** Menu listing the entered data that can be cleared*/
    JMenu jMenuClearData = new JMenu();


    /** The collection of tool bar buttons for this app*/
    ApplicationToolbar toolBar;

    /** The centre of the main frame*/
    VerticalSplitPaneGC splitPane;
    /** The left hand tree panel*/
    MetaDataTreeView leftPane;
    /** The right hand panel with the graphical views and monitors*/
    RightHandPane rightPane;



    /** Debug mode on or off */
    public boolean debug = false;


    /**
     * Runs the propagation on the current model. Long calculations are run on a separate thread
     * while a progress bar is shown.
     *
     * @param exBNs the networks to propagate
     * @param flags the propagation flags
     * @see Model#getModificationLogStatus
     */
    public void runDDPropagation(List exBNs, Model.PropagationFlag... flags) {
        DynDiscPropagation tmp = new DynDiscPropagation(currentModel);
        tmp.calculateLengthOfProgressableTask(exBNs);
        long length = tmp.getLengthOfProgressableTask();
        // Task length limit for running without a progress dialog: 1000 when the model has DD
        // nodes, 3000 otherwise.
        long threshold = 1000;
        if (currentModel.containsDDNodes()) {
            threshold = 1000;
        } else {
            threshold = 3000;
        }
        // Below the limit, in debug mode, or with the autoPropagate property set to "true" (any
        // case), propagation runs directly on the calling thread.
        if (length < threshold || debug == true || new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false"))) {

            try {
                _runDDPropagation(exBNs, flags);
            } finally {
                // The glass pane is hidden even if propagation throws.
                getGlassPane().setVisible(false);
            }
            return;
        }
        JFrame parent = this;
        // Clearing the algorithm makes the watcher thread below wait for the object created by
        // this run, instead of attaching the previous run's algorithm to the progress bar.
        currentModel.setPropagationAlgorithm(null);
        // An empty listener on the visible glass pane takes the mouse events, so clicks do not
        // reach the frame while the calculation runs.
        MouseAdapter ma = new MouseAdapter() {
        };
        int currentJDCloseOp = HIDE_ON_CLOSE;
        getGlassPane().setVisible(true);
        getGlassPane().addMouseListener(ma);
        // The current close operation is saved so the finally block can restore it; closing is
        // disabled for the length of the run.
        currentJDCloseOp = getDefaultCloseOperation();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        ProgressBarDialog pbd = new ProgressBarDialog("Calculating Model", false, parent);
        try {

            Runnable PropagationTask = new Runnable() {
                public void run() {
                    _runDDPropagation(exBNs, flags);
                    // Once propagation returns, the progress dialog is told to close and the glass
                    // pane is hidden.
                    pbd.setKillDialog(true);
                    getGlassPane().setVisible(false);
                }
            };
            // waits until the propagation algorithm exists, then attaches it to the progress bar
            new Thread(new Runnable() {
                public void run() {
                    // Polls every 100 ms until the propagation thread has installed its algorithm,
                    // then hands it to the progress dialog as the source of progress.
                    while (currentModel.getPropagationAlgorithm() == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            JOptionPane.showMessageDialog(parent, e.getMessage(), "Propagation Error", JOptionPane.ERROR_MESSAGE);
                            e.printStackTrace(Logger.err());
                        }
                    }
                    pbd.setProgressable(currentModel.getPropagationAlgorithm());
                }
            }).start();
            new Thread(PropagationTask).start();
            pbd.startProgress(500);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        } finally {
            // Runs once startProgress returns and restores the glass pane, listener and close
            // operation saved above.
            pbd.setKillDialog(false);
            getGlassPane().setVisible(false);
            getGlassPane().removeMouseListener(ma);
            setDefaultCloseOperation(currentJDCloseOp);
        }

    }

    /*
     * Runs the propagation and shows the calculation time in the status bar
     */
    private void _runDDPropagation(List exBNs, Model.PropagationFlag... flags) {
        // During a free trial, only models whose instance version is 999 are propagated.
        if (Environment.getProductInstance().isFreeTrial() && this.currentModel.getModelInstanceVersion() != 999) {
            new JOptionMessageHandler().showMessageDialog(this, "Only model library examples are allowed after trial expiry", "Expired 14 Day Trial", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // The inconsistency flag is cleared before each attempt.
            rightPane.setEvidenceIsInconsistant(false);
            String basicCheckPass = this.currentModel.checkBasicPropagationRequirements(Propagation.DD_PROPAGATION);

            // Propagation is skipped unless the modification log status for these networks is
            // true.
            boolean propagate = this.currentModel.getModificationLogStatus(exBNs);

            // A non-empty message from the basic check asks the user. Only NO cancels, so closing
            // the dialog still propagates.
            if (basicCheckPass != null && !basicCheckPass.equals("")) {
                int choice = JOptionPane.showConfirmDialog(this, basicCheckPass + "\nDo you wish to continue? (Simulation may fail)", "Continue?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice == JOptionPane.NO_OPTION) {
                    propagate = false;
                }
            }

            if (propagate) {
                long startTime = System.currentTimeMillis();
                MemoryMonitoring.setMemoryStatistics();

                this.currentModel.propagateDDAlgorithm(null, exBNs, flags);
                long endTime = System.currentTimeMillis();
                String memoryUsage[] = new String[3];
                memoryUsage = MemoryMonitoring.getMemoryStatistics();


                // Elapsed milliseconds become seconds, e.g. 75,500 ms gives 75.5 s. Anything of 60
                // s or more is shown as whole minutes plus leftover seconds.
                double calculationTime = (endTime - startTime) / 1000.0;
                if (calculationTime >= 60) {
                    double minutes = calculationTime / 60.0;
                    double roundedMinutes = MathsHelper.roundDouble(minutes, 0);
                    // The leftover is measured from the rounded minutes. For example, 75.5 s is
                    // 1.258 minutes, which rounds to 1 minute, leaving 0.258 × 60 ≈ 15 s. If the
                    // minutes round up, as 90 s (1.5 minutes) can, the leftover is negative and
                    // the next line shows it as 0.
                    double seconds = MathsHelper.roundDouble(((minutes - roundedMinutes) * 60), 0);
                    if (seconds < 0) seconds = 0;
                    statusBar.setText("Calculation time: " + String.valueOf(roundedMinutes) + " minutes " + seconds + " seconds.      Max memory available (Mb): " + memoryUsage[0] + "   Max memory used (Mb): " + memoryUsage[1]);
                } else {
                    statusBar.setText("Calculation time: " + String.valueOf(calculationTime) + " seconds.     Max memory available (Mb): " + memoryUsage[0] + "   Max memory used (Mb): " + memoryUsage[1]);
                }

                // Statistics are reset so the next run measures from scratch.
                MemoryMonitoring.initialiseMemoryStatistics();
            }

            // Nodes are highlighted even when propagation was skipped.
            rightPane.graphicalViewManager.highlightNodes();

        } catch (InconsistentEvidenceException e1) {

            JOptionPane.showMessageDialog(this, "An inconsistent evidence error was encountered during propagation. : " + e1.getInformationMessage(), "Inconsistent Evidence Error", JOptionPane.ERROR_MESSAGE);
            e1.printStackTrace(Logger.err());

        } catch (MessagePassingLinkException mple) {
            JOptionPane.showMessageDialog(this, mple.getMessage(), "Message Passing Link Error", JOptionPane.ERROR_MESSAGE);
            mple.printStackTrace(Logger.err());

        } catch (PropagationException | IllegalArgumentException e1) {
            JOptionPane.showMessageDialog(this, e1.getMessage(), "Propagation Error", JOptionPane.ERROR_MESSAGE);
            e1.printStackTrace(Logger.err());

        } catch (PropagationTerminatedException pte) {
            // Terminated propagation and ExtendedBNException are only logged, without a dialog.
            Logger.out().println(pte.getMessage());
        } catch (ExtendedBNException pte) {
            Logger.out().println(pte.getMessage());
        }
    }

    /**
     * Generates a HTML report for the current model
     * @param file2save
     * @throws ExtendedBNNotFoundException
     * @throws ExtendedNodeNotFoundException
     * @throws ObservationNotDirectException
     * @throws ObservationNotInitialisedException
     * @throws ExtendedStateNotFoundException
     * @throws FileHandlingException 
     */
    private void _generateReport(String file2save) throws ExtendedBNNotFoundException, ExtendedNodeNotFoundException, ObservationNotDirectException, ObservationNotInitialisedException, ExtendedStateNotFoundException, FileHandlingException {
        List<Model> modelList = new ArrayList<>();
        modelList.add(currentModel);
        MinervaReportGenerator2 mrg2 = new MinervaReportGenerator2(currentModel);
        String html = mrg2.generateHTMLString(applicationDisplayName, applicationDisplayName + " report", file2save);
        FileHandler.write(file2save, html, true);
    }

    /**
     * Loads the .dgm and image files into the main frame
     * 
     * @param fileName
     * @param model
     * @throws IOException
     * @throws ExtendedBNException
     * @throws FamilyMemberException
     * @throws FileHandlingException
     */
    protected List loadDiagsAndImages(String fileName, Model model, boolean mergeModels) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        List diagramCanvases = new ArrayList();
        //Extract the diag files
        List diagFiles = FileHandler.extractFilesWithExtension(fileName, "dgm");
        //extract any image files
        List imageFiles = FileHandler.extractFilesWithExtension(fileName, "jpg");
        if (mergeModels) {
            diagramCanvases = rightPane.getGraphicalViewManager().loadDiags(diagFiles, imageFiles, model, false, false);
        } else {
            diagramCanvases = rightPane.getGraphicalViewManager().loadDiags(diagFiles, imageFiles, model, true, true);
        }
        //delete the extracted diagram files
        for (int i = 0; i < diagFiles.size(); i++) {
            File f = new File((String) diagFiles.get(i));
            // Each extracted diagram file is deleted after loading, and the result of delete is
            // ignored.
            f.delete();

        }
        return diagramCanvases;
    }

    /**
     * Loads the monitor defaults from the .def files of the archive
     *
     */
    protected void loadMonitorDefaults(String fileName, Model model, boolean mergeModels, boolean applyModelGraphSettingsToEachNode) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        List defFiles = FileHandler.extractFilesWithExtension(fileName, "def");
        for (int i = 0; i < defFiles.size(); i++) {
            File f = new File((String) defFiles.get(i));
            List strings = FileHandler.readStrings(f);
            // The third argument is true only when the archive is not being merged. Each extracted
            // .def file is applied in turn and then deleted.
            rightPane.setAllMonitorDefaults(strings, model, !mergeModels, applyModelGraphSettingsToEachNode);
            f.delete();
        }
    }

    /**
     * Loads the visible monitor positions from the .gpr files of the archive
     *
     */
    protected void loadVisibleMonitorPositions(String fileName, Model model) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        if (!FileHandler.isCmpxMode(fileName)) { //not used for cmpx files
            List defFiles = FileHandler.extractFilesWithExtension(fileName, "gpr");
            for (int i = 0; i < defFiles.size(); i++) {
                File f = new File((String) defFiles.get(i));
                List strings = FileHandler.readStrings(f);
                rightPane.setVisibleMonitorPositions(strings, model);
                f.delete();
            }
        }
    }

    /**
     * Set the pane settings after loading .pas file
     * @throws FileHandlingException 
     */
    protected void loadPaneSettings(String fileName) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        if (!FileHandler.isCmpxMode(fileName)) { //not used for cmpx files

            List pasFiles = FileHandler.extractFilesWithExtension(fileName, "pas");
            for (int i = 0; i < pasFiles.size(); i++) {
                File f = new File((String) pasFiles.get(i));
                List strings = FileHandler.readStrings(f);
                this.setPaneSettings(strings);
                f.delete();
            }
        }
    }

    /**
     * Applies the expanded state of both panes and the tree selection
     * @param strings
     */
    private void setPaneSettings(List strings) {
        // Line 0 and line 1 hold the left and right expanded flags. new Boolean gives true only
        // for "true" in any case, so any other text collapses the pane.
        boolean leftExpanded = new Boolean((String) strings.get(0));
        leftPane.setExpanded(leftExpanded);
        boolean rightExpanded = new Boolean((String) strings.get(1));
        rightPane.getQmpHelper().getMp().setExpanded(rightExpanded);
        // Line 2 is "-1" for the root, or "className,id", e.g. "X,12" selects class X with id 12.
        // Fewer than three lines, a missing comma or a non-integer id throws.
        String selectedTreeObject = (String) strings.get(2);
        if (selectedTreeObject.equals("-1")) {
            leftPane.selectRoot();
        } else {
            int commaIndex = selectedTreeObject.indexOf(",");
            String className = selectedTreeObject.substring(0, commaIndex);
            int id = Integer.parseInt(selectedTreeObject.substring(commaIndex + 1));
            leftPane.selectNodeCorrespondingToObject(className, id);
        }
    }

    /**
     * Restores the view settings; skipped for cmpx files
     *
     */
    private void loadViewSettings(String fileName) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        if (!FileHandler.isCmpxMode(fileName)) { //not used for cmpx files

            List vstFiles = FileHandler.extractFilesWithExtension(fileName, "vst");
            for (int i = 0; i < vstFiles.size(); i++) {
                File f = new File((String) vstFiles.get(i));
                List strings = FileHandler.readStrings(f);
                rightPane.setViewSettings(strings);
                f.delete();
            }

        }
    }

    public void updateTree() {

        leftPane.validateMdiAgainstFamilyTreeNode();

    }

    /**
     * Selects the tree node of the given network
     * @param ebn
     */
    public void selectExtendedBNInTree(ExtendedBN ebn) {
        leftPane.selectNodeCorrespondingToExtendedBN(ebn);
    }

    /**
     * Refreshes all monitors and resets the view mode in the background
     */
    public void updateGUIForGraph() {
        // Exceptions thrown in doInBackground are kept by the worker and never reported, since get
        // is never called.
        SwingWorker guiUpdate = new SwingWorker() {
            public Object doInBackground() throws Exception {
                rightPane.getMp().refreshAllMonitors();
                rightPane.changeViewMode(1);
                return null;
            }
        };
        guiUpdate.execute();
    }


    /**
     * Will update the tree to take account of model changes (in particular new nodes added)
     * Will also reflect any changes such as adding or removing data, replacing extended state lists etc.
     * @param forceRefreshOfQuestionnaires 
     */
    protected void updateGUIForModel(boolean forceRefreshOfQuestionnaires) {
        try {
            Object displayedItem = rightPane.getObjectBeingDisplayedOnPanel();
            rightPane.reconfigurePane(currentModel, displayedItem, forceRefreshOfQuestionnaires);
        } catch (QuestionnaireNotFoundException e) {
            JOptionPane.showMessageDialog(this, "The required questionnaire was not found: " + e, "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace(Logger.err());
        }
    }


    /**
     * Creates the left and right panes if needed, adds their menus and places them in the split pane
     */
    private void setUpAndSizePanels() {
        // The right pane is built only once; later calls re-add the menus and re-place the panes.
        if (rightPane == null) {
            rightPane = new RightHandPane(this, editable, jColorChooser);
            // Both views share one clipboard, so items can be copied between canvasses.
            rightPane.getGraphicalViewManager().setClipboard(ccb); //to also pass across clipboard for copy and paste between canvasses
            rightPane.getMp().setClipboard(ccb); //to also pass across clipboard for copy and paste between canvasses
            rightPane.getQmpHelper().setMonitorDefaults(monitorDefaults); //to also pass across the monitor defaults
            rightPane.getMp().setConnModel(currentModel); //to also pass across so changes made to quant monitors can be reflected on a canvass
            rightPane.changeViewMode(1);
            rightPane.getGraphicalViewManager().addToolbarButtons(toolBar, 12);
            rightPane.getMp().addToolbarButtons(toolBar, 16);
        }
        String unitName = MinervaProperties.getProperty("uk.co.weltevik.minerva.scenarioUnitName", "Data");
        rightPane.setScenarioManagerUnit(unitName);
        // Menus go at positions 2 to 5, so the bar must already hold at least two menus; a
        // position beyond its count throws IllegalArgumentException. Adding a menu that is already
        // in the bar moves it, so repeated calls do not duplicate menus.
        jMenuBar.add(rightPane.getScenarioManager().getJMenuConnectedMenu(), 2);
        jMenuBar.add(rightPane.getTopLeveleqgc().getJMenuConnectedMenu(), 3);
        jMenuBar.add(rightPane.getGraphicalViewManager().getJMenuConnectedMenu(), 4);
        jMenuBar.add(rightPane.getMp().getJMenuConnectedMenu(), 5);
        jMenuBar.revalidate();
        if (leftPane == null) {
            // currentModel must be set by the time the left pane is first built.
            MetaData md = currentModel.getMetaData();
            leftPane = new MetaDataTreeView(this, md, editable, allowSchemaInstantiate);
        }
        if (splitPane == null) {
            splitPane = new VerticalSplitPaneGC();
            // contentPane must exist before the first call.
            contentPane.add(splitPane, BorderLayout.CENTER);
        }
        splitPane.setLefthandComponent(leftPane);
        splitPane.setRightthandComponent(rightPane);
    }


    /**
     * Rebuilds the clear data menu on each event, so it lists the data entered at that moment.
     */
    protected void jMenuTools_menuEventPerformed(MenuEvent e) {
        refreshClearEnteredData(jMenuClearData);
    }


    /**
     * Exports the current model as a .cmp file
     * @param e
     */
    private void jMenuSaveModelAsCmpToFile_actionPerformed(ActionEvent e) {
        exportModelAs("cmp");
    }



    /**
     * Not implemented; only logs a message
     * @param e
     */
    private void jMenuSaveScenarioToDB_actionPerformed(ActionEvent e) {
        Logger.out().println("This has not been implemented for now. \n Modist requires a set of scenarios to be loaded and saved.  In minerva we\n have assumed one scenario to be loaded and saved per model from the DB.\n Need to update this with scheme like iRisk of a Scenario Coniguration.");

    }

    /**
     * Exports all open models
     * @param e
     */
    private void jMenuSaveModelToFile_actionPerformed(ActionEvent e) {
        exportAllModels_actionPerformed(e);


    }

    /**
     * Holds the model from the latest open and is what openModel returns.
     */
    private Model toReturn = new Model();

    /**
     * Open the specified file either to a new tab or on a new model tab depending on the mergeModels flag.
     *
     * @param file2open the file to be opened
     * @param mergeModels whether to open the model in a new tab or merge it with a currently highlighted model
     * @throws Exception
     */
    public Model openModel(String file2open, boolean mergeModels, boolean useMergedMetaData, boolean optionToMergeGraphProp) throws Exception {
        // Visible sensitivity, multivariate and convolution dialogs are disposed before the new
        // model loads.
        for (Window win : Window.getWindows()) {
            if (win.isVisible()) {
                if (win instanceof SensitivityAnalysisDialog || win instanceof MultivariateAnalysisDialog || win instanceof ConvolutionDialog) {
                    win.dispose();
                }
            }
        }
        File file = new File(file2open);
        //It may no longer exist in that location
        if (!file.exists()) {
            JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
            jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), "The file no longer exists in that location:\n" + file.getAbsolutePath(), "File open error", JOptionPane.ERROR_MESSAGE);
            Logger.logIfDebug("File does not exist: " + file2open);
            return null;
        }
        FileOpener fileOpener = new FileOpener(this);
        fileOpener.calculateLengthOfProgressableTask(file2open, mergeModels);

        // Debug mode opens without the glass pane or progress dialog. Exceptions go straight to
        // the caller and currentModel is left unchanged.
        if (debug) {
            Model model = fileOpener.open(file2open, mergeModels, useMergedMetaData, optionToMergeGraphProp);
            checkAndDisplayNodesWithSpaces(model);
            return model;
        }
        MouseAdapter ma = new MouseAdapter() {
        };
        int currentJDCloseOp = HIDE_ON_CLOSE;
        getGlassPane().setVisible(true);
        getGlassPane().addMouseListener(ma);
        currentJDCloseOp = getDefaultCloseOperation();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        //check that the archive to read actually is there
        boolean fileNotFound = false;
        // A cmpx file only needs to be readable. Any other archive must contain a .mod entry,
        // unless its extension is net.
        if (FileHandler.isCmpxMode(file2open)) {
            fileNotFound = !Files.isReadable(Paths.get(file2open));
        } else {
            List filenames = FileHandler.extractFilesWithExtension(file2open, "mod");
            String ext = FileHandler.getFileExtension(file2open);
            if (filenames == null) {
                if (!ext.equalsIgnoreCase("net")) fileNotFound = true;
            }
        }

        // This return comes before the try/finally below, so the glass pane, listener and close
        // operation have to be restored here.
        if (fileNotFound) {
            getGlassPane().setVisible(false);
            getGlassPane().removeMouseListener(ma);
            setDefaultCloseOperation(currentJDCloseOp);
            Logger.logIfDebug("File does not exist (2): " + file2open);
            JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
            jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), "The file no longer exists in that location:\n" + file2open, "File open error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        ProgressBarDialog pbd = new ProgressBarDialog("File Loading", false, this);
        try {
            pbd.setProgressable(fileOpener);
            pbd.startProgress(10);

            try {
                toReturn = fileOpener.open(file2open, mergeModels, useMergedMetaData, optionToMergeGraphProp);
                checkAndDisplayNodesWithSpaces(toReturn);
            } catch (Throwable ex) {
                pbd.setKillDialog(true);
                Logger.printThrowableIfDebug(ex);

                // collect the messages of the whole cause chain
                String errors = "Error loading model: ";
                // Walks the cause chain and stops at the first throwable whose message is null or
                // empty. For example, "A" caused by "B" caused by one with no message gives the
                // lines A and B.
                while (ex != null && ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                    errors += "\n" + ex.getMessage();
                    ex = ex.getCause();
                }
                String errorText = JOptionMessageHandler.wrapHTMLMessage(errors, 400);
                // The error dialog is queued with invokeLater rather than shown at once.
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(
                            Logger.getTopLevelComponent(),
                            errorText,
                            "Error loading model",
                            JOptionPane.ERROR_MESSAGE
                    );

                });


            }

            // Only an open that does not merge replaces currentModel and records the absolute
            // path; a merge keeps the current model.
            if (!mergeModels) {
                if (toReturn != null) {
                    currentModel = toReturn;
                    currentModel.setFilePathAbsolute(new File(file2open).getAbsolutePath());
                }
            }

        } catch (Exception npe) {
            // retry a limited number of times before giving up
            if (numberOfOpens < 3) {
                // Only failures outside the open call get here, since that call catches every
                // Throwable. The counter allows three retries, each re-running the whole method;
                // the fourth failure resets it to 0 and rethrows.
                numberOfOpens++;
                // The nested call saves DO_NOTHING_ON_CLOSE as its close operation, but this
                // call's finally runs afterwards and restores the original one.
                return openModel(file2open, mergeModels, useMergedMetaData, optionToMergeGraphProp);
            } else {
                numberOfOpens = 0;
                throw npe;
            }

        } finally {
            pbd.setKillDialog(true);
            getGlassPane().setVisible(false);
            getGlassPane().removeMouseListener(ma);
            setDefaultCloseOperation(currentJDCloseOp);

        }

        return toReturn;
    }

    /**
     * Counts openModel retries after failures outside the open call.
     */
    private int numberOfOpens = 0;




    /**
     * Expands or collapses the left and right panels according to the on-load settings
     */
    private void configureVisibilityOfLeftAndRightPanels() {
        // Both panes must already exist, as set up by setUpAndSizePanels.
        this.leftPane.setExpanded(this.showRiskExplorerOnLoad);
        this.rightPane.getQmpHelper().getMp().setExpanded(this.showRiskGraphPanelOnLoad);
    }

}
