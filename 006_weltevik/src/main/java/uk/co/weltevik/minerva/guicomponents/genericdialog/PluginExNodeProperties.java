/*
 * A Swing dialog plugin that edits the properties of one or more extended nodes: name, unique
 * identifier, node type, visibility, input and output flags, and a simulation convergence
 * threshold. The constructor lays out the widgets through jbInit, fills them from the first node
 * in configureForObject, then calls saveConfig so that hasChanged can later tell which widgets the
 * user edited. applyButtonPressed writes each changed value to every node in the list, but writes
 * the name, identifier and type only when exactly one node is edited. Clearing an input or output
 * flag, or changing the type, prunes matching message passing links from the shared model and
 * tells every canvas to drop link objects left unconnected. Type changes are announced to sibling
 * plugins through fireNodeTypeChanged, and two flags record where the current change came from.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;

/**
 * Holds the edited node list, the network those nodes belong to, the model whose message passing
 * links it may prune, and the view whose canvases it refreshes after pruning.
 */
public class PluginExNodeProperties extends GenericDialogPluginGC {

	/**
	 * the nodes that are being edited
	 */
	List extendedNodes =new ArrayList();
	/**
	 * Set through setNPTEditorPlugin. The combo listener refreshes it only when it is non-null,
	 * but the apply paths that clear input status or change the type call it directly, so it must
	 * be set before those paths run.
	 */
	private PluginNPTEditor nptEditorPlugin=null;  

  /**
   * node name description text field
   */
  JTextField jTextFieldName = new JTextField();

  /**
   * node name description label
   */
  JLabel jLabelName = new JLabel("Node Name " + DOTTEDBUFFER);

  /**
   * Label for the connection node identifier field, which applyFunctionName validates and stores
   * through the network.
   */
  JLabel jLabelFunctionName = new JLabel("Unique Identifier " + DOTTEDBUFFER);

  JTextField jTextFieldFunctionName = new JTextField();

  /**
   * node type label
   */
  JLabel jLabelNodeType = new JLabel("Node Type " + DOTTEDBUFFER);

  /**
   * node type combo box
   */
  JComboBox jComboBoxNodeType  = new JComboBox(ExtendedNode.getConcreteNodeTypeNames());

    
  /**
    * visibility checkbox
    */
   JCheckBox jCheckBoxVisible = new JCheckBox();

   /**
    * node visibility text label
    */
   JLabel jLabelVisible = new JLabel("Visible " + DOTTEDBUFFER);

   /**
    * input node checkbox
    */
     JCheckBox jCheckBoxInput = new JCheckBox();

     /**
      * input node label
      */
     JLabel jLabelInput = new JLabel("Input Node " + DOTTEDBUFFER);
     
     /**
     * output node checkbox
     */
      JCheckBox jCheckBoxOutput = new JCheckBox();

      /**
       * output node label
       */
      JLabel jLabelOutput = new JLabel("Output Node " + DOTTEDBUFFER);
      /**
       * Label for the  entropy threshold, used to determine convergence of dynamistion for CI Continuous nodes
       */
      JLabel jLabelEntropyConvergenceThreshold = new JLabel("Simulation Convergence Threshold " + DOTTEDBUFFER);

      /**
       * Text field to enter entropy threshold value
       */
      JTextField jTextFieldEntropyConvergenceThreshold = new JTextField();


	/**
	 * The network containing the edited nodes; its id is compared against each link's child or
	 * parent network id when links are pruned.
	 */
	ExtendedBN ebn = null;
  
  /**
   * Owns the list of MessagePassingLinks groups that apply prunes, and re-evaluates input links
   * after an input flag changes.
   */
  Model model = null;
  /**
   * Gives access to the graphical view manager, whose canvas set is walked so each canvas can drop
   * link objects that no longer connect.
   */
  BNViewDC view = null;
//flag that marks a node type change by a combobox action
  private boolean nodeTypeChangedbyComboBox=false;  
	/**
	 * True only while setSelectedNodeType changes the combo selection. The item listener then
	 * skips its own rebroadcast, so a type change received from another plugin is not sent back
	 * out.
	 */
	private boolean manuallyModifyNodeType = false;

	/**
	 * Any exception during setup is caught and logged, so a failure leaves a partly built dialog
	 * rather than propagating to the caller.
	 */
	public PluginExNodeProperties(BNViewDC view, List extendedNodes, ExtendedBN ebn,Model connModel) {
      try {
        // The icon fields are static on GenericDialogPluginGC, so these assignments are shared by
        // every plugin of that class.
        GenericDialogPluginGC.icon = new ImageIcon(PluginCOApperance.class.getResource("images/unknown.gif"));
        GenericDialogPluginGC.rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/unknown.gif"));

        this.view = view;

        this.extendedNodes = extendedNodes;
        this.ebn = ebn;
        this.model=connModel;

        // jbInit must run first, because setNodeType inside it may replace the combo box before it
        // is placed and given its listener.
        jbInit();
        
        // The title depends only on whether exactly one continuous simulation node is being
        // edited.
        if (allValidDDNodes()) {
        	setTitle("Simulation Node");        	
        } else {
        	setTitle("Node");        	        	
        }

        configureForObject();
        

        // saveConfig is called only after configureForObject has put the node's values into the
        // widgets.
        saveConfig();

      }
      catch (Exception exception) {
        exception.printStackTrace(Logger.err());
      }
    }


