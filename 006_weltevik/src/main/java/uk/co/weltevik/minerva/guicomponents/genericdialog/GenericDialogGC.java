package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Dialog body with a plugin list on the left, the selected plugin on the right and a bar of
 * Cancel, Apply and OK buttons along the bottom. Plugins are kept in the same order in the list
 * here and in the left panel.
 */
public class GenericDialogGC extends GUIComponent {


	protected static final int			leftHandPaneWidth		= 145;
	private static final int			buttonbarHeight			= 34;
	public static final int				DEFAULT_FONTSIZE		= 11;


	private List			plugins			= new ArrayList();
	private GenericDialogPluginGC			currentPlugin	= null;
	JDialog								parentFrame				= null;
	BorderLayout						bl1						= new BorderLayout();
	BorderLayout						bl2						= new BorderLayout();
	JPanel								leftHandFrame			= new JPanel(bl1);
	JPanel								rightHandFrame			= new JPanel(bl2);
	JPanel								buttonBar				= new JPanel();
	JButton								JButtonOK				= new JButton("OK");
	JButton								JButtonCancel			= new JButton("Cancel");
	JButton								JButtonApply			= new JButton("Apply");
	GDLeftSidePanelGC						leftPanel				= new GDLeftSidePanelGC(this);
	String								title					= "";
	public static final Color borderColour				= Color.gray;


	/** Creates a new instance of <code>GenericDialogGC</code>. */
	public GenericDialogGC()
	{
		jbInit();
	}

