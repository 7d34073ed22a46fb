/*
 * Builds a dialog panel for editing the named constants of one node in an extended Bayesian
 * network, and writes the changes back when Apply is pressed. Each constant is shown as a
 * GUIVariable row of two text fields, a name and a default value. Rows are selected by painting
 * both fields yellow, and the Delete Selected popup removes every selected row. Deleted rows that
 * already exist in the network are queued and only removed from it at Apply. Apply then validates
 * and adds or updates each row, runs the queued removals, refreshes any linked NPT editor, and
 * regenerates the node's NPT.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;

/**
 * Deals with the Variables of a single node
 */
public class PluginNodeVariables extends GenericDialogPluginGC {
	JLabel jLabelVariableName = new JLabel("Constant Name");
	JLabel jLabelVariableDefaultValue = new JLabel("Default Value");
	
	ImageIcon addVariableIcon = null;
	JButton addButton = new JButton();
	ImageIcon addVariableArrowEnd = null;
	JLabel jLabelArrowHead = new JLabel();
	
	/**
	 * Read-only instruction text; resizeContents sizes its height to fit the wrapped text.
	 */
	JTextArea jTextAreaVarInst = new JTextArea();
	/**
	 * Shared popup, rebuilt on each right-button release by constructPopupMenu.
	 */
	JPopupMenu jPopup = null;
	
	private final static String variableInstructions = "Nodes can have any number of Constants which can be used when defining Expressions. " +
                "Below you can add new Constants defining their Name & Default Value and Remove or Edit existing Constants.";
	
	/**
	 * GUIVariable rows in display order; resizeContents lays them out top to bottom in this order.
	 */
	private List guiVariables = new ArrayList();
	private ExtendedNode exn;
	private ExtendedBN exbn;

	/**
	 * Variables whose rows were deleted in the dialog; they stay in the network until
	 * applyButtonPressed removes them.
	 */
	private List variablesToRemove = new ArrayList();
	
	/**
	 * Optional; when null, Apply skips refreshing an NPT editor.
	 */
	private PluginNPTEditor nptEditorPlugin = null;
		
	/**
	 * Node and network must be set before jbInit, because jbInit reads the node's constants to
	 * build the rows.
	 */
	public PluginNodeVariables(ExtendedNode exn, ExtendedBN exbn) {
		icon = new ImageIcon(PluginGraph.class.getResource("images/cube.gif"));
		this.rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/cube.gif"));
		
		this.exn = exn;
		this.exbn = exbn;
		setTitle("Node Constants");
		this.jbInit();
		configureForObject();
		saveConfig();
	}

	public void jbInit() {
		super.jbInit();
		
		addVariableIcon = new ImageIcon(PluginNodeVariables.class.getResource("images/addVariable.jpg"));
		addVariableArrowEnd = new ImageIcon(PluginNodeVariables.class.getResource("images/addVariableArrowEnd.gif"));
		
		jPopup = new JPopupMenu();
		
		// These positions are only starting values; resizeContents later sets the real bounds of
		// every component.
		int nexttop = 30;
		
		GenericDialogPluginGC.setUpTextArea(this, jTextAreaVarInst, nexttop);
		jTextAreaVarInst.setText(variableInstructions);
		jTextAreaVarInst.setForeground(Color.BLACK);
		jTextAreaVarInst.setBorder(null);
		jTextAreaVarInst.setLineWrap(true);
		jTextAreaVarInst.setWrapStyleWord(true);
		jTextAreaVarInst.setEditable(false);
		jTextAreaVarInst.setOpaque(false);
		
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		
		GenericDialogPluginGC.setUpLabel(this, jLabelVariableName, nexttop);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelVariableDefaultValue, nexttop);
				
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
				
		// One row per existing constant, in the order the node's VariableList returns them.
		VariableList vl = exn.getExpressionVariables();
		List variables = vl.getVariables();
		
