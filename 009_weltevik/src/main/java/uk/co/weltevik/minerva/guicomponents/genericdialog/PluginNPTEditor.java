/*
 * Lets the user choose how a node's probability table is defined (a manual table, an expression,
 * or a partitioned expression) and shows an editor for that mode. jbInit works out which modes the
 * node's parents allow and fills the combo box. configureForObject selects the mode the node
 * already uses, and updateNodeEditGC swaps the matching editor into the shared container. On
 * apply, the selected mode is written to the node, the editor's data is committed if it is a
 * DataGatherer, a NODE_NPT_CHANGED model event is fired and the editor is rebuilt. Node events
 * rebuild the editor through updateEditor, and destroy removes the listeners that the constructor
 * and setExnPlugin add.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.guicomponents.npteditorgc.DataGatherer;
import uk.co.weltevik.minerva.guicomponents.npteditorgc.EquationGC;
import uk.co.weltevik.minerva.guicomponents.npteditorgc.NPTGC;
import uk.co.weltevik.minerva.guicomponents.npteditorgc.PartitionedTableEditor;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * A Genric Dialog for editing node propabilties
 */

public class PluginNPTEditor extends GenericDialogPluginGC implements ExtendedNodeListener {
	
	/**
	 * These mode strings are both the combo items and the keys that updateNodeEditGC, _apply and
	 * editModeDiffFromStored compare against, so text changes stay consistent as long as the
	 * fields are used.
	 */
	public static String EDITABLE_NONE = "Not Editable";
	public static String EDITABLE_NPT = "Manual";
	public static String EDITABLE_NODE_FUNCTION = "Expression";	
	public static String EDITABLE_PARENT_STATE_FUNCTIONS = "Partitioned Expression";
	
	/**
	 * Above this many cells, Manual mode shows OversizeTableMessage instead of the table unless
	 * showOversizedTable is set; for example 10,000 cells gives the table and 10,001 gives the
	 * message.
	 */
	public static int MAX_NO_MANUAL_CELLS = 10000;
	/**
	 * Second threshold, checked only when the oversize link is clicked: above it the user must
	 * confirm before the table is built.
	 */
	public static int MAX_NO_MANUAL_CELLS2 = 30000;
	
	List jTextAreaStates = new ArrayList();
	List jTextFields = new ArrayList();
	/**
	 * Created in jbInit. Its item listener rebuilds the editor whenever the selection differs from
	 * currentConfigureMode.
	 */
	JComboBox jComboBoxFuntionType = null;
	JLabel jLabelFunctionType = new JLabel("NPT Editing Mode "+DOTTEDBUFFER);
	/**
	 * Allowed mode strings in combo order, built in jbInit; configureForObject scans this array to
	 * find the index to select.
	 */
	String[] functionSelectiontypes = null;
	BorderLayout bl = new BorderLayout();
	/**
	 * Holds exactly one editor at CENTER; updateNodeEditGC empties and refills it on every
	 * rebuild.
	 */
	JPanel container = new JPanel(bl);
	GUIComponent internalGC;
	/**
	 * Mode the current editor was built for. The item listener returns early when the selection
	 * equals it, so a reselection of the same mode does not rebuild the editor.
	 */
	String currentConfigureMode = "";
    Model model;
 	ExtendedBN bn;
  	ExtendedNode node;
	/**
	 * Expected node class. When it no longer matches the node's runtime class, updateNodeEditGC
	 * shows ApplyNodeTypeMessage instead of an editor.
	 */
	private Class nodeTypeClass=null;
    private String title;
    private boolean editSuccess = false;
    private PluginExNodeProperties exnPlugin = null;
    private boolean includeChildrenInReCalculate = false;
    /**
     * Set only by the oversize link's click handler and never cleared in this class, so once set,
     * Manual mode always builds the full NPTGC.
     */
    private boolean showOversizedTable = false;
    private JComponent sitsOnComponent=null; 
    private PluginNodeStatesGenerator stateEditorPlugin=null;
    private PluginConstantLinkMapping constantLinkMappingPlugin=null;
    /**
     * While true, isDifferent reports a change whatever the superclass comparison finds.
     */
    private boolean failedLastExpression = false;
    
    
    /** 
     * Creates an instance of the NPT editor dialog box
     * @param title String the title of the dialog
     * @param model Model The model to take data from. 
     * @param bn ExtendedBN the BN which the node being edited is in.
     * @param node ExtendedNode The node whose NPT is being edited
     * @param sitsOnComponent JComponent the component the dialog sits on
     */
    public PluginNPTEditor(String title,Model model, ExtendedBN bn, ExtendedNode node, JComponent sitsOnComponent) {   
    	// set the default images
    	icon = new ImageIcon(PluginCOApperance.class.getResource("images/nptEditor.gif") );
    	rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/nptEditor.gif") );
    	// take the data
        this.model = model;
        this.bn = bn;
        this.node = node;
        this.title = title;
        // The node class is recorded before jbInit so that the first updateNodeEditGC sees
        // matching classes and builds a real editor.
        MustUpdateAfterEdit = true;
        nodeTypeClass = this.node.getClass();
        // Keeps the editor in step with name and state changes; destroy removes this registration.
        this.node.addExtendedNodeListener(this);
        this.sitsOnComponent = sitsOnComponent;
        
        // Any exception from jbInit is only printed, so the dialog can stay partly built.
        try {	
            jbInit();
        } catch(Exception e) {
            e.printStackTrace(Environment.err());
        }

    	setTitle("Node Probability Table");
        // updateNodeEditGC also calls saveConfig at its end, so the saved configuration follows
        // each rebuild as well as this initial one.
        saveConfig();
    }
 
    
    /**
     * Returns whether the commit in _apply succeeded.
     */
    protected boolean applyButtonPressed(){
    	return apply();
    }
    
    
    
