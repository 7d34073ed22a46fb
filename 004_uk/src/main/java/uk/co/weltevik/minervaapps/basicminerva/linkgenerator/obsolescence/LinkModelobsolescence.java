package uk.co.weltevik.minervaapps.basicminerva.linkgenerator.obsolescence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.singularsys.jep.JepException;

import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.metadata.MetaDataType;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.FactorisedBNGenerator;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModel;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModelException;

/**
 * This class links the BNs used in the obsolescence project.
 */
public class LinkModelobsolescence extends LinkModel{

	private static String MDI_TYPE_OPTION = "option";
	private static String MDI_TYPE_COMPOSITE_OPTION = "composite option";  //linking for composite options is not implemented yet

	private static String MDI_TYPE_COMPONENT = "component";

	//names of the BNs expected under option and component items
	private static String EXTENDEDBN_TYPE_BOARD_INFO = "Board Information";
	private static String EXTENDEDBN_TYPE_BOARD_AVAILABILITY = "Availability";
	private static String EXTENDEDBN_TYPE_BOARD_TOTAL_COSTS = "Total Costs";
	private static String EXTENDEDBN_TYPE_BOARD_REPLACEMENT_COSTS = "Replacement Costs";

	private static String EXTENDEDBN_TYPE_COMPONENT_GENERAL = "General";
	private static String EXTENDEDBN_TYPE_COMPONENT_STORAGE_COSTS = "Storage Costs";

	Model model = null;
	
	//a list of lists of MessagePassingLinks objects
	List messagePassingLinksList = null;

	List aggregationBNsForCompositeOption = new ArrayList();
	List aggregationBNAvailabilityOutputNodesForCompositionOption = new ArrayList();
	List aggregationBNCostsOutputNodesForCompositionOption = new ArrayList();
	
	/**
	 * Constructor
	 * 
	 * @param model a minerva model
	 */
	public LinkModelobsolescence (Model model) {
		super();
		this.model = model; 
	}
	
	/**
	 * generates the links.  Calls the methods to link each required BN.
	 */
	@Override
	public void linkBNs() throws  LinkModelException, MinervaRangeException, ExtendedBNException, InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException{

		//need to delete all dynamic bns
		try{
			// A ModelException while removing the previous run's aggregation BNs is swallowed, so
			// linking goes on even if some old dynamic BNs remain in the model.
			removeDynamicExtendedBNs();
		}catch(ModelException me){
		}
		
		// This list is never read.
		List entries = new ArrayList();
		
		//a list of lists of MessagePassingLinks objects
		messagePassingLinksList = new ArrayList();

		//get the root of the tree and iterate down through each level
		MetaData md = model.getMetaData();
		MetaDataItem obsolesenceroot = md.getRootMetaDataItem();

		//get the options
		List optionMetaDataItems = obsolesenceroot.getChildren();
		for (int i = 0; i < optionMetaDataItems.size(); i++) {
			MetaDataItem optionMDI = (MetaDataItem)optionMetaDataItems.get(i);
			MetaDataType mdiType = optionMDI.getType();
			
			//some options may be composite
			if (mdiType.getName().getShortDescription().equalsIgnoreCase(MDI_TYPE_OPTION)) {
				linkOption(optionMDI);
			}else if (mdiType.getName().getShortDescription().equalsIgnoreCase(MDI_TYPE_COMPOSITE_OPTION)) {
				// A composite option only prints a message, so none of its BNs get links.
				System.out.println("The composite option linking has not been implemented.  Needs specification.");
			}else{
				throw new LinkModelException("The item found under the root of the tree is not the required \"Option\" or \"Composite Option\" type.");
			}
		}
		//have now connected
		model.addMessagePassingLinks(messagePassingLinksList, true);
	}
	