		for(int i = 0;i<variables.size();i++){
			Variable v = (Variable) variables.get(i);
			GUIVariable guiV = new GUIVariable(v);
			guiVariables.add(guiV);
			GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableName(), nexttop);
			GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableDefaultValue(), nexttop);
			
			// Only the name field follows the variable's editable flag; the default value field
			// can always be edited.
			guiV.getVariableName().setEditable(v.isEditable());
			
			nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		}
		
		// New rows are added only to the dialog; they reach the network at Apply.
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addNewVariable();
			}
		});
		addButton.setSize(38,16);
		addButton.setName("AddNewVariable");
		addButton.setIcon(addVariableIcon);
		addButton.setBorder(null);
		addButton.setFocusPainted(false); 
		addButton.setToolTipText("Add New Constant");
		this.add(addButton);
		
		
		
		jLabelArrowHead.setIcon(addVariableArrowEnd);

		this.add(jLabelArrowHead);
		jLabelArrowHead.setSize(9,16);
		jLabelArrowHead.setBorder(null);
		
		
		this.resizeContents();
	}
	
	/**
	 * Rows are processed in list order and each valid row is written to the network at once, so
	 * when a later row fails, earlier rows stay applied and false is returned. Removals and NPT
	 * regeneration run only after every row passes.
	 */
	protected boolean applyButtonPressed() {
		for(int i = 0;i<guiVariables.size();i++){
			GUIVariable current = (GUIVariable) guiVariables.get(i);
			Variable currentV = current.getVariable();
			try{
				
				// Tidy up string removing any non basic latin characters.
				String possible = TextHelper.convertToBasicASCII(current.getVariableName().getText());
				Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possible);
				// Rejects the name when the ASCII-converted text differs from the typed text other
				// than in letter case, or when the helper reports it is all numbers.
				if(!possible.equalsIgnoreCase(current.getVariableName().getText()) || stringIsNumbers){
					if(stringIsNumbers){
						possible = possible+"_new"; 
					}					
					JOptionPane.showMessageDialog(null, "The constant name " +  current.getVariableName().getText()+ " is invalid. It must have no spaces and no characters other than (_) and cannot be a number.", "Invalid constant name", JOptionPane.ERROR_MESSAGE);
					return false;
				}else{
					
					if (ExtendedBN.isReservedKeyword(current.getVariableName().getText())){
						JOptionPane.showMessageDialog(null, current.getVariableName().getText()+ " is a reserved case-sensitive keyword and can't be used as a constant name.", "Invalid constant name", JOptionPane.ERROR_MESSAGE);
                                                return false;

					}	
					
					// Compares this row with every other row, case-sensitively; two new rows that
					// both keep the default name New_Constant make Apply fail until one is
					// renamed.
					for(int j = 0; j < guiVariables.size(); j++){
						GUIVariable guiV = (GUIVariable)guiVariables.get(j);
						if( guiV != current){
							if(current.getVariableName().getText().equals(guiV.getVariableName().getText())){
								JOptionPane.showMessageDialog(null, "A constant called "+ current.getVariableName().getText()+" already exists.", "Constant declaration errors", JOptionPane.ERROR_MESSAGE);
								return false;
							}
						}
					}
					
				}
				// The empty-name check runs after the keyword and duplicate checks, so an empty
				// name is reported here.
				if(possible.equals("")){
					JOptionPane.showMessageDialog(this, "Constants can not have a name of zero length.","Constant Add/Update Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if(!possible.equalsIgnoreCase(current.getVariableName().getText())){
					String infoText = "The name " + current.getVariableName().getText() + " is invalid. It must have no spaces and no characters other than (_).  \n\nDo you wish to use \"" + possible+ "\" as the name instead?" ;
					infoText += "\n\nIf you select 'NO' then no further Constants will be added/updated.";
					String questTitle = "Invalid Constant Name";
					int returned =
						JOptionPane.showOptionDialog(this,
								infoText,
								questTitle,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE,
								null,
								null,
								null);
					if (returned==JOptionPane.YES_OPTION){
						current.getVariableName().setText(possible);
					}else{
						return false;
					}
				}
				
				
				// A row without a Variable has not been added to the network yet; once it is
				// added, setVariable links it so later applies update it instead of adding a
				// duplicate.
				if(currentV == null){
					// The default value text is parsed with Double; text it cannot parse throws
					// NumberFormatException, which the handler below reports.
					Variable newV = exbn.addExpressionVariable(exn,current.getVariableName().getText(),new Double(current.getVariableDefaultValue().getText()).doubleValue(),true);
					current.setVariable(newV);
				}else{
					exbn.updateExpressionVariable(exn,currentV,current.getVariableName().getText(),new Double(current.getVariableDefaultValue().getText()).doubleValue());
				}
			}catch(ExtendedBNException exbne){
				JOptionPane.showMessageDialog(this, exbne.getMessage(),"Constant Add/Update Error", JOptionPane.ERROR_MESSAGE);
				exbne.printStackTrace(Environment.err());
				return false;
			}catch(NumberFormatException nfe){
				// Double's parse message quotes the bad input, for example For input string:
				// "abc", so the substring from the first quote gives "abc" with its quotes. A
				// message without a quote is reported as <no value>.
				String err = nfe.getMessage();
				int index = err.indexOf("\"");
				String invalidNo = "<no value>";
				if(index!=-1){
					invalidNo = err.substring(index);
				}
				JOptionPane.showMessageDialog(this, invalidNo + " is not a valid Default Value.","Constant Add/Update Error", JOptionPane.ERROR_MESSAGE);
				nfe.printStackTrace(Environment.err());
				return false;
			}
		}
		
		/*Remove any requested variables*/
		for(int i = 0; i<variablesToRemove.size();i++){
			Variable toRemove = (Variable) variablesToRemove.get(i);
			try{
				exbn.removeExpressionVariable(exn,toRemove);
			}catch(ExtendedBNException exbne){
				JOptionPane.showMessageDialog(this, exbne.getMessage(),"Variable Not Removed", JOptionPane.ERROR_MESSAGE);
				exbne.printStackTrace(Environment.err());
				return false;
			}
		}
		
		// The queue is emptied only after every queued removal has succeeded.
		variablesToRemove.clear();
		variablesToRemove = new ArrayList();
		
		/*If we can, inform the nptPlugin that it may wish to change*/
		if(nptEditorPlugin !=null){
			nptEditorPlugin.configureForObject();
		}
		
		/*As we have changed the node's constants we should probably regenerate the NPT*/
		try{
			// Catches any Exception, so an error during regeneration is shown to the user and
			// Apply returns false.
			exbn.regenerateNPT(exn);
		}catch(Exception exbne){
			JOptionPane.showMessageDialog(this, exbne.getMessage(),"Error generating NPT", JOptionPane.ERROR_MESSAGE);
			exbne.printStackTrace(Environment.err());
			return false;
		}
		
		return true;
	}

	public void configureForObject() {

	}

	/**
	 * Fields are placed at 0 here; resizeContents then moves the new row below the existing rows
	 * and above the add button.
	 */
	private void addNewVariable(){
		GUIVariable guiV = new GUIVariable();
		GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableName(), 0);
		GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableDefaultValue(), 0);
		guiVariables.add(guiV);
		
		// Forces an update on Apply even when nothing else changed, so the new row gets written.
		this.setForceUpdateOnIsApply(true);
		
		this.resizeContents();
	
	}
	
	/**
	 * Adds a row for a Variable that already exists, with name editability taken from the variable
	 * as in jbInit.
	 */
	public void addNewVariable(Variable v){
		GUIVariable guiV = new GUIVariable(v);
		GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableName(), 0);
		GenericDialogPluginGC.setUpTextFeild(this, guiV.getVariableDefaultValue(), 0);
		
		guiV.getVariableName().setEditable(v.isEditable());
		
		guiVariables.add(guiV);
		this.setForceUpdateOnIsApply(true);
		this.resizeContents();
	}
	
	/**
	 * Matches rows by name ignoring case, clears any other selection, marks the match yellow, then
	 * removes it.
	 */
	public void removeVariable(Variable v, boolean deleted){
		// The loop keeps running after a match, so any other row whose name matches ignoring case
		// is also removed.
		for(int i = 0;i<guiVariables.size();i++){
			GUIVariable guiV = (GUIVariable) guiVariables.get(i);
			if(guiV.getVariableName().getText().equalsIgnoreCase(v.getName())){
				// Other rows are cleared first, so only this row is deleted.
				resetAllGUIVariables();
				guiV.getVariableName().setBackground(Color.YELLOW);
				removeVariable(guiV.getVariableName());
				// Undoes the queuing done by the private removeVariable, so Apply does not try to
				// remove the variable a second time.
				if(deleted){/*It was truly deleted so we dont need to actually remove as it will already have been*/
					if(variablesToRemove.contains(v)){
						variablesToRemove.remove(v);
					}
				}
			}
		}
	}
	
	private void removeVariable(JTextField textField){
		// Selected rows are gathered first and removed in a second loop, so guiVariables is not
		// changed while it is being scanned.
		List gvsToRemove = new ArrayList();
		for(int i = 0;i<guiVariables.size();i++){
			GUIVariable guiV = (GUIVariable) guiVariables.get(i);
			if(guiV.getVariableName().getBackground()==Color.YELLOW||
					guiV.getVariableDefaultValue().getBackground()==Color.YELLOW){
				gvsToRemove.add(guiV);
			}
		}
		for(int i = 0;i<gvsToRemove.size();i++){
			GUIVariable guiVToRemove = (GUIVariable) gvsToRemove.get(i);
			Variable v = guiVToRemove.getVariable();
			// Rows never applied have no Variable; they are only dropped from the panel.
			if(v!=null){
				variablesToRemove.add(v);
			}
			remove(guiVToRemove.getVariableName());
			remove(guiVToRemove.getVariableDefaultValue());
			guiVToRemove.destroy();
			guiVariables.remove(guiVToRemove);
		}
		// Forces an update on Apply only when at least one row was actually removed.
		if(gvsToRemove.size() >0){this.setForceUpdateOnIsApply(true);}

		this.resizeContents();
	}
	
	
	/**
	 * Lays out from the top: instruction text, column labels, one row per GUIVariable, then the
	 * add button. Each block starts at the bottom of the one above.
	 */
	public void resizeContents(){
		
		if(preResizeCodeProcessing()){
		
			int OFFSET = 10;
			int PANEL_WIDTH = getPanelWidth();
			getPanelHeight();
			
			int NAME_FIELD_WIDTH = 150;
			int DEFAULT_FIELD_WIDTH = 60;
			
			int TEXT_FIELD_HEIGHT = 20;
			
			int yPos = 30; // top of column one 
			
			// The instruction area spans the panel width less 10 pixels on each side, and its
			// height is whatever the wrapped text needs.
			double instHeight = getRequiredHeightToContainText(jTextAreaVarInst.getText(), jTextAreaVarInst, true);
			jTextAreaVarInst.reshape(OFFSET,yPos,PANEL_WIDTH-(2*OFFSET), (int)instHeight);
			yPos = getBottom(jTextAreaVarInst);
			
			jLabelVariableName.reshape(OFFSET,yPos,NAME_FIELD_WIDTH,TEXT_FIELD_HEIGHT);
			// The default value label starts at x = 10 + 10 + 150 = 170, matching the default
			// value fields below it. It is 120 wide, twice the field width.
			jLabelVariableDefaultValue.reshape(OFFSET+OFFSET+NAME_FIELD_WIDTH,yPos,DEFAULT_FIELD_WIDTH*2,TEXT_FIELD_HEIGHT);
			
			yPos = getBottom(jLabelVariableName);
			yPos += OFFSET;
			
			// Name fields sit at x = 10 and are 150 wide, default fields at x = 170 and 60 wide,
			// both 20 high. Each row starts 10 pixels below the bottom of the previous name field.
			for(int i = 0;i<guiVariables.size();i++){
				GUIVariable guiV = (GUIVariable) guiVariables.get(i);
				guiV.getVariableName().reshape(OFFSET,yPos,NAME_FIELD_WIDTH,TEXT_FIELD_HEIGHT);
				guiV.getVariableDefaultValue().reshape(OFFSET+OFFSET+NAME_FIELD_WIDTH,yPos,DEFAULT_FIELD_WIDTH,TEXT_FIELD_HEIGHT);
				yPos = getBottom(guiV.variableName);
				yPos+=OFFSET;
			}
			
			// Add the add button and its arrow head
			addButton.reshape(OFFSET,yPos,38,16);
			jLabelArrowHead.reshape(OFFSET+38,yPos,9,16);
			yPos = getBottom(addButton);
			yPos += OFFSET;
			
			// Runs the whole layout again when postResizeProcessing returns true.
			if(postResizeProcessing()){
				resizeContents();
			}
		}
	}
	
	
	public void destroy() {
		
	}
	
	/**
	 * Clears the selection by painting every row white.
	 */
	public void resetAllGUIVariables(){
		for(int i = 0;i<guiVariables.size();i++){
			GUIVariable gv = (GUIVariable)guiVariables.get(i);
			gv.unselectGUIVariable();
		}
	}
	
	/**
	 * Removes the previous item so the popup only ever holds a single Delete Selected item.
	 */
	public void constructPopupMenu(final JTextField jTextField){
		jPopup.removeAll();
		
		JMenuItem removeMenuItem  = new JMenuItem("Delete Selected");
		
		jPopup.add(removeMenuItem );
		
		removeMenuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
				removeVariable(jTextField);
		}});
		
	}
	
	
	/**
	 * Pairs the name and default value fields of one constant with its Variable, which stays null
	 * until the row is added at Apply. Selection is held only in the fields' background colour,
	 * yellow for selected and white for not.
	 */
	public class GUIVariable{
		private JTextField variableName = new JTextField();
		private JTextField variableDefaultValue = new JTextField();
		private Variable v = null;
		
		public GUIVariable(Variable v){
			this.v = v;
			
			variableName.setText(v.getName());
			
			// Numeric filtering is set up on the default field before text is put in it.
			GUIComponent.filterTextFieldNumerically(variableDefaultValue, true,true);
			
			variableDefaultValue.setText(new Double(v.getDefaultValue()).toString());
			
			variableName.addMouseListener(new PopupListener());
			variableDefaultValue.addMouseListener(new PopupListener());
		}
		
		/**
		 * Row for a constant not yet in the network, starting as New_Constant with value 0.0.
		 */
		public GUIVariable(){
			variableName.setText("New_Constant");
			
			GUIComponent.filterTextFieldNumerically(variableDefaultValue, true,true);
			
			variableDefaultValue.setText("0.0");
			
			variableName.addMouseListener(new PopupListener());
			variableDefaultValue.addMouseListener(new PopupListener());
			
		}
		
		public JTextField getVariableName(){
			return variableName;
		}
		
		public JTextField getVariableDefaultValue(){
			return variableDefaultValue;
		}
		
		public Variable getVariable(){
			return v;
		}
		
		public void setVariable(Variable v){
			this.v = v;
		}
		
		/**
		 * The Color constants are shared instances, so selection tests elsewhere can compare
		 * backgrounds by reference.
		 */
		public void selectGUIVariable(){
			variableName.setBackground(Color.YELLOW);
			variableDefaultValue.setBackground(Color.YELLOW);
		}
		
		public void unselectGUIVariable(){
			variableName.setBackground(Color.WHITE);
			variableDefaultValue.setBackground(Color.WHITE);
		}
		
		/**
		 * A row counts as selected when either of its fields is yellow.
		 */
		public boolean selected(){
			if((variableName.getBackground()==Color.YELLOW)||
					(variableDefaultValue.getBackground()==Color.YELLOW)){
				return true;
			}
			return false;
		}
		
		public void destroy(){
			
		}
	}
	
	
	
	
	/**
	 * Handles clicks on either field of any row and updates the row selection that Delete Selected
	 * acts on.
	 */
	class PopupListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {

		if (SwingUtilities.isLeftMouseButton(e)) {
			/*If we select but are not holding down control then make sure only this one is selected*/
			JTextField sel = (JTextField)e.getSource();
			// A plain left click clears the other rows before toggling. With Ctrl held, the other
			// rows are kept, which builds up a multiple selection.
			if(!e.isControlDown()){
				for(int i = 0; i<guiVariables.size();i++){
					GUIVariable guiV =(GUIVariable)guiVariables.get(i);
					JTextField jtfName = guiV.variableName;
					JTextField jtfDefault = guiV.variableDefaultValue;
					if(jtfName != sel && jtfDefault != sel){
						guiV.unselectGUIVariable();
					}
				}				
			}
			
			/*Now toggle the clicked on one*/
			GUIVariable selected =contains(sel); 
			if(selected != null){
				if(sel.getBackground()==Color.YELLOW){
					selected.unselectGUIVariable();
				}else{
					selected.selectGUIVariable();
				}
				
			}
		}else{
			if (SwingUtilities.isRightMouseButton(e)) {
				/*If we select but are not holding down control then make sure only this one is selected*/
				JTextField sel = (JTextField)e.getSource();
				// A right click keeps the existing selection when Ctrl is held or when the clicked
				// row is already part of a multiple selection, so Delete Selected acts on all of
				// them.
				if(!e.isControlDown() && !multipleSelected(sel)){
					for(int i = 0; i<guiVariables.size();i++){
						GUIVariable guiV =(GUIVariable)guiVariables.get(i);
						JTextField jtfName = guiV.variableName;
						JTextField jtfDefault = guiV.variableDefaultValue;
						if(jtfName != sel && jtfDefault != sel){
							guiV.unselectGUIVariable();
						}
					}				
				}
				
				/*Now select the clicked on one*/
				GUIVariable selected =contains(sel); 
				if(selected != null){
					// Right click always selects and never toggles, so the row it opens the popup
					// on is included in the delete.
					selected.selectGUIVariable();
				}
			}
		}
        }
	/**
	 * Returns true only when the clicked field is not white and more than one row is selected.
	 * Counting stops at the second selected row.
	 */
	private boolean multipleSelected(JTextField jtfClicked){
		int counter = 0;
		if(jtfClicked.getBackground()==Color.WHITE){
			return false;
		}
		for(int i = 0; i<guiVariables.size();i++){
			GUIVariable guiV =(GUIVariable)guiVariables.get(i);
			if (guiV.selected()){
				counter++;
				if(counter>1){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * The popup is built and shown on release, after mousePressed has already set the selection.
	 */
	public void mouseReleased(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			JTextField selectedField = (JTextField) e.getSource();
		constructPopupMenu(selectedField);
			
				jPopup.show(selectedField, e.getX(), e.getY());
		}
	}
	
        }
	
	/**
	 * Finds the row that owns the given field by identity, or returns null when no row owns it.
	 */
	private GUIVariable contains(JTextField jtf){
		for(int i = 0;i<guiVariables.size();i++){
			GUIVariable guiV = (GUIVariable)guiVariables.get(i);
			if(guiV.getVariableName() == jtf || guiV.getVariableDefaultValue() == jtf){
				return guiV;
			}
		}
		return null;
	}
	
	public ExtendedNode getNode(){
		return exn;
	}
	
	/**
	 * Apply writes to whichever node is set when it runs, while the rows themselves were built
	 * from the node given at construction.
	 */
	public void setNode(ExtendedNode node){
		this.exn = node;
	}
	
	/**
	 * Pass null to stop Apply refreshing an NPT editor.
	 */
	public void setNPTEditorPlugin(PluginNPTEditor nptEditorPlugin){
		this.nptEditorPlugin = nptEditorPlugin;
	}
}
