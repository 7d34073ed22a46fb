/*
 * Shows a node's probability table as an editable Swing grid and writes edits back to the node.
 * jbInit builds two tables from the node and its parent list. NPTTableModel holds one row per node
 * state and one column per parent-state combination, and RowHeaderTableModel labels those rows.
 * When there are several parents, grouped headers are nested from the first parent down to the
 * last. Copy and paste go through ExcelAdapter from both key shortcuts and a popup menu, and
 * commitData validates, hands the table back to the node in transposed form, then runs jbInit
 * again so the grid is rebuilt from what the node now holds.
 */
package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.ExcelAdapter;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.JTableRowHeaderResizer;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * GUI component for viewing and editing the NPT of a node.
 * 
 */
public class NPTGC extends GUIComponent
        implements DataGatherer {
    JTable jtableNPT = null;
    JTable jtableRowHeader = null;
    JScrollPane jscrollpane = null;
    GroupableTableHeader rowTableColumnHeader = null;
    ExtendedNode node;
    ExtendedBN bn;
    /**
     * Parent nodes in the order the network returns them; that order fixes both the header nesting
     * and how columns are labelled.
     */
    List parents;
    PluginNPTEditor parentcomponent;
    ExcelAdapter excelAdaptor;
    private JPopupMenu jPopup = null;
    private JMenuItem copyMenuItem = null;
    private JMenuItem pasteMenuItem = null;
    /**
     * Index of the next NPT column to attach while buildRecursiveColumnHeader walks the parents.
     */
    int universalTableheadercelCounter = 0;
    /**
     * State count of the last parent, which is how many adjacent columns fall under each innermost
     * header group.
     */
    int numberOfColumnsForLastParent = 0;
    TableColumnModel nptTableColumnModel = null;
    private boolean highlight = false;

    /**
     * Constructor, inititalises data for display
     * @param bn Network containing the node
     * @param node Node to display NPT details for
     * @param parent Parent component
     */
    public NPTGC(final ExtendedBN bn, ExtendedNode node, PluginNPTEditor parent) {
        super();
        try {
            this.node = node;
            this.bn = bn;
            // Parents must be fetched before jbInit, because both table models and both header
            // builders read this list.
            this.parents = this.bn.getParentNodes(node);
            this.parentcomponent = parent;
            jbInit();
        } catch (final Exception ex) {
            ex.printStackTrace(Environment.err());
        }
    }

    /**
     *  Initialise object, setting GUI characteristics
     */
    void jbInit() throws Exception {
        this.jPopup = new JPopupMenu();
        // jbInit also runs after each commit; removing the old scroll pane first keeps the panel
        // from holding two copies of the grid.
        if (jscrollpane != null) {
            remove(jscrollpane);
        }

        this.getBackgroundComponent().setOpaque(true);
        // editCellAt is overridden so the whole cell text is selected when editing starts, letting
        // a typed number replace the old value rather than add to it.
        jtableNPT = new JTable(new NPTTableModel(node)){
            
            public boolean editCellAt (int row, int column, EventObject e) {
                boolean result = super.editCellAt(row, column, e);
                final Component editor = getEditorComponent();
                if(editor != null && (editor instanceof JTextComponent)){
                    // Key-started or programmatic edits select at once; for mouse-started edits
                    // the selection is deferred to the event queue, so it runs after the current
                    // click has been handled.
                    if (e == null || e instanceof KeyEvent) {
                        ((JTextComponent)editor).selectAll();
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ((JTextComponent)editor).selectAll();
                            }
                        });
                    }
                }
                return result;
            }
            
        };
        //Ensure any newly entered values get committed when focus changes   
        jtableNPT.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        // Ctrl+C and Ctrl+V are turned into the same Copy and Paste commands the popup menu sends;
        // excelAdaptor is assigned further down in jbInit.
        jtableNPT.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) { // copy and paste shortcuts
                if (e.getKeyCode() == KeyEvent.VK_C && e.isControlDown()) {
                    ActionEvent ae = new ActionEvent(jtableNPT, 1, "Copy");
                    excelAdaptor.actionPerformed(ae);
                } else if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown()) {
                    ActionEvent ae = new ActionEvent(jtableNPT, 1, "Paste");
                    excelAdaptor.actionPerformed(ae);
                }
            }

            public void keyReleased(KeyEvent e) {
            }

            public void keyTyped(KeyEvent e) {
            }
        });

        jtableRowHeader = new JTable(new RowHeaderTableModel(node));

        // The model reports every column as Float, so this renderer draws the whole grid.
        jtableNPT.setDefaultRenderer(Float.class, new SmallNumberRenderer());

        jtableRowHeader.setIntercellSpacing(new Dimension(0, 0));
        jtableRowHeader.setDragEnabled(true);

        // Sizes the row header's viewport to the full preferred width of its label column.
        final Dimension d = jtableRowHeader.getPreferredScrollableViewportSize();
        d.width = jtableRowHeader.getPreferredSize().width;
        jtableRowHeader.setPreferredScrollableViewportSize(d);
        jtableRowHeader.setRowHeight(jtableNPT.getRowHeight());
        jtableRowHeader.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // When the label column is resized, the viewport width follows it, so the row header area
        // grows or shrinks with the column.
        jtableRowHeader.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnMarginChanged(ChangeEvent e) {
                final Dimension d = jtableRowHeader.getPreferredScrollableViewportSize();
                d.width = jtableRowHeader.getWidth();
                jtableRowHeader.setPreferredScrollableViewportSize(d);
            }

            public void columnAdded(TableColumnModelEvent e) {
            }

            public void columnRemoved(TableColumnModelEvent e) {
            }

            public void columnMoved(TableColumnModelEvent e) {
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
        // Gives the row labels the header colours and font so they read as headers rather than
        // data cells.
        LookAndFeel.installColorsAndFont(jtableRowHeader, "TableHeader.background", "TableHeader.foreground", "TableHeader.font");
        jscrollpane = new JScrollPane(jtableNPT);

        jtableNPT.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jtableNPT.setCellSelectionEnabled(true);
        jtableNPT.setFocusable(true);
        // With reordering off, view column indexes stay equal to model indexes, which updateState
        // and the column numbers in isDataComplete's messages rely on.
        jtableNPT.getTableHeader().setReorderingAllowed(false);
        jscrollpane.setRowHeaderView(jtableRowHeader);

        final TableColumnModel columnModel = jtableNPT.getColumnModel();
        final int count = columnModel.getColumnCount();
        // Every column starts 100 px wide and can shrink to no less than 50 px; auto-resize is
        // off, so wide tables scroll horizontally instead.
        for (int i = 0; i < count; i++) {
            columnModel.getColumn(i).setPreferredWidth(100);
            columnModel.getColumn(i).setMinWidth(50);
        }
        // With no parents the grid has no column header at all. A dynamically discretisable
        // continuous node keeps the plain JTable header of column names. Otherwise grouped headers
        // are built, though both setup methods do nothing unless there are at least two parents.
        if (parents.size() == 0) {
            jtableNPT.setTableHeader(null);
        } else if (node instanceof ContinuousEN) { // grouped parent headers are skipped for dynamically discretisable nodes
            final ContinuousEN snode = (ContinuousEN) node;
            if (snode.isDynamicallyDiscretisable() == false) {
                setupNPTTableColumnHeaders();
                setupRowTableColumnHeader();
            }
        } else {
            setupNPTTableColumnHeaders();
            setupRowTableColumnHeader();
        }

        // The row header's own table header fills the upper-left corner, so with several parents
        // the nested parent names sit above the row labels; resizing and reordering are turned off
        // there.
        final JTableHeader corner = jtableRowHeader.getTableHeader();

        corner.setResizingAllowed(false);
        corner.setReorderingAllowed(false);
        jscrollpane.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);

        final JTableRowHeaderResizer resizer = new JTableRowHeaderResizer(jscrollpane);
        resizer.setEnabled(true);
        excelAdaptor = new ExcelAdapter(jtableNPT);
        // A right click rebuilds the popup menu and opens it at the pointer; the column passed is
        // the table's selected column, which is -1 when nothing is selected.
        jtableNPT.addMouseListener(new MouseListener() { // listen for right-click of column, opening up popup menu
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    final JTable selected = (JTable) e.getSource();
                    final int column = selected.getSelectedColumn();
                    // display popup menu here!
                    constructPopupMenu(column);
                    jPopup.show(selected, e.getX(), e.getY());
                }
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }
        });
        add(jscrollpane);
    }

    /**
     *  Create table column header for row names
     */
    private void setupRowTableColumnHeader() {
        ColumnGroup lastgroup;
        int i;
        ExtendedNode parent;
        ColumnGroup nextGroup;
        // Built only for two or more parents. The first parent becomes the outer group, each
        // middle parent nests one level deeper, and the single label column goes in the innermost
        // group. That column's own header shows the last parent's name from RowHeaderTableModel,
        // so for parents A, B and C the corner reads A over B over C.
        if (this.parents.size() > 1) {
            final TableColumnModel rowTableColumnModel = jtableRowHeader.getColumnModel();
            this.rowTableColumnHeader = new GroupableTableHeader(rowTableColumnModel);
            jtableRowHeader.setTableHeader(this.rowTableColumnHeader);
            parent = (ExtendedNode) this.parents.get(0); // first one!
            final ColumnGroup headgroup = new ColumnGroup(parent.getName().getShortDescription());
            this.rowTableColumnHeader.addColumnGroup(headgroup);
            lastgroup = headgroup;
            // nest a group for each parent between the first and the last
            for (i = 1; i < this.parents.size() - 1; i++) {
                parent = (ExtendedNode) this.parents.get(i);
                nextGroup = new ColumnGroup(parent.getName().getShortDescription());
                lastgroup.add(nextGroup);
                lastgroup = nextGroup;
            }
            lastgroup.add(rowTableColumnModel.getColumn(0));
        }
    }

    /**
     *  Create table column headers for column names
     */
    private void setupNPTTableColumnHeaders() {
        List columnGroups;

        // Columns are consumed strictly in order, so the table needs one column per combination of
        // parent states, with the last parent's states changing fastest, as NPTTableModel's column
        // labels also assume.
        if (this.parents.size() > 1) {
            final GroupableTableHeader columnheader = new GroupableTableHeader(jtableNPT.getColumnModel());
            jtableNPT.setTableHeader(columnheader);
            this.nptTableColumnModel = jtableNPT.getColumnModel();

            // Reset so a rebuild after commitData starts again at column 0 instead of where the
            // last build stopped.
            this.universalTableheadercelCounter = 0;

            this.numberOfColumnsForLastParent = ((ExtendedNode) this.parents.get(this.parents.size() - 1)).getExtendedStates().size();

            ExtendedNode parentNode = (ExtendedNode) this.parents.get(0);
            columnGroups = buildRecursiveColumnHeader(parentNode, null, 0);

            for (int i = 0; i < columnGroups.size(); i++) {
                ColumnGroup group = (ColumnGroup) columnGroups.get(i);
                columnheader.addColumnGroup(group);
            }

        }
    }

    /**
     * Create hierachical table column header for column names
     * @param enode
     * @param parentGroup
     * @param parentListIndex
     */
    private List buildRecursiveColumnHeader(final ExtendedNode enode, ColumnGroup parentGroup, final int parentListIndex) {
        List columnGroups = null;
        // Only the top-level call, with a null parentGroup, collects and returns a list of groups;
        // nested calls attach their groups to parentGroup and return null, which the recursive
        // call below ignores.
        if (parentGroup == null) {
            columnGroups = new ArrayList<ColumnGroup>();
        }

        final List extendedStates = enode.getExtendedStates();
        for (int i = 0; i < extendedStates.size(); i++) {
            final ExtendedState estate = (ExtendedState) extendedStates.get(i);
            final int nextParentIndex = parentListIndex + 1;
            int lower, upper;
            
            ColumnGroup stateName = null;
            // Integer interval states are labelled by their range, or by a single number when both
            // bounds are equal, for example 3 or 3 - 7; the exact-class test means a subclass of
            // IntegerIntervalEN is labelled by state name instead.
            if (enode.getClass().equals(IntegerIntervalEN.class)) {
                final Range r = estate.getRange();
                lower = (int) r.getLowerBound();
                upper = (int) r.getUpperBound();
                if (upper == lower) {
                    stateName = new ColumnGroup(String.valueOf(lower));
                } else {
                    stateName = new ColumnGroup(new String(lower + " - " + upper));
                }
            } else {
                stateName = new ColumnGroup(estate.getName().getShortDescription());
            }
            if(parentGroup == null){
                columnGroups.add(stateName);
            } else {
                parentGroup.add(stateName);
            }

            // --- if it is last parent
            if (nextParentIndex == this.parents.size() - 1) {
                for (int k = 0; k < this.numberOfColumnsForLastParent; k++) {
                    stateName.add(this.nptTableColumnModel.getColumn(this.universalTableheadercelCounter));
                    this.universalTableheadercelCounter++;
                }
            } else {
                final ExtendedNode nextParent = (ExtendedNode) this.parents.get(nextParentIndex);
                buildRecursiveColumnHeader(nextParent, stateName, nextParentIndex);
            }
        }
        return columnGroups;
    }

    /**
     * Rebuilds the copy/paste popup menu.
     * @param column
     */
    public void constructPopupMenu(int column) {
    	// Items are recreated on every right click, so each one carries exactly one listener.
    	this.jPopup.removeAll();
        this.copyMenuItem = new JMenuItem("Copy");
        this.pasteMenuItem = new JMenuItem("Paste");
        this.jPopup.add(this.copyMenuItem);
        this.jPopup.add(new JSeparator());
        this.jPopup.add(this.pasteMenuItem);

        this.copyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final ActionEvent ae = new ActionEvent(jtableNPT, 1, "Copy");
                excelAdaptor.actionPerformed(ae);
            }
        });

        this.pasteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final ActionEvent ae = new ActionEvent(jtableNPT, 1, "Paste");
                excelAdaptor.actionPerformed(ae);
            }
        });
    }

    /**
     * Resize all component stored as fields of this GUIComponent.
     */
    public void resizeContents() {
        if (preResizeCodeProcessing()) {
            // The scroll pane fills the panel less a 10 px margin on every side: a 400 by 300
            // panel gives a 380 by 280 pane at (10, 10).
            final int OFFSET = 10;

            final int PANEL_WIDTH = getPanelWidth();
            final int PANEL_HEIGHT = getPanelHeight();

            final int xPos, yPos;

            yPos = OFFSET;
            xPos = OFFSET;

            if (this.jscrollpane != null) {
                this.jscrollpane.reshape(xPos, yPos, PANEL_WIDTH - (2 * OFFSET), PANEL_HEIGHT - (2 * OFFSET));
            }
            // When postResizeProcessing reports true the layout is run again from the start.
            if (postResizeProcessing()) {
                resizeContents();
            }
        }
    }

    public void destroy() {
    }

    /**
     * Rejects an all-zero table, any negative value or a zero-sum column; zero-sum rows only
     * warn.
     */
    public boolean isDataComplete() {
        // the NPT must not be all zero, contain negative values or zero sum columns
        double sum = 0.0D;
        final NPTTableModel nptTableModel = (NPTTableModel) jtableNPT.getModel();
        // The float grid is copied to doubles; rows of newData are node states and columns are
        // parent-state combinations.
        final double[][] newData = GenericHelper.castToDoubleDoubleArray(nptTableModel.data);

        // transpose so that each row holds one column of the table
        final double[][] transposedData = new double[newData[0].length][newData.length];
        // The total is summed during the copy; a table of 2 states by 3 columns gives a
        // transposedData of 3 rows by 2.
        for (int i = 0; i < newData[0].length; i++) {
            for (int j = 0; j < newData.length; j++) {
                transposedData[i][j] = newData[j][i];
                sum += transposedData[i][j];
            }
        }

        if (sum == 0) {
            // If all values are zero, there are no conditional probabilities defined. this is not allowed
            JOptionPane.showMessageDialog(this, "This NPT contains all zero values", "Zero NPT", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        double[] current;
        boolean displayedAllZeroMessage = false;
        for (int i = 0; i < transposedData.length; i++) {
            current = transposedData[i];
            boolean allZero = true;
            for (int j = 0; j < current.length; j++) {
                final double d = current[j];
                // Only strictly positive entries clear allZero, so a column of zeros is caught
                // below. A negative entry stops the check at once with a 1-based position, so
                // transposedData[1][0] is reported as column 2 row 1.
                if (d > 0) {

                    allZero = false;
                } else if (d < 0) {
                    final int col = i + 1;
                    final int row = j + 1;
                    JOptionPane.showMessageDialog(this, "A negative value has been found in column " + col + " row " + row + " of\n"
                            + "the NPT. Negative values are not permitted. Please\n"
                            + "correct the error and press 'Apply' again.", "Negative value found", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            // The first zero-sum column is reported and rejected.
            if (allZero) {
                final int col = i + 1;
                JOptionPane
                        .showMessageDialog(this, "The values in column " + col + " of the NPT sum to 0.0. Zero sum columns\n"
                                + "are not permitted. Please correct the error and press 'Apply' again.", "Zero sum column", JOptionPane.ERROR_MESSAGE);
                return false;
            }

        }

        // warn once about rows that sum to zero
        displayedAllZeroMessage = false;

        // Rows are node states; a row of zeros still passes but triggers a single warning naming
        // the first such row by its label from the row header table.
        for (int i = 0; i < newData.length; i++) {
            current = newData[i];
            boolean allZero = true;
            for (final double d : current) {
                if (d > 0) {
                    allZero = false;
                }
            }
            final int row = i + 1;
            if (allZero) {

                if (!displayedAllZeroMessage) {
                    displayedAllZeroMessage = true;
                    final String rowName = (String) jtableRowHeader.getModel().getValueAt(i, 0);

                    JOptionPane.showMessageDialog(this, "The values in row " + row + " of the NPT sum to 0.0. Zero sum rows are\n"
                            + "allowed but may result in a strange distributions if an observation\n"
                            + "is entered on the state " + rowName + ".", "Zero sum row", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        // Reaching here means the table has a positive total, no negative value and a positive
        // entry in every column.
        return true;
    }

    /**
     * Defaults are not supported by this component; both of these methods report false.
     */
    public boolean resetDefaults() {
        return false;
    }

    public boolean setAsDefaults() {
        return false;
    }

    public boolean commitData() {
        try {
            // Validation shows its own dialog, so a false result needs no further message here.
            if (isDataComplete() == false) {
                return false;
            }

            final NPTTableModel nptTableModel = (NPTTableModel) jtableNPT.getModel();
            final double[][] newData = GenericHelper.castToDoubleDoubleArray(nptTableModel.data);

            // transpose so that each row holds one column of the table
            final double[][] transposedData = new double[newData[0].length][newData.length];
            for (int i = 0; i < newData[0].length; i++) {
                for (int j = 0; j < newData.length; j++) {
                    transposedData[i][j] = newData[j][i];
                }
            }

            // setNPT receives one row per parent-state combination, each holding a value per node
            // state, following the order of the parents list.
            this.node.setNPT(transposedData, this.parents, false);

            // the NPT was edited by hand, so flag it as no longer matching any node function(s)
            if ((this.node.getCurrentNodeFunction() != null && !this.node.getCurrentNodeFunction().getName().equals(""))
                    || ((this.node.getCurrentPartitionedModelNodeFunctions() != null) && (this.node.getCurrentPartitionedModelNodeFunctions().size() != 0))) {
            	this.node.setNptSynchronisedWithFormula(false);
            }

            // Rebuilding from the node replaces the old tables, so the grid now shows what the
            // node stored rather than what was typed.
            this.jbInit();

            this.bn.restartSavedPriors();

            // Children are only flagged for recalculation here; nothing is recomputed in this
            // method.
            if (this.parentcomponent.isIncludeChildrenInReCalculate()) {
                final List children = this.bn.getChildNodes(this.node);
                for (int i = 0; i < children.size(); i++) {
                    final ExtendedNode childNode = (ExtendedNode) children.get(i);
                    childNode.setNptReCalcRequired(true);
                }
            }
            // Lays out the scroll pane that jbInit just created.
            resizeContents();

            return true;
        } catch (final Exception e) {
            e.printStackTrace(Environment.err());
            JOptionPane.showMessageDialog(this, "An error occured", "Error applying NPT", JOptionPane.ERROR_MESSAGE);

            return false;
        }
    }

    /**
     * Copies every cell from another editor's table when both grids have the same shape, and does
     * nothing otherwise. The flag stops these writes from setting the parent component's
     * force-update switch the way typed edits do.
     */
    public void updateState(NPTGC nptgc) {
        NPTTableModel tm = nptgc.getTableData();
        NPTTableModel thisTM  = (NPTTableModel)this.jtableNPT.getModel();
        if(tm.getColumnCount() == thisTM.getColumnCount() && tm.getRowCount() == thisTM.getRowCount()) {
            manuallySettingTableValues = true;
            for(int i = 0; i < tm.getColumnCount(); i++) {
                for(int j = 0; j < tm.getRowCount(); j++) {
                    this.jtableNPT.setValueAt(tm.getValueAt(j, i), j, i);
                }
            }
            manuallySettingTableValues = false;
        }
    }
    /**
     * Set only while updateState copies values; NPTTableModel.setValueAt reads it.
     */
    boolean manuallySettingTableValues = false;
    
    /**
     * Returns the table's current model object itself, so later edits show through it.
     */
    protected NPTTableModel getTableData(){
        return (NPTTableModel)jtableNPT.getModel();
    }
    
    /**
     * Table model holding data[state][parent combination] as floats, filled from the node when
     * built.
     */
    class NPTTableModel extends AbstractTableModel {
        private String[] columnNames;
        private float[][] data;
        ExtendedNode lastParent = null;

        public NPTTableModel(ExtendedNode enode) throws ExtendedBNException {
            int noOfStates;
            int noOfParentStateCombos;
            boolean simNode = false;
            // Simulation nodes ignore the stored table and show one column with the same value in
            // each state, so 4 states give 0.25 each. The names array here has one entry per node
            // state and is labelled from the node's own states.
            if(enode instanceof ContinuousEN) {
                ContinuousEN cnode = (ContinuousEN)enode;
                if(cnode.isSimulationNode()) {
                    simNode = true;
                }
            }
            
            if(simNode) {
                // simulation nodes show a single uniform column
                int i,j;
                noOfStates = enode.getExtendedStates().size();
                noOfParentStateCombos = 1;
                
                this.data = new float[noOfStates][noOfParentStateCombos];
                float value = 1.0F / (float)noOfStates;
                for (i = 0; i < noOfParentStateCombos; i++) {
                    for(j = 0; j < noOfStates; j++) {
                        this.data[j][i] = value;
                    }
                }
                
                
                this.columnNames = new String[noOfStates];
                for(i = 0; i < noOfStates; i++) {
                    final ExtendedState es = enode.getExtendedState(i);
                    if (enode instanceof IntegerIntervalEN) {
                        final Range r = es.getRange();
                        final int lower = (int) r.getLowerBound();
                        final int upper = (int) r.getUpperBound();
                        if (upper == lower) {
                            this.columnNames[i] = String.valueOf(lower);
                        } else {
                            this.columnNames[i] = new String(lower + " - " + upper);
                        }
                    } else {
                        this.columnNames[i] = es.getName().getShortDescription();
                    }

                }
            } else {
                // rowmajornpt is read as consecutive blocks of one value per node state, one block
                // per column. With 2 states and values v0 to v5 there are 3 columns, and column 1
                // holds v2 and v3. The column count uses integer division, so any leftover values
                // are not shown.
                final float[] rowmajornpt = enode.getRowMajorNPT();
                
                noOfStates = enode.getExtendedStates().size();
                noOfParentStateCombos = rowmajornpt.length / noOfStates;
                this.data = new float[noOfStates][noOfParentStateCombos];
                int constantCounter = 0;
                
                this.columnNames = new String[noOfParentStateCombos];
                
                // Column labels repeat the last parent's states in order, so a 3-state last parent
                // over 6 columns gives s1 s2 s3 s1 s2 s3. With no parents the labels stay null,
                // and jbInit removes the header in that case.
                if (parents != null && parents.size() > 0) {
                    this.lastParent = (ExtendedNode) parents.get(parents.size() - 1);
                    final List lastParentExtendedStates = lastParent.getExtendedStates();
                    final int numberOfParentStates = lastParentExtendedStates.size();
                    int tempStateCounter = 0;
                    // column names cycle through the states of the last parent
                    for (int i = 0; i < noOfParentStateCombos; i++) {
                        if (tempStateCounter == numberOfParentStates) {
                            tempStateCounter = 0;
                        }
                        final ExtendedState es = (ExtendedState) lastParentExtendedStates.get(tempStateCounter);
                        if (lastParent.getClass().equals(IntegerIntervalEN.class)) {
                            final Range r = es.getRange();
                            final int lower = (int) r.getLowerBound();
                            final int upper = (int) r.getUpperBound();
                            if (upper == lower) {
                                this.columnNames[i] = String.valueOf(lower);
                            } else {
                                this.columnNames[i] = new String(lower + " - " + upper);
                            }
                        } else {
                        	this.columnNames[i] = es.getName().getShortDescription();
                        }
                        tempStateCounter++;
                    }
                }
                for (int i = 0; i < noOfParentStateCombos; i++) {
                    for(int j = 0; j < noOfStates; j++) {
                        this.data[j][i] = rowmajornpt[constantCounter++];
                    }
                }
            }
        }

        /**
         * The column count comes from the first row, so the model needs at least one node state.
         */
        public int getColumnCount() {
            return this.data[0].length;
        }

        public int getRowCount() {
            return this.data.length;
        }

        public Object getValueAt(int row, int col) {
            return new Float(this.data[row][col]);
        }

        public String getColumnName(int col) {
            return this.columnNames[col];
        }

        public Class getColumnClass(int c) {
            return Float.class;
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Strings from the editor are parsed as Float, and text that is not a number throws
         * NumberFormatException here. Any edit not made by updateState sets the parent component's
         * force-update flag for apply.
         */
        public void setValueAt(Object value, int row, int col) {
            if (value.getClass().equals(String.class)) {
                final String s = (String) value;
                value = new Float(s);
            }
            this.data[row][col] = ((Float) value).floatValue();
            if(!manuallySettingTableValues) {
                parentcomponent.setForceUpdateOnIsApply(true);
            }
            fireTableCellUpdated(row, col);
        }
    }

    /**
     * One-column model of row labels, one per node state, headed by the last parent's name or an
     * empty name when there are no parents.
     */
    class RowHeaderTableModel extends AbstractTableModel {
        private String[] columnNames;
        private String[][] data;

        public RowHeaderTableModel(ExtendedNode enode) throws ExtendedBNException {
            final List extendedStates = enode.getExtendedStates();
            final int states = extendedStates.size();
            this.data = new String[states][1];
            ExtendedState es;
            Range r;
            int lower, upper;
            for (int i = 0; i < states; i++) {
                es = (ExtendedState) extendedStates.get(i);
                if (enode.getClass().equals(IntegerIntervalEN.class)) {
                    r = es.getRange();
                    // If an integer interval state has no range, its label stays null.
                    if (r != null) {
                        lower = (int) r.getLowerBound();
                        upper = (int) r.getUpperBound();
                        if (upper == lower) {
                            this.data[i][0] = String.valueOf(lower);
                        } else {
                            this.data[i][0] = new String(lower + " - " + upper);
                        }
                    }
                } else {
                    this.data[i][0] = es.getName().getShortDescription();
                }
            }

            this.columnNames = new String[1];
            if (parents != null && parents.size() > 0) {
                final String name = ((ExtendedNode) parents.get(parents.size() - 1)).getName()
                        .getShortDescription();
                this.columnNames[0] = name;
            } else {
                this.columnNames[0] = "";
            }
        }

        public int getColumnCount() {
            return this.data[0].length;
        }

        public int getRowCount() {
            return this.data.length;
        }

        public String getColumnName(int col) {
            return this.columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return this.data[row][col];
        }
    }

    public JTable getJtableNPT() {
		return jtableNPT;
	}

	/**
	 * Only the field is replaced: the scroll pane still shows the table that jbInit built, while
	 * methods here such as commitData read the model of the new one.
	 */
	public void setJtableNPT(JTable jtableNPT) {
		this.jtableNPT = jtableNPT;
	}

	/**
     * Control of number formatting
     * 
     */
    public class SmallNumberRenderer extends JTextField implements TableCellRenderer {
        public SmallNumberRenderer() {
            setBorder(null);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Selected cells are painted opaque light grey; others are left transparent and take
            // the table's colours.
            if (isSelected) {
                this.setOpaque(true);

                this.setBackground(Color.LIGHT_GRAY);
                super.setBackground(Color.LIGHT_GRAY);
            } else {
                this.setOpaque(false);
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            setHorizontalAlignment(JTextField.RIGHT);
            setText(value.toString());
            return this;
        }

    }
}
