package uk.co.weltevik.minervaapps.basicminerva;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginImportedtScenario;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.licensemanager.LicenseManagerDialog;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionGC;
import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.guicomponents.util.SplashScreen;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionEvent;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculatorException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Main application window. It listens to the open model's events and to the toolbar. While no
 * model is open, currentModel, queryModel and modelFileName are all null, as closeModel leaves
 * them.
 */
public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {

    public static final String MODEL_HELP_FILE = APPLICATION_DIRECTORY + System.getProperty("file.separator") + "model_manual.pdf";

    private String defaultModel = "";

    protected boolean editable;

    protected SplashScreen splashScreen = null;

    protected String applicationDisplayName = "";

    protected String modelFileName = null;

    protected Model currentModel = null;
    protected Object queryModel = null;

    private CanvassClipboard ccb = new CanvassClipboard();

    protected JLabel statusBar = new JLabel();

    protected JMenu jMenuHelp = new JMenu();
    protected JMenu jMenuFile = new JMenu();

    protected JMenu jMenuTools = new JMenu();
    protected JMenu jMenuCalculate = new JMenu();

    protected JMenuItem jMenuItemToolManual = new JMenuItem();

    protected JMenuItem jMenuItemModelManual = new JMenuItem();
    protected boolean allowSchemaEdit = true;
    protected boolean allowSchemaInstantiate = true;

    JMenuItem jMenuCreateNew = new JMenuItem();
    JMenuItem jMenuCreateNewFromDefault = new JMenuItem();
    JMenuItem jMenuOpenNewModelFromFile = new JMenuItem();
    JMenuItem jMenuOpenExampleModelFromFile = new JMenuItem();
    JMenuItem jMenuAddModelFromFile = new JMenuItem();
    JMenuItem jMenuSaveModelToFile = new JMenuItem();
    JMenuItem jMenuSaveModelAsCmpToFile = new JMenuItem();
    JMenuItem jMenuCloseModel = new JMenuItem();
    JMenuItem jMenuExportScenarios = new JMenuItem();
    JMenuItem jMenuImportScenarios = new JMenuItem();

    JMenuItem jMenuModelProperties = new JMenuItem();
    JMenuItem jMenuRunCalculate = new JMenuItem();

    JMenuItem jMenuProperties = new JMenuItem();

    JCheckBoxMenuItem jMenuAutoCalculation = new JCheckBoxMenuItem();

    JMenuItem jMenuRunDDCalculate = new JMenuItem();
    JMenuItem jMenuRecalculateAllFormulae = new JMenuItem();
    JMenu jMenuClearData = new JMenu();
    JMenuItem jMenuExportToXML = new JMenuItem();

    JMenuItem jMenuSensitivityAnalysis = new JMenuItem();
    JMenuItem jMenuMultivariateAnalysis = new JMenuItem();
    JMenuItem jMenuVoiAnalysis = new JMenuItem();
    JMenuItem jMenuConvolution = new JMenuItem();
    JMenuItem jMenuHidAnalysis = new JMenuItem();
    JMenuItem jMenuLearningEM = new JMenuItem();

    ApplicationToolbar toolBar;

    private void setUpHelpMenu() {

        jMenuItemToolManual.setText("Open User Manual");
        jMenuItemToolManual.setMnemonic(KeyEvent.VK_H);
        jMenuItemToolManual.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        jMenuItemToolManual.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                jMenuItemToolManual_actionPerformed(e);
            }
        });

        jMenuHelp.add(jMenuItemToolManual);
        // The instance initializer of an anonymous JMenuItem subclass attaches the listener, so no
        // field is needed for the item.
        jMenuHelp.add(new JMenuItem("View License") {

            {
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        splashScreen = new SplashScreen();
                        // The frame is disabled and covered while the splash shows the license.
                        // Only a mouse release on the splash re-enables it and closes the splash.
                        MinervaMainFrame.getInstance().getGlassPane().setVisible(true);
                        MinervaMainFrame.getInstance().setEnabled(false);
                        MinervaMainFrame.this.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        splashScreen.showButton();
                        splashScreen.pack();
                        splashScreen.setVisible(true);
                        splashScreen.addMouseListener(new MouseAdapter() {

                            @Override
                            public void mouseReleased(MouseEvent e) {
                                MinervaMainFrame.getInstance().setEnabled(true);
                                MinervaMainFrame.this.limitFreeTrial(true);
                                splashScreen.close();
                                splashScreen = null;
                                MinervaMainFrame.getInstance().getGlassPane().setVisible(false);
                                MinervaMainFrame.this.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            }
                        });
                    }
                });
            }
        });
        jMenuHelp.add(new JMenuItem("Register License") {

            {
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // One shared dialog instance is shown each time, not a new dialog per
                        // click.
                        LicenseManagerDialog licman = LicenseManagerDialog.getInstance();
                        licman.setVisible(true);
                    }
                });
            }
        });
        jMenuHelp.add(new JMenuItem("Check for Updates") {

            {
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MinervaMainFrame.checkForUpdates(true, false);
                    }
                });
            }
        });

        // only display if we have access to it
        if ((new java.io.File(MinervaMainFrame.MODEL_HELP_FILE)).exists()) {
            jMenuItemModelManual.setText("Model Manual");
            jMenuItemModelManual.setMnemonic(KeyEvent.VK_M);
            jMenuItemModelManual.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.CTRL_MASK));
            jMenuItemModelManual.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    jMenuItemModelManual_actionPerformed(e);
                }
            });
            jMenuHelp.add(jMenuItemModelManual);
        }
    }

    private void setUpMenus() {

        // Take the items already in the File menu before clearing it. They are added back at the
        // bottom, after the fixed items, so entries added earlier are kept rather than lost.
        Component[] tempList = jMenuFile.getMenuComponents();
        //now remove all components of previous menu

        jMenuFile.removeAll();

        // An empty default model name means there is no default, so the "new from default" item is
        // left out.
        if (!(defaultModel.equals(""))) {
            jMenuFile.add(jMenuCreateNewFromDefault);
        }

        if (editable) {
            jMenuFile.add(jMenuCreateNew);
        }

        jMenuFile.add(jMenuOpenNewModelFromFile);
        jMenuFile.add(jMenuOpenExampleModelFromFile);
        jMenuFile.add(jMenuCloseModel);
        jMenuFile.add(jMenuSaveModelToFile);
        jMenuFile.add(jMenuSaveModelAsCmpToFile);
        jMenuFile.add(jMenuExportToXML);

        if (editable) {
            jMenuFile.add(jMenuAddModelFromFile);
        }

        jMenuFile.add(jMenuExportScenarios);
        jMenuFile.add(jMenuImportScenarios);
        jMenuFile.add(jMenuModelProperties);

        // These are the earlier items in their old order, placed below Model Properties.
        for (int i = 0; i < tempList.length; i++) {
            jMenuFile.add(tempList[i]);
        }

        jMenuCalculate.add(jMenuRunCalculate);

        String enableNonDDPropagation_string = MinervaProperties.getProperty("uk.co.weltevik.minerva.enableNonDDPropagation", "false");
        // Boolean parsing is true only for "true" in any letter case. A missing property or any
        // other text leaves the extra calculate item hidden.
        boolean enableNonDDPropagation = (new Boolean(enableNonDDPropagation_string)).booleanValue();

        if (enableNonDDPropagation) {
            jMenuCalculate.add(jMenuRunDDCalculate);
        }

        jMenuCalculate.add(jMenuRecalculateAllFormulae);

        jMenuTools.add(jMenuClearData);

        jMenuTools.addSeparator();
        jMenuTools.add(jMenuProperties);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuAutoCalculation);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuSensitivityAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuMultivariateAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuVoiAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuConvolution);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuHidAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuLearningEM);

        limitFreeTrial(false);

    }

    public JButton addPassBackButtonToToolbar() {

        JButton jButtonPassBack = new JButton();

        jButtonPassBack.setText("Save and Return To Controller");

        toolBar.add(jButtonPassBack);

        return jButtonPassBack;

    }

    public JMenuItem addPassBackMenuItem() {

        JMenuItem jMenuItemPassBack = new JMenuItem();

        jMenuItemPassBack.setText("Save and return to Controller");

        jMenuFile.add(jMenuItemPassBack);

        return jMenuItemPassBack;

    }
    /**
     * leftPane and rightPane are used by the event handling and by closeModel's callers.
     * modelChanged dereferences rightPane without a null check.
     */
    MetaDataTreeView leftPane;

    RightHandPane rightPane;

    public MetaDataTreeView getLeftPane() {
        return leftPane;
    }

    public void setLeftPane(MetaDataTreeView leftPane) {
        this.leftPane = leftPane;
    }

    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
        String info = ebne.getErrorText();
        handleInconsistentEvidence(info);

    }

    private boolean questionnaireDisplayNeedsRefresh = false;

    @Override
    public void modelChanged(ModelEvent me) {
        try {

            if (me.getEventType() == ModelEvent.MODELS_MERGED || me.getEventType() == ModelEvent.EXTENDEDBNS_ADDED || me.getEventType() == ModelEvent.EXTENDEDBNS_REMOVED || me.getEventType() == ModelEvent.EXTENDEDBN_NAME_CHANGED) {
                updateTree();
            }

            if (me.getEventType() == ModelEvent.MODIFICATION_LOGS_CHANGED) {
                // The flag is held false while the tree is rebuilt and set true only once the
                // rebuild returns. Code reading it during the rebuild therefore sees no pending
                // refresh.
                questionnaireDisplayNeedsRefresh = false;
                updateTree();
                questionnaireDisplayNeedsRefresh = true;

            }

            if (me.getEventType() == ModelEvent.QUESTION_REMOVED) {
                // For this event the removed questions sit at attribute index 1. For
                // QUESTIONS_ADDED they sit at index 0.
                List questions = (List) me.getEventAttributes().get(1);
                // Automatic resize is switched off for the whole batch and back on afterwards. If
                // a removal throws, the catch below only logs, so resize stays off.
                rightPane.getTopLeveleqgc().setPerformAutomaticResize(false);
                for (int i = 0; i < questions.size(); i++) {
                    rightPane.getTopLeveleqgc().removeQuestion((Question) questions.get(i), true);
                }
                rightPane.getTopLeveleqgc().setPerformAutomaticResize(true);
            }
            if (me.getEventType() == ModelEvent.QUESTIONS_ADDED) {
                List newQuestions = (List) me.getEventAttributes().get(0);
                for (int i = 0; i < newQuestions.size(); i++) {
                    Question q = (Question) newQuestions.get(i);
                    Questionnaire quest = currentModel.getQuestionnaireList().getQuestionnaireContainingQuestion(q);
                    ExpandableQuestionnaireGC questGC = rightPane.getTopLeveleqgc().getQuestionnaireGCConnectedtoQuestionnaire(quest);
                    // A question is given a component only when its questionnaire is currently
                    // displayed. Others get one when their questionnaire is shown.
                    if (questGC != null) {
                        // question is added to the questionnaire that is currently displayed
                        QuestionGC newQuestion = ExpandableQuestionnaireGC.createNewQuestionGC(q, currentModel, true);
                        questGC.addQuestionGUIComponent(newQuestion, true);
                    }
                }
            }
            
            if(me.getEventType() == ModelEvent.QUESTION_ATTRIBUTE_CHANGED){
                QuestionEvent qe = (QuestionEvent) me.getEventAttributes().get(0);
                if(qe.getEventType() == 1){
                    ExpandableQuestionnaireGC eqgc = this.getRightPane().getTopLeveleqgc();
                    if(eqgc != null){
                        // This re-applies the current hidden-question setting unchanged, only for
                        // its effect on the displayed questionnaire.
                        eqgc.setShowHiddenQuestions(eqgc.isShowHiddenQuestions());
                    }
                }
            }

            if (me.getEventType() == ModelEvent.SCENARIO_ATTRIBUTE_CHANGED) {
                // Only a BN diagram view is reconfigured. Other canvas types ignore scenario
                // attribute changes.
                if (this.rightPane.getGraphicalViewManager().getDc() instanceof BNViewDC) {
                    BNViewDC dc = (BNViewDC) this.rightPane.getGraphicalViewManager().getDc();
                    dc.configureTransitiveObjects(2, null);
                }
            }

            //Plugin for showing the imported cases in a GenericDialog
            if (me.getEventType() == ModelEvent.SCENARIOS_IMPORTED) {
                GenericDialogGC gd = new GenericDialogGC();
                PluginImportedtScenario ImportScen = new PluginImportedtScenario((Map) me.getEventAttributes().get(0), (List) me.getEventAttributes().get(1), this.currentModel);
                gd.addPlugin(ImportScen, true);
                gd.setTitle("Imported cases report");
                gd.hideApplyButton(true);
                gd.hideCancelButton(true);
                gd.showModal(this);
                // The pane is rebuilt only after the modal report is closed, so the imported cases
                // show up on the object already on display.
                this.rightPane.reconfigurePane(currentModel, this.rightPane.getObjectBeingDisplayedOnPanel(), true);
            }
            //end of Plugin for show imported observations


            //do autopropagation
            if ((me.getEventType() == ModelEvent.OBSERVATION_ADDED) || (me.getEventType() == ModelEvent.OBSERVATION_REMOVED)) {
                // With no attributes, auto propagation is allowed. When present, the first
                // attribute must be a Boolean, otherwise the cast fails and the catch below logs
                // it.
                boolean allowAutoPropagation = true;

                List attributes = me.getEventAttributes();
                if (attributes.size() > 0) {
                    Boolean b = (Boolean) attributes.get(0);
                    allowAutoPropagation = b.booleanValue();
                }

                // Propagation runs only when the property is "true" in any case and the event does
                // not forbid it.
                if ((new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false")).booleanValue() && allowAutoPropagation)) {
                    //do auto propagation
                    this.runDDPropagation();

                }

            }

        } catch (Exception e) {
            Logger.out().println("Minerva Main frame caused an exception when receving a ModelChanged Event");
            Logger.printThrowableIfDebug(e);

        }
    }

    protected String getFileToSaveWithCheck(MinervaFileFilter filter) throws ModelException {
        String fileToSave;

        if (currentModel == null) {
            // The message is shown before throwing, so callers can simply stop on the exception
            // without reporting it again.
            JOptionPane.showMessageDialog(this, "You must open a model before saving.", "IO Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            throw new ModelException("You must open a model before saving.");
        } else {

            fileToSave = filter.getFileToSave(this, MinervaProperties.getProperty("uk.co.weltevik.miverva.modelDir", uk.co.weltevik.minerva.util.Config.getDirectoryHomeValsaFen()));

        }
        return fileToSave;
    }

    protected void setMode() {
        String prop = MinervaProperties.getProperty("uk.co.weltevik.minerva.editable", "true");
        // Only the exact text "false" turns editing off. "FALSE" or "no" keep the frame editable.
        // The two schema flags below work the other way: anything but "true" in any case turns
        // them off.
        editable = !prop.equals("false");
        allowSchemaEdit = (new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.allowSchemaEdit", "true"))).booleanValue();
        allowSchemaInstantiate = (new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.allowSchemaInstantiate", "true"))).booleanValue();
    }

    /*
     * Opens the default model, if one is set, and adds it to the recent files
     * menu. Returns true if the default model was opened.
     */
    public boolean checkForDefaultModel() {

        boolean defaultModelExists = false;

        try {

            // Both null and empty names skip loading and return false.
            if ((defaultModel != null) && (!defaultModel.equalsIgnoreCase(""))) {

                if (currentModel != null) {
                    // Canvases of the model already open are cleared before the default replaces
                    // it.
                    rightPane.getGraphicalViewManager().clearCanvassMap();
                }
                openModel(defaultModel, false, true, true);
                // Set only after openModel returns normally. If adding the menu item fails
                // afterwards, an error is still shown, but the result stays true.
                defaultModelExists = true;
                generateMenuItemForFile(defaultModel, true);
            }

        } catch (ProbabilityCalculatorException pce) {

            JOptionPane.showMessageDialog(this, pce.getMessage(), "File Open Not Permitted", javax.swing.JOptionPane.ERROR_MESSAGE);
            pce.printStackTrace(Logger.err());

        } catch (Exception e) {
            String message = "There was a problem loading the model: \n\n" + e.getMessage();
            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
            JOptionPane.showMessageDialog(this, message, "IO Error", javax.swing.JOptionPane.ERROR_MESSAGE);

            if (Logger.isDebugMode()) {
                e.printStackTrace(Logger.err());
            }

        }
        return defaultModelExists;
    }

    protected void exportModelAs(String fileExtension) {

        if (currentModel == null) {
            JOptionPane.showMessageDialog(this, "You must open a model before saving.", "IO Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        final String dirPath = MinervaProperties.getProperty("uk.co.weltevik.miverva.modelDir", Config.getDirectoryHomeValsaFen());

        String defaultName = "New Model";
        // A model that has never been saved has an empty path, so the chooser offers "New Model".
        if (!currentModel.getFilePathAbsolute().isEmpty()) {
            defaultName = FileHandler.removeFileExtension(currentModel.getFilePathAbsolute());
        }

        ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save, dirPath, defaultName);
        // For XML only the XML filter is offered, and the all-files choice is removed.
        if ("xml".equalsIgnoreCase(fileExtension)) {
            chooser.addFileFilter("weltevik.ai modeller XML Model", new String[]{"xml"});
            chooser.setAcceptAllFileFilterUsed(false);
        } else {
            chooser.setFileFiltersSaveModel();
        }
        final File fileSelected = chooser.getFile();

        if (fileSelected == null) {
            // dialog was cancelled or failed
            return;
        }

        final String previousFileName = modelFileName;

        final String file2save = fileSelected.getAbsolutePath();
        // From here the extension comes from the chosen file. The argument only decided which
        // filters the chooser showed.
        fileExtension = FileHandler.getFileExtension(file2save).toLowerCase();

        try {
            this.getGlassPane().setVisible(true);
            FileHandler.setCurrentDir(new File(file2save).getParentFile().getPath());
            MinervaProperties.resetDirectories(FileHandler.getCurrentDir());
            // saving works from modelFileName, so it is set before saveModels. On
            // FileHandlingException it goes back to the previous value, so a failed save keeps the
            // old name. Other exceptions are not caught and leave the new name in place.
            modelFileName = file2save;
            saveModels();

            // XML exports are not added to the recent files menu.
            if (!"xml".equalsIgnoreCase(fileExtension)) {
                this.generateMenuItemForFile(file2save, true);
            }
        } catch (FileHandlingException ex) {
            modelFileName = previousFileName;
            Logger.printThrowableIfDebug(ex);
            String message = "Failed to save the model: " + ex.getMessage();
            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
            JOptionPane.showMessageDialog(this, message, "IO Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // In finally, so the glass pane is removed even when saving fails.
            this.getGlassPane().setVisible(false);
        }
    }

    public void closeModel() {

        // A fresh clipboard means canvas content copied from the closing model cannot be pasted
        // into the next one.
        ccb = new CanvassClipboard();

        removeGUIForModel();
        if (currentModel != null) {
            // The listener is removed before destroy, so events raised while the model is torn
            // down do not reach modelChanged. modelChanged reads currentModel and the right pane.
            currentModel.removeModelListener(this);
            currentModel.destroy();
        }
        currentModel = null;

        queryModel = null;

        modelFileName = null;

        changeMenuItemsForModel(false);
        changeToolbarButtonsForModel(false);
        statusBar.setText("Currently no model is open.");
        setNodeButtonsEnabled(false, false, false, false, false);
        this.repaint();
        this.setTitle(applicationDisplayName);

        setUpMonitorDefaults();
    }

}
