/*
 * Shows a collapsible panel that manages a list of Scenario objects, kept in three parallel lists:
 * scenarios, toggle buttons in the title bar and ScenarioRow rows in the details panel, so index i
 * in each list refers to the same scenario. The popup menu and the connected menu add, delete and
 * clone cases through addScenario and removeScenario, which update all three lists, lay out again
 * through resizeContents and notify listeners through a private event generator. A manager can be
 * linked to a parent manager; it then listens to the parent and follows its additions, removals
 * and active-status changes. scenarioSelectedStatusToggled keeps each button, the row's Active
 * checkbox and the scenario's reportable flag in step, and the remove and graph-checkbox paths
 * keep at least one case present and displayed on graphs.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Utility object for managing multiple scenarios for questionnaire use.
 * 
 */
public class QuestionnaireScenarioManagerGC extends GUIComponent implements QuestionnaireScenarioManagerGCListener {

    /**
     * Holds the listener list; every fire method on this class delegates to it, so linked managers
     * and other listeners hear about changes here.
     */
    private QuestionnaireScenarioManagerGCEventGenerator eventGenerator = new QuestionnaireScenarioManagerGCEventGenerator();
    /**
     * When false, removeScenario sends no removal event and scenarioActiveStatusToggled ignores
     * status changes coming from a parent; removeAllScenarios sets it false only for the length of
     * its loop.
     */
    private boolean syncScenarios = true;
    /**
     * When true and at least one scenario exists, the menu add path clones the last scenario
     * instead of creating a new one named "Case n".
     */
    private boolean cloneLastOnAdd = false;
    private boolean activeStatusOfnewScenarios = true;
    /**
     * Base word for the title and menu texts; the constructor appends "s" for the title, so "Time
     * Unit" shows as "Time Units".
     */
    private String labelText = "Time Unit";
    /**
     * True while the rows panel is laid out; when false, resizeContents minimises the details
     * panel instead.
     */
    private boolean expanded = true;

    /**
     * Manager this one is registered with as a listener, or null until linkToScenarioManager is
     * called; destroy and relinking use it to deregister.
     */
    QuestionnaireScenarioManagerGC parentSM = null;
    /**
     * Parallel to scenarioButtons and scenarioRows: all three are added to and removed from
     * together, and every index-based lookup in this class relies on them staying the same length
     * and order.
     */
    List scenarios = new ArrayList();    // list of Scenario objects

    private boolean showAddRemoveScenarioButtons = true;
    JCheckBox jCheckBoxExpand = new JCheckBox();
    JTextArea jTextFieldShortDescription = new JTextArea("");
    JButton jButtonaddScenario = new JButton();
    List scenarioButtons = new ArrayList();
    List scenarioRows = new ArrayList();
    /**
     * Icons are static, so every instance shares them; their sizes set the title-bar height and
     * the scenario button width.
     */
    static ImageIcon expandButton_uh = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/expandv2_uh.jpg"));
    static ImageIcon expandButton_h = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/expandv2_h.jpg"));
    static ImageIcon retractButton_uh = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/retractv2_uh.jpg"));
    static ImageIcon retractButton_h = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/retractv2_h.jpg"));
    static ImageIcon inactiveScenario = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/inactiveScenario.jpg"));
    static ImageIcon activeScenario = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/activeScenario.jpg"));
    /**
     * Instance field, not static, because jbInit replaces its image with a scaled copy for this
     * panel.
     */
    ImageIcon topbarfill = new ImageIcon(QuestionnaireScenarioManagerGC.class.getResource("images/topBarFillv2.jpg"));
    JLabel jPanelTopbarGraphic = new JLabel();
    JPanel jPanelFullDetails = new JPanel();
    JLabel jLabelActive = new JLabel("Active");
    JLabel jLabelDisplayOnGraph = new JLabel("Display on Charts");
    JLabel jLabelHorizon = new JLabel("Horizon");
    /**
     * One popup is shared by the title bar, the details panel, the scenario buttons and every row.
     */
    JPopupMenu popup = new JPopupMenu();
    /**
     * Each action is built twice, once for the popup and once (the "2" items) for the connected
     * menu; both copies carry the same component name, and popUpMenuItemSelected dispatches on
     * that name.
     */
    JMenuItem jmiAdd;
    JMenuItem jmiDelete;
    JMenuItem jmiClone;
    JMenuItem jmiAdd2;
    JMenuItem jmiDelete2;
    JMenuItem jmiClone2;

    

    /**
     * Pixel layout constants for the rows. With the rows placed at LEFT_BUFFER, the name column
     * spans 20 to 270, so the header labels at 270 and 320 sit above the row's checkbox columns.
     */
    final static int NAME_LABEL_WIDTH = 250;
    final static int SCENARIO_ROW_HEIGHT = 16;
    final static int ACTIVE_STATUS_WIDTH = 50;
    final static int DISPLAY_ON_GRAPH_WIDTH = 130;
    final static int HORIZON_WIDTH = 50;
    final static int LEFT_BUFFER = 20;

    /**
     * Any exception from jbInit is printed to the Logger error stream, and the object is still
     * returned, possibly only partly built.
     */
    public QuestionnaireScenarioManagerGC(String labelText) {

        super();
        try {
            this.labelText = labelText;
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace(Logger.err());
        }

    }