	/**
	 * Link the BNs for each option.
	 * 
	 * @param optionMdi the MetaDataItem corresponding to the option.
	 * @throws LinkModelException 
	 * @throws MinervaRangeException 
	 * @throws ExtendedBNException 
	 * @throws InconsistentEvidenceException 
	 * @throws NPTGeneratorInsufficientStateRangeException 
	 * @throws NPTGeneratorException 
	 */
	public void linkOption(MetaDataItem optionMdi) throws  LinkModelException, MinervaRangeException, ExtendedBNException, InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException{
		//get the option's BNs
		List optionExtendedBNs = optionMdi.getConnExtendedBNList().getExtendedBNs();
		
		ExtendedBN option_boardInformationExtendedBN = null;
		ExtendedBN option_boardAvailabilityExtendedBN = null;
		ExtendedBN option_boardTotalCostsExtendedBN = null;
		@SuppressWarnings("unused")
		ExtendedBN option_boardStockCountExtendedBN = null;
		ExtendedBN option_boardReplacementCostsExtendedBN = null;
		// Names are compared without regard to case. If two BNs share a name, the later one in the
		// list is used.
		for (int k = 0; k < optionExtendedBNs.size(); k++) {
			ExtendedBN optionTypeEbn = (ExtendedBN)optionExtendedBNs.get(k);
			
			if(optionTypeEbn.getName().getShortDescription().equalsIgnoreCase(EXTENDEDBN_TYPE_BOARD_INFO)){
				option_boardInformationExtendedBN  = optionTypeEbn;
			}else if(optionTypeEbn.getName().getShortDescription().equalsIgnoreCase(EXTENDEDBN_TYPE_BOARD_TOTAL_COSTS)){
				option_boardTotalCostsExtendedBN  = optionTypeEbn;
			}else if(optionTypeEbn.getName().getShortDescription().equalsIgnoreCase(EXTENDEDBN_TYPE_BOARD_AVAILABILITY)){
				option_boardAvailabilityExtendedBN  = optionTypeEbn;
			}else if(optionTypeEbn.getName().getShortDescription().equalsIgnoreCase(EXTENDEDBN_TYPE_BOARD_REPLACEMENT_COSTS)){
				option_boardReplacementCostsExtendedBN  = optionTypeEbn;
			}
				
		}
		// All four option BNs must be present; the stock count BN is never looked up, so it is not
		// required.
		if(option_boardInformationExtendedBN==null|| option_boardTotalCostsExtendedBN==null || option_boardAvailabilityExtendedBN==null || option_boardReplacementCostsExtendedBN==null){
			throw new LinkModelException("The option BN was not found in the Option Item \"" + optionMdi.getName().getShortDescription() + ".\"");
		}

		//connect the option to all the model's scenarios
		List scenariosList = model.getScenarioList().getScenarios();
        //ensure no duplicate scenarios associated
		Set scenarioSet = new HashSet(scenariosList);
		// Merges all model scenarios with the ones already on the option through a set, so a
		// scenario appears only once however often linking is rerun.
		scenarioSet.addAll(optionMdi.getConnScenarioList().getScenarios());
		// The connected list is cleared and refilled in place, because the option item keeps this
		// same list object.
		optionMdi.getConnScenarioList().getScenarios().clear();
		optionMdi.getConnScenarioList().getScenarios().addAll(scenarioSet);

		//get the components
		List componentMDIs = optionMdi.getChildren();
		// An option with no components is rejected before any links are made for it.
		if (componentMDIs.size() == 0) {
			throw new LinkModelException("No components found for Option \"" + optionMdi.getName().getShortDescription());
		}
		
		List component_GeneralOutputNodes = new ArrayList();
		List component_StorageOutputNodes = new ArrayList();
		
		List component_GeneralOutputBNs = new ArrayList();
		List component_StorageOutputBNs = new ArrayList();

		//this should link a connected component
		for (int i = 0; i < componentMDIs.size(); i++) {
			MetaDataItem componentMdi = (MetaDataItem)componentMDIs.get(i);
			MetaDataType componentMdiType = componentMdi.getType();
			
			if (!componentMdiType.getName().getShortDescription().equalsIgnoreCase(MDI_TYPE_COMPONENT)) {
				throw new LinkModelException("The Items found under the Option \"" + optionMdi.getName().getShortDescription() + "\" of the tree are not the required Component type.");
			}

			List componentExtendedBNs = componentMdi.getConnExtendedBNList().getExtendedBNs();
			// A component must carry exactly two BNs; the loop below then checks that they are
			// General and Storage Costs, so two BNs with other names still fail.
			if ((componentExtendedBNs.size() != 2)) {
				throw new LinkModelException("2 BNs expected for the Component type \"" + componentMdi.getName().getShortDescription() + "\", but found " + componentExtendedBNs.size());
			}

			ExtendedBN component_componentGeneralEBN = null;
			ExtendedBN component_componentStorageCostsEBN = null;
			
			for (int k = 0; k < componentExtendedBNs.size(); k++) {
				ExtendedBN componentTypeEbn = (ExtendedBN)componentExtendedBNs.get(k);
				
				if(componentTypeEbn.getName().getShortDescription().equalsIgnoreCase(EXTENDEDBN_TYPE_COMPONENT_GENERAL)){
					component_componentGeneralEBN  = componentTypeEbn; 
				}else if(componentTypeEbn.getName().getShortDescription().equalsIgnoreCase(EXTENDEDBN_TYPE_COMPONENT_STORAGE_COSTS)){
					component_componentStorageCostsEBN  = componentTypeEbn; 
				}
				
			}
			if(component_componentGeneralEBN == null|| component_componentStorageCostsEBN==null){
				throw new LinkModelException("All required BN's were not found in the Component Item \"" + componentMdi.getName().getShortDescription() + ".\"");
			}

			//link the nodes as required for each component type
			
			//link general BN
			ExtendedNode component_generalOutputNode = link_Op_Information_Cmp_General(option_boardInformationExtendedBN, component_componentGeneralEBN);
			
			//link storage node
			ExtendedNode component_storageOutputNode = link_Op_Information_Cmp_Storage(option_boardInformationExtendedBN, component_componentStorageCostsEBN);

			component_GeneralOutputNodes.add(component_generalOutputNode);
			component_StorageOutputNodes.add(component_storageOutputNode);
			
			component_GeneralOutputBNs.add(component_componentGeneralEBN);
			component_StorageOutputBNs.add(component_componentStorageCostsEBN);
		}
		
		//now connect to Option BN via aggregation function
		
		//Components aggregation for availability
		String aggregationName = "Components RTRT Delays";
		String inputNodeNameFromAggregation = "Max RTRT from compoenents";
		List inputBNs = new ArrayList();
		inputBNs.add(option_boardAvailabilityExtendedBN);
		// Component delays are combined by maximum and fed into the Availability BN.
		aggregateAndPassOnInformation(optionMdi, aggregationName, component_GeneralOutputBNs, component_GeneralOutputNodes, inputBNs, inputNodeNameFromAggregation, FactorisedBNGenerator.FACTORISATION_TYPE_MAX);
		
		//Components aggregation for costs
		aggregationName = "Components Costs";
		inputNodeNameFromAggregation = "Repair cost for all components on board";
		inputBNs = new ArrayList();	
		inputBNs.add(option_boardTotalCostsExtendedBN);
		// Component costs are combined by addition and fed into the Total Costs BN.
		aggregateAndPassOnInformation(optionMdi, aggregationName, component_StorageOutputBNs, component_StorageOutputNodes, inputBNs, inputNodeNameFromAggregation, FactorisedBNGenerator.FACTORISATION_TYPE_ADDITION);

	}


