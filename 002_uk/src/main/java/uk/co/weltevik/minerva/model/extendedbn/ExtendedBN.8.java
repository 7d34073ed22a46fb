package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.extendedbn.util.AF;
import uk.co.weltevik.minerva.model.extendedbn.util.Graph;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.CompoundSum;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.MarginalFunctions;
import uk.co.weltevik.minerva.util.nptgenerator.NFold;
import uk.co.weltevik.minerva.util.nptgenerator.PointAvailability;
import uk.co.weltevik.minerva.util.nptgenerator.ScalarProbabilitySupport;

public class ExtendedBN implements ExtendedNodeListener, Nameable, Writable, Connectable, NamedFamilyMember, Progressable {
	// scenario statistics keyed by "<connNodeId>_<index>"
	private HashMap scnstatsmap = new HashMap<>();

	List children = new ArrayList();
	
	// the Connected Bayesian Network which this Extended Bayesian Network extends	
	private CoreBN connBN;
		
	private int id; // the id of this network
	
	// a list of the ExtendedNodes in the Extended Bayesian Network
	private List extendedNodes;
	
	public ArrayList<String> expressionMessages = new ArrayList<>();
	
	public ArrayList<String> expressionStatus = new ArrayList<>();
	
	private double confidence = 0.0;
	
	public void setscnStats(String Connodeid, int index, Properties stats) {
		// Replaces any stats already stored under the same id and index.
		scnstatsmap.put(Connodeid + "_" + index, stats);
	}
	
	/**
	 * Returns null when no stats were stored for this id and index.
	 */
	public Properties getscnStats(String Connodeid, int index) {
		Properties stat = (Properties) scnstatsmap.get(Connodeid + "_" + index);
		return stat;
	}
	