    /**
     * Builds the title bar, the column headers, both menus and the mouse listeners. It must run
     * before any scenario is added, because addScenario adds rows to jPanelFullDetails.
     */
    void jbInit() throws Exception {
        getBackgroundComponent().setBackground(new Color(245, 245, 245));
        getBackgroundComponent().setOpaque(true);

        jCheckBoxExpand.setSelected(true);
        add(jCheckBoxExpand);
        jCheckBoxExpand.setIcon(retractButton_uh);
        jCheckBoxExpand.setFocusPainted(false);
        jCheckBoxExpand.setHorizontalAlignment(SwingConstants.CENTER);
        // The checkbox is sized from the expand icon, and that same icon height is used as the
        // title-bar height throughout resizeContents.
        jCheckBoxExpand.reshape(0, 0, expandButton_uh.getIconWidth(), expandButton_uh.getIconHeight());
        jCheckBoxExpand.setToolTipText("Expand/Retract");

        add(jTextFieldShortDescription);
        jTextFieldShortDescription.setOpaque(false);

        jTextFieldShortDescription.setFont(new java.awt.Font("Dialog", 1, 12));
        jTextFieldShortDescription.setLineWrap(false);
        jTextFieldShortDescription.setEditable(false);
        jTextFieldShortDescription.setText(labelText + "s");

        add(jPanelTopbarGraphic);
        // Scales the fill image to 3000 pixels wide and to the title-bar height, so the label has
        // fill across wide panels; the hint 1 is Image.SCALE_DEFAULT.
        topbarfill.setImage(topbarfill.getImage().getScaledInstance(3000, expandButton_uh.getIconHeight(), 1));
        jPanelTopbarGraphic.setIcon(topbarfill);

        add(jPanelFullDetails);
        jPanelFullDetails.setOpaque(false);
        // With no layout manager, every child of the details panel is placed by explicit reshape
        // calls, here and in resizeContents.
        jPanelFullDetails.setLayout(null);

        jPanelFullDetails.add(jLabelActive);
        jLabelActive.setOpaque(false);
        jLabelActive.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabelActive.setHorizontalAlignment(SwingConstants.CENTER);
        // The "Active" header starts at x = 250 + 20 = 270 and is 50 wide, which matches the
        // Active checkbox column of a row placed at x 20.
        jLabelActive.reshape(NAME_LABEL_WIDTH + LEFT_BUFFER, 2, ACTIVE_STATUS_WIDTH, 16);
        jPanelFullDetails.add(jLabelDisplayOnGraph);
        jLabelDisplayOnGraph.setOpaque(false);
        jLabelDisplayOnGraph.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabelDisplayOnGraph.setHorizontalAlignment(SwingConstants.CENTER);
        // The "Display on Charts" header starts at x = 270 + 50 = 320 and is 130 wide, above each
        // row's display checkbox column.
        jLabelDisplayOnGraph.reshape(NAME_LABEL_WIDTH + LEFT_BUFFER + ACTIVE_STATUS_WIDTH, 2, DISPLAY_ON_GRAPH_WIDTH, 16);
        jLabelHorizon.setOpaque(false);
        jLabelHorizon.setFont(new java.awt.Font("Dialog", 1, 11));
        jLabelHorizon.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelHorizon.reshape(NAME_LABEL_WIDTH + LEFT_BUFFER + ACTIVE_STATUS_WIDTH, 2, HORIZON_WIDTH, 16);

        // One listener serves all six menu items; popUpMenuItemSelected tells them apart by
        // component name, not by text, so the label texts can change freely.
        ActionListener menuListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                popUpMenuItemSelected(e);
            }
        };

        jmiAdd = new JMenuItem("Add a New " + labelText);
        jmiAdd.setMnemonic(KeyEvent.VK_A);
        jmiAdd.setName("add");
        jmiAdd.addActionListener(menuListener);
        popup.add(jmiAdd);

        jmiDelete = new JMenuItem("Delete Selected " + labelText + "(s)");
        jmiDelete.setMnemonic(KeyEvent.VK_R);
        jmiDelete.setName("remove");
        jmiDelete.addActionListener(menuListener);
        popup.add(jmiDelete);

        jmiClone = new JMenuItem("Clone Selected cases");
        jmiClone.setMnemonic(KeyEvent.VK_C);
        jmiClone.setName("clone");
        jmiClone.addActionListener(menuListener);
        popup.add(jmiClone);

        // The connected menu comes from GUIComponent and takes the plural label as its title.
        getJMenuConnectedMenu().setText(labelText + "s");
        getJMenuConnectedMenu().setMnemonic(KeyEvent.VK_S);

        jmiAdd2 = new JMenuItem("Add a New " + labelText);
        jmiAdd2.setName("add");
        jmiAdd2.setMnemonic(KeyEvent.VK_A);
        jmiAdd2.addActionListener(menuListener);
        getJMenuConnectedMenu().add(jmiAdd2);

        jmiDelete2 = new JMenuItem("Delete Selected " + labelText + "(s)");
        jmiDelete2.setName("remove");
        jmiDelete2.setMnemonic(KeyEvent.VK_R);
        jmiDelete2.addActionListener(menuListener);
        getJMenuConnectedMenu().add(jmiDelete2);

        jmiClone2 = new JMenuItem("Clone Selected cases");
        jmiClone2.setName("clone");
        jmiClone2.setMnemonic(KeyEvent.VK_C);
        jmiClone2.addActionListener(menuListener);
        getJMenuConnectedMenu().add(jmiClone2);

        // A click on the expand checkbox has already flipped its selected state, and the handler
        // passes that new state to setExpanded.
        jCheckBoxExpand.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                jCheckBoxExpand_mouseClicked(e);
            }
        });
        // A right-click on the details panel, the title text or the top bar opens the shared popup
        // via this_mouseClicked.
        jPanelFullDetails.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                this_mouseClicked(e);
            }
        });
        jTextFieldShortDescription.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                this_mouseClicked(e);
            }
        });
        jPanelTopbarGraphic.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                this_mouseClicked(e);
            }
        });
    }

    /**
     * Lays out the title bar and, when expanded, the rows. It runs only when
     * preResizeCodeProcessing returns true, and it runs again whenever postResizeProcessing
     * returns true.
     */
    public void resizeContents() {
        if (preResizeCodeProcessing()) {

            int leftindent = 10;

            int titleHeight = expandButton_uh.getIconHeight();
            int nextHeight = 5;

            if (!showAddRemoveScenarioButtons) {
            }

            int buttonWidth = inactiveScenario.getIconWidth();
            // Packs the scenario buttons flush against the right edge: with a panel 500 wide and
            // three buttons 20 wide, they sit at 440, 460 and 480.
            int nextleft = (getPanelWidth() - (scenarioButtons.size() * (buttonWidth)));
            for (int i = 0; i < scenarioButtons.size(); i++) {
                JToggleButton jbs = (JToggleButton) scenarioButtons.get(i);
                jbs.reshape(nextleft, 0, buttonWidth, titleHeight);
                nextleft += buttonWidth;

                Scenario s = (Scenario) scenarios.get(i);
                // Tooltips are refreshed from scenario names on every layout; this indexes
                // scenarios by button position, so the two lists must be the same length.
                jbs.setToolTipText(s.getName().getShortDescription());
            }

            // The top bar fills the gap between the expand checkbox and the first scenario button:
            // its width is the panel width minus the checkbox width minus n times the button
            // width.
            jPanelTopbarGraphic.reshape(expandButton_uh.getIconWidth(), 0, getPanelWidth() - (expandButton_uh.getIconWidth() + (scenarioButtons.size() * buttonWidth)), titleHeight);
            jTextFieldShortDescription.reshape(expandButton_uh.getIconWidth() + leftindent, nextHeight, jPanelTopbarGraphic.getWidth() - LEFT_BUFFER, 20);

            if (expanded) {
                // Rows start 20 pixels down inside the details panel, below the header labels at y
                // 2.
                int nexttop = LEFT_BUFFER;
                for (int i = 0; i < scenarioRows.size(); i++) {
                    ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);
                    sr.reshape(LEFT_BUFFER, nexttop, getPanelWidth() - 15, SCENARIO_ROW_HEIGHT);
                    sr.resizeContents();
                    // Row pitch is 16 + 5 = 21 pixels, so three rows sit at y 20, 41 and 62;
                    // nexttop ends at 83 and the details panel gets height 85.
                    nexttop += (SCENARIO_ROW_HEIGHT + 5);
                }

                // The details panel is placed directly below the title bar, and its height follows
                // the number of rows.
                jPanelFullDetails.reshape(0, titleHeight, getPanelWidth(), nexttop + 2);

            } else {
                // When collapsed, the details panel is shrunk by GUIComponent.minimiseComponent
                // rather than removed, so its rows keep their state.
                GUIComponent.minimiseComponent(jPanelFullDetails);
            }

            if (postResizeProcessing()) {
                resizeContents();
            }
        }
    }

    /**
     * Method to link this scenario manager to another qsmgc passed as an argument. 
     * 
     * @param qsmgc 
     */
    public void linkToScenarioManager(QuestionnaireScenarioManagerGC qsmgc) {
        // Deregisters from any earlier parent first, so this manager never follows two parents at
        // once.
        if (parentSM != null) {
            parentSM.removeQSMGCListener(this);
        }

        int targetNumberOfScen = qsmgc.getScenarios().size();
        int actualNumOfScen = scenarios.size();

        // Pads this manager up to the parent's count but never removes surplus scenarios; with 4
        // in the parent and 2 here, copies are made from the parent's scenarios at index 2 and 3.
        if (actualNumOfScen < targetNumberOfScen) {
            for (; actualNumOfScen < targetNumberOfScen; actualNumOfScen++) {
                Scenario s = (Scenario) qsmgc.getScenarios().get(actualNumOfScen);
                // Each new scenario copies only the parent scenario's short name, with an empty
                // description. It goes through addScenario directly, so no scenarioAdded event is
                // sent back out.
                addScenario(new Scenario(new NameDescription(s.getName().getShortDescription(), "")), false);
            }
        }

        // Registering adds this manager as a listener; from now on the parent's add, remove and
        // status events drive the listener methods below.
        qsmgc.addQSMGCListener(this);
        parentSM = qsmgc;
    }

    /**
     * Deregisters from the parent, so the parent's events no longer reach this manager.
     */
    public void destroy() {
        if (parentSM != null) {
            parentSM.removeQSMGCListener(this);
        }
    }

    public String getLabelText() {
        return labelText;
    }

    /**
     * The title shows the label exactly as given, with no "s" appended. The menu title and the add
     * and delete items are set to fixed "Data" and "case" texts that do not use the argument, and
     * the clone items are left as they were.
     */
    public void setLabelText(String labelText) {
        this.labelText = labelText;
        jTextFieldShortDescription.setText(labelText);
        getJMenuConnectedMenu().setText("Data");
        jmiAdd.setText("Add a New case");
        jmiDelete.setText("Delete Selected cases");
        jmiAdd2.setText("Add a New case");
        jmiDelete2.setText("Delete Selected cases");
    }

    public boolean getExpanded() {
        return expanded;
    }

    /**
     * Keeps the checkbox icon and selected state in step when this is called from code, then lays
     * out again and fires a resize event, because the component's height changes.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            jCheckBoxExpand.setIcon(retractButton_uh);
        } else {
            jCheckBoxExpand.setIcon(expandButton_uh);
        }
        jCheckBoxExpand.setSelected(expanded);
        resizeContents();
        fireResizeRequiredEvent(this);
    }

    /**
     * Menu add path. It builds a scenario, appends it through addScenario and then fires
     * scenarioAdded, so linked managers each add a scenario of their own.
     */
    private void addScenario() {
        Scenario s = null;
        if (cloneLastOnAdd && scenarios.size() > 0) {
            Scenario tobeCloned = (Scenario) scenarios.get(scenarios.size() - 1);
            s = (Scenario) tobeCloned.clone();
        } else {
            // The default name is "Case n", where n is the row count plus one, so with two rows
            // the candidate is "Case 3".
            NameDescription checkName = new NameDescription(("Case " + (scenarioRows.size() + 1)), "");
            String shortName = checkName.getShortDescription();
            List scenarios = getScenarios();

            for (int i = 0; i < scenarios.size(); i++) {
                Scenario scenarioTemp = (Scenario) scenarios.get(i);
                String scenarioName = scenarioTemp.toString();

                // The check compares each scenario's toString with the candidate and appends "_1"
                // at most once, so an existing "Case 3" yields "Case 3_1" without checking that
                // name again.
                if (scenarioName.equals(shortName)) {
                    checkName = new NameDescription((scenarioName + "_1"), "");
                }
            }

            s = new Scenario(checkName);
        }
        addScenario(s, false);
        // addScenario(s, false) sends no added event, so this call is the only one that tells
        // listeners.
        fireScenarioAdded(this, s);
    }

    /**
     * Appends the scenario, its button and its row in that order, keeping the three lists
     * index-aligned. It then lays out again and fires a resize event, but it does not fire
     * scenarioAdded.
     */
    public void addScenario(Scenario scenario, boolean setAsPrimaryScenario) {
        scenarios.add(scenario);
        JToggleButton scenarioButton = new JToggleButton();
        scenarioButton.setFocusPainted(false);
        scenarioButton.setBorder(null);
        scenarioButton.setHorizontalAlignment(SwingConstants.CENTER);
        // The button shows the inactive icon when unselected and the active icon when selected, so
        // the icon itself shows the scenario's active status.
        scenarioButton.setIcon(inactiveScenario);
        scenarioButton.setSelectedIcon(activeScenario);
        scenarioButton.setToolTipText(scenario.getName().getShortDescription());
        add(scenarioButton);
        scenarioButtons.add(scenarioButton);

        ScenarioRow sr = new ScenarioRow(scenario, this);
        jPanelFullDetails.add(sr);
        scenarioRows.add(sr);
        // Runs after all three lists have grown, because scenarioSelectedStatusToggled looks up
        // the last index in each. A reportable scenario starts active, and this also fires an
        // active-status event.
        if (scenario.isReportable()) {
            scenarioSelectedStatusToggled(getScenarios().size() - 1, true);
        }
        // The button's own mouse listener drives scenarioButton_mouseClicked; the button is found
        // again later by searching the list for it.
        scenarioButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                scenarioButton_mouseClicked(e);
            }
        });
        resizeContents();
        fireResizeRequiredEvent(this);
    }

    /**
     * The clone is named "X (copy)", or "X (copy)_1" when a scenario's toString already equals "X
     * (copy)"; the suffix is checked only once. The clone is added and announced to listeners,
     * then returned.
     */
    private Scenario cloneAndAddScenario(Scenario s) {
        NameDescription checkName = new NameDescription((s.getName().getShortDescription() + " (copy)"), "");
        String shortName = checkName.getShortDescription();
        List scenarios = getScenarios();

        for (int i = 0; i < scenarios.size(); i++) {
            Scenario scenarioTemp = (Scenario) scenarios.get(i);
            String scenarioName = scenarioTemp.toString();

            if (scenarioName.equals(shortName)) {
                checkName = new NameDescription((shortName + " (copy)_1"), "");
            }
        }

        Scenario newScenario = (Scenario) s.clone();
        // The new name is written into the clone's name object after cloning, so the copy is not
        // shown under the source's name.
        newScenario.getName().setShortDescription(checkName.getShortDescription());

        addScenario(newScenario, false);
        fireScenarioAdded(this, newScenario);
        return newScenario;
    }

    /**
     * Gathers every selected scenario before adding any clone, so what gets cloned is fixed by the
     * selection at the time of the call.
     */
    private void cloneSelectedScenarios() {
        List toBeCloned = new ArrayList();

        for (int i = 0; i < scenarioRows.size(); i++) {
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);
            if (sr.isSelected()) {
                toBeCloned.add(sr.getConnScenario());
            }
        }

        for (int i = 0; i < toBeCloned.size(); i++) {
            Scenario s = (Scenario) toBeCloned.get(i);
            cloneAndAddScenario(s);
        }
        // A final layout pass after all clones; each addScenario call has already laid out once.
        resizeContents();
    }

    public boolean isActiveStatusOfnewScenarios() {
        return activeStatusOfnewScenarios;
    }

    public void setActiveStatusOfnewScenarios(boolean activeStatusOfnewScenarios) {
        this.activeStatusOfnewScenarios = activeStatusOfnewScenarios;
    }

    public void setPrimaryScenario(Scenario scenario) {
    }

    /**
     * Adds the given scenario to this manager.
     *
     * @param scenario
     */
    public void setScenario(Scenario scenario) {

        addScenario(scenario, false);
    }

    /**
     * An unknown old scenario leaves the list unchanged. The row at that index is pointed at the
     * new scenario and the button's tooltip is updated to its name.
     */
    public void replaceScenario(Scenario oldScenario, Scenario newScenario, boolean setAsPrimaryScenario) {
        int scenarioPosition = scenarios.indexOf(oldScenario);

        if (scenarioPosition > -1) {
            // Removed by object, then inserted at the same position, so the button and row at that
            // index still match the new scenario.
            scenarios.remove(oldScenario);
            scenarios.add(scenarioPosition, newScenario);
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(scenarioPosition);
            sr.setConnScenario(newScenario);
            // Refreshes the row's name field and both checkboxes from the new scenario; the
            // title-bar button's selected state is left as it was.
            sr.configureForScenario(newScenario);
            ((JToggleButton) scenarioButtons.get(scenarioPosition)).setToolTipText(newScenario.getName().getShortDescription());

            if (setAsPrimaryScenario) {
                setPrimaryScenario(newScenario);
            }
        }
    }

    /**
     * An index at or beyond the list size gives a null old scenario, which indexOf normally does
     * not find, so nothing changes; a negative index reaches ArrayList.get, which throws
     * IndexOutOfBoundsException.
     */
    public void replaceScenario(int index, Scenario newScenario, boolean setAsPrimaryScenario) {
        Scenario oldScenario = null;

        if (index < scenarios.size()) {
            oldScenario = (Scenario) scenarios.get(index);
        }
        replaceScenario(oldScenario, newScenario, setAsPrimaryScenario);
    }

    /**
     * Active means the title-bar button is selected, not that the scenario is reportable; the
     * result keeps list order.
     */
    public List getActiveScenarios() {
        List returnValues = new ArrayList();
        for (int i = 0; i < scenarioButtons.size(); i++) {
            JToggleButton jtbs = (JToggleButton) scenarioButtons.get(i);
            if (jtbs.isSelected()) {
                returnValues.add(scenarios.get(i));
            }
        }
        return returnValues;
    }

    private void scenarioButton_mouseClicked(MouseEvent e) {
        int i = scenarioButtons.indexOf(e.getSource());
        if (i > -1) {
            JToggleButton jtb = (JToggleButton) scenarioButtons.get(i);
            // A right-click selects only the matching row and opens the popup at the button, so
            // Delete and Clone act on that scenario.
            if (e.getButton() == MouseEvent.BUTTON3) {
                ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);
                selectScenarioRow(sr, true, true);
                popup.show((Component) e.getSource(), e.getX(), e.getY());
            }

            // For any mouse button, the scenario's status is then set to whatever state the button
            // now shows, which also fires an active-status event.
            scenarioSelectedStatusToggled(i, jtb.isSelected());
        }
    }

    /**
     * Activates all the reportable scenarios and deactivates the others.
     * 
     * @return the number of scenarios activated
     */
    public int makeAllReportableScenariosActive() {
        // Each scenario's own reportable flag is passed back through
        // scenarioSelectedStatusToggled, which sets its button and checkbox and fires an event
        // even when nothing changed. With three scenarios of which two are reportable, it returns
        // 2.
        int counter = 0;
        for (int i = 0; i < scenarios.size(); i++) {
            Scenario s = (Scenario) scenarios.get(i);

            scenarioSelectedStatusToggled(i, s.isReportable());
            if (s.isReportable()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Handles a change to the status of a scenario toggle button.
     *
     * @param indexOfScenario index of scenario in the list of scenarios
     * @param newStatus new status of toggled button
     */
    protected void scenarioSelectedStatusToggled(int indexOfScenario, boolean newStatus) {
        // Index -1, as getIndexOf returns for a row no longer in the list, is ignored; the upper
        // bound is not checked.
        if (indexOfScenario > -1) {
            JToggleButton jtb = (JToggleButton) scenarioButtons.get(indexOfScenario);

            jtb.setSelected(newStatus);

            //set the status of the scenario row
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(indexOfScenario);
            sr.getjCheckBoxActive().setSelected(newStatus);

            Scenario s = (Scenario) scenarios.get(indexOfScenario);

            // The reportable flag is written only when it differs, while the event below is fired
            // on every call, whether or not anything changed.
            if (s.isReportable() != newStatus) {
                s.setReportable(newStatus);
            }

            // Linked managers receive this and set their own button to match, then fire their own
            // event in turn.
            fireScenarioActiveStatusToggled(this, s, indexOfScenario, newStatus);
        }
    }

    /**
     * Reads the button's state; a scenario not in the list is reported as inactive.
     */
    public boolean getScenarioIsActive(Scenario s) {
        boolean returnValue = false;
        int i = scenarios.indexOf(s);

        if (i > -1) {
            JToggleButton jtb = (JToggleButton) scenarioButtons.get(i);
            returnValue = jtb.isSelected();
        }
        return returnValue;
    }

    private void removeSelectedScenarios() {
        // A copy of the rows keeps the loop index tied to the original positions while
        // scenarioRows shrinks during removal.
        List<ScenarioRow> tempScenarioRowList = new ArrayList<>();

        for (int i = 0; i < scenarioRows.size(); i++) {
            tempScenarioRowList.add((ScenarioRow) scenarioRows.get(i));
        }

        long selected = tempScenarioRowList.stream().filter(el -> el.isSelected()).count();

        // Refuses when the deletion would leave no case, for example three rows with all three
        // selected (3 - 3 < 1). An empty list is refused too, since 0 - 0 < 1.
        if ((scenarioRows.size() - selected) < 1) {
            JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "There must be at least one case in the model.", "Delete cases", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // indexes shift down as rows are removed, so track how many have gone
        int removed = 0;
        for (int i = 0; i < tempScenarioRowList.size(); i++) {
            ScenarioRow sr = tempScenarioRowList.get(i);
            if (sr.isSelected()) {
                // With rows 0 and 2 of three selected, row 0 is removed first, so the original row
                // 2 is found at index 2 - 1 = 1.
                int index = i - removed;
                Scenario s = (Scenario) scenarios.get(index);

                // Listeners are told the scenario is inactive, using its current index, before it
                // is removed.
                fireScenarioActiveStatusToggled(this, s, index, false);
                s.setDisplayOnRiskGraphs(false);
                s = null;
                // removeScenario fires the removal event while syncScenarios is true.
                removeScenario(index);
                removed++;
            }
        }
        // If none of the remaining rows is displayed on graphs, the first one is ticked.
        ensureScenarioDisplayed();
    }

    private void jCheckBoxExpand_mouseClicked(MouseEvent e) {
        // JCheckBox extends JToggleButton, so the cast holds for the expand checkbox.
        JToggleButton button = (JToggleButton) e.getSource();
        setExpanded(button.isSelected());
    }

    protected JPopupMenu getPopup() {
        return popup;
    }

    private void popUpMenuItemSelected(ActionEvent e) {
        JMenuItem jmi = (JMenuItem) e.getSource();
        // The new case is the last row. Only that row is selected, and its name field gets focus
        // with the whole name selected, since select limits the end position to the text length.
        if (jmi.getName().equals("add")) {
            addScenario();
            setExpanded(true);
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(scenarioRows.size() - 1);
            selectScenarioRow(sr, true, true);
            sr.getjTextAreaName().requestFocus();
            sr.getjTextAreaName().select(0, 100);
        }
        if (jmi.getName().equals("remove")) {
            removeSelectedScenarios();
        }
        if (jmi.getName().equals("clone")) {
            cloneSelectedScenarios();
        }
    }

    /**
     * Returns the live list, not a copy; adding to or removing from it directly would break its
     * alignment with the buttons and rows.
     */
    public List getScenarios() {
        return scenarios;
    }

    public void removeScenario(int index) {
        // An index at or beyond the size is ignored.
        if (scenarios.size() > index) {
            Scenario s = (Scenario) scenarios.get(index);
            removeScenario(s);
        }
    }

    public void removeScenario(Scenario s) {
        // The position is found before the scenario is removed, so the same index can then remove
        // the matching button and row.
        int scenarioLocation = scenarios.indexOf(s);
        if (scenarioLocation > -1) {
            scenarios.remove(s);
            JToggleButton jtb = (JToggleButton) scenarioButtons.get(scenarioLocation);
            scenarioButtons.remove(scenarioLocation);
            remove(jtb);
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(scenarioLocation);
            jPanelFullDetails.remove(sr);
            scenarioRows.remove(sr);
            resizeContents();
            fireResizeRequiredEvent(this);
            // A removal event reaches linked managers, whose scenariosRemoved removes the same
            // index and fires their own removal event.
            if (syncScenarios) {
                fireScenariosRemoved(this, s, scenarioLocation);
            }
        }
    }

    /**
     * Removes from the front until the list is empty, with the removal event turned off so linked
     * managers keep their scenarios; resize events still fire for each removal.
     */
    public void removeAllScenarios() {
        syncScenarios = false;
        while (scenarios.size() > 0) {
            removeScenario(0);
        }
        syncScenarios = true;
    }

    /**
     * The generator ignores a listener that is already registered.
     */
    public void addQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl) {
        eventGenerator.addQSMGCListener(qsmgcl);
    }

    public void removeQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl) {
        eventGenerator.removeQSMGCListener(qsmgcl);
    }

    public void fireScenarioAdded(QuestionnaireScenarioManagerGC qsmgc, Scenario s) {
        eventGenerator.fireScenarioAdded(qsmgc, s);
    }

    public void fireScenariosRemoved(QuestionnaireScenarioManagerGC qsmgc, Scenario s, int index) {
        eventGenerator.fireScenariosRemoved(qsmgc, s, index);
    }

    public void fireScenarioActiveStatusToggled(QuestionnaireScenarioManagerGC qsmgc, Scenario s, int listIndex, boolean newStatus) {
        eventGenerator.fireScenarioActiveStatusToggled(qsmgc, s, listIndex, newStatus);
    }

    /**
     * Called by a row after its name changes; the matching button's tooltip is updated before
     * listeners are notified.
     */
    public void fireScenarioNameChanged(QuestionnaireScenarioManagerGC qsmgc, Scenario s, String newName) {

        int indexOfScenario = scenarios.indexOf(s);
        if (indexOfScenario > -1) {
            JToggleButton button = (JToggleButton) scenarioButtons.get(indexOfScenario);
            button.setToolTipText(newName);
        }
        eventGenerator.fireScenarioNameChanged(qsmgc, s, newName);
    }

    /**
     * Each fire method copies the listener list under the lock and then calls the listeners
     * outside it, so a listener may add or remove listeners during a call without changing the
     * current loop. When there are no listeners, no event object is built.
     */
    private class QuestionnaireScenarioManagerGCEventGenerator {

        ArrayList qsmgcListeners = new ArrayList();

        synchronized void addQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl) {
            if (qsmgcListeners.contains(qsmgcl)) {
                return;
            }

            qsmgcListeners.add(qsmgcl);
        }

        synchronized void removeQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl) {
            qsmgcListeners.remove(qsmgcl);
        }

        void fireScenarioAdded(QuestionnaireScenarioManagerGC qsmgc, Scenario s) {
            ArrayList copyQSMGCListeners;

            synchronized (this) {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }

            int size = copyQSMGCListeners.size();
            if (size == 0) {
                return;
            }
            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(qsmgc);
            // Only this fire method also sets the manager on the event explicitly; the others pass
            // it only to the constructor.
            qsmGgce.setQsmgc(qsmgc);

            for (int i = 0; i < size; i++) {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners.get(i);
                listener.scenarioAdded(qsmGgce, s);
            }
        }

        void fireScenariosRemoved(QuestionnaireScenarioManagerGC qsmgc, Scenario s, int index) {
            ArrayList copyQSMGCListeners;

            synchronized (this) {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }

            int size = copyQSMGCListeners.size();
            if (size == 0) {
                return;
            }

            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(qsmgc);

            for (int i = 0; i < size; i++) {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners.get(i);
                listener.scenariosRemoved(qsmGgce, s, index);
            }
        }

        void fireScenarioActiveStatusToggled(QuestionnaireScenarioManagerGC qsmgc, Scenario s, int listIndex, boolean newStatus) {
            ArrayList copyQSMGCListeners;

            synchronized (this) {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }

            int size = copyQSMGCListeners.size();
            if (size == 0) {
                return;
            }
            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(qsmgc);

            for (int i = 0; i < size; i++) {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners.get(i);
                listener.scenarioActiveStatusToggled(qsmGgce, s, listIndex, newStatus);
            }
        }

        void fireScenarioNameChanged(QuestionnaireScenarioManagerGC qsmgc, Scenario s, String newName) {
            ArrayList copyQSMGCListeners;

            synchronized (this) {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }

            int size = copyQSMGCListeners.size();
            if (size == 0) {
                return;
            }
            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(qsmgc);

            for (int i = 0; i < size; i++) {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners.get(i);
                listener.scenarioNameChanged(qsmGgce, s, newName);
            }
        }
    }

    @Override
    public void scenarioAdded(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s) {
        Scenario newScenario = new Scenario(new NameDescription("New Scenario", ""));
        addScenario(newScenario, false);
        fireScenarioAdded(this, newScenario);
    }

    /**
     * Method to activate all scenarios.
     */
    public void activateAllScenarios() {
        // Goes through scenarioSelectedStatusToggled, so every scenario also becomes reportable
        // and an event is fired for each.
        for (int i = 0; i < scenarioButtons.size(); i++) {
            scenarioSelectedStatusToggled(i, true);
        }
    }

    public void activateFirstScenario() {
        if (scenarioButtons.size() > 0) {
            scenarioSelectedStatusToggled(0, true);
        }
    }

    /**
     * With four scenarios and a count of 2, the first two are made active and the other two
     * inactive; a count of 0 or less makes every scenario inactive.
     */
    public void activateFirstScenarios(int numberToMakeActive) {
        for (int i = 0; i < scenarioButtons.size(); i++) {
            if (i < numberToMakeActive) {
                scenarioSelectedStatusToggled(i, true);
            } else {
                scenarioSelectedStatusToggled(i, false);
            }
        }
    }

    @Override
    public void scenariosRemoved(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int index) {
        System.out.println("scenariosRemoved(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int index) ");
        // The parent's index is used directly. Linking pads this list to at least the parent's
        // length at that time, and an index past the end would make ArrayList.get throw.
        Scenario myS = (Scenario) scenarios.get(index);

        // The null check matters only when the list holds a null entry; otherwise the scenario at
        // that index is always removed.
        if (myS != null) {
            removeScenario(index);
        }
        // Removal can leave no case displayed on graphs, so the first remaining row is ticked if
        // needed.
        ensureScenarioDisplayed();
    }

    @Override
    public void scenarioActiveStatusToggled(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int listIndex, boolean newStatus) {

        // Ignored while syncScenarios is false. Only the button is set here: the row's Active
        // checkbox and the scenario's reportable flag are not changed by the parent's toggle.
        if (syncScenarios) {
            JToggleButton button = (JToggleButton) scenarioButtons.get(listIndex);
            if (button != null) {
                button.setSelected(newStatus);
                // Passes the toggle on to this manager's own listeners, so a chain of linked
                // managers follows the first one.
                fireScenarioActiveStatusToggled(this, s, listIndex, newStatus);
            }

        }
    }

    @Override
    public void scenarioNameChanged(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, String newName) {
    }

    public boolean getEditable() {
        return false;
    }

    public void setEditable(boolean editable) {
        jTextFieldShortDescription.setEditable(editable);
    }

    /**
     * Returns -1 for a row that is no longer in the list; scenarioSelectedStatusToggled ignores
     * that value.
     */
    protected int getIndexOf(ScenarioRow sr) {
        int indexof = -1;
        indexof = scenarioRows.indexOf(sr);
        return indexof;
    }

    /**
     * Changes the selection status of a scenario row.
     *
     * @param sr the scenario row
     * @param newStatus new selection status of the row
     * @param unHighLightAllOthers whether all other rows are deselected
     */
    protected void selectScenarioRow(ScenarioRow sr, boolean newStatus, boolean unHighLightAllOthers) {

        sr.setSelected(newStatus);
        if (unHighLightAllOthers) {

            // unhightlight all other scenario rows
            for (int i = 0; i < scenarioRows.size(); i++) {
                ScenarioRow connSr = (ScenarioRow) scenarioRows.get(i);
                // Rows are compared with equals, and the row being set need not be in the list for
                // the others to be cleared.
                if (!connSr.equals(sr)) {
                    connSr.setSelected(false);
                }
            }
        }
    }

    private void this_mouseClicked(MouseEvent e) {
        // Only the right button opens the shared popup; other clicks on the title bar or details
        // panel do nothing.
        if (e.getButton() == MouseEvent.BUTTON3) {
            popup.show(this, e.getX(), e.getY());
        }

    }

    /**
     * Visual row component for one Scenario.
     */
    private class ScenarioRow extends GUIComponent {

        QuestionnaireScenarioManagerGC connScenarioManager = null;
        /**
         * The placeholder scenario is replaced by the constructor argument before the row is
         * configured.
         */
        Scenario connScenario = new Scenario();
        JTextField jTextFieldName = new JTextField();

        JCheckBox jCheckBoxActive = new JCheckBox();
        JCheckBox jCheckBoxDisplayOnGraph = new JCheckBox();
        /**
         * Highlight state read by the manager's delete and clone actions; it is independent of the
         * Active checkbox.
         */
        boolean selected = false;

        public ScenarioRow(Scenario s, QuestionnaireScenarioManagerGC connscenarioManager) {
            try {
                connScenarioManager = connscenarioManager;
                connScenario = s;

                jbInit();
                configureForScenario(s);
            } catch (Exception ex) {
                ex.printStackTrace(Logger.err());
            }
        }

        void jbInit() throws Exception {
            getBackgroundComponent().setBackground(Color.lightGray);

            add(jTextFieldName);
            jTextFieldName.setOpaque(true);
            jTextFieldName.setBackground(Color.white);
            jTextFieldName.setBorder(null);
            jTextFieldName.setFont(new java.awt.Font("Dialog", 0, 11));
            // The name field fills the 250-pixel name column at row height 16.
            jTextFieldName.reshape(0, 0, QuestionnaireScenarioManagerGC.NAME_LABEL_WIDTH, QuestionnaireScenarioManagerGC.SCENARIO_ROW_HEIGHT);
            jTextFieldName.setToolTipText("Click to edit the name");

            // The checkbox is added and configured by GenericDialogPluginGC.setUpCheckBox; it must
            // have an icon by this point, because the icon width is read on the next line.
            GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxActive);
            // Centres the checkbox in the 50-wide column starting at 250: left = 250 + 25 -
            // iconWidth/2, so a 14-pixel icon sits at 268.
            int left = (int) (250 + (25 - (jCheckBoxActive.getIcon().getIconWidth() * 0.5)));
            jCheckBoxActive.setLocation(left, 0);
            jCheckBoxActive.setToolTipText("Hide / show in the table and graph view");

            GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxDisplayOnGraph);
            // Centres the checkbox in the 130-wide column starting at 300: left = 300 + 65 -
            // iconWidth/2, so a 14-pixel icon sits at 358.
            left = (int) (300 + (65 - (jCheckBoxDisplayOnGraph.getIcon().getIconWidth() * 0.5)));
            jCheckBoxDisplayOnGraph.setLocation(left, 0);
            jCheckBoxDisplayOnGraph.setToolTipText("Hide / show in the table and BN view");

            jTextFieldName.addMouseListener(new java.awt.event.MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    jTextAreaName_mouseClicked(e);

                }

            });

            // A name edit is committed only when the field loses focus.
            jTextFieldName.addFocusListener(new java.awt.event.FocusAdapter() {

                public void focusLost(FocusEvent e) {
                    jTextAreaName_focusLost(e);
                }
            });

            // An action listener runs after the box has changed state, so the handler reads the
            // new value.
            jCheckBoxActive.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    jCheckBoxActive_mouseClicked(e);
                }
            });

            // The same handler is registered for both click and release, so one click can run it
            // twice; the second run sees the state left by the first.
            jCheckBoxDisplayOnGraph.addMouseListener(new java.awt.event.MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    jCheckBoxDisplayOnGraph_mouseClicked(e);
                }

                public void mouseReleased(MouseEvent e) {
                    jCheckBoxDisplayOnGraph_mouseClicked(e);

                }

            });

        }

        /**
         * Nothing is laid out here; the row's children are positioned once in jbInit.
         */
        public void resizeContents() {

            if (preResizeCodeProcessing()) {
                if (postResizeProcessing()) {
                    resizeContents();
                }
            }
        }

        public void destroy() {
        }

        public Scenario getConnScenario() {
            return connScenario;
        }

        public void setConnScenario(Scenario connScenario) {
            this.connScenario = connScenario;
        }

        /* internal utility to configure all fields for given scenario */
        private void configureForScenario(Scenario s) {
            jTextFieldName.setText(s.getName().getShortDescription());
            jCheckBoxDisplayOnGraph.setSelected(s.isDisplayOnRiskGraphs());
            jCheckBoxActive.setSelected(s.isReportable());
        }

        /**
         * @return Returns the selected.
         */
        public boolean isSelected() {
            return selected;
        }

        /**
         * @param selected The selected to set.
         */
        public void setSelected(boolean selected) {
            // A selected row is highlighted by making its light-grey background opaque;
            // deselecting also resets the name field background to white.
            this.selected = selected;
            getBackgroundComponent().setOpaque(selected);
            if (!selected) {
                jTextFieldName.setBackground(Color.white);
            }

            getBackgroundComponent().repaint();
        }

        private void jTextAreaName_mouseClicked(MouseEvent e) {

            boolean deslectAllOthers = true;

            // Holding Control adds to the current selection instead of replacing it.
            if (e.isControlDown()) {
                deslectAllOthers = false;
            }

            // A left click toggles this row's selection. Any other button selects the row without
            // clearing the others and opens the manager's popup at the click point.
            if (e.getButton() == MouseEvent.BUTTON1) {
                setSelected(!isSelected());
                connScenarioManager.selectScenarioRow(this, selected, deslectAllOthers);

            } else {

                connScenarioManager.selectScenarioRow(this, true, false);

                JPopupMenu menu = connScenarioManager.getPopup();
                menu.show(this, e.getX(), e.getY());
            }

        }

        void jTextAreaName_focusLost(FocusEvent e) {
            // Works out where the caret should be after trimming: leading spaces before the caret
            // shift it left. For "  abc " with the caret at 4, the part before it is "  ab", which
            // trims to "ab", so the caret moves to 2.
            int home = jTextFieldName.getCaretPosition();

            String firstPart = jTextFieldName.getText().substring(0, home);
            String trimmedPart = firstPart.replaceAll("^\\s+", "");

            if (trimmedPart.length() != firstPart.length()) {
                home -= firstPart.length() - trimmedPart.length();
            }

            jTextFieldName.setText(jTextFieldName.getText().trim());

            String shortName = jTextFieldName.getText();

            // Keeps the caret within the trimmed text; a caret in trailing spaces moves to the
            // end.
            if (home > shortName.length()) {
                home = shortName.length();
            }

            // An empty name is refused: the field goes back to the scenario's current name and
            // nothing is written or fired.
            if ("".equals(shortName)) {
                JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "Can't set scenario name to an empty string. Scenario name must be composed of latin characters, numbers and spaces", "Empty Scenario name", JOptionPane.ERROR_MESSAGE);
                jTextFieldName.setText(connScenario.getName().getShortDescription());
                return; // don't continue. 
            }

            List scenarios = connScenarioManager.getScenarios();

            for (int i = 0; i < scenarios.size(); i++) {
                Scenario scenarioTemp = (Scenario) scenarios.get(i);
                String scenarioName = scenarioTemp.toString();

                // The row's own scenario is found by getId, not by name, so keeping an unchanged
                // name is not seen as a clash.
                if (scenarioTemp.getId() == connScenario.getId()) {
                    // its ok, there no need to check in this case
                } else if (scenarioName.equals(shortName)) {
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "A scenario with that name already exists. A unique name has been selected.", "Scenario name not unique", JOptionPane.ERROR_MESSAGE);
                    // On a clash only the field gets "_1" appended; shortName is unchanged, so
                    // later iterations still compare against the name as typed, and "_1" is
                    // appended at most once.
                    jTextFieldName.setText(shortName + "_1");
                }
            }

            // The field text, including any "_1" suffix, becomes the scenario's short name.
            connScenario.getName().setShortDescription(jTextFieldName.getText());
            connScenario.setName(connScenario.getName());

            // The caret was limited to the length of shortName, and the field text is at least
            // that long, so the position is valid.
            jTextFieldName.setCaretPosition(home);

            // Goes through the manager so the title-bar button tooltip is updated and the
            // manager's listeners hear of the new name.
            connScenarioManager.fireScenarioNameChanged(connScenarioManager, connScenario, jTextFieldName.getText());
        }

        public JCheckBox getjCheckBoxActive() {
            return jCheckBoxActive;
        }

        public JTextField getjTextAreaName() {
            return jTextFieldName;
        }

        private void jCheckBoxActive_mouseClicked(ActionEvent e) {
            // The row's current index is looked up on every click, so it stays right after rows
            // above it have been removed.
            QuestionnaireScenarioManagerGC.this.scenarioSelectedStatusToggled(connScenarioManager.getIndexOf(this), jCheckBoxActive.isSelected());
        }

        private void jCheckBoxDisplayOnGraph_mouseClicked(MouseEvent e) {
            // must have at least one scenario displayed on graphs
            boolean stop = true;
            // Only unticking is checked: the row may be unticked only if some row with a different
            // name (trimmed, ignoring case) is still displayed. With "Base" and "base" both
            // displayed, unticking "Base" is refused.
            if (!jCheckBoxDisplayOnGraph.isSelected()) {
                for (ScenarioRow sr : (List<ScenarioRow>) QuestionnaireScenarioManagerGC.this.scenarioRows) {
                    String s1name = connScenario.getName().getShortDescription().trim();
                    String s2name = sr.connScenario.getName().getShortDescription().trim();
                    if (!s1name.equalsIgnoreCase(s2name)
                            && sr.connScenario.isDisplayOnRiskGraphs()) {
                        stop = false;
                        break;
                    }
                }

                if (stop) {
                    // The box is ticked again before the error is shown, so the scenario's flag
                    // below is never set to false on this path.
                    jCheckBoxDisplayOnGraph.setSelected(true);
                    JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), "At least one case must be displayed on graphs", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // Reached when ticking, or when unticking and another case is still displayed.
            connScenario.setDisplayOnRiskGraphs(jCheckBoxDisplayOnGraph.isSelected());

        }
    }

    /**
     * Called after removals. When no row is displayed on graphs, the first row's checkbox is
     * ticked and its scenario flag set; an empty list is left as it is.
     */
    protected void ensureScenarioDisplayed() {
        boolean oneDisplayed = false;
        // call here to check if all scenarios are set not to display. At least one scenario must be ticked
        for (ScenarioRow sr : (List<ScenarioRow>) scenarioRows) {
            if (sr.connScenario.isDisplayOnRiskGraphs()) {
                oneDisplayed = true;
                break;
            }
        }

        if (!oneDisplayed && !scenarioRows.isEmpty()) {
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(0);
            sr.jCheckBoxDisplayOnGraph.setSelected(true);
            sr.connScenario.setDisplayOnRiskGraphs(true);
        }
    }
}
