package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.ModelExportDialog;
import uk.co.weltevik.minerva.guicomponents.util.SearchDialog;
import uk.co.weltevik.minerva.guicomponents.util.SplashScreen;
import uk.co.weltevik.minerva.guicomponents.util.VerticalSplitPaneGC;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.util.BrowserControl;
import uk.co.weltevik.minervaapps.util.BrowserControlException;

/**
 * The main application window. It builds the menus, toolbars, status bar and key bindings in
 * jbInit, and listens to both the model and the application toolbar.
 */
public class MinervaMainFrame
        extends JFrame implements ModelListener, ApplicationToolbarListener {

    protected JPanel contentPane;
    protected JMenuBar jMenuBar = new JMenuBar();
    protected String applicationDisplayName = "";
    protected JLabel statusBar = new JLabel();
    protected BorderLayout borderLayout1 = new BorderLayout();
    protected JMenu jMenuHelp = new JMenu();
    protected JMenu jMenuFile = new JMenu();
    protected JMenu jMenuTools = new JMenu();
    protected JMenu jMenuCalculate = new JMenu();
    protected JMenuItem jMenuHelpAboutMinerva = new JMenuItem();
    protected JMenuItem jMenuItemExit = new JMenuItem();

    protected JMenuItem jMenuHelpWebsite = new JMenuItem();
    protected JMenuItem jMenuHelpPortal = new JMenuItem();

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
    /**
     * This is null when no model is open. The model export action checks for that before use.
     */
    protected Model currentModel = null;
    JMenuItem jMenuRecalculateAllFormulae = new JMenuItem();
    JMenuItem jMenuItemExportCSV = new JMenuItem();
    JMenu jMenuClearData = new JMenu();
    JMenu jMenuChangeProperties = new JMenu();
    JMenuItem jMenuItemPropertyNumberOfDDIterations = new JMenuItem();
    JMenuItem jMenuItemPropertyNPTSampleSize = new JMenuItem();
    JMenuItem jMenuItemGenerateReport = new JMenuItem();
    JMenuItem jMenuExportToXML = new JMenuItem();
    JMenuItem jMenuExportToJSON = new JMenuItem();
    JMenuItem jMenuSensitivityAnalysis = new JMenuItem();
    JMenuItem jMenuMultivariateAnalysis = new JMenuItem();
    JMenuItem jMenuVoiAnalysis = new JMenuItem();
    JMenuItem jMenuConvolution = new JMenuItem();
    JMenuItem jMenuHidAnalysis = new JMenuItem();
    JMenuItem jMenuLearningEM = new JMenuItem();
    ApplicationToolbar toolBar;
    JToolBar modifyBar;
    VerticalSplitPaneGC splitPane;
    /**
     * This is non-null only while a splash screen is shown. The glass pane handler closes it and
     * sets it back to null.
     */
    protected SplashScreen splashScreen = null;
    /**
     * The chooser is created in jbInit with white as its starting colour.
     */
    private JColorChooser jColorChooser = null;

    /**
     * Component initialization.
     *
     * @throws Exception Exception
     */
    protected void jbInit() throws Exception {
        // The default JFrame content pane is a JPanel, so this cast holds unless a different
        // content pane was installed first.
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setTitle(applicationDisplayName);
        jColorChooser = new JColorChooser(Color.WHITE);
        jColorChooser.setName("The mmf color chooser");
        setUpMonitorDefaults();

        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
        // A single space gives the label a non-zero height, so the status bar is visible before
        // any message is set.
        statusBar.setText(" ");
        jMenuHelp.setText("Help");
        jMenuHelp.setMnemonic(KeyEvent.VK_H);
        jMenuHelpAboutMinerva.setText("About weltevik.ai modeller");
        jMenuHelpAboutMinerva.setMnemonic(KeyEvent.VK_A);
        jMenuHelpAboutMinerva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuHelpAboutMinerva_actionPerformed(e);
            }
        });

        jMenuHelpWebsite.setText("Visit weltevik.ai");
        jMenuHelpWebsite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserControl.displayURL("https://www.weltevik.ai");
                } catch (BrowserControlException bce) {
                    // The error dialog is parented to the logger's top-level component. The stack
                    // trace goes to the logger's error stream so the failure is still recorded.
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                            "Could not open https://www.weltevik.ai",
                            "IO Error", JOptionPane.ERROR_MESSAGE);
                    bce.printStackTrace(Logger.err());
                }
            }
        });

        jMenuHelpPortal.setText("Visit Cloud Services Portal");
        jMenuHelpPortal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserControl.displayURL("https://portal.weltevik.ai");
                } catch (BrowserControlException bce) {
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                            "Could not open https://portal.weltevik.ai",
                            "IO Error", JOptionPane.ERROR_MESSAGE);
                    bce.printStackTrace(Logger.err());
                }
            }
        });

        jMenuFile.setText("File");
        jMenuFile.setMnemonic(KeyEvent.VK_F);
        jMenuTools.setText("Tools");
        jMenuTools.setMnemonic(KeyEvent.VK_T);
        // Only menuSelected does work. The Tools menu is refreshed each time it opens, and
        // deselect or cancel are ignored.
        jMenuTools.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                jMenuTools_menuEventPerformed(e);
            }

            public void menuDeselected(MenuEvent e) {}

            public void menuCanceled(MenuEvent e) {}
        });

        jMenuExportToXML.setText("Export Model");
        jMenuExportToXML.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuExportToXML(e);
            }
        });

        jMenuExportToJSON.setText("Export Model with options");
        jMenuExportToJSON.addActionListener(e -> {
            // Exporting needs an open model, because its file path supplies the default name
            // below.
            if (currentModel == null) {
                JOptionPane.showMessageDialog(getInstance(),
                        "Please open a model before attempting to export.",
                        "Export Model Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The same key is read here and written after a successful choice, so the chooser
            // reopens in the last export directory. Both strings must stay identical.
            String dirPath = MinervaProperties.getProperty("uk.co.weltevik.miverva.modelExportDir", Config.getDirectoryHomeValsaFen());
            String defaultName = "New Model (Cloud)";

            // A model that has never been saved has an empty path, so it keeps the "New Model
            // (Cloud)" default. Otherwise the default is the model's path without its extension,
            // for example /home/u/risk.cmpx becomes /home/u/risk.
            if (!currentModel.getFilePathAbsolute().isEmpty()) {
                defaultName = FileHandler.removeFileExtension(currentModel.getFilePathAbsolute());
            }
            ValsaFenFileChooser afc = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save, dirPath, defaultName);

            afc.addFileFilter("ValsaFen 10 JSON with Options", new String[]{"json"});
            // Only the JSON filter is offered, so the user cannot switch to another file type.
            afc.setAcceptAllFileFilterUsed(false);
            File fileSelected = afc.getFile();
            // A null file means the user cancelled, so nothing is exported and the export
            // directory is left unchanged.
            if (fileSelected == null) {
                return;
            }
            String file2save = fileSelected.getAbsolutePath();
            // The directory is remembered before the export dialog opens, so it is stored even if
            // the export itself fails.
            MinervaProperties.setProperty("uk.co.weltevik.miverva.modelExportDir", fileSelected.getParentFile().getAbsolutePath());
            new ModelExportDialog(file2save);
        });

        jMenuItemExit.setText("Exit");
        jMenuItemExit.setMnemonic(KeyEvent.VK_X);
        // Ctrl+Shift+W exits the application, while plain Ctrl+W closes the current model. Only
        // the Shift modifier tells the two apart.
        jMenuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
        jMenuItemExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemExit_actionPerformed(e);
            }
        });

        setUpHelpMenu();

        jMenuCalculate.setText("Calculate");
        jMenuCalculate.setMnemonic(KeyEvent.VK_C);
        jMenuRecalculateAllFormulae.setText("Re-calculate all NPTs for Expressions");
        // The integer mnemonics in this method are key codes equal to the KeyEvent letter
        // constants, for example 78 is VK_N and 68 is VK_D.
        jMenuRecalculateAllFormulae.setMnemonic(78); //N
        jMenuRecalculateAllFormulae.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuRecalculateAllFormulae_actionPerformed(e);
            }
        });
        // File history is loaded before Exit is added to the File menu.
        loadFileHistory();
        jMenuHelp.add(jMenuHelpWebsite);
        jMenuHelp.add(jMenuHelpPortal);
        jMenuHelp.add(jMenuHelpAboutMinerva);
        jMenuFile.add(jMenuItemExit);

        jMenuBar.add(jMenuFile);
        jMenuBar.add(jMenuTools);
        jMenuBar.add(jMenuCalculate);
        jMenuBar.add(jMenuHelp);
        this.setJMenuBar(jMenuBar);
        contentPane.add(statusBar, BorderLayout.SOUTH);

        // The split pane is only built when nothing has assigned one yet, so an existing pane is
        // kept rather than replaced.
        if (splitPane == null) {
            splitPane = new VerticalSplitPaneGC();
            splitPane.setBackground(Color.white);
            getContentPane().add(splitPane, BorderLayout.CENTER);
            splitPane.resizeContents();
        }

        //Add the toolbar
        toolBar = new ApplicationToolbar(applicationDisplayName + " Standard Toolbar");
        this.addJToolBarButtons();
        // Both toolbars share one panel at the top: the standard bar to the north, the editing bar
        // to the south. The one-pixel struts keep small side margins.
        JPanel toolBarPanels = new JPanel(new BorderLayout());
        getContentPane().add(toolBarPanels, BorderLayout.PAGE_START);
        toolBarPanels.add(toolBar, BorderLayout.NORTH);

        //Add the modify toolbar
        modifyBar = new JToolBar(applicationDisplayName + " Editing Toolbar");
        this.addModifyBarButtons();
        toolBarPanels.add(modifyBar, BorderLayout.SOUTH);
        toolBarPanels.add(Box.createHorizontalStrut(1), BorderLayout.WEST);
        toolBarPanels.add(Box.createHorizontalStrut(1), BorderLayout.EAST);

        jMenuCreateNew.setText("Create New Model");
        jMenuCreateNew.setMnemonic(78);
        jMenuCreateNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                ActionEvent.CTRL_MASK));
        jMenuCreateNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuCreateNew_actionPerformed(e);
            }
        });

        jMenuCreateNewFromDefault.setText("Create New Model from Default");
        jMenuCreateNewFromDefault.setMnemonic(68);
        jMenuCreateNewFromDefault.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                ActionEvent.CTRL_MASK));
        jMenuCreateNewFromDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuCreateNewFromDefault_actionPerformed(e);
            }
        });

        jMenuModelProperties.setText("Model Properties");
        jMenuModelProperties.setMnemonic(80);//P
        jMenuModelProperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuModelProperties_actionPerformed(e);
            }
        });
        jMenuOpenNewModelFromFile.setText("Open Model");
        jMenuOpenNewModelFromFile.setMnemonic(79);
        jMenuOpenNewModelFromFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                ActionEvent.CTRL_MASK));
        jMenuOpenNewModelFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuOpenNewModelFromFile_actionPerformed(e);
            }
        });
        jMenuOpenExampleModelFromFile.setText("Open Model Library");
        jMenuOpenExampleModelFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuOpenExampleModelFromFile_actionPerformed(e);
            }
        });
        jMenuCloseModel.setText("Close Model");
        jMenuCloseModel.setMnemonic(67);
        // Ctrl+W closes the model. Adding Shift turns it into Exit.
        jMenuCloseModel.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                ActionEvent.CTRL_MASK));
        jMenuCloseModel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jMenuCloseModel_actionPerformed(e);

            }
        });
        jMenuAddModelFromFile.setText("Import Model");
        jMenuAddModelFromFile.setMnemonic(73);//I
        jMenuAddModelFromFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                ActionEvent.CTRL_MASK));
        jMenuAddModelFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuAddModelFromFile_actionPerformed(e);
            }
        });

        jMenuSaveModelToFile.setText("Save Model");
        // Both save items start disabled.
        jMenuSaveModelToFile.setEnabled(false);
        jMenuSaveModelToFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuSaveModelToFile_actionPerformed(e);
            }
        });
        jMenuSaveModelToFile.setMnemonic(83);//S
        jMenuSaveModelToFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                ActionEvent.CTRL_MASK));
        jMenuSaveModelAsCmpToFile.setText("Save Model As");
        jMenuSaveModelAsCmpToFile.setEnabled(false);
        jMenuSaveModelAsCmpToFile.setMnemonic(65);//A
        jMenuSaveModelAsCmpToFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuSaveModelAsCmpToFile_actionPerformed(e);
            }
        });
        jMenuImportScenarios.setText("Import Cases");
        jMenuImportScenarios.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuImportScenarios_actionPerformed(e);
            }
        });
        jMenuImportScenarios.setMnemonic(77);

        jMenuExportScenarios.setText("Export Cases");
        jMenuExportScenarios.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuExportScenarios_actionPerformed(e);
            }
        });
        jMenuExportScenarios.setMnemonic(69);

        jMenuRunCalculate.setText("Run Calculation");
        jMenuRunCalculate.setMnemonic(82);//R
        jMenuRunCalculate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                ActionEvent.CTRL_MASK));
        jMenuRunCalculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuRunCalculate_actionPerformed(e);
            }
        });
        jMenuProperties.setText("Application Properties");
        jMenuProperties.setMnemonic(80);

        jMenuProperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuProperties_actionPerformed(e);
            }
        });
        // This is true only when the property text is "true", ignoring case. Anything else,
        // including a missing property, leaves auto calculation off.
        Boolean ap = false;
        if (new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false")))
            ap = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false"));
        jMenuAutoCalculation.setSelected(ap);
        jMenuAutoCalculation.setMnemonic(65);
        jMenuAutoCalculation.setText("Auto Calculation");
        jMenuAutoCalculation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuAutoCalculation_actionPerformed(e);
            }

        });
        jMenuSensitivityAnalysis.setText("Sensitivity Analysis");
        jMenuSensitivityAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displaySensitivityAnalysis();
            }

        });
        jMenuMultivariateAnalysis.setText("Multivariate Analysis");
        jMenuMultivariateAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayMultivariateAnalysis();

            }

        });
        jMenuConvolution.setText("Compound Sum Analysis");

        jMenuConvolution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A failure in the compound sum analysis goes only to
                // Logger.printThrowableIfDebug. No dialog is shown.
                try {
                    displayConvolution();
                } catch (Exception ex) {
                    Logger.printThrowableIfDebug(ex);
                }
            }

        });
        jMenuVoiAnalysis.setText("Value of Information Analysis");
        jMenuVoiAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayVoIAnalysis();

            }

        });
        jMenuHidAnalysis.setText("Hybrid Influence Diagram");
        jMenuHidAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayHidAnalysis();

            }

        });
        jMenuRunDDCalculate.setText("Run Old nonDD propagation");
        jMenuRunDDCalculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuRunOldNonDDCalculate_actionPerformed(e);
            }
        });
        jMenuClearData.setText("Clear Entered Cases");
        jMenuClearData.setMnemonic(68);

        jMenuChangeProperties.setText("Change Properties");

        jMenuItemPropertyNumberOfDDIterations.setText("Number of Dynamic Discretisation Intervals");
        jMenuItemPropertyNumberOfDDIterations.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemPropertyNumberOfDDIterations_actionPerformed(e);
            }
        });


        jMenuItemPropertyNPTSampleSize.setText("Number for samples for NPT generator");
        jMenuItemPropertyNPTSampleSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemPropertyNPTSampleSize_actionPerformed(e);
            }
        });

        jMenuItemExportCSV.setText("Generate CSV Report");
        jMenuItemExportCSV.setMnemonic(67);
        jMenuItemExportCSV.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8,
                ActionEvent.CTRL_MASK));
        jMenuItemExportCSV.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemExportCSV_actionPerformed(e);
            }
        });

        jMenuItemGenerateReport.setText("Generate HTML Report");
        jMenuItemGenerateReport.setMnemonic(72);
        jMenuItemGenerateReport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,
                ActionEvent.CTRL_MASK));
        jMenuItemGenerateReport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JMenuGenerateReport_actionPerformed(e);
            }
        });

        jMenuLearningEM.setText("Learning from Data");
        jMenuLearningEM.setMnemonic(69);

        jMenuLearningEM.addActionListener((e) -> {
            displayEM();
        });

        //Add short cut keys for the search dialog
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"),
                "findNext");
        rootPane.getActionMap().put("findNext", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 1 searches forward. Shift+F3 below passes -1 to search backward.
                SearchDialog.getInstance().findButtonPressed(1);
            }
        });

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK),
                "findPrevious");
        rootPane.getActionMap().put("findPrevious", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(-1);

            }
        });

        // This runs after every menu item above has its text, mnemonic and listener set.
        setUpMenus();

        // While the splash screen is up, the first mouse release anywhere on the glass pane
        // dismisses it and re-enables the frame.
        getGlassPane().addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent e) {

                if (splashScreen != null) {
                    MinervaMainFrame.getInstance().setEnabled(true);
                    splashScreen.close();
                    // Clearing the field makes later releases do nothing until another splash
                    // screen is assigned.
                    splashScreen = null;
                    getGlassPane().setVisible(false);
                    // This restores the wait cursor after the pane is hidden. The next time the
                    // glass pane is shown as a busy overlay, it shows the wait cursor again.
                    getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }
        });
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        //this is to close the tool properly
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The handler gets a null event here, so jMenuItemExit_actionPerformed must not
                // read its argument.
                jMenuItemExit_actionPerformed(null);
            }
        });

        // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. The sleep below uses it as the
        // interval between free-trial checks.
        int hour = 60 * 60 * 1000;
        // The loop never ends, and this thread is started on every call to jbInit. An interrupt
        // only cuts the current sleep short, so the check runs early and the loop carries on.
        Thread timerThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(hour);
                } catch (InterruptedException ex) {
                }

                // Licensed products skip the check and go straight back to sleep. Only a
                // free-trial instance reaches limitFreeTrial, once per wake-up.
                if (!Environment.getProductInstance().isFreeTrial()) {
                    continue;
                } else {
                    limitFreeTrial(true);
                }
            }

        });
        timerThread.start();
    }
}
