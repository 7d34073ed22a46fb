/*
 * Computes the distribution of a total of a random number of severity draws (a compound
 * distribution) by repeated propagation of a Bayesian network built from this class's nodes.
 * compound() picks the path: with a frequency node, N_fold asks getfrequency for the count states
 * and their probabilities, builds one n-fold severity column per count, and blends the columns
 * into a running probability-weighted mixture. n_fold builds each column by doubling the severity
 * through a pair of summing helper nodes, while n_foldCache sums precomputed 2^k-fold cache_ nodes
 * made by initializeCache. computeColumnsInParallel instead rebuilds each column on its own
 * private model from that cache. All paths share the network, the model, the selected scenario
 * index, the columns map and the terminate flag, and they add and remove nodes by fixed ids, so
 * one instance should run one calculation at a time.
 */
package uk.co.weltevik.minerva.analysis.convolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.Model.PropagationFlag;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNumberingException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.concurrency.CpuMeter;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minerva.util.model.Progressable;

/**
 * An executable analysis to compute the compound severity distribution for a single frequency.
 */
public class Convolution implements Progressable {
	public double freqthre = 0.01;
	
	public int numofiteration = 50;
	
	/**
	 * Set from the field initialiser while numofiteration is still 50, and overwritten with
	 * numofiteration each time getfrequency runs.
	 */
	public int numoffreq = numofiteration;
	//Columns Tab
    public final Map<Integer, DataSet> columns = new LinkedHashMap<Integer, DataSet>();
    /**
     * When true, N_fold fills columns (keyed by claim count n, in processing order) and returns
     * null without building the blended mixture or the out node.
     */
    public boolean columnsOnly = false;
    /** When true (and columnsOnly and useCache are set), per-n severity columns are computed in parallel via column-local convolution. */
    public boolean parallelColumns = false;
    /** When true, getfrequency keeps every frequency state, including those with negligible probability. */
    public boolean allFrequencyStates = false;
    /** Optional observer notified of per-column progress. */
    public interface ColumnListener { void column(int done, int total, int n); }
    /**
     * Read once into a local in notifyColumn, so setting it to null from another thread mid-call
     * cannot cause a null dereference there.
     */
    public ColumnListener columnListener = null;

    /**
     * A RuntimeException thrown by the listener is swallowed, so an observer can never abort the
     * convolution.
     */
    private void notifyColumn(int done, int total, int n) {
        ColumnListener l = columnListener;
        if (l != null) {
            try {
                l.column(done, total, n);
            } catch (RuntimeException ignore) {

            }
        }
    }
	ContinuousEN N=null;
	
	ExtendedNode S=null;
	/**
	 * Fixed claim count used by compound() only when no frequency node is set; negative values
	 * make that path skip.
	 */
	int smalln=0;
	
	Model mm=null;
	
	ExtendedBN EBN= null;
	
	/**
	 * Last blended result; N_fold and the early-exit paths return it as it stands, so after a
	 * cancel it holds the mixture of the columns finished so far.
	 */
	public DataSet finalDS=null;//final_result
		
	/**
	 * Number of kept frequency states, set by getfrequency and used both as the task length and as
	 * the divisor of the per-column progress step.
	 */
	int freSize=0;
	
	public List<Scenario> scenarios;//Target and question scenaros 
	
	
	private NodeBNPair target;

	private List<NodeBNPair> sourceNodeBNPairs;//Frequency and Severity
	 /**
     * indicates that the last calculation was not completed. 
     * 
     */
    public boolean lastCalculationNotCompleted = false;
    
    public  boolean useCache = true;

    private List cachednodes = new ArrayList();

	/**
	 * Index into the model's scenario list; every propagation and posterior read in this class
	 * goes through it.
	 */
	private int scenarioIndex = 0;
   
	/**
	 * Stores the nodes and the fixed count, copies the model's iteration setting, and resolves
	 * scenarioName to an index; if several scenarios share the name, the last one wins, and with
	 * no match the index stays 0.
	 */
	public Convolution(Model m, ExtendedBN ebn, ContinuousEN Nnode,
			ExtendedNode Snode, int n, String scenarioName) {
		N = Nnode;
		S = Snode;
		smalln = n;
		mm = m;
		EBN = ebn;

		// Every helper later resets the model's iteration count to this value before propagating,
		// because setup steps may change it.
		numofiteration = m.getSimulationNoOfIterations();
		// a working model made by createEmptyModel has no scenario yet; the runs use scenario 0
		if (m.getScenarioList().getScenarios().isEmpty()) m.addScenario("Scenario 1");
		// Compares against the short description of each scenario name; an empty name (as
		// columnFromCache passes) matches only a scenario whose description is empty, otherwise
		// index 0 is kept.
		for (int i = 0; i < m.getScenarioList().getScenarios().size(); i++) {
			Scenario s = m.getScenarioList().getScenarioAtIndex(i);

			if (s.getName().getShortDescription().equals(scenarioName)) {
				scenarioIndex = i;
			}
		}
	}
	
	/**
	 * Reads the stored marginal of enode for the selected scenario, so it reflects the last
	 * propagateDDAlgorithm call; calling it before any propagation that includes the node gives
	 * whatever the store held.
	 */
	public DataSet getPosterior(Model m,  ExtendedBN ebn, ExtendedNode enode ){
   	    	
		MarginalDataStore mds = m.getMarginalDataStore();
    	MarginalDataItemList mdilist = mds.getMarginalDataItemListForNode(ebn, enode);
    	MarginalDataItem mdi =  mdilist.getMarginalDataItemAtIndex(scenarioIndex);
    	return mdi.getDataset(); 
    }

	/**
	 * Use this to change the marginal (prior)  probability distribution for a node. Used in 
	 * procedures which iteratively "fold" the Severity by the Frequency.
	 */
	public void setPrior(ExtendedBN ebn, ExtendedNode enode, DataSet prior) throws
					 ExtendedStateNumberingException,
					 ExtendedStateException,
					 CoreBNException, CoreBNInconsistentEvidenceException{
    	
    	
	
		
		// Dynamic discretisation is turned off so the states copied from prior are kept during
		// later propagations instead of being re-split.
		if (enode instanceof ContinuousEN) {
			((ContinuousEN) enode).setDynamicallyDiscretisable(false); 
		}
		
		
		// Function mode 0 and states rebuilt from prior come before the table write, so the table
		// written below lines up with prior's data points.
		enode.setFunctionMode(0);
		enode.createExtendedStates(prior);
		
		CoreBN connBn = ebn.getConnBN();		
		String adaptiveNode_CoreNodeId = enode.getConnNodeId();
		
		connBn.compile(); //Note this is necessary		
		 
		
		// Writes prior's probabilities straight into the core node's table, making the node a root
		// with that marginal; the same call is what lets a posterior be fed back as the next
		// prior.
		connBn.touchTable(adaptiveNode_CoreNodeId, prior.getAsDoubles(), true);		
		 		
	}

	
	// This function is designed to 2^m-fold convolution
	// by repeatedly convolving the source with itself.

