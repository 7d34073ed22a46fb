package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.html.HTMLEditorKit;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.JTableRowHeaderResizer;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;

/**
 * Table editor for partitioned expressions.
 *
 */
public class PartitionedTableEditor extends GUIComponent implements DataGatherer {
  
    /**
     * Plain font used by the editor.
     */
    static final Font basicFont = new java.awt.Font("Dialog", 0, 11);

    /**
     * Bold font used for headers.
     */
    static final Font headerFont = new java.awt.Font("Dialog", Font.BOLD, 11);
   
    /**
     * This is the maximum size of an NPT matrix that will not cause minerva to
     * ask users to confirm they want to generate the NPT because it will take a
     * long time to configure.
     */
    private static final int MAX_NUMBER_CELLS_BEFORE_WARNING = 2500;
    
    /**
     * This is the number of parent nodes from which minerva will ask users to
     * confirm they want to generate the NPT because it will take a long time
     * to configure.
     */
    private static final int MAX_NUMBER_PARENT_NODES = 4;

    /**
    * Image displayed on the "move down" button when it is not pressed.
    */
   static ImageIcon moveDownUnPressed = new ImageIcon(PartitionedTableEditor.class.getResource("images/moveDown_p.jpg"));
   /**
    * Image displayed on the "move down" button when it is pressed.
    */
   static ImageIcon moveDownPressed = new ImageIcon(PartitionedTableEditor.class.getResource("images/moveDown_h.jpg"));
   /**
    * Image displayed on the "move up" button when it is pressed.
    */
   static ImageIcon moveUpPressed = new ImageIcon(PartitionedTableEditor.class.getResource("images/moveUp_h.jpg"));
   /**
    * Image displayed on the "move up" button when it is not pressed.
    */
   static ImageIcon moveUpUnPressed = new ImageIcon(PartitionedTableEditor.class.getResource("images/moveUp_p.jpg"));

   static ImageIcon nptReCalc = new ImageIcon(EquationGC.class.getResource("images/functionNotDefined.jpg"));
    /**
     * Handle on the Risk Object being operated on.
     */
    private ExtendedBN bn;

    /**
     * Handle on the node for which and NPT is being set.
     */
    private ExtendedNode node;

    /**
     * The list of parents to the node for which the NPT is being set.
     */
    List parentNodes;
    
    /**
     * The list of parents to the node for which the NPT is being set, that the 
     * user has selected as being parents in the partitioned table.
     */
    List partitionParentNodes;
    
    /**
     * Window that contains this panel.
     */
    private GenericDialogPluginGC parentDialog;
    
    /**
     * Number of state combinations for the partitioned table matrix
     */
    private int noOfStateCombinations;

    /**
     * Holds the size of total parents state combinations as defined in the risk Object
     */
    private int totalNoOfParentStateCombinations = 1;

    /**
     * This is contains the list of expressions for the partioned matrix table.
     * It is filled by isDataComplete.
     */
    private List functionList;
    
    /**
     * This provides scrolling of the NPT.
     */
    JScrollPane jscrollpaneNPT;

    /**
     * This is the list of parents available for the partitioned table.
     */
    JList jListAllParentsList;
    
    /**
     * This provides scrolling for the <code>jListAllParentsList</code> components.
     */
    JScrollPane jscrollpaneAllParentsList;

    /**
     * This is the list of parents chosen for the partitioned table.
     */
    JList jListPartitionedParentsList;

    /**
     * This provides scrolling for the <code>jListPartitionedParentsList</code> components.
     */
    JScrollPane jscrollpanePartitionedParentsList;

    /**
     * This is the button that adds the highlighted parent node into the list of selected parents.
     */
    JButton jButtonAddSinglePParent;

    /**
     * This is the button that adds all parent nodes into the list of selected parents.
     */
    JButton jButtonAddAllPParents;

    /**
     * This is the button that removes the highlighted parent node from the list of selected parents.
     */
    JButton jButtonRemoveSinglePParent;

    /**
     * This is the button that removes all parent nodes from the list of selected parents.
     */
    JButton jButtonRemoveAllPParents;

    /**
     * This is the button that moves the highlighted element in the partitioned list up.
     */
    JButton jButtonMoveUp;

    /**
     * This is the button that moves the highlighted element in the partitioned list down.
     */
    JButton jButtonMoveDown;

    /**
     * Icon label that re-applies the expressions when clicked.
    */
    private JLabel jLabelNPTReCalc;

   /**
    * This holds the warning text.
   */
   private JEditorPane jEditorPaneNPTReCalc;
    
    
    /**
     * This stores the contents of the <code>jListAllParentsList</code>.
     */
    DefaultListModel parentsListModel;

    /**
     * This stores the contents of the <code>jListPartitionedParentsList</code>.
     */
    DefaultListModel partitionedParentsListModel;
    
    /**
    * Text area displaying the instructions.
    * 
    * @see #informationString
    */
   private JTextArea jTextAreaInstructions;

   /**
    * Text displayed in the information column.
    */
   private String informationString = "Select the required parents from the list on the left and add them to the list on the right. "
   		+ "The list on the right will contain the parents involved in the partitioned table. The order of the parents determines the configuration of states in the table below.";
   
   /**
    * Holds label intialization
    */
   private JLabel jLabelInstructions2;
   
   /**
    * Text displayed in the information column.
    */
  private String informationString2 = "Enter a formula for each partition by double-clicking the cell.";
  
   private JTable jtable;

   /**
    * The table model used by <code>jtable</code>.
    */
   private PartitionedTableModel partitionedTableModel;

   /**
    * A table containing a scrollable label describing what is in the column in the table newxt to it.
    */
   private JTable jtableRowHeader;
   
   /**
    * The table model used by <code>jtableRowHeader</code>.
    */
   private RowHeaderTableModel rowHeaderTableModel;
   
   /**
    * This is the column model for the NPT table.  It is needed to setup the widths
    * of the columns in the JTA header.
    */
   private TableColumnModel nptTableColumnModel;

   /**
    * A counter for working out where to start from when binding the column headers in the JTA header
    *  - for when there are more than 1 parents
    */
   private int universalTableheadercelCounter;
   
  /**
   * Number of columns needed for the last parent in the table.  Holded here because
   * needed by the buildRecurisveColumnHeader method.
   */
   private int numberOfColumnsForLastParent;

   private JPopupMenu jPopup = null;
   private JMenuItem cutMenuItem = null;
   private JMenuItem copyMenuItem = null;
   private JMenuItem pasteMenuItem = null;
   
   private JTableRowHeaderResizer jtrhr =null;
   
   /**
    * The wording of the warning that is displayed when the NPT has been manually modified.
    */
   private static final String nptVformulaeDifrenceWarning = "<html><body><font face=\"Dialog\" color=\"#FF0000\" size=\"3\">Warning: The NPT for this node has been manually modified.  Click <a href=\"http://www.google.com\">here</a> to re-apply the NPT and overwrite these changes.</font></body></html>";
   
   /**
    * This is the pannel that displays the warning to the users when the NPT has changed.
    */
   JEditorPane jTextAreaNPTDiffrenceWarning;
   
   /**
    * Clone held between popup uses. It is shared by all columns of this editor.
    */
   private ExtendedNodeFunction clipboardItem = null;
   

    /**
     * This calls the intialization routine.
     *
     * @param bn ExtendedBN This the handle on the ExtendedBN Object that is having the NPT set.
     * @param node ExtendedNode This is the handle on the ExtendedNode Object for which the NPT belongs to.
     * @param parent GenericDialogPluginGC This is a handle on the underlaying genericDialog that the user acts on.
     */
    public PartitionedTableEditor(ExtendedBN bn, ExtendedNode node,
                       GenericDialogPluginGC parent) {
        // parentNodes and partitionParentNodes must exist before jbInit, which reads both. Any
        // failure is only printed, leaving the panel partly built.
        this.bn = bn;
        this.node = node;
        parentDialog = parent;
        try {
            parentNodes = bn.getParentNodes(node);
            partitionParentNodes =new ArrayList();
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace(Environment.err());
        }
    }
    
