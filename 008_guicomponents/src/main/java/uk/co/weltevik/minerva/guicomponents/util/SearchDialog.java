/*
 * Runs a single, lazily shown search dialog that finds risk objects (ExtendedBN) and nodes
 * (ExtendedNode) in the current model whose short name or connection id contains the typed text,
 * ignoring case. find() reads the current canvas selection and view to set a search restriction,
 * collects matches in model order and steps one place forward or back from the selected item,
 * wrapping at either end. findButtonPressed() reports the hit, and selectObject() switches the
 * tree and canvas to it and selects it, which makes it the starting point for the next search.
 * networkNodeMap, rebuilt on each find(), links every node to its network for reporting and
 * navigation.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import com.sun.jna.Platform;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

public class SearchDialog extends JDialog {

    /**
     * Created eagerly when the class loads; the private constructor also schedules the dialog to
     * become visible.
     */
    private static final SearchDialog instance = new SearchDialog();
    private final MinervaMainFrame mmf;

    /**
     * Lower-cased, trimmed term from the most recent find() call, used to build the match pattern.
     */
    private String lastTerm = "";

    private JTextField textTerm = new JTextField(49);
    private JButton buttonFindPrevious = new JButton("Find Previous");
    private JButton buttonFindNext = new JButton("Find Next");
    private JCheckBox checkboxSearchEverywhere = new JCheckBox("Search everywhere");
    private JTextArea textFound = new JTextArea("Search results", 1, 49);
    private JScrollPane textFoundScroller = new JScrollPane(textFound, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Maps every node of the current model, matching or not, to its network; find() replaces it
     * each call, and findButtonPressed and selectObject read it afterwards.
     */
    private Map<ExtendedNode, ExtendedBN> networkNodeMap = new HashMap<>();
    /**
     * Filter applied in matches() before any name test; getSelectedObject() sets it, and null
     * means no restriction.
     */
    private Predicate<Nameable> searchRestriction = null;

    /**
     * Direction offsets that find() adds to the selected item's index.
     */
    public static final int FIND_NEXT = +1;
    public static final int FIND_PREVIOUS = -1;

    private SearchDialog() {
        super(MinervaMainFrame.getInstance(), "Find Risk Object or Node");
        this.setIconImage(null);
        this.setIconImages(null);
        this.setIconImage(GraphicalViewManagerGC.search_icon.getImage());
        mmf = MinervaMainFrame.getInstance();
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        this.setLayout(new GridBagLayout());

        this.add(new JLabel("Find risk objects or nodes that contain in their name or ID the following:"), new GBC(0, 0, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        this.add(textTerm, new GBC(0, 1, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        this.add(checkboxSearchEverywhere, new GBC(0, 2, GridBagConstraints.WEST, new Insets(0, -4, 0, 0)));
        JPanel jpb = new JPanel();
        jpb.add(buttonFindPrevious);
        jpb.add(buttonFindNext);
        this.add(jpb, new GBC(0, 3, GridBagConstraints.WEST, new Insets(0, -7, 0, 0)));
        this.add(textFoundScroller, new GBC(0, 4, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        textFound.setEnabled(false);

        buttonFindNext.addActionListener((ActionEvent e) -> {
            findButtonPressed(+1);
        });
        buttonFindPrevious.addActionListener((ActionEvent e) -> {
            findButtonPressed(-1);
        });

        // Resolves to this dialog's own root pane. Bindings use WHEN_IN_FOCUSED_WINDOW so they
        // fire wherever focus sits in the dialog.
        JRootPane rootPane = ((JDialog) getRootPane().getTopLevelAncestor()).getRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(stroke, "close");
        rootPane.getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hideDialog();
            }
        });

        KeyStroke strokeF3 = KeyStroke.getKeyStroke("F3");
        rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(strokeF3, "findNext");
        rootPane.getActionMap().put("findNext", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(SearchDialog.FIND_NEXT);
            }
        });
        // Enter is mapped to the same findNext action as F3.
        rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "findNext");

        KeyStroke strokeCF3 = KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK);
        rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(strokeCF3, "findPrevious");
        rootPane.getActionMap().put("findPrevious", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(SearchDialog.FIND_PREVIOUS);
            }
        });
        this.setResizable(true);
        this.pack();
        this.setLocationRelativeTo(mmf);
        // Once shown, the dialog is fixed in size; on Mac it is widened by 10 pixels and packed
        // again.
        SwingUtilities.invokeLater(() -> {
            this.setVisible(true);
            this.setResizable(false);
            // add some width on Mac
            if (Platform.getOSType() == Platform.MAC) {
                Dimension widerSize = new Dimension(this.getSize().width + 10, this.getSize().height);
                this.setPreferredSize(widerSize);
                this.pack();
            }
        });
    }

    /**
     * Shows "Not found" or a description such as "Found node: Name [id] in risk object: Name
     * [id]", then navigates to the hit. selectObject ignores null, so a failed search changes
     * nothing on the canvas.
     */
    public void findButtonPressed(int direction) {
        Nameable object = find(textTerm.getText(), direction);
        if (object == null) {
            textFound.setText("Not found");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Found");
            if (object instanceof ExtendedBN) {
                sb.append(" risk object: ");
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
                // Relies on the map that find() has just rebuilt, which holds every node in the
                // model.
                ExtendedBN ebn = networkNodeMap.get((ExtendedNode) object);
                sb.append(" in risk object: ");
                sb.append(ebn.getName().getShortDescription());
                sb.append(" [");
                sb.append(ebn.getConnID());
                sb.append("]");
            }
            textFound.setText(sb.toString());
            // Deferred until after the text area updates, so the start of a long result stays in
            // view.
            SwingUtilities.invokeLater(() -> {
                textFoundScroller.getHorizontalScrollBar().setValue(0);
            });
        }
        selectObject(object);
    }

    /**
     * getSelectedObject() must run before the matching loop because it also sets
     * searchRestriction, which matches() reads. If there is no match it returns null, and if there
     * is a single match it returns that match whatever the direction.
     */
    public Nameable find(String term, int direction) {
        if (term != null) {
            term = term.trim().toLowerCase();
        }
        if (!Objects.equals(lastTerm, term)) {
            lastTerm = term;
        }
        // match the term literally as a substring
        String regex = ".*" + Pattern.quote(String.valueOf(lastTerm)) + ".*";

        Model model = mmf.getCurrentModel();
        if (model == null) {
            return null;
        }
        Nameable selectedObject = getSelectedObject();
        List<Nameable> items = new ArrayList<>();
        networkNodeMap = new HashMap<>();
        // Items are listed with each network followed by its matching nodes, so next and previous
        // move through the model in tree order.
        for (ExtendedBN ebn : model.getExtendedBNList().getExtendedBNs()) {
            if (matches(ebn, regex)) {
                items.add(ebn);
            }
            for (ExtendedNode en : ebn.getExtendedNodes()) {
                if (matches(en, regex)) {
                    items.add(en);
                }
                networkNodeMap.put(en, ebn);
            }
        }
        if (items.isEmpty()) {
            return null;
        }
        if (items.size() == 1) {
            return items.get(0);
        }
        int selectedIndex = -1;
        if (selectedObject != null) {
            selectedIndex = items.indexOf(selectedObject);
        }
        // If the selected object is not among the matches, the first match is returned whatever
        // the direction.
        if (selectedIndex < 0) {
            return items.get(0);
        } else {
            // Wraps at both ends. With 3 matches and index 2 selected, next gives 3, which wraps
            // to 0; with index 0 selected, previous gives -1, which wraps to 2.
            int indexToReturn = selectedIndex + direction;
            if (indexToReturn < 0) {
                indexToReturn = items.size() - 1;
            }
            if (indexToReturn > items.size() - 1) {
                indexToReturn = 0;
            }
            return items.get(indexToReturn);
        }
    }

    private boolean matches(Nameable object, String regex) {
        if (searchRestriction != null && !searchRestriction.test(object)) {
            return false;
        }
        // Prefixing "" turns a null short description into the text "null" instead of throwing.
        // Connection ids are checked only when the name does not match.
        boolean match1 = ("" + object.getName().getShortDescription()).toLowerCase().matches(regex);
        if (match1) {
            return true;
        }
        if (object instanceof ExtendedBN) {
            return ((ExtendedBN) object).getConnID().toLowerCase().matches(regex);
        }
        if (object instanceof ExtendedNode) {
            return ((ExtendedNode) object).getConnNodeId().toLowerCase().matches(regex);
        }
        return false;
    }

    /**
     * Returns the first network or node reached from the selected groupings on the displayed
     * canvas, or null. As a side effect it sets the search scope: with no displayed object there
     * is no restriction. Unless "Search everywhere" is ticked, a canvas that is not a network
     * allows only networks, and a network canvas allows only nodes whose getConnBn equals that
     * network's getConnBN.
     */
    public Nameable getSelectedObject() {
        Object selectedCanvasSource = mmf.getRightPane().getObjectBeingDisplayedOnPanel();
        if (selectedCanvasSource == null) {
            searchRestriction = null;
            return null;
        }
        ViewDC canvas = mmf.getRightPane().getGraphicalViewManager().configureForObject(mmf.getCurrentModel(), selectedCanvasSource);
        Nameable toReturn = null;
        // The label lets the inner loop stop both loops at the first qualifying object.
        loop:
        for (CanvassObjectGrouping cog : (List<CanvassObjectGrouping>) canvas.getAllSelectedCanvassObjects()) {
            for (Object obj : cog.getAllConnectedObjects(true, true)) {
                if (obj instanceof ExtendedBN || obj instanceof ExtendedNode) {
                    toReturn = (Nameable) obj;
                    break loop;
                }
            }
        }
        if (!checkboxSearchEverywhere.isSelected()) {
            if (!(selectedCanvasSource instanceof ExtendedBN)) {
                searchRestriction = (n) -> {
                    return n instanceof ExtendedBN;
                };
            } else {
                searchRestriction = (n) -> {
                    return n instanceof ExtendedNode && Objects.equals(((ExtendedNode) n).getConnBn(), ((ExtendedBN) selectedCanvasSource).getConnBN());
                };
            }
        } else {
            searchRestriction = null;
        }
        return toReturn;
    }

    /**
     * For a node, it selects the owning network in the tree and opens that network's canvas; for a
     * network, it selects the tree root and opens the root member's canvas. It then centres the
     * diagram on the object's first grouping, selects it and updates the toolbar, so the next
     * find() starts from this object.
     */
    public void selectObject(Nameable object) {
        if (object == null) {
            return;
        }
        mmf.getRightPane().changeViewMode(1);
        ViewDC canvas;
        if (object instanceof ExtendedNode) {
            ExtendedBN ebn = networkNodeMap.get((ExtendedNode) object);
            mmf.selectExtendedBNInTree(ebn);
            canvas = mmf.getRightPane().getGraphicalViewManager().configureForObject(mmf.getCurrentModel(), ebn);
        } else {
            mmf.getLeftPane().selectRoot();
            canvas = mmf.getRightPane().getGraphicalViewManager().configureForObject(mmf.getCurrentModel(), ((FamilyTreeNode) mmf.getLeftPane().getFamilyTreeModel().getRoot()).getFamilyMember());
        }
        List<CanvassObject> list = canvas.getCanvassObjConnectedToObject(Arrays.asList(object), true, true);
        if (!list.isEmpty()) {
            CanvassObject co = list.get(0);
            CanvassObjectGrouping cog = canvas.getCanvassObjGroupContainingCanvassObj(co, true);
            canvas.centerDiagramOnPoint(cog.getX() + cog.getWidth() / 2.0, cog.getY() + cog.getHeight() / 2.0);
            cog.setSelected(true);
            // The grouping is added to the hot-spot panel's selection list as well as flagged,
            // because getSelectedObject() later reads the selected canvas objects.
            canvas.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects().add(cog);
            canvas.updateNodeToolbarButtons(Arrays.asList(new CanvassObject[]{cog}));
        }
    }

    /**
     * Selects the whole term so typing replaces the previous search.
     */
    public void showDialog() {
        setVisible(true);
        textTerm.requestFocus();
        textTerm.setSelectionStart(0);
        textTerm.setSelectionEnd(textTerm.getText().length());
        setLocationRelativeTo(mmf);
    }

    public void hideDialog() {
        setVisible(false);
    }

    public static final SearchDialog getInstance() {
        return instance;
    }

    private static class GBC extends GridBagConstraints {

        public GBC(int x, int y) {
            this.gridx = x;
            this.gridy = y;
            this.anchor = GridBagConstraints.WEST;
        }

        public GBC(int x, int y, int align) {
            this.gridx = x;
            this.gridy = y;
            this.anchor = align;
        }

        public GBC(int x, int y, int align, Insets margin) {
            this.gridx = x;
            this.gridy = y;
            this.anchor = align;
            this.insets = margin;
        }
    }

}
