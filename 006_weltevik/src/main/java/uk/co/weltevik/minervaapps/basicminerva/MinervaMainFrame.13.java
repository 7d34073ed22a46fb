package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.MDIViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.licensemanager.LicenseManagerDialog;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.UpdateNoticeDialog;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.product.ProductInstance;

public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {

	// model file to load at start up
	private String defaultModel = "";
	
	// information about the application
	protected String applicationDisplayName = "";
	
	protected String modelFileName = null;
	
	// the current model
	protected Model currentModel = null;
	
	private static MinervaMainFrame instance = null;
	/**
	 * @param defaultModel the defaultModel to set
	 */
	public void setDefaultModel(String defaultModel) {
		this.defaultModel = defaultModel;
	}
	/**
	 * @return the application name used as version prefix
	 */
	public static String getVersion() {
		return "weltevik.ai modeller ";
	}
	/**
	 * @return the modelFileName
	 */
	public String getModelFileName() {
		return modelFileName;
	}
	
	/**
	 * @return the instance
	 */
	public static MinervaMainFrame getInstance() {
		return instance;
	}
	
	// MENU components
	
	JMenuItem jMenuCreateNew = new JMenuItem();
	JMenuItem jMenuCreateNewFromDefault = new JMenuItem();
	JMenuItem jMenuOpenNewModelFromFile = new JMenuItem();
	JMenuItem jMenuAddModelFromFile = new JMenuItem();

	
	JMenuItem jMenuSaveModelToFile = new JMenuItem();
	JMenuItem jMenuSaveModelAsCmpToFile = new JMenuItem();
	
	JMenuItem jMenuExportScenarios = new JMenuItem();
	JMenuItem jMenuImportScenarios = new JMenuItem();
	JMenuItem jMenuItemExportCSV = new JMenuItem();
	JMenuItem jMenuItemGenerateReport = new JMenuItem();
	JMenuItem jMenuExportToXML = new JMenuItem();	
	JMenuItem jMenuSensitivityAnalysis = new JMenuItem();
	
	JMenuItem jMenuMultivariateAnalysis = new JMenuItem();
	
	JMenuItem jMenuVoiAnalysis = new JMenuItem();
		
	JMenuItem jMenuConvolution = new JMenuItem();
		
	JMenuItem jMenuHidAnalysis = new JMenuItem();

	JMenuItem jMenuLearningEM = new JMenuItem();
	
	RightHandPane rightPane;
	
	JButton paste = new JButton();	
	
	ApplicationToolbar.ApplicationToolbarButton newModelButton = null;
	ApplicationToolbar.ApplicationToolbarButton openModelButton = null;
	ApplicationToolbar.ApplicationToolbarButton saveModelButton = null;
	ApplicationToolbar.ApplicationToolbarButton importModelButton = null;
	ApplicationToolbar.ApplicationToolbarButton importScenariosButton = null;
	ApplicationToolbar.ApplicationToolbarButton exportScenariosButton = null;
	ApplicationToolbar.ApplicationToolbarButton sensitivityanalysis = null;
	ApplicationToolbar.ApplicationToolbarButton multivariateanalysis = null;
	ApplicationToolbar.ApplicationToolbarButton voiAnalysis = null;
	ApplicationToolbar.ApplicationToolbarButton emLearning = null;
	ApplicationToolbar.ApplicationToolbarButton convolution = null;
	ApplicationToolbar.ApplicationToolbarButton hidAnalysis = null;

	public class FileOpener implements  Progressable
	{
		

		/**
		 * Stays -1 until calculateLengthOfProgressableTask runs, and resetProgressableTask puts it
		 * back to -1.
		 */
		protected int lengthOfProgressableTask = -1;

		
		protected int progress = 1;
		protected boolean progressableTaskDone = false;
		protected boolean terminateProgressableTask = false;
		
		/**
		 * 
		 * @param file2open
		 * @param model
		 * @param mergeModels
		 * @param applyModelGraphSettingsToEachNode
		 */
		private void loadSupportingComponents( String file2open, Model model, boolean mergeModels, boolean applyModelGraphSettingsToEachNode ) throws FileHandlingException, FamilyMemberException, ExtendedBNException, IOException
		{
		
		
			// cmpx files skip diagram, image and monitor-default loading, but still add the same
			// 60 units so the progress total matches the estimate.
			if (FileHandler.isCmpxMode(file2open))
			{
				updateCurrentProgress(60);
			}	else
			{
				
				
				// Diagrams and images load before the 60-unit step and monitor defaults after it,
				// so progress moves between the two.
				loadDiagsAndImages(file2open, model, mergeModels);

				updateCurrentProgress(60);
				loadMonitorDefaults(file2open, model, mergeModels,applyModelGraphSettingsToEachNode);	
			} 

		}
		 
		
		private boolean doesFileEndWithNET(String file2open)
		{
			return file2open.endsWith("net");
		}
		
		
		private boolean doesFileEndWithValidModelExtension(String file2open)
		{
			if (file2open.endsWith("cmp") ) return true;
			if (file2open.endsWith("ast") ) return true;
			if (file2open.endsWith("cmpx") ) return true;
			return false;
		}
		
		private void loadNetAsthetics(List aestheticData, ExtendedBN netExBN)
		{
			
			// With null aesthetic data, no layout is done and no progress is added. A layout
			// failure is only logged in debug mode, and the load continues without the 5 units.
			if (aestheticData != null)
			{
				try{
					rightPane.getGraphicalViewManager().layoutExtendedBNWithAesthetics(aestheticData, netExBN);
					updateCurrentProgress(5);
				}catch (Exception ex)
				{
					Logger.logIfDebug("Error loading NET aesthetics");
					Logger.printThrowableIfDebug(ex);
				}
			}
		}

		
		private void calculateLengthOfProgressableTask(String filename, boolean merge)
		{
			// estimated progress units of each loading step
			int totalLength = 0;
			
			totalLength = totalLength + 50;
			
			totalLength = totalLength + 80;
			
			totalLength = totalLength + 80;
			
			// A merge into an existing model adds 20 units and a fresh load adds 100. A merge with
			// no current model adds nothing here.
			if (merge && currentModel!=null)
			{
				totalLength = totalLength + 20;
			} else if (!merge)
			{
				totalLength = totalLength + 100;
			}
			
			// The match is on the trailing letters only and is case-sensitive, so no dot is
			// required and upper-case extensions are not counted.
			if (doesFileEndWithValidModelExtension(filename))
			{
				totalLength = totalLength + 60;
				totalLength = totalLength + 10;
				totalLength = totalLength + 10;
			}

			
			
			if (doesFileEndWithNET(filename)) totalLength = totalLength + 5;
			
			if (currentModel != null) totalLength = totalLength + 10;

			
			// Adds 3% headroom to the summed step estimates, truncated toward zero. For example, a
			// non-merge load of a .cmp file with no current model gives 50+80+80+100+60+10+10 =
			// 390, and 390 × 1.03 = 401.7, so the length is 401.
			lengthOfProgressableTask = new Double(totalLength*1.03).intValue();
			}
		
		
		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#getCurrentProgress()
		 */
		@Override
		public int getCurrentProgress() {
			
			return progress;
		}

		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#getLengthOfProgressableTask()
		 */
		@Override
		public int getLengthOfProgressableTask() {
			return lengthOfProgressableTask;
		}

		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#terminateProgressableTask()
		 */
		@Override
		public void terminateProgressableTask() {
			
			
		}

		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#isProgressableTaskDone()
		 */
		@Override
		public boolean isProgressableTaskDone() {
			return progressableTaskDone;
		}
		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#resetProgressableTask()
		 */
		@Override
		public void resetProgressableTask() {
			// Progress restarts from 0 here, even though a new opener starts at 1.
			progress = 0;
			lengthOfProgressableTask = -1;
			 progressableTaskDone = false;
			 terminateProgressableTask = false;
			
		}
		
		public void updateCurrentProgress(int inc)
		{
			progress  += inc;
		}
		
		}
	
	
	/**
	 * Checks whether the model contains nodes with leading or trailing spaces in the state names.
	 *
	 * @param model
	 */
	private void checkAndDisplayNodesWithSpaces(Model model) {
		List<NodeBNPair> nodes = model.checkSpacesInStates();
		
		
		// An empty list shows no dialog. Because the list is non-empty past this point, the reduce
		// below always yields a value.
		if(!nodes.isEmpty()) {
			String header="Some functionality may not be working properly when nodes contain leading or trailing spaces in their state names.\n"
					+ "To avoid problems please change the state names in the following nodes:\n";
			Object contents;
			
			// Up to five nodes are listed inline. More than five go into a scrollable read-only
			// table with a fixed 600x250 size.
			if(nodes.size() <= 5) {
			String message = header + nodes.stream().map(e -> String.format("%s: %s [%s]",e.getBN(),e.getNode(),e.getNode().getConnNodeId())).reduce((acc,item) -> acc + ",\n" + item).get();
			
			contents = JOptionMessageHandler.wrapHTMLMessage(message, 400);
			
			} else {
				contents = new JPanel();
				((JPanel)contents).setLayout(new BorderLayout(30,10));
				//header
				String message = JOptionMessageHandler.wrapHTMLMessage(header, 400);
	
				((JPanel)contents).add(new JLabel(message), BorderLayout.NORTH);
				
				//table with data
				JTable table = new JTable(new DefaultTableModel(nodes.stream() //
															.map(e -> new String[]{e.getBN().toString(), String.format("%s [%s]",e.getNode(),e.getNode().getConnNodeId())})
															.toArray(Object[][]::new), //
														new String[]{"Bayesian Network","Node"}) {//
					@Override
					public boolean isCellEditable(int row, //
							int column) {
						return false;
					}
				});
				
				JScrollPane scroll = new JScrollPane(table);
				
				((JPanel)contents).add(scroll,BorderLayout.CENTER);
				
				
				((JPanel)contents).setPreferredSize(new Dimension(600,250));
			}
	    new JOptionMessageHandler().showMessageDialog(this, contents, "Leading or trailing spaces found in node states",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	
	/**
	 * Updates the title and, in the Free Trial version, disables saving and the other limited menu items and toolbar buttons.
	 * 
	 * @param propagate ie whether the trial limitations should be applied to all open diagrams or not.
	 */
	public void limitFreeTrial(boolean propagate)
	{

		String modelPathString = "";
		if (currentModel != null)
		{
			modelPathString = " - " + currentModel.getFilePathAbsolute();	
		}
		
	    if (Environment.getProductInstance().isFreeTrial() || Environment.getProductInstance().isTimedTrial())
	    {
	    	applicationDisplayName = ("weltevik.ai modeller Trial") + " - Commercial and Academic licenses available from www.vendor.example";
	    }
	    
		// This check runs after the trial check, so if both are true the licensed name wins. If
		// neither is true, the name keeps its previous value.
		if (Environment.getProductInstance().isFloating() || Environment.getProductInstance().isFloatingKey() || Environment.getProductInstance().isActivationKey() || Environment.getProductInstance().isPhLicense())
	    {
			applicationDisplayName = ("weltevik.ai modeller") ;
	    }
	    
	    setTitle(applicationDisplayName + modelPathString);
	      
		 // The toolbar buttons stay null until they are created, so entries here may be null and
		 // are skipped below.
		 Object[] elementsToDisable = new Object[] {jMenuCreateNew, jMenuCreateNewFromDefault, 
				 jMenuOpenNewModelFromFile, jMenuSaveModelToFile, jMenuSaveModelAsCmpToFile, jMenuImportScenarios,
				 jMenuAddModelFromFile, jMenuExportScenarios,
				 jMenuSensitivityAnalysis, jMenuConvolution, jMenuVoiAnalysis, jMenuHidAnalysis, 
		 jMenuItemExportCSV, jMenuItemGenerateReport, jMenuLearningEM, jMenuMultivariateAnalysis, jMenuExportToXML,paste
		 , newModelButton,openModelButton,saveModelButton,importModelButton,importScenariosButton,exportScenariosButton
		 , sensitivityanalysis, multivariateanalysis, voiAnalysis ,emLearning, convolution , hidAnalysis};
		 

		 for(Object el:elementsToDisable) {
				if(el != null){
					AbstractButton abs=null;
					if(el instanceof AbstractButton) {
						abs=(AbstractButton) el;
						// Only the free trial disables these items. A timed trial keeps them
						// enabled, and calling this again after a license change re-enables them.
						abs.setEnabled(!Environment.getProductInstance().isFreeTrial());
					}
					// Toolbar buttons get their own call so they are covered whether or not they
					// are AbstractButtons.
					if(el instanceof ApplicationToolbar.ApplicationToolbarButton) {
						((ApplicationToolbar.ApplicationToolbarButton)el).setEnabled(!Environment.getProductInstance().isFreeTrial());
					}

				}
			}
		 
		
		// Skips the view limits while the right pane or its view manager is not yet built. The
		// title and menu limits above still apply.
		if(rightPane != null && rightPane.getGraphicalViewManager() != null) {
		rightPane.getGraphicalViewManager().limitFreeTrial();
		
		rightPane.getGraphicalViewManager().getDc().getDiagramCanvasHotSpotPanel().limitFreeTrial();
		
		if (propagate)
		{
			// The canvas set is raw, so entries are cast to ViewDC values.
			for (Map.Entry<Object, ViewDC> dce : (Set<Map.Entry<Object, ViewDC>>) rightPane.getGraphicalViewManager().getCanvassSet())
			{
				ViewDC dc = dce.getValue();
				// The subclasses are tested before the base class, and each continue ensures every
				// canvas gets exactly one limit call.
				if (dc instanceof BNViewDC)
				{
					((BNViewDC)dc).limitFreeTrialBNViewDC();
					continue;
				}
				if (dc instanceof MDIViewDC)
				{
					((MDIViewDC)dc).limitFreeTrialMDIViewDC();
					continue;
				}
				// This is an exact-class match, so other ViewDC subclasses receive no limit call.
				if (dc.getClass() ==ViewDC.class )
				{
					dc.limitFreeTrialViewDC();
					continue;
				}
				
			}
		}
		}
	}
	
	/**
	 * Looks for an available update and, if its revision is newer than the ignored one,
	 * alerts the user.
	 */
	public static void checkForUpdates(boolean showNo, boolean allowIgnore)
	{
		UpdateHelper.InstallerResource installerNewer = UpdateHelper.findUpdateIfAvailable();
		if (installerNewer!=null)
		{
			// Defaults to 0 so every available update counts. When allowIgnore is false, the
			// property is never read.
			int ignoreRevisionUpTo = 0;
			try
			{
				if (allowIgnore)
					ignoreRevisionUpTo = Integer.parseInt(MinervaProperties.getProperty("uk.co.weltevik.minerva.ignoreUpdate","0"));
			} catch (NumberFormatException ex)
			{
				// A malformed property value leaves the threshold at 0 and is logged only in debug
				// mode.
				if (Logger.isDebugMode()) {ex.printStackTrace(Logger.err());}
			}
			
			// Strictly greater, so the ignored revision itself is not offered again.
			if (installerNewer.getRevisionAvailable()>ignoreRevisionUpTo)
			{
				UpdateNoticeDialog und = new UpdateNoticeDialog(installerNewer);
				und.show();
			}
		} else
		{
			// showNo only affects the case where no update is found. A found update is shown
			// regardless.
			if (showNo)
			{
				JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),"No updates available","Checking for Updates...",JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	
	public static void checkLicenseConnectionErrors(MinervaMainFrame mmf)
	{

		ProductInstance pi = Environment.getProductInstance();
		// A valid license returns before the server is queried.
		if (pi.isLicenseValid()) return;

		// The error shows only when a license key is set and the server reports it is not
		// accessible.
		if(!pi.getInfoLicenseKey().isEmpty() && !ProductInstance.isLicenseServerAccessible().optBoolean("accessible"))
		{
			LicenseManagerDialog.displayLicenseServerConnectivityError(mmf);
		}
	}

	/**
	 * @param modelFileName the modelFileName to set
	 */
	public void setModelFileName(String modelFileName) {
		this.modelFileName = modelFileName;
	}
	
}
