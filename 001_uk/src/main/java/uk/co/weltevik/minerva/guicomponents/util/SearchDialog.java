package uk.co.weltevik.minerva.guicomponents.util;

import com.sun.jna.Platform;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.tree.FamilyTreeNode;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * The dialog allowing a search for a Bayesian network or node.
 */
public class SearchDialog extends JDialog {

    /**
     * Created eagerly when the class loads, so MinervaMainFrame.getInstance() must already return
     * the frame by then.
     */
    private static final SearchDialog instance = new SearchDialog();

    /**
     * Reference to the parent frame.
     */
    private final MinervaMainFrame mmf;

    /**
     * The last searched for term.
     */
    private String lastTerm = "";

    /**
     * The field used for the user to enter the search term.
     */
    private JTextField textTerm = new JTextField(49);

    /**
     * The button to find the previous instance of the term.
     */
    private JButton buttonFindPrevious = new JButton("Find Previous");

    /**
     * The button to find the next instance of the term.
     */
    private JButton buttonFindNext = new JButton("Find Next");

    /**
     * The checkbox requesting to search for networks and nodes everywhere, not just on the currently selected canvas.
     */
    private JCheckBox checkboxSearchEverywhere = new JCheckBox("Search everywhere");

    /**
     * The field displaying which item was found.
     */
    private JTextArea textFound = new JTextArea("Search results", 1, 49);

