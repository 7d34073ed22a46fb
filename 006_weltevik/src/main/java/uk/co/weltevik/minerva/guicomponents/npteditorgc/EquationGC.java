/*
 * Builds a Swing panel where the user picks one of the expression types a node supports and types
 * that type's parameters into parseable text areas; a shared right-click popup inserts parent node
 * ids, constant names or weighted-expression results. The constructor gathers the names the parser
 * may accept, jbInit builds every widget, and setUpForCurrentParams sizes the visible rows from
 * the selected type. commitData validates the visible fields, may warn about large tables, then
 * installs the function on the node and flags it and its children for recalculation. showModal
 * instead hosts the panel in a modal dialog whose OK builds a function for a partitioned
 * expression, read back with getPartitionedFunction. The combo index, formulaTypes,
 * currentNumParams and the three parallel row lists must stay in step throughout.
 */
package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExNodeProperties;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.util.ExpressionImageFactory;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WeightedFunction;

/* Represents a GUI used by the user to configure the function type and the parameters of a node, including parent variables and constants. */

public class EquationGC extends GUIComponent implements DataGatherer {
    
    /**
     * commitData warns when a node that is not dynamically discretisable has at least this many
     * parents, so six parents is already enough to trigger it.
     */
    private static final int MAX_NUMBER_PARENT_NODES = 6;
    /**
     * commitData warns when node.getNPTSize over the current parents exceeds this, so 2501 cells
     * warns and 2500 does not.
     */
    private static final int MAX_NUMBER_CELLS_BEFORE_WARNING = 2500;
    

    private static final String instructions = "Expression parameters take the form of standard mathematical expressions and can include node names (available by right-clicking in the parameter's text field).\n\nIf a parameter is badly formed, the text field will have a red border. You can find out the problem by holding the mouse over the field. ";
    private static final String instructionsForBooleanLabelled = "Expression parameters take the form of standard mathematical expressions and can include node names (available by right-clicking in the parameter's text field).\n\nIf a parameter is badly formed, the text field will have a red border. You can find out the problem by holding the mouse over the field. You must be careful to get the syntax of Boolean expressions correct as weltevik.ai modeller will not always handle incorrect expressions. Note, for example, that if you wish to use an expression to capture the 'or' operator the correct syntax is: if (a == \"True\" || b == \"False\", \"True\", \"False\") and not if (a || b, \"True\", \"False\"). Also, you must be careful to specify the exact state values in the expression, so if the state is \"True\" then you must not enter \"True\" and not \"TRUE\"";
    /**
     * Shown in an HTML editor pane; activating its link calls commitData instead of following the
     * link target.
     */
    private static final String nptVformulaeDifrenceWarning = "<html><body><font face=\"Dialog\" color=\"#FF0000\" size=\"3\">Warning: The NPT for this node has been manually modified.  Click <a href=\"http://www.google.com\">here</a> to re-apply the NPT and overwrite these changes.</font></body></html>";
    
    protected static final Font BASIC_FONT = new Font("Dialog", Font.PLAIN, 11);
    protected static final Font HEADER_FONT = new Font("Dialog", Font.BOLD, 11);
    /**
     * Name given to constant menu items so popUpMenuItemSelected can tell them apart from parent
     * items, named by numeric node id, and weighted items, named by their true name.
     */
    private static final String VARIABLE_MENU_INDICATOR = "Variable";
    /**
     * Resolved through the class loader relative to this class's package and loaded once, then
     * shared by every instance.
     */
    static ImageIcon nptReCalc = new ImageIcon(EquationGC.class.getResource("images/functionNotDefined.jpg"));
    JTextArea jTextAreaInstructions;
    JTextArea jTextAreaFormulaCBLabel;
    JComboBox jComboBoxFormulaName;
    /**
     * Row labels; index i here, in jTextAreaParams and in parseableTextAreaScrolls all describe
     * the same parameter row.
     */
    List jTextAreaParamLabels = new ArrayList();
    /**
     * ParseableTextArea per row; only the first currentNumParams are validated, committed and laid
     * out.
     */
    List jTextAreaParams = new ArrayList();
    /**
     * Scroll panes wrapping each text area; these, not the text areas, are what the panel
     * positions.
     */
    List parseableTextAreaScrolls = new ArrayList();
    
    JEditorPane jTextAreaNPTDiffrenceWarning;
    private JLabel jLabelNPTReCalc;
    private JEditorPane jEditorPaneNPTReCalc;
    protected ExtendedBN bn;
    protected ExtendedNode node;
    private GenericDialogPluginGC parentDialog;
    /**
     * Last function passed to configureGUIWithFunction; it is only assigned, never read, in the
     * code here.
     */
    private ExtendedNodeFunction currentConfiguredFunction = null;
    JPopupMenu popup = new JPopupMenu();
    /**
     * Modal dialog created by showModal; a previous one is disposed before a new one is made.
     */
    private JDialog parentFrame = null;
    /**
     * Set by showModal's OK button only when every visible parameter is valid, or through the
     * setter; otherwise it keeps its earlier value, null at first.
     */
    private ExtendedNodeFunction partitionedFunction = null;
    /**
     * True from showModal until the dialog closes through a successful OK, Cancel or the window's
     * close box.
     */
    public boolean displayingAsDialog = false;
    /**
     * Last enabled component that was right-clicked; popup insertions go at its caret.
     */
    Component rightClickedComponent;
    /**
     * Holds 2 until setUpForCurrentParams reads the real count for the selected type.
     */
    int currentNumParams = 2;
    /**
     * True only while the combo handler runs, so resizeContents first shrinks every row and hides
     * the ones the new type does not use.
     */
    boolean newFunctionJustSelected = false;
    /**
     * Maps each expression type name to the array of its parameter labels.
     */
    Map formulaParameters;
    /**
     * Types the node supports, in combo order; the combo's selected index is used as an index into
     * this array even when the items show HTML labels.
     */
    String[] formulaTypes;
    /**
     * Names the ParseableTextAreas accept: parent-connected ids plus the node's own expression
     * variable names.
     */
    List validParserVariables = new ArrayList();
    /**
     * Passed to every ParseableTextArea this panel creates.
     */
    public final boolean partitionedExpression;

