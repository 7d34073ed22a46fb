/*
 * Computes the distribution of a compound sum by adding temporary arithmetic nodes to an
 * ExtendedBN and propagating the model again and again; the sum draws a count from a frequency
 * node and adds up that many copies of a severity node. compound is the entry point. N_fold reads
 * the frequency marginal through getfrequency, then builds the k-fold severity sum for each kept
 * count k and mixes these into a running weighted result. It builds each sum with n_fold, which
 * doubles through Selfconvolve, or with n_foldCache, which adds power-of-two nodes prepared by
 * initializeCache. Every intermediate distribution is read with getPosterior and pinned back onto
 * a node with setPrior, so a propagation must come before each read. The static simulation
 * settings are shared by all instances, and the Progressable members let a progress dialog follow
 * and stop the loop.
 */
package uk.co.weltevik.minerva.util.Convolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import uk.co.weltevik.minerva.guicomponents.ConvolutionGUI.ConvolutionDialog;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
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
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;

/**
 * Holds the working model, its network and the two input nodes; results gather in finalDS, and the
 * Progressable fields further down track the N_fold loop.
 */
public class Convolution implements Progressable{
    
    /**
     * Static, so every instance shares it; setSimulationSettings overwrites it from index 6 of
     * ConvolutionSimulationSettings.
     */
    public static double freqthre = 0.010;
    /**
     * Iteration count set on the model before each convolution propagation; static, and replaced
     * from index 4 by setSimulationSettings.
     */
    public static int numofiteration = 1;
    /**
     * Takes numofiteration's value (1) when the class loads; setSimulationSettings keeps the two
     * equal afterwards, and getfrequency uses this one.
     */
    public static int numoffreq = numofiteration;
    /**
     * Frequency node; when it is null, compound falls back to the fixed count smalln.
     */
    ContinuousEN N = null;
    ExtendedNode S = null;
    /**
     * Fixed number of severity copies to sum when no frequency node is set; 0 turns that path off.
     */
    int smalln = 0;
        
    Model mm = null;
    ExtendedBN EBN = null;
    /**
     * Result of the latest run; N_fold returns it unchanged when stopped early, so it may hold a
     * partial mixture or an earlier result.
     */
    public DataSet finalDS = null;
    /**
     * Number of counts kept by getfrequency; sets the progress step in N_fold.
     */
    int freSize = 0;
    
    public List<Scenario> scenarios;
    private NodeBNPair target;
    private List<NodeBNPair> sourceNodeBNPairs;
    
    /**
     * Static flag; when it is set, compound applies ConvolutionSimulationSettings to the model and
     * clears it.
     */
    public static boolean simulationSettingsChanged = false;
    
    /**
     * Set whenever N_fold stops before the final mixture; cleared by resetProgressableTask.
     */
    public boolean lastCalculationNotCompleted = false;
    
    /**
     * Allows the initializeCache/n_foldCache path; N_fold sets it false for three or fewer counts,
     * and no shown code sets it back to true.
     */
    public boolean useCache = true;
    
    private List cachednodes = new ArrayList();
    
    /**
     * Placeholder name: while the field still equals this default, initializeCache swaps it for a
     * random temp path before saving, so later saves reuse that path.
     */
    private String path_log2ddtree = "log2ddtree.cmp";
    /**
     * Same placeholder scheme for the model saved at the end of compound.
     */
    private String path_NFOLDoutput = "NFOLDoutput.cmp";
    
    /**
     * Index of the scenario whose marginals getPosterior reads; stays 0 when no scenario name
     * matches.
     */
    private int scenarioIndex = 0;
    
    /**
     * Stores the model, network and nodes; n is used only when Nnode is null.
     */
    public Convolution(Model m,ExtendedBN ebn,ContinuousEN Nnode, ExtendedNode Snode,int n,String scenarioName){
        this.N = Nnode;
        this.S = Snode;
        this.smalln = n;
        this.mm = m;
        this.EBN = ebn;
        // a working model made by createEmptyModel has no scenario yet; the runs use scenario 0
        if(m.getScenarioList().getScenarios().isEmpty()) m.addScenario("Scenario 1");
        // The scan does not stop at a match, so if names repeat, the last matching scenario wins.
        for(int i=0; i<m.getScenarioList().getScenarios().size(); i++ ) {
            Scenario s = m.getScenarioList().getScenarioAtIndex(i);
            if(s.getName().getShortDescription().equals(scenarioName))
                scenarioIndex = i;
        }
    }
        
