package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import uk.co.weltevik.minerva.util.model.Variable;

public class PluginNPTEditor extends GenericDialogPluginGC implements ExtendedNodeListener{


    public static String EDITABLE_NONE = "Not Editable";
    public static String EDITABLE_NPT = "Manual";

    public static String EDITABLE_NODE_FUNCTION = "Expression";
    public static String EDITABLE_PARENT_STATE_FUNCTIONS = "Partitioned Expression";
    public static int MAX_NO_MANUAL_CELLS = 100;




    List jTextAreaStates = new ArrayList();

    List jTextFields = new ArrayList();

    JLabel jLabelResetToDefaults;
    JLabel jLabelSetAsDefaults;

    JComboBox jComboBoxFuntionType = null;
    JLabel jLabelFunctionType = new JLabel("NPT Editing Mode "+PluginNPTEditor.DOTTEDBUFFER);
    String[] functionSelectiontypes = null ;

    BorderLayout bl = new BorderLayout();
    JPanel container  = new JPanel(bl);

    GUIComponent internalGC;

    String currentConfigureMode = "";

    Model model;
    ExtendedBN bn;
    ExtendedNode node;

    //some private variables to help us deal with a change of node type
    private Class nodeTypeClass =null;

    private String title;


    //what happened last time we were told to apply
    private boolean editSuccess=false;

    private  PluginExNodeProperties exnPlugin = null;

    private boolean includeChildrenInReCalculate=false; //this is a special property used in the calling class to set up a
    //a message that reminds the user that by clicking okay they will accept recalculation of this node and its
    //children. This boolean is set by modules on the panel and is a one-off temporary situation

    private boolean showOversizedTable=false;// this is used to determine whether to display the "table is too big message"
    // or just display the manual table regardless.
    private JComponent sitsOnComponent = null;

    private PluginNodeStatesGenerator stateEditorPlugin = null;

    private PluginConstantLinkMapping constantLinkMappingPlugin = null;

    /**
     *
     * @param title Name used for identifying expression window
     * @param model the model the network belongs to
     * @param bn bayesian network
     * @param node node for which we are editing the expression
     * @param sitsOnComponent the parent that this component will sit on
     */
    public PluginNPTEditor(String title, Model model, ExtendedBN bn, ExtendedNode node, JComponent sitsOnComponent)
    {
        super();

        //set the icon and roll over icon
        icon =         new ImageIcon(PluginCOApperance.class.getResource("images/nptEditor.gif") );
        rollOverIcon = new ImageIcon( PluginCOApperance.class.getResource("images/nptEditor.gif"));

        this.model = model;
        this.bn = bn;
        this.node = node;
        this.title = title;
        this.MustUpdateAfterEdit = true;


        nodeTypeClass = this.node.getClass();

        //register ourselves as listeners to this node
        this.node.addExtendedNodeListener(this);

        this.sitsOnComponent = sitsOnComponent;

        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        setTitle("Node Probability Table");

        saveConfig();

    }



    /**
     * Applies the current edits to the node.
     * @return true if the edits were applied successfully
     */
    @Override
    protected boolean applyButtonPressed() {
        return apply();
    }



    private boolean failedLastExpression = false;


    public void setFailedLastExpression(boolean failed){
        this.failedLastExpression = failed;
    }

    protected boolean didFailLastExpression(){
        return failedLastExpression;
    }


    /**
     * Here the previous state is compared with this state returning true or false accordingly.
     * @return
     */
    @Override
    protected boolean isDifferent() {

        // After an expression has failed, the dialog is treated as changed regardless of the saved
        // configuration, so apply stays available.
        if (failedLastExpression){return true;}


        return super.isDifferent();
    }





