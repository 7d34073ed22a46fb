/*
 * Builds a collapsible side panel that stacks graph monitors in a scroll pane and lets the user
 * reorder, select, close and re-dock them. The header buttons, the connected menu and the
 * application toolbar all lead into the same private operations on monitorList. The order of
 * monitorList is the top-to-bottom display order, and each operation ends by calling
 * resizeContents to lay the panel out again. The panel also listens to the connected Model and
 * closes monitors whose networks leave it. It listens to each monitor too, passing on resize
 * requests and handling dock requests. destroy dereferences connModel, and addMonitor gives each
 * new monitor the stored clipboard and docking helper, so the setters must run before these calls.
 */
package uk.co.weltevik.minerva.guicomponents.monitors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * Listens on three sides: to monitors, to the model and to the toolbar. The registrations are made
 * in addMonitor, setConnModel and addToolbarButtons respectively.
 */
public class MonitorPanelGC extends GUIComponent implements MonitorGCListener, ModelListener, ApplicationToolbarListener {

	
	/**
	 * Each toolbar function has three images with the suffixes _uh, _h and _mo, and
	 * addToolbarButtons passes them to ApplicationToolbar.addButton in that order. They are
	 * static, so they load once for all panels.
	 */
	static ImageIcon dockAllGraphsToMP_uh = new ImageIcon(MonitorPanelGC.class.getResource("images/dockToGraphPanel_uh.jpg"));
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
	 * The toolbar this panel registered with in addToolbarButtons, kept so destroy can unregister.
	 * It stays null until then, and destroy checks for that.
	 */
	ApplicationToolbar atb = null;
	/**
	 * These function names identify the five toolbar buttons. addToolbarButtons registers them,
	 * removeToolbarButtons looks buttons up by them and buttonPressed dispatches on them, so the
	 * three stay in step only while they all use these constants.
	 */
	public static final String TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP = "Dock Graphs to MP";
	public static final String TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW = "Dock Graphs to own window";
	public static final String TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP = "Dock Graphs to risk map";	
	public static final String TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT = "move windowed monitors to front";
	public static final String TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS = "close graphs";
		
	
	/**
	 * Header button and bar images. The two fill images are rescaled in jbInit, and because the
	 * fields are static, each new panel rescales the shared icon again.
	 */
	static ImageIcon moveDownUnPressed = new ImageIcon(
			MonitorPanelGC.class.getResource("images/moveDown_p.jpg"));
	static ImageIcon moveDownPressed = new ImageIcon(
			MonitorPanelGC.class.getResource("images/moveDown_h.jpg"));
	static ImageIcon moveUpUnpressed = new ImageIcon(
			MonitorPanelGC.class.getResource("images/moveUp_h.jpg"));
	static ImageIcon moveUpPressed = new ImageIcon(MonitorPanelGC.class
			.getResource("images/moveUp_p.jpg"));
	static ImageIcon visibleUnPressed = new ImageIcon(MonitorPanelGC.class
			.getResource("images/visibleButton_p.jpg"));
	static ImageIcon visiblePressed = new ImageIcon(
			MonitorPanelGC.class.getResource("images/visibleButton_h.jpg"));
	static ImageIcon deleteUnpressed = new ImageIcon(MonitorPanelGC.class
			.getResource("images/deleteButton_p.jpg"));
	static ImageIcon deletePressed = new ImageIcon(
			MonitorPanelGC.class.getResource("images/deleteButton_h.jpg"));
	static ImageIcon topbarfill = new ImageIcon(MonitorPanelGC.class
			.getResource("images/topBarFillv2.jpg"));
	static ImageIcon underbarfill = new ImageIcon(MonitorPanelGC.class
			.getResource("images/underfillbarV2.jpg"));
	static ImageIcon expand_uh = new ImageIcon(MonitorPanelGC.class
			.getResource("images/expandleftv2_uh.jpg"));
	static ImageIcon expand_h = new ImageIcon(MonitorPanelGC.class
			.getResource("images/expandleftv2_h.jpg"));
	static ImageIcon retract_uh = new ImageIcon(MonitorPanelGC.class
			.getResource("images/retractleftv2_uh.jpg"));
	static ImageIcon retract_h = new ImageIcon(MonitorPanelGC.class
			.getResource("images/retractleftv2_h.jpg"));
	JLabel jLabelTitle = new JLabel("Risk Graphs");
	JLabel jLabelTopBar = new JLabel();
	JLabel jLabelUnderBar = new JLabel();
	JButton jButtonMoveUpOne = new JButton();
	JButton jButtonMoveDownOne = new JButton();
	JButton jButtonClose = new JButton();
	JButton jButtonSelUnsel = new JButton();
	JButton jButtonRetract = new JButton();
	JButton jbuttonExpand = new JButton();
	
