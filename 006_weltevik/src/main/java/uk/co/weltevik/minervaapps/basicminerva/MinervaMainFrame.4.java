package uk.co.weltevik.minervaapps.basicminerva;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.OpeningActionDialog;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.PathsHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculatorException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductInstance;

/**
 * Main application frame. It holds the current model and listens to it, keeps the recent-file
 * history, and runs the startup opening action.
 */
public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener{

    /**
     * The per-user folder under the home directory, where the properties file is looked for and
     * copied to.
     */
    public static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "weltevik.ai modeller";
    public static String EXAMPLES_DIRECTORY = Paths.get(Config.getDirectoryWorking()).resolve("Model Library").toString();
    public static final String TOOL_HELP_FILE = Paths.get(Config.getDirectoryWorking()).resolve("weltevik.ai modeller user manual.pdf").toString();
    
    
    /**
     * An empty string means no default model is set. This disables the default option in the
     * opening dialog and makes OPENING_DEFAULT re-prompt.
     */
    private String defaultModel = "";
    protected String applicationDisplayName = "";

    protected String modelFileName = null;
    protected Model currentModel = null;

    public Model createAndOpenNewModel() throws ModelException {
        // The current model is closed before it is destroyed, and both happen before the new model
        // replaces the field.
        closeModel();
        if (currentModel!=null)
            currentModel.destroy();

        //--Create the new model.
        currentModel = Model.createEmptyModel("all");

        //--Register as a model listener.
        currentModel.addModelListener(this);
        
        //Configure user and administrator GUI if this is a user-level model
        changeMenuItemsForModel(true);
        //Configure user GUI if this is a user-level model
        changeToolbarButtonsForModel(true);
        
        //--Notify the window.
        setTitle(this.applicationDisplayName);
        setUpAndSizePanels();
        // The content pane is validated after the panels are sized, so the visibility settings
        // below act on the laid-out components.
        this.getContentPane().validate();
        configureVisibilityOfLeftAndRightPanels();

        //--Select first child on the root node.
        if (onLoadAction.equalsIgnoreCase("Show first Bayesian Network"))
        	leftPane.selectFirstChildOfRoot();
        //--In case we are using a default Model with nothing in it.
        else
        	leftPane.selectRoot();

        return currentModel;
    }
    
    private ObjectDefaults monitorDefaults = new ObjectDefaults();

    MetaDataTreeView leftPane;
    RightHandPane rightPane;
    private int fileHistoryCount = 8;
    private List fileHistoryMenuItems = new ArrayList();

    private String openingAction = null;
    private boolean displayOpeningActionDialog = true;

    /**
     * Chooses whether a newly opened model selects the first child of the tree root or the root
     * itself.
     */
    protected String onLoadAction = "Show first Bayesian Network";

    private void setUpMonitorDefaults(){
        this.monitorDefaults = new ObjectDefaults();
        this.monitorDefaults.setName("Global Settings");
        monitorDefaults.addDefaultToMap("Visible legend", new Boolean(false));
        monitorDefaults.addDefaultToMap("Visible grid", new Boolean(false));
        monitorDefaults.addDefaultToMap("Small data set size", new Integer(8));
        monitorDefaults.addDefaultToMap("Graph type -small dataset", new Integer(2));
        monitorDefaults.addDefaultToMap("Graph type -large dataset", new Integer(2));
        monitorDefaults.addDefaultToMap("Graph type -multiple datasets", new Integer(2));
        monitorDefaults.addDefaultToMap("min Y", new Double(0));
        monitorDefaults.addDefaultToMap("lock min Y", new Boolean(true));
        monitorDefaults.addDefaultToMap("transparancy", new Double(1));
        monitorDefaults.addDefaultToMap("plottype", new Integer(0));
        monitorDefaults.addDefaultToMap("Continuous X Axis", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Mean", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Median", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Lower Percentile", new Boolean(false));
        monitorDefaults.addDefaultToMap("Lower Percentile", new Double(25));
        monitorDefaults.addDefaultToMap("Display Upper Percentile", new Boolean(false));
        monitorDefaults.addDefaultToMap("upper Percentile", new Double(75));
        monitorDefaults.addDefaultToMap("Log Plot", new Boolean(false));
        monitorDefaults.addDefaultToMap("Number Mask", new String("##0.##E0"));
        monitorDefaults.addDefaultToMap("Treat min max x as percentile", new Boolean(false));
        monitorDefaults.addDefaultToMap("Graph type -single datapoint", new Integer(2));
        monitorDefaults.addDefaultToMap("Space Taken By Graph", new Double(0.5));
        monitorDefaults.addDefaultToMap("Display SD", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Variance", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Entropy", new Boolean(false));
        monitorDefaults.addDefaultToMap("Unknown", new String("scenarioName"));
        monitorDefaults.addDefaultToMap("hgraph decimal places", new Integer(3));
        monitorDefaults.addDefaultToMap("hgraph percentage", new Boolean(true));
        monitorDefaults.addDefaultToMap("hgraph min threshold display", new Double(0.01));
        monitorDefaults.addDefaultToMap("transparancy", new Double(0.5));

        monitorDefaults.removeKey("max Y");
        monitorDefaults.removeKey("min X");
        monitorDefaults.removeKey("max X");
    }

    /**
     * Makes sure the per-user folder exists, then loads the properties. If loading fails, the
     * template from the installation directory is copied to the home folder, if none is there yet,
     * and loading is tried once more. Failures are only logged, so startup continues either way.
     */
    private void loadProperties(){
        try{
        	File homePath = new File(this.APPLICATION_DIRECTORY);
        	if (!homePath.isDirectory()) homePath.mkdir();
        	boolean loaded = MinervaProperties.loadProperties();
        	if (!loaded) {
        		File installMP = new File(MinervaProperties.DEFAULT_FILENAME);
        		File homeMP = new File(this.APPLICATION_DIRECTORY + MinervaProperties.DEFAULT_FILENAME);
        		if (!homeMP.exists() && installMP.exists()) {
        			// no properties file in the home directory yet: copy the template from the installation directory
        			GenericHelper.copyFile(installMP, homeMP);
        		} 
        		Logger.out().println("Attempting to load Properties again.");
        		 MinervaProperties.loadProperties(); // try again
        	}
        }catch(Exception e){
            Logger.out().println("Error Loading Properties File.");
            e.printStackTrace(Logger.err());
        }
    }

    /**
     * A stored action that is not one of the known constants is discarded. The dialog is shown
     * when no action is stored, or when the display flag is true, and that flag defaults to "true"
     * when it is missing.
     */
    private void validateOpeningAction(){
        this.openingAction = MinervaProperties.getProperty("uk.co.weltevik.minerva.openingAction");
        this.displayOpeningActionDialog = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.displayOpeningActionDialog","true")).booleanValue();
        if(this.openingAction != null && !(this.openingAction.equals(OpeningActionDialog.OPENING_NO_ACTION) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_DEFAULT) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_FILE) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_LAST) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_NEW) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_EXAMPLE) ||
        		this.openingAction.equals(OpeningActionDialog.VIEW_HELP)
        		))
        	this.openingAction = null;
        if(this.openingAction == null || this.openingAction.length()==0 || this.displayOpeningActionDialog)
        	this.openingAction = getOpeningAction();
        performOpeningAction();
    }

    /**
     * Shows the modal opening dialog and returns the chosen action. The default and last-file
     * options are offered only when a default model or a history entry exists.
     */
    private String getOpeningAction(){
    	boolean def = false;
    	if (this.defaultModel !=  null && !this.defaultModel.equalsIgnoreCase("")) 
    		def = true;
    	boolean lastFile = false;
    	if(this.fileHistoryMenuItems.size()>0)
    		lastFile = true;
        OpeningActionDialog openingActionDialog = new OpeningActionDialog(def, lastFile);
        //--Returns only when the dialog has been closed.
        openingActionDialog.showModal(this);
        String action = openingActionDialog.getResult();
        boolean alwaysPerformAction = openingActionDialog.isPerformSameAction();
        // In a free trial, a dialog closed without a choice means no action.
        if (ProductInstance.getInstance().isFreeTrial() && (action == null || "".equals(action))) {
        	return OpeningActionDialog.OPENING_NO_ACTION;
        }
        //User chose the new model action.
        if(action != null && action.equals(""))
            action = OpeningActionDialog.OPENING_NEW;
        else{
            try{
                boolean displaydialog = true;
                // Ticking "always perform" turns the dialog off for later starts and stores the
                // chosen action.
                if (alwaysPerformAction) displaydialog = false;
                MinervaProperties.setProperty("uk.co.weltevik.minerva.displayOpeningActionDialog",(new Boolean(displaydialog)).toString());
            }catch(Exception e){
                JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                                              "Error saving display opening action dialog flag.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
            }

            if(alwaysPerformAction){
                try{
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.openingAction", action);
                }catch(Exception e){
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                                                  "Error saving default opening action.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        return action;
    }

    private void performOpeningAction(){
    	try{
    		// The glass pane blocks input while the action runs. The finally block hides it again
    		// on every return path, including cancel and the recursive re-prompts.
    		this.getGlassPane().setVisible(true);

		    if(openingAction.equals(OpeningActionDialog.OPENING_DEFAULT)){
		        if(this.defaultModel == null || this.defaultModel.equalsIgnoreCase("")){
		            JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
		                                          "The Default Model entry can not be found please\nselect your opening action again.",
		                                          "Entry Not Found",
		                                          JOptionPane.ERROR_MESSAGE);
		            // The user is asked again and the action is rerun. This repeats until a usable
		            // action is chosen.
		            openingAction = getOpeningAction();
		            performOpeningAction();
		        }else{
		            //--Try to load the model.
		            try{
		                if (this.currentModel != null){
		                	int response = JOptionPane.showConfirmDialog(Logger.getTopLevelComponent(), "All currently open models will be closed. Continue?", "Confirm Create New Model",JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		                	// Only an explicit Cancel aborts. Any other response continues and
		                	// closes the open models.
		                	if (response == JOptionPane.CANCEL_OPTION){
		                		return;
		                	}
		                }
						closeModel();
						// Made visible again before the default model is loaded, so input stays
						// blocked while it loads.
						getGlassPane().setVisible(true);
						checkForDefaultModel();
						setTitle(this.applicationDisplayName);
		            }catch(Exception e){
		                JOptionPane.showMessageDialog(this,
		                                              "There was a problem opening the default model file: "+"\n\n" +
		                                              e.getMessage(),
		                                              "IO Error",
		                                              JOptionPane.ERROR_MESSAGE);
						if (Logger.isDebugMode()){
							e.printStackTrace(Logger.err());
						}
		            }                
		        }
				return;
		    }
		    if(openingAction.equals(OpeningActionDialog.VIEW_HELP)){
		    	displayHelp(this.TOOL_HELP_FILE);
		    	return;
		    }
		    if(openingAction.equals(OpeningActionDialog.OPENING_NEW)){
		    	
		        try{
                    closeModel();

                    //--Create the new model.
                    currentModel = Model.createEmptyModel();

                    //--Register as a model listener.
                    currentModel.addModelListener(this);

                    //Configure user and administrator GUI if this is a user-level model
                    changeMenuItemsForModel(true);
                    //Configure user GUI if this is a user-level model
                    changeToolbarButtonsForModel(true);
                    
                    //--Notify the window.
                    setTitle(this.applicationDisplayName);
                    setUpAndSizePanels();
                    this.getContentPane().validate();
                    configureVisibilityOfLeftAndRightPanels();

                    //--Select first child on the root node.
                    if (onLoadAction.equalsIgnoreCase("Show first Bayesian Network"))
                    	leftPane.selectFirstChildOfRoot();
                    //--In case we are using a default Model with nothing in it.
                    else
                    	leftPane.selectRoot();
		        }catch(Exception e){
		            JOptionPane.showMessageDialog(this,
		                                          "There was a problem creating a new model:"+"\n\n"+
		                                          e,
		                                          "IO Error",
		                                          JOptionPane.ERROR_MESSAGE);
		            e.printStackTrace(Logger.err());
		        }
		        return;
		    }
		
		    if (openingAction.equals(OpeningActionDialog.OPENING_LAST)){
		        // The first history item is the most recently opened file, and its name holds the
		        // full path.
		        if (this.fileHistoryMenuItems.size()>0 && this.fileHistoryMenuItems.get(0) instanceof JMenuItem){
		            JMenuItem jmi = (JMenuItem)this.fileHistoryMenuItems.get(0);
		            Path path = Paths.get(jmi.getName());
					if (Files.exists(path) && Files.isReadable(path)) {
		            	this.openNewModelFromFile(jmi.getName());
		            	return;
		            } else {
		            	// A stale entry only shows this error and does not re-prompt. An empty
		            	// history re-prompts below.
		            	JOptionPane.showMessageDialog(this, 
		            								"File no longer exists or is unreadable", 
		            								"IO Error", 
		            								JOptionPane.ERROR_MESSAGE);
		            	return;
		            }
		        }
		        JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
		                                      "The Last Model Opened entry can not be found please\nselect your opening action again.",
		                                      "Entry Not Found",
		                                      JOptionPane.ERROR_MESSAGE);
		        openingAction = getOpeningAction();
		        performOpeningAction();
		        return;
		    }
		    if (openingAction.equals(OpeningActionDialog.OPENING_FILE)){
		        try{
                	String directory = PathsHelper.getNamedDirectoryOrHome("uk.co.weltevik.miverva.modelDir");
                	
                	ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open, directory);
                	chooser.setFileFiltersOpenModel();
                	File fileSelected = chooser.getFile();
                	if (fileSelected==null){
                		return;
                	}
                	String file2open = fileSelected.getAbsolutePath();

		            // The file name is cleared before opening, and the chooser's directory becomes
		            // the current directory for later file dialogs.
		            this.modelFileName = null;
		            FileHandler.setCurrentDir(new File(file2open).getParentFile().getPath());
		            MinervaProperties.resetDirectories(FileHandler.getCurrentDir());
		            // The canvas map is cleared only when a model exists, because it belongs to
		            // the model's views.
		            if (this.currentModel != null){
		            	rightPane.getGraphicalViewManager().clearCanvassMap();
		            }
		            openModel(file2open, false, true, true); 

		            // Passing true moves the file to the front of the history and saves the
		            // history to the properties.
		            generateMenuItemForFile(file2open, true);

		        }catch(ProbabilityCalculatorException pce){
		            JOptionPane.showMessageDialog(this,
		                                          pce.getMessage(),
		                                          "File Open Not Permitted",
		                                          JOptionPane.ERROR_MESSAGE);
		            pce.printStackTrace(Logger.err());
		        }catch(Exception e){
		            //--Wrap the file path in HTML if it has no spaces so
		            //  that it does not stretch the dialog.
		            String message = "There was a problem loading the model: \n\n"+e.getMessage();
		            message = JOptionMessageHandler.wrapHTMLMessage(message,300);
		            JOptionPane.showMessageDialog(this,
		                                          message,
		                                          "IO Error",
		                                          JOptionPane.ERROR_MESSAGE);
					if (Logger.isDebugMode()){
						e.printStackTrace(Logger.err());
					}
		        }
		        return;
		    }
		    if (openingAction.equals(OpeningActionDialog.OPENING_EXAMPLE)){
		        try{
		        	String directory = PathsHelper.getDirectoryOrHome(EXAMPLES_DIRECTORY);
		        	ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open, directory);
		        	chooser.setFileFiltersModelLibrary();
		        	File fileSelected = chooser.getFile();
		        	if (fileSelected==null){
		        		return;
		        	}
		        	String file2open = fileSelected.getAbsolutePath();
		            this.modelFileName = null;
		            FileHandler.setCurrentDir(new File(file2open).getParentFile().getPath());
		            if (this.currentModel != null){
		            	rightPane.getGraphicalViewManager().clearCanvassMap();
		            }
		            openModel(file2open, false, true, true); 
		            
		            generateMenuItemForFile(file2open, true);

		        }catch(ProbabilityCalculatorException pce){
		            JOptionPane.showMessageDialog(this,
		                                          pce.getMessage(),
		                                          "File Open Not Permitted",
		                                          JOptionPane.ERROR_MESSAGE);
		            pce.printStackTrace(Logger.err());
		        }catch(Exception e){
		            //--Wrap the file path in HTML if it has no spaces so
		            //  that it does not stretch the dialog.
		            String message = "There was a problem loading the model: \n\n"+e.getMessage();
		            message = JOptionMessageHandler.wrapHTMLMessage(message,300);
		            JOptionPane.showMessageDialog(this,
		                                          message,
		                                          "IO Error",
		                                          JOptionPane.ERROR_MESSAGE);
					if (Logger.isDebugMode()){
						e.printStackTrace(Logger.err());
					}
		        }
		        return;
		    }
    	}
    	catch (Exception e){
            JOptionPane.showMessageDialog(this,
                    "There was a problem performing the required opening action: "+"\n\n" +
                    e.getMessage(),
                    "Opening Action Error",
                    JOptionPane.ERROR_MESSAGE);
            if (Logger.isDebugMode()){
            	e.printStackTrace(Logger.err());
            }
    	}
    	finally{
    			this.getGlassPane().setVisible(false);
    	}
    }

    private void loadFileHistory(){
        String mpFileHistoryString = "uk.co.weltevik.miverva.historicFile";
        String currentMPFileHistoryString;
        String currentEntry;
        // Entries are read from the highest number down to 1, and each one is put at the front.
        // That way historicFile1 ends up first, matching the order it was saved in. Passing false
        // stops the properties from being rewritten while they are being read.
        for (int i=this.fileHistoryCount; i>= 1; i--){
            currentMPFileHistoryString = mpFileHistoryString + i;
            currentEntry = MinervaProperties.getProperty(currentMPFileHistoryString);
            if (currentEntry!=null && currentEntry.length()>=0){
                this.generateMenuItemForFile(currentEntry,false);
            }
        }
    }

    /**
     * Create JMenu item for history. The input is placed as the text for the
     * JMenu item, if it is too long (>40) it is shortened and the omitted
     * part replaced with '...'.
     *
     * @param filePath
     *            used for the truncated part of the JMenuItem.
     */
    private void generateMenuItemForFile(String filePath, boolean updateMinervaProperties){
        boolean onlyRePosRequ = false;
        for(int i=0; i<this.fileHistoryMenuItems.size(); i++){
            JMenuItem current = (JMenuItem)this.fileHistoryMenuItems.get(i);
            if (current.getName().equalsIgnoreCase(filePath)){
                JMenuItem toRePos = (JMenuItem)this.fileHistoryMenuItems.remove(i);
                this.fileHistoryMenuItems.add(0,toRePos);
                onlyRePosRequ = true;
            }
        }
        if (!onlyRePosRequ){
            StringBuffer displayString = new StringBuffer();
            displayString.append("1 ");
            // Worked example with "/" as the separator:
            // "/home/user/projects/models/archive/risk.cmpx" has 44 characters, so it is
            // shortened. lastSlash is 34, the file part is "/risk.cmpx" and leftOver is 33 - 10 =
            // 23. The loop adds "home", "user", "projects" and "models", leaving 1. "archive"
            // needs 7, so it is skipped and leftOver falls to -6. The text becomes "1
            // /home/user/projects/models/.../risk.cmpx".
            if (filePath.length() <= 40){
                    displayString.append(filePath);
            }else{
                int lastSlash = filePath.lastIndexOf(System.getProperty("file.separator",""));
                if (lastSlash==-1) lastSlash = filePath.lastIndexOf("/");
                // This length includes the separator, because lastSlash points at it.
                int fileNameLength = filePath.length() - lastSlash;
                String fileNamePart = "";
                int leftOver = -1;
                if (fileNameLength <= 33){
                    fileNamePart = filePath.substring(lastSlash);
                    leftOver = 33 - fileNamePart.length();
                }else{
                    // A file name longer than 33 characters is cut and keeps leftOver at -1, so no
                    // directories are shown.
                    fileNamePart = filePath.substring(lastSlash,lastSlash+33);
                    fileNamePart = fileNamePart + "...";
                }
                int firstSlash = filePath.indexOf(System.getProperty("file.separator",""));
                if (firstSlash==-1)                firstSlash = filePath.indexOf("/");
                String firstPart = filePath.substring(0,firstSlash+1);

                //Add in directories if there is enough room.
                if (firstSlash == lastSlash || leftOver == -1){
                    displayString.append(firstPart);
                    if (firstSlash != lastSlash){
	                    displayString.append("...");
                    }else if (fileNamePart.length() > 0){
						// firstPart already ends with the separator, so the separator at the start
						// of the file name is dropped to avoid writing it twice.
						fileNamePart = fileNamePart.substring(1);
					}
                    displayString.append(fileNamePart);
                }else{
                	displayString.append(firstPart);
                    String directory;
                    int previousSlash = firstSlash;
                    int nextSlash = filePath.indexOf(System.getProperty("file.separator",""), previousSlash + 1);
                    if (nextSlash==-1) nextSlash = filePath.indexOf("/", previousSlash + 1);
                    // Setting -1 forces the loop to run at least once unless the next separator is
                    // already the last one.
                    if (nextSlash != lastSlash)
                    	nextSlash = -1;
                    while ((nextSlash != lastSlash) && (leftOver > 0)){
                        nextSlash = filePath.indexOf(System.getProperty("file.separator",""), previousSlash + 1);
                        if (nextSlash==-1) nextSlash = filePath.indexOf("/", previousSlash + 1);
                        directory = filePath.substring(previousSlash + 1,nextSlash);
                        if (directory.length() <= leftOver){
                            displayString.append(directory);
                            displayString.append(System.getProperty("file.separator",""));
                            previousSlash = nextSlash;
                        }else{
                            // A directory that does not fit is not appended. The subtraction below
                            // still lowers leftOver, so the loop ends and "..." is added.
                            nextSlash = previousSlash;
                        }
                        leftOver-=directory.length();
                    }
                    if((nextSlash != lastSlash) && (leftOver <=0)){
                    	displayString.append("...");
                    }
                    displayString.append(fileNamePart);
                }
            }
            JMenuItem jmi = new JMenuItem(displayString.toString());
			jmi.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent event){
					//--Open the model on a separate thread so the menu returns straight away.
					new Thread( () -> openNewModelFromFile(((JMenuItem)event.getSource()).getName())).start();
				}
			});
            jmi.setName(filePath);
            this.fileHistoryMenuItems.add(0, jmi);
            // The list holds at most fileHistoryCount (8) items. Adding a ninth drops the oldest
            // one at the end.
            if(this.fileHistoryMenuItems.size()== (this.fileHistoryCount + 1)){
                JMenuItem item = (JMenuItem)this.fileHistoryMenuItems.remove(this.fileHistoryCount);
            }
        }
        if (updateMinervaProperties){
            try{
                // The entries are saved as historicFile1..n in list order, so historicFile1 is
                // always the most recent.
                for(int i=0; i<this.fileHistoryMenuItems.size(); i++){
                    MinervaProperties.setProperty("uk.co.weltevik.miverva.historicFile" + (i+1) ,((JMenuItem)this.fileHistoryMenuItems.get(i)).getName());
                }
                MinervaProperties.storeProperties();
            }catch(Exception e){
                Logger.out().println("Error writing to Minerva.Properties while updating File History - Start Ignoring");
                e.printStackTrace(Logger.err());
                Logger.out().println("Error writing to Minerva.Properties while updating File History - End Ignoring");
            }
        }
        this.reconfigureFileMenu();
    }

}
