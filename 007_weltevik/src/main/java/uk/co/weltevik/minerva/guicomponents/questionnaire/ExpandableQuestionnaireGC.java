/*
 * Shows a questionnaire as a vertical stack of question rows and nested headings, where each
 * heading is another instance of this class, so a tree of any depth is laid out, selected, edited
 * and deleted recursively. Clicks travel upward: question rows and nested headings report
 * selection through listener callbacks until the top-level instance handles them, clearing other
 * selections and showing the popup menu. Both menus send every choice to one dispatcher that
 * switches on the item's name. The component list and the model's question list are kept in the
 * same order for questions, and layout is computed top to bottom in resizeContents. When a
 * scenario manager is attached, scenario columns change only through its events, which re-align
 * every question with the manager's active scenarios.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginQuestionNodeMapping;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponentEvent;
import uk.co.weltevik.minerva.guicomponents.util.ScrollPaneGC;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireEvent;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * 
 * A GUIComponent that hosts QuestionGUIComponent2s that are both expandable AND recursive;
 * i.e. an ExpandableQuestionnaireGC may be added as QuestionGUIComponent2 within another ExpandableQuestionnaireGC.
 *  
 */
public class ExpandableQuestionnaireGC extends GUIComponent implements QuestionGCListener, QuestionnaireComponentGCInterface,
ExpandableQuestionnaireGCListener, QuestionnaireScenarioManagerGCListener, ModelListener{
	/**
	 * Key under which the "show hidden entries" choice is stored in MinervaProperties. The
	 * constructor reads it and setShowHiddenQuestions writes it, so every new instance starts with
	 * the last choice made in any instance.
	 */
	static final String SHOW_HIDDEN_QUESTIONS_PROPERTY = "uk.co.weltevik.minerva.showHiddenQuestions";
	
	/**
	 * Right-click menu, filled by constructPopupMenu and shown only by the top-level instance in
	 * itemSelected.
	 */
	JPopupMenu popup = new JPopupMenu();
	/**
	 * The two "Show Hidden Entries" check boxes: slot 0 is set in constructConnectedMenu and slot
	 * 1 in constructPopupMenu. setShowHiddenQuestions updates both, so jbInit must have run before
	 * it is called.
	 */
	private Object[] hiddenQuestionsMenuItems = new Object[2];
	
	/**
	 * Sends selection and function-request events to listeners; a parent heading registers itself
	 * here in addExpandableQuestionnaireGC, which is how events from nested headings reach the top
	 * level.
	 */
	protected  ExpandableQUestGCEG eventGenerator = new ExpandableQUestGCEG();
	
	/**
	 * The underlying questionnaire
	 */
	private Questionnaire questionnaire = null;
	
	
	
	/**
	 * Whether the user is allowed to edit the underlying questionnaire properties
	 */
	private boolean editable = true;
	
	/**
	 * Menu items that setEditable shows or hides together; each item is added to this list as the
	 * menus are built.
	 */
	private List editOnlyMenuFunctions = new ArrayList();
	
	
	/**
	 * The initial true is replaced in the constructor by the stored property, before jbInit builds
	 * the check boxes from it.
	 */
	private boolean showHiddenQuestions = true;
	
	
	/**
	 * Heading title. Typing in it renames the questionnaire, pressing on it selects the heading,
	 * and it is opaque only while the heading is selected, so its light blue background acts as
	 * the selection highlight.
	 */
	JTextArea jTextFieldShortDescription = new JTextArea("");
	
	
	BorderLayout bl = new BorderLayout();
	
	
	/**
	 * Holds the internal scroll pane; resizeContents places it to the right of the toolbar when
	 * one is set.
	 */
	JPanel scrollPaneContainer = new JPanel(bl);
	/**
	 * All rows, scenario labels and the title are added to this pane, so they scroll together.
	 */
	ScrollPaneGC internalScrollPane = new ScrollPaneGC(this);
	
	
	/**
	 * When non-null, the scenario methods ignore direct calls unless
	 * allowScenarioModificationsEvenWithScenarioManager is true; changes then come from this
	 * manager's events.
	 */
	private QuestionnaireScenarioManagerGC scenarioManager = null;
	private QuestionnaireToolbarGC toolbar = null;
	
	
	/**
	 * Cleared for nested headings in addExpandableQuestionnaireGC. It decides whether selection
	 * events are handled here or passed up, and whether the scroll container fills the panel or
	 * grows to fit its content.
	 */
	private boolean isTopLevelQuestionnaire = true;

	
	/**
	 * One JLabel per scenario column, rebuilt by syncScenarioHeadingsWithQuestions and placed in
	 * resizeContents.
	 */
	List scenarioHeadings = new ArrayList();
	boolean showScenarioHeadings = false;
	
	
	
	/**
	 * The questions, expandable questionnaires and record separator headers within this umbrella questionnaire
	 */
	private List QuestionnaireComponents = new ArrayList();
	
	/**
	 * Whether the questionnaire is expanded (i.e. question contents are visible) or retracted
	 */
	private boolean expanded = true;
	
	/**
	 * Viewport colour applied in jbInit and changed by setBackkgroundColour.
	 */
	private Color backgroundColour = Color.white;
	/**
	 * Read in jbInit to set the viewport's opacity.
	 */
	private boolean isTransparant = true;
	/**
	 * Point size of the bold title font, applied once in jbInit.
	 */
	private int titleTextSize = 14;
	/**
	 * When false, resizeContents collapses the title and rows start at the top.
	 */
	private boolean displayTitle = true;
	/**
	 * Turns the grey stripe on every second visible question on or off in setBackgroundColors.
	 */
	private boolean addBackgroundOnEveryOtherQuestion = true;
	

	/**
	 * Gate that lets the scenario methods act even with a manager attached;
	 * syncQuestionnaireWithScenarioManager raises it only for the duration of its own updates.
	 */
	private boolean allowScenarioModificationsEvenWithScenarioManager = false;
	
	
	
	/**
	 * Selection state of this heading as an entry in its parent's list.
	 */
	private boolean selected = false;
	
	/**
	 * Left offset in pixels for every child row in resizeContents; a change shows at the next
	 * layout.
	 */
	int questionIndent = 15;
	
	
	/**
	 * Model this listens to for name changes; nested headings get the same model from their
	 * parent.
	 */
	private Model connModel = null;
	
		
	/**
	 * Attached to every child component of every question, so Ctrl+Enter opens properties wherever
	 * focus sits inside a row.
	 */
	private KeyListener keyListener;
	
	/**
	 * Constructor
	 * 
	 * @param questionnaire
	 *            The underlying questionnaire
	 * @param connModel
	 *            The underlying model, if it exists
	 */
	public ExpandableQuestionnaireGC(Questionnaire questionnaire, Model connModel, boolean editable) {
		// Any exception during construction is printed and swallowed, so a failure inside jbInit
		// can leave the component partly built.
		try {
			this.connModel = connModel;
			
	
			// Only stores the reference; the rows are built from it later in jbInit.
			setQuestionnaire(questionnaire);
			// At this point no rows or menu items exist, so this call only records the flag and
			// sets the title's editability.
			setEditable(editable);
			
			// Boolean's String constructor gives true only for "true" in any letter case, so any
			// other stored value hides hidden entries; a missing property defaults to showing
			// them.
			showHiddenQuestions = new Boolean(MinervaProperties.getProperty(SHOW_HIDDEN_QUESTIONS_PROPERTY, "true")).booleanValue();
			jbInit();
			// Called again now that jbInit has created the rows and edit-only menu items, so they
			// pick up the flag.
			setEditable(editable);
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}
	}

	
	
	
	/**
	 * Constructor
	 * 
	 * @param editable
	 *            Whether to allow the user to edit the underlying questionnaire property values
	 */
	
	public ExpandableQuestionnaireGC(boolean editable) {
		// Starts from an empty questionnaire with no model attached.
		this(new Questionnaire(), null, editable);
	}
	
	
	void jbInit() throws Exception {
		
	// Created before the rows are built, because addQuestionGUIComponent attaches it to each row's
	// child components.
	this.keyListener  = new KeyListener () {

		public void keyPressed(KeyEvent arg0) {
			questionnaireGC_KeyPressed(arg0);
			
		}

		public void keyReleased(KeyEvent arg0) {
			
		}

		public void keyTyped(KeyEvent arg0) {
			
		}
		
	};
		

		getjScrollPaneMain().getViewport().setBackground(backgroundColour);
		getjScrollPaneMain().getViewport().setOpaque(!isTransparant);
		// The container is added to this panel; setToolbar later removes and re-adds it so the
		// toolbar comes first.
		add(scrollPaneContainer);

		scrollPaneContainer.add(internalScrollPane, BorderLayout.CENTER);
		scrollPaneContainer.setOpaque(false);
		
		
		
		internalScrollPane.add(jTextFieldShortDescription);
		
		jTextFieldShortDescription.setLineWrap(true);
		jTextFieldShortDescription.setOpaque(false);
		// Shown only while the title is opaque, which setSelected turns on for a selected heading.
		jTextFieldShortDescription.setBackground(new Color(210, 210, 255));
	
		jTextFieldShortDescription.setDisabledTextColor(Color.black);
		jTextFieldShortDescription.setFont(new java.awt.Font("Dialog", Font.BOLD, titleTextSize));
		jTextFieldShortDescription.setLineWrap(false);
		jTextFieldShortDescription.setEditable(editable);
		
		
		// A null name or description leaves the title empty instead of failing construction.
		try{
			jTextFieldShortDescription.setText(questionnaire.getName().getShortDescription());
		}catch (NullPointerException npe){
			jTextFieldShortDescription.setText("");
		}
		

		// One row per model question, appended in model order. Scenarios are not synchronised
		// here, and because each question is already in the model list, addQuestionGUIComponent
		// does not insert it a second time.
		List l = questionnaire.getQuestions();

		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Question question = (Question) iter.next();
			QuestionGC questionGC = createNewQuestionGC(question, connModel, editable);

			addQuestionGUIComponent(questionGC,false );

		}
		
		// Menus are built after the rows, and both must exist before setShowHiddenQuestions or the
		// second setEditable call runs.
		constructConnectedMenu();
		constructPopupMenu();
		// Applies the initial striping to the rows just added.
		setBackgroundColors();
		
	// Each key release writes the whole title back into the questionnaire name.
	jTextFieldShortDescription.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                jTextFieldShortDescription_keyReleased(e);
			}
          });
	
	  // Any press on the title selects, toggles or expands the heading and reports it upward.
	  jTextFieldShortDescription.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
            	jTextFieldShortDescription_mousePressed(e);
			}
          });
		
	}
	
	
	
	
	
	/**
	 * Set the overall panel size ('this'); accounting for the contents
	 */
	
	public void resizeContents() {
		// Layout runs only when the base class's pre-resize check returns true; otherwise the
		// method does nothing.
		if(preResizeCodeProcessing()){
			// leftpos is the x where the scroll container starts; newTopLoaction stays 0, so
			// everything sits at the top of the panel.
			int leftpos = 0;
			int newTopLoaction = 0;
			if (toolbar!=null ){
				toolbar.reshape(0,newTopLoaction,toolbar.getIdealwidth(false, 0), 0); //Note that we manually set the width here as the resizeContents method sets the width as the panel width, which is not what we want!
				// A toolbar with ideal width 40 puts the container at x = 50, leaving a 10-pixel
				// gap.
				leftpos+=toolbar.getIdealwidth(false, 0)+10;
				toolbar.resizeContents();
				
			}
		
			// Sized first so that the internal pane's width read on the next line already reflects
			// the new panel width.
			scrollPaneContainer.reshape(leftpos,newTopLoaction,this.getPanelWidth()-leftpos,getPanelHeight()-newTopLoaction);
			int internalScrollPaneWidth = internalScrollPane.getPanelWidth();
			
			
			int newInternalTopLocation = 0;
				
				int answerControlwitdh=120;
				// Scenario columns are right-aligned, 120 pixels each. With an internal width of
				// 600 and two scenarios, the first label starts at x = 360 and the second at x =
				// 480.
				int leftshiftForFunctionButtons = (internalScrollPaneWidth -(scenarioHeadings.size()*answerControlwitdh));
				for (int i=0; i< scenarioHeadings.size(); i++){
					JLabel sLabel = (JLabel) scenarioHeadings.get(i);
					
					
					if (expanded){
					// newInternalTopLocation is still 0 here, so the labels share the top band,
					// taking the title's current height.
					sLabel.reshape(leftshiftForFunctionButtons+(i*answerControlwitdh),newInternalTopLocation,answerControlwitdh,jTextFieldShortDescription.getHeight()) ;
					}
					else{
						// A retracted heading hides its scenario labels as well as its rows.
						GUIComponent.minimiseComponent(sLabel);
					}
				}
				
				
				
				if (displayTitle){
					// The title is placed at y = 20 with height 20, so the rows below start at 40.
					jTextFieldShortDescription.reshape(0,20,internalScrollPaneWidth,20) ;
					
				
					newInternalTopLocation=jTextFieldShortDescription.getHeight()+20;
					
				}
				else{
					// With no title the rows start at y = 0.
					GUIComponent.minimiseComponent(jTextFieldShortDescription);
				}
				
				Iterator iter = QuestionnaireComponents.iterator();
				while (iter.hasNext()) {
					
					GUIComponent questionnaireComponent = (GUIComponent) iter.next();
					if (expanded) {
						
							// Each child keeps its own height, is indented and narrowed by
							// questionIndent (width 600 and indent 15 give x = 15, width 585),
							// then lays out its own content. The next row starts at the child's
							// actual bottom, so a nested heading that grew during its own layout
							// pushes later rows down.
							questionnaireComponent.reshape(questionIndent, newInternalTopLocation,  internalScrollPaneWidth-questionIndent, questionnaireComponent.getHeight());
							questionnaireComponent.resizeContents();
							newInternalTopLocation = questionnaireComponent.getLocation().y+questionnaireComponent.getHeight();

					} else {

						// Retracted rows are zero-sized, so newInternalTopLocation stays at the
						// title's bottom edge.
						questionnaireComponent.reshape(0, 0, 0, 0);
					}
				}
				
				
			// A top-level heading fills the panel and lets the scroll pane scroll; a nested one
			// makes its container exactly as tall as its content, newInternalTopLocation, so the
			// parent's loop reads the full height.
			if (isTopLevelQuestionnaire) {
				
				//don't add on any extra height for the jPanelMain for the internalScrollPane to work
				
				scrollPaneContainer.reshape(leftpos,newTopLoaction,this.getPanelWidth()- leftpos,getPanelHeight()-newTopLoaction );
				internalScrollPane.resizeContents();
				
			
			} else{
				//the questionnaire is not top level, so add on any extra height to the jpanelMain so that the sub QGC can be viewed
				scrollPaneContainer.reshape(leftpos,newTopLoaction,this.getPanelWidth() -leftpos,newInternalTopLocation+newTopLoaction);
				internalScrollPane.resizeContents();
				
				
			}
			
			
			// When the base class's post-resize check returns true, the whole layout runs again
			// from the start.
			if (postResizeProcessing()){
				this.resizeContents();
			}

		}
		
	}
	
	
	/**
	 * @param questionnaire The questionnaire to set.
	 */
	
	public void setQuestionnaire(Questionnaire questionnaire) {
		// Swaps only the reference; existing rows and the title are not rebuilt.
		this.questionnaire = questionnaire;
	}
	
	
	
	
	/**
	 * Builds the connected "Risk Table" menu
	 */
	private void constructConnectedMenu() {

		// Reuses the base class's connected menu. Every item shares one listener, and
		// popUpMenuItemSelected tells them apart by the name given with setName, so those names
		// must match the strings checked there.
		JMenu menu = super.getJMenuConnectedMenu();

		menu.setText("Risk Table");
		menu.setMnemonic(KeyEvent.VK_R);

		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popUpMenuItemSelected(e);
			}
		};

		
		/**
		 * ExpandRetract
		 */

		JMenuItem expandRetract = new JMenuItem();
		expandRetract.setRolloverEnabled(true);
		expandRetract.setName("ExpandRetract");
		expandRetract.setText("Expand/Retract Selected Headings/Entries");
		expandRetract.setMnemonic(KeyEvent.VK_E);
		// Ctrl+E expands or retracts whatever is selected anywhere in the tree.
		expandRetract.setAccelerator(KeyStroke.getKeyStroke('E',KeyEvent.CTRL_MASK));
		expandRetract.addActionListener(menuListener);
		menu.add(expandRetract);

		
		
		
		
		JMenuItem showMonitor = new JMenuItem();
		showMonitor.setRolloverEnabled(true);
		showMonitor.setName("ShowMonitor");
		showMonitor.setText("Display Risk Graphs for Selected Headings/Entries");		
		showMonitor.setMnemonic(KeyEvent.VK_G);
		// Ctrl+G asks listeners to load monitors for the current selection.
		showMonitor.setAccelerator(KeyStroke.getKeyStroke('G',KeyEvent.CTRL_MASK));
		showMonitor.addActionListener(menuListener);
		menu.add(showMonitor);
		
		
		menu.addSeparator();
		
		/**
		 * Add Question
		 */
		JMenuItem addQuestion = new JMenuItem();
		addQuestion.setRolloverEnabled(true);
		addQuestion.setName("AddQuestion");
		addQuestion.setText("Add Entry above First Selected Heading/Entry");
		addQuestion.setMnemonic(KeyEvent.VK_A);
		addQuestion.addActionListener(menuListener);
		menu.add(addQuestion);
		// Adding entries is an editing action, so setEditable hides this item when editing is off.
		editOnlyMenuFunctions.add(addQuestion);

		
		/**
		 * Add Questionnaire
		 */
		JMenuItem addQuestionnaire = new JMenuItem();
		addQuestionnaire.setRolloverEnabled(true);
		addQuestionnaire.setName("AddQuestionnaire");
		addQuestionnaire.setText("Add a Heading to Selected Heading");
		addQuestionnaire.setMnemonic(KeyEvent.VK_H);
		addQuestionnaire.addActionListener(menuListener);
		menu.add(addQuestionnaire);
		editOnlyMenuFunctions.add(addQuestionnaire);

		
		
		menu.addSeparator();
		
		
		JMenuItem remove = new JMenuItem();
		remove.setRolloverEnabled(true);
		remove.setName("Remove");
		remove.setText("Delete Selected Headings/Entries");
		remove.setMnemonic(KeyEvent.VK_D);
		remove.addActionListener(menuListener);
		menu.add(remove);
		editOnlyMenuFunctions.add(remove);

		
		menu.addSeparator();
		// Its initial tick comes from showHiddenQuestions, which the constructor has already read
		// from the stored property.
		JCheckBoxMenuItem jMenuShowHiddenQuestions = new JCheckBoxMenuItem();
		jMenuShowHiddenQuestions.setRolloverEnabled(true);
		jMenuShowHiddenQuestions.setName("showHiddenQuestions");
		jMenuShowHiddenQuestions.setText("Show Hidden Entries");
		jMenuShowHiddenQuestions.setState(showHiddenQuestions);
		jMenuShowHiddenQuestions.setMnemonic(KeyEvent.VK_S);
		jMenuShowHiddenQuestions.setAccelerator(KeyStroke.getKeyStroke('Q',KeyEvent.CTRL_MASK));
		jMenuShowHiddenQuestions.addActionListener(menuListener);
		menu.add(jMenuShowHiddenQuestions);
		editOnlyMenuFunctions.add(jMenuShowHiddenQuestions);
		// Slot 0 lets setShowHiddenQuestions keep this box in step with the popup's copy.
		hiddenQuestionsMenuItems[0] = jMenuShowHiddenQuestions;
		
		
	}
	
	
	
	
	/**
	 * The popup uses the same item names as the connected menu, so the same dispatcher handles
	 * both and the two menus behave alike.
	 */
	private void constructPopupMenu() {

		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popUpMenuItemSelected(e);
			}
		};

		
		JMenuItem showMonitor = new JMenuItem();
		showMonitor.setRolloverEnabled(true);
		showMonitor.setName("ShowMonitor");
		showMonitor.setText("Display Risk Graph");
		
		showMonitor.addActionListener(menuListener);
		popup.add(showMonitor);

		/**
		 * name and properties
		 */
		JMenuItem properties = new JMenuItem();
		properties.setRolloverEnabled(true);
		properties.setName("Properties");
		properties.setText("Properties");
		// Ctrl+Enter matches the key listener attached to each row, so the shortcut works both
		// from the menu and with focus inside a row.
		properties.setAccelerator(KeyStroke.getKeyStroke('\n',KeyEvent.CTRL_MASK));
		properties.addActionListener(menuListener);
		popup.add(properties);
		editOnlyMenuFunctions.add(properties);
		
		
		popup.addSeparator();
		
		JCheckBoxMenuItem showHiddenQuestions = new JCheckBoxMenuItem();
		showHiddenQuestions.setRolloverEnabled(true);
		showHiddenQuestions.setState(editable);
		showHiddenQuestions.setName("showHiddenQuestions");
		showHiddenQuestions.setText("Show Hidden Entries");
		// This second setState replaces the tick set from editable, so the box reflects the
		// current show-hidden setting.
		showHiddenQuestions.setState(this.showHiddenQuestions);
		showHiddenQuestions.setMnemonic(KeyEvent.VK_Q);
		showHiddenQuestions.setAccelerator(KeyStroke.getKeyStroke('Q',KeyEvent.CTRL_MASK));
		showHiddenQuestions.addActionListener(menuListener);
		popup.add(showHiddenQuestions);
		editOnlyMenuFunctions.add(showHiddenQuestions);
		// Slot 1, updated alongside slot 0 in setShowHiddenQuestions.
		hiddenQuestionsMenuItems[1] = showHiddenQuestions;
		
		
		/**
		 * ExpandRetract
		 */

		JMenuItem expandRetract = new JMenuItem();
		expandRetract.setRolloverEnabled(true);
		expandRetract.setName("ExpandRetract");
		expandRetract.setText("Expand / Retract");
		expandRetract.addActionListener(menuListener);
		popup.add(expandRetract);
		/**
		 * Add Question
		 */
		JMenuItem addQuestion = new JMenuItem();
		addQuestion.setRolloverEnabled(true);
		addQuestion.setName("AddQuestion");
		addQuestion.setText("Add Entry");
		addQuestion.addActionListener(menuListener);
		popup.add(addQuestion);
		editOnlyMenuFunctions.add(addQuestion);

		/**
		 * Add Questionnaire
		 */
		JMenuItem addQuestionnaire = new JMenuItem();
		addQuestionnaire.setRolloverEnabled(true);
		addQuestionnaire.setName("AddQuestionnaire");
		addQuestionnaire.setText("Add Heading");
		addQuestionnaire.addActionListener(menuListener);
		popup.add(addQuestionnaire);
		editOnlyMenuFunctions.add(addQuestionnaire);
		
		
		popup.addSeparator();
		
		
		JMenuItem remove = new JMenuItem();
		remove.setRolloverEnabled(true);
		remove.setName("Remove");
		remove.setText("Delete");
		remove.addActionListener(menuListener);
		popup.add(remove);
		editOnlyMenuFunctions.add(remove);
		
	}
	
	



	/**
	 * Ctrl+Enter opens properties for the first selected question; other keys are ignored.
	 */
	private void questionnaireGC_KeyPressed(KeyEvent e) {
		
		if (e.isControlDown()&&e.getKeyCode()==KeyEvent.VK_ENTER){
			openPropertiesForSelectedQuestions();
		}
		
	}




	private void popUpMenuItemSelected(ActionEvent e) {

		// The item's name selects the action; each check is a separate if, and since the names
		// differ only one branch runs.
		JMenuItem jmi = (JMenuItem) e.getSource();
		if (jmi.getName().equals("ExpandRetract")) {
			invertExpandedStatusOnSelected();
		}
		if (jmi.getName().equals("ShowMonitor")) {
			// Listeners receive the whole selection, including questions inside nested headings.
			eventGenerator.fireFunctionRequested(this, "LoadMonitors", getAllSelectedQuestionnaireComponents(true));
			
		}
		if (jmi.getName().equals("ToggleVisibility")) {
			invertVisibleStatusOnSelected();
		}
		
		if (jmi.getName().equals("Properties")) {
			openPropertiesForSelectedQuestions();
		}
		
		if (jmi.getName().equals("AddQuestion")) {
			
			// Only the first selected component in tree order counts. For a question, a new entry
			// is inserted above it in the heading that directly holds it; for a heading, a new
			// entry is appended at its end. With nothing selected nothing is added. Nested
			// selections come before their heading in this list, so a selected question inside a
			// selected heading wins.
			List selComp = getAllSelectedQuestionnaireComponents(true);
			for (int i = 0; i < selComp.size(); i++){
			if(selComp.get(i) instanceof QuestionGC){
			ExpandableQuestionnaireGC eq2 = getQuestionnaireContainingQuestion(this,(QuestionGC) selComp.get(i));
			eq2.createAndAddNewQuestion((QuestionnaireComponentGCInterface) selComp.get(i));
			break;	//first found so break
			}
			if(selComp.get(i) instanceof ExpandableQuestionnaireGC){
					ExpandableQuestionnaireGC eq2 = (ExpandableQuestionnaireGC) selComp.get(i);
					eq2.createAndAddNewQuestion(null);
					break;	//first found so break
			}
			}
			updateNodeToolbarButtons();
		}
		
		// Swing has already flipped the check box when the action fires, so its state is the new
		// setting.
		if (jmi.getName().equals("showHiddenQuestions")) {
			JCheckBoxMenuItem mnuItem = (JCheckBoxMenuItem) jmi;
			setShowHiddenQuestions(mnuItem.getState());
		}
		
		if (jmi.getName().equals("AddQuestionnaire")) {
			// The new heading is always appended to this questionnaire, not to a selected one; it
			// becomes the only selection and is then reported as "NewQuestionnaire".
			deselectAllComponents(null);
			ExpandableQuestionnaireGC eqgc = createAndAddNewQuestionnaire();
			eqgc.setSelected(true);
			eventGenerator.fireFunctionRequested(this, "NewQuestionnaire", getAllSelectedQuestionnaireComponents(true));
			updateNodeToolbarButtons();
		}
		if (jmi.getName().equals("Remove")) {
			// The selection is captured before deletion, since deleting clears it, so listeners
			// still learn which components were removed.
			List selComponents = getAllSelectedQuestionnaireComponents(true);
			
			removeSelectedQuestionComponents();
			
			eventGenerator.fireFunctionRequested(this, "Delete", selComponents);
		}

	}
	
	public void openPropertiesForSelectedQuestions(){

		// Opens a dialog for the first selected question only; selected headings are skipped.
		List selComp = getAllSelectedQuestionnaireComponents(true);
		for (int i = 0; i < selComp.size(); i++){
		if(selComp.get(i) instanceof QuestionGC){
		QuestionGC q = (QuestionGC) selComp.get(i);
		GenericDialogGC dialog = new GenericDialogGC();
		Question quest = q.getQuestion();
		String title = "Question Properties";
		if (quest != null) {
			// A question with no name object would fail here; a null question keeps the default
			// title.
			title = quest.getName().getShortDescription();
		}
		dialog.setTitle(title);
		dialog.addPlugin(new PluginQuestionNodeMapping(q.getQuestion(),
				connModel), true);
		// Modal, so the call returns after the dialog closes; the top-level ancestor must be a
		// JFrame for the cast to hold.
		dialog.showModal((JFrame)GUIComponent.getTopLevelComponent(this));
		break;
		}
		}
	}
	
	public void addExpandableQuestionnaireGC(ExpandableQuestionnaireGC eqgc) {
		// Automatic resizing is paused while the child is configured, so each setting does not
		// trigger its own layout.
		eqgc.setPerformAutomaticResize(false);
		eqgc.setTopLevelQuestionnaire(false);
		// Only the component list changes; the underlying Questionnaire's question list is left as
		// it is.
		this.QuestionnaireComponents.add(eqgc);
		eqgc.addEQGCListener(this);
		// Both setConnModel and setScenarioManager register listeners on their argument, so a
		// parent needs a model and a scenario manager before it can accept a nested heading.
		eqgc.setConnModel(connModel);
		eqgc.setScenarioManager(getScenarioManager());
	

		internalScrollPane.add(eqgc);
		addListener(eqgc);
		// The child takes the parent's hidden-entry setting, which also applies it to the child's
		// own rows and menus.
		eqgc.setShowHiddenQuestions(showHiddenQuestions);
		eqgc.setPerformAutomaticResize(true);
		resizeContents();
		internalScrollPane.resizeContents();
	}	
	
	
	public ExpandableQuestionnaireGC createAndAddNewQuestionnaire() {
	
	
		// The new heading is editable whatever this heading's flag is, and shares this heading's
		// model.
		Questionnaire q = new Questionnaire(new NameDescription("New Heading","Enter a long description here"));
		ExpandableQuestionnaireGC eqgc = new ExpandableQuestionnaireGC(q,this.connModel,true);
		
		this.addExpandableQuestionnaireGC(eqgc);
	
		resizeContents();
		internalScrollPane.resizeContents();
		return eqgc;

	}


	/**
	 * Adds a new question to this questionnaire, positioned relative to the last component
	 * 
	 * @return The new QuestionGC created
	 */
	public QuestionGC createAndAddNewQuestion(){
		// The new entry is placed relative to the last component. An empty component list appends
		// the entry.
		return createAndAddNewQuestion(QuestionnaireComponents.isEmpty() ? null : (QuestionnaireComponentGCInterface) QuestionnaireComponents.get(QuestionnaireComponents.size()-1));
	
	}
	
	public static QuestionGC createNewQuestionGC(Question q, Model m, boolean editable){
		// Static factory that jbInit uses to build one row per model question.
		return new QuestionGC(q,m, editable);
	}
	
	
	public QuestionGC createAndAddNewQuestion(QuestionnaireComponentGCInterface RealativeComponent){
		
		NameDescription nd = new NameDescription("New Entry","<No long entry text defined>");
		// The entry is created expanded and goes above RealativeComponent, or at the end when that
		// is null or not in this list. Its scenarios are synchronised with the manager's active
		// ones, which needs a scenario manager.
		QuestionGC question = new QuestionGC(new Question(-1,-1,nd),connModel, editable);
		question.setExpanded(true);
		addQuestionGUIComponent(question, true, RealativeComponent, false);
		resizeContents();
		internalScrollPane.resizeContents();
		
		return question;		
	}


	

	public void addQuestionGUIComponent(QuestionGC qgc, boolean syncroniseScenarios) {
		// Appends at the end of the list.
		addQuestionGUIComponent(qgc, syncroniseScenarios,null,false);
	}
		
	

	/**
	 * Adds a question to the list of questions in this questionnaire
	 * 
	 * @param qgc
	 *            The QuestionGC to add
	 * @param syncroniseScenarios
	 *            Whether to synchronise the new QuestionGC to the Scenarios
	 *            selected for this QuestionnaireGC
	 * @param realativeComponent
	 *            The component to position the new question next to, or null to add at the end
	 * @param belowRealativeComponent
	 *            Whether to add below (rather than above) the relative component
	 */
	public void addQuestionGUIComponent(QuestionGC qgc, boolean syncroniseScenarios, QuestionnaireComponentGCInterface realativeComponent, boolean belowRealativeComponent) {
		
		// Defaults to the end. With components [A, B, C] and relative B, above gives index 1 and
		// below gives 2; a relative not in the list gives 3.
		int addAtPosition = QuestionnaireComponents.size();
		
		if (realativeComponent!=null){
			int indexOf = QuestionnaireComponents.indexOf(realativeComponent);
			if (indexOf>-1){
				if (belowRealativeComponent){
					addAtPosition = indexOf+1;
				}
				else{
					addAtPosition=indexOf;	
				}
			}
		}
		
		// A row always follows this heading's editing flag, whatever it was built with.
		qgc.setEditable(editable);
		qgc.addQuestionGUIComponent2Listener(this);
		addListener(qgc);
		// Every child component gets the shared key listener, so Ctrl+Enter works with focus
		// inside any part of the row.
		List allComps = GUIComponent.getChildComponents(qgc);
		for (int i = 0; i < allComps.size(); i++){
			Component c = (Component) allComps.get(i);
			c.addKeyListener(keyListener);
		}
		
		internalScrollPane.add(qgc);
		
		// Questions already in the model, such as those jbInit builds rows for, are not inserted
		// again. For components [Q1, H, Q2] and addAtPosition 2, the heading is skipped and the
		// question goes to model position 1.
		if (!questionnaire.getQuestions().contains(qgc.getQuestion())){
		// The model list holds questions only, so its position counts the questions placed before
		// the new component, which assumes both lists keep questions in the same order.
		int modelPosition = 0;
		for (int i = 0; i < addAtPosition; i++){
			if (QuestionnaireComponents.get(i) instanceof QuestionGC){
				modelPosition++;
			}
		}
		questionnaire.addQuestion(modelPosition,qgc.getQuestion(),true);
		}
	
		
		// Inserted only after the model position is counted, since the count reads the entries
		// before addAtPosition.
		QuestionnaireComponents.add(addAtPosition,qgc);
		if (syncroniseScenarios) {
			// The row's scenarios are replaced with the manager's active ones, so the new row
			// shows the same columns as the others.
			qgc.removeAllScenarios();
						
			
			//add the scenario manager's active scenarios
			qgc.addScenario(scenarioManager.getActiveScenarios() );
			
			
		}
		// An insertion shifts the stripe parity of every later row, so striping is recomputed.
		setBackgroundColors();
		
		// Lets the parent relayout around the added row.
		fireResizeRequiredEvent(this);
	}


	/**
	 * Remove a expandable questionnaire from this questionnaire.
	 * @param eqgc the expandable questionnaire  to remove
	 */
	public void removeExpandableQuestionnaire(ExpandableQuestionnaireGC eqgc) {
		
		// Each nested heading is first asked to remove eqgc from its own subtree, so a heading at
		// any depth is found; when the entry at this level is eqgc itself, it is detached from the
		// pane, listeners and events, and destroyed.
		for (int i =0; i<QuestionnaireComponents.size();i++){
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface)this.QuestionnaireComponents.get(i);
			if (!(qcgci instanceof ExpandableQuestionnaireGC)){
				continue;
			}
			ExpandableQuestionnaireGC eqgc2 = (ExpandableQuestionnaireGC) qcgci;
			eqgc2.removeExpandableQuestionnaire(eqgc);
			
			if (eqgc2.equals(eqgc)){
				internalScrollPane.remove(eqgc);
				
				removeListenee(eqgc);
				
				eqgc.removeEQGCListener(this);
				
				eqgc.destroy();
			}
		}
		// Removes eqgc from this level's list; has no effect when it lives deeper or is absent.
		QuestionnaireComponents.remove(eqgc);
	}

	
	
	private void removeSelectedQuestionComponents() {

		// Headings are removed through removeExpandableQuestionnaire, which searches the whole
		// subtree; questions are removed from the model, from nested headings and destroyed.
		List deletedComponents = new ArrayList();
		
		List l = getAllSelectedQuestionnaireComponents(true);
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i) instanceof ExpandableQuestionnaireGC) {
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) l.get(i);
				this.removeExpandableQuestionnaire(eqgc);
				deletedComponents.add(eqgc);
			}
			if (l.get(i) instanceof QuestionGC) {
				QuestionGC q = (QuestionGC) l.get(i);
				removeQuestion(q, true, true, true);

			}

		}

		// One layout and one upward resize request after all deletions, rather than one per item.
		resizeContents();
		fireResizeRequiredEvent(this);
		updateNodeToolbarButtons();

	}
	

	/**
	 * 
	 * 
	 * Removes a question from this GUI component if the question exists.
	 * 
	 * @param q
	 *            The underlying question whose GUI representation is to be
	 *            removed
	 * @param removefromSubQuestionnaire
	 *            If this QuestionnaireGC has nested questionnaires, whether to
	 *            remove the question from those questionnaires
	 */
	public void removeQuestion(Question q, boolean removefromSubQuestionnaire) {
		
		// Matches rows by their underlying Question and removes only the rows; the model's
		// question list is not changed. Matches are collected and removed after the loop, so the
		// index-based scan is not disturbed.
		ArrayList itemsToRemove = new ArrayList();
		
		for (int i = 0; i < QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents
					.get(i);
			
			if (qcgci instanceof QuestionGC) {
				
				QuestionGC questionComp = (QuestionGC) qcgci;
				// Rows without a question never match.
				if (questionComp.getQuestion() != null
						&& questionComp.getQuestion().equals(q)) {
					questionComp.removeQuestionGUIComponent2Listener(this);
					removeListenee(questionComp);
					 removeListener(questionComp);
					 
						List allComps = GUIComponent.getChildComponents(questionComp);
						
						for (int j = 0; j < allComps.size(); j++){
							Component c = (Component) allComps.get(j);
			
							c.removeKeyListener(keyListener);
						}
					
					// The row leaves the pane here; the list is updated after the loop.
					internalScrollPane.remove(questionComp);
					itemsToRemove.add(questionComp);
				}
			}
			if (qcgci instanceof ExpandableQuestionnaireGC
					&& removefromSubQuestionnaire) {
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
				// Nested headings always search their own nested headings too.
				eqgc.removeQuestion(q, true);
	
			}
		}
		
		QuestionnaireComponents.removeAll(itemsToRemove);
		
	}

	
	/**
	 * Removes a question from this GUI component if exists. Optionally removes
	 * the corresponding question from the underlying questionnaire if it exists.
	 * 
	 * @param qgc
	 *            The QuestionGC to remove
	 * @param removeFromUnderlyingQuestionnaire
	 *            Whether to removethe question from the underlying questionnaire
	 *            as well
	 * @param removefromSubQuestionnaire
	 *            If this QuestionnaireGC has nested questionnaires, whether to
	 *            remove the question from those questionnaires
	 */
	public void removeQuestion(QuestionGC qgc,
			boolean removeFromUnderlyingQuestionnaire,
			boolean removefromSubQuestionnaire, boolean invokeDestroyOnQuestion) {
		
		// Matches the row component itself. Removal from the model and destroying the row are each
		// optional, and the same choices are passed down to nested headings.
		ArrayList itemsToRemove = new ArrayList();
		
		for (int i = 0; i < QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents
					.get(i);
			if (qcgci.equals(qgc)) {
				qgc.removeQuestionGUIComponent2Listener(this);
				removeListenee(qgc);
				removeListener(qgc);
				if (removeFromUnderlyingQuestionnaire) {
					// Removes the question from this heading's model only, the one whose list the
					// row was inserted into.
					questionnaire.removeQuestion(qgc.getQuestion());
				}
				
				List allComps = GUIComponent.getChildComponents(qgc);
				for (int j = 0; j < allComps.size(); j++){
					Component c = (Component) allComps.get(j);
	
					c.removeKeyListener(keyListener);
				}
				
				internalScrollPane.remove(qgc);
				
				itemsToRemove.add(qgc);
				if (invokeDestroyOnQuestion){
					// Destroyed after detaching, so the row is no longer reachable from this
					// heading when it tears down.
					qgc.destroy();
				}
			}
			
			if (qcgci instanceof ExpandableQuestionnaireGC
					&& removefromSubQuestionnaire) {
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
				eqgc.removeQuestion(qgc, removeFromUnderlyingQuestionnaire,
						true,invokeDestroyOnQuestion);
	
			}
		}
		QuestionnaireComponents.removeAll(itemsToRemove);
	}

	public void removeAllExpanadableQuestionnaires(){
		
		// The list is ordered with inner headings before their parents, so inner ones are removed
		// and destroyed first.
		List eqgcs = getAllConnectedQuestionnaireGC();
		for (int i = 0; i< eqgcs.size(); i++ ){
			ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) eqgcs.get(i);
			removeExpandableQuestionnaire(eqgc);
		}
	}
	
	public void setEditable(boolean editable) {
		
		// Before jbInit both lists are empty, so only the field and the title are affected.
		this.editable = editable;
		jTextFieldShortDescription.setEditable(editable);
		if (toolbar!=null){
			// The toolbar shows its editing buttons only while editing is allowed.
			toolbar.setDisplayEditButtons(editable);
		}
		
		Iterator iter = QuestionnaireComponents.iterator();
		while (iter.hasNext()) {
			
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) iter.next();
			// Nested headings apply the flag to their own rows and menus in turn.
			qcgci.setEditable(editable);
		}
		
		for (int i = 0; i < editOnlyMenuFunctions.size(); i++){
			JMenuItem jmi = (JMenuItem) editOnlyMenuFunctions.get(i);
			// Edit-only items are hidden rather than disabled.
			jmi.setVisible(editable);
		}
		
	}

	
	/**
	 * Returns whether questions marked as invisible should be displayed 
	 * @return	Value of property showHiddenQuestions.
	 */
	public boolean isShowHiddenQuestions() {
		return showHiddenQuestions;
	}
	
	
	/**
	 * Sets whether questions marked as invisible should be displayed.
	 * @param displayHiddenQuestions	New value of property showHiddenQuestions
	 */
	public void setShowHiddenQuestions(boolean displayHiddenQuestions) {
		
		this.showHiddenQuestions = displayHiddenQuestions;
		// Stored globally, so later instances start with this setting.
		MinervaProperties.setProperty(SHOW_HIDDEN_QUESTIONS_PROPERTY, Boolean.toString(this.showHiddenQuestions));
	
		
		for (int i=0; i< QuestionnaireComponents.size(); i++){
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents.get(i);
			if (qcgci instanceof QuestionGC){
				QuestionGC question = (QuestionGC)qcgci;
				Question q = question.getQuestion();
				if (q!=null){
				// Showing hidden entries makes every row visible. Hiding them deselects each row
				// first, so a row that becomes invisible cannot stay selected, and then follows
				// its question's own visible flag.
				if (displayHiddenQuestions){
					question.setVisible(true);
				}
				else{
					question.setSelected(false);
					question.setVisible(q.getVisible());
				}
				}
				else{
					// A row with no question is always shown.
					question.setVisible(true);
				}
			}
			if (qcgci instanceof ExpandableQuestionnaireGC){
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
				eqgc.setShowHiddenQuestions(displayHiddenQuestions);
				
			}
			
		}

		// Both copies of the check box are updated, so the menu and the popup always agree.
		JCheckBoxMenuItem mnuItem = (JCheckBoxMenuItem)hiddenQuestionsMenuItems[0];
		mnuItem.setState(displayHiddenQuestions);
		mnuItem = (JCheckBoxMenuItem)hiddenQuestionsMenuItems[1];
		mnuItem.setState(displayHiddenQuestions);
		
		// Striping counts only visible rows, so it is recomputed after visibility changes, and
		// then layout follows.
		setBackgroundColors();
		resizeContents();
		fireResizeRequiredEvent(this);
		
	}
	
	
	/**
	 * 
	 * @return	Value of property isTopLevelQuestionnaire.
	 */
	public boolean isTopLevelQuestionnaire() {
		return isTopLevelQuestionnaire;
	}
	
	
	
	
	
	/**
	 * Sets whether this questionnaire is the top level questionnaire in a set of nested questionnaires.
	 * @param topLevelQuestionnaire
	 *            New value of property isTopLevelQuestionnaire.
	 */
	public void setTopLevelQuestionnaire(boolean topLevelQuestionnaire) {
		// Read by resizeContents, the selection callbacks and updateNodeToolbarButtons; changing
		// it does not relayout by itself.
		this.isTopLevelQuestionnaire = topLevelQuestionnaire;
	}
	
	
	
	
	public boolean getEditable() {
		return editable;
	}
	
	/**
	 * Returns the underlying Model if it exists.
	 * @return	Value of property connModel.
	 */
	public Model getConnModel() {
		return connModel;
	}

	/**
	 * Set the underlying Model.
	 * @param connModel the underlying Model.
	 */
	public void setConnModel(Model connModel) {
		if (this.connModel != null){
			// Stops listening to the previous model before switching.
			this.connModel.removeModelListener(this);
			this.connModel = null;
		}
		this.connModel = connModel;
		
		// The argument must be non-null, since it is used to register this heading as a listener.
		connModel.addModelListener(this);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// Relayouts this heading, then asks the parent to relayout, because a retracted heading
		// shrinks to its title height.
		resizeContents();
		
		fireResizeRequiredEvent(this);
		
	}
	
	public boolean getExpanded() {
		return expanded;
	}
	
	public void setBackkgroundColour(Color newColour){
		backgroundColour = newColour;
		// Sets the colour on the base class's scrollable panel and keeps it for
		// getBackgroundColor.
		getjPanelMainScrollable().setBackground(newColour);
	}

	public int getQuestionIndent() {
		return questionIndent;
	}

	public void setQuestionIndent(int questionIndent) {
		// Takes effect at the next resizeContents.
		this.questionIndent = questionIndent;
		
	}
	
	
	
	public java.awt.Color getBackgroundColor(){
		return backgroundColour;
	}

	public void setIsTransparant(boolean isTransparant) {
		this.isTransparant = isTransparant;
		// Sets the viewport's opacity directly from the flag.
		getjScrollPaneMain().getViewport().setOpaque(isTransparant);
		
	}
	
	public boolean getIsTransparant(){
		return isTransparant;
	}
	
	public QuestionnaireToolbarGC getToolbar() {
		return toolbar;
	}

	public void setToolbar(QuestionnaireToolbarGC toolbar) {
		this.toolbar = toolbar;
		
		if (this.toolbar!=null){
		}

		// The container is removed and added again after the toolbar, so the toolbar comes first
		// among the children; resizeContents places the toolbar at x = 0.
		remove(scrollPaneContainer);
	
		add(toolbar);
		add(scrollPaneContainer);
		
		
	}

	
	/**
	 * 
	 * @return	The currently active scenario manager for this questionnaire
	 */
	public QuestionnaireScenarioManagerGC getScenarioManager() {
		
		return scenarioManager;
	}
	
		
	/**
	 * Sets the scenario manager
	 * @param scenarioManager	The scenario manager to set
	 */
	public void setScenarioManager(QuestionnaireScenarioManagerGC scenarioManager) {
		if (this.scenarioManager!=null){
			// Stops listening to the previous manager before switching.
			this.scenarioManager.removeQSMGCListener(this);
		}
		this.scenarioManager = scenarioManager;
		
		// The argument must be non-null. No synchronisation happens here; the columns change at
		// the manager's next event.
		scenarioManager.addQSMGCListener(this);
		
			
	}
	
	/**
	 * 
	 * @return	Whether the questionnaire title is displayed
	 */
	public boolean getDisplayTitle(){
		return displayTitle;
	}
	
	/**
	 * Sets whether the questionnaire title is displayed
	 * @param displayTitle	True: Title visible; False: Title hidden
	 */
	public void setDisplayTitle(boolean displayTitle){
		
		// Takes effect at the next resizeContents.
		this.displayTitle = displayTitle;
		
	}
	
	
	/**
	 * Sets whether to set the background colour of every other question to grey (true = will show grey background on every other question;
	 * false = will set background to transparent the whole questionnaire
	 * @param newValue
	 */
	public void SetAddBackgroundOnEveryOtherQuestion(boolean newValue){
		addBackgroundOnEveryOtherQuestion = newValue;
		// Restripes at once with the new setting.
		setBackgroundColors();
	}
	
	/**
	 * Returns whether to set the background colour of every other question to grey (true = will show grey background on every other question;
	 * false = will set background to transparent the whole questionnaire
	 * @return
	 */
	public boolean GetAddBackgroundOnEveryOtherQuestion(){
		return addBackgroundOnEveryOtherQuestion;
	}
	
	
	/**
	 * Get all of the QuestionnairGUIComponent2 items contained in this panel ('subQuestionnaires')
	 * 
	 * @return
	 */
	public List getQuestionGUIComponent2s() {
		// Returns the live list, so changes made through it bypass the model updates and listener
		// setup done by the add and remove methods.
		return QuestionnaireComponents;
	}


	private void setBackgroundColors(){
		// Only this heading's own rows are striped; nested headings stripe their own. Parity flips
		// only on visible rows. With rows A visible, B hidden, C visible, A gets 0, B gets 0.3 but
		// is hidden, and C gets 0.3, so visible rows still alternate.
		Iterator iter = this.getAllConnectedQuestionGC(false,false).iterator();
		boolean grey = false;
		while (iter.hasNext()){
			QuestionGC qgc = (QuestionGC) iter.next();
			if (addBackgroundOnEveryOtherQuestion && grey){
				
				qgc.setBackgroundOpacity(0.3f);
				
			}else{
					qgc.setBackgroundOpacity(0f);
			}
			if (qgc.isVisible()){
				
			grey = !grey;
			}
		}
	
		
	}


	public void setScenario(Scenario scenario) {
		// Same as adding the scenario as the primary one.
		addScenario(scenario,true);
		
	}

	public void addScenario(Scenario scenario, boolean setAsPrimaryScenario) {

		// Ignored while a manager is attached unless the gate is raised. Each direct component
		// gets the scenario, nested headings pass it further down, and the column labels are
		// rebuilt afterwards.
		if (scenarioManager == null
				|| allowScenarioModificationsEvenWithScenarioManager) {
			Iterator iter = QuestionnaireComponents.iterator();
			while (iter.hasNext()) {
				QuestionnaireComponentGCInterface questionComponent = (QuestionnaireComponentGCInterface) iter
						.next();
	
				questionComponent.addScenario(scenario, setAsPrimaryScenario);
				if (setAsPrimaryScenario){
					// Making it primary is a separate call, made after the scenario has been
					// added.
					questionComponent.setPrimaryScenario(scenario);
				}
			}
			
			syncScenarioHeadingsWithQuestions();
			
		}

	}

	public void setPrimaryScenario(Scenario scenario) {
		// Adds the scenario and makes it primary, the same as setScenario.
		addScenario(scenario,true);
		
	}
	
	
	public void replaceScenario(Scenario oldScenario, Scenario newScenario,
			boolean setAsPrimarySecnario) {

		if (scenarioManager == null
				|| allowScenarioModificationsEvenWithScenarioManager) {
			Iterator iter = QuestionnaireComponents.iterator();
			while (iter.hasNext()) {
				QuestionnaireComponentGCInterface qgc = (QuestionnaireComponentGCInterface) iter.next();
				
				
				// Each component swaps oldScenario for newScenario itself; nested headings pass
				// the call further down.
				qgc.replaceScenario(oldScenario, newScenario,
						setAsPrimarySecnario);
			}
			
			syncScenarioHeadingsWithQuestions();
			
		}

	}
	
	
	
	public void replaceScenario(int index,  Scenario newScenario,
			boolean setAsPrimarySecnario) {
	
				// Replaces by column index; unlike the other scenario methods it does not rebuild
				// the labels, and syncQuestionnaireWithScenarioManager rebuilds them after all its
				// changes.
				if (scenarioManager == null
						|| allowScenarioModificationsEvenWithScenarioManager) {
					Iterator iter = QuestionnaireComponents.iterator();
					while (iter.hasNext()) {
						
						QuestionnaireComponentGCInterface qgc = (QuestionnaireComponentGCInterface) iter.next();
						
						qgc.replaceScenario(index, newScenario,
								setAsPrimarySecnario);
					}
				}
	
	}
	
	
	
	public void removeScenario(int index) {
		
		if (scenarioManager == null
				|| allowScenarioModificationsEvenWithScenarioManager) {
			Iterator iter = QuestionnaireComponents.iterator();
			while (iter.hasNext()) {
				QuestionnaireComponentGCInterface questionComponent = (QuestionnaireComponentGCInterface) iter
						.next();
	
				// Removes the column at this index from every component.
				questionComponent.removeScenario(index);
			}
			
			
			
			syncScenarioHeadingsWithQuestions();
			
		}

		
	}

	
	public void removeScenario(Scenario s) {
		
		if (scenarioManager == null
				|| allowScenarioModificationsEvenWithScenarioManager) {
			Iterator iter = QuestionnaireComponents.iterator();
			while (iter.hasNext()) {
				QuestionnaireComponentGCInterface questionComponent = (QuestionnaireComponentGCInterface) iter
						.next();
	
				// Removes this scenario from every component.
				questionComponent.removeScenario(s);
			}
			
			
			
			syncScenarioHeadingsWithQuestions();
			
		}
		
	}


	public List getScenarios() {
		List returnValues = new ArrayList();
		// The columns are read from the first question found in the whole tree, in display order,
		// so every row is expected to carry the same scenarios; a tree with no questions gives an
		// empty list.
		List qgcs = getAllConnectedQuestionGC(true,true);
		if (qgcs.size()>0){
			QuestionGC qgc =(QuestionGC) qgcs.get(0);
			returnValues.addAll(qgc.getScenarios());
		}
		
		return returnValues;
	}

	
	void jTextFieldShortDescription_keyReleased(KeyEvent e) {
		// Once the user types a title, the questionnaire no longer takes its name from the
		// connected network.
		questionnaire.setSyncToConnectedExBNName(false);
		this.questionnaire.getName().setShortDescription(jTextFieldShortDescription.getText());
		
	}
	
	public void questionExpandedStatusChanged(QuestionGCEvent qgce) {
	
	}


	public void destroy() {
		// Nested headings are removed and destroyed first, so afterwards the list holds only
		// question rows, which the cast in the loop below depends on.
		removeAllExpanadableQuestionnaires();
		
		if (this.scenarioManager!=null){
			scenarioManager.removeQSMGCListener(this);
			
			// Listeners are removed from the manager and model before the references are cleared,
			// so neither keeps notifying a destroyed heading.
			scenarioManager = null;
		}
		
		if (connModel!=null){
			connModel.removeModelListener(this);
			connModel  = null;
		}
		
		
		Iterator iter = QuestionnaireComponents.iterator();
		
		while (iter.hasNext()) {
			
			// Each row is detached from the key listener and from this heading before it is
			// destroyed.
			QuestionGC qgc = (QuestionGC) iter.next();
			
			List allComps = GUIComponent.getChildComponents(qgc);
			for (int j = 0; j < allComps.size(); j++){
				Component c = (Component) allComps.get(j);

				c.removeKeyListener(keyListener);
			}
			qgc.removeQuestionGUIComponent2Listener(this);
			qgc.destroy();
			
		}
		
		if (QuestionnaireComponents != null){
			QuestionnaireComponents.clear();
			// The null list marks a destroyed heading; modelChanged checks for it before touching
			// the list.
			QuestionnaireComponents = null;
		}

	}

	
	public void resizeRequired(GUIComponentEvent gce) {
		
		
		// A child has changed size: relayout here, then ask the parent to do the same, so the
		// request climbs to the top.
		resizeContents();
		internalScrollPane.resizeContents();
		fireResizeRequiredEvent(this);
		
	}
	
	
	public List getAllConnectedQuestionGC(boolean includeSubQuestionnaires,boolean excludeWhereEQGCHasScenarioMan) {
		// Flattens rows depth-first in display order; with includeSubQuestionnaires false only
		// this heading's own rows are returned. Every entry that is not a heading is treated as a
		// question row.
		List questions = new ArrayList();
		for (int i = 0; i < QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents
					.get(i);
			
			if (qcgci instanceof ExpandableQuestionnaireGC) {
				
				
				if (includeSubQuestionnaires) {
					ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
					questions.addAll(eqgc.getAllConnectedQuestionGC(true,excludeWhereEQGCHasScenarioMan));
				}
			} else {

				QuestionGC qgc = (QuestionGC) qcgci;

				questions.add(qgc);

			}

		}
		return questions;

	}

	public List getAllConnectedQuestionnaireGC(ExpandableQuestionnaireGC rootEQGC, boolean includeSubQuestionnaires) {
		
		
		// The result begins with this heading, then each heading in the list followed by its own
		// recursive result; getQuestionnaireContainingQuestion calls it with rootEQGC equal to
		// this.
		List questionnaires = new ArrayList();
		questionnaires.add(this);
		for (int i = 0; i < rootEQGC.QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents
					.get(i);

		
			if (qcgci instanceof ExpandableQuestionnaireGC) {
				
				questionnaires.add(qcgci);
				
				if (includeSubQuestionnaires){
					ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
					questionnaires.addAll(eqgc.getAllConnectedQuestionnaireGC(eqgc, includeSubQuestionnaires));
				}	
				
				
			}
		}
		return questionnaires;

	}
	

	public ExpandableQuestionnaireGC getQuestionnaireContainingQuestion(
			ExpandableQuestionnaireGC eqgc, QuestionGC q) {

		ExpandableQuestionnaireGC returnValue = null;


		// The first heading, starting with this one, whose own list holds q is returned; null
		// means q is in no heading of the tree.
		List questionnaires = getAllConnectedQuestionnaireGC(eqgc, true);

		for (int i = 0; i < questionnaires.size(); i++) {
			ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC) questionnaires
					.get(i);

			if (eq.getQuestionGUIComponent2s().contains(q)) {
				return eq;
			}

		}



		return returnValue;

	}


	public ExpandableQuestionnaireGC getQuestionnaireGCConnectedtoQuestionnaire(Questionnaire q) {


		// This heading is checked first, then nested ones in the order
		// getAllConnectedQuestionnaireGC gives; null when none holds q.
		if (questionnaire.equals(q)) {
			return this;
		}
		
		List connectedQuestionnaires = getAllConnectedQuestionnaireGC();
		for (int i = 0; i < connectedQuestionnaires.size(); i++) {
			ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) connectedQuestionnaires
					.get(i);


			ExpandableQuestionnaireGC myQ = eqgc;
			if (myQ.getQuestionnaire().equals(q)) {
				return myQ;
			}

		}
		return null;

	}

	
	
	
	/**
	 * Returns both the selected expandable questionnaires and questions
	 * 
	 * @return
	 */
	public List getAllSelectedQuestionnaireComponents(
			boolean includeSubQuestionnaires) {
		// Searches the whole tree depth-first. A heading's selected descendants are listed before
		// the heading itself, so a selected heading H holding selected question Q gives [Q, H];
		// the first-match menu actions rely on this order.
		List selected = new ArrayList();

		for (int i = 0; i < QuestionnaireComponents.size(); i++) {

			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents
			.get(i);

			if (qcgci instanceof ExpandableQuestionnaireGC) {
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
				selected.addAll(eqgc.getAllSelectedQuestionnaireComponents(true));
				
				if (eqgc.getIsSelected()) {
					
					selected.add(eqgc);
				}

			} else {
				if (qcgci.getIsSelected()) {
					selected.add(qcgci);
				}
			}

		}

		return selected;

	}

	
	/**
	 * Returns the CanvassObjects connected to the nodes of the selected questions
	 *
	 * @param includeSubQuestionnaires
	 * @param allCanvassObjects
	 * @param (optional) selectedQuestionGCs  if not null, use these QuestionGCs instead of Calling
	 * #getAllSelectedQuestions, which is costly in terms of operations
	 * @return
	 */
	
	public List<CanvassObject> getAllSelectedQuestionnaireComponentsAsCanvassObjects(
			boolean includeSubQuestionnaires, List<CanvassObject> allCanvassObjects,
			List<QuestionGC> selectedQuestionGCs) {

        // if selectedQuestionGCs was not provided, then get it
        if( selectedQuestionGCs == null )
            selectedQuestionGCs = getAllSelectedQuestions(includeSubQuestionnaires);
        
		// Each selected question yields at most one canvas object: the first whose connected node
		// has the same connected node id as the question's node in the model, which requires a
		// model. Results follow the order of the questions.
		List<CanvassObject> canvassObjects = new ArrayList<CanvassObject>( selectedQuestionGCs.size() );
		
		for ( QuestionGC questionGC : selectedQuestionGCs ) {
		    int ebnId = questionGC.getQuestion().getConnExtendedBNId();
		    int nodeId = questionGC.getQuestion().getConnExtendedNodeId();
		    for ( CanvassObject canvassObject : allCanvassObjects ) {
                if ( canvassObject.getConnObject() != null && canvassObject.getConnObject() instanceof ExtendedNode ) {
                    try {
                        // A question whose network or node id is not found in the model yields
                        // nothing; the exception is swallowed and the next canvas object is tried.
                        ExtendedNode node = connModel.getExtendedBNList().getExtendedBN(ebnId).getExtendedNode(nodeId);
                        if ( ((ExtendedNode)canvassObject.getConnObject()).getConnNodeId().equals(node.getConnNodeId()) ) {
                            canvassObjects.add(canvassObject);
                            break;
                        }
                    }
                    catch (ExtendedBNNotFoundException | ExtendedNodeNotFoundException e) {
                        // ignore
                    }
                }
		    }
		}
		
		return canvassObjects;

	}

	
	/**
	 * Gets all selected QuestionGC instances
	 *
     * @param includeSubQuestionnaires
     * @return <code>List<QuestionGC></code> containing all selected
     *      <code>QuestionGC</code> instances
     */
    public List<QuestionGC> getAllSelectedQuestions(boolean includeSubQuestionnaires) {

        List<QuestionGC> questionGCs = new ArrayList<QuestionGC>();
        
        // Returns question rows only; selected headings are not included.
        List<QuestionGC> qgcs = getAllConnectedQuestionGC(includeSubQuestionnaires, false);
        
        for ( QuestionGC questionGC : qgcs ) {
			if (questionGC.getIsSelected())
				questionGCs.add(questionGC);
        }
        return questionGCs;
    }

	
	/**
	 * 
	 * Inverts the expansion / retraction status of all selected expandbale
	 * questionnaires and questions
	 */
	protected void invertExpandedStatusOnSelected() {

		// Each selected heading and row is toggled independently, so mixed states stay mixed, then
		// this heading relays out.
		List operateOn = getAllSelectedQuestionnaireComponents(true);

		for (int i = 0; i < operateOn.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) operateOn
					.get(i);
			qcgci.setExpanded(!qcgci.getExpanded());
		}

		resizeContents();
	}
	
	
	protected void invertVisibleStatusOnSelected(){
		
		List operateOn = getAllSelectedQuestionnaireComponents(true);

		for (int i = 0; i < operateOn.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) operateOn
					.get(i);
			
			if (qcgci instanceof QuestionGC){
				QuestionGC q = (QuestionGC) qcgci;
				
				// Flips the question's own visible flag in the model.
				boolean visible = !q.getQuestion().getVisible();
				q.getQuestion().setVisible(visible);
			}
		}

		
		// Reapplying the current setting hides or shows the rows just flipped and restripes them.
		setShowHiddenQuestions(showHiddenQuestions);
		
	}


	/**
	 * Get all of the expandable questionnaires nested (at any depth) within this expandable
	 * questionnaire, excluding this one.
	 * 
	 * @return
	 */
	public  List getAllConnectedQuestionnaireGC() {

		// Inner headings come before their parents: a heading H1 holding H2 gives [H2, H1].
		// expandSelectedQuestionnaire and removeAllExpanadableQuestionnaires both depend on this
		// order.
		List questionnaires = new ArrayList();
	
		for (int i = 0; i < QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) this.QuestionnaireComponents
					.get(i);

			if (qcgci instanceof ExpandableQuestionnaireGC) {
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
				questionnaires.addAll(eqgc.getAllConnectedQuestionnaireGC());
				questionnaires.add(eqgc);

			}

		}

		return questionnaires;
	}
	
	
	/**
	 * Expand the questionnaire at 'index' position in the list of connected questionnaires
	 * @param questionnairePositionInList
	 * @param retractAllOthers a boolean value to determine whether all other connected questionnaires should be retracted 
	 */
	public void expandSelectedQuestionnaire(int questionnairePositionInList, boolean retractAllOthers){
		
		// The index refers to the inner-first list above, so with H1 holding H2, index 0 is H2.
		List connectedQuestionnaires = getAllConnectedQuestionnaireGC();
		
		// Every nested heading is retracted first; with an index out of range none is expanded
		// again.
		if (retractAllOthers){
			for (int i = 0; i <connectedQuestionnaires.size(); i++){
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) connectedQuestionnaires.get(i);
				eqgc.setExpanded(false);
			}
		}
		if (questionnairePositionInList>=0&&questionnairePositionInList<connectedQuestionnaires.size()){
		ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) connectedQuestionnaires
						.get(questionnairePositionInList);
		eqgc.setExpanded(true);
		
		}

		

	}

	
	public List getScenarioHeadings(){
		return scenarioHeadings;
	}
	
	
	protected void syncScenarioHeadingsWithQuestions(){

		// Automatic resizing is paused while labels are removed and added, and restored at the
		// end.
		this.setPerformAutomaticResize(false);
		
		for (int i = 0; i < scenarioHeadings.size(); i++){
			JLabel slabel = (JLabel) scenarioHeadings.get(i);
			internalScrollPane.remove(slabel);
		}
		scenarioHeadings.clear();
		
		// Labels are rebuilt from the columns of the first question found, one per scenario, in
		// column order.
		List scenarios = this.getScenarios();
		for (int i=0; i<scenarios.size();i++){
			Scenario s = (Scenario)scenarios.get(i);
			JLabel scenarioLabel = new JLabel(s.getName().getShortDescription());
			scenarioLabel.setHorizontalAlignment(JLabel.CENTER);
			scenarioLabel.setToolTipText(s.getName().getShortDescription());
			internalScrollPane.add(scenarioLabel);
			scenarioHeadings.add(scenarioLabel);
		}
		
		List childEQGC = this.getAllConnectedQuestionnaireGC();
		
		// Every nested heading rebuilds its own labels too.
		for (int i=0;i<childEQGC.size();i++){
			ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC)childEQGC.get(i);
			eqgc.syncScenarioHeadingsWithQuestions();
		}
		 this.setPerformAutomaticResize(true);

		
		
	}


	public boolean isAllowScenarioModificationsEvenWithScenarioManager() {
		return allowScenarioModificationsEvenWithScenarioManager;
	}


	public void setAllowScenarioModificationsEvenWithScenarioManager(
			boolean allowScenarioModificationsEvenWithScenarioManager) {
		this.allowScenarioModificationsEvenWithScenarioManager = allowScenarioModificationsEvenWithScenarioManager;
	}

	
	public boolean getIsSelected() {
		return selected;
	}


	public void setSelected(boolean selected) {
		// The title turns opaque while selected, which shows its blue background as the highlight.
		this.selected = selected;
		
		if (selected){
			
			this.jTextFieldShortDescription.setOpaque(true);
		}
		else{
			this.jTextFieldShortDescription.setOpaque(false);
		}
		
		resizeContents();
	}
	
	/*
	 * Used to register selection events
	 */
	private void jTextFieldShortDescription_mousePressed(MouseEvent e) {
		 
		

		// A non-right click toggles selection; a right click always selects, so the popup acts on
		// the heading it was opened on.
		if (e.getButton() != MouseEvent.BUTTON3) {
			setSelected(!getIsSelected());
		} else { // if this component was not selected and it's right clicked,
					// it should be..
			setSelected(true);
		}

		// A double click also toggles expansion and leaves the heading selected.
		if(e.getClickCount() > 1) {
			setExpanded(!getExpanded());
			setSelected(true);
		}
		
		// Reported to this heading's listeners, which for a nested heading is its parent.
		fireSelectionStatusChanged(this,this,getIsSelected(),e.isShiftDown(),e.isControlDown(),e);		
	}
	
	
	
	public void addEQGCListener(ExpandableQuestionnaireGCListener qtbgcl){
		this.eventGenerator.addEQGCListener(qtbgcl);
	}
	
	public void removeEQGCListener(ExpandableQuestionnaireGCListener qtbgcl){
		this.eventGenerator.removeEQGCListener(qtbgcl);
		
	}
	
	
	
	
	/**
	 * fire a selection event to all registered {@link ExpandableQuestionnaireGCListener ExpandableQuestionnaireGCListeners}	  
	 * @param qgc the ExpandableQuestionnaire component that the event occurred on
	 */
	void fireSelectionStatusChanged(ExpandableQuestionnaireGC qgc, QuestionnaireComponentGCInterface selComp, boolean newSelectionStatus, boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e ){
		// Delegates to the event generator.
		this.eventGenerator.fireSelectionStatusChanged(qgc, selComp, newSelectionStatus,shiftKeyWasDepressed, controlKeyWasDepressed, e);
	}
	
	
	/**
	 * Enables the node buttons only when exactly one question is selected.
	 */
	public void updateNodeToolbarButtons() { // updates the node buttons on the
											// minervaMainFrame
		List<QuestionGC> selected = this.getAllSelectedQuestions(isTopLevelQuestionnaire);

		// Enables the node buttons only when exactly one question is selected. The top level
		// counts selections across the whole tree; a nested heading counts only its own rows.
		if (selected.isEmpty() || selected.size()>1) {
			MinervaMainFrame.getInstance().setNodeButtonsEnabled(false, false,
					false, false, false);
		} else {
			MinervaMainFrame.getInstance().setNodeButtonsEnabled(true,
					false, false, true, false);
		}
	}
	

	
	
	
	/**
	 * Registry for this heading's listeners. Duplicate registrations are ignored, and both fire
	 * methods deliver to a copy taken under the lock, so a listener may unregister during
	 * delivery.
	 */
	private class ExpandableQUestGCEG {
		ArrayList qtbGCListeners = new ArrayList();

		
		synchronized void addEQGCListener(ExpandableQuestionnaireGCListener qtbgcl) {
			
			if (qtbGCListeners.contains(qtbgcl))
				return;
			qtbGCListeners.add(qtbgcl);
		}

		synchronized void removeEQGCListener(ExpandableQuestionnaireGCListener qtbgcl) {
			qtbGCListeners.remove(qtbgcl);
		}

		void removeAllListeners() {
			for (int i = 0; i < qtbGCListeners.size(); i++) {
				ExpandableQuestionnaireGCListener qtbgcl = (ExpandableQuestionnaireGCListener) qtbGCListeners
						.get(i);
				removeEQGCListener(qtbgcl);
			}

		}
		
		void fireSelectionStatusChanged(ExpandableQuestionnaireGC qgc,QuestionnaireComponentGCInterface selComp, boolean newSelectionStatus, boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {

			ArrayList copyEQGCListeners;
			synchronized (this){
			// The copy means listeners added or removed during delivery do not affect this round.
			copyEQGCListeners = (ArrayList) qtbGCListeners.clone();
			}
			
			int size = copyEQGCListeners.size();
			// With no listeners, no event object is created.
			if (size == 0)
				return;
			
			ExpandableQuestionnaireGCEvent qgce = new ExpandableQuestionnaireGCEvent(
					qgc);

			for (int i = 0; i < size; i++) {
				 ExpandableQuestionnaireGCListener listener =  (ExpandableQuestionnaireGCListener) copyEQGCListeners
						.get(i);
				// Every listener receives the same event, whose source is the heading that fired
				// it.
				listener.itemSelected(qgce,selComp,newSelectionStatus,shiftKeyWasDepressed,controlKeyWasDepressed,e);
			}
		}

		
		
		void fireFunctionRequested(ExpandableQuestionnaireGC qgc, String request, List selectedComponents) {

			ArrayList copyEQGCListeners;
			synchronized (this){
			copyEQGCListeners = (ArrayList) qtbGCListeners.clone();
			}
			
			int size = copyEQGCListeners.size();
			if (size == 0)
				return;
			
			ExpandableQuestionnaireGCEvent qgce = new ExpandableQuestionnaireGCEvent(
					qgc);

			for (int i = 0; i < size; i++) {
				 ExpandableQuestionnaireGCListener listener =  (ExpandableQuestionnaireGCListener) copyEQGCListeners
						.get(i);
				// The request name and the selected components are passed unchanged to every
				// listener.
				listener.functionRequested(qgce,request, selectedComponents);
			}
		}


	}



	public void itemSelected(ExpandableQuestionnaireGCEvent eqgce, QuestionnaireComponentGCInterface selComp, boolean newSelectionStatus, boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {
		// At the top level a plain click selects only the clicked component, clearing all others;
		// Ctrl keeps the existing selection, and a right click keeps it so the popup can act on
		// it.
		if (isTopLevelQuestionnaire) {
			
			if (!controlKeyWasDepressed&&e.getButton()!=MouseEvent.BUTTON3 ) {
				ArrayList comps = new ArrayList();
				comps.add(selComp);
			deselectAllComponents(comps);
			
			}
			
			// The popup's y adds the clicked component's offset within this panel to the mouse
			// position, so it opens next to that component.
			if (e.getButton() == MouseEvent.BUTTON3 ){
				JComponent c = (JComponent) e.getSource();
				popup.show(this, e.getX(), (int) (e.getY()+ GUIComponent.getRelativePositionOfComponent(this,c).getY()));
				
				}
				
			
		} 

		else {
			
			// A nested heading passes the event up unchanged, keeping the original component that
			// was clicked.
			fireSelectionStatusChanged(this,selComp ,newSelectionStatus,shiftKeyWasDepressed,controlKeyWasDepressed,e);
		
		}	
		
	}



	public void selectionStatusChanged(QuestionGCEvent qgce, boolean newSelectionStatus, boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {
		// Rows report here. At the top level, unless Ctrl is held, everything else is deselected;
		// a nested heading passes the event to its parent instead.
		if (isTopLevelQuestionnaire) {
			
			
			if (!controlKeyWasDepressed ) {
				ArrayList comps = new ArrayList();
				comps.add(qgce.getSource());
			deselectAllComponents(comps);
			
			}
			
		} 

		else {
			
			fireSelectionStatusChanged(this,(QuestionnaireComponentGCInterface) qgce.getSource(), newSelectionStatus, shiftKeyWasDepressed, controlKeyWasDepressed, e);
		}	

		// Runs on every level, so the buttons follow each selection change.
		updateNodeToolbarButtons();
		
		
	}




	public void deselectAllComponents(List itemsToExcludeFromThis) {
		
		// Searches the whole tree; null excludes nothing, so everything is deselected.
		List selected = getAllSelectedQuestionnaireComponents(true);
	
		if (itemsToExcludeFromThis!=null){
			selected.removeAll(itemsToExcludeFromThis);
		}
		
		for (int i = 0; i < selected.size(); i++){
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) selected.get(i);
			qcgci.setSelected(false);
		}
		
	}




	protected void moveSelectedItemsInLists(int direction) {
		
		// Walks a snapshot, because moving items reorders the live list during the loop. Direction
		// 3 walks from first to last and any other value from last to first.
		ArrayList tempQCList = new ArrayList(QuestionnaireComponents);
		
		for (int i = 0; i <tempQCList.size(); i++) {
			int nextid;
			if (direction == 3)
				nextid = i;
			else
				nextid = (tempQCList.size() - (i + 1));
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) tempQCList
					.get(nextid);

			if (qcgci instanceof QuestionGC) {
				QuestionGC qgc = (QuestionGC) qcgci;
				if (qgc.getIsSelected()) {
					try {
						// A question row is moved in both the component list and the model list,
						// so the two orders stay aligned.
						GenericHelper.moveObjectInList(QuestionnaireComponents,
								qgc, direction);
						GenericHelper.moveObjectInList(questionnaire
								.getQuestions(), qgc.getQuestion(), direction);
					} catch (MinervaIndexException e1) {
						e1.printStackTrace(Environment.err());
					}
				}
			} else {

				// Headings move only in the component list, since they have no entry in the
				// model's question list.
				if (qcgci.getIsSelected()) {
					try {
						GenericHelper.moveObjectInList(QuestionnaireComponents,
								qcgci, direction);
					} catch (MinervaIndexException e) {
						e.printStackTrace(Environment.err());
					}
				}

				
				
				// Every heading, selected or not, is also asked to move its own selected entries,
				// so the move reaches every depth.
				ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
				eqgc.moveSelectedItemsInLists(direction);
			}
		}
		
		resizeContents();
		setBackgroundColors();
	}
	
	
	
	/**
	 * Returns the component below c, searching nested questionnaires too.
	 * 
	 * @param c
	 * @param returnSpecifiedIetmIfLastInList whether to return c itself if it is last in its list
	 * @return
	 */
	public QuestionnaireComponentGCInterface getComponentBelow(QuestionnaireComponentGCInterface c, boolean returnSpecifiedIetmIfLastInList){
		
		// Returns the component below c, walking into nested headings. With [Q1, H(Qa, Qb), Q2], c
		// = Qa gives Qb from inside H. c = Qb comes back from H as itself because it is last
		// there, so this level returns Q2, the entry after H. When c is absent, or is last
		// everywhere and returnSpecifiedIetmIfLastInList is false, the result is null.
		for (int i = 0; i < QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents.get(i);
			if (qcgci!=c){
				
				if (qcgci instanceof ExpandableQuestionnaireGC){
					ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
					QuestionnaireComponentGCInterface located = eqgc.getComponentBelow(c,true);
					if (located==c){
						if (i==QuestionnaireComponents.size()-1){
							//then c is the last question in this QGC
							if (returnSpecifiedIetmIfLastInList){
								return c;
							}
							
						}
						else{
						return (QuestionnaireComponentGCInterface) QuestionnaireComponents.get(i+1);
						}
					}
					else if (located!=null){
						return located;
							
					}
				}
			}	
			
			else{
				if(i==QuestionnaireComponents.size()-1){
					//c is the last question in this QGC
					if (returnSpecifiedIetmIfLastInList){
						return c;
					}
				}
				else{
				return (QuestionnaireComponentGCInterface) QuestionnaireComponents.get(i+1);
				}
			}
			
		}
		return null;
	}
	
	
	/**
	 * Returns the component above c, searching nested questionnaires too.
	 * 
	 * @param c
	 * @param returnSpecifiedIetmIfFirstInList whether to return c itself if it is first in its list
	 * @return
	 */
	public QuestionnaireComponentGCInterface getComponentAbove(QuestionnaireComponentGCInterface c, boolean returnSpecifiedIetmIfFirstInList){
		
		
		// lastPassed is the previous entry at this level. With [Q1, H(Qa, Qb), Q2], c = Qb gives
		// Qa from inside H. c = Qa comes back from H as itself because it is first there, so this
		// level returns Q1. For c = Q2 the result is the heading H itself, not Qb.
		QuestionnaireComponentGCInterface lastPassed = null;
		
		for (int i = 0; i < QuestionnaireComponents.size(); i++) {
			QuestionnaireComponentGCInterface qcgci = (QuestionnaireComponentGCInterface) QuestionnaireComponents.get(i);
			if (qcgci!=c){
				
				if (qcgci instanceof ExpandableQuestionnaireGC){
					ExpandableQuestionnaireGC eqgc = (ExpandableQuestionnaireGC) qcgci;
					QuestionnaireComponentGCInterface located = eqgc.getComponentAbove(c,true);
					if (located==c){
						if (i==0){
							//then c is the first question in this QGC
							if (returnSpecifiedIetmIfFirstInList){
								return c;
							}
						}
						else{
							return lastPassed;
						}
					}
					else if (located!=null){
						return located;
					}

				}
				lastPassed = qcgci;
			}	
			else{
				if(i==0){
					//c is the first question in this QGC
					if (returnSpecifiedIetmIfFirstInList){
						return c;
					}
				}
				else{
					return lastPassed;
				}
			}
			
		}
		return null;
	}

	
	
	
	public Questionnaire getQuestionnaire() {
		return questionnaire;
	}




	private void syncQuestionnaireWithScenarioManager(){
		
		// Runs only on manager events and needs a scenario manager. The questionnaire's columns
		// are snapshotted first and then aligned to the manager's active list by position:
		// existing columns are replaced, missing ones appended, and only the first is made
		// primary.
		this.setPerformAutomaticResize(false);
		//now sync with the scenario manager
		
		List questionnaireScenarios = this.getScenarios();
		
		

		// The gate is raised so that the scenario methods below are not ignored while a manager is
		// attached, and lowered again afterwards.
		this.setAllowScenarioModificationsEvenWithScenarioManager(true);
		boolean setAsPrimaryScenario = true;
		List activeScenarios = scenarioManager.getActiveScenarios();
		for (int i=0; i<activeScenarios.size(); i++){
			Scenario s = (Scenario) activeScenarios.get(i);
			//replace the scenario if possible...
			if (questionnaireScenarios.size()>i){
				
				this.replaceScenario(i,s,setAsPrimaryScenario);
			}
			//...otherwise we need to add on a new one
			else {
				this.addScenario( s, setAsPrimaryScenario );
			}
			setAsPrimaryScenario= false;
		}
		
		//if we still have more scenarios than active scenarios in the manager, remove any excess.
		int extraScenarios = questionnaireScenarios.size()-activeScenarios.size();
		// Surplus columns are removed from the end. With three columns and two active scenarios,
		// columns 0 and 1 are replaced and column 2 is removed.
		if (extraScenarios>0){
			for (int i=0; i<extraScenarios;i++ ){
				
				//so remove the final scenarios, which should be what's left in the extra scenario ist..
				this.removeScenario(activeScenarios.size()+i);
			}
		}
		
		
		syncScenarioHeadingsWithQuestions();
		this.setAllowScenarioModificationsEvenWithScenarioManager(false);		

		this.setPerformAutomaticResize(true);
		
	}




	public void scenariosRemoved(
			QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int indexInListOfRemovedScenario) {
		// Removing, toggling or adding a scenario in the manager all trigger a full re-alignment.
		syncQuestionnaireWithScenarioManager();
		
	}




	public void scenarioActiveStatusToggled(
			QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s, int indexOfScenario, boolean newStatus) {
		syncQuestionnaireWithScenarioManager();
		
	}




	public void scenarioAdded(QuestionnaireScenarioManagerGCEvent qsmgce, Scenario s) {
		syncQuestionnaireWithScenarioManager();
		
	}




	public void scenarioNameChanged(QuestionnaireScenarioManagerGCEvent qsmgce,
			Scenario s, String newName) {
		// A rename changes no column, so only the label texts are rebuilt.
		syncScenarioHeadingsWithQuestions();
		
	}




	/**
	 * Requests fired by nested headings stop here and are not passed further up.
	 */
	public void functionRequested(ExpandableQuestionnaireGCEvent eqgce,
			String request, List selectedComponents) {
		
	}




	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
		
	}




	public void modelChanged(ModelEvent ebne) {
			
			// After a network is renamed, each direct row sets its own question again, refreshing
			// what it shows. Nested headings are refreshed by their own model listener
			// registration, made when they were added.
			if (ebne.getEventType() ==ModelEvent.EXTENDEDBN_NAME_CHANGED){
				
				// A destroyed heading has a null list and ignores the event.
				if (QuestionnaireComponents == null){
					return;
				}
				
				for (int i = 0; i< QuestionnaireComponents.size(); i++){
					Object o = QuestionnaireComponents.get(i);
					if (o instanceof QuestionGC){
						QuestionGC qgc = (QuestionGC) o;
						qgc.setQuestion(qgc.getQuestion());
					}
					
					if (o instanceof ExpandableQuestionnaireGC){
						ExpandableQuestionnaireGC gc = (ExpandableQuestionnaireGC) o;
					}
				}
			}
			
			
			
			
			if (ebne.getEventType() ==ModelEvent.QUESTIONNAIRE_NAME_CHANGED){
				// The renamed questionnaire is read from the event, and the title is updated
				// only when it is this questionnaire.
				QuestionnaireEvent qe = (QuestionnaireEvent) ebne.getEventAttributes().get(0);
				Questionnaire q = (Questionnaire) (qe.getSource());
		
				
				// Other questionnaires' renames leave this title unchanged.
				if (q.equals(questionnaire)){
				jTextFieldShortDescription.setText(q.getName().getShortDescription());
				}
				
			}
		
		
	}




	public void modelPropagationStarting(ModelEvent me) {
		
	}




	public void modelPropagationFinished(ModelEvent me,
			boolean completionSuccessful) {
		
	}
	
}