    /**
     * Returns the marginal stored for enode in scenario scenarioIndex by the last propagation;
     * callers must propagate first or they read a stale result.
     */
    public DataSet getPosterior(Model m,ExtendedBN ebn, ExtendedNode enode ){
        MarginalDataStore mds = m.getMarginalDataStore();
        MarginalDataItemList mdilist = mds.getMarginalDataItemListForNode(ebn, enode);
        MarginalDataItem mdi = mdilist.getMarginalDataItemAtIndex(scenarioIndex);
        return mdi.getDataset();
    }
    /**
     * Pins prior onto enode as a fixed distribution: function mode 0, states built from the data
     * set, and the core table overwritten with its values. Used both to seed inputs and to freeze
     * an intermediate posterior as the input of the next step.
     */
    public void setPrior(ExtendedBN ebn, ExtendedNode enode,DataSet prior) throws ExtendedStateNumberingException, ExtendedStateException, CoreBNException, CoreBNInconsistentEvidenceException{
        // Continuous nodes stop being dynamically discretisable, so their states are the ones
        // built from prior below.
        if(enode instanceof ContinuousEN){
            ContinuousEN contEN = (ContinuousEN)enode;
            contEN.setDynamicallyDiscretisable(false);
        }
        enode.setFunctionMode(0);
        // States are built before compile and touchTable, so the table written next has one entry
        // per data point of prior.
        enode.createExtendedStates(prior);
        CoreBN connBn = ebn.getConnBN();
        String adaptiveNode_CoreNodeId = enode.getConnNodeId();
        connBn.compile();
        connBn.touchTable(adaptiveNode_CoreNodeId,prior.getAsDoubles(),true);
    
    }
    /**
     * Builds the num-fold sum of ds by doubling. op3 = op1 + op2, and after each pass op1 and op2
     * take op3's result, so pass i yields the 2^i-fold sum. When pass i matches num's next set
     * bit, that result goes to op4 or op5; once both are filled, op6 = op4 + op5 is pinned onto
     * op5, which carries the running total. n must be num's highest set-bit position. Example num
     * = 6 (bits 1, 2): pass 1 puts the 2-fold in op4, pass 2 puts the 4-fold in op5, and op5
     * becomes the 6-fold.
     */
    private ExtendedNode Selfconvolve(int n,int num,Model m, ExtendedBN ebn, String id1,String id2,String id3,String id4,String id5,String id6, DataSet ds ) throws Exception{
        m.setSimulationNoOfIterations(numofiteration);
        ExtendedNode opnode1 = ebn.getExtendedNodeWithUniqueIdentifier(id1);
        ExtendedNode opnode2 = ebn.getExtendedNodeWithUniqueIdentifier(id2);
        ExtendedNode opnode3 = ebn.getExtendedNodeWithUniqueIdentifier(id3);
        setPrior(ebn,opnode1,ds);
        setPrior(ebn,opnode2,ds);
        ExtendedNode opnode4 = ebn.getExtendedNodeWithUniqueIdentifier(id4);
        ExtendedNode opnode5 = ebn.getExtendedNodeWithUniqueIdentifier(id5);
        boolean flag4 = false;
        boolean flag5 = false;
        int j=0;
        // One copy is ds itself, so no doubling pass is needed.
        if(num == 1){
            setPrior(ebn,opnode4,ds);
            m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
            return opnode4;
        }
        // An odd num has bit 0 set, so the 1-fold ds goes straight into op4 and j moves on.
        // Example num = 7 (bits 0, 1, 2): op4 = ds; pass 1 makes op5 = 1 + 2 = 3-fold; pass 2 puts
        // the 4-fold in op4 and op5 becomes the 7-fold.
        if(DtoB(num).get(0) == 0){
            setPrior(ebn,opnode4,ds);
            j++;
            flag4 = true;
        }
        // j points at the next unused bit of num; since n is num's highest bit, the loop ends as j
        // passes the end of the list.
        for (int i =1; i<=n;i++){
            // Propagation computes op3 from the current op1 and op2, giving the 2^i-fold sum.
            m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
             
            if(i==DtoB(num).get(j)){
                if(flag4 == false){
                    DataSet ds1 = getPosterior(m,ebn,opnode3);
                    j++;
                    setPrior(ebn,opnode4,ds1);
                    flag4 = true;
                }
                else if(flag5 == false){
                    DataSet ds2 = getPosterior(m,ebn,opnode3);
                    j++;
                    setPrior(ebn,opnode5,ds2);
                    flag5 = true;
                }
          
                // flag4 is cleared but flag5 stays set, so every later bit refills op4 and is
                // added straight into op5's running total.
                if(flag4 == true && flag5 == true){
                    setPrior(ebn,opnode5,(Twonodesum(m, ebn, id6)));
                    flag4 = false;
                }
            }  
            // Feeding op3's result back into both inputs doubles the fold count for the next pass;
            // after the last pass nothing more is needed.
            if(i<n){
                setPrior(ebn,opnode1,(getPosterior(m,ebn,opnode3)));
                setPrior(ebn,opnode2,(getPosterior(m,ebn,opnode3)));
            }
        }
        return opnode5;
    }
    /**
     * Marks the op6 sum node for simulation, propagates, and returns its marginal: the
     * distribution of op4 + op5 under their current priors.
     */
    private DataSet Twonodesum(Model m, ExtendedBN ebn, String id) throws Exception{
        ContinuousIntervalEN result = (ContinuousIntervalEN)ebn.getExtendedNodeWithUniqueIdentifier(id);
        result.setSimulationNode(true);
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
        return getPosterior(m, ebn, result);
    }
    /**
     * Returns the positions of number's set bits, lowest first. Example: 6 is "110", giving [1,
     * 2]; 1 gives [0]; 0 gives an empty list. Callers take the last element as the highest bit.
     */
    private List<Integer> DtoB(int number)throws Exception{
        String st = Integer.toBinaryString(number);
        char[] ch=st.toCharArray();
        int[] fold=new int[ch.length];
        for (int i=0;i<st.length();i++){
            fold[i]=Integer.parseInt(String.valueOf(ch[i]));
        }
      
        // Walking the string from its end visits the least significant bit first; st.length()-1-i
        // turns a string index into a bit position.
        List<Integer> nfold = new ArrayList();
        for (int i=st.length()-1;i>=0;i--){
            if(fold[i]==1){
            nfold.add(st.length()-1-i);
            }
        }
        return nfold; 
    }
    /**
     * Builds the n-fold severity sum from cache_e nodes, each holding the 2^e-fold sum prepared by
     * initializeCache, so a cache_e node must exist for every set bit e of n. The result node
     * cachetotal copies the cache sum for one or two bits; for more bits it ends a chain
     * new_node_1 = cache_a + cache_b, new_node_g = cache_{e_g} + new_node_{g-1}. Example n = 13
     * (bits 0, 2, 3): new_node_1 = cache_0 + cache_2, then new_node_2 = cache_3 + new_node_1.
     * After one propagation the chain and links are removed, and the caller reads cachetotal's
     * marginal.
     */
    public ExtendedNode n_foldCache(int n, Model m, ExtendedBN ebn, ExtendedNode source, DataSet sds)throws Exception{
        if(n < 0){
            return null;
        }
        // A zero count returns a node "Zero" whose Arithmetic expression is the constant 0, the
        // sum of no severities.
        if(n == 0){
            ContinuousIntervalEN zerofold = ebn.addContinuousIntervalNode("Zero", "Zero"); 
            zerofold.setSimulationNode(true);
            List Paramzero = new ArrayList();
            Paramzero.add("0");
            ExtendedNodeFunction enfzero = new ExtendedNodeFunction(Arithmetic.displayName,Paramzero);
            zerofold.setExpression(enfzero);
            ebn.regenerateNPT(zerofold);
            m.setSimulationNoOfIterations(numofiteration);
            m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
            return zerofold;
        }
        m.setSimulationNoOfIterations(numofiteration);
        ContinuousIntervalEN Opnode5 = ebn.addContinuousIntervalNode("cachetotal", "cachetotal");
        // On a stop request the bare, unconnected node is returned; N_fold checks the flag again
        // before using it.
        if(terminateProgressableTask)
            return Opnode5;
       
        Opnode5.setSimulationNode(true);
        Opnode5.createExtendedStates(sds);
        List intelst = DtoB(n);
        List Param = new ArrayList();
        // One set bit means n is a power of two, so cachetotal just copies that cache node.
        if(intelst.size() == 1 ){
            ExtendedNode parent = ebn.getExtendedNodeWithUniqueIdentifier("cache_"+((Integer)intelst.get(0)).intValue());
            Opnode5.addParent(parent);
            Param.add(parent.getConnNodeId());
            ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.displayName,Param);
            Opnode5.setExpression(enf);
            ebn.regenerateNPT(Opnode5);
        }
        // Two set bits give one sum expression over the two cache nodes' connection ids.
        if(intelst.size() == 2 ){
            ExtendedNode parent1 = ebn.getExtendedNodeWithUniqueIdentifier("cache_"+(Integer) intelst.get(0));
            ExtendedNode parent2 = ebn.getExtendedNodeWithUniqueIdentifier("cache_"+(Integer) intelst.get(1));
            Opnode5.addParent(parent1);
            Opnode5.addParent(parent2);
            Param.add(parent1.getConnNodeId()+"+"+parent2.getConnNodeId()); 
            ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.displayName,Param);
            Opnode5.setExpression(enf);
            ebn.regenerateNPT(Opnode5);
        }
        // Three or more bits need intermediate nodes; each new_node_g adds the next higher cache
        // node to the previous partial sum, and newNode1 ends as the last of them.
        if(intelst.size() > 2){
            ContinuousIntervalEN newNode0 = ebn.addContinuousIntervalNode("new_node_1","new_node_1");
            newNode0.setSimulationNode(true);
            newNode0.createExtendedStates(sds);
            newNode0.addParent(ebn.getExtendedNodeWithUniqueIdentifier("cache_"+(((Integer)intelst.get(0)).intValue())));
            newNode0.addParent(ebn.getExtendedNodeWithUniqueIdentifier("cache_"+((Integer)intelst.get(1)).intValue()));
            List param0 = new ArrayList();
            param0.add("cache_"+((Integer)intelst.get(0)).intValue()+"+cache_"+((Integer)intelst.get(1)).intValue());
            ExtendedNodeFunction enf0 = new ExtendedNodeFunction(Arithmetic.displayName, param0);
            newNode0.setExpression(enf0);
            ebn.regenerateNPT(newNode0);
         
            ContinuousIntervalEN newNode1 = null;
            for(int g = 2; g < intelst.size();g++){
                newNode1 = ebn.addContinuousIntervalNode("new_node_"+g,"new_node_"+g);
                ExtendedNode parentnode =ebn.getExtendedNodeWithUniqueIdentifier("cache_"+(((Integer)intelst.get(g)).intValue()));
                newNode1.addParent(ebn.getExtendedNodeWithUniqueIdentifier("new_node_"+(g-1)));
                newNode1.addParent(parentnode);
                newNode1.setSimulationNode(true);
                newNode1.createExtendedStates(sds);
                List param1 = new ArrayList();
                param1.add(parentnode.getConnNodeId()+"+new_node_"+(g-1));
                ExtendedNodeFunction enf1 = new ExtendedNodeFunction(Arithmetic.displayName, param1);
                newNode1.setExpression(enf1);
                ebn.regenerateNPT(newNode1);
            }
            Opnode5.addParent(newNode1);
            Param.add(newNode1.getConnNodeId());
            ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.displayName,Param);
            Opnode5.setExpression(enf);
            ebn.regenerateNPT(Opnode5);
        }
        if(terminateProgressableTask){
            return Opnode5;
        }
        // One propagation evaluates the whole chain; the teardown comes after it, so the marginal
        // the caller reads comes from this propagation.
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
        List plst = ebn.getParentNodes(Opnode5);    
        
        // Walks up from the last new_node. Its first parent is the previous new_node, added first;
        // at each step that parent's first child, the node just left, is removed, until new_node_1
        // is reached and removed too.
        if(plst.size() == 1){
            ExtendedNode pp = (ExtendedNode)plst.get(0);
            if(pp.getConnNodeId().contains("new_node_")){
                do{
                    List ppplst = ebn.getParentNodes(pp);
                    ExtendedNode parent0 = (ExtendedNode)ppplst.get(0);
                    ExtendedNode parent1 = (ExtendedNode)ppplst.get(1);
                    if(parent0.getConnNodeId().contains("new_node_")){
                        pp = parent0;
                        ebn.removeExtendedNode((ExtendedNode)ebn.getChildNodes(pp).get(0));
                    }
                    else if(parent1.getConnNodeId().contains("new_node_")){
                        pp = parent1;
                        ebn.removeExtendedNode((ExtendedNode)ebn.getChildNodes(pp).get(0));
                    }
                }while(pp.getConnNodeId().equals("new_node_1") == false);
                ebn.removeExtendedNode(pp);
            }
        }
        // Any links that remain, to cache nodes in the one- or two-bit case, are cut, so
        // cachetotal is left with no parents.
        plst = ebn.getParentNodes(Opnode5);
        for(int s=0; s<plst.size();s++){
            ExtendedNode prt = (ExtendedNode)plst.get(s);
            ebn.removeRelationship(prt, Opnode5, false);
        }
        return Opnode5;
        
    }
    /**
     * Builds the n-fold severity sum with the doubling helper. It reads source's marginal and adds
     * op1–op6 (op3 = op1 + op2, op6 = op4 + op5) with states from sds. It then runs Selfconvolve
     * and removes every helper except the node holding the answer. Returns null for negative n and
     * a constant-zero node for n = 0.
     */
    public ExtendedNode n_fold(int n, Model m, ExtendedBN ebn, ExtendedNode source, DataSet sds)throws Exception{        
        if(n < 0){
            return null;
        }
        // Same constant-zero node as in n_foldCache.
        if(n == 0){
            ContinuousIntervalEN zerofold = ebn.addContinuousIntervalNode("Zero", "Zero"); 
            zerofold.setSimulationNode(true);
            List Paramzero = new ArrayList();

            Paramzero.add("0");
            ExtendedNodeFunction enfzero = new ExtendedNodeFunction(Arithmetic.displayName,Paramzero);
            zerofold.setExpression(enfzero);
            ebn.regenerateNPT(zerofold);
            m.setSimulationNoOfIterations(numofiteration);
            m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
            return zerofold;
        }
        m.setSimulationNoOfIterations(numofiteration);
        ContinuousIntervalEN Opnode5 = ebn.addContinuousIntervalNode("op5", "opnode5");

        if(terminateProgressableTask)
            return Opnode5; 

        // Propagates first so getPosterior returns source's current marginal, the ds handed to
        // Selfconvolve.
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);  
        DataSet dsposterior = getPosterior(m,ebn,source);
 
        ContinuousIntervalEN Opnode1 = ebn.addContinuousIntervalNode("op1", "opnode1");
        ContinuousIntervalEN Opnode2 = ebn.addContinuousIntervalNode("op2", "opnode2");
        ContinuousIntervalEN Opnode3 = ebn.addContinuousIntervalNode("op3", "opnode3");
        // op1, op2, op4 and op5 get no states here; setPrior inside Selfconvolve creates them from
        // the data it pins.
        Opnode3.createExtendedStates(sds);
        Opnode3.setSimulationNode(true);
        Opnode3.addParent(Opnode1);
        Opnode3.addParent(Opnode2);
        List Param = new ArrayList();
        Param.add("op1+op2");
        ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.displayName,Param);
        Opnode3.setExpression(enf);
        ebn.regenerateNPT(Opnode3);
        ContinuousIntervalEN Opnode4 = ebn.addContinuousIntervalNode("op4", "opnode4");
        ContinuousIntervalEN Opnode6 = ebn.addContinuousIntervalNode("op6", "opnode6");
        Opnode6.createExtendedStates(sds);
        Opnode6.setSimulationNode(true);
        Opnode6.addParent(Opnode4);
        Opnode6.addParent(Opnode5);
        List Param6 = new ArrayList();
        Param6.add("op4+op5");
        ExtendedNodeFunction enf6 = new ExtendedNodeFunction(Arithmetic.displayName,Param6);
        Opnode6.setExpression(enf6);
        ebn.regenerateNPT(Opnode6);
 
        if(terminateProgressableTask){
            return Opnode5;
       }
       
       // The first argument is n's highest set bit, which fixes how many doubling passes run; the
       // answer node is chosen below from the bit count, not from Selfconvolve's return.
       Selfconvolve(DtoB(n).get(DtoB(n).size()-1), n, m, ebn, "op1", "op2", "op3", "op4", "op5", "op6",dsposterior);
       // For a power of two the answer sits in op4 (the severity itself for n = 1, otherwise the
       // last doubling) and op5 is never filled, so op4 is kept.
       if(DtoB(n).size() == 1){
            ebn.removeExtendedNode(Opnode1);
            ebn.removeExtendedNode(Opnode2);
            ebn.removeExtendedNode(Opnode3);
            ebn.removeExtendedNode(Opnode5);
            ebn.removeExtendedNode(Opnode6);
            m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);  
            return Opnode4;
       }
       // With two or more set bits the running total is in op5.
       ebn.removeExtendedNode(Opnode1);
       ebn.removeExtendedNode(Opnode2);
       ebn.removeExtendedNode(Opnode3);
       ebn.removeExtendedNode(Opnode4);
       ebn.removeExtendedNode(Opnode6);
       m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);  
       return Opnode5;
       
    }   
    /**
     * Turns the frequency node's marginal into integer counts with their probabilities. A
     * temporary node pinned to that marginal supplies each state's numerical value, truncated to
     * int, as the label. Points below 0.000001 are dropped, so the kept weights may add up to less
     * than 1. freSize records how many remain; an empty result shows a message and is returned as
     * it is.
     */
    public DataSet getfrequency(Model m, ExtendedBN ebn, ContinuousEN enode )throws Exception{
   
        // Uses numoffreq rather than numofiteration; setSimulationSettings keeps the two equal.
        m.setSimulationNoOfIterations(numoffreq);
        ContinuousEN cenode = (ContinuousEN)ebn.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId());

        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
        DataSet ds = getPosterior(m,ebn,cenode);
        
        DataSet ds1 = new DataSet();
        List marginals = ds.getDataPoints();
        // The temp node's states are built from the marginal's own data points, so state i lines
        // up with marginal i.
        ContinuousIntervalEN temp = ebn.addContinuousIntervalNode("temp", "temp");
        setPrior(ebn,temp,ds);
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
        
        for(int i = 0; i < marginals.size(); i++){
            DataPoint dp = new DataPoint();
            DataPoint marginal = (DataPoint)marginals.get(i);
            // The (int) cast truncates; a numerical value of 2.7, for example, becomes the label
            // "2".
            Integer inte = (int) temp.getExtendedState(i).getNumericalValue();
            if(marginal.getValue() >= 0.000001){
                dp.setLabel(inte.toString());
                dp.setValue(marginal.getValue());
                ds1.addDataPoint(dp);
            } 
        }
        // The temp node was only needed for its state values and is removed before N_fold adds its
        // own nodes.
        ebn.removeExtendedNode(temp);
        freSize = ds1.size();
        // Sets the task length to freSize, though getLengthOfProgressableTask later reports 100.
        this.setLengthOfProgressableTask();
        if(ds1.size() == 0){
            JOptionMessageHandler  jOptionHandler = new JOptionMessageHandler ();
            jOptionHandler.showMessageDialog(null, "Computation not completed, frequency probability below threshold.", "Convolution not completed.", JOptionPane.INFORMATION_MESSAGE);
        }
        return ds1;
    }    
    /**
     * Computes the compound distribution. For each kept count k with probability p_k, the k-fold
     * severity sum goes into Nop3. Nop2 then becomes a mix of its previous value, held in Nop1,
     * and Nop3, switched by the Boolean node cc. The weight w is p_k divided by the running total
     * of kept probabilities, so after step i Nop2 is the probability-weighted average of all
     * k-fold sums so far. A single positive count skips the mixing. A stop returns finalDS early
     * with lastCalculationNotCompleted set.
     */
    public DataSet N_fold(Model m,ExtendedBN ebn,ContinuousEN frequency, ExtendedNode severity)throws Exception{
    
        // Starting state set for the nodes created here: three intervals split at 0 and 10.
        DataSet sd = new DataSet();
        sd.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0);
        sd.addIntervalDataPoint(0, 10);
        sd.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
        DataSet ds1 = getfrequency(m,ebn,frequency);
        List dataN = ds1.getDataPoints(); 
        ContinuousIntervalEN Nop3 = ebn.addContinuousIntervalNode("Nop3", "Nopnode3");
        ContinuousIntervalEN Nop2 = ebn.addContinuousIntervalNode("Nop2", "Aggregate S_N");
        ContinuousIntervalEN Nop1 = ebn.addContinuousIntervalNode("Nop1", "Nopnode1");
        ContinuousEN out = ebn.addContinuousIntervalNode("out", "out"); 
        // Only one count is kept and it is positive, so the answer is that count's n-fold sum,
        // copied through Nop2 to out.
        if(ds1.size() == 1 && Integer.parseInt(((DataPoint)dataN.get(0)).getLabel()) > 0){
            DataPoint dp = (DataPoint)dataN.get(0);
            ExtendedNode temp = n_fold(Integer.parseInt(dp.getLabel()),m,ebn,severity,sd);
            setPrior(ebn,Nop2,getPosterior(m,ebn,temp));
            out.setSimulationNode(true);
            out.createExtendedStates(sd);
            out.addParent(Nop2);
            List para0 = new ArrayList();
            para0.add("Nop2");
            out.setExpression(new ExtendedNodeFunction(Arithmetic.displayName,para0));
            ebn.regenerateNPT(out);
            m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null); 
            finalDS = getPosterior(m,ebn,out);    
            return finalDS;
        }
        
        int cycle = dataN.size();     
        // With more than three counts and caching allowed, the power-of-two nodes are built once
        // for all counts before the loop.
        if(cycle > 3 && useCache == true){
            initializeCache(m, ebn, dataN, severity);
        }
        // Three or fewer counts always use n_fold, and the false value carries over to later calls
        // on this object.
        if(cycle <= 3){
            useCache = false;
        }
        
        // Running sum of kept probabilities, the denominator of each step's weight.
        double Tweights = 0;
        DataSet sd2 = new DataSet();
        sd2.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0);
        sd2.addIntervalDataPoint(0, 10);
        sd2.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
        m.setSimulationNoOfIterations(numofiteration); 
        Nop2.convolutionNode = true;
        // cc's True state carries the weight of the new count's sum; cc is a parent of Nop2 only
        // during each step.
        BooleanEN cc = ebn.addBooleanNode("cc","weighting control");     
        if(terminateProgressableTask){
            lastCalculationNotCompleted = true;
            progressableTaskDone = true;
            return finalDS;
        }
        try{
            if(terminateProgressableTask == false){
                for(int i=0 ; i<cycle; i++){
                    // The progress dialog's static outflag is checked once per count; true means
                    // stop.
                    terminateProgressableTask =  ProgressBarDialog.outflag;
                    if(terminateProgressableTask){
                        progressableTaskDone = true;
                        lastCalculationNotCompleted = true;
                        return finalDS;
                    }   
                    DataPoint dp = (DataPoint)dataN.get(i);
                    Tweights = Tweights + dp.getValue();
                    DataSet lds = new DataSet();
                    lds.addLabelledDataPoint("False");
                    lds.addLabelledDataPoint("True");
                    cc.createExtendedStates(lds);
                    // Example with kept probabilities 0.5, 0.3 and 0.2. Step 0 has w = 1, so Nop2
                    // = S_k0. Step 1 has w = 0.3/0.8 = 0.375, giving 0.625·S_k0 + 0.375·S_k1 =
                    // (0.5·S_k0 + 0.3·S_k1)/0.8. Step 2 has w = 0.2/1.0 and gives the full
                    // weighted average.
                    double weight1 = dp.getValue()/Tweights;
                    // The first step always gives exactly 1; it is nudged down so the False entry
                    // 1-w is 1e-8 rather than zero.
                    if(weight1 == 1) weight1 = 0.99999999;
                    cc.setNPT(new double[]{1-weight1,weight1});
                    
                    if(i == 0){
                    }
                    else{          
                        // From the second step on, Nop1 is pinned to the previous mixture so
                        // Nop2's False branch can copy it.
                        setPrior(ebn,Nop1,getPosterior(m,ebn,Nop2));
                        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);  
                    }

                    // Integer division: with freSize = 3 each step adds 33, and with more than 100
                    // counts each step adds 0.
                    updateCurrentProgress(100/this.freSize);
                    ExtendedNode temp1 = null;        
                    // Either helper returns the node holding the k-fold sum for the count in the
                    // label, or null for a negative count.
                    if(useCache == false)
                        temp1 = n_fold(Integer.parseInt(dp.getLabel()),m,ebn,severity,sd);
                    else
                        temp1 = n_foldCache(Integer.parseInt(dp.getLabel()),m,ebn,severity,sd);
                    
                    // A null node, which comes from a negative label, is handled as a stop.
                    if(temp1 == null){
                        terminateProgressableTask = true;
                    }
                    
                    if(terminateProgressableTask){
                        progressableTaskDone = true;
                        lastCalculationNotCompleted = true;
                        return finalDS;
                    }
                    DataSet dsp1 = getPosterior(m,ebn,temp1);
                    List marginals1 = dsp1.getDataPoints();
                    for(int z=0; z < marginals1.size(); z++){
                        DataPoint marginal1 = (DataPoint)marginals1.get(z);
                        if(marginal1.getValue() != 0){
                        }
                        else{
                        }
                    } 
                    // The sum's marginal is pinned onto temp1 itself before Nop3 is made a copy of
                    // it.
                    setPrior(ebn,temp1,dsp1);
                    m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);  
                    
                    // Nop3 is an Arithmetic copy of temp1, evaluated by the propagation below.
                    Nop3.createExtendedStates(sd);
                    Nop3.setSimulationNode(true);
                    Nop3.addParent(temp1);
                    List para3 = new ArrayList();

                    para3.add(temp1.getConnNodeId());
                    ExtendedNodeFunction enf3 = new ExtendedNodeFunction(Arithmetic.displayName,para3);
                    Nop3.setExpression(enf3);
                    ebn.regenerateNPT(Nop3);
                    m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null); 
                    
                    // Except on the last count, temp1 is removed, which frees its identifier for
                    // the next helper call. Nop3 is then pinned to the marginal from the last
                    // propagation, so it no longer needs temp1.
                    if(i != cycle - 1){    
                        ebn.removeExtendedNode(temp1);
                        setPrior(ebn,Nop3,getPosterior(m,ebn,Nop3));  
                    }
                    m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);      

                    // The parent order cc, Nop1, Nop3 is rebuilt every step because the links are
                    // cut at the end of each step.
                    Nop2.setSimulationNode(true);                          
                    Nop2.createExtendedStates(sd);
                                    
                    Nop2.addParent(cc);
                    Nop2.addParent(Nop1);
                    Nop2.addParent(Nop3);  
                    
                    // The first step has no previous mixture, so Nop2 is a plain copy of Nop3 even
                    // though cc is a parent.
                    if(i == 0){
                        List para0 = new ArrayList();
                        para0.add("Nop3");
                        Nop2.setExpression(new ExtendedNodeFunction(Arithmetic.displayName,para0));
                    }
                    else{
                        // The partitioned expressions are listed in cc's state order, False then
                        // True. The False branch copies the previous mixture Nop1 and the True
                        // branch the new sum Nop3, so Nop2 = (1-w)·Nop1 + w·Nop3.
                        List expressions = new ArrayList();
                        Nop2.setPartitionedExpressions(expressions);
                        List para1 = new ArrayList();
                        para1.add("Nop1");
                        expressions.add((new ExtendedNodeFunction(Arithmetic.displayName,para1)));
                        List para2 = new ArrayList();
                        para2.add("Nop3");
                        expressions.add((new ExtendedNodeFunction(Arithmetic.displayName,para2)));
                    }
                    ebn.regenerateNPT(Nop2);                          
                    m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null); 

                    // The new mixture is saved, the links are cut, and the result is pinned back
                    // onto Nop2 as a plain prior, ready to be copied into Nop1 at the next step.
                    finalDS = getPosterior(m,ebn,Nop2);                 
                    ebn.removeRelationship(Nop1, Nop2, false);
                    ebn.removeRelationship(Nop3, Nop2, false);                  
                    ebn.removeRelationship(cc, Nop2, false);
                    setPrior(ebn,Nop2,finalDS); 
                    m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null); 
                }         
            }
        }catch (Exception ex){ 
            throw ex;
        }
        
        // After the loop the final mixture is copied into out.
        out.setSimulationNode(true);
        out.createExtendedStates(sd);
        out.addParent(Nop2);

        List para0 = new ArrayList();
        para0.add("Nop2");
        out.setExpression(new ExtendedNodeFunction(Arithmetic.displayName,para0));
        ebn.regenerateNPT(out);
        
        // Removes every continuous simulation node except those whose identifier contains "out",
        // then propagates and returns out's marginal.
        removeSimulationNode(ebn, "out");
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
        finalDS = getPosterior(m,ebn,out);
        progressableTaskDone = true;
        return finalDS;
    }
     
    /**
     * Prepares cache_e nodes holding 2^e-fold sums of the severity, one for each bit position e
     * set in any kept count. It builds a doubling ladder of levels opAlevel_z and opBlevel_z, from
     * z = 0 up to the highest such bit. After one propagation the levels are copied into the cache
     * nodes and removed, and the model is saved to a temp file.
     */
    private void initializeCache(Model m, ExtendedBN ebn, List freData, ExtendedNode sev) throws Exception{
        List intelst = new ArrayList();
        DataSet sd = new DataSet();
        sd.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0);
        sd.addIntervalDataPoint(0, 10);
        sd.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
        
        // insertToList merges each count's bit positions without duplicates. Example: counts 3, 5
        // and 6 give [0, 1], [0, 2] and [1, 2], so the union is [0, 1, 2].
        for(int j = 0; j < freData.size(); j++){
            DataPoint dp = (DataPoint)freData.get(j);
            int lable = Integer.parseInt(dp.getLabel());
            List lablelst = DtoB(lable);  
            insertToList(lablelst, intelst);
        }
        // Adding 2^e over distinct positions gives a number whose set bits are exactly those
        // positions, so DtoB(total) lists them in ascending order; for [2, 0], total = 5 and DtoB
        // gives [0, 2].
        int total = 0;
        for(int t = 0; t < intelst.size(); t++){
            total = total + (int)Math.pow(2, (Integer)intelst.get(t));
        }

        List totalst = DtoB(total);
        
        m.setSimulationNoOfIterations(numofiteration);
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);  
        DataSet dsposterior = getPosterior(m,ebn,sev);
        // The top level needed is the highest bit position.
        int size = (Integer)totalst.get(totalst.size()-1);

        ContinuousIntervalEN Opnode1 = null, Opnode2 = null;
        // Level 0 holds the severity marginal twice; each later level has both nodes equal to the
        // sum of the two nodes below, so level z is the 2^z-fold sum, e.g. level 2 = level 1 +
        // level 1 = 4-fold.
        for (int z = 0; z<= size; z++){
            Opnode1 = ebn.addContinuousIntervalNode("opAlevel_"+z, "opAlevel_"+z);
            Opnode2 = ebn.addContinuousIntervalNode("opBlevel_"+z, "opBlevel_"+z);
            Opnode1.createExtendedStates(sd);
            Opnode2.createExtendedStates(sd);
            if(z == 0){
                setPrior(ebn,Opnode1,dsposterior);
                setPrior(ebn,Opnode2,dsposterior);       
            }
            else{
                Opnode1.setSimulationNode(true);
                Opnode2.setSimulationNode(true);
                ExtendedNode opnode3 = ebn.getExtendedNodeWithUniqueIdentifier("opAlevel_"+(z-1));
                ExtendedNode opnode4 = ebn.getExtendedNodeWithUniqueIdentifier("opBlevel_"+(z-1));

                Opnode1.addParent(opnode3);
                Opnode1.addParent(opnode4);
                List Param = new ArrayList();
                Param.add(opnode3.getConnNodeId()+"+"+opnode4.getConnNodeId());
                ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.displayName,Param);
                Opnode1.setExpression(enf);

                Opnode2.addParent(opnode3);
                Opnode2.addParent(opnode4);
                Opnode2.setExpression(enf);

                ebn.regenerateNPT(Opnode1);
                ebn.regenerateNPT(Opnode2);          
            }       
        }        
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);

        // Each needed position ca gets a cache_ca node pinned to the marginal of the first network
        // node whose id contains both "level_" and the digits of ca.
        for(int w = 0; w < totalst.size(); w++){
            int ca = (Integer)totalst.get(w);
            ContinuousIntervalEN cachenode = ebn.addContinuousIntervalNode("cache_"+ca,"cache_"+ca);
            for(int e=0; e < ebn.getExtendedNodes().size(); e++){
                ExtendedNode node = (ExtendedNode)ebn.getExtendedNodes().get(e);
                if(node.getConnNodeId().contains("level_") && node.getConnNodeId().contains(String.valueOf(ca))){
                    setPrior(ebn,cachenode,getPosterior(m,ebn,node));
                    break;
                }
            }
        }
        // Tears down from the top. Opnode2 moves to its first parent, the A node one level down,
        // and that node's first child is removed twice, taking out the A and B nodes of the level
        // above. The loop ends at a level-0 node without parents, which is removed afterwards.
        while(ebn.getParentNodes(Opnode2).size() != 0){
            Opnode2 = (ContinuousIntervalEN)ebn.getParentNodes(Opnode2).get(0);
            ebn.removeExtendedNode((ExtendedNode)ebn.getChildNodes(Opnode2).get(0));
            ebn.removeExtendedNode((ExtendedNode)ebn.getChildNodes(Opnode2).get(0));
        }
        ebn.removeExtendedNode(Opnode2);
        m.propagateDDAlgorithm(Arrays.asList(m.getScenarioAtIndex(0)), null);
        // Same placeholder check as for path_NFOLDoutput: the first call picks a random temp path
        // marked for deletion at JVM exit, and later calls overwrite that file.
        if(path_log2ddtree.equals("log2ddtree.cmp")){
            path_log2ddtree = FileHandler.generateRandomTempPath(true)+"log2ddtree.cmp";
            new File(path_log2ddtree).deleteOnExit();
        }
        m.save(path_log2ddtree);
    }
    /**
     * Appends each value of A not already in B, so B stays free of duplicates and keeps first-seen
     * order.
     */
    private void insertToList(List A, List B){
        for(int i = 0; i < A.size(); i++){
            int a = (Integer)A.get(i);
            boolean flag = false;
            for(int j = 0; j < B.size(); j++){
                int b = (Integer)B.get(j);
                if(a == b){
                    flag = true;
                    break;
                }
            }
            if(flag == false){
                B.add(a);
            }
        }
    }
    /**
     * Removes every continuous node flagged for simulation whose connection id does not contain id
     * as a substring; nodes of other types stay.
     */
    private void removeSimulationNode(ExtendedBN ebn, String id) throws ExtendedBNException{
        List lst = ebn.getExtendedNodes();
        for(int i = 0; i < lst.size(); i++){
            ExtendedNode node = (ExtendedNode)lst.get(i);
            if(node instanceof ContinuousEN){
                ContinuousEN cn = (ContinuousEN) node;
                if(cn.isSimulationNode() && node.getConnNodeId().contains(id) == false){
                    ebn.removeExtendedNode(node);
                }
            }
        }
    }
    /**
     * Runs the convolution for the chosen nodes and saves the resulting model. With both nodes
     * set, it computes the compound sum through N_fold. With no frequency node, a severity node
     * and a nonzero smalln, it computes a fixed smalln-fold sum. Otherwise finalDS keeps whatever
     * it held. Pending static settings are applied to the model first.
     */
    public DataSet compound() throws Exception{
        if(simulationSettingsChanged)
        {
            setSimulationSettings(mm);
            simulationSettingsChanged = false;  
        }

        ContinuousEN Frequencynode1 = N;      
        ExtendedNode Severitynode1 = S;
               
        if(N != null && S != null ){
            // The frequency node's entropy convergence threshold is set to 0.1 before N_fold reads
            // its marginal.
            Frequencynode1.setEntropyConvergenceThreshold(0.1);
            finalDS=N_fold(mm,EBN,Frequencynode1,Severitynode1);
            mm.propagateDDAlgorithm(Arrays.asList(mm.getScenarioAtIndex(0)), null); 
        } 
        if(smalln != 0 && N == null && S != null ){
            DataSet sd2 = new DataSet();
            sd2.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0);
            sd2.addIntervalDataPoint(0, 10);
            sd2.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
            // Uses the same three-interval starting states, split at 0 and 10, that N_fold uses
            // for its created nodes.
            finalDS = getPosterior(mm,EBN,n_fold(smalln,mm,EBN,S,sd2));
        }
        mm.propagateDDAlgorithm(Arrays.asList(mm.getScenarioAtIndex(0)), null); 
        // The first call picks a random temp path marked for deletion at JVM exit; later calls
        // overwrite the same file.
        if(path_NFOLDoutput.equals("NFOLDoutput.cmp")){
            path_NFOLDoutput = FileHandler.generateRandomTempPath(true)+"NFOLDoutput.cmp";
            new File(path_NFOLDoutput).deleteOnExit();
        }
        mm.save(path_NFOLDoutput);
        return finalDS;
    }

    /**
     * Standalone launcher: tries the Windows look and feel, ignores any failure, and opens the
     * convolution dialog with a null model.
     */
    public static void main(String[] args) throws Exception{
        Model m = null;
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (InstantiationException | ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException e){
            
        }
        JFrame jf = new JFrame();
        ConvolutionDialog sad = new ConvolutionDialog(jf);
        sad.setDefaultCloseOperation(ConvolutionDialog.DISPOSE_ON_CLOSE);
        sad.setup(m);
    }
    public List getScenarios() {
        return scenarios;
    }

    protected int lengthOfProgressableTask = -1;
    protected double progress = 0.0;
    protected boolean progressableTaskDone = false;
    public boolean terminateProgressableTask = false;

    /**
     * Progress is kept as a double and truncated here.
     */
    public int getCurrentProgress() {
        return (int)progress;
    }

    /**
     * Always resets the length to 100 and reports it, so updateCurrentProgress works on a 0–100
     * scale whatever setLengthOfProgressableTask stored.
     */
    public int getLengthOfProgressableTask() {
        lengthOfProgressableTask = 100;
        return lengthOfProgressableTask;
    }
    
    /**
     * Stores freSize as the length; the next getLengthOfProgressableTask call overwrites it.
     */
    public int setLengthOfProgressableTask(){
        lengthOfProgressableTask = freSize;
        return lengthOfProgressableTask;
    }
    public void updateCurrentProgress(double intc) {
        progress = progress + intc;
        
    }
    public boolean isProgressableTaskDone() {
        return progressableTaskDone;
    }

    /**
     * Clears every run flag and the progress count so the object can run again.
     */
    public void resetProgressableTask() {
        progress = 0.0;
        lengthOfProgressableTask = -1;
        progressableTaskDone = false;
        terminateProgressableTask = false;
        lastCalculationNotCompleted = false;
    }

    /**
     * Moves progress to the current length and marks the run incomplete; N_fold sees the flag at
     * its next check.
     */
    public void terminateProgressableTask(){
        terminateProgressableTask = true;
        lastCalculationNotCompleted = true;
        progress = lengthOfProgressableTask;
    }

    /**
     * Clears the node selection and starts an empty scenario list; addScenario needs this to run
     * first, since scenarios starts as null.
     */
    public void reset(){
        scenarios = new ArrayList<Scenario>();
        target = null;
        N = null;
        S = null;        
    }
    
    public ExtendedNode getSeverity(){
        return S;
    }
    public ExtendedNode getFrequency(){
        return N;
    }
    
    public void setFrequency(ContinuousEN target){
        this.N = target;
    }
    
    /**
     * Only the first element of sources is used, and it must be an ExtendedNode.
     */
    public void setSeverity(List sources) {
        this.S = (ExtendedNode) sources.get(0);
    }
    
    public void addScenario(Scenario scenario) {
        this.scenarios.add(scenario);
    }
   
    public Model getConnectedModel() {
        return mm;
    }
  
    /**
     * setSimulationSettings reads it by position: 0 entropy tolerance, 1 evidence tolerance
     * percent, 2 logging, 4 iteration count, 5 ranked sample size, 6 frequency threshold; index 3
     * is not read.
     */
    public static ArrayList ConvolutionSimulationSettings = new ArrayList(7); //each position holds one setting param
    
    /**
     * Copies the positional settings onto the model and into the static iteration fields, so they
     * apply to every Convolution instance. The list must hold entries up to index 6 of the cast
     * types, or a cast or index exception is thrown.
     */
    public void setSimulationSettings(Model m)
    {
        m.setSimulationEntropyConvergenceTolerance((Double)ConvolutionSimulationSettings.get(0));
        m.setSimulationEvidenceTolerancePercent((Double)ConvolutionSimulationSettings.get(1));
        m.setSimulationLogging((Boolean)ConvolutionSimulationSettings.get(2));
        // The same count also becomes numoffreq, keeping the frequency and convolution
        // propagations on equal iteration counts.
        numofiteration = (Integer)ConvolutionSimulationSettings.get(4);
        numoffreq = numofiteration;
        m.setRankedSampleSize((Integer)ConvolutionSimulationSettings.get(5));
        // Index 6 goes through toString and parseDouble, so it may be stored either as a number or
        // as text.
        freqthre = Double.parseDouble(ConvolutionSimulationSettings.get(6).toString());       
    }
}
