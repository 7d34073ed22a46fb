/*
 * Builds a settings-style panel with three parts: a left navigation panel, a right area that shows
 * one selected plugin, and a bottom bar holding the Cancel, Apply and OK buttons. Each plugin is
 * added both to an internal list and to the left panel at the same position, and that list index
 * is what selection works by. OK and Apply go through every plugin, and each one that reports
 * differences is applied and, on success, saved. The button handlers use parentFrame, so showModal
 * must have created the dialog first.
 */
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

public class GenericDialogGC extends GUIComponent {

	/**
	 * Pixel width of the left pane; the right pane starts at this x and takes the rest of the
	 * panel width.
	 */
	protected static final int leftHandPaneWidth = 145;
	/**
	 * Pixel height of the bottom button bar; both side panes get the panel height minus this.
	 */
	private static final int buttonbarHeight = 34;
	public static final int DEFAULT_FONTSIZE = 11;

	/**
	 * Holds GenericDialogPluginGC entries in the same order as the left panel, so a list index
	 * identifies a plugin for setCurrentPlugin.
	 */
	private List plugins = new ArrayList();
	/**
	 * The plugin currently placed in the right frame, or null when none is selected.
	 */
	private GenericDialogPluginGC currentPlugin = null;

	// UI Objects

	JDialog parentFrame = null;
	BorderLayout bl1 = new BorderLayout();
	BorderLayout bl2 = new BorderLayout();

	JPanel leftHandFrame = new JPanel(bl1);
	JPanel rightHandFrame = new JPanel(bl2);
	JPanel buttonBar = new JPanel();
	JButton JButtonOK = new JButton("OK");
	JButton JButtonCancel = new JButton("Cancel");
	JButton JButtonApply = new JButton("Apply");
	GDLeftSidePanelGC leftPanel = new GDLeftSidePanelGC(this);
	String title = "";

	public static final Color borderColour = Color.gray;

	public GenericDialogGC() {
		jbInit();
	}