    /**
     * Component initialization.
     */
    @Override
    void jbInit() {
        super.jbInit();

        int nexttop = 30;

        setUpLabel(this, this.jLabelFunctionType, nexttop);

        // If no parents then don't display the partitioned expression option.
        // It does not make sense to display this if we have no parents.
        List parentNodes = new ArrayList();
        // If the parents cannot be read, the list stays empty and the partitioned option is left
        // out.
        try {
            parentNodes = bn.getParentNodes(node);
        } catch (ExtendedBNException ebne) {
            ebne.printStackTrace();
        }

        // Partitioned expressions need parent states to partition on, so the option is offered
        // only when the node has parents.
        if(parentNodes.size()==0){
            functionSelectiontypes  = new String[2];
            functionSelectiontypes[0]=EDITABLE_NPT;
            functionSelectiontypes[1]=EDITABLE_NODE_FUNCTION;
        }else {
            functionSelectiontypes  = new String[3];
            functionSelectiontypes[0]=EDITABLE_NPT;
            functionSelectiontypes[1]=EDITABLE_NODE_FUNCTION;
            functionSelectiontypes[2]=EDITABLE_PARENT_STATE_FUNCTIONS;
        }

        jComboBoxFuntionType = new JComboBox(functionSelectiontypes);
        //add listener to the combo box to check for changes
        jComboBoxFuntionType.addItemListener(new ItemListener(){
            // Rebuilding happens only when the selection actually moves to a different mode. The
            // repeated item events that Swing fires for deselect and select are ignored once
            // currentConfigureMode matches the selection.
            public void itemStateChanged(ItemEvent e){
                Object sel = jComboBoxFuntionType.getSelectedItem();
                if(sel!=null){
                    if (!sel.equals(currentConfigureMode)) updateNodeEditGC();
                }

            }
        });
        setUpComboBox(this, jComboBoxFuntionType, nexttop);

        nexttop+= TOGGLE_BUTTON_SIZE +BUFFER;




        // The combo box must exist before this point, because configureForObject selects an item
        // on it and calls updateNodeEditGC.
        configureForObject();

        add(container);

        Font f = new Font("Dialog", Font.PLAIN, 11);

        updateNodeEditGC();

        if(internalGC!=null){container.add(internalGC, BorderLayout.CENTER );}

        jLabelResetToDefaults = new JLabel("<html><u>Reset fields to default values");
        jLabelResetToDefaults.setOpaque(false);
        jLabelResetToDefaults.setFont(f);
        jLabelResetToDefaults.setForeground(Color.blue);
        add(jLabelResetToDefaults);

        jLabelSetAsDefaults = new JLabel("<html><u>Set current field values as new defaults");
        jLabelSetAsDefaults.setOpaque(false);
        jLabelSetAsDefaults.setFont(f);
        jLabelSetAsDefaults.setForeground(Color.blue);
        add(jLabelSetAsDefaults);

        MouseListener ml = new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                jLabel_mouseClicked( e);
            }

            public void mouseEntered(MouseEvent e) {
                jLabel_mouseEntered( e);
            }

