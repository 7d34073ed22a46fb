package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.querymodel.ClassQueryModel;
import uk.co.weltevik.minerva.model.querymodel.QueryException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {


    private String defaultModel = ""; // Stores the full path of the default model
	protected boolean editable; // This controls whether the model can be edited or not            
    protected String modelFileName = null; // Stores the full path of the current model
	protected Model currentModel = null; // Holds a reference to the current model object
	protected Object queryModel = null; // Holds the query classed associated with this model

    protected JMenu jMenuFile = new JMenu();	// JMenu for the main menu
    protected JMenuItem jMenuItemExit = new JMenuItem();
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
	JMenuItem jMenuExportToXML = new JMenuItem();
	JMenuItem jMenuExportToJSON = new JMenuItem();

    RightHandPane rightPane; // The Swing Right Hand Panel component

    /**
     * This constructs the File menu.
     * The order of displayed items is the following
     * Create New Model from Default (only if a default model is set)
     * Create New Model (only if editable)
     * Open New Model from File
     * Open Model Example
     * Close Current Model
     * Save Model
     * Save Model as .cmp
     * -----
     * Add Model from File (only if editable)
     * Export to XML
     * Export to JSON
     * -----
     * Import Scenarios
     * Export Scenarios
     * -----
     * Model Properties
     * -----
     * File History
     * -----
     * Exit
     */
	private void reconfigureFileMenu() {
		// Re-add all the items to the File Menu in the correct order
        jMenuFile.removeAll();
		
		// An empty path means no default model is set, so the item is left out of the menu.
		if (!defaultModel.equals("")) {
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
		
		jMenuFile.addSeparator();
		if (editable) {
			jMenuFile.add(jMenuAddModelFromFile);
		}
        jMenuFile.add(jMenuExportToXML);
        jMenuFile.add(jMenuExportToJSON);
		
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuImportScenarios);
		jMenuFile.add(jMenuExportScenarios);
		
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuModelProperties);
		
		//File History
        if(fileHistoryMenuItems.size()>0){
            jMenuFile.addSeparator();
        }
		for(int i=0;i<fileHistoryMenuItems.size();i++){
			JMenuItem rePos = (JMenuItem) fileHistoryMenuItems.get(i);
			String name = new String(rePos.getText());
			// Each history item's text is assumed to start with a two-character "N " prefix, which
			// is stripped before the item is renumbered by its current position. For example, "3
			// a.cmp" at index 0 becomes "1 a.cmp".
			name = name.substring(2,name.length());
			rePos.setText((i+1)+" "+name);
			// 48 is the character code of '0', so the mnemonic is the item's digit. For example,
			// index 0 gives 49, which is '1'.
			rePos.setMnemonic((i+1)+48);
			jMenuFile.add(rePos);
		}

		jMenuFile.addSeparator();
        jMenuFile.add(jMenuItemExit);

		// Disable components if necessary
		limitFreeTrial(false); // false = Don't display any messages to the screen
	} // End of reconfigureFileMenu

    protected void jMenuItemPropertyNPTSampleSize_actionPerformed(ActionEvent e) {
        String currentvalue = MinervaProperties.getProperty("uk.co.weltevik.minerva.nptGeneratorSampleSize", "20");
        String s = (String) javax.swing.JOptionPane.showInputDialog(this,
                  "Set the sample size for the NPT generator to be: ",
                  "Sample Size Property",
                  javax.swing.JOptionPane.PLAIN_MESSAGE,
                  new ImageIcon(this.getIconImage()),
                  null,
                  currentvalue);
        // Null means the dialog was cancelled and an empty entry is ignored, so the property keeps
        // its value in both cases. Other text is stored as entered, without a numeric check.
        if(s!=null && !s.equals("")){
        	MinervaProperties.setProperty("uk.co.weltevik.minerva.nptGeneratorSampleSize", s);
        }
    }


    /**
     * Looks recursively through all the components of the application to find
     * the component which currently has the focus.
     * @param allComps Component[] containing all components
     * @return List a list of components with the focus. Usually only one.
     */
    private List getTopLevelComponentWithFocus(Component[] allComps){
      // Walks the whole tree, so containers and their children can both be returned. The result is
      // empty when nothing has focus.
      List componentsWithFocus = new ArrayList();
      for(int i=0;i<allComps.length;i++){
        Component current = allComps[i];
        /**
         * Check if this component has the focus. If it does, add it to the list
         */
        if(current.hasFocus()){
          componentsWithFocus.add(current);
        }
        /**
         * Check if this component is a container. If it is, recursively call
         * this method on all the components it contains.
         */
        if(current instanceof Container){
          Container cont = (Container) current;
          List result = getTopLevelComponentWithFocus(cont.getComponents());
          componentsWithFocus.addAll(result);
        }
      }
      return componentsWithFocus;
    }

    protected void jMenuItemPropertyNumberOfDDIterations_actionPerformed(ActionEvent e) {
        String currentvalue = MinervaProperties.getProperty("uk.co.weltevik.minerva.numDynDiscIterations", "20");
        String s = (String) javax.swing.JOptionPane.showInputDialog(this,
                  "Set the number of iterations required for dynamic discretisation to be: ",
                  "Dynamic Discretisation Iterations",
                  javax.swing.JOptionPane.PLAIN_MESSAGE,
                  new ImageIcon(this.getIconImage()),
                  null,
                  currentvalue);
        if(s!=null && !s.equals("")){
        	MinervaProperties.setProperty("uk.co.weltevik.minerva.numDynDiscIterations", s);
        }
    }

    protected void jMenuRecalculateAllFormulae_actionPerformed(ActionEvent e) {
        recalculateNPTSFunctionRequested();
    }

    /**
     * Re-Calculate every nodes defining function.
     * This is done by generating the NPT for every non-simulation node.
     */
    private void recalculateNPTSFunctionRequested() {
        int choice =
         JOptionPane.showConfirmDialog(this,
         "The requested process can take several minutes \n"+
         "dependent on the number of calculations.  \n\n"+
         "This process will re-calculate the expressions entered on every non-simulation node in this model. \n"+
         "Do you wish to continue?","Continue?",
         JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the dialog, abandons the recalculation.
        if (choice != JOptionPane.YES_OPTION){
         return;
        }
        // In debug mode the recalculation runs on the calling thread, with no progress dialog and
        // no input blocking.
        if(debug){
            _recalculateNPTSFunctionRequested();
        }else{
            ExtendedBNList exbnList = currentModel.getExtendedBNList();
            exbnList.resetProgressableTask();
            // This empty listener on the visible glass pane swallows mouse events, blocking clicks
            // on the frame while the recalculation runs.
            MouseAdapter ma =
                new MouseAdapter(){};
            int currentJDCloseOp = JDialog.HIDE_ON_CLOSE;
            getGlassPane().setVisible(true);
            getGlassPane().addMouseListener(ma);
            // The existing close operation is saved and the window made unclosable during the
            // recalculation. The finally block restores it, so the value set just above is always
            // replaced first.
            currentJDCloseOp = getDefaultCloseOperation();
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            final ProgressBarDialog pbd = new ProgressBarDialog("Re-calculating NPTs", false, this);
            JFrame parent = this;
            try{
                exbnList.resetProgressableTask();
                Runnable ReCalcTask = new Runnable(){
                    public void run(){
                        _recalculateNPTSFunctionRequested();
                    }
                };
                new Thread( new Runnable(){
                    public void run(){
                        pbd.setProgressable(exbnList);
                    }
                }
                ).start();
                new Thread(ReCalcTask).start();
                // The finally block runs once this call returns or throws. It ends the dialog,
                // hides the glass pane and restores the close operation.
                pbd.startProgress(500);
            }finally{
                pbd.setKillDialog(true);
                getGlassPane().setVisible(false);
                getGlassPane().removeMouseListener(ma);
                setDefaultCloseOperation(currentJDCloseOp);
            }
        }
    }

    /**
     * Failures are reported in a dialog and logged, never rethrown, so callers cannot tell whether
     * regeneration succeeded.
     */
    private void _recalculateNPTSFunctionRequested(){
        try{
            getGlassPane().setVisible(true);
            currentModel.getExtendedBNList().regenerateNPTforEveryExtendedNode(false);
            List eventAttributes = new java.util.ArrayList();
            // Listeners are told that every NPT changed. The attribute list is empty.
            currentModel.fireModelChangedEvent(currentModel, ModelEvent.ALL_NPTS_CHANGED, eventAttributes);
            this.rightPane.getGraphicalViewManager().highlightNodes();
        }catch(NullPointerException npe){
            JOptionPane.showMessageDialog(this,"A Null Pointer Exception has occured.\n"+
                "Sorry no more Information is avaliable.","NPT Generation error",JOptionPane.ERROR_MESSAGE);
            npe.printStackTrace(Logger.err());
            return;
        }catch(Exception ee){
            JOptionPane.showMessageDialog(this,ee.getMessage(),"NPT Generation error",JOptionPane.ERROR_MESSAGE);
            ee.printStackTrace(Logger.err());
            return;
        }finally{
            // Hides the glass pane on success and on either failure path.
            getGlassPane().setVisible(false);
        }
    }

    /**
     * Generates the database model using the existing model's structure.
     *
     * Uses the xml file that sits beside the current model's .cmp file.
     */
    private void jMenuGenerateFromDatabaseUsingExistingModel(){
        // A new query model replaces any earlier one on every call.
        queryModel = new ClassQueryModel(this);
        // With no model open, one is created from the default first. If that still leaves no file
        // name, the check below reports the error.
        if( currentModel == null ){
            jMenuCreateNewFromDefault_actionPerformed(null);
        }
        if( modelFileName == null ){
            JOptionPane.showMessageDialog(this,
                                        "No model currently loaded",
                                        "Database Error",
                                        JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Swaps the last three characters for "xml", for example "models/a.cmp" becomes
        // "models/a.xml". The name is assumed to end in "cmp".
        String xmlFileName = modelFileName.substring(0, modelFileName.length() - "cmp".length()) + "xml";
        try{
            ((ClassQueryModel) queryModel).loadUsingModel(currentModel, xmlFileName );
        }catch(QueryException e){
            // Database connections are closed only when the query fails.
            JOptionPane.showMessageDialog(this,
                                        "Problem generating model from database, " + e,
                                        "Database Error",
                                        JOptionPane.ERROR_MESSAGE);
            ((ClassQueryModel) queryModel).closeDatabaseConnections();
            e.printStackTrace(Logger.err());
        }catch (FileNotFoundException fe){
            JOptionPane.showMessageDialog(this,
                                        "Could not load the file associated with this model. Expected file " + xmlFileName + ". ",
                                        "Associated file not found",
                                        JOptionPane.ERROR_MESSAGE);
            fe.printStackTrace(Logger.err());
        }catch (IOException fe){
            JOptionPane.showMessageDialog(this,
                                        "Could not load the file associated with this model. Expected file " + xmlFileName + ". ",
                                        "Associated file not found",
                                        JOptionPane.ERROR_MESSAGE);
            fe.printStackTrace(Logger.err());
        }
    }

	/**
	 * user wishes to export the model in xml format.
	 */
	private void jMenuExportToXML(ActionEvent e) {
		try {
			// The early return still passes through the finally block, which hides the glass pane.
			if (currentModel == null) {
				JOptionPane.showMessageDialog(this,
                  "Please open a model before attempting to export.",
                  "Export Model error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			exportModelAs("xml");
		}catch(Exception ex) {
			String message = JOptionMessageHandler.wrapHTMLMessage("Failed to export the model: "+ex.getMessage(), 300);
			JOptionPane.showMessageDialog(this, message,
              "IO Error",JOptionPane.ERROR_MESSAGE);
			Logger.printThrowableIfDebug(ex);
		}finally{
            getGlassPane().setVisible(false);
		}
	}


    public RightHandPane getRightPane(){
        return rightPane;
    }
    /**
     * The order of this list sets the numbers shown in the File menu.
     */
    private List fileHistoryMenuItems = new ArrayList();
	/**
	 * Switches the NPT recalculation to the synchronous path.
	 */
	public boolean debug = false;
	
	
	
}