	/**
	 * Submenu for the commands that act on the current selection. popUpMenuItemSelected tells its
	 * items apart by the names set in setupMenu, not by their labels.
	 */
	JMenuItem jMenuMonitorPanelControls = new JMenu("Risk Graph Panel");
	
	JMenuItem jMenuItemMoveUp = new JMenuItem("Move Selected Graphs Up One");
	JMenuItem jMenuItemMoveDown= new JMenuItem("Move Selected Graphs Down One");
	JMenuItem jMenuItemClose= new JMenuItem("Close Selected Graphs");
	JMenuItem jMenuItemSelectAll= new JMenuItem("Select/Deselect All Graphs");
	JMenuItem jMenuItemMoveToFront = new JMenuItem("Move Undocked Graphs to Front");
	JMenuItem jMenuCloseAllGraphs = new JMenuItem("Close All Graphs");
	
	JMenu jMenuDocking = new JMenu("Dock All Graphs");
	JMenuItem jmenuItemToGraphPanel = new JMenuItem("to Risk Graph Panel");
	JMenuItem jMenuItemToOwnWindow= new JMenuItem("to Own Window");
	JMenuItem jMenuItemToGraphView = new JMenuItem("to Risk Map");
	

	/**
	 * True shows the full panel. False collapses it to the expand button and the vertical title
	 * image. Change it only through setExpanded, which also lays out again and notifies the
	 * parent.
	 */
	private boolean expanded = true;

	ImageIcon monitorPanelwords;
	JLabel JLabelmonitorWords = new JLabel();
	BorderLayout bl = new BorderLayout();
	JPanel containerPanel = new JPanel(bl);
	/**
	 * Scroll pane holding the monitors docked on this panel; resizeContents positions them inside
	 * it.
	 */
	ScrollPaneGC moniorContainerGC = new ScrollPaneGC(this);
	/**
	 * Holds every monitor, docked or not, in display order with index 0 at the top. It is a raw
	 * list, so every read casts to MonitorGCInterface. removeSelectedMonitorGUIComponents replaces
	 * it with a new list, so a reference obtained earlier from getMonitorList stops tracking it.
	 */
	private ArrayList monitorList =  new ArrayList<MonitorGCInterface>();
	
	/**
	 * Static, so shared by every panel. addMonitor stores the size before inserting, so after the
	 * first monitor is added it reads 0. The removal paths that set it store the size after
	 * removing.
	 */
	public static int monitorsOpen =0;
	

	CanvassClipboard clipboard = null;

	MonitorDockingHelper mdHelper = null;

    public static final String DEFAULT_SMALL_DATASET_SIZE = "Small data set size";   //Number of elements in a data set to be deemed 'small'
    public static final String DEFAULT_GRAPHTYPE_SMALL_DATASET = "Graph type -small dataset";  //Type of graph to be used for 'small' datasets.
	public static final String DEFAULT_GRAPHTYPE_LARGE_DATASET = "Graph type -large dataset";  //Type of graph to be used for 'large' datasets.
	public static final String DEFAULT_GRAPHTYPE_SINGLEDATAPOINT_DATASET = "Graph type -single datapoint";  //Type of graph to be used when single point statistic displayed on graph.
	public static final String DEFAULT_GRAPHTYPE_FOR_MULTIPLE_DATASETS = "Graph type -multiple datasets";
	public static final String DEFAULT_DISPLAY_MEAN = "Display Mean"; //true if mean is to be displayed on graph by default
	public static final String DEFAULT_DISPLAY_MEDAIN = "Display Median";
	public static final String DEFAULT_DISPLAY_LOWER_PERCENTILE = "Display Lower Percentile";  //true if lower percentile is to be displayed on graph by default
	public static final String DEFAULT_LOWER_PERCENTILE_VALUE = "Lower Percentile";  //percentage to use for lower percentile
	public static final String DEFAULT_DISPLAY_UPPER_PERCENTILE = "Display Upper Percentile"; //true if upper percentile to be displayed on graph by default
	public static final String DEFAULT_UPPER_PERCENTILE_VALUE = "upper Percentile";//percentage to use for upper percentile
	public static final String DEFAULT_NUMBER_MASK = "Number Mask";  //How numbers are to be displayed on the graph by default
	public static final String DEFAULT_SPACE_TAKEN_BY_STATS = "Space Taken By Graph";  //Proportion of the total graph area to give over to statistical output
	public static final String DEFAULT_DISPLAY_SD = "Display SD";
	public static final String DEFAULT_DISPLAY_VARIANCE = "Display Variance";
	public static final String DEFAULT_DISPLAY_ENTROPY = "Display Entropy";
	public static final String DEFAULT_SCENARIO_NAME = "Unknown";
	/**
	 * The model this panel listens to. It is set through setConnModel and the listener is removed
	 * in destroy.
	 */
	private Model connModel =null;
	
	
	