  /**
   * Method to set the correct type and name of the node if using a multilist,
   * this is used for invoking the constructor
   */
  private void setNodeType() {

	  boolean ddNode=false;  
	  
	  // With several nodes the combo built by the field initializer is kept, but it is never
	  // placed on the panel.
	  if (extendedNodes.size()==1){ 
		  ExtendedNode node =(ExtendedNode)extendedNodes.get(0);
		  if (node instanceof ContinuousEN){
			  ContinuousEN enode=(ContinuousEN)node;  
			  ddNode=enode.isSimulationNode();
		  }
	  
		  if (ddNode){
			  jComboBoxNodeType  = new JComboBox(ExtendedNode.getSimNodeTypeNames());
			  // The flag is raised only for the duration of the broadcast, so listeners polling
			  // isNodeTypeChangedbyComboBox see true just while this call runs.
			  nodeTypeChangedbyComboBox=true;
			  this.fireNodeTypeChanged(ExtendedNode.getSimNodeType((String)jComboBoxNodeType.getSelectedItem()));
			  nodeTypeChangedbyComboBox=false;
			  
		  } else {
			  jComboBoxNodeType  = new JComboBox(ExtendedNode.getConcreteNodeTypeNames());
			  nodeTypeChangedbyComboBox=true;
			  this.fireNodeTypeChanged(ExtendedNode.getConcreteNodeType((String)jComboBoxNodeType.getSelectedItem()));
			  nodeTypeChangedbyComboBox=false;
		  }    				  
	  }
  }
  
