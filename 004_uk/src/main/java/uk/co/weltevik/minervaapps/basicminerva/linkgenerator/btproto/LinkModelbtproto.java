package uk.co.weltevik.minervaapps.basicminerva.linkgenerator.btproto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.singularsys.jep.JepException;

import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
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
 * Example Implementation for extending the LinkModel for btproto.  This
 * example relies on a file called <tt>MessagePassingLinks.txt</tt>
 * in the working directory of the program.  This file has a 
 * simple structure to allow links to be defined between extended nodes
 * in the same and different extended BNs.  Lines starting with '#' are
 * comments; every other line is a comma separated link of the form:
 * 
 * 
 * aggregation method, source EBN, source Node, (unused), dest EBN, dest node
 * 
 * 
 * Please note:
 * 
 * <ul><li>Aggregation BNs are generated dynamically and carry <tt>&lt;dynamic&gt;</tt>
 * in their name; they are removed and generated again each time the BNs are linked.</li>
 * <li>The purpose of this program is to show how a set of hierarchies can have
 * information collected and used in an aggregated manner according to 
 * hierarchy-based needs.</li></ul>
 */
public class LinkModelbtproto extends LinkModel {
	/**
	 * The Minerva Model being linked.
	 */
	Model model = null;
	 /**
	  * Stores all the the non extended BN derived links which are structured
	  * as {@link MessagePassingLinks}.  Then the list is appended on to the
	  * actual model.
	  */
	List messagePassingLinksList = null;
	
	/**
	 * Each link in the file is a separate element with the full line included.  
	 * Comment lines (starting with '#') are not included.
	 * For mp links the line follows a  comma separated structure:<br/><br/>
	 * 
	 * <tt>MP link description, source BN name, source node unique ID, (unused), dest BN name, dest node unique ID</tt>
	 */
	List mplinkStrings;
	
	static String MP_LINKS_FILENAME = "MessagePassingLinks.txt";
	/**
	 * Constructor specifying model to link.  Reads the message passing
	 * link definitions from {@link #MP_LINKS_FILENAME}.
	 * @param model the {@link Model}.
	 * @throws LinkModelException Thrown if the link file cannot be read.
	 */
	public LinkModelbtproto(Model model) throws LinkModelException {
		this.model = model;
		// The file is resolved against the process working directory, not the model location.
		String LINKS_FULL_PATH = MP_LINKS_FILENAME;

		try{
			List strings = new ArrayList();

			//first open thefile and generate a list structure of the lines
			BufferedReader br = new BufferedReader(new FileReader(new File(LINKS_FULL_PATH)));
			
			//keep every line that is not a comment
			String currentLine = null;
			while ((currentLine = br.readLine()) != null) {
				// Only lines whose first character is '#' are dropped; a '#' after leading spaces
				// keeps the line as a link definition.
				if(!currentLine.startsWith("#")){
					strings.add(currentLine);
				}
			}
			br.close();
			mplinkStrings = strings;
		}
		catch(IOException ioe){
			ioe.printStackTrace();
			// Any read failure, including a missing file, stops construction, so a model cannot be
			// linked without the file.
			throw new LinkModelException(ioe);
		}
	}
	
	/**
	 * Implementation of an abstract method required to complete the linking
	 * objects for a Minerva process.
	 * @throws LinkModelException
	 */
	@Override
	public void linkBNs() throws LinkModelException, MinervaRangeException, ExtendedBNException, 
		InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		
		//first if there are any dynamic BNs clear them out along with their questions.
		//The MDIs and MDI types will still exist so we can add new ones in 
		//a moment.  If the process is re-run a second time then there will be no dynamic
		//BNs or questions so we will not pick up any of the old MPLinks generated by the linker
		try{
			// Old dynamic BNs are removed first so that a second run does not stack new
			// aggregation BNs and links on top of those from the previous run.
			removeDynamicExtendedBNs();
		}
		catch(ModelException me){
			//failures while removing are ignored
		}
		
		//now generate dynamic Bayesian networks and the mplinks to glue them to the main
		//structure
		
		//new list
		messagePassingLinksList = new ArrayList();
		
		//root MDI shows all systems and totals
		MetaDataItem rootMDI = model.getMetaData().getRootMetaDataItem();
		List systems = rootMDI.getChildren();