	/**
	 * Returns boolean indicating if ExtendedBN has any hidden nodes.
	 * 
	 * @return True if there is a least one node in IDM that is hidden, else false.
	 * @throws ExtendedBNException if something goes wrong
	 */
	public boolean anyNodesHidden() throws ExtendedBNException {
		// An empty node list gives false. Any exception while scanning, including one from a null
		// node list, is rethrown wrapped in ExtendedBNException.
		boolean anyNodesHidden = false;
	
		try {
			if (extendedNodes.isEmpty()) {
				return anyNodesHidden;
			}
			ExtendedBN bn = this;
			for (int i = 0; i < this.extendedNodes.size(); i++) {
				ExtendedNode node = (ExtendedNode)this.extendedNodes.get(i);
				
				if(!node.getVisible()){
					anyNodesHidden = true;
					
				}
					
			}
			
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
		
		return anyNodesHidden;
	}
	
	 /**
	  * Returns true if n1 and n2 are found dependent under the evidence in theScenario. Same
	  * connNodeId or a direct arc gives true whatever is observed. Otherwise converging, serial
	  * and diverging connections are tried in that order, returning on the first open one.
	  */
	 public boolean isDconnected(ExtendedNode n1, ExtendedNode n2,Scenario theScenario) throws ExtendedNodeNotFoundException, ExtendedBNException {
		
		boolean flag = false;
		
		/*  check if a direct link exists between the nodes */
		
		if (n1.getConnNodeId().equals(n2.getConnNodeId())){
			
			/* they are the same node */
			flag = true;
			return flag;
		}
		 
		if(this.containNode(n2,this.getChildNodes(n1))){
			
			/*  n2 is a child of n1 */
			flag = true;
			return flag;
		}	
		
		if(this.containNode(n1,this.getChildNodes(n2))){
			
			/*  n1 is a child of n2 */
			flag = true;
			return flag;
		}	
		
		/*  step:1 check if serial connection exists between the nodes*/
	
		List Enodes = this.getExtendedNodes();
		
		/* assigning ID to each node*/
		
		int t;
		// Each node's mid is overwritten with its list index. set_edgeList reads mid to build its
		// edge strings, so this must run before it.
		for (t=0;t<Enodes.size();t++){
		ExtendedNode n = (ExtendedNode)Enodes.get(t);
		n.mid = t;
		}
		
		
		List edlst = new ArrayList();
		edlst = set_edgeList(Enodes);
		
		List plst1 = (List)this.getAntecedants(n1);
		
		List dlst1 = (List)this.getDescendents(n1);
		
		List plst2 = (List)this.getAntecedants(n2);
		
		List dlst2 = (List)this.getDescendents(n2);
		
		// The graph's edges refer to the mid indices just assigned.
		Graph gp = new Graph(Enodes, edlst);
		
		
		/* 1A: check for convergence connection */
		
		List commnodes = this.find_commonNodes(dlst1,dlst2);
		
		List alldescents = new ArrayList();
		
		if (commnodes.size()!=0){
			
			
			for (int s=0;s<commnodes.size();s++){
				
				alldescents.add(commnodes.get(s));
			}
		
			// If every path from either source to the common descendants is blocked, the collider
			// test is skipped.
			if (this.isConvergence_blocked(gp,theScenario,n1,n2,commnodes)){
				
				/* all convergent paths are blocked */
				
			}
			else{
			
				/* find all the descendents of the commnodes including the common node itself*/
		
				int w;
				for (w=0;w<commnodes.size();w++){
				
					ExtendedNode cnode = (ExtendedNode)commnodes.get(w);
					List cnode_desc = this.getDescendents(cnode); 
				
					int m;
					for (m=0;m<cnode_desc.size();m++){
				
						ExtendedNode dnode = (ExtendedNode)cnode_desc.get(m);
						if (!this.containNode(dnode,alldescents) ){
							alldescents.add(dnode);
						}	
					}
				}	
			
				/* now check whether the path from a descendent to the node1/node2, is open */
				int f;
				// A collider opens when an observed common descendant, or an observed descendant
				// of one, is reached along unblocked serial paths from both n1 and n2.
				for(f=0;f<alldescents.size();f++){
				
					ExtendedNode mnode = (ExtendedNode)alldescents.get(f);
				
					Observation observation = null;
					
					try {
						observation = (Observation)theScenario.getObservation(this.id, mnode.getId());
					} catch (Exception e) {
						/*  do nothing - no observation entered */
						
					}
				
					if (observation!=null){
					
					 	/* now check if a path from the Src(node) to the influencing (mNode) node is open */
					
						if (!(isSerial_blocked(gp,theScenario,n1,mnode) || isSerial_blocked(gp,theScenario,n2,mnode)) ){
																
						flag = true;
						return flag; /* as soon as an link is found amongst two nodes the program returns true*/
						}
					
					}	
			
				}
														 
			}
		}
		/* 1B: check for serial connection */
	
		if (dlst1.contains(n2)){
		
			/* n2 is the descendent of n1*/
			
			if (!isSerial_blocked(gp,theScenario,n1,n2)){
														  
				flag = true;
				return flag; /* as soon as an link is found amongst two nodes the program returns true*/
				
			}	
		
		}
		if (dlst2.contains(n1)){
		
			/* n1 is the descendent of n2 */
			
			if (!isSerial_blocked(gp,theScenario,n2,n1)){
														  
				flag = true;
				return flag; /* as soon as an link is found amongst two nodes the program returns true*/
			}	
		}
		
		/*   step 2: check whether divergence connection exists between the nodes or not */
		
		
		List commnodes2 = this.find_commonNodes(plst1,plst2);
		
		// This is the same list as commnodes2, not a copy.
		List allprescedents = commnodes2;
		
		if (allprescedents.size()!=0){
			if(this.isDivergence_blocked(gp,theScenario,n1,n2,commnodes2)){
				
				/* all divergent paths are blocked */
				
			}
			else{
				
			
				/* now find all the observed/hard evidenced prescedents */
				
				int evcount = 0;
				int f;
				for(f=0;f<allprescedents.size();f++){
				
					ExtendedNode mnode = (ExtendedNode)allprescedents.get(f);
				
					Observation observation = null;
					
					try {
						observation = (Observation)theScenario.getObservation(this.id, mnode.getId());
					} catch (Exception e) {
						/*  do nothing - no observation entered */
						
						}
				
					// A common ancestor counts as closed if it is observed or its serial paths to
					// both nodes are blocked. Any ancestor left uncounted leaves the divergence
					// open.
					if (observation!=null){
					
					 	evcount++;
					}
					else{
					
				
						/* check if a path from the Src(node) to the influencing (mNode) node is closed */
					
						if (this.isSerial_blocked(gp,theScenario,mnode,n1)){
														
							if (this.isSerial_blocked(gp,theScenario,mnode,n2)){
														
								evcount++;
								
								
							}	
						}
						
					}
					
				}
				if (evcount != allprescedents.size()){
					
					/* nodes may be associated via an un-instantiated parent */
										  
					flag = true;
					return flag;
				}
				
			}
		}	
		
		return flag;
	}
	
	/**
	 * Blocked when every common node is cut off from dest1, or every one from dest2. An empty
	 * commnodes list gives 0 == 0, so it reports blocked.
	 */
	private boolean isDivergence_blocked(Graph gp, Scenario sc,ExtendedNode dest1,ExtendedNode dest2, List commnodes){
		
		boolean flag = false;
		int pathscount1 = 0;
		
		int u;
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,cmnode,dest1)){
				
	  			pathscount1++;
		
			}		
		}	
		
		if (pathscount1 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		
		int pathscount2 = 0;
		
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,cmnode,dest2)){
				
	  			pathscount2++;
		
			}		
		}	
		
		if (pathscount2 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		return flag;
		
	}
	
	/**
	 * Mirror of isDivergence_blocked with the paths run from each source to the common
	 * descendants; empty commnodes also reports blocked.
	 */
	private boolean isConvergence_blocked(Graph gp, Scenario sc,ExtendedNode source1,ExtendedNode source2, List commnodes){
		
		boolean flag = false;
		int pathscount1 = 0;
		
		int u;
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,source1,cmnode)){
				
	  			pathscount1++;
		
			}		
		}	
		
		if (pathscount1 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		
		int pathscount2 = 0;
		
		for(u=0;u<commnodes.size();u++){
			
			ExtendedNode cmnode = (ExtendedNode)commnodes.get(u);
			
	  		if (this.isSerial_blocked(gp,sc,source2,cmnode)){
				
	  			pathscount2++;
		
			}		
		}	
		
		if (pathscount2 == commnodes.size()) {
			
			flag = true;
			return flag;
					
		}
		
		return flag;
		
	}
	
	/**
	 * A path counts as blocked by any observed node strictly between its ends. The observed
	 * intermediates are totalled over all paths and compared with the path count: 3 paths with 3
	 * observed intermediates gives blocked, with 2 gives open. No path at all (0 < 0 is false)
	 * also gives blocked.
	 */
	private boolean isSerial_blocked(Graph gp, Scenario sc,ExtendedNode source, ExtendedNode dest){
	
		boolean flag = false;
		
		AF operation = new AF(gp,source,dest);
		operation.getResult();
		
		ArrayList<ArrayList>paths = operation.getPaths();
		ArrayList path;
		
		int evcount=0;
		
		int i;
		for (i=0;i<paths.size();i++){
			path=null;
			 
			path = paths.get(i); 
			
			int j;
			// j runs from 1 to size-2, so source and dest are never tested for evidence.
			for(j=1;j<(path.size()-1);j++){
				
				ExtendedNode mnode = this.getExtendedNodeWithUniqueIdentifier(path.get(j).toString());
				
				Observation observation = null;
				
				try {
					// mnode.getId() sits inside the try, so a null lookup result is caught here
					// and treated like a node without an observation.
					observation = (Observation)sc.getObservation(this.id, mnode.getId());
				} catch (Exception e) {
					/*  do nothing - no observation entered */
						
					}
			
				if (observation!=null){
				
				 	evcount++;
				}
				
				
			}
			
			
		}
		
		
		if (evcount < paths.size()){
			
			/* there are open paths from source to dest */
			
			flag=false; 
					
		}
		
		else{
			
			/* all paths from source to dest are blocked */
			
			flag=true; 
			
		}
		
		return flag; 
	}	
		
   	private List set_edgeList(List nodes) throws ExtendedBNException {
   		
   		List lst = new ArrayList();
   		
   		
   		int i;
   		for (i=0;i<nodes.size();i++){
   			
   			
   			ExtendedNode node = (ExtendedNode)nodes.get(i);
   			List pnodes = this.getParentNodes(node);
   			
   			
   			
   			if(pnodes.size()!=0){
				
   				int j;
   				for (j=0;j<pnodes.size();j++){
					
   					ExtendedNode pnode = (ExtendedNode)pnodes.get(j);
   			
   					// Edges are "parentMid-childMid" strings; a parent at index 0 and child at
   					// index 3 give "0-3". Duplicates are dropped.
   					String str = ((Integer) pnode.mid).toString() + '-' + ((Integer) node.mid).toString();
   			
   					if (!this.str_exist(str,lst)){
   			
   						lst.add(str);
   					}
   			
   				}
   			}
   		}
   		
   		
   		return lst;
   	}
   	private boolean str_exist(String str1, List lst){
		boolean flag = false;
		
		int i;
		for(i=0;i<lst.size();i++){
			
			String str = (String)lst.get(i);
			
			
			if (str.equals(str1)){
				
				flag = true;
				return flag;
			}
			
		}
		
		return flag;
	}
	   	
   	private boolean containNode(ExtendedNode node, List lst) throws ExtendedNodeNotFoundException
	{
		boolean flag = false;
		
	
		int i;
		for(i=0;i<lst.size();i++){
			
			ExtendedNode n = (ExtendedNode)lst.get(i);
			
			// Membership is by connNodeId, not object identity.
			if(n.getConnNodeId().equals(node.getConnNodeId())){
				
				flag =true;
				return flag;
				
			}
		}
		
		
		return flag;
	}
	   	
	
	/**
	 * Returns entries of list1 whose connNodeId matches one in list2. A node matched by several
	 * list2 entries is added once per match.
	 */
	private List find_commonNodes(List list1, List list2){
		
		List nodelist = new ArrayList();
		
		
		int i;
		for (i=0;i<list1.size();i++){
			
			
			ExtendedNode node1 = (ExtendedNode)list1.get(i);
			
			
			int j;
			
			for(j=0;j<list2.size();j++){
				
				ExtendedNode node2 = (ExtendedNode)list2.get(j);
				
				if(node1.getConnNodeId().equals(node2.getConnNodeId())){
					
					nodelist.add(node1);
					
					
				}
				
			}
			
		}
		return nodelist;
		
	}
	/**
	 * find the prescedents of a given ExtendedNode 
	 *
	 */
	public List getAntecedants(ExtendedNode node) throws ExtendedBNException {
			
			/* get the immediate parent(s) of the passed ExtendedNode */
						
			List lst = this.getParentNodes(node);
			
   			if(lst.size()!=0){
				
   				int j;
   				for (j=0;j<lst.size();j++){
					
   					ExtendedNode pnode = (ExtendedNode)lst.get(j);
   			   			
   					// The loop re-reads lst.size(), so ancestors appended here are expanded too.
   					// add_nodes grows and returns the same list, deduplicated by connNodeId.
   					lst = this.add_nodes(lst,this.getAntecedants(pnode));
   			
   				
   				}
   			}
   			
			return lst;		
	}
	
	/**
	 * Returns true if the node with the given id is the node checkId or has it as a descendant.
	 */
	public boolean nodeIsOrHasDescendant(String nodeId, String checkId) throws ExtendedBNException {
		// Ids compare case-insensitively. The walk recurses depth-first through connBN, and a
		// CoreBNException for an unknown id surfaces as ExtendedNodeNotFoundException.
		if (nodeId.equalsIgnoreCase(checkId)) {
			return true;
		}
		String[] childIds;
		try {
			childIds = connBN.getChildrenIds(nodeId);
		} catch (CoreBNException ex) {
			throw new ExtendedNodeNotFoundException("Node with id `" + nodeId + "` not found", ex);
		}
		for (String childId : childIds) {
			if (nodeIsOrHasDescendant(childId, checkId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * find the descendents of a given ExtendedNode 
	 *
	 */
	public List getDescendents(ExtendedNode node) throws ExtendedBNException {
			
			/* get the immediate child(ren) of the passed ExtendedNode */
			
			List lst = this.getChildNodes(node);
			
   			if(lst.size()!=0){
				
   				int j;
   				for (j=0;j<lst.size();j++){
					
   					ExtendedNode pnode = (ExtendedNode)lst.get(j);
   			   			
   					// Same growing-list walk as getAntecedants, over children; the list keeps each
   					// connNodeId once.
   					lst = this.add_nodes(lst,this.getDescendents(pnode));
   			
   				}
   			}
   			
			return lst;		
	}
   
	public List add_nodes(List lst1, List lst2) throws ExtendedNodeNotFoundException{
   	
   		int i;
   		for (i=0;i<lst2.size();i++){
   			
   			
   			ExtendedNode n = (ExtendedNode)lst2.get(i);
   			
   			if (!this.containNode(n,lst1)){
   				
   				lst1.add(n);
   			}
   		}
   		
   		return lst1;	
	}   	
	

    public double getConfidence() {
        return confidence;
    }
    
    public void setConfidence(double confidence) {
        // Values outside 0..1, and NaN, leave the confidence unchanged without any error.
        if(confidence>=0 && confidence<=1) 
        this.confidence = confidence;
    }
    
    /**
     * Fail any node whose expression consumes the marginal of some other node
     * when that node depends on it through the network's arcs, or of itself.
     */
    private void checkMarginalFunctionsAcyclic() {
		for (int i = 0; i < this.extendedNodes.size(); i++) {
			ExtendedNode consumer = (ExtendedNode) this.extendedNodes.get(i);
			for (String srcId : marginalReferenceSourceIds(consumer)) {
				if (srcId == null || srcId.isEmpty())
					continue;
				// Ids that match no node are skipped, not reported.
				ExtendedNode source = this.getExtendedNodeWithUniqueIdentifier(srcId);
				if (source == null || (source != consumer && !consumerReachesSource(consumer, source)))
					continue;
				expressionMessages
						.add("Invalid expression in " + consumer.getName().getShortDescription() + " ["
								+ consumer.getConnNodeId() + "]: consumes the marginal of node '" + srcId
								+ "', but '" + srcId + "' depends on '" + consumer.getConnNodeId()
								+ "' through the network's arcs. That forms a cycle a one-way marginal function"
								+ " cannot resolve. Break the loop, or feed the value in as a genuine parent instead.");
				expressionStatus.add("notok");
				consumer.setNptReCalcRequired(true);
			}
		}
    }

    /** The node ids referenced by marginal functions in a node's main and partitioned expressions. */
    private List<String> marginalReferenceSourceIds(ExtendedNode node) {
		List<String> ids = new ArrayList<>();
		ExtendedNodeFunction main = node.getExpression();
		if (main != null)
			ids.addAll(MarginalFunctions.referenceSourceIds(main.getName(), main.getParameters()));
		List parts = node.getPartitionedExpressions();
		if (parts != null)
			for (int i = 0; i < parts.size(); i++)
				if (parts.get(i) instanceof ExtendedNodeFunction) {
					ExtendedNodeFunction enf = (ExtendedNodeFunction) parts.get(i);
					ids.addAll(MarginalFunctions.referenceSourceIds(enf.getName(), enf.getParameters()));
				}
		return ids;
    }

    /** Does the consumer feed the source, i.e. is the source reachable along child arcs from the consumer? */
    private boolean consumerReachesSource(ExtendedNode consumer, ExtendedNode source) {
		String target = source.getConnNodeId();
		Set<String> seen = new HashSet<>();
		ArrayDeque<String> stack = new ArrayDeque<>();
		stack.push(consumer.getConnNodeId());
		while (!stack.isEmpty()) {
			String id = stack.pop();
			if (!seen.add(id))
				continue;
			String[] children;
			try {
				children = this.getConnBN().getChildrenIds(id);
			} catch (Exception e) {
				continue;
			}
			if (children == null)
				continue;
			for (String c : children) {
				if (c.equals(target))
					return true;
				stack.push(c);
			}
		}
		return false;
    }

	/**
	 * Add the existing node ids referenced by one of a node's expressions, and the
	 * node-id arguments of the CompoundSum, NFold and PointAvailability functions,
	 * as variables to the given parser.
	 */
	private void declareNodeReferenceArguments(ExpressionParser parser, ExtendedNodeFunction enf) {
	    if (enf == null)
	        return;
	    // rebuild the whole expression text so every node reference it uses is found
	    StringBuilder full = new StringBuilder(String.valueOf(enf.getName())).append('(');
	    List readerParams = enf.getParameters();
	    if (readerParams != null) {
	        for (int i = 0; i < readerParams.size(); i++) {
	            if (i > 0)
	                full.append(',');
	            full.append(String.valueOf(readerParams.get(i)));
	        }
	    }
	    full.append(')');
	    for (String refId : ScalarProbabilitySupport.referencedSourceIds(full.toString())) {
	        if (refId == null || refId.isEmpty() || this.getExtendedNodeWithUniqueIdentifier(refId) == null)
	            continue;
	        try {
	            // Registered with 0 so the parser accepts the name; failures to add are ignored.
	            parser.addVariable(refId, 0D);
	        } catch (Exception e) {
	            // ignore
	        }
	    }
	    if (enf.getParameters() == null)
	        return;
	    int[] positions;
	    if ("CompoundSum".equals(enf.getName()))
	        positions = CompoundSum.NODE_REFERENCE_POSITIONS;
	    else if (NFold.isNFold(enf.getName()))
	        positions = NFold.NODE_REFERENCE_POSITIONS;
	    else if (PointAvailability.isPointAvailability(enf.getName()))
	        positions = PointAvailability.NODE_REFERENCE_POSITIONS;
	    else
	        return;
	    List params = enf.getParameters();
	    for (int i = 0; i < positions.length; i++) {
	        int at = positions[i];
	        // Reference positions beyond the supplied parameters are skipped; ids are trimmed
	        // before lookup.
	        if (at >= params.size())
	            continue;
	        String id = String.valueOf(params.get(at)).trim();
	        if (id.isEmpty() || this.getExtendedNodeWithUniqueIdentifier(id) == null)
	            continue;
	        try {
	            parser.addVariable(id, 0D);
	        } catch (Exception e) {
	            // ignore
	        }
	    }
	}

	/**
	 * Reserved keywords in expressions.
     * Any keywords in expression which are not reserved must
     * be aliases of other nodes in the Bayesian Network.
     */
    public static final String[] RESERVED_KEYWORDS = 
        {"TimeSeries","SeriesForecast","SeriesState","SeriesChangeTime","ARForecast",
		 "MultivariateNormal","MvnMean","MvnSd","MvnCorrelation","MvnPredict","FactorModel",
		 "NormalMixture","MultiResponse","MultiResponseValue","Regression","RegressionCoefficient",
        "Beta","BetaPert","Binomial","ChiSquared","Comparative","DecisionUniform","Exponential","ExtremeValue","FV","Gamma","Geometric","Hypergeometric","IRR","Indicator",
        "LIST","LogNormal","Logistic","MIRR","MultinomialLogit","NegativeBinomial","Normal","PV","Poisson","Student","TNormal","Triangle",
        "UDivide","UMinus","UPlus","Uniform","Weibull","XIRR","YTM","abs","acos","acosh","and","andgate",
        "annuity","annuityDue","arg","asin","asinh","atan","atan2","atanh","availability","availabilityExpT","avg","bLife",
        "binom","binomialCall","binomialCallAmerican","binomialPut","binomialPutAmerican","black76Call","black76Put","bondPrice","bpv",
        "bsCall","bsCallDelta","bsCallDiv","bsCallRho","bsCallTheta","bsGamma","bsPut","bsPutDelta","bsPutDiv","bsPutRho","bsPutTheta","bsVega",
        "ceil","cmod","complement","complex","compound","conj","convexity","cos","cosec","cosh","cot","cp","cpk","cpl","cpm","cpu","csp",
        "db","dbAmplitude",
        // growth
        "logisticGrowth","gompertz",
        // diagnostic test accuracy
        "testPositiveRate","testPPV","testNPV","roganGladen","testLRPos","testLRNeg","serialSens","serialSpec","parallelSens","parallelSpec","poolPositiveRate","testedPrev",
        // growth-model helpers
        "exponentialGrowth","richards","vonBertalanffy",
        // pricing / commercial
        "bass","bassRate","bassPeakTime","hillSaturation","expSaturation","adstock","elasticity","clv","clvFinite","softmaxShare","nps",
        // utility / microeconomics
        "cobbDouglas","ces","crra","cara","hyperbolicDiscount","prospectValue","probWeight","gini","theil","atkinson",
        // finance
        "fisherRealRate","realValue",
        "Cauchy","Pareto","Laplace","GEV","GeneralisedPareto","mean","median","mode","sd","variance","percentile",
        "valueAtRisk","condValueAtRisk","discountContinuous","discountFactor","dpmo","dv01","e","effectiveRate","exp","expit",
        "false","floor","forwardPrice","fvAnnuity","fvAnnuityDue","gAnnuity","gPerpetuity","hazardWeibull","i","if","im","impliedVolCall","impliedVolPut",
        "intcont","internal_int_contDiscretePoint",
        "layer","lg","ln","log","logit","macaulayDuration","max","mfromn","min","mixminmax","mod","modifiedDuration","mtbf","mttf",
        "mttfWeibull","nand","noisyand","noisyor","nominalRate","nor","not","npv","or","orgate","pand","perpetuity","pbetween","pfd_and","pfd_or","pFalse",
        "pgt","phi","pi","plt","pmt","pointAvailability","polar","pow","pp","ppk","ppmDefective","probit","product","pstate",
        "pTrue","pv01","rand","re","reliabilityExp","reliabilityWeibull","retention","rint","round","sec","sigmaLevel","signum",
        "sin","sinh","sqrt","stopLoss","str","sum","tan","tanh","true","unavailability","val","voting","vsum","wmax",
        "wmean","wmin","wsp","xnor","xor","yieldNormal","zBench","zScore"};
	
    /**
	 * Returns the number of ancestors of the given node.
	 * 
	 * @param node The node in which you want to get the number of ancestor nodes. 
	 * @return The number of ancestor nodes of the given node.
	 * @throws ExtendedBNException if something went wrong retrieving from the IDM.
	 */
	public int nodeGetAncestorsCount(ExtendedNode node) throws ExtendedBNException {
		
		// The set holds each ancestor once, so shared ancestors reached along several routes count
		// once.
		HashSet<ExtendedNode> ancestors = new HashSet();
		this.nodeAncestorsToSet(node, ancestors);
		return ancestors.size();
		
		
	}	
		
}
