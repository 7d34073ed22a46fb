/*
 * Builds and runs the Swing window for editing risk taxonomies: a coloured banner, a two-tab panel
 * and an Ok/Cancel bar. Every list and tree it shows, and the work behind every button, come from
 * controllers handed out by the TaxonomyEditorImpl given to the constructor; the window lays out
 * components, forwards clicks and manages tab and button state. The first tab picks a taxonomy,
 * and the second edits its risk categories, risk objects and per-category descriptions. The second
 * tab is enabled only after a taxonomy is selected, created or renamed, and it is disabled again
 * whenever the first tab is shown. Every way of closing the window re-enables the main application
 * frame.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.RiskCategoryJTreeController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.RiskObjectJTreeController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.RiskTreeController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.TaxonomyEditorImpl;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.TaxonomyListController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * A final JFrame whose state is the editor it was built for, the controllers taken from that
 * editor and the components made in initComponents; the constructor sets all of these once and no
 * method here reassigns them.
 */
public final class TaxonomyEditorMainWindow extends JFrame {

    /**
     * Supplies both JTree components shown in the explorer tab, and handles assigning an item (the
     * "<<<" button) and renaming a risk object.
     */
    private RiskTreeController riskTreeController;
    /**
     * Handles the category tree: loading a taxonomy when the explorer opens, inserting, moving,
     * renaming, deleting, unassigning, and reading and writing the selected node's description.
     */
    private RiskCategoryJTreeController riskCategoryJTreeController;
    /**
     * Handles inserting risk objects and risk nodes, moving risk objects and removing entries in
     * the risk object tree.
     */
    private RiskObjectJTreeController riskObjectJTreeController;
    /**
     * Supplies the taxonomy JList and performs the first tab's list actions; the ids returned by
     * addTaxonomyTree, renameTaxonomy and getSelectedTreeID decide whether the explorer tab opens.
     */
    private TaxonomyListController taxonomyListController;
    /**
     * Taxonomy document obtained from the editor through getXMLParser while the window is being
     * built.
     */
    private TaxonomyDocument xmlParser;
    /**
     * Source of every controller and of the main application frame that each close path
     * re-enables; it must be non-null for the one-argument constructor.
     */
    private TaxonomyEditorImpl taxonomyEditorImpl;
    private JButton assignToRiskCategoryButton;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton deleteRiskCategoryButton;
    private JButton deleteRiskObjectNodeButton;
    private JButton deleteTaxonomyButton;
    private JButton insertChildButton;
    private JButton insertRiskNodeButton;
    private JButton insertRiskObjectButton;
    private JButton insertSiblingButton;
    /**
     * Enabled only between a key press in the description area and the next Confirm click or tree
     * selection change.
     */
    private JButton jButtonConfirmDesc;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JTextArea jTextAreaDescription;
    private JPanel leftExplorerButtonPanel;
    private JPanel leftExplorerButtonPanel1;
    private JButton moveRiskCategoryButton;
    private JButton moveRiskObjectButton;
    private JButton moveTaxonomyDownButton;
    private JButton moveTaxonomyUpButton;
    private JButton newTaxonomyButton;
    private JButton okButton;
    private JButton renameCategoryButton;
    private JButton renameRiskObjectButton;
    private JButton renameTaxonomyButton;
    /**
     * Category tree taken from riskTreeController in initComponents; the description listeners are
     * attached to it.
     */
    private JTree riskCategoryTree;
    private JTree riskObjectNodeTree;
    private JButton selectTaxonomyButton;
    /**
     * Index 0 is the selection tab and index 1 the explorer; changeToRiskExplorerTab and the tab
     * listener both rely on there being exactly these two tabs.
     */
    private JTabbedPane tabPanel;
    private JList taxonomyList;
    private JButton unassignFromRiskCategoryButton;

     /**
      * Creates the frame without an editor, so no controller or component field is set and
      * initComponents never runs; main uses this constructor, and the FileHandlingException it
      * declares is the one main catches.
      */
     public TaxonomyEditorMainWindow() throws FileHandlingException{

    } 