	private ExtendedNode Selfconvolve(int n, int num, Model m, ExtendedBN ebn,

			String id1, String id2, String id3, String id4, String id5,
			String id6, DataSet ds) throws Exception {

		// n is the highest set-bit position of num and num is the target count. The op1 and op2
		// inputs start as ds, op3 is wired by n_fold as op1+op2, and each loop pass doubles the
		// fold held in op3. op4 and op5 collect the powers of two that make up num, and op6
		// (op4+op5) merges them.
		m.setSimulationNoOfIterations(numofiteration);


		ExtendedNode opnode1 = ebn
				.getExtendedNodeWithUniqueIdentifier(id1);
		

		ExtendedNode opnode2 = ebn
				.getExtendedNodeWithUniqueIdentifier(id2);
		

		ExtendedNode opnode3 = ebn
				.getExtendedNodeWithUniqueIdentifier(id3);

		

		// Both summands get the same single-draw distribution, so the first propagation makes op3
		// the 2-fold sum.
		setPrior(ebn,opnode1,ds);
		

		setPrior(ebn,opnode2,ds);
		
		ExtendedNode opnode4 = ebn
				.getExtendedNodeWithUniqueIdentifier(id4);
		ExtendedNode opnode5 = ebn
				.getExtendedNodeWithUniqueIdentifier(id5);
		boolean flag4 = false;
		boolean flag5 = false;
		int j = 0;

		// A count of one needs no summing: op4 just carries ds and is returned.
		if (num == 1) {
			
		
			setPrior(ebn,opnode4,ds);
			
			m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
			return opnode4;
		}
		// Lowest bit of num set means a single (2^0-fold) term is needed, which is ds itself; j
		// then points to the next bit to collect.
		if (DtoB(num).get(0) == 0) {
			
			
			setPrior(ebn,opnode4,ds);
			j++;
			flag4 = true;

			
		}

		// Pass i leaves op3 holding the 2^i-fold sum. Example num=5 (bits [0,2], n=2): op4 gets
		// ds, pass 1 gives 2-fold (no match), pass 2 gives 4-fold, which goes to op5, and op4+op5
		// is written back into op5 as the 5-fold result.
		for (int i = 1; i <= n; i++){


				try {
				
					m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
					// A match with the next needed bit position stores the current 2^i-fold either
					// in op4 or, if op4 is already occupied, in op5.
					if (i == DtoB(num).get(j)) {

						if (flag4 == false) {
							DataSet ds1 = getPosterior(m, ebn, opnode3);
							j++;
							setPrior(ebn,opnode4,ds1);
							
							flag4 = true;
						}

						else if (flag5 == false) {
							DataSet ds2 = getPosterior(m, ebn, opnode3);						
							j++;
							setPrior(ebn, opnode5, ds2);
							flag5 = true;
						}

						// Once both slots are filled, their sum (via op6) is folded into op5 and
						// op4 is freed, so op5 accumulates the running total. Example num=7: op5
						// becomes 1+2=3-fold at pass 1, then at pass 2 op4 takes the 4-fold and
						// op5 becomes 7-fold.
						if (flag4 == true && flag5 == true) {
							
							setPrior(ebn, opnode5,Twonodesum(m, ebn, id6));
							
							flag4 = false;

						}
					}
					// Feeds op3's posterior back into both summands so the next pass doubles it
					// again; skipped on the last pass, where no further doubling is needed.
					if(i<n){
					setPrior(ebn,opnode1,getPosterior(m, ebn, opnode3));
					setPrior(ebn,opnode2,getPosterior(m, ebn, opnode3));
					}
				}

				catch (Exception e) {

					throw e;
				}

		}
		return opnode5;
	}

	/**
	 * Marks the sum node for simulation, propagates the whole network, and returns the node's
	 * posterior, which is the distribution of its expression over its current parents.
	 */
	private DataSet Twonodesum(Model m, ExtendedBN ebn, String id)
			throws Exception {
		ContinuousIntervalEN result = (ContinuousIntervalEN) ebn
				.getExtendedNodeWithUniqueIdentifier(id);
		result.setSimulationNode(true);
		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

		return getPosterior(m, ebn, result);
	}

	/**
	 * Returns the positions of the set bits of number, lowest first. Example 13 = "1101": fold is
	 * [1,1,0,1], the reverse scan finds positions 0, 2 and 3, so the result is [0,2,3]; for 0 the
	 * string is "0" and the list is empty.
	 */
	private List<Integer> DtoB(int number) throws Exception {
		String st = Integer.toBinaryString(number);
		char ch[] = st.toCharArray();
		int fold[] = new int[ch.length];
		for (int i = 0; i < st.length(); i++) {
			fold[i] = Integer.parseInt(String.valueOf(ch[i]));
		}
		List<Integer> nfold = new ArrayList<Integer>();
		for (int i = st.length() - 1; i >= 0; i--) {
			if (fold[i] == 1) {
				nfold.add(st.length() - 1 - i);
			}
		}
		return nfold;

	}

	
	
