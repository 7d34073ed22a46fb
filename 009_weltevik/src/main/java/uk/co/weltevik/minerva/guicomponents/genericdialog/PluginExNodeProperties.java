/*
 * Shows and edits the properties of one or more extended Bayesian network nodes in a Swing dialog
 * plugin: name, identifier, node type, visibility, input or output connectability and, for one
 * simulation continuous node, a convergence threshold. The constructor lays out the widgets with
 * jbInit, loads the first node's values with configureForObject and then calls saveConfig.
 * applyButtonPressed writes back each field for which hasChanged is true, sending name and
 * identifier text through the static applyNodeName and applyFunctionName helpers, which ask the
 * user before using a cleaned substitute. When a node stops being an input or output, or its type
 * changes while it is connectable, its message passing links are removed from the model and every
 * canvas drops its unconnected link objects. Type changes are sent to other plugins through
 * fireNodeTypeChanged, and two flags keep the combo box listener and setSelectedNodeType from
 * echoing each other.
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;

/**
 * A dialog plugin bound to one ExtendedBN, its Model and a BNViewDC, editing the nodes in
 * extendedNodes.
 */
public class PluginExNodeProperties extends GenericDialogPluginGC {

	/**
	 * Nodes being edited. Element 0 supplies the values shown for a multi-selection, and the name,
	 * identifier, type and threshold controls only act when the list holds exactly one node.
	 */
	List extendedNodes = new ArrayList();
	/**
	 * Set through setNPTEditorPlugin. The combo listener checks it for null, but the link-clearing
	 * paths in applyButtonPressed call it directly.
	 */
	private PluginNPTEditor nptEditorPlugin = null;
	JTextField jTextFieldName = new JTextField();
	JLabel jLabelName = new JLabel("Node Name " + DOTTEDBUFFER);

	JLabel jLabelFunctionName = new JLabel("Unique Identifier " + DOTTEDBUFFER);
	JTextField jTextFieldFunctionName = new JTextField();

	JLabel jLabelNodeType = new JLabel("Node Type " + DOTTEDBUFFER);
	/**
	 * Starts with the concrete type names; for a single node setNodeType replaces this box before
	 * jbInit adds it to the panel.
	 */
	JComboBox jComboBoxNodeType = new JComboBox(ExtendedNode
			.getConcreteNodeTypeNames());

	JCheckBox jCheckBoxVisible = new JCheckBox();

	JLabel jLabelVisible = new JLabel("Visible " + DOTTEDBUFFER);

	JCheckBox jCheckBoxInput = new JCheckBox();

	JLabel jLabelInput = new JLabel("Input Node " + DOTTEDBUFFER);

	JCheckBox jCheckBoxOutput = new JCheckBox();

	JLabel jLabelOutput = new JLabel("Output Node " + DOTTEDBUFFER);

	JLabel jLabelEntropyConvergenceThreshold = new JLabel(
			"Simulation Convergence Threshold " + DOTTEDBUFFER);

	/**
	 * An empty value is stored as -1.0, and configureDDParameters treats -1 as unset and leaves
	 * the field untouched.
	 */
	JTextField jTextFieldEntropyConvergenceThreshold = new JTextField();

	ExtendedBN ebn = null;
	Model model = null;

	BNViewDC view = null;

	/**
	 * True only while this dialog is inside its own fireNodeTypeChanged calls, so listeners can
	 * ask isNodeTypeChangedbyComboBox whether the change started here.
	 */
	private boolean nodeTypeChangedbyComboBox = false;
	/**
	 * Raised by setSelectedNodeType so the selection it makes in the combo box does not fire a
	 * further type change event.
	 */
	private boolean manuallyModifyNodeType = false;