    /**
     * Runs its steps in a fixed order. The editor is stored first because every later step reads
     * from it. The controllers must be fetched before initComponents, which takes the taxonomy
     * list and both trees from them; with the steps swapped, initComponents would throw a
     * NullPointerException on a null controller. The tab, description and icon steps come after
     * initComponents because they attach to components it creates.
     */
    public TaxonomyEditorMainWindow(TaxonomyEditorImpl taxonomyEditorImpl) {

        initTaxonomyEditorImpl(taxonomyEditorImpl);
        // Registered before any component exists; the listener only runs when the window closes,
        // and by then construction has finished.
        initWindowListener(taxonomyEditorImpl);
        initXMLParser();
        initContollers();
        initTaxonomyListController();

        initComponents();
        initTabPanelListener();
        initDescriptionDialog();
        initWindowIcon();
        // Hidden rather than removed, so its handler stays wired but cannot be clicked.
        // GridBagLayout skips invisible components, so the other buttons in that column close up.
        moveRiskObjectButton.setVisible(false);


    }

    private void initTaxonomyEditorImpl(TaxonomyEditorImpl taxonomyEditorImpl) {
        this.taxonomyEditorImpl = taxonomyEditorImpl;
    }

    /**
     * windowClosing fires when the user closes the window from its title bar, and it runs before
     * DISPOSE_ON_CLOSE disposes the frame. Ok and Cancel call dispose directly, which does not
     * fire windowClosing, so each of the three exits re-enables the main frame exactly once. The
     * editor is passed in as a final parameter so the anonymous class can capture it.
     */
    protected void initWindowListener(final TaxonomyEditorImpl taxonomyEditorImpl) {
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                taxonomyEditorImpl.getMinervaMainFrame().setEnabled(true);
            }
        });
    }

    private void initXMLParser() {
        xmlParser = taxonomyEditorImpl.getXMLParser();
    }

    private void initContollers() {
        riskTreeController = taxonomyEditorImpl.getRiskTreeController();
        riskCategoryJTreeController = taxonomyEditorImpl.getRiskCategoryJTreeController();
        riskObjectJTreeController = taxonomyEditorImpl.getRiskObjectTreeController();
    }

    private void initTaxonomyListController() {
        taxonomyListController = taxonomyEditorImpl.getTaxonomyListController();
    }

    /**
     * Loads the chosen tree id into the category controller first, so the explorer already shows
     * that taxonomy when it appears. It then moves one tab to the right and enables that tab. Its
     * callers are buttons on tab 0, so 0 + 1 selects the explorer at index 1. It must be called
     * while tab 0 is selected, because the pane holds only two tabs.
     */
    private void changeToRiskExplorerTab(String selection) {
        riskCategoryJTreeController.selectTaxonomy(selection);
        int selectedIndex = tabPanel.getSelectedIndex();

        tabPanel.setSelectedIndex(selectedIndex + 1);
        tabPanel.setEnabledAt(1, true);
    }

    /**
     * Tab 1 starts disabled, so the explorer cannot be opened before a taxonomy is chosen. The
     * listener runs on every selection change and disables the explorer whenever tab 0 becomes
     * selected. Reaching the explorer again therefore needs Select, New or Rename, each of which
     * reloads a taxonomy through changeToRiskExplorerTab. This method must run after
     * initComponents, which creates tabPanel.
     */
    private void initTabPanelListener() {
        tabPanel.setEnabledAt(1, false);
        tabPanel.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (tabPanel.getSelectedIndex() == 0) {
                    tabPanel.setEnabledAt(1, false);
                }
            }
        });
    }

    /** Shows the selected node's description in the description area. */
    private void showSelectedDescription() {
        String text = riskCategoryJTreeController.getSelectedNodeDescription();
        if (text == null) { // if there isn't a description entry yet
            text = "";
        }
        // Replaces the whole area, which drops any unconfirmed typing made for the previous node.
        jTextAreaDescription.setText(text);
    }

    /**
     * Links the category tree, the description area and the Confirm button. Confirm starts
     * disabled, typing enables it, and saving or changing the tree selection disables it again.
     * This method must run after initComponents, because all three components are created there.
     */
    private void initDescriptionDialog() {
        jButtonConfirmDesc.setEnabled(false);
        // Reloads the text on any click in the tree, including a click on the node that is already
        // selected. Such a click discards unconfirmed edits but, unlike the selection listener,
        // leaves Confirm's enabled state unchanged.
        riskCategoryTree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                showSelectedDescription();
            }
        });
        // Also fires for keyboard and programmatic selection changes; a mouse click that changes
        // the selection triggers both this listener and the mouse listener, so the text is loaded
        // twice.
        riskCategoryTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                showSelectedDescription();
                jButtonConfirmDesc.setEnabled(false);
            }
        });
        jButtonConfirmDesc.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes to whichever node is selected at the moment of the click; any selection
                // change reloads that node's text and disables Confirm first.
                riskCategoryJTreeController.setSelectedNodeDescription(jTextAreaDescription.getText());
                // Disabled after saving so that Confirm is lit only while the area may hold
                // unsaved typing.
                jButtonConfirmDesc.setEnabled(false);
            }
        });

        // keyPressed fires for every key, including arrows and modifier keys that leave the text
        // unchanged, so Confirm can be enabled without any real edit.
        jTextAreaDescription.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                jButtonConfirmDesc.setEnabled(true);
            }
        });
    }

    /**
     * Creates every component and layout and attaches each button to its matching ActionPerformed
     * handler. The content pane uses a GridBagLayout with one column: the banner is in row 0, the
     * tabs in row 1 and the Ok/Cancel bar in row 2. Because the list and both trees come from the
     * controllers, taxonomyListController and riskTreeController must be set before this runs.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabPanel = new JTabbedPane();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        // Taken from the controller rather than constructed here, so the list placed in the scroll
        // pane is the instance the controller returns.
        taxonomyList = taxonomyListController.getTaxonomyList();
        buttonPanel = new JPanel();
        moveTaxonomyUpButton = new JButton();
        moveTaxonomyDownButton = new JButton();
        newTaxonomyButton = new JButton();
        renameTaxonomyButton = new JButton();
        deleteTaxonomyButton = new JButton();
        selectTaxonomyButton = new JButton();
        jPanel2 = new JPanel();
        leftExplorerButtonPanel = new JPanel();
        moveRiskCategoryButton = new JButton();
        insertSiblingButton = new JButton();
        insertChildButton = new JButton();
        renameCategoryButton = new JButton();
        deleteRiskCategoryButton = new JButton();
        jPanel4 = new JPanel();
        jScrollPane2 = new JScrollPane();
        // Like the taxonomy list, both trees are the components returned by riskTreeController,
        // not new JTree instances.
        riskCategoryTree = riskTreeController.getRiskCategoryJTree();
        leftExplorerButtonPanel1 = new JPanel();
        jPanel5 = new JPanel();
        assignToRiskCategoryButton = new JButton();
        unassignFromRiskCategoryButton = new JButton();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jScrollPane3 = new JScrollPane();
        riskObjectNodeTree = riskTreeController.getRiskObjectJTree();
        jPanel7 = new JPanel();
        insertRiskNodeButton = new JButton();
        moveRiskObjectButton = new JButton();
        deleteRiskObjectNodeButton = new JButton();
        insertRiskObjectButton = new JButton();
        renameRiskObjectButton = new JButton();
        jScrollPane4 = new JScrollPane();
        jTextAreaDescription = new JTextArea();
        jButtonConfirmDesc = new JButton();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jPanel6 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // With DISPOSE_ON_CLOSE, the window listeners run before the frame is disposed, so the
        // listener that re-enables the main frame still runs on this path.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Risk Taxonomy Editor");
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Clears the icons for now; initWindowIcon runs after initComponents in the constructor,
        // so its icons replace this null.
        setIconImages(null);
        setMinimumSize(new Dimension(900, 400));
        setName("mainFrame"); // NOI18N
        getContentPane().setLayout(new GridBagLayout());

        tabPanel.setPreferredSize(new Dimension(975, 500));

        // With a null layout, tab 0 places each child at its setBounds pixel rectangle, so
        // resizing the window neither moves nor stretches them.
        jPanel1.setLayout(null);

        jLabel1.setText("Risk Taxonomy Tree List");
        jPanel1.add(jLabel1);
        jLabel1.setBounds(33, 12, 200, 16);

        jScrollPane1.setViewportView(taxonomyList);

        jPanel1.add(jScrollPane1);
        jScrollPane1.setBounds(32, 37, 202, 375);

        buttonPanel.setLayout(new GridBagLayout());

        moveTaxonomyUpButton.setText("Move Up");
        moveTaxonomyUpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                moveTaxonomyUpButtonActionPerformed(evt);
            }
        });
        // buttonPanel is a single column: gridy 0 to 4 orders the buttons top to bottom as Move
        // Up, Move Down, New, Rename, Delete. HORIZONTAL fill gives them all the column's width,
        // ipady adds 4 pixels to each height, and the insets leave 2 pixels above and below each
        // button.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        buttonPanel.add(moveTaxonomyUpButton, gridBagConstraints);

        moveTaxonomyDownButton.setText("Move Down");
        moveTaxonomyDownButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                moveTaxonomyDownButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        buttonPanel.add(moveTaxonomyDownButton, gridBagConstraints);

        newTaxonomyButton.setText("New");
        newTaxonomyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                newTaxonomyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        buttonPanel.add(newTaxonomyButton, gridBagConstraints);

        renameTaxonomyButton.setText("Rename");
        renameTaxonomyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                renameTaxonomyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        buttonPanel.add(renameTaxonomyButton, gridBagConstraints);

        deleteTaxonomyButton.setText("Delete");
        deleteTaxonomyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deleteTaxonomyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        buttonPanel.add(deleteTaxonomyButton, gridBagConstraints);

        jPanel1.add(buttonPanel);
        // Places the button column to the right of the list, whose bounds run from x 32 to x 234,
        // and lower than the Select button at y 53.
        buttonPanel.setBounds(252, 136, 120, 180);

        selectTaxonomyButton.setText("Select  Taxonomy");
        selectTaxonomyButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        selectTaxonomyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selectTaxonomyButtonActionPerformed(evt);
            }
        });
        jPanel1.add(selectTaxonomyButton);
        selectTaxonomyButton.setBounds(252, 53, 168, 25);

        // Added first, so this tab gets index 0; the order of the addTab calls fixes the indices
        // that the tab logic relies on.
        tabPanel.addTab("Taxonomy Selection", jPanel1);

        jPanel2.setAlignmentX(0.0F);
        jPanel2.setAlignmentY(0.0F);
        jPanel2.setMaximumSize(new Dimension(500, 700));
        jPanel2.setPreferredSize(new Dimension(700, 500));

        leftExplorerButtonPanel.setLayout(new GridBagLayout());

        moveRiskCategoryButton.setText("Move Item"); // NOI18N
        moveRiskCategoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                moveRiskCategoryButtonActionPerformed(evt);
            }
        });
        // The category buttons use rows 1 to 5 with no row 0; GridBagLayout gives an empty row no
        // height, so Move Item sits at the top.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        leftExplorerButtonPanel.add(moveRiskCategoryButton, gridBagConstraints);

        insertSiblingButton.setText("Insert Category"); // NOI18N
        insertSiblingButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                insertSiblingButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        leftExplorerButtonPanel.add(insertSiblingButton, gridBagConstraints);

        insertChildButton.setText("Insert Sub-Cat"); // NOI18N
        insertChildButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                insertChildButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        leftExplorerButtonPanel.add(insertChildButton, gridBagConstraints);

        renameCategoryButton.setText("Rename"); // NOI18N
        renameCategoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                renameCategoryButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        leftExplorerButtonPanel.add(renameCategoryButton, gridBagConstraints);

        deleteRiskCategoryButton.setText("Delete");
        deleteRiskCategoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deleteRiskCategoryButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        leftExplorerButtonPanel.add(deleteRiskCategoryButton, gridBagConstraints);

        jPanel4.setLayout(new BorderLayout());

        jScrollPane2.setViewportView(riskCategoryTree);

        leftExplorerButtonPanel1.setLayout(new GridBagLayout());

        jPanel5.setLayout(new GridBagLayout());

        // The arrow buttons sit between the category tree on the left and the object tree on the
        // right. "<<<" calls riskTreeController to assign, while ">>>" calls
        // riskCategoryJTreeController to unassign.
        assignToRiskCategoryButton.setText("<<<");
        assignToRiskCategoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                assignToRiskCategoryButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jPanel5.add(assignToRiskCategoryButton, gridBagConstraints);

        unassignFromRiskCategoryButton.setText(">>>");
        unassignFromRiskCategoryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                unassignFromRiskCategoryButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 16;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        jPanel5.add(unassignFromRiskCategoryButton, gridBagConstraints);

        jLabel3.setFont(new Font("DejaVu Sans", 0, 12));
        jLabel3.setText("Risk Category Explorer"); // NOI18N

        jLabel4.setFont(new Font("DejaVu Sans", 0, 12));
        jLabel4.setText("Risk Object and Node List"); // NOI18N

        jScrollPane3.setViewportView(riskObjectNodeTree);

        jPanel7.setLayout(new GridBagLayout());

        insertRiskNodeButton.setText("Insert Risk Node"); // NOI18N
        insertRiskNodeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                insertRiskNodeButtonActionPerformed(evt);
            }
        });
        // jPanel7 stacks Move Item (hidden) in row 1, then Insert Risk Object, Insert Risk Node,
        // Rename and Delete in rows 2 to 5. The ipadx values only raise preferred widths, and
        // HORIZONTAL fill then stretches each button to the widest one.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 11;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel7.add(insertRiskNodeButton, gridBagConstraints);

        moveRiskObjectButton.setText("Move Item"); // NOI18N
        moveRiskObjectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                moveRiskObjectButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel7.add(moveRiskObjectButton, gridBagConstraints);

        deleteRiskObjectNodeButton.setText("Delete"); // NOI18N
        deleteRiskObjectNodeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deleteRiskObjectNodeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 68;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel7.add(deleteRiskObjectNodeButton, gridBagConstraints);

        insertRiskObjectButton.setText("Insert Risk Object"); // NOI18N
        insertRiskObjectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                insertRiskObjectButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 4;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel7.add(insertRiskObjectButton, gridBagConstraints);

        renameRiskObjectButton.setText("Rename");
        renameRiskObjectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                renameRiskObjectButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel7.add(renameRiskObjectButton, gridBagConstraints);

        // The 20 columns and 5 rows only set a preferred size, which the GroupLayout below
        // overrides. Line wrap keeps long descriptions within the area's width instead of
        // scrolling sideways.
        jTextAreaDescription.setColumns(20);
        jTextAreaDescription.setRows(5);
        jScrollPane4.setViewportView(jTextAreaDescription);
        jTextAreaDescription.setLineWrap(true);

        jButtonConfirmDesc.setText("Confirm");
        // This listener calls an empty handler. The description is saved by the second listener,
        // which initDescriptionDialog adds to the same button, and both listeners run on each
        // click.
        jButtonConfirmDesc.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonConfirmDescActionPerformed(evt);
            }
        });

        // Horizontally, the left part holds the category buttons followed by the 234-pixel
        // category tree, with the description area underneath (preferred width 373, growable). The
        // middle column holds the arrow panel and Confirm, and the 227-pixel object tree and its
        // button panel come last.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(119, 119, 119)
                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                        .addGap(236, 236, 236)
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addComponent(leftExplorerButtonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(12, 12, 12)
                                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 234, GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)))
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addComponent(jButtonConfirmDesc))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 227, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The inner parallel group is created as non-resizable, so its height stays at the object
        // tree's 369 pixels. The description area, with a preferred height of 0 and an unlimited
        // maximum, takes whatever is left of that height below the 292-pixel category tree and the
        // gap. The arrow panel, Confirm and the object buttons are placed by their own fixed and
        // growable gaps.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
                .addGap(6, 6, 6)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(76, 76, 76)
                                .addComponent(leftExplorerButtonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane4, 0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 369, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(139, Short.MAX_VALUE)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(142, 142, 142)
                .addComponent(jButtonConfirmDesc)
                .addGap(54, 54, 54))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(111, 111, 111)
                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(150, Short.MAX_VALUE))
        );

        // Added second, so this tab gets index 1; initTabPanelListener disables it as soon as
        // initComponents returns.
        tabPanel.addTab("Taxonomy Explorer", jPanel2);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // No component in the content pane has a weightx or weighty, so GridBagLayout keeps the
        // three rows at their own sizes and centres the whole grid when the window has extra
        // space.
        getContentPane().add(tabPanel, gridBagConstraints);

        jPanel3.setBackground(new Color(88, 146, 180));

        jLabel2.setFont(new Font("Serif", 0, 24));
        jLabel2.setText("Taxonomy Editor"); // NOI18N

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 287, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(569, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // BOTH fill stretches the banner to the column's width, which the wider tab panel in row 1
        // sets.
        getContentPane().add(jPanel3, gridBagConstraints);

        jPanel6.setLayout(new GridBagLayout());

        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 30;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        jPanel6.add(okButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        jPanel6.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipady = 8;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        // The Ok/Cancel bar sits in row 2, anchored to the bottom of its cell, with 6 pixels above
        // it and 8 extra pixels of height.
        getContentPane().add(jPanel6, gridBagConstraints);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres an 878 by 609 frame on the screen. On a 1920 by 1080 screen, x = (1920 - 878) /
        // 2 = 521 and y = (1080 - 609) / 2 = 235. Window.setBounds raises the width to the
        // 900-pixel minimum set earlier.
        setBounds((screenSize.width-878)/2, (screenSize.height-609)/2, 878, 609);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * addTaxonomyTree returns the new tree's id, or null; a null result keeps the user on the
     * selection tab.
     */
    private void newTaxonomyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_newTaxonomyButtonActionPerformed
        String treeID = taxonomyListController.addTaxonomyTree();
        if (treeID != null) {
            changeToRiskExplorerTab(treeID);
        }
    }//GEN-LAST:event_newTaxonomyButtonActionPerformed

    private void moveTaxonomyUpButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_moveTaxonomyUpButtonActionPerformed
        taxonomyListController.moveItemUp();
    }//GEN-LAST:event_moveTaxonomyUpButtonActionPerformed

    private void unassignFromRiskCategoryButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_unassignFromRiskCategoryButtonActionPerformed
        riskCategoryJTreeController.unAssignItemToTaxonomyTree();

    }//GEN-LAST:event_unassignFromRiskCategoryButtonActionPerformed

    /**
     * Logs the exit to Environment.err(), re-enables the main frame and disposes this window.
     * Nothing in this handler saves or reverts data; Cancel differs only in not logging.
     */
    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        Environment.err().println("Exited Taxonomy Editor");
        taxonomyEditorImpl.getMinervaMainFrame().setEnabled(true);
        dispose();
    }//GEN-LAST:event_okButtonActionPerformed

    private void assignToRiskCategoryButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_assignToRiskCategoryButtonActionPerformed
        riskTreeController.assignItemToTaxonomyTree();
    }//GEN-LAST:event_assignToRiskCategoryButtonActionPerformed

    private void insertSiblingButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_insertSiblingButtonActionPerformed
        riskCategoryJTreeController.insertSibling();
    }//GEN-LAST:event_insertSiblingButtonActionPerformed

    private void insertChildButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_insertChildButtonActionPerformed
        riskCategoryJTreeController.insertChild();
    }//GEN-LAST:event_insertChildButtonActionPerformed

    private void renameCategoryButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_renameCategoryButtonActionPerformed
        riskCategoryJTreeController.editSelectedRiskCategory();
    }//GEN-LAST:event_renameCategoryButtonActionPerformed

    private void renameRiskObjectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_renameRiskObjectButtonActionPerformed
        riskTreeController.editRiskObject();
    }//GEN-LAST:event_renameRiskObjectButtonActionPerformed

    private void deleteRiskObjectNodeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteRiskObjectNodeButtonActionPerformed
        riskObjectJTreeController.removeRiskObjectNode();
    }//GEN-LAST:event_deleteRiskObjectNodeButtonActionPerformed

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        taxonomyEditorImpl.getMinervaMainFrame().setEnabled(true);
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Opens the explorer only when the list reports a selected tree id; otherwise a message dialog
     * asks the user to choose one, and tab 0 stays selected.
     */
    private void selectTaxonomyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectTaxonomyButtonActionPerformed
        String selectedTreeID = taxonomyListController.getSelectedTreeID();
        if (selectedTreeID != null) {
            changeToRiskExplorerTab(selectedTreeID);
        } else {
            JOptionPane.showMessageDialog(this, "Please choose a taxonomy before pressing 'Select Taxonomy'.");
        }
    }//GEN-LAST:event_selectTaxonomyButtonActionPerformed

    private void moveTaxonomyDownButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_moveTaxonomyDownButtonActionPerformed
        taxonomyListController.moveItemDown();
    }//GEN-LAST:event_moveTaxonomyDownButtonActionPerformed

    private void renameTaxonomyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_renameTaxonomyButtonActionPerformed
        // renameTaxonomy returns null when no tree is selected, so the tab is switched only for a tree.
        String treeID = taxonomyListController.renameTaxonomy();
        if (treeID != null) {
            changeToRiskExplorerTab(treeID);
        }

    }//GEN-LAST:event_renameTaxonomyButtonActionPerformed

    /**
     * Delegates to the list controller; the explorer tab stays disabled because this button is
     * only on tab 0.
     */
    private void deleteTaxonomyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteTaxonomyButtonActionPerformed
        taxonomyListController.deleteItem();
    }//GEN-LAST:event_deleteTaxonomyButtonActionPerformed

    private void moveRiskObjectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_moveRiskObjectButtonActionPerformed
        riskObjectJTreeController.moveRiskObject();
    }//GEN-LAST:event_moveRiskObjectButtonActionPerformed

    private void insertRiskObjectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_insertRiskObjectButtonActionPerformed
        riskObjectJTreeController.insertRiskObject();
    }//GEN-LAST:event_insertRiskObjectButtonActionPerformed

    private void insertRiskNodeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_insertRiskNodeButtonActionPerformed
        riskObjectJTreeController.insertRiskNode();
    }//GEN-LAST:event_insertRiskNodeButtonActionPerformed

    private void moveRiskCategoryButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_moveRiskCategoryButtonActionPerformed
        riskCategoryJTreeController.moveRiskCategoryNode();
    }//GEN-LAST:event_moveRiskCategoryButtonActionPerformed

    private void deleteRiskCategoryButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteRiskCategoryButtonActionPerformed
        riskCategoryJTreeController.deleteSelectedRiskCategory();
    }//GEN-LAST:event_deleteRiskCategoryButtonActionPerformed

    /**
     * Has no body; the Confirm click is handled by the listener that initDescriptionDialog
     * registers on the same button.
     */
    private void jButtonConfirmDescActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonConfirmDescActionPerformed
    }//GEN-LAST:event_jButtonConfirmDescActionPerformed

    /**
     * Builds the window on the Swing event thread through invokeLater. It uses the no-argument
     * constructor, so the frame it shows has no components or controllers. A FileHandlingException
     * is logged at SEVERE with a null message.
     */
    public static void main(String args[]) {
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                try{
                    new TaxonomyEditorMainWindow().setVisible(true);
                }catch (FileHandlingException ex){
                    Logger.getLogger(TaxonomyEditorMainWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Gives the platform the main frame's 16, 32 and 64 pixel icons so it can pick the best size
     * for each place it draws one. This must run after initComponents, which sets the icon list to
     * null.
     */
    private void initWindowIcon() {
        setIconImages(Arrays.asList(new Image[]{MinervaMainFrame.ICON_16.getImage(),
                    MinervaMainFrame.ICON_32.getImage(), MinervaMainFrame.ICON_64.getImage()
                }));

    }

}