		MetaDataType rootMdiType = model.getMetaData().getRootMDType();
		List rootChildren = rootMdiType.getChildren();
		MetaDataType systemMDIType = null;
		MetaDataType totalMDIType = null;
		// The root type must have at least two children, one named "System" and the other taken as
		// the total type; with a single child the get(1) call throws IndexOutOfBoundsException.
		if(((MetaDataType)rootChildren.get(0)).getName().getShortDescription().equalsIgnoreCase("System")){
			systemMDIType = (MetaDataType) rootMdiType.getChildren().get(0);
			totalMDIType  = (MetaDataType) rootMdiType.getChildren().get(1);
		}
		else{
			systemMDIType = (MetaDataType) rootMdiType.getChildren().get(1);
			totalMDIType  = (MetaDataType) rootMdiType.getChildren().get(0);
		}
		// Only the first child type of the system type is taken as the application type; any
		// application item of a different type aborts linking below.
		MetaDataType applicationMDIType = (MetaDataType) systemMDIType.getChildren().get(0);

		//the total needs to be summed from all levels.  So we specifically keep track
		//of it.
		MetaDataItem systemsGrandTotalMDI = null;
		
		//used to aggregate all system costs.
		List system_extendedBNs = new ArrayList();
		List system_output_extendedNodes = new ArrayList();

		//for all the systems
		for (int i = 0; i < systems.size(); i++) {
			MetaDataItem mdi_system = (MetaDataItem) systems.get(i); //System or grand total of systems
			// Any child of the root item whose type is not the system type is taken as the grand
			// total; if several exist, the last one wins, and if none exists the grand-total
			// aggregation receives a null item.
			if (mdi_system.getType().getId() != systemMDIType.getId()) {
				//not a system, so this is the grand total of the systems
				systemsGrandTotalMDI = mdi_system;
			} else {
				//aggregate applications
				List applications = mdi_system.getChildren();
				List application_costs_bns = new ArrayList();
				List application_costs_nodes = new ArrayList();

				//for all applications
				for (int j = 0; j < applications.size(); j++) {
					MetaDataItem mdi_application = (MetaDataItem) applications.get(j);
					if (mdi_application.getType().getId() != applicationMDIType.getId()) {
						throw new LinkModelException("The " + j + "th item " + mdi_application.getName().getShortDescription() + " is not a Application Type as expected.");
					}
					//add the links between hierarchy levels
					this.addApplicationLinks(mdi_system, mdi_application, mplinkStrings);
					
					//now we want to aggregate and pass on the information to the its system level child
					ExtendedBN outputBN = mdi_application.getConnExtendedBNList().getExtendedBNWithName("Service Total Costs"); //predefined service BN name
					// Each application must host a BN named "Service Total Costs" containing
					// "Total Cost Service A"; if either is missing, a null is added and only fails
					// later during aggregation.
					ExtendedNode outputNode = outputBN.getExtendedNodeWithName("Total Cost Service A"); //predefined service Node name-uniuqe name
					application_costs_bns.add(outputBN);
					application_costs_nodes.add(outputNode);
				}
				//now aggregate and pass on the information to its parent
				String aggregationName = "System Costs";
				String inputNodeNameFromAggregation = "System Total Cost";
				List inputBNs = new ArrayList();
				ExtendedBN system_total_costs = mdi_system.getConnExtendedBNList().getExtendedBNWithName("System Total Cost"); //predefined system BN name
				inputBNs.add(system_total_costs);

				aggregateAndPassOnInformation(mdi_system, aggregationName, application_costs_bns, application_costs_nodes, inputBNs, inputNodeNameFromAggregation, FactorisedBNGenerator.FACTORISATION_TYPE_ADDITION);
				
				//record total to pass to total up with all other systems
				system_extendedBNs.add(system_total_costs);
				system_output_extendedNodes.add(system_total_costs.getExtendedNodeWithName("System Total Cost Output"));
			}
		}
		
		//now we want to aggregate and pass on the information from systems totals up to the grandTotal
		String aggregationName = "Grand Total Costs";
		String inputNodeNameFromAggregation = "Grand Total Costs";
		List inputBNs = new ArrayList();
		ExtendedBN grand_total_cost = model.getExtendedBNWithName("Grand Total Cost"); //predefined grand total BN name
		inputBNs.add(grand_total_cost);