 	public void setFailedLastExpression(boolean value){
 		failedLastExpression = value;
 	}
 	
 	protected boolean didFailLastExpression(){
 		return failedLastExpression;
 	}
    
    
    /**
     * A failed expression forces a "changed" answer, so the dialog keeps treating the edit as
     * pending.
     */
    protected boolean isDifferent(){
    	if (failedLastExpression){
    		return true;
    	}
    	return super.isDifferent();
    }


    /** Initailises the dialog's interface elements
     */
    void jbInit() {
     
    	super.jbInit();
    	
        // Starting y position for the label and combo placed by the setUp helpers.
        int nexttop = 30;
        
        setUpLabel(this,jLabelFunctionType, nexttop);  
        // If the parent lookup fails, the list stays empty and the node is treated as a source
        // node.
        List parentNodes = new ArrayList();
        try {
            parentNodes = bn.getParentNodes(node);
        } catch(ExtendedBNException ebne) {
        	ebne.printStackTrace(Environment.err());
        }
     	// The first flag removes Manual; the second, despite its name, removes Partitioned
     	// Expression from the lists built below.
     	boolean noShowEDITABLE_NPT = false;
      	boolean noShowEDITABLE_NODE_FUNCTION = false;
     	int numberNonDDparents = 0; 
        // A source node loses Manual only when it is itself a simulation node.
        if(parentNodes.size()==0){        	
        	// source possibly simulation node
        	if(node instanceof ContinuousEN){
				ContinuousEN cen = (ContinuousEN)node;
				if(cen.isSimulationNode()){
        			noShowEDITABLE_NPT = true;
				}
			}
        }else{
        
            // check for simulation node parents
            
            for(int i = 0; i<parentNodes.size(); i++){
            	ExtendedNode pnode = (ExtendedNode)parentNodes.get(i);
            	boolean simNode = false;
            	  if(pnode instanceof ContinuousEN){            	
                	ContinuousEN cen = (ContinuousEN)pnode;
        			if(cen.isSimulationNode()){
        				simNode = true;
        			}
        		}
            	  if(simNode){
            		  noShowEDITABLE_NPT = true;
            	  }else{
            		  numberNonDDparents++;
            	  }
            }
            // check whether the node itself is a SIM node.
            if(node instanceof ContinuousEN){            	
            	ContinuousEN cen = (ContinuousEN)node;
    			if(cen.isSimulationNode()){
    				noShowEDITABLE_NPT = true;
    			}
    		}
        }
        
        // Example: a node whose two parents are both simulation nodes counts 0 here and is offered
        // only Expression; with one simulation and one ordinary parent it gets Expression and
        // Partitioned Expression.
        if(numberNonDDparents==0){
        	noShowEDITABLE_NODE_FUNCTION=true;
        }
        
        // Source nodes never get Partitioned Expression: a non-simulation source gets Manual and
        // Expression, and a simulation source gets only Expression.
        if(parentNodes.size()==0){        	
        	// source 
	        	if(noShowEDITABLE_NPT){
	        		functionSelectiontypes = new String[1];
	        		functionSelectiontypes[0] = EDITABLE_NODE_FUNCTION;
	        	}else{
	        		functionSelectiontypes = new String[2];
	        		functionSelectiontypes[0] = EDITABLE_NPT;
	        		functionSelectiontypes[1] = EDITABLE_NODE_FUNCTION;
	        	}
        	
        }else if(noShowEDITABLE_NPT){
        	// SIM node so can only show node function and parent state functions
        	functionSelectiontypes = new String[2];
        	functionSelectiontypes[0] = EDITABLE_NODE_FUNCTION;
        	functionSelectiontypes[1] = EDITABLE_PARENT_STATE_FUNCTIONS;
        	if(noShowEDITABLE_NODE_FUNCTION){
        		functionSelectiontypes = new String[1];
        		functionSelectiontypes[0] = EDITABLE_NODE_FUNCTION;
        	}
        }else{
        	// not source - have parents
        	functionSelectiontypes = new String[3];
        	functionSelectiontypes[0] = EDITABLE_NPT;
        	functionSelectiontypes[1] = EDITABLE_NODE_FUNCTION;
        	functionSelectiontypes[2] = EDITABLE_PARENT_STATE_FUNCTIONS;
        	if(noShowEDITABLE_NODE_FUNCTION){
        		functionSelectiontypes = new String[2];
        		functionSelectiontypes[0] = EDITABLE_NPT;
        		functionSelectiontypes[1] = EDITABLE_NODE_FUNCTION;
        	}
        }
  
        // Building the combo selects the first entry without firing the listener, which is added
        // on the next line.
        jComboBoxFuntionType = new JComboBox(functionSelectiontypes);
    	// itemStateChanged fires for both the deselected and the selected item; the guard against
    	// currentConfigureMode limits this to one rebuild per real mode change.
    	jComboBoxFuntionType.addItemListener(new ItemListener(){
    		public void itemStateChanged(ItemEvent arg0) {
    			Object sel = jComboBoxFuntionType.getSelectedItem();
    			if(sel==null||sel.equals(currentConfigureMode)){
    				return;
    			}
    			updateNodeEditGC();
    		}
    	});
    	setUpComboBox(this,jComboBoxFuntionType,nexttop);
    	nexttop += TOGGLE_BUTTON_SIZE + BUFFER; 
    	
    	// Selects the node's stored mode and rebuilds the editor; the rebuild below runs again
    	// with that selection.
    	configureForObject();
    	add(container);
    	Font f = new Font("Dialog", Font.PLAIN, 11);
    
    	updateNodeEditGC();        
    	if(internalGC!=null){
    		container.add (internalGC,BorderLayout.CENTER);
    	}
    	
    	new MouseAdapter() {
	      public void mouseClicked(MouseEvent e) { jLabel_mouseClicked(e); }
	      public void mouseEntered(MouseEvent e) { jLabel_mouseEntered(e); }
	      public void mouseExited(MouseEvent e) { jLabel_mouseExited(e); }
	    };
        
    }
    