	//This method implements the plumbing between the Component storage costs and Option Information nodes
	private ExtendedNode link_Op_Information_Cmp_Storage(ExtendedBN option_boardInformationExtendedBN, ExtendedBN component_componentStorageCostsEBN) throws ExtendedNodeNotFoundException {
		//plumb the Info BN to work with the storage BN - Time Period Length
		String output1 = "Time Period Length";
		// The same node name is used on both sides, so the Info BN's time period value passes
		// directly into the storage BN.
		ExtendedNode ouputNode1 = getTheNode(option_boardInformationExtendedBN, output1);
		String input1 = "Time Period Length";
		createMPLink(ouputNode1, option_boardInformationExtendedBN, component_componentStorageCostsEBN, input1);
		
		//return the node to aggregate
		String aggOutputNode = "Total Costs for compoenent";
		return getTheNode(component_componentStorageCostsEBN, aggOutputNode);
	}
	
	
	//This method implements the plumbing between the Component general and Option Information nodes
	private ExtendedNode link_Op_Information_Cmp_General(ExtendedBN option_boardInformationExtendedBN, ExtendedBN component_componentGeneralEBN) throws ExtendedNodeNotFoundException {
		//Get the output nodes from the Info BN
		String output1 = "# non-repairable boards" ;
		String output2 = "# repairable boards" ;
		String output3 = "# new boards required for Production" ;
		ExtendedNode ouputNode1 = getTheNode(option_boardInformationExtendedBN, output1);
		ExtendedNode ouputNode2 = getTheNode(option_boardInformationExtendedBN, output2);
		ExtendedNode ouputNode3 = getTheNode(option_boardInformationExtendedBN, output3);

		//create the data links
		String input1 = "# non-repairable boards" ;
		String input2 = "# repairable boards" ;
		// The Info BN's new-boards node feeds the component's "# boards YTBB" node, so the names
		// differ on this link.
		String input3 = "# boards YTBB" ;
		createMPLink(ouputNode1, option_boardInformationExtendedBN, component_componentGeneralEBN, input1);		
		createMPLink(ouputNode2, option_boardInformationExtendedBN, component_componentGeneralEBN, input2);		
		createMPLink(ouputNode3, option_boardInformationExtendedBN, component_componentGeneralEBN, input3);		
		
		//return the node to aggregate
		String aggOutputNode = "Overall RTRT Delays";
		return getTheNode(component_componentGeneralEBN, aggOutputNode);
	}
	