  /**
   * Rows are laid out top-down from y = 30, and each row advances by TOGGLE_BUTTON_SIZE + BUFFER.
   * With a step of s, name sits at 30, identifier at 30+s, type at 30+2s, and so on.
   */
  @Override
  void jbInit() {
	  super.jbInit();
	  
	  setNodeType();
	  
    int nexttop = 30;
    setUpLabel(this, jLabelName, nexttop);
    setUpTextFeild(this, jTextFieldName, nexttop);

    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
    setUpLabel(this, jLabelFunctionName, nexttop);
    setUpTextFeild(this, jTextFieldFunctionName, nexttop);

    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

      // The type row exists only for a single node, so with several nodes every row below it sits
      // one step higher.
      if(this.extendedNodes.size()==1){
	    setUpLabel(this, jLabelNodeType, nexttop);
	    setUpComboBox(this, jComboBoxNodeType, nexttop);
            
            // Handles both user picks and programmatic setSelectedItem calls, including those from
            // configureForObject and setSelectedNodeType.
            jComboBoxNodeType.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent event) {

										if (nptEditorPlugin!=null) nptEditorPlugin.configureNPTDialog();
                        // The name is always resolved through the concrete type table. The
                        // threshold row is shown only for the two interval classes, and even then
                        // only when a single simulation node is edited.
                        Class cl = ExtendedNode.getConcreteNodeType((String)PluginExNodeProperties.this.jComboBoxNodeType.getSelectedItem());

                        if (cl.equals(IntegerIntervalEN.class)||cl.equals(ContinuousIntervalEN.class)){
                                if (allValidDDNodes()) {
                                    jLabelEntropyConvergenceThreshold.setVisible(true);
                                    jTextFieldEntropyConvergenceThreshold.setVisible(true);		
                                }
                        } else {
                                jLabelEntropyConvergenceThreshold.setVisible(false);
                                jTextFieldEntropyConvergenceThreshold.setVisible(false);		
                        }

                        // Skipped while setSelectedNodeType is running, so a type pushed in from
                        // another plugin is not echoed back.
                        if (!manuallyModifyNodeType){
                            nodeTypeChangedbyComboBox=true;
                            PluginExNodeProperties.this.fireNodeTypeChanged(ExtendedNode.getConcreteNodeType((String)jComboBoxNodeType.getSelectedItem()));
                            nodeTypeChangedbyComboBox=false;
                        }

                }
      });

	  nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
      }
      
    setUpLabel(this, jLabelVisible, nexttop);
    setUpCheckBox(this, jCheckBoxVisible);
    // Each checkbox is a TOGGLE_BUTTON_SIZE square placed BUFFER pixels to the right of its
    // label's right edge.
    jCheckBoxVisible.reshape(this.getRight(jLabelVisible) + BUFFER, nexttop,
                             TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);

    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    setUpLabel(this, jLabelInput, nexttop);
    setUpCheckBox(this, jCheckBoxInput);
    jCheckBoxInput.reshape(this.getRight(jLabelInput) + BUFFER, nexttop,
                             TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);

    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    setUpLabel(this, jLabelOutput, nexttop);
    setUpCheckBox(this, jCheckBoxOutput);
    jCheckBoxOutput.reshape(this.getRight(jLabelOutput) + BUFFER, nexttop,
                             TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);

    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;


    // Name and identifier are disabled for several nodes, matching applyButtonPressed, which only
    // writes them when one node is edited.
    if (this.extendedNodes.size()>1){
      jTextFieldName.setEnabled(false);
      jLabelName.setEnabled(false);
      jLabelFunctionName.setEnabled(false);
      jTextFieldFunctionName.setEnabled(false);
    }
    //make input and output mutually exclusive
    jCheckBoxInput.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          if (jCheckBoxOutput.isSelected()) jCheckBoxOutput.setSelected(false);
        }
      });

    jCheckBoxOutput.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            if (jCheckBoxInput.isSelected()) jCheckBoxInput.setSelected(false);
          }
        });

    
    // The threshold row is always laid out, then hidden unless exactly one continuous simulation
    // node is edited; the listener and configureDDParameters may show it later.
    setUpLabel(this, jLabelEntropyConvergenceThreshold, nexttop);
    setUpTextFeild  (this, jTextFieldEntropyConvergenceThreshold, nexttop);

    nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
    GUIComponent.filterTextFieldNumerically(jTextFieldEntropyConvergenceThreshold, true, true);
    if (!allValidDDNodes()) {
    	jLabelEntropyConvergenceThreshold.setVisible(false);
    	jTextFieldEntropyConvergenceThreshold.setVisible(false);
    }
    
    // Notifies listeners once the layout is complete.
    this.firepluginModified();
    
  }

    /**
     * Widens the name and identifier fields to reach 10 pixels short of the panel's right edge.
     * With a panel width of 300 and a field at x = 150, the width becomes 140; at x = 280 it would
     * be 10, so it is raised to the 40 minimum.
     */
    @Override
  public void resizeContents() {

    if (preResizeCodeProcessing()) {



      // Minimum width for the two text fields, so they stay usable in a narrow panel.
      double minimumFieldWidth = 40;

      //do field reshaping
      double nameWidth = getPanelWidth() - 10 -
          jTextFieldName.getLocation().getX();

      if (nameWidth < minimumFieldWidth) {
        nameWidth = minimumFieldWidth;
      }

    jTextFieldName.reshape( (int) jTextFieldName.getLocation().getX(),
                              (int) jTextFieldName.getLocation().getY(),
                              (int) nameWidth, (int) jTextFieldName.getHeight());

      double functionNameWidth = getPanelWidth() - 10 -
          jTextFieldFunctionName.getLocation().getX();

      if (functionNameWidth < minimumFieldWidth) {
        functionNameWidth = minimumFieldWidth;
      }

    jTextFieldFunctionName.reshape( (int) jTextFieldFunctionName.getLocation().getX(),
                              (int) jTextFieldFunctionName.getLocation().getY(),
                              (int) functionNameWidth, (int) jTextFieldFunctionName.getHeight());


      // Runs another pass whenever postResizeProcessing asks for one.
      if (postResizeProcessing()) {
        this.resizeContents();
      }
    }

  }

  

    /**
     * The checkbox states come from the first node only, even when several are edited; apply
     * writes them to all nodes only if the user changes them.
     */
    @Override
    public void configureForObject() {
	
  	if (extendedNodes.size()>0) {
      ExtendedNode co = (ExtendedNode)extendedNodes.get(0);

      jCheckBoxVisible.setSelected(co.getVisible());
      jCheckBoxInput.setSelected(co.isConnectableInputNode());
      jCheckBoxOutput.setSelected(co.isConnectableOutputNode());

            // Continuous nodes also get the threshold row configured, and the panel is resized as
            // part of that step.
            if (co instanceof ContinuousEN) {

              configureForDD();

            }

     // Name, identifier and type are shown only for a single node; with several nodes those
     // widgets keep their defaults.
     if (this.extendedNodes.size()==1){
        jTextFieldName.setText(co.getName().getShortDescription());
        jTextFieldFunctionName.setText(co.getConnNodeId());

      }

     //set the selected node type
     if (this.extendedNodes.size()==1){
         ExtendedNode no = (ExtendedNode)extendedNodes.get(0);
        // Selecting by concrete name triggers the combo's item listener, which may broadcast the
        // type to other plugins.
        jComboBoxNodeType.setSelectedItem( ExtendedNode.getConcreteNodeName(no.getClass()));
      
     }

  	}
    }

  /**
   * Sets one bit per character code. For example, {' ', '?'} sets bits 32 and 63, and an empty
   * array gives an empty set.
   */
  public static BitSet createSetFromCharacterArray(char[] charsAllowed){
	  
	  BitSet bs = new BitSet();

	  for (int i = 0; i < charsAllowed.length; i++)bs.set(charsAllowed[i]);
	  
	  return bs;

  }
  


	//applies a name description, offering a cleaned version of the short description if it contains invalid characters or is a number
	public static boolean applyNodeName(NameDescription nodeName, ExtendedNode enode, ExtendedBN ebn, Component parent){
		//returns true if a change has been made
		
		final char[] charsAllowed = {' ', '?' , '(' ,  ')',',', '@', '<', '>', '.', ':', ';', '#', '!' , '\u00a3', '$', '%', '^', '&', '[',']','{','}','e'};  //NB characters not permitted will be removed, NOT swapped out
		
		// These characters are passed to convertToBasicASCII as ones to keep; the inline note says
		// any other removed characters are dropped, not replaced.
		final BitSet bs = createSetFromCharacterArray(charsAllowed);
		String possibleNameShortDesc = TextHelper.convertToBasicASCII(nodeName.getShortDescription(),bs);
		String currentNameShortDesc = enode.getName().getShortDescription();
		Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possibleNameShortDesc );
		
		// The comparison uses the raw submitted text, not the cleaned text, so an unchanged name
		// is skipped before any dialog appears.
		if (currentNameShortDesc.equals(nodeName.getShortDescription()) && !stringIsNumbers) return false;

		if (possibleNameShortDesc.equals(nodeName.getShortDescription()) && !stringIsNumbers) {
			enode.setName(nodeName);

		} else {	
			//it's been modified..
			//check if it's numbers as well
			if (stringIsNumbers) possibleNameShortDesc = possibleNameShortDesc + "_new";
				
			// Positional placeholders: %1$s is the submitted name and %2$s is the suggested
			// replacement.
			final String infoText = String.format("The name %1$s is invalid. It must have no characters other than spaces and underscores(_) and cannot be a number.  \n\n  Do you wish to use %2$s as the node name instead?" ,nodeName.getShortDescription()  ,possibleNameShortDesc);

			int returned = javax.swing.JOptionPane.showOptionDialog(parent, 
					infoText,
			"Invalid Node Name",
			javax.swing.JOptionPane.YES_NO_OPTION,
			javax.swing.JOptionPane.INFORMATION_MESSAGE,
			null,
			null,
			null);
				

				// Accepting stores the cleaned text as both the short and the long description.
				if (returned == javax.swing.JOptionPane.YES_OPTION){

					enode.setName(new NameDescription(possibleNameShortDesc, possibleNameShortDesc));

				} else {
					Logger.out().println("No change made to the node's name.");

				}
		}
		
		
		return true;
		
		
	}
	
	/**
	 * Returns true only when updateConnNodeId succeeds. A reserved keyword, an identifier that is
	 * unchanged after cleaning, a declined numeric suggestion, or an exception from the network
	 * all return false and leave the identifier as it was.
	 */
	public static boolean applyFunctionName(String nodeFunctionName, ExtendedNode enode, ExtendedBN ebn, Component parent){

		
		// The keyword check runs on the raw text, before any cleaning.
		if (ExtendedBN.isReservedKeyword(nodeFunctionName)){
			JOptionPane.showMessageDialog(parent, nodeFunctionName + " is a reserved case-sensitive keyword and can't be used as a node ID. It will not be applied.", "Invalid Node Name", JOptionPane.ERROR_MESSAGE);
			return false;	
		}
		
		String possibleName = TextHelper.convertToBasicASCII(nodeFunctionName);	
		
		// The comparison is exact, so a change of case alone, such as "Speed" to "speed",
		// continues to the update below.
		if (enode.getConnNodeId().equals(possibleName)) return false;

		boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possibleName);

		if (stringIsNumbers) {
			possibleName = possibleName + "_new";					
			final String infoText = "The name " + nodeFunctionName + " is invalid. It must have no spaces and no characters other than (_) and cannot be a number or special constant.  \n\n  Do you wish to use \"" + possibleName + "\" as the node identifier instead?" ;

			int returned = javax.swing.JOptionPane.showOptionDialog(parent, 
					infoText,
					"Invalid Node identifier",
					javax.swing.JOptionPane.YES_NO_OPTION,
					javax.swing.JOptionPane.INFORMATION_MESSAGE,
					null,
					null,
					null);


			if (returned != javax.swing.JOptionPane.YES_OPTION){
				Logger.out().println("User declined choice of available ID, no change made to the node's expression name.");
				return false;
			} 
		}

		try {
			
			// For a case-only change the node is first moved to a free identifier, then given the
			// target. While the node still holds a case-insensitive match, it would otherwise
			// collide with itself.
			if (enode.getConnNodeId().equalsIgnoreCase(possibleName)) {
				ebn.updateConnNodeId(enode,ebn.getAvailableNodeId());				
			} else {
				final String psn = possibleName;
				// If another node already holds the name ignoring case, that node's exact spelling
				// is adopted. The uniqueness check is then left to updateConnNodeId, whose
				// exceptions lead to the error dialogs below.
				possibleName = (String)ebn.getExtendedNodes().stream().filter(n->n.getConnNodeId().equalsIgnoreCase(psn)).map(n->n.getConnNodeId()).findFirst().orElse(psn);  				
			}
			ebn.updateConnNodeId(enode,possibleName);
			return true;
		} catch (CoreBNNodeNotFoundException e) {			
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Could not change identifier for node. Identifiers must be unique.", JOptionPane.ERROR_MESSAGE, null);
			Logger.printThrowableIfDebug(e,10);
		} catch (ExtendedBNException e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Could not change identifier for node. Identifiers must be unique.", JOptionPane.ERROR_MESSAGE, null);
			Logger.printThrowableIfDebug(e,10);
		}
		return false;
	}

	
	 /**
	  * Static, so it is shared by every instance. After the type-change warning has been shown
	  * once, it is not shown again in this run, and the flag also enables the default-expression
	  * step further down.
	  */
	 public static  boolean nodeTypeChangedMessage= false;

    /**
     * Reads the first node before checking the count, so the node list must not be empty. The
     * per-node loop applies only widgets that hasChanged reports.
     */
    @Override
    protected boolean applyButtonPressed() {

		String nodeFunctionName = jTextFieldFunctionName.getText().trim();
		ExtendedNode enode =(ExtendedNode)extendedNodes.get(0);  
		
	    if(this.extendedNodes.size()==1){
	    	
	    	applyFunctionName(nodeFunctionName, enode, ebn,this);
	    	
	    	// Reloads the field from the node, so it shows the identifier that was actually stored
	    	// whether the update succeeded or not.
	    	jTextFieldFunctionName.setText(enode.getConnNodeId()); //populate with the processed name


            getSelectedNodeType();
    			if (this.hasChanged(jComboBoxNodeType) && enode instanceof ContinuousEN) {

    				ContinuousEN cnode = (ContinuousEN)enode;

    				// The warning is shown only for a node that reports it is dynamically
    				// discretisable.
    				if (cnode.isDynamicallyDiscretisable()&& !nodeTypeChangedMessage) {

                                    javax.swing.JOptionPane.showMessageDialog(this, "The node type has changed.\n\nFor simulation nodes the expression may have reverted\nto the default and links between Bayesian networks may have been removed.","Node type changed",javax.swing.JOptionPane.INFORMATION_MESSAGE);
                                    nodeTypeChangedMessage = true;

    				}
    			}
    			
                        // Once the warning has been shown, a continuous node whose type did not
                        // change in this apply gets a default Normal expression with parameters
                        // "0" and "1000000" when the null test passes.
                        if(nodeTypeChangedMessage && enode instanceof ContinuousEN && !this.hasChanged(jComboBoxNodeType) && (((ContinuousEN) enode).getExpression().toString() == null)){
                            // we need to do something to set an expression for this node. Use a default Normal
                            List parameters = new ArrayList();
                            parameters.add("0");
                            parameters.add("1000000");
                            ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName, parameters);
                            ((ContinuousEN) enode).setExpression(enf);
                        }
	    }   	
    	
       // Each checkbox and threshold change is applied to every node, while name changes are
       // guarded for a single node.
       for (int i=0; i < extendedNodes.size(); i++){

      ExtendedNode exNode = (ExtendedNode)extendedNodes.get(i);

      if (this.hasChanged(jCheckBoxVisible)){
        exNode.setVisible(jCheckBoxVisible.isSelected());
      }
      
      // Clearing input status removes the node's incoming links and canvas objects, then resets
      // its expression, clears its expression variables and refreshes the NPT editor. After that
      // the flag is stored and the model re-evaluates input links.
      if (this.hasChanged(jCheckBoxInput)){
	try {
            if (!jCheckBoxInput.isSelected()){
					//removes message passing link to input node 
					List mpLinksLinks = model.getMessagePassingLinks();
						List removedLinks = new ArrayList();
						List removedMpLinks = new ArrayList();
						for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++){
							MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
							List<MessagePassingLink> actualLinks= mpLinks.getLinks();
							for (int ali = 0; ali < actualLinks.size(); ali++){
								MessagePassingLink mpLink =actualLinks.get(ali);
								
								// Only links whose child end is this node in this network are
								// removed; the enclosing MessagePassingLinks is dropped from the
								// model's list once it holds no links, so the indices step back
								// one to revisit the slot that shifted down.
								if (mpLink.getChildExtendedBNId() == ebn.getId() && mpLink.getChildExtendedNodeId() == exNode.getId()) {
									mpLinks.getLinks().remove(ali);
									ali--;
									if (mpLinks.getLinks().isEmpty()) {
										model.getMessagePassingLinks().remove(mpLinks);

										// Decrementing mpli keeps the outer loop in step after its
										// list shrank by one.
										mpli--;
									}
									removedLinks.add(mpLink);
									removedMpLinks.add(mpLinks);
								}
							}
						}

					// After the model is pruned, each canvas is asked to drop link objects that no
					// longer connect; the canvas set yields map entries whose values are ViewDC
					// objects.
					Set keys = view.getGraphicalViewManagerGC().getCanvassSet();
		    		Iterator iter= keys.iterator();
		    		while (iter.hasNext()){
		    			Map.Entry entry = (Map.Entry)iter.next();
		    			ViewDC cView =(ViewDC)entry.getValue();
		    			cView.removeUnconnectedMessageParseLinkCOs();
		    		}
					 // A continuous node loses its incoming values, so it is given the same
					 // default Normal expression used above.
					 if (exNode instanceof ContinuousEN){
                         java.util.List parameters = new java.util.ArrayList();
                        parameters.add("0");
                         parameters.add("1000000");
                         ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName,parameters);
				         ((ContinuousEN)exNode).setExpression(enf);
				     }

					exNode.getExpressionVariables().removeAllVariables();

					this.nptEditorPlugin.updateContent();

					this.nptEditorPlugin.configureForObject();
					GUIComponent.enableChildren(nptEditorPlugin, true);
				}
				exNode.setConnectableInputNode(jCheckBoxInput.isSelected());

				this.model.changeStatusInputNodeMessagePassLinks(exNode);


			  } catch  (ExtendedBNException e){

				  // When the network refuses the change, the checkbox is flipped back and an error
				  // dialog explains why; the node's flag is left unchanged.
				  jCheckBoxInput.setSelected(!jCheckBoxInput.isSelected());
				  javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot set as input node", javax.swing.JOptionPane.ERROR_MESSAGE);
			  }

      }

      // The output flag is stored first, and link removal runs only when the stored flag is now
      // false.
      if (this.hasChanged(jCheckBoxOutput)){
	exNode.setConnectableOutputNode(jCheckBoxOutput.isSelected());


	if (!exNode.isConnectableOutputNode()){
		 //removes message passing links from output node
				List mpLinksLinks = model.getMessagePassingLinks();
				List removedLinks = new ArrayList();
				List removedMpLinks = new ArrayList();
				for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++){
					MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
					List<MessagePassingLink> actualLinks= mpLinks.getLinks();
					for (int ali = 0; ali < actualLinks.size(); ali++){
						MessagePassingLink mpLink =actualLinks.get(ali);

						// Matches links whose parent end is this node in this network, which is
						// the opposite end from the input case.
						if (mpLink.getParentExtendedBNId() == ebn.getId() && mpLink.getParentExtendedNodeId() == exNode.getId()) {
							mpLinks.getLinks().remove(ali);
							ali--;
							if (mpLinks.getLinks().isEmpty()) {
								model.getMessagePassingLinks().remove(mpLinks);
								mpli--;
							}
							removedLinks.add(mpLink);
							removedMpLinks.add(mpLinks);
						}
					}
				}

				Set keys = view.getGraphicalViewManagerGC().getCanvassSet();
	    		Iterator iter= keys.iterator();
	    		while (iter.hasNext()){
	    			Map.Entry entry = (Map.Entry)iter.next();
	    			ViewDC cView =(ViewDC)entry.getValue();
	    			cView.removeUnconnectedMessageParseLinkCOs();
	    		}

	}
      }


      //set the entropy value for the node
      if (this.allValidDDNodes() && exNode instanceof ContinuousEN && !(exNode instanceof RankedEN)){
	  // An empty field is stored as -1.0, which configureDDParameters treats as unset and leaves
	  // the field blank. Text such as "0.01" is parsed and stored as 0.01.
	  if (hasChanged(jTextFieldEntropyConvergenceThreshold)) {
		  if (jTextFieldEntropyConvergenceThreshold.getText().equals("")) {
			  ((ContinuousEN)exNode).setEntropyConvergenceThreshold(-1.0);
		  } else {
			  GUIComponent.validateTextFieldForNumber(jTextFieldEntropyConvergenceThreshold);
			  double ent = Double.parseDouble(jTextFieldEntropyConvergenceThreshold.getText());
			  ((ContinuousEN)exNode).setEntropyConvergenceThreshold(ent);
		  }

	  }
      }



      // On a type change, a node flagged as input loses its incoming links and a node flagged as
      // output loses its outgoing ones. The flags themselves are kept.
      if (this.hasChanged(jComboBoxNodeType)){

         if ((exNode.isConnectableOutputNode()||exNode.isConnectableInputNode()) && (exNode.isConnectableOutputNode()||exNode.isConnectableInputNode())){

        	 if (exNode.isConnectableInputNode()) {
        		 try {
        			 //removes message passing link to input node
        			 List mpLinksLinks = model.getMessagePassingLinks();
        			 List removedLinks = new ArrayList();
        			 List removedMpLinks = new ArrayList();
        			 for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++){
        				 MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
        				 List<MessagePassingLink> actualLinks= mpLinks.getLinks();
        				 for (int ali = 0; ali < actualLinks.size(); ali++){
        					 MessagePassingLink mpLink =actualLinks.get(ali);

        					 if (mpLink.getChildExtendedBNId() == ebn.getId() && mpLink.getChildExtendedNodeId() == exNode.getId()) {
        						 mpLinks.getLinks().remove(ali);
        						 // This removes the group when it empties before stepping the link
        						 // index back; the order of these two steps does not change which
        						 // links are visited.
        						 if (mpLinks.getLinks().isEmpty()) {
        						 	model.getMessagePassingLinks().remove(mpLinks);
        						 	mpli--;
        						 }

        						 ali--;
        						 removedLinks.add(mpLink);
        						 removedMpLinks.add(mpLinks);
							}
						}
					}


					Set keys = view.getGraphicalViewManagerGC().getCanvassSet();
					 		    		Iterator iter= keys.iterator();
		    		while (iter.hasNext()){
		    			Map.Entry entry = (Map.Entry)iter.next();
		    			ViewDC cView =(ViewDC)entry.getValue();
		    			cView.removeUnconnectedMessageParseLinkCOs();
		    		}

						this.nptEditorPlugin.updateContent();

						this.nptEditorPlugin.configureForObject();
						GUIComponent.enableChildren(nptEditorPlugin, true);

				} catch (Exception e){}
			}

        	 // Repeats the output-side prune for the same node; the index stepping follows the
        	 // same rule as in the input branches.
        	 if (exNode.isConnectableOutputNode()) {
        		 //removes message passing links from output node
				List mpLinksLinks = model.getMessagePassingLinks();
				List removedLinks = new ArrayList();
				List removedMpLinks = new ArrayList();
				for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++){
					MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
					List<MessagePassingLink> actualLinks= mpLinks.getLinks();
					for (int ali = 0; ali < actualLinks.size(); ali++){
						MessagePassingLink mpLink =actualLinks.get(ali);

						if (mpLink.getParentExtendedBNId() == ebn.getId() && mpLink.getParentExtendedNodeId() == exNode.getId()) {
							mpLinks.getLinks().remove(ali);
							if (mpLinks.getLinks().isEmpty()) {
								model.getMessagePassingLinks().remove(mpLinks);
								mpli--;
							}

							ali--;
							removedLinks.add(mpLink);
							removedMpLinks.add(mpLinks);
						}
					}
				}

				Set keys = view.getGraphicalViewManagerGC().getCanvassSet();
	    		Iterator iter= keys.iterator();
	    		while (iter.hasNext()){
	    			Map.Entry entry = (Map.Entry)iter.next();
	    			ViewDC cView =(ViewDC)entry.getValue();
	    			cView.removeUnconnectedMessageParseLinkCOs();
	    		}

			}
         }

      }
      
      // The name is applied last and only for a single node. A clone is edited, so the node's
      // current name stays untouched until applyNodeName decides.
      if(this.extendedNodes.size()==1){
	if (this.hasChanged(jTextFieldName)){

		NameDescription nd = (NameDescription)exNode.getName().clone();
		nd.setShortDescription(jTextFieldName.getText());
		if (applyNodeName(nd, exNode, ebn,this)) {
			// Reloads the field from the node, so a declined suggestion reverts the visible text.
			jTextFieldName.setText(exNode.getName().getShortDescription());
		} 
	}
      }

    }

    // Listeners are notified and true is returned however many of the individual changes
    // succeeded.
    firepluginModified();
    return true;
  }

  /**
   * returns true if exactly one node is edited and it is a ContinuousEN simulation node
   * @return 
   */
  private boolean allValidDDNodes(){
  
	  // The result depends on the node list at the moment of the call, so it changes if
	  // setExtendedNodes replaces the list.
	  boolean ddNode=false;  
	  
	  if (extendedNodes.size()==1){ 
		  ExtendedNode node =(ExtendedNode)extendedNodes.get(0);
		  if (node instanceof ContinuousEN){
			  ContinuousEN enode=(ContinuousEN)node;  
			  if (enode.isSimulationNode()) {
                ddNode=true;;
				return true;
			  } else return false; 
		  } else {
			  return false;
		  }
	  } else { 
		  return false;
	  }
  }
  
  /**
   * does nothing
   * @param value ignored
   */
  public void setSimulationCheckBox(boolean value){
  }
  
  /**
   * get the node type selected in the combo box
   * @return the selected node type class, or null if there are no nodes
   */
  public Class getSelectedNodeType(){
	  if (extendedNodes.size()>0) {  
	      ExtendedNode exn =(ExtendedNode)extendedNodes.get(0);
              
                  // Picks the lookup table that matches the names the combo holds: setNodeType
                  // fills it with simulation names for a single simulation node.
                  if(allValidDDNodes()) return ExtendedNode.getSimNodeType((String)jComboBoxNodeType.getSelectedItem());
                  else return ExtendedNode.getConcreteNodeType((String)jComboBoxNodeType.getSelectedItem());
	  } 
	  return null;
  }

  /**
   * set the selected node type
   * used if manually modifies (outside of changing nodes)
   * @param type the node type class
   */
  public void setSelectedNodeType(Class type){
		// Raised around setSelectedItem so the item listener skips its broadcast; the listener
		// still refreshes the NPT editor and threshold row.
		manuallyModifyNodeType = true;
		jComboBoxNodeType.setSelectedItem( ExtendedNode.getConcreteNodeName(type));
                
                // Repeats the listener's visibility rule for the given class, because
                // setSelectedItem fires no listener when the selection does not change.
                if (type.equals(IntegerIntervalEN.class)||type.equals(ContinuousIntervalEN.class)){
                    if (allValidDDNodes()) {
                        jLabelEntropyConvergenceThreshold.setVisible(true);
                        jTextFieldEntropyConvergenceThreshold.setVisible(true);
                    }
                } else {
                    jLabelEntropyConvergenceThreshold.setVisible(false);
                    jTextFieldEntropyConvergenceThreshold.setVisible(false);	 
                }
				manuallyModifyNodeType = false;
   }
   
   
   /**
    * Listen to node type changes from another plugin
    * @param gde the event
    * @param type the new node type class
    */
   @Override
   public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class type){
	   // A type announced by another plugin is shown here without being announced again.
	   setSelectedNodeType(type);
   }


	public List getExtendedNodes() {
		return extendedNodes;
	}


	/**
	 * Only the field is replaced; the widgets are not rebuilt and keep showing the previous nodes'
	 * values.
	 */
	public void setExtendedNodes(List extendedNodes) {
		this.extendedNodes = extendedNodes;
	}
	
    
	/**
	 * Called from configureForObject for continuous nodes. It shows or hides the threshold row,
	 * then resizes the panel so the fields fit.
	 */
	void  configureForDD(){

		
    	ExtendedNode co = (ExtendedNode)extendedNodes.get(0);
    	if (allValidDDNodes() ){
    		ContinuousEN cn = (ContinuousEN)co;
    		// For a single simulation node, the row is visible exactly when the node reports it is
    		// dynamically discretisable.
    		configureDDParameters(cn.isDynamicallyDiscretisable());	

    	} else {
    		jLabelEntropyConvergenceThreshold.setVisible(false);
    		jTextFieldEntropyConvergenceThreshold.setVisible(false);
    	}

    	resizeContents();
	}
	
	
  /**
   * show or hide the entropy threshold fields and fill in the node's threshold
   */
  void configureDDParameters(boolean visible){
    	ExtendedNode co = (ExtendedNode)extendedNodes.get(0);
    	
    	// Does nothing unless a single continuous simulation node is edited.
    	if (allValidDDNodes()){
    		ContinuousEN cn =(ContinuousEN)co;
    		
    	      jLabelEntropyConvergenceThreshold.setVisible(visible);
    	      jTextFieldEntropyConvergenceThreshold.setVisible(visible);
    	      // -1 marks an unset threshold and leaves the field's text as it was; any other value
    	      // is written in Double's text form, so 0.05 becomes "0.05".
    	      if (cn.getEntropyConvergenceThreshold()!=-1) jTextFieldEntropyConvergenceThreshold.setText(new Double(cn.getEntropyConvergenceThreshold()).toString());

    	}
    }

    @Override
    public void destroy(){
        // Methods that read the node list or network must not run after this.
        extendedNodes = null;
        ebn = null;
    }
    
	public void setNPTEditorPlugin(PluginNPTEditor nptEditorPlugin) {
		// This editor is refreshed when input status is cleared or the type changes, and again by
		// the combo listener.
		this.nptEditorPlugin=nptEditorPlugin;
	}
	
	public boolean isNodeTypeChangedbyComboBox() {
		// True only during fireNodeTypeChanged calls made by this plugin, so a listener can tell
		// that a change came from this combo.
		return nodeTypeChangedbyComboBox;
	}
	
	
}