    public void configureForObject(){
    	
    	// Every function mode other than USE_NPT and USE_NODE_EXPRESSION maps to Partitioned
    	// Expression, LOCKED included; updateNodeEditGC checks LOCKED separately.
    	int functionType = node.getFunctionMode();
    	String functiontypeName = "";
    	if(functionType==ExtendedNode.USE_NPT){ 
    		functiontypeName = EDITABLE_NPT;
     	}
    	else if(functionType==ExtendedNode.USE_NODE_EXPRESSION){ 
      		functiontypeName = EDITABLE_NODE_FUNCTION;
     	}else{
			functiontypeName = EDITABLE_PARENT_STATE_FUNCTIONS;
    	}
    	
    	// Opening the editor on a simulation node stored as USE_NPT changes the node itself to
    	// USE_NODE_EXPRESSION, because such nodes are not offered Manual.
    	if(node instanceof ContinuousEN){
			ContinuousEN cen = (ContinuousEN)node;
			if(cen.isSimulationNode() && functionType==ExtendedNode.USE_NPT){
				node.setFunctionMode(ExtendedNode.USE_NODE_EXPRESSION);
       			functiontypeName = EDITABLE_NODE_FUNCTION;
			}
		}
    	
    	// Setting the index can fire the item listener and rebuild the editor. If the mode string
    	// is not in the allowed list, the current selection is kept.
    	for(int i =0; i<functionSelectiontypes.length; i++){
	     	String functionSelectiontype = functionSelectiontypes[i];
	    	if(functionSelectiontype.equalsIgnoreCase(functiontypeName)){
	    		jComboBoxFuntionType.setSelectedIndex(i);	    		
	    	}
    	}
    
    	
	    // Rebuilds unconditionally, because the listener skips the rebuild when the selection
	    // already equals currentConfigureMode.
	    updateNodeEditGC();
       
    	
    }

    
    /** Rebuilds the editing component for the currently selected NPT editing mode
     * 
     */
    