	//internal aggregation methods
    //aggregates the output of bns
    private void aggregateAndPassOnInformation(MetaDataItem optionMdi, String aggregationName, List bnsToAggregate, List nodesToAggregate, List inputBNsFromAggregationBN, String inputNodeNameFromAggregation, int factorisationType) throws InconsistentEvidenceException, MinervaRangeException, ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException, LinkModelException{
    		
		//create an aggregation BN from the calling nodes
		FactorisedBNGenerator fbnGen = new FactorisedBNGenerator(nodesToAggregate, factorisationType);
		// The aggregation BN is new on every run; the "<dynamic>" marker added to its name is what
		// lets removeDynamicExtendedBNs delete it on the next run.
		ExtendedBN aggregationBN;
		try {
			aggregationBN = fbnGen.generateBinaryFactorisedEBN(model, true);
		} catch (JepException e) {
			throw new LinkModelException(e);
		}
		//name the aggregation BN
		//add <dynamic> to the name
		aggregationBN.setName(new NameDescription(optionMdi.getName().getShortDescription() + " aggregation for " + aggregationName + " <dynamic>", "Aggregation for " + aggregationName));
		//now add this to the model - will be removed if rerunning the conversion
		model.addExtendedBN(aggregationBN, false);
		//connect to the option
		optionMdi.getConnExtendedBNList().addExtendedBN(aggregationBN, true);
		
		for (int jj = 0; jj < inputBNsFromAggregationBN.size(); jj++) {
			ExtendedBN inputBNFromAggregationBN = (ExtendedBN)inputBNsFromAggregationBN.get(jj);
    		
    		//add the aggregation BN to the scenarios connected to the input BN
    		List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(inputBNFromAggregationBN.getId());
    		for (int i = 0; i < scenarios.size(); i++){
    			Scenario optionScenario = (Scenario)scenarios.get(i);
    			
    			int[] userdefinedExtendedBNIds = optionScenario.getUserDefinedRelevantExtendedBNIds();
    			// The array is grown by one for each call, so a scenario reached twice ends up
    			// with the aggregation id listed twice. For example, ids {3, 7} become {3, 7, 12}
    			// when the aggregation BN id is 12.
    			int[] newUserDefinedExtendedBNIds = new int[userdefinedExtendedBNIds.length+1];
    			//copy over the old ids and append the aggregation BN id
    			System.arraycopy (userdefinedExtendedBNIds,0,newUserDefinedExtendedBNIds,0,userdefinedExtendedBNIds.length);
    			newUserDefinedExtendedBNIds[newUserDefinedExtendedBNIds.length-1] = aggregationBN.getId();
    			optionScenario.setUserDefinedRelevantExtendedBNIds(newUserDefinedExtendedBNIds);
    		}
    		
    		//now link the nodes
    		//this assumes that the parent and child (i.e. input and output) have the same state names (e.g. day)
    		
    		List inputNodes2AggregationEBN = fbnGen.getClonedInputNodes();
    		ExtendedNode aggregationOutputNode = fbnGen.getOutputNode();
    		//label the output node
    		aggregationOutputNode.setName(new NameDescription("Components " + aggregationName , ""));

    		//add the links from all the output BNs to the new Aggregation BN
    		createMPLinks_OututBNs_AggregationBN(bnsToAggregate, nodesToAggregate, aggregationBN, inputNodes2AggregationEBN);

    		ExtendedNode inputNodeNode = getTheNode(inputBNFromAggregationBN, inputNodeNameFromAggregation);

    		// The receiving node takes the states of the aggregation output node before the link
    		// is made, so the message passes between nodes with identical states.
    		inputNodeNode.replicateNodeStates(aggregationOutputNode);
    		//now so that the aggregation node points to the input node
    		MessagePassingLinks mplinks = new MessagePassingLinks();
    		mplinks.add(aggregationBN.getId(), inputBNFromAggregationBN.getId(), aggregationOutputNode.getId(), inputNodeNode.getId());
    		messagePassingLinksList.add(mplinks);
		}	

    }
    	
    

