/*
 * Builds a dom4j XML document from a Model, rooted at "Risk_Model", and can save it as a file. It
 * first writes one Link entry for every message-passing link. It then writes one Risk_Object
 * element per extended BN, holding its input and output node ids and one Node element per node.
 * Each Node element carries its parents, its states, either an NPT or an expression, and its
 * observations from every scenario. The public entry points store the model, the document and the
 * root element in static fields, so the private writers only work after writeXMLDocument has set
 * them. Lists of values inside a text field are joined with "@".
 */
package uk.co.weltevik.minerva.util.reports;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.Element;

import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Writes a model's risk objects, the links between them, their nodes and
 * the nodes' observations as an XML document.
 */
public class BayesianNetXMLWriter {
    
    /**
     * Replaced on every writeXMLDocument call and shared by all calls; read by writeLinkElements
     * for BN lookup and by writeObservations for the scenario list.
     */
    private static Model model;
    /**
     * Its size becomes the root's Number_Of_Risk_Objects attribute, and its order sets the order
     * of the Risk_Object elements.
     */
    private static List<ExtendedBN> extendedBNList; 
    private static Document document;
    private static Element rootElement;
    
    /**
     * The ".xml" suffix is always appended, so "report" is written to "report.xml"; do not pass a
     * name that already ends in ".xml".
     */
    public static void writeXMLDocumentToFile(Model m , String fileName){
        Document documentToBeWritten = writeXMLDocument(m);
        String xmlfileName = fileName+".xml";
        XMLUtilities.writeDocumentToFile(documentToBeWritten , xmlfileName);        
    }
    
    /**
     * The order matters: the fields must be set before createDocument, and initRootElement needs
     * the new document. Links are appended to the root before any Risk_Object, so they come first
     * in the output.
     */
    public static Document writeXMLDocument(Model m){
        model = m ; 
        extendedBNList = model.getExtendedBNList().getExtendedBNs();
        createDocument();
        initRootElement();
        writeLinkElements();
        writeBayesianNets();            
        return document;
    }
    
    private static void createDocument(){
        document = XMLUtilities.createNewDocument("Risk_Model");
    }
    
    private static void initRootElement(){
        rootElement = document.getRootElement(); 
        // For example, three BNs in the list give the attribute "3".
        rootElement.addAttribute("Number_Of_Risk_Objects",extendedBNList.size()+""); 
    }
    
    private static void writeLinkElements(){
        // Each MessagePassingLinks entry holds several links, and all of them go into the single
        // Links_between_Risk_Objects element.
        List<MessagePassingLinks> MessagePassingLinksList = model.getMessagePassingLinks(); 
        Element linksElement = rootElement.addElement("Links_between_Risk_Objects");  
        for(int i=0 ; i < MessagePassingLinksList.size(); i++){
            MessagePassingLinks msg = MessagePassingLinksList.get(i);
            List<MessagePassingLink> messagePassingLinks = msg.getLinks(); 
            for(int j=0; j<messagePassingLinks.size();j++){
                // A node lookup failure logs the error and skips only this link. The Link element
                // is added after every lookup, so a failed link leaves no partial entry.
                try {
                    MessagePassingLink messagePassingLink = messagePassingLinks.get(j) ;            
                    // get parent information
                    int[] bnId = new int[1];
                    // getExtendedBNs takes an id array, so the one-slot array is reused for the
                    // parent and then the child lookup. The code takes the first result as the
                    // matching BN.
                    bnId[0] = messagePassingLink.getParentExtendedBNId(); 
                    int sourceNode = messagePassingLink.getParentExtendedNodeId();
                    List<ExtendedBN> alist = model.getExtendedBNs(bnId); 
                    ExtendedBN extendedBN = alist.get(0);                
                    ExtendedNode extendedNode = extendedBN.getExtendedNode(sourceNode);
                    NameDescription BNname = extendedBN.getName(); 
                    String parentName = BNname.getShortDescription(); ;                 
                    String parentNodeID = extendedNode.getConnNodeId();
                    // get target information 
                    bnId[0] = messagePassingLink.getChildExtendedBNId(); 
                    int targetNode = messagePassingLink.getChildExtendedNodeId();                
                    alist = model.getExtendedBNs(bnId); 
                    extendedBN = alist.get(0);                
                    extendedNode = extendedBN.getExtendedNode(targetNode);
                    BNname = extendedBN.getName();             
                    String childName = BNname.getShortDescription();
                    String childNodeID = extendedNode.getConnNodeId();
                    //Put it all together
                    String value = childName+", "+parentName +", "+childNodeID+", "+parentNodeID ;                
                    Element linkElement = linksElement.addElement("Link");
                    linkElement.addText(value);
                } catch (ExtendedNodeNotFoundException ex) {
                    Logger.getLogger(BayesianNetXMLWriter.class.getName()).log(Level.SEVERE, null, ex);
                }                                
            }                        
        }          
    }
    