	void jbInit() {

		getBackgroundComponent().setOpaque(true);
		getBackgroundComponent().setBackground(Color.white);
		add(leftHandFrame);
		leftHandFrame.setBackground(Color.lightGray);
		add(rightHandFrame);
		rightHandFrame.setBackground(Color.white);
		add(buttonBar);
		// With no layout manager, the buttons appear only where resizeContents reshapes them.
		buttonBar.setLayout(null);
		buttonBar.add(JButtonOK);
		buttonBar.add(JButtonCancel);
		buttonBar.add(JButtonApply);
		leftHandFrame.add(leftPanel, BorderLayout.CENTER);

		JButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				oKButton_Pressed(arg0);
			}
		});
		JButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cancelButton_Pressed(arg0);
			}
		});
		JButtonApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				applyButton_Pressed(arg0);
			}
		});
	}

	public void resizeContents() {

		int buttonBuffer = 5;
		int buttonWidth = 80;

		if (preResizeCodeProcessing()) {

			leftHandFrame.reshape(0, 0, leftHandPaneWidth, getPanelHeight()
					- buttonbarHeight);
			rightHandFrame.reshape(leftHandPaneWidth, 0, getPanelWidth()
					- leftHandPaneWidth, leftHandFrame.getHeight());
			if (currentPlugin != null) {
				currentPlugin.resizeContents();
			}

			buttonBar.reshape(0, getPanelHeight() - buttonbarHeight,
					getPanelWidth(), buttonbarHeight);

			// For a 600 px wide panel the buttons are 24 px high, Cancel sits at x 5, OK at 515
			// and Apply at 430, leaving a 5 px gap to the left of OK.
			int buttonHeight = buttonbarHeight - (2 * buttonBuffer);
			JButtonCancel.reshape(buttonBuffer, buttonBuffer, buttonWidth,
					buttonHeight);
			JButtonOK.reshape(getPanelWidth() - (buttonWidth + buttonBuffer),
					buttonBuffer, buttonWidth, buttonHeight);
			JButtonApply.reshape(getPanelWidth()
					- ((buttonWidth * 2) + (buttonBuffer * 2)), buttonBuffer,
					buttonWidth, buttonHeight);

			leftPanel.resizeContents();

			// Each time postResizeProcessing returns true, the whole layout pass runs again.
			if (postResizeProcessing()) {
				resizeContents();
			}
		}
	}
	
	public JDialog getParentFrame() {
		return parentFrame;
	}
	
	public void showModal(JFrame sourceFrame, ComponentListener cl){
		if (parentFrame != null)
			parentFrame.dispose();
		JDialog frame = new JDialog(sourceFrame);
		frame.addComponentListener(cl);
		frame.getContentPane().add(this);
		parentFrame = frame;
		
		// frameSize is read before setSize, so the location offsets use the dialog's size at
		// construction, not the size chosen below.
		Dimension frameSize = frame.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		double screenWidth = new Double(screenSize.getWidth());
		double screenHeight = new Double(screenSize.getHeight());
		
		// A 1920x1200 screen gets 750x800, a 1280x1024 screen gets 600x600, and a 1024x768 screen
		// falls through to 600x500.
		if(screenWidth > 1680 && screenHeight > 1024){
			frame.setSize(750, 800);
			frame.setLocation((screenSize.width - frameSize.width) /3,
					(screenSize.height - frameSize.height) / 6);
		} else if(screenWidth > 1024 && screenWidth <= 1680 && screenHeight > 800){
			frame.setSize(600, 600);
			frame.setLocation((screenSize.width - frameSize.width) /4,
					(screenSize.height - frameSize.height) / 6);
		} else {
			frame.setSize(600, 500);
			frame.setLocation((screenSize.width - frameSize.width) /4,
					(screenSize.height - frameSize.height) / 6);
		}
		// Because the dialog is modal, show blocks the caller until the dialog is hidden, for
		// example by OK or Cancel.
		frame.setModal(true);
		frame.setTitle(title);
		frame.show();
	}
	
	public void showModal(JFrame sourceFrame) {
		if (parentFrame != null)
			parentFrame.dispose();
		JDialog frame = new JDialog(sourceFrame);
		
		frame.getContentPane().add(this);
		parentFrame = frame;
		frame.setModal(true);
		
		
		// The size is set before it is read, so centering uses 650x550; on a 1920x1080 screen the
		// dialog lands at (635, 265).
		frame.setSize(650, 550);
		Dimension frameSize = frame.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		frame.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
		
		frame.setTitle(title);
		frame.show();
	}

	public void destroy() {
		int i;
		GenericDialogPluginGC gdpgc;
		for (i = 0; i < plugins.size(); i++) {
			gdpgc = (GenericDialogPluginGC) plugins.get(i);
			gdpgc.destroy();
		}
		currentPlugin = null;
		plugins.clear();
		// The left panel is destroyed and detached only after every plugin has been destroyed and
		// the list cleared.
		leftPanel.destroy();
		leftHandFrame.remove(leftPanel);
	}

	public void addPlugin(GenericDialogPluginGC plugin, int position,
			boolean autoSelect) {
		leftPanel.addPlugin(plugin, position);
		// position must be between 0 and the list size, otherwise List.add throws
		// IndexOutOfBoundsException, and the left panel has by then already received the plugin.
		plugins.add(position, plugin);
		if (autoSelect)
			setCurrentPlugin(position);
		resizeContents();
	}

	public void addPlugin(GenericDialogPluginGC plugin, boolean autoSelect) {
		addPlugin(plugin, plugins.size(), autoSelect);
	}

	public void removePlugin(GenericDialogPluginGC plugin) {
		// Lookup uses equals, and a plugin that is not in the list is silently ignored.
		int selPlugin = plugins.indexOf(plugin);
		if (selPlugin > -1) {
			leftPanel.removePlugin(plugin);
			rightHandFrame.remove(plugin);
			plugins.remove(plugin);
			if (plugin == currentPlugin)
				currentPlugin = null;
			plugin.destroy();
		}
	}
	
	public void removeAllPlugins() {
		GenericDialogPluginGC plugin;
		// Each removePlugin call shrinks the list, so index 0 is always the next plugin to remove.
		while (plugins.size() > 0) {
			plugin = (GenericDialogPluginGC) plugins.get(0);
			removePlugin(plugin);
		}
		currentPlugin = null;
	}

	public void setCurrentPlugin(int pluginPositionInList) {
		// Pending changes in all plugins are applied before the switch, and the current plugin is
		// deselected even if the index turns out to be out of range below.
		UpdateAllPlugins();
		if (currentPlugin != null) {
			currentPlugin.displayAsSelected(false);
			if (currentPlugin.MustUpdateAfterEdit && currentPlugin.isDifferent()) {
				currentPlugin.applyButtonPressed();
				currentPlugin.saveConfig();
			}
		}
		if (plugins.size() <= pluginPositionInList)
			return;
		GenericDialogPluginGC selPlugin = (GenericDialogPluginGC) plugins
				.get(pluginPositionInList);
		selPlugin.setVisited(true);
		// Reselecting the plugin already shown skips the swap and relayout.
		if (!selPlugin.equals(currentPlugin)) {
			if (currentPlugin != null) {
				rightHandFrame.remove(currentPlugin);
				// The new plugin is marked selected here only when an earlier plugin existed.
				selPlugin.displayAsSelected(true);
			}
			rightHandFrame.add(selPlugin, BorderLayout.CENTER);
			// A true result from configureOnSelection undoes the switch and keeps the old plugin
			// in place.
			boolean discard = selPlugin.configureOnSelection();
			// If discarding, put the old panel back
			if (discard && currentPlugin != null) {
				selPlugin.displayAsSelected(false);
				rightHandFrame.remove(selPlugin);
				rightHandFrame.add(currentPlugin, BorderLayout.CENTER);
				currentPlugin.displayAsSelected(true);
			} else
				currentPlugin = selPlugin;
			resizeContents();
		}
	}

	public List getPlugins() {
		return plugins;
	}

	public void UpdateAllPlugins() {
		GenericDialogPluginGC plugin;
		boolean canCloseDialog = true;
		boolean forceUpdate = false;

		for (int i = 0; i < plugins.size(); i++) {
			plugin = (GenericDialogPluginGC) plugins.get(i);
			// The flag is captured before applyButtonPressed so that it can be restored when the
			// apply fails.
			forceUpdate = plugin.isForceUpdateOnIsApply();
			if (plugin.isDifferent()) {
				canCloseDialog = plugin.applyButtonPressed();
				if (canCloseDialog)
					plugin.saveConfig();
				else
					plugin.setForceUpdateOnIsApply(forceUpdate);
			}
		}

	}

	public void oKButton_Pressed(ActionEvent e) {
		
		try {

			// The glass pane is hidden both here and in finally, so it ends hidden even if a
			// plugin throws.
			parentFrame.getGlassPane().setVisible(false);
			GenericDialogPluginGC plugin;
			boolean canCloseDialog = true;
			boolean forceUpdate = false;
			// hide if canApply i.e. no errors
			for (int i = 0; i < plugins.size(); i++) {
				plugin = (GenericDialogPluginGC) plugins.get(i);
				forceUpdate = plugin.isForceUpdateOnIsApply();
				if (plugin.isDifferent()) {
					boolean result = plugin.applyButtonPressed();
					if (result)
						plugin.saveConfig();
					else {
						canCloseDialog = false;
						plugin.setForceUpdateOnIsApply(forceUpdate);
					}
				}

			}
			// The dialog closes only if every plugin that had changes applied successfully.
			if (canCloseDialog)
				parentFrame.setVisible(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			parentFrame.getGlassPane().setVisible(false);
		}
		
	}

	public void cancelButton_Pressed(ActionEvent e) {
		
		// Hides the dialog without applying or saving any plugin changes.
		parentFrame.hide();
		
	}

	public void applyButton_Pressed(ActionEvent e) {
		
		// Works like OK except that it never hides the dialog, so a failed plugin just keeps its
		// restored force-update flag.
		try {

			parentFrame.getGlassPane().setVisible(false);
			
			GenericDialogPluginGC plugin;
			boolean forceUpdate = false;
			for (int i = 0; i < plugins.size(); i++) {
				plugin = (GenericDialogPluginGC) plugins.get(i);
				forceUpdate = plugin.isForceUpdateOnIsApply();
				if (plugin.isDifferent()) {
					boolean result = plugin.applyButtonPressed();
					if (result)
						plugin.saveConfig();
					else
						plugin.setForceUpdateOnIsApply(forceUpdate);
				}
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void hideApplyButton(boolean hide) {
		// Passing true hides the button, and resizeContents still positions it while hidden.
		JButtonApply.setVisible(!hide);
	}

	public void hideCancelButton(boolean hide) {
		JButtonCancel.setVisible(!hide);
	}

	public void hideOKButton(boolean hide) {
		JButtonOK.setVisible(!hide);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// The title is read only when showModal builds the dialog, so setting it later does not
		// change a dialog that is already open.
		this.title = title;
	}
}