	/**
	 * Connects a single node on the output BN to an input node on the connected input BN
	 * 
	 * @param outputNode the node on the output BN
	 * @param outputBN the BN passing on the message
	 * @param inputBN the BN receiving the message
	 * @param inputNodeName the name of the receiving node on the input BN
     * @throws ExtendedNodeNotFoundException 
     */
	private void createMPLink(ExtendedNode outputNode, ExtendedBN outputBN, ExtendedBN inputBN, String inputNodeName) throws ExtendedNodeNotFoundException {
		// Each call adds its own single-link MessagePassingLinks entry to the list sent to the
		// model at the end of linkBNs.
		ExtendedNode inputNode = getTheNode(inputBN, inputNodeName);

		MessagePassingLinks mplinks = new MessagePassingLinks();
		mplinks.add(outputBN.getId(), inputBN.getId(), outputNode.getId(), inputNode.getId());
		messagePassingLinksList.add(mplinks);

	}
	
	/**
	 * Adds one message passing link from each component's output node to the matching cloned input
	 * node of the aggregation BN.
	 */
	private void createMPLinks_OututBNs_AggregationBN(List outputEbns, List componentsOututNodes, ExtendedBN aggregationbn, List inputNodes2AggregationEBN){
		// The three lists are matched by index: component BN i, its output node i and aggregation
		// input node i. They must have the same length and order as the node list given to the
		// generator.
		for (int i = 0; i < outputEbns.size(); i++) {
			ExtendedBN locationEbn = (ExtendedBN)outputEbns.get(i);
			ExtendedNode locationNode = (ExtendedNode)componentsOututNodes.get(i);
			
			ExtendedNode aggregationNode = (ExtendedNode)inputNodes2AggregationEBN.get(i);
			
			MessagePassingLinks mplinks = new MessagePassingLinks();
			mplinks.add(locationEbn.getId(), aggregationbn.getId(), locationNode.getId(), aggregationNode.getId());
			
			messagePassingLinksList.add(mplinks);			
		}
    	
    }
	
	private void removeDynamicExtendedBNs() throws ModelException, ExtendedBNNotFoundException{
		List allEBNs = model.getExtendedBNList().getExtendedBNs();
		
		//get all the BNs with "<dynamic>" in the name
		List extendedBNsToRemove = new ArrayList();
		for (int i = 0; i < allEBNs.size(); i++) {
			ExtendedBN ebn = (ExtendedBN)allEBNs.get(i);
			// Only names where "<dynamic>" appears after the first character are matched; indexOf
			// returns 0 for a name that starts with the marker, so such a BN is kept. Aggregation
			// BNs always get the marker as a suffix after the option name, so they are found.
			if(ebn.getName().getShortDescription().indexOf("<dynamic>")>0){
				extendedBNsToRemove.add(ebn);
			}
					
		}
		
		for (int i = 0; i < extendedBNsToRemove.size(); i++) {
			ExtendedBN ebn = (ExtendedBN)extendedBNsToRemove.get(i);
			// The item that holds the dynamic BN is looked up so the BN can be detached from it
			// before removal from the model.
			MetaDataItem mdi = model.getMetaData().getMetaDataItemForExtendedBN(ebn);
			
			//remove any questions
			List questionnaires = model.getQuestionnaireList().getQuestionnairesConnectedToExtendedBN(ebn.getId());
			// Questions that refer to the BN are removed from every connected questionnaire before
			// the BN itself goes.
			for (int kk = 0; kk < questionnaires.size(); kk++) {
				Questionnaire questionnaire = (Questionnaire)questionnaires.get(kk);
				questionnaire.removeQuestionsForExtendedBN(ebn.getId());
			}
			
			mdi.getConnExtendedBNList().removeExtendedBN(ebn.getId());
			System.out.println("IGNORE THE ERROR MESSAGE:  The error is a print out to say that the EBN could not be removed from the BNView Diagram.  But the diagram just been re-created, so it doesn't exist and so the error will appear.");
			model.removeExtendedBNs(ebn, false);
			System.out.println("IGNORE THE ERROR MESSAGE:  The error is a print out to say that the EBN could not be removed from the BNView Diagram.  But the diagram just been re-created, so it doesn't exist and so the error will appear.");
		}
	}
	
	private ExtendedNode getTheNode(ExtendedBN ebn, String nodename) throws ExtendedNodeNotFoundException{
		List extendedNodes = ebn.getExtendedNodes(nodename);
		// Both zero matches and more than one match are rejected, so every node name used for
		// linking must be unique within its BN.
		if(extendedNodes.size()!=1){
			throw new ExtendedNodeNotFoundException("The required node \"" + nodename + "\" was not found in BN \"" + ebn.getName().getShortDescription() + "\"");
		}
		return (ExtendedNode)extendedNodes.get(0);
		
	}
}