	// n-fold convolution built from the cached 2^k-fold levels
	public ExtendedNode n_foldCache(int n, Model m, ExtendedBN ebn,

			ExtendedNode source, DataSet sds) throws Exception {
		// A count of zero is a constant node fixed at 0, the sum of no draws; negative counts
		// return null, which N_fold treats as a cancel.
		if (n < 0) {
			return null;
		} else if (n == 0) {
			ContinuousIntervalEN zerofold =
	    		ebn.addContinuousIntervalNode("Zero", "Zero");

			zerofold.setSimulationNode(true);

			// Create expression
			List Paramzero = new ArrayList();		

			Paramzero.add("0");
			ExtendedNodeFunction enfzero = new ExtendedNodeFunction(
					"Arithmetic", Paramzero);

			zerofold.setExpression(enfzero);

			// Set node probabilities
			ebn.regenerateNPT(zerofold);

			m.setSimulationNoOfIterations(numofiteration);
			m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
			return zerofold;

		}

		// Depends on initializeCache having made a cache_k node for every bit position k of n; for
		// n=6 (bits [1,2]) it sums cache_1 and cache_2, the 2-fold and 4-fold sums.
		m.setSimulationNoOfIterations(numofiteration);

		// Create nodes
		ContinuousIntervalEN Opnode5 =
		    		ebn.addContinuousIntervalNode("cachetotal", "cachetotal");
		if(terminateProgressableTask){
			return  Opnode5;			
		}

		Opnode5.setSimulationNode(true);
		
		Opnode5.createExtendedStates(sds);
		
		// The cache_ ids are built from these bit positions, so a label with a bit not seen by
		// initializeCache fails the lookup.
		List intelst = DtoB(n);
		List Param = new ArrayList();

//		Constituent values of  convolution
		if (intelst.size() == 1) {
			// A power-of-two count is a straight copy of one cache level.
			ExtendedNode parent = ebn
					.getExtendedNodeWithUniqueIdentifier("cache_"
							+ (Integer) intelst.get(0));
			Opnode5.addParent(parent);
			Param.add(parent.getConnNodeId());
			ExtendedNodeFunction enf = new ExtendedNodeFunction(
					"Arithmetic", Param);
			Opnode5.setExpression(enf);
			ebn.regenerateNPT(Opnode5);
		}

		// Two set bits give a single sum expression of the two cache node ids.
		if (intelst.size() == 2) {
			ExtendedNode parent1 = ebn
					.getExtendedNodeWithUniqueIdentifier("cache_"
							+ (Integer) intelst.get(0));
			ExtendedNode parent2 = ebn
					.getExtendedNodeWithUniqueIdentifier("cache_"
							+ (Integer) intelst.get(1));
			Opnode5.addParent(parent1);
			Opnode5.addParent(parent2);

			Param.add(parent1.getConnNodeId() + "+" + parent2.getConnNodeId());
			ExtendedNodeFunction enf = new ExtendedNodeFunction(
					"Arithmetic", Param);
			Opnode5.setExpression(enf);
			ebn.regenerateNPT(Opnode5);
		}

		// Three or more set bits are summed pairwise in a chain: new_node_1 is the first two
		// levels, and new_node_g adds level g to new_node_(g-1); cachetotal copies the last link.
		// Example n=7: new_node_1 = cache_0+cache_1, new_node_2 = cache_2+new_node_1.
		if (intelst.size() > 2) {
			ContinuousIntervalEN newNode0 =
		    		ebn.addContinuousIntervalNode("new_node_1", "new_node_1");

			newNode0.setSimulationNode(true);
			newNode0.createExtendedStates(sds);
			newNode0.addParent(ebn.getExtendedNodeWithUniqueIdentifier("cache_"
					+ (Integer) intelst.get(0)));
			newNode0.addParent(ebn.getExtendedNodeWithUniqueIdentifier("cache_"
					+ (Integer) intelst.get(1)));

			List param0 = new ArrayList();
			param0.add("cache_" + (Integer) intelst.get(0) + "+" + "cache_"
					+ (Integer) intelst.get(1));
			ExtendedNodeFunction enf0 = new ExtendedNodeFunction(
					"Arithmetic", param0);
			newNode0.setExpression(enf0);
			ebn.regenerateNPT(newNode0);

			ContinuousIntervalEN newNode1 = null;
			for (int g = 2; g < intelst.size(); g++) {
				newNode1 = ebn.addContinuousIntervalNode("new_node_" + g,
						"new_node_" + g);

				ExtendedNode parentnode = ebn
						.getExtendedNodeWithUniqueIdentifier("cache_"
								+ (Integer) intelst.get(g));

				newNode1.addParent(ebn.getExtendedNodeWithUniqueIdentifier("new_node_" + (g - 1)));
				newNode1.addParent(parentnode);

				newNode1.setSimulationNode(true);
				newNode1.createExtendedStates(sds);
				List param1 = new ArrayList();
				param1.add(parentnode.getConnNodeId()+"+"+"new_node_" + (g - 1));

				ExtendedNodeFunction enf1 = new ExtendedNodeFunction(
						"Arithmetic", param1);
				newNode1.setExpression(enf1);
				ebn.regenerateNPT(newNode1);
			}
			Opnode5.addParent(newNode1);
			Param.add(newNode1.getConnNodeId());
			ExtendedNodeFunction enf = new ExtendedNodeFunction(
					"Arithmetic", Param);
			Opnode5.setExpression(enf);

			ebn.regenerateNPT(Opnode5);
		}
		

		// Checked before the costly propagation, so a cancel during graph building returns the
		// unpropagated node.
		if (terminateProgressableTask) {
			return Opnode5;
		}

		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
		
		// After propagation the chain is removed. Starting at the chain end it steps to the parent
		// whose id contains "new_node_", deletes that parent's child (the link just left), and
		// finally deletes new_node_1.
		List plst=ebn.getParentNodes(Opnode5);		
		if(plst.size()==1){
			ExtendedNode pp=(ExtendedNode) plst.get(0);
			if(pp.getConnNodeId().contains("new_node_")){
				do{
					List ppplst=ebn.getParentNodes(pp);
					ExtendedNode firstParent=(ExtendedNode) ppplst.get(0);
					ExtendedNode secondParent=(ExtendedNode) ppplst.get(1);
				
					if(firstParent.getConnNodeId().contains("new_node_")){
						pp=firstParent;
						ebn.removeExtendedNode((ExtendedNode) ebn.getChildNodes(pp).get(0));
					}
					else if(secondParent.getConnNodeId().contains("new_node_")){
						pp=secondParent;
						ebn.removeExtendedNode((ExtendedNode) ebn.getChildNodes(pp).get(0));
					}
				}while(!(pp.getConnNodeId().equals("new_node_1")));
				ebn.removeExtendedNode(pp);
			}
		}
		// Detaching cachetotal from whatever parents remain keeps the cache_ nodes free of
		// children before the next column is built.
		plst=ebn.getParentNodes(Opnode5);
		for(int s=0;s<plst.size();s++){
			ExtendedNode prt=(ExtendedNode) plst.get(s);
			ebn.removeRelationship(prt, Opnode5, false);
		}
		return Opnode5;
	}
	
