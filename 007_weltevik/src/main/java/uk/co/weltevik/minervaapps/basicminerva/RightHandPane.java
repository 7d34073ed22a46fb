/*
 * Builds and lays out the right-hand work area of the main frame and keeps it in step with the
 * current Model. The area is a vertical split. Its left side stacks, top to bottom, a scenario
 * manager strip, a row of three toggle tabs over a stretched bar image, an optional red warning
 * label and a central pane showing one of three views: the questionnaire tree, the graphical
 * network view or the dashboard. The monitor panel sits on the right side. reconfigurePane binds a
 * model and an ExtendedBN or MetaDataItem to every view, rebuilds questionnaires and scenarios,
 * and records both in currentModel and objectBeingDisplayedOnPanel. The listener callbacks read
 * that shared state to push user edits back into the model, so they rely on reconfigurePane having
 * run first.
 */
package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GVMGCListener;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.MonitorDockingHelper;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.QuestionnaireMonitorPanelHelper;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorPanelGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGCEvent;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGCListener;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireComponentGCInterface;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCEvent;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCListener;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireToolbarGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireToolbarGCEvent;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireToolbarGCListener;
import uk.co.weltevik.minerva.guicomponents.riskDashboard.DashboardPane;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.VerticalSplitPaneGC;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.Environment;

/**
 * The panel that occupies the right hand side of the MinervaMainFrame. It holds
 * two panels: - the questionnaire containing components for the inputs and
 * performance measures of the various nodes and calculated node states and
 * outcome NPTs; -the monitor panel for constructing and displaying node report
 * charts
 * 
 */