    void jbInit() throws Exception {
    	
    	jPopup = new JPopupMenu();    	
        this.getBackgroundComponent().setOpaque(false);
        
        jTextAreaInstructions = new JTextArea();
        jTextAreaInstructions.setText(informationString);
        jTextAreaInstructions.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTextAreaInstructions.setLineWrap(true);
        jTextAreaInstructions.setWrapStyleWord(true);
        jTextAreaInstructions.setEditable(false);
        jTextAreaInstructions.setOpaque(false);
        
        jLabelInstructions2 = new JLabel(informationString2);
        
        jButtonAddSinglePParent = new JButton("Add >");
        jButtonAddSinglePParent.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
             jButtonAddSinglePParent_actionPerformed(e);
         }
        });
        jButtonAddAllPParents = new JButton("Add all >>");
        jButtonAddAllPParents.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
             jButtonAddAllPParents_actionPerformed(e);
         }
        });
        jButtonRemoveSinglePParent = new JButton("< Remove");
        jButtonRemoveSinglePParent.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
             jButtonRemoveSinglePParent_actionPerformed(e);
         }
        });
        jButtonRemoveAllPParents = new JButton("<< Remove all");
        jButtonRemoveAllPParents.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
             jButtonRemoveAllPParents_actionPerformed(e);
         }
        });
        
        
        jButtonMoveUp = new JButton();
        jButtonMoveUp.setIcon(moveUpUnPressed);
        jButtonMoveUp.setSelectedIcon(moveUpPressed);        
        jButtonMoveUp.setFocusPainted(false);
        jButtonMoveUp.setBorder(null);
        jButtonMoveUp.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
             jButtonMoveUp_actionPerformed(e);
         }
        });

        
        jButtonMoveDown = new JButton();
        jButtonMoveDown.setIcon(moveDownUnPressed);
        jButtonMoveDown.setSelectedIcon(moveDownPressed);
        jButtonMoveDown.setFocusPainted(false);
        jButtonMoveDown.setBorder(null);
        jButtonMoveDown.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
             jButtonMoveDown_actionPerformed(e);
         }
        });
        
        	/* Fill the available parents list, skipping dynamically discretisable continuous parents */
		parentsListModel = new DefaultListModel();
		for (int i = 0; i < parentNodes.size(); i++) {
			ExtendedNode parent = (ExtendedNode) parentNodes.get(i);
			// Dynamically discretisable continuous parents are never offered for partitioning.
			if(parent instanceof ContinuousEN){
				ContinuousEN node = (ContinuousEN) parent;
				if(!node.isDynamicallyDiscretisable()){
					parentsListModel.addElement(parent);
				}
			}else{
				parentsListModel.addElement(parent);
			}
			// Multiplies over all parents, including dynamically discretisable ones left out of
			// the list. For example, parents with 2, 3 and 4 states give 24.
			totalNoOfParentStateCombinations *= parent.getExtendedStates().size();
		}

        jListAllParentsList = new JList(parentsListModel);
        jListAllParentsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListAllParentsList.setLayoutOrientation(JList.VERTICAL);
        jListAllParentsList.setVisibleRowCount(-1);
        jListAllParentsList.setSelectedIndex(0);

        partitionedParentsListModel = new DefaultListModel();
        jListPartitionedParentsList = new JList(partitionedParentsListModel);
        jListPartitionedParentsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListPartitionedParentsList.setLayoutOrientation(JList.VERTICAL);
        jListPartitionedParentsList.setVisibleRowCount(-1);

        
        jscrollpaneAllParentsList = new JScrollPane(jListAllParentsList);
        jscrollpanePartitionedParentsList = new JScrollPane(jListPartitionedParentsList);
        
        /*
         * Pane that tells the user that the table has been manually modified.
         */
        jTextAreaNPTDiffrenceWarning = new JEditorPane();
        jTextAreaNPTDiffrenceWarning.setEditable(false);
        jTextAreaNPTDiffrenceWarning.setOpaque(false);
        add(jTextAreaNPTDiffrenceWarning);
        
        // The HTML content type and kit are set before the text, so the markup renders rather than
        // showing as source.
        jTextAreaNPTDiffrenceWarning.setContentType("text/html");
        jTextAreaNPTDiffrenceWarning.setEditorKit(new HTMLEditorKit());
        jTextAreaNPTDiffrenceWarning.setText(nptVformulaeDifrenceWarning);
        
        ((HTMLEditorKit)jTextAreaNPTDiffrenceWarning.getEditorKit()).setLinkCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        
        jTextAreaNPTDiffrenceWarning.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
              try {
                // Only ACTIVATED, i.e. a click, commits. Hover ENTERED and EXITED events are
                // ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    commitData();
                }
              }
              catch (Exception exc) {
                  exc.printStackTrace(Environment.err());
              }
            }
          });
        
        // Clicking the icon commits the expressions, the same as the links.
        jLabelNPTReCalc = new JLabel(nptReCalc);  
        MouseListener reCalcListener = new MouseAdapter() {
          public void mouseClicked(MouseEvent e)  {
            commitData();
          }
        };
        jLabelNPTReCalc.addMouseListener(reCalcListener);
        add(jLabelNPTReCalc);
        
        
      String recalcText = "<html><body><font face=\"Dialog\" color=\"#FF0000\" size=\"3\"><a href=\"\">"
         + "The NPT has been reset and needs to be re-calculated in order to be valid"
         + " for the defined Expression. Please check expressions are correct then"
         + " recalculate the model.</a></font></body></html>";
      jEditorPaneNPTReCalc = new JEditorPane();
      jEditorPaneNPTReCalc.setEditable(false);
      jEditorPaneNPTReCalc.setOpaque(false);
      add(jEditorPaneNPTReCalc);
      jEditorPaneNPTReCalc.setContentType("text/html");
      jEditorPaneNPTReCalc.setEditorKit(new HTMLEditorKit());
      jEditorPaneNPTReCalc.setText(recalcText);

      ((HTMLEditorKit)jEditorPaneNPTReCalc.getEditorKit()).setLinkCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    
      jEditorPaneNPTReCalc.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          try {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            	commitData();
            }
          }
          catch (Exception exc) {
            exc.printStackTrace(Environment.err());
          }
        }
      });
      
        partitionedTableModel = new PartitionedTableModel();
        jtable = new JTable(partitionedTableModel);
        /*
         * Double-click opens the expression editor for the cell, right-click shows the clipboard menu.
         */
        jtable.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent e) {
				
				// Double-click is checked first. A double right-click therefore opens the editor,
				// not the menu.
				if(e.getClickCount() == 2){
					JTable target = (JTable)e.getSource();
					int column = target.getSelectedColumn();
					jtableCellSelectionChanged(e, column);
				}else if (javax.swing.SwingUtilities.isRightMouseButton(e)) {
					JTable selected = (JTable)e.getSource();
					int column = selected.columnAtPoint(e.getPoint());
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
        // Columns keep their widths and the pane scrolls horizontally, instead of squeezing many
        // combinations into the view.
        jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jtable.setCellSelectionEnabled(true);
        /*
         * Set up the column headers for the header column.
         */
        rowHeaderTableModel = new RowHeaderTableModel();
        jtableRowHeader = new JTable(rowHeaderTableModel);
        
        // The viewport width starts at the table's preferred width. The listener keeps it equal to
        // the actual width whenever the user resizes the column.
        jtableRowHeader.setIntercellSpacing(new Dimension(0,0));
        jtableRowHeader.setDragEnabled(true);
        Dimension d1 = jtableRowHeader.getPreferredScrollableViewportSize();
        d1.width = jtableRowHeader.getPreferredSize().width;
        jtableRowHeader.setPreferredScrollableViewportSize(d1);
             
        /*
         * Set up the row height, resizing and look of the header column.
         */
        jtableRowHeader.setRowHeight(jtable.getRowHeight());
        jtableRowHeader.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);        
        jtableRowHeader.getColumnModel().addColumnModelListener(new TableColumnModelListener(){
           public void columnAdded(TableColumnModelEvent e) { }
           public void columnRemoved(TableColumnModelEvent e) { }
           public void columnMarginChanged(ChangeEvent e) {
              Dimension d = jtableRowHeader.getPreferredScrollableViewportSize();
              d.width = jtableRowHeader.getWidth();
              jtableRowHeader.setPreferredScrollableViewportSize(d);
           }
           public void columnMoved(TableColumnModelEvent e) { }
           public void columnSelectionChanged(ListSelectionEvent e) { }
        });
        // Gives the row header the look-and-feel colours and font of a table header.
        LookAndFeel.installColorsAndFont(jtableRowHeader, "TableHeader.background",
             "TableHeader.foreground", "TableHeader.font");
        
        /*
         * Now draw in all the headings and table data.
         */ 
        jscrollpaneNPT = new JScrollPane(jtable);
        jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jtable.setCellSelectionEnabled(true);
        jtable.setFocusable(true);
        // Column index equals state-combination index. Letting users drag columns would break that
        // mapping.
        jtable.getTableHeader().setReorderingAllowed(false);
        
        
        jscrollpaneNPT.setRowHeaderView(jtableRowHeader);
        
        
        add(jTextAreaInstructions);        
        add(jLabelInstructions2);
        add(jscrollpaneNPT);
        add(jButtonAddSinglePParent);
        add(jButtonAddAllPParents);
        add(jButtonRemoveSinglePParent);
        add(jButtonRemoveAllPParents);
        add(jButtonMoveUp);
        add(jButtonMoveDown);
        add(jscrollpaneAllParentsList);
        add(jscrollpanePartitionedParentsList);
       
        /* 
         * Lastly - if the model already has user selected partitioned parents, fill
         * them in on the second table.
         */
        List userModelNodes  = node.getCurrentPartitionedParentModelNodes();
        // Restores the node's saved partition parents in their saved order. A parent not in the
        // available list is skipped.
        if (userModelNodes != null && userModelNodes.size() > 0){
            for (int i = 0; i < userModelNodes.size(); i++) {
                ExtendedNode selectedParent = (ExtendedNode) userModelNodes.get(i);
                boolean removed = parentsListModel.removeElement(selectedParent);
                if(removed){
                    partitionedParentsListModel.addElement(selectedParent);
                    partitionParentNodes.add(selectedParent);
                }
               jListPartitionedParentsList.setSelectedIndex(partitionedParentsListModel.getSize());
            }
            updateAllowableButtons();
            updateAllTablesAndHeaders();
            
        }
    }
    
    /**
     * Rebuilt on every right-click. Each listener captures the column clicked this time, and
     * removeAll stops items and listeners from piling up.
     */
    public void constructPopupMenu(final int column){
    	jPopup.removeAll();
    	cutMenuItem = new JMenuItem("Cut");
    	copyMenuItem = new JMenuItem("Copy");
    	pasteMenuItem = new JMenuItem("Paste");
    	
    	jPopup.add(cutMenuItem);
    	jPopup.add(copyMenuItem);
        jPopup.add(new JSeparator());
    	jPopup.add(pasteMenuItem);
    	
    	/* Add action listeners */
    	cutMenuItem.addActionListener(new ActionListener(){

			// Cut copies a clone to the clipboard, then clears the cell. Clearing writes null,
			// which then reads as "".
			public void actionPerformed(ActionEvent e) {
				Object o = jtable.getModel().getValueAt(0, column);
				if(o instanceof ExtendedNodeFunction){
					ExtendedNodeFunction enf = (ExtendedNodeFunction) o;
					clipboardItem = (ExtendedNodeFunction) enf.clone();
					jtable.getModel().setValueAt(null, 0, column);
				}
					
				
			}
    		
    	});
    	
    	copyMenuItem.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				Object o = jtable.getModel().getValueAt(0, column);
				if(o instanceof ExtendedNodeFunction){
					ExtendedNodeFunction enf = (ExtendedNodeFunction) o;
					clipboardItem = (ExtendedNodeFunction) enf.clone();
				}
				
			}
    		
    	});
    	
    	pasteMenuItem.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if(clipboardItem != null){
					// Pasting clones again, so several pasted cells never share one function
					// object.
					jtable.setValueAt(clipboardItem.clone(), 0, column);
				}
				
			}
    		
    	});
    	
    }

    /**
     * The editor is modal, so execution resumes only after it closes. A null result leaves the
     * cell unchanged. A new function marks the dialog to force an update on Apply.
     */
    protected void jtableCellSelectionChanged(MouseEvent e, int column){
		Object o = jtable.getModel().getValueAt(0, column);
		EquationGC egc = new EquationGC(bn, node, parentDialog, true);
		/*
		 * If we already have functions defined for this cell the show it in the equation editor.
		 */
		if (o instanceof ExtendedNodeFunction) {
				ExtendedNodeFunction enf = (ExtendedNodeFunction)o;
				egc.configureGUIWithFunction(enf);				
		}

		egc.setParamLabels();
		egc.resizeContents();
		egc.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		/*
		 * Get the data back from the equation editor.
		 */
		ExtendedNodeFunction fromEditor = egc.getPartitionedFunction();
		if(fromEditor != null){
			jtable.setValueAt(fromEditor, 0, column);
			parentDialog.setForceUpdateOnIsApply(true);
		}
    }
    
    /**
     * This updates the data on all the arrays and the jtables themselves.
     */
    protected void updateAllTablesAndHeaders(){
    	partitionedTableModel.updateModelData();
    	rowHeaderTableModel.updateColumnNames();
    	
    	/* Reset the default column widths back to the original */
        TableColumnModel columnModel = jtable.getColumnModel();
        int count = columnModel.getColumnCount();
        for(int i = 0; i < count; i++){
            // Each structure change recreates the columns, so preferred and minimum widths are set
            // again every time.
            columnModel.getColumn(i).setPreferredWidth(100);
            columnModel.getColumn(i).setMinWidth(50);
        }
        
        /* Construct the column headers */        
        setupJTableColumnHeaders();    
        
        setupRowTableColumnHeader();        
        // The scroll pane is rebuilt because the table header may have been swapped for a
        // GroupableTableHeader. The old resizer is destroyed before a new one is attached to the
        // new pane.
        remove(jscrollpaneNPT);
        
        if(jtrhr != null) {
        	jtrhr.destroy();
        }
        
        jscrollpaneNPT = new JScrollPane(jtable);        
        jscrollpaneNPT.setRowHeaderView(jtableRowHeader);
    
        JTableHeader jtableheader = jtable.getTableHeader();
        jtableheader.setReorderingAllowed(false);
       
        JTableHeader corner = jtableRowHeader.getTableHeader();
        corner.setResizingAllowed(false);
        corner.setReorderingAllowed(false);
        // The row header's own header sits in the upper-left corner so it lines up with the
        // grouped column header.
        jscrollpaneNPT.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);
        
        jtrhr = new JTableRowHeaderResizer(jscrollpaneNPT);
        jtrhr.setEnabled(true);
        
        add(jscrollpaneNPT);    
        resizeContents();
    }
    
    /**
     * The single row-header column gets nested groups named after every partition parent but the
     * last, outermost first. The column's own header shows the last parent's name, set by
     * RowHeaderTableModel.updateColumnNames.
     */
    private void setupRowTableColumnHeader(){
    	// This method only applies when there are more than 1 parents.
    	if(this.partitionParentNodes.size() > 1){
	        TableColumnModel rowTableColumnModel = jtableRowHeader.getColumnModel();
	        GroupableTableHeader rowTableColumnHeader = new GroupableTableHeader(rowTableColumnModel);
	        jtableRowHeader.setTableHeader(rowTableColumnHeader);
	        
	        ExtendedNode parent = (ExtendedNode)partitionParentNodes.get(0);
	        ColumnGroup headgroup = new ColumnGroup(parent.getName().getShortDescription());
	        rowTableColumnHeader.addColumnGroup(headgroup);
	        
	        ColumnGroup lastgroup = headgroup;
	        /* Fill in the grouping in the middle of the header */
	        for(int i = 1; i < partitionParentNodes.size() - 1; i++){
	           parent = (ExtendedNode)partitionParentNodes.get(i); 
	           ColumnGroup nextGroup = new ColumnGroup(parent.getName().getShortDescription());
	           lastgroup.add(nextGroup);
	           lastgroup = nextGroup;
	        }
	        
	        /* Bind the last column to the last node's name */        
	        lastgroup.add(rowTableColumnModel.getColumn(0));
    	}
    }
    
    /**
     * Grouped headers are used only with more than one partition parent. With one parent the plain
     * column names, which are that parent's states, are enough. The counter and the last parent's
     * column count must be set before the recursion reads them.
     */
    private void setupJTableColumnHeaders(){
    	// This is the main method for when there are more than 1 partitioned parents.
        if(this.partitionParentNodes.size() > 1){
        	
            GroupableTableHeader columnheader = new GroupableTableHeader(jtable.getColumnModel());
            nptTableColumnModel = jtable.getColumnModel();
            jtable.setTableHeader(columnheader);            
            universalTableheadercelCounter=0;            
            numberOfColumnsForLastParent = ((ExtendedNode)partitionParentNodes.get(partitionParentNodes.size()-1)).getExtendedStates().size(); 

            /*
             * Fill in all the others recursivly.
             */
            ExtendedNode parentNode = (ExtendedNode)partitionParentNodes.get(0);
            List columngroups = buildRecursiveColumnHeader(parentNode,null,0);
            for(int i=0; i<columngroups.size(); i++) {
            	ColumnGroup group = (ColumnGroup)columngroups.get(i);
            	columnheader.addColumnGroup(group);
            }
            
            TableColumnModel tcm = jtable.getColumnModel(); 
            TableColumn tc = tcm.getColumn(0); 
            tc.setResizable(true); 
            tc.enableResizedPosting();
        }
    }
    
    /*
     * This is the main recursion loop that fills in the columns headers for the JTA matrix header.
     */
	private List buildRecursiveColumnHeader(ExtendedNode enode, ColumnGroup parentGroup, int parentListIndex){
		List columnGroups = null;
		/* This is only set when being called from the first intialisation */
		if(parentGroup == null){
			columnGroups = new ArrayList();   
		}
		
		/*
		 * First lets setup the states for this node, put them into column groups,
		 * and then deal with the children nodes recursivly.
		 */
		List extendedStates = enode.getExtendedStates();
        for(int i = 0; i < extendedStates.size(); i++){
            ExtendedState estate = (ExtendedState) extendedStates.get(i);
            ColumnGroup stateName = null;
            if(enode.getClass().equals(IntegerIntervalEN.class)){
                Range r = estate.getRange();
                int lower = (int)r.getLowerBound();
                int upper = (int)r.getUpperBound();
                if(upper==lower){
                    stateName = new ColumnGroup(String.valueOf(lower));
                }else{
                    stateName = new ColumnGroup(new String(lower+" - "+upper));
                }
            }else{
                stateName = new ColumnGroup(estate.getName().getShortDescription());
            }
            
            /* Add the states to the globale column group if called from the
             * intialization
             */
            if(parentGroup == null){
                columnGroups.add(stateName);
            }else{
            	parentGroup.add(stateName);
            }
            
            
            int nextParentIndex = parentListIndex + 1;            
            /* If the next parent is the last one, go back, otherwise we need get another one.
             */            
            if(nextParentIndex== partitionParentNodes.size()-1){                
                for(int k = 0; k < this.numberOfColumnsForLastParent; k++){
                    stateName.add(nptTableColumnModel.getColumn(universalTableheadercelCounter++));
                }
            }else{
            	ExtendedNode nextParent = (ExtendedNode)partitionParentNodes.get(nextParentIndex);
                buildRecursiveColumnHeader(nextParent,stateName,nextParentIndex);
            }	
        }
        
        return columnGroups;
        
	}

    /**
     * Always takes element 0 because the list shrinks on each pass. The loop count is fixed at the
     * starting size.
     */
    protected void jButtonRemoveAllPParents_actionPerformed(ActionEvent e){
        try {
            int numberOfParentElements  = partitionedParentsListModel.getSize() ;
            for(int i=0; i<numberOfParentElements;i++){
                ExtendedNode selectedParent = (ExtendedNode)partitionedParentsListModel.get(0);
                boolean removed = partitionedParentsListModel.removeElement(selectedParent); 
                if(removed){
                    partitionParentNodes.remove(selectedParent);
                    parentsListModel.addElement(selectedParent);
                    parentDialog.setForceUpdateOnIsApply(true);
                }
            }
           jListAllParentsList.setSelectedIndex(parentsListModel.getSize());
           updateAllowableButtons();
           updateAllTablesAndHeaders();          
           resizeContents();
        }catch(ArrayIndexOutOfBoundsException e1){
            //Do nothing.
        }
    }
    
    protected void jButtonRemoveSinglePParent_actionPerformed(ActionEvent e){
        try {
	        ExtendedNode selectedParent = (ExtendedNode)jListPartitionedParentsList.getSelectedValue();
	        boolean removed = partitionedParentsListModel.removeElement(selectedParent); 
	        if(removed){
	            partitionParentNodes.remove(selectedParent);
	            parentsListModel.addElement(selectedParent);
	            parentDialog.setForceUpdateOnIsApply(true);
	        }
	       jListAllParentsList.setSelectedIndex(parentsListModel.getSize());
	       
	       updateAllowableButtons();
	       updateAllTablesAndHeaders();	       
	       resizeContents();
        }catch(ArrayIndexOutOfBoundsException e1){
            //Do nothing.
        }
    }
    
    /**
     * Same pattern as remove-all: element 0 is taken each time from a shrinking list.
     */
    protected void jButtonAddAllPParents_actionPerformed(ActionEvent e){
        try {       
            int numberOfParentElements = parentsListModel.getSize();
            for(int i=0; i<numberOfParentElements;i++){
                ExtendedNode selectedParent = (ExtendedNode)parentsListModel.get(0);            
                boolean removed = parentsListModel.removeElement(selectedParent);
                if(removed){
                    partitionedParentsListModel.addElement(selectedParent);
                    partitionParentNodes.add(selectedParent);
                    parentDialog.setForceUpdateOnIsApply(true);
                }
            }
            jListPartitionedParentsList.setSelectedIndex(partitionedParentsListModel.getSize());
            updateAllowableButtons();
            updateAllTablesAndHeaders(); 
            resizeContents();
            
        }catch(ArrayIndexOutOfBoundsException e1){
            //Do nothing.
        }
    }
    
    protected void jButtonAddSinglePParent_actionPerformed(ActionEvent e){
        try {
	        ExtendedNode selectedParent = (ExtendedNode)jListAllParentsList.getSelectedValue();
	        boolean removed = parentsListModel.removeElement(selectedParent);
	        if(removed){
	            partitionedParentsListModel.addElement(selectedParent);
	            partitionParentNodes.add(selectedParent);
	            parentDialog.setForceUpdateOnIsApply(true);
	        }
	        jListPartitionedParentsList.setSelectedIndex(partitionedParentsListModel.getSize());
	        updateAllowableButtons();
	        updateAllTablesAndHeaders(); 
	        resizeContents();
        }catch(ArrayIndexOutOfBoundsException e1){
            //Do nothing.
        }       
    }

    /**
     * Swaps in both the list model and partitionParentNodes so the two stay in the same order.
     * That order decides the column layout. The new indices are collected so the moved items stay
     * selected.
     */
    protected void jButtonMoveUp_actionPerformed(ActionEvent e){
    	try{
    		Object[] selectedParents = jListPartitionedParentsList.getSelectedValues();
    		List selectedIntegers = new ArrayList();
    		for(int i=0; i < selectedParents.length; i++){
	        	ExtendedNode selParent = (ExtendedNode)selectedParents[i];
	        	int index = partitionedParentsListModel.indexOf(selParent);
	        	ExtendedNode swapParent = (ExtendedNode)partitionedParentsListModel.get(index-1);
	        	if(index > 0){
	        		partitionedParentsListModel.setElementAt(selParent, index - 1);
	        		partitionParentNodes.set(index -1, selParent);
	        		partitionedParentsListModel.setElementAt(swapParent, index);
	        		partitionParentNodes.set(index, swapParent);
	        		
	        		selectedIntegers.add(new Integer(index-1));
	        		parentDialog.setForceUpdateOnIsApply(true);
	        	}else{
	        		selectedIntegers.add(new Integer(index));
	        	}
    		}
    		
        	/* Reset the selected indicies to the new locations */
        	int[] newSelectedIndicies = new int[selectedIntegers.size()];
        	for(int j=0; j < selectedIntegers.size(); j++){
        		newSelectedIndicies[j] = ((Integer)selectedIntegers.get(j)).intValue(); 	
        	}        	
        	jListPartitionedParentsList.setSelectedIndices(newSelectedIndicies);
        	this.updateAllTablesAndHeaders();

    	}catch(ArrayIndexOutOfBoundsException e1){
    		//Do nothing.
    	}
    	
    }

    /**
     * Mirror of move-up. Both lists are swapped in lockstep and the selection follows the moved
     * items.
     */
    protected void jButtonMoveDown_actionPerformed(ActionEvent e){
    	try{
    		Object[] selectedParents = jListPartitionedParentsList.getSelectedValues();
    		List selectedIntegers = new ArrayList();
    		for(int i=0; i < selectedParents.length; i++){
	        	ExtendedNode selParent = (ExtendedNode)selectedParents[i];
	        	int index = partitionedParentsListModel.indexOf(selParent);
	        	ExtendedNode swapParent = (ExtendedNode)partitionedParentsListModel.get(index+1);        	
	        	if(index < partitionedParentsListModel.size()-1){
	        		partitionedParentsListModel.setElementAt(selParent, index + 1);
	        		partitionParentNodes.set(index + 1, selParent);
	        		partitionedParentsListModel.setElementAt(swapParent, index);
	        		partitionParentNodes.set(index, swapParent);
	        		selectedIntegers.add(new Integer(index+1));
	        		parentDialog.setForceUpdateOnIsApply(true);
	        	}else{
	        		selectedIntegers.add(new Integer(index));
	        	}
    		}
    		
       	    /* Reset the selected indicies to the new locations */
        	int[] newSelectedIndicies = new int[selectedIntegers.size()];
        	for(int j=0; j < selectedIntegers.size(); j++){
        		newSelectedIndicies[j] = ((Integer)selectedIntegers.get(j)).intValue(); 	
        	}        	
        	jListPartitionedParentsList.setSelectedIndices(newSelectedIndicies);
    	    
        	this.updateAllTablesAndHeaders();
    	}catch(ArrayIndexOutOfBoundsException e1){
    		//Do nothing.
    	}
    }

    /*
     * Sets which buttons are enabled based on the selected lists.
     */
    private void updateAllowableButtons(){
        	int numberOfParentsAvailable = parentsListModel.getSize();
        	int numberOfPartitionTableParents = partitionedParentsListModel.getSize();
        	if(numberOfParentsAvailable > 0){
                jButtonAddSinglePParent.setEnabled(true);
                jButtonAddAllPParents.setEnabled(true);
        	}else{
                jButtonAddSinglePParent.setEnabled(false);
                jButtonAddAllPParents.setEnabled(false);
        	}
        	
        	if(numberOfPartitionTableParents > 0){
                jButtonRemoveSinglePParent.setEnabled(true);
                jButtonRemoveAllPParents.setEnabled(true);
        	}else{
                jButtonRemoveSinglePParent.setEnabled(false);
                jButtonRemoveAllPParents.setEnabled(false);
        	} 
    }
    
    /*
     * Resize all of the contents of the page.
     */
    public void resizeContents() {
    	
      boolean notDDnode = true;
      if(node instanceof ContinuousEN){
        if(((ContinuousEN) node).isDynamicallyDiscretisable()) {
          notDDnode = false;
        }
      }
      
      
       if (preResizeCodeProcessing()) {

           /*
          * At all times, use a standard border spacing.
          */
         final int OFFSET = 10;

         /*
          * Work out the number of pixels we could possibly use.
          */
         final int PANEL_WIDTH = getPanelWidth();
         final int PANEL_HEIGHT = getPanelHeight();

         final int ROW_HEIGHT = 20;
         final int LIST_HEIGHT = 100;
         final int BUTTON_WIDTH = 120;
         final int BUTTON_HEIGHT = ROW_HEIGHT;
         // Four buttons with five gaps fill the list height: (100 - 4*20)/5 = 4, and 5*4 + 4*20 =
         // 100.
         final int BUTTON_GAP = (LIST_HEIGHT-4*BUTTON_HEIGHT)/5;



         /*
          * Resize the instructions text area to fit its text.
          */
         int yPos  = OFFSET;
         jTextAreaInstructions.reshape(OFFSET, yPos , PANEL_WIDTH - (2 * OFFSET),

                                  ROW_HEIGHT);

         resizeTextAreaforText(jTextAreaInstructions);
         
         
         /*
          * Layout the components horizontally like this:
          * list [10 gap] buttons [10 gap] list [10 gap] move buttons
          */
         yPos = getBottom(jTextAreaInstructions) + OFFSET;
         int xPos  = OFFSET;
         // The two lists split the width left after five offsets, the button column and the move
         // icon. For example, a 600-pixel panel with a 20-pixel icon gives (600 - (50 + 120 +
         // 20))/2 = 195 each.
         int listwidth = (PANEL_WIDTH - (5*OFFSET + BUTTON_WIDTH + moveUpPressed.getIconWidth()))/2;
         jscrollpaneAllParentsList.reshape(xPos, yPos, listwidth, LIST_HEIGHT);

         xPos = getRight(jscrollpaneAllParentsList) + OFFSET;
         /*
          * Vertically put the buttons in the center of the list boxes
          */
         int yPosTemp = yPos + BUTTON_GAP;
         jButtonAddSinglePParent.reshape(xPos, yPosTemp,BUTTON_WIDTH,BUTTON_HEIGHT);
         yPosTemp = getBottom(jButtonAddSinglePParent) + BUTTON_GAP;
         jButtonAddAllPParents.reshape(xPos, yPosTemp,BUTTON_WIDTH,BUTTON_HEIGHT);
         yPosTemp = getBottom(jButtonAddAllPParents) + BUTTON_GAP;
         jButtonRemoveAllPParents.reshape(xPos, yPosTemp,BUTTON_WIDTH,BUTTON_HEIGHT);
         yPosTemp = getBottom(jButtonRemoveAllPParents) + BUTTON_GAP;
         jButtonRemoveSinglePParent.reshape(xPos, yPosTemp,BUTTON_WIDTH,BUTTON_HEIGHT);
         
         xPos = getRight(jButtonAddSinglePParent) + OFFSET;
         jscrollpanePartitionedParentsList.reshape(xPos, yPos, listwidth, LIST_HEIGHT);
         xPos = getRight(jscrollpanePartitionedParentsList) + OFFSET;
         jButtonMoveUp.reshape(xPos, yPos,moveUpPressed.getIconWidth(), moveUpPressed.getIconHeight());
         jButtonMoveDown.reshape(xPos, yPos + moveUpPressed.getIconHeight()+2,
        		 moveDownPressed.getIconWidth(), moveDownPressed.getIconHeight());
         /*
          * Resize the instructionsLabel 2, positioned below the two lists.
          */
         yPos = getBottom(jscrollpanePartitionedParentsList) + OFFSET;
         jLabelInstructions2.reshape( OFFSET, yPos , 300, ROW_HEIGHT);
	
	        
         /*
          * Resize the NPT table pane.
          */
        yPos = getBottom(jLabelInstructions2);
        int rows = 2;
        if(partitionedParentsListModel.size()>0){
            rows += partitionedParentsListModel.size();
        }
        // Two rows plus one per partition parent, 20 pixels each, plus 100. For example, three
        // parents give 5*20 + 100 = 200.
        int TABLE_HEIGHT = (rows * ROW_HEIGHT) + 100;
        jscrollpaneNPT.reshape(OFFSET, yPos, PANEL_WIDTH - (2 * OFFSET), TABLE_HEIGHT);

       

       }
       // The whole layout runs again whenever postResizeProcessing returns true.
       if (postResizeProcessing()) {
           resizeContents();
       }
    }
    
    /**
     * No action required.
     */
    public void destroy() {


    }
    
    /**
     * Check whether the user has entered an expression for all cells
     * in the partitioned table, and collect them into the function list.
     *
     * @return boolean True if every cell in the table holds
     * a function with parameters; false otherwise.
     */
    public boolean isDataComplete() {
    	
    	// functionList is rebuilt on every call in column order, so entry i belongs to state
    	// combination i. commitData passes it on in that order. A cell counts only if it holds a
    	// function with at least one parameter.
    	functionList = new ArrayList();
        TableModel tm = jtable.getModel();
        boolean allPresent = true;
        
        for(int i = 0; i < noOfStateCombinations; i++){ 
        	Object o = tm.getValueAt(0, i);
            if (o instanceof ExtendedNodeFunction){
            	ExtendedNodeFunction enf = (ExtendedNodeFunction)o; 
            	if(enf != null && enf.getParameters().size() > 0){
            		functionList.add(o);
            	}else{
            		allPresent = false;
            	}
            }else{
            	allPresent = false;
            }
        }        
        return allPresent;
   }

    /**
     * Restore defaults.
     *
     * @return boolean
     */
    public boolean resetDefaults() {
      
      /*  
       * Copy the default functions of the node into its current functions.
       */
      List defExNoFuns = this.node.getDefaultPartitionedModelNodeFunctions();
      List newExNoFuns = new ArrayList();
      for(int i=0; i<defExNoFuns.size(); i++){
          ExtendedNodeFunction exNoFun = (ExtendedNodeFunction) defExNoFuns.get(i);
          ExtendedNodeFunction newExNoFun = (ExtendedNodeFunction) exNoFun.clone();
          newExNoFun.setType(1);
          newExNoFuns.add(newExNoFun);
      }
      this.node.setCurrentPartitionedModelNodeFunctions(newExNoFuns);
    
      /* Restore the default parents */
      /* First remove any current partitioned models from the second list */    
          int numberOfParentElements  = this.partitionedParentsListModel.getSize() ;
          for(int i=0; i<numberOfParentElements;i++){
              ExtendedNode selectedParent = (ExtendedNode)this.partitionedParentsListModel.get(0);
              boolean removed = partitionedParentsListModel.removeElement(selectedParent); 
              if(removed){
                  partitionParentNodes.remove(selectedParent);
                  parentsListModel.addElement(selectedParent);
              }
          }  
      
      /* Now set the default parents */
      List defaultNodes = node.getDefaultPartitionedParentModelNodes();
      List defaultCopies = new ArrayList();
      for(int i = 0; i < defaultNodes.size(); i++){
          defaultCopies.add(defaultNodes.get(i));
      }
      node.setCurrentPartitionedParentModelNodes(defaultCopies);
      
      /* Set the default parents into the selected list */
      List userModelNodes  = node.getCurrentPartitionedParentModelNodes();
      for (int i = 0; i < userModelNodes.size(); i++) {
              ExtendedNode selectedParent = (ExtendedNode) userModelNodes.get(i);
              boolean removed = parentsListModel.removeElement(selectedParent); 
              if(removed){
                  partitionedParentsListModel.addElement(selectedParent);
                  partitionParentNodes.add(selectedParent);
              }
             jListPartitionedParentsList.setSelectedIndex(partitionedParentsListModel.getSize());  
      }
      
      // The columns are rebuilt for the default parents before the cells are cleared and refilled
      // by index. This keeps the stored functions aligned with the new combinations.
      this.updateAllowableButtons();
      this.updateAllTablesAndHeaders();
      
      /* Reset the current table back to nothing */
      for(int i = 0; i < jtable.getColumnCount(); i++){
          jtable.setValueAt(null, 0, i);
      }
      
      /* Now go and set it to the current NPT, after changing the default
       * functions to current functions.
       */
      List newCurrents = node.getCurrentPartitionedModelNodeFunctions();
      for(int i=0; i<newCurrents.size(); i++){
          ExtendedNodeFunction enf = (ExtendedNodeFunction) newCurrents.get(i);
          jtable.setValueAt(enf,0, i);
      }                      
      return true;

    }

    /**
     * Set the current NPT as the default.
     *
     * @return boolean True - if the defaults are set;
     * false if one or more parameters were missing
     * and it was necessary to abort the operation.
     */
    public boolean setAsDefaults() {

       /*
        * This method should set the current NPT as the default NPT.
        * 
        * First thing that needs to be done is to grab all the data from the right
        * hand table and save them to the default table.
        */
      boolean isOK = this.commitData();
      if (isOK) {
    	  List exNoFuns = node.getCurrentPartitionedModelNodeFunctions();
          List newExNoFuns = new ArrayList();
          for(int i=0; i<exNoFuns.size(); i++){
              ExtendedNodeFunction exNoFun = (ExtendedNodeFunction) exNoFuns.get(i);
              ExtendedNodeFunction newExNoFun = (ExtendedNodeFunction) exNoFun.clone();
              newExNoFun.setType(0);
              newExNoFuns.add(newExNoFun);
          }
          node.setDefaultPartitionedModelNodeFunctions(newExNoFuns);
          List newDefaults = new ArrayList();
          for(int i = 0; i < node.getCurrentPartitionedParentModelNodes().size(); i++){
              ExtendedNode exn = (ExtendedNode) node.getCurrentPartitionedParentModelNodes().get(i);
              newDefaults.add(exn);
          }
          node.setDefaultPartitionedParentModelNodes(newDefaults);
          return true;
      } else {
        return false;
      }
    }
    
    /**
     * Check that expressions are present for all cells and apply them
     * to the node as partitioned expressions.
     *
     * @return boolean True if the expressions were applied;
     * false otherwise.
     */
    public boolean commitData() {

        // Nothing reaches the node unless every cell has an expression. Otherwise an error dialog
        // is shown and false is returned.
        if (isDataComplete()) {
        	try {
        		Component c = ( (PluginNPTEditor) parentDialog).getSitsOnComponent();
        		JDialog jd = null;
        		// Walks up the component tree to the enclosing JDialog so the warning is centred
        		// on it. jd stays null if there is none.
        		while (c.getParent() != null) {
        			c = c.getParent();
        			if (c instanceof javax.swing.JDialog) {
        				jd = (javax.swing.JDialog) c;
        				break;
        			}
        		}
              JDialog parentD = jd;
              
              int numberOfCells = bn.getNumberOfCellsForNPT(node);
              
              List parentNodes = bn.getParentNodes(node);
              int numParents = parentNodes.size();
              
              boolean notDDnode = true;
              if(node instanceof ContinuousEN){
                if(((ContinuousEN) node).isDynamicallyDiscretisable()) {
                  notDDnode = false;
                }
              }
        		// The size warning needs all three conditions: more than 2500 cells, at least 4
        		// parents, and a node that is not dynamically discretisable. With DEFAULT_OPTION
        		// the only button continues. Only closing the dialog aborts the commit.
        		if((numberOfCells  > MAX_NUMBER_CELLS_BEFORE_WARNING) && (numParents >= MAX_NUMBER_PARENT_NODES) && notDDnode){
                	String parents = "parents";
        			if(numParents  == 1){
        				parents = "parent";
        			}
        			
        			int carryOn = JOptionPane.showConfirmDialog(parentD,
        					"The current node has " + numParents + " " + parents + " and its NPT has " + numberOfCells
        					+ " cells. \nIf possible, use binary factorisation, reduce the number of states on this node and its parents.",
        					"", JOptionPane.DEFAULT_OPTION,
        					JOptionPane.WARNING_MESSAGE);

        			if (carryOn == JOptionPane.CLOSED_OPTION) {
        				return false;
        			}              
        		}
            int PCount = 0;
            PCount = bn.getConParentsNumber(node);           
            int DDcount = 0;
            // Parents that are dynamically discretisable or connectable inputs are counted only
            // when the node has more than two continuous parents. The count feeds the binary
            // factorisation notice below.
            if (PCount > 2) {
                List ppnodes = bn.getParentNodes(node);
                for (int p = 0; p < ppnodes.size();p++) {
                    ExtendedNode pnode = ((ExtendedNode)ppnodes.get(p));
                    if (pnode instanceof ContinuousEN && (((ContinuousEN)pnode).isDynamicallyDiscretisable() || ((ContinuousEN)pnode).isConnectableInputNode() )) {
                        DDcount++;
                    }
                }
            }
          // Parents are passed in list order and functions in column order, which is the same
          // order the columns were generated in.
          node.setNPTpartitionedExpressions(this.partitionParentNodes, functionList);
          node.setNptReCalcRequired(true);
          
          if (
                  (node instanceof ContinuousEN)
                  && DDcount > 2
                  && ((node.getExpression() != null)||(node.getPartitionedExpressions()!= null && PCount > 2))
                  && !(node instanceof RankedEN)
                  && ((ContinuousEN)node).isDynamicallyDiscretisable()

                  ) {
              
              // Function mode 2 gets the partitioned-expression notice. Other modes are checked
              // for complex functions first.
              if(node.getFunctionMode() == 2){
                  JOptionPane.showMessageDialog(null, "Node contains partitioned expression that will not be binary factorized.\nIf calculation slow consider factorizing manually.\n\nRisk Object: " + bn.getName()+" Node:  " + node.getName().getShortDescription(), "Binary Factorization", JOptionPane.INFORMATION_MESSAGE);
              }
              else{
                 boolean containsNonBFfunction = false;
                 containsNonBFfunction =  ((ContinuousEN) node).checkExpressionToDetectComplexFunction();              
                 if(containsNonBFfunction) {
                   JOptionPane.showMessageDialog(null, "Node contains complex expression  [such as exp(), cos() etc.] that will not be binary factorized.\nIf calculation slow consider factorizing manually.\n\nRisk Object: " + bn.getName()+" Node:  " + node.getName().getShortDescription(), "Binary Factorization", JOptionPane.INFORMATION_MESSAGE);
                }
              }
            }
          	  
              bn.restartSavedPriors();
          	  
              
          
            if ( (parentDialog instanceof PluginNPTEditor)) {
                  PluginNPTEditor nptEditor = (PluginNPTEditor) parentDialog;
                  List children = bn.getChildNodes(node);
                  // Every child is marked as needing its NPT recalculated.
                  for(int i=0; i<children.size(); i++){
                      ExtendedNode childNode = (ExtendedNode)children.get(i);
                      childNode.setNptReCalcRequired(true);
                      try {
                     	 node.setNPTpartitionedExpressions(this.partitionParentNodes, functionList);
                       }catch(Exception e) {
                           	 JOptionPane.showMessageDialog(parentD,"There was a problem generating the NPT: " + e  , "Expression Error", JOptionPane.ERROR_MESSAGE);
                           	 e.printStackTrace(Environment.err());
                       }  
                  }
              }
              	resizeContents();
              	((PluginNPTEditor)parentDialog).setFailedLastExpression(false);
              	return true;
            } catch (Exception e) {
            	((PluginNPTEditor)parentDialog).setFailedLastExpression(true);
              JOptionPane.showMessageDialog(this, "There was a problem generating the NPT: " + e  , "Expression Error", JOptionPane.ERROR_MESSAGE);
              e.printStackTrace(Environment.err());
              return false;
            }

        }
        else {
            JOptionPane.showMessageDialog(this, "Expressions have not been supplied for all of the selected\nstate combinations. Please enter the missing expression(s)\nand press 'Apply' again.", "Expression(s) Missing", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    /**
     * Gets a list of the model parents used to show the partitioned table.
     * @return the parents in the partitioned parents list
     */
    protected List getSelectedParentModelNodes(){
        List modelParents = new ArrayList();
        for(int i = 0; i < partitionedParentsListModel.size(); i++){
            modelParents.add(partitionedParentsListModel.get(i));
        }
        return modelParents;
    }
    
    /**
     * Get the table data
     * @return the partitioned table model
     */
    protected PartitionedTableModel getTableData(){
    	return partitionedTableModel;
    }
    
    protected List getStoredParentNodes(){
    	return parentNodes;
    }
    
   
    
    /**
     * Takes over another editor's selection and cells only when both have the same parents,
     * compared by count and membership but not order.
     */
    public void updateState(PartitionedTableEditor pte){
    	//Make sure the same parents are being used.
    	List cachedParents = pte.getStoredParentNodes();
		if(cachedParents.size() != parentNodes.size()){
			return;
		}else{
			for(int i=0; i < parentNodes.size(); i++){
				if(!cachedParents.contains(parentNodes.get(i))){
					return;
				}
			}
		}
    	    	
    	/* 
         * First remove any choosen model parents from the second list 
         */ 
    	List partModelNodes = pte.getSelectedParentModelNodes();
        int numberOfParentElements = this.partitionedParentsListModel.getSize();
        for(int i=0; i<numberOfParentElements;i++){
        	ExtendedNode selectedParent = (ExtendedNode)partitionedParentsListModel.get(0);
        	boolean removed = partitionedParentsListModel.removeElement(selectedParent); 
            if(removed){
                partitionParentNodes.remove(selectedParent);
                parentsListModel.addElement(selectedParent);
            }
        } 
    	
        jListAllParentsList.setSelectedIndex(parentsListModel.getSize());
        
        for (int i = 0; i < partModelNodes.size(); i++) {
        	ExtendedNode selectedParent = (ExtendedNode) partModelNodes.get(i);
            boolean removed = parentsListModel.removeElement(selectedParent); 
            if(removed){
                partitionedParentsListModel.addElement(selectedParent);
                partitionParentNodes.add(selectedParent);
            }
        }
        
        jListPartitionedParentsList.setSelectedIndex(partitionedParentsListModel.getSize());
        
        updateAllowableButtons();
        updateAllTablesAndHeaders();        
        resizeContents();
        
        /* 
         * Finally set the values into the table.
         */
        PartitionedTableModel ptm = pte.getTableData();
        // Cells are copied only when the column counts match. Empty cells, which read as "", are
        // skipped, and the rest are cloned so the two editors share no functions.
        if(ptm.getColumnCount() == partitionedTableModel.getColumnCount()){
        	for(int i=0; i < partitionedTableModel.getColumnCount(); i++){
        		Object ob = ptm.getValueAt(0, i);
        		if(!ob.equals("")){
        			partitionedTableModel.setValueAt(((ExtendedNodeFunction)ob).clone(),  0, i);
        		}
        	}
        }	
	  }

    
    class PartitionedTableModel extends AbstractTableModel {

      /**
       * Its length is the column count. It stays empty until updateModelData runs with at least
       * one parent.
       */
      String[] bottonColumnNames = {};
      List currentFunctionEntries = null;
      /**
       * Parents in use when the cells were last filled. Old entries are mapped onto new columns
       * from this list.
       */
      List userChoosenModelNodesAtLastUpdate = null;
      private Object data[][];
      
      /**
       * Built while partitionParentNodes is still empty, so this gives one combination and zero
       * columns until updateModelData runs.
       */
      PartitionedTableModel() {        
    	  bottonColumnNames = new String[0];
          int noOfCombinations = 1;
          /*
           * Adjust the number of columns for the selected parents.
           */
          for(int i = 0; i < partitionParentNodes.size(); i++){
            ExtendedNode tmpNode = (ExtendedNode) partitionParentNodes.get(i);
            noOfCombinations = noOfCombinations * tmpNode.getExtendedStates().size();
          }
          noOfStateCombinations = noOfCombinations;
          data = new Object[1][noOfCombinations];
      }
      
      public int getColumnCount() {
          return bottonColumnNames.length;
      }

      public int getRowCount() {
        return 1;
      }

      /**
       * Empty cells read as "" rather than null. Callers tell filled cells apart with instanceof
       * ExtendedNodeFunction or equals("").
       */
      public Object getValueAt(int row, int col) {
    	if(data[row][col] != null){
            return data[row][col];
    	}else{
    		return "";
    	}
        
      }

      /**
       * Every cell write is mirrored into currentFunctionEntries at the same index; a shorter
       * list is first padded with nulls up to col, then the entry at col is replaced. Null is
       * stored as well and reads back as "".
       */
      public void setValueAt(Object o, int row, int col) {
    	data[row][col] = o;
        fireTableCellUpdated(row, col);
        /* Now store in the list of expressions */
        while(currentFunctionEntries.size() <= col){
        	currentFunctionEntries.add(null);
        }
        currentFunctionEntries.set(col, o);
        
      }

      public String getColumnName(int col) { 
        return bottonColumnNames[col];
      } 
      
      public Class getColumnClass(int c){
        return String.class;
      }
     
      
      /**
       * Rebuilds the columns for the current partition parents. An empty selection yields zero
       * columns and returns before the last parent is read, since get(size() - 1) would fail.
       * Otherwise data is reallocated, which clears every cell, and configureForCurrentModelNodes
       * refills it. The snapshot of the previous parents must still be the old one during that
       * call and is refreshed only afterwards.
       */
      public void updateModelData(){
      	
    	if(partitionParentNodes.size() <= 0){
    		bottonColumnNames = new String[0];
    		fireTableStructureChanged();
    		return;
    	}
    	  
    	boolean initaliseUserChoosen = false;
    	if(userChoosenModelNodesAtLastUpdate == null){
    		initaliseUserChoosen = true;
    		userChoosenModelNodesAtLastUpdate = new ArrayList();
    	}
      	int noOfCombinations = 1;
        /*
         * Adjust the number of columns for the selected parents.
         */
        for(int i = 0; i < partitionParentNodes.size(); i++){
          ExtendedNode tmpNode = (ExtendedNode) partitionParentNodes.get(i);
          noOfCombinations = noOfCombinations * tmpNode.getExtendedStates().size();
          /* If user has just completed selecting the parents, add them to the list of
           * user choosen model nodes at last update.
           */
          if(initaliseUserChoosen){
        	  userChoosenModelNodesAtLastUpdate.add(tmpNode);
          }
        }
        noOfStateCombinations = noOfCombinations;
        data = new Object[1][noOfCombinations];
                
        
        /* Restructure the column headers */
        int numberOfColumnMinusLast = 1;
        for(int i = 0; i < partitionParentNodes.size()-1; i++){
        	ExtendedNode partitionNode = (ExtendedNode)partitionParentNodes.get(i);
        	int numbOfStates = partitionNode.getExtendedStates().size();
        	numberOfColumnMinusLast *= numbOfStates;
        }
        
        ExtendedNode lastPartitonNode = (ExtendedNode)partitionParentNodes.get(partitionParentNodes.size()-1);
        List lastPartitionNodeExtededStates = lastPartitonNode.getExtendedStates();
        int lastNodeNumberOfStates = lastPartitionNodeExtededStates.size();
        
        bottonColumnNames = new String[numberOfColumnMinusLast * lastNodeNumberOfStates];
        
        int totalCounter = 0;
        for(int block = 0; block < numberOfColumnMinusLast; block++ ){
        	for(int j=0; j < lastPartitionNodeExtededStates.size();j++){
        		 ExtendedState state = (ExtendedState) lastPartitionNodeExtededStates.get(j);
                 String stateName = state.getName().getShortDescription();
                 // Exact class match, so subclasses of IntegerIntervalEN use the state name
                 // instead. Bounds are cast to int. A single-value interval shows one number, e.g.
                 // "3"; otherwise the range is shown, e.g. "1 - 5".
                 if(lastPartitonNode.getClass().equals(IntegerIntervalEN.class)){
                     Range r = state.getRange();
                     int lower = (int)r.getLowerBound();
                     int upper = (int)r.getUpperBound();
                     if(upper == lower){
                         stateName = String.valueOf(lower);
                     }else{
                    	 stateName = new String(lower +" - " +upper);
                     }
                 }
                 bottonColumnNames[totalCounter++] = stateName;
        	}
        }
        
        /* Set the current model */         
        configureForCurrentModelNodes();
        
        userChoosenModelNodesAtLastUpdate = new ArrayList();
        for(int i = 0; i < partitionParentNodes.size(); i++){
            ExtendedNode tmpNode = (ExtendedNode) partitionParentNodes.get(i);
            userChoosenModelNodesAtLastUpdate.add(tmpNode);
        }
        
        fireTableStructureChanged();
      }
      
      private boolean areSelectedParentsSameAsStoredParents(){
    	  boolean toReturn = true;
    	  if(partitionParentNodes.size() == node.getCurrentPartitionedParentModelNodes().size()){
    		  for(int i=0; i < partitionParentNodes.size();i++){
    			  ExtendedNode exn = (ExtendedNode)partitionParentNodes.get(i);
    			  if(!node.getCurrentPartitionedParentModelNodes().contains(exn)){
    				  toReturn = false;
    			  }
    		  }
    	  }else{
    		  toReturn = false;
    	  }
    	  return toReturn;
      }
      
      /**
       * Fills the cells after the parent selection or its order changed. The first call loads the
       * node's stored functions. Later calls carry entries made under the previous selection over
       * to the new columns.
       */
      private void configureForCurrentModelNodes(){
    	  /*
          * Fills the table values for the currently selected parents, carrying
          * over entries from the previous parent selection where they match.
          */
          List modelNodes = partitionParentNodes;
          int noOfUserCombinations = 1;
          for(int i = 0; i < modelNodes.size(); i++){              
              ExtendedNode tmpNode = (ExtendedNode) modelNodes.get(i);
              noOfUserCombinations =  (noOfUserCombinations * tmpNode.getExtendedStates().size());   
          }
          
          // currentFunctionEntries is null only on the first call. Stored functions beyond the
          // number of columns are ignored, and missing ones leave cells empty.
          if(currentFunctionEntries == null){
        	  /* First time in, load the node's current functions.*/
        	  currentFunctionEntries = new ArrayList();
        	  List stateCombinationExNodeFunctions = node.getCurrentPartitionedModelNodeFunctions();
        	  
        	  /* Set each stored function in order, up to the number of combinations */
        	  for(int i = 0; i < stateCombinationExNodeFunctions.size() && i < noOfUserCombinations; i++){
          			ExtendedNodeFunction exnf = (ExtendedNodeFunction)stateCombinationExNodeFunctions.get(i);
          			this.setValueAt(exnf, 0, i);
          		
        	  }
          }else{
        	  /*
        	   * The parent selection has changed. Map the entries made for the
        	   * parents chosen at the last update onto the new combinations.
        	   */
        	  
        	  /* Get the size of the last model Nodes */
        	  int noOfUserCombinationsAtLastUpdate = 1;
        	  for(int i = 0; i < userChoosenModelNodesAtLastUpdate.size(); i++){              
        		  ExtendedNode tmpNode = (ExtendedNode) userChoosenModelNodesAtLastUpdate.get(i);
        		  noOfUserCombinationsAtLastUpdate = (noOfUserCombinationsAtLastUpdate * tmpNode.getExtendedStates().size());
        	  }
        	  
        	  /* Get the size of all the parent nodes */
        	  int noOfCombinations = 1;
        	  for(int i = 0; i < parentNodes.size(); i++){
        		  ExtendedNode tmpNode = (ExtendedNode) parentNodes.get(i);
        		  noOfCombinations = noOfCombinations * tmpNode.getExtendedStates().size();
        	  }
        	  
        	  if(modelNodes.size() > 0){
    			  try{
    				  NPTGenerator nptgen = new NPTGenerator(bn, node);

    				  // One row per state combination of the parents chosen at the last update,
    				  // filled by the generator. Together with the previous entries it is the
    				  // source table that new columns are mapped from.
    				  int[][] fulfilledCombos = new int[noOfUserCombinationsAtLastUpdate][userChoosenModelNodesAtLastUpdate.size()];
    				  nptgen.populateStateCombinationArray(fulfilledCombos, noOfUserCombinationsAtLastUpdate, userChoosenModelNodesAtLastUpdate);
    				  				 
    				  int[][] userCombinations = new int[noOfUserCombinations][modelNodes.size()];
    				  nptgen.populateStateCombinationArray(userCombinations, noOfUserCombinations, modelNodes);    
    				  
    				  // Snapshot of the entries before any cell is rewritten. setValueAt below
    				  // edits currentFunctionEntries in place, so the lookups must read this copy
    				  // or they would see values already moved.
    				  List copyOfCurrentEntries = new ArrayList();
    				  for(int j = 0 ; j < currentFunctionEntries.size(); j++){
    					  copyOfCurrentEntries.add(currentFunctionEntries.get(j));
    				  }    				  
    				  /* Now use the use combinations to choose the values from the fulfilledCombos array table */
    				  for(int j = 0; j < userCombinations.length; j++){
    					  int[] tmp = userCombinations[j];
    					  /* Get the order of the states for the curent model nodes */
    					  int[] currentUserEntry = nptgen.getTrueOrderStateCode(modelNodes, tmp, userChoosenModelNodesAtLastUpdate);			  					  
    					  ExtendedNodeFunction enf = nptgen.getFunctionFromArray(currentUserEntry, fulfilledCombos, copyOfCurrentEntries); 
    					  
    					  this.setValueAt(enf, 0, j);    					  
    				  }  				  
    			  }catch(Exception e){
    				  e.printStackTrace(Environment.err());
    			  }
        	  }
          }          
      }
    };
    
    
    /**
     * One fixed cell reading "Expressions". Its header is the last partition parent's name, or
     * empty when none is selected.
     */
    class RowHeaderTableModel extends AbstractTableModel {
    	 private String columnNames[] = new String[1];
    	 

    	 public RowHeaderTableModel(){  	      	    		
    	 }
    	 
         public int getColumnCount() {
         	return columnNames.length;
         }

         public int getRowCount() { return 1;}

         public String getColumnName(int col) {
             return columnNames[col];
         }

         public Object getValueAt(int row, int col) {  
            return "Expressions";
         }
         
         /**
          * The structure change recreates the column, so setupRowTableColumnHeader must run after
          * this to group it.
          */
         public void updateColumnNames(){
         	if(partitionParentNodes.size() > 0){
	         	ExtendedNode lastnode = (ExtendedNode)partitionParentNodes.get(partitionParentNodes.size()-1);        	
	         	this.columnNames[0] = lastnode.getName().getShortDescription();
         	}else{
         		this.columnNames[0] = "";
         	}
         	fireTableStructureChanged();
         }
    }

}