    public void updateNodeEditGC(){
    	
    	// If counting fails, the count stays 0, so Manual mode shows the table rather than the
    	// oversize message.
    	int noOfNPTCells = 0;
    	try{
    	noOfNPTCells = bn.getNumberOfCellsForNPT(node);
    	}catch(Exception e){
    		e.printStackTrace(Environment.err());
    	}
    	
    	
    	// The old editor is kept only to carry its enabled state over to the new one.
    	GUIComponent tempGC = internalGC;
    	
    	internalGC = null;
    	boolean updateRequired = false;
    	// LOCKED takes precedence over the combo selection and disables the connection button.
    	if(node.getFunctionMode()==ExtendedNode.LOCKED){
    		internalGC = new UnavailableMessage();
    		currentConfigureMode = EDITABLE_NONE;
    		getConnButton().setEnabled(false);
    	}else if((jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NPT) && (noOfNPTCells<=MAX_NO_MANUAL_CELLS))||(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NPT) && showOversizedTable)){
    		getConnButton().setEnabled(true);
    		internalGC = new NPTGC(bn, node, this);
    		currentConfigureMode = EDITABLE_NPT;
    		// In every branch, updateRequired records that the selected mode differs from the
    		// node's stored mode; it is turned into forceUpdateOnIsApply after the branches.
    		if(node.getFunctionMode()!=ExtendedNode.USE_NPT){
    			updateRequired = true;	
    		}
    	}else if(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NPT)  && (noOfNPTCells>MAX_NO_MANUAL_CELLS)){
    		getConnButton().setEnabled(true);
    		internalGC = new OversizeTableMessage();
    		currentConfigureMode = EDITABLE_NPT;
    		if(node.getFunctionMode()!=ExtendedNode.USE_NPT){
    			updateRequired = true;
    		}
    	}else if(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NODE_FUNCTION)){
    		getConnButton().setEnabled(true);
    		// The equation editor is loaded from the node's current function before it is
    		// installed.
    		EquationGC egc = new EquationGC(bn, node, this,false);
    		egc.configureGUIWithFunction(node.getCurrentNodeFunction());
    		internalGC = egc; 
    		currentConfigureMode = EDITABLE_NODE_FUNCTION;
    		if(node.getFunctionMode()!=ExtendedNode.USE_NODE_EXPRESSION){
    			updateRequired = true;
    		}
    	}else if(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_PARENT_STATE_FUNCTIONS)){
    		getConnButton().setEnabled(true);
    		internalGC = new PartitionedTableEditor(bn, node, this);
    		currentConfigureMode = EDITABLE_PARENT_STATE_FUNCTIONS;
    		if(node.getFunctionMode()!=ExtendedNode.USE_STATE_EXPRESSION){
    			updateRequired = true;
    		}
    	}else{
    		getConnButton().setEnabled(true);
    		internalGC = new NPTGC(bn, node, this);
    		currentConfigureMode = EDITABLE_NPT;
        	if(node.getFunctionMode()!=ExtendedNode.USE_NPT){
    			updateRequired = true;
    		}
    	}       
        jLabelFunctionType.setVisible(true);
        jComboBoxFuntionType.setVisible(true);
    	if(updateRequired){
			forceUpdateOnIsApply=true;
		}
    	// A pending node type change replaces whatever editor was just built and hides the mode
    	// controls, so there is no editor to commit until the type matches again.
    	if(!node.getClass().equals(nodeTypeClass)){
    		    internalGC = new ApplyNodeTypeMessage();
                jLabelFunctionType.setVisible(false);
                jComboBoxFuntionType.setVisible(false);
                internalGC.resizeContents();
    	}
        container.removeAll();
    	container.add (internalGC,BorderLayout.CENTER);
    	// A disabled dialog stays disabled across rebuilds: the new editor and all its children
    	// inherit the old editor's disabled state.
    	if(tempGC!=null&&!tempGC.isEnabled()){
			internalGC.setEnabled(false);
			GUIComponent.enableChildren(internalGC, false);
		}
    	resizeContents();
    	saveConfig();
    	
    }

    private void jLabel_mouseEntered(MouseEvent e) {
		// Shows a hand cursor on the whole window while the pointer is over a clickable label.
		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	private void jLabel_mouseExited(MouseEvent e) {
		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void jLabel_mouseClicked(MouseEvent e) {
    	JLabel label = (JLabel)e.getSource();
  	}

	/**
	 * Rebuilds the combo items from the parents. Unlike jbInit, this treats ranked nodes as
	 * non-simulation, and it does not change functionSelectiontypes.
	 */
	public void configureNPTDialog(){
    	
	     try{
	    	 List parentNodes = bn.getParentNodes(node);
	    	boolean hasSimParent = false;
	    	boolean hasNonSimParent = false;
	    	for(ExtendedNode parent : (List<ExtendedNode>)parentNodes){
	    		if(parent instanceof ContinuousEN && ((ContinuousEN)parent).isSimulationNode()){
	    			hasSimParent = true;
	    		}else{
	    			hasNonSimParent = true;
	    		}
	    	}	    	
	    	// Removing and adding items changes the selection, and each change can fire the
	    	// listener's rebuild.
	    	jComboBoxFuntionType.removeAllItems();
			boolean childIsSimNode = false;
    		if(node instanceof ContinuousEN && !(node instanceof RankedEN)){            	
            	ContinuousEN enode = (ContinuousEN)node;
    			if(enode.isSimulationNode()){
    				childIsSimNode = true;
    			}
    		}	        	
	    	// Manual is offered only when neither the node nor any parent is a simulation node.
	    	if(!hasSimParent && !childIsSimNode){
	    		jComboBoxFuntionType.addItem(EDITABLE_NPT);
	    	}
			jComboBoxFuntionType.addItem(EDITABLE_NODE_FUNCTION);
	    	if(parentNodes.size()>0 && hasNonSimParent){
	    		jComboBoxFuntionType.addItem(EDITABLE_PARENT_STATE_FUNCTIONS);
	    	}
	    	// Expression is the default; the checks below replace it with the node's stored mode
	    	// when that mode is allowed.
	    	jComboBoxFuntionType.setSelectedItem(EDITABLE_NODE_FUNCTION);
	    	if(node.getFunctionMode()==ExtendedNode.USE_NPT && !hasSimParent){
	    		jComboBoxFuntionType.setSelectedItem(EDITABLE_NPT);
	    	}else if(node.getFunctionMode()==ExtendedNode.USE_NODE_EXPRESSION ){
	    		jComboBoxFuntionType.setSelectedItem(EDITABLE_NODE_FUNCTION);
	    	}else if(node.getFunctionMode()==ExtendedNode.USE_STATE_EXPRESSION && parentNodes.size()>0 && hasNonSimParent){
	    		jComboBoxFuntionType.setSelectedItem(EDITABLE_PARENT_STATE_FUNCTIONS);
	    	}
	    	
	     }catch(Exception e){
	            e.printStackTrace(Environment.err());
	            }
    	
    	
    }


    public void resizeContents(){
    	
    	// Layout runs only when preResizeCodeProcessing allows it, and repeats while
    	// postResizeProcessing asks for another pass.
    	if(preResizeCodeProcessing()){
    		
			final int OFFSET = 10;
			final int TEXT_FIELD_WIDTH = 135;
			final int TEXT_FIELD_HEIGHT = 20;
			
			int yPos = 0;  
			int panelWidth = getPanelWidth();
			
			yPos = 40;
			
			jLabelFunctionType.reshape(OFFSET,yPos ,TEXT_FIELD_WIDTH,TEXT_FIELD_HEIGHT);
			jComboBoxFuntionType.reshape(getRight(jLabelFunctionType),yPos ,TEXT_FIELD_WIDTH,TEXT_FIELD_HEIGHT);
			
			yPos = getBottom(jLabelFunctionType) + OFFSET;
			// The container fills the space below the label, less 70 pixels; for example, if the
			// label's bottom is 60 on a 500-pixel panel, yPos is 70 and the height is 500 - (70 +
			// 60 + 10) = 360.
			int nptgcHeight = getPanelHeight()- (yPos + 60 + OFFSET);
			// maximise the NPT area
			container.reshape(OFFSET,yPos,panelWidth - OFFSET*2, nptgcHeight);
			// internalGC is set on every path through updateNodeEditGC, which jbInit calls before
			// any resize.
			internalGC.resizeContents();
			
			if(postResizeProcessing()){
				resizeContents();
			}
			
    	}
   	
    }

    
	
	private boolean apply(){
		return _apply();
	}
		
    private boolean _apply(){
    	// check if function type has changed
    	if(editModeDiffFromStored()){
    		String selection = (String)jComboBoxFuntionType.getSelectedItem();
    		if(selection.equalsIgnoreCase(EDITABLE_NPT)){
    			// For a continuous, non-ranked node that is dynamically discretisable and not a
    			// connectable input, the mode is set to USE_NPT and the combo is then switched to
    			// Expression. If the combo was on Manual, that switch rebuilds internalGC as an
    			// EquationGC, and that editor is the one committed below.
    			node.setFunctionMode(ExtendedNode.USE_NPT);
    			if(node instanceof ContinuousEN && !(node instanceof RankedEN)){            	
                	ContinuousEN contNode = (ContinuousEN)node;
                	if(contNode.isDynamicallyDiscretisable()&&!contNode.isConnectableInputNode()){
                		setNormalExprssion();
                		contNode.setNptReCalcRequired(true);
                	}
                }
     		}else if(selection.equalsIgnoreCase(EDITABLE_NODE_FUNCTION)){
     			node.setFunctionMode(ExtendedNode.USE_NODE_EXPRESSION);
    		}else{
     			node.setFunctionMode(ExtendedNode.USE_STATE_EXPRESSION);
    		}
    	}
    	// A message panel that is not a DataGatherer has nothing to commit.
   		editSuccess=false;
    	editSuccess = !(internalGC instanceof DataGatherer) || ((DataGatherer)internalGC).commitData();

    	// The model event is fired whether or not the commit succeeded.
    	List eventAttributes = new ArrayList();
    	eventAttributes.add(node);
		model.fireModelChangedEvent(model, ModelEvent.NODE_NPT_CHANGED,eventAttributes);
	
    	// On success, the editor is rebuilt from the node's newly stored state.
    	if(editSuccess){
    		notifyDataCompleteness();
    		updateNodeEditGC();
    		return true;
    	}
    	
    	return false;
    	
    } 
    
    /**
     * Returns true when the selected string does not match the node's stored mode; for example,
     * Manual with USE_STATE_EXPRESSION gives true, and a LOCKED node gives true for every
     * selection.
     */
    private boolean editModeDiffFromStored(){
    	String comboSel = (String)jComboBoxFuntionType.getSelectedItem();
    	if(comboSel.equals(EDITABLE_NODE_FUNCTION) && node.getFunctionMode()!=ExtendedNode.USE_NODE_EXPRESSION){
    		return true;
    	}
    	if(comboSel.equals(EDITABLE_PARENT_STATE_FUNCTIONS)  && node.getFunctionMode()!=ExtendedNode.USE_STATE_EXPRESSION){
    		return true;
    	}
		if(comboSel.equals(EDITABLE_NPT)  && node.getFunctionMode()!=ExtendedNode.USE_NPT){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the combo's selected string, or null when the combo is empty.
     */
    public String getCurrentNPTEditingMode(){
    	return (String)jComboBoxFuntionType.getSelectedItem();
    }
    
    /**
     * Empty hook called after each successful apply.
     */
    public void notifyDataCompleteness()  {
    }




	@Override
	public void extendedNodeMarginalsChanged(ExtendedNodeEvent ene,
			boolean useMarginalDataSetForStateReplication) {
		
	}




	@Override
	public void nodeChanged(ExtendedNodeEvent ene) {
		// Only name changes rebuild the editor; other node changes are ignored here.
		if(ene.getEventType()==ExtendedNodeEvent.NAMEDESCRIPTION_NAME_CHANGED){
			updateEditor();
		}
	}




	@Override
	public void extendedNodeInconsistentEvidenceEntered(ExtendedNodeEvent ene) {
		
	}




	@Override
	public void extendedNodeConnBNNotFound(ExtendedNodeEvent ene)
			throws ExtendedBNException {
		
	}




	@Override
	public void extendedNodeVisibleAttributeChanged(ExtendedNodeEvent ene,
			boolean visible) {
		
	}




	/**
	 * Adding a state changes the table's shape, so the editor is rebuilt.
	 */
	@Override
	public void extendedStateAdded(ExtendedNodeEvent ene) {
		updateEditor();
	}




	@Override
	public void extendedStateRemoved(ExtendedNodeEvent ene,
			int indexOfStateRemoved) {
		updateEditor();
	}


	@Override
	public void extendedNodeParentCountReached(ExtendedNodeEvent ene) {
		
	}

	
	/**
	 * Switches the combo to Expression, which can rebuild the editor through the item listener,
	 * then puts an equation editor into its normal type.
	 */
	public void setNormalExprssion(){
		jComboBoxFuntionType.setSelectedItem(EDITABLE_NODE_FUNCTION);
		if(internalGC instanceof EquationGC){
			EquationGC egc = (EquationGC)internalGC;
			egc.setNormalType();
		}
		
	}
	
	
	/**
	 * Does nothing until setStateEditorPlugin has supplied a plugin.
	 */
	private void enableInfinityStatesInEditor(boolean enable){
		if(stateEditorPlugin!=null){
			stateEditorPlugin.enableInfinityScalingStates(enable);
		}
	}



	public void updateContent() {
		updateEditor();
		
	}




	private void updateEditor(){
			// The old editor and the flag are captured before the rebuild, because
			// updateNodeEditGC may itself set forceUpdateOnIsApply; only the value before the
			// rebuild decides whether edits are carried over.
			GUIComponent cachedInternalGC = internalGC;
			boolean cacheUpdateReqd = false;
			if(forceUpdateOnIsApply){
				cacheUpdateReqd = true;
			}
			updateNodeEditGC();
			if(cacheUpdateReqd){
				// Unsaved edits are copied into the new editor only when it is the same class as
				// the old one; after a mode change nothing is carried over.
				if(internalGC.getClass().equals(cachedInternalGC.getClass())){
					if(internalGC instanceof NPTGC){
						NPTGC nptgc = (NPTGC)internalGC;
						nptgc.updateState((NPTGC)cachedInternalGC);
					}else if(internalGC instanceof EquationGC){
						EquationGC egc = (EquationGC)internalGC;
						egc.updateState((EquationGC)cachedInternalGC);
					}else if(internalGC instanceof PartitionedTableEditor){
						PartitionedTableEditor pte = (PartitionedTableEditor)internalGC;
						pte.updateState((PartitionedTableEditor)cachedInternalGC);
					}
				}
			}
			resizeContents();
		 }
	
	
	@Override
	public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {
		
	} 
	
	/**
	 * A state rename changes the row and column labels, so the editor is rebuilt.
	 */
	public void extendedNodeStateNameChanged(ExtendedNodeEvent ene, ExtendedState es) {
		updateEditor();
	}

	/**
	 * Shown in place of an editor when the node's function mode is LOCKED.
	 */
	class UnavailableMessage extends GUIComponent{

		JLabel jlabel = null;

		public UnavailableMessage(){
			super();
			this.getBackgroundComponent().setBackground(Color.white);
			this.getBackgroundComponent().setOpaque(true);
			jlabel = new JLabel("The probability table for this node is currently uneditable.");
			this.add(jlabel);
		}

		public void resizeContents(){
			if(preResizeCodeProcessing()){
				int PANEL_WIDTH = getPanelWidth();
				jlabel.reshape(10,10, PANEL_WIDTH - 10, 30);
				if(postResizeProcessing()){
					resizeContents();
				}
			}
		}
	}
	
	
	/**
	 * Shown when nodeTypeClass differs from the node's runtime class, that is, after a type change
	 * that has not yet been applied.
	 */
	class ApplyNodeTypeMessage extends GUIComponent{

		JTextArea jTextArea = null;

		public ApplyNodeTypeMessage(){
			super();
			jTextArea = new JTextArea("The probability table for this node is currently uneditable. \n" +
					"This is because you have changed the Node Type.\n\n" +
					"In order to edit the probability table again 'Apply' your \n" +
					"changes or set the node to it's original type.");
			jTextArea.setOpaque(false);
			jTextArea.setForeground(Color.RED);
			jTextArea.setEditable(false);
			jTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
			this.add(jTextArea);
		}
		

		public void resizeContents(){
			if(preResizeCodeProcessing()){
				int PANEL_WIDTH = getPanelWidth();
				jTextArea.reshape(10,10, PANEL_WIDTH - 10, 90);
				if(postResizeProcessing()){
					resizeContents();
				}
			}
		}
	
	}


	public void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene) {
		
	}


	@Override
	public void extendedNodeVariableAdded(ExtendedNodeEvent ene,
			Variable addedVarible) {
		
	}




	@Override
	public void extendedNodeVariableRemoved(ExtendedNodeEvent ene,
			Variable removedVarible) {
		
	}




	public PluginExNodeProperties getExnPlugin() {
		return exnPlugin;
	}




	/**
	 * Removing before adding keeps repeated calls with the same plugin from stacking
	 * registrations, provided the plugin's list removes this dialog.
	 */
	public void setExnPlugin(PluginExNodeProperties exnPlugin) {
		this.exnPlugin = exnPlugin;
		if(exnPlugin!=null){
		exnPlugin.removeGenericDialogPluginGCListener(this);
		this.exnPlugin.addGenericDialogPluginGCListener(this);
		}
	}


	public ExtendedNode getNode() {
		return node;
	}

	/**
	 * Only the reference changes: the node listener stays on the previous node and nodeTypeClass
	 * is not updated.
	 */
	public void setNode(ExtendedNode node) {
		this.node = node;
	}
	
	/**
	 * Undoes the listener registrations made by the constructor and setExnPlugin.
	 */
	public void destroy(){
		node.removeExtendedNodeListener(this);
		if(exnPlugin!=null){
			exnPlugin.removeGenericDialogPluginGCListener(this);
		}	
	}




	@Override
	public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class newNodeType) {
		// Once this differs from the node's actual class, the rebuild in configureForObject shows
		// ApplyNodeTypeMessage until the node becomes this type.
		nodeTypeClass = newNodeType;
		configureForObject();
		
	}

	
	/**
	 * As a DataGatherer, this message lets _apply commit successfully without touching the table,
	 * so a mode switch to Manual can still be applied while the message is shown.
	 */
	class OversizeTableMessage extends GUIComponent implements DataGatherer{
		JTextArea jTextArea = null;
		JLabel jLabelShowTable = null;
		
		public OversizeTableMessage(){
			super();
			jTextArea= new JTextArea("The manual table for this node contains over " +MAX_NO_MANUAL_CELLS+" cells it may take a long time to display the table. For nodes with this many state combinations it is advisable to define an Expression or Partitioned Expression on the node by changing the NPT editing mode above.");
			jTextArea.setOpaque(false);
			jTextArea.setForeground(Color.RED);
			jTextArea.setEditable(false);
			jTextArea.setLineWrap(true);
			jTextArea.setWrapStyleWord(true);
			jTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
			this.add(jTextArea);
			
			jLabelShowTable = new JLabel("<html><u>Display manual table anyway.");
			jLabelShowTable.setOpaque(false);
			jLabelShowTable.setFont(new Font("Dialog", Font.BOLD, 12));
			jLabelShowTable.setForeground(Color.blue);
	    	jLabelShowTable.addMouseListener(new MouseAdapter() {
	    	    // Shows the oversized manual table, asking for confirmation on very large tables
	    	    public void mouseClicked(MouseEvent e) {
	    	    	 try {   
                         // A failure while counting cells is swallowed, and the table is then
                         // shown without confirmation.
                         int num_cells = bn.getNumberOfCellsForNPT(node);                 
                         if(num_cells>MAX_NO_MANUAL_CELLS2){
                        	final String message = "This table has more than "+MAX_NO_MANUAL_CELLS2+" entries. If you really do wish to view it manually there may be a very long delay in displaying the table and even then there will be very long delays in scrolling through it. Depending on your machine it may also run out of memory before displaying the table."+"\nDisplay the table anyway?";
                            String htmlString = JOptionMessageHandler.wrapHTMLMessage(message,350);
                            int selection = JOptionPane.showConfirmDialog(MinervaMainFrame.getInstance(),htmlString,"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                            // Only an explicit No cancels; closing the confirmation window returns
                            // CLOSED_OPTION and the table is shown.
                            if(selection==JOptionPane.NO_OPTION){
                            	return;
                            }
                         }
                         
                     } catch(ExtendedBNException e1){   
                        
                     } 
	    	    	getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    	    	// With the flag set, the rebuild takes the Manual branch that builds NPTGC
	    	    	// however many cells there are.
	    	    	showOversizedTable = true;
	    	    	updateNodeEditGC();
	    	    }

	    	    public void mouseEntered(MouseEvent e) {
	    	    	getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    	    }

	    	    public void mouseExited(MouseEvent e) {
	    	    	getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    	    }
	    	});
			this.add(jLabelShowTable);
		}
		
		public void resizeContents(){
			if(preResizeCodeProcessing()){
				int PANEL_WIDTH = getPanelWidth();
				int BUFFER = 10;
				int nextTop = BUFFER;
				String text = jTextArea.getText();
				// The text area's height is computed from its text, so the link below is placed
				// under however many wrapped lines it needs.
				jTextArea.reshape(10,nextTop, PANEL_WIDTH - 20, (int)getRequiredHeightToContainText(text,jTextArea, false));
				nextTop = getBottom(jTextArea) + BUFFER;
				jLabelShowTable.reshape(10,nextTop, 200, 15);
				if(postResizeProcessing()){
					resizeContents();
				}
			}
		}
		
		

		/**
		* return TRUE if all the data that is required has been entered.
		*/
		public boolean isDataComplete() {
			return true;
		}
		
		public boolean commitData(){
			// There is nothing to save, so a commit always reports success.
			return true;
		}
		
		
		public boolean resetDefaults(){
			return false;
		}
		
		/**
		 * Set Dialog data as default.
		 * @return true if successfully done.
		 */
		public boolean setAsDefaults(){
			return false;
		}

	}

	public void pluginModified(GenericDialogPluginGCEvent gde){
		
	}


	/**
	 * Flags the NPT for recalculation on apply if the given node is the one being edited.
	 */
	
	public boolean setReCalculateNPT(ExtendedNode node,boolean includeChildren){
		// Compares by reference, so only this exact node instance is flagged.
		if(this.node!=node){
			return false;
		}
		// Sets the same flag that a mode change sets in updateNodeEditGC; updateEditor reads it to
		// carry edits into the rebuilt editor.
		forceUpdateOnIsApply = true;
		includeChildrenInReCalculate = includeChildren;
		return true;
	}


	@Override
	public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {
		
	}




	public boolean isIncludeChildrenInReCalculate() {
		return includeChildrenInReCalculate;
	}

	public JComponent getSitsOnComponent() {
		return sitsOnComponent;
	}


	public void setStateEditorPlugin(PluginNodeStatesGenerator stateEditorPlugin) {
		this.stateEditorPlugin = stateEditorPlugin;
	}

	public void setConstantLinkMappingPluging(PluginConstantLinkMapping plugin){
		constantLinkMappingPlugin = plugin;
	}


}
