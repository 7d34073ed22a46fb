/*
 * Provides a Swing panel that manages a list of scenarios. Each scenario appears as a toggle
 * button in the title bar and as a row of editable controls in a panel that can be expanded and
 * collapsed. Three lists are kept index-aligned: scenarios, scenarioButtons and scenarioRows. They
 * are appended to together in addScenario and removed from together in removeScenario. A
 * scenario's active state is held in three places at once: the toggle button, the row's Active
 * checkbox and the scenario's reportable flag, and scenarioSelectedStatusToggled keeps them in
 * step. Managers can be chained: linkToScenarioManager registers this one as a listener of
 * another. Additions, removals and active toggles then reach it through the inner event generator,
 * and it re-fires them to its own listeners.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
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
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * An object for selecting different scenarios. Represents GUI device for doing
 * this.
 * 
 */
public class QuestionnaireScenarioManagerGC extends GUIComponent implements QuestionnaireScenarioManagerGCListener{

    // ========================================================================
    // Attributes- Fields
    // ========================================================================
    private QuestionnaireScenarioManagerGCEventGenerator eventGenerator = new QuestionnaireScenarioManagerGCEventGenerator();

    /**
     * When false, removeScenario fires no removal event and incoming active-status events are
     * ignored. removeAllScenarios clears it only while its loop runs.
     */
    private boolean syncScenarios = true;

    /** Whenever a new scenario is added, clone the last one rather than start anew */
    private boolean cloneLastOnAdd = false;

    private boolean activeStatusOfnewScenarios = true;

    /**
     * Singular noun used in the title, the menu texts and default scenario names. The constructor
     * replaces this default, so with "Scenario" the title reads "Scenarios" and new scenarios are
     * named "Scenario 1", "Scenario 2" and so on.
     */
    private String labelText = "Time Unit";

    /**
     * Mirrors the expand checkbox. When false, resizeContents collapses jPanelFullDetails instead
     * of laying out the rows.
     */
    private boolean expanded = true;

    /**
     * The manager this one listens to. It is set by linkToScenarioManager and detached by destroy
     * or by linking to a different manager.
     */
    QuestionnaireScenarioManagerGC parentSM = null;

    /** All scenarios managed by this component */
    List<Scenario> scenarios = new ArrayList<Scenario>();

    private boolean showAddRemoveScenarioButtons = true;

    /** Expands & retracts the component */
    JCheckBox jCheckBoxExpand = new JCheckBox();

    /** Short description of the component or just its name */
    JTextArea jTextFieldShortDescription = new JTextArea("");

    JButton jButtonaddScenario = new JButton();

    /** A list of the scenario buttons for each scenario row */
    List scenarioButtons = new ArrayList();

    /** An entire row of scenario information */
    List scenarioRows = new ArrayList();

    // ========================================================================
    // Images
    // ========================================================================
    static ImageIcon expandButton_uh = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/expandv2_uh.jpg"));

    static ImageIcon expandButton_h = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/expandv2_h.jpg"));

    static ImageIcon retractButton_uh = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/retractv2_uh.jpg"));

    static ImageIcon retractButton_h = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/retractv2_h.jpg"));

    /**
     * Icon for a toggle button whose scenario is inactive; activeScenario is its selected icon.
     * resizeContents takes the button width from this icon.
     */
    static ImageIcon inactiveScenario = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/inactiveScenario.jpg"));

    static ImageIcon activeScenario = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/activeScenario.jpg"));

    /**
     * An instance field, not a static one, because jbInit rescales its image in place, so each
     * component stretches its own copy.
     */
    ImageIcon topbarfill = new ImageIcon(QuestionnaireScenarioManagerGC.class
            .getResource("images/topBarFillv2.jpg"));

    // ========================================================================
    // GUI
    // ========================================================================
    // Bar background graphic
    JLabel jPanelTopbarGraphic = new JLabel();

    /** Panel that holds the column headers and the list of scenario rows */
    JPanel jPanelFullDetails = new JPanel();

    /**
     * Column headers sit LEFT_BUFFER further right than the matching row controls, because rows
     * are themselves placed at x = LEFT_BUFFER inside this panel.
     */
    JLabel jLabelActive = new JLabel("Active");

    JLabel jLabelDisplayOnGraph = new JLabel("Display on Risk Graphs");

    JLabel jLabelHorizon = new JLabel("Horizon");

    // Popup menu and items
    JPopupMenu popup = new JPopupMenu();

    /**
     * Popup items are named "add", "remove" or "clone". popUpMenuItemSelected dispatches on that
     * name, not on the item object.
     */
    JMenuItem jmiAdd;

    JMenuItem jmiDelete;

    JMenuItem jmiClone;

    // Items for the connected main menu
    JMenuItem jmiAdd2;

    /**
     * These repeat the popup actions in the connected menu, with the same names and the same
     * listener, so both menus run identical code.
     */
    JMenuItem jmiDelete2;

    JMenuItem jmiClone2;

    // Size parameters
    /** The left portion is for the name */
    final static int NAME_LABEL_WIDTH = 250;

    /**
     * Height of every row and header label. resizeContents spaces rows SCENARIO_ROW_HEIGHT + 5 =
     * 21 pixels apart.
     */
    final static int SCENARIO_ROW_HEIGHT = 16;

    final static int ACTIVE_STATUS_WIDTH = 50;

    final static int DISPLAY_ON_GRAPH_WIDTH = 130;

    final static int HORIZON_WIDTH = 50;

    /**
     * Used both as the x offset of every row and as the y of the first row inside
     * jPanelFullDetails.
     */
    final static int LEFT_BUFFER = 20;