	/**
	 * Initialises the dialog GUI.
	 */
	void jbInit()
	{
		getBackgroundComponent().setOpaque(true);
		getBackgroundComponent().setBackground(Color.white);
		add(leftHandFrame);
		leftHandFrame.setBackground(Color.lightGray);
		add(rightHandFrame);
		rightHandFrame.setBackground(Color.white);
		add(buttonBar);
		buttonBar.setLayout(null);
		buttonBar.add(JButtonOK);
		buttonBar.add(JButtonCancel);
		buttonBar.add(JButtonApply);
		leftHandFrame.add(leftPanel, BorderLayout.CENTER);

		JButtonOK.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event)
			{
				oKButton_Pressed(event);
			}

		});

		JButtonCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event)
			{
				cancelButton_Pressed(event);
			}
		});



		JButtonApply.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event)
			{
				applyButton_Pressed(event);
			}
		});



	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.guicomponents.util.GUIComponent#resizeContents()
	 */
	public void resizeContents()
	{
		int buttonBuffer = 5;
		int buttonWidth = 80;

		// deal with any extra processing required on  next 'resize'
		if(preResizeCodeProcessing()){
			// resize the left panel holding the tree
			leftHandFrame.reshape(0, 0, leftHandPaneWidth, getPanelHeight() - buttonbarHeight);
			// The height is read from the left frame after it has just been reshaped, so the left
			// frame must be reshaped first or this pane takes a stale height.
			rightHandFrame.reshape(leftHandPaneWidth, 0, getPanelWidth() - leftHandPaneWidth, leftHandFrame.getHeight());
			if ( currentPlugin != null )
				currentPlugin.resizeContents();
			buttonBar.reshape(0, getPanelHeight() - buttonbarHeight, getPanelWidth(), buttonbarHeight);
			// With a 34 pixel bar and a 5 pixel buffer above and below, each button is 24 pixels
			// high.
			int buttonHeight = buttonbarHeight - (2 * buttonBuffer);
			// Cancel sits at the left edge and OK at the right edge, inset by the buffer.
			JButtonCancel.reshape(buttonBuffer, buttonBuffer, buttonWidth, buttonHeight);
			JButtonOK.reshape(getPanelWidth() - (buttonWidth + buttonBuffer), buttonBuffer, buttonWidth, buttonHeight);
			// Apply sits just left of OK. On a 600 pixel wide panel OK starts at 515 and Apply at
			// 430, which leaves a 5 pixel gap between them.
			JButtonApply.reshape(getPanelWidth() - ((buttonWidth*2) + (buttonBuffer*2)), buttonBuffer, buttonWidth, buttonHeight);
			leftPanel.resizeContents();

			// call this method recursively if there is more work todo
			if(postResizeProcessing()){
				// The layout is run again for as long as postResizeProcessing asks for more work,
				// so that method must eventually return false.
				resizeContents();
			}
		}
	}

	/**
	 * Returns the dialog that currently hosts this component.
	 * @return The hosting dialog, or null if it has not been shown yet.
	 */
	public JDialog getParentFrame()
	{
		return parentFrame;
	}

	/**
	 * Displays the Generic Dialog as a modal window.
	 * @param sourceFrame The frame from which this dialog is launched
	 * @param cl The component listener for re-layouting the modal dialog once the window is open.
	 */
	public void showModal(JFrame sourceFrame, ComponentListener cl)
	{
		// Any earlier host dialog is disposed so this component is only ever inside one dialog at
		// a time.
		if(parentFrame != null)
			parentFrame.dispose();
		JDialog frame = new JDialog(sourceFrame);
		// The listener is added before the size is set, so it also hears the resize done below.
		frame.addComponentListener(cl);
		frame.getContentPane().add(this);
		parentFrame = frame;
		bindCancelEscape(frame);

		frame.getSize();

		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

		//determine screen size
		double screenWidth = new Double(dimension.getWidth()).doubleValue();
		double screenHeight = new Double(dimension.getHeight()).doubleValue();

		//size the window according to the screen size
		if (( screenWidth > 1680 ) && (screenHeight > 1024)) {
			frame.setSize(750,800);
		} else {
			if (( screenWidth > 1024 ) && (screenWidth <= 1680) && (screenHeight > 800)) {
			  frame.setSize(600,600);
			} else {
				frame.setSize(600,500);
			}
		}

		frame.setLocationRelativeTo(MinervaMainFrame.getInstance());
		// Because the dialog is modal, show blocks until the dialog is hidden.
		frame.setModal(true);
		frame.setTitle(title);
		frame.show();
	}

	/**
	 * Displays the Generic Dialog as a modal window. The display
	 * area is preset to 650 x 550.
	 * @param sourceFrame The frame from which this dialog is launched
	 */
	public void showModal(JFrame sourceFrame)
	{
		if(parentFrame != null)
			parentFrame.dispose();
		JDialog frame = new JDialog(sourceFrame);
		frame.getContentPane().add(this);
		parentFrame = frame;
		bindCancelEscape(frame);

		frame.setModal(true);
		frame.setSize(650,550);
		frame.setLocationRelativeTo(MinervaMainFrame.getInstance());
		frame.setTitle(title);
		frame.show();

	}
	/**
	 * Call method when no longer needed by a node. Cleans up all the references to this dialog (including within the plugins).
	 */
	public void destroy()
	{
		// Each plugin is destroyed before the list is cleared, so none keeps a reference back to
		// this dialog.
		for ( int i = 0; i < plugins.size(); i++ )
		{
			GenericDialogPluginGC gdpgc = (GenericDialogPluginGC)plugins.get(i);
			gdpgc.destroy();
		}
		currentPlugin = null;
		plugins.clear();
		leftPanel.destroy();
		leftHandFrame.remove(leftPanel);
	}

	/**
	 * Adds a plugin to this panel at the specified position. Also has option to select it.
	 * @param plugin The plugin to add.
	 * @param position The plugin's position.
	 * @param autoSelect Whether to display this plugin automatically.
	 * @see #addPlugin(GenericDialogPluginGC, boolean)
	 * @see #removePlugin(GenericDialogPluginGC)
	 * @see #removeAllPlugins()
	 * @see #setCurrentPlugin(int)
	 */
	public void addPlugin(GenericDialogPluginGC plugin, int position, boolean autoSelect)
	{
		leftPanel.addPlugin(plugin,position);
		// The left panel is updated before the list. The position must lie between zero and the
		// current plugin count.
		plugins.add(position, plugin );
		if(autoSelect)
			setCurrentPlugin(position);
		resizeContents();
	}


	/**
	 * Adds a plugin to the end of this panel. Also has option to select it.
	 * @param plugin The plugin to add.
	 * @param autoSelect Whether to display this plugin automatically.
	 * @see #addPlugin(GenericDialogPluginGC, int, boolean)
	 * @see #removeAllPlugins()
	 * @see #setCurrentPlugin(int)
	 * @see #removePlugin(GenericDialogPluginGC)
	 */
	public void addPlugin(GenericDialogPluginGC plugin, boolean autoSelect)
	{
		// Appending uses the current count as the position, so the new plugin ends up last.
		addPlugin(plugin, plugins.size(), autoSelect);
	}


	/**
	 * Removes the given plugin from the panel.
	 * @param plugin The plugin to remove.
	 * @see #addPlugin(GenericDialogPluginGC, boolean)
	 * @see #addPlugin(GenericDialogPluginGC, int, boolean)
	 * @see #removeAllPlugins()
	 * @see #setCurrentPlugin(int)
	 */
	public void removePlugin(GenericDialogPluginGC plugin)
	{
		int selPlugin = plugins.indexOf(plugin);
		if (selPlugin > -1)
		{
			leftPanel.removePlugin(plugin);
			rightHandFrame.remove(plugin);
			plugins.remove(plugin);
			if (plugin == currentPlugin)
				currentPlugin = null;
			plugin.destroy();
		}
	}

	/**
	 * Removes all plugins from this panel and from the list of plugins.
	 * @see #addPlugin(GenericDialogPluginGC, boolean)
	 * @see #addPlugin(GenericDialogPluginGC, int, boolean)
	 * @see #removePlugin(GenericDialogPluginGC)
	 * @see #setCurrentPlugin(int)
	 */
	public void removeAllPlugins()
	{
		// This loop ends because removePlugin always takes the plugin at index 0 out of the list.
		while ( plugins.size() > 0)
		{
			GenericDialogPluginGC plugin = (GenericDialogPluginGC)plugins.get(0);
			removePlugin(plugin);
		}
		currentPlugin = null;
	}

	/**
	 * Display the specified plugin on the right hand side.
	 * @param pluginPositionInList Indicates the list position of the plugin to display.
	 */
	public void setCurrentPlugin(int pluginPositionInList)
	{
		UpdateAllPlugins();

		if ( currentPlugin != null )
		{
			currentPlugin.displayAsSelected(false);
			// A plugin flagged to update after editing has its pending changes applied and saved
			// before another plugin is shown.
			if (currentPlugin.MustUpdateAfterEdit && currentPlugin.isDifferent())
			{
					currentPlugin.applyButtonPressed();
					currentPlugin.saveConfig();
			}
		}
		// A position at or beyond the plugin count changes nothing, although all plugins have
		// still been updated above.
		if ( plugins.size() > pluginPositionInList )
		{
			GenericDialogPluginGC selPlugin = (GenericDialogPluginGC)plugins.get(pluginPositionInList);
			selPlugin.setVisited(true);
			// Selecting the plugin that is already shown does nothing more than mark it visited.
			if ( !selPlugin.equals(currentPlugin) )
			{
				if ( currentPlugin != null )
				{
					rightHandFrame.remove(currentPlugin);
					selPlugin.displayAsSelected(true);
				}
				rightHandFrame.add(selPlugin, BorderLayout.CENTER);
				boolean discard = selPlugin.configureOnSelection();
				// If the new plugin refuses selection, the previous one is put back. When nothing
				// was shown before, the new plugin becomes current regardless of that refusal.
				if (discard && (currentPlugin != null))
				{
					selPlugin.displayAsSelected(false);
					rightHandFrame.remove(selPlugin);
					rightHandFrame.add(currentPlugin, BorderLayout.CENTER);
					currentPlugin.displayAsSelected(true);
				} else
				{
					currentPlugin = selPlugin;
				}
				resizeContents();
			}
		}
	}

	/**
	 * Returns the list of plugins contained in this dialog.
	 * @return the list of plugins contained in this dialog.
	 */
	public List getPlugins()
	{
		return plugins;
	}

	/**
	 * Applies the configurable options for all the plugins.
	 */
	public void UpdateAllPlugins(){
		boolean canCloseDialog = true;

		for ( int i = 0; i < plugins.size(); i++ )
		{
			GenericDialogPluginGC plugin = (GenericDialogPluginGC)plugins.get(i);
			boolean forceUpdate=plugin.isForceUpdateOnIsApply();
			if (plugin.isDifferent())
			{
				canCloseDialog = plugin.applyButtonPressed();
				if (canCloseDialog){
					plugin.saveConfig();
				}
				else{
					// When applying fails, the force update flag is set back to the value read
					// before the apply.
					plugin.setForceUpdateOnIsApply(forceUpdate);
				}
			}
		}
	}

	/**
	 * Applies the changed options of all plugins and closes the dialog if applying succeeded.
	 * @param e the event that triggered this method.
	 */
	public void oKButton_Pressed(ActionEvent e)
		{
		try {

			// This method needs showModal to have run first, because it uses the host dialog
			// directly. The finally block hides the glass pane again on every path.
			parentFrame.getGlassPane().setVisible(false);
			boolean canCloseDialog = true;

			for ( int i = 0; i < plugins.size(); i++ )
			{
				GenericDialogPluginGC plugin = (GenericDialogPluginGC)plugins.get(i);
				boolean forceUpdate=plugin.isForceUpdateOnIsApply();
				if (plugin.isDifferent())
				{
					boolean applied = plugin.applyButtonPressed();
					canCloseDialog = canCloseDialog && applied;
					// All other changed plugins are applied as well, each time a changed plugin is
					// met.
					UpdateAllPlugins();
					if (applied){
						plugin.saveConfig();
					}
					else{
						plugin.setForceUpdateOnIsApply(forceUpdate);
					}
				}
			}


			// The dialog is hidden only when every apply result was true. Otherwise it stays
			// open so the user can correct the input.
			if (canCloseDialog){
				parentFrame.setVisible(false);
			}

		}

		catch (Exception ex) {
			ex.printStackTrace(Logger.err());
		} finally {
			//always make sure glass panel is no longer visible
			parentFrame.getGlassPane().setVisible(false);

		}

	}

	/**
	 * Makes the Escape key close the given dialog as the cancel button does.
	 * @param dialog the dialog to bind the key on.
	 */
	public void bindCancelEscape(JDialog dialog)
	{
        // Binding on the root pane with this condition lets Escape work whichever child has focus.
        dialog.getRootPane().registerKeyboardAction(event -> cancelButton_Pressed(event),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Closes the dialog without doing anything.
	 * @param e the event that triggered this method.
	 */
	public void cancelButton_Pressed(ActionEvent e)
	{
		// The dialog is hidden rather than disposed, so showing it again reuses the same host.
		parentFrame.hide();
	}




	/**
	 * Applies the changed options of all plugins without closing the dialog.
	 * @param e the event that triggered this method.
	 */
	public void applyButton_Pressed(ActionEvent e)
	{

		try
		{


			parentFrame.getGlassPane().setVisible(false);
			for ( int i = 0; i < plugins.size(); i++ )
			{
				GenericDialogPluginGC plugin = (GenericDialogPluginGC)plugins.get(i);
				boolean forceUpdate=plugin.isForceUpdateOnIsApply();
				if (plugin.isDifferent()){
				boolean result=plugin.applyButtonPressed();
					if(result)
						plugin.saveConfig();
					else
						plugin.setForceUpdateOnIsApply(forceUpdate);
				}

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace(Logger.err());
		}




	}

	/**
	 * Hides or shows the apply button.
	 * @param hide true if the button is to be hidden, otherwise false.
	 */
	public void hideApplyButton(boolean hide)
	{
		JButtonApply.setVisible(!hide);
	}

	/**
	 * Hides or shows the cancel button.
	 * @param hide true if the button is to be hidden, otherwise false.
	 */
	public void hideCancelButton(boolean hide)
	{
		JButtonCancel.setVisible(!hide);
	}

	/**
	 * Hides or shows the OK button.
	 * @param hide true if the button is to be hidden, otherwise false.
	 */
	public void hideOKButton(boolean hide)
	{
		JButtonOK.setVisible(!hide);
	}

	/**
	 * Returns the title of this dialog box.
	 * @return the title of this dialog box.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets the title of this dialog box.
	 * @param title The new title.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	}