public class RightHandPane extends GUIComponent implements QuestionnaireScenarioManagerGCListener,
		QuestionnaireToolbarGCListener, ExpandableQuestionnaireGCListener, GVMGCListener {

	public static final String BN_TYPE_PROJECT_LEVEL = "project";

	public static final String BN_TYPE_PHASE_LEVEL = "phase";

	JToggleButton jButtonModelView = new JToggleButton();

	JToggleButton jButtonQuestionnaire = new JToggleButton();

	JToggleButton jButtonDashboard = new JToggleButton();

	JLabel jLabeltopbarImage = new JLabel();

	/**
	 * Holds the three tab toggles so that selecting one deselects the others; the buttons are
	 * added to it in jbInit.
	 */
	ButtonGroup bg = new ButtonGroup();

	JLabel jLabelInConEvidenceWarning = new JLabel();

	/**
	 * When true, WorkAreaContainer shows jLabelInConEvidenceWarning under the tab bar and moves
	 * mainPane down by its 20 pixel height; change it through setEvidenceIsInconsistant so the
	 * layout is redone at once.
	 */
	boolean evidenceIsInconsistant = false;

	private JColorChooser jColorChooser = null;

	/**
	 * Static, so every instance shares the same icon object; its height sets the tab bar height,
	 * and jbInit replaces its image with a widened copy.
	 */
	static ImageIcon underfill = new ImageIcon(
			RightHandPane.class.getResource("images/underfillbarV2.jpg"));

	/**
	 * Its width and height size every tab, and its width also sets the panel widths below which
	 * tabs are hidden.
	 */
	static ImageIcon selectedtab = new ImageIcon(
			RightHandPane.class.getResource("images/tabbarSelected.jpg"));

	static ImageIcon unSelectedtab = new ImageIcon(
			RightHandPane.class.getResource("images/tabbarUnSelected.jpg"));

	static ImageIcon topcornerGraphic = new ImageIcon(
			RightHandPane.class.getResource("images/topbarCornerSection.jpg"));

	BorderLayout bl2 = new BorderLayout();

	/**
	 * Holds whichever view changeViewMode installs, in the BorderLayout centre; jbInit starts it
	 * with TopLeveleqgc.
	 */
	JPanel mainPane = new JPanel(bl2);

	JLabel jLabelTopCornerGraphic = new JLabel();

	/**
	 * Replace only through setBNModelEditorGC, which moves the listener registration, helpers and
	 * settings onto the new instance.
	 */
	GraphicalViewManagerGC graphicalViewManager = null;

	/**
	 * Root container whose child questionnaire components are cleared and rebuilt by
	 * createQuestionnaireForObject.
	 */
	ExpandableQuestionnaireGC TopLeveleqgc = new ExpandableQuestionnaireGC(false);

	MonitorPanelGC monitorPanelGC = new MonitorPanelGC();

	/**
	 * The same instance is handed to TopLeveleqgc in jbInit, and destroy reaches it through that
	 * path as well as through this field.
	 */
	QuestionnaireScenarioManagerGC scenarioManager = new QuestionnaireScenarioManagerGC(
			"Scenario");

	DashboardPane dashboardPane = new DashboardPane(this);

	/**
	 * Links the monitor panel (set in jbInit), the root questionnaire and the model (both set in
	 * reconfigurePane).
	 */
	QuestionnaireMonitorPanelHelper qmpHelper = new QuestionnaireMonitorPanelHelper();

	MonitorDockingHelper mdHelper = new MonitorDockingHelper();

	VerticalSplitPaneGC verticalSplitPaneGC = new VerticalSplitPaneGC();

	WorkAreaContainer workAreaContainer = new WorkAreaContainer();

	MinervaMainFrame mmf = null;

	private Model currentModel = null;

	/**
	 * Last item passed to reconfigurePane. It is compared against to skip a rebuild of the same
	 * item, and it is the owner that new scenarios and questionnaires are attached to.
	 */
	private Object objectBeingDisplayedOnPanel = null;

	private boolean editable;

	/**
	 * Starts in questionnaire mode, matching jbInit placing TopLeveleqgc in mainPane;
	 * changeViewMode records any later mode.
	 */
	private int viewMode = VIEWMODE_QUESTIONNAIRE;

	public static final int VIEWMODE_BNVIEW = 1;

	public static final int VIEWMODE_QUESTIONNAIRE = 2;

	public static final int VIEWMODE_REPORTING = 3;

	/**
	 * The graphical view manager is installed before jbInit, so reconfigurePane and changeViewMode
	 * find a non-null graphicalViewManager to dereference. An exception from jbInit is printed to
	 * the environment error stream and construction still completes.
	 */
	public RightHandPane(MinervaMainFrame mmf, boolean editable, JColorChooser colourChooser) {
		this.mmf = mmf;
		this.editable = editable;
		this.jColorChooser = colourChooser;

		this.setBNModelEditorGC(new GraphicalViewManagerGC(null, mmf));
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}
	}

	/**
	 * The order of adds to workAreaContainer matters. Swing paints lower-index children on top, so
	 * the tabs and warning label, added before jLabeltopbarImage, are drawn over the bar image
	 * they overlap. Positions set here are provisional; WorkAreaContainer.resizeContents sets the
	 * final bounds.
	 */
	void jbInit() throws Exception {
		// Read before the image is rescaled at the line that follows the warning label setup; the
		// rescale keeps this height.
		int TopBarHeight = underfill.getIconHeight();
		mainPane.setBackground(Color.white);
		this.verticalSplitPaneGC.setLefthandComponent(this.workAreaContainer);
		workAreaContainer.add(this.scenarioManager);
		this.scenarioManager.setExpanded(false);
		this.scenarioManager.setActiveStatusOfnewScenarios(false);
		this.addListener(this.scenarioManager);
		this.scenarioManager.addQSMGCListener(this);

		workAreaContainer.add(this.mainPane);

		workAreaContainer.add(this.jLabelTopCornerGraphic);
		this.jLabelTopCornerGraphic.setBorder(null);
		this.jLabelTopCornerGraphic.setIcon(topcornerGraphic);

		workAreaContainer.add(this.jButtonModelView);
		this.jButtonModelView.setText("Risk Map");
		this.jButtonModelView.setHorizontalAlignment(SwingConstants.CENTER);
		this.jButtonModelView.setHorizontalTextPosition(SwingConstants.CENTER);
		this.jButtonModelView.setIcon(unSelectedtab);
		this.jButtonModelView.setSelectedIcon(selectedtab);
		this.jButtonModelView.setOpaque(false);
		this.jButtonModelView.setBorder(null);
		this.jButtonModelView.setFocusPainted(false);
		// The tabs are placed side by side from x 0. With a tab icon 100 pixels wide, the three
		// start at 0, 100 and 200.
		this.jButtonModelView.reshape(0, 0, selectedtab.getIconWidth(), TopBarHeight);

		workAreaContainer.add(this.jButtonQuestionnaire);
		this.jButtonQuestionnaire.setText("Risk Table");
		this.jButtonQuestionnaire.setHorizontalAlignment(SwingConstants.CENTER);
		this.jButtonQuestionnaire.setHorizontalTextPosition(SwingConstants.CENTER);
		this.jButtonQuestionnaire.setIcon(unSelectedtab);
		this.jButtonQuestionnaire.setSelectedIcon(selectedtab);
		this.jButtonQuestionnaire.setOpaque(false);
		this.jButtonQuestionnaire.setBorder(null);
		this.jButtonQuestionnaire.setFocusPainted(false);
		this.jButtonQuestionnaire.reshape(this.jButtonModelView.getWidth(), 0,
				selectedtab.getIconWidth(), TopBarHeight);

		workAreaContainer.add(this.jButtonDashboard);
		this.jButtonDashboard.setText("Dashboard");
		this.jButtonDashboard.setHorizontalAlignment(SwingConstants.CENTER);
		this.jButtonDashboard.setHorizontalTextPosition(SwingConstants.CENTER);
		this.jButtonDashboard.setIcon(unSelectedtab);
		this.jButtonDashboard.setSelectedIcon(selectedtab);
		this.jButtonDashboard.setOpaque(false);
		this.jButtonDashboard.setBorder(null);
		this.jButtonDashboard.setFocusPainted(false);
		this.jButtonDashboard.reshape(this.jButtonQuestionnaire.getX()
				+ this.jButtonQuestionnaire.getWidth(), 0, selectedtab.getIconWidth(), TopBarHeight);

		workAreaContainer.add(this.jLabelInConEvidenceWarning);
		this.jLabelInConEvidenceWarning.setBackground(Color.red);
		this.jLabelInConEvidenceWarning.setOpaque(true);
		this.jLabelInConEvidenceWarning.setForeground(Color.white);
		// Style 1 is Font.BOLD.
		this.jLabelInConEvidenceWarning.setFont(new Font("Dialog", 1, 10));
		this.jLabelInConEvidenceWarning.setBorder(BorderFactory.createRaisedBevelBorder());
		this.jLabelInConEvidenceWarning
				.setText("The last calculation was not completed due to inconsistent evidence");

		workAreaContainer.add(this.jLabeltopbarImage);
		// The bar label is later stretched to the panel width minus the corner graphic, so a 3000
		// pixel wide image covers wide panels. Because the icon is static, each new pane rescales
		// the image already replaced by the previous one.
		underfill.setImage(underfill.getImage().getScaledInstance(3000, TopBarHeight,
				java.awt.Image.SCALE_DEFAULT));
		this.jLabeltopbarImage.setIcon(underfill);

		this.bg.add(jButtonModelView);
		this.bg.add(jButtonQuestionnaire);
		this.bg.add(jButtonDashboard);
		this.add(this.verticalSplitPaneGC);
		// The work area becomes the left component and the monitor panel the right, with 0.7
		// passed as the split value.
		this.verticalSplitPaneGC.setSpilt(0.7);

		this.mainPane.add(this.TopLeveleqgc);
		this.TopLeveleqgc.setDisplayTitle(false);
		// The root toolbar reports its buttons to buttonPressed on this pane.
		this.TopLeveleqgc.setToolbar(new QuestionnaireToolbarGC(this.TopLeveleqgc));
		this.TopLeveleqgc.getToolbar().addQTGCListener(this);
		this.TopLeveleqgc.setQuestionIndent(0);
		this.TopLeveleqgc.setScenarioManager(this.scenarioManager);
		this.TopLeveleqgc.setEditable(editable);
		this.TopLeveleqgc.addEQGCListener(this);
		this.monitorPanelGC.setMdHelper(this.mdHelper);
		this.verticalSplitPaneGC.setRightthandComponent(this.monitorPanelGC);
		this.addListener(this.monitorPanelGC);

		// mouseClicked is used so each handler can check the click count; the ButtonGroup
		// selection changes through the buttons' own handling.
		this.jButtonModelView.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonModelView_mouseClicked(e);
			}
		});

		this.jButtonQuestionnaire.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonQuestionnaire_mouseClicked(e);
			}
		});
		this.jButtonDashboard.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonDashboard_mouseClicked(e);
			}
		});
		this.qmpHelper.setMp(this.monitorPanelGC);

	}

	/**
	 * The split pane fills this component and is laid out first, then the monitor panel. When
	 * postResizeProcessing returns true, a second full pass runs.
	 */
	public void resizeContents() {

		if (preResizeCodeProcessing()) {

			this.verticalSplitPaneGC.reshape(0, 0, getPanelWidth(), getPanelHeight());
			this.verticalSplitPaneGC.resizeContents();

			this.monitorPanelGC.resizeContents();

			if (postResizeProcessing())
				resizeContents();

		}
	}

	/**
	 * @param m
	 * @param itemToReconigureFor
	 * @param forceRefreshOfQuestionnaires
	 * @throws QuestionnaireNotFoundException
	 */
	public synchronized void reconfigurePane(Model m, Object itemToReconigureFor,
			boolean forceRefreshOfQuestionnaires) throws QuestionnaireNotFoundException {

		// Automatic resizing stays off while the model and questionnaires are swapped. It is
		// turned back on before the single explicit resizeContents at the end.
		this.TopLeveleqgc.setPerformAutomaticResize(false);

		this.TopLeveleqgc.setConnModel(m);
		this.graphicalViewManager.setConnModel(m);
		this.dashboardPane.setConnModel(m);

		ExtendedBN currentExBN = null;

		// For an ExtendedBN, a missing questionnaire is printed and the method carries on, whereas
		// the MetaDataItem path lets the exception reach the caller. An item of any other type, or
		// null, only updates the model bindings and the stored item.
		if (itemToReconigureFor instanceof ExtendedBN) {
			currentExBN = (ExtendedBN) itemToReconigureFor;
			try {
				createQuestionnaireForObject(m, currentExBN, editable, forceRefreshOfQuestionnaires);
			}
			catch (QuestionnaireNotFoundException e) {
				e.printStackTrace(Environment.err());
			}

			this.qmpHelper.setEqgc(this.TopLeveleqgc);

			this.graphicalViewManager.configureForObject(m, currentExBN);
		}

		if (itemToReconigureFor instanceof MetaDataItem) {
			MetaDataItem mdi = (MetaDataItem) itemToReconigureFor;
			createQuestionnaireForObject(m, mdi, editable, forceRefreshOfQuestionnaires);
			this.qmpHelper.setEqgc(this.TopLeveleqgc);

			this.graphicalViewManager.configureForObject(m, mdi);
		}
		// Assigned only after createQuestionnaireForObject, because that method compares the new
		// item with the previously displayed one to decide whether to rebuild.
		this.currentModel = m;
		this.qmpHelper.setModel(this.currentModel);
		this.objectBeingDisplayedOnPanel = itemToReconigureFor;
		this.TopLeveleqgc.setPerformAutomaticResize(true);

		this.resizeContents();

	}

	/**
	 * Collects the questionnaires and scenarios for the item. A MetaDataItem supplies its own
	 * lists, while an ExtendedBN gets the model's entries connected to its id. A rebuild clears
	 * the root, adds one ExpandableQuestionnaireGC per questionnaire in list order, then reloads
	 * the scenario manager. A null item does nothing. An item of another type leaves both lists
	 * empty, so a rebuild clears the display.
	 */
	protected void createQuestionnaireForObject(Model m, Object o, boolean editable,
			boolean forceCompleteRefresh) throws QuestionnaireNotFoundException {
		List questionnaires;
		boolean performRefresh = true;

		questionnaires = new ArrayList();
		List connScen = new ArrayList();

		if (o != null) {
			if (o instanceof MetaDataItem) {
				MetaDataItem mdi = (MetaDataItem) o;
				questionnaires = (mdi.getConnQuestionnaireList().getQuestionnaires());
				connScen = (mdi.getConnScenarioList().getScenarios());
			}
			else if (o instanceof ExtendedBN) {
				ExtendedBN exBN = (ExtendedBN) o;
				questionnaires = m.getQuestionnaireList()
						.getQuestionnairesConnectedToExtendedBN(exBN.getId());
				connScen = m.getScenarioList().getScenariosConnectedToExtendedBN(exBN.getId());
			}

			// the same object is only rebuilt when a refresh is forced
			if (o.equals(this.objectBeingDisplayedOnPanel) && forceCompleteRefresh == false) {
				performRefresh = false;
			}

			if (performRefresh) {

				this.TopLeveleqgc.removeAllExpanadableQuestionnaires();
				this.TopLeveleqgc.setConnModel(m);

				for (int i = 0; i < questionnaires.size(); i++) {
					Questionnaire q = (Questionnaire) questionnaires.get(i);
					// unnamed questionnaires take the name of their first relevant network
					if ("".equals(q.getName().getShortDescription())) {
						// Kept when the questionnaire has no relevant network ids or the model
						// returns no networks for them. The chosen name is written into the
						// questionnaire itself, so it persists beyond this display.
						String name = "New Heading";
						int[] ebnIds = q.getUserDefinedRelevantExtendedBNIds();
						if (ebnIds != null) {
							if (ebnIds.length > 0) {

								List ebns = m.getExtendedBNs(ebnIds);
								if (ebns.size() > 0) {
									ExtendedBN ebn = (ExtendedBN) ebns.get(0);
									name = ebn.getName().getShortDescription();
								}
							}
						}
						q.getName().setShortDescription(name);

					}
					ExpandableQuestionnaireGC eqgc = new ExpandableQuestionnaireGC(q, m,
							editable);

					this.TopLeveleqgc.addExpandableQuestionnaireGC(eqgc);
				}

				// Scenarios are re-added with false as the flag. If
				// makeAllReportableScenariosActive reports none active, activation of the first
				// scenario is requested instead.
				this.scenarioManager.removeAllScenarios();
				for (int i = 0; i < connScen.size(); i++) {
					Scenario s = (Scenario) connScen.get(i);
					this.scenarioManager.addScenario(s, false);
				}
				int activeScenarios = this.scenarioManager.makeAllReportableScenariosActive();

				if (activeScenarios < 1) {
					this.scenarioManager.activateFirstScenarios(1);
				}

				// Refreshes the node toolbar buttons for the rebuilt contents.
				this.TopLeveleqgc.updateNodeToolbarButtons();
			}
		}
	}

	/**
	 * Sets the label text of the scenario manager strip.
	 */
	public void setScenarioManagerUnit(String newUnitName) {
		this.scenarioManager.setLabelText(newUnitName);

	}


	/**
	 * @return Returns the scenarioManager.
	 */
	public QuestionnaireScenarioManagerGC getScenarioManager() {
		return this.scenarioManager;
	}

	/**
	 * @return Returns the mp.
	 */
	public MonitorPanelGC getMp() {
		return this.monitorPanelGC;
	}

	/**
	 * @return Returns the graphicalViewManager.
	 */
	public GraphicalViewManagerGC getGraphicalViewManager() {
		return this.graphicalViewManager;
	}

	public ExpandableQuestionnaireGC getTopLeveleqgc() {
		return this.TopLeveleqgc;
	}

	public boolean isEvidenceIsInconsistant() {
		return this.evidenceIsInconsistant;
	}

	/**
	 * @param evidenceIsInconsistant
	 */
	public void setEvidenceIsInconsistant(boolean evidenceIsInconsistant) {
		// The resize shows or hides the warning label and moves mainPane straight away.
		this.evidenceIsInconsistant = evidenceIsInconsistant;
		this.resizeContents();

	}

	/**
	 * Listeners are detached before the components are destroyed, and mmf is cleared last.
	 * setBNModelEditorGC(null) destroys and removes the graphical view manager.
	 */
	public void destroy() {
		this.getTopLeveleqgc().getScenarioManager().removeQSMGCListener(this);
		this.getTopLeveleqgc().removeEQGCListener(this);
		TopLeveleqgc.destroy();
		this.setBNModelEditorGC(null);
		scenarioManager.destroy();
		monitorPanelGC.destroy();
		this.mmf = null;
	}

	/**
	 * Changes the display of the program by making the model view, the questionnaire view or
	 * the dashboard appear.
	 * 
	 */
	public void changeViewMode(int newMode) {
		// All three views are removed before one is added; removing a component that is not a
		// child of mainPane has no effect. An unrecognised mode leaves mainPane empty, though
		// viewMode still records it. The final resizeContents lays out the view that was just
		// added.
		this.viewMode = newMode;
		mainPane.remove(this.TopLeveleqgc);
		mainPane.remove(graphicalViewManager);
		mainPane.remove(dashboardPane);

		switch (newMode) {
		case VIEWMODE_QUESTIONNAIRE:
			jButtonQuestionnaire.setSelected(true);
			mainPane.add(this.TopLeveleqgc, java.awt.BorderLayout.CENTER);

			mainPane.invalidate();
			this.TopLeveleqgc.updateNodeToolbarButtons();

			break;
		case VIEWMODE_BNVIEW:
			jButtonModelView.setSelected(true);
			mainPane.add(graphicalViewManager, java.awt.BorderLayout.CENTER);
			// Re-announces the current canvas selection to the view's DC, with null for the other
			// arguments, so state driven by that selection is rebuilt when the view reappears.
			List selected = this.graphicalViewManager.getDc().getAllSelectedCanvassObjects();
			this.graphicalViewManager.getDc().canvassObjectsSelected(null, selected, null, null);

			break;
		case VIEWMODE_REPORTING:
			// The dashboard is initialized on every switch to this mode. All five node buttons on
			// the main frame, reached through its static instance, are disabled.
			this.dashboardPane.initialize();
			mainPane.add(this.dashboardPane);
			jButtonDashboard.setSelected(true);
			MinervaMainFrame.getInstance().setNodeButtonsEnabled(false, false, false, false, false);
			break;
		default:
			break;
		}

		resizeContents();
	}

	/**
	 * @param e
	 */
	private void jButtonModelView_mouseClicked(MouseEvent e) {
		// The wait cursor is set and reset even on a double click; only a single click switches
		// the view.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (e.getClickCount() == 1)
			changeViewMode(VIEWMODE_BNVIEW);

		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * @param e
	 */
	private void jButtonQuestionnaire_mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 1) { // ignore double clicks
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			changeViewMode(VIEWMODE_QUESTIONNAIRE);

			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * No click count check is made. A double click delivers mouseClicked twice (counts 1 and 2),
	 * so the view is switched and the dashboard initialized for each click.
	 */
	private void jButtonDashboard_mouseClicked(MouseEvent e) {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		changeViewMode(VIEWMODE_REPORTING);

		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Absolute layout of the left side of the split. The scenario manager runs across the full
	 * width at its own height. Below it sit the corner graphic and, one pixel lower, the tabs and
	 * bar image, then the optional warning label, and then mainPane.
	 */
	private class WorkAreaContainer extends GUIComponent {

		public WorkAreaContainer() {
		}

		public void resizeContents() {
			if (preResizeCodeProcessing()) {
				int TopBarHeight = underfill.getIconHeight();
				scenarioManager.reshape(0, 0, getPanelWidth(), scenarioManager.getHeight());
				scenarioManager.resizeContents();
				int availableWidth = getPanelWidth();
				int scenarioManagerHeight = scenarioManager.getHeight();

				jLabelTopCornerGraphic.reshape(0, scenarioManagerHeight,
						topcornerGraphic.getIconWidth(), topcornerGraphic.getIconHeight());
				// Tabs are hidden from the right as the panel narrows; a tab shows only when
				// availableWidth reaches the corner width plus its tab count times the tab width.
				// With a 500 panel, 50 corner and 100 tab, availableWidth is 450, so all three
				// show (needs 350, 250, 150). With a 350 panel it is 300, so the dashboard hides
				// and the other two show.
				availableWidth -= jLabelTopCornerGraphic.getWidth();

				// tabs that no longer fit are hidden, rightmost first
				if (availableWidth < (selectedtab.getIconWidth() * 3 + jLabelTopCornerGraphic
						.getWidth())) {
					minimiseComponent(jButtonDashboard);
				}
				else {
					// The tabs sit 0, 1 and 2 tab widths to the right of
					// getRight(jLabelTopCornerGraphic).
					jButtonDashboard.reshape(getRight(jLabelTopCornerGraphic)
							+ selectedtab.getIconWidth() + selectedtab.getIconWidth(),
							scenarioManagerHeight + 1, selectedtab.getIconWidth(),
							selectedtab.getIconHeight());
				}

				if (availableWidth < (selectedtab.getIconWidth() * 2 + jLabelTopCornerGraphic
						.getWidth()))
					minimiseComponent(jButtonQuestionnaire);
				else
					jButtonQuestionnaire.reshape(getRight(jLabelTopCornerGraphic)
							+ selectedtab.getIconWidth(), scenarioManagerHeight + 1, selectedtab
							.getIconWidth(), selectedtab.getIconHeight());

				if (availableWidth < (selectedtab.getIconWidth() + jLabelTopCornerGraphic
						.getWidth()))
					minimiseComponent(jButtonModelView);
				else
					jButtonModelView.reshape(getRight(jLabelTopCornerGraphic), scenarioManagerHeight
							+ 1, selectedtab.getIconWidth(), selectedtab.getIconHeight());

				// The bar image starts at the corner graphic's width and runs to the panel's right
				// edge at TopBarHeight.
				jLabeltopbarImage.reshape(jLabelTopCornerGraphic.getWidth(),
						scenarioManagerHeight + 1, getPanelWidth()
								- jLabelTopCornerGraphic.getWidth(), TopBarHeight);

				// The warning is 20 pixels high under the bar, and TopBarHeight grows by that
				// height, pushing mainPane down. With a 30 pixel manager and 25 pixel bar,
				// mainPane's y is 76 with the warning and 56 without.
				if (evidenceIsInconsistant) {
					jLabelInConEvidenceWarning.reshape(0, getBottom(jLabeltopbarImage),
							getPanelWidth(), 20);
					TopBarHeight += jLabelInConEvidenceWarning.getHeight();
				}
				else {
					minimiseComponent(jLabelInConEvidenceWarning);
				}

				mainPane.reshape(0, scenarioManagerHeight + TopBarHeight + 1, getPanelWidth(),
						getPanelHeight() - (getBottom(jLabeltopbarImage) + 1));

				// Resized explicitly once mainPane has its new bounds.
				TopLeveleqgc.resizeContents();

				if (postResizeProcessing())
					resizeContents();

			}
		}

	}

	/**
	 * Attaches the new scenario to the displayed item in the model; currentModel is null until
	 * reconfigurePane has run.
	 */
	public void scenarioAdded(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s) {
		this.currentModel.addScenario(s, objectBeingDisplayedOnPanel);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCListener#
	 * scenariosRemoved
	 * (uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCEvent,
	 * uk.co.weltevik.minerva.model.scenario.Scenario, int)
	 */
	public void scenariosRemoved(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int index) {
		// A scenario the model does not hold is printed and otherwise ignored.
		try {
			this.currentModel.removeScenario(s);
		}
		catch (uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException e) {
			e.printStackTrace(uk.co.weltevik.minerva.util.Environment.err());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCListener#
	 * scenarioActiveStatusToggled
	 * (uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCEvent,
	 * uk.co.weltevik.minerva.model.scenario.Scenario, int, boolean)
	 */
	public void scenarioActiveStatusToggled(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s,
			int listIndex, boolean newStatus) {
		// Only a BNViewDC has its observation labels rebuilt and is refreshed after an activation
		// change; other view types are left alone.
		if (this.graphicalViewManager.getDc() instanceof BNViewDC) {
			BNViewDC ebnView = (BNViewDC) this.graphicalViewManager.getDc();
			ebnView.configureObservationLabels();
			ebnView.refresh();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCListener#
	 * scenarioNameChanged
	 * (uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireScenarioManagerGCEvent,
	 * uk.co.weltevik.minerva.model.scenario.Scenario, java.lang.String)
	 */
	public void scenarioNameChanged(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s,
			String newName) {

	}

	/**
	 * @return the qmpHelper
	 */
	public QuestionnaireMonitorPanelHelper getQmpHelper() {
		return qmpHelper;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireToolbarGCListener#
	 * buttonPressed
	 * (uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireToolbarGCEvent,
	 * javax.swing.AbstractButton, java.util.List)
	 */
	public void buttonPressed(QuestionnaireToolbarGCEvent qtGCe, AbstractButton button,
			List selectedQComponents) {
		// Buttons are identified by component name. The direction code starts at 6 and becomes 5
		// for "MoveDown". Each selected ExpandableQuestionnaireGC is shifted on its own, in
		// selection order; other selected items and an empty selection are ignored.
		if (selectedQComponents.size() > 0) {
			if (button.getName().equals("MoveUp") || button.getName().equals("MoveDown")) {

				int direction = 6;
				for (int i = 0; i < selectedQComponents.size(); i++) {
					if (selectedQComponents.get(i) instanceof ExpandableQuestionnaireGC) {
						ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) selectedQComponents
								.get(i);
						if (button.getName().equals("MoveDown"))
							direction = 5;
						this.shiftQuestionnaireInModelList(eqgc, direction);
					}
				}
			}
		}
	}

	/**
	 * Code 5 looks up the neighbour above q in the root, and code 6 the neighbour below. The model
	 * receives both questionnaires and the code. If any other code is passed, or the lookup yields
	 * null, the cast and getQuestionnaire receive null and throw NullPointerException.
	 */
	private void shiftQuestionnaireInModelList(ExpandableQuestionnaireGC q, int moveDirection) {
		Object o = null;

		switch (moveDirection) {
		case 5:
			o = TopLeveleqgc.getComponentAbove(q, false);
			break;
		case 6:
			o = TopLeveleqgc.getComponentBelow(q, false);
			break;
		default:
			break;
		}

		ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) o;
		Questionnaire TargetsQuestionnaire = eqgc.getQuestionnaire();
		this.currentModel.shiftQuestionnaireInModelList(q.getQuestionnaire(),
				TargetsQuestionnaire, moveDirection);
	}

	public Object getObjectBeingDisplayedOnPanel() {
		return objectBeingDisplayedOnPanel;
	}

	/**
	 * This method and the five that follow pass the saving and loading of monitor defaults,
	 * visible monitor positions and graph view settings, held as lists, to qmpHelper or the
	 * graphical view manager.
	 */
	public List getAllMonitorDefaults() {
		return this.qmpHelper.writeMonitorDefaults();
	}

	public List getVisibleMonitorPositions() {
		return this.qmpHelper.writeVisibleMonitorPositions();
	}

	public List getViewSettings() {
		return this.graphicalViewManager.writeViewSettings();
	}

	public void setViewSettings(List strings) {
		this.graphicalViewManager.readViewSettings(strings);
	}

	public void setVisibleMonitorPositions(List strings, Model model) {
		this.qmpHelper.readVisibleMonitorPositions(strings, model);
	}

	public void setAllMonitorDefaults(List strings, Model model, boolean overrideSystemDefaults,
			boolean applyModelGraphSettingsToEachNode) {
		this.qmpHelper.readMonitorDefaults(strings, model, overrideSystemDefaults, applyModelGraphSettingsToEachNode);
	}

	/**
	 * The old manager is detached, removed from mainPane and destroyed. The new one gets the
	 * shared helpers, this listener, the colour chooser, and toolbar visibility and layout editing
	 * set from editable. It is not added to mainPane here; changeViewMode does that. With null,
	 * the old manager is destroyed but the field still refers to it.
	 */
	public void setBNModelEditorGC(GraphicalViewManagerGC bnmegc) {
		if (this.graphicalViewManager != null) {
			this.graphicalViewManager.removeGVMGCListener(this);
			this.mainPane.remove(this.graphicalViewManager);
			this.graphicalViewManager.destroy();
		}

		if (bnmegc != null) {
			this.graphicalViewManager = bnmegc;
			this.graphicalViewManager.setMonitorPanelHelper(this.qmpHelper);
			this.graphicalViewManager.setMdHelper(this.mdHelper);
			this.graphicalViewManager.addGMVGCListener(this);
			this.graphicalViewManager.setToolbarIsVisible(editable);
			this.graphicalViewManager.setEditablelayout(editable);
			this.graphicalViewManager.setJColorChooser(this.jColorChooser);
		}
	}

	/**
	 * @return Returns the viewMode.
	 */
	public int getViewMode() {
		return this.viewMode;
	}

	public void itemSelected(ExpandableQuestionnaireGCEvent eqgce,
			QuestionnaireComponentGCInterface selComp, boolean newSelectionStatus,
			boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {

	}

	/**
	 * Each request name is checked on its own, and nothing happens for an empty selection.
	 * "NewQuestionnaire" casts the first selected component and attaches its questionnaire to the
	 * displayed MetaDataItem. For an ExtendedBN, it attaches the questionnaire to that network's
	 * metadata item and marks the network as relevant. "Delete" removes every selected
	 * questionnaire, printing any not found, and the move requests behave as in buttonPressed.
	 */
	public void functionRequested(ExpandableQuestionnaireGCEvent eqgce, String request,
			List selectedComponents) {
		if (selectedComponents.size() > 0) {
			if (request.equals("NewQuestionnaire")) {
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) selectedComponents
						.get(0);
				Questionnaire q = eqgc.getQuestionnaire();
				MetaDataItem mdiToAddQuestionnaireTo = null;

				if (this.objectBeingDisplayedOnPanel instanceof MetaDataItem) {
					mdiToAddQuestionnaireTo = (MetaDataItem) this.objectBeingDisplayedOnPanel;

				}

				if (this.objectBeingDisplayedOnPanel instanceof ExtendedBN) {
					ExtendedBN exBN = (ExtendedBN) this.objectBeingDisplayedOnPanel;
					mdiToAddQuestionnaireTo = currentModel.getMetaData().getMetaDataItemForExtendedBN(
							exBN);
					q.addRelevantExtendedBNId(exBN.getId());
				}

				if (mdiToAddQuestionnaireTo != null)
					mdiToAddQuestionnaireTo.addQuestionnaire(q, currentModel);
			}
			if (request.equals("Delete")) {
				for (int i = 0; i < selectedComponents.size(); i++) {
					Object selectedComponent = selectedComponents.get(i);
					if (selectedComponent instanceof ExpandableQuestionnaireGC) {
						ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) selectedComponent;
						Questionnaire q = eqgc.getQuestionnaire();
						try {
							currentModel.removeQuestionnaire(q);
						}
						catch (QuestionnaireNotFoundException e) {
							e.printStackTrace(Environment.err());
						}
					}
				}

			}
			if (request.equals("MoveDown") || request.equals("MoveUp")) {
				int direction = 6;
				for (int i = 0; i < selectedComponents.size(); i++) {
					if (selectedComponents.get(i) instanceof ExpandableQuestionnaireGC) {
						ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) selectedComponents
								.get(i);
						if (request.equals("MoveDown"))
							direction = 5;
						this.shiftQuestionnaireInModelList(eqgc, direction);
					}
				}
			}
		}

	}

	/**
	 * Only an ExtendedBN is handled. It is reconfigured without forcing, so re-requesting the
	 * shown network keeps the existing questionnaires, and it is then selected in the main frame's
	 * tree.
	 */
	public void configureForObjectRequested(GraphicalViewManagerGC gvmgc, Object o) {
		if (o instanceof ExtendedBN) {
			try {
				this.reconfigurePane(currentModel, o, false);
				ExtendedBN ebn = (ExtendedBN) o;
				this.mmf.selectExtendedBNInTree(ebn);
			}
			catch (QuestionnaireNotFoundException e) {
				e.printStackTrace(Environment.err());
			}
		}

	}
}