		// This runs once after all systems, so the grand-total BN adds up one "System Total Cost
		// Output" node per system, in the same order as system_extendedBNs.
		aggregateAndPassOnInformation(systemsGrandTotalMDI, aggregationName, system_extendedBNs, system_output_extendedNodes, inputBNs, inputNodeNameFromAggregation, FactorisedBNGenerator.FACTORISATION_TYPE_ADDITION);
		
		//now actually add the collected message passing links to the Minerva model
		model.addMessagePassingLinks(messagePassingLinksList, true);
	}
	
	/**
	 * Generic links made by the user which could also be added through a mplinks addition.
	 * @param system The {@link MetaDataItem} for the system.
	 * @param application The {@link MetaDataItem} for a child application of 
	 * the system.
	 * @param linkStrings List of Strings coming from file.
	 * @throws LinkModelException The message passing links cannot be added.
	 */
	private void addApplicationLinks(MetaDataItem system, MetaDataItem application, List linkStrings) throws LinkModelException{
		//go through each link
		for(int i = 0; i < linkStrings.size(); i++){
			String linkInfo = (String) linkStrings.get(i);
			// Each non-comment line needs at least six comma-separated fields; fewer make
			// nextToken throw NoSuchElementException. Blank lines are kept by the reader and fail
			// here too. Empty fields are skipped by StringTokenizer, so they shift every later
			// field.
			StringTokenizer str = new StringTokenizer(linkInfo, ",");
			str.nextToken(); //aggregation method, not used here
			String scrBNName = str.nextToken().trim();
			String scrNodeUniqueId = str.nextToken().trim();
			str.nextToken(); //unused field
			String destEBNName = str.nextToken().trim();
			String destNodeUniqueId = str.nextToken().trim();
			
			//get source EBN and node
			ExtendedBN srcBN = system.getConnExtendedBNList().getExtendedBNWithName(scrBNName);
			ExtendedNode srcNode = srcBN.getExtendedNode(scrNodeUniqueId);

			//get destination EBN and node
			ExtendedBN destBN = application.getConnExtendedBNList().getExtendedBNWithName(destEBNName);
			ExtendedNode destNode = destBN.getExtendedNode(destNodeUniqueId);
			
			//store the link at the model level
			try {
				model.addMessagePassLink(srcNode, destNode);
			} catch (MessagePassingLinkException mple) {
				// A duplicate link is tolerated by matching the exact exception message,
				// case-insensitively; if the library rewords that message, re-running the linker
				// will start failing on links it added earlier.
				if(!mple.getMessage().equalsIgnoreCase("A link already exists between this output-input node pair.")){
					throw new LinkModelException(mple);
				}
			} 
		}
	}

	/**
	 * Generates a BN and NPT that aggregates the information from the specified
	 * BNs and nodes and creates the MP links for each one into that BN.  It then
	 * creates a MessagePassingLinks object to pass the information on from the 
	 * aggregation BN into the specified input node.  These links are not actually
	 * generated here - they are added to the {@link #messagePassingLinksList}
	 * structure to be added within the model later.
	 * @param mdiWithAggregation The {@link MetaDataItem} that has the input BNs and nodes 
	 * as well as hosting the aggregation BN.
	 * @param aggregationName The name of the aggregation.
	 * @param bnsToAggregate The list of EBNs for the aggregation process.
	 * @param nodesToAggregate The list of nodes for the aggregation process in the same order as the BN list.
	 * @param inputBNsFromAggregationBN The list of EBNs to receive information from the aggregation whose
	 * input nodes will be assigned the evidence arising from the aggregation.  Note that these nodes are not required
	 * to be in the aggregation process.
	 * @param inputNodeNameFromAggregation The node name in in BN to be passed data from the aggregation function.
	 * @param factorisationType The type of factorisation type generated by the {@link FactorisedBNGenerator}.
	 * @throws InconsistentEvidenceException there are insufficient sates in the input nodes
	 * to allow the results to pass evenly into one state of the destination node.
	 * @throws ExtendedBNException The exception is thrown if an NPT cannot be 
	 * generated for one of the custom BNs.
	 * @throws MinervaRangeException 
	 * @throws NPTGeneratorInsufficientStateRangeException 
	 * @throws ExtendedNodeNotFoundException 
	 * @throws NPTGeneratorException 
	 * @throws LinkModelException 
	 */
	private void aggregateAndPassOnInformation(MetaDataItem mdiWithAggregation, String aggregationName, List bnsToAggregate, List nodesToAggregate, List inputBNsFromAggregationBN, String inputNodeNameFromAggregation, int factorisationType) throws InconsistentEvidenceException, MinervaRangeException, ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException, LinkModelException{
		//generate the aggregation Bayesian network
		FactorisedBNGenerator fbnGen = new FactorisedBNGenerator(nodesToAggregate, factorisationType);
		ExtendedBN aggregationBN;
		try {
			aggregationBN = fbnGen.generateBinaryFactorisedEBN(model, true);
		} catch (JepException e) {
			throw new LinkModelException(e);
		}
		//generate name indicating dynamic nature.
		aggregationBN.setName(new NameDescription(mdiWithAggregation.getName().getShortDescription() + " aggregation for "+aggregationName+" <dynamic>", "Aggregation for " + aggregationName));
		// The BN must be added to the model before getId is used to build links and scenario
		// lists.
		model.addExtendedBN(aggregationBN, false);

		/*****************************************************************************      
		Add the new aggregation BN to Minerva in all places 
		******************************************************************************/
		mdiWithAggregation.getConnExtendedBNList().addExtendedBN(aggregationBN, true);
		/*****************************************************************************      
		For each BN receiving the aggregation, add the new aggregation BN to all 
		scenarios connected to that BN and link the aggregation into it.
		******************************************************************************/
		for(int jj = 0; jj < inputBNsFromAggregationBN.size(); jj++){
			ExtendedBN inputBNFromAggregationBN = (ExtendedBN) inputBNsFromAggregationBN.get(jj);
		
			//get the scenarios connected to the receiving BN
			List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(inputBNFromAggregationBN.getId());
			for(int i = 0; i < scenarios.size(); i++){
				Scenario optionScenario = (Scenario) scenarios.get(i);
				
				//for each scenario update the user define BN list with the new aggregation BN
				
				//get existing ones
				int[] userdefinedExtendedBNIds = optionScenario.getUserDefinedRelevantExtendedBNIds();
				
				//expand the array by one and put the value at the end
				int[] newUserDefinedExtendedBNIds = new int[userdefinedExtendedBNIds.length + 1];
				System.arraycopy(userdefinedExtendedBNIds, 0, newUserDefinedExtendedBNIds, 0, userdefinedExtendedBNIds.length);
				newUserDefinedExtendedBNIds[newUserDefinedExtendedBNIds.length - 1] = aggregationBN.getId();
				
				//update the scenario
				optionScenario.setUserDefinedRelevantExtendedBNIds(newUserDefinedExtendedBNIds);
			}
			// The cloned input nodes come back in the same order as nodesToAggregate, and
			// createMPLinks pairs them by index; both lists must therefore have the same length
			// and order.
			List inputNodes2AggregationEBN = fbnGen.getClonedInputNodes();
			ExtendedNode aggregationOutputNode = fbnGen.getOutputNode();
			// The output node is renamed on every pass through the receiving-BN loop; this has an
			// effect only the first time.
			aggregationOutputNode.setName(new NameDescription(aggregationName, ""));
			
			//link each aggregation input EBN to each the specified aggregation BN
			this.createMPLinks_OututBNs_AggregationBN(bnsToAggregate, nodesToAggregate, aggregationBN, inputNodes2AggregationEBN);
			
			//find node
			ExtendedNode inputNodeNode = this.getTheNode(inputBNFromAggregationBN, inputNodeNameFromAggregation);

			//because of the one to one correspondence in this impl, we can copy the state definitions
			inputNodeNode.replicateNodeStates(aggregationOutputNode);
			
			//the mp link
			MessagePassingLinks mplinks = new MessagePassingLinks();
			mplinks.add(aggregationBN.getId(), inputBNFromAggregationBN.getId(), aggregationOutputNode.getId(), inputNodeNode.getId());
			messagePassingLinksList.add(mplinks);
		}
		
	}

	/**
	 * Creates MP links where the aggregated nodes from OUPTUT locations are 
	 * only passed into the input nodes of the aggregation BN.  It does not pass them out into one.
	 * The links are added to {@link #messagePassingLinksList}.
	 * 
	 * @param outputEbns The EBNS representing the location.
	 * @param oututNodes The associated nodes from the location.
	 * @param aggregationbn The aggregation Bayesian network.
	 * @param inputNodes2AggregationEBN The list of nodes which are hosted by the aggregation
	 * network to be used for information aggregation for the nodes in the entering EBNs.
	 */
	private void createMPLinks_OututBNs_AggregationBN(List outputEbns, List oututNodes, ExtendedBN aggregationbn, List inputNodes2AggregationEBN){
		//collect all the message passing links
		for(int i = 0; i < outputEbns.size(); i++){
			ExtendedBN locationEbn = (ExtendedBN) outputEbns.get(i);
			ExtendedNode locationNode = (ExtendedNode) oututNodes.get(i);
			ExtendedNode aggregationNode = (ExtendedNode) inputNodes2AggregationEBN.get(i);
			MessagePassingLinks mplinks = new MessagePassingLinks();
			mplinks.add(locationEbn.getId(), aggregationbn.getId(), locationNode.getId(), aggregationNode.getId());
			messagePassingLinksList.add(mplinks);
		}
	}

	/**
	 * Finds the node in the specified EBN by name.  Exactly one node with
	 * that name must exist, otherwise an exception is thrown.
	 * @param ebn ExtendedBN to search.
	 * @param nodename Node to find.
	 * @return the node.
	 * @throws ExtendedNodeNotFoundException if the node cannot be found.
	 */
	private ExtendedNode getTheNode(ExtendedBN ebn, String nodename) throws ExtendedNodeNotFoundException{
		List extendedNodes = ebn.getExtendedNodes(nodename);
		// Zero matches or more than one match are both reported as not found.
		if(extendedNodes.size() == 1){
			return (ExtendedNode) extendedNodes.get(0);
		}
		else{
			throw new ExtendedNodeNotFoundException("The required node \"" + nodename + "\" was not found in BN \"" + ebn.getName().getShortDescription() + "\"");
		}
	}
	
	/**
	 * Removes all dynamic BNs (those with <tt>&lt;dynamic&gt;</tt> in their name):
	 * their {@link Questionnaire} questions are removed, and the BN is removed
	 * from its {@link MetaDataItem} and from the model.
	 */
	private void removeDynamicExtendedBNs() throws ModelException, ExtendedBNNotFoundException{

		List allEBNs = model.getExtendedBNList().getExtendedBNs();
		
		//store all EBNs to remove
		List extendedBNsToRemove = new ArrayList();
		for(int i = 0; i < allEBNs.size(); i++){
			ExtendedBN ebn = (ExtendedBN) allEBNs.get(i);
			
			//dynamic BN
			if(ebn.getName().getShortDescription().indexOf("<dynamic>") > 0){
				extendedBNsToRemove.add(ebn);
			}
		}

		//remove questions and the dynamic BN from its MDI and the model
		for(int i = 0; i < extendedBNsToRemove.size(); i++){
			ExtendedBN ebn = (ExtendedBN) extendedBNsToRemove.get(i);

			//find old MDI
			MetaDataItem mdi = model.getMetaData().getMetaDataItemForExtendedBN(ebn);
			
			//remove all questions
			List questionnaires =  model.getQuestionnaireList().getQuestionnairesConnectedToExtendedBN(ebn.getId());
			for(int kk = 0; kk < questionnaires.size(); kk++){
				Questionnaire questionnaire = (Questionnaire) questionnaires.get(kk);
				questionnaire.removeQuestionsForExtendedBN(ebn.getId());
			}			

			//remove the old dynamic BN
			mdi.getConnExtendedBNList().removeExtendedBN(ebn.getId());
			
			System.out.println("IGNORE THE ERROR MESSAGE:  The error is a print out to say that the EBN could not be removed from the BNView Diagram.  But the diagram just been re-created, so it doesn't exist and so the error will appear.");
			// The false argument asks the model to remove only the BN; the diagram removal error
			// printed around this call is expected, since the diagram has already been recreated.
			model.removeExtendedBNs(ebn, false); //just remove from the model
			System.out.println("IGNORE THE ERROR MESSAGE:  The error is a print out to say that the EBN could not be removed from the BNView Diagram.  But the diagram just been re-created, so it doesn't exist and so the error will appear.");
		}
	}
}
