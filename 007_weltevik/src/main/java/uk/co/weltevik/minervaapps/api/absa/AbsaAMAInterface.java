package uk.co.weltevik.minervaapps.api.absa;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.metadata.MetaDataType;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.FamilyProcessor;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Note;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.Gamma;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.FactorisedBNGenerator;

/**
 * Keeps all build state in instance fields, so one instance serves one load-and-build run; running
 * the steps again on the same instance appends to absaFamilyMembers and keeps the old map entries
 * rather than starting afresh.
 */
public class AbsaAMAInterface {
	
	/**
	 * Set to true by a second command-line argument of -s. It is passed to the main frame and
	 * decides in main whether the built model is shown, or saved with the process then exited.
	 */
	boolean showAppOnGenerate = false;
	/**
	 * Holds AbsaAMAListener objects; it is changed only under the instance lock, and each fire
	 * method notifies from a copy of it.
	 */
	ArrayList absaListeners = new ArrayList();
	
    /**
     * Set by initialise; null before that, after a failed initialise, or after destroy. complete,
     * saveModel and the public lifecycle methods all dereference it.
     */
    MinervaMainFrame mf = null;
    
    /**
     * Passed as the last argument to FactorisedBNGenerator in addProcess, addActivity, addRisk and
     * connectNodes when child nodes are related to their parent node.
     */
    final static int FACTORISATION_LEVEL = 6;
    
    /**
     * Counts controls added across all business units; it is used only for the progress line that
     * addControl prints.
     */
    int controlNodeCount = 0;
    
    /**
     * Operators placed between parent ids in createAndApplyComparitiveFunction: the first joins
     * parents for business units, processes, risks, sub risks, control failure and factorised
     * nodes, the second only for activities.
     */
    static String or = "||";
    static String and = "&&";
    
    /**
     * Starts as an empty DataSet and only gets the two states Controlled and Failed in initialise,
     * so initialise must run before any node-building method calls createExtendedStates with it.
     */
    DataSet booleanNames = new DataSet();
	
	/**
	 * Every member parsed from the file, in creation order; ids come from allocateFamilyMemberID,
	 * so no member has the id -1, the value that marks a missing parent.
	 */
	List absaFamilyMembers = new ArrayList();
    /**
     * Maps each AbsaFamilyMember to its own map from every ExtendedNode built for it to a type
     * label. Keys compare by identity because AbsaFamilyMember does not override equals; parsing
     * yields one object per path, so this works.
     */
    private Map createdNodes = new HashMap();
    /**
     * Maps a type label to the CanvassLabel whose look layoutCanvass copies onto nodes with that
     * label; populateCanvassTemplateMap fills it.
     */
    private Map canvassTemplates = new HashMap();
    
    /**
     * Next id handed out by allocateFamilyMemberID, starting at zero.
     */
    private int NEXT_ALLOCATED_MEMBER_ID = 0;
    /**
     * AbsaStringTokenizer uses only the first character of this string as its delimiter.
     */
    private String TOKEN_SEPERATOR  = ",";
    private String PATH_SEPERATOR   = ".";
    private String	ABSA_TYPE_PROCESS	= "Process";
    private String	ABSA_TYPE_BUSINESS_UNIT	= "Business Unit";
    private String	ABSA_TYPE_ACTIVITY	= "Activity";
    private String	ABSA_TYPE_RISK		= "Risk";
    private String	ABSA_TYPE_SUBRISK	= "Subrisk";
	private String	ABSA_TYPE_CONTROL	= "Control";
	private String	ABSA_TYPE_ISSUE		= "Issue";

	private String	ABSA_TYPE_LOSSNODE	= "Loss Node";
	private String ABSA_TYPE_CONTROL_SUBNODE = "Sub Node";
	
	
	/**
	 * Gives both the column order of the hierarchy cells in each row and the type table for
	 * AbsaFamilyMember, whose hierarchy index picks its type string from here; Loss Node and Sub
	 * Node are labels, not levels, so they are absent.
	 */
	private String ABSA_HIERARCRY[]	= {

    	ABSA_TYPE_BUSINESS_UNIT,
    	ABSA_TYPE_PROCESS,
    	ABSA_TYPE_ACTIVITY,
    	ABSA_TYPE_RISK,
    	ABSA_TYPE_SUBRISK,
    	ABSA_TYPE_CONTROL,
    	ABSA_TYPE_ISSUE,
			};
    
    /**
     * Maps an AbsaFamilyMember to the Observation list read from its control or issue columns;
     * only members with at least one non-empty value get an entry.
     */
    Map observationMap = new HashMap();
    
    
    private String ABSA_NODE_TYPE_CONTROL_RATING = "Control Rating";
    private String ABSA_NODE_TYPE_CONTROL_EFFECTIVENESS = "Control Effectiveness";

    private String ABSA_NODE_TYPE_ISSUE_RATING = "Issue Rating";
    private String ABSA_NODE_TYPE_ISSUE_SEVERITY = "Issue Severity";
    private String ABSA_NODE_TYPE_ACTION_PLAN = "Action Plan";
    
    /**
     * Names of the two columns after a Control cell, in file order. Each name becomes the DataSet
     * name of an observation and must equal, ignoring case, a node name built in createControlBN,
     * or linkObservations finds no node for it.
     */
    private String ABSA_NODE_TYPES_CONTROL[]	= {
    		
    		ABSA_NODE_TYPE_CONTROL_RATING,
    		ABSA_NODE_TYPE_CONTROL_EFFECTIVENESS,
    		
			};

 /**
  * Plays the same role for the three columns after an Issue cell; these names are matched against
  * the node names built in addIssue.
  */
 private String ABSA_NODE_TYPES_ISSUE[]	= {
    		
    		ABSA_NODE_TYPE_ISSUE_RATING,
    		ABSA_NODE_TYPE_ISSUE_SEVERITY,
    		ABSA_NODE_TYPE_ACTION_PLAN,
    		
			};

    
    
    
    /**
     * Counter that gives each Observation built in createObservations a distinct value for its
     * second constructor argument.
     */
    private int tempConnNodeID = 0;
    
  /**
     * Instantiates a new absa Minerva instance - i.e. instantiates the Minerva main application window.
     * 
     */
    
    public MinervaMainFrame initialise() {
    	
        try {

        	// Replaces the empty field value with the two Boolean states before any node is built,
        	// which is why main calls this before createAbsaModelFromTree.
        	booleanNames = DataSet.createDataSet(new String[] {

        			"Controlled",
        			"Failed" });
                

            // The platform look and feel is applied before the frame is constructed so its
            // components pick it up.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // create Minerva application window
            mf = new MinervaMainFrame("", false,showAppOnGenerate);
            // Listeners hear of success only once the frame exists and mf is set.
            fireMinervaInitSucceeded("Application successfully initialised.");
            return mf;
        }
        catch (Exception e) {
            e.printStackTrace(Environment.err());
            fireMinervaInitFailed("Application initialisation failed: "
                        + GenericHelper.getStackTraceAsString(e));
        }
        // Reached only after an exception. The caller gets null, and listeners have already
        // received the failure event carrying the stack trace text.
        return null;
    }
    
    /**
	 * Runs the Absa AMA interface, e.g. for development, and
	 * loads a system, builds the associated extended Model &
	 * associated entities.
	 * @param args loads the file specified as the first arg.
	 */
	public static void main(String[] args) {
		
		try {
			AbsaAMAInterface appwindow = new AbsaAMAInterface();
				
				// Only a second argument of exactly -s changes behaviour, keeping the window open
				// instead of saving and exiting; any other second argument is ignored.
				if(args.length > 1){
					String s = args[1];
					if(s.equals("-s")){
						appwindow.showAppOnGenerate  = true;
					}
				}
			
				if(args.length > 0){

					// Parsing comes first and needs no frame. The list and map passed in are the
					// instance's own fields, which the later build steps read directly.
					appwindow.loadModelData(args[0],appwindow.absaFamilyMembers,appwindow.observationMap);
					// Must come before the model build because it sets booleanNames, and it also
					// creates the frame every later step uses.
					MinervaMainFrame mmf = appwindow.initialise();
					// Templates must exist before layoutAllCanvass, which looks them up by type
					// label.
					appwindow.populateCanvassTemplateMap();
					appwindow.createAbsaModelFromTree(mmf);
					// Questionnaires are built from the finished networks and meta data items, so
					// this step follows model creation.
					appwindow.setupQuestions(mmf.getCurrentModel());
					appwindow.layoutAllCanvass(mmf);
					
					appwindow.complete();

					if(appwindow.showAppOnGenerate){
						mmf.setVisible(true);	
					}
					else{
						// Without -s the model is saved under a timestamp name and the JVM is then
						// ended.
						appwindow.saveModel();
						
						appwindow.exit();
						
					}
				}
				else{
					
					Environment.out().println("No model csv file was specified");
				}
		}
		catch (Exception e) {
			// Any exception escaping the run shows a modal error dialog with the exception text,
			// then prints the trace.
			JOptionPane.showMessageDialog(null,
				"There was a problem opening the application. : " + e,
				"Error",
				JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(Environment.err());
		}
	}

	
	/**
	 * Creates a sample model - it will have a meta data structure 
	 * with a small networks structure with 3 - 2 continuous intervals
	 * contributing towards a parent.
	 * @param mf
	 */
	private void createSampleModel(MinervaMainFrame mf) {

		try {

			
			// Builds a new model with one meta data item connected to one extended BN holding
			// three continuous interval nodes; each failure is printed and swallowed.
			Model m = mf.createAndOpenNewModel();
			MetaDataItem mdi = m.getMetaData().createNewMetaDataItem(
					new NameDescription("My New Meta Data Item", ""), null);

			
			ExtendedBN exBN = ExtendedBN.createExtendedBN(m);
			exBN.setName(new NameDescription("New Extended BN", ""));
			m.addExtendedBN(exBN, false);
			mdi.getConnExtendedBNList().addExtendedBN(exBN, true);
			
			// now create 2 nodes that will be contributing towards a parent

			ExtendedNode nodeA = exBN.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
					new NameDescription("Node A",""));
			ExtendedNode nodeB = exBN.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
					new NameDescription("Node B",""));
			ExtendedNode parent = exBN.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
					new NameDescription("Parent",""));