	/**
	 * Any exception from building the components is printed to Environment.err and swallowed, so a
	 * failed build still returns a panel object.
	 */
	public MonitorPanelGC() {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}
	}

	/**
	 * Children are added here but are only sized and placed in resizeContents. Mouse listeners are
	 * attached once all buttons exist, and setupMenu runs last.
	 */
	void jbInit() throws Exception {
		monitorPanelwords = new ImageIcon(getClass().getResource(
				"images/monitorPanelwords.jpg"));
		getBackgroundComponent().setBackground(new Color(236,236,236));
		getBackgroundComponent().setOpaque(true);
		add(jbuttonExpand);
		jbuttonExpand.setIcon(expand_uh);
		jbuttonExpand.setPressedIcon(expand_h);
		jbuttonExpand.setBorder(null);
		jbuttonExpand.setFocusPainted(false);
		add(jLabelTitle);
		jLabelTitle.setOpaque(false);
		
		jLabelTitle.setFont(new Font("Dialog", Font.BOLD, 12));
		add(JLabelmonitorWords);
		JLabelmonitorWords.setIcon(monitorPanelwords);
		JLabelmonitorWords.setBackground(new Color(236,236,236));
		JLabelmonitorWords.setOpaque(true);
		JLabelmonitorWords.setVerticalAlignment(JLabel.TOP);
		
		add(jLabelTopBar);
		
		// Stretches the bar image to 3000 pixels wide while keeping its height. The label then
		// shows an unbroken bar across any panel narrower than that. The hint 1 is
		// Image.SCALE_DEFAULT.
		topbarfill
				.setImage(topbarfill.getImage().getScaledInstance(3000,
						topbarfill.getIconHeight(), 1));
		jLabelTopBar.setIcon(topbarfill);

		add(jLabelUnderBar);
		underbarfill
		.setImage(underbarfill.getImage().getScaledInstance(3000,
						topbarfill.getIconHeight(), 1));
		jLabelUnderBar.setIcon(underbarfill);
		
		add(containerPanel);
		containerPanel.setBackground(new Color(236,236,236));
		containerPanel.add(moniorContainerGC,BorderLayout.CENTER);

		add(jButtonMoveUpOne);
		jButtonMoveUpOne.setIcon(moveUpUnpressed);
		jButtonMoveUpOne.setPressedIcon(moveUpPressed);
		jButtonMoveUpOne.setFocusPainted(false);
		jButtonMoveUpOne.setBorder(null);
		jButtonMoveUpOne
				.setToolTipText("Move the selected risk graphs up by one");

		add(jButtonMoveDownOne);
		jButtonMoveDownOne.setIcon(moveDownUnPressed);
		jButtonMoveDownOne.setSelectedIcon(moveDownPressed);
		jButtonMoveDownOne.setFocusPainted(false);
		jButtonMoveDownOne.setBorder(null);
		jButtonMoveDownOne
				.setToolTipText("Move the selected risk graphs down by one");

		add(jButtonClose);
		jButtonClose.setIcon(deleteUnpressed);
		jButtonClose.setSelectedIcon(deletePressed);
		jButtonClose.setFocusPainted(false);
		jButtonClose.setBorder(null);
		jButtonClose.setToolTipText("Close the selected risk graphs");

		add(jButtonSelUnsel);
		jButtonSelUnsel.setIcon(visibleUnPressed);
		jButtonSelUnsel.setSelectedIcon(visiblePressed);
		jButtonSelUnsel.setFocusPainted(false);
		jButtonSelUnsel.setBorder(null);
		jButtonSelUnsel
				.setToolTipText("De-select selected risk graphs / select all risk graphs");

		add(jButtonRetract);
		jButtonRetract.setIcon(retract_uh);
		jButtonRetract.setSelectedIcon(retract_h);
		jButtonRetract.setBorder(null);
		jButtonRetract.setFocusPainted(false);

		// Actions are hooked to mouse press, not to ActionListener, so they run as soon as the
		// button goes down and not on release.
		jButtonClose.addMouseListener(new MouseAdapter() {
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
 * Fills the menu from getJMenuConnectedMenu with the panel's commands. Every item shares one
 * listener. Each item's setName value is the key that popUpMenuItemSelected compares against, so
 * renaming an item here requires the same change there.
 */
private void setupMenu(){
	JMenu menu = getJMenuConnectedMenu();
	menu.setText("Risk Graphs");
	menu.setMnemonic(KeyEvent.VK_G);	
	
	ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			popUpMenuItemSelected(e);
		}
	};
	
	menu.add(jMenuMonitorPanelControls);
	jMenuMonitorPanelControls.setMnemonic(KeyEvent.VK_P);	
	
	jMenuMonitorPanelControls.add(jMenuItemMoveUp);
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
	menu.add(this.jMenuItemMoveToFront);
	jMenuItemMoveToFront.setName("jMenuItemMoveToFront");	
	jMenuItemMoveToFront.setMnemonic(KeyEvent.VK_F);
	jMenuItemMoveToFront.addActionListener(menuListener);
}

	/**
	 * Lays out the panel in one of two modes. The work happens only when preResizeCodeProcessing
	 * returns true. If postResizeProcessing then returns true, the whole method runs again. All
	 * sizes come from the icon images, so replacing an image moves the controls.
	 */
	public void resizeContents() {
		if (this.preResizeCodeProcessing()) {
			int iconsize = moveDownUnPressed.getIconWidth();
			int retractbuttonwidth = retract_h.getIconWidth();
			int titleHeight = topbarfill.getIconHeight();
			// Expanded mode: the expand button and vertical title shrink to zero size and the
			// header is built. Example: with a 300 pixel panel and 20 pixel icons, the four action
			// buttons sit at x 220, 240, 260 and 280 below the top bar. The under bar then fills x
			// 0 to 220 beside them, and the container starts at titleHeight plus 20.
			if (expanded) {
				
				jbuttonExpand.reshape(0,0,0,0);
				JLabelmonitorWords.reshape(0, 0, 0, 0);

				jButtonRetract.reshape(0, 0, retractbuttonwidth, titleHeight);

				int right = (getRight(jButtonRetract) + 5);

				jLabelTitle.reshape(right, 5, (getPanelWidth() - (right)), 17);

				jLabelTopBar.reshape(retractbuttonwidth, 0, getPanelWidth()
						- (retractbuttonwidth), titleHeight);

				jButtonMoveUpOne.reshape(getPanelWidth() - (iconsize * 4),
						titleHeight, iconsize, iconsize);

				jButtonMoveDownOne.reshape(getPanelWidth()
						- (iconsize * 3), titleHeight, iconsize,
						iconsize);
				jButtonClose.reshape(getPanelWidth() - (iconsize * 2),
						titleHeight, iconsize, iconsize);
				jButtonSelUnsel.reshape(getPanelWidth()
						- (iconsize ), titleHeight, iconsize,
						iconsize);
				jLabelUnderBar.reshape(0, titleHeight, getPanelWidth()
						- (4 * iconsize), iconsize);
				int newTopPosition = titleHeight + iconsize;

				containerPanel.reshape(0, newTopPosition, getPanelWidth(),
						getPanelHeight() - newTopPosition);
				
				// monitors docked on the panel are stacked from the top of the scroll pane
				newTopPosition = 0;
				// Only monitors docked on the panel take space. Windowed ones are skipped, so they
				// leave no gap. Each monitor keeps its own height and takes the scroll pane's
				// width. Example: docked heights of 100 and 150 give tops of 0 and 100.
				for (int monitor = 0; monitor < monitorList.size(); monitor++) {
					MonitorGCInterface selMonitor = (MonitorGCInterface) monitorList.get(monitor);
					if (selMonitor.isCoupledToParent()) {
						selMonitor.reshape(0, newTopPosition,
								moniorContainerGC.getPanelWidth(), selMonitor
										.getHeight());
						
						selMonitor.resizeContents();
						newTopPosition += selMonitor.getHeight();
					}
				}
				// Runs last, once every docked monitor has its final bounds.
				moniorContainerGC.resizeContents();
				
			}
			else{
				jbuttonExpand.reshape(0,0,retractbuttonwidth,titleHeight);
				JLabelmonitorWords.reshape(0,jbuttonExpand.getHeight(),expand_h.getIconWidth(), getPanelHeight()-expand_h.getIconHeight());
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

			if (this.postResizeProcessing()) {
				resizeContents();
			}
		}
	}

 	/**
 	 * Creates a MonitorGC for the model with this panel's clipboard and the given defaults. It is
 	 * inserted at index 0, so new graphs appear at the top. The docking helper is registered as
 	 * the monitor's listener before layout, and this panel after it.
 	 */
 	public MonitorGCInterface addMonitor(Model model, ObjectDefaults nodeDefaults) {
 		MonitorGCInterface newMonitor = null;
 		
 		newMonitor = new MonitorGC(model, clipboard, nodeDefaults);

 		monitorsOpen = (monitorList.size());
		newMonitor.addMonitorGCListener(mdHelper);

		addListener(newMonitor);
 		moniorContainerGC.add(newMonitor);
		monitorList.add(0, newMonitor);
		this.resizeContents();
		newMonitor.addMonitorGCListener(this);
		return newMonitor;
	}
	
	/**
	 * Removes the listener links to the model, the toolbar and every monitor, and destroys each
	 * monitor. connModel is used without a null check, so setConnModel must have run. The monitors
	 * stay in monitorList after being destroyed.
	 */
	public void destroy() {
		super.destroy();
		connModel.removeModelListener(this);

		for (int i = 0;i<monitorList.size();i++){
			MonitorGCInterface mgc = (MonitorGCInterface)monitorList.get(i);
			mgc.destroy();		
		}
		if (atb != null) {
			this.atb.removeApplicationToolbarListener(this);
		}
	}
	
	public MonitorDockingHelper getMdHelper() {
		return mdHelper;
	}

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
	 * Registers this panel as a listener on the given model, whose events then drive modelChanged.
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
	 * Stores the mode and sets the ideal width: 0 when expanded, or the width of the retract icon
	 * when collapsed. It then lays out again and fires a resize-required event with this panel as
	 * the source.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		if (expanded == true) {
			this.setIdealwidth(0);
		} else {
			this.setIdealwidth(retract_uh.getIconWidth());
		}
		this.resizeContents();
		fireResizeRequiredEvent(this);
	}
	
	/**
	 * Deselects all monitors, then selects every one that contains the node and moves that
	 * selection up one place through moveSelectedElementsUp. It does not jump them to index 0. The
	 * matches stay selected. The result is the last match in list order, or null when none match.
	 */
	public MonitorGCInterface moveSpecifiedNodeMonitorToTop(ExtendedNode extendedNode) {
		deSelectAllMonitors();
		MonitorGCInterface locatedNode = null;
		for (int monitorNumber=0;monitorNumber<monitorList.size();monitorNumber++) {
			MonitorGCInterface selectedMonitor =
				(MonitorGCInterface) monitorList.get(monitorNumber);
			if (selectedMonitor.containsExtendedNode(extendedNode)) {
				selectedMonitor.setIsSelected(true);
				locatedNode = selectedMonitor;
			}
		}
		moveSelectedElementsUp();
		return locatedNode;
	}
	
	/**
	 * Closes every selected monitor. Survivors are copied into a new list instead of being removed
	 * in place, so the index loop never skips an element and the survivors keep their order.
	 */
	private void removeSelectedMonitorGUIComponents() {
		ArrayList tempArray = new ArrayList();
		for (int monitorNumber=0;monitorNumber<monitorList.size();monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList.get(monitorNumber);
			if (selectedMonitor.getIsSelected()) {
				destroyMGC(selectedMonitor);
			} else {
				tempArray.add(selectedMonitor);
			}
		}
		monitorList = tempArray;
		this.resizeContents();
		}
	
	/**
	 * Destroys the monitor, drops it from the list and lays out again. Unlike the other removal
	 * paths, it leaves monitorsOpen unchanged.
	 */
	public void removeMonitor(MonitorGCInterface mon){
	
		destroyMGC(mon);
		monitorList.remove(mon);
		this.resizeContents();
	}
	
	/**
	 * Destroys every monitor, then clears the list once at the end. Each destroyMGC call lays out
	 * while the list still holds every entry.
	 */
	public void removeAllMonitors(){
		
		for (int i =0;i<monitorList.size();i++){				
			MonitorGCInterface mgc = (MonitorGCInterface) monitorList.get(i);
			destroyMGC(mgc);				
		}

		monitorList.clear();
		monitorsOpen = (monitorList.size());
	}
	
	/**
	 * Collects the matches into a separate list first, so removing them from monitorList does not
	 * disturb the loop. With no match, only monitorsOpen is refreshed.
	 */
	public void removeMonitor(ExtendedNode exNode){
		List monitors = getMonitorsContainningExtendedNode(exNode);
		if (monitors.size()>0){
		for (int i=0;i<monitors.size();i++){
			MonitorGCInterface mon = (MonitorGCInterface) monitors.get(i);		
			this.removeMonitor(mon);
		}
		}
		monitorsOpen = (monitorList.size());
	}
	
	/**
	 * Clears every monitor's selection and lays out again so the change shows.
	 */
	private void deSelectAllMonitors() {
		for (int monitorNumber=0;monitorNumber<monitorList.size();monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList.get(monitorNumber);
			selectedMonitor.setIsSelected(false);			
		}
		this.resizeContents();
	}
	
	/**
	 * If any monitor is selected, all are deselected; otherwise all are selected. Example: three
	 * monitors with one selected end with none selected, and three with none selected end with all
	 * three selected. An empty list does nothing but lay out.
	 */
	private void toggleSelection() {
		boolean monitorsAreSelected = false;
		for (int monitorNumber=0;monitorNumber<monitorList.size();monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList.get(monitorNumber);
			if (selectedMonitor.getIsSelected()) {
				monitorsAreSelected = true;
			}		
		}
		monitorsAreSelected = !monitorsAreSelected;
		
		for (int monitorNumber=0;monitorNumber<monitorList.size();monitorNumber++) {
			MonitorGCInterface selectedMonitor = (MonitorGCInterface) monitorList.get(monitorNumber);
			selectedMonitor.setIsSelected(monitorsAreSelected);				
		}
		this.resizeContents();
	}
	
	/**
	 * Walks from the top so a selected block moves up one place as a unit. Example: A, B*, C*
	 * (starred are selected) becomes B, A, C at i=1, then B, C, A at i=2. A selected monitor at
	 * index 0, or one right below another selected monitor, stays put, so a block touching the top
	 * does not move.
	 */
	void moveSelectedElementsUp() {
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
				} else {
					moveBack = false;
				}
				if (moveBack) {
					monitorList.remove(monitorGCInterface);
					monitorList.add(i - 1, monitorGCInterface);
				}
			}
		}
		this.resizeContents();
	}

	/**
	 * Mirror of moveSelectedElementsUp. It walks from the end so a selected block moves down one
	 * place as a unit. A selected monitor that is last, or that sits above another selected one,
	 * stays.
	 */
	void moveSelectedElementsDown() {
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
				} else {
					moveForward = false;
				}
				if (moveForward) {
					monitorList.remove(monitorGCInterface);
					monitorList.add(i + 1, monitorGCInterface);
				}
			}
		}
		this.resizeContents();
	}

	/**
	 * Resize requests from child components are passed up with this panel as the source.
	 */
	public void resizeRequired(GUIComponentEvent gce) {
		fireResizeRequiredEvent(this);
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller alter the panel's order.
	 */
	public ArrayList getMonitorList() {
		return monitorList;
	}

		
	/**
	 * Each header button maps to the same operation as its menu item.
	 */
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

	/**
	 * Retract collapses the panel and expand restores it; both go through setExpanded.
	 */
	void jButtonRetract_mousePressed(MouseEvent e) {
		setExpanded(false);
	}

	void jButtonExapnd_mousePressed(MouseEvent e) {
		setExpanded(true);
	}
	
	/**
	 * Returns a new list of the monitors that contain the node, in display order. The list is
	 * empty when none do.
	 */
	public List<MonitorGCInterface> getMonitorsContainningExtendedNode(ExtendedNode exNode){
		List releventMonitors = new ArrayList();
		for (int i=0; i<monitorList.size();i++){
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			if (mgci.containsExtendedNode(exNode)){
				releventMonitors.add(mgci);
			}
		}
		return releventMonitors;		
	}
	
	/**
	 * Shows the separate container of every monitor not docked on the panel; docked monitors are
	 * left alone.
	 */
	public void bringAllUndockedMonitorToFront(){	
		for (int i=0; i<monitorList.size();i++){
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			if (!(mgci.isCoupledToParent())){
				// then we need to bring to front
				mgci.getDecoupledContainer().show();
			}			
		}		
	}
	
	/**
	 * Asks each monitor to fire its own dock change request with the location code. The menu and
	 * toolbar send 0 for the graph panel, 1 for own windows and 2 for the risk map. The move
	 * itself is done by the monitor's listeners, which include this panel and the docking helper.
	 */
	public void dockAllMonitorsToLocation(int location){
		for (int i=0; i<monitorList.size();i++){
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);			
			mgci.fireDockLocationChangeRequest(mgci, location);
		}
	}
	
	/**
	 * Only MonitorGC instances are redrawn; other MonitorGCInterface implementations are skipped.
	 */
	public void refreshAllMonitors(){
		for (int i=0; i<monitorList.size();i++){
			MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
			if (mgci instanceof MonitorGC){
				MonitorGC mgc = (MonitorGC) mgci;				
				mgc.getGraph().redraw();						
			}
		}
	}
	
	/**
	 * Releases one monitor: destroys it, breaks the listener links in both directions, removes it
	 * from the scroll pane and lays out again. It never touches monitorList, so every caller
	 * removes the monitor from the list itself.
	 */
	private void destroyMGC(MonitorGCInterface mgc){
		mgc.destroy();
		this.removeListener(mgc);
		this.removeListenee(mgc);
		moniorContainerGC.remove(mgc);
		mgc.removeMonitorGCListener(this);
		this.resizeContents();	
		mgc.removeMonitorGCListener(mdHelper);
	}
	
	/**
	 * A monitor whose own window was destroyed is dropped from the list first, so the layout that
	 * runs inside destroyMGC no longer counts it.
	 */
	public void decoupledMonitorDestroyed(MonitorGCEvent mgce) {
				MonitorGCInterface mgci = (MonitorGCInterface) mgce.getSource();
				monitorList.remove(mgci);
				destroyMGC(mgci);						
	}

	public void canvassRefreshRequired(MonitorGCEvent mgce) {
		
	}

	/**
	 * Only location code 3 is handled here. The requesting monitor is repositioned in monitorList
	 * through GenericHelper.moveObjectInList with argument 1, and the panel is laid out again. Any
	 * other code is left to the other listeners, and a MinervaIndexException from the move is
	 * printed.
	 */
	public void dockLocationChangeRequest(MonitorGCEvent mgce, int newLocation) {
		if (newLocation == 3) {
			try {
				GenericHelper.moveObjectInList(monitorList, mgce.getSource(),
						1);
				this.resizeContents();
			} catch (MinervaIndexException e) {
				e.printStackTrace(Environment.err());
			}
		}
	}
	
	

	/**
	 * Dispatches on the component name each item received in setupMenu. The checks are separate
	 * ifs, but since the names are distinct, at most one branch runs. The dock codes match
	 * buttonPressed.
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
	 * Runs only when networks are removed or replaced. The current user selection is discarded.
	 * Example: a monitor showing networks A and B, when the model now holds only A, is selected
	 * and closed; a monitor showing only A stays.
	 */
	public void modelChanged(ModelEvent ebne) {
	Model m = (Model) ebne.getSource();
	if ((ebne.getEventType()== ModelEvent.EXTENDEDBNS_REMOVED) ||(ebne.getEventType()== ModelEvent.EXTENDEDBNS_REPLACED) ){
			// close every monitor that refers to a network no longer in the model
			deSelectAllMonitors();
			for (int i=0;i<monitorList.size();i++){
				MonitorGCInterface mgc = (MonitorGCInterface)monitorList.get(i);
				List exBNs = mgc.getAllExtendedBNs();
				if (!(m.getExtendedBNList().getExtendedBNs().containsAll(exBNs))){
					mgc.setIsSelected(true);					
				}
			}
			removeSelectedMonitorGUIComponents();
		}
		
	}

	public void modelPropagationStarting(ModelEvent me) {
		
	}

	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {
		
	}

	/**
	 * Adds the five buttons at consecutive positions from position; for example, position 4 fills
	 * slots 4 to 8. It then registers this panel for presses and keeps the toolbar so destroy can
	 * unregister.
	 */
	public void addToolbarButtons(ApplicationToolbar atb, int position) {
		atb.addButton(position, dockAllGraphsToMP_uh , dockAllGraphsToMP_h,dockAllGraphsToMP_mo, "Dock all graphs to risk graph panel", TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP, false);
		atb.addButton(position+1, dockAllGraphsToOwnWindow_uh , dockAllGraphsToOwnWindow_h,dockAllGraphsToOwnWindow_mo, "Dock all graphs to their own window", TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW, false);
		atb.addButton(position+2, dockAllGraphsToRiskMap_uh , dockAllGraphsToRiskMap_h,dockAllGraphsToRiskMap_mo, "Dock all graphs to the risk map", TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP, false);
		atb.addButton(position+3, moveToMonFront_uh , moveToMonFront_h,moveToMonFront_mo, "Move windowed risk graphs to front of application window", TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT, false);
		atb.addButton(position+4, closeGraphs_uh , closeGraphs_h,closeGraphs_mo, "Close all graphs", TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS, false);
		atb.addApplicationToolbarListener(this);
		this.atb = atb;
	}
	
	/**
	 * Looks each button up by its function name and removes it. The panel stays registered as a
	 * toolbar listener; that link is dropped only in destroy.
	 */
	public void removeToolbarButtons(ApplicationToolbar atb){
		ApplicationToolbar.ApplicationToolbarButton dockallgraphstoMP = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP);
		atb.removeButton(dockallgraphstoMP);
		ApplicationToolbar.ApplicationToolbarButton dockallgraphstoOwnWindow = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW);
		atb.removeButton(dockallgraphstoOwnWindow);
		ApplicationToolbar.ApplicationToolbarButton dockallgraphstoRiskMap = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP);
		atb.removeButton(dockallgraphstoRiskMap);
		ApplicationToolbar.ApplicationToolbarButton movetoFront = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT);
		atb.removeButton(movetoFront);
		ApplicationToolbar.ApplicationToolbarButton closeGraphs = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS);
		atb.removeButton(closeGraphs);
		
	}

	/**
	 * Dispatches on the pressed button's function name to the same operations as the menu, so the
	 * toolbar and menu behave alike. The menu item argument is not consulted.
	 */
	public void buttonPressed(ApplicationToolbarEvent ate, ApplicationToolbar.ApplicationToolbarButton atbb, JMenuItem jmi) {
		
		String functionname =atbb.getButtonFunction();
					if (functionname.equals(TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_MP)){
						
									dockAllMonitorsToLocation(0);
						
					}
					if (functionname.equals(TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_OWN_WINDOW)){												
									dockAllMonitorsToLocation(1);
					}
					if (functionname.equals(TOOLBAR_FUNCTION_DOCK_GRAPHS_TO_RISKMAP)){
									dockAllMonitorsToLocation(2);
					}
					if (functionname.equals(TOOLBAR_FUNCTION_MOVE_MONITORSTOFRONT)){
									bringAllUndockedMonitorToFront();
					}
					if (functionname.equals(TOOLBAR_FUNCTION_MOVE_CLOSEGRAPHS)){
									removeAllMonitors();
					}
				
	}
	
	/**
	 * Passes the removed scenario's index to every MonitorGC; other MonitorGCInterface
	 * implementations are skipped.
	 */
	public void scenarioRemoved (int scnIndex){
		for (int i = 0;i<monitorList.size();i++){
			Object o = monitorList.get(i);			
			if (o instanceof MonitorGC) {
			MonitorGC mon = (MonitorGC)o;	
			mon.scenarioRemoved(scnIndex);			
			}
		}
	}
	
	/**
	 * Passes the new scenario and its size to every MonitorGC in display order; other
	 * implementations are skipped.
	 */
	public void scenarioAdded (Scenario scenario,int scenarioSize){
		for (int i = 0;i<monitorList.size();i++){
			Object o = monitorList.get(i);			
			if (o instanceof MonitorGC) {
			MonitorGC mon = (MonitorGC)o;	
			mon.scenarioAdded(scenario,scenarioSize);			
			}
		}
	}
	
}