	/**
	 * Fields are assigned before jbInit because jbInit and setNodeType read extendedNodes. Any
	 * exception is printed to Environment.err, and the dialog is left as far as it got.
	 */
	public PluginExNodeProperties(BNViewDC view, List extendedNodes,
			ExtendedBN ebn, Model connModel) {
		try {
			icon = new ImageIcon(PluginCOApperance.class
					.getResource("images/unknown.gif"));
			rollOverIcon = new ImageIcon(PluginCOApperance.class
					.getResource("images/unknown.gif"));

			this.view = view;
			this.extendedNodes = extendedNodes;
			this.ebn = ebn;
			model = connModel;

			jbInit();

			// Uses the simulation title only for a single ContinuousEN whose isSimulationNode is
			// true.
			if (allValidDDNodes()) {
				this.setTitle("Simulation Node Details");
			} else {
				this.setTitle("Node Details");
			}

			configureForObject();
			// Runs after configureForObject, so the controls already hold the node's values.
			saveConfig();

		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 * For a single node, rebuilds the combo box from the simulation type names for a simulation
	 * ContinuousEN, otherwise from the concrete names. It then fires a type change for the new
	 * box's default selected item, the first name in the list, with nodeTypeChangedbyComboBox
	 * raised around the call. The real type is selected later by configureForObject.
	 */
	private void setNodeType() {
		boolean ddNode = false;
		if (extendedNodes.size() == 1) {
			ExtendedNode node = (ExtendedNode) extendedNodes.get(0);
			if (node instanceof ContinuousEN) {
				ContinuousEN enode = (ContinuousEN) node;
				ddNode = enode.isSimulationNode();
			}
			if (ddNode) {
				jComboBoxNodeType = new JComboBox(ExtendedNode
						.getSimNodeTypeNames());
				nodeTypeChangedbyComboBox = true;
				this
						.fireNodeTypeChanged(ExtendedNode
								.getSimNodeType((String) jComboBoxNodeType
										.getSelectedItem()));
				nodeTypeChangedbyComboBox = false;
			} else {
				jComboBoxNodeType = new JComboBox(ExtendedNode
						.getConcreteNodeTypeNames());
				nodeTypeChangedbyComboBox = true;
				this.fireNodeTypeChanged(ExtendedNode
						.getConcreteNodeType((String) jComboBoxNodeType
								.getSelectedItem()));
				nodeTypeChangedbyComboBox = false;
			}
		}
	}

	/**
	 * setNodeType must run before the layout code because it can replace jComboBoxNodeType, and
	 * the listener below has to be attached to the final box. Each row advances nexttop by
	 * TOGGLE_BUTTON_SIZE + BUFFER from a start of 30.
	 */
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

		if (extendedNodes.size() == 1) {
			setUpLabel(this, jLabelNodeType, nexttop);
			setUpComboBox(this, jComboBoxNodeType, nexttop);
			// On each item event the listener refreshes the NPT editor, shows or hides the
			// threshold row and, unless setSelectedNodeType is driving the change, passes the
			// selected type on to other plugins.
			jComboBoxNodeType.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent arg0) {
					// if the comboboxhas changed then need to notify the npt
					// editor
					if (nptEditorPlugin != null) {
						nptEditorPlugin.configureNPTDialog();
					}
					Class cl = ExtendedNode
							.getConcreteNodeType((String) jComboBoxNodeType
									.getSelectedItem());
					// The threshold row appears only for IntegerIntervalEN or
					// ContinuousIntervalEN, and only when the dialog holds a single simulation
					// node.
					if (cl.equals(IntegerIntervalEN.class)
							|| cl.equals(ContinuousIntervalEN.class)) {
						if (allValidDDNodes()) {
							jLabelEntropyConvergenceThreshold.setVisible(true);
							jTextFieldEntropyConvergenceThreshold
									.setVisible(true);
						}
					} else {
						jLabelEntropyConvergenceThreshold.setVisible(false);
						jTextFieldEntropyConvergenceThreshold.setVisible(false);
					}
					if (!manuallyModifyNodeType) {
						// fire node type changed
						nodeTypeChangedbyComboBox = true;
						fireNodeTypeChanged(ExtendedNode
								.getConcreteNodeType((String) jComboBoxNodeType
										.getSelectedItem()));
						nodeTypeChangedbyComboBox = false;

					}
				}
			});
			nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		}

		setUpLabel(this, jLabelVisible, nexttop);
		setUpCheckBox(this, jCheckBoxVisible);
		// Places the checkbox BUFFER pixels to the right of its label, as a square
		// TOGGLE_BUTTON_SIZE on a side. The input and output rows below use the same placement.
		jCheckBoxVisible.reshape(getRight(jLabelVisible)
				+ BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelInput, nexttop);
		setUpCheckBox(this, jCheckBoxInput);
		jCheckBoxInput.reshape(getRight(jLabelInput)
				+ BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		setUpLabel(this, jLabelOutput, nexttop);
		setUpCheckBox(this, jCheckBoxOutput);
		jCheckBoxOutput.reshape(
				getRight(jLabelOutput) + BUFFER,
				nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		// With several nodes, name and identifier are read-only, and applyButtonPressed only
		// applies them when there is exactly one node.
		if (extendedNodes.size() > 1) {
			jTextFieldName.setEnabled(false);
			jLabelName.setEnabled(false);

			// set the expression name stuff
			jLabelFunctionName.setEnabled(false);
			jTextFieldFunctionName.setEnabled(false);
		}

		// stops both of these being checked...
		jCheckBoxInput.addActionListener(new ActionListener() {

			// Unchecking the other box when this one is clicked keeps a node from being marked as
			// both input and output; the output listener mirrors this.
			public void actionPerformed(ActionEvent arg0) {
				if (jCheckBoxOutput.isSelected()) {
					jCheckBoxOutput.setSelected(false);
				}
			}

		});
		jCheckBoxOutput.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				if (jCheckBoxInput.isSelected()) {
					jCheckBoxInput.setSelected(false);
				}
			}

		});

		// setup the dd convergence fields.
		GenericDialogPluginGC.setUpLabel(this, jLabelEntropyConvergenceThreshold,
				nexttop);
		GenericDialogPluginGC.setUpTextFeild(this,
				jTextFieldEntropyConvergenceThreshold, nexttop);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		// Limits the threshold field to numeric input before any value is loaded into it.
		GUIComponent.filterTextFieldNumerically(
				jTextFieldEntropyConvergenceThreshold, true, true);

		// Hides the threshold row unless the dialog holds a single simulation ContinuousEN.
		if (!allValidDDNodes()) {
			jLabelEntropyConvergenceThreshold.setVisible(false);
			jTextFieldEntropyConvergenceThreshold.setVisible(false);
		}
		// Notifies listeners once the controls have been built.
		this.firepluginModified();
	}

	/**
	 * Stretches the name and identifier fields to the panel width, keeping a 10 pixel right
	 * margin, with a floor of 40. For example, a width of 300 with a field at x 150 gives 140,
	 * while a field at x 280 gives 10, which is raised to 40. When postResizeProcessing returns
	 * true the method runs again.
	 */
	public void resizeContents() {

		if (preResizeCodeProcessing()) {

			double minimumFieldWidth = 40.0;

			double nameWidth = this.getPanelWidth()
					- (10.0 + jTextFieldName.getLocation().getX());

			if (nameWidth < minimumFieldWidth)
				nameWidth = minimumFieldWidth;

			jTextFieldName.reshape((int) jTextFieldName.getLocation().getX(),
					(int) jTextFieldName.getLocation().getY(),
					(int) nameWidth, jTextFieldName.getHeight());

			double functionNameWidth = this.getPanelWidth()
					- (10.0 + jTextFieldFunctionName.getLocation().getX());

			if (functionNameWidth < minimumFieldWidth)
				functionNameWidth = minimumFieldWidth;

			jTextFieldFunctionName.reshape((int) jTextFieldFunctionName
					.getLocation().getX(), (int) jTextFieldFunctionName
					.getLocation().getY(), (int) functionNameWidth,
					jTextFieldFunctionName.getHeight());

			if (postResizeProcessing()) {
				this.resizeContents(); // get the sizes right just in case we
				// downsized a bit too much.
			}
		}
	}

	/**
	 * Checkbox values come from the first node even when several are selected. Name and identifier
	 * are filled only for one node, and configureForDD runs when that first node is a
	 * ContinuousEN.
	 */
	public void configureForObject() {

		if (extendedNodes.size() > 0) {
			ExtendedNode co = (ExtendedNode) extendedNodes.get(0);

			jCheckBoxVisible.setSelected(co.getVisible());

			jCheckBoxInput.setSelected(co.isConnectableInputNode());
			jCheckBoxOutput.setSelected(co.isConnectableOutputNode());

			if (co instanceof ContinuousEN)
				this.configureForDD();

			if (extendedNodes.size() == 1) {
				jTextFieldName.setText(co.getName()
						.getShortDescription());
				jTextFieldFunctionName.setText(co
						.getConnNodeId());

			}
		}
		if (extendedNodes.size() == 1) {
			ExtendedNode no = (ExtendedNode) extendedNodes.get(0);
			// Selecting the node's concrete type name here can trigger the combo listener.
			// manuallyModifyNodeType is false at this point, so that listener may fire a type
			// change.
			jComboBoxNodeType.setSelectedItem(ExtendedNode
					.getConcreteNodeName(no.getClass()));
		}
	}

	/**
	 * Builds a BitSet with the bit for each character code in the array set.
	 * 
	 * @param chars
	 * @return
	 */
	public static BitSet createSetFromCharacterArray(char[] chars) {
		BitSet bs = new BitSet();
		// Each character's code is used as the bit index, so '(' sets bit 40. Duplicate characters
		// set the same bit, and an empty array gives an empty set.
		for (int i = 0; i < chars.length; i++)
			bs.set((int) chars[i]);
		return bs;
	}
	
	/**
	 * Returns false only when the typed short description equals the current one ignoring case and
	 * is not all digits. It returns true in every other case, including when the user declines the
	 * offered substitute and the name is left unchanged.
	 */
	public static boolean applyNodeName(NameDescription nodeName, ExtendedNode enode, ExtendedBN ebn, Component parent)
	{
		char[] charsAllowed = new char[]{' ', '?','(',')', ',', '@', '<', '>','.', ':', ';', '#', '!', '£', '$', '%', '^', '&', '[', ']', '{', '}', 'e'};
		BitSet bs = PluginExNodeProperties.createSetFromCharacterArray(charsAllowed);
		// Cleans the text, keeping the listed punctuation characters as the set passed to
		// convertToBasicASCII.
		String possibleNameShortDesc = TextHelper.convertToBasicASCII(nodeName.getShortDescription(), bs);
		
		String currentNameShortDesc = enode.getName().getShortDescription();
		
		// The digit check runs on the cleaned text, not on what was typed.
		Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possibleNameShortDesc);
		 
		
		/*********************************************************************************
		 * if my new name is the same as the old one (and isn't a number)
		 * don't do anything 
		 * */
		if (
				currentNameShortDesc.equalsIgnoreCase(nodeName.getShortDescription())
				&& !stringIsNumbers
				) {
				return false;
			}
				
		/*
		 * if stringIsNumbers then
		 * then set name to textfield + _new 
		 * and get the user to verify it
		 * 
		 */
		if (
				possibleNameShortDesc.equalsIgnoreCase(nodeName.getShortDescription())
				&&	!stringIsNumbers
			)
		{
			enode
				.setName(nodeName);
		}	else
			{
				if (stringIsNumbers) {
					// A cleaned name made only of digits, such as 42, is offered as 42_new.
					possibleNameShortDesc += "_new";
				}
				String infoText = "The name " + nodeName.getShortDescription() + 
						" is invalid. It must have no characters other than spaces and underscores(_) and cannot be a number.  \n\n  " +
						"Do you wish to use "  + possibleNameShortDesc + " as the node name instead?";				
				int returned = javax.swing.JOptionPane.showOptionDialog(parent, infoText,
						"Invalid Node Name", javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.INFORMATION_MESSAGE,
						null, null, null);
				if (returned == javax.swing.JOptionPane.YES_OPTION) {
					// The accepted substitute becomes both the short and the long description.
					enode
						.setName(new NameDescription(
									possibleNameShortDesc,
									possibleNameShortDesc));
				} else {
					(Environment.out())
								.println("No change made to the node\'s name.");
				}
			}
		return true;
	}

	/**
	 * Follows the same pattern as applyNodeName, but for the node identifier. It uses the default
	 * cleaning, stores through ebn.updateConnNodeId, and rejects reserved keywords before any
	 * other check. It returns false on a reserved keyword, on an unchanged identifier, or when
	 * updateConnNodeId throws. It returns true otherwise, even if the user declines the
	 * substitute.
	 */
	public static boolean applyFunctionName(String nodeFunctionName, ExtendedNode enode, ExtendedBN ebn, Component parent)
	{
		 if(ExtendedBN.isReservedKeyword(nodeFunctionName)){
           JOptionPane.showMessageDialog(parent,nodeFunctionName +" is a reserved case-sensitive keyword and can't be used as a node ID. It will not be applied.", "Invalid Node Name", JOptionPane.ERROR_MESSAGE);
           return false;
       }
		
		try {
		/*
		 * if stringIsNumbers then
		 * then set name to textfield + _new 
		 * and get the user to verify it
		 * 
		 */
			String possibleName = TextHelper.convertToBasicASCII(nodeFunctionName);
			String enode1FunctionName = enode.getConnNodeId();
		
			Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possibleName);
						
			// A change of case alone counts as unchanged here, so it is not applied.
			if (
					nodeFunctionName.equalsIgnoreCase(enode1FunctionName)
					&& !stringIsNumbers
					) 
			{
					return false;
			}			
					
			if (
					possibleName.equalsIgnoreCase(nodeFunctionName)
					&&	!stringIsNumbers
				)
			{
				 ebn.updateConnNodeId(enode, nodeFunctionName);	
					}	else
						{
							
							if (stringIsNumbers) {
								possibleName += "_new";
							}
							String infoText = "The name " + nodeFunctionName + 
									" is invalid. It must have no spaces and no characters other than (_) and cannot be a number or special constant.  \n\n  " +
									"Do you wish to use \""  + possibleName + "\" as the node identifier instead?";				
							int returned = javax.swing.JOptionPane.showOptionDialog(parent, infoText,
									"Invalid Node identifier", javax.swing.JOptionPane.YES_NO_OPTION,
									javax.swing.JOptionPane.INFORMATION_MESSAGE,
									null, null, null);
							if (returned == javax.swing.JOptionPane.YES_OPTION) {
								ebn
									.updateConnNodeId(enode, possibleName);
							} else {
								(Environment.out())
											.println("No change made to the node\'s expression name.");
							}
						}
			return true;
		} catch (CoreBNNodeNotFoundException e)
		{
			// The two catch blocks show the same message box. A failure from updateConnNodeId
			// therefore leaves the identifier unchanged and makes the method return false.
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Could not change identifier for node. Identifiers must be unique.", JOptionPane.ERROR_MESSAGE, null);
			return false;
		} catch (ExtendedBNException e)
		{
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Could not change identifier for node. Identifiers must be unique.", JOptionPane.ERROR_MESSAGE, null);
			return false;
		}
			
	}
	
	/**
	 * Static, so it is shared by every instance of this dialog. Once set, the type-change message
	 * is never shown again in the code here.
	 */
	public static boolean nodeTypeChangedMessage = false;
	
	/**
	 * Expects at least one node, because element 0 is read before the size check. The identifier
	 * is applied first, then the type notice, then each node's flags, links and threshold, and the
	 * name is applied last.
	 */
	protected boolean applyButtonPressed() {
		
			String nodeFunctionName = jTextFieldFunctionName.getText().trim();
		
			ExtendedNode enode1 = (ExtendedNode)extendedNodes.get(0);
		 
		 if (extendedNodes.size() == 1) {
			 
			 //check the function name first and cancel if necessary
			if (applyFunctionName(nodeFunctionName,enode1,ebn,this))			 
				 jTextFieldFunctionName.setText(enode1.getConnNodeId());
			 
			// The returned type is not used here.
			getSelectedNodeType();
			
			if (hasChanged(jComboBoxNodeType))
			{
				if (enode1 instanceof ContinuousEN)
				{
					ContinuousEN cnode = (ContinuousEN)enode1;
					// Shows the notice only when the type combo changed on a dynamically
					// discretisable continuous node, and only once across all instances.
					if (cnode.isDynamicallyDiscretisable()
						&& !nodeTypeChangedMessage 
					)
						{
							JOptionPane.showMessageDialog(this, "The node type has changed.\n\nFor simulation nodes the expression may have reverted\nto the default and links between risk objects may have been removed.", "Node type changed", JOptionPane.INFORMATION_MESSAGE);
							nodeTypeChangedMessage  = true;
						}
					
				}
								
			}
			
		
			// Because nodeTypeChangedMessage is static, once it has been shown in any dialog every
			// later apply on an unchanged continuous node left with no expression sets this default.
			if (
				nodeTypeChangedMessage
				&& (enode1 instanceof ContinuousEN)
				&& !hasChanged(jComboBoxNodeType)
				&& enode1.getExpression() == null
				)
			{
				//once the type change message has been shown, a continuous
				//node whose type is unchanged here and that has no expression
				//gets the default Normal expression
						List parameters = new ArrayList ();
						// Uses the same default Normal function, with the parameters 0 and
						// 1000000, that the input-clearing path below installs.
						parameters.add ("0");
						parameters.add ("1000000");
						ExtendedNodeFunction enf = new ExtendedNodeFunction (Normal.displayName, parameters);
						((ContinuousEN)enode1).setExpression(enf);;
				
			}
		 }
		 
		// Visibility and input or output changes apply to every selected node; the threshold and
		// name parts only act for a single node.
		for (int i = 0; i < extendedNodes.size(); i++) {
			ExtendedNode exNode = (ExtendedNode) extendedNodes.get(i);

			if (hasChanged(jCheckBoxVisible)) {
				exNode.setVisible(jCheckBoxVisible.isSelected());
			}
			if (hasChanged(jCheckBoxInput)) {
				try {
					// Unchecking Input removes every link whose child is this node in this
					// network.
					if (!jCheckBoxInput.isSelected()) { //if this was an intput node before
						// clear expression and the associated message passing input link
						List mpLinksLinks = model.getMessagePassingLinks();
						List removedLinks = new ArrayList();
						List removedMpLinks = new ArrayList();
						// If a group holds the links [A, B] and A matches, A is removed, B shifts
						// to index 0, and ali goes to -1 and then back to 0, so B is checked. If
						// the group becomes empty and is removed from the model list, mpli steps
						// back in the same way.
						for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
							MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
							List<MessagePassingLink> actualLinks =  mpLinks.getLinks();
							for (int ali = 0; ali < actualLinks.size(); ali++) {
								MessagePassingLink mpLink =  (MessagePassingLink)((List)actualLinks).get(ali);
								if (
								   (mpLink.getChildExtendedBNId() == ebn.getId())
								   && (mpLink.getChildExtendedNodeId() == exNode.getId())
									) {// then this needs to be removed
									// Removes the matched link, and the MessagePassingLinks group
									// from the model list once it holds no links, so each index
									// steps back one to revisit the slot that shifted down.
									mpLinks.getLinks().remove(ali);// assuming there are no merged links
									if (mpLinks.getLinks().isEmpty() && model.getMessagePassingLinks().remove(mpLinks)) {
										mpli--;
									}
									ali--;
									
									removedLinks.add(mpLink);
									removedMpLinks.add(mpLinks);
								}
							}
						}
						// remove input link from WHN view
						Set keys = view.getGraphicalViewManagerGC()
								.getCanvassSet(); // get list of all canvasses
						// (e.g. BNViewDCs)
						Iterator iter = keys.iterator();
						while (iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							ViewDC cView = (ViewDC) entry.getValue();
							cView.removeUnconnectedMessageParseLinkCOs();
						}
						
						//clear expression			
					
						if (exNode instanceof ContinuousEN){
							// A continuous node that is no longer an input gets the default Normal
							// function with the parameters 0 and 1000000.
							List parameters = new ArrayList ();
							parameters.add ("0");
							parameters.add ("1000000");
							ExtendedNodeFunction enf = new ExtendedNodeFunction (Normal.displayName, parameters);
								((ContinuousEN)exNode).setExpression(enf);
							}

						// refresh the NPT editor
						nptEditorPlugin.updateContent();
						nptEditorPlugin.configureForObject();
						GUIComponent.enableChildren(nptEditorPlugin, true);
					}
					// apply the settings
					exNode.setConnectableInputNode(jCheckBoxInput
							.isSelected());
					model.changeStatusInputNodeMessagePassLinks(exNode);
				} catch (ExtendedBNException e) {
					jCheckBoxInput.setSelected(!jCheckBoxInput.isSelected());
					JOptionPane.showMessageDialog(this, e.getMessage(),
							"Cannot set as input node",
							JOptionPane.ERROR_MESSAGE);
				}
			}
			if (hasChanged(jCheckBoxOutput)) {
				exNode.setConnectableOutputNode(jCheckBoxOutput
						.isSelected());
				// Reads the flag back from the node after setting it. The links removed are those
				// where this node is the parent, which is the reverse of the input case.
				if (!exNode.isConnectableOutputNode()) {
					// Since we have changed this from an output node, then
					// we need to remove the output link on the WHN view.
					List mpLinksLinks = model.getMessagePassingLinks();
					List removedLinks = new ArrayList();
					List removedMpLinks = new ArrayList();
					for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
						MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
						List<MessagePassingLink> actualLinks =  mpLinks.getLinks();
						for (int ali = 0; ali < actualLinks.size(); ali++) {
							MessagePassingLink mpLink =  actualLinks.get(ali);
							if (
							   (mpLink.getParentExtendedBNId() == ebn.getId())
							   && (mpLink.getParentExtendedNodeId() == exNode.getId())
								) {// then this needs to be removed
								mpLinks.getLinks().remove(ali);
								if (mpLinks.getLinks().isEmpty() && model.getMessagePassingLinks().remove(mpLinks)) {
									mpli--;
								}
								// Each counter steps back only when its list shrank, so the
								// next link or group is not skipped.
								ali--; // reduce the counter
								removedLinks.add(mpLink);
								removedMpLinks.add(mpLinks);
							}
						}
					}
					// remove out link from WHN view
					
					Set keys = view.getGraphicalViewManagerGC()
							.getCanvassSet(); // get list of all canvasses
					// (e.g. BNViewDCs)
					Iterator iter = keys.iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						ViewDC cView = (ViewDC) entry.getValue();
						cView.removeUnconnectedMessageParseLinkCOs();
					}
				}
			}

			// The threshold applies only to a single simulation ContinuousEN that is not a
			// RankedEN. An empty field stores -1.0, and any other text is validated and then
			// parsed as a double.
			if (allValidDDNodes() && (exNode instanceof ContinuousEN)
					&& !(exNode instanceof RankedEN)) {
				if (hasChanged(jTextFieldEntropyConvergenceThreshold)) {
                                    if(jTextFieldEntropyConvergenceThreshold.getText().equals("")){
                                        ((ContinuousEN) exNode).setEntropyConvergenceThreshold(-1.0);
                                    }else{
                                        GUIComponent.validateTextFieldForNumber(jTextFieldEntropyConvergenceThreshold);
					double entropy = new Double(
							jTextFieldEntropyConvergenceThreshold
									.getText()).doubleValue();
					((ContinuousEN) exNode)
							.setEntropyConvergenceThreshold(entropy);
                                }
			}
				
			}
			// if the node type changed on a connectable node then drop its
			// message passing links
			
			if (hasChanged(jComboBoxNodeType) && (exNode.isConnectableOutputNode()|| exNode.isConnectableInputNode()) && (exNode.isConnectableOutputNode()|| exNode.isConnectableInputNode()) ) {
				// Exceptions in the input branch are caught and ignored, so the output branch
				// below still runs.
				if (exNode.isConnectableInputNode()){
					try {

						// clear the associated message passing input link
						List mpLinksLinks = model.getMessagePassingLinks();
						List removedLinks = new ArrayList();
						List removedMpLinks = new ArrayList();
						for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
							MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
							List<MessagePassingLink> actualLinks =  mpLinks.getLinks();
							for (int ali = 0; ali < actualLinks.size(); ali++) {
								MessagePassingLink mpLink =  (MessagePassingLink)((List)actualLinks).get(ali);
								if (
								   (mpLink.getChildExtendedBNId() == ebn.getId())
								   && (mpLink.getChildExtendedNodeId() == exNode.getId())
									) {// then this needs to be removed
									mpLinks.getLinks().remove(ali);// assuming there are no merged links
									if (mpLinks.getLinks().isEmpty() && model.getMessagePassingLinks().remove(mpLinks)) {
										mpli--;
									}
									ali--;
									
									removedLinks.add(mpLink);
									removedMpLinks.add(mpLinks);
								}
							}
						}
						// remove input link from WHN view
						Set keys = view.getGraphicalViewManagerGC()
								.getCanvassSet(); // get list of all canvasses
						// (e.g. BNViewDCs)
						Iterator iter = keys.iterator();
						while (iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							ViewDC cView = (ViewDC) entry.getValue();
							
							cView.removeUnconnectedMessageParseLinkCOs();
						}
					

						// refresh the NPT editor
						nptEditorPlugin.updateContent();
						nptEditorPlugin.configureForObject();
						GUIComponent.enableChildren(nptEditorPlugin, true);
					} catch (Exception e) {
					}
					
				}
				// Uses the same parent-side removal and canvas refresh as the output checkbox path
				// above.
				if (exNode.isConnectableOutputNode()) {
					// remove the output links of this node on the WHN view.
						List mpLinksLinks = model.getMessagePassingLinks();
						List removedLinks = new ArrayList();
						List removedMpLinks = new ArrayList();
						for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
							MessagePassingLinks mpLinks = (MessagePassingLinks)mpLinksLinks.get(mpli);
							List<MessagePassingLink> actualLinks =  mpLinks.getLinks();
							for (int ali = 0; ali < actualLinks.size(); ali++) {
								MessagePassingLink mpLink =  actualLinks.get(ali);
								if (
								   (mpLink.getParentExtendedBNId() == ebn.getId())
								   && (mpLink.getParentExtendedNodeId() == exNode.getId())
									) {// then this needs to be removed
									mpLinks.getLinks().remove(ali);
									if (mpLinks.getLinks().isEmpty() && model.getMessagePassingLinks().remove(mpLinks)) {
										mpli--;
									}
									ali--; // reduce the counter
									removedLinks.add(mpLink);
									removedMpLinks.add(mpLinks);
								}
							}
						}
						// remove out link from WHN view
						
						Set keys = view.getGraphicalViewManagerGC()
								.getCanvassSet(); // get list of all canvasses
						// (e.g. BNViewDCs)
						Iterator iter = keys.iterator();
						while (iter.hasNext()) {
							Map.Entry entry = (Map.Entry) iter.next();
							ViewDC cView = (ViewDC) entry.getValue();
							
							cView.removeUnconnectedMessageParseLinkCOs();
						}
					}
				}

			if (extendedNodes.size() == 1
					&& hasChanged(jTextFieldName)
					) {
				// Edits a clone, because applyNodeName compares the new short description with the
				// node's current one. Changing the node's own NameDescription first would make
				// them match, and nothing would be applied.
				NameDescription nd = (NameDescription)exNode.getName().clone();
				nd.setShortDescription(jTextFieldName.getText());
				if (applyNodeName(nd, exNode, ebn, this))
				jTextFieldName.setText(exNode.getName()
						.getShortDescription());
			}

		}

		// Fires once after every node has been processed.
		firepluginModified();

		return true;
	}

	/**
	 * True only when the list holds exactly one node that is a ContinuousEN with isSimulationNode
	 * true. An empty list or several nodes give false.
	 */
	private boolean allValidDDNodes() {
		boolean ddNode = false;
		if (extendedNodes.size() == 1) {
			ExtendedNode node = (ExtendedNode) extendedNodes.get(0);
			if (node instanceof ContinuousEN) {
				ContinuousEN enode = (ContinuousEN) node;
				if (enode.isSimulationNode()) {
					ddNode = true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return ddNode;
	}
	
	public void setSimulationCheckBox(boolean value) {
	}

	/**
	 * Maps the combo text through the simulation type names for a single simulation node, and
	 * through the concrete names otherwise. Returns null when there are no nodes.
	 */
	public Class getSelectedNodeType() {
		if (extendedNodes.size() > 0) {
			ExtendedNode exn = (ExtendedNode) extendedNodes.get(0);
			if (allValidDDNodes()) {

				
				return ExtendedNode
						.getSimNodeType((String) jComboBoxNodeType
								.getSelectedItem());
			} else {
				return ExtendedNode
						.getConcreteNodeType((String) jComboBoxNodeType
								.getSelectedItem());
				
			}
		}
		return null;
	}

	/**
	 * Called when another plugin reports a type change. It sets the combo to the concrete name of
	 * the type, and sets the threshold row's visibility by the same rule as the combo listener.
	 */
	public void setSelectedNodeType(Class type) {
		// stops the combo box listener from firing another node type change
		manuallyModifyNodeType = true;
		jComboBoxNodeType.setSelectedItem(ExtendedNode
				.getConcreteNodeName(type));
		if (type.equals(IntegerIntervalEN.class)
				|| type.equals(ContinuousIntervalEN.class)) {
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
	 * Entry point for type change events from other plugins. It goes through setSelectedNodeType
	 * so no event is fired back.
	 */
	public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class type) {
		setSelectedNodeType(type);
	}

	public java.util.List getExtendedNodes() {
		return extendedNodes;
	}

	/**
	 * Replaces the list without rebuilding or reloading the controls; configureForObject has to be
	 * called to show the new nodes.
	 */
	public void setExtendedNodes(java.util.List extendedNodes) {
		this.extendedNodes = extendedNodes;
	}

	/**
	 * Reads element 0, so the list must not be empty. For a single simulation node the row's
	 * visibility follows isDynamicallyDiscretisable; otherwise the row is hidden. The fields are
	 * resized afterwards.
	 */
	void configureForDD() {

		ExtendedNode co = (ExtendedNode) extendedNodes.get(0);
		if (allValidDDNodes()) {
			ContinuousEN cn = (ContinuousEN) co;
			configureDDParameters(cn.isDynamicallyDiscretisable());
		} else {
			jLabelEntropyConvergenceThreshold.setVisible(false);
			jTextFieldEntropyConvergenceThreshold.setVisible(false);
		}
		resizeContents();
	}

	void configureDDParameters(boolean visible) {

		ExtendedNode co = (ExtendedNode) extendedNodes.get(0);
		if (allValidDDNodes()) {
			ContinuousEN cn = (ContinuousEN) co;

			jLabelEntropyConvergenceThreshold.setVisible(visible);
			jTextFieldEntropyConvergenceThreshold.setVisible(visible);

			// -1 marks an unset threshold and leaves the field as it is; a stored 0.01 shows as
			// "0.01".
			if (cn.getEntropyConvergenceThreshold() != -1) {
				jTextFieldEntropyConvergenceThreshold.setText((new Double(cn
						.getEntropyConvergenceThreshold())).toString());
			}

		}

	}

	/**
	 * After this, methods that read extendedNodes or ebn will throw NullPointerException, so the
	 * dialog must not be used again.
	 */
	public void destroy() {
		extendedNodes = null;
		ebn = null;
	}

	/**
	 * @param nptEditorPlugin The nptEditorPlugin to set.
	 */
	public void setNPTEditorPlugin(PluginNPTEditor nptEditorPlugin) {
		this.nptEditorPlugin = nptEditorPlugin;
	}

	/**
	 * Lets a type change listener tell whether the event came from this dialog's own
	 * fireNodeTypeChanged calls.
	 */
	public boolean isNodeTypeChangedbyComboBox() {
		return nodeTypeChangedbyComboBox;
	}

};