	// n-fold self convolution of the source node, built from its 2^k-fold self convolutions
	public ExtendedNode n_fold(int n, Model m, ExtendedBN ebn,

			ExtendedNode source, DataSet sds) throws Exception {
		// Same zero and negative handling as n_foldCache.
		if (n < 0) {
			return null;
		} else if (n == 0) {
			ContinuousIntervalEN zerofold =
	    		ebn.addContinuousIntervalNode("Zero", "Zero");

			zerofold.setSimulationNode(true);

			// Create expression
			List Paramzero = new ArrayList();
			
			Paramzero.add("0");
			ExtendedNodeFunction enfzero = new ExtendedNodeFunction(
					"Arithmetic", Paramzero);

			zerofold.setExpression(enfzero);

			// Set node probabilities
			ebn.regenerateNPT(zerofold);

			m.setSimulationNoOfIterations(numofiteration);
			m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
			return zerofold;

		}

		// op5 is created first, with no states or expression, because Selfconvolve fills it with
		// its running total and op6 needs it as a parent.
		m.setSimulationNoOfIterations(numofiteration);

		// Create nodes
		ContinuousIntervalEN Opnode5 =
		    		ebn.addContinuousIntervalNode("op5", "opnode5");
		if(terminateProgressableTask){
			return  Opnode5;			
		}
		// Propagated before reading the severity posterior, so the doubling starts from the
		// severity's current marginal rather than a stale one.
		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

		DataSet dsposterior = getPosterior(m, ebn, source);

		ContinuousIntervalEN Opnode1 =
    		ebn.addContinuousIntervalNode("op1", "opnode1");

		ContinuousIntervalEN Opnode2 =
    		ebn.addContinuousIntervalNode("op2", "opnode2");

		ContinuousIntervalEN Opnode3 =
    		ebn.addContinuousIntervalNode("op3", "opnode3");
		
		// op3 gets the seed interval states; its expression op1+op2 makes it the self-convolution
		// step that Selfconvolve drives.
		Opnode3.createExtendedStates(sds);

		Opnode3.setSimulationNode(true);

		Opnode3.addParent(Opnode1);
		Opnode3.addParent(Opnode2);
		
		
		

		List Param = new ArrayList();
		Param.add("op1+op2");
		ExtendedNodeFunction enf = new ExtendedNodeFunction(
				"Arithmetic", Param);
		Opnode3.setExpression(enf);

		ebn.regenerateNPT(Opnode3);

		ContinuousIntervalEN Opnode4 =
    		ebn.addContinuousIntervalNode("op4", "opnode4");
		// op6 = op4+op5 is the merge node Twonodesum reads when two collected powers are combined.
		ContinuousIntervalEN Opnode6 =
    		ebn.addContinuousIntervalNode("op6", "opnode6");
		
		Opnode6.createExtendedStates(sds);

		Opnode6.setSimulationNode(true);

		Opnode6.addParent(Opnode4);
		Opnode6.addParent(Opnode5);		

		List Param6 = new ArrayList();
		Param6.add("op4+op5");
		ExtendedNodeFunction enf6 = new ExtendedNodeFunction(
				"Arithmetic", Param6);
		Opnode6.setExpression(enf6);		

		ebn.regenerateNPT(Opnode6);
		
		if(terminateProgressableTask){
			return  Opnode5;
		}
		
		// The first argument is the highest set-bit position, i.e. how many doublings are needed;
		// for n=12 (bits [2,3]) that is 3 doublings to reach the 8-fold.
		Selfconvolve(DtoB(n).get(DtoB(n).size() - 1), n, m, ebn, "op1", "op2",
				"op3", "op4", "op5", "op6", dsposterior);

		// With one set bit the answer sits in op4 (see Selfconvolve), otherwise in op5; every
		// other helper node is removed so the next call can reuse the same ids.
		if (DtoB(n).size() == 1) {
			ebn.removeExtendedNode(Opnode1);
			ebn.removeExtendedNode(Opnode2);
			ebn.removeExtendedNode(Opnode3);
			ebn.removeExtendedNode(Opnode5);
			ebn.removeExtendedNode(Opnode6);
			m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
			return Opnode4;
		} else {
			ebn.removeExtendedNode(Opnode1);
			ebn.removeExtendedNode(Opnode2);
			ebn.removeExtendedNode(Opnode3);
			ebn.removeExtendedNode(Opnode4);
			ebn.removeExtendedNode(Opnode6);
			m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
			return Opnode5;
		}

	}
	    
	    /**
	     * Generate the frequency for N_fold function
	     * @param m  Model : get frequency from 
	     * @param ebn  ExtendedBN : get frequency from 
	     * @param enode	source
	     * @return DataSet : frequencySet
	     */
	    
	    
	public DataSet getfrequency(Model m, ExtendedBN ebn,
			ContinuousEN enode) throws Exception {

		// CREATE RESULT DATASET FOR THIS ROUND

		numoffreq = numofiteration;
		// Propagates with the frequency's own iteration count and reads its marginal for the
		// selected scenario.
		m.setSimulationNoOfIterations(numoffreq);
		ContinuousEN cenode = (ContinuousEN) ebn
				.getExtendedNodeWithUniqueIdentifier(enode
						.getConnNodeId());

		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

		DataSet ds = getPosterior(m, ebn, cenode);

		DataSet ds1 = new DataSet();// final_result

		List marginals = ds.getDataPoints();
	
		// A throwaway copy of the marginal is used only to read a numeric value for each state
		// index, which becomes the integer count label.
		ContinuousIntervalEN  temp = ebn.addContinuousIntervalNode("temp", "temp");

		setPrior(ebn, temp, ds);
		
		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

		for (int i = 0; i < marginals.size(); i++) {
			DataPoint dp = new DataPoint();
			DataPoint marginal = (DataPoint) marginals.get(i);
			// The cast truncates the state's numerical value, so a state value of 2.7 would be
			// labelled 2; state i is assumed to line up with data point i.
			Integer inte = (int) temp.getExtendedState(i).getNumericalValue();

			
			// States below 1e-6 are dropped unless allFrequencyStates is set, so their mass is
			// lost from the weights N_fold later normalises by.
			if(allFrequencyStates || marginal.getValue()>=1e-06){
				dp.setLabel(inte.toString());
				
				dp.setValue(marginal.getValue());
				ds1.addDataPoint(dp);
			}
			
		}
		ebn.removeExtendedNode(temp);
		// Sets the task length to the number of kept states; N_fold adds one progress step per
		// state.
		freSize=ds1.size();
		setLengthOfProgressableTask();
		return ds1;

	}
	
	/**
	 * The main function on which the engine runs
	 * @param m  Model
	 * @param ebn ExtendedBN
	 * @param frequency ContinuousEN
	 * @param severity ExtendedNode
	 * @return final_result
	 * @throws Exception
	 */
	
