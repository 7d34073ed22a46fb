package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.Environment;

	/**
	 * A reusable GUI component that shows a set of plugins, selectable from a left
	 * hand panel, together with OK, Cancel and Apply buttons.
	 */
	public class GenericDialogGC extends GUIComponent
	{
		/**
		 * How wide to make the left hand selection panel, in the generic dialog setup
		 */
		protected static final int leftHandPaneWidth = 145;
		
		private static final int buttonbarHeight = 34;
		
		/**
		 * The default font size that we'll use for these Generic Dialog GUI components
		 */
		public static final int DEFAULT_FONTSIZE = 11;
		
		/**
		 * The list of plugins that this dialog uses
		 */
		private List plugins = new ArrayList();
		
		/**
		 * The plugin object that is currently selected 
		 */
		private GenericDialogPluginGC currentPlugin = null;

		JDialog parentFrame = null;		
		
		BorderLayout bl1 = new BorderLayout();
		BorderLayout bl2 = new BorderLayout();
		
		
		JPanel leftHandFrame = new JPanel(bl1);
		JPanel rightHandFrame = new JPanel(bl2);
		JPanel buttonBar = new JPanel();
		JButton JButtonOK = new JButton ("OK");		
		JButton JButtonCancel = new JButton ("Cancel");
		JButton JButtonApply = new JButton ("Apply");
		
		GDLeftSidePanelGC leftPanel = new GDLeftSidePanelGC(this);
		
		String title = "";
		
		public static final Color borderColour = Color.gray;
		
		public GenericDialogGC ()
		{			
            jbInit();			
		}	
		
		void jbInit()
		{
		    getBackgroundComponent().setOpaque(true);
		    getBackgroundComponent().setBackground(Color.white);
		    
		    add (leftHandFrame);
		    leftHandFrame.setBackground (Color.lightGray);
		    
		    add (rightHandFrame);		    
		    rightHandFrame.setBackground (Color.white);
		    
		    add (buttonBar);		
		    
		    // now laying out components in the button bar...
		    buttonBar.setLayout(null);
		    		    
		    buttonBar.add(JButtonOK);
		    buttonBar.add(JButtonCancel);
		    buttonBar.add(JButtonApply);
		 
		    // Add the left hand panel to the left hand frame...
		    leftHandFrame.add(leftPanel, BorderLayout.CENTER);
		    
		    JButtonOK.addActionListener(new ActionListener()
		    {
		        public void actionPerformed(ActionEvent event)
		        {
				    oKButton_Pressed(event);
		        }
		    });
		    
		    JButtonCancel.addActionListener(new ActionListener()
		    {
		        public void actionPerformed(ActionEvent event)
		        {
		        	cancelButton_Pressed(event);
		        }
		    });	
		    
		    JButtonApply.addActionListener(new ActionListener()
		    {
		        public void actionPerformed(ActionEvent event)
		        {
		        	applyButton_Pressed(event);
		        }
		    });			    
		}
		
		/**
		 * Resizes and repositions the components within the generic dialog frame so 
		 * that the current size is as expected/ looks OK...
		 */
		public void resizeContents ()
		{
		    int buttonBuffer = 5;
		    
		    int buttonWidth = 80;
		    
			if (preResizeCodeProcessing())
			{
			    // now setting the size of the top level frames...
			    leftHandFrame.reshape(0, 0, leftHandPaneWidth, getPanelHeight() - buttonbarHeight);
			    // The right frame takes the width left after the 145-pixel left pane, and the same
			    // height above the 34-pixel button bar.
			    rightHandFrame.reshape (leftHandPaneWidth, 0, getPanelWidth() - leftHandPaneWidth, leftHandFrame.getHeight());			    
			    
			    if (currentPlugin != null)
			        // resize the current plugin...
			    	currentPlugin.resizeContents();			    
			    
			    buttonBar.reshape(0, getPanelHeight() - buttonbarHeight, this.getPanelWidth(), buttonbarHeight);
			    
			    // With a 5-pixel buffer, the buttons are 34 - 10 = 24 pixels high.
			    int buttonHeight = buttonbarHeight - 2*buttonBuffer;
			    
		        JButtonCancel.reshape(buttonBuffer, buttonBuffer, buttonWidth, buttonHeight);
		        JButtonOK.reshape(getPanelWidth() - (buttonWidth + buttonBuffer), buttonBuffer, buttonWidth, buttonHeight);
		        // Apply sits one button width plus one buffer to the left of OK. Cancel is pinned
		        // at the left edge.
		        JButtonApply.reshape(getPanelWidth() - (2*buttonWidth + 2*buttonBuffer), buttonBuffer, buttonWidth, buttonHeight);
			    
			    leftPanel.resizeContents();
				
				
				// Tidy up locally (released held memory etc.)...
				if (postResizeProcessing()) 
				{
					resizeContents();
				}
			}
		}
		
		public JDialog getParentFrame()
		{
			return parentFrame;
		}
		
		
		/**
		 * Tweaked method to show the current Generic Dialog GC in a modal way, in a dialog 
		 * that only has to fit itself
		 */
		public void showModal (JFrame sourceFrame)
		{			
			// Any earlier dialog is disposed so that only one host frame holds this component.
			if (parentFrame != null)
			    parentFrame.dispose();
			
			JDialog frame = new JDialog(sourceFrame);
			frame.getContentPane().add(this);
				
			parentFrame = frame;
			
            frame.setModal(true);
			
			frame.setSize(650, 550);
			
			Dimension frameSize = frame.getSize();
			
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			// The dialog is centred on screen. On a 1280x1024 screen a 650x550 dialog sits at
			// (315, 237).
			frame.setLocation ((dimension.width - frameSize.width) / 2, (dimension.height - frameSize.height) / 2);
			
			frame.setTitle(title);
				
			// The dialog is modal, so show blocks until it is hidden.
			frame.show();
		}
		
		/**
		 * Tweaked method to show the current Generic Dialog GC in a modal way, in a dialog 
		 * that only has to fit itself. This variant also has to take into account the current resolution 
		 * of the user's monitor.
		 */
		public void showModal (JFrame sourceFrame, ComponentListener cl)
		{			
			if (parentFrame != null)
			    parentFrame.dispose();
			
			JDialog frame = new JDialog(sourceFrame);
			
			frame.addComponentListener(cl);
			
			frame.getContentPane().add(this);

			parentFrame = frame;
			
			// The size is read before setSize, so the centring math uses the size of the new
			// dialog, not the size chosen below.
			Dimension frameSize = frame.getSize();
			
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			double screenWidth = new Double(dimension.getWidth());
			double screenHeight = new Double(dimension.getHeight());
			
			// Screens wider than 1680 and taller than 1024 get a 750x800 dialog. Medium screens
			// get 600x600, and all others get 600x500.
			if (screenWidth > 1680 && screenHeight > 1024)
			{
			    frame.setSize(750, 800);
			    frame.setLocation ((dimension.width - frameSize.width) / 3, (dimension.height - frameSize.height) / 6);
			}
			else if (screenWidth > 1024 && screenWidth <= 1680 && screenHeight > 800)
			{
			    frame.setSize(600, 600);
			    frame.setLocation ((dimension.width - frameSize.width) / 4, (dimension.height - frameSize.height) / 6);
			}
			else
			{
			    frame.setSize(600, 500);
			    frame.setLocation ((dimension.width - frameSize.width) / 4, (dimension.height - frameSize.height) / 6);
			}
			
			frame.setModal(true);
			
			frame.setTitle(title);
				
			frame.show();
		}
		
		/**
		 * Takes an entirely self contained approach to destroying itself, 
		 * & all other screen objects that are probably only used by it.
		 */   
		public void destroy()
		{
		    for (int i = 0; i < plugins.size(); i++)
		        // destroy plugin...
		        ((GenericDialogPluginGC)plugins.get(i)).destroy();
		    
		    currentPlugin = null;
		   
		    plugins.clear();
		    
		    // now destroying Left hand panel contents...
		    leftPanel.destroy();
		    // The left panel is destroyed after all plugins are destroyed and the lists are
		    // cleared.
		    leftHandFrame.remove(leftPanel);
		}

		/**
		 * Adds a plugin to this dialog frame. These plugins show their own tab 
		 * and it's up to each plugin to decide what goes into the dialog frame area...
		 * @param plugin
		 */
		public void addPlugin (GenericDialogPluginGC plugin, int position, boolean autoSelect)
		{
		    leftPanel.addPlugin(plugin, position);
			// Both lists are filled at the same position, which keeps the left panel's button
			// indices aligned with the dialog's plugin indices. The position must lie between 0
			// and size, otherwise add throws.
			plugins.add(position, plugin);
			
			if (autoSelect)
			    setCurrentPlugin (position);
			
			resizeContents();
		}
		
		/**
		 * Adds a plugin to the end of the plugin list of this dialog frame.
		 */
		public void addPlugin (GenericDialogPluginGC plugin, boolean autoSelect)
		{
		    addPlugin(plugin, plugins.size(), autoSelect);
		}
		
		/**
		 * Removes and destroys given plugin from this dialog frame. 
		 * @param plugin
		 */
		public void removePlugin (GenericDialogPluginGC plugin)
		{
		    int selPlugin = plugins.indexOf(plugin);
			
			if (selPlugin > -1)
			{
				leftPanel.removePlugin(plugin);
				rightHandFrame.remove(plugin);
				// Removal runs through the left panel first, so its list stays aligned with this
				// one.
				plugins.remove(plugin);
				if (plugin == currentPlugin)
					currentPlugin = null;
				
				// now deregister and destroy the panel...
				plugin.destroy();
			}
		}
		
		/**
		 * Removes and destroys all plugins from this dialog frame.
		 */
		public void removeAllPlugins()
		{
		    // Each removePlugin call shrinks the list, so index 0 is always the next plugin to
		    // remove.
		    while (plugins.size() > 0)
		    {
		        GenericDialogPluginGC plugin = (GenericDialogPluginGC) plugins.get(0);
		        removePlugin(plugin);
		    }
		    
		    currentPlugin = null;
		}
				
		/**
		 * Sets the effective plugin and takes appropriate actions to ensure that all is as it should be
		 * @param pluginPositionInList which entry in plugins list to make effective
		 */
		public void setCurrentPlugin (int pluginPositionInList)
		{
		    // Changes pending in every plugin are applied before the selection moves, even if the
		    // same plugin is picked again.
		    UpdateAllPlugins();
		    
		    if (currentPlugin != null)
			{
			    currentPlugin.displayAsSelected(false);
				
				// if the must_update_after_edit flag is set then pending changes are applied and saved...
				if (currentPlugin.MustUpdateAfterEdit && currentPlugin.isDifferent())
				{
					currentPlugin.applyButtonPressed();
					currentPlugin.saveConfig();
				}
			}
		    
		    // An index past the end is ignored quietly, but a negative index reaches plugins.get
		    // and throws.
		    if (plugins.size() > pluginPositionInList)
		    {
			    GenericDialogPluginGC selPlugin = (GenericDialogPluginGC)plugins.get(pluginPositionInList);
			    
			    selPlugin.setVisited(true);
				
				// The steps below only run when the selection changes, but the visited flag and
				// the pending-change handling above always run.
				if (! selPlugin.equals(currentPlugin))
				{		    
				    if (currentPlugin != null)
				    {
				        rightHandFrame.remove(currentPlugin);
					    // The new plugin is drawn as selected only when one was already current,
					    // so the very first selection is not highlighted here.
					    selPlugin.displayAsSelected(true);
				    }
				    
					// add the plugin to the centre of the right hand frame...
				    rightHandFrame.add(selPlugin, BorderLayout.CENTER);
					
				    boolean discard = selPlugin.configureOnSelection();
				    
					// if the new plugin asks to be discarded, restore the previous one...
					if (discard && currentPlugin != null)
					{
					      selPlugin.displayAsSelected(false);
					      rightHandFrame.remove(selPlugin);
					      rightHandFrame.add(currentPlugin, BorderLayout.CENTER);
					      currentPlugin.displayAsSelected(true);
				    }
					else
					    currentPlugin = selPlugin;
					
					resizeContents();
			    }
		    }
		}
		
		public List getPlugins()
		{
		    return this.plugins;
		}
		
		public void UpdateAllPlugins()
		{
			boolean canCloseDialog = true;
			
			for(int i = 0; i < plugins.size(); i++)
			{
			    GenericDialogPluginGC plugin = (GenericDialogPluginGC) plugins.get(i);
				boolean forceUpdate = plugin.isForceUpdateOnIsApply();
				
				if (plugin.isDifferent())
				{
					// Only the result from the last changed plugin is kept in canCloseDialog. When
					// apply is refused, the saved force-update flag is put back, because
					// applyButtonPressed may change it.
					canCloseDialog = plugin.applyButtonPressed();
					
					if (canCloseDialog)
					    plugin.saveConfig();
					else
						plugin.setForceUpdateOnIsApply(forceUpdate);
				}				
			}		
		}

		/**
		 * Method to deal with OK button being hit...
		 */
		public void oKButton_Pressed (ActionEvent e)
		{		
			// Store any changes first...
			try
			{
				getParentFrame().getGlassPane().setVisible(false);
				
				boolean canCloseDialog = true;
				
				for(int i = 0; i < plugins.size(); i++)
				{
				    GenericDialogPluginGC plugin = (GenericDialogPluginGC) plugins.get(i);
					
				    boolean forceUpdate = plugin.isForceUpdateOnIsApply();
				    
					// ...3rd party apply button code
					if (plugin.isDifferent())
					{
						// Calling UpdateAllPlugins inside the loop applies the other changed
						// plugins too, so later passes may find nothing different. The dialog
						// closes only if every changed plugin that was applied allowed it.
						boolean applied = plugin.applyButtonPressed();
						canCloseDialog = canCloseDialog && applied;
						
						// so that the other plugins get updated too...
						UpdateAllPlugins();						
						
						if (applied)
						    plugin.saveConfig();
						else
							plugin.setForceUpdateOnIsApply(forceUpdate);
					}
				}
				
				if (canCloseDialog)
				    getParentFrame().setVisible(false);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(Environment.err());
			}
			finally
			{
				// The glass pane is hidden even if a plugin throws. This requires showModal to
				// have set parentFrame, otherwise this line throws a NullPointerException.
				getParentFrame().getGlassPane().setVisible(false);
			}	
		}		
		
		public void cancelButton_Pressed (ActionEvent e)
		{		
			getParentFrame().hide();
		}
		
		public void applyButton_Pressed (ActionEvent e)
		{
			// Store any changes first...
			try
			{
				getParentFrame().getGlassPane().setVisible(false);
				
			    for(int i = 0; i < plugins.size(); i++)
			    {
				    GenericDialogPluginGC plugin = (GenericDialogPluginGC) plugins.get(i);
				    boolean forceUpdate = plugin.isForceUpdateOnIsApply();
					
					if (plugin.isDifferent())
					{
						boolean result = plugin.applyButtonPressed();
						
						if (result)
						    plugin.saveConfig();
						else
							plugin.setForceUpdateOnIsApply(forceUpdate);
					}						
			    }
			    
			    // *do not* close the frame now - still needs to be visible...
			}
			catch (Exception ex)
			{
				ex.printStackTrace(Environment.err());
			}
		}
		
		public void hideApplyButton(boolean hide)
		{
		    this.JButtonApply.setVisible(! hide);
		}
		
		public void hideCancelButton(boolean hide)
		{
		    this.JButtonCancel.setVisible(! hide);
		}
		
		public void hideOKButton(boolean hide)
		{
		    this.JButtonOK.setVisible(! hide);
		}

		/**
         * @return Returns the title.
         */
        public String getTitle()
        {
            return title;
        }

        /**
         * @param title The title to set.
         */
        public void setTitle(String title)
        {
            this.title = title;
        }
    
	}