    private static void writeBayesianNets(){                
        for(int i = 0 ; i < extendedBNList.size() ; i++){
            ExtendedBN extendedBN = extendedBNList.get(i);            
            List<ExtendedNode> extendedNodes = extendedBN.getExtendedNodes(); 
            Element extendedBNElement = rootElement.addElement("Risk_Object");
            // The id attribute uses the BN's connection id. Scenario lookups in writeObservations
            // use the numeric getId instead.
            extendedBNElement.addAttribute("id", extendedBN.getConnID());    
            extendedBNElement.addAttribute("Short_Description", extendedBN.getName().getShortDescription());
            extendedBNElement.addAttribute("Number_Of_Nodes", extendedNodes.size()+"");   
            // The sections are written in this order: Input_Nodes, then Output_Nodes, then the
            // Node elements.
            writeInputNodes(extendedBNElement,extendedBN);
            writeOutputNodes(extendedBNElement,extendedBN);   
            writeExtendedNodes(extendedBNElement, extendedBN);
        }        
    }
    
    private static void writeInputNodes(Element extendedBNElement,ExtendedBN extendedBN){
        Element inputNodesElement = extendedBNElement.addElement("Input_Nodes");
        List<ExtendedNode>ebnInList = extendedBN.getInputNodes(); 
        for(ExtendedNode node : ebnInList){
            Element inputNodeElement = inputNodesElement.addElement("Input_Node");
            inputNodeElement.addText(node.getConnNodeId()); 
        }
    }
    
    private static void writeOutputNodes(Element extendedBNElement,ExtendedBN extendedBN){
        // This has the same shape as writeInputNodes; despite the variable names, it lists the
        // BN's output nodes.
        Element inputNodesElement = extendedBNElement.addElement("Output_Nodes");
        List<ExtendedNode>ebnInList = extendedBN.getOutputNodes(); 
        for(ExtendedNode node : ebnInList){
            Element inputNodeElement = inputNodesElement.addElement("Output_Node");
            inputNodeElement.addText(node.getConnNodeId()); 
        }
    }
    
    private static void writeExtendedNodes(Element extendedBNElement, ExtendedBN extendedBN){
        List<ExtendedNode> nodeList = extendedBN.getExtendedNodes();                 
        for(ExtendedNode node: nodeList){
            Element nodeElement = extendedBNElement.addElement("Node");      
            // The Type attribute is derived from the node's runtime class, not from a stored
            // field.
            nodeElement.addAttribute("Type", ExtendedNode.getConcreteNodeName(node.getClass()));                                 
            nodeElement.addAttribute("id", node.getConnNodeId()); 
            nodeElement.addAttribute("Name", node.getName().getShortDescription());
            writeParents(nodeElement, extendedBN, node);
            writeStates(nodeElement,node);            
            // && binds tighter than ||, so this reads as (connectable input and ContinuousEN) or
            // function mode 2 or function mode 1. Such a node gets an Expression element, and
            // every other node gets an NPT.
            if(node.isConnectableInputNode() && node instanceof ContinuousEN || (node.getFunctionMode()==2) || (node.getFunctionMode()==1)){
                writeExpressions(nodeElement,node);
            }else{
                writeNPTs(nodeElement,node);
            }            
            // The Observations element is always added, even when no scenario has a value for this
            // node.
            writeObservations(nodeElement,extendedBN,node);            
         }                
    }
    
    /**
     * The parent ids are joined with a trailing "@", which is then cut off. For example, parents
     * p1 and p2 give "p1@p2@", which becomes "p1@p2". A node with no parents gets an empty
     * Parent_Node element.
     */
    private static void writeParents(Element extendedNodeElement, ExtendedBN extendedBN, ExtendedNode node){
        try {
            String parentIds ="";             
            List<ExtendedNode> parentNodes;            
            parentNodes = extendedBN.getParentNodes(node);
            for(ExtendedNode extendedNode : parentNodes){
                parentIds = parentIds+extendedNode.getConnNodeId()+"@";                 
            }            
            Element parentElement = extendedNodeElement.addElement("Parent_Node");
            if(parentIds.length()>1){
                parentIds = parentIds.substring(0 , (parentIds.length()-1));   
                parentElement.addText(parentIds);
            }
        } catch (ExtendedBNException ex) {
            Logger.getLogger(BayesianNetXMLWriter.class.getName()).log(Level.SEVERE, null, ex);
        }                
    }
    
