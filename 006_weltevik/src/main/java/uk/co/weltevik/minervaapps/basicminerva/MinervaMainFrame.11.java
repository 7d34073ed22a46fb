package uk.co.weltevik.minervaapps.basicminerva;
import com.valsafen.api.io.JSONAdapter;
import com.valsafen.api.io.XMLAdapter;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import org.json.JSONObject;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.BadHackMediator;
import uk.co.weltevik.minerva.guicomponents.util.JSONGraphicsManipulator;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.IndexIdSynchroniser;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.NameDescription;

// Main application window: handles saving, clearing entered data, exiting and enabling menu items and toolbar buttons for the open model.
public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {
	
	private boolean promptOnExit = true;

	protected String modelFileName = null;
	protected Model currentModel = null;
	
    protected JMenuBar jMenuBar = new JMenuBar();
	JMenuItem jMenuAddModelFromFile = new JMenuItem();
	JMenuItem jMenuSaveModelToFile = new JMenuItem();
	JMenuItem jMenuSaveModelAsCmpToFile = new JMenuItem();
	JMenuItem jMenuCloseModel = new JMenuItem();
	JMenuItem jMenuModelProperties = new JMenuItem();
	JMenuItem jMenuRunCalculate = new JMenuItem();
	JMenuItem jMenuRunDDCalculate = new JMenuItem();
	JMenuItem jMenuRecalculateAllFormulae = new JMenuItem();

	
	JMenuItem jMenuItemExportCSV = new JMenuItem();
	JMenu jMenuClearData = new JMenu();
	JMenuItem jMenuItemGenerateReport = new JMenuItem();
	JMenuItem jMenuLearningEM = new JMenuItem();
	
	ApplicationToolbar toolBar;
	
    protected JLabel statusBar = new JLabel();
    RightHandPane rightPane;
    MetaDataTreeView leftPane;
	
	private ObjectDefaults monitorDefaults = new ObjectDefaults();

	
	/** Indicates if the Scenario Managers and Status table should be 
	 * shown.
	 */
	
	protected boolean showScenarioManagers = true;
	/** How many Scenarios should be active at start - e.g. 0, 1, all..
	 */
	protected int numOfScenariosToActivate= 1;

	/** The default names for scenarios.
	 */
	protected List defaultScenarioNames = new ArrayList();
	
	/** The display name of the application, used in the title and status bar.
	 * 
	 */
	protected String applicationDisplayName = ""; 

    protected void refreshClearEnteredData(JMenu jMenuForClearData) {

        jMenuForClearData.removeAll();

        if (currentModel == null) {
            return;
        }

        List extendedBNList = currentModel.getExtendedBNList().getExtendedBNs();

        JMenuItem jMenuItemTemp1 = new JMenuItem("All");
        jMenuItemTemp1.setToolTipText("Clear all the data that has been entered in the entire model.");
        jMenuItemTemp1.setMnemonic(KeyEvent.VK_A);	
        jMenuItemTemp1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuClearEnteredData(e, extendedBNList, false);
            }
        });
        jMenuForClearData.add(jMenuItemTemp1);
        
        
        JMenuItem jMenuItemTempOnlyActive = new JMenuItem("From Active Cases");
        jMenuItemTempOnlyActive.setToolTipText("Clear all the data that has been entered in the entire model for active scenarios only.");
        jMenuItemTempOnlyActive.setMnemonic(KeyEvent.VK_S);
        jMenuItemTempOnlyActive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	jMenuClearEnteredData(e, extendedBNList, true);
            }
        });
        jMenuForClearData.add(jMenuItemTempOnlyActive);

        jMenuForClearData.addSeparator();

        for (int i = 0; i < extendedBNList.size(); i++) {
            final ExtendedBN extendedBN = (ExtendedBN) extendedBNList.get(i);
            JMenuItem jMenuItemTemp = new JMenuItem(extendedBN.getName().getShortDescription());
            jMenuItemTemp.setToolTipText("Clear data for " + extendedBN.getName().getLongDescription());

            jMenuItemTemp.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    jMenuClearEnteredData(e, extendedBN, false);
                }
            });
            jMenuForClearData.add(jMenuItemTemp);
        }

    }

	
    protected void jMenuClearEnteredData(ActionEvent e, Object o, boolean onlyActiveScenarios) {
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (o instanceof ExtendedBN) {

            ExtendedBN ebn = (ExtendedBN) o;

            String bnName = ebn.getName().getShortDescription();
            
            int option;
            if (onlyActiveScenarios) {
            	option = JOptionPane.showConfirmDialog(this, 
				  					  "Are you sure you wish to remove the data entered on active scenarios for " + bnName + "?", 
				  					  "Clear active scenario data for " + bnName,
				  					  JOptionPane.YES_NO_OPTION,
				  					  JOptionPane.QUESTION_MESSAGE);
            } else {
            	option = JOptionPane.showConfirmDialog(this, 
				  					  "Are you sure you wish to remove the data entered for " + bnName + "?", 
				  					  "Clear data for " + bnName,
				  					  JOptionPane.YES_NO_OPTION,
				  					  JOptionPane.QUESTION_MESSAGE);
            }
            
            if (option == JOptionPane.YES_OPTION) {
                this.currentModel.clearObservations(ebn, onlyActiveScenarios);
                this.updateGUIForModel(true);
            }

        } else {
            
        	int option;
        	if (onlyActiveScenarios) {
        		option = JOptionPane.showConfirmDialog(this, 
  					  "Are you sure you wish to remove all data entered for the entire model on active scenarios?", 
  					  "Clear data for entire model on active scenarios",
  					  JOptionPane.YES_NO_OPTION,
  					  JOptionPane.QUESTION_MESSAGE);
        	} else {
        		option = JOptionPane.showConfirmDialog(this, 
  					  "Are you sure you wish to remove all data entered for the entire model?", 
  					  "Clear data for entire model",
  					  JOptionPane.YES_NO_OPTION,
  					  JOptionPane.QUESTION_MESSAGE);
        	}
        	
            if (option == JOptionPane.YES_OPTION) {
                this.currentModel.clearObservations(onlyActiveScenarios);
                this.updateGUIForModel(false);
            }
            
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /** Saves the current model in CMP format.
     * 
     * @param filename the name of the file to save to. 'cmp' is added automatically as the file extension.
     */
    public void simpleSave(String filename) throws FileHandlingException {
	    try {
		    String file2save = FileHandler.appendFileExtension(filename, "cmp");
		    
		    this.modelFileName = file2save;
	        
	        this.currentModel.LocateModelObjectsNoConnectedToMetaDataItems(true, true, true); 
	        
			List models = new ArrayList();
			models.add(currentModel);
	
			List diagStringsAndImages = this.rightPane.getGraphicalViewManager().getDiagStringsAndImages();
			
			List monitorDefaults = rightPane.getAllMonitorDefaults();
			
			// Keeps track of which monitors were and were not visible, to allow them to be reloaded as they were.
			List visibleMonitorPositions = rightPane.getVisibleMonitorPositions();
			
			List viewSettings = rightPane.getViewSettings();
			
			List paneSettings = this.getPaneSettings();
			
			// Serialize the lot!
			FileHandler.saveModelToFile(this.currentModel, this.modelFileName, diagStringsAndImages, 
									monitorDefaults, visibleMonitorPositions, viewSettings,paneSettings);
		
	    
	    } catch (IOException ioe){
	    	throw new FileHandlingException(ioe);
	    }
    }

    public boolean getShowScenarioManagers() {
		return showScenarioManagers;
	}
	/**
	 * @param showScenarioManagers sets whether the Scenario Managers and Status Table are to be shown.
	 */
	public void setShowScenarioManagers(boolean showScenarioManagers) {
		this.showScenarioManagers = showScenarioManagers;
	}
	/**
	 * 
	 * @return The number of Scenarios that should be active at start.
	 * @see #setNumOfScenariosToActivate(int)
	 */
	public int getNumOfScenariosToActivate() {
		return numOfScenariosToActivate;
	}
	
	/**
	 * Sets the number of scenarios to activate at startup.
	 */
	public void setNumOfScenariosToActivate(int numOfScenariosToActivate) {
		this.numOfScenariosToActivate = numOfScenariosToActivate;
	}
	/**
	 * 
	 * @return The current Minerva Model open in the tool.
	 */
	public Model getCurrentModel() {
		return currentModel;
	}
	
	
	private void performNonToolFileOpen(String filename) {
        // determine whether windows
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            try {
                Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", filename});
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "The specified file could not be opened from the tool. Try selecting valid file types only.", "File Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace(Logger.err());
            }
        } else {
            JOptionPane.showMessageDialog(this, "The selected file is not a valid type for the tool to open.", "File Error", JOptionPane.INFORMATION_MESSAGE);
        }
    }
	
	public List getDefaultScenarioNames() {
		return defaultScenarioNames;
	}
	/**
	 * @param defaultScenarioNames A list of strings denoting the default names for the scenarios.
	 */
	public void setDefaultScenarioNames(List defaultScenarioNames) {
		this.defaultScenarioNames = defaultScenarioNames;
	}
	
    protected void jMenuItemExit_actionPerformed(ActionEvent e) {
			if(promptOnExit){	

				JButton ok     = new JButton("OK");
				JButton cancel = new JButton("Cancel");
				JButton save   = new JButton("Save");
				
				final JButton[] ocsbuttons =  {ok,cancel,save};
				String ocstext =  "Are you sure you want to exit weltevik.ai modeller? Unsaved changes will be lost.";
				final JButton[] ocbuttons =  {ok,cancel};
				String octext =  "Are you sure you want to exit weltevik.ai modeller?";
								
				final JOptionPane pane;
				
				/* Display different types of dialogs depending on whether there is a model loaded */
				if (currentModel == null){
					pane = new JOptionPane(octext,
			                 JOptionPane.QUESTION_MESSAGE,
			                 JOptionPane.DEFAULT_OPTION,
			                 null,
			                 ocbuttons,
			                 ocbuttons[0]); 
				} else {
					pane = new JOptionPane(ocstext,
							 JOptionPane.QUESTION_MESSAGE,
							 JOptionPane.DEFAULT_OPTION,
							 null,
							 ocsbuttons,
							 ocsbuttons[0]);
				}
				
				/* Add listeners for each of the action buttons */
				
				ok.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent event){
				            pane.setValue(ok);
				       }
				 });
					
				cancel.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent event){
				            pane.setValue(cancel);
				       }
				 });
				
				save.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent event){
				            pane.setValue(save);
				       }
				 });
					
				/* Display the dialog to the user */
				JDialog dialog = pane.createDialog(MinervaMainFrame.getInstance(), "Confirm Exit"); 
						
		        dialog.show();
		        
		        /* Check which button the user has clicked */
		    		        
		        if (pane.getValue() == cancel){
					return;
				} else if (pane.getValue() == save){
					this.exportAllModels_actionPerformed(null);
				}

	        }
    	
        try {
            MinervaProperties.storeProperties();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "The application properties file could not be saved.", "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(Logger.err());
        }

        System.exit(0);
    }

	protected void exportAllModels_actionPerformed(ActionEvent e) {
        this.saveFunctionRequested();
    }

    
    private void saveFunctionRequested() {
        try {
            String[] astANDnet = {"ast", "net"};
            if (this.modelFileName == null || FileHandler.doesFileHaveValidExtension(this.modelFileName, astANDnet) == true) {
                this.exportModelAs("cmp");
            } else {
                this.saveModels();
            }
        } catch (FileHandlingException ex) {
            String message = JOptionMessageHandler.wrapHTMLMessage("Failed to save the model: " + ex.getMessage(), 300);
            JOptionPane.showMessageDialog(this, message, "IO Error", JOptionPane.ERROR_MESSAGE);
            Logger.printThrowableIfDebug(ex);
        } finally {
            this.getGlassPane().setVisible(false);
        }
    }
    

	public void saveModels() throws FileHandlingException {
		
		boolean exportXML = modelFileName.toLowerCase().endsWith(".xml");
		
		if (currentModel.getScenarioList().getScenarios().isEmpty()){
			Logger.logIfDebug("Model has no Cases, adding one automatically upon saving");
			currentModel.addScenario("Case 1");
			Scenario scenario1 = new Scenario(new NameDescription("Case 1","Case 1"));
			getRightPane().getScenarioManager().addScenario(scenario1, true);
			getRightPane().getScenarioManager().fireScenarioAdded(getRightPane().getScenarioManager(), scenario1);
		}
		
		boolean cmpxMode = FileHandler.isCmpxMode(this.modelFileName);
		
		Throwable error = null;
		String errorMessage = "Saving model failed";
		
		if (cmpxMode){
			
			try {
				
				// JSON needs object IDs to be in sync before serializing.
				boolean wasSyncd = new IndexIdSynchroniser(currentModel).syncObjectsIndexID();
				
				Logger.logIfDebug("Saving CMPX, had to sync object IDs: " + !wasSyncd);
				
				JSONObject jsonModel = JSONAdapter.toJSONObject(currentModel);
				
				JSONGraphicsManipulator.addGraphicsToJSON(jsonModel);
				
				String data2save;
				
				if (exportXML) {
					data2save = XMLAdapter.toXMLString(jsonModel);
				} else {
					data2save = jsonModel.toString();
				}
				
				FileHandler.write(this.modelFileName,data2save,true);
				
			} catch (Exception ex) {
				error = ex;
				
				errorMessage = ex.getMessage();
				
				if (errorMessage!=null) {					
					errorMessage = errorMessage.replace("java.io.FileNotFoundException: ", "");
				}
				
			} catch (OutOfMemoryError e) {
				
				// If this is thrown, there was not enough memory to save the model
				
				error = e;				
				errorMessage = "The model structure or node tables are too large. Try again with CMP file-format.";				
			} catch (Throwable th) {
				error = th;
				errorMessage = "Saving failed: " + th.getMessage();
			}
			 finally {
				this.getGlassPane().setVisible(false);
				if (error!=null) throw new FileHandlingException(errorMessage, error);
			}			
			
		} else {
			
			try {

				this.currentModel.LocateModelObjectsNoConnectedToMetaDataItems(
								true, true, true);

				BadHackMediator.assignMPLsUnquieIDs(this.currentModel);

				List diagStringsAndImages = this.rightPane
						.getGraphicalViewManager().getDiagStringsAndImages();

				List monitorDefaults = rightPane.getAllMonitorDefaults();

				// Keeps track of which monitors were and were not visible, to allow them to be reloaded as they were.
				List visibleMonitorPositions = rightPane.getVisibleMonitorPositions();

				List viewSettings = rightPane.getViewSettings();

				List paneSettings = this.getPaneSettings();

				// Serialize the lot!
				FileHandler.saveModelToFile(this.currentModel, this.modelFileName,
						diagStringsAndImages, monitorDefaults,
						visibleMonitorPositions, viewSettings, paneSettings);

			} catch (Exception e) {
				throw new FileHandlingException(e.getMessage(), e);
			} finally {
				this.getGlassPane().setVisible(false);
			}
			
		}

		String absoluteFilePath = new File(modelFileName).getAbsolutePath();

		if (exportXML) {

			this.statusBar.setText(applicationDisplayName + " model has been exported to: "
					+ absoluteFilePath);
		} else {

			this.currentModel.setFilePathAbsolute(absoluteFilePath);
			this.setTitle(applicationDisplayName + " - "
					+ modelFileName);

			this.statusBar.setText(applicationDisplayName + " models has been saved to: "
					+ absoluteFilePath);
		}
	}
	
	/** Collects the pane states (meta data tree, QMP pane and tree selection) to store in the model file.
	  * 
	  */
	
	public List getPaneSettings(){
		
		List strings = new ArrayList();

		StringBuffer sb = new StringBuffer();
		
		//Get meta pane expand/collapse
		strings.add(String.valueOf(this.leftPane.isExpanded()));
		
		//Get the qmp pane expand/collapse
		strings.add(String.valueOf(this.rightPane.getQmpHelper().getMp().isExpanded()));
		
		//Get the last selected node
		FamilyMember treeSelection = this.leftPane.getSelectedFamilyMember();
		
		if (treeSelection != null){
			sb.append(treeSelection.getClass().getName()).append(",").append(treeSelection.getId());
		}else{
			sb.append("-1");
		}
		
		strings.add(sb.toString());
		
		return strings;
	}
	
	public JMenuBar getjMenuBar(){
		return jMenuBar;
	}
	
	protected void downloadWebstartResources(String webstarturl)
	{
		try {
			URL base = new URL(webstarturl + "/" + "weltevik_resources.zip");

			URLConnection uc = base.openConnection(); 

			try (InputStream in = uc.getInputStream();	            		           
					BufferedInputStream bis = new BufferedInputStream(in);
					FileOutputStream fis = new FileOutputStream("weltevik_resources.zip");
					BufferedOutputStream bos = new BufferedOutputStream(fis);) {
				int i;
				while ((i = bis.read()) != -1) {
					bos.write(i);
				}

				bos.flush();
				
				// unpack the downloaded archive
					unpackResourceJar();				

			}

		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			Logger.out().println(e.getMessage());
		}		
	}
	
	protected String unpackResourceJar(){

		try {
				List files = FileHandler.getFilesWithGivenNameInDir(new File("."), "weltevik_resources.zip");

				if (files.size() == 0) Logger.out().println("No files found matching the required string");

				String foldername = FileHandler.removeFileExtension("weltevik_resources.zip");

				File folder = new File(foldername); 
				boolean madeDir = folder.mkdir();

				if (!madeDir) Logger.out().println("The required directory creation failed.");
				
				System.setProperty("user.dir", folder.getAbsolutePath());

				String folderPath = folder.getPath();
				for (int i=0; i < files.size();i++)
				{
					File file = (File) files.get(i);

					FileHandler.uncompress(file, false, folderPath);
				}

				return folderPath;

			} catch (Exception e) {

				e.printStackTrace(Logger.err());
				
				Logger.out().println(e.getMessage());
			}
		
		return "";
	}	
	
	protected void changeMenuItemsForModel(boolean open){
		jMenuCloseModel.setEnabled(open);
		jMenuAddModelFromFile.setEnabled(open);
		jMenuModelProperties.setEnabled(open);
		
		jMenuClearData.setEnabled(open);
		jMenuItemExportCSV.setEnabled(open);
		jMenuItemGenerateReport.setEnabled(open);
		
		jMenuRunCalculate.setEnabled(open);
		jMenuRunDDCalculate.setEnabled(open);
		jMenuRecalculateAllFormulae.setEnabled(open);
		
		jMenuSaveModelAsCmpToFile.setEnabled(open);
		
		jMenuSaveModelToFile.setEnabled(open);
		
		jMenuLearningEM.setEnabled(open);
		
		// Reapply the free trial restrictions after the menu items have been enabled/disabled.
		limitFreeTrial(false);
	}
	
	protected void changeToolbarButtonsForModel(boolean open){
		
		List buttons = toolBar.getToolbarButtons();
		
		for (int i = 0; i < buttons.size(); i++){
			
			ApplicationToolbar.ApplicationToolbarButton atbb = (ApplicationToolbar.ApplicationToolbarButton) buttons.get(i);
			
			String function = atbb.getButtonFunction();
			
			//These stay enabled regardless of the model
            if (function.equals("Application Properties")
                    || (function.equals("AutoPropagate"))
                    || (function.equals("Help"))
                    || (function.equals("new Model"))
                    || (function.equals("open Model"))) {
                continue;
            }
			
			atbb.getButton().setEnabled(open);
		}
	}
	
	public void modelPropagationStarting(ModelEvent me) {
	}

	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful){
	}
	
}
