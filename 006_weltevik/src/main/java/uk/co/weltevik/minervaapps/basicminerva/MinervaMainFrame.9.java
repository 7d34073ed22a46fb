package uk.co.weltevik.minervaapps.basicminerva;

import com.valsafen.api.exception.AdapterException;
import com.valsafen.api.io.FileAdapter;
import com.valsafen.api.io.JSONAdapter;
import com.valsafen.api.io.XMLAdapter;
import com.valsafen.api.model.DataSet;
import com.valsafen.api.util.Advisory;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.PathsHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculatorException;
import uk.co.weltevik.minerva.util.io.CSVReportGenerator;
import uk.co.weltevik.minerva.util.io.CSVReportingException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * <p>Description: The toplevel GUI class for the whole application, using a
 * Metadata Tree to represent a model</p>
 */


public class MinervaMainFrame
    extends JFrame
    implements ModelListener,
    ApplicationToolbarListener
{
    //=====STATIC DATA=====//

    /**
     * The working folder for the weltevik.ai modeller application
     */
    public final static String APPLICATION_DIRECTORY =
        System.getProperty("user.home") + System.getProperty("file.separator") +
        "weltevik.ai modeller";

    /**
     * The folder holding the example model library
     */
    public static String EXAMPLES_DIRECTORY =   Paths.get(Config.getDirectoryWorking()).resolve("Model Library").toString();

    /**
     * The user manual file name
     */
    public final static String TOOL_HELP_FILE =    Paths.get(Config.getDirectoryWorking()).resolve("weltevik.ai modeller user manual" + ".pdf").toString();



    /**
     * The model guide help file name
     */
    public final static String MODEL_HELP_FILE =  APPLICATION_DIRECTORY
        + System.getProperty("file.separator") + "model_manual" + ".pdf";



    /**
     * The examples help file name
     */
    public final static String EXAMPLES_FILE = APPLICATION_DIRECTORY
        + System.getProperty("file.separator")
        + "examples" + ".html";

    /**
     * The filename currently associated with the model, or <code>null</code> if
     * no model is loaded
     */
    protected String modelFileName = null;

    /**
     * The currently loaded model
     */
    protected Model currentModel = null;

    /**
     * The right hand pane
     */
    RightHandPane rightPane;

    /**
     * True if the questionnaire interface needs to be updated
     */
    private boolean questionnaireDisplayNeedsRefresh = false;

    /**
     * Displays the nodes that have problem partitioned expressions, then clears them from the model
     * @param m
     */
    private void showNodeProblemMessage(Model m) {
        java.util.List problemNodes = m.getProblemNodes();
        if (problemNodes.size() > 0) {
            StringBuffer s = new StringBuffer();
            // The first entry is written outside the loop, so the text starts without a separator.
            ExtendedNode node = (ExtendedNode) problemNodes.get(0);
            ExtendedBN ebn = m.getExtendedBNForNode(node);
            s.append(ebn.getName().getShortDescription()).append(":").append(
                node.getName().getShortDescription());
            for (int i = 1; i < problemNodes.size(); i++) {
                s.append(", ");
                // A line break goes in before every even index, so five nodes give three lines: 0
                // and 1, then 2 and 3, then 4. Each earlier line ends with ", ".
                if(i%2==0)
                    s.append("\n");
                node = (ExtendedNode) problemNodes.get(i);
                ebn = m.getExtendedBNForNode(node);
                s.append(ebn.getName().getShortDescription()).append(":").append(
                    node.getName().getShortDescription());
            }
            JOptionPane.showMessageDialog(this,
                                          "The file you have loaded is in an old format.\n\n"
                                          + "The following nodes have partitioned expressions that may now need to be corrected:"
                                          + "\n\n"
                                          + s,
                                          "Partitioned Expression Problem",
                                          JOptionPane.WARNING_MESSAGE);
        }
        // Outside the check, so the clear runs on every call, not only when a warning was shown.
        m.clearProblemNodes();
    }



    /**
     * Opens an model, retrieving the file name from the given full path<br />
     *
     * @param filePath String
     */
    private void openNewModelFromFile(String filePath) {
        try {
            // warn if there is already a model open
            if (this.currentModel != null) {
                // Only CANCEL_OPTION stops the open. Closing the dialog window returns
                // CLOSED_OPTION and the open goes ahead.
                int response = JOptionPane.showConfirmDialog(Logger.
                    getTopLevelComponent(),
                     "The current model will be closed. Continue?",
                     "Confirm Open Model",
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE);
                if (response == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }

            // This check comes after the confirmation, so a null path returns here and leaves the
            // current model open.
            if (filePath == null) {
                return;
            }
            // Cleared before loading, so after a failed load no old file name stays attached.
            modelFileName = null;
            this.getGlassPane().setVisible(true);
            // The canvas map is only cleared when a model was open before this load.
            if (currentModel != null) {
                rightPane.getGraphicalViewManager().clearCanvassMap();
            }

            this.openModel(filePath, false, true, true);

            // Update the current directory and the recent files menu
            File parentFile = new File(filePath).getParentFile();
            // getParentFile returns null for a path with no parent part, such as a bare file name;
            // the stored directories then stay as they were.
            if (parentFile != null) {
                FileHandler.setCurrentDir(parentFile.getPath());
                MinervaProperties.resetDirectories(parentFile.getPath());
            }
            // Reached only when openModel returns normally, so a failed load never appears in the
            // recent files menu.
            generateMenuItemForFile(filePath, true);

        } catch (ProbabilityCalculatorException pce) {
                JOptionPane.showMessageDialog(this, pce.getMessage(),
                                              "File Open Not Permitted",
                                              JOptionPane.ERROR_MESSAGE);
                pce.printStackTrace(Logger.err());
                return;
            }
         catch (Throwable e) {
            if (Logger.isDebugMode()) {
                e.printStackTrace(Logger.err());
            }
             String message = "There was a problem loading the model:";
             // Walks the cause chain and puts each message on its own line; a wrapper exception
             // with one cause gives two lines.
             for (Throwable ex = e; ex != null; ex = ex.getCause())
                message += "\n" + ex.getMessage();
             message += "\nCheck that the file exists in that location and has read permissions set.";
             message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
             JOptionPane.showMessageDialog(this, message, "File Handling Error",
                                           JOptionPane.ERROR_MESSAGE);
             return;
        } finally {
            // Hides the glass pane on every exit, including the early returns before it was shown.
            this.getGlassPane().setVisible(false);
        }
    }

    /**
     * Initiates the open model function
     * @param e ActionEvent
     */
    private void jMenuOpenNewModelFromFile_actionPerformed(ActionEvent e) {
         // Runs on a new thread, so the chooser and the load do not hold up the menu's event
         // handling. If the property is unset, it falls back to the ValsaFen home directory.
         new Thread(() -> {
            openModelFunctionRequested(MinervaProperties.getProperty("uk.co.weltevik.miverva.modelDir", Config.getDirectoryHomeValsaFen()), false);
          }).start();
    }

    /**
     * Initiates the open model examples function
     * @param e ActionEvent
     */
    private void jMenuOpenExampleModelFromFile_actionPerformed(ActionEvent e) {
        new Thread(() -> {
                openModelFunctionRequested(EXAMPLES_DIRECTORY, true);
            }).start();
    }

    /**
     * Lets the user choose a file starting in the given directory and opens it
     * as the current model<br />
     * Errors are shown to the user in a dialog<br />
     */
    private void openModelFunctionRequested(String dirPath, boolean useModelLibraryControls) {
        try {
            // warn if there is already a model open
            if (this.currentModel != null) {
                int response = JOptionPane.showConfirmDialog(Logger.
                    getTopLevelComponent(),
                     "The current model will be closed. Continue?",
                     "Confirm Open Model",
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE);
                if (response == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }

            // Get filename to open
            ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open,
                PathsHelper.getDirectoryOrHome(dirPath)
            );
            // The flag only chooses which filter set the chooser offers.
            if (useModelLibraryControls) {
                chooser.setFileFiltersModelLibrary();
            } else {
                chooser.setFileFiltersOpenModel();
            }
            File fileSelected = chooser.getFile();
            // Null means the chooser was closed without a choice.
            if (fileSelected == null) {
                return;
            }
            String file2open = fileSelected.getAbsolutePath();
            // A file without a model extension goes to performNonToolFileOpen. The current model
            // is kept, and neither the directories nor the recent files list change.
            if (FileHandler.doesFileHaveValidExtension(file2open, FileHandler.getModelExtensionsToOpen())){
                // The directory settings are updated before openModel runs, so the chooser's start
                // folder moves even when the load then fails.
                File parentFile = new File(file2open).getParentFile();
                if (parentFile != null) {
                    FileHandler.setCurrentDir(parentFile.getPath());
                    MinervaProperties.resetDirectories(parentFile.getPath());
                }
                modelFileName = null;
                this.getGlassPane().setVisible(true);
                if (currentModel != null) {
                    rightPane.getGraphicalViewManager().clearCanvassMap();
                }

                this.openModel(file2open, false, true, true);

                // Update the recent files menu
                generateMenuItemForFile(file2open, true);
            }
            else {
                performNonToolFileOpen(file2open);
            }
        } catch (ProbabilityCalculatorException pce) {
                JOptionPane.showMessageDialog(this, pce.getMessage(),
                                              "File Open Not Permitted",
                                              JOptionPane.ERROR_MESSAGE);
                pce.printStackTrace(Logger.err());
            }
            catch (Exception ex) {
                String message = "There was a problem loading the model: \n\n" + ex.getMessage();
                message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                JOptionPane.showMessageDialog(this,
                        message,
                        "IO Error",
                        JOptionPane.ERROR_MESSAGE);
                if(Logger.isDebugMode())
                    ex.printStackTrace(Logger.err());
            }
        finally {
            this.getGlassPane().setVisible(false);

        }
        // Runs after a finished open or a caught failure, but not after the early returns for
        // Cancel or an unchosen file, since those leave the method from inside the try.
        limitFreeTrial(false);
    }

    /**
     * Close all the models currently open, last chance to save changes
     * @param e ActionEvent
     */
    private void jMenuCloseModel_actionPerformed(ActionEvent e) {

        closeModelFunctionRequested();
    }

    /**
     * Close all the models currently open, last chance to save changes
     */
    private void closeModelFunctionRequested() {
        try {
         // Create a button group to give the user the option to
            // continue, cancel, or save the open model
            JButton ok = new JButton("OK");
              JButton cancel = new JButton("Cancel");
              JButton save = new JButton("Save");
              final JButton[] ocsbuttons ={ok,cancel,save};
              String ocstext = "Unsaved changes will be lost.";
              final JOptionPane pane = new JOptionPane(ocstext, JOptionPane.QUESTION_MESSAGE,JOptionPane.DEFAULT_OPTION,null,ocsbuttons,ocsbuttons[0]);
              ok.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                            pane.setValue(ok);
                          }});
              cancel.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                            pane.setValue(cancel);
                          }});
              save.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                            pane.setValue(save);
                          }});
              final JDialog dialog = pane.createDialog(getInstance(), "Confirm Exit");
              dialog.show();
              // Buttons are compared by identity. Any other outcome, including closing the window
              // (which leaves a null value), falls through to closing the model as OK does.
              if (pane.getValue() == cancel)
                return;
              if (pane.getValue() == save) {
                // Save exports first. If the export throws, the catch below runs and closeModel is
                // skipped, so the model stays open.
                exportAllModels_actionPerformed(null);
              }

            this.closeModel();

  }      catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                                          "There was a problem closing the specified file: " + ex,
                                          "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(Logger.err());
        }

    }

    /**
     * Imports a model
     * @param e ActionEvent
     */
    private void jMenuAddModelFromFile_actionPerformed(ActionEvent e){
        new Thread(() -> {
            importModelFunctionRequested();
          }).start();
    }

    /**
     *<p>Imports a model from a chosen file into the currently open model.
     *Files that are not model files are opened by other means.
     *</p>
     */
    private void importModelFunctionRequested(){
     try{
                //check if a current model is open
                  if ((this.currentModel == null)) {
                      JOptionPane.showMessageDialog(this, "You must have a model open before you can import another one.",
                                                    "Import Error",  JOptionPane.ERROR_MESSAGE);
                      return;
                  }

                  // Get filename to open
                  ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open,
                    PathsHelper.getDirectoryOrHome(FileHandler.getCurrentDir())
                  );
                  chooser.setFileFiltersOpenModel();

                  File fileSelected = chooser.getFile();
                  if (fileSelected == null) {
                      return;
                  }
                  String file2open = fileSelected.getAbsolutePath();
                  // set the current directory to the one just selected
                  if (FileHandler.doesFileHaveValidExtension(file2open, FileHandler.getModelExtensionsToOpen())) {
                    FileHandler.setCurrentDir( (new File(file2open)).getParentFile().getPath());
                    // The import directory is kept under its own key, apart from the directory
                    // used for opening models.
                    MinervaProperties.setProperty("uk.co.weltevik.miverva.modelImportExportDir", FileHandler.getCurrentDir());
                    openModel(file2open, true, true, true);
                  }
                  else
                      performNonToolFileOpen(file2open);
              }
                catch (ProbabilityCalculatorException pce) {
                        JOptionPane.showMessageDialog(this, pce.getMessage(),
                                                      "File Open Not Permitted",
                                                      JOptionPane.ERROR_MESSAGE);
                        pce.printStackTrace(Logger.err());
                    }
              catch (Exception ex) {
                  String message = "There was a problem importing the model: \n\n" + ex.getMessage();
                  message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                  JOptionPane.showMessageDialog(this, message,
                                                "IO Error",
                                                JOptionPane.ERROR_MESSAGE);
                  if(Logger.isDebugMode())
                    ex.printStackTrace(Logger.err());
              }
              finally {
                  // This path never shows the glass pane, so only the cursor is reset.
                  this.setCursor(Cursor.getDefaultCursor());
              }

    }

    /**
     * Imports a scenario
     * @param e ActionEvent
     */
    private void jMenuImportScenarios_actionPerformed(ActionEvent e) {
        // Runs on the calling thread, unlike the model open and import actions.
        importScenariosFunctionRequested();
    }

    /**
     * Imports a scenario from a file
     */
    private void importScenariosFunctionRequested() {
        String file2open;
        String ext;
		  ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open,
            FileHandler.getCurrentDir(), "");
        chooser.setFileFiltersLoadScenarios();

        File fileSelected = chooser.getFile();
        if (fileSelected == null) {
            return;
        }
        file2open = fileSelected.getAbsolutePath();

        try {
            ext = FileHandler.getFileExtension(file2open);
            // A .scn file goes to the model's own scenario loader, and only this branch clears the
            // file name. Any other extension is read as JSON data sets through the API model.
            if (ext.equalsIgnoreCase("scn"))
                {
                modelFileName = null;
                currentModel.importScenarios(FileHandler.loadScenariosFromFile(file2open));
                }
            else {
                // Warnings raised on this thread while the data sets are created are gathered in
                // this group. They are shown together below, and the group is then destroyed.
                Advisory.AdvisoryGroup aGroup = Advisory.getGroupByKey(getInstance());
                aGroup.linkToThread(Thread.currentThread());
                com.valsafen.api.model.Model api2Model = com.valsafen.api.model.Model.createModel(this.currentModel);
                    JSONArray jsonDataSets;
                    try{
                        // First reads the whole file as an array of data sets. Failing that, it
                        // reads an object and takes its data sets field, e.g. {"dataSets":[...]}.
                        jsonDataSets = FileAdapter.extractJSONArray(file2open);
                    }
                    catch (AdapterException ex){
                        // not a plain array, so look for the data sets inside an object
                        JSONObject json = FileAdapter.extractJSONObject(file2open);
                        jsonDataSets = json.optJSONArray(DataSet.Field.dataSets.toString());
                    }
                    // optJSONArray returns null when the field is missing or is not an array, so
                    // this covers only the object form.
                    if (jsonDataSets == null) {
                        Advisory.destroy(aGroup);
                        throw new ModelException("The file does not appear to contain scenario data, please check format");
                    }
                    for (int i = 0; i < jsonDataSets.length(); i++) {
                        JSONObject jsonDataSet = jsonDataSets.optJSONObject(i);
                        api2Model.createDataSet(jsonDataSet);
                    }
                    this.rightPane.reconfigurePane(currentModel, rightPane.getObjectBeingDisplayedOnPanel(), true);
                    List<String> lines = Advisory.compileAdvisoryMessages(aGroup);
                    // The dialog appears only when the group collected at least one message.
                    if (!lines.isEmpty()){
                        JOptionPane.showMessageDialog(getInstance(), JOptionMessageHandler.renderBigMessage(lines), "Advisory Warning", JOptionPane.INFORMATION_MESSAGE);
                    }
                    Advisory.destroy(aGroup);
            }
          // Update the file selection dialog
        FileHandler.setCurrentDir( (new File(file2open)).getParentFile().getPath());
        // Stored only after the import succeeded; any exception skips both directory updates.
        MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir",
                                      FileHandler.getCurrentDir());

        } catch (Exception ex) {
            String message = JOptionMessageHandler.wrapHTMLMessage(
                    "There was a problem importing the required scenarios: " +
                            ex.getMessage(), 300);
              JOptionPane.showMessageDialog(this,
                                            message,
                                            "IO Error",
                                            JOptionPane.ERROR_MESSAGE);
              ex.printStackTrace(Logger.err());
        } finally {
            this.getGlassPane().setVisible(false);
          }
    }


    /**
     * Exports a scenario
     * @param e ActionEvent
     */
    private void jMenuExportScenarios_actionPerformed(ActionEvent e) {
        exportScenariosFunctionRequested();
    }

    private void exportScenariosFunctionRequested(){
        String file2save, ext;
        String fileName = "weltevik.ai modeller use cases";
        // With a model file name the suggested name is built from it plus " use cases"; otherwise
        // the fixed default is offered.
        if(getModelFileName() != null && !getModelFileName().isEmpty())
            fileName = FileHandler.getFileName(getModelFileName()) + " use cases";

        ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save,
                FileHandler.getCurrentDir(), fileName);
        chooser.setFileFiltersSaveScenarios();

        File fileSelected = chooser.getFile();
        if (fileSelected == null) {
            return;
        }
        file2save = fileSelected.getAbsolutePath();
        File fileToSave = new File(file2save);
        try {
            ext = FileHandler.getFileExtension(file2save);
            if (ext.equalsIgnoreCase("scn"))
                FileHandler.saveScenariosToFile(currentModel.getScenarioList(),
                                                file2save);
            else {
                String data2save;
                JSONObject jsonModel = JSONAdapter.toJSONObject(this.currentModel);
                // Data sets are read from the model serialised to JSON. getJSONObject and
                // getJSONArray throw if a field is missing, and the catch below reports that.
                JSONArray jsonDataSets = jsonModel.getJSONObject(com.valsafen.api.model.Model.Field.model.toString())
                        .getJSONArray(DataSet.Field.dataSets.toString());
                // XML output wraps the array in an object under the data sets field; any other
                // non-.scn extension writes the bare array.
                if(ext.equalsIgnoreCase("xml")){
                    JSONObject jsonToSave = new JSONObject();
                    jsonToSave.put(DataSet.Field.dataSets.toString(), jsonDataSets);
                    data2save = XMLAdapter.toXMLString(jsonToSave);
                }
                else {
                    data2save = jsonDataSets.toString();
                }
                FileHandler.write(file2save, data2save, true);
            }
            // Reached only after the write succeeded.
            FileHandler.setCurrentDir(fileToSave.getParentFile().getPath());
            MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir",FileHandler.getCurrentDir());
        } catch (Exception ex) {
            String message = JOptionMessageHandler.wrapHTMLMessage(
                    "There was a problem exporting scenarios: " +
                            ex.getMessage(), 300);
            JOptionPane.showMessageDialog(this,
                                          message,
                                          "IO Error",
                                          JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(Logger.err());
        } finally {
            this.getGlassPane().setVisible(false);
          }
    }


    /**
     * Initiates running DD propagation
     * @param e ActionEvent
     */
    private void jMenuRunCalculate_actionPerformed(ActionEvent e) {
        runDDPropagation();
    }


    /**
     * Checks what type of object in the tree has been selected
     * and calls the RightHandPane reconfigurePane method.
     */
    void newTreeNodeSelected(Object userObject)
    {
        try {
			// Only metadata items and BNs reconfigure the pane. Other objects, and calls made
			// before the pane exists, are ignored.
			if (rightPane != null && (userObject instanceof MetaDataItem || userObject instanceof ExtendedBN)) {
				this.rightPane.reconfigurePane(this.currentModel, userObject, questionnaireDisplayNeedsRefresh);
			}
        } catch (QuestionnaireNotFoundException e) {
        	JOptionPane.showMessageDialog(this,
				"The required questionnaire was not found "
				 + e,
				"Error",
				JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(Logger.err());
		}
    }

    /**
     * Exports to CSV
     * @throws CSVReportingException
     * @throws FileHandlingException
     * @throws ModelException
     * @throws PropagationException
     */
    private void exportCSV() throws ModelException, CSVReportingException,
        FileHandlingException, PropagationException,
        InconsistentEvidenceException {
        if (currentModel == null) {
            JOptionPane.showMessageDialog(this,"You must have a model open to generate CSV data from.","Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getCSVExtensions(),
            "Comma-delimited Text Files", FileHandler.getCurrentDir());
        this.getGlassPane().setVisible(true);

        // Starts in the scenario and data directory, falling back to the ValsaFen home.
        String file2save = filter.getFileToSave(this, MinervaProperties.getProperty(
            "uk.co.weltevik.miverva.scenariosAndDataDir", Config.
            getDirectoryHomeValsaFen()));

        // if the selected file already exists, prompt the user to overwrite
        if (file2save == null)
        // user canceled
        {
            return;
        }
        // The overwrite check uses the name as the chooser returned it, before appendFileExtension
        // runs on it.
        if (new File(file2save).exists()) {
            int response = JOptionPane.showConfirmDialog(Logger.
                getTopLevelComponent(),
                                          "Overwrite existing file?",
                                          "Confirm Overwrite",
                                          JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.QUESTION_MESSAGE);
            // Only Cancel stops the export. Closing the dialog window continues to the write.
            if (response == JOptionPane.CANCEL_OPTION) {
                return;

            }
        }
        file2save = FileHandler.appendFileExtension(file2save, "csv");

        // Update the file selection dialog

        FileHandler.setCurrentDir( (new File(file2save)).getParentFile().getPath());
        MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir", FileHandler.getCurrentDir());


        java.util.List csvStrings = new ArrayList();
        currentModel.setMetaDataUsed(false);
        csvStrings = collectCSVData(currentModel);

        FileHandler.writeStrings(csvStrings, new File(file2save));

    }


    /**
     * Performs a recursive walk to collect CSV data once the writing action has
     * been invoked by the user export menu
     * @param mdi
     */
    private java.util.List collectCSVData(MetaDataItem mdi, java.util.List mdisSoFar) {
        java.util.List csvStrings = new ArrayList();
        // Each level gets a fresh copy, so siblings never see each other's entries. For root, A, B
        // the list given to B's report is [root, A, B].
        java.util.List mdis = new ArrayList(mdisSoFar);
        mdis.add(mdi);
        java.util.List children = mdi.getChildren();
        // Depth first: rows from the children come before this item's own rows.
        for (int i = 0; i < children.size(); i++) {
            MetaDataItem child = (MetaDataItem) children.get(i);
            csvStrings.addAll(collectCSVData(child, mdis));
        }
        ExtendedBNList ebnl = mdi.getConnExtendedBNList();
        // Only items with a connected BN produce rows of their own.
        if (ebnl.size() > 0) {
            java.util.List scenarios = mdi.getConnScenarioList().getScenarios();
            java.util.List strings = CSVReportGenerator.generateCSVReport(false, mdis, scenarios, currentModel.getMarginalDataStore());
            csvStrings.addAll(strings);
        }
        return csvStrings;
    }

    /**
     * The function is started when the user asks to generate
     * a CSV file. This routine applies the report generator to each BN
     * in the model
     * @return List
     * @throws CSVReportingException
     */
    private java.util.List collectCSVData(Model m) throws CSVReportingException {
        java.util.List csvStrings = new ArrayList();
        java.util.List ebns = m.getExtendedBNList().getExtendedBNs();
        java.util.List scenarios = m.getScenarioList().getScenarios();
        // Every BN is reported against the model's full scenario list.
        for (int i = 0; i < ebns.size(); i++) {
            ExtendedBN ebn = (ExtendedBN) ebns.get(i);
            java.util.List strings = CSVReportGenerator.generateCSVReport(ebn,
                scenarios, currentModel.getMarginalDataStore());
            csvStrings.addAll(strings);
        }
        if (csvStrings.size() < 1) {
            csvStrings.add(
                "There are no reportable nodes in any BN. Modify the properties for any nodes for which a report is required.");
        } else {
            // The stats header goes in only when there are rows. With none, the single explanatory
            // line is the whole output.
            csvStrings.add(0, CSVReportGenerator.getStatsHeader());
        }
        return csvStrings;
    }


    /**
     * Initiates the display of tool help pages
     * @param e ActionEvent
     */
    protected void jMenuItemToolManual_actionPerformed(ActionEvent e) {
        displayHelp(TOOL_HELP_FILE);
    }

    /**
     * Initiates the display of model help pages
     * @param e ActionEvent
     */
    protected void jMenuItemModelManual_actionPerformed(ActionEvent e) {
        displayHelp(MODEL_HELP_FILE);
    }


    /**
     * Initiates the display of tutorial help pages
     * @param e ActionEvent
     */
    protected void jMenuItemTutorialsFile_actionPerformed(ActionEvent e) {
        displayHelp(TOOL_HELP_FILE);
    }

    /**
     * Initiates the display of Examples help pages
     * @param e ActionEvent
     */
    protected void jMenuItemExamplesFile_actionPerformed(ActionEvent e) {
        displayHelp(EXAMPLES_FILE);
    }


    /**
     * Opens the given help file in the browser
     * @param filename String
     */
    private void displayHelp(String filename) {
        String fileSep = System.getProperty("file.separator");
        String helpPath = System.getProperty("user.home") + fileSep +
            APPLICATION_DIRECTORY + fileSep + filename;

        // The help constants already hold full paths, and the given name is passed on as it is.
        OpenInBrowser.main(filename);
    }

    /**
     * Inconsistent evidence needs no handling here
     * @param info String
     */
    public void handleInconsistentEvidence(String info) {}


}
