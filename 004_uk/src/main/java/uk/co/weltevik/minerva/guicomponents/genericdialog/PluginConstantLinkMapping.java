/*
 * Provides a dialog panel that sets how a message-passing link from a source node in another
 * network feeds a target node: pass full marginals, pass one chosen source state, or pass one of
 * six summary statistics. The constructor resolves the source network and node from the link's
 * parent ids. It then calls jbInit to build the widgets, configureForObject to preset them from
 * the link's current subtype, and saveConfig. Checkbox listeners and the populate methods share
 * one list model, mpData, and enable or disable the NPT editor. applyButtonPressed rewrites the
 * target node's expression, variables and states, swaps the link object inside mpLinks and fires
 * MESSAGE_PASSING_LINKS_CHANGED.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataListener;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantStateMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantSummaryMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaVariableException;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;

public class PluginConstantLinkMapping extends GenericDialogPluginGC {

	// General gui
	JCheckBox jChkMarginals = new JCheckBox("Pass Marginals");
	JCheckBox jChkSummary = new JCheckBox("Pass Summary Statistic");
	JCheckBox jChkState = new JCheckBox("Pass States");

	JLabel jLabelState = new JLabel("Select State To Pass");

	/**
	 * Backs existingMappings and holds either the source state short descriptions or the six
	 * statistic labels. For states, entries follow getExtendedStates order, so a selected list
	 * index is also an index into the source node's states.
	 */
	DefaultListModel mpData = new DefaultListModel();
	

	/**
	 * Created at the end of jbInit; populateStates and populateSummaryStatistics select rows in
	 * it, so they must not run before jbInit.
	 */
	JList existingMappings;
	JScrollPane jsPane;

	Model connModel;
	ExtendedBN sourceBN;
	ExtendedBN targetBN;
	ExtendedNode sourceNode;
	ExtendedNode targetNode;
	MessagePassingLinks mpLinks;
	/**
	 * The link being edited; replaceLink reassigns it, so later instanceof checks see the
	 * replacement's subtype.
	 */
	MessagePassingLink mpLink;

	ImageIcon addVariableIcon = null;

	PluginNPTEditor pluginNPTEditor;
	PluginNodeVariables pluginNodeVariables;
	PluginNodeStatesGenerator pluginStates;
	PluginExNodeProperties pluginExtendedNode;

	

	public PluginConstantLinkMapping(PluginExNodeProperties exnplugin,PluginNodeStatesGenerator statesGenPlugin, PluginNodeVariables variablesplugin, PluginNPTEditor nptplugin, Model connModel, ExtendedBN targetbn,ExtendedNode targetnode, MessagePassingLinks mplinks,MessagePassingLink mpl) throws ExtendedBNNotFoundException,ExtendedNodeNotFoundException {
		icon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
		rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
		addVariableIcon = new ImageIcon(PluginNodeVariables.class.getResource("images/addVariable.jpg"));

		this.pluginNPTEditor = nptplugin;
		this.pluginNodeVariables = variablesplugin;
		this.pluginStates = statesGenPlugin;
		this.pluginExtendedNode = exnplugin;
		this.mpLinks = mplinks;
		this.mpLink = mpl;
		this.connModel = connModel;

		// The source network and node are found from the link's parent ids, so a link whose ids
		// are missing from connModel makes the constructor throw.
		sourceBN = connModel.getExtendedBNList().getExtendedBN(mpl.getParentExtendedBNId());
		targetBN = targetbn;
		sourceNode = sourceBN.getExtendedNode(mpl.getParentExtendedNodeId());
		targetNode = targetnode;
		// jbInit must come before configureForObject, which fills and selects in existingMappings
		// and toggles jsPane.
		jbInit();
		setTitle("Link Type");
		configureForObject();
		saveConfig();
	}

	
	/**
	 * Adding and removing listeners are no-ops, so views using this model are never told about
	 * changes to items or to the selection.
	 */
	class ComboBoxListModel implements ComboBoxModel {

		private Object selectedObject = null;
		public List items = new ArrayList();

		public ComboBoxListModel(List items) {
			// Copies the caller's elements into a new list, so adding to or removing from the
			// caller's list afterwards leaves items unchanged.
			this.items.addAll(items);
		}
		public ComboBoxListModel(){
			
		}

		public List getItems() {
			return items;
		}

		public Object getSelectedItem() {
			return selectedObject;
		}

		public void setSelectedItem(Object anItem) {
			selectedObject = anItem;
		}

		public void addListDataListener(ListDataListener arg0) {
		}

		public Object getElementAt(int arg0) {
			return items.get(arg0);
		}

		public int getSize() {
			return items.size();
		}

		public void removeListDataListener(ListDataListener arg0) {
		}
	}
	
	// only node types 4 and 3 display their states
	static boolean DisplayStates(ExtendedNode enode){
		// Types 0, 1 and 2 give false; every other value keeps the initial true, so for example
		// type 7 also returns true.
		int sourceNodeType = enode.getNodeType();
		boolean displayState = true;
		if (sourceNodeType == 4) {
			displayState = true;
		} else if (sourceNodeType == 3) {
			displayState = true;
		}  else if (sourceNodeType == 1) {
			displayState = false;
		} else if (sourceNodeType == 2) {
			displayState = false;
		} else if (sourceNodeType == 0) {
			displayState = false;
		}
		return displayState;
	}

	/**
	 * Rebuilds the list from the source node's states, then picks a row. For a state link, the row
	 * is found by matching the short description of the linked state, so with duplicate names the
	 * first match wins. If that state id no longer exists, no row is selected. Any other link
	 * selects the first row when states exist.
	 */
	void populateStates(){
		this.mpData.clear();
		List states = sourceNode.getExtendedStates();		
		for(int i = 0; i < states.size(); i++){
			mpData.addElement(((ExtendedState)states.get(i)).getName().getShortDescription());
		}
		if(mpLink instanceof ConstantStateMessagePassingLink){
			ConstantStateMessagePassingLink csmpl = (ConstantStateMessagePassingLink)mpLink;
			try {
				ExtendedState es = sourceNode.getExtendedState(csmpl.getParentNodeStateId());
				int index = this.mpData.indexOf(es.getName().getShortDescription());
				if(index >= 0){
					this.existingMappings.setSelectedIndex(index);
				}
			} catch (ExtendedStateNotFoundException e) {
				
			}
		}
		else if(this.mpData.getSize() > 0){
			this.existingMappings.setSelectedIndex(0);
		}
	}
	

	/**
	 * The label order here must stay in step with the index chain below and with
	 * getSelectedSummaryStatistic; for example, VARIANCE maps to index 2, which is "Variance".
	 */
	void populateSummaryStatistics(){
		this.mpData.clear();
		mpData.addElement("Mean");
		mpData.addElement("Median");
		mpData.addElement("Variance");
		mpData.addElement("Standard Deviation");
		mpData.addElement("Lower Percentile");
		mpData.addElement("Upper Percentile");
		
		if(mpLink instanceof ConstantSummaryMessagePassingLink){
			ConstantSummaryMessagePassingLink csmpl = (ConstantSummaryMessagePassingLink)mpLink;
			// A statistic outside the six checked leaves index 0, selecting "Mean".
			int index = 0;
			if(csmpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.MEAN){
				index = 0;
			}
			else if(csmpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.MEDIAN){
				index = 1;
			}
			else if(csmpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.VARIANCE){
				index = 2;
			}
			else if(csmpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.STANDARD_DEVIATION){
				index = 3;
			}
			else if(csmpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.LOWER_PERCENTILE){
				index = 4;
			}
			else if(csmpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.UPPER_PERCENTILE){
				index = 5;
			}
			this.existingMappings.setSelectedIndex(index);
		}
		else {
			this.existingMappings.setSelectedIndex(0);			
		}
	}

	@Override
	protected boolean isDifferent() {
		if(!(mpLink instanceof ConstantMessagePassingLink) && jChkMarginals.isSelected()){
			return false;
		}
		if(mpLink instanceof ConstantStateMessagePassingLink && jChkState.isSelected() && existingMappings.getSelectedIndex() != -1){
			try {
				ConstantStateMessagePassingLink cmpLink = (ConstantStateMessagePassingLink)mpLink;
				ExtendedState selState = (ExtendedState)sourceNode.getExtendedStates().get(existingMappings.getSelectedIndex());
				ExtendedState oldState =  sourceNode.getExtendedState(cmpLink.getParentNodeStateId());
				if(oldState == selState){
					//they are the same
					return false;
				}
			} catch (ExtendedStateNotFoundException e) {
				e.printStackTrace();
			}
		}
		if(mpLink instanceof ConstantSummaryMessagePassingLink  && jChkSummary.isSelected()){
			ConstantSummaryMessagePassingLink cmpLink = (ConstantSummaryMessagePassingLink)mpLink;
			MathsHelper.SummaryStatistic summaryStat = getSelectedSummaryStatistic();
			if(summaryStat == cmpLink.getSummaryStatistic()){
				//they are the same
				return false;
			}
		}
		
		return true;
	}


	

	public void jbInit() {
		// Checkboxes and label are added first; jsPane is assigned at the end, before any listener
		// can fire.
		super.jbInit();

		add(jChkMarginals);
		add(jChkState);
		add(jChkSummary);
		add(jLabelState);		
		


		// Selecting marginals hides the list and enables the NPT editor's background. Deselecting
		// picks summary statistics for a continuous, non-ranked source and states for any other
		// source, refills the list and disables the editor.
		jChkMarginals.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(jChkMarginals.isSelected()){
					jChkState.setSelected(false);
					jChkSummary.setSelected(false);
					jsPane.setVisible(false);
					GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), true);
				}
				else{
					jsPane.setVisible(true);
					
					if(sourceNode instanceof ContinuousEN && !(sourceNode instanceof RankedEN)){
						jChkSummary.setSelected(true);
						jChkState.setSelected(false);
						populateSummaryStatistics();
						GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), false);
					}
					else{
						jChkSummary.setSelected(false);
						jChkState.setSelected(true);
						populateStates();
						GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), false);
					}					
				}
			}

		});

		// Selecting clears only the marginals box and shows the state list. Deselecting falls back
		// to marginals; the summary box is not touched either way.
		jChkState.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(jChkState.isSelected()){
//					sourceNode is a discrete node
					jsPane.setVisible(true);
					jChkState.setSelected(true);
					jChkMarginals.setSelected(false);
					populateStates();
					GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), false);
				}	
				else{
//					sourceNode is a discrete node
					jChkState.setSelected(false);
					jChkMarginals.setSelected(true);
					jsPane.setVisible(false);
					GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), true);
				}
				
			}

		});
		
		// Mirrors the state listener, filling the list with statistics instead of state names.
		jChkSummary.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(jChkSummary.isSelected()){
//					sourceNode is a continuous node 
					jsPane.setVisible(true);
					jChkSummary.setSelected(true);
					jChkMarginals.setSelected(false);
					populateSummaryStatistics();
					GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), false);
				}	
				else{
//					sourceNode is a continuous node
					jChkMarginals.setSelected(true);
					jChkSummary.setSelected(false);
					jsPane.setVisible(false);
					GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), true);
				}
				
			}

		});
		
		// Built over mpData, so clearing and refilling the model in the populate methods updates
		// the list directly.
		this.existingMappings = new JList(this.mpData);		
		this.jsPane = new JScrollPane(existingMappings);
		this.add(jsPane);
		
		resizeContents();
	}


	@Override
	public void resizeContents() {
		// Lays out from y=30. A summary link or a continuous, non-ranked source stacks the
		// marginals and summary boxes; a state link places the label. The scroll pane goes 10 px
		// below whatever was placed last, spans the panel width minus 20 px and is 100 px high.
		// For example, a 400 px panel gives a 380 px pane. A plain link from a discrete source
		// places only the pane, at y=40.
		if (!this.preResizeCodeProcessing()) {
			return;
		}

		final int OFFSET = 10;

		int PANEL_WIDTH = this.getPanelWidth();
		int PANEL_HEIGHT = this.getPanelHeight();

		final int NAME_FIELD_WIDTH = 150;
		final int DEFAULT_FIELD_WIDTH = 60;
		final int TEXT_FIELD_HEIGHT = 20;

		int nexttop = 30;
		
		if(mpLink instanceof ConstantSummaryMessagePassingLink || (sourceNode instanceof ContinuousEN && !(sourceNode instanceof RankedEN))){
			//sourceNode is a continuous node
			jChkMarginals.reshape(OFFSET, nexttop, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
			nexttop = getBottom(jChkMarginals);
			jChkSummary.reshape(OFFSET, nexttop, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
			nexttop = getBottom(jChkSummary);
		}
		else if(mpLink instanceof ConstantStateMessagePassingLink){
			//sourceNode is a discrete node
			jLabelState.reshape(OFFSET, nexttop, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
			nexttop = getBottom(jLabelState);
		}
		
		this.jsPane.reshape(OFFSET, nexttop + OFFSET, PANEL_WIDTH - (OFFSET * 2),100);

		// A true result from postResizeProcessing runs the whole layout again.
		if (this.postResizeProcessing()) {
			this.resizeContents();
		}
	}
	

	


	/**
	 * Replaces the target node's expression with an Arithmetic function whose single parameter is
	 * the constant's name, so the expression refers only to that variable.
	 */
	protected ExtendedNodeFunction placeConstantInNode(String constantname)  {
		List parameters = new ArrayList();
		parameters.add(constantname);
		
		ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.displayName, parameters);
		targetNode.setExpression(enf);
		return enf;
	}
	
	/**
	 * Maps list rows 0–5 in the order populateSummaryStatistics adds them. Any other index,
	 * including -1 for no selection, yields MEAN.
	 */
	protected MathsHelper.SummaryStatistic getSelectedSummaryStatistic(){
		MathsHelper.SummaryStatistic summaryStat = MathsHelper.SummaryStatistic.MEAN;
		if(existingMappings.getSelectedIndex() == 0){
			summaryStat = MathsHelper.SummaryStatistic.MEAN;
		}
		else if(existingMappings.getSelectedIndex() == 1){
			summaryStat = MathsHelper.SummaryStatistic.MEDIAN;
		}
		else if(existingMappings.getSelectedIndex() == 2){
			summaryStat = MathsHelper.SummaryStatistic.VARIANCE;
		}
		else if(existingMappings.getSelectedIndex() == 3){
			summaryStat = MathsHelper.SummaryStatistic.STANDARD_DEVIATION;
		}
		else if(existingMappings.getSelectedIndex() == 4){
			summaryStat = MathsHelper.SummaryStatistic.LOWER_PERCENTILE;
		}
		else if(existingMappings.getSelectedIndex() == 5){
			summaryStat = MathsHelper.SummaryStatistic.UPPER_PERCENTILE;
		}
		return summaryStat;
	}
	
	/**
	 * Keeps the link's position when old is found, using List.indexOf equality. Otherwise it
	 * appends the replacement. Either way mpLink now points at the replacement.
	 */
	protected void replaceLink(MessagePassingLink old, MessagePassingLink replacement){
		int index = this.mpLinks.getLinks().indexOf(old);
		if(index != -1){
			mpLinks.getLinks().set(index, replacement);
		}
		else{
			mpLinks.getLinks().add(replacement);
		}
		this.mpLink = replacement;

	}


	/**
	 * Returns false only after the error dialog, when states or statistics are chosen but no row
	 * is selected. Every other path returns true and fires firepluginModified, even after an
	 * ExtendedBNException.
	 */
	protected boolean applyButtonPressed() {
		try {
		if(jChkMarginals.isSelected()){
			// Only a constant link needs undoing; for a plain link the marginals branch just
			// refreshes the NPT editor.
			if(mpLink instanceof ConstantMessagePassingLink){
				ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink)mpLink;
				//remove constants from # variables
				try {
					// The constant is removed from both the variables panel and the node's
					// expression; if the variable is not found, both removals are skipped
					// silently.
					Variable v = targetNode.getExpressionVariables().getVariable(cmpl.getChildNodeExpressVariableName());
					this.pluginNodeVariables.removeVariable(v, true);
					// remove constants from expressions
					this.targetNode.removeExpressionVariable(v);
				} catch (MinervaVariableException e) {
				}
				// place a normal with a very large variance in the expression
				List parameters = new ArrayList();
				parameters.add("0");
				parameters.add("1000000");
				ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName, parameters);
				((ContinuousEN) targetNode).setExpression(enf);
				// alter link so that it is nolonger a constant
				MessagePassingLink mpl = new MessagePassingLink(cmpl.getChildExtendedBNId(),cmpl.getParentExtendedBNId(), cmpl.getChildExtendedNodeId(),cmpl.getParentExtendedNodeId());
				this.replaceLink(cmpl,mpl);
				//updateUI
				ArrayList mpLinksList = new ArrayList();
				mpLinksList.add(mpLinks);
				this.connModel.fireModelChangedEvent(connModel, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, mpLinksList);
			}		
			// refresh the NPT editor
			this.pluginNPTEditor.updateContent();
			this.pluginNPTEditor.configureForObject();
			GUIComponent.enableChildren(pluginNPTEditor, true);
		}
		else if(jChkState.isSelected()){
			//validate
			if(this.existingMappings.getSelectedIndex() == -1){
				JOptionPane.showMessageDialog(this, "You have not selected an actual state/summary statistic to use for the new link", "Cannot change link",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// reset the target node to a single continuous interval state
			if(targetNode instanceof ContinuousEN && !(targetNode instanceof RankedEN)){
				try {
					List<ExtendedState> extendedStates = new ArrayList<ExtendedState>();
					ExtendedState estate = ExtendedState.createContinuousIntervalState(0,1);
					extendedStates.add(estate);
					targetNode.setExtendedStates(extendedStates);
				} catch (CoreBNException e) {
					e.printStackTrace();
				} catch (MinervaRangeException e) {
					e.printStackTrace();
				}
			}
			if(mpLink instanceof MessagePassingLink && !(mpLink instanceof ConstantMessagePassingLink)){
				// Converting a plain link: a variable named from the source node is added with
				// value 0 and flagged as set, and the expression is pointed at it. The new link
				// records the state at the selected row and the variable's name.
				String constantname = ConstantMessagePassingLink.createConstantName(sourceNode);
				Variable newV = targetBN.addExpressionVariable(targetNode, constantname, new Double(0), false);
				newV.setValueSet(true);
				placeConstantInNode(constantname);
				ExtendedState selState = (ExtendedState)sourceNode.getExtendedStates().get(existingMappings.getSelectedIndex());
				ConstantStateMessagePassingLink csmpl = new ConstantStateMessagePassingLink(selState.getId(),constantname,targetBN.getId(),sourceBN.getId(),targetNode.getId(),sourceNode.getId());
				this.replaceLink(mpLink,csmpl);
			}
			else{
				// An existing constant link keeps its object but gets the new state id. Its stored
				// variable is looked up by name. If missing, the variable is recreated and
				// registered with the variables panel; if present, it is renamed to the generated
				// name with value 0 and made read-only.
				ConstantStateMessagePassingLink csmpl = (ConstantStateMessagePassingLink)mpLink;
				ExtendedState selState = (ExtendedState)sourceNode.getExtendedStates().get(existingMappings.getSelectedIndex());		
				csmpl.setParentNodeStateId(selState.getId());
				String constantname = ConstantMessagePassingLink.createConstantName(sourceNode);
				 Variable newV = null;
				 try {
					 newV = targetNode.getExpressionVariables().getVariable(csmpl.getChildNodeExpressVariableName());
				} catch (MinervaVariableException e1) {					
				}
				 if(newV == null){
			
						// add a new variable to the final expression and the node
						newV = targetBN.addExpressionVariable(	targetNode, constantname,
								new Double(0), false);
						pluginNodeVariables.addNewVariable(newV);
				 }
				 else{
					 this.targetNode.updateExpressionVariable(newV, constantname, 0.0);
					 newV.setEditable(false);
				 }
				 newV.setValueSet(true);
			}
			
		((ContinuousEN) targetNode).setDynamicallyDiscretisable(true);
		pluginExtendedNode.setSimulationCheckBox(true);
		ArrayList mpLinksList = new ArrayList();
		mpLinksList.add(mpLinks);
		this.connModel.fireModelChangedEvent(connModel, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, mpLinksList);
		// refresh the NPT editor
		this.pluginNPTEditor.updateContent();
		this.pluginNPTEditor.configureForObject();
		GUIComponent.enableChildren(pluginNPTEditor, false);

		}
		else if(jChkSummary.isSelected()){
			//validate
			if(this.existingMappings.getSelectedIndex() == -1){
				JOptionPane.showMessageDialog(this, "You have not selected an actual state/summary statistic to use for the new link", "Cannot change link",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// copy the source node states into the target node
			if(targetNode instanceof ContinuousEN && !(targetNode instanceof RankedEN)){
				// Here the continuous, non-ranked target copies the source node's states instead
				// of being reduced to one interval.
				targetNode.replicateNodeStates(this.sourceNode);
			}
			if(mpLink instanceof MessagePassingLink && !(mpLink instanceof ConstantMessagePassingLink)){
				// Unlike the state path, an existing variable with the generated name is reused,
				// renamed in place with value 0 and locked, rather than always adding a new one.
				String constantname = ConstantMessagePassingLink.createConstantName(sourceNode);
				 Variable newV = null;
				 try {
					 newV = targetNode.getExpressionVariables().getVariable(constantname);
				} catch (MinervaVariableException e1) {					
				}
				if(newV == null){

					// add a new variable to the final expression and the node
					newV = targetBN.addExpressionVariable(	targetNode, constantname,
							new Double(0), false);
					pluginNodeVariables.addNewVariable(newV);
				}
				 else{
					 this.targetNode.updateExpressionVariable(newV, constantname, 0.0);					 
					 newV.setEditable(false);
				 }
				newV.setValueSet(true);
				placeConstantInNode(constantname);
				MathsHelper.SummaryStatistic summaryStat = getSelectedSummaryStatistic();
				ConstantSummaryMessagePassingLink csmpl = new ConstantSummaryMessagePassingLink(summaryStat,constantname,targetBN.getId(),sourceBN.getId(),targetNode.getId(),sourceNode.getId());
				this.replaceLink(mpLink,csmpl);
			}
			else{
				// Updates the existing summary link's statistic in place, then restores its
				// variable as the state branch does.
				ConstantSummaryMessagePassingLink csmpl = (ConstantSummaryMessagePassingLink)mpLink;
				MathsHelper.SummaryStatistic summaryStat = getSelectedSummaryStatistic();
				csmpl.setSummaryStatistic(summaryStat);
				String constantname = ConstantMessagePassingLink.createConstantName(sourceNode);					 
				 Variable newV = null;
				 try {
					 newV = targetNode.getExpressionVariables().getVariable(csmpl.getChildNodeExpressVariableName());
				} catch (MinervaVariableException e1) {					
				}
				 
				 if(newV == null){
				
						// add a new variable to the final expression and the node
						newV = targetBN.addExpressionVariable(	targetNode, constantname,
								new Double(0), false);
						pluginNodeVariables.addNewVariable(newV);
				 }
				 else{
					 this.targetNode.updateExpressionVariable(newV, constantname, 0.0);
					 newV.setEditable(false);
				 }
				 newV.setValueSet(true);
			}
			
			((ContinuousEN) targetNode).setDynamicallyDiscretisable(true);
			pluginExtendedNode.setSimulationCheckBox(true);
			ArrayList mpLinksList = new ArrayList();
			mpLinksList.add(mpLinks);
			this.connModel.fireModelChangedEvent(connModel, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, mpLinksList);
			// refresh the NPT editor and the states
			this.pluginNPTEditor.updateContent();
			this.pluginNPTEditor.configureForObject();
			// The extra layout pass and the states-panel refresh are needed because
			// replicateNodeStates may have changed the target's states.
			this.pluginNPTEditor.resizeContents();
			this.pluginStates.updateNodeStatesChanged();
			GUIComponent.enableChildren(pluginNPTEditor, false);
		}
		
		} catch (ExtendedBNException e1) {
			// Printed only; the method still fires firepluginModified and returns true.
			e1.printStackTrace();
		}
		this.firepluginModified();
		
		return true;
	}


	@SuppressWarnings("deprecation")
	protected void configureForObject() {
		if(mpLink instanceof ConstantStateMessagePassingLink){
			this.jChkMarginals.setSelected(false);
			this.jChkState.setSelected(true);
			jChkState.setVisible(false);
			jLabelState.setVisible(true);
			this.jChkSummary.setSelected(false);
			jChkSummary.setVisible(false);
			this.jChkMarginals.setVisible(false);
			populateStates();
			jsPane.setVisible(true);
			GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), false);
		}
		else if(mpLink instanceof ConstantSummaryMessagePassingLink){
			this.jChkMarginals.setSelected(false);
			this.jChkState.setSelected(false);
			this.jChkSummary.setSelected(true);			
			jChkState.setVisible(false);
			jLabelState.setVisible(false);	
			populateSummaryStatistics();
			jsPane.setVisible(true);
			GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), false);
		}
		else{
			if(sourceNode instanceof ContinuousEN && !(sourceNode instanceof RankedEN)){
				//sourceNode is a continuous node
				this.jChkMarginals.setSelected(true);			
				this.jChkState.setVisible(false);
				jChkSummary.setVisible(true);
				jsPane.setVisible(false);
				jLabelState.setVisible(false);				
			}
			else{
				//sourceNode is a discrete node
				this.jChkMarginals.setSelected(false);
				this.jChkState.setSelected(true);
				jChkState.setVisible(false);
				jLabelState.setVisible(true);
				this.jChkSummary.setSelected(false);
				jChkSummary.setVisible(false);
				this.jChkMarginals.setVisible(false);
				populateStates();
				jsPane.setVisible(true);
			}
			// The NPT editor stays enabled for plain links and is disabled in both constant-link
			// cases above.
			GUIComponent.enableChildren(pluginNPTEditor.getBackgroundComponent(), true);
		}
	}


	@Override
	public void destroy() {
		
	}

}