	public DataSet N_fold(Model m, ExtendedBN ebn,
			ContinuousEN frequency, ExtendedNode severity) throws Exception {
		// get the result of the frequency from model and EBN (by self)
		
		DataSet sd = new DataSet();
    	// Seed states for every result node: three intervals split at 0 and 10, which the
    	// network's discretisation refines during propagation.
    	sd.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
    	sd.addIntervalDataPoint(0.0, 10.0);
    	sd.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
	
		// Each data point label is a claim count n and its value the probability of that count.
		DataSet ds1 = getfrequency(m, ebn, frequency);

		final List dataN = ds1.getDataPoints();
		ContinuousIntervalEN Nop3 =
    		ebn.addContinuousIntervalNode("Nop3", "Nopnode3");
		ContinuousIntervalEN Nop2 =
    		ebn.addContinuousIntervalNode("Nop2", "Aggregate S_N");
		ContinuousIntervalEN Nop1 =
    		ebn.addContinuousIntervalNode("Nop1", "Nopnode1");
		ContinuousEN out =
    		ebn.addContinuousIntervalNode("out", "out");
		
		DataSet only = null;

//		handle the case of only one frequency value
		if (ds1.size() == 1 && Integer.parseInt(((DataPoint) dataN.get(0)).getLabel()) > 0) {
			// One positive count needs no mixing: its n-fold column is the whole answer. A single
			// count of 0 does not take this path and goes through the loop instead.
			DataPoint dp = (DataPoint) dataN.get(0);
			ExtendedNode temp = null;

			temp = n_fold(Integer.parseInt(dp.getLabel()), m, ebn, severity, sd);
			
			only = getPosterior(m, ebn, temp);
			columns.put(Integer.parseInt(dp.getLabel()), only);
			setPrior(ebn,Nop2,only);
			// Returns null here (not finalDS) after putting the one column in columns.
			if (columnsOnly) { progressableTaskDone = true; return null; }


			// out is a plain copy of Nop2 so the result is read from a fresh simulation node.
			out.setSimulationNode(true);
			out.createExtendedStates(sd);
			out.addParent(Nop2);

			List para0 = new ArrayList();
			para0.add("Nop2");
			out.setExpression(new ExtendedNodeFunction(
					"Arithmetic", para0));
			ebn.regenerateNPT(out);
			
			m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
			
			finalDS = getPosterior(m, ebn, out);
			return finalDS;
		}
		
		//Init cache
		int cycle = dataN.size();
		
		// The 2^k cache only pays off past three counts; with three or fewer, useCache is switched
		// off for this object and later runs too, until reset by the caller.
		if (cycle > 3 && useCache) {
			initializeCache(m, ebn, dataN, severity);
		}
		if (cycle <= 3) {
			useCache = false;
		}
		
		double Tweights = 0;
		
		DataSet sd2 = new DataSet();
    	sd2.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
    	sd2.addIntervalDataPoint(0.0, 10.0);
    	sd2.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
    	
		m.setSimulationNoOfIterations(numofiteration);

		// cc acts as a selector: its True probability decides how much of the new column enters
		// the mixture.
		Nop2.convolutionNode = true;
		BooleanEN cc =  ebn
				.addBooleanNode("cc", "weighting control");

		//Frequency for loop
		
		 if(terminateProgressableTask){
			
			 lastCalculationNotCompleted = true;
			 
			 progressableTaskDone = true;
			 return finalDS;
		 }

		 // Parallel mode needs the cache built just above; it fills columns and skips the
		 // sequential loop entirely.
		 if (columnsOnly && parallelColumns && useCache) {
			 computeColumnsInParallel(m, ebn, dataN, sd);
			 progressableTaskDone = true;
			 return null;
		 }

		try {
			if (!terminateProgressableTask) {
				// Each pass builds the column for count i and folds it into Nop2, so after pass i
				// Nop2 holds the normalised mixture of columns 0..i.
				for (int i = 0; i < cycle; i++) {
					if (terminateProgressableTask) {
						progressableTaskDone = true;
						lastCalculationNotCompleted = true;

						return finalDS;
					}

					DataPoint dp = (DataPoint) dataN.get(i);
					Tweights = Tweights + dp.getValue();
					//for canceling computing all columns
					if(columnsOnly){}
					else{
					DataSet lds = new DataSet();
					lds.addLabelledDataPoint("False");
					lds.addLabelledDataPoint("True");
					cc.createExtendedStates(lds);

					// Weight of the new column relative to everything mixed so far. Example with
					// probabilities 0.5, 0.3, 0.2: pass 0 gives 1, pass 1 gives 0.3/0.8 = 0.375,
					// pass 2 gives 0.2/1.0 = 0.2, which yields the exact mixture 0.5, 0.3, 0.2.
					double weight1 = (dp.getValue() / Tweights);
					// A weight of exactly 1 (always the case on pass 0) is nudged below 1, keeping
					// the False state of cc from being given probability zero.
					if (weight1 == 1) {
						weight1 = 0.99999999;
					}
					// Table order follows the states made above: False first, True second.
					cc.setNPT(new double[] { 1.0 - weight1, weight1 });

					// update the parent nodes with the values from the first
					// convolution (or last iteration in subsequent loops)
					if (i != 0) {
						// just update the priors in here
						setPrior(ebn,Nop1,getPosterior(m, ebn,Nop2));				
						
						// From pass 1 on, Nop1 has just been given the previous mixture held in
						// Nop2 as its prior, and this propagation updates the network before the
						// new column is built.
						m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
					}
					}
					// Integer division: with 30 states each step adds 3, so progress ends near 90
					// rather than 100.
					updateCurrentProgress(100/freSize);

					notifyColumn(i, cycle, Integer.parseInt(dp.getLabel()));

					ExtendedNode temp1 = null;
					
					// Both builders return a node whose posterior is the n-fold severity sum for
					// this count.
					if (!useCache) {
						temp1 = n_fold(Integer.parseInt(dp.getLabel()), m,
								ebn, severity, sd);
					} else {
						temp1 = n_foldCache(Integer.parseInt(dp.getLabel()),
								m, ebn, severity, sd);
					}
					
					// A null column only comes from a negative count and is handled as a cancel.
					if(temp1==null){
						terminateProgressableTask=true;
					}
					
					if (terminateProgressableTask) {
						progressableTaskDone = true;
						lastCalculationNotCompleted = true;
						return finalDS;
					}
					
					// Severity of each column of total severity			
					DataSet dsp1 = getPosterior(m, ebn, temp1);	
					columns.put(Integer.parseInt(dp.getLabel()), dsp1);
					List marginals1 = dsp1.getDataPoints();

					for (int z = 0; z < marginals1.size(); z++) {
						DataPoint marginal1 = (DataPoint) marginals1.get(z);
						if (marginal1.getValue() == 0) {
						}
					}

					// In columns-only mode the column node is dropped right after its posterior is
					// stored, since no mixture is built.
					if (columnsOnly) {
						ebn.removeExtendedNode(temp1);
					} else {

					// Turns the column into a fixed prior so Nop3 can copy it without
					// re-simulating its whole sub-network.
					setPrior(ebn, temp1, dsp1);

					m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

					Nop3.createExtendedStates(sd);
					Nop3.setSimulationNode(true);
					Nop3.addParent(temp1);

					List para3 = new ArrayList();
					para3.add(temp1.getConnNodeId());
					ExtendedNodeFunction enf3 = new ExtendedNodeFunction(
							"Arithmetic", para3);
					Nop3.setExpression(enf3);
					ebn.regenerateNPT(Nop3);
					m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

					// except for the last frequency value, drop the column node
					// and keep its posterior as the prior of Nop3
					if (i != cycle - 1) {
						// Kept on the last pass only; otherwise the column node is removed and
						// Nop3 keeps its own posterior as a prior so it no longer depends on the
						// deleted parent.
						ebn.removeExtendedNode(temp1);
						setPrior(ebn, Nop3, getPosterior(m, ebn, Nop3));
					}

					m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

					// Nop2 is rewired each pass with cc, Nop1 and Nop3 as parents; the parents are
					// detached again at the end of the pass.
					Nop2.setSimulationNode(true);
					Nop2.createExtendedStates(sd);
					Nop2.addParent(cc);	
					Nop2.addParent(Nop1);
					Nop2.addParent(Nop3);
					

					// Pass 0 has no earlier mixture, so Nop2 is just the first column.
					if (i == 0) {
						List para0 = new ArrayList();
						para0.add("Nop3");
						Nop2.setExpression(new ExtendedNodeFunction(
								"Arithmetic", para0));
					} else {
						// Two expressions split on cc, listed in the same order as cc's states
						// False, True: the old mixture Nop1 and the new column Nop3.
						List expressions = new ArrayList();
						Nop2.setPartitionedExpressions(expressions);
						List para1 = new ArrayList();
						para1.add("Nop1");
						expressions
								.add(new ExtendedNodeFunction(
										"Arithmetic",
										para1));
						List para2 = new ArrayList();
						para2.add("Nop3");
						expressions
								.add(new ExtendedNodeFunction(
										"Arithmetic",
										para2));
					}
					ebn.regenerateNPT(Nop2);
					
					m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
					
					// finalDS is refreshed every pass, so on cancel it holds the mixture of the
					// columns done so far.
					finalDS = getPosterior(m, ebn, Nop2);
					//remove parents for next round
					ebn.removeRelationship(Nop1, Nop2, false);
					ebn.removeRelationship(Nop3, Nop2, false);
					ebn.removeRelationship(cc, Nop2,false);					
					
					setPrior(ebn, Nop2, finalDS);		

					m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
				
					}
				}
			}

		} catch (Exception ex) {
			throw ex;
		}
		
		// Columns-only mode returns null after the loop, like the other columns-only exits.
		if (columnsOnly) { progressableTaskDone = true; return null; }

		out.setSimulationNode(true);
		out.createExtendedStates(sd);
		out.addParent(Nop2);
		List para0 = new ArrayList();
		para0.add("Nop2");
		out.setExpression(new ExtendedNodeFunction(
				"Arithmetic", para0));
		ebn.regenerateNPT(out);
		
		// Removes every continuous simulation node whose id does not contain "out" before the
		// final propagation reads out.
		removeSimulationNode(ebn,"out");
		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

		finalDS = getPosterior(m, ebn, out);

		progressableTaskDone = true;
		
		return finalDS;
	}


//	Init the cache before calculate the conditional S_n column
	@SuppressWarnings("unchecked")
	private void initializeCache(Model m, ExtendedBN ebn, final List freData,
			ExtendedNode sev) throws Exception {
				
		// Union of the bit positions of all counts, in first-seen order. Example labels 3, 5, 6:
		// bits [0,1], [0,2], [1,2] give [0,1,2].
		List intelst = new ArrayList();
	// List for cache list
		
		DataSet sd = new DataSet();
    	sd.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
    	sd.addIntervalDataPoint(0.0, 10.0);
    	sd.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);

