package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Dialog page listing imported scenarios with one row per observation, letting the user rename
 * scenarios and untick scenarios or observations before applying.
 */
public class PluginImportedtScenario extends GenericDialogPluginGC{
	
	// icons
	static ImageIcon statusIconCaution = new ImageIcon(PluginImportedtScenario.class.getResource("images/scenarioImportCaution.gif"));
	static ImageIcon statusIconValid = new ImageIcon(PluginImportedtScenario.class.getResource("images/scenarioImporttick.gif"));
	static ImageIcon statusIconInvalid = new ImageIcon(PluginImportedtScenario.class.getResource("images/scenarioImportUnImportable.gif"));
	
	/**
	 * Keyed by Scenario; each value maps an Observation to a List of Integer import flags (0 to
	 * 3), read in configureForScenario.
	 */
	Map scenarioMap = null;
	/**
	 * Sets the display order of scenario rows; each entry must also be a key in scenarioMap.
	 */
	List scenarioList = null;
	Model model = null;
	
	//scenario status
	static final int OBSERVATION_STATUS_VALID = 0;
	/**
	 * Status values double as the icon and checkbox choice in ObservationRow; only VALID rows
	 * start ticked.
	 */
	static final int OBSERVATION_STATUS_CAUTION = 1;
	static final int OBSERVATION_STATUS_INVALID = 2;

	// labels
	JLabel jLabelStatus = new JLabel("Status");
	JLabel jLabelConnectedNode = new JLabel("Connected Node");
	JLabel jLabelObservation = new JLabel("Observation");
	JLabel jLabelImport = new JLabel("Import");
	
	//split the two different titles 
	private final double nameObsSpilt = 0.7;
	
	List scenarioRows = new ArrayList();
	
	//constructor
	public PluginImportedtScenario(Map scenarios, List scenarioList, Model model){
		// Any failure during setup is printed and swallowed, so a partly built page can still be
		// returned.
		try{
			this.scenarioMap = scenarios;
			this.scenarioList = scenarioList;
			this.model = model;
			icon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
			rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
			jbInit();
			setTitle("Imported Scenario(s)");
			configureForObject();
			// Saves the state after rows are built so later edits count as changes;
			// forceUpdateOnIsApply makes apply run even when nothing changed.
			this.saveConfig();	
			this.forceUpdateOnIsApply = true;
			
		}catch(Exception e){
			e.printStackTrace(Environment.err());
		}
	}

	// initiates components 
	void jbInit(){
		super.jbInit();
		// Header labels here are placed with the status constant, 0, as their top; resizeContents
		// later sets the real positions.
		setUpTitleLabel(this, jLabelStatus, OBSERVATION_STATUS_VALID);
		setUpTitleLabel(this, jLabelConnectedNode, OBSERVATION_STATUS_VALID);
		setUpTitleLabel(this, jLabelObservation, OBSERVATION_STATUS_VALID);
		setUpTitleLabel(this, jLabelImport, OBSERVATION_STATUS_VALID);

		// setting visible false to prevent repeating , may not be required but here as a precaution 
		jLabelStatus.setVisible(false);
		jLabelConnectedNode.setVisible(false);
		jLabelObservation.setVisible(false);
	}
	