    /**
     * The separator goes only between names, so {"Low","High"} gives "Low@High". A node with no
     * states gets an empty States element.
     */
    private static void writeStates(Element extendedNodeElement,ExtendedNode node){      
         String[] extendedStateShortNames = node.getExtendedStateShortNames();        
         String states="";             
         for(int i=0 ; i<extendedStateShortNames.length ;i++){
             states = states + extendedStateShortNames[i] ;
             if(i<(extendedStateShortNames.length-1))
                states = states +"@";                                                                              
         }         
         Element statesElement = extendedNodeElement.addElement("States");
         if(!states.equals(""))
            statesElement.addText(states);
    }
    
    
    private static void writeNPTs(Element extendedNodeElement,ExtendedNode node){
        try {
            // This element is added before getNPT is called, so if the NPT cannot be read, an
            // empty NPT element remains.
            Element nptElement = extendedNodeElement.addElement("NPT");
            float[][] nPT = node.getNPT(); 
            for(int i=0;i<nPT.length;i++){
                String nptColumn = "";
                for(int j=0;j<nPT[i].length;j++){                    
                    nptColumn = nptColumn + nPT[i][j];
                    if(j<(nPT[i].length-1))
                        nptColumn = nptColumn+"@";                    
                }
                Element nptColumnElement = nptElement.addElement("NPT_Row");
                nptColumnElement.addText(nptColumn);                
            }             
        } catch (ExtendedBNException ex) {
            Logger.getLogger(BayesianNetXMLWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static void writeExpressions(Element extendedNodeElement,ExtendedNode node){
       String expression = "";
       boolean simulation = false ; 
       boolean partition =  false ; 
       // A plain expression, if present, starts the text. The Simulation flag is read only for
       // real continuous nodes and stays false otherwise.
       ExtendedNodeFunction enff = node.getExpression();
       if (enff != null) {                    
            if(ExtendedNode.isRealContinuous(node))                
                simulation = ((ContinuousEN)node).isSimulationNode();            
            expression = enff.toString();                
       } 
       List<ExtendedNode> partitionedExpressionModelNodes = node.getPartitionedExpressionModelNodes();                
       List partE = node.getPartitionedExpressions();
       // The partitioned part is appended after any plain expression: each partition node id
       // followed by "@", then "#", then the partition expressions with no separator. For example,
       // nodes n1 and n2 with expressions E1 and E2 give "n1@n2@#E1E2".
       if (!partitionedExpressionModelNodes.isEmpty()) {                   
            if(ExtendedNode.isRealContinuous(node))                
                simulation = ((ContinuousEN)node).isSimulationNode();             
            partition = true; 
            for(int k = 0;k<partitionedExpressionModelNodes.size(); k++){                
                expression = expression + partitionedExpressionModelNodes.get(k).getConnNodeId()+"@";                 
            }            
            expression += "#"; 
            for(int k=0;k<partE.size();k++)                   
                expression = expression + partE.get(k);                
       }                                                 
       Element expressionElement = extendedNodeElement.addElement("Expression");       
       // With neither a plain nor a partitioned expression, the element has no text but still gets
       // both attributes.
       if(!expression.equals(""))
            expressionElement.addText(expression);
       // Both flags are written as "true" or "false".
       expressionElement.addAttribute("Simulation", simulation+"");    
       expressionElement.addAttribute("Partitioned", partition+"");
    }
    
    
    private static void writeObservations(Element extendedNodeElement,ExtendedBN extendedBN,ExtendedNode node){
        Element observationsElement = extendedNodeElement.addElement("Observations");
        // Observations are gathered from every scenario in the model and matched on the numeric BN
        // id and node id.
        List<Scenario> scenarioList = model.getScenarioList().getScenarios();    
        for(Scenario scenario : scenarioList ){
            List<Observation> obs = scenario.getObservations(extendedBN.getId(), node.getId());
            for(Observation observation : obs){
                String scenarioValue="";    
                DataSet observationDataSet = observation.getDataSet(); 
                String user = observation.getUserEnteredAnswer();
                // A user-entered answer takes precedence. Otherwise the DataSet text is cut at the
                // first "=" and trimmed, so "High = 1.0" gives "High".
                if(!user.equals("")){
                        scenarioValue = scenarioValue+user  ;
                }else{
                        String[] s = observationDataSet.toString().split("=");
                        scenarioValue = scenarioValue+s[0].trim()  ;
                 }   
                 // An observation that yields an empty value is skipped. Each written one is
                 // tagged with its scenario's short name.
                 if(!scenarioValue.equals("")){
                    Element observationElement = observationsElement.addElement("Observation");
                    observationElement.addAttribute("Scenario_Name", scenario.getName().getShortDescription());
                    observationElement.addText(scenarioValue);
                 }
            }                        
        }                       
    }        
}