		for (int j = 0; j < freData.size(); j++) {
			DataPoint dp = (DataPoint) freData.get(j);
			int lable = Integer.parseInt(dp.getLabel());
			 
			List lablelst = DtoB(lable);
			insertToList(lablelst, intelst);
		}

		// Summing 2^k over distinct positions and taking DtoB again yields the same positions
		// sorted ascending: [0,1,2] → 7 → [0,1,2].
		int total = 0;
		for (int t = 0; t < intelst.size(); t++) {
			total = total + (int) Math.pow(2, (Integer) intelst.get(t));
		}

		List totalst = DtoB(total);

		m.setSimulationNoOfIterations(numofiteration);
		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
		DataSet dsposterior = getPosterior(m, ebn, sev);

		// The highest position needed; the levels 0..size are built even where a lower position is
		// not requested, because each level doubles the one below.
		int size = (Integer) totalst.get(totalst.size() - 1);
		ContinuousIntervalEN Opnode1 = null;
		ContinuousIntervalEN Opnode2 = null;
		ExtendedNode opnode3 = null;
		ExtendedNode opnode4 = null;
		// Level z holds the 2^z-fold sum. Level 0 is the severity posterior, and each later level
		// sums the two previous-level copies and then keeps only its own posterior as a prior.
		for (int z = 0; z <= size; z++) {
			Opnode1 = ebn.addContinuousIntervalNode(
					"opAlevel_" + z, "opAlevel_" + z);
			Opnode2 = ebn.addContinuousIntervalNode(
					"opBlevel_" + z, "opBlevel_" + z);
			Opnode1.createExtendedStates(sd);
			Opnode2.createExtendedStates(sd);
			// Two identical copies per level are needed because the expression adds two distinct
			// parent nodes.
			if (z == 0) {
				setPrior(ebn,Opnode1,dsposterior);
				setPrior(ebn,Opnode2,dsposterior);
			} else {
				
				Opnode1.setSimulationNode(true);
				Opnode2.setSimulationNode(true);
				opnode3 = ebn
						.getExtendedNodeWithUniqueIdentifier("opAlevel_"
								+ (z - 1));
				opnode4 = ebn
						.getExtendedNodeWithUniqueIdentifier("opBlevel_"
								+ (z - 1));
			
				Opnode1.addParent(opnode3);
				Opnode1.addParent(opnode4);
				List Param = new ArrayList();
				Param.add(opnode3.getConnNodeId() + "+" + opnode4.getConnNodeId());
				ExtendedNodeFunction enf = new ExtendedNodeFunction(
						"Arithmetic", Param);
				Opnode1.setExpression(enf);

				Opnode2.addParent(opnode3);
				Opnode2.addParent(opnode4);
				Opnode2.setExpression(enf);

				ebn.regenerateNPT(Opnode1);
				ebn.regenerateNPT(Opnode2);
				
				Opnode1.setExpression(enf);
				Opnode2.addParent(opnode3);
				Opnode2.addParent(opnode4);
				Opnode2.setExpression(enf);

				ebn.regenerateNPT(Opnode1);
				ebn.regenerateNPT(Opnode2);
				
				m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
				// The previous level's B copy is deleted and the A copy detached, so each level
				// depends only on its own prior and the network does not grow with depth.
				ebn.removeExtendedNode(opnode4);
				ebn.removeRelationship(opnode3, Opnode1);
				ebn.removeRelationship(opnode3, Opnode2);	
				
				// Both copies of the new level take A's posterior, so they stay identical for the
				// next doubling.
				setPrior(ebn,Opnode1,getPosterior(m, ebn, Opnode1));
				setPrior(ebn,Opnode2,getPosterior(m, ebn, Opnode1));							
			}
		}		

		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

//		save the value of each added node, and add those nodoes to the ebn
		for (int w = 0; w < totalst.size(); w++) {			
				// For each needed position, the matching opAlevel_ posterior is copied into a
				// standalone cache_k node that n_foldCache and computeColumnsInParallel look up by
				// id.
				int ca = (Integer) totalst.get(w);
				ContinuousIntervalEN cachenode = ebn.addContinuousIntervalNode("cache_"+ca, "cache_"+ca);	
				for (int e = 0; e < ebn.getExtendedNodes().size(); e++) {
					ExtendedNode node = (ExtendedNode) ebn.getExtendedNodes().get(e);
					if (node.getConnNodeId().equals("opAlevel_" + String.valueOf(ca))) {
						setPrior(ebn,cachenode,getPosterior(m, ebn, node));
						break;
					}
				}
			 
		}