	public void resizeContents(){
		// this is the code to call before resizeContentsProcessing and postResizeProcessing
		// do not remove
		if(preResizeCodeProcessing()){
			
			// the division of the top row always uses the specified column spacings and not the widths
			int nexttop = 30;
			// Fixed 50 pixel status column; ObservationRow centres its icon on this label's width.
			jLabelStatus.reshape(LEFT_MARGIN,nexttop,50,TEXT_HEIGHT);
			int righthand = getRight(jLabelStatus);
			
			// import has a fixed width, aligned to the right hand side
			jLabelImport.reshape(getPanelWidth()-60,nexttop,60,TEXT_HEIGHT);

			//title split
			int nameWidth = (int) ((getPanelWidth()-(righthand+jLabelImport.getWidth()))*nameObsSpilt) ;
			
			//needs to have a space between label and right hand side  / top and import
			if(nameWidth > 0){
				jLabelConnectedNode.reshape(righthand,nexttop,nameWidth,TEXT_HEIGHT);
				jLabelObservation.reshape(getRight(jLabelConnectedNode),nexttop,jLabelImport.getX()-getRight(jLabelConnectedNode),TEXT_HEIGHT);
			}

			// push down for the Scenario Rows
			nexttop += TEXT_HEIGHT+10;
			
			for(int i = 0 ; i < this.scenarioRows.size(); i++){
				ScenarioRow sr = (ScenarioRow)scenarioRows.get(i);
				// Rows are stacked using their current height, so each row must have been sized
				// before this pass reads it.
				sr.reshape(LEFT_MARGIN,nexttop,getPanelWidth()-LEFT_MARGIN,sr.getHeight());
				sr.resizeContents();
				nexttop += sr.getHeight()+(BUFFER*2);
			}
			
			// this is the code to call after resizeContentsProcessing
			//need to go recursie if true 
			if(postResizeProcessing()){
				// Layout repeats while the post step reports that it changed something.
				resizeContents();
			}
		}
	}

	// override method called when the apply button is pressed
	// called here as each check box for import needs to be applied
	protected boolean applyButtonPressed(){
		
		try {
			for(int i = 0 ; i < this.scenarioRows.size(); i++){

				// get the scenario
				ScenarioRow sr = (ScenarioRow)scenarioRows.get(i);
				// The scenario row's text field may have been edited, so the typed name replaces
				// the short name and the long description is kept.
				Scenario s = sr.getSenario();
				
				//change name if its different
				if(!sr.getJLabelScenario().getText().equals(s.getName().getShortDescription())){
					s.setName(new NameDescription(sr.getJLabelScenario().getText(), s.getName().getLongDescription()));
				}
				
				// is scenario selected
				if(!sr.getJCheckBoxImport().isSelected()){
					// Unticked scenarios are removed from the model entirely, and their
					// observation boxes are ignored.
					model.removeScenario(s);
				}else{
					// check each observation's checkbox
					for(int j = 0 ; j < sr.getObservationRows().size(); j++){

						// get the observation
						ObservationRow or = (ObservationRow)sr.getObservationRows().get(j);
						Observation o = or.getObservation();
						
						// is observation selected
						if(!or.getJCheckBoxImport().isSelected()){
							// Unticked observations are removed from a kept scenario; invalid rows
							// have a hidden and unticked box, so they are always removed.
							s.removeObservation(o,true);
						}
					}
				}
			}
		} catch (ScenarioNotFoundException e) {}
		return true;

	}

	//set up the plugin depending on the object passed
	//the constructor passes it in so other graphics objects can be passed without having to create a new plugin object
	protected void configureForObject(){
		//get a list of the scenarios in the map
		for(int i = 0 ; i < this.scenarioList.size(); i++){
			Scenario s = (Scenario)scenarioList.get(i); 
			// A scenario with no map entry gives a null map; the row's constructor swallows the
			// resulting exception.
			Map obsMap = (Map)scenarioMap.get(s);
			ScenarioRow sr = new ScenarioRow(s,obsMap);
			addScenarioRow(sr);
		}
	}
	
	private void addScenarioRow(ScenarioRow sr){
		scenarioRows.add(sr);
		add(sr);
	}

	public void destroy() {
		// this is the destroy method for when a new object is being configured
	}
	
	/**
	 * One scenario: an editable name field, an import checkbox, and the observation rows below
	 * them.
	 */
	public class ScenarioRow extends GUIComponent{
	
		Scenario s = null;
		JTextField jLabelScenario = new JTextField("Unknown Scenario");
		JCheckBox jCheckBoxImport = new JCheckBox();
		
		List observationRows = new ArrayList();
		
		JPanel buffer = new JPanel(); 
		
		/**
		 * Setup errors are swallowed, so a row may show only its defaults.
		 */
		public ScenarioRow(Scenario s, Map observationMap){
			try {
				this.s = s;
				jbInit();
				configureForScenario(observationMap);
			} catch(Exception e) {
			}
		}
		
