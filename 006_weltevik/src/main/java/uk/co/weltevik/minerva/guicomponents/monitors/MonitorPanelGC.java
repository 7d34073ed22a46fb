/*
 * Builds a collapsible side panel that holds a vertical stack of chart monitors, each a MonitorGC
 * built over a Model. Every command works on monitorList, the one ordered store of monitors. Index
 * 0 is drawn at the top, and reordering, closing and toggling act on the monitors whose selected
 * flag is set. Commands arrive from the panel's buttons, from the connected menu and from
 * application toolbar buttons. The panel also listens to its monitors, to the connected Model and
 * to the toolbar. Call setClipboard and setMdHelper before addMonitor, and setConnModel before
 * destroy.
 */
package uk.co.weltevik.minerva.guicomponents.monitors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.MonitorDockingHelper;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarEvent;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponentEvent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.ScrollPaneGC;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * A panel containing GC monitors
 */
public class MonitorPanelGC extends GUIComponent implements MonitorGCListener,
		ModelListener, ApplicationToolbarListener {
	// Set up image icons
	
	static ImageIcon dockAllGraphsToMP_uh = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToGraphPanel_uh.jpg"));
	/**
	 * Toolbar icon sets come in threes (uh, h, mo), matching the three icon arguments that
	 * addToolbarButtons passes per button. They are static, so every panel instance shares them.
	 */
	static ImageIcon dockAllGraphsToMP_h = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToGraphPanel_h.jpg"));
	static ImageIcon dockAllGraphsToMP_mo = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToGraphPanel_mo.jpg"));
	static ImageIcon dockAllGraphsToOwnWindow_uh = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToOwnWindow_uh.jpg"));
	static ImageIcon dockAllGraphsToOwnWindow_h = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToOwnWindow_h.jpg"));
	static ImageIcon dockAllGraphsToOwnWindow_mo = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToOwnWindow_mo.jpg"));
	static ImageIcon dockAllGraphsToRiskMap_uh = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToRiskView_uh.jpg"));
	static ImageIcon dockAllGraphsToRiskMap_h = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToRiskView_h.jpg"));
	static ImageIcon dockAllGraphsToRiskMap_mo = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToRiskView_mo.jpg"));
	static ImageIcon moveToMonFront_uh = new ImageIcon(MonitorPanelGC.class.getResource("images/movetoFront_uh.jpg"));
	static ImageIcon moveToMonFront_h = new ImageIcon(MonitorPanelGC.class.getResource("images/movetoFront_h.jpg"));
	static ImageIcon moveToMonFront_mo = new ImageIcon(MonitorPanelGC.class.getResource("images/movetoFront_mo.jpg"));
	static ImageIcon closeGraphs_uh = new ImageIcon(MonitorPanelGC.class.getResource("images/closeAllGraphs_uh.jpg"));
	static ImageIcon closeGraphs_h = new ImageIcon(MonitorPanelGC.class.getResource("images/closeAllGraphs_h.jpg"));
	static ImageIcon closeGraphs_mo = new ImageIcon(MonitorPanelGC.class.getResource("images/closeAllGraphs_mo.jpg"));
	
	
	/**
	 * Set by addToolbarButtons so that destroy can later unregister this panel as a toolbar
	 * listener. It stays null if no toolbar buttons were ever added.
	 */
	ApplicationToolbar atb = null;

	
	/**
	 * These function strings are the keys that tie each toolbar button to its action.
	 * addToolbarButtons registers them, buttonPressed compares against them and
	 * removeToolbarButtons looks buttons up by them, so all three must use the same constant.
	 */
	public static final String TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP = "Dock Chart to MP";
	public static final String TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW = "Dock Charts to own window";
	public static final String TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP = "Dock Charts to Graph view";
	public static final String TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT = "move windowed charts to front";
	public static final String TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS = "close charts";
	
	static ImageIcon moveDownUnPressed = new ImageIcon(MonitorPanelGC.class.getResource("images/moveDown_p.jpg"));
	static ImageIcon moveDownPressed = new ImageIcon(MonitorPanelGC.class.getResource("images/moveDown_h.jpg"));
	static ImageIcon moveUpUnpressed = new ImageIcon(MonitorPanelGC.class.getResource("images/moveUp_h.jpg"));
	static ImageIcon moveUpPressed = new ImageIcon(MonitorPanelGC.class.getResource("images/moveUp_p.jpg"));
	
	static ImageIcon visibleUnPressed = new ImageIcon(MonitorPanelGC.class.getResource("images/visibleButton_p.jpg"));
	static ImageIcon visiblePressed = new ImageIcon(MonitorPanelGC.class.getResource("images/visibleButton_h.jpg"));
	
	static ImageIcon deleteUnpressed = new ImageIcon(MonitorPanelGC.class.getResource("images/deleteButton_p.jpg"));
	static ImageIcon deletePressed = new ImageIcon(MonitorPanelGC.class.getResource("images/deleteButton_h.jpg"));

	/**
	 * The bar fill images are static and jbInit rescales them in place, so each new panel instance
	 * rescales the shared images again.
	 */
	static ImageIcon topbarfill = new ImageIcon(
			MonitorPanelGC.class
					.getResource("images/topBarFillv2.jpg"));
	static ImageIcon underbarfill = new ImageIcon(
			MonitorPanelGC.class
					.getResource("images/underfillbarV2.jpg"));
	
	static ImageIcon expand_uh = new ImageIcon(
			MonitorPanelGC.class
					.getResource("images/expandleftv2_uh.jpg"));
	static ImageIcon expand_h = new ImageIcon(
			MonitorPanelGC.class
					.getResource("images/expandleftv2_h.jpg"));
	static ImageIcon retract_uh = new ImageIcon(
			MonitorPanelGC.class
					.getResource("images/retractleftv2_uh.jpg"));
	static ImageIcon retract_h = new ImageIcon(
			MonitorPanelGC.class
					.getResource("images/retractleftv2_h.jpg"));
	JLabel jLabelTitle = new JLabel("Charts");
	JLabel jLabelTopBar = new JLabel();
	JLabel jLabelUnderBar = new JLabel();
	
	JButton jButtonMoveUpOne = new JButton();
	JButton jButtonMoveDownOne = new JButton();
	JButton jButtonClose = new JButton();
	JButton jButtonSelUnsel = new JButton();
	JButton jButtonRetract = new JButton();
	JButton jbuttonExpand = new JButton();
	
	/**
	 * Declared as JMenuItem but built as a JMenu, so it works as a submenu that holds the four
	 * selection commands.
	 */
	JMenuItem jMenuMonitorPanelControls = new JMenu("Chart Panel");	
	JMenuItem jMenuItemMoveUp = new JMenuItem("Move Selected Chart Up One");
	JMenuItem jMenuItemMoveDown = new JMenuItem("Move Selected Chart Down One");
	JMenuItem jMenuItemClose = new JMenuItem("Close Selected Chart");
	JMenuItem jMenuItemSelectAll = new JMenuItem(
			"Select/Deselect All Charts");
	JMenuItem jMenuItemMoveToFront = new JMenuItem("Move Undocked Charts to Front");
	JMenuItem jMenuCloseAllGraphs = new JMenuItem("Close All Charts");
	JMenu jMenuDocking = new JMenu("Dock All Charts");
	JMenuItem jmenuItemToGraphPanel = new JMenuItem("to Chart Panel");
	JMenuItem jMenuItemToOwnWindow = new JMenuItem("to Own Window");
	 JMenuItem jMenuItemToGraphView = new JMenuItem("to Graph");
	

	/**
	 * Picks between the two layouts in resizeContents. It is changed only through setExpanded,
	 * which also updates the ideal width.
	 */
	private boolean expanded = true;

	ImageIcon monitorPanelwords;
	JLabel JLabelmonitorWords = new JLabel();
	BorderLayout bl = new BorderLayout();
	JPanel containerPanel = new JPanel(bl);
	/**
	 * Scroll container that the monitor components are added to. Only docked (coupled) monitors
	 * are positioned inside it during layout.
	 */
	ScrollPaneGC moniorContainerGC = new ScrollPaneGC(this);
	/**
	 * Holds MonitorGCInterface objects in display order, index 0 at the top.
	 * removeSelectedMonitorGUIComponents replaces this reference with a new list, so a list
	 * obtained earlier from getMonitorList no longer tracks the panel after that.
	 */
	private ArrayList monitorList = new ArrayList();
	/**
	 * Static, so it is shared by every panel instance. addMonitor sets it to monitorList.size()
	 * before inserting the new monitor; removeAllMonitors and removeMonitor(ExtendedNode) set it
	 * after removal.
	 */
	public static int monitorsOpen = 0;
	/**
	 * Handed to every MonitorGC created by addMonitor, so it must be set beforehand for new
	 * monitors to share it.
	 */
	CanvassClipboard clipboard = null;
	/**
	 * Registered as a MonitorGCListener on each new monitor and unregistered in destroyMGC. If it
	 * is set after monitors exist, those monitors keep whatever helper they were given.
	 */
	MonitorDockingHelper mdHelper = null;
public static final String DEFAULT_SMALL_DATASET_SIZE = "Small data set size";
public static final String DEFAULT_GRAPHTYPE_SMALL_DATASET = "Graph type -small dataset";
public static final String DEFAULT_GRAPHTYPE_LARGE_DATASET = "Graph type -large dataset";
public static final String DEFAULT_GRAPHTYPE_SINGLEDATAPOINT_DATASET = "Graph type -single datapoint";
public static final String DEFAULT_GRAPHTYPE_FOR_MULTIPLE_DATASETS = "Graph type -multiple datasets";
public static final String DEFAULT_DISPLAY_MEAN = "Display Mean";
public static final String DEFAULT_DISPLAY_MEDAIN = "Display Median";
public static final String DEFAULT_DISPLAY_LOWER_PERCENTILE = "Display Lower Percentile";
public static final String DEFAULT_LOWER_PERCENTILE_VALUE = "Lower Percentile";
public static final String DEFAULT_DISPLAY_UPPER_PERCENTILE = "Display Upper Percentile";
public static final String DEFAULT_UPPER_PERCENTILE_VALUE = "upper Percentile";
public static final String DEFAULT_NUMBER_MASK = "Number Mask";
public static final String DEFAULT_SPACE_TAKEN_BY_STATS = "Space Taken By Graph";
public static final String DEFAULT_DISPLAY_SD = "Display SD";
public static final String DEFAULT_DISPLAY_VARIANCE = "Display Variance";
public static final String DEFAULT_DISPLAY_ENTROPY = "Display Entropy";
public static final String DEFAULT_SCENARIO_NAME = "Unknown";
	/**
	 * Set through setConnModel, which also subscribes this panel to model events. destroy
	 * unsubscribes through it.
	 */
	private Model connModel = null;

	/**
	 * Any failure while building the components is printed to Logger.err instead of being thrown,
	 * so a panel can come back partly built.
	 */
	public MonitorPanelGC() {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace(Logger.err());
		}
	}

	/**
	 * Adds every component and sets its icons and tooltips, but sets no bounds; all positioning is
	 * done later in resizeContents. Listeners are wired last, and setupMenu fills the connected
	 * menu.
	 */
	void jbInit() throws Exception {
		monitorPanelwords = new ImageIcon(this.getClass().getResource("images/monitorPanelwords.jpg"));
	
		
		
		this.getBackgroundComponent().setBackground(new Color(236, 236, 236));
		this.getBackgroundComponent().setOpaque(true);
		this.add(jbuttonExpand);
		jbuttonExpand.setIcon(expand_uh);
		jbuttonExpand.setPressedIcon(expand_h);
		jbuttonExpand.setBorder(null);
		jbuttonExpand.setFocusPainted(false);
		this.add(jLabelTitle);
		jLabelTitle.setOpaque(false);
		jLabelTitle.setFont(new Font("Dialog", 1, 12));
		this.add(JLabelmonitorWords);
		JLabelmonitorWords.setIcon(monitorPanelwords);
		JLabelmonitorWords.setBackground(new Color(236,236, 236));
		JLabelmonitorWords.setOpaque(true);
		JLabelmonitorWords.setVerticalAlignment(JLabel.TOP);
		this.add(jLabelTopBar);
		// Stretches the top bar image to 3000 pixels wide at its own height, so the label can be
		// cropped to any panel width up to that.
		topbarfill.setImage(topbarfill.getImage().getScaledInstance(3000, topbarfill.getIconHeight(), Image.SCALE_DEFAULT));
		jLabelTopBar.setIcon(topbarfill);
		this.add(jLabelUnderBar);
		// The under bar is scaled to the top bar's height, not to its own.
		underbarfill.setImage(underbarfill.getImage().getScaledInstance(3000, topbarfill.getIconHeight(), Image.SCALE_DEFAULT));
		jLabelUnderBar.setIcon(underbarfill);
		this.add(containerPanel);
		containerPanel.setBackground(new Color(236,236, 236));
		containerPanel.add(moniorContainerGC, BorderLayout.CENTER);
		
		this.add(jButtonMoveUpOne);
		jButtonMoveUpOne.setIcon(moveUpUnpressed);
		jButtonMoveUpOne.setPressedIcon(moveUpPressed);
		jButtonMoveUpOne.setFocusPainted(false);
		jButtonMoveUpOne.setBorder(null);
		jButtonMoveUpOne.setToolTipText("Move the selected charts up by one");
		this.add(jButtonMoveDownOne);
		jButtonMoveDownOne.setIcon(moveDownUnPressed);
		jButtonMoveDownOne.setSelectedIcon(moveDownPressed);
		jButtonMoveDownOne.setFocusPainted(false);
		jButtonMoveDownOne.setBorder(null);
		jButtonMoveDownOne.setToolTipText("Move the selected charts down by one");
		
		this.add(jButtonClose);
		jButtonClose.setIcon(deleteUnpressed);
		jButtonClose.setSelectedIcon(deletePressed);
		jButtonClose.setFocusPainted(false);
		jButtonClose.setBorder(null);
		jButtonClose.setToolTipText("Close the selected charts");
		
		this.add(jButtonSelUnsel);
		jButtonSelUnsel.setIcon(visibleUnPressed);
		jButtonSelUnsel.setSelectedIcon(visiblePressed);
		jButtonSelUnsel.setFocusPainted(false);
		jButtonSelUnsel.setBorder(null);
		jButtonSelUnsel.setToolTipText("De-select selected charts / select all charts");
		
		this.add(jButtonRetract);
		jButtonRetract.setIcon(retract_uh);
		jButtonRetract.setSelectedIcon(retract_h);
		jButtonRetract.setBorder(null);
		jButtonRetract.setFocusPainted(false);
		// Adds listeners
		jButtonClose.addMouseListener(new MouseAdapter() {
			// Each button reacts on mouse press rather than through an ActionListener, so the
			// command fires as soon as the button goes down.
			public void mousePressed(MouseEvent e) {
				jButtonClose_mousePressed(e);
			}
		});
		jButtonMoveUpOne.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				jButtonMoveUpOne_mousePressed(e);
			}
		});
		jButtonMoveDownOne.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				jButtonMoveDownOne_mousePressed(e);
			}
		});
		jButtonSelUnsel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				jButtonSelUnsel_mousePressed(e);
			}
		});
		jButtonRetract.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				jButtonRetract_mousePressed(e);
			}
		});
		jbuttonExpand.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				jButtonExapnd_mousePressed(e);
			}
		});

		setupMenu();
	}

	/**
	 * Builds the menu returned by getJMenuConnectedMenu. Every item shares one ActionListener, and
	 * popUpMenuItemSelected tells the items apart by the component name set here.
	 */
	private void setupMenu() {
		JMenu menu = getJMenuConnectedMenu();
		menu.setText("Charts");
		menu.setMnemonic(KeyEvent.VK_G);
		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popUpMenuItemSelected(e);
			}
		};

		menu.add(jMenuMonitorPanelControls);
		jMenuMonitorPanelControls.setMnemonic(KeyEvent.VK_P);
		jMenuMonitorPanelControls.add(jMenuItemMoveUp);
		// This name string must match the literal compared in popUpMenuItemSelected; renaming
		// either side silently disables the item.
		jMenuItemMoveUp.setName("jMenuItemMoveUp");
		jMenuItemMoveUp.setMnemonic(KeyEvent.VK_U);
		jMenuItemMoveUp.addActionListener(menuListener);
		jMenuMonitorPanelControls.add(jMenuItemMoveDown);
		jMenuItemMoveDown.setName("jMenuItemMoveDown");
		jMenuItemMoveDown.setMnemonic(KeyEvent.VK_D);
		jMenuItemMoveDown.addActionListener(menuListener);
		jMenuMonitorPanelControls.add(jMenuItemClose);
		jMenuItemClose.setName("jMenuItemClose");
		jMenuItemClose.setMnemonic(KeyEvent.VK_C);
		jMenuItemClose.addActionListener(menuListener);
		jMenuMonitorPanelControls.add(jMenuItemSelectAll);
		jMenuItemSelectAll.setName("jMenuItemSelectAll");
		jMenuItemSelectAll.setMnemonic(KeyEvent.VK_S);
		jMenuItemSelectAll.addActionListener(menuListener);
		menu.add(jMenuCloseAllGraphs);
		jMenuCloseAllGraphs.setName("jMenuItemCloseAll");
		jMenuCloseAllGraphs.setMnemonic(KeyEvent.VK_C);
		jMenuCloseAllGraphs.addActionListener(menuListener);
		
		
		menu.add(jMenuDocking);
		jMenuDocking.setMnemonic(KeyEvent.VK_D);
		jMenuDocking.add(jmenuItemToGraphPanel);
		jmenuItemToGraphPanel.setName("jMenuItemDockOnPanel");
		jmenuItemToGraphPanel.setMnemonic(KeyEvent.VK_P);
		jmenuItemToGraphPanel.addActionListener(menuListener);
		jMenuDocking.add(jMenuItemToOwnWindow);
		jMenuItemToOwnWindow.setName("jMenuItemDockInWindow");
		jMenuItemToOwnWindow.setMnemonic(KeyEvent.VK_O);
		jMenuItemToOwnWindow.addActionListener(menuListener);
		jMenuDocking.add(jMenuItemToGraphView);
		jMenuItemToGraphView.setName("jMenuItemDockInGraphView");
		jMenuItemToGraphView.setMnemonic(KeyEvent.VK_M);
		jMenuItemToGraphView.addActionListener(menuListener);
		
		menu.addSeparator();
		menu.add(jMenuItemMoveToFront);
		jMenuItemMoveToFront.setName("jMenuItemMoveToFront");
		jMenuItemMoveToFront.setMnemonic(KeyEvent.VK_F);
		jMenuItemMoveToFront.addActionListener(menuListener);
	}

	/**
	 * Lays out the panel by hand. Work happens only when preResizeCodeProcessing returns true, and
	 * the whole method runs again whenever postResizeProcessing returns true.
	 */
	public void resizeContents() {
		if (preResizeCodeProcessing()) {
			// All four control buttons are sized from the move-down icon width, so the four icons
			// are assumed to be the same width.
			int iconsize = moveDownUnPressed.getIconWidth();
			int retractbuttonwidth = retract_h.getIconWidth();
			int titleHeight = topbarfill.getIconHeight();

			// Expanded layout: the retract button and the title bar sit in the top row. The four
			// square control buttons are right-aligned below them, and the monitor container fills
			// the rest of the height.
			if (expanded) {
				// Hidden controls are reshaped to zero size, not removed, so they stay in the
				// component tree for the next layout.
				jbuttonExpand.reshape(0,0,0,0);
				JLabelmonitorWords.reshape(0,0,0,0);
				jButtonRetract.reshape(0, 0, retractbuttonwidth, titleHeight);
				int right = getRight(jButtonRetract) + 5;
				jLabelTitle.reshape(right, 5, this.getPanelWidth()-right, 17);
				jLabelTopBar.reshape(retractbuttonwidth,0,this.getPanelWidth()-retractbuttonwidth,titleHeight);

				// set up move/close buttons
				 jButtonMoveUpOne.reshape(this.getPanelWidth() - iconsize *4, 
				 		titleHeight, iconsize, iconsize); 
				jButtonMoveDownOne.reshape(this.getPanelWidth() - iconsize *3,titleHeight,
							iconsize, iconsize);
				jButtonClose.reshape(this.getPanelWidth() - iconsize *2, titleHeight,
						iconsize, iconsize);
				jButtonSelUnsel.reshape(this.getPanelWidth() - iconsize, titleHeight,
						iconsize, iconsize);
				// The under bar fills the row to the left of the four buttons; with the numbers
				// above it is 300 - 80 = 220 wide.
				jLabelUnderBar.reshape(0,titleHeight,this.getPanelWidth() - 4 * iconsize,iconsize);
				int newTopPosition = titleHeight+iconsize;
				containerPanel.reshape(0, newTopPosition,
						this.getPanelWidth(), this
								.getPanelHeight()
								- newTopPosition);
				// Reused as the running y offset inside the scroll container, which restarts from
				// 0.
				newTopPosition = 0;
				for (int monitor = 0; monitor < monitorList.size(); monitor++) {
					MonitorGCInterface selMonitor = (MonitorGCInterface) monitorList
							.get(monitor);
					// Only docked monitors are stacked; windowed ones are skipped and take no
					// space. With docked heights of 100 and 150, the monitors land at y = 0 and y
					// = 100, each as wide as the container.
					if (selMonitor.isCoupledToParent()) {
						selMonitor.reshape(0, newTopPosition, moniorContainerGC
								.getPanelWidth(), selMonitor.getHeight());
						selMonitor.resizeContents();
						newTopPosition = newTopPosition
								+ selMonitor.getHeight();
					}
				}
				// The container is laid out after its children are placed, so it can size its
				// scroll area from their final bounds.
				moniorContainerGC.resizeContents();
			} else {
				// Collapsed layout: only the expand button at the top and the vertical words label
				// below it remain visible, and every other control is minimised.
				jbuttonExpand.reshape(0, 0, retractbuttonwidth, titleHeight);
				// The words label starts under the expand button and runs to the panel height
				// minus the expand icon height, at the icon's width.
				JLabelmonitorWords.reshape(0,jbuttonExpand.getHeight(),expand_h.getIconWidth() , this.getPanelHeight() - expand_h.getIconHeight());
				GUIComponent.minimiseComponent(jButtonRetract);
				GUIComponent.minimiseComponent(jButtonMoveUpOne);
				GUIComponent.minimiseComponent(jButtonMoveDownOne);
				GUIComponent.minimiseComponent(jButtonClose);
				GUIComponent.minimiseComponent(jButtonSelUnsel);
				GUIComponent.minimiseComponent(jLabelTopBar);
				GUIComponent.minimiseComponent(containerPanel);
				GUIComponent.minimiseComponent(jLabelTitle);
				GUIComponent.minimiseComponent(jLabelUnderBar);
			}
			if (postResizeProcessing()){
				resizeContents();
			}
		}
	}

	/**
	 * Creates a monitor over the given model and puts it at the top of the stack (index 0) before
	 * laying out again. It is registered first with the docking helper, then as a listener of this
	 * panel's events, then added to the scroll container. This panel subscribes to the monitor's
	 * events only after the layout.
	 */
	public MonitorGCInterface addMonitor(Model model, ObjectDefaults nodeDefaults) {
		MonitorGCInterface newMonitor = null;
		newMonitor = new MonitorGC(model, clipboard, nodeDefaults);
		monitorsOpen = monitorList.size();
		newMonitor.addMonitorGCListener(mdHelper);
	
		this.addListener(newMonitor);
		moniorContainerGC.add(newMonitor);
		monitorList.add(0, newMonitor);
		resizeContents();
		newMonitor.addMonitorGCListener(this);
		return newMonitor;
	}

	/**
	 * Expects setConnModel to have been called. Each monitor is destroyed, but the list itself is
	 * left as it is. The toolbar subscription is dropped only if addToolbarButtons ran.
	 */
	public void destroy() {
		super.destroy();
	connModel.removeModelListener(this);
		for (int i = 0; i < monitorList.size(); i++) {
			MonitorGCInterface mgc = (MonitorGCInterface) monitorList.get(i);
			mgc.destroy();
		}
		if (atb!=null) {
			atb.removeApplicationToolbarListener(this);
		}
		
	}

	public MonitorDockingHelper getMdHelper() {
		return mdHelper;
	}

	/**
	 * Only affects monitors created afterwards by addMonitor.
	 */
	public void setMdHelper(MonitorDockingHelper mdHelper) {
		this.mdHelper = mdHelper;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public Model getConnModel() {
		return connModel;
	}

	/**
	 * Subscribes to the new model's events; a model set earlier stays subscribed.
	 */
	public void setConnModel(Model connModel) {
		this.connModel = connModel;
		connModel.addModelListener(this);
	}

	public CanvassClipboard getClipboard() {
		return clipboard;
	}

	public void setClipboard(CanvassClipboard clipboard) {
		this.clipboard = clipboard;
	}

	/**
	 * Collapsing sets the ideal width to the retract icon width, and expanding sets it back to 0.
	 * After relaying itself out, the panel fires a resize event so that its container can update
	 * its space.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		if (expanded) {
			setIdealwidth(0);

		} else {
			setIdealwidth(retract_uh.getIconWidth());

		}
		resizeContents();
		fireResizeRequiredEvent(this);
	}

	/**
	 * Clears all selections, selects every monitor showing the node and shifts them up by one
	 * place through moveSelectedElementsUp. It returns the last match in list order, or null if
	 * none match. The matching monitors stay selected afterwards.
	 */
	public MonitorGCInterface moveSpecifiedNodeMonitorToTop(
			ExtendedNode extendedNode) {
		deSelectAllMonitors();
		MonitorGCInterface locatedNode = null;
		for (int monitorNumber = 0; monitorNumber < monitorList.size(); monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList
					.get(monitorNumber);
			if (selectedMonitor.containsExtendedNode(extendedNode)) {
				selectedMonitor.setIsSelected(true);
				locatedNode = selectedMonitor;
			}

		}

		moveSelectedElementsUp();
		return locatedNode;
	}

	/**
	 * Destroys each selected monitor and keeps the unselected ones in their original order in a
	 * new list, which then replaces monitorList.
	 */
	private void removeSelectedMonitorGUIComponents() {
		ArrayList tempArray = new ArrayList();
		for (int monitorNumber = 0; monitorNumber < monitorList.size(); monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList
					.get(monitorNumber);
			if (selectedMonitor.getIsSelected()) {
				destroyMGC(selectedMonitor);
			} else {
				tempArray.add(selectedMonitor);
			}

		}

		monitorList = tempArray;
		resizeContents();
	}

	/**
	 * destroyMGC already lays out once; the second layout after removal from the list drops the
	 * monitor's space from the stack.
	 */
	public void removeMonitor(MonitorGCInterface mon) {
		destroyMGC(mon);
		monitorList.remove(mon);
		resizeContents();
	}

	/**
	 * Destroys every monitor and clears the list, leaving monitorsOpen at 0.
	 */
	public void removeAllMonitors() {
		for (int i = 0; i<monitorList.size(); i++){
			MonitorGCInterface mgc = (MonitorGCInterface) monitorList.get(i);
			destroyMGC(mgc);
		}
		monitorList.clear();
		monitorsOpen = monitorList.size();
	}

	/**
	 * The matches are collected into a separate list first, so removing them does not disturb the
	 * loop over monitors.
	 */
	public void removeMonitor(ExtendedNode exNode) {
		List monitors = this.getMonitorsContainningExtendedNode(exNode);
		if (monitors.size() > 0) {
			for (int i = 0; i < monitors.size(); i++) {
				MonitorGCInterface mon = (MonitorGCInterface) monitors.get(i);
				this.removeMonitor(mon);
			}
		}

		monitorsOpen = monitorList.size();
	}

 

	/**
	 * Clears every selection flag and lays out again so the monitors can show the change.
	 */
	private void deSelectAllMonitors() {
		for (int monitorNumber = 0; monitorNumber < monitorList.size(); monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList
					.get(monitorNumber);
			selectedMonitor.setIsSelected(false);
		}
		resizeContents();
	}

	/**
	 * When at least one monitor is selected, everything is deselected; when none are, everything
	 * is selected. For example, with [A*, B, C] the result is all clear, and with [A, B, C] the
	 * result is all selected.
	 */
	private void toggleSelection() {
		boolean monitorsAreSelected = false;
		for (int monitorNumber = 0; monitorNumber < monitorList.size(); monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList
					.get(monitorNumber);
			if (selectedMonitor.getIsSelected()) {
				monitorsAreSelected = true;
			}

		}
		monitorsAreSelected = !monitorsAreSelected;		
		for (int monitorNumber = 0; monitorNumber < monitorList.size(); monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList
					.get(monitorNumber);
			selectedMonitor.setIsSelected(monitorsAreSelected);
		}
		resizeContents();

	}

	/**
	 * Moves the highlighted Monitors up a place in the list displays
	 */
	void moveSelectedElementsUp() {

		// Walks top to bottom so that a block of selected monitors moves together. With [A, B*,
		// C*, D], B swaps with A, then C moves above A, giving [B, C, A, D]. A selected monitor
		// stays put if it is already first or if the one above it is also selected.
		for (int i = 0; i < monitorList.size(); i++) {
			MonitorGCInterface monitorGCInterface = (MonitorGCInterface) monitorList
					.get(i);

			if (monitorGCInterface.getIsSelected()) {
				boolean moveBack = true;
				if (i > 0) {
					MonitorGCInterface previous = (MonitorGCInterface) monitorList
							.get(i - 1);
					if (previous.getIsSelected()) {
						moveBack = false;
				 
					}
				}
				else {

					moveBack = false;
				}
		
				if (moveBack) {
					monitorList.remove(monitorGCInterface);
					monitorList.add(i - 1, monitorGCInterface);
				}
			}
		}
 

		resizeContents();
	}

	/**
	 * Moves the highlighted Monitors down a place in the list displays
	 */
	void moveSelectedElementsDown() {

		// Mirrors moveSelectedElementsUp by walking bottom to top. With [A, B*, C*, D], C moves
		// below D, then B moves below A, giving [A, D, B, C].
		for (int i = monitorList.size() - 1; i >= 0; i--) {
			MonitorGCInterface monitorGCInterface = (MonitorGCInterface) monitorList
					.get(i);

			if (monitorGCInterface.getIsSelected()) {				
				boolean moveForward = true;
				if (i < monitorList.size() - 1) {
					MonitorGCInterface next = (MonitorGCInterface) monitorList
							.get(i + 1);
					if (next.getIsSelected()) {
						moveForward = false;
					}
				}
				else
				{
					moveForward = false;					
				}

				if (moveForward) {
					monitorList.remove(monitorGCInterface);
					// After the remove, index i holds the former next monitor, so inserting at i +
					// 1 puts this one just after it.
					monitorList.add(i + 1, monitorGCInterface);
				}
			}
		}

		resizeContents();
	}

	/**
	 * Passes a child's resize request up the chain, naming this panel as the source.
	 */
	public void resizeRequired(GUIComponentEvent gce) {
		fireResizeRequiredEvent(this);
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers alter the panel's state
	 * directly.
	 */
	public ArrayList getMonitorList() {
		return monitorList;
	}

	void jButtonClose_mousePressed(MouseEvent e) {
		removeSelectedMonitorGUIComponents();
	}

	void jButtonMoveUpOne_mousePressed(MouseEvent e) {
		moveSelectedElementsUp();
	}

	void jButtonMoveDownOne_mousePressed(MouseEvent e) {
		moveSelectedElementsDown();
	}

	void jButtonSelUnsel_mousePressed(MouseEvent e) {
		toggleSelection();
	}

	void jButtonRetract_mousePressed(MouseEvent e) {
		setExpanded(false);

	}

	void jButtonExapnd_mousePressed(MouseEvent e) {
		setExpanded(true);
	}

	/**
	 * Collects every monitor whose containsExtendedNode matches, in display order; the result is
	 * empty when none do.
	 */
	public List<MonitorGCInterface> getMonitorsContainningExtendedNode(
			ExtendedNode exNode) {
		List releventMonitors = new ArrayList();
		for (int i = 0; i < monitorList.size(); i++) {
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			if (mgci.containsExtendedNode(exNode)) {
				releventMonitors.add(mgci);
			}
		}
		return releventMonitors;
	}

	/**
	 * Only monitors that are not coupled to the panel are raised, through show() on their
	 * decoupled container.
	 */
	public void bringAllUndockedMonitorToFront() {
		for (int i = 0; i < monitorList.size(); i++) {
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			if (!mgci.isCoupledToParent()) {
				mgci.getDecoupledContainer().show();
			}
		}
	}

	/**
	 * The panel moves nothing itself. Each monitor fires its own dock change request, and its
	 * listeners act on it. The menu and toolbar map panel, own window and graph view to 0, 1 and
	 * 2.
	 */
	public void dockAllMonitorsToLocation(int location) {
		for (int i = 0; i < monitorList.size(); i++) {
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			mgci.fireDockLocationChangeRequest(mgci, location);
		}
	}

	/**
	 * Only MonitorGC instances have a graph to redraw; other MonitorGCInterface implementations
	 * are skipped.
	 */
	public void refreshAllMonitors() {
		for (int i = 0; i<monitorList.size(); i++){
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			if (mgci instanceof MonitorGC) {
				MonitorGC mgc = (MonitorGC) mgci;
				mgc.getGraph().redraw();
			}
		}
	}
	/**
	 * Destroys the MonitorGC
	 * @param mgc
	 */
	private void destroyMGC(MonitorGCInterface mgc) {
		// Detaches the monitor from the panel's event links in both directions and from the scroll
		// container, then lays out. The monitor is not removed from monitorList; each caller does
		// that before or after this call.
		mgc.destroy();
		this.removeListener(mgc);
		this.removeListenee(mgc);
		moniorContainerGC.remove(mgc);	
		mgc.removeMonitorGCListener(this);
	
		resizeContents();
		mgc.removeMonitorGCListener(mdHelper);
	}

	/**
	 * A decoupled monitor is destroyed
	 */
	public void decoupledMonitorDestroyed(MonitorGCEvent mgce ) {
		// The monitor is taken out of the list before destroyMGC, so the layout inside destroyMGC
		// already leaves it out.
		MonitorGCInterface mgci = (MonitorGCInterface)mgce.getSource();
		monitorList.remove(mgci);
		destroyMGC(mgci);
			
	}

	/**
	 * This panel acts only on location 3. It passes the source monitor and the argument 1 to
	 * GenericHelper.moveObjectInList and lays out again; an index failure is only logged.
	 */
	public void dockLocationChangeRequest(MonitorGCEvent mgce, int newLocation) {
		if (newLocation == 3) {
			try {
				GenericHelper.moveObjectInList(monitorList, mgce.getSource(), 1);
				resizeContents();
			} catch (MinervaIndexException e) {
				e.printStackTrace(Logger.err());			
			}
			
		}
		
	}
	
	/**
	 * Every name check runs, and at most one matches because the names set in setupMenu are all
	 * different.
	 */
	private void popUpMenuItemSelected(ActionEvent e) {
		JMenuItem jmi = (JMenuItem) e.getSource();
		if (jmi.getName().equals("jMenuItemMoveUp")) {
			moveSelectedElementsUp();
		}
		if (jmi.getName().equals("jMenuItemMoveDown")) {
			moveSelectedElementsDown();
		}
		if (jmi.getName().equals("jMenuItemClose")) {
			removeSelectedMonitorGUIComponents();
		}
		if (jmi.getName().equals("jMenuItemSelectAll")) {
			toggleSelection();
		}
		if (jmi.getName().equals("jMenuItemMoveToFront")) {
			bringAllUndockedMonitorToFront();
		}
		if (jmi.getName().equals("jMenuItemCloseAll")) {
			removeAllMonitors();
		}
		if (jmi.getName().equals("jMenuItemDockOnPanel")) {
			dockAllMonitorsToLocation(0);
		}
		if (jmi.getName().equals("jMenuItemDockInWindow")) {
			dockAllMonitorsToLocation(1);
		}
		if (jmi.getName().equals("jMenuItemDockInGraphView")) {
			dockAllMonitorsToLocation(2);
		}
	}

	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
	
	}

	/**
	 * On removal or replacement of extended BNs, closes each monitor that shows any BN no longer
	 * in the model's list.
	 */
	public void modelChanged(ModelEvent ebne) {
		Model m = (Model)ebne.getSource();
		// Close every monitor showing a network that is no longer in the model
		if (ebne.getEventType() == ModelEvent.EXTENDEDBNS_REMOVED
				|| ebne.getEventType() == ModelEvent.EXTENDEDBNS_REPLACED) {
			// Clearing first keeps monitors the user had selected from being closed along with the
			// stale ones.
			deSelectAllMonitors();
			for (int i = 0; i < monitorList.size(); i++) {
				MonitorGCInterface mgc = (MonitorGCInterface) monitorList
						.get(i);
				List exBNs = mgc.getAllExtendedBNs();
				// containsAll is true for a monitor with no BNs, so such a monitor is never closed
				// here.
				if (!m.getExtendedBNList().getExtendedBNs().containsAll(exBNs)) {
					mgc.setIsSelected(true);
				}
			}
			removeSelectedMonitorGUIComponents();
		}
		
	}

	public void modelPropagationStarting(ModelEvent me) {
//		DO NOTHING
		
	}

	public void modelPropagationFinished(ModelEvent me,
			boolean completionSuccessful) {
		// DO NOTHING
		
	}

	public void canvassRefreshRequired(MonitorGCEvent mgce) {
//		 Do nothing
		
	}

	/**
	 * Adds five buttons at consecutive positions, from position to position + 4. The panel then
	 * subscribes to the toolbar and keeps it for destroy.
	 */
	public void addToolbarButtons(ApplicationToolbar atb, int position) {
		atb.addButton(position, dockAllGraphsToMP_uh, dockAllGraphsToMP_h, dockAllGraphsToMP_mo, "Dock all charts to chart panel", MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP, false);
		atb.addButton(position+1, dockAllGraphsToOwnWindow_uh, dockAllGraphsToOwnWindow_h, dockAllGraphsToOwnWindow_mo, "Dock all charts to their own window", MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW, false);
		atb.addButton(position+2, dockAllGraphsToRiskMap_uh, dockAllGraphsToRiskMap_h, dockAllGraphsToRiskMap_mo, "Dock all charts to the graph", MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP, false);
		atb.addButton(position+3, moveToMonFront_uh, moveToMonFront_h, moveToMonFront_mo, "Move windowed charts to front of application window", MonitorPanelGC.TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT, false);
		atb.addButton(position+4, closeGraphs_uh, closeGraphs_h, closeGraphs_mo, "Close all charts", MonitorPanelGC.TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS, false);
		atb.addApplicationToolbarListener(this);
		this.atb = atb;		
	}

	/**
	 * Looks each button up by the same function strings used in addToolbarButtons.
	 */
	public void removeToolbarButtons(ApplicationToolbar atb) {
		ApplicationToolbar.ApplicationToolbarButton dockallgraphstoMP
		=atb.getToolbarButtonbyName(MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP);
		atb.removeButton(dockallgraphstoMP);
		ApplicationToolbar.ApplicationToolbarButton dockallgraphstoOwnWindow
		=atb.getToolbarButtonbyName(MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW);
		atb.removeButton(dockallgraphstoOwnWindow);
		ApplicationToolbar.ApplicationToolbarButton dockallgraphstoRiskMap
		=atb.getToolbarButtonbyName(MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP);
		atb.removeButton(dockallgraphstoRiskMap);
		ApplicationToolbar.ApplicationToolbarButton movetoFront
		=atb.getToolbarButtonbyName(MonitorPanelGC.TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT);
		atb.removeButton(movetoFront);
		ApplicationToolbar.ApplicationToolbarButton closeGraphs
		=atb.getToolbarButtonbyName(MonitorPanelGC.TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS);
		atb.removeButton(closeGraphs);
		
		
	}

	/**
	 * Dispatches on the button's function string, using the same location numbers as the menu: 0
	 * for the chart panel, 1 for own window and 2 for the graph.
	 */
	public void buttonPressed(ApplicationToolbarEvent ate,
			ApplicationToolbar.ApplicationToolbarButton atbb, JMenuItem jmi) {
		String functionname = atbb.getButtonFunction();
		if (functionname.equals(MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP)){
			dockAllMonitorsToLocation(0);
		}
				if (functionname.equals(MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP)){
					dockAllMonitorsToLocation(2);
				}	
				if (functionname.equals(MonitorPanelGC.TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW)){
					dockAllMonitorsToLocation(1);
				}
				if (functionname.equals(MonitorPanelGC.TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT)){
					bringAllUndockedMonitorToFront();
				}
				if (functionname.equals(MonitorPanelGC.TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS)){
					removeAllMonitors();
				}
	}
	/**
	 *  Tells every chart that the scenario at scnIndex has been removed
	 * @param scnIndex
	 */
	public void scenarioRemoved(int scnIndex) {
		// Only MonitorGC instances are told; other MonitorGCInterface implementations in the list
		// are skipped.
		for (int i = 0; i < monitorList.size(); i++){
			Object o = monitorList.get(i);
			if (o instanceof MonitorGC) {
				MonitorGC mon = (MonitorGC) o;
				mon.scenarioRemoved(scnIndex);
				
			}
			
		}
		
	}
	/**
	 * As with scenarioRemoved, only MonitorGC instances receive the new scenario and its size.
	 */
	public void scenarioAdded(Scenario scenario, int scenarioSize) {
		for (int i = 0; i < monitorList.size(); i++){
			Object o = monitorList.get(i);
			if (o instanceof MonitorGC) {
				MonitorGC mon = (MonitorGC) o;
				mon.scenarioAdded(scenario, scenarioSize);
				
			}
			
		}
		
	}
}