		// Walks from the top B level up through first parents, removing two children of each
		// parent it reaches, then removes the last node it reached.
		while (ebn.getParentNodes(Opnode2).size() != 0) {
			Opnode2 = (ContinuousIntervalEN) ebn.getParentNodes(Opnode2)
					.get(0);

			ebn.removeExtendedNode((ExtendedNode) ebn
					.getChildNodes(Opnode2).get(0));
			ebn.removeExtendedNode((ExtendedNode) ebn
					.getChildNodes(Opnode2).get(0));
		}

		ebn.removeExtendedNode(Opnode2);
		m.propagateDDAlgorithm( Arrays.asList(m.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

	}


  	// add element from A to B
	private void insertToList(List A, List B) {
		// Appends each value of A that B does not yet hold, keeping B free of duplicates and in
		// first-seen order; quadratic, which is fine for bit-position lists.
		int a = 0, b = 0;
		for (int i = 0; i < A.size(); i++) {
			a = (Integer) A.get(i);
			boolean flag = false;
			for (int j = 0; j < B.size(); j++) {
				b = (Integer) B.get(j);
				if (a == b) {
					flag = true;
					break;
				}
			}
			if (flag == false) {
				B.add((Integer) a);
			}
		}
	}
	/**
	 * Removes every continuous node marked for simulation whose id does not contain the given
	 * text, so ids such as "out" survive.
	 */
	private void removeSimulationNode(ExtendedBN ebn, String id) throws  ExtendedBNException{
		List lst = ebn.getExtendedNodes();
		for (int i = 0; i < lst.size(); i++) {
			ExtendedNode node = (ExtendedNode) lst.get(i);
			if (node instanceof ContinuousEN && ((ContinuousEN) node).isSimulationNode()) {
				if(!node.getConnNodeId().contains(id))
				ebn.removeExtendedNode(node);
			}
	}
	}
	
	/**
	 * Entry point. Both nodes set runs the full compound; only the severity set runs a fixed
	 * smalln-fold convolution; with neither, only the final propagation runs and the previous
	 * finalDS is returned.
	 */
	public DataSet compound() throws Exception{	
		ContinuousEN Frequencynode1=N ;
		ExtendedNode Severitynode1=S;		

		if (N != null  && S != null) {
									
			// The entropy convergence threshold of the frequency node is set to 0.01 before its
			// marginal is read.
			Frequencynode1.setEntropyConvergenceThreshold(0.01 );
				
				finalDS =     
			N_fold(mm, EBN, Frequencynode1, Severitynode1);
				
			mm.propagateDDAlgorithm( Arrays.asList(mm.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
		} 
		
		// fixed n-fold convolution of the severity
		
			
			if (smalln >= 0 && N==null  && S!=null) {
				
		    	// Same three-interval seed as N_fold.
		    	DataSet sd2 = new DataSet();
		    	sd2.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
		    	sd2.addIntervalDataPoint(0.0, 10.0);
		    	sd2.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
		    	
				ExtendedNode nfoldResult=
                    		n_fold(smalln , mm, EBN, S, sd2);	
                    
				if(nfoldResult != null){
                    		finalDS = getPosterior(mm, EBN, nfoldResult);
                    		}

			} 
			// Runs in every case, including after a compound run that already propagated.
			mm.propagateDDAlgorithm( Arrays.asList(mm.getScenarioAtIndex(scenarioIndex)), null,PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);

		return finalDS;
	}
	
	public List getScenarios() {
		return scenarios;
	}
	/**
	 * Truncates the fractional progress accumulated by updateCurrentProgress.
	 */
	public int getCurrentProgress() {
		
		return (int) progress;
	}

	public int getLengthOfProgressableTask() {
				 
		// Always reports 100, matching the 100/freSize step, and overwrites whatever
		// setLengthOfProgressableTask stored.
		lengthOfProgressableTask = 100;		
		return  lengthOfProgressableTask;

	}
	/**
	 * Task length in frequency states; called from getfrequency.
	 */
	public int setLengthOfProgressableTask() {				 
		lengthOfProgressableTask = freSize;		
		return  lengthOfProgressableTask;
	}
	

	public void updateCurrentProgress(double intc) {
		progress = progress + intc;
	}



	public boolean isProgressableTaskDone() {
		
		return progressableTaskDone;
		
	}

	public void resetProgressableTask() {
		
		progress = 0;
		lengthOfProgressableTask = -1;
		progressableTaskDone = false;
		terminateProgressableTask = false;
		lastCalculationNotCompleted = false;
	}

	/**
	 * Sets the flag that the loops poll between steps and moves progress to the stored length, so
	 * a cancel shows as complete.
	 */
	public void terminateProgressableTask() {
		terminateProgressableTask = true;
		lastCalculationNotCompleted = true;
		progress=lengthOfProgressableTask;

	}
	

	
	protected int lengthOfProgressableTask = -1;
	protected double progress = 0;
	protected boolean progressableTaskDone = false;
	public boolean terminateProgressableTask = false;

	/**
	 * Clears the nodes and scenarios; the network, model and columns map are left as they are.
	 */
	public void reset() {
		scenarios = new ArrayList<Scenario>();
		target = null;
		N = null;
		S= null;
	}	

	public ExtendedNode getSeverity() {
		return S;
	}

	public ExtendedNode getFrequency() {
		return N;
	}
	
	
	public void setFrequency(ContinuousEN target) {	
		N = target;
	}


	/**
	 * Only the first element of sources is used.
	 */
	public void setSeverity(List sources) {		
		S = (ExtendedNode) sources.get(0);

	}

	public void addScenario(Scenario scenario) {
		scenarios.add(scenario);
	}
	public Model getConnectedModel() {		
		return mm;
		
	}
	/**
	 * Fills columns with the per-frequency severity columns computed in parallel by column-local convolution.
	 * Reads the self-convolved level cache from the main model, then builds an isolated
	 * model per n from it.
	 */
	private void computeColumnsInParallel(final Model m, final ExtendedBN ebn, final List dataN, final DataSet sd) throws Exception {
		// Collect the self-convolved level posteriors from the cache_k nodes built by initializeCache().
		final Map<Integer, DataSet> cache = new HashMap<Integer, DataSet>();
		// Collects the cache_ posteriors keyed by k; substring(6) strips the "cache_" prefix, and
		// ids whose remainder is not a number are skipped.
		List nodes = ebn.getExtendedNodes();
		for (int i = 0; i < nodes.size(); i++) {
			ExtendedNode en = (ExtendedNode) nodes.get(i);
			String id = en.getConnNodeId();
			if (id != null && id.startsWith("cache_")) {
				try {
					cache.put(Integer.parseInt(id.substring(6)), getPosterior(m, ebn, en));
				} catch (NumberFormatException ignore) {
				}
			}
		}
		// The cache must already exist; otherwise the per-column tasks would have no levels to
		// combine.
		if (cache.isEmpty()) {
			throw new IllegalStateException("parallelColumns: the log2 cache was not built");
		}

		final int iterations = numofiteration;
		final DataSet seed = sd;
		final List<Integer> want = new ArrayList<Integer>();
		for (int i = 0; i < dataN.size(); i++) {
			want.add(Integer.parseInt(((DataPoint) dataN.get(i)).getLabel()));
		}

		// Leaves two processors free, at least one thread and never more than the number of
		// columns. Example: 8 processors and 20 columns give 6 threads.
		final int threads = Math.max(1, Math.min(want.size(), Runtime.getRuntime().availableProcessors() - 2));
		// Daemon threads do not keep the JVM alive if the pool is left busy.
		ExecutorService pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "compound-column");
				t.setDaemon(true);
				return t;
			}
		});
		try {
			List<Future<DataSet>> futures = new ArrayList<Future<DataSet>>();
			// Each task works on its own model and only reads the shared cache map and seed, which
			// are not written after this point.
			for (int i = 0; i < want.size(); i++) {
				final int n = want.get(i);
				futures.add(pool.submit(CpuMeter.bind(new Callable<DataSet>() {
					public DataSet call() throws Exception {
						return columnFromCache(m, cache, n, seed, iterations);
					}
				})));
			}
			// Results are taken in submission order, so columns keeps the frequency order no
			// matter which task finishes first; a failed task surfaces here as the exception from
			// Future.get.
			for (int i = 0; i < want.size(); i++) {
				columns.put(want.get(i), futures.get(i).get());
				updateCurrentProgress(100 / Math.max(freSize, 1));
				notifyColumn(i + 1, want.size(), want.get(i));
			}
		} finally {
			pool.shutdown();
		}
	}

	/**
	 * Computes one per-n severity column on a private model configured from the owner (deriveAllowanceFrom),
	 * reading only the shared read-only cache: each needed cache level becomes a prior node, the nodes are
	 * summed, the model is propagated and P(cachetotal) is returned.
	 */
	private static DataSet columnFromCache(Model owner, Map<Integer, DataSet> cache, int n, DataSet seed, int iterations) throws Exception {
		// A new model is created per column; deriveAllowanceFrom copies its configuration from the
		// owner model.
		Model priv = Model.createEmptyModel();
		priv.deriveAllowanceFrom(owner);
		priv.SimulationSettingWarningMessage = false;
		priv.setSimulationNoOfIterations(iterations);
		ExtendedBN bn = priv.getExtendedBNAtIndex(0);

		List<Integer> levels = new ArrayList<Integer>();
		// Same set-bit positions as DtoB, lowest first, computed inline since this method is
		// static. Example n=6, "110": levels [1,2].
		String bits = Integer.toBinaryString(n);
		for (int i = bits.length() - 1; i >= 0; i--) {
			if (bits.charAt(i) == '1') {
				levels.add(bits.length() - 1 - i);
			}
		}

		// A helper instance with no nodes is used just for setPrior and getPosterior; it resolves
		// scenario index 0 on the private model.
		Convolution helper = new Convolution(priv, bn, null, null, 0, "");

		// Each needed 2^k level becomes a root node whose prior is the cached posterior; a missing
		// level fails the whole column.
		ExtendedNode[] terms = new ExtendedNode[levels.size()];
		for (int i = 0; i < levels.size(); i++) {
			DataSet lvl = cache.get(levels.get(i));
			if (lvl == null) {
				throw new IllegalStateException("parallelColumns: cache level " + levels.get(i) + " missing for n=" + n);
			}
			ContinuousIntervalEN term = bn.addContinuousIntervalNode("t" + i, "t" + i);
			helper.setPrior(bn, term, lvl);
			terms[i] = term;
		}

		// Combine with a chained pairwise sum (size-1 collapses to a pass-through).
		ExtendedNode chainEnd;
		// n=0 has no set bits, so the sum is a constant zero node.
		if (terms.length == 0) {
			ContinuousIntervalEN zero = bn.addContinuousIntervalNode("Zero", "Zero");
			zero.setSimulationNode(true);
			List<String> zeroParam = new ArrayList<String>();
			zeroParam.add("0");
			zero.setExpression(new ExtendedNodeFunction("Arithmetic", zeroParam));
			bn.regenerateNPT(zero);
			chainEnd = zero;
		} else {
			chainEnd = terms[0];
		}
		// Chained pairwise sums: s1 = t0+t1, s2 = s1+t2, and so on. For n=6 that gives s1 = 2-fold
		// + 4-fold = 6-fold.
		for (int i = 1; i < terms.length; i++) {
			ContinuousIntervalEN sum = bn.addContinuousIntervalNode("s" + i, "s" + i);
			sum.createExtendedStates(seed);
			sum.setSimulationNode(true);
			sum.addParent(chainEnd);
			sum.addParent(terms[i]);
			List<String> param = new ArrayList<String>();
			param.add(chainEnd.getConnNodeId() + "+" + terms[i].getConnNodeId());
			sum.setExpression(new ExtendedNodeFunction("Arithmetic", param));
			bn.regenerateNPT(sum);
			chainEnd = sum;
		}

		// cachetotal copies the chain end, so the returned column comes from a simulation node
		// with the seed states, as in n_foldCache.
		ContinuousIntervalEN out = bn.addContinuousIntervalNode("cachetotal", "cachetotal");
		out.createExtendedStates(seed);
		out.setSimulationNode(true);
		out.addParent(chainEnd);
		List<String> outParam = new ArrayList<String>();
		outParam.add(chainEnd.getConnNodeId());
		out.setExpression(new ExtendedNodeFunction("Arithmetic", outParam));
		bn.regenerateNPT(out);

		// A single propagation of the private model yields the column; no cleanup is needed since
		// the model is discarded.
		priv.propagateDDAlgorithm(Arrays.asList(priv.getScenarioAtIndex(0)), null,
				PropagationFlag.SKIP_CHECK_EXPRESSIONS, PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
		return helper.getPosterior(priv, bn, out);
	}
}
