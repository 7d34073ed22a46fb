package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginAdvanced;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginGraphModelProperties;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNotes;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSimulationSettings;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.util.BrowserControl;
import uk.co.weltevik.minervaapps.util.BrowserControlException;

/**
 * The main application frame. It reacts to model events and to main toolbar clicks.
 */
public class MinervaMainFrame extends JFrame implements  ModelListener,
  ApplicationToolbarListener
{
  // graphics etc for main toolbar
  static ImageIcon  propagateButton_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_uh.jpg"));
  /**
   * Icons load once, when the class loads. getResource resolves "images/..." relative to this
   * class's package, so the images must sit beside the class.
   */
  static ImageIcon  propagateButton_h = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_h.jpg"));
  static ImageIcon  propagateButton_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_mo.jpg"));
  static ImageIcon  propagateButton_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_dis.jpg"));
  
  static ImageIcon  newModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_uh.jpg"));
  static ImageIcon  newModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_h.jpg"));
  static ImageIcon  newModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_mo.jpg"));
  static ImageIcon  newModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_dis.jpg"));
  
  static ImageIcon  openModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_uh.jpg"));
  static ImageIcon  openModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_h.jpg"));
  static ImageIcon  openModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_mo.jpg"));
  static ImageIcon  openModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_dis.jpg"));
  
  static ImageIcon  saveModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_uh.jpg"));
  static ImageIcon  saveModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_h.jpg"));
  static ImageIcon  saveModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_mo.jpg"));
  static ImageIcon  saveModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_dis.jpg"));
  
  static ImageIcon  importModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_uh.jpg"));
  static ImageIcon  importModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_h.jpg"));
  static ImageIcon  importModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_mo.jpg"));
  static ImageIcon  importModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_dis.jpg"));
  
  static ImageIcon  closeModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_uh.jpg"));
  static ImageIcon  closeModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_h.jpg"));
  static ImageIcon  closeModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_mo.jpg"));
  static ImageIcon  closeModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_dis.jpg"));
  
  static ImageIcon  importScenarios_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_uh.jpg"));
  static ImageIcon  importScenarios_h = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_h.jpg"));
  static ImageIcon  importScenarios_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_mo.jpg"));
  static ImageIcon  importScenarios_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_dis.jpg"));
  
  static ImageIcon  exportScenarios_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_uh.jpg"));
  static ImageIcon  exportScenarios_h = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_h.jpg"));
  static ImageIcon  exportScenarios_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_mo.jpg"));
  static ImageIcon  exportScenarios_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_dis.jpg"));
  
  static ImageIcon  applicationProperties_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_uh.jpg"));
  static ImageIcon  applicationProperties_h = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_h.jpg"));
  static ImageIcon  applicationProperties_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_mo.jpg"));
  
          
  /** The current model. */
  protected Model currentModel = null;
  
  
  //--------------------------------------------------------
  /** Displays the properties dialog for the current selection,
  * of the requested class.
  */
  private void displayDialogForSelection(Class pluginType)
    { if (getRightPane() == null)
        return;
      // check which view we're looking at, then act accordingly
      switch (getRightPane().getViewMode())
        {
          case 1:
            // View mode 1 works from the canvas selection. With nothing selected, no dialog opens.
            List cogs = getRightPane().getGraphicalViewManager().getDc().getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
            if (cogs.isEmpty()) return;
            getRightPane().getGraphicalViewManager().getDc().getDiagramCanvasHotSpotPanel().displayGenericDialog(cogs, pluginType);
            break;
          // Mode 2 opens properties for the selected questions and ignores pluginType. Any other
          // mode does nothing.
          case 2:
            getRightPane().getTopLeveleqgc().openPropertiesForSelectedQuestions();
            break;
        }
    }
  
  //---------------------------------------------------------------------
  /**
  * Fixes the combo box to the given size.
  */
  static void forceComboBoxSize(JComboBox combo,  Dimension d)
    { combo.setSize(d);
      combo.setMinimumSize(d);
      combo.setMaximumSize(d);
      combo.setPreferredSize(d);
      combo.setBorder(null);
    }
  
  /**
   * Passing no disabled icon makes the full overload build one from the normal image.
   */
  static void  sortOutModifyBarButtons(JButton button, ImageIcon normalImage, ImageIcon pressedIcon, ImageIcon mouseOver, String tooltipText )
    {  sortOutModifyBarButtons(button, normalImage, pressedIcon, mouseOver, null, tooltipText );
    }
  
  static void  sortOutModifyBarButtons(JButton button, ImageIcon normalImage, ImageIcon pressedIcon, ImageIcon mouseOver, ImageIcon disabledIcon,  String tooltipText )
    {
      button.setOpaque(true);
      button.setIcon(normalImage);
      // An explicit disabled icon wins. A separator keeps its own image so it does not grey out.
      // Any other button gets a greyed copy of its normal image.
      if (disabledIcon != null) button.setDisabledIcon( disabledIcon);
      else if (normalImage.equals(ApplicationToolbar.seperatorImage))
        button.setDisabledIcon( normalImage);
      else
        button.setDisabledIcon( new ImageIcon(GrayFilter.createDisabledImage(normalImage.getImage()))  );
      button.setPressedIcon( pressedIcon);
      button.setRolloverIcon( mouseOver);
      button.setToolTipText( tooltipText);
      button.setBorder(null);
      // The button is pinned to the normal image's size, e.g. a 24x24 image gives a 24x24 button.
      // The pressed and rollover images are shown at that size too.
      Dimension d = new Dimension( normalImage.getIconWidth(), normalImage.getIconHeight());
      button.setMinimumSize( d);
      button.setMaximumSize( d);
      button.setPreferredSize( d);
    }
  
  
  /**  Add buttons to the jToolBar
  */
  protected void addJToolBarButtons()
    {
      // set the background manually
      toolBar.setBackground( new Color(224, 223, 227));

      // Buttons and separators appear in the order these calls are made.
      newModelButton = toolBar.addButton( -1, newModel_uh,  newModel_h, newModel_mo,  newModel_dis, "Create a new model", "new Model", false);
      openModelButton = toolBar.addButton( -1, openModel_uh,  openModel_h, openModel_mo,  openModel_dis, "Open an existing model", "open Model", false);
      saveModelButton = toolBar.addButton( -1, saveModel_uh,  saveModel_h, saveModel_mo,  saveModel_dis, "Save the open model", "save Model", false);
      importModelButton = toolBar.addButton( -1, importModel_uh,  importModel_h, importModel_mo,  importModel_dis, "Import a model", "import Model", false);
      toolBar.addButton( -1, closeModel_uh,  closeModel_h, closeModel_mo,  closeModel_dis, "Close the open model", "close Model", false);
      toolBar.addSeperator( -1);
      importScenariosButton = toolBar.addButton( -1, importScenarios_uh,  importScenarios_h, importScenarios_mo,  importScenarios_dis, "Import cases", "Import Cases", false);
      exportScenariosButton = toolBar.addButton( -1, exportScenarios_uh,  exportScenarios_h, exportScenarios_mo,  exportScenarios_dis, "Export cases", "Export Cases", false);

      toolBar.addSeperator( -1);
      toolBar.addButton( -1, applicationProperties_uh,  applicationProperties_h, applicationProperties_mo,  applicationProperties_dis, "Application properties", "Application Properties", false);
      toolBar.addButton( -1, modelProperties_uh,  modelProperties_h, modelProperties_mo,  modelProperties_dis, "Model properties", "Model Properties", false);

      toolBar.addSeperator( -1);
      toolBar.addSeperator( -1);
      toolBar.addSeperator( -1);
      ApplicationToolbar.ApplicationToolbarButton atb =
        toolBar.addButton( -1, propagateButton_uh,  propagateButton_h, propagateButton_mo,  propagateButton_dis, "Run calculation (Ctrl+R)", "propagate", false);
      atb.getButton().setMnemonic( KeyEvent.VK_R);
      ApplicationToolbar.ApplicationToolbarButton autoprop =
        toolBar.addButton( -1, autopropagate_uh,  autopropagate_h, autopropagate_mo,  autopropagate_dis, "Auto calculate", "AutoPropagate", true);
      // The toggle starts from the stored autoPropagate property, which defaults to "false". Only
      // "true", in any letter case, turns it on.
      autoprop.getButton().setSelected( new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate","false")).booleanValue());
      
      toolBar.addButton( -1, recalculateNPTs_uh,  recalculateNPTs_h, recalculateNPTs_mo,  recalculateNPTs_dis, "Re-calculate all node NPTs", "recalculate NPTS", false);
      toolBar.addSeperator( -1);
      
      sensitivityanalysis = toolBar.addButton( -1, sensitivityanalyser_uh,  sensitivityanalyser_h, sensitivityanalyser_mo,  sensitivityanalyser_dis, "Launch Sensitivity Analyser", "Sensitivity Analyser", false);
      multivariateanalysis = toolBar.addButton( -1, multivariateanalyser_uh,  multivariateanalyser_h, multivariateanalyser_mo,  multivariateanalyser_dis, "Launch Multivariate Analyser", "Multivariate Analyser", false);
      voiAnalysis = toolBar.addButton( -1, voi_uh,  voi_h, voi_mo,  voi_dis, "Launch Value of Information Analyser", "Value of Information Analyser", false);
      emLearning =  toolBar.addButton( -1, emlearning_uh,  emlearning_h, emlearning_mo,  emlearning_dis, "Launch Learning", "Launch Learning", false);

      convolution =  toolBar.addButton( -1, convolution_uh,  convolution_h, convolution_mo,  convolution_dis, "Launch Compound Sum Analysis", "CONVOLUTION", false);

      hidAnalysis = toolBar.addButton( -1, hid_uh,  hid_h, hid_mo,  hid_dis, "Launch Hybrid Influence Diagram Analyser", "Hybrid Influence Diagram Analyser", false);
      toolBar.addSeperator( -1);

      toolBar.addButton( -1, help_uh,  help_h, help_mo,  help_dis, "Open User Manual", "Help", false);
     
      cloudPortal = toolBar.addButton( -1, cloud_uh,  cloud_h, cloud_mo,  cloud_dis, "vendor.example cloud services portal", "weltevik.ai cloud service", false);

      // The frame registers as listener once every button exists.
      toolBar.addApplicationToolbarListener( this);
      
    }
  
    private void jMenuCreateNewFromDefault_actionPerformed(ActionEvent e)
    { try
          {
          if (currentModel != null)
            {
            int response = JOptionPane.showConfirmDialog( Logger.getTopLevelComponent(), "All currently open models will be closed. Continue?", "Confirm Create New Model", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
            if (response == JOptionPane.CANCEL_OPTION)
              return;
            }
          // Closes the current model before the default is loaded, whether or not a model was
          // open.
          closeModel();
          
            getGlassPane().setVisible( true);
            checkForDefaultModel();
            setTitle( applicationDisplayName);
          } catch (Exception ex)
          {
            JOptionPane.showMessageDialog(this, "There was a problem creating a new Model from default", "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace( Logger.err());
          } finally
          {
            // Hidden in finally, so the glass pane never stays up after a failure or a cancel.
            getGlassPane().setVisible( false);
          }
    }
  
    private void jMenuCreateNew_actionPerformed(ActionEvent e)
    { createNewModelFunctionRequested();
    }
  
  private void createNewModelFunctionRequested()
    {
      try
        {
          // The question is asked only when a model is open. With none open, creation goes
          // straight ahead.
          if (currentModel != null)
            {
              int response = JOptionPane.showConfirmDialog( Logger.getTopLevelComponent(), "All currently open models will be closed. Continue?", "Confirm Create New Model", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
              if (response == JOptionPane.CANCEL_OPTION)
                return;
            }
          createAndOpenNewModel();
        }
      catch (Exception ex)
        {
          JOptionPane.showMessageDialog(this, "There was a problem creating a new model", "IO Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace( Logger.err());
        } finally
        {
          // The glass pane is hidden here even though this method never shows it.
          getGlassPane().setVisible( false);
        }
    }
  
  
  private void newmodelRequested()
  {
  }
  
  
  private void jMenuConfigureTreeSchema_actionPerformed(ActionEvent e)
    {
      if (currentModel != null)
        {
        }
    }
  
  // Asks for an HTML file and generates the report into it
  private void JMenuGenerateReport_actionPerformed(ActionEvent e)
    {
      try
        {
          String file2save = null;
          MinervaFileFilter filter = new MinervaFileFilter( FileHandler.getHTMLExtensions(), "HTML Files", FileHandler.getCurrentDir());
          file2save = filter.getFileToSave( this);
          // A null name means the save dialog was dismissed, so no report is written.
          if (file2save == null) return;
          file2save = FileHandler.appendFileExtension( file2save, "html");
          // The wait cursor is reset in the finally block, even if generation or the browser
          // launch fails.
          setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
          _generateReport(file2save);
          int option = JOptionPane.showConfirmDialog(this, "Report generated successfully.\nWould you like to view the report now?", "View generated report?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (option == JOptionPane.YES_OPTION)
            BrowserControl.displayURL("file://" + file2save);
          // The remembered directory moves only after a successful report. Any exception before
          // this line leaves it unchanged.
          FileHandler.setCurrentDir( new File(file2save).getParentFile().getPath());
        } catch(Exception ex)
        {
          JOptionPane.showMessageDialog(this, "There was a problem generating the report: " + ex, "Report Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace( Logger.err());
        } finally
        {
          setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
        }
    }
  
  private void jMenuItemExportCSV_actionPerformed(ActionEvent e)
  {
    try
    {
      exportCSV();
    } catch(Exception ex)
    {
    JOptionPane.showMessageDialog(this, "There was a problem exporting the stats: " + ex, "Export Error", JOptionPane.ERROR_MESSAGE);
    ex.printStackTrace( Logger.err());
    } finally
    {
      // The glass pane is cleared whether or not the export succeeds.
      getGlassPane().setVisible( false);
    }
  }
  
  /** Removes all GUI elements for a particular model.
  */
  protected void removeGUIForModel()
    {
      if (leftPane != null)
        {
          // The component is detached from the split pane before it is destroyed, so the pane
          // never holds a destroyed component.
          splitPane.setLefthandComponent( null);
          leftPane.destroy();
        }
      if (rightPane != null)
        {
          // The right pane's buttons live on the shared main toolbar, so they are removed from it
          // here. Otherwise they would outlive the model.
          rightPane.getGraphicalViewManager().removeToolbarButtons( toolBar);
          rightPane.getGraphicalViewManager().clearViewSettings();
          rightPane.getMp().removeToolbarButtons( toolBar);
               // - these are menus to the main menubar
          jMenuBar.remove( 2);
          // Each remove(2) shifts the later menus one place left, so four calls at index 2 take
          // out the menus that sat at indices 2, 3, 4 and 5. The menus must stay in that position,
          // and the count must match the number of menus added for the model.
          jMenuBar.remove( 2);
          jMenuBar.remove( 2);
          jMenuBar.remove( 2);

          splitPane.setRightthandComponent( null);
          rightPane.destroy();
        }
      // Both panes are nulled so that a second call skips both blocks.
      leftPane = null;
      rightPane = null;
    }
  
  private void jMenuProperties_actionPerformed(ActionEvent e)
    {
      applicationPropertiesRequested();
    }
  
  private void applicationPropertiesRequested()
    {
      boolean chalOk = true;
      
      if (!chalOk )
        { Logger.out().println("C3 Failed");
          JOptionPane.showMessageDialog(this, "Licensing Error - Application Properties will not be opened", "Licensing Error", JOptionPane.ERROR_MESSAGE);
        }
      else
        { GenericDialogGC gd = new GenericDialogGC();
          gd.addPlugin(new PluginAdvanced(), true);
          gd.setTitle("Application Properties");
          gd.showModal((JFrame) GUIComponent.getTopLevelComponent( this));
          
        }
  }
  
      private void jMenuAutoCalculation_actionPerformed(ActionEvent e)
      {
        setAutoPropagate( jMenuAutoCalculation.isSelected());
      }
  
  
  /**
   * Keeps the stored property, the toolbar toggle and the menu item in step, so any of the three
   * can change auto-propagation.
   */
  private void setAutoPropagate( boolean auto)
    {
      MinervaProperties.setProperty("uk.co.weltevik.minerva.autoPropagate", new Boolean(auto).toString()); 
      // Looks the button up by the name "AutoPropagate" given when it was added. Renaming it in
      // one place but not the other breaks this lookup.
      ApplicationToolbar.ApplicationToolbarButton atbb = toolBar.getToolbarButtonbyName("AutoPropagate");
      atbb.getButton().setSelected( auto); 
      jMenuAutoCalculation.setSelected(auto);
    }
  
  private void jMenuModelProperties_actionPerformed(ActionEvent e)
    {
      modelPropertiesRequested();
    }
  
  /**
   * Needs an open model: currentModel is dereferenced for its notes.
   */
  private void modelPropertiesRequested()
  { GenericDialogGC gd = new GenericDialogGC();
    gd.addPlugin(new PluginSimulationSettings( currentModel), true);
    gd.addPlugin(new PluginGraphModelProperties( this, monitorDefaults), false);
    gd.addPlugin(new PluginNotes( currentModel.getNotes()), false);
    
    gd.setTitle("Model Properties");
    gd.showModal((JFrame) GUIComponent.getTopLevelComponent( this));
  }
  
  private void openCloudPortal() {
      try {
          BrowserControl.displayURL("https://portal.vendor.example");
      } catch (BrowserControlException bce) {
          JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                  "Could not open https://portal.vendor.example",
                  "IO Error", JOptionPane.ERROR_MESSAGE);
          bce.printStackTrace(Logger.err());
      }
  }
  
  private void jMenuRunOldNonDDCalculate_actionPerformed(ActionEvent e)
  {
      try
      {
          // The glass pane blocks input while propagation runs. The finally block removes it on
          // success and on every error path.
          getGlassPane().setVisible(true);

          // Clears the inconsistent-evidence flag left by an earlier run before propagating again.
          // This assumes a right pane is present.
          rightPane.setEvidenceIsInconsistant(false);
          runPropagation();

      } catch (InconsistentEvidenceException e1)
      {
          JOptionPane.showMessageDialog(this, "An inconsistent evidence error was encountered during propagation. : " + e1.getInformationMessage(), "Inconsistent Evidence Error", JOptionPane.ERROR_MESSAGE);
          e1.printStackTrace(Logger.err());
      } catch (MessagePassingLinkException mple)
      {
          JOptionPane.showMessageDialog(this, mple.getMessage(), "Message Passing Link Error", JOptionPane.ERROR_MESSAGE);
          mple.printStackTrace(Logger.err());
      } catch (PropagationException e1)
      {
          JOptionPane.showMessageDialog(this, "There was a problem propagating. " + e1, "Propagation Error", JOptionPane.ERROR_MESSAGE);
          e1.printStackTrace(Logger.err());
      } catch(PropagationTerminatedException pte) {
          // A terminated propagation is only logged, with no error dialog.
          Logger.out().println(pte.getMessage());
      } finally
      {
          getGlassPane().setVisible(false);
      }
      
  }
  
  /**
   * Only a Yes answer propagates. No, or closing the dialog, returns normally with nothing run.
   * Propagation errors pass on to the caller.
   */
  protected void runPropagation()
  throws MessagePassingLinkException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException
  {
              // The prompt shows the model's calculation estimate before any work starts, so a
              // model must be open.
              int choice = JOptionPane.showConfirmDialog(this,"The requested process can take several minutes \ndependent on the number of calculations.  \n\n" +
              "This process will take " + currentModel.getPropagationCalculationEstimate() + " calculations.  \n" +
              "Do you wish to continue?",
              "Continue?", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
  boolean propagate = false;
              if (choice == JOptionPane.YES_OPTION)
              {
              propagate = true;
              }
              if (propagate) currentModel.propagate(null, null);   
  }
  
  
    /**
     * Runs DD propagation on every extended BN of the current model that
     * needs recalculating, together with its ancestors.
     */
  protected void runDDPropagation()
  {
  // Collects only the extended BNs that need recalculating. Ancestors are added by the
  // WITH_ANCESTORS flag, not here. An empty list is still passed on.
  List exbns = new ArrayList();
  for (ExtendedBN ebn : currentModel.getExtendedBNList().getExtendedBNs())
  {
      if (currentModel.isEbnRecalculationRequired(ebn)) exbns.add(ebn);
  }
      runDDPropagation(exbns, Model.PropagationFlag.WITH_ANCESTORS);
  }
}