	/**
	 * formulaTypes and validParserVariables must be filled before jbInit, because jbInit fills the
	 * combo from one and hands the other to each text area; setUpForCurrentParams then reads the
	 * combo's first selection. A failure inside jbInit is only logged.
	 */
	public EquationGC(ExtendedBN bn, ExtendedNode node, GenericDialogPluginGC parent, boolean partitionedExpression) {
		super();
		this.partitionedExpression = partitionedExpression;
		this.formulaParameters = NPTGenerator.getFunctionParametersMap();
		this.formulaTypes = node.getSupportedFunctionTypes();
		this.bn = bn;
		this.node = node;
		this.validParserVariables.addAll(bn.getParentConnectedNodeIds(node));
		// also allow the node's own expression variables
		this.validParserVariables.addAll(node.getExpressionVariables().getAllVariableNames());
		this.parentDialog = parent;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace(Logger.err());
		}

		setUpForCurrentParams();
	}

    /**
     * Creates and adds every widget without positioning it; resizeContents later places each one
     * with reshape.
     */
    void jbInit() throws Exception {
        this.getBackgroundComponent().setOpaque(true);
        jTextAreaInstructions = new JTextArea();
        configureInstructionsTextArea(jTextAreaInstructions);
        jTextAreaInstructions.setFont(new java.awt.Font("Dialog", 0, 12));
        jTextAreaInstructions.setLineWrap(true);
        jTextAreaInstructions.setWrapStyleWord(true);
        jTextAreaInstructions.setEditable(false);
        jTextAreaInstructions.setOpaque(false);
        this.add(jTextAreaInstructions);

        // text area to inform the user that their manually edited NPTs are no longer valid
        jTextAreaNPTDiffrenceWarning = new JEditorPane();
        jTextAreaNPTDiffrenceWarning.setEditable(false);
        jTextAreaNPTDiffrenceWarning.setOpaque(false);
        this.add(jTextAreaNPTDiffrenceWarning);
        jTextAreaNPTDiffrenceWarning.setContentType("text/html");
        jTextAreaNPTDiffrenceWarning.setEditorKit(new HTMLEditorKit());
        jTextAreaNPTDiffrenceWarning.setText(nptVformulaeDifrenceWarning);

        ((HTMLEditorKit) jTextAreaNPTDiffrenceWarning.getEditorKit()).setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
        jTextAreaNPTDiffrenceWarning.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                try {
                	// Only a click on the link (ACTIVATED) commits; hover ENTERED and EXITED
                	// events are ignored.
                	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        commitData();
                    }
                }
                catch (Exception exc) {
                    exc.printStackTrace(Logger.err());
                }
            }
        });

        // Clicking the recalculation icon commits the expression the same way the links do.
        jLabelNPTReCalc = new JLabel(nptReCalc);
        MouseListener reCalcListener = new MouseAdapter() {
        	@Override
			public void mouseClicked(MouseEvent e) {
        		commitData();
        	};
        };
        jLabelNPTReCalc.addMouseListener(reCalcListener);
        this.add(jLabelNPTReCalc);
        

        // The whole message is one link with an empty href, so clicking anywhere in it commits.
        String recalcText = "<html><body><font face=\"Dialog\" color=\"#FF0000\" size=\"3\"><a href=\"\">The NPT has been reset and needs to be re-calculated in order to be valid for the defined Expression. Please check expressions are correct then recalculate the model.</a></font></body></html>"; 
        jEditorPaneNPTReCalc = new JEditorPane();
        jEditorPaneNPTReCalc.setEditable(false);
        jEditorPaneNPTReCalc.setOpaque(false);
        this.add(jEditorPaneNPTReCalc);
        jEditorPaneNPTReCalc.setContentType("text/html");
        jEditorPaneNPTReCalc.setEditorKit(new HTMLEditorKit());
        jEditorPaneNPTReCalc.setText(recalcText);

        ((HTMLEditorKit) jEditorPaneNPTReCalc.getEditorKit()).setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
        jEditorPaneNPTReCalc.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                try {
                	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        commitData();
                    }
                }
                catch (Exception exc) {
                    exc.printStackTrace(Logger.err());
                }
            }
        });        
        
        
        jTextAreaFormulaCBLabel = new JTextArea("Expression Type");
        jTextAreaFormulaCBLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        jTextAreaFormulaCBLabel.setEditable(false);
        jTextAreaFormulaCBLabel.setOpaque(false);
        this.add(jTextAreaFormulaCBLabel);
        jComboBoxFormulaName = new JComboBox();
        // On macOS, detected through JNA's Platform, the combo uses the Metal look instead of the
        // native one.
        if (Platform.getOSType() == Platform.MAC) {
        	jComboBoxFormulaName.setUI(new MetalComboBoxUI());
		}
        // Clearing the selected row's foreground makes the label inherit its parent's colour
        // instead of the selection colour.
        jComboBoxFormulaName.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(final JList list, final Object value, final int index, 
            		final boolean isSelected, final boolean cellHasFocus) 
            {
                final JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            	if (isSelected) {
                    label.setForeground(null);
                }
                
                return label;
            }
	    });
	    
        
        // One item per supported type, in formulaTypes order so indices line up; when
        // ExpressionImageFactory maps the name to a four-element array, its fourth element (an
        // HTML label) is shown instead of the raw name.
        for (int i = 0; i < formulaTypes.length; ++i) {
        	String s = formulaTypes[i];
        	String[] exprData = ExpressionImageFactory.expressionNameMap.get(s);
			if (exprData != null && exprData.length == 4) {
				String labelHTML = exprData[3];
				jComboBoxFormulaName.addItem(labelHTML);
			} else {
				jComboBoxFormulaName.addItem(s);
			}
		}
        
        jComboBoxFormulaName.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        jComboBoxFormulaName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                comboBox_ActionPerformed(e);
            }
        });
        this.add(jComboBoxFormulaName);

        // The row count equals the size of this map; setParamLabels and resizeContents index the
        // row lists up to the selected type's parameter count, so that count must never exceed it.
        Map functionParametersMap = NPTGenerator.getFunctionParametersMap();
        for (int i = 0; i < functionParametersMap.size(); ++i) {
            JLabel label = new JLabel();
            visuallyConfigureLabel(label);
            this.add(label);
            jTextAreaParamLabels.add(label);

            // Every row validates against the same validParserVariables list built in the
            // constructor.
            ParseableTextArea paramBox = new ParseableTextArea(validParserVariables, this.partitionedExpression);
            JScrollPane myJSP = new JScrollPane(paramBox);
            myJSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            myJSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            
            // Third and fourth parameters are disabled for ranked nodes.
            if (i == 2 || i == 3) {
            	if (node instanceof RankedEN) {
            		paramBox.setEnabled(false);
            	} else {
            		paramBox.setEnabled(true);
                }
            }
            // Passes Function.ALLOWED_CHARACTERS to filterTextArea to limit what can be typed into
            // the field.
            filterTextArea(paramBox, Function.ALLOWED_CHARACTERS);
            // Each call rebuilds the one shared popup and attaches a fresh listener to this field.
            configurePopup(paramBox);
            
            paramBox.resetDocumentListener();
            // With editable set this clears the text and sets two rows, so it has to run before
            // any initial text is written below.
            visuallyConfigureTextArea(paramBox, true);
            this.add(myJSP);
            jTextAreaParams.add(paramBox);
            parseableTextAreaScrolls.add(myJSP);
            // Continuous nodes that are not ranked get the same initial text in every row.
            if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
                ContinuousEN cen = (ContinuousEN) node;              
                if (cen instanceof IntegerIntervalEN) {
                    paramBox.setText("Placeholder");
                } else {
                    paramBox.setText("Placeholder");
                }
            }

            // fixed values of the third and fourth parameters for ranked nodes
            if (node instanceof RankedEN) {
                RankedEN ren = (RankedEN) node;
                if (i == 2) {
                	double s = 0;
                    paramBox.setText(String.valueOf((int)s));
                } else if (i == 3) {
                	double s = 1;
                    paramBox.setText(String.valueOf((int)s));
                }
            }
        }

    }
    
    /**
     * Tells listeners that this panel's preferred size has changed.
     */
    private void notifyResizeRequired() {    	
    	this.fireResizeRequiredEvent(this);
    }

    /**
     * Labels the first N rows with the selected type's parameter names; every supported type must
     * be a key in formulaParameters, or relevantParameters is null. Rows past N keep stale labels
     * but are not laid out.
     */
    protected void setParamLabels() {
        String expressionName = formulaTypes[jComboBoxFormulaName.getSelectedIndex()];
        String[] relevantParameters = (String[]) formulaParameters.get(expressionName);
        for (int i = 0; i < relevantParameters.length; ++i) {
            JLabel jTextField = (JLabel) jTextAreaParamLabels.get(i);
            jTextField.setText(relevantParameters[i]);
            
        }
    }

    /**
     * Stacks the instructions, the type combo and the visible parameter rows top to bottom. Each
     * field is panel width minus 145 wide, so a 490-pixel panel gives 345, and it starts at x 135.
     * Row height is 18 pixels per text row: 2 parameters give 5 rows (90 px), 3 give 3 rows (54
     * px), and one parameter keeps the default 5.
     */
    @Override
	public void resizeContents() {
    	boolean notDDnode = true;
    	if(this.node instanceof ContinuousEN && ((ContinuousEN) this.node).isDynamicallyDiscretisable()){
    		  notDDnode =false;
    	}
     	// Layout runs only when the inherited pre-check passes, and runs again whole when the
     	// post-check asks for it.
     	if(this.preResizeCodeProcessing()){
     		isEnabled();
             final int OFFSET = 10;
             final int PANEL_WIDTH = getPanelWidth();
             final int ROW_HEIGHT = 20;
             final int TEXT_AREA_WIDTH = 125;
             final int SCROLL_HEIGHT_PER_ROW=18;
             final int TEXT_FIELD_WIDTH = PANEL_WIDTH - TEXT_AREA_WIDTH -
                    (ROW_HEIGHT);
             int yPos = 0;
             jTextAreaInstructions.reshape(0, yPos, PANEL_WIDTH - ROW_HEIGHT, ROW_HEIGHT);
             // The instructions area grows to fit its wrapped text, and everything below starts
             // from its new bottom.
             resizeTextAreaforText(jTextAreaInstructions);
             yPos = getBottom(jTextAreaInstructions);
             jTextAreaFormulaCBLabel.reshape(0, yPos, TEXT_AREA_WIDTH, ROW_HEIGHT);
             jComboBoxFormulaName.reshape(TEXT_AREA_WIDTH + (ROW_HEIGHT / 2), yPos, TEXT_FIELD_WIDTH, 69);
             yPos = getBottom(jComboBoxFormulaName) + 10;
             
             // After a type change every row is shrunk first, so rows beyond the new count do not
             // stay visible; only the first currentNumParams are reshaped below.
             if(newFunctionJustSelected){
             	for(int i=0;i < jTextAreaParamLabels.size();i++){
             		minimiseComponent((JComponent)jTextAreaParamLabels.get(i));
             		minimiseComponent((JComponent)parseableTextAreaScrolls.get(i));
             	}
             }
             
     		int rows =5;
     		if(currentNumParams>1){
     			// Integer division: 4 parameters give 2 rows each, 6 give 1.
     			rows = 10 / currentNumParams;
     		}
             for (int i = 0; i < currentNumParams; ++i) {
                 JLabel jta = (JLabel) jTextAreaParamLabels.get(i);
                 
                 
                 jta.reshape(0, yPos, TEXT_AREA_WIDTH, ROW_HEIGHT);
                 JScrollPane jsp = (JScrollPane) parseableTextAreaScrolls.get(i);
                 
                 ParseableTextArea jtf = (ParseableTextArea) jTextAreaParams.get(i);
                 jtf.setRows(rows) ;   
                 jsp.reshape(TEXT_AREA_WIDTH + (ROW_HEIGHT / 2), yPos, TEXT_FIELD_WIDTH, rows*SCROLL_HEIGHT_PER_ROW);
                 jtf.setSize(TEXT_FIELD_WIDTH, rows*SCROLL_HEIGHT_PER_ROW);
                 // The next row starts 10 pixels below this scroll pane.
                 yPos = getBottom(jsp) + (ROW_HEIGHT/2);

             }
             if(this.postResizeProcessing()){
            	 resizeContents();
             }
     	}
    }

    /**
     * Raises the flag so resizeContents hides the old rows, updates count and labels, rebuilds the
     * popup (its weighted menu depends on the selected type), notifies the container, lays out,
     * then lowers the flag.
     */
    private void comboBox_ActionPerformed(ActionEvent e) {
    	try {
			newFunctionJustSelected = true;
			setUpForCurrentParams();
			setUpRightClickMenu();
			notifyResizeRequired();       
            resizeContents();

            newFunctionJustSelected = false;
    	}
    	catch (Exception ex) {
            ex.printStackTrace(Logger.err());
        }
    }
    
    /**
     * Holds nothing to release; showModal's handlers still call it before disposing the dialog.
     */
    @Override
    public void destroy() {
	
    }
    

    /* Updates the number of parameters and their labels for the selected function. */
    protected void setUpForCurrentParams() {       
                // Must run after any change of combo selection, because isDataComplete, commitData
                // and resizeContents all rely on this count.
                currentNumParams = NPTGenerator.getNumParameters(getSelectedFormula());
                setParamLabels();
    }

    /**
     * subList is a view over the first currentNumParams rows, so hidden rows never block
     * completion.
     */
    public boolean isDataComplete() {
        List relevantParams = jTextAreaParams.subList(0, currentNumParams);
        return checkCompleteness(relevantParams);

    }

    /**
     * Installs a clone of the node's default function, marked type 1 like functions built by
     * commitData, and redisplays it; any exception is logged and yields false.
     */
    public boolean resetDefaults() {
        ExtendedNodeFunction enf;
        try {
            enf = (ExtendedNodeFunction) node.getDefaultNodeFunction().clone();
            enf.setType(1);
            node.setCurrentNodeFunction(enf);
            configureGUIWithFunction(node.getCurrentNodeFunction());
            
            return true;
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
            return false;
            
        }
    }
    
    /**
     * A clone of the current function becomes the default, marked type 0, only after commitData
     * succeeds; a failure while cloning gives false.
     */
    public boolean setAsDefaults(){
    	if(this.commitData()){
    		try {
    			ExtendedNodeFunction enf = (ExtendedNodeFunction) node.getCurrentNodeFunction().clone();
    			enf.setType(0);
    			node.setDefaultNodeFunction(enf);

    		} catch (Exception e) {
    			e.printStackTrace(Logger.err());
    			return false;

    		}
    	}
    	return true;
    }

    /**
     * Stops at the first field that is invalid or incomplete; an empty list counts as complete.
     */
    public boolean checkCompleteness(List textFields) {
        boolean complete = true;
        for (int i = 0; i < textFields.size(); ++i) {
            ParseableTextArea pta = (ParseableTextArea) textFields.get(i);
            if (!pta.isValid() || !pta.isComplete()) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    /* Builds the ExtendedNodeFunction from the selected type and parameters and applies it to the node. */
    public boolean commitData() {
    	// Runs only when the visible fields pass validation; otherwise it falls through to the
    	// handling for incomplete data after this block.
    	if(this.isDataComplete()){
    		try {
    			String functionType = formulaTypes[jComboBoxFormulaName.getSelectedIndex()];
    			ExtendedNodeFunction oldFunction = node.getCurrentNodeFunction();
    			Function function = null;
    			List functionParams = new ArrayList();
    			List formattedFunctionParams = new ArrayList();
    			boolean completeParameters = true;
    			// Keeps two copies of each parameter: one without newlines and tabs for
    			// setNPTsimpleExpressions, and one only trimmed, stored in the function so
    			// setParams can show the user's layout again.
    			for (int i = 0; i < this.currentNumParams; ++i) {
    				ParseableTextArea pta = (ParseableTextArea) jTextAreaParams.get(i);
    				if (!pta.isComplete() || !pta.isValid()) {
    					completeParameters = false;
    					break;
    				} else {
    					functionParams.add(TextHelper.removeNewLinesAndTabs(pta.getText().trim()));
    					formattedFunctionParams.add(pta.getText().trim());
    				}
    			}
    			// parentDialog must be a PluginNPTEditor here; its component's ancestors are
    			// walked to find the enclosing JDialog, which owns the messages below and stays
    			// null if none is found.
    			Component c = ((PluginNPTEditor) parentDialog).getSitsOnComponent();
    			JDialog jd = null;

    			while (c.getParent() != null) {

    				c = c.getParent();
    				if (c instanceof JDialog) {
    					jd = (JDialog) c;
    					break;
    				}
    			}
    			final JDialog parentD = jd;
    			if (!completeParameters) {
    				// Reinstates the function that was current before, so a rejected commit leaves
    				// the node unchanged.
    				node.setCurrentNodeFunction(oldFunction);
    				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
    				jOptionHandler.showMessageDialog(parentD, "All parameters must be complete and correct before you can apply the expression.",
    						"Expression Error", JOptionPane.ERROR_MESSAGE);
    				return false;
    			}

    			bn.getNumberOfCellsForNPT(node);

    			List parentNodes = bn.getParentNodes(node);
    			int numberOfVirtualCells = node.getNPTSize(parentNodes);

    			int numParents = parentNodes.size();
    			boolean notDDnode = true;
    			if (node instanceof ContinuousEN && ((ContinuousEN) node).isDynamicallyDiscretisable()) {
    				notDDnode = false;
    			}
    			// For a node that is not dynamically discretisable, 6 parents or 3000 cells raise
    			// a warning built from one or both messages. With DEFAULT_OPTION only closing the
    			// box (CLOSED_OPTION) aborts; pressing OK carries on.
    			if ((numberOfVirtualCells > MAX_NUMBER_CELLS_BEFORE_WARNING || numParents >= MAX_NUMBER_PARENT_NODES) && notDDnode) {

    				String parents = "parents";
    				if (numParents == 1) {
    					parents = "parent";
    				}
    				String message1 = "";
    				String message2 = "";
    				if (numParents >= MAX_NUMBER_PARENT_NODES && notDDnode) {
    					message1 = "- The current node has " + numParents + " " + parents
    							+ ", this is not advised as it can cause\nlarge NPTs, which cause slow calculation times.  If possible, use binary factorisation,\nreduce the number of states on this node.\n\n";
    				}
    				if (numberOfVirtualCells > MAX_NUMBER_CELLS_BEFORE_WARNING) {
    					message2 = "The current node has a very large NPT and the calculation may be slow.\n\n";
    				}
    				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
    				int carryOn = jOptionHandler.showConfirmDialog(parentD, message1 + message2, "", JOptionPane.DEFAULT_OPTION,
    						JOptionPane.WARNING_MESSAGE);
    				if (carryOn == JOptionPane.CLOSED_OPTION) {
    					return false;
    				}
    			}

    			// Continuous parents are inspected only when there are more than two; DDcount then
    			// counts those that are dynamically discretisable or connectable input nodes, so
    			// three such parents give 3.
    			int PCount = this.bn.getConParentsNumber(node); // Only do when DD nodes on and more than two continuous parents;
    			int DDcount = 0;
    			if (PCount > 2) {
    				List ppnodes = this.bn.getParentNodes(this.node);
    				for (int p = 0; p < ppnodes.size(); p++) {
    					ExtendedNode pnode = (ExtendedNode) ppnodes.get(p);
    					if (pnode instanceof ContinuousEN && (((ContinuousEN) pnode).isDynamicallyDiscretisable() || ((ContinuousEN) pnode).isConnectableInputNode())) {
    						DDcount++;
    					}
    				}
    			}
    			// From here the node is changed: new type-1 function holding the formatted
    			// parameters, simple expressions from both lists, and a recalculation flag.
    			node.setCurrentNodeFunction(new ExtendedNodeFunction(functionType, formattedFunctionParams, 1));
    			node.setNPTsimpleExpressions(functionType, functionParams, formattedFunctionParams);
    			node.setNptReCalcRequired(true);

    			// Purely informational: with more than two qualifying parents on a discretisable,
    			// non-ranked node that has an expression, a complex function found in it is
    			// reported and the commit still goes on.
    			if (node instanceof ContinuousEN && DDcount > 2 && (node.getExpression() != null || (node.getPartitionedExpressions() != null && PCount > 2))
    					&& !(node instanceof RankedEN) && ((ContinuousEN) node).isDynamicallyDiscretisable()) {
    				boolean containsNonBFfunction = false;
    				containsNonBFfunction = ((ContinuousEN) node).checkExpressionToDetectComplexFunction();
    				if (containsNonBFfunction) {
    					JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
    					jOptionHandler.showMessageDialog(uk.co.weltevik.minerva.util.Logger.getTopLevelComponent(),
    							"Node contains complex expression " + " [such as exp(), cos() etc.] that will not be binary factorized.\n"
    									+ "If calculation slow consider factorizing manually.\n\n" + "Bayesian network: " + bn.getName() + " Node:  "
    									+ node.getName().getShortDescription(),
    							"Binary Factorization", JOptionPane.INFORMATION_MESSAGE);
    				}
    			}
    			// Called after the node's function has been replaced.
    			bn.restartSavedPriors();

    			// Under an NPT editor every child of the node is also flagged for recalculation.
    			if (parentDialog instanceof PluginNPTEditor) {
    				PluginNPTEditor nptEditor = (PluginNPTEditor) parentDialog;
    				// mark all child nodes as needing their NPTs recalculated
    				List children = bn.getChildNodes(node);
    				for (int i = 0; i < children.size(); ++i) {
    					ExtendedNode childNode = (ExtendedNode) children.get(i);
    					childNode.setNptReCalcRequired(true);
    				}
    			}
    			// A success clears the editor's failed-expression flag; an exception sets it,
    			// shows the error and returns false, and by then the node may already hold the new
    			// function.
    			resizeContents();
    			((PluginNPTEditor) parentDialog).setFailedLastExpression(false);
    			return true;
    		}  catch (Exception e) {
	    		((PluginNPTEditor) parentDialog).setFailedLastExpression(true);
	    		JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
	    		jOptionHandler.showMessageDialog(this, "There was a problem generating the NPT: " + e, "Expression Error",
	    				JOptionPane.ERROR_MESSAGE);
	    		e.printStackTrace(Logger.err());
	    		return false;
    		}   		
    	}

        // Incomplete fields: right after a node type change, a continuous non-ranked node whose
        // current function already has parameters is accepted as is and the change flag is
        // cleared; ranked nodes return false with no message; every other case shows the warning
        // below.
        if(node instanceof ContinuousEN && !(node instanceof RankedEN) && PluginExNodeProperties.nodeTypeChangedMessage){
        	// after a node type change the expressions are refactored; accept them if parameters are present

        	ExtendedNodeFunction enf = node.getCurrentNodeFunction(); 
        	List parametersList = enf.getParameters();
        	if(!parametersList.isEmpty()){
        		PluginExNodeProperties.nodeTypeChangedMessage = false;
        		return true;	
        	}
        }else if (node instanceof RankedEN ){
        	// ranked nodes may have blank fields here; no message is shown for them
        	return false;        	
        }

    	JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
		String message = "Note that a default expression has been defined for you.\nPlease enter a valid expression and press 'Apply' again.";
		jOptionHandler.showMessageDialog(
				this, 
				JOptionMessageHandler.wrapHTMLMessage(message,250), 
				"Expression(s) Reset or Missing", 
				JOptionPane.WARNING_MESSAGE);
		return false;
    }
    
    /**
     * Lists the node and then its parents by short description, e.g. "Cost, Size, Effort", so the
     * user knows which charts to check.
     */
    static void notifyFunctionApplied(ExtendedBN bn, ExtendedNode node, Component component) throws ExtendedBNException, InconsistentEvidenceException{
        StringBuffer nodeString = new StringBuffer();
        nodeString.append(node.getName().getShortDescription());
        List parents = bn.getParentNodes(node);
        for (int i = 0; i < parents.size() ; ++i) {
            ExtendedNode parent = (ExtendedNode)parents.get(i);
            nodeString.append(", ").append(parent.getName().getShortDescription());
        }
        
        
        JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
        jOptionHandler.showMessageDialog(component, "The underlying probability table has been modified successfully.\n\n You should verify that the BN still behaves as you expect\n by entering observations and viewing charts for the following nodes:\n\n " + nodeString.toString(), "NPT Modified", JOptionPane.INFORMATION_MESSAGE);
    }
 
    /**
     * Walks the menu tree depth-first; a JMenu is itself a JMenuItem, so submenus lose their
     * listeners too before the popup is emptied.
     */
    protected void clearActionListeners(MenuElement me) {
        if (me instanceof JMenuItem) {
            JMenuItem jmi = (JMenuItem) me;
            ActionListener[] als = jmi.getActionListeners();
            for (int j = 0; j < als.length; ++j) {
                jmi.removeActionListener(als[j]);
            }
        }
        MenuElement[] mes = me.getSubElements();
        for (int i = 0; i < mes.length; ++i) {
            clearActionListeners(mes[i]);
        }
    }

    /**
     * Empties and refills the one popup shared by all fields; each item's name tells
     * popUpMenuItemSelected what to do: a parent's numeric id, the constant indicator, or a
     * weighted function's true name. Parent items read "short description (conn id)". The weighted
     * submenu appears only for ranked nodes with TNormal selected, and each of its items comes
     * from a reflectively created instance.
     */
    protected void setUpRightClickMenu() throws ExtendedBNException, InconsistentEvidenceException, InstantiationException, IllegalAccessException {
        clearActionListeners(popup);
        popup.removeAll();

        ActionListener menuListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popUpMenuItemSelected(e);
            }
        };

        // add a menu item for each parent node
        List parentNodes = bn.getParentNodes(node);
        
        JMenu menu = null;
        if (parentNodes.size() > 0) {
        	menu = new JMenu("Insert parent");
            popup.add(menu);
            for (int i = 0; i < parentNodes.size(); ++i) {
                ExtendedNode parent = (ExtendedNode) parentNodes.get(i);
                String text = parent.getName().getShortDescription() + " (" + parent.getConnNodeId() + ")";
                String name = String.valueOf(parent.getId());
                JMenuItem jmi = new JMenuItem(text);
                jmi.setName(name);
                jmi.addActionListener(menuListener);
                menu.add(jmi);
            }
        }
        if (node.getExpressionVariables().getVariables().size() > 0) {      	
            menu = new JMenu("Insert constant");
            popup.add(menu);
            List allVarNames = this.node.getExpressionVariables().getAllVariableNames();
            for (int i = 0; i < allVarNames.size(); ++i) {
                String varName = (String) allVarNames.get(i);
                JMenuItem jmi = new JMenuItem(varName);
                jmi.setName(VARIABLE_MENU_INDICATOR);
                jmi.addActionListener(menuListener);
                menu.add(jmi);
            }
        }
        if (node instanceof RankedEN && getSelectedFormula().equals(TNormal.displayName)) {
            menu = new JMenu("Insert weight expression");
            popup.add(menu);
            for (int i = 0; i < Function.WEIGHTED_FUNCTIONS.length; ++i) {
                Class cl = Function.WEIGHTED_FUNCTIONS[i];
                WeightedFunction wf = (WeightedFunction) cl.newInstance();
                JMenuItem jmi = new JMenuItem(wf.getDisplayName());
                jmi.setName(wf.getTrueName());
                jmi.addActionListener(menuListener);
                menu.add(jmi);
            }
        }
    }

    /**
     * A text field given the same right-click insertion popup as the parameter areas.
     */
    protected JTextField getNewTextField() {
        JTextField jtf = new JTextField();
        configurePopup(jtf);
        return jtf;
    }

    /**
     * Adds the popup only when there is something to insert, namely parents or constants.
     */
    private void configurePopup(JTextField jtf) {
        try {
        	 if (bn.getParentNodes(node).size() > 0 || node.getExpressionVariables().getVariables().size() > 0) {
        		 setUpRightClickMenu();
        		 jtf.addMouseListener(new PopupListener());
             }
        }
        catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
    }

    /**
     * Same rule as the text-field version; every call rebuilds the shared popup and adds another
     * listener to this area.
     */
    private void configurePopup(JTextArea jta) {
        try {
            // configure list of parents in menu
            if (bn.getParentNodes(this.node).size() > 0 || this.node.getExpressionVariables().getVariables().size() > 0) {
            setUpRightClickMenu();
            // configure right click for this text box in particular
            jta.addMouseListener(new PopupListener());
        
            } 
        }
        catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
    }
    
    protected void visuallyConfigureTextField(JTextField jtf) {
        jtf.setText("");
        jtf.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        jtf.setOpaque(true);
        jtf.setFont(new java.awt.Font("Dialog", 0, 12));
        
    }

    protected void visuallyConfigureLabel(JLabel jtl) {
        jtl.setOpaque(true);
        jtl.setFont(new java.awt.Font("Dialog", 0, 12));
    }

    /**
     * Read-only areas get the basic font with no border; editable ones are cleared, bordered and
     * start with two rows. Both get word wrapping and a white background.
     */
    protected void visuallyConfigureTextArea(JTextArea jta, boolean editable) {
        if (!editable) {
            jta.setOpaque(false);
            jta.setEditable(false);
            jta.setFont(BASIC_FONT);
        }
        else {
            jta.setText("");
            jta.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
            jta.setOpaque(true);
            jta.setFont(new java.awt.Font("Dialog", 0, 12));
            jta.setRows(2);
        }
        jta.setWrapStyleWord(true);
        jta.setBackground(Color.white);
    }

    /**
     * A null or not fully specified function selects the first supported type and leaves the
     * fields as they are; otherwise its parameters are written first. An unknown type falls back
     * to index 0, and with duplicate names the last match wins.
     */
    public void configureGUIWithFunction(ExtendedNodeFunction function) {
    	
        currentConfiguredFunction = function;
        String functionType;
        
        if(function == null || !function.isFullySpecified()) {
            functionType = this.node.getSupportedFunctionTypes()[0];
        }
        else {
            functionType = function.getName();
            setParams(function);
        }
	
        // now go get the correct option in the GUI...
        int selctionIndex = 0;
        for (int i = 0; i < formulaTypes.length; ++i) {
            if (functionType.equals(formulaTypes[i])) {
                selctionIndex = i;
            }
        }
        jComboBoxFormulaName.setSelectedIndex(selctionIndex);
        setUpForCurrentParams();
    }

    /**
     * Writes the saved parameters into the rows, changing the returned list in place. Blank third
     * and fourth values of a continuous, non-ranked node take the first and last bound, and ranked
     * nodes always get 0 and 1. The list must not be longer than the number of rows.
     */
    protected void setParams(ExtendedNodeFunction currentFunction) {
        List params = currentFunction.getParametersWithFormatting();
       
        for (int i = 0; i < params.size(); ++i) {
            String s = (String)params.get(i);          
            if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
                if ( i == 2 && (s == null || s.length() < 1)) {
                    ContinuousEN cen = (ContinuousEN) node;
                    s = String.valueOf(cen.getFirstBound());
                    params.set(i, s);
                }

                if ( i == 3 && (s == null || s.length() < 1)) {
                	  ContinuousEN cen = (ContinuousEN) node;
                      s = String.valueOf(cen.getLastBound());
                      params.set(i, s);
                }

            }
           
            // fixed values of the third and fourth parameters for ranked nodes
            if (node instanceof RankedEN) {
                RankedEN ren = (RankedEN) node;
                if (i == 2) {
                       s = String.valueOf(0);
                      params.set(i, s);
                } else if (i == 3) {
                       s = String.valueOf(1);
                      params.set(i, s);
                }
            }

            ((JTextComponent) jTextAreaParams.get(i)).setText(s);
        }
    }

    /**
     * Boolean and labelled nodes get the longer text about quoting exact state names in
     * expressions.
     */
    protected void configureInstructionsTextArea(JTextArea jta) {
        jta.setText(EquationGC.instructions);
        if (this.node instanceof BooleanEN || this.node instanceof LabelledEN) {
            jta.setText(EquationGC.instructionsForBooleanLabelled);
        }
    }

    /* When a popup menu item is selected, insert the appropriate text. */
    private void popUpMenuItemSelected(ActionEvent e) {
        JMenuItem jmi = (JMenuItem) e.getSource();
        String stringToInsert = "";
        try {
            if (jmi.getName().equals(VARIABLE_MENU_INDICATOR)) {
                stringToInsert = jmi.getText();
                
            	if (this.rightClickedComponent != null && this.rightClickedComponent instanceof ParseableTextArea) {
                	ParseableTextArea jta = (ParseableTextArea) rightClickedComponent;
                    jta.getDocument().insertString(jta.getCaretPosition(), stringToInsert, null);
                    resizeContents();
                  
                }

            }
            else {
                int exBnId = Integer.parseInt(jmi.getName());          
                ExtendedNode selectedNode = bn.getExtendedNode(exBnId);
                stringToInsert = selectedNode.getConnNodeId();
                
                if(this.rightClickedComponent!=null && this.rightClickedComponent instanceof ParseableTextArea){
                	ParseableTextArea jta = (ParseableTextArea)this.rightClickedComponent;
                    jta.getDocument().insertString(jta.getCaretPosition(),stringToInsert, null);
                    resizeContents();
                    
                }           
            }
        }
        catch (NumberFormatException nfe) {
            // may be a weighted function: catch it again
            String trueName = jmi.getName();
            try {
                WeightedFunction f = Function.getDummyWeightedFunctionFromTrueName(trueName);
                WeightElicitationDialogGC wed = new WeightElicitationDialogGC(f.getDisplayName(), trueName, f.getMinimumWeight(), f.getMaximumWeight(), bn.getParentNodes(node), f.hasWeightPerVariable(), Function.VARIANCE_MAP);
                String one = "";
                String two = "";
                if (jTextAreaParams.size() > 2) {
                    one = TextHelper.removeNewLinesAndTabs(((JTextComponent)jTextAreaParams.get(0)).getText());
                    two = TextHelper.removeNewLinesAndTabs(((JTextComponent)jTextAreaParams.get(1)).getText());
                    wed.configureForFunction(one, two);
                }
                // check to see if the weight spec seems to already assume that we are a different type of expression
                if (one.length() > 0 && one.indexOf(trueName) == -1) {
                    String[][] nameMap = WeightedFunction.WEIGHTED_FUNCTION_NAME_MAP;
                    String displayName = "";
                    for (int i = 0; i < nameMap.length ; ++i) {
                        String[] cur = nameMap[i];
                        if (one.indexOf(cur[0]) != -1) {
                            displayName = cur[1];
                            break;
                        }
                    }
                    if (displayName.length() != 0) {
                    	JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
                        jOptionHandler.showMessageDialog(uk.co.weltevik.minerva.util.Logger.getTopLevelComponent(), "This expression is currently defined as a " + displayName + ".\n\nIf you inadvertantly selected " + jmi.getText() + " press 'Cancel' on the following window.", "Different Expression Type", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                // Blocks until the weight dialog closes; the top-level component must be a JFrame.
                int hidden = wed.showModal((JFrame) uk.co.weltevik.minerva.guicomponents.util.GUIComponent.getTopLevelComponent(this));
                
                String[] result = wed.getResult();
               
                if(hidden == WeightElicitationDialogGC.HIDDEN_VIA_OK) {
                    if (!TNormal.displayName.equals(getSelectedFormula()) && !Normal.displayName.equals(getSelectedFormula())){
                        // Thrown inside the handler, so it is only logged and both fields stay
                        // unchanged.
                        throw new ExtendedBNException("Weighted espressions can only be used with a Normal.");
                    }                 
                    ParseableTextArea jtfMean = (ParseableTextArea) jTextAreaParams.get(0);
                    ParseableTextArea jtfVariance = (ParseableTextArea) jTextAreaParams.get(1);
                                 
                    jtfMean.setText(result[0]);
                    jtfVariance.setText(result[1]);
                    resizeContents();
                    
                }
            }
            catch (Exception ex) {
                ex.printStackTrace(Logger.err());
            }
        }
        catch (Exception ebne) {
            ebne.printStackTrace(Logger.err());
        }
    }

    /**
     * Returns the underlying type name, not the HTML label shown in the combo.
     */
    public String getSelectedFormula() {
        String selectedItem = formulaTypes[jComboBoxFormulaName.getSelectedIndex()];
        return selectedItem;
    }
    
    
    
    
    /**
     * Hosts this panel in a new 490 by 450 modal dialog; because it is modal, show blocks until it
     * closes. OK closes only when a complete function can be built, otherwise a message appears
     * and the dialog stays open; Cancel and the close box leave partitionedFunction as it was.
     */
    public void showModal(JFrame sourceFrame){
        if(parentFrame!=null){
            parentFrame.dispose();
        }
        JDialog frame = new JDialog(sourceFrame);
        parentFrame = frame;
        displayingAsDialog = true;
        JPanel buttonPanel = new JPanel();
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
               partitionedFunction = getFunctionForPartitioned();
               if(partitionedFunction!=null) {
                   destroy();
                   parentFrame.dispose();
                   displayingAsDialog = false;
               }               
            }}
        );
        
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                destroy();
                parentFrame.dispose();
                displayingAsDialog = false;
            }});
        
        
        parentFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                destroy();
                parentFrame.dispose();
                displayingAsDialog = false;              
            }           
        });
        
        buttonPanel.add(ok);
        buttonPanel.add(cancel);       
        
        parentFrame.getContentPane().add(this, BorderLayout.CENTER);
        parentFrame.getContentPane().add(buttonPanel,BorderLayout.SOUTH);
        parentFrame.setModal(true);
        parentFrame.setSize(490, 450);
        parentFrame.setLocationRelativeTo(parentFrame.getOwner());
        
        parentFrame.setTitle("Expression Entry");
        parentFrame.show();       
    }
    
    /**
     * Same validation as commitData but the node is left alone; parameters are only trimmed, and
     * null is returned after an error message when any visible field fails.
     */
    private ExtendedNodeFunction getFunctionForPartitioned(){
        String functionType = formulaTypes[jComboBoxFormulaName.getSelectedIndex()];
        List functionParams = new ArrayList();
        boolean completeParameters = true;
        
        for (int i = 0; i < currentNumParams; ++i) {
            ParseableTextArea pta = (ParseableTextArea) jTextAreaParams.get(i);
            if (!pta.isComplete() || !pta.isValid()) {
                completeParameters = false;
                break;
            }
            else {
                functionParams.add(pta.getText().trim());
            }
        }
        if (completeParameters == false) {
        	JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
        	jOptionHandler.showMessageDialog(this, "All parameters must be complete and correct before you can set the expression.", "Expression Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        	
        ExtendedNodeFunction enf = new ExtendedNodeFunction(functionType, functionParams, 1);
        return enf;
    }

    public ExtendedNodeFunction getPartitionedFunction() {
        return partitionedFunction;
    }
    
    
    /**
     * Opens the shared popup on right-button press or release over an enabled field, records that
     * field as the insertion target and focuses it so its caret marks the insertion point.
     */
    class PopupListener extends MouseAdapter {
         public void mousePressed(MouseEvent e) {
             maybeShowPopup(e);
         }
         public void mouseReleased(MouseEvent e) {
             maybeShowPopup(e);
         }
         private void maybeShowPopup(MouseEvent e) {
             if (SwingUtilities.isRightMouseButton(e) &&  e.getComponent().isEnabled()) {
            	 rightClickedComponent = e.getComponent();
            	 rightClickedComponent.requestFocus();
                 popup.getParent();
                 popup.show(rightClickedComponent, e.getX(), e.getY()); 
             }
         }
     }


    /**
     * Returns the displayed combo item, which may be the HTML label, so updateState can select the
     * same item in another panel.
     */
    protected Object getSelectedFormulaName() {
    	
        return jComboBoxFormulaName.getSelectedItem();
    }

    /**
     * Covers every row, not only the visible ones, with each text trimmed.
     */
    protected List getCurrentParams() {
        List params = new ArrayList();
        for(int i = 0; i < jTextAreaParams.size(); ++i){
            String current = ((ParseableTextArea)jTextAreaParams.get(i)).getText().trim();
            params.add(current);
        }
        return params;
    }

    /**
     * For continuous nodes that support Normal, selects it; when the count is then 2, the mean
     * becomes 0 and the variance 1000000.
     */
    public void setNormalType() {             
        if (node instanceof ContinuousEN) {
            String functionType = Normal.displayName;
            int selctionIndex = -1;
            for (int i = 0; i < formulaTypes.length; ++i) {
                if (functionType.equals(formulaTypes[i])) {
                    selctionIndex = i;
                }
            }
            if(selctionIndex != -1){
                jComboBoxFormulaName.setSelectedIndex(selctionIndex);
                if(currentNumParams == 2){
                    JTextComponent mean = (JTextComponent)jTextAreaParams.get(0);
                    JTextComponent variance = (JTextComponent)jTextAreaParams.get(1);
                    ContinuousEN cen = (ContinuousEN) node;
                    mean.setText(String.valueOf(0));
                    variance.setText(String.valueOf(1000000));
                    
                }
            }
        }
    }

    /**
     * Copies another panel's selection by displayed item, and its texts only when both panels have
     * the same number of rows; errors are logged.
     */
    public void updateState(EquationGC egc) {
        try {
            jComboBoxFormulaName.setSelectedItem(egc.getSelectedFormulaName());
            List paramsText = egc.getCurrentParams();
            if (jTextAreaParams.size() == paramsText.size()) {
                for (int i = 0; i < jTextAreaParams.size(); ++i) {
                    JTextArea jta = (JTextArea) jTextAreaParams.get(i);
                    jta.setText((String) paramsText.get(i));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
    }

	public void setPartitionedFunction(ExtendedNodeFunction partitionedFunction) {
		this.partitionedFunction =partitionedFunction ;
	}   
    
    
    /**
     * Simple holder pairing a function name with its image.
     */
    private class FunctionImage {
    	
    	String functionName = "";
    	ImageIcon picture = null;
    	
    	public FunctionImage(String name, ImageIcon image){
    		this.functionName = name;
    		this.picture = image;
    	}

		/**
		 * @return the functionName
		 */
		public String getFunctionName() {
			return functionName;
		}

		/**
		 * @param functionName the functionName to set
		 */
		public void setFunctionName(String functionName) {
			this.functionName = functionName;
		}

		/**
		 * @return the picture
		 */
		public ImageIcon getPicture() {
			return picture;
		}

		/**
		 * @param picture the picture to set
		 */
		public void setPicture(ImageIcon picture) {
			this.picture = picture;
		}
    	
    }

    

}