			List childNodes = new ArrayList();
			childNodes.add(nodeA);
			childNodes.add(nodeB);

			// Relates Parent to Node A and Node B through the factorising generator, with 4 as the
			// last argument instead of FACTORISATION_LEVEL.
			FactorisedBNGenerator.factorisedBetweenParentAndChildren(exBN,
					parent, childNodes, 4);

		} catch (ModelException me) {

			me.printStackTrace(Environment.err());

		} catch (ExtendedBNException ebne) {

			ebne.printStackTrace(Environment.err());
		}
		catch (Exception e) {
			e.printStackTrace(Environment.err());
		}

	}
	
	
	
	private void complete() {
		
		// Refreshes the frame's tree display once the model is built; it needs mf from initialise.
		mf.updateTree();
	}

	
	/**
	 * Takes the AbsaFamilyMember objects created from the .csv file and creates and Extended Model containing BNs 
	 * for every Business Unit. 
	 */
	private void createAbsaModelFromTree(MinervaMainFrame mmf) {
		
		try {

			FamilyProcessor.getFamilyMembersWithParentID(absaFamilyMembers, -1);

			// Creates a fresh model in the frame; every network and meta data item below is added
			// to it.
			Model m = mmf.createAndOpenNewModel();
			m.setMetaDataUsed(true);
			
			// A single meta data type, set as its own child type, is installed as the model's only
			// type and given to the root item.
			MetaDataType mdit = new MetaDataType(new NameDescription("AbsaType", ""));
			mdit.setChild(mdit, false);

			List types = new ArrayList();
			types.add(mdit);
			m.getMetaData().setMdTypes(types);
					
			 MetaDataItem root = m.getMetaData().getRootMetaDataItem();
			 // A new model holds no meta data item: the business units then get a root of their own.
			 if (root == null) root = m.getMetaData().createNewMetaDataItem(m.getName(), mdit);
			 
			 // Removes the root's existing children before the business units are attached, so
			 // that only this build's items hang under it.
			 List rootchildren = root.getChildren();
			 
			 for(int i = 0;i < rootchildren.size();i++){
				 
				 MetaDataItem childmdi = (MetaDataItem)rootchildren.get(i);
				 m.getMetaData().removeMetaDataItem(childmdi);
			 }
			 
			 root.setType(mdit);
			
			// A parentID of -1 matches any parent in getAllFamilyMembersOfTypeWithSpecifiedParent;
			// business units are level zero and so always have parent -1 in any case.
			List businessUnits = getAllFamilyMembersOfTypeWithSpecifiedParent(absaFamilyMembers,ABSA_TYPE_BUSINESS_UNIT,-1);
				
			for(int i = 0;i < businessUnits.size();i++){
				
				AbsaFamilyMember fm = (AbsaFamilyMember)businessUnits.get(i);

				/* Create an extended BN for every business unit */
				ExtendedBN exBN = ExtendedBN.createExtendedBN(m);
				exBN.setName((NameDescription)fm.getName().clone());
				m.addExtendedBN(exBN, false);
				
				/* Create a meta data item for every business unit */
				MetaDataItem mdi = createMDI(m, fm, root, exBN);

				/* Create a scenario for every BU */
				Scenario s = new Scenario(new NameDescription("Scenario 1",""));
				
				/* add all children to BN */
				addBU(m,mdi, exBN,fm,absaFamilyMembers,createdNodes,s);
		
				// Set on the business unit item, whose single scenario collects observations both
				// from the business unit network and from each separate control network beneath
				// it.
				mdi.setShareScenariosOverBNs(true);
				
				// Added only after addBU has filled the scenario with every linked observation in
				// the business unit's subtree.
				m.addScenario(s,mdi);
			}
			
			// Runs once all business units are built, after every comparative node has already
			// generated its own table in createAndApplyComparitiveFunction.
			m.getExtendedBNList().regenerateNPTforEveryExtendedNode(true);
			
		}
		catch(ModelException me) {
			
			// Failures are printed and swallowed, so main goes on to the later steps with whatever
			// part of the model was built.
			me.printStackTrace(Environment.err());
			
		}
		catch (ExtendedBNException ebne) {
			ebne.printStackTrace(Environment.err());
		}
		catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
	}
	
	/**
	 * For a List of familymembers gets the once that are of a certain type and 
	 * also who share a common parent.
	 * @param familyMemebers
	 * @param type
	 * @param parentID
	 * @return
	 */
	private List getAllFamilyMembersOfTypeWithSpecifiedParent(List familyMemebers, String type,int parentID){
		
		List nodes = new ArrayList();
		
		
		for(int i = 0;i < familyMemebers.size();i++){
			
			AbsaFamilyMember fm = (AbsaFamilyMember)familyMemebers.get(i);
			
			// Both filters have a wildcard: an empty type matches any type and a parentID of -1
			// matches any parent. For example, type Process with parentID 3 returns only processes
			// whose parent id is 3, while type Process with -1 returns every process in the list.
			if((fm.getType().equals(type) || type.equals(""))&& ((fm.getParentId() == parentID) || (parentID == -1))){
				nodes.add(fm);
			}
		}
		
		return nodes;
		
	}
	
	/**
	 * Creates a metadata item for a given family member and attaches it to a rootitem
	 * @param m
	 * @param fm
	 * @param parentItem
	 * @param exBN
	 * @return
	 */
	private MetaDataItem createMDI(Model m,AbsaFamilyMember fm,MetaDataItem parentItem,ExtendedBN exBN){
		
		String type = fm.getType();
		
		// Each item gets a fresh MetaDataType, not the type set up in createAbsaModelFromTree.
		MetaDataItem mdi = m.getMetaData().createNewMetaDataItem(
				(NameDescription)fm.getName().clone(), new MetaDataType());
		// Appends the member's type in brackets, so a business unit named Retail shows as Retail
		// [Business Unit].
		mdi.getName().setShortDescription(mdi.getName().getShortDescription()  + " [" + type + "]");
		mdi.setParentId(parentItem.getId());
		// Keeps the parent link both ways: the parent's id on the child, and the child in the
		// parent's list.
		parentItem.getChildren().add(mdi);
		// Every item in a business unit's tree is connected to that same business unit network,
		// which lets setupQuestions share one questionnaire among them.
		mdi.getConnExtendedBNList().addExtendedBN(exBN, true);
		
		return mdi;
	}
	
	/**
	 * Creates a BU node, creates its parent Processes  
	 * @param m
	 * @param parentItem
	 * @param exBN
	 */
	private void addBU(Model m,MetaDataItem parentItem, ExtendedBN exBN, AbsaFamilyMember fm,List familyMembers,Map nodeConnections,Scenario s) throws Exception {
		
		
		// create continuous interval for Historical losses
		DataSet conDs = new DataSet();
		// Two intervals, 0 to 10 and 10 to infinity, serve as the starting states of both loss
		// nodes, which are marked dynamically discretisable below.
		DataPoint mydp1 = new IntervalDataPoint(0.0, 10.0); 
		DataPoint mydp2 = new IntervalDataPoint(10.0, Double.POSITIVE_INFINITY); 
		conDs.addDataPoint(mydp1); 
		conDs.addDataPoint(mydp2); 
		
		
		ExtendedNode buNode = exBN.createNewExtendedNode(BooleanEN.class.getName(), fm.getName());
		
		ContinuousIntervalEN historicalNode = (ContinuousIntervalEN)exBN.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
				new NameDescription("Total Historical Losses", ""));
		
		ContinuousIntervalEN futureNode = (ContinuousIntervalEN)exBN.createNewExtendedNode(ContinuousIntervalEN.class.getName(),
				new NameDescription("Total Future Losses",""));
		
		 
		// Mode 1 is used for every node here that later gets a comparative function; both loss
		// nodes use mode 2.
		buNode.setFunctionMode(1);
		buNode.createExtendedStates(booleanNames);
		
		// Historical Losses
		historicalNode.setFunctionMode(2);
		historicalNode.createExtendedStates(conDs);
		historicalNode.setDynamicallyDiscretisable(true);
		// Future losses
		futureNode.setFunctionMode(2);
		futureNode.createExtendedStates(conDs);
		futureNode.setDynamicallyDiscretisable(true);
		

		buNode.addChild(historicalNode);
		buNode.addChild(futureNode);

		// Type labels choose canvas templates in layoutCanvass: the business unit node gets the
		// blue rounded rectangle and both loss nodes the red ellipse.
		Map nodesCreated = new HashMap();
		nodesCreated.put(buNode,ABSA_TYPE_BUSINESS_UNIT);
		nodesCreated.put(historicalNode,ABSA_TYPE_LOSSNODE);
		nodesCreated.put(futureNode,ABSA_TYPE_LOSSNODE);
		// nodeConnections is the createdNodes field, which linkObservations and layoutCanvass read
		// directly, so this entry must exist before those run for this member.
		nodeConnections.put(fm,nodesCreated);

		// Processes under this business unit. Each one's whole subtree is built before its node is
		// made a parent of the business unit node.
		List businessUnits = getAllFamilyMembersOfTypeWithSpecifiedParent(absaFamilyMembers,ABSA_TYPE_PROCESS,fm.getId());
		
		for(int i = 0;i < businessUnits.size();i++){
			
			AbsaFamilyMember processFM = (AbsaFamilyMember)businessUnits.get(i);
			ExtendedNode processNode = addProcess(m,parentItem,exBN,processFM,familyMembers,nodeConnections,s);
			processNode.addChild(buNode);
		}
		
		
		
		// Runs only after every process node is linked, because the OR expression is built from
		// the node's parents as they stand at this moment.
		createAndApplyComparitiveFunction(exBN, buNode,or);
		
		List params = new ArrayList();
		params.add("10");
		params.add("100");
		params.add("0");
		params.add("200");
		
		
		// Four TNormal and two Gamma parameters are appended as strings to the historical node's
		// partitioned function list; the future node gets the same values below.
		ExtendedNodeFunction tnormalExpression = new ExtendedNodeFunction(TNormal.displayName,params,0);
		
		historicalNode.getCurrentPartitionedModelNodeFunctions().add(tnormalExpression);
		
		List params2 = new ArrayList();
		params2.add("4");
		params2.add("10");
		
		ExtendedNodeFunction gammaExpression = new ExtendedNodeFunction(Gamma.displayName,params2,0);
		
		historicalNode.getCurrentPartitionedModelNodeFunctions().add(gammaExpression);

		// Fresh parameter lists and function objects are made for the future node, so it shares no
		// list or function with the historical node.
		params = new ArrayList();
		params.add("10");
		params.add("100");
		params.add("0");
		params.add("200");
		tnormalExpression = new ExtendedNodeFunction(TNormal.displayName,params,0);
		futureNode.getCurrentPartitionedModelNodeFunctions().add(tnormalExpression);
		
		params2 = new ArrayList();
		params2.add("4");
		params2.add("10");
		gammaExpression = new ExtendedNodeFunction(Gamma.displayName,params2,0);
		futureNode.getCurrentPartitionedModelNodeFunctions().add(gammaExpression);
		
		// Links this business unit's own observations last, once its nodes are recorded in
		// createdNodes.
		linkObservations(m,s,fm);
		
		}

	/**
	 * Creates a meta data item for a given family member and attaches it 
	 * to parent, adds all extended node counterparts generated for a process and adds all sub data from
	 * other children.
	 * @param m
	 * @param parentItem
	 * @param exBN
	 * @param fm
	 */
	private ExtendedNode addProcess(Model m, MetaDataItem parentItem, ExtendedBN exBN,AbsaFamilyMember fm,List familyMembers,Map nodeConnections,Scenario s) throws Exception {
		
		// The process item hangs under the business unit item and connects to the same business
		// unit network.
		MetaDataItem mdi = createMDI(m, fm, parentItem, exBN);
		
		ExtendedNode processNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),fm.getName());
		processNode.setFunctionMode(1);
		processNode.createExtendedStates(booleanNames);
		
		Map nodesCreated = new HashMap();
		nodesCreated.put(processNode, ABSA_TYPE_PROCESS);
		
		nodeConnections.put(fm,nodesCreated);
		
		// Activities under this process; each is built with its whole subtree before the links
		// below are made.
		List processUnits = getAllFamilyMembersOfTypeWithSpecifiedParent(absaFamilyMembers,ABSA_TYPE_ACTIVITY,fm.getId());
		
		List newNodes = new ArrayList();
		
		for(int i = 0;i < processUnits.size();i++){
			
			AbsaFamilyMember ActivityFM = (AbsaFamilyMember)processUnits.get(i);
			
			
			ExtendedNode activityNode = addActivity(m,mdi, exBN,ActivityFM,familyMembers,nodeConnections,s);
			
			newNodes.add(activityNode);
		}
		
		// Relates the process node to its activity nodes through FactorisedBNGenerator; this must
		// happen before the comparative function reads the process node's parents.
		FactorisedBNGenerator.factorisedBetweenParentAndChildren(exBN,
				processNode, newNodes, FACTORISATION_LEVEL);
		
		// Processes join their parents with OR.
		createAndApplyComparitiveFunction(exBN, processNode,or);
		linkObservations(m,s,fm);
		
		return processNode;
		
	}

	
	/**
	 * Creates a meta data item for a given family member and attaches it 
	 * to parent, adds all extended node counterparts generated for a activity and adds all sub data from
	 * other children.
	 * @param m
	 * @param parentItem
	 * @param exBN
	 * @param fm
	 */
	private ExtendedNode addActivity(Model m, MetaDataItem parentItem, ExtendedBN exBN,AbsaFamilyMember fm,List familyMembers,Map nodeConnections,Scenario s) throws Exception {
		
		MetaDataItem mdi = createMDI(m, fm, parentItem, exBN);
		
		ExtendedNode activityNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),fm.getName());
		activityNode.setFunctionMode(1);
		activityNode.createExtendedStates(booleanNames);
		
		Map nodesCreated = new HashMap();
		nodesCreated.put(activityNode, ABSA_TYPE_ACTIVITY);
		nodeConnections.put(fm,nodesCreated);
		
		// Risks under this activity, each built with its sub risks, controls and issues before the
		// activity node is linked.
		List units = getAllFamilyMembersOfTypeWithSpecifiedParent(absaFamilyMembers,ABSA_TYPE_RISK,fm.getId());
		
		List newNodes = new ArrayList();
		
		for(int i = 0;i < units.size();i++){
			
			AbsaFamilyMember RiskFM = (AbsaFamilyMember)units.get(i);
						
			ExtendedNode riskNode = addRisk(m,mdi, exBN,RiskFM,familyMembers,nodeConnections,s);
			
			newNodes.add(riskNode);
		}
		
		FactorisedBNGenerator.factorisedBetweenParentAndChildren(exBN,
				activityNode, newNodes, FACTORISATION_LEVEL);
		
		// Activities are the only level joined with AND; every other comparative node built here
		// uses OR.
		createAndApplyComparitiveFunction(exBN, activityNode,and);
		linkObservations(m,s,fm);
		
		return activityNode;
		
	}
	
	/**
	 * Creates a meta data item for a given family member and attaches it 
	 * to parent, adds all extended node counterparts generated for a risk and adds all sub data from
	 * other children.
	 * @param m
	 * @param parentItem
	 * @param exBN
	 * @param fm
	 */
	private ExtendedNode addRisk(Model m, MetaDataItem parentItem, ExtendedBN exBN,AbsaFamilyMember fm,List familyMembers,Map nodeConnections,Scenario s) throws Exception {
		
		MetaDataItem mdi = createMDI(m,fm, parentItem, exBN);
		
		ExtendedNode riskNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),fm.getName());
		riskNode.setFunctionMode(1);
		riskNode.createExtendedStates(booleanNames);

		Map nodesCreated = new HashMap();
		nodesCreated.put(riskNode,ABSA_TYPE_RISK);
		nodeConnections.put(fm,nodesCreated);
		
		// Sub risks under this risk, built depth first like the levels above.
		List units = getAllFamilyMembersOfTypeWithSpecifiedParent(absaFamilyMembers,ABSA_TYPE_SUBRISK,fm.getId());
	
		List subrisks  = new ArrayList();
		
		for(int i = 0;i < units.size();i++){
			
			AbsaFamilyMember subriskFM = (AbsaFamilyMember)units.get(i);
			ExtendedNode subriskNode = addSubRisk(m,mdi,exBN,subriskFM,familyMembers,nodeConnections,s);
			subrisks.add(subriskNode);
			
		}
		
		// Links the sub risk nodes to the risk node before its OR function reads the risk node's
		// parents.
		FactorisedBNGenerator.factorisedBetweenParentAndChildren(exBN,
				riskNode, subrisks, FACTORISATION_LEVEL);
		
		createAndApplyComparitiveFunction(exBN, riskNode,or);
		linkObservations(m,s,fm);
		
		return riskNode;
	}
	
	/**
	 * Creates a meta data item for a given family member and attaches it 
	 * to parent, adds all extended node counterparts generated for a subrisk and adds all sub data from
	 * other children.
	 * @param m
	 * @param parentItem
	 * @param exBN
	 * @param fm
	 */
	private ExtendedNode addSubRisk(Model m,MetaDataItem parentItem, ExtendedBN exBN,AbsaFamilyMember fm,List familyMembers,Map nodeConnections,Scenario s) throws Exception {
		
		MetaDataItem mdi = createMDI(m, fm, parentItem, exBN);
		
		ExtendedNode riskSubNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),fm.getName());
		riskSubNode.setFunctionMode(1);
		riskSubNode.createExtendedStates(booleanNames);
		

		Map nodesCreated = new HashMap();
		nodesCreated.put(riskSubNode,ABSA_TYPE_SUBRISK);
		nodeConnections.put(fm,nodesCreated);
		
		List units = getAllFamilyMembersOfTypeWithSpecifiedParent(absaFamilyMembers,ABSA_TYPE_CONTROL,fm.getId());
	
		List controlNodes = new ArrayList();
		for(int i = 0;i < units.size();i++){
			
			AbsaFamilyMember controlFM = (AbsaFamilyMember)units.get(i);
			ExtendedNode controlNode = addControl(m,mdi,exBN,controlFM,familyMembers,nodeConnections,s);
			controlNodes.add(controlNode);
			
		}
		
		// Controls are linked through connectNodes rather than through the generator directly, so
		// any intermediate nodes the generator creates get Boolean states and their own OR
		// function.
		connectNodes(exBN, riskSubNode, controlNodes,or);
		// Runs after connectNodes, so the expression covers the sub risk's parents as they stand
		// after factorising.
		createAndApplyComparitiveFunction(exBN, riskSubNode,or);
		linkObservations(m,s,fm);
		
		return riskSubNode;
	}

	
	/**
	 * Adds a control Bayesian network to represent a control. Adds a single control node to the extended network.
	 * @param m
	 * @param parentItem
	 * @param exBN
	 * @param fm
	 */
	private ExtendedNode addControl(Model m, MetaDataItem parentItem, ExtendedBN exBN,
			AbsaFamilyMember fm, List familyMembers, Map nodeConnections,Scenario s) throws Exception {
		
		/* create control node and add it to the extended BN */

		ExtendedNode controlNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),fm.getName());
		// The control node gets the two Boolean states but no function mode and no comparative
		// function; it is marked as a connectable input and is tied below to the control network's
		// output node.
		controlNode.createExtendedStates(booleanNames);
		controlNode.setConnectableInputNode(true);
		
		
		// Registered before createControlBN is called, because that method fetches this same map
		// and adds the control network's nodes to it.
		Map nodesCreated = new HashMap();
		nodesCreated.put(controlNode,ABSA_TYPE_CONTROL);
		nodeConnections.put(fm,nodesCreated);
		
		/* create control BN */
		ExtendedBN controlBN = createControlBN(m, parentItem, fm, familyMembers,nodeConnections,s);
		
		// actualFailureNode is the only node this code marks as a connectable output in the
		// control network, so it is the one expected first in this list.
		List outputNodes = controlBN.getOutputNodes();
		
		ExtendedNode outputNode = (ExtendedNode)outputNodes.get(0);
		
		// Pairs the control node in the business unit network with the output node of the control
		// network, using network ids and node ids.
		MessagePassingLinks mpl = new MessagePassingLinks(exBN.getId(), controlNode.getId(),controlBN.getId(),outputNode.getId());
		
		m.getMessagePassingLinks().add(mpl);
		
		controlNodeCount += 1;
		
		// Prints a running count of controls added across all business units.
		Environment.out().println("control node added: " + controlNodeCount);
		return controlNode;
		}
	
	private ExtendedBN createControlBN(Model m,MetaDataItem parent,AbsaFamilyMember fm,List familyMembers,Map nodeConnections,Scenario s) {
		
		try{
			// The control's item hangs under the sub risk's item; unlike createMDI items it gets
			// no bracketed type suffix, and it connects only to the new control network.
			MetaDataItem mdi = m.getMetaData().createNewMetaDataItem(
					(NameDescription)fm.getName().clone(), new MetaDataType());
			
			mdi.setParentId(parent.getId());
			parent.getChildren().add(mdi);
			
			ExtendedBN exBN = ExtendedBN.createExtendedBN(m);
			exBN.setName((NameDescription)fm.getName().clone());
			m.addExtendedBN(exBN, false);
			mdi.getConnExtendedBNList().addExtendedBN(exBN, true);
			
			
			/*
			 * Build up control network: control rating and control failure feed
			 * one connectable output node that represents the actual control failure.
			 */
			
			
			ExtendedNode actualFailureNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),
					new NameDescription("Actual " + fm.getName().getShortDescription() + " failure?",""));
			// Node names come from the control's short description, so a control named KYC check
			// yields Actual KYC check failure? and KYC check failure?.
			ExtendedNode controlFailure = exBN.createNewExtendedNode(BooleanEN.class.getName(),
					new NameDescription(fm.getName().getShortDescription() + " failure?",""));
			// The names Control Rating and Control Effectiveness must equal the
			// ABSA_NODE_TYPES_CONTROL entries, ignoring case, for the control columns to be linked
			// as observations.
			ExtendedNode controlRating = exBN.createNewExtendedNode(LabelledEN.class.getName(),
					new NameDescription("Control Rating",""));
			ExtendedNode controlEffectivness = exBN.createNewExtendedNode(LabelledEN.class.getName(),
					new NameDescription("Control Effectiveness",""));

			/* Create DataSets for NodeTypes*/
			DataSet ds = DataSet.createDataSet(new String[] {
					"Very High",
					"High",
					"Med",
					"Low",
					"Very Low",
					});
			
            controlRating.createExtendedStates(ds);
            // A single row, because Control Rating has no parents; its five values are weights in
            // the ratio 1:5:10:20:100 for Very High through Very Low.
            double[][]nptData2 = new double[1][0];
            nptData2[0] = new double[] { 1.0, 5.0, 10.0, 20.0, 100.0};
            List parents = new ArrayList();
            controlRating.setNPT(nptData2,parents,false);
            controlRating.setNptSynchronisedWithFormula(false);


    		// Starts in mode 1 and is switched to mode 0 below when the control has no issues.
    		controlFailure.setFunctionMode(1);
    		controlFailure.createExtendedStates(booleanNames);
            
    		// ds now holds the three effectiveness states; it is not reassigned again before
    		// createExtendedStates uses it for Control Effectiveness.
    		ds = DataSet.createDataSet(new String[] {
					"Red",
					"Yellow",
					"Green"
					});
   
			actualFailureNode.createExtendedStates(booleanNames);
			actualFailureNode.setConnectableOutputNode(true);

			/* Build up topology of the system */
			
			controlRating.addChild(actualFailureNode);
			// Control Rating and control failure both feed the actual failure node, and control
			// failure also feeds Control Effectiveness.
			controlFailure.addChild(actualFailureNode);
			controlFailure.addChild(controlEffectivness);

            // This is the map addControl stored for this control; adding to it makes all four
            // nodes visible to linkObservations and layoutCanvass under the control member.
            Map nodesCreated = (Map)nodeConnections.get(fm);
            
            nodesCreated.put(actualFailureNode, ABSA_TYPE_CONTROL);
            nodesCreated.put(controlFailure, ABSA_TYPE_CONTROL);
            // Rating and effectiveness are labelled Sub Node, which gives them the grey ellipse
            // template.
            nodesCreated.put(controlRating, ABSA_TYPE_CONTROL_SUBNODE);
            nodesCreated.put(controlEffectivness, ABSA_TYPE_CONTROL_SUBNODE);
            
    		// Issues under this control are looked up in the familyMembers list that was passed
    		// in.
    		List units = getAllFamilyMembersOfTypeWithSpecifiedParent(familyMembers,ABSA_TYPE_ISSUE,fm.getId());
    		List issuesAdded = new ArrayList();
    		for(int i = 0;i < units.size();i++){
    			
    			AbsaFamilyMember issueFM = (AbsaFamilyMember)units.get(i);
    			
    			// Issue nodes are built inside the control network, and each one becomes a parent
    			// of the control failure node.
    			ExtendedNode issueNode = addIssue(m,parent,exBN,issueFM,nodeConnections,s);
    			issueNode.addChild(controlFailure);
    			issuesAdded.add(issueNode);
    			
    		}
    		
    		// With at least one issue, control failure becomes an OR of its issue nodes; for
    		// example, issue nodes with connected ids 7 and 9 give the expression 7||9.
    		if(issuesAdded.size() > 0){
    			createAndApplyComparitiveFunction(exBN, controlFailure,or);
    		}
    		
    		// With no issues, control failure has no parents and is left in mode 0 with no
    		// comparative function.
    		if(issuesAdded.size() < 1){
    			controlFailure.setFunctionMode(0);
    		}

            // States are created before the table is set, so each row's three values line up with
            // Red, Yellow and Green in that order.
            controlEffectivness.createExtendedStates(ds);
			
          /* This conditional probability table is for the "Control Effectiveness" node.               */

            double[][] nptData = {
                             {0.0, 0.5, 0.5},
                             {0.09, 0.9, 0.0},
            				};

            parents = new ArrayList();
         
            parents.add(controlFailure);
            // Two rows, one per state of its single parent, control failure, with three values
            // each for the effectiveness states.
            controlEffectivness.setNPT(nptData, parents, false);
            controlEffectivness.setNptSynchronisedWithFormula(false);
    
		/* This conditional probability table is for the actual failure node.               */

            double [][] afnnptData = {
                            {1.0, 0.0},{0.1,0.9},
                            {1.0, 0.0},{0.2,0.8},
                            {1.0, 0.0},{0.5,0.5},
                            {1.0, 0.0},{0.8,0.2},
                            {1.0, 0.0},{0.9,0.1},
                           };

            // Ten rows cover the 5 × 2 combinations of Control Rating and control failure states,
            // each row giving two values for the Boolean states of the actual failure node.
            parents = new ArrayList();
            parents.add(controlRating);
            parents.add(controlFailure);
            actualFailureNode.setNPT(afnnptData, parents, false);
            actualFailureNode.setNptSynchronisedWithFormula(false);
            
    		// Links this control's observations, such as its Control Rating and Control
    		// Effectiveness values, to the matching nodes by name.
    		linkObservations(m,s,fm);
    		
			return exBN;
		}
		catch (ExtendedBNException ebne) {
			ebne.printStackTrace(Environment.err());
		}
		catch (Exception e) {
			e.printStackTrace(Environment.err());
		}

		// Returned after any failure, which is printed and swallowed; the output-node lookup on
		// the result in addControl then throws, and that exception propagates up through the build
		// methods.
		return null;
		
	}
	
	private ExtendedNode addIssue(Model m ,MetaDataItem parentItem, ExtendedBN exBN,AbsaFamilyMember fm,Map nodeConnections,Scenario s) throws Exception {

		// Builds five nodes inside the control network: Issue Rating and Issue Severity feed Issue
		// Serious?, which together with Action Plan feeds the issue node.
		ExtendedNode issueNode = exBN.createNewExtendedNode(BooleanEN.class.getName(),fm.getName());
		ExtendedNode issueSerious = exBN.createNewExtendedNode(BooleanEN.class.getName(),
				new NameDescription("Issue Serious?",""));
		ExtendedNode actionPlan = exBN.createNewExtendedNode(BooleanEN.class.getName(),
				new NameDescription("Action Plan",""));
		ExtendedNode issueRating = exBN.createNewExtendedNode(LabelledEN.class.getName(),
				new NameDescription("Issue Rating",""));
		ExtendedNode issueSeverity = exBN.createNewExtendedNode(LabelledEN.class.getName(),
				new NameDescription("Issue Severity",""));
		

		issueRating.addChild(issueSerious);
		issueSeverity.addChild(issueSerious);
		issueSerious.addChild(issueNode);
		actionPlan.addChild(issueNode);
		
		
		// Issue Rating states run Green, Yellow, Red, the reverse of the Control Effectiveness
		// order.
		DataSet ds = DataSet.createDataSet(new String[] {
				"Green",
				"Yellow",
				"Red"
				});

		issueRating.createExtendedStates(ds);
		
		ds = DataSet.createDataSet(new String[] {
				"Low",
				"Medium",
				"High"
				});
		
		issueSeverity.createExtendedStates(ds);
		
		ds = DataSet.createDataSet(new String[] {
				"No",
				"Yes",
				});

		// Issue Serious? uses the states No and Yes rather than the shared Boolean names.
		issueSerious.createExtendedStates(ds);
		
		// Nine rows, one per combination of the three rating and three severity states, each
		// giving the probabilities for No and then Yes.
		double[][] nptData = { 
                {0.9,0.1},
                {0.7,0.3},
                {0.5,0.5},
                {0.8,0.2},
                {0.4,0.6},
                {0.2,0.8},
                {0.6,0.4},
                {0.3,0.7},
                {0.0,1.00},
       };

		List parents = new ArrayList();
		parents.add(issueRating);
		parents.add(issueSeverity);
		issueSerious.setNPT(nptData,parents,false);
		issueSerious.setNptSynchronisedWithFormula(false);
		
		/* ACTION PLAN */
		
		ds = DataSet.createDataSet(new String[] {
				"Yes",
				"No",
				});
		
		// Action Plan has no parents, and no table is set for it here.
		actionPlan.createExtendedStates(ds);
		
		
		/* ISSUE NODE */
		
		issueNode.createExtendedStates(booleanNames);
		
		// Four rows cover the 2 × 2 combinations of Issue Serious? and Action Plan states, each
		// giving two values for Controlled and Failed.
		nptData = new double[][] { 
                {0.99,0.01},
                {0.9,0.1},
                {0.9,0.1},
                {0.0,1.0},
       };

		parents = new ArrayList();
		parents.add(issueSerious);
		parents.add(actionPlan);
		issueNode.setNPT(nptData,parents,false);
		issueNode.setNptSynchronisedWithFormula(false);

		// Issue, Issue Rating, Issue Severity and Action Plan have no canvas template, so
		// layoutCanvass leaves these nodes with their default look.
		Map nodesCreated = new HashMap();
		nodesCreated.put(issueNode,ABSA_TYPE_ISSUE);
		nodesCreated.put(issueSerious,ABSA_TYPE_ISSUE);
		nodesCreated.put(actionPlan,ABSA_NODE_TYPE_ACTION_PLAN);
		nodesCreated.put(issueRating,ABSA_NODE_TYPE_ISSUE_RATING);
		nodesCreated.put(issueSeverity,ABSA_NODE_TYPE_ISSUE_SEVERITY);
		
		// Stored before linkObservations, which reads this entry to match the issue's Issue
		// Rating, Issue Severity and Action Plan values to these nodes by name.
		nodeConnections.put(fm,nodesCreated);
		linkObservations(m,s,fm);
		return issueNode;
		
	}

	private void populateCanvassTemplateMap(){
		
        // Every template is 60 by 40; only the shape and fill colour vary by type.
        int width = 60;
        int height = 40;
        
        
        // Loss nodes are red ellipses.
        CanvassLabel nodeType = getLabelForTemplate(new Ellipse2D.Double(0,0,width,height),new Color(255, 48, 48));
        canvassTemplates.put(ABSA_TYPE_LOSSNODE,nodeType);
        
        // The three top levels share a rounded rectangle with corner arcs of 10, in three blue
        // shades that get darker from business unit to process to activity.
        nodeType = getLabelForTemplate(new RoundRectangle2D.Double(0,0,width,height,10,10),new Color(202, 225, 255));
        canvassTemplates.put(ABSA_TYPE_BUSINESS_UNIT,nodeType);

        nodeType = getLabelForTemplate(new RoundRectangle2D.Double(0,0,width,height,10,10),new Color(188, 210, 238));
        canvassTemplates.put(ABSA_TYPE_PROCESS,nodeType);

        nodeType = getLabelForTemplate(new RoundRectangle2D.Double(0,0,width,height,10,10),new Color(162, 181, 205));
        canvassTemplates.put(ABSA_TYPE_ACTIVITY,nodeType);
        
        // Risks and sub risks are ellipses in two close warm shades.
        nodeType = getLabelForTemplate(new Ellipse2D.Double(0,0,width,height),new Color(255, 222, 173));
        canvassTemplates.put(ABSA_TYPE_RISK,nodeType);

        nodeType = getLabelForTemplate(new Ellipse2D.Double(0,0,width,height),new Color(238, 207, 161));
        canvassTemplates.put(ABSA_TYPE_SUBRISK,nodeType);

        // Controls are plain rectangles.
        nodeType = getLabelForTemplate(new Rectangle2D.Double(0,0,width,height),new Color(255, 240, 220));
        canvassTemplates.put(ABSA_TYPE_CONTROL,nodeType);

        // Sub Node, used for control rating and effectiveness, is a light grey ellipse; no
        // template is added for Issue or for the issue node labels.
        nodeType = getLabelForTemplate(new Ellipse2D.Double(0,0,width,height),new Color(230,230,230));
        canvassTemplates.put(ABSA_TYPE_CONTROL_SUBNODE,nodeType);

	}
	


	/**
	 * Factorises out parent child relationship and creates any nodes needed. Applies a given comparative function 
	 * to each of the created nodes. 
	 * @param exBN
	 * @param childNode
	 * @param parentNodes
	 * @param function
	 */
	private void connectNodes(ExtendedBN exBN,ExtendedNode childNode,List parentNodes,String function) throws Exception {
		
		// The generator returns the nodes it created. Each of them gets Boolean states and mode 1
		// before its comparative function is built, and that function reads its parents, so the
		// generator's links must already be in place.
		List newNodes =FactorisedBNGenerator.factorisedBetweenParentAndChildren(exBN,
				childNode, parentNodes, FACTORISATION_LEVEL);
		
		for(int i = 0;i < newNodes.size();i++){
			
			ExtendedNode exNode = (ExtendedNode)newNodes.get(i);
			exNode.setFunctionMode(1);
			exNode.createExtendedStates(booleanNames);			
			
			createAndApplyComparitiveFunction(exBN, exNode,function);
			
		}
	}
	/**
	 * Creates a Label that represents a CanvassObject that is an node - stereotyped with a given shape and colour 
	 * for presentation on a canvass.
	 * @param s
	 * @param c
	 * @return
	 */
	private CanvassLabel getLabelForTemplate(Shape s,Color c) {
		
        // Every shape populateCanvassTemplateMap passes in is a RectangularShape, so the cast
        // holds; any other Shape would throw ClassCastException. The label text is left empty.
        CanvassLabel defaultNode = new CanvassLabel("",(RectangularShape)s);
        defaultNode.setFilled(true);
        defaultNode.setFillColour(c);
        return defaultNode;
		
	}
	
	/* Loops through all the extended BNs in a given model and layout canvass
	 * @param mmf
	 */
	private void layoutAllCanvass(MinervaMainFrame mmf) {
		
		Model m = mmf.getCurrentModel();
		// Covers every network in the model, both business unit and control networks.
		List extendedBNs = m.getExtendedBNList().getExtendedBNs();

		for(int i = 0;i < extendedBNs.size();i++){
			
			ExtendedBN exBN = (ExtendedBN)extendedBNs.get(i);
			// Each network's view is configured and then styled from the whole of createdNodes,
			// not only from that network's own nodes.
			BNViewDC bnView = (BNViewDC)mmf.getRightPane().getGraphicalViewManager().configureForObject(m,exBN);
			layoutCanvass(bnView);
			
		}
		
	}

	/**
	 * Goes through all the nodes in a given Extended BN and sets 
	 * there stereotype for presentation on the CanvassObjects on the 
	 * given BNViewDC
	 * @param bnView
	 */
	private void layoutCanvass(ViewDC bnView) {
		
		// Walks every member's node map, whichever network the nodes belong to.
		Set entrySet = createdNodes.entrySet();
		
		for(Iterator iterator = entrySet.iterator(); iterator.hasNext(); ){
			  Map.Entry nodes = (Map.Entry)iterator.next();
			  
			  Collection nodeTypeMappings = ((Map)nodes.getValue()).entrySet();
			  Iterator iterator2 = nodeTypeMappings.iterator();
			  
			  while(iterator2.hasNext()){
				  
				  Map.Entry nodeTypeMapping = (Map.Entry)iterator2.next();
				  
				  ExtendedNode node = (ExtendedNode)nodeTypeMapping.getKey();
				  String type = (String)nodeTypeMapping.getValue();
				  
				  // A null template means the label has no entry, as for Issue or Action Plan.
				  CanvassObject template = (CanvassObject)canvassTemplates.get(type);
				  CanvassObject nodeCanvassObject = bnView.getFirstCanvassObjConnectedToObject(node);
				  

				  // Nodes without a canvas object in this view, or without a template, are
				  // skipped; shape syncing is turned on before the look is linked to the shared
				  // template.
				  if((nodeCanvassObject != null) && (template != null)){
					  nodeCanvassObject.setSyncShape(true);
					  nodeCanvassObject.linkAstheticsToCanvassObject(template);
				  }
			  }
			  
		 }
		
	}
	

	 /**
	  * Creates a questionnaire for every MetaDataItem & corrresponding extended bn
	  * @param m
	  */
	 private void setupQuestions(Model m) {
		 
		 MetaData metaData = m.getMetaData();
		 // Caches one questionnaire per network so that items connected to the same network share
		 // it. For example, a business unit item and its process item both connect the business
		 // unit network: the first visit creates the questionnaire and adds it to the model, and
		 // the second only connects it.
		 Map exBNMap = new HashMap();
		 
		 Iterator metaDataItems = metaData.getAllMetaDataItems();
		 
		 while(metaDataItems.hasNext()){
			 
				MetaDataItem mdi = (MetaDataItem)metaDataItems.next();
				 List exBNs = mdi.getConnExtendedBNList().getExtendedBNs();
				 for(int j = 0;j < exBNs.size();j++){
					 
					 ExtendedBN exBN = (ExtendedBN)exBNs.get(j);
					 
					 Questionnaire q = (Questionnaire)exBNMap.get(exBN);
					 if(q != null){
						 // A cached questionnaire is connected to this item without being added to
						 // the model a second time.
						 mdi.getConnQuestionnaireList().addQuestionnaire(q);
					 }
					 else{
						 q = Model.createQuestionnaireFromExtendedBN(exBN);
						 m.addQuestionnaire(q);
						 mdi.getConnQuestionnaireList().addQuestionnaire(q);
						 exBNMap.put(exBN,q);
					 }
					 
				 }
		 }
		 }
	 
	 
	 /**
	  * Takes all the observations related to a familiy member and connects 
	  * them to the nodes in the system.
	  * @param fm
	  */
	 private void linkObservations(Model m,Scenario s,FamilyMember fm) {
		 
		// Both lookups use the member object as key. Every caller stores the member's createdNodes
		// entry first; a member with observations but no entry would fail at releventNodes.
		List observations = (List)observationMap.get(fm);
		Map releventNodes = (Map)createdNodes.get(fm);

		
		// A member without observations links nothing.
		if(observations != null){

		 for(int i = 0;i< observations.size();i++){

			 Observation o = (Observation)observations.get(i);
			 String nodeName = o.getDataSet().getName().getShortDescription();
	
			 
			 Set nodeSet = releventNodes.entrySet();
	
			 Iterator iter = nodeSet.iterator();
			 while(iter.hasNext()){
				 
				 Map.Entry mapEntry = (Map.Entry)iter.next();
				 ExtendedNode exNode = (ExtendedNode)mapEntry.getKey();
				 
				 // Matches the observation's DataSet name, one of the ABSA_NODE_TYPES names,
				 // against node short descriptions ignoring case, so a Control Rating value lands
				 // on the node named Control Rating.
				 if(exNode.getName().getShortDescription().equalsIgnoreCase(nodeName)){
					 
					 Observation connectedOb = linkObservationToNode(m,o,exNode);
					 
					 // Only observations that matched a state, or that belong to Action Plan,
					 // reach the scenario.
					 if(connectedOb != null){
						 s.addObservation(connectedOb,true);
					 }
				 }
					 
			 }
			 
		 }
		}
	 }
	 
	 private Observation linkObservationToNode(Model m, Observation o,ExtendedNode exNode) {
		 
		 
		 // These connection fields are set on the observation before any matching, so they stay
		 // set even when the method returns null.
		 ExtendedBN exBN =  m.getExtendedBNForNode(exNode);
		 
		 o.setConnExtendedBNId(exBN.getId());
		 o.setConnExtendedNodeId(exNode.getId());
		 o.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_SHORT_ANSWER);
		 o.setNumExNodeStatesWhenCreated(exNode.getExtendedStates().size());
		 o.setUniqueExNodeIdWhenCreated(exNode.getConnNodeId());
		 
		 

		 
		 // Observations made by createObservations hold one data point, so only the first is read.
		 List dps = o.getDataSet().getDataPoints();
		 if(dps.size() > 0 ){
			 DataPoint dp = (DataPoint)dps.get(0);
			 
			 // The value is trimmed and compared with trimmed state names ignoring case, so a cell
			 // value of "Med " matches the control rating state Med.
			 String dpName = dp.getLabel().trim();
			 
			 // The raw value is kept as a note on the node whether or not it matches a state.
			 Note n = new Note("Observation imported during generation: ", dp.getLabel());
			 exNode.getNotes().addNote(n);
			 
			 
			 for(int i = 0;i < exNode.getExtendedStates().size();i++){
				 
				ExtendedState exState =  (ExtendedState)exNode.getExtendedStates().get(i);
				
				String stateName = exState.getName().getShortDescription().trim();
	
				if(stateName.equalsIgnoreCase(dpName)){
					// On a match, the data point records the state's id and the observation is
					// returned for the scenario.
					dp.setConnObjectId(exState.getId());
					return o;
				 }
			 }

			 // Action Plan values that match neither Yes nor No are still kept: a non-empty value
			 // sets the connected id to 0, and one that trims to nothing sets it to 1.
			 if(exNode.getName().getShortDescription().equalsIgnoreCase(this.ABSA_NODE_TYPE_ACTION_PLAN)){
				 
				 if(dpName.length() > 0 ){
					 dp.setConnObjectId(0);
				 }
				 else{
					 dp.setConnObjectId(1);
				 }
				 return o;
			 }
			 
		 }
		 // Returned when there is no data point, or when the value matched no state on a node
		 // other than Action Plan.
		 return null;
	 }

	 
	private void createAndApplyComparitiveFunction(ExtendedBN exBN,ExtendedNode exNode,String comparitiveString) {
		
		try{
			// The expression is built from the node's current parents, so all of its links must be
			// made before this call.
			List parentNodes =exBN.getParentNodes(exNode);
			
			String functionString = "";

			String addcomparative = "";
			// Joins parents' connected node ids with the given operator: parents with ids 12, 15
			// and 20 with or give 12||15||20, and a single parent gives just its id.
			for(int i = 0;i< parentNodes.size();i++){
				
				ExtendedNode parentExNode = (ExtendedNode)parentNodes.get(i);
				functionString += addcomparative + parentExNode.getConnNodeId();
				addcomparative = comparitiveString;
			}
			
			List paramterList = new ArrayList();
			paramterList.add(functionString);
			
			// The generator gets the comparative function, the node records it as its current
			// function, and the node's table is then generated from it.
			NPTGenerator mfc = new NPTGenerator(exBN,exNode);
			
		
			mfc.setFunctions(Comparative.displayName,paramterList);
			exNode.setCurrentNodeFunction(new ExtendedNodeFunction(Comparative.displayName,paramterList,1));		
			mfc.generateNPT(true, false, false, false);
		}
		catch (NPTGeneratorException e) {
			// Generator, evidence and network errors are printed and swallowed; the build carries
			// on with the node as it stands.
			e.printStackTrace(Environment.err());
		}
		catch (InconsistentEvidenceException e) {
		e.printStackTrace(Environment.err());
		}
		catch (ExtendedBNException e) {
			e.printStackTrace(Environment.err());
		}
		catch (NPTGeneratorInsufficientStateRangeException e) {
			e.printStackTrace(Environment.err());
		}
		
	}

	
	
	public void loadModelData(String filename,List familyMembers,Map observations)
	{
		try{
			// Reads the file line by line until readLine returns null.
			BufferedReader br = new BufferedReader(new FileReader(filename));
			  
		
			String currentLine = br.readLine();
			
			while (currentLine != null) {
				
				if(currentLine.equalsIgnoreCase("Personal Financial Services,Sell Offerings,Manage customer relations,PROCESS,Methodology & Modelling,PFS7.6-CDI results2,Med ,Blue,,Blue")){
					int i = 4;
				}
				
				// Quoted cells may contain commas; AbsaStringTokenizer keeps them inside one
				// token.
				AbsaStringTokenizer st = new AbsaStringTokenizer(currentLine, TOKEN_SEPERATOR);
				
				// A row needs at least 7 + 2 + 3 = 12 cells, the most the loop below can take;
				// shorter rows are skipped silently.
				if(st.countTokens() >= (ABSA_HIERARCRY.length + ABSA_NODE_TYPES_CONTROL.length + ABSA_NODE_TYPES_ISSUE.length)){
					
					// parentAFM holds the last non-empty level seen in this row, so each member
					// hangs under the nearest filled cell to its left; if every cell to its left
					// is empty, the member goes to the root with parent -1.
					AbsaFamilyMember parentAFM = null;
					
					for(int i = 0;i < ABSA_HIERARCRY.length;i++){
					
						String curToken = st.nextToken();
						
						// Empty cells come back as null between two commas, or as an empty string
						// at the end of the line, hence both tests.
						if(curToken != null && curToken.length() > 0){
							
							// Finds or makes the member at level i under parentAFM, so two rows
							// starting Retail,Sales share one Retail member and one Sales member.
							AbsaFamilyMember tmpParentAFM = createAbsaFamilyMember(curToken,parentAFM,i,familyMembers);
							
							// The control and issue observation columns come straight after their
							// hierarchy cell and are taken from the same tokenizer, so the token
							// order differs from the plain column count. They become observations
							// only when that cell is non-empty.
							if(ABSA_HIERARCRY[i].equalsIgnoreCase(ABSA_TYPE_CONTROL)){
								StringBuffer sb = new StringBuffer();
							
								for(int j = 0;j < ABSA_NODE_TYPES_CONTROL.length;j++){
									String tmp = st.nextToken();
									
								
									if(tmp != null){
										sb.append(tmp);
									}
									// A separator is added between values even when a value is
									// null, which keeps positions; two empty cells become a lone
									// comma, which still splits into two tokens and so yields no
									// observations.
									if(j < (ABSA_NODE_TYPES_CONTROL.length -1)){
										sb.append(TOKEN_SEPERATOR);
									}
								}
								
								// For a row Retail,Sales,Onboarding,Fraud,Identity,KYC
								// check,Med,Red,... the two cells after KYC check are rejoined as
								// Med,Red and become Control Rating Med and Control Effectiveness
								// Red observations on the KYC check member.
								createObservations(observations,sb.toString(),tmpParentAFM,ABSA_NODE_TYPES_CONTROL);
								
							}
							else if(ABSA_HIERARCRY[i].equalsIgnoreCase(ABSA_TYPE_ISSUE)){
								StringBuffer sb = new StringBuffer();
							
								for(int j = 0;j < ABSA_NODE_TYPES_ISSUE.length;j++){
									String tmp = st.nextToken();
									
								
									if(tmp != null){
										sb.append(tmp);
									}
									if(j < (ABSA_NODE_TYPES_ISSUE.length -1)){
										sb.append(TOKEN_SEPERATOR);
									}
								}
								
								// Issue columns are handled the same way; for example Red,High,Yes
								// gives Issue Rating, Issue Severity and Action Plan observations
								// on the issue member.
								createObservations(observations,sb.toString(),tmpParentAFM,ABSA_NODE_TYPES_ISSUE);
								
							}
							parentAFM = tmpParentAFM;
						}
						else if(ABSA_HIERARCRY[i].equalsIgnoreCase(ABSA_TYPE_CONTROL)){
							// An empty Control cell still has its control columns, which are skipped.
							for(int j = 0;j < ABSA_NODE_TYPES_CONTROL.length;j++){
								st.nextToken();
							}
						}
					}
				}
			    currentLine = br.readLine();
			}
			
			List parentIds = new ArrayList();
			
			// The linking and printing below read the absaFamilyMembers and observationMap fields,
			// not the parameters, so they see the parsed rows when, as in main, those fields are
			// passed in.
			for(int i = 0;i < absaFamilyMembers.size();i++){
				
				AbsaFamilyMember afm = (AbsaFamilyMember)absaFamilyMembers.get(i);
				parentIds.add(new Integer(afm.getParentId()));
			}
			
			// This class never adds to a member's children list itself, and the tree printout
			// below walks those lists, so the linking step comes first.
			FamilyProcessor.linkFamilyMembers(absaFamilyMembers,parentIds);
			
			// Roots are the members with parent id -1.
			List roots = new ArrayList();
			for(int i = 0;i < absaFamilyMembers.size();i++){
				
				AbsaFamilyMember afm = (AbsaFamilyMember)absaFamilyMembers.get(i);
				
				if(afm.getParentId() == -1){
					
					roots.add(afm);
				}
			}
			
			printFamilyTree(roots,"");
			
			Set fms = observationMap.keySet();
			Iterator j = fms.iterator();
			while(j.hasNext()){
				
				AbsaFamilyMember fm = (AbsaFamilyMember)j.next();
				
				List obs = (List)observationMap.get(fm);

				// Debug listing: each member's dotted path, followed by its observation names and
				// values.
				Environment.out().println(getFullPath(fm,familyMembers));
				
				for(int i = 0;i < obs.size();i++){
					
					Observation o = (Observation)obs.get(i);
					
					Environment.out().print(o.getDataSet().getName().getShortDescription());
					// Each stored observation holds exactly one data point, made in
					// createObservations.
					DataPoint dp = (DataPoint)o.getDataSet().getDataPoints().get(0);
					Environment.out().println(" - " + dp.getLabel());
						
				}
				Environment.out().println("");

			}
			
			// Listeners hear of success only after the whole file is read. Any exception instead
			// fires the failure event and leaves whatever was parsed so far in the list and map.
			fireMinervaLoadModelDataSucceeded("Loading Model Data succeeded.");
			}
		catch(Exception e)
		{
			e.printStackTrace(Environment.err());
			fireMinervaLoadModelDataFailed("Loading Model Data failed: "
					+ GenericHelper.getStackTraceAsString(e));
		}
	
	}
	
	private AbsaFamilyMember createAbsaFamilyMember(String curToken,AbsaFamilyMember parentAFM,int hierarchyLevel,List familyMembers) {
		
		// A member is reused when one with the same name, ignoring case, sits under the same
		// parent. Otherwise a new one gets the next id, parent -1 at the root, and its type from
		// the hierarchy level.
		AbsaFamilyMember exists = getAbsaFamilyMember(curToken,parentAFM,familyMembers);
		
		if (exists == null){
			int parID;
			
			if(parentAFM == null){
				parID = -1;
			}
			else{
				parID = parentAFM.getId();
			}
			
			AbsaFamilyMember newAFM = new AbsaFamilyMember(allocateFamilyMemberID(),parID,curToken,hierarchyLevel);
			familyMembers.add(newAFM);
			return newAFM;
		}
		else{
			return exists;
		}
		
	}

	/**
	 * Gets the allready created AbsaFamily member with a given name - 
	 * also checks to see if they share the same parent hierarcry
	 * @param shortname
	 * @param parentAFM
	 * @param familyMembers
	 * @return
	 */
	private AbsaFamilyMember getAbsaFamilyMember(String shortname,AbsaFamilyMember parentAFM,List familyMembers) {

		for(int i = 0;i < familyMembers.size();i++){
		
			AbsaFamilyMember afm = (AbsaFamilyMember)familyMembers.get(i);
			
			// Returns the first match in list order whose parent chain agrees.
			if(afm.getName().getShortDescription().equalsIgnoreCase(shortname)){ 
				
				if(shareSameParentHierarcry(afm,parentAFM,familyMembers)){
					return afm;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns an absa family member, given an ID
	 * @param id
	 * @param familyMembers
	 * @return
	 */
	private AbsaFamilyMember getAbsaFamilyMember(int id,List familyMembers) {
		for(int i = 0;i < familyMembers.size();i++){
		
			AbsaFamilyMember afm = (AbsaFamilyMember)familyMembers.get(i);
			
			// Ids start at zero, so an id of -1 finds nothing and returns null, which
			// shareSameParentHierarcry relies on to stop at the root.
			if(afm.getId() == id){ 
				return afm;
			}
		}	
		return null;
	}

	/**
	 * Determines if a family member sits directly under the given parent, comparing
	 * their ancestors recursively up to the root.
	 * @param afm
	 * @param parentAFM
	 * @param familyMembers
	 * @return
	 */
	private boolean shareSameParentHierarcry(AbsaFamilyMember afm, AbsaFamilyMember parentAFM,List familyMembers) {
		// Two roots match: afm has no parent and no parent is expected.
		if(afm.getParentId() == -1 && parentAFM == null){
			return true;
		}
		else{
			// Moves both arguments one level up: afm becomes the parent itself and parentAFM
			// becomes its own parent. For afm with parent 4, member 4 with parent 1, and member 1
			// a root: the ids match, then member 4 is checked against member 1, then member 1
			// against null, which ends in true.
			if(parentAFM != null && afm.getParentId() == parentAFM.getId()){
				AbsaFamilyMember newafm = getAbsaFamilyMember(afm.getParentId(),familyMembers);
				AbsaFamilyMember newparentAFM = getAbsaFamilyMember(parentAFM.getParentId(),familyMembers);
				return shareSameParentHierarcry(newafm,newparentAFM,familyMembers);
			}
			else{
				// Any parent mismatch, or a root afm compared with a non-null parent, gives false.
				return false;
			}
		}
		
	}
	
	/**
	 * Given a csv string, a leaf family member and an array of node types 
	 * loads observations. Loaded observations are indexed by the familymembers that they are 
	 * associated with..
	 * @param observations
	 * @param observationData
	 * @param leafFM
	 * @param absaTypes
	 */
	private void createObservations(Map observations,String observationData, AbsaFamilyMember leafFM,String[] absaTypes) {
		AbsaStringTokenizer st = new AbsaStringTokenizer(observationData, TOKEN_SEPERATOR);
		
		// The value string must split into exactly one token per type name; otherwise nothing is
		// stored for this member from this row.
		if(st.countTokens() == absaTypes.length){
			
			List obs = new ArrayList();
			
			// countTokens returns the fixed total, not the number remaining, so this loop visits
			// every position exactly once.
			for(int i = 0;i < st.countTokens();i++){
				
				String actualOb = st.nextToken();
				
				// Only non-empty values become observations. Position i picks the node name, so
				// Med in the first control position is named Control Rating.
				if(actualOb != null && actualOb.length() > 0){
					
					String nodeName = absaTypes[i];
					
					DataSet ds = new DataSet(new NameDescription(nodeName, nodeName),-1);
					// One data point carrying the raw cell value as its label.
					ds.addDataPoint(new DataPoint(actualOb,1.0,-1));
					
					// Each observation takes the next tempConnNodeID.
					Observation observation = new Observation(-1,tempConnNodeID,-1,ds,Observation.OBSERVATION_TYPE_SHORT_ANSWER,"","",0);
					tempConnNodeID++;
					
					obs.add(observation);
					
				}
			}
			
			if(obs.size() > 0){
				// Replaces any earlier list for the member, so when a member appears on several
				// rows, the last row with a value wins.
				observations.put(leafFM,obs);
			}
			
		}
		
	}

	/**
	 * Returns family member's name, plus the names of all its parents, to assist debugging
	 * @param fm
	 * @param familyMembers
	 * @return
	 */
	private StringBuffer getFullPath(AbsaFamilyMember fm,List familyMembers) {
		
		StringBuffer path = new StringBuffer();
		
		
		// Recurses to the root first, so names read from root to leaf, each followed by the
		// separator, for example Retail.Sales.Onboarding. for an activity.
		if(fm.getParentId() == -1){
			path.append(fm.getName().getShortDescription());
			path.append(PATH_SEPERATOR);
			return path;
		}
		else{
			
			AbsaFamilyMember parent = getAbsaFamilyMember(fm.getParentId(),familyMembers);
			path.append(getFullPath(parent,familyMembers));
			path.append(fm.getName().getShortDescription());
			path.append(PATH_SEPERATOR);
			return path;
		}
	}

	/**
	 * Prints out full hierarcry of family members for debugging purposes
	 * @param famMembers
	 * @param indent
	 */
	private void printFamilyTree(List famMembers, String indent) {
		
		for(int i = 0;i < famMembers.size();i++){
			
			AbsaFamilyMember afm = (AbsaFamilyMember)famMembers.get(i);
			
			Environment.out().println(indent + afm.getName().getShortDescription());
			
			// Each level adds three spaces of indent.
			String newIndent = indent + "   ";
			
			printFamilyTree(afm.getChildren(),newIndent);
		}
	}
	/**
	 * Cleans up the minerva session, removing any models in existence
	 */
	public void clean(){
		
		// Needs mf from initialise.
		mf.closeModel();
		
	}
	
	/**
	 * Brings the Minerva framework to the front if it is in existence
	 */
	public void activate(){
		
		// Needs mf from initialise.
		mf.setVisible(true);
		
	}
	
	/**
	 * Hides the Minerva framework if it is in existence
	 */
	public void deactivate(){
		
		// Needs mf from initialise.
		mf.setVisible(false);
		
	}
	
	/**
	 * Destroys the Minerva framework if it is in existence
	 */
	public void destroy(){
		
		// Only drops the reference; no method is called on the frame here.
		mf = null;
		
	}
	
	/**
	 * Saves the Minerva framework's current model with the current date and time as its name
	 */
	public void saveModel(){
		
		try{
			
			// The name has the form year-month-day_hour-minute-second with no zero padding; the
			// month has 1 added because Calendar months count from zero.
			Calendar c = Calendar.getInstance();
			
			String file2save = new String();
			file2save += c.get(Calendar.YEAR) + "-";
			file2save += (c.get(Calendar.MONTH) + 1) + "-";
			file2save += c.get(Calendar.DAY_OF_MONTH) + "_" ;
			file2save += c.get(Calendar.HOUR_OF_DAY) + "-";
			file2save += c.get(Calendar.MINUTE) + "-";
			file2save += c.get(Calendar.SECOND);
			

			
			mf.simpleSave(file2save);
			// Only the success event carries the file name to listeners.
			fireMinervaSaveModelSucceeded("Model successfully saved.", file2save);
		}
		catch(Exception e){
            e.printStackTrace(Environment.err());
            fireMinervaSaveModelFailed("Model Save failed: "
                        + GenericHelper.getStackTraceAsString(e));
			
		}

	}
	
	public void exit(){
		
		// Ends the JVM with status 0; main calls this after saving when -s is not given.
		System.exit(0);
		
	}

	private int allocateFamilyMemberID(){
		// Returns the current value and then advances it, so the first member gets id 0.
		int current = NEXT_ALLOCATED_MEMBER_ID;
		NEXT_ALLOCATED_MEMBER_ID++;
		return current;
	}
	
	/**
	 * An inner class, so its constructor can read the enclosing instance's ABSA_HIERARCRY. It does
	 * not override equals or hashCode, so map lookups by member use object identity.
	 */
	public class AbsaFamilyMember implements FamilyMember{
		
		private int id = 0;
		private String stringID = "";
		private NameDescription name = null;
		private String type = null;
		private int parentId = -1;
		private int horizonID = -1;
		
		private List children = new ArrayList();
		
		public AbsaFamilyMember(){
			
		}
		/**
		 * hierarcry indexes ABSA_HIERARCRY from 0 to 6, and a value out of range throws
		 * ArrayIndexOutOfBoundsException; the name fills both the short and the long description.
		 */
		public AbsaFamilyMember(int id,int parentID,String name,int hierarcry){
			
			this.id = id;
			this.parentId = parentID;
			this.name = new NameDescription(name,name);
			this.type = ABSA_HIERARCRY[hierarcry];
			this.children = new ArrayList();
		}
		public void setChildren(List children) {
			this.children = children;
		}

		public List getChildren() {
			return children;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}
		
		public int getParentId() {
			return parentId;
		}
		
		public int getId() {
			return id;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		
		public NameDescription getName() {
			return name;
		}

		public void setName(NameDescription name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getHorizonID() {
			return horizonID;
		}

		public void setHorizonID(int horizonID) {
			this.horizonID = horizonID;
		}

		public String getStringID() {
			return stringID;
		}

		public void setStringID(String stringID) {
			this.stringID = stringID;
		}
		
		public String toString(){
			
			return (name.getShortDescription());
		}
		
	}
	
	/**
	 * Splits the whole line in its constructor into a token list, which nextToken then hands out
	 * in order.
	 */
	public class AbsaStringTokenizer {

		  private int currentPosition = 0;
		  
		  private List tokens = new ArrayList();
		  
		  private String str;
		  private char delim;
	    
		  public AbsaStringTokenizer(String str, String delim) {
		        this.str = str;
		        // Only the first character of delim is used.
		        this.delim = delim.charAt(0);


			    
		        char[] allChars = str.toCharArray();
		        
		        int startTok = 0;
		        int endTok = 0;
		        
		        boolean processTokens = true;
		        
			    for(int i = 0;i < allChars.length;i++){
			    	
			    	char currentChar = allChars[i];
			    	
			    	// A delimiter ends a token only when it falls outside double quotes.
			    	if((currentChar == this.delim) && (processTokens)){
			    		
			    		endTok = i;
			    		
			    		// Two delimiters in a row add null, not an empty string.
			    		if(startTok == endTok){
			    			tokens.add(null);
			    		}
			    		else{
			    			tokens.add(str.substring(startTok, endTok));
			    		}
			    		
			    		startTok = i + 1;
			    	}
			    	else if (currentChar == '\"'){
			    		 if (processTokens) {    // If this is the start of the string, we're in a string.
			    	        processTokens = false;
			    	      } else {  // In this case, it's the end of the string, so we're not.
			    	        processTokens = true;
			    	      }
			    		
			    	}
			    	
			    }
			    // The tail after the last delimiter is always added, as an empty string when the
			    // line ends with a delimiter, so n delimiters outside quotes give n + 1 tokens.
			    // Quote characters stay in the tokens: for a,"b,c",,d the tokens are a, "b,c",
			    // null and d.
			    tokens.add(str.substring(startTok));
		      
		  }
		  
		  public String nextToken(){

			  String toReturn;
			  // Reading past the end throws IndexOutOfBoundsException; callers check countTokens
			  // before reading.
			  toReturn = (String)tokens.get(currentPosition);
	
			 currentPosition++;
		     return toReturn;
		  }

		  public int countTokens(){
		   
		   	// The total number of tokens, unchanged by nextToken.
		   	return tokens.size();
		     
		  }
		  
		  public boolean hasMoreTokens() {
		      if (currentPosition < tokens.size()){
		       	return true;
		      }
		      else{
		       	return false;
		      }
		  }
	}
	
    public synchronized void addAbsaAMAListener(AbsaAMAListener al)
    {
        // A listener already in the list, by equals, is not added again.
        if (absaListeners.contains(al))
        {
            return;
        }

        absaListeners.add(al);
    }

    
    public synchronized void removeAbsaAMAListener(AbsaAMAListener al)
    {
        absaListeners.remove(al);
   }

    void fireMinervaInitSucceeded(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            // Copies the list under the lock and notifies outside it, so a listener may add or
            // remove listeners during dispatch without changing this round; with no listeners, no
            // event is built. Every fire method below follows the same steps.
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaInitSucceeded(me);
        }
    }
    
    void fireMinervaInitFailed(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaInitFailed(me);
        }
    }
    
   
    
    void fireMinervaLoadModelDataSucceeded(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaLoadModelDataSucceeded(me);
        }
    }
    
    void fireMinervaLoadModelDataFailed(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaLoadModelDataFailed(me);
        }
    }
    
    
    void fireMinervaSaveModelSucceeded(String message, String filename)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        // The only event here built with a file name as well as a message.
        AbsaAMAEvent me = new AbsaAMAEvent(this,message, filename);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaSaveModelSucceeded(me);
        }
    }
    
    
    void fireMinervaSaveModelFailed(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaSaveModelFailed(me);
        }
    }
    
    
    
    
    /**
     * Notifies minervaBuildModelSucceeded using the same copy-then-notify steps.
     */
    void fireMinervaBuildModelSucceeded(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaBuildModelSucceeded(me);
        }
    }
    
    
    /**
     * Notifies minervaBuildModelFailed using the same copy-then-notify steps.
     */
    void fireMinervaBuildModelFailed(String message)
    {
        java.util.ArrayList copyAbsaListeners;

        synchronized (this)
        {
            copyAbsaListeners = (java.util.ArrayList)absaListeners.clone();
        }

        int size = copyAbsaListeners.size();

        if (size == 0)
        {
            return;
        }

        AbsaAMAEvent me = new AbsaAMAEvent(this,message);

        for (int i = 0;i < size;i++)
        {
            AbsaAMAListener listener = (AbsaAMAListener)copyAbsaListeners.get(i);
            listener.minervaBuildModelFailed(me);
        }
    }
    
}