            public void mouseExited(MouseEvent e) {
                jLabel_mouseExited( e);
            }


        };


        jLabelResetToDefaults.addMouseListener(ml);
        jLabelSetAsDefaults.addMouseListener(ml);

        // The default links are hidden when the node starts in manual table mode.
        if(this.node.getFunctionMode()==0){jLabelResetToDefaults.setVisible(false);
            jLabelSetAsDefaults.setVisible(false);}

    }



    /**
     * A generic 'configure the dialog for the object' method.
     */
    public void configureForObject(){


        // Function mode codes are -1 for unavailable, 0 for a manual table, 1 for an expression
        // and 2 for a partitioned expression. Any value other than 0 or 1 maps to Partitioned
        // Expression here, and that includes -1.
        int functionType= this.node.getFunctionMode();  //-1 = unavalible, 0=npt, 1=function, 2=internal functions


        String functiontypeName ="";

        if(functionType==0){
            functiontypeName = EDITABLE_NPT;
        }else if(functionType==1){
            functiontypeName=EDITABLE_NODE_FUNCTION;
        }else{
            functiontypeName=EDITABLE_PARENT_STATE_FUNCTIONS;
        }



        // If the mode name is not in the combo's list (Partitioned Expression on a node with no
        // parents), nothing is selected and the combo keeps its current item.
        for (int i =0;i<this.functionSelectiontypes.length;i++){
            String functionSelectiontype = functionSelectiontypes[i];
            if(functionSelectiontype.equalsIgnoreCase(functiontypeName)){
                jComboBoxFuntionType.setSelectedIndex(i);
            }
        }



        // This runs again even though setSelectedIndex may already have triggered it through the
        // item listener, so the editor is rebuilt whether or not the selection changed.
        updateNodeEditGC();




    }




    /**
     * Rebuilds the internal editor component for the selected NPT editing mode.
     */
    public void updateNodeEditGC(){

        //here we perform a check on how many cells the manual table contains
        int noOfNPTCells = 0;
        try{
            noOfNPTCells=bn.getNumberOfCellsForNPT(this.node);
        }catch(Exception e){
            e.printStackTrace();
        }


        // The previous editor is kept so its enabled state can be carried over once the new editor
        // has been built.
        GUIComponent tempGC=internalGC;
        //just in case we do not hit one of the possible else
        internalGC=null;

        boolean updateRequired=false;

        if(this.node.getFunctionMode()==-1){
            internalGC = new UnavailableMessage();
            currentConfigureMode=EDITABLE_NONE;
            getConnButton().setEnabled(false);
        } else if ((jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NPT)&&noOfNPTCells<=PluginNPTEditor.MAX_NO_MANUAL_CELLS)||(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NPT)&&showOversizedTable==true)){
            getConnButton().setEnabled(true);
            internalGC = new NPTGC(bn, node, this);
            currentConfigureMode=EDITABLE_NPT;
            // When the chosen mode differs from the node's stored mode, the next apply must do a
            // full update. The same check is repeated in each branch below against that branch's
            // own mode code.
            if (node.getFunctionMode()!=0) updateRequired=true;
        }else if(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NPT)&&noOfNPTCells>PluginNPTEditor.MAX_NO_MANUAL_CELLS){
            getConnButton().setEnabled(true);
            internalGC= new OversizeTableMessage();
            currentConfigureMode=EDITABLE_NPT;
            if (node.getFunctionMode()!=0) updateRequired=true;

        }else if(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_NODE_FUNCTION)){
            getConnButton().setEnabled(true);
            EquationGC egc= new EquationGC(bn, node, this, false);
            egc.configureGUIWithFunction(this.node.getCurrentNodeFunction());
            internalGC=egc;
            currentConfigureMode=EDITABLE_NODE_FUNCTION;
            if (node.getFunctionMode()!=1) updateRequired=true;
        }else if(jComboBoxFuntionType.getSelectedItem().equals(EDITABLE_PARENT_STATE_FUNCTIONS)){
            getConnButton().setEnabled(true);
            internalGC = new PartitionedTableEditor(bn, node, this);

            currentConfigureMode=EDITABLE_PARENT_STATE_FUNCTIONS;
            if (node.getFunctionMode()!=2) updateRequired=true;
        }else{
            //force npt
            getConnButton().setEnabled(true);
            internalGC = new NPTGC(bn, node, this);
            currentConfigureMode=EDITABLE_NPT;
            if (node.getFunctionMode()!=0) updateRequired=true;
        }

        jLabelFunctionType.setVisible(true);
        jComboBoxFuntionType.setVisible(true);





        //full update after edit
        if(updateRequired){forceUpdateOnIsApply=true;}

        //if we have changed node type so need to show a message above the JTable which indicates this to the user
        if(this.node.getClass().equals(this.nodeTypeClass)==false){

            internalGC= new ApplyNodeTypeMessage();
            jLabelFunctionType.setVisible(false);
            jComboBoxFuntionType.setVisible(false);
            internalGC.resizeContents(); //resize this one directly

        }

        // The container only ever holds the one current editor, so the old one is removed first.
        container.removeAll();
        container.add(internalGC, BorderLayout.CENTER );

        // An editor built to replace one that was disabled stays disabled, so a read-only dialog
        // cannot be made editable just by switching modes.
        if (tempGC!=null&&tempGC.isEnabled()==false){
            internalGC.setEnabled(false);
            GUIComponent.enableChildren(internalGC, false);

        }

        resizeContents();
        // The configuration is saved after each rebuild so that isDifferent compares against the
        // layout that was just built.
        saveConfig();
    }




    private void jLabel_mouseEntered(MouseEvent e) {
        getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void jLabel_mouseExited(MouseEvent e) {
        getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void jLabel_mouseClicked(MouseEvent e) {
        JLabel label = (JLabel)e.getSource();
        if(label==jLabelResetToDefaults){
            resetToDefaults();}
        else{
        setAsDefaults();
        }
    }

    /**
     * Method to be called when we change function type etc.
     */
    private void resetToDefaults(){
        // The unavailable and node-type messages do not implement DataGatherer, so a click on a
        // default link while they are shown does nothing.
        if (!(internalGC instanceof DataGatherer)){return;}
        DataGatherer dg = (DataGatherer) internalGC;
        boolean success = false;
        success =dg.resetDefaults();
        // Recalculation is flagged even when the reset reports failure.
        node.setNptReCalcRequired(true);
        if (success){
            notifyDataCompleteness();
        }
    }
    /**
     * Method to be called when we change function type etc.
     */
    private void setAsDefaults(){
        if (!(internalGC instanceof DataGatherer)){return;}
        DataGatherer dg = (DataGatherer) internalGC;
        boolean success = false;
        success =dg.setAsDefaults();
        if (success){
            notifyDataCompleteness();
        }
    }





    //TODO: make this update the GC object
    public void configureNPTDialog(){
        try {

            List parentNodes = bn.getParentNodes(node);

            //re-set the combo box (just in case the node type has changed etc)
            jComboBoxFuntionType.removeAllItems();
            jComboBoxFuntionType.addItem(EDITABLE_NPT);
            jComboBoxFuntionType.addItem(EDITABLE_NODE_FUNCTION );


            if(parentNodes.size()>0){jComboBoxFuntionType.addItem( EDITABLE_PARENT_STATE_FUNCTIONS);

            }

            //set the selection based on the function mode


            if (node.getFunctionMode()==0){
                jComboBoxFuntionType.setSelectedItem(EDITABLE_NPT);

            }else if(node.getFunctionMode()==1){
                jComboBoxFuntionType.setSelectedItem(EDITABLE_NODE_FUNCTION);

            }else if(node.getFunctionMode()==2&&parentNodes.size()>0) {
                jComboBoxFuntionType.setSelectedItem( EDITABLE_PARENT_STATE_FUNCTIONS);
            }

        }
        catch (Exception e) {e.printStackTrace();}
    }


    /**
     * Re-organise the display of the components
     */
    public void resizeContents(){


        // This returns early when the base class blocks resizing.
        if(preResizeCodeProcessing()==false){return;}


        final int OFFSET = 10;
        final int TEXT_FIELD_WIDTH = 135;
        final int TEXT_FIELD_HEIGHT = 20;

            int yPos = 0;

        int panelWidth = getPanelWidth();

            yPos+=40;

            jLabelFunctionType.reshape(OFFSET, yPos, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT  );
            jComboBoxFuntionType.reshape( getRight(jLabelFunctionType), yPos, TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT);

            yPos = getBottom(jLabelFunctionType)+OFFSET;
        int panelHeight = getPanelHeight();

            // The editor area takes the remaining height, minus 60 pixels reserved for the two
            // default links at the bottom and one OFFSET. With a 400 pixel panel and yPos 70, that
            // gives 400 - 130 - 10 = 260.
            int nptgcHeight =  panelHeight -(yPos+60)-OFFSET;

            container.reshape(OFFSET, yPos, panelWidth-2*OFFSET, nptgcHeight);
            jLabelSetAsDefaults.reshape( OFFSET, getPanelHeight() - TEXT_FIELD_HEIGHT,200,TEXT_FIELD_HEIGHT);
            jLabelResetToDefaults.reshape(OFFSET, getPanelHeight()-2*TEXT_FIELD_HEIGHT,200,TEXT_FIELD_HEIGHT);
            internalGC.resizeContents();

        //all changes require a post resize event to follow.
        if(postResizeProcessing()==true){resizeContents();}



    }


    /**
     * This is the main method that is used to process the values entered in the editor and commit them to the node.
     *
     */
    private boolean apply() {



        //handle requests to set a uniform distribution
        if (this.node instanceof ContinuousEN){
            ContinuousEN cen = (ContinuousEN)this.node;
            if (cen.isUniformJustSet()){
                this.jComboBoxFuntionType.setSelectedItem(EDITABLE_NODE_FUNCTION);
                cen.setUniformJustSet(false);
                return true;
            }
        }

        return _apply();






    }




    private boolean _apply() {

        //if we have a new editing mode then set on the node
        if (editModeDiffFromStored()){
            String selection = (String)this.jComboBoxFuntionType.getSelectedItem();
            if(selection.equalsIgnoreCase(EDITABLE_NPT)){
                this.node.setFunctionMode(0);
                //a simulation node needs an expression, so set a Normal across the whole range of the node

                if(this.node instanceof ContinuousEN && !(this.node instanceof RankedEN) ){
                    ContinuousEN contNode = (ContinuousEN)this.node;
                    if (contNode.isDynamicallyDiscretisable() && !contNode.isConnectableInputNode()){
                        setNormalExprssion();
                        JOptionPane.showMessageDialog(this, "A simulation node requires an expression defined on it.\nA Normal has been set automatically across the whole state range of this node.", "Normal set on Simulation Node", JOptionPane.INFORMATION_MESSAGE);
                    }



                }
            }else if(selection.equalsIgnoreCase(EDITABLE_NODE_FUNCTION)){
                this.node.setFunctionMode(1);
            }else{
                this.node.setFunctionMode(2);
            }


        }


        this.editSuccess = false;
        // The model change event is fired whether or not the commit succeeded. A message panel
        // that is not a DataGatherer has nothing to commit.
        this.editSuccess = !(this.internalGC instanceof DataGatherer) || ((DataGatherer) this.internalGC).commitData();
        List eventAttributes = new ArrayList();
        eventAttributes.add(this.node);
        this.model.fireModelChangedEvent(this.model,ModelEvent.NODE_NPT_CHANGED , eventAttributes);

        if(this.editSuccess){

            this.notifyDataCompleteness();

            //do a resize to layout the combo box in terms of changes made by the user
            updateNodeEditGC();
            return true;
        }

        return false;

    }


    private boolean editModeDiffFromStored() {
        String comboSel = (String)this.jComboBoxFuntionType.getSelectedItem();


        // The result is true when the combo selection and the node's stored mode disagree. A
        // selection that matches none of the three names returns false.
        if (comboSel.equals(EDITABLE_NODE_FUNCTION )&&this.node.getFunctionMode()!=1){
            return true;
        }else if (comboSel.equals(EDITABLE_PARENT_STATE_FUNCTIONS )&&this.node.getFunctionMode()!=2){
            return true;
        }else if (comboSel.equals(EDITABLE_NPT  )&&this.node.getFunctionMode()!=0){
            return true;
        }


        return false;
    }


    public String getCurrentNPTEditingMode(){
        return (String)this.jComboBoxFuntionType.getSelectedItem();
    }

    /**
     * This method can be over-ridden in order to know what happens when the data completeness changes during some interaction with the panel
     */
    public void notifyDataCompleteness  () {

    }






    public void extendedNodeMarginalsChanged(ExtendedNodeEvent ene, boolean useMarginalDataSetForStateReplication){

    }

    public void nodeChanged(ExtendedNodeEvent ene) {

        int type = ene.getEventType();
        if(type==ExtendedNodeEvent.NAMEDESCRIPTION_NAME_CHANGED)
        {
            updateEditor();
        }

    }

    public void extendedNodeInconsistentEvidenceEntered(ExtendedNodeEvent ene) {

    }

    public void extendedNodeConnBNNotFound(ExtendedNodeEvent ene) throws ExtendedBNException {

    }

    public void extendedNodeVisibleAttributeChanged(ExtendedNodeEvent ene, boolean visible) {

    }

    public void extendedStateAdded(ExtendedNodeEvent ene) {
        //here we know a state has changed so we want to update the editor
        this.updateEditor();

    }

    public void extendedStateRemoved(ExtendedNodeEvent ene, int indexOfStateRemoved) {
        //have to remove any extra rows from any text areas
        this.updateEditor();
    }

    public void extendedNodeParentCountReached(ExtendedNodeEvent ene) {

    }




    public void setNormalExprssion(){
        // Selecting expression mode rebuilds the editor through the listener. The Normal can only
        // be set if that rebuild produced an EquationGC.
        this.jComboBoxFuntionType.setSelectedItem(EDITABLE_NODE_FUNCTION);

        if (this.internalGC instanceof EquationGC){
            EquationGC egc = (EquationGC)this.internalGC;
            egc.setNormalType();
        }

    }

    //enable or disable the infinity states in the state editor
    private void enableInfinityStatesInEditor(boolean enable){

        if(stateEditorPlugin!=null){
            stateEditorPlugin.enableInfinityScalingStates(enable);
        }

    }


    public void updateContent() {
        updateEditor();
    }



    private void updateEditor(){

        // The old editor and the pending full update flag are captured before the rebuild, because
        // updateNodeEditGC replaces both the editor and the flag state.
        GUIComponent cachedInternalGC = internalGC;
        boolean cacheUpdateReqd=false;
        if (forceUpdateOnIsApply){cacheUpdateReqd=true;}

        updateNodeEditGC();

        //now transfer relevant info across only if the GC hasn't changed type
        if(cacheUpdateReqd&&internalGC.getClass().equals(cachedInternalGC.getClass())){


            if (this.internalGC instanceof NPTGC){
                NPTGC nptgc = ((NPTGC)this.internalGC);
                nptgc.updateState((NPTGC)cachedInternalGC);

            }else if (this.internalGC instanceof EquationGC){
                EquationGC egc = ((EquationGC)this.internalGC);
                egc.updateState((EquationGC)cachedInternalGC);
            }else if (this.internalGC instanceof PartitionedTableEditor){
                    PartitionedTableEditor pte = ((PartitionedTableEditor)this.internalGC);
                    pte.updateState((PartitionedTableEditor)cachedInternalGC);
            }
        }

        resizeContents();

    }




    public void extendedNodeAttributeChanged(ExtendedNodeEvent ene,
                                             int attribute) {

    }

    public void extendedNodeStateNameChanged(ExtendedNodeEvent ene,
                                             ExtendedState es) {
        updateEditor();
    }

    public void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene) {

    }

    public void extendedNodeVariableAdded(ExtendedNodeEvent ene,
                                          Variable addedVarible) {

    }

    public void extendedNodeVariableRemoved(ExtendedNodeEvent ene,
                                            Variable removedVarible) {

    }

    public PluginExNodeProperties getExnPlugin() {
        return exnPlugin;
    }

    public void setExnPlugin(PluginExNodeProperties exnPlugin) {
        this.exnPlugin = exnPlugin;
        if(exnPlugin!=null){
            // Removing before adding keeps this plugin from being registered twice when the setter
            // is called again with the same plugin.
            this.exnPlugin.removeGenericDialogPluginGCListener(this);
            this.exnPlugin.addGenericDialogPluginGCListener(this);
            }
    }

    /**
     * @return the node that this GUI works with.
     */
    public ExtendedNode getNode() {
        return node;
    }

    public void setNode(ExtendedNode node) {
        this.node = node;
    }


    public void destroy(){
        //remove ourselves as a listener as we don't want to pick up any spurious events. Don't need to remove ourselves as a listener to the
        //GUI components as they will be destroyed by the calling code
        node.removeExtendedNodeListener(this);
        if(exnPlugin !=null){
            exnPlugin.removeGenericDialogPluginGCListener(this);
        }
    }








    /**
     * The new type becomes the baseline, so the node type message is no longer shown and the
     * selector is rebuilt for the node as it now is.
     */
    public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class newNodeType){
        nodeTypeClass = newNodeType;
        configureForObject();

    }

    /**
     * There is no need to update ancillary components based on this event.
     */
    public void pluginModified(GenericDialogPluginGCEvent gde){

    }

    /**
     * This method should be called before an edit action is performed and when the user presses apply. The effect of calling this method
     * is that a pop up messge is required to check whether the user is happy for the node to have re-calculated NPT and for this
     * recalculation to be propogated to the children of the node being calculated on, this will be the case
     * @param nodeToReCalc the node that will be marked as requiring re-calculation of its NPT - this should be the same as the node this plugin is working with - the node passed in is used as confirmation of this.
     * @param markChildrenForInterventionSimUpdate if true then children will also be marked as requiring updating
     * @return true if everything has worked ok and flags have been set, false otherwise.
     */
    public boolean setReCalculateNPT(ExtendedNode nodeToReCalc, boolean markChildrenForInterventionSimUpdate){
        // This returns false and sets no flags unless the given node is the very instance this
        // editor was built for.
        if(this.node!=nodeToReCalc){return false;}//not working with the same node - we can't be sure to do this forcibly

        //Set the node to force recalculation
        this.forceUpdateOnIsApply=true;
        this.includeChildrenInReCalculate=markChildrenForInterventionSimUpdate;

        return true;

    }


    //we ignore as unneccesary
    public void extendedNodeStatesReplaced(ExtendedNodeEvent ene){


    }




    public boolean isIncludeChildrenInReCalculate() {
        return includeChildrenInReCalculate;
    }





    /**
     * This class can be used to put info on the dialog that the probability table of the node is uneditable
     */
    class UnavailableMessage extends
            GUIComponent {

        JLabel jlabel = null;

        public UnavailableMessage(){
            super();
            this.getBackgroundComponent().setBackground(Color.white);
            this.getBackgroundComponent().setOpaque(true);
            jlabel = new JLabel("The probability table for this node is currently uneditable.");
            add(jlabel);

        }

        public void resizeContents() {

            if(preResizeCodeProcessing()==false){return;}

            final int PANEL_WIDTH = this.getPanelWidth();
            jlabel.reshape(10, 10, PANEL_WIDTH-10, 30);

            if(this.postResizeProcessing()){resizeContents();}



        }
    }



    /**
     * This class can be used to put info on the dialog about a node whose type has been changed
     * but not yet applied
     *
     */
    class ApplyNodeTypeMessage extends GUIComponent {
        JTextArea jTextArea = null;

        public ApplyNodeTypeMessage(){
            jTextArea = new JTextArea("The probability table for this node is currently uneditable. \nThis is because you have changed the Node Type.\n\nIn order to edit the probability table again 'Apply' your \nchanges or set the node to it's original type.");
            jTextArea.setOpaque(false);
            jTextArea.setForeground(Color.RED);
            jTextArea.setEditable(false);
            jTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
            add(jTextArea);

        }

        public void resizeContents() {

            if(preResizeCodeProcessing()==false){return;}

            final int PANEL_WIDTH = this.getPanelWidth();
            jTextArea.reshape(10, 10, PANEL_WIDTH-10, 90);

            if(this.postResizeProcessing()){resizeContents();}



        }
    }



    /**
     * This class can be used to put info on the dialog about a node whose manual table has too many
     * cells to display quickly, with an option to display the table anyway
     *
     */
    class OversizeTableMessage extends GUIComponent    implements  DataGatherer {
        JTextArea jTextArea = null;
        JLabel jLabelShowTable=null;
        public OversizeTableMessage(){
            super();
            jTextArea = new JTextArea("The manual table for this node contains over "+MAX_NO_MANUAL_CELLS+" cells it may take a long time to display the table. For nodes with this " +
                "many state combinations it is advisable to define an Expression or Partitioned Expression on the node by changing the NPT editing mode above.");
            jTextArea.setOpaque(false);
            jTextArea.setForeground(Color.RED);
            jTextArea.setEditable(false);
            jTextArea.setLineWrap(true);
            jTextArea.setWrapStyleWord(true);
            jTextArea.setFont(new Font("Dialog", Font.BOLD, 12));
            super.add(jTextArea);

            this.jLabelShowTable = new JLabel("<html><u>Display manual table anyway.");
            jLabelShowTable.setOpaque(false);
            jLabelShowTable.setFont(new Font("Dialog", Font.BOLD, 12));
            jLabelShowTable.setForeground(Color.blue);

            jLabelShowTable.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    // Once the user has chosen to see the table, the flag stays set for the life
                    // of this editor, so later rebuilds show the full table without warning again.
                    showOversizedTable=true;
                    updateNodeEditGC();

                }

                public void mouseEntered(MouseEvent e) {
                    getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }


                public void mouseExited(MouseEvent e) {
                    getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

            });


            super.add(jLabelShowTable);

        }

        public void resizeContents() {

            if(preResizeCodeProcessing()==false){return;}


            final int PANEL_WIDTH = this.getPanelWidth();

            final int BUFFER = 10;
            int nextTop = 10;


            String text = jTextArea.getText();
            jTextArea.reshape(10, nextTop, PANEL_WIDTH-BUFFER*2, (int)getRequiredHeightToContainText(text, jTextArea, false));

            nextTop = this.getBottom(this.jTextArea)+BUFFER;
            jLabelShowTable.reshape(BUFFER, nextTop, 200, 15);

            if(this.postResizeProcessing()){resizeContents();}



        }


        /**
          * Here we assume data is always complete - this class is just used for a place holder message, this stops the
          * users from having the ok button greyed out so they can't see the calculated data.
          * @return
          */
         public boolean isDataComplete(){return true;

         }


         /**
          * Returns true Assume something has changed and auto commit
          * @return
          */
         public boolean commitData() {return true;
         }


         /**
          * Returns false as we can't set the data when someone presses the reset default button
          * @return
          */
         public boolean resetDefaults() {
           return false;
     }


     /**
      *Returns false as we can't set the data when someone presses the set as defaults button
      * @return
      */
    public boolean setAsDefaults() {
       return false;
     }


    }

    /**
     * @return a JComponent this one sits on
     */
    public JComponent getSitsOnComponent() {
        return sitsOnComponent;
    }

    public void setStateEditorPlugin(PluginNodeStatesGenerator stateEditorPlugin) {
        this.stateEditorPlugin = stateEditorPlugin;
    }


    public void setConstantLinkMappingPluging(PluginConstantLinkMapping plugin)
    {
        this.constantLinkMappingPlugin = plugin;
    }


}