    // ========================================================================
    // Constructors & Helper Methods
    // ========================================================================
    public QuestionnaireScenarioManagerGC(String labelText)
    {
        try
        {
            // labelText must be set before jbInit, because jbInit builds the title and every menu
            // text from it. An exception in jbInit is only printed, and the partly built component
            // is still returned.
            this.labelText = labelText;
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Component initialisation.
     * 
     * @throws java.lang.Exception
     */
    void jbInit() throws Exception
    {
        // The main body of the component- inside the panel
        getBackgroundComponent().setBackground(new Color(245, 245, 245));
        // The top-level background is painted opaque light grey; row panels draw their own
        // background only while selected.
        getBackgroundComponent().setOpaque(true);

        // The expand check-box
        jCheckBoxExpand.setSelected(true);
        // The checkbox starts selected with the retract icon, which matches the initial value
        // expanded = true.
        this.add(jCheckBoxExpand);
        jCheckBoxExpand.setIcon(retractButton_uh);
        jCheckBoxExpand.setFocusPainted(false);
        jCheckBoxExpand.setHorizontalAlignment(SwingConstants.CENTER);
        // The box takes its size from the expand icon, whose height is also used as the title-bar
        // height throughout resizeContents.
        jCheckBoxExpand.reshape(0, 0, expandButton_uh.getIconWidth(), expandButton_uh.getIconHeight());
        jCheckBoxExpand.setToolTipText("Expand/Retract");

        // The short description
        this.add(jTextFieldShortDescription);
        jTextFieldShortDescription.setOpaque(false);
        jTextFieldShortDescription.setFont(new Font("Dialog", 1, 12));
        jTextFieldShortDescription.setLineWrap(false);
        jTextFieldShortDescription.setEditable(false);
        jTextFieldShortDescription.setText(labelText + "s");

        // Graphics for the top bar
        this.add(jPanelTopbarGraphic);
        // The fill image is stretched once to 3000 pixels wide, so the label can be reshaped to
        // any narrower width in resizeContents without rescaling again.
        topbarfill.setImage(topbarfill.getImage().getScaledInstance(3000, expandButton_uh.getIconHeight(), Image.SCALE_DEFAULT));
        jPanelTopbarGraphic.setIcon(topbarfill);

        // The bottom section with full details
        this.add(jPanelFullDetails);
        jPanelFullDetails.setOpaque(false);
        // With a null layout, every child of the details panel is placed by explicit reshape calls
        // here and in resizeContents.
        jPanelFullDetails.setLayout(null);

        jPanelFullDetails.add(jLabelActive);
        jLabelActive.setOpaque(false);
        jLabelActive.setFont(new Font("Dialog", 1, 11));  
        jLabelActive.setHorizontalAlignment(SwingConstants.CENTER);
        // The Active header spans x 270 to 320 (250 + 20, width 50).
        jLabelActive.reshape(NAME_LABEL_WIDTH + LEFT_BUFFER, 2, ACTIVE_STATUS_WIDTH, SCENARIO_ROW_HEIGHT);

        jPanelFullDetails.add(jLabelDisplayOnGraph);
        jLabelDisplayOnGraph.setOpaque(false);
        jLabelDisplayOnGraph.setFont(new Font("Dialog", 1, 11));  
        jLabelDisplayOnGraph.setHorizontalAlignment(SwingConstants.CENTER);
        // The Display on Risk Graphs header starts where Active ends, at x 320, and is 130 wide.
        jLabelDisplayOnGraph.reshape(NAME_LABEL_WIDTH + LEFT_BUFFER + ACTIVE_STATUS_WIDTH, 2, DISPLAY_ON_GRAPH_WIDTH, SCENARIO_ROW_HEIGHT);

        jLabelHorizon.setOpaque(false);
        jLabelHorizon.setFont(new Font("Dialog", 1, 11));  
        jLabelHorizon.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelHorizon.reshape(NAME_LABEL_WIDTH + LEFT_BUFFER + ACTIVE_STATUS_WIDTH, 2, HORIZON_WIDTH, SCENARIO_ROW_HEIGHT);

        // ======================
        // Build Popup Menu The popup menu to use
        // ======================
        ActionListener menuListener = new ActionListener() {
            // A single listener serves all six menu items; the item's name decides the action.
            public void actionPerformed(ActionEvent e)
            {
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

        jmiClone = new JMenuItem("Clone Selected " + labelText + "(s)");
        jmiClone.setMnemonic(KeyEvent.VK_C);
        jmiClone.setName("clone");
        jmiClone.addActionListener(menuListener);
        popup.add(jmiClone);

        // ======================
        // The popup menu to connect in the main menu
        // ======================
        this.getJMenuConnectedMenu().setText(labelText + "s");
        // The connected menu comes from GUIComponent. It is titled with the plural label and
        // receives the same three actions as the popup.
        this.getJMenuConnectedMenu().setMnemonic(KeyEvent.VK_S);

        jmiAdd2 = new JMenuItem("Add a New " + labelText);
        jmiAdd2.setName("add");
        jmiAdd2.setMnemonic(KeyEvent.VK_A);
        jmiAdd2.addActionListener(menuListener);
        this.getJMenuConnectedMenu().add(jmiAdd2);

        jmiDelete2 = new JMenuItem("Delete Selected " + labelText + "(s)");
        jmiDelete2.setName("remove");
        jmiDelete2.setMnemonic(KeyEvent.VK_R);
        jmiDelete2.addActionListener(menuListener);
        this.getJMenuConnectedMenu().add(jmiDelete2);

        jmiClone2 = new JMenuItem("Clone Selected " + labelText + "(s)");
        jmiClone2.setName("clone");
        jmiClone2.setMnemonic(KeyEvent.VK_C);
        jmiClone2.addActionListener(menuListener);
        this.getJMenuConnectedMenu().add(jmiClone2);

        // ======================
        // Listeners
        // ======================
        jCheckBoxExpand.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                // The checkbox has already toggled when the click arrives, so the handler reads
                // the new expanded state from it.
                jCheckBoxExpand_mouseClicked(e);
            }
        });
        // Right-clicks on the details panel, the title text and the top-bar graphic all open the
        // popup. Rows and title buttons have their own click handlers.
        jPanelFullDetails.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                this_mouseClicked(e);
            }
        });
        jTextFieldShortDescription.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                this_mouseClicked(e);
            }
        });
        jPanelTopbarGraphic.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                this_mouseClicked(e);
            }
        });
    }

    /**
     * Resize all components as necessary.
     */
    public void resizeContents()
    {

        // Layout runs only when preResizeCodeProcessing allows it. If postResizeProcessing then
        // reports true, the whole layout is run again.
        if (preResizeCodeProcessing())
        {
            int leftindent = 10;
            int titleHeight = expandButton_uh.getIconHeight();
            int nextHeight;
            int buffer = 5;
            nextHeight = buffer;

            if (!showAddRemoveScenarioButtons)
            {
            }

            // Change the size and location of the Scenario selection buttons
            int buttonWidth = inactiveScenario.getIconWidth();
            // Buttons are right-aligned in the title bar. For example, with a panel 600 wide and
            // three 20-pixel buttons they start at x 540, 560 and 580.
            int nextleft = getPanelWidth() - scenarioButtons.size() * buttonWidth;

            for (int i = 0; i < scenarioButtons.size(); i++)
            {
                JToggleButton jbs = (JToggleButton) scenarioButtons.get(i);
                jbs.reshape(nextleft, 0, buttonWidth, titleHeight);
                nextleft += buttonWidth;

                // This relies on scenarios and scenarioButtons sharing indexes, so button i shows
                // the name of scenario i as its tooltip.
                Scenario s = scenarios.get(i);

                jbs.setToolTipText(s.getName().getShortDescription());
            }

            // Change the size of tlocation of the graphics in th title bar
            jPanelTopbarGraphic.reshape(expandButton_uh.getIconWidth(), 0, getPanelWidth() - (expandButton_uh.getIconWidth() + (scenarioButtons.size() * buttonWidth)), titleHeight);

            // The title text starts 10 pixels after the expand icon, and its width is the top-bar
            // width less 20.
            jTextFieldShortDescription.reshape(expandButton_uh.getIconWidth() + leftindent, nextHeight, jPanelTopbarGraphic.getWidth()
                - LEFT_BUFFER, 20);

            if (expanded)
            {
                // Change the location of the different scenario rows
                int nexttop = LEFT_BUFFER;

                // Rows stack from y 20 in 21-pixel steps. With three rows the tops are 20, 41 and
                // 62, nexttop ends at 83, and the details panel becomes 85 high.
                for (int i = 0; i < scenarioRows.size(); i++)
                {
                    ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);
                    // Each row is LEFT_BUFFER / 4 = 5 pixels wider than the panel width minus its
                    // left offset, so its right edge runs 5 pixels past the panel.
                    sr.reshape(LEFT_BUFFER, nexttop, getPanelWidth() - LEFT_BUFFER
                            + (LEFT_BUFFER / 4), SCENARIO_ROW_HEIGHT);
                    sr.resizeContents();

                    nexttop += SCENARIO_ROW_HEIGHT + 5;
                }

                jPanelFullDetails.reshape(0, titleHeight, getPanelWidth(), nexttop + 2);
            } else
            {
                // When collapsed, the details panel is minimised rather than removed, so the rows
                // keep their state for when it is expanded again.
                minimiseComponent(jPanelFullDetails);
            }

            if (postResizeProcessing())
                resizeContents();
        }

    }

    // ========================================================================
    // Listener Methods
    // ========================================================================
    /**
     * Link qsmgc to this so that the two objects can be synchronised
     * 
     * @param qsmgc
     */
    public void linkToScenarioManager(QuestionnaireScenarioManagerGC qsmgc)
    {
        // Stops listening to any earlier manager first, so events from two sources never arrive at
        // once.
        if (this.parentSM != null)
            this.parentSM.removeQSMGCListener(this);

        // Use the target number of time units as the target
        int targetNumberOfScen = qsmgc.getScenarios().size();
        // If this manager has fewer scenarios than qsmgc, it adds fresh ones named after qsmgc's
        // scenarios at the missing positions. For example, with 1 here and 4 there, it copies the
        // names of there's 2nd to 4th. Surplus scenarios here are never removed.
        int actualNumOfScen = this.scenarios.size();

        if (actualNumOfScen < targetNumberOfScen)
        {
            for (; actualNumOfScen < targetNumberOfScen; actualNumOfScen++)
            {

                Scenario s = (Scenario) qsmgc.getScenarios().get(actualNumOfScen);

                // Only the short name is copied, with an empty long description, and no
                // scenarioAdded event is fired for these padding scenarios.
                addScenario(new Scenario(new NameDescription(s.getName().getShortDescription(), "")), false);
            }
        }

        // From here on, additions, removals and active toggles on qsmgc reach this manager through
        // its listener methods.
        qsmgc.addQSMGCListener(this);

        this.parentSM = qsmgc;
    }

    /**
     * Always call this method after you are finished with this component
     */
    public void destroy()
    {
        // Detaching from the parent manager stops it delivering events to a component that is no
        // longer shown.
        if (this.parentSM != null)
            this.parentSM.removeQSMGCListener(this);
    }

    // ========================================================================
    // Getters & Setters
    // ========================================================================
    public String getLabelText()
    {
        return labelText;
    }

    public void setLabelText(String labelText)
    {
        // Updates the title, the connected menu title, and the add and delete texts in both menus.
        this.labelText = labelText;

        jTextFieldShortDescription.setText("Risk " + labelText + "s");

        this.getJMenuConnectedMenu().setText(labelText + "s");

        jmiAdd.setText("Add a New " + this.labelText);
        jmiDelete.setText("Delete Selected " + this.labelText + "(s)");

        jmiAdd2.setText("Add a New " + this.labelText);
        jmiDelete2.setText("Delete Selected " + this.labelText + "(s)");
    }

    public boolean getExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        // The stored flag, the checkbox icon and the checkbox selection are all updated, so a call
        // from code leaves the checkbox consistent with the panel.
        this.expanded = expanded;

        if (expanded)
            jCheckBoxExpand.setIcon(retractButton_uh);
        else
            jCheckBoxExpand.setIcon(expandButton_uh);

        jCheckBoxExpand.setSelected(expanded);

        resizeContents();
        // Tells the enclosing container that this component's height has changed, so it can
        // re-layout around it.
        this.fireResizeRequiredEvent(this);
    }

    /**
     * Add a new scenario (or clone the last in the list depending on the
     * presets) to the list
     */
    private void addScenario()
    {
        // Builds a scenario by cloning or by naming, appends it, and only afterwards fires
        // scenarioAdded, so listeners see it already in the list.
        Scenario s = null;

        // Cloning applies only when cloneLastOnAdd is set and there is something to clone;
        // otherwise a fresh named scenario is made.
        if (cloneLastOnAdd && this.scenarios.size() > 0)
        {
            // Clone the last
            Scenario tobeCloned = this.scenarios.get(this.scenarios.size() - 1);

            s = (Scenario) tobeCloned.clone();
        } else
        {
            // The default name is the label plus the row count plus one. For example, label
            // "Scenario" with two rows gives "Scenario 3".
            NameDescription checkName = new NameDescription(this.labelText + " "
                    + (this.scenarioRows.size() + 1), "");

            // Make the name unique among the existing scenarios
            String shortName = checkName.getShortDescription();

            List scenarios = this.getScenarios();
            

            // Each existing scenario's toString() is compared with the candidate, and a match
            // replaces the candidate with that name plus "_1". The result is not checked again.
            for (int i = 0; i < scenarios.size(); i++)
            {
                Scenario scenarioTemp = (Scenario) scenarios.get(i);
                String scenarioName = scenarioTemp.toString();

                if (scenarioName.equals(shortName))
                {
                    checkName = new NameDescription(scenarioName + "_1", "");
                }
            }

            s = new Scenario(checkName);
        }

        addScenario(s, false);

        fireScenarioAdded(this, s);
    }

    /**
     * Add a new scenario to the list
     */
    public void addScenario(Scenario scenario, boolean setAsPrimaryScenario)
    {
        // The scenario, its button and its row are appended in the same call, which keeps the
        // three lists index-aligned.
        scenarios.add(scenario);

        JToggleButton scenarioButton = new JToggleButton();
        scenarioButton.setFocusPainted(false);
        scenarioButton.setBorder(null);
        scenarioButton.setHorizontalAlignment(SwingConstants.CENTER);
        // The button shows activeScenario when selected and inactiveScenario otherwise; it starts
        // unselected.
        scenarioButton.setIcon(inactiveScenario);
        scenarioButton.setSelectedIcon(activeScenario);
        scenarioButton.setToolTipText(scenario.getName().getShortDescription());
        this.add(scenarioButton);
        this.scenarioButtons.add(scenarioButton);

        ScenarioRow sr = new ScenarioRow(scenario, this);

        jPanelFullDetails.add(sr);
        scenarioRows.add(sr);

        // Act on the scenario 'active' status if necessary
        if (scenario.isReportable())
        {
            // A scenario that is already reportable gets its button and Active box switched on at
            // its new index, the last one, and listeners are told.
            scenarioSelectedStatusToggled(this.getScenarios().size() - 1, true);
        }

        // Add the listener
        scenarioButton.addMouseListener(new MouseAdapter() {
            // Each button routes clicks to scenarioButton_mouseClicked, which finds the button's
            // index by identity.
            public void mouseClicked(MouseEvent e)
            {
                scenarioButton_mouseClicked(e);
            }
        });

        // This adds no scenarioAdded event; callers that need one fire it themselves after the
        // call.
        resizeContents();
        fireResizeRequiredEvent(this);
    }

    /**
     * Clone a scenario and add it to the list
     * 
     * @param s
     */
    private Scenario cloneAndAddScenario(Scenario s)
    {
        // The clone's name is the source's short name plus " (copy)". For example, "Base" gives
        // "Base (copy)".
        NameDescription checkName = new NameDescription(s.getName().getShortDescription()
                + " (copy)", "");

        // Make the name unique among the existing scenarios
        String shortName = checkName.getShortDescription();

        List scenarios = this.getScenarios();

        for (int i = 0; i < scenarios.size(); i++)
        {
            Scenario scenarioTemp = (Scenario) scenarios.get(i);
            String scenarioName = scenarioTemp.toString();

            if (scenarioName.equals(shortName))
            {
                // On a clash, " (copy)_1" is appended to the candidate. For example, if "Base
                // (copy)" exists, the result is "Base (copy) (copy)_1".
                checkName = new NameDescription(shortName + " (copy)" + "_1", "");
            }
        }

        // The new name is written into the clone's name object after cloning, and then the clone
        // is appended and announced.
        Scenario newScenario = (Scenario) s.clone();

        newScenario.getName().setShortDescription(checkName.getShortDescription());

        addScenario(newScenario, false);

        fireScenarioAdded(this, newScenario);

        return newScenario;
    }

    /**
     * Clone all selected scenarios
     */
    private void cloneSelectedScenarios()
    {
        // Selected scenarios are gathered first, because cloning appends rows while the loop would
        // otherwise be walking them.
        List toBeCloned = new ArrayList();

        // Find the scenarios to be cloned
        for (int i = 0; i < scenarioRows.size(); i++)
        {
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);

            if (sr.isSelected())
                toBeCloned.add(sr.getConnScenario());
        }

        // Duplicate
        for (int i = 0; i < toBeCloned.size(); i++)
        {
            Scenario s = (Scenario) toBeCloned.get(i);
            // Each clone is added at the end of the list and fires its own scenarioAdded event.
            cloneAndAddScenario(s);
        }

        resizeContents();
    }
    
    public boolean isActiveStatusOfnewScenarios()
    {
        return activeStatusOfnewScenarios;
    }

    public void setActiveStatusOfnewScenarios(boolean activeStatusOfnewScenarios)
    {
        this.activeStatusOfnewScenarios = activeStatusOfnewScenarios;
    }

    /**
     * Currently does nothing.
     */
    public void setPrimaryScenario(Scenario scenario)
    {
    }

    /**
     * Add the given scenario to the list.
     */
    public void setScenario(Scenario scenario)
    {
        // Appends the scenario without firing scenarioAdded.
        addScenario(scenario, false);
    }

    public void replaceScenario(Scenario oldScenario, Scenario newScenario,
            boolean setAsPrimaryScenario)
    {
        // The row at that position is pointed at the new scenario and the button's tooltip is
        // updated to its name.
        int scenarioPosition = scenarios.indexOf(oldScenario);

        // Replacement keeps the position: the new scenario takes the old one's index, and its row
        // and button at that index are repointed.
        if (scenarioPosition > -1)
        {
            scenarios.remove(oldScenario);
            scenarios.add(scenarioPosition, newScenario);
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(scenarioPosition);
            sr.setConnScenario(newScenario);
            // The row's name field and checkboxes are refreshed from the new scenario's name,
            // displayOnRiskGraphs and reportable values.
            sr.configureForScenario(newScenario);
            ((JToggleButton) scenarioButtons.get(scenarioPosition)).setToolTipText(newScenario.getName().getShortDescription());

            // Set as the primary scenario if selected
            if (setAsPrimaryScenario)
                setPrimaryScenario(newScenario);
        }
    }

    public void replaceScenario(int index, Scenario newScenario, boolean setAsPrimaryScenario)
    {
        Scenario oldScenario = null;

        // An index past the end leaves oldScenario null, which indexOf does not find unless a null
        // was stored, so nothing is replaced.
        if (index < scenarios.size())
            oldScenario = scenarios.get(index);

        replaceScenario(oldScenario, newScenario, setAsPrimaryScenario);

    }

    /**
     * Return the selected scenarios
     * 
     * @return
     */
    public List getActiveScenarios()
    {
        // Active means the title-bar button is selected. The button's index picks the scenario, so
        // the result keeps list order.
        List returnValues = new ArrayList();

        for (int i = 0; i < this.scenarioButtons.size(); i++)
        {
            JToggleButton jtbs = (JToggleButton) this.scenarioButtons.get(i);

            if (jtbs.isSelected())
                returnValues.add(scenarios.get(i));
        }

        return returnValues;
    }

    // ========================================================================
    // Listener Methods
    // ========================================================================
    private void scenarioButton_mouseClicked(MouseEvent e)
    {
        // Finds which scenario was clicked by the button's identity; a source not in the list is
        // ignored.
        int i = this.scenarioButtons.indexOf(e.getSource());

        if (i > -1)
        {
            JToggleButton jtb = (JToggleButton) this.scenarioButtons.get(i);
            // A right-click selects this row alone and opens the popup at the button. A
            // right-click does not toggle the button, so the status applied below stays as it was.
            if (e.getButton() == MouseEvent.BUTTON3)
            {
                ScenarioRow sr = (ScenarioRow)scenarioRows.get(i);
                this.selectScenarioRow(sr, true, true);
                
                popup.show((Component) e.getSource(), e.getX(), e.getY());
            }
            
            // After a left-click the button has already flipped, and its new state is pushed to
            // the row, the scenario and the listeners.
            scenarioSelectedStatusToggled(i, jtb.isSelected());
            
        }
    }
    
    /**
     * Make all reportable scenarios active and all others inactive. Returns
     * the number of reportable scenarios.
     */
    public int makeAllReportableScenariosActive()
    {
        // Re-applies each scenario's own reportable flag and counts the true ones. For example,
        // with five scenarios of which two are reportable, it fires five events and returns 2.
        int counter = 0;
        
        for (int i = 0; i < scenarios.size(); i++)
        {
            Scenario s = scenarios.get(i);
            this.scenarioSelectedStatusToggled(i, s.isReportable());
            
            if (s.isReportable())
                counter++;
            
        }
        
        return counter;
    }

    protected void scenarioSelectedStatusToggled(int indexOfScenario, boolean newStatus)
    {
        // An index of -1, as returned by getIndexOf for an unknown row, is ignored.
        if (indexOfScenario > -1)
        {
            JToggleButton jtb = (JToggleButton) this.scenarioButtons.get(indexOfScenario);
            // Calling setSelected on the button and the checkbox fires no ActionEvent, so the
            // row's action listener is not re-entered and no loop forms.
            jtb.setSelected(newStatus);
            
            ScenarioRow sr = (ScenarioRow)this.scenarioRows.get(indexOfScenario);
            sr.getjCheckBoxActive().setSelected(newStatus);
            
            // The reportable flag is written only if it differs. The toggle event is fired either
            // way, so linked managers are re-synced even on an unchanged value.
            Scenario s = this.scenarios.get(indexOfScenario);
            
            if (s.isReportable() != newStatus)
                s.setReportable(newStatus);
            
            // Sync all attached scenarios
            this.fireScenarioActiveStatusToggled(this, s, indexOfScenario, newStatus);
        } 
    }

    public boolean getScenarioIsActive(Scenario s)
    {
        boolean returnValue = false;
        
        // Answers from the button state. It returns false for a scenario this manager does not
        // hold.
        int i = this.scenarios.indexOf(s);
        
        if (i > -1)
        {
            JToggleButton jtb = (JToggleButton) this.scenarioButtons.get(i);
            returnValue = jtb.isSelected();
        }
        
        return returnValue;
    }

    /**
     * Remove all selected scenarios
     */
    private void removeSelectedScenarios()
    {
        // Create a manual copy so as not to overwrite the original reference
        List tempScenarioRowList = new ArrayList();

        // Iterates over a snapshot of the rows, because removeScenario shrinks scenarioRows during
        // the loop.
        for (int i = 0; i < scenarioRows.size(); i++)
        {
            tempScenarioRowList.add(scenarioRows.get(i));
        }

        int removed = 0;

        for (int i = 0; i < tempScenarioRowList.size(); i++)
        {
            ScenarioRow sr = (ScenarioRow) tempScenarioRowList.get(i);

            if (sr.isSelected())
            {
                // Compensate for index number changes from previous removes
                int index = i - removed;
                // Snapshot position i maps to i - removed in the shrinking lists. For example,
                // with rows 1 and 2 selected, row 1 is removed at index 1, then row 2 has moved to
                // index 1 as well.
                Scenario s = scenarios.get(index);
                // Turn-off the scenario first
                this.fireScenarioActiveStatusToggled(this, s, index, false);
                // Listeners are told the scenario is inactive, and it is taken off the risk
                // graphs, before it is removed.
                s.setDisplayOnRiskGraphs(false);
                s = null;
                
                // removeScenario fires the removal event while syncing is on.
                removeScenario(index);
                // Each removal shifts later rows down by one, so the count is kept to correct
                // later indexes.
                removed++;
            }

            
        }
    }

    private void jCheckBoxExpand_mouseClicked(MouseEvent e)
    {
        // The cast works because JCheckBox is a subclass of JToggleButton.
        JToggleButton button = (JToggleButton) e.getSource();
        this.setExpanded(button.isSelected());
    }

    /**
     * Returns the popup menu
     * 
     * @return
     */
    protected JPopupMenu getPopup()
    {
        return popup;
    }

    /**
     * Handle a selection in the popup or connected menu
     * 
     * @param e
     */
    private void popUpMenuItemSelected(ActionEvent e)
    {
        JMenuItem jmi = (JMenuItem) e.getSource();

        // Popup and connected-menu items share names, so either menu runs the same branch.
        if (jmi.getName().equals("add"))
        {
            this.addScenario();

            // Expanding ensures the new row is visible before it is selected and focused.
            this.setExpanded(true);

            // addScenario() appends, so the new scenario's row is the last one.
            ScenarioRow sr = (ScenarioRow) scenarioRows.get(scenarioRows.size() - 1);
            selectScenarioRow(sr, true, true);
            sr.getjTextAreaName().requestFocus();
            // select clamps its end to the text length, so the whole name (up to 100 characters)
            // is selected, ready to be typed over.
            sr.getjTextAreaName().select(0, 100);
        }

        if (jmi.getName().equals("remove"))
        {
            this.removeSelectedScenarios();
        }
        
        if (jmi.getName().equals("clone"))
        {
            this.cloneSelectedScenarios();
        }
    }

    public List getScenarios()
    {
        // Returns the live internal list; changing it directly would break alignment with the
        // buttons and rows.
        return scenarios;
    }

    /**
     * Remove a specific scenario from the list
     */
    public void removeScenario(int index)
    {
        // An index at or past the end is ignored.
        if (scenarios.size() > index)
        {
            Scenario s = scenarios.get(index);
            removeScenario(s);
        }
    }

    /**
     * Remove a specific scenario from the list
     */
    public void removeScenario(Scenario s)
    {
        // Check the current scenario
        int scenarioLocation = scenarios.indexOf(s);

        // Removal is by position: the button and the row at the scenario's index are removed from
        // their lists and from their containers.
        if (scenarioLocation > -1)
        {
            scenarios.remove(s);

            JToggleButton jtb = (JToggleButton) this.scenarioButtons.get(scenarioLocation);
            this.scenarioButtons.remove(scenarioLocation);
            this.remove(jtb);

            ScenarioRow sr = (ScenarioRow) this.scenarioRows.get(scenarioLocation);
            jPanelFullDetails.remove(sr);
            this.scenarioRows.remove(sr);

            this.resizeContents();

            fireResizeRequiredEvent(this);

            // Listeners receive the scenario and its former index, and linked managers remove the
            // scenario at that same index.
            if (this.syncScenarios)
                fireScenariosRemoved(this, s, scenarioLocation);

        }

    }

    /**
     * Remove all scenarios without firing removal events
     */
    public void removeAllScenarios()
    {
        // Syncing is turned off so that clearing this manager does not clear managers linked to
        // it.
        this.syncScenarios = false;

        while (scenarios.size() > 0)
            removeScenario(0);

        this.syncScenarios = true;
    }

    // ========================================================================
    // Interface Methods
    // ========================================================================
    public void addQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl)
    {
        // Adding a listener that is already registered has no effect.
        eventGenerator.addQSMGCListener(qsmgcl);
    }

    public void removeQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl)
    {
        eventGenerator.removeQSMGCListener(qsmgcl);
    }

    public void fireScenarioAdded(QuestionnaireScenarioManagerGC qsmgc, Scenario s)
    {
        eventGenerator.fireScenarioAdded(qsmgc, s);
    }

    public void fireScenariosRemoved(QuestionnaireScenarioManagerGC qsmgc, Scenario s, int index)
    {
        eventGenerator.fireScenariosRemoved(qsmgc, s, index);
    }

    public void fireScenarioActiveStatusToggled(QuestionnaireScenarioManagerGC qsmgc, Scenario s,
            int listIndex, boolean newStatus)
    {
        eventGenerator.fireScenarioActiveStatusToggled(qsmgc, s, listIndex, newStatus);
    }

    public void fireScenarioNameChanged(QuestionnaireScenarioManagerGC qsmgc, Scenario s,
            String newName)
    {

        // The tooltip of the renamed scenario's button is refreshed before listeners are told
        // about the new name.
        int indexOfScenario = scenarios.indexOf(s);

        if (indexOfScenario > -1)
        {
            JToggleButton button = (JToggleButton) scenarioButtons.get(indexOfScenario);
            button.setToolTipText(newName);
        }

        eventGenerator.fireScenarioNameChanged(qsmgc, s, newName);
    }

    private class QuestionnaireScenarioManagerGCEventGenerator
    {

        ArrayList qsmgcListeners = new ArrayList();

        /**
         * Duplicates are rejected, so each listener receives each event once.
         */
        synchronized void addQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl)
        {
            if (qsmgcListeners.contains(qsmgcl))
                return;

            qsmgcListeners.add(qsmgcl);
        }

        synchronized void removeQSMGCListener(QuestionnaireScenarioManagerGCListener qsmgcl)
        {
            qsmgcListeners.remove(qsmgcl);
        }

        void fireScenarioAdded(QuestionnaireScenarioManagerGC qsmgc, Scenario s)
        {
            ArrayList copyQSMGCListeners = null;
            synchronized (this)
            {
                // Listeners are copied under the lock and called outside it, so a listener may add
                // or remove listeners during the callback without disturbing the loop.
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }
            int size = copyQSMGCListeners.size();

            // No event object is built when nobody is listening.
            if (size == 0)
                return;

            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(
                    qsmgc);
            // Only the added event has its manager set explicitly, in addition to being its
            // source.
            qsmGgce.setQsmgc(qsmgc);

            for (int i = 0; i < size; i++)
            {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners
                        .get(i);
                listener.scenarioAdded(qsmGgce, s);

            }
        }

        void fireScenariosRemoved(QuestionnaireScenarioManagerGC qsmgc, Scenario s, int index)
        {
            ArrayList copyQSMGCListeners = null;
            synchronized (this)
            {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }
            int size = copyQSMGCListeners.size();

            if (size == 0)
                return;

            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(
                    qsmgc);

            for (int i = 0; i < size; i++)
            {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners
                        .get(i);
                listener.scenariosRemoved(qsmGgce, s, index);

            }
        }

        void fireScenarioActiveStatusToggled(QuestionnaireScenarioManagerGC qsmgc, Scenario s,
                int listIndex, boolean newStatus)
        {
            ArrayList copyQSMGCListeners = null;
            synchronized (this)
            {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }
            int size = copyQSMGCListeners.size();

            if (size == 0)
                return;

            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(
                    qsmgc);

            for (int i = 0; i < size; i++)
            {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners
                        .get(i);
                listener.scenarioActiveStatusToggled(qsmGgce, s, listIndex, newStatus);

            }
        }

        void fireScenarioNameChanged(QuestionnaireScenarioManagerGC qsmgc, Scenario s,
                String newName)
        {
            ArrayList copyQSMGCListeners = null;
            synchronized (this)
            {
                copyQSMGCListeners = (ArrayList) qsmgcListeners.clone();
            }
            int size = copyQSMGCListeners.size();

            if (size == 0)
                return;

            QuestionnaireScenarioManagerGCEvent qsmGgce = new QuestionnaireScenarioManagerGCEvent(
                    qsmgc);

            for (int i = 0; i < size; i++)
            {
                QuestionnaireScenarioManagerGCListener listener = (QuestionnaireScenarioManagerGCListener) copyQSMGCListeners
                        .get(i);
                listener.scenarioNameChanged(qsmGgce, s, newName);

            }
        }

    }

    /**
     * Add a new scenario to the list of scenarios to be managed
     */
    public void scenarioAdded(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s)
    {
        // The source's scenario is not copied; a fresh scenario named "New Scenario" is appended
        // here.
        Scenario newScenario = new Scenario(new NameDescription("New Scenario", ""));
        this.addScenario(newScenario, false);

        // Re-firing passes the addition on to managers linked below this one.
        this.fireScenarioAdded(this, newScenario);
    }

    /**
     * Make all scenarios active. Listeners are notified of each change
     */
    public void activateAllScenarios()
    {
        // Every button is switched on, and listeners receive one event per scenario.
        for (int i = 0; i < this.scenarioButtons.size(); i++)
        {
            this.scenarioSelectedStatusToggled(i, true);
        }
    }

    /**
     * Make the first-added scenario active. Listeners are notified of the
     * change
     */

    public void activateFirstScenario()
    {
        // With no scenarios, nothing happens.
        if (scenarioButtons.size() > 0)
            this.scenarioSelectedStatusToggled(0, true);
    }

    /**
     * Activate the first x scenarios and deactivate the rest. Listeners are
     * notified of each change
     */
    public void activateFirstScenarios(int numberToMakeActive)
    {
        // Scenarios before numberToMakeActive are switched on and the rest off. A value of 0 or
        // less deactivates all; a value at or beyond the count activates all.
        for (int i = 0; i < scenarioButtons.size(); i++)
        {
            if (i < numberToMakeActive)
                scenarioSelectedStatusToggled(i, true);
            else
                scenarioSelectedStatusToggled(i, false);
        }
    }

    /**
     * A scenario has been removed at the specific location
     * 
     * @param qsmgce
     * @param s
     * @param index
     */
    public void scenariosRemoved(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int index)
    {
        // Removal is matched by position, not by scenario identity, which relies on the linked
        // lists being aligned.
        Scenario myS = this.scenarios.get(index);
        
        // Synchronise the scenario
        if (myS != null)
        {
            this.removeScenario(index);
        }
    }

    /**
     * A scenario has had its 'active' status toggled
     * 
     * @param qsmgce
     * @param s
     * @param listIndex
     * @param newStatus
     */
    public void scenarioActiveStatusToggled(QuestionnaireScenarioManagerGCEvent qsmgce,
            Scenario s, int listIndex, boolean newStatus)
    {
        // Ignored while removeAllScenarios is running.
        if (this.syncScenarios)
        {
            JToggleButton button = (JToggleButton) this.scenarioButtons.get(listIndex);
            
            if (button != null)
            {
                // Only the button is updated here before the event is re-fired downstream; the row
                // checkbox and the reportable flag are left unchanged.
                button.setSelected(newStatus);
                this.fireScenarioActiveStatusToggled(this, s, listIndex, newStatus);
            }
            
        }
        
        

    }

    /**
     * Name of a scenario has changed
     */
    public void scenarioNameChanged(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s,
            String newName)
    {
        
    }

    public boolean getEditable()
    {
        return false;
    }

    public void setEditable(boolean editable)
    {
        jTextFieldShortDescription.setEditable(editable);
    }

    /**
     * Return the index of the scenario row
     * 
     * @param sr
     * @return
     */
    protected int getIndexOf(ScenarioRow sr)
    {
        int indexof = -1;

        indexof = scenarioRows.indexOf(sr);

        return indexof;
    }

    /**
     * Select a scenario row and set background colouring
     * 
     * @param sr
     * @param newStatus
     * @param unHighLightAllOthers
     */
    protected void selectScenarioRow(ScenarioRow sr, boolean newStatus, boolean unHighLightAllOthers)
    {
        // Sets the row's highlight. With unHighLightAllOthers, every other row is cleared, giving
        // a single selection.
        sr.setSelected(newStatus);

        if (unHighLightAllOthers)
        {
            for (int i = 0; i < scenarioRows.size(); i++)
            {
                ScenarioRow connSr = (ScenarioRow) scenarioRows.get(i);

                if (!connSr.equals(sr))
                {
                    connSr.setSelected(false);
                }
            }
        }
    }

    private void this_mouseClicked(MouseEvent e)
    {
        // Only the right button opens the popup; other clicks on these areas do nothing.
        if (e.getButton() == MouseEvent.BUTTON3)
            popup.show(this, e.getX(), e.getY());
    }

    /**
     * One row of scenario information concerning the name and description and
     * selection criteria
     * 
     * 
     */
    private class ScenarioRow extends GUIComponent
    {
        /**
         * Back-reference used for row lookups, selection and the shared popup.
         */
        QuestionnaireScenarioManagerGC connScenarioManager = null;

        /**
         * The scenario this row edits; the constructor replaces this default with the given one.
         */
        Scenario connScenario = new Scenario();

        JTextField jTextFieldName = new JTextField();

        JCheckBox jCheckBoxActive = new JCheckBox();
        
        JCheckBox jCheckBoxDisplayOnGraph = new JCheckBox();

        /** Is the Scenario row selected */
        boolean selected = false;

        public ScenarioRow(Scenario s, QuestionnaireScenarioManagerGC connscenarioManager)
        {
            // Like the outer constructor, it prints any initialisation exception and still returns
            // the row.
            try
            {
                this.connScenarioManager = connscenarioManager;
                this.connScenario = s;
                jbInit();
                // The controls are configured only after jbInit has created and placed them.
                configureForScenario(s);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        void jbInit() throws Exception
        {
            // The background is the same blue as the selected name field. It shows only while
            // setSelected makes it opaque.
            getBackgroundComponent().setBackground(new Color(210, 210, 255));

            add(jTextFieldName);
            jTextFieldName.setOpaque(true);
            jTextFieldName.setBackground(Color.white);
            jTextFieldName.setBorder(null);
            jTextFieldName.setFont(new Font("Dialog", 0, 11));
            jTextFieldName.reshape(0, 0, NAME_LABEL_WIDTH, SCENARIO_ROW_HEIGHT);
            jTextFieldName.setToolTipText("Click to edit the name");
            
            GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxActive);
            // The box is centred in the 50-pixel Active column. For example, with a 13-pixel icon,
            // 250 + 25 - 6.5 = 268.5, truncated to 268; plus the row's offset of 20 this centres
            // under the header spanning 270 to 320.
            int left = (int)((double)NAME_LABEL_WIDTH + (((double) ACTIVE_STATUS_WIDTH / (double) 2) - ((double)jCheckBoxActive.getIcon().getIconWidth() * 0.5))); 
            jCheckBoxActive.setLocation(left, 0);
            jCheckBoxActive.setToolTipText("Hide / show in the questionnaire and BN view");
           
            GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxDisplayOnGraph);
            // The same centring is applied in the 130-pixel column after Active. With a 13-pixel
            // icon, 250 + 50 + 65 - 6.5 gives 358.
            left = (int)((double)NAME_LABEL_WIDTH + (double)ACTIVE_STATUS_WIDTH + (((double) DISPLAY_ON_GRAPH_WIDTH / (double) 2) - ((double)jCheckBoxDisplayOnGraph.getIcon().getIconWidth() * 0.5))); 
            jCheckBoxDisplayOnGraph.setLocation(left, 0);
            jCheckBoxDisplayOnGraph.setToolTipText("Hide / show in the questionnaire and BN view");

            jTextFieldName.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    jTextAreaName_mouseClicked(e);
                }
            });

            // Focus listener is required to update the scenario name as soon as
            // another area is clicked
            jTextFieldName.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e)
                {
                    jTextAreaName_focusLost(e);
                }
            });

            // Action listener required to turn a scenario off or on
            jCheckBoxActive.addActionListener(new ActionListener() {
                // An ActionListener reacts only to user clicks, not to setSelected from
                // scenarioSelectedStatusToggled, which avoids a feedback loop.
                public void actionPerformed(ActionEvent e)
                {
                    jCheckBoxActive_mouseClicked(e);
                }
            });
            
            // Changing the graph flag only updates the scenario; no event is fired.
            jCheckBoxDisplayOnGraph.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    jCheckBoxDisplayOnGraph_mouseClicked(e);
                }
            });
        }

        public void resizeContents()
        {

            // A row has no children to reposition, since jbInit fixed their places; only the base
            // class's pre- and post-processing run.
            if (preResizeCodeProcessing())
            {

                if (postResizeProcessing())
                    resizeContents();
            }

        }

        public void destroy()
        {

        }

        public Scenario getConnScenario()
        {
            return connScenario;
        }

        public void setConnScenario(Scenario connScenario)
        {
            this.connScenario = connScenario;
        }

        private void configureForScenario(Scenario s)
        {
            // Copies the scenario's name, graph flag and reportable flag into the controls; the
            // replaceScenario path also uses this.
            jTextFieldName.setText(s.getName().getShortDescription());
            jCheckBoxDisplayOnGraph.setSelected(s.isDisplayOnRiskGraphs());
            jCheckBoxActive.setSelected(s.isReportable());
        }

        public boolean isSelected()
        {
            return this.selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
            // The row background is painted only while selected, giving the highlight.
            getBackgroundComponent().setOpaque(selected);

            if (selected)
            {
                jTextFieldName.setBackground(new Color(210, 210, 255));
            } else
            {
                jTextFieldName.setBackground(Color.white);
            }

            this.getBackgroundComponent().repaint();
        }

        private void jTextAreaName_mouseClicked(MouseEvent e)
        {
            // Holding Ctrl while clicking keeps the other rows selected, which allows
            // multi-selection.
            boolean deslectAllOthers = true;

            if (e.isControlDown())
                deslectAllOthers = false;

            if (e.getButton() == MouseEvent.BUTTON1)
            {
                // A left-click toggles this row; the manager then applies the same state and
                // clears the others unless Ctrl was held.
                this.setSelected(!this.isSelected());
                connScenarioManager.selectScenarioRow(this, this.selected, deslectAllOthers);
            } else
            {
                // Any other button adds this row to the selection without clearing others, then
                // shows the shared popup, so delete and clone act on it.
                connScenarioManager.selectScenarioRow(this, true,
                        false);

                JPopupMenu menu = connScenarioManager.getPopup();
                menu.show(this, e.getX(), e.getY());
            }
        }

        void jTextAreaName_focusLost(FocusEvent e)
        {
            // Ensure that old cursor position is maintained
            int home = jTextFieldName.getCaretPosition();

            // Make the name unique among the other scenarios
            String shortName = jTextFieldName.getText();

            // The typed name is checked against every other scenario, compared by id so that the
            // row's own scenario never clashes with itself.
            List scenarios = connScenarioManager.getScenarios();

            for (int i = 0; i < scenarios.size(); i++)
            {
                Scenario scenarioTemp = (Scenario) scenarios.get(i);
                String scenarioName = scenarioTemp.toString();

                if (scenarioTemp.getId() != connScenario.getId()
                        && scenarioName.equals(shortName))
                {
                    JOptionPane
                            .showMessageDialog(
                                    null,
                                    "A scenario with that name already exists. A unique name has been selected.",
                                    "Scenario name not unique", JOptionPane.ERROR_MESSAGE);

                    // On a clash, "_1" is appended to the typed text. The caret saved earlier
                    // stays valid because the text only grows.
                    jTextFieldName.setText(shortName + "_1");
                }
            }

            // The edited name is written into the scenario's name object.
            connScenario.getName().setShortDescription(jTextFieldName.getText());

            connScenario.setName(connScenario.getName());

            // Reset to old cursor position
            jTextFieldName.setCaretPosition(home);

            // The manager refreshes the button tooltip and then notifies its listeners of the new
            // name.
            connScenarioManager.fireScenarioNameChanged(connScenarioManager, connScenario,
                    jTextFieldName.getText());
        }

        public JCheckBox getjCheckBoxActive()
        {
            return this.jCheckBoxActive;
        }

        public JTextField getjTextAreaName()
        {
            return jTextFieldName;
        }
        
        private void jCheckBoxActive_mouseClicked(ActionEvent e)
        {
            // The row's index in the manager selects the scenario. Clicking the checkbox drives
            // the same path as clicking the title-bar button.
            QuestionnaireScenarioManagerGC.this.scenarioSelectedStatusToggled(connScenarioManager.getIndexOf(this), jCheckBoxActive.isSelected());
        }
        
        private void jCheckBoxDisplayOnGraph_mouseClicked(MouseEvent e)
        {
            // The new checkbox state is stored on the scenario only.
            connScenario.setDisplayOnRiskGraphs(jCheckBoxDisplayOnGraph.isSelected());
        }
    }
}