		void jbInit()  throws Exception  {
			this.getBackgroundComponent().setBackground(Color.white);
			this.getBackgroundComponent().setOpaque(true);
			this.getBackgroundComponent().setBorder(BorderFactory.createLineBorder(Color.gray));
		
			this.add(buffer);
			buffer.setOpaque(false);
		
			jLabelScenario.setFont(new java.awt.Font("Dialog", 1, 12));
			jLabelScenario.setOpaque(true);
			jLabelScenario.setBackground(new java.awt.Color(176,196,222));
			jLabelScenario.setBorder(BorderFactory.createLineBorder(Color.gray));
			add(jLabelScenario);
			
			setUpCheckBox(this, jCheckBoxImport);
			// Scenarios start selected, so all of them are imported unless the user unticks them.
			jCheckBoxImport.setSelected(true);
			jCheckBoxImport.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e){
					jCheckBox_mouseClicked(e);
				}
			});
		}
		
		//configure the graphics for the scenario
		public void configureForScenario(Map observationMap){
			// Every second observation row gets a grey background.
			boolean everyOtherflag = false;
			
			this.jLabelScenario.setText(s.getName().getShortDescription());
			
			// create a row for each observation
			Set obsSet = observationMap.entrySet();
			// Get an iterator
		    Iterator obsIterator = obsSet.iterator();
		    while(obsIterator.hasNext()){
		    	
		    	// get the map values
		    	  Map.Entry obItem = (Map.Entry)obsIterator.next();
		    	  Observation obs = (Observation)obItem.getKey();
		    	  // The value must be a List of Integer; any other type throws and ends row
		    	  // building.
		    	  List importFlags = (ArrayList)obItem.getValue();
		    	  
		    	  // what is the flag to send and description
		    	  int flagtosend = 0;
		    	  String tooltip = "";
		    	  int highestErrorCode = -1;
		    	  
		    	  //translate the import flags
		    	  for(int i = 0; i < importFlags.size(); i++){
			    	  int flag = (Integer)importFlags.get(i);
		    		  
		    		  // not the first seperate with seperation
		    		  if(!tooltip.equals("")) {
						 tooltip += " / ";
					}
		    		  
					switch (flag) {
						case 0:
							tooltip += "CAUTION: Node ID different from the one the observation was orginally created for";
							flagtosend = OBSERVATION_STATUS_CAUTION;
							break;
							
						case 1:
							tooltip += "CAUTION: Node has a higher number of states than were present when the observation was created";
							flagtosend = OBSERVATION_STATUS_CAUTION;
							break;
							
						case 2:
							tooltip = "IMPORT FAILED: The observation is for a state greater than the number of states available in the connected node";
							flagtosend = OBSERVATION_STATUS_INVALID;
							break;
							
						case 3:
							tooltip = "IMPORT FAILED: The connected node could not be found";
							flagtosend = OBSERVATION_STATUS_INVALID;
							break;
							
							default:
							break;
					}
		    	  }
		    	  
		    	  // With no flags at all, or only unknown ones, the status stays 0, which is
		    	  // VALID.
		    	  if(tooltip.equals("")){
		    		  tooltip += "Observation imported correctly";
		    	  }
		    	  
		    	  // add the rows
		    	  ObservationRow or = new ObservationRow(obs,flagtosend,tooltip);
		    	  addObservationRow(or);
		    	  
		    	  if(everyOtherflag){
			    	  or.getBackgroundComponent().setBackground(new Color(230,230,230));
			    	  or.getBackgroundComponent().setOpaque(true);
		    	  }
		    	  everyOtherflag = !everyOtherflag;
		    }
		}
		
		private void addObservationRow(ObservationRow or){
			observationRows.add(or);
			add(or);		
		}
		
		public void resizeContents(){
		
			// this is the code to call before resizeContentsProcessing and postResizeProcessing
			// do not remove
			if(preResizeCodeProcessing()){
				int iconSize = statusIconCaution.getIconHeight();
				
				//actions in descending order
				int nexttop = 0;
				
				// The checkbox is placed level with the page's Import header, shifted left by the
				// margin because the row itself starts at LEFT_MARGIN.
				jCheckBoxImport.reshape(PluginImportedtScenario.this.jLabelImport.getX()-(LEFT_MARGIN),0,iconSize,iconSize);
				jLabelScenario.reshape(1,nexttop,jCheckBoxImport.getX()-(1),iconSize); 
				
				// The first observation starts one text height down, below the name field, which
				// is iconSize tall.
				nexttop +=TEXT_HEIGHT;
				for(int i = 0 ; i < observationRows.size();i++){
					ObservationRow or = (ObservationRow)observationRows.get(i);
					or.reshape(1,nexttop,getPanelWidth(),TEXT_HEIGHT);
					or.resizeContents();
					nexttop+=(TEXT_HEIGHT);
				}

				//add a buffer so the last observation doesnt sit right on the boarder
				buffer.reshape(0,0,PluginImportedtScenario.this.jLabelImport.getX()-(LEFT_MARGIN),nexttop+BUFFER);
				
				
				
				// this is the code to call after resizeContentsProcessing
				//need to go recursie if true 
				if(postResizeProcessing()){
					resizeContents();
				}
			}
		}
		
		/**
		 * Ticking or unticking the scenario copies its state to every valid observation box and
		 * enables or disables it, so earlier per-observation choices are overwritten.
		 */
		private void jCheckBox_mouseClicked(MouseEvent e){
			 boolean selected = this.jCheckBoxImport.isSelected();
			 for(int i = 0; i < this.observationRows.size() ; i++){
				ObservationRow or = (ObservationRow)this.observationRows.get(i);
				JCheckBox cBox = or.getJCheckBoxImport();
				cBox.setSelected(selected && or.getObservationStatus() != OBSERVATION_STATUS_INVALID);
				cBox.setEnabled(selected);
			 }
		 }

		public javax.swing.JTextField getJLabelScenario() {
			return jLabelScenario;
		}

		public Scenario getSenario() {
			return s;
		}

		public void setSenario(Scenario s) {
			this.s = s;
		}

		public List getObservationRows() {
			return observationRows;
		}

		public JCheckBox getJCheckBoxImport() {
			return jCheckBoxImport;
		}

		public void destroy() {
			// this is the destroy method for when a new object is being configured
		}
	}
	
	/**
	 * One observation: a status icon, the connected node name, the answer, and an import checkbox.
	 */
	public class ObservationRow extends GUIComponent{
		JLabel jLabelStatusIcon = new JLabel();
		JLabel jLabelNodeName = new JLabel();
		JLabel jLabelObservationName = new JLabel();
		JCheckBox jCheckBoxImport  = new JCheckBox();

		int observationStatus = OBSERVATION_STATUS_INVALID;
		String observationStatusDescription = "IMPORT FAILED: Observation cannot be linked to a node";
		
		Observation o = null;
		
		/**
		 * The status and description are set before jbInit because it reads them when setting
		 * colours and visibility.
		 */
		public ObservationRow(Observation o, int importedFlag, String observationStatusDescription){
			try {
				this.o = o;
				this.observationStatus = importedFlag;
				this.observationStatusDescription = observationStatusDescription;
				jbInit();
			} catch(Exception e) {
			}
		}
			
		void jbInit()  throws Exception  {
			
			add(jLabelStatusIcon);
		
			String statusToltip = "Imported correctly";
			
			add(jLabelNodeName);
			add(jLabelObservationName);
			
			jLabelObservationName.setToolTipText("The observation that will be imported for the specified node");
					
			setUpCheckBox(this,jCheckBoxImport);
			jCheckBoxImport.setToolTipText("If ticked the observation will be imported");
			
			if(observationStatus == OBSERVATION_STATUS_INVALID){
				jLabelNodeName.setForeground(new Color(205,85,85));
				jLabelObservationName.setForeground(new Color(205,85,85));
			}
			
			//no checkbox if the observation cannot be imported
			if(observationStatus == OBSERVATION_STATUS_INVALID){
				jCheckBoxImport.setVisible(false);
				jLabelNodeName.setForeground(Color.gray);
				jLabelObservationName.setForeground(Color.gray);
			}
			configureForObservation();
		}
		
		private void configureForObservation(){
			String answerName = "N/A";
			//get the answer names
			try{
				// A missing BN or node throws, and the catch shows "Node Not located".
				ExtendedBN exBN = model.getExtendedBNList().getExtendedBN(o.getConnExtendedBNId());
			
				ExtendedNode exNode = exBN.getExtendedNode(o.getConnExtendedNodeId());
				
				// these fields will be nulls if the node or scenario cannot be found
				if(exNode != null && exBN != null){
					jLabelNodeName.setText(exBN.getName().getShortDescription() + " / " + exNode.getName().getShortDescription());
					jLabelNodeName.setToolTipText(jLabelNodeName.getText());
				}
				
				//find out the state
				if((o.getUserEnteredAnswerMapping() != Observation.OBSERVATION_TYPE_LONG_ANSWER) && (o.getUserEnteredAnswerMapping() != Observation.OBSERVATION_TYPE_SHORT_ANSWER)) {
					answerName = o.getUserEnteredAnswer();
				}else{
					//need the state name or mark up
					try { 
						int obs = o.getDirectObservation();
						ExtendedState es = (ExtendedState)exNode.getExtendedStates().get(obs);
						answerName = es.getName().getShortDescription();
					}catch (ObservationNotDirectException e){
						answerName = "Soft Evidence";
					}
				}
			}catch (Exception e){
				jLabelNodeName.setText("Node Not located");
			}

			//set the answer
			jLabelObservationName.setText(answerName);
			
			// tick the checkbox for valid observations
			if(observationStatus == OBSERVATION_STATUS_VALID){
				// Caution rows start unticked and need the user to opt in.
				jCheckBoxImport.setSelected(true);
			}
			
			//create the import icon depending on the status of the observation
			ImageIcon icon  = statusIconInvalid;
			if(observationStatus == OBSERVATION_STATUS_VALID){
				icon = statusIconValid;
			}else if(observationStatus == OBSERVATION_STATUS_CAUTION){
				icon = statusIconCaution;
			}
			
			this.jLabelStatusIcon.setIcon(icon);
			this.jLabelStatusIcon.setToolTipText(observationStatusDescription);
		}
		
		public void resizeContents(){
		
			// this is the code to call before resizeContentsProcessing and postResizeProcessing
			// do not remove
			if(preResizeCodeProcessing()){
				//the height of the icon as use dfor all the others
				int iconSize = statusIconCaution.getIconHeight();
				int horzontialbuffer = 5;
				
				//actions in descending order
				this.jLabelStatusIcon.reshape((int)(PluginImportedtScenario.this.jLabelStatus.getWidth()*0.5 - iconSize*0.5),0,iconSize,iconSize);
				jCheckBoxImport.reshape(PluginImportedtScenario.this.jLabelImport.getX()-(LEFT_MARGIN),0,iconSize,iconSize);
				jLabelNodeName.reshape(PluginImportedtScenario.this.jLabelConnectedNode.getX()-(LEFT_MARGIN),0,PluginImportedtScenario.this.jLabelConnectedNode.getWidth(),iconSize);
				jLabelObservationName.reshape(PluginImportedtScenario.this.jLabelObservation.getX()-(LEFT_MARGIN),0,PluginImportedtScenario.this.jLabelObservation.getWidth(),iconSize);
				
				// this is the code to call after resizeContentsProcessing
				//need to go recursie if true 
				if(postResizeProcessing()){
					resizeContents();
				}
			}
		}

		public int getObservationStatus() {
			return observationStatus;
		}

		public Observation getObservation() {
			return o;
		}

		public JCheckBox getJCheckBoxImport() {
			return jCheckBoxImport;
		}

		public void destroy() {
			// this is the destroy method for when a new object is being configured
		}
	}
}