    /**
     * The textFound textarea's scrollpane.
     */
    private JScrollPane textFoundScroller = new JScrollPane(textFound, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    /**
     * A map between the searched nodes and their parent networks, used for selecting nodes in the tree.
     */
    private Map<ExtendedNode, ExtendedBN> networkNodeMap = new HashMap<>();

    /**
     * The search restriction predicate determining whether an object should be checked.
     */
    private Predicate<Nameable> searchRestriction = null;

    /**
     * Variable signalling that the find button was pressed and the next search item should be returned.
     */
    public static final int FIND_NEXT = 1;

    /**
     * Variable signalling that the find button was pressed and the previous search item should be returned.
     */
    public static final int FIND_PREVIOUS = -1;

    /**
     * Creates the search dialog.
     */
    private SearchDialog() {
        super(MinervaMainFrame.getInstance(), "Find Bayesian Network or Node");

        // Set this window's icons
        setIconImage(null);
        // Clears the inherited icons before setting the search icon, so only that icon is used.
        setIconImages(null);
        setIconImage(GraphicalViewManagerGC.search_icon.getImage());

        mmf = MinervaMainFrame.getInstance();

        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setLayout(new GridBagLayout());

        // Add components
        add(new JLabel("Find Bayesian networks or nodes that contain in their name or ID the following:"), new GBC(0, 0, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        add(textTerm, new GBC(0, 1, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        // The negative left insets line up the checkbox and button panel with the text field,
        // offsetting their own padding.
        add(checkboxSearchEverywhere, new GBC(0, 2, GridBagConstraints.WEST, new Insets(0, -4, 0, 0)));

        JPanel jpb = new JPanel();
        jpb.add(buttonFindPrevious);
        jpb.add(buttonFindNext);
        add(jpb, new GBC(0, 3, GridBagConstraints.WEST, new Insets(0, -7, 0, 0)));
        add(textFoundScroller, new GBC(0, 4, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        textFound.setEnabled(false);

        // Add listeners to buttons
        buttonFindNext.addActionListener(e -> findButtonPressed(FIND_NEXT));
        buttonFindPrevious.addActionListener(e -> findButtonPressed(FIND_PREVIOUS));

        // Add a keybinding for escape as a way to close the window
        JRootPane rootPane = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component in the dialog has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        rootPane.getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                hideDialog();
            }
        });

        // Add keybindings for the function keys
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "findNext");
        rootPane.getActionMap().put("findNext", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(FIND_NEXT);
            }
        });

        // Add Enter as a keybinding for find next
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "findNext");

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK), "findPrevious");
        rootPane.getActionMap().put("findPrevious", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(FIND_PREVIOUS);
            }
        });

        setResizable(true);
        pack();
        setLocationRelativeTo(mmf);

        // Show the dialog, then fix its size
        SwingUtilities.invokeLater(() -> {
            this.setVisible(true);
            setResizable(false);

            // On Mac OS make the dialog slightly wider
            if (Platform.getOSType() == Platform.MAC) {
                Dimension widerSize = new Dimension(getSize().width + 10, getSize().height);
                setPreferredSize(widerSize);
                pack();
            }
        });
    }

    /**
     * The actions to perform when the find button is pressed.
     *
     * @param direction whether to find the next or the previous search item; either FIND_NEXT or FIND_PREVIOUS
     */
    public void findButtonPressed(int direction) {
        Nameable object = find(textTerm.getText(), direction);
        if (object == null) {
            textFound.setText("Not found");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Found");
            if (object instanceof ExtendedBN) {
                sb.append(" bayesian network: ");
                sb.append(object.getName().getShortDescription());
                sb.append(" [");
                sb.append(((ExtendedBN) object).getConnID());
                sb.append("]");
            } else if (object instanceof ExtendedNode) {
                sb.append(" node: ");
                sb.append(object.getName().getShortDescription());
                sb.append(" [");
                sb.append(((ExtendedNode) object).getConnNodeId());
                sb.append("]");
                // The map was filled by the find() call above, so every returned node has an entry
                // here.
                ExtendedBN ebn = networkNodeMap.get((ExtendedNode) object);
                sb.append(" in bayesian network: ");
                sb.append(ebn.getName().getShortDescription());
                sb.append(" [");
                sb.append(ebn.getConnID());
                sb.append("]");
            }
            textFound.setText(sb.toString());

            // Reset scrolling to the start
            SwingUtilities.invokeLater(() -> textFoundScroller.getHorizontalScrollBar().setValue(0));
        }

        // Select object
        selectObject(object);
    }

    /**
     * Finds the instance of the search term, returning the instance if found.
     *
     * @param term      the term to find; Bayesian networks or nodes whose name or ID contains the given term will be returned
     * @param direction the direction to iterate through the matches; either FIND_NEXT or FIND_PREVIOUS
     * @return the object found, or null if an object was not found
     */
    public Nameable find(String term, int direction) {
        // Trim and lowercase
        if (term != null) {
            // The term is lowercased to match the lowercased names and IDs in matches(), making
            // the search case-insensitive.
            term = term.trim().toLowerCase();
        }

        // Remember the term if it has changed
        if (!Objects.equals(lastTerm, term)) {
            lastTerm = term;
        }

        // Get model
        Model model = mmf.getCurrentModel();

        // No model loaded so return not found
        if (model == null) {
            // With no model loaded, the lookup of the selected object is skipped, so
            // searchRestriction keeps its previous value.
            return null;
        }

        // Get currently selected object
        Nameable selectedObject = getSelectedObject();

        // Iterate through all Bayesian Networks and see if the search term appears in either the name or ID
        List<Nameable> items = new ArrayList<>();
        // The map is rebuilt on every search, and findButtonPressed and selectObject look up a
        // found node's network in it, so a node must come from the latest find() call for the
        // lookup to return its network.
        networkNodeMap = new HashMap<>();
        // Order of the list is networks in model order, each network followed by its own matching
        // nodes; next and previous step through this order.
        for (ExtendedBN ebn : (List<ExtendedBN>) model.getExtendedBNList().getExtendedBNs()) {
            if (matches(ebn, term)) {
                items.add(ebn);
            }

            for (ExtendedNode en : (List<ExtendedNode>) ebn.getExtendedNodes()) {
                if (matches(en, term)) {
                    items.add(en);
                }
                // Every node is mapped, including non-matching ones, so the map covers all nodes
                // of every network in the model.
                networkNodeMap.put(en, ebn);
            }
        }

        // Process results
        if (items.isEmpty()) {
            // No objects so nothing selected
            return null;
        }

        // A single match is returned even if it is already selected, so repeated searches keep
        // landing on it.
        if (items.size() == 1) {
            // Only one object so set to it
            return items.get(0);
        }

        // Multiple objects found
        // See if a selection exists
        int selectedIndex = -1;
        if (selectedObject != null) {
            // Object was found, get its index
            selectedIndex = items.indexOf(selectedObject);
        }

        // Nothing found so return the first item in the list
        if (selectedIndex < 0) {
            // If the selected object is not among the matches, or nothing is selected, the search
            // restarts at the first match whatever the direction.
            return items.get(0);
        }

        // Get index to return
        int indexToReturn = selectedIndex + direction;
        if (indexToReturn < 0) {
            // See if need to loop down
            indexToReturn = items.size() - 1;
        }
        if (indexToReturn > items.size() - 1) {
            // See if need to loop up
            indexToReturn = 0;
        }

        return items.get(indexToReturn);
    }

    /**
     * Whether the given object should be considered a match.
     *
     * @param object the object to check
     * @param term   the search term
     * @return whether the object matches the search term
     */
    private boolean matches(Nameable object, String term) {
        // Objects rejected by the restriction never match, even if their name contains the term.
        if ((searchRestriction != null) && (!searchRestriction.test(object))) {
            // Object isn't going to be considered in this search due to the search restriction
            return false;
        }

        // The "" + concatenation turns a null short description into the text "null" rather than
        // failing on toLowerCase(). The name is tried first, then the network or node ID.
        boolean match1 = ("" + object.getName().getShortDescription()).toLowerCase().contains(term);
        if (match1) {
            return true;
        } else if (object instanceof ExtendedBN) {
            return (((ExtendedBN) object).getConnID()).toLowerCase().contains(term);
        } else if (object instanceof ExtendedNode) {
            return (((ExtendedNode) object).getConnNodeId()).toLowerCase().contains(term);
        } else {
            return false;
        }
    }

    /**
     * Returns the currently selected nameable object, based on the currently active view. Returns null if no object
     * was selected.
     * <p>
     * As a side effect, this will create a search restriction predicate that is used by the matches() method to
     * determine which objects should be tested by this search process.
     *
     * @return the selected object
     */
    public Nameable getSelectedObject() {
        Object selectedCanvasSource = mmf.getRightPane().getObjectBeingDisplayedOnPanel();
        if (selectedCanvasSource == null) {
            // Nothing is displayed on the right, so the search is not restricted.
            searchRestriction = null;
            return null;
        }

        // Something is selected. See if that something is selectable
        ViewDC canvas = mmf.getRightPane().getGraphicalViewManager().configureForObject(mmf.getCurrentModel(), selectedCanvasSource);
        Nameable toReturn = null;
        // Takes the first network or node found in the first selected grouping that holds one;
        // later selections are ignored.
        outer:
        for (CanvassObjectGrouping cog : (List<CanvassObjectGrouping>) canvas.getAllSelectedCanvassObjects()) {
            for (Object obj : cog.getAllConnectedObjects(true, true)) {
                if ((obj instanceof ExtendedBN) || (obj instanceof ExtendedNode)) {
                    toReturn = (Nameable) obj;
                    break outer;
                }
            }
        }

        // With "Search everywhere" ticked the restriction is cleared and every network and node is
        // tested.
        if (!checkboxSearchEverywhere.isSelected()) {
            // Search restriction is needed to limit only to either nodes of the parent network or all networks.
            if (!(selectedCanvasSource instanceof ExtendedBN)) {
                // Currently not a Bayesian network being displayed on the right so searching only Bayesian networks
                searchRestriction = n -> (n instanceof ExtendedBN);
            } else {
                // Search only for nodes in the parent network
                searchRestriction = n -> ((n instanceof ExtendedNode) && (Objects.equals(((ExtendedNode) n).getConnBn(), ((ExtendedBN) selectedCanvasSource).getConnBN())));
            }
        } else {
            searchRestriction = null;
        }

        return toReturn;
    }

    /**
     * Selects the given object, given indications that it's a Bayesian network or a node.
     *
     * @param object the object to query
     */
    public void selectObject(Nameable object) {
        if (object == null) {
            // Nothing to do
            return;
        }

        // Switch the right pane to the network view
        mmf.getRightPane().changeViewMode(1);
        ViewDC canvas;

        if (object instanceof ExtendedNode) {
            // Node selected. Get parent network
            ExtendedBN ebn = networkNodeMap.get((ExtendedNode) object);
            mmf.selectExtendedBNInTree(ebn);

            canvas = mmf.getRightPane().getGraphicalViewManager().configureForObject(mmf.getCurrentModel(), ebn);
        } else {
            // Bayesian network selected. Switch to and select the project tree root
            mmf.getLeftPane().selectRoot();
            // Networks are drawn on the canvas of the project tree root, so that root is shown and
            // searched rather than a network.
            canvas = mmf.getRightPane().getGraphicalViewManager().configureForObject(mmf.getCurrentModel(), ((FamilyTreeNode) mmf.getLeftPane().getFamilyTreeModel().getRoot()).getFamilyMember());
        }

        // Search through and try to select the object
        List<CanvassObject> list = canvas.getCanvassObjConnectedToObject(Arrays.asList(new Nameable[]{object}), true, true);
        if (!list.isEmpty()) {
            // Found it. Select it
            CanvassObject co = list.get(0);
            // The grouping, not the single canvas object, is centred on and selected; centring
            // uses its midpoint, x + width / 2 and y + height / 2.
            CanvassObjectGrouping cog = canvas.getCanvassObjGroupContainingCanvassObj(co, true);

            // Center on the object
            canvas.centerDiagramOnPoint(cog.getX() + (cog.getWidth() / 2.0), cog.getY() + (cog.getHeight() / 2.0));

            // Select the object
            cog.setSelected(true);
            // Adds the grouping to the hot-spot panel's selection list as well as marking it
            // selected, so the canvas keeps track of it as selected.
            canvas.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects().add(cog);
            canvas.updateNodeToolbarButtons(Arrays.asList(new CanvassObject[]{cog}));
        }
    }

    /**
     * Shows the popup dialog.
     */
    public void showDialog() {
        this.setVisible(true);
        textTerm.requestFocus();
        textTerm.setSelectionStart(0);
        // Selects the whole previous term so typing replaces it.
        textTerm.setSelectionEnd(textTerm.getText().length());
        this.setLocationRelativeTo(mmf);
    }

    /**
     * Hides the popup dialog.
     */
    public void hideDialog() {
        this.setVisible(false);
    }

    /**
     * Returns the single instance of this class.
     *
     * @return the instance of this class
     */
    public static final SearchDialog getInstance() {
        return instance;
    }

    /**
     * Private helper class to return a Grid Bag layout GridBagConstraints object with some defaults.
     */
    private static class GBC extends GridBagConstraints {
        /**
         * Default constructor.
         *
         * @param x the x location on the grid.
         * @param y the y location on the grid.
         */
        public GBC(int x, int y) {
            gridx = x;
            gridy = y;
            anchor = GridBagConstraints.WEST;
        }

        /**
         * Constructor defining the alignment.
         *
         * @param x     the x location on the grid.
         * @param y     the y location on the grid.
         * @param align alignment offset; EAST, WEST, etc.
         */
        public GBC(int x, int y, int align) {
            gridx = x;
            gridy = y;
            anchor = align;
        }

        /**
         * Constructor defining the alignment and the insets.
         *
         * @param x     the x location on the grid.
         * @param y     the y location on the grid.
         * @param align alignment offset; EAST, WEST, etc.
         * @param margin the insets
         */
        public GBC(int x, int y, int align, Insets margin) {
            gridx = x;
            gridy = y;
            anchor = align;
            insets = margin;
        }
    }
}
