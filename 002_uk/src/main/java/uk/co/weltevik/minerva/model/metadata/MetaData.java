package uk.co.weltevik.minerva.model.metadata;

import com.singularsys.jep.JepException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantStateMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantSummaryMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireException;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireList;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.FamilyProcessor;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.FactorisedBNGenerator;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModelException;

/**
 * Meta Data class to hold all information about a project that is to carried
 * out in Minerva.
 * 
 */
public class MetaData implements ModelListener, 
                                 Writable {
        
    public static double version = 1.0;

    Model connModel = null;

    NameDescription name = null; // user defined - typically relating to highest
                                    // level route

    List allMetaDataItems = null;

    List mdTypes = null;
        
    List mdLinks = null;

    List mdAggregationLinks = null;

    MetaDataType rootMDType = null;


    /**
     * connModel and name stay null here until setConnModel and setName are called. Connecting
     * objects, linking and toString need them.
     */
    public MetaData() {
        allMetaDataItems = new ArrayList();
        mdTypes = new ArrayList();
        mdLinks = new ArrayList();
        mdAggregationLinks = new ArrayList();
    }


    /**
     * Registers this as a listener, so scenario and questionnaire events from the model reach
     * modelChanged. The name is copied from the model's name into a new NameDescription.
     */
    public MetaData(Model connModel) {
        this();
        this.connModel = connModel;
        this.name = new NameDescription(connModel.getName().getShortDescription(), connModel.getName().getLongDescription());
        this.connModel.addModelListener(this);
    }

    public void addMetaDataLink(MetaDataLink mdl) {
        mdLinks.add(mdl);
    }

    public void addAggregateLink(MetaDataAggregationInfo mdai) {
        this.mdAggregationLinks.add(mdai);
    }

    /**
     * The item gets the next free id and joins the flat list only; its parent and children are not
     * set here.
     */
    public MetaDataItem createNewMetaDataItem(NameDescription name, MetaDataType type) {
        MetaDataItem item = new MetaDataItem(name, type);
        int nextId = Identifier.getNextAvailableId(this.allMetaDataItems);
        item.setId(nextId);
        this.allMetaDataItems.add(item);
        return item;
    }

    public List searchForItem(String attributeName, String value) {

        // Matches come back in list order; an empty list means no item matched.
        List metadataitems = new ArrayList();
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem metaDataItem = (MetaDataItem) this.allMetaDataItems.get(i);
            if (metaDataItem.containsAttributeValue(attributeName,value)) {
                metadataitems.add(metaDataItem);
            }
        }

        return metadataitems;
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        MetaData.version = version;
    }

    public Model getConnModel() {
        return connModel;
    }

    public void setConnModel(Model connModel) {
        this.connModel = connModel;
    }

    public List getMdTypes() {
        return mdTypes;
    }

    public void setMdTypes(List mdiTypes) {
        this.mdTypes = mdiTypes;
    }

    public MetaDataItem getRootMetaDataItem() {

        // Returns the first item in list order with parentId -1, or null when there is none.
        // performLinkages needs one.
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem metaDataItem = (MetaDataItem) this.allMetaDataItems.get(i);
            if (metaDataItem.getParentId() == -1) {
                return metaDataItem;
            }
        }

        return null;
    }

    @Override
    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
        return;
    }

    
    public NameDescription getName() {
        return name;
    }

    
    public void setName(NameDescription name) {
        this.name = name;
    }

    
    public Iterator getAllMetaDataItems() {
        return allMetaDataItems.iterator();
    }

    
    public void setAllMetaDataItems(List allMetaDataItems) {
        this.allMetaDataItems = allMetaDataItems;
    }

    /**
     * If another held item already has mdi's id, mdi gets the next free id before it is stored.
     * Each comparison uses mdi's current id. Connections are made before the item joins the list.
     * The item is not added to any parent's children here. Returns the form filename, or "".
     */
    public String addMetaDataItem(MetaDataItem mdi) {
        
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            int id = mdi.getId();
            MetaDataItem mdi2 = (MetaDataItem)this.allMetaDataItems.get(i);
            if (mdi2.getId() == id) {
                int nextId = Identifier.getNextAvailableId(this.allMetaDataItems);
                mdi.setId(nextId);
            }
        }
        
        // perform any connections that have been specified
        String filename = this.performConnections(mdi);

        
        this.allMetaDataItems.add(mdi);
        
        return filename;

    }

    /**
     * Walks depth-first, each item before its own descendants. croot itself is never included.
     * Matching is on the type's short description.
     */
    private List getAllMetaDataMatchingType(MetaDataItem croot, String stype) {
        List fromclist = new ArrayList();
        
        List rootChildren = croot.getChildren();
        for (int i = 0; i < rootChildren.size(); i++) {
            MetaDataItem mdi = (MetaDataItem)rootChildren.get(i);

            if (mdi.getType().getName().getShortDescription().equals(stype)) {
                fromclist.add(mdi);
            }
            
            List newfclist = this.getAllMetaDataMatchingType(mdi, stype);
            fromclist.addAll(newfclist);
        }
        
        return fromclist;
    }

    /** Works out the path from child MDI to parent MDI
     * 
     * @param child
     * @param parent
     * @return
     */
    public List getPathFromChildToParent(MetaDataItem child, MetaDataItem parent) {
        List path = new ArrayList();
        
        for (int i = 0; i < parent.getChildren().size(); i++) {
            MetaDataItem cur = (MetaDataItem)parent.getChildren().get(i);
            if (cur == child) {
                path.add(cur);
                break;
            }
            
            List ollist = this.getPathFromChildToParent(child, cur);
            for (int j = 0; j < ollist.size(); j++) {
                path.add(ollist.get(j));
            }
            
        }
        
        return path;
        
    }
    /**
     * For every MetaDataLink touching mdi's type, this creates message passing links between the
     * named node in mdi's BN and the named node in each related item of the other type. It then
     * rebuilds the generated BNs for every aggregation info touching that type. A root item
     * (parentId -1) and connModel are required. A named BN or node that cannot be found throws
     * LinkModelException.
     */
    public void performLinkages(MetaDataItem mdi) throws LinkModelException {
        
        ArrayList messagePassingLinksList = new ArrayList();

        
        MetaDataItem rootMdis = this.getRootMetaDataItem();
        
        for (int i = 0; i < this.mdLinks.size(); i++) {
            MetaDataLink mdl = (MetaDataLink)this.mdLinks.get(i);
            
            // has the dest meta link been made?
            if (mdl.getDestMetaDataName().equals(mdi.getType().getName().getShortDescription())) {
                
                // Here mdi is the destination end. Its BN and node are fixed, and every item of
                // the source type in the tree is a candidate source.
                ExtendedBN destBN = mdi.getConnExtendedBNList().getExtendedBNWithName(mdl.getDestBNName());                                  
                if (destBN == null) {
                    throw new LinkModelException("Destination BN Name " + mdl.getDestBNName() + " could not be found.");
                }
                
                ExtendedNode destNode = destBN.getExtendedNode(mdl.getDestUniqueId());
                if (destNode == null) {
                    throw new LinkModelException("Destination Node Unique id " + mdl.getDestUniqueId() + " could not be found.");
                }
                
                List allMDTs = this.getAllMetaDataMatchingType(rootMdis, mdl.getSourceMetaDataName());

                for (int j = 0; j < allMDTs.size(); j++) {
                    MetaDataItem cmdt = (MetaDataItem)allMDTs.get(j);
                    
                    // Pairing rule: a source item pairs with mdi when mdi lies in the source
                    // item's subtree. If the destination type is among the descendant types of the
                    // source's type, only that subtree counts. Otherwise any mdi under the root
                    // pairs, so the link can cross branches.
                    MetaDataItem startLinkMake = this.childParentMDIIsRelated(mdi, cmdt);

                    if (startLinkMake == null) {
                        List cmdtmatches = this.getAllowedMetaDataMatchingType(cmdt.getType());
                        boolean useRoot = true;
                        for (int cmdi = 0; cmdi < cmdtmatches.size(); cmdi++) {
                            MetaDataType mdt = (MetaDataType)cmdtmatches.get(cmdi);
                            if (mdt.getName().getShortDescription().equals(mdl.getDestMetaDataName())) {
                                useRoot = false;
                            }
                        }
                        
                        if (useRoot) {
                            startLinkMake = this.childParentMDIIsRelated(mdi, rootMdis);
                        }
                    }
                    
                    if (startLinkMake != null) {

                        ExtendedBN srcBN = cmdt.getConnExtendedBNList().getExtendedBNWithName(mdl.getSourceBNName());                        
                        if (srcBN == null) {
                            throw new LinkModelException("Source BN Name " + mdl.getSourceBNName() + " could not be found.");
                        }

                        ExtendedNode srcNode = srcBN.getExtendedNode(mdl.getSourceUniqueId());
                        if (srcNode == null) {
                            throw new LinkModelException("Source Node Unique id " + mdl.getSourceUniqueId() + " could not be found.");
                        }
                                                                        
                        try {                   
                            
                            // Link types 1 and 2 replace the default link at index 0 with a
                            // constant link built from the same BNs and nodes. Any other value
                            // keeps the default link.
                            MessagePassingLinks mpLinks = this.connModel.addMessagePassLink(srcNode, destNode);
                            // change link type to specified type.
                            try {
                                if (mdl.getLinkType() == 1) {
                                    MessagePassingLink mpLink = mpLinks.getLinks().get(0);
                                    
                                    // For type 1 the extras must be a SummaryStatistic. For type 2
                                    // they must be a string holding an integer state id, e.g. "3"
                                    // gives 3. Anything else fails with ClassCastException or
                                    // NumberFormatException.
                                    MathsHelper.SummaryStatistic summStat = (MathsHelper.SummaryStatistic)mdl.getTypeExtras();
                                    String constantName = ConstantMessagePassingLink.setupLinkDefaults(srcBN, srcNode, destBN, destNode);
                                    ConstantSummaryMessagePassingLink csmpLink = new ConstantSummaryMessagePassingLink(summStat, constantName, destBN.getId(), srcBN.getId(), destNode.getId(), srcNode.getId());
                                    mpLinks.getLinks().set(0, csmpLink);
                                }
                                else if (mdl.getLinkType() == 2) {
                                    MessagePassingLink mpLink = mpLinks.getLinks().get(0);

                                    String statestringid = (String)mdl.getTypeExtras();
                                    int actualId = Integer.parseInt(statestringid);
                                    
                                    String constantName = ConstantMessagePassingLink.setupLinkDefaults(srcBN, srcNode, destBN, destNode);
                                    ConstantStateMessagePassingLink csmpLink = new ConstantStateMessagePassingLink(actualId, constantName, destBN.getId(), srcBN.getId(), destNode.getId(), srcNode.getId());
                                    mpLinks.getLinks().set(0, csmpLink);
                                }
                            }
                            catch (ExtendedBNException e) {
                                e.printStackTrace(Logger.err());
                            }
                        }
                        catch (MessagePassingLinkException mple) {
                            // This is matched on the exact message text, ignoring case. Running
                            // the linking again for a pair that is already linked is tolerated
                            // only while that text matches.
                            if (!mple.getMessage().equalsIgnoreCase("A link already exists between this output-input node pair.")) {
                                throw new LinkModelException(mple);
                            }
                        }     

                    }
                    
                }
                    

            }
            // has the source meta link been made?
            else if (mdl.getSourceMetaDataName().equals(mdi.getType().getName().getShortDescription())) {

                // Here mdi is the source end. Its BN and node are fixed, and every item of the
                // destination type is a candidate.
                ExtendedBN srcBN = mdi.getConnExtendedBNList().getExtendedBNWithName(mdl.getSourceBNName());                        
                if (srcBN == null) {
                    throw new LinkModelException("Source BN Name " + mdl.getSourceBNName() + " could not be found.");
                }

                ExtendedNode srcNode = srcBN.getExtendedNode(mdl.getSourceUniqueId());
                if (srcNode == null) {
                    throw new LinkModelException("Source Node Unique id " + mdl.getSourceUniqueId() + " could not be found.");
                }

                List allMDTs = this.getAllMetaDataMatchingType(rootMdis, mdl.getDestMetaDataName());
                List mditmatches = this.getAllowedMetaDataMatchingType(mdi.getType());
        
                for (int j = 0; j < allMDTs.size(); j++) {
                    MetaDataItem cmdt = (MetaDataItem)allMDTs.get(j);
                    
                    // This mirrors the destination case: the candidate must lie in mdi's subtree.
                    // The whole tree counts when the destination type is not among the descendant
                    // types of mdi's type.
                    MetaDataItem startLinkMake = this.childParentMDIIsRelated(cmdt, mdi);
                    if (startLinkMake == null) {
                        boolean useRoot = true;
                        for (int cmdi = 0; cmdi < mditmatches.size(); cmdi++) {
                            MetaDataType mdt = (MetaDataType)mditmatches.get(cmdi);
                            if (mdt.getName().getShortDescription().equals(mdl.getDestMetaDataName())) {
                                useRoot = false;
                            }
                        }
                        
                        if (useRoot) {
                            startLinkMake = this.childParentMDIIsRelated(cmdt, rootMdis);
                        }
                    }
                    
                    if (startLinkMake != null) {

                        ExtendedBN destBN = cmdt.getConnExtendedBNList().getExtendedBNWithName(mdl.getDestBNName());                        
                        if (destBN == null) {
                            throw new LinkModelException("Destination BN Name " + mdl.getDestBNName() + " could not be found.");
                        }

                        ExtendedNode destNode = destBN.getExtendedNode(mdl.getDestUniqueId());
                        if (destNode == null) {
                            throw new LinkModelException("Destination Node Unique id " + mdl.getDestUniqueId() + " could not be found.");
                        }

                        
                        try {     
                        
                            MessagePassingLinks mpLinks = this.connModel.addMessagePassLink(srcNode, destNode);
                            // change link type to specified type.
                            try {
                                if (mdl.getLinkType() == 1) {
                                    MessagePassingLink mpLink = mpLinks.getLinks().get(0);
                                    
                                    MathsHelper.SummaryStatistic summStat = (MathsHelper.SummaryStatistic)mdl.getTypeExtras();
                                    String constantName = ConstantMessagePassingLink.setupLinkDefaults(srcBN, srcNode, destBN, destNode);
                                    ConstantSummaryMessagePassingLink csmpLink = new ConstantSummaryMessagePassingLink(summStat, constantName, destBN.getId(), srcBN.getId(), destNode.getId(), srcNode.getId());
                                    mpLinks.getLinks().set(0, csmpLink);
                                }
                                else if (mdl.getLinkType() == 2) {
                                    MessagePassingLink mpLink = mpLinks.getLinks().get(0);
                                    
                                    String statestringid = (String)mdl.getTypeExtras();
                                    int actualId = Integer.parseInt(statestringid);
                                    
                                    String constantName = ConstantMessagePassingLink.setupLinkDefaults(srcBN, srcNode, destBN, destNode);
                                    ConstantStateMessagePassingLink csmpLink = new ConstantStateMessagePassingLink(actualId, constantName, destBN.getId(), srcBN.getId(), destNode.getId(), srcNode.getId());
                                    mpLinks.getLinks().set(0, csmpLink);
                                }
                            }
                            catch (ExtendedBNException e) {
                                e.printStackTrace(Logger.err());
                            }
                        }
                        catch (MessagePassingLinkException mple) {
                            if (!mple.getMessage().equalsIgnoreCase("A link already exists between this output-input node pair.")) {
                                throw new LinkModelException(mple);
                            }
                        }
                    


                    }
                    
                }
                    


            }
        }

        // Each aggregation info whose source or output type is mdi's type has its generated BNs
        // rebuilt.
        for (int i = 0; i < this.mdAggregationLinks.size(); i++) {
            MetaDataAggregationInfo mdai = (MetaDataAggregationInfo)this.mdAggregationLinks.get(i);
                
            // is the source related to this?  if so, where will the output be needed and what nodes will need to be aggregated
            if (mdi.getType().getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
               
                List allMDTs = this.getAllMetaDataMatchingType(rootMdis, mdai.getOutputMetaDataItemName());
                
                for (int j = 0; j < allMDTs.size(); j++) {
                    MetaDataItem cmdt = (MetaDataItem)allMDTs.get(j);
                    
                    // now see if cmdt (e.g. indicator) is related to mdi (e.g. node)
                    // is parent - could also be a child
                    MetaDataItem mdisparent = this.childParentMDIIsRelated(mdi, cmdt);
                    
                    // If the output item is not an ancestor of mdi, the root is used as the scope
                    // instead. This happens unless the source type is among the descendant types
                    // of the output item's type.
                    if (mdisparent == null) {
                        List cmdtmatches = this.getAllowedMetaDataMatchingType(cmdt.getType());
                        boolean useRoot = true;
                        for (int cmdi = 0; cmdi < cmdtmatches.size(); cmdi++) {
                            MetaDataType mdt = (MetaDataType)cmdtmatches.get(cmdi);
                            if (mdt.getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
                                useRoot = false;
                            }
                        }
                        
                        if (useRoot) {
                            mdisparent = this.childParentMDIIsRelated(mdi, rootMdis);
                        }
                    }
                    
                    if (mdisparent != null) {
                                                
                        // get output EBN and node - e.g. gas leak indicator that will take in aggregated information for each type of gas leak 
                        // and calculate likelihood of gas leak
                        ExtendedBN destBN = cmdt.getConnExtendedBNList().getExtendedBNWithName(mdai.getOutputBayesianNetworkName());      
                        ExtendedNode destNode = destBN.getExtendedNode(mdai.getOutputNodeName());                    

                        // get source EBNs and nodes - e.g. #nodes where each node relates to a node type (e.g. inlet pipe, or bend)
                        // get the 'indicator' node for each of the sources to aggregate.  For example, for each node in say transfer site 5, get the 'has gas leak' node
                        // then need to bring these together into one summary node for all sites e.g. "Transfer Site Indicator" and then send this to the overarching Gas Pipeline Indicator
                        List nodesToAggregate = new ArrayList();
                        List bnsToAggregate = new ArrayList();
                        // Only direct children of the scoping item with the source type are
                        // aggregated; deeper descendants are not.
                        for (int k = 0; k < mdisparent.getChildren().size(); k++) {
                                                        
                            MetaDataItem mdisparentschild = (MetaDataItem)mdisparent.getChildren().get(k);
                            if (mdisparentschild.getType().getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
                                    try {                                                                        
                                        // If either lookup yields null, the next dereference
                                        // throws NullPointerException. The catch below turns that
                                        // into LinkModelException.
                                        ExtendedBN aggBN = mdisparentschild.getConnExtendedBNList().getExtendedBNWithName(mdai.getSourceBayesianNetworkName());
                                        ExtendedNode aggNode = aggBN.getExtendedNode(mdai.getSourceNodeName());
                                        
                                        nodesToAggregate.add(aggNode);
                                        bnsToAggregate.add(aggBN);
                                        
                                    }
                                    catch (NullPointerException npe) {
                                        throw new LinkModelException(npe.getMessage());
                                    }
                                
                            }
                        }
                        
                        try {
                            
                            // first delete all previous BNs generated - the aggregations might have changed!
                            this.removeGeneratedAggregatedBns(mdai, cmdt);
                                                                                            
                            if (nodesToAggregate.size() > 0) {
                                this.generateAggregations(this.connModel,
                                                          mdai, 
                                                          cmdt, 
                                                          destBN, 
                                                          destNode, 
                                                          bnsToAggregate, 
                                                          nodesToAggregate, 
                                                          messagePassingLinksList);
                                                                    
                            }
                        }
                        catch (Exception se) {
                            // Any failure in removal or generation is rethrown as
                            // LinkModelException carrying only the message.
                            throw new LinkModelException(se.getMessage());
                        }

                        this.connModel.addMessagePassingLinks(messagePassingLinksList, true);
                        
                    }
                }
            }
            // is the output related to this?  if so, we want to see where the source nodes are, and aggregate based on these
            else if (mdi.getType().getName().getShortDescription().equals(mdai.getOutputMetaDataItemName())) {

                List allMDTs = this.getAllMetaDataMatchingType(rootMdis, mdai.getSourceMetaDataItemName());
                List cmdtmatches = this.getAllowedMetaDataMatchingType(mdi.getType());
                
                for (int j = 0; j < allMDTs.size(); j++) {
                    MetaDataItem cmdt = (MetaDataItem)allMDTs.get(j);
                    
                    // now see if cmdt (e.g. indicator) is related to mdi (e.g. node)
                    // is parent - could also be a child
                    MetaDataItem mdisparent = this.childParentMDIIsRelated(cmdt, mdi);
                    
                    // This mirrors the source case with mdi as the output item: its own BN and
                    // node receive the aggregated value.
                    if (mdisparent == null) {
                        
                        boolean useRoot = true;
                        for (int cmdi = 0; cmdi < cmdtmatches.size(); cmdi++) {
                            MetaDataType mdt = (MetaDataType)cmdtmatches.get(cmdi);
                            if (mdt.getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
                                useRoot = false;
                            }
                        }
                                                
                        if (useRoot) {
                            mdisparent = this.childParentMDIIsRelated(cmdt, rootMdis);
                        }
                    }
                    
                    if (mdisparent != null) {
                                                
                        // get output EBN and node - e.g. gas leak indicator that will take in aggregated information for each type of gas leak 
                        // and calculate likelihood of gas leak
                        ExtendedBN destBN = mdi.getConnExtendedBNList().getExtendedBNWithName(mdai.getOutputBayesianNetworkName());      
                        ExtendedNode destNode = destBN.getExtendedNode(mdai.getOutputNodeName());                    

                        // get source EBNs and nodes - e.g. #nodes where each node relates to a node type (e.g. inlet pipe, or bend)
                        // get the 'indicator' node for each of the sources to aggregate.  For example, for each node in say transfer site 5, get the 'has gas leak' node
                        // then need to bring these together into one summary node for all sites e.g. "Transfer Site Indicator" and then send this to the overarching Gas Pipeline Indicator
                        List nodesToAggregate = new ArrayList();
                        List bnsToAggregate = new ArrayList();
                        for (int k = 0; k < mdisparent.getChildren().size(); k++) {
                                                        
                            MetaDataItem mdisparentschild = (MetaDataItem)mdisparent.getChildren().get(k);
                            if (mdisparentschild.getType().getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
                                    try {                                                                        
                                        ExtendedBN aggBN = mdisparentschild.getConnExtendedBNList().getExtendedBNWithName(mdai.getSourceBayesianNetworkName());
                                        ExtendedNode aggNode = aggBN.getExtendedNode(mdai.getSourceNodeName());
                                        
                                        nodesToAggregate.add(aggNode);
                                        bnsToAggregate.add(aggBN);
                                        
                                    }
                                    catch (NullPointerException npe) {
                                        throw new LinkModelException(npe.getMessage());
                                    }
                                
                            }
                        }
                        
                        try {
                            
                            // first delete all previous BNs generated - the aggregations might have changed!
                            this.removeGeneratedAggregatedBns(mdai, mdi);
                                                               
                        
                            if (nodesToAggregate.size() > 0) {
                                this.generateAggregations(this.connModel,
                                                          mdai, 
                                                          mdi, 
                                                          destBN, 
                                                          destNode, 
                                                          bnsToAggregate, 
                                                          nodesToAggregate, 
                                                          messagePassingLinksList);
                                                                    
                            }
                        }
                        catch (Exception se) {
                            throw new LinkModelException(se.getMessage());
                        }

                        this.connModel.addMessagePassingLinks(messagePassingLinksList, true);
                        
                    }
                }
            }
        }
    }

    /** Returns all MetaDataTypes that descend from the given MetaDataType
     * 
     * @param cmdt
     * @return
     */
    private List getAllowedMetaDataMatchingType(MetaDataType cmdt) {
        // Returns descendant types depth-first; cmdt itself is not included.
        List clist = new ArrayList();
        for (int i = 0; i < cmdt.getChildren().size(); i++) {
            clist.add(cmdt.getChildren().get(i));
            clist.addAll(this.getAllowedMetaDataMatchingType((MetaDataType)cmdt.getChildren().get(i)));
        }
        return clist;
    }
    
    /**
     * Builds one binary factorised BN over nodesToAggregate and adds it to the model and to cmdt.
     * It then makes the BN relevant to every scenario connected to destBN, links each source node
     * into it, and links its output node into destBN's node named like destNode. Links are only
     * appended to messagePassingLinksList; the caller registers them with the model.
     */
    private void generateAggregations(Model model, 
                                      MetaDataAggregationInfo mdai, 
                                      MetaDataItem cmdt, 
                                      ExtendedBN destBN, 
                                      ExtendedNode destNode, 
                                      List bnsToAggregate, 
                                      List nodesToAggregate, 
                                      List messagePassingLinksList) throws InconsistentEvidenceException, 
                                                                           MinervaRangeException, 
                                                                           ExtendedBNException, 
                                                                           NPTGeneratorInsufficientStateRangeException, 
                                                                           NPTGeneratorException, 
                                                                           LinkModelException {
        
        FactorisedBNGenerator fbnGen = new FactorisedBNGenerator(nodesToAggregate, mdai.getFactorisationType());                                         
        ExtendedBN aggregationBN = null;
        try {
            aggregationBN = fbnGen.generateBinaryFactorisedEBN(model, true);
        } catch (JepException ex) {
            java.util.logging.Logger.getLogger(MetaData.class.getName()).log(Level.SEVERE, null, ex);
        }
                                                
        // change name to something more user friendly - .e.g. Equipment Indicator Agg
        String genaggname = cmdt.getName().getShortDescription() + " aggregation for " + mdai.getAggregationName() + " <dynamic>";

        // Worked example: an item named "Site 5" with id 7 and an aggregation named "Leak" give
        // "Site 5 aggregation for Leak <dynamic>", recorded together with "7".
        // removeGeneratedAggregatedBns finds generated BNs again only by this exact name and id,
        // so the two must stay in step.
        mdai.addFullAggregationName(genaggname, "" + cmdt.getId());
        aggregationBN.setName(new NameDescription(genaggname,
                                                  genaggname));
        
        // add aggregation network to model                                                        
        this.connModel.addExtendedBN(aggregationBN,false);
        
        // add to the current metadataitem
        cmdt.getConnExtendedBNList().addExtendedBN(aggregationBN,
                                                  true);
    
        // create message passing links - number of links = number of nodes.
        // these will link the BNs that hold the nodes that need to be aggregated (source) to the generated
        // N * binary BN (referred to as the aggregationBN) that will take all of these source 
        // inputs and aggregate them to a single output node, which is then sent to the output node

        
        // get the output BNs that contain the input nodes (i.e. nodes that the nodes to be aggregated need to send their information to)
        // - these are held in the node aggregation information
        List inputBNsFromAggregationBN = new ArrayList();
        // Only destBN is fed. The loop below runs once per BN in this list.
        inputBNsFromAggregationBN.add(destBN);
        
        // cycle through input BNs that link to aggregated BN - or in this case, a generated binary BN
        for (int jj = 0; jj < inputBNsFromAggregationBN.size(); jj++) {
            ExtendedBN inputBNFromAggregationBN = (ExtendedBN)inputBNsFromAggregationBN.get(jj);
                                                                        
            // tell all scenarios of the input BNs to also include the new aggregationBN
            List scenarios = this.connModel.getScenarioList().getScenariosConnectedToExtendedBN(inputBNFromAggregationBN.getId());
            for (int ii = 0; ii < scenarios.size(); ii++) {
                Scenario optionScenario = (Scenario)scenarios.get(ii);
                
                // append the aggregationBN to the scenario's relevant BNs
                int[] userdefinedExtendedBNIds = optionScenario.getUserDefinedRelevantExtendedBNIds();
                // This appends without checking for duplicates: ids {3, 5} plus generated BN 9
                // give {3, 5, 9}.
                int[] newUserDefinedExtendedBNIds = new int[userdefinedExtendedBNIds.length + 1];
                System.arraycopy(userdefinedExtendedBNIds,0,newUserDefinedExtendedBNIds,0,userdefinedExtendedBNIds.length);
                newUserDefinedExtendedBNIds[newUserDefinedExtendedBNIds.length - 1] = aggregationBN.getId();
                optionScenario.setUserDefinedRelevantExtendedBNIds(newUserDefinedExtendedBNIds);
            }
                                                                                                                                                                                    
            // get new nodes from generated model that will take input from the source nodes (i.e. nodes to be aggregated)
            // in size order with same index as their counterpart in nodesToAggregate list
            // these will be used to calculate the link node (EBN)/ link node (Node) for the generated binary BN
            List inputNodes2AggregationEBN = fbnGen.getClonedInputNodes();
            
            // Create MP links - the link needs to go from input BN node e..g. equipment indicator (aggregationOutputNode here) node to 
            // wherever aggregation is needed - for example, a leak indicator (the inputNodeNode)
            // to do this:
            // get output node that is the aggregationNode in the newly created binary BN.
            ExtendedNode aggregationOutputNode = fbnGen.getOutputNode();

            // change name
            aggregationOutputNode.setName(new NameDescription(mdai.getAggregationName(),""));
            
            // Connect aggregated nodes within the newly generated N * binary BN (referred to as the aggregationBN) 
            // to this output node called aggregationOutputNode
            this.createMPLinks_OutputBNs_AggregationBN(bnsToAggregate, nodesToAggregate, aggregationBN, inputNodes2AggregationEBN, messagePassingLinksList);
                        
            // get the input Node that copies information from the aggregationOutputNode above - e.g. leak indicator
            ExtendedNode inputNodeNode = this.getTheNode(inputBNFromAggregationBN, destNode.getName().getShortDescription());
            
            // give the input node the same states as the aggregationOutputNode
            inputNodeNode.replicateNodeStates(aggregationOutputNode);
                                    
            // create MP links of generated binary aggregation network to the 'new' leak indicator node
            MessagePassingLinks mplinks = new MessagePassingLinks();
            // The argument order is source BN, target BN, source node, target node. The generated
            // output node feeds the node in destBN, which was first given the output node's
            // states.
            mplinks.add(aggregationBN.getId(), inputBNFromAggregationBN.getId(), aggregationOutputNode.getId(), inputNodeNode.getId());
            messagePassingLinksList.add(mplinks);
        }
    }
    
    
    /** returns the parent if related (or exactly the same node as destination parent)
     *
     * @param child
     * @param parent
     * @return
     */
    private MetaDataItem childParentMDIIsRelated(MetaDataItem child, MetaDataItem parent) {
        
        // Items are compared by identity. When child is a direct child of parent, parent is
        // returned at once. Otherwise the result is what the recursive search of the children
        // returns. Callers read null as "not related".
        MetaDataItem found = null;
        if (parent.getChildren().size() > 0 ){
            List children = parent.getChildren();
            
            
            for (int i = 0; i < children.size(); i++) {
                
                MetaDataItem curchild = (MetaDataItem)children.get(i);
                if (curchild == child) {
                    return parent;
                }
                
                found = this.childParentMDIIsRelated(child, curchild);
                if (found != null) {
                    return found;
                }
            }
        }
        
        return found;
    }

         
    /** creates links between output nodes of locationBNs and aggregation node
     * 
     * @param outputEbns
     * @param oututNodes
     * @param aggregationbn
     * @param inputNodes2AggregationEBN
     * @param mpll the list the created links are added to
     */
    private void createMPLinks_OutputBNs_AggregationBN(List outputEbns, List oututNodes, ExtendedBN aggregationbn, List inputNodes2AggregationEBN, List mpll) {
        // The three lists are parallel by index: BN i holds node i, which feeds cloned input node
        // i of the generated BN. inputNodes2AggregationEBN must be at least as long as outputEbns,
        // or get(i) throws IndexOutOfBoundsException. One MessagePassingLinks is built per source.
        for (int i = 0; i < outputEbns.size(); i++) {
            ExtendedBN locationEbn = (ExtendedBN)outputEbns.get(i);
            ExtendedNode locationNode = (ExtendedNode)oututNodes.get(i);
            ExtendedNode aggregationNode = (ExtendedNode)inputNodes2AggregationEBN.get(i);
            
            MessagePassingLinks mplinks = new MessagePassingLinks();
            mplinks.add(locationEbn.getId(), aggregationbn.getId(), locationNode.getId(), aggregationNode.getId());
            mpll.add(mplinks);      
        }
    }
    
    
    /** Searches for a node with the given node name.  If node is not found or
     * more than one node is found, an exception is thrown.
     * @param ebn
     * @param nodename
     * @return
     * @throws ExtendedNodeNotFoundException
     */
    private ExtendedNode getTheNode(ExtendedBN ebn, String nodename) throws ExtendedNodeNotFoundException {                                            
        List extendedNodes = ebn.getExtendedNodes(nodename);                        
        if (extendedNodes.size() != 1) {
            throw new ExtendedNodeNotFoundException("The required node \"" + nodename + "\" was not found in BN \"" + ebn.getName().getShortDescription() + "\"");
        }
        return (ExtendedNode) extendedNodes.get(0);
    }
    
    
    /**
     * Connects together Minerva objects (i.e. Meta Data: Business Unit, Nodes,
     * Bayesian Networks etc.), according to the required relationships specified
     * in MetaDataItem
     * 
     * @param mdi
     *            the Meta Data Item that has been added to be connected
     * @return the filename (if one has been specified) for a form to display
     */
    private String performConnections(MetaDataItem mdi) {

        // Entries are handled in list order. An Identifiable is connected as it is. A Class gets a
        // fresh blank object. A String is taken as a form filename, and the last one wins. Null or
        // empty connections give "".
        String filename = "";

        MetaDataType type = mdi.getType();

        // get all required connections
        List connections = type.getPossibleConnections();

        if (connections == null || connections.size() < 1) {
            return "";
        }
        // go through the set of connects and connect them all together
        for (int i = 0; i < connections.size(); i++) {

            Object o = connections.get(i);

            if (o instanceof Identifiable) {                
                this.addConnectedObject(mdi, (Identifiable) o);                
            } else if (o instanceof java.lang.Class) {                
                this.addConnectedObject(mdi, this.createNewObject((Class) o));                
            } else if (o instanceof String) {
                // we will deem this to be the filename, as this should be the last item in the list                
                filename = (String) o;
            }
        }
        return filename;
    }

    /**
     * Connects together two Minerva objects (i.e. Meta Data, Nodes, Bayesian
     * Networks etc.). Objects that are not an ExtendedBN, Scenario or
     * Questionnaire are ignored.
     * 
     * @param mdi
     *            the first Minerva object to be connected (e.g. Meta Data)
     * @param identifiable
     *            the second Minerva object to be connected (e.g. Bayesian
     *            Network)
     */
    public void addConnectedObject(MetaDataItem mdi, Identifiable identifiable) {
        // determine types of Identifiable and perform the connections
        if (identifiable instanceof ExtendedBN) {
            ExtendedBN ebn = (ExtendedBN) identifiable;
            mdi.getConnExtendedBNList().addExtendedBN(ebn, false);
            this.connModel.getExtendedBNList().addExtendedBN(ebn, true);
        }
        else if (identifiable instanceof Scenario) {
            Scenario s = (Scenario) identifiable;
            mdi.addScenario(s);
            this.connModel.getScenarioList().addScenario(s);
            
            // When the item does not share scenarios over BNs, the scenario's relevant BNs become
            // every BN the model holds at this moment. BNs added later are not included.
            if (!mdi.isShareScenariosOverBNs()) {
                // set relevant BNs for scenario to all BNs in model
                
                List ebns = this.connModel.getExtendedBNList().getExtendedBNs();
                
                
            
                int[] relevantEbnIds = new int[ebns.size()];
                int counter = 0;
                for (int i = 0; i < ebns.size(); i++) {
                    ExtendedBN ebn = (ExtendedBN)ebns.get(i);
                    relevantEbnIds[i] = ebn.getId();
                    counter++;
                }

                int[] prunedRelevantEbnIds = new int[counter];
                System.arraycopy(relevantEbnIds,0,prunedRelevantEbnIds,0,counter);
                s.setUserDefinedRelevantExtendedBNIds(prunedRelevantEbnIds);
            }
        }
        else if (identifiable instanceof Questionnaire) {
            Questionnaire q = (Questionnaire) identifiable;
            mdi.getConnQuestionnaireList().addQuestionnaire(q);
            this.connModel.getQuestionnaireList().addQuestionnaire(q);
        }
    }

    /**
     * Creates and returns a unique, blank version of the object defined by the
     * class cl. Scenarios, ExtendedBNs and Questionnaires are the only
     * appropriate objects to use.
     * 
     * @param cl
     *            the type of object to create
     * @return a blank object
     */
    public Identifiable createNewObject(Class cl) {

        // create new objects for scenario, questionnaire and
        // generate new ids for the new objects
        if (cl.getName().equals(uk.co.weltevik.minerva.model.scenario.Scenario.class.getName())) {
            // Matching is by class name. Any class other than Scenario or ExtendedBN yields a
            // Questionnaire.
            return new Scenario(new uk.co.weltevik.minerva.util.model.NameDescription("New Scenario", ""));
        } else if (cl.getName().equals(uk.co.weltevik.minerva.model.extendedbn.ExtendedBN.class.getName())) {
            // The new BN is bound to connModel, which must be set.
            return new uk.co.weltevik.minerva.model.extendedbn.ExtendedBN(this.connModel);
        } else{
            return new uk.co.weltevik.minerva.model.questionnaire.Questionnaire();
        }
    }

    /**
     * Keeps items in step with the model. SCENARIOS_ADDED attaches the new scenario to items.
     * SCENARIOS_REMOVED and QUESTIONNAIRE_REMOVED detach the object from every item. Other events
     * are ignored.
     */
    @Override
    public void modelChanged(ModelEvent ebne) {
        if (ebne.getEventType() == ModelEvent.SCENARIOS_ADDED) {
            Scenario s1 = (Scenario)ebne.getEventAttributes().get(0);
            
            List mdisForScenario = null;
            // Attribute 0 is the scenario. An optional attribute 1 says where it belongs: an
            // ExtendedBN means every item holding that BN, and a MetaDataItem means that item.
            // Without attribute 1 the scenario is attached nowhere.
            if (ebne.getEventAttributes().size() > 1) {
                Object ebnOrMDI = ebne.getEventAttributes().get(1);
                if (ebnOrMDI instanceof ExtendedBN) {
                    ExtendedBN ebn = (ExtendedBN)ebnOrMDI;
                    mdisForScenario = this.getMDIForExtendedBN(ebn.getId());
                } 
                else if (ebnOrMDI instanceof MetaDataItem) {  
                    mdisForScenario = new ArrayList();
                    mdisForScenario.add((MetaDataItem)ebnOrMDI);
                }
            }

            if (mdisForScenario != null && mdisForScenario.size() > 0) {
                MetaDataItem rootMDI = this.getRootMetaDataItem();
                // With no root item there are no sharing groups to check, so nothing is attached.
                if (rootMDI == null) {
                    return;
                }
                List rootShareScenarioMDIs = rootMDI.getSharingScenarioMDIs();

                
                List decendantMSIsForShareScenarioMDIs = new ArrayList();
                // Entry i is the descendant list of sharing item i, kept at the same index so a
                // match at j maps back to its sharing item.
                for (int i = 0; i < rootShareScenarioMDIs.size(); i++) {
                    MetaDataItem mdi = (MetaDataItem)rootShareScenarioMDIs.get(i);
                    List decendentMDIs = mdi.getDecendents();                    
                    decendantMSIsForShareScenarioMDIs.add(decendentMDIs);
                }
                
                for (int i = 0; i < mdisForScenario.size(); i++) {
                    MetaDataItem mdi = (MetaDataItem)mdisForScenario.get(i); 
                                 
                    boolean isDecendent = false;
                    MetaDataItem mdiRootToShareScenario = null;
                    List decendents = null;
                    for (int j = 0; j < decendantMSIsForShareScenarioMDIs.size(); j++) {
                        decendents = (List)decendantMSIsForShareScenarioMDIs.get(j);
                        // The first sharing group containing the item wins.
                        if (decendents.contains(mdi)) {
                            mdiRootToShareScenario = (MetaDataItem)rootShareScenarioMDIs.get(j);
                            isDecendent = true;
                            break;
                        }
                    }
                                            
                    if (isDecendent) {                        
                        // set up Ebns that are relevant and add scenario to all MDIs that don't have it already
                        int[] relevantEBNIds = MetaDataItem.getExtendedBNIds(decendents);
                        s1.setUserDefinedRelevantExtendedBNIds(relevantEBNIds);
                        MetaDataItem.addScenarioToMetaDataItems(s1, decendents);
                    } else {
                        mdi.addScenario(s1);
                    }
                }
            }
            
        } 
        if (ebne.getEventType() == ModelEvent.SCENARIOS_REMOVED) {            
            try {
                Scenario s2 = (Scenario)ebne.getEventAttributes().get(0);

                // remove from all MDIs
                for (int i = 0; i < this.allMetaDataItems.size(); i++) {
                    MetaDataItem mdi = (MetaDataItem)this.allMetaDataItems.get(i);
                    mdi.getConnScenarioList().removeScenario(s2);
                }
            } catch (ScenarioNotFoundException ex) {
                ex.printStackTrace(Logger.err());
            }
        } else if (ebne.getEventType() == ModelEvent.QUESTIONNAIRE_REMOVED) {
            Questionnaire q = (Questionnaire)ebne.getEventAttributes().get(0);

                    Iterator allmdItems = getAllMetaDataItems();
                    while (allmdItems.hasNext()) {
                        try {
                            MetaDataItem mdi = (MetaDataItem)allmdItems.next();
                            // Items not holding q throw QuestionnaireNotFoundException. It is
                            // ignored so the remaining items are still checked.
                            mdi.getConnQuestionnaireList().removeQuestionnaire(q.getId());
                        } catch (QuestionnaireNotFoundException ex) {
                            // do nothing
                        }
                    }
        }
    }

    
    /**
     * Searches all MetaDataItems for those connected to the ExtendedBN with
     * the given id.
     * @param id the id of the ExtendedBN
     * @return a list of all MetaDataItems connected to that ExtendedBN
     */
    private List getMDIForExtendedBN(int id) {

        // go through all MetaDataItem object and essentially search for 
        // the connection of a particular MetaDataItem from an identifiable.
        List metadataitems = new ArrayList();
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem mdi = (MetaDataItem) this.allMetaDataItems.get(i);
            ExtendedBN ebn = null;
            try {
                // A not-found lookup counts as no connection.
                ebn = mdi.getConnExtendedBNList().getExtendedBN(id);
            } catch (ExtendedBNNotFoundException ex) {
                ebn = null;
            }
            if (ebn != null && ebn.getId() == id) {
                metadataitems.add(mdi);
            }
        }

        return metadataitems;
    }


    /**
     * Reorders the given Questionnaire in each of the question lists in the MetaDataItem
     * @param q The Questionnaire to be moved
     * @param relatedQ the other Questionnaire that q will be compared to
     * @param moveDirection either Questionnaire.MOVE_ABOVE or Questionnaire.MOVE_UNDER
     */
    public void shiftQuestionnaireInMDLists(Questionnaire q, Questionnaire relatedQ, int moveDirection) {
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem mdi = (MetaDataItem)this.allMetaDataItems.get(i);
            GenericHelper.moveObjectInList(mdi.getConnQuestionnaireList().getQuestionnaires(), q, relatedQ, moveDirection);
        }
    }


    @Override
    public String toString() {
        return this.name.getShortDescription();
    }


    /**
     * Runs while mdi is still in the tree, so the tree lookups still find it. When mdi is a
     * source, it is left out of the sources, so the rebuilt aggregation reflects the tree without
     * it. When mdi is the output, its generated BNs are only removed. Failures in removal or
     * generation are logged, not thrown.
     */
    private void removeAndRegenerateMetaDataAggs(MetaDataItem mdi) throws LinkModelException {

        ArrayList messagePassingLinksList = new ArrayList();

        
        MetaDataItem rootMdis = this.getRootMetaDataItem();
        
        for (int i = 0; i < this.mdAggregationLinks.size(); i++) {
            MetaDataAggregationInfo mdai = (MetaDataAggregationInfo)this.mdAggregationLinks.get(i);
                
            // is the source related to this?  if so, where will the output be needed and what nodes will need to be aggregated
            if (mdi.getType().getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
               
                List allMDTs = this.getAllMetaDataMatchingType(rootMdis, mdai.getOutputMetaDataItemName());
                
                for (int j = 0; j < allMDTs.size(); j++) {
                    MetaDataItem cmdt = (MetaDataItem)allMDTs.get(j);
                    
                    // now see if cmdt (e.g. indicator) is related to mdi (e.g. node)
                    // is parent - could also be a child
                    MetaDataItem mdisparent = this.childParentMDIIsRelated(mdi, cmdt);
                    
                    if (mdisparent == null) {
                        List cmdtmatches = this.getAllowedMetaDataMatchingType(cmdt.getType());
                        boolean useRoot = true;
                        for (int cmdi = 0; cmdi < cmdtmatches.size(); cmdi++) {
                            MetaDataType mdt = (MetaDataType)cmdtmatches.get(cmdi);
                            if (mdt.getName().getShortDescription().equals(mdai.getSourceMetaDataItemName())) {
                                useRoot = false;
                            }
                        }
                        
                        if (useRoot) {
                            mdisparent = this.childParentMDIIsRelated(mdi, rootMdis);
                        }
                    }
                    
                    if (mdisparent != null) {
                                                
                        // get output EBN and node - e.g. gas leak indicator that will take in aggregated information for each type of gas leak 
                        // and calculate likelihood of gas leak
                        ExtendedBN destBN = cmdt.getConnExtendedBNList().getExtendedBNWithName(mdai.getOutputBayesianNetworkName());      
                        if (destBN == null) { 
                            throw new LinkModelException("Destination BN Name " + mdai.getOutputBayesianNetworkName() + " could not be found.");
                        }

                        
                        ExtendedNode destNode = destBN.getExtendedNode(mdai.getOutputNodeName());                    
                        if (destNode == null) { 
                            throw new LinkModelException("Destination Node Unique id " + mdai.getOutputBayesianNetworkName() + " could not be found.");
                        }

                        // get source EBNs and nodes - e.g. #nodes where each node relates to a node type (e.g. inlet pipe, or bend)
                        // get the 'indicator' node for each of the sources to aggregate.  For example, for each node in say transfer site 5, get the 'has gas leak' node
                        // then need to bring these together into one summary node for all sites e.g. "Transfer Site Indicator" and then send this to the overarching Gas Pipeline Indicator
                        List nodesToAggregate = new ArrayList();
                        List bnsToAggregate = new ArrayList();
                        for (int k = 0; k < mdisparent.getChildren().size(); k++) {
                                                        
                            MetaDataItem mdisparentschild = (MetaDataItem)mdisparent.getChildren().get(k);
                            if (mdisparentschild.getType().getName().getShortDescription().equals(mdai.getSourceMetaDataItemName()) && mdisparentschild != mdi) {
                                    try {                                                                        
                                        ExtendedBN aggBN = mdisparentschild.getConnExtendedBNList().getExtendedBNWithName(mdai.getSourceBayesianNetworkName());
                                        ExtendedNode aggNode = aggBN.getExtendedNode(mdai.getSourceNodeName());
                                        
                                        nodesToAggregate.add(aggNode);
                                        bnsToAggregate.add(aggBN);
                                        
                                    }
                                    catch (NullPointerException npe) {
                                        throw new LinkModelException(npe.getMessage());
                                    }
                                
                            }
                        }
                        
                        try {
                            
                            // first delete all previous BNs generated - the aggregations might have changed!
                            this.removeGeneratedAggregatedBns(mdai, cmdt);
                                                                                            
                            if (nodesToAggregate.size() > 0) {
                                this.generateAggregations(this.connModel,
                                                          mdai, 
                                                          cmdt, 
                                                          destBN, 
                                                          destNode, 
                                                          bnsToAggregate, 
                                                          nodesToAggregate, 
                                                          messagePassingLinksList);
                                                                    
                            }
                        }
                        catch (Exception se) {
                            se.printStackTrace(Logger.err());
                        }

                        this.connModel.addMessagePassingLinks(messagePassingLinksList, true);                        
                        
                    }
                }
            }
            else if (mdi.getType().getName().getShortDescription().equals(mdai.getOutputMetaDataItemName())) {
                // remove all previously generated aggregationBNs
                this.removeGeneratedAggregatedBns(mdai, mdi);
                
            }
        }
    }


    /**
     * Removes the model BNs that mdai records as generated for cmdt, matched by name and cmdt's
     * id. Their records, their questions and their entry on the holding item are removed too.
     * Not-found errors during removal are printed and ignored.
     */
    private void removeGeneratedAggregatedBns(MetaDataAggregationInfo mdai, MetaDataItem cmdt) {
        List allEBNs = this.connModel.getExtendedBNList().getExtendedBNs();

        List extendedBNsToRemove = new ArrayList();
        
        // Matches are collected first and deleted afterwards, so the model's BN list does not
        // change while it is being walked.
        for (int ll = 0; ll < allEBNs.size(); ll++) {
            ExtendedBN ebn = (ExtendedBN)allEBNs.get(ll);
            
            List mdail = mdai.getFullAggregationNames();                        
            for (int i = 0; i < mdail.size(); i++) {
                // Each recorded entry pairs a generated BN name with the owning item's id, held as
                // a string. generateAggregations writes these pairs through
                // addFullAggregationName, and the id is parsed back here, so both sides must keep
                // that shape or Integer.parseInt throws.
                Object[] mdaio = (Object[])mdail.get(i);
                String mdainame = (String)mdaio[0];
                int mdaiid = Integer.parseInt((String)mdaio[1]);
                
                if (cmdt.getId() == mdaiid && ebn.getName().getShortDescription().equals(mdainame)) {
                    extendedBNsToRemove.add(ebn);
                    // The matched record is dropped so it is not matched against a later BN.
                    // Stepping i back makes the loop look at the entry that moved into slot i when
                    // mdail is that same list.
                    mdai.getFullAggregationNames().remove(i);
                    i--;
                }
            }
        }
        
        // now delete otherBNs
        for (int ll = 0; ll < extendedBNsToRemove.size(); ll++) {
            ExtendedBN ebn = (ExtendedBN)extendedBNsToRemove.get(ll);
                                                                                        
            // TODO - also need to remove BNs from meta data items (2 iterations - MDIs and the aggNetwork (aggregationBN) if exists then MDI.ExtendedBNList

            // find the meta data item that holds this BN
            MetaDataItem mdll = this.connModel.getMetaData().getMetaDataItemForExtendedBN(ebn);

            // remove questions relating to this BN
            List questionnaires = this.connModel.getQuestionnaireList().getQuestionnairesConnectedToExtendedBN(ebn.getId());
            for (int kk = 0; kk < questionnaires.size(); kk++) {
                Questionnaire questionnaire = (Questionnaire)questionnaires.get(kk);
                questionnaire.removeQuestionsForExtendedBN(ebn.getId());
            }
            
    
            // then remove the BN from its meta data item and from the model
            try {                                                                                                   
                mdll.getConnExtendedBNList().removeExtendedBN(ebn.getId());
            } catch (ExtendedBNNotFoundException ex) {
                Logger.out().println("IGNORE THE ERROR MESSAGE:  The error is a print out to say that the EBN could not be removed from the BNView Diagram.  But the diagram just been re-created, so it doesn't exist and so the error will appear.");
            }

            try {                                                                                                   
                this.connModel.removeExtendedBNs(ebn, false);
            } catch (ModelException ex) {
                Logger.out().println("IGNORE THE ERROR MESSAGE:  The error is a print out to say that the EBN could not be removed from the BNView Diagram.  But the diagram just been re-created, so it doesn't exist and so the error will appear.");
            }
            

        }
    }


    /**
     * Order matters. Aggregations are rebuilt first while toRemove is still in the tree. The item
     * is then detached, and its BNs, scenarios and questionnaires that no remaining item
     * references are removed from the model. Objects shared with another item stay. Returns the
     * BNs removed from the model.
     */
    public List removeMetaDataItem(MetaDataItem toRemove) throws ModelException, LinkModelException {
        
        // first remove ebns that are not linked to any other MetaDataItems

        // recreate any aggregations and remove them from the model if necessary
        this.removeAndRegenerateMetaDataAggs(toRemove);
    
        
        /*
         * Remove the MDI from the MDI list as well as the child list of the
         * parent of toRemove, then tell the model that the MDI has been removed
         */

        // fire event of toRemove link removed and also links to this list
        // the objects attached to the MetaDataItems are also removed.  However, those objects linked to multiple MetaDataItem
        // objects are will be left in the model
        try {
            // remove toRemove from parent child list
            int parentId = toRemove.getParentId();
            // The parent is found by id among the held items, and toRemove is taken out of its
            // children.
            for (int i = 0; i < this.allMetaDataItems.size(); i++) {
                MetaDataItem metaDataItem = (MetaDataItem) this.allMetaDataItems.get(i);
                if (metaDataItem.getId() == parentId) {
                    metaDataItem.getChildren().remove(toRemove);
                }
            }
            // The item leaves the flat list before the sharing checks, so those checks only see
            // the remaining items.
            this.allMetaDataItems.remove(toRemove);
                        
            List ebns = toRemove.connExtendedBNList.getExtendedBNs();
            List questionnaires = toRemove.connQuestionnaireList.getQuestionnaires();
            List scenarios = toRemove.connScenarioList.getScenarios();
            
            List ebnsToRemove = new ArrayList();
            List questionnairesToRemove = new ArrayList();
            List scenariosToRemove = new ArrayList();
            
            // shared ExtandedBN list
            for (int i = 0; i < ebns.size(); i++) {
                ExtendedBN ebn = (ExtendedBN)ebns.get(i);
                boolean referenceExists = false;
                for (int j = 0; j < this.allMetaDataItems.size(); j++) {
                    MetaDataItem metaDataItem = (MetaDataItem) this.allMetaDataItems.get(j);
                    if (metaDataItem != toRemove && metaDataItem.connExtendedBNList.getExtendedBNs().contains(ebn)) {
                        referenceExists = true;
                        break;
                    }
                }
                
                if (!referenceExists) {
                    ebnsToRemove.add(ebn);
                }
            }
            
            
            // shared Scenario list
            for (int i = 0; i < scenarios.size(); i++) {
                Scenario scenario = (Scenario)scenarios.get(i);
                boolean referenceExists = false;
                for (int j = 0; j < this.allMetaDataItems.size(); j++) {
                    MetaDataItem metaDataItem = (MetaDataItem) this.allMetaDataItems.get(j);
                    
                    if (metaDataItem != toRemove && metaDataItem.connScenarioList.getScenarios().contains(scenario)) {
                        referenceExists = true;
                        break;
                    }
                }
                
                if (!referenceExists) {
                    scenariosToRemove.add(scenario);
                }
            }
            
            
            // shared Questionnaire list
            for (int i = 0; i < questionnaires.size(); i++) {
                Questionnaire questionnaire = (Questionnaire)questionnaires.get(i);
                boolean referenceExists = false;
                for (int j = 0; j < this.allMetaDataItems.size(); j++) {
                    MetaDataItem metaDataItem = (MetaDataItem) this.allMetaDataItems.get(j);
                    if (metaDataItem != toRemove && metaDataItem.connQuestionnaireList.getQuestionnaires().contains(questionnaire)) {
                        referenceExists = true;
                        break;
                    }
                }

                if (!referenceExists) {
                    questionnairesToRemove.add(questionnaire);
                }
            }
            
            // now remove ebns, scenarios and questionnaires if necessary
            for (int i = 0; i < scenariosToRemove.size(); i++) {
                Scenario scenario = (Scenario)scenariosToRemove.get(i);
                try {
                    // A scenario the model no longer holds is only logged.
                    this.connModel.getScenarioList().removeScenario(scenario.getId());
                }
                catch (ScenarioNotFoundException snfe) {
                    snfe.printStackTrace(Logger.err());
                }
            }
            for (int i = 0; i < questionnairesToRemove.size(); i++) {
                Questionnaire questionnaire = (Questionnaire)questionnairesToRemove.get(i);
                // A QuestionnaireException here is rethrown as ModelException. Scenarios already
                // removed stay removed.
                this.connModel.getQuestionnaireList().removeQuestionnaire(questionnaire.getId());
            }
            for (int i = 0; i < ebnsToRemove.size(); i++) {
                ExtendedBN ebn = (ExtendedBN)ebnsToRemove.get(i);
                this.connModel.removeExtendedBNs(ebn, true);
            }
            
            
                                
            List mdis = new ArrayList();
            mdis.add(toRemove);
            List attributes = new ArrayList();
            attributes.add(mdis);
            // The event attributes hold one element, itself a list of removed items, so listeners
            // read get(0) as a List.
            this.connModel.fireModelChangedEvent(this.connModel, ModelEvent.META_DATA_ITEMS_REMOVED, attributes);
            
            return ebnsToRemove;

        } catch (QuestionnaireException ex) {
            throw new ModelException(ex);
        }


    }


    /** Returns any MetaDataItems that contain the given object.
     * 
     * @param o Scenario, Questionnaire or ExtendedBN to check against.
     * @return the list of MetaDataItems connected to o
     */
    public List connectedToMetaDataItem(Object o) {
        
        // An item holding o in more than one of its lists is returned once per list.
        List returnValues = new ArrayList();
        
            // hunt for o
            for (int i = 0; i < this.allMetaDataItems.size(); i++) {
                MetaDataItem mdi = (MetaDataItem)this.allMetaDataItems.get(i);
                if (mdi.getConnScenarioList().getScenarios().contains(o)) {
                    returnValues.add(mdi);
                }
                if (mdi.getConnQuestionnaireList().getQuestionnaires().contains(o)) {
                    returnValues.add(mdi);
                }
                if (mdi.getConnExtendedBNList().getExtendedBNs().contains(o)) {
                    returnValues.add(mdi);
                }            
            
            }
        
            return returnValues;
    }
    
    /** Returns any MetaDataItems that contain the given objects.
     * 
     * @param objects  Scenario, Questionnaire or ExtendedBN objects to check against.
     * @param excludeDuplicates true if only non-duplicate MetaDataItems are to be returned
     * @return the list of MetaDataItems (order corresponds to objects list)
     */
    public List connectedToMetaDataItem(List objects, boolean excludeDuplicates) {
        List returnMdis = new ArrayList();
        
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
        
            List mdis = this.connectedToMetaDataItem(o);
            for (int j = 0; j < mdis.size(); j++) {
                MetaDataItem mdi = (MetaDataItem)mdis.get(j);
                // Order follows objects, then each object's matching items. With
                // excludeDuplicates, the first occurrence keeps its place.
                if (!excludeDuplicates || (excludeDuplicates && !returnMdis.contains(mdi))) {
                    returnMdis.add(mdi);
                }                
            }
        }
        
        return returnMdis;
    }
    
    /** The MetaDataType of the root of the MetaDataType
     * 
     * @return the root MetaDataType
     */
    public MetaDataType getRootMDType() {
        // The first type with parentId -1 is cached. When none is found, null is returned and the
        // search repeats on the next call. setRootMDType overrides the cache.
        if (this.rootMDType == null) {
            for (int i = 0; i < this.mdTypes.size(); i++) {
                MetaDataType mdType = (MetaDataType)this.mdTypes.get(i);
                if (mdType.getParentId() == -1) {
                    this.rootMDType = mdType;
                    break;
                }
            }
        }
        
        return this.rootMDType;
    }


    /**
     * @param rootMDType the rootMDType to set
     */
    public void setRootMDType(MetaDataType rootMDType) {
        this.rootMDType = rootMDType;
    }

    /** Parses the Meta Data Types for a MetaDataType with the given name
     * 
     * @param name
     * @return the MetaDataType or null if none found
     */
    public MetaDataType getMetaDataTypeByName(String name) {
        
        for (int i = 0; i < this.mdTypes.size(); i++) {
            MetaDataType candidateType = (MetaDataType)this.mdTypes.get(i);
            // Matching uses the type's toString, not its id.
            if (candidateType.toString().equals(name)) {
                return candidateType;
            }
        }
        
        return null;
    }

    public MetaDataItem getMetaDataItem(int mdiID) {

        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem candidateItem = (MetaDataItem)this.allMetaDataItems.get(i);
            if (candidateItem.getId() == mdiID) {
                return candidateItem;
            }
        }
        
        return null;
    }

    @Override
    public void modelPropagationStarting(ModelEvent me) {
        // ignore
    }

    @Override
    public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {
        // ignore
    } 

    /**
     * Builds a dotted path from the outermost ancestor down. Example: root "Plant", child "Site 5"
     * and item "Pump" give "Plant.Site 5.Pump". An item whose parent is not found, including the
     * root, gives "".
     */
    public String getPathAsName(MetaDataItem mdi) {
        String path = mdi.getName().getShortDescription();

        int parentId = mdi.getParentId();
        MetaDataItem parentMDI = this.getMetaDataItem(parentId);
        if (parentMDI == null) {
            return "";
        }

        int rootMDIId = this.getRootMetaDataItem().getId();
        while (parentMDI != null) {
            path = parentMDI.getName().getShortDescription() + "." + path;
            parentId = parentMDI.getParentId();
            parentMDI = this.getMetaDataItem(parentId);
        }

        return path;        
    }

    /**
     * A BN held by no item gives just its own name. Otherwise the result is the first holding
     * item's path plus the BN name, e.g. "Plant.Site 5.Pump.Risk". A BN held by the root yields
     * ".Risk", because the root's path is "".
     */
    public String getPathName(ExtendedBN exBN) {

        List mdis = this.getMDIForExtendedBN(exBN.getId());

        String path = exBN.getName().getShortDescription();
        if (mdis.size() > 0) {

            MetaDataItem mdi = (MetaDataItem)mdis.get(0);
            path = this.getPathAsName(mdi);

            path = path + "." + exBN.getName().getShortDescription();
            
        }

        return path;
    }
    
    /**
     * Writes the meta data as xml under the given element
     * 
     * @param parentElement
     *            the element to write the meta data into
     */
    @Override
    public void writeXML(Element parentElement) {

        
        // convert meta data to xml
        Element metaDataElement = XMLUtilities.createElement(parentElement, "meta_data", "");
        // Sections are written types, items, links, then aggregation infos, each by its own
        // writeXML.
        metaDataElement.addAttribute("class", getClass().getName());
        metaDataElement.addAttribute("version", version + "");
        
        // data types
        for (int i = 0; i < this.mdTypes.size(); i++) {
            MetaDataType mdtype = (MetaDataType)this.mdTypes.get(i);
            mdtype.writeXML(metaDataElement);
        }

        // data objects
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem mdItem = (MetaDataItem)this.allMetaDataItems.get(i);
            mdItem.writeXML(metaDataElement);
        }

        // data links
        for (int i = 0; i < this.mdLinks.size(); i++) {
            MetaDataLink mdlink = (MetaDataLink)this.mdLinks.get(i);
            mdlink.writeXML(metaDataElement);
        }

        // data aggregation links
        for (int i = 0; i < this.mdAggregationLinks.size(); i++) {
            MetaDataAggregationInfo mdAggregationInfo = (MetaDataAggregationInfo)this.mdAggregationLinks.get(i);
            mdAggregationInfo.writeXML(metaDataElement);
        }

    }

    
    @Override
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        
        StringBuffer fields = new StringBuffer();
        // Example header: "uk.co.weltevik.minerva.model.metadata.MetaData~1.0~2~5~1~0" for 2 types, 5
        // items, 1 link and 0 aggregation infos. read() trusts these counts to know how many
        // sub-objects follow, so the sections below must be written in the same order.
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(this.mdTypes.size()).append("~");
        fields.append(this.allMetaDataItems.size()).append("~");
        fields.append(this.mdLinks.size()).append("~");
        fields.append(this.mdAggregationLinks.size());
        objects.add(fields.toString());
        
        for (int i = 0; i < this.mdTypes.size(); i++) {
            MetaDataType mdt = (MetaDataType)this.mdTypes.get(i);
            objects.addAll(mdt.write());
        }
        
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem mdi = (MetaDataItem)this.allMetaDataItems.get(i);
            objects.addAll(mdi.write());
        }

        for (int i = 0; i < this.mdLinks.size(); i++) {
            MetaDataLink mdl = (MetaDataLink)this.mdLinks.get(i);
            objects.addAll(mdl.write());
        }   

        for (int i = 0; i < this.mdAggregationLinks.size(); i++) {
            MetaDataAggregationInfo mdai = (MetaDataAggregationInfo)this.mdAggregationLinks.get(i);
            objects.addAll(mdai.write());
        }   
        
        return objects;
    }   

    
    /**
     * Reads the meta data from the xml under the given element
     * 
     * @param parentElement
     *            the element holding the meta data
     */
    @Override
    public void readXML(Element parentElement) throws MinervaClassMismatchException, Exception {
        
        
        // read meta data from xml
        Element metaDataElement = XMLUtilities.getSingleNodeElement(parentElement, "meta_data");
        String tempString = XMLUtilities.getStringAttributeValue(metaDataElement, "class");
        GenericHelper.checkForClassMismatch(tempString, this.getClass().getName());
        double tempDouble = XMLUtilities.getDoubleAttributeValue(metaDataElement, "version");
        
        
        // data types
        List metaDataTypesElements = XMLUtilities.getNodeSubList(metaDataElement, "meta_data_type");
        // Read objects are appended to the lists already held, so reading into a populated
        // instance adds to them rather than replacing them. Parents, children and item types are
        // not resolved here; linkUpMetaData does that afterwards.
        for (int i = 0; i < metaDataTypesElements.size(); i++) {
            Element metaDataTypeElement = (Element)metaDataTypesElements.get(i);
            MetaDataType mdType = new MetaDataType();
            mdType.readXML(metaDataTypeElement);
            this.mdTypes.add(mdType);
        }

        // data objects
        List metaDataItemElements = XMLUtilities.getNodeSubList(metaDataElement, "meta_data_item");
        for (int i = 0; i < metaDataItemElements.size(); i++) {
            Element metaDataItem = (Element)metaDataItemElements.get(i);
            MetaDataItem mdItem = new MetaDataItem();
            mdItem.readXML(metaDataItem);            
            this.allMetaDataItems.add(mdItem);
        }

        // data links
        List metaDataLinkElements = XMLUtilities.getNodeSubList(metaDataElement, "meta_data_link");
        for (int i = 0; i < metaDataLinkElements.size(); i++) {
            Element metaDataLink = (Element)metaDataLinkElements.get(i);
            MetaDataLink mdLink = new MetaDataLink();
            mdLink.readXML(metaDataLink);            
            this.mdLinks.add(mdLink);
        }

        // data aggregation links
        List metaDataAggregationInfoElements = XMLUtilities.getNodeSubList(metaDataElement, "md_aggregation_information");
        for (int i = 0; i < metaDataAggregationInfoElements.size(); i++) {
            Element metaDataAggregationInfo = (Element)metaDataAggregationInfoElements.get(i);
            MetaDataAggregationInfo mdAggregationInfo = new MetaDataAggregationInfo();
            mdAggregationInfo.readXML(metaDataAggregationInfo);            
            this.mdAggregationLinks.add(mdAggregationInfo);
        }
        
        
    }

    
    @Override
    public int read(List strings, 
                    int currentLineNumber) throws MinervaReadWriteException {
        
        try {
        
            String fields = (String)strings.get(currentLineNumber);
            
            // StringTokenizer skips empty fields, so "a~~b" yields two tokens, not three.
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());

            // skip version
            st.nextToken();
            
            // The header has the shape produced by write():
            // class~version~types~items~links~aggregations.
            int numMetaDataTypes = Integer.parseInt(st.nextToken());
            int numMetaDataItems = Integer.parseInt(st.nextToken());
            // A header carrying only the type and item counts is still accepted: the link and
            // aggregation counts then stay 0.
            int numMetaDataLinks = 0;
            int numMetaDataAggs = 0;
            if (st.hasMoreTokens()) {
                numMetaDataLinks = Integer.parseInt(st.nextToken());
            }
            if (st.hasMoreTokens()) {
                numMetaDataAggs = Integer.parseInt(st.nextToken());
            }
            
            // The sub-objects follow the header in the order types, items, links, aggregation
            // infos. Each read returns the next line index. This order must mirror write().
            currentLineNumber++;
             
            for (int i = 0; i < numMetaDataTypes; i++) {
                MetaDataType mdt = new MetaDataType();
                currentLineNumber = mdt.read(strings, currentLineNumber);
                this.mdTypes.add(mdt);                
            }
            
            for (int i = 0; i < numMetaDataItems; i++) {
                MetaDataItem mdi = new MetaDataItem();
                currentLineNumber = mdi.read(strings, currentLineNumber);
                this.allMetaDataItems.add(mdi);                
            }

            for (int i = 0; i < numMetaDataLinks; i++) {
                MetaDataLink mdl = new MetaDataLink();
                currentLineNumber = mdl.read(strings, currentLineNumber);
                this.mdLinks.add(mdl);                
            }
            
            for (int i = 0; i < numMetaDataAggs; i++) {
                MetaDataAggregationInfo mdai = new MetaDataAggregationInfo();
                currentLineNumber = mdai.read(strings, currentLineNumber);
                this.mdAggregationLinks.add(mdai);                
            }
            
            return currentLineNumber;
            
        }
        catch (Exception e) {
            // The reported line is 1-based. A failure inside a sub-object's read reports the line
            // where that object began, because the index is only updated after each read returns.
            // For example, an item starting at index 4 that fails is reported as line 5.
            throw new MinervaReadWriteException("Problem reading MetaData at line " + (currentLineNumber + 1), e);
        }
    }
    

    /**
     * Must run after reading and after connModel holds the BNs, scenarios and questionnaires,
     * since item connections are resolved by id against the model. Types are linked and their
     * connection strings resolved before items are linked. Each item's type is then looked up by
     * id, and a missing type ends as MetaDataNotFoundException wrapped in
     * MinervaReadWriteException.
     */
    public void linkUpMetaData() throws MinervaReadWriteException {
        
        try {
        
            // set up each of the parent and children relationships
            FamilyProcessor.linkFamilyMembers(this.mdTypes);
            this.setUpSchemaConnections();
            FamilyProcessor.linkFamilyMembers(this.allMetaDataItems);
                
            for (int i = 0; i < this.allMetaDataItems.size(); i++) {
                MetaDataItem mdi = (MetaDataItem)this.allMetaDataItems.get(i);

                // attach the relevant extended BNs, Scenarios, Questionnaires and MetaData Type
                int[] ebnIds = TextHelper.readInts(mdi.getConnExtendedBNsString());            
                // The id strings kept on the item after reading are turned into live objects from
                // connModel here.
                List ebns = this.connModel.getExtendedBNs(ebnIds);
                mdi.setConnExtendedBNList(new ExtendedBNList(ebns));
                
                // now for scenarios
                int[] sIds = TextHelper.readInts(mdi.getConnScenariosString());
                List ss = this.connModel.getScenarios(sIds);
                mdi.setConnScenarioList(new ScenarioList(ss));
                
                // now for questionnaires
                int[] qIds = TextHelper.readInts(mdi.getConnQuestionnairesString());
                List qs = this.connModel.getQuestionnaires(qIds);
                mdi.setConnQuestionnaireList(new QuestionnaireList(qs));
                
                int typeId = mdi.getMetaDataTypeId();
                mdi.setType(this.getMetaDataTypeWithId(typeId));        
    
            }            
        }
        catch (Exception e) {
            throw new MinervaReadWriteException(e);
        }
    }


    
    /**
     * Goes through set up connection strings and creates connections
     */
    private void setUpSchemaConnections() throws ClassNotFoundException {
        
        for (int i = 0; i < this.mdTypes.size(); i++) {
            MetaDataType mdt = (MetaDataType)this.mdTypes.get(i);
            List connStrings = mdt.getPossibleConnectionStrings();
            
            for (int j = 0; j < connStrings.size(); j++) {

                String connString = (String)connStrings.get(j);
                
                int indexOfColon = connString.indexOf(':');

                
                // A string holding a colon is split at the first one into class name and id; for
                // example "A:12" gives "A" and "12". Every identifiable the model finds for that
                // pair becomes a possible connection.
                if (indexOfColon != -1) {
                    String className = connString.substring(0, indexOfColon);
                    String id = connString.substring(indexOfColon + 1);
                    
                    mdt.getPossibleConnections().addAll(this.connModel.findIdentifiables(className, id));
                }
                else {
                    // must be class or string
                    if (connString.regionMatches(0, this.getClass().getName(), 0, 15)) {
                        // if the first 15 characters match this class's package prefix then assume it is a class (slightly hacky)                        
                        java.lang.Class newClass2 =  java.lang.Class.forName(connString);
                        // Reached when the string shares its first 15 characters with this class's
                        // name, that is "uk.co.weltevik.min". Such a string is loaded as a class, so
                        // it must name an existing class or Class.forName throws
                        // ClassNotFoundException out of linkUpMetaData. Any other string is kept
                        // as text, which performConnections takes as a form filename.
                        mdt.getPossibleConnections().add(newClass2);                        
                    }
                    else {
                        mdt.getPossibleConnections().add(connString);
                    }
                }
            }
        }
        
    }


    /** Tries to locate the MetaDataType object with the given id.
     * 
     * @param id
     * @return MetaDataType with the given id
     */
    public MetaDataType getMetaDataTypeWithId(int id) throws MetaDataNotFoundException {

        for (int i = 0; i < this.mdTypes.size(); i++) {
            MetaDataType mdt = (MetaDataType)this.mdTypes.get(i);
            int mdtId = mdt.getId();
            if (mdtId == id) {
                return mdt;
            }
        }

        throw new MetaDataNotFoundException("MetaDataType with ID " + id + " not found.");
        
    }

	/** Gets the MDI that uses the given ExtendedBN
	 * 
     * @param ebn The Extended BN you are interested in
     * @return The MetaDataItem that uses the given Extended BN, or null if none are found
	 */
	public MetaDataItem getMetaDataItemForExtendedBN(ExtendedBN ebn) {

        // When several items hold the BN, the first in list order is returned.
        for (int i = 0; i < this.allMetaDataItems.size(); i++) {
            MetaDataItem mdi = (MetaDataItem)this.allMetaDataItems.get(i);         
            if (mdi.getConnExtendedBNList().contains(ebn)) {
                return mdi;
            }
        }
        
        return null;
	}


    public boolean containsMetaDataItem(MetaDataItem mdi) {
        return this.allMetaDataItems.contains(mdi);
    }


    public int getAllMetaDataItemsSize() {
        return this.allMetaDataItems.size();
    }


    public List getAllMetaDataLinks() {
        return this.mdLinks;
    }


    public List getAllAggregationInfos() {
        return this.mdAggregationLinks;
    }

}
