package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;

/** 
 *     Encompasses a <CODE>CoreBNNodeList</CODE> of nodes contained in a specific clique.
 */
public final class CoreBNClique implements Serializable
 {
    public static final long serialVersionUID = 1L;
	/**
	 * Id given to the two-argument constructor; the single-list constructor sets -1 and the
	 * boolean constructor leaves it at 0.
	 */
	private int cliqueId;
    public int GBP_regionID = -1;
    public int[] GBP_parentIDs = new int[1]; // parent region ID(s) of this region
    public int[] GBP_childIDs = new int[1]; // child region ID(s) of this region
    public int[] GBP_ncdIDs = new int[1];
        /**
         * GBP_regioncount is for calculating the nc(R) ancestor count
         *
         */
    public int GBP_regioncount = -1;
    /**
     * Starts at 1 and is carried over to copies made by GBP_clone.
     */
    public double GBP_bethe = 1;
    public boolean GBP_nonfactorclique = false; // a factor clique is a clique with the original potentials (for connected allowed factors in GBP)
    public boolean GBP_hsnofactorparent = false; // is used to let child use parent's hidden potentials if parent is not a factor clique
    /**
     * Holds the sum that the last normalisePotential call divided by, so the scale removed from
     * the table is still known afterwards.
     */
    public double localz = 0;
    /**
     * Member nodes; buildNPT4Clique and buildNPT4Clique2 replace this with a list sorted by node
     * ID, and that order fixes how cells of the potential table are numbered.
     */
    public CoreBNNodeList participatingNodes;
    /**
     * Product of member weights, filled lazily by setClusterWeight; 0 means not yet computed.
     */
    private int clusterWeight = 0;
    /**
     * Kept parallel with neighnouringSepsets: entry i of each list refers to the same edge of the
     * tree.
     */
    private CoreBNCliqueList neighbours;
    private CoreBNSepsetList neighnouringSepsets;
    /**
     * Built from the two lists above; lookups compare clique identity, not equals.
     */
    private IdentityHashMap<CoreBNClique, CoreBNSepset> neighbourSepsetMap;
    /**
     * Cliques joined to this one so far, including itself; after addCliqueToMyForestAndViseVersa
     * every member of a joined forest holds an equal set.
     */
    private Set myForest;
    /**
     * Set once a collect or distribute pass has visited this clique; neighbours already flagged
     * are skipped by those passes.
     */
    private boolean messageFlag = false;
    /**
     * Set from the boolean constructor's argument; setupMyNeighbouringCliques leaves cliques with
     * this flag out of the neighbour lists.
     */
    public boolean duffCliqueNotUsed = false;
    private boolean evidenceEntered = false;
    /**
     * Full table length recorded by shrink_shrinkMapping on the first shrink; revertshrunkpoential
     * sizes its restored array from it.
     */
    public int originalpotentiallength = 0;
    //Flags a change in the NPT of a participating node
    private boolean participatingNodeNPTChanged = false;
    /**
     * Maps node ID to its stride in the table. For members A(2), B(3), C(4) the strides are 12, 4
     * and 1.
     */
    private HashMap<Integer, Integer> index_Factors;

    public int getCliqueId() {
        return cliqueId;
    }

    /**
     * A member weight of 0 makes the product 0, which looks the same as not yet computed, so in
     * that case the loop reruns on each call.
     */
    public int getClusterWeight() {
        if (clusterWeight != 0) {
            return clusterWeight;
        }
        setClusterWeight();
        return clusterWeight;
    }

    public CoreBNCliqueList getNeighbours() {
        return neighbours;
    }

    CoreBNSepsetList getNeighbouringSepsets() {
        return neighnouringSepsets;
    }

    /**
     * Null until precomputeSepsetMappings has run, and set back to null if that run runs out of
     * memory.
     */
    IdentityHashMap<CoreBNSepset, int[]> getSepsetMappings() {
        return sepsetMappings;
    }

    protected void setMessageFlag(boolean messageFlag) {
        this.messageFlag = messageFlag;
    }

    protected boolean getMessageFlag() {
        return messageFlag;
    }

    protected Set getMyForest() {
        return myForest;
    }

    protected void setEvidenceEntered(boolean evidenceEntered) {
        this.evidenceEntered = evidenceEntered;
    }

    protected boolean getEvidenceEntered() {
        return evidenceEntered;
    }

    protected boolean getParticipatingNodeNPTChanged()
    {
    	return participatingNodeNPTChanged;
    }
    protected void setParticipatingNodeNPTChanged(boolean nptChanged)
    {
    	participatingNodeNPTChanged = nptChanged;
    }

    protected boolean getDuffCliqueNotUsed() {
        return duffCliqueNotUsed;
    }

    /**
     * Leaves participatingNodes, myForest and the id unset, so methods that walk the members or
     * the forest cannot be used on such an instance.
     */
    protected CoreBNClique(boolean uselessclique) {
        //This constructor creates a clique which must not 
        //be used in computation.  It should be used in cases where a 
        //clique would be otherwise returned as null
        super();
        duffCliqueNotUsed = uselessclique;
    }

    /**
     * Each new clique starts as a forest of its own that contains only itself.
     */
    public CoreBNClique(CoreBNNodeList inNN, int id) {
        super();
        cliqueId = id;
        participatingNodes = inNN;
        myForest = new HashSet<>();
        myForest.add(this);        
    }

    /**
     * Same as the two-argument form but with id -1.
     */
    public CoreBNClique(CoreBNNodeList inNN) {
        super();
        cliqueId = -1;
        participatingNodes = inNN;
        myForest = new HashSet<>();
        myForest.add(this);
    }

    /**
     * Multiplies member weights in both an int and a long and checks the long after every factor,
     * so an int product that would wrap is never stored. For weights 50,000 and 50,000 the long
     * reaches 2,500,000,000, above Integer.MAX_VALUE, so a dialog is shown and
     * JunctionTreeTooLargeException is thrown.
     */
    private void setClusterWeight() {
        int cw = 1;
        long clusterWeightForErrorMessage = 1;

        CoreBNNode n1 = null;
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int size = participatingNodes2.size();

        for (int i = 0; i < size; i++) {
            n1 = participatingNodes.get(i);
            // tracked as a long to detect integer overflow of the cluster weight
            clusterWeightForErrorMessage *= n1.getWeight(); 
            if (clusterWeightForErrorMessage  > Integer.MAX_VALUE) {
                JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
                // This dialog appears on every such overflow; it does not go through the once-only
                // guard used by the allocation checks further down.
                jOptionHandler.showMessageDialog(Logger.getTopLevelComponent()
                , "[1] Memory required exceeds that available." ,
                "Out of Memory", javax.swing.JOptionPane.ERROR_MESSAGE);
                throw new JunctionTreeTooLargeException(
                        "A junction-tree cluster of " + size
                        + " members exceeds the maximum table size Java can allocate ("
                        + clusterWeightForErrorMessage + " cells). Members: "
                        + describeMembers() + ".",
                        size, clusterWeightForErrorMessage);
            }
            cw *= n1.getWeight();
        }
        clusterWeight = cw;        
        n1 = null;
        participatingNodes2 = null;
    }

    /**
     * Build a human readable summary of the clique's member nodes and their
     * per-node weight (|states|), for inclusion in memory-budget error messages.
     * @return A string like "Driver (4), Gear (4), Speed (5)".
     */
    String describeMembers() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < participatingNodes.size(); i++) {
            CoreBNNode n = participatingNodes.get(i);
            if (i > 0) sb.append(", ");
            String nm = n.getName();
            sb.append(nm != null && !nm.isEmpty() ? nm : n.getAltId())
              .append(" (").append(n.getWeight()).append(")");
        }
        return sb.toString();
    }
    
    //This routine performs set intersection of two cliques. 
    public CoreBNNodeList intersectingNodes(CoreBNClique clique2) {
        CoreBNNodeList intersectingNodes = new CoreBNNodeList();
        CoreBNNodeList myParticipatingNodes = participatingNodes;
        CoreBNNodeList clique2ParticipatingNodes = clique2.participatingNodes;
        int mySize = myParticipatingNodes.size();
        int clique2Size = clique2ParticipatingNodes.size();
        for (int i = 0; i < mySize; i++) {
            CoreBNNode n1 = myParticipatingNodes.get(i);
            int n1ID = n1.getNodeID();
            for (int j = 0; j < clique2Size; j++) {
                CoreBNNode n2 = clique2ParticipatingNodes.get(j);
                if (n1ID == n2.getNodeID()) {
                    intersectingNodes.add(n1);
                }
            }
        }
        myParticipatingNodes = null;
        clique2ParticipatingNodes = null;
        CoreBNNode n1 = null;
        CoreBNNode n2 = null;
        return intersectingNodes;
    }

    /**
     * Returns a clique flagged duffCliqueNotUsed when whichIsSubset gives an empty list, this
     * clique when the result has the same nodes as this one, and the argument otherwise, so
     * callers get a non-null value in every case.
     */
    protected CoreBNClique isSubsetOf(CoreBNClique clique) {
        CoreBNNodeList nodelist = participatingNodes.whichIsSubset(clique.participatingNodes);
        if (nodelist.isEmpty()) {
            return new CoreBNClique(true);
        } else if (nodelist.hasSameNodes(participatingNodes)) {
            return this;
        } else {
            return clique;
        }
    }

    /**
     * Builds an HTML table-row fragment; the trailing comma after the last member is trimmed, and
     * getClusterWeight can throw here if the weight overflows.
     */
    @Override
    public String toString()
    {
        String toPrint = "<tr><td>Cluster id " + cliqueId + " has " + participatingNodes.size() + " members: (";
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int size = participatingNodes2.size();
        CoreBNNode nd = null;

        for (int it = 0; it < size; it++) {
            nd = participatingNodes2.get(it);
            toPrint = toPrint + nd.getAltId() + ", ";
        }
        if (toPrint.endsWith(", ")) {
            toPrint = toPrint.substring(0, toPrint.length() - 2);
        }
        toPrint = toPrint + ") with cluster tablesize: " + this.getClusterWeight() + "<tr><td><br></br>";
        participatingNodes2 = null;
        return toPrint;
    }

    /**
     * Each clique owns a separate set, so both sets are merged first and then every clique listed
     * in either set is given the union. For forests {P, Q} and {R}, P, Q and R each end up holding
     * {P, Q, R}.
     */
    protected void addCliqueToMyForestAndViseVersa(CoreBNClique cl, CoreBNCliqueList cliqueList) {
        //Add the another cliques forestgnodes to this
        //cliques list		
        myForest.addAll(cl.myForest);
        //Add myForest to clique forest nodes list		
        cl.myForest.addAll(myForest);
        // The set is copied to a list first, so the loop reads a fixed snapshot while addAll
        // changes the sets, including this clique's own.
        CoreBNCliqueList myFor = 
            new CoreBNCliqueList(
                                 myForest.toArray());
        CoreBNClique a = null;
        int myForSize = myFor.size();
        for (int i = 0; i < myForSize; i++) {
            a = myFor.get(i);
            a.myForest.addAll(cl.myForest);
        }

        myFor = 
            new CoreBNCliqueList(
                                 cl.myForest.toArray());
        myForSize = myFor.size();
        for (int i = 0; i < myForSize; i++) {
            a = myFor.get(i);
            a.myForest.addAll(myForest);
        }
        myFor = null;
        a = null;
    }

    /**
     * Checks membership both ways, so two cliques count as joined only when each set lists the
     * other.
     */
    protected boolean areWeInSameForest(CoreBNClique cl) {
        if (this.myForest.contains(cl) && cl.myForest.contains(this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the visit flags of every clique in the forest so that a new collect or distribute
     * pass can reach all of them.
     */
    protected void unmarkAllMessageFlagsInMyForest() {
        Set myForest2 = myForest;
        CoreBNClique item = null;
        for (Iterator i = 
             myForest2.
             iterator(); i.hasNext();) {
            item = (CoreBNClique) i.next();
            item.setMessageFlag(false);
        }
        myForest2 = null;
    }

    /**
     * Marks every clique in the forest as visited, which stops a pass from entering any of them.
     */
    protected void markAllMessageFlagsInMyForest() {
        Set myForest2 = myForest;
        CoreBNClique item = null;
        for (Iterator i = 
             myForest2.
             iterator(); i.hasNext();) {
            item = (CoreBNClique) i.next();
            item.setMessageFlag(true);
        }
        myForest2 = null;
    }

    /**
     * A node with parents fits only a clique that holds the node and all its parents; a node
     * without parents fits any clique that holds it.
     */
    protected boolean isThisAGoodBaseCliqueFor(CoreBNNode copyOfNodeWithDirection) {
        if (copyOfNodeWithDirection.getParentNodes().size() 
            != 0) {
            if (this.containsNode(copyOfNodeWithDirection.getNodeID())) {
                if (this.containsAllNodes(copyOfNodeWithDirection.getParentNodes())) {
                    return true;
                }
            }
        } else {
            if (this.containsNode(copyOfNodeWithDirection.getNodeID())) {
                return true;
            }
        }
        return false;
    }

    protected boolean containsNode(int NodeID) {
        CoreBNNodeList participatingNodes2 = 
            participatingNodes;
        CoreBNNode tm = null;
        int size = participatingNodes2.size();
        for (int i = 0; i < size; i++) {
            tm = participatingNodes2.get(i);
            if (tm.getNodeID() == NodeID) {
                participatingNodes2 = null;
                tm = null;
                return true;
            }
        }
        participatingNodes2 = null;
        tm = null;
        return false;
    }

    /**
     * Returns true for an empty list; otherwise every node must match some member by ID, and the
     * scan stops at the first that does not.
     */
    private boolean containsAllNodes(CoreBNNodeList nodes) {
        CoreBNNodeList participatingNodes2 = 
            participatingNodes;
        int size1 = nodes.size();
        int size2 = participatingNodes2.size();
        CoreBNNode im2 = null;
        CoreBNNode im = null;
        for (int i = 0; i < size1; i++) {
            im = nodes.get(i);
            int imID = im.getNodeID();
            boolean flag = false;
            for (int j = 0; j < size2; j++) {
                im2 = participatingNodes2.get(j);
                if (im2.getNodeID() == imID) {
                    flag = true;
                }
            }
            if (!flag) {
                participatingNodes2 = null;
                im = null;
                im2 = null;
                return false;
            }
        }
        participatingNodes2 = null;
        im = null;
        im2 = null;
        return true;
    }

    /**
     * Rebuilds both neighbour lists from the given sepsets, skipping any whose other clique
     * carries duffCliqueNotUsed, then fills the identity map so getIntersectingSepsets can answer
     * by lookup.
     */
    protected void setupMyNeighbouringCliques(CoreBNSepsetList sepsetList) {
        neighbours = new CoreBNCliqueList();
        neighnouringSepsets = new CoreBNSepsetList();
        CoreBNSepset temp = null;
        CoreBNClique t = null;
        int size = sepsetList.size();
        for (int i = 0; i < size; i++) {
            temp = sepsetList.get(i);
            t = temp.getMyNeighbouringClique(this);
            if (!(t.duffCliqueNotUsed)) {
                neighbours.add(t);
                neighnouringSepsets.add(temp);
            }
        }
        int n = neighbours.size();
        neighbourSepsetMap = new IdentityHashMap<CoreBNClique, CoreBNSepset>(n * 2);
        for (int i = 0; i < n; i++) {
            neighbourSepsetMap.put(neighbours.get(i), neighnouringSepsets.get(i));
        }
        temp = null;
        t = null;
    }

    /**
     * Root of the inward pass: marks itself and starts a collect from each unflagged neighbour.
     * Flags left set from an earlier pass stop neighbours from being visited, so they need
     * clearing first, for instance with unmarkAllMessageFlagsInMyForest.
     */
    protected void collectEvidence() throws CoreBNInconsistentEvidenceException {
        setMessageFlag(true);
        CoreBNCliqueList neighbours2 = neighbours;
        CoreBNClique c1 = null;
        int size = neighbours2.size();

        for (int i = 0; i < size; i++) {
            c1 = neighbours2.get(i);
            if (!(c1.getMessageFlag())) {
                c1.collectEvidence(this);
            }
        }
    }

    /**
     * Post-order step: this clique first collects from its own unvisited neighbours and only then
     * sends to from, so each message carries everything below it in the tree.
     */
    private void collectEvidence(CoreBNClique from) throws CoreBNInconsistentEvidenceException {
        setMessageFlag(true);
        CoreBNCliqueList neighbours2 = neighbours;
        CoreBNClique c1 = null;
        int size = neighbours2.size();

        for (int i = 0; i < size; i++) {
            c1 = neighbours2.get(i);
            if (!(c1.getMessageFlag())) {
                c1.collectEvidence(this);
            }
        }
        propagate2ArgumentClique2(from);
    }

    /**
     * Root of the outward pass; the root sends nothing itself here, because each neighbour pulls
     * its message from the root as its first step.
     */
    protected void distributeEvidence() throws CoreBNInconsistentEvidenceException {
        this.setMessageFlag(true);
        CoreBNCliqueList neighbours2 = neighbours;
        CoreBNClique c1 = null;
        int size = neighbours2.size();
        for (int i = 0; i < size; i++) {
            c1 = neighbours2.get(i);
            if (!(c1.getMessageFlag())) {
                c1.distributeEvidence(this);
            }
        }

    }

    /**
     * Pre-order step: from sends to this clique before this clique forwards to its unvisited
     * neighbours, so each clique has absorbed the message from nearer the root before passing
     * anything on.
     */
    private void distributeEvidence(CoreBNClique from) throws CoreBNInconsistentEvidenceException {
        this.setMessageFlag(true);
        from.propagate2ArgumentClique2(this);
        CoreBNCliqueList neighbours2 = neighbours;
        CoreBNClique c1 = null;
        int size = neighbours2.size();
        for (int i = 0; i < size; i++) {
            c1 = neighbours2.get(i);
            if (!(c1.getMessageFlag())) {
                c1.distributeEvidence(this);
            }
        }
    }

    public CoreBNNodeList getParticipatingNodes() {
        return participatingNodes;
    }

    /**
     * With the identity map present, a clique that is not a neighbour yields null. Without the
     * map, the first sepset of this clique's list that equals one of c22's is returned, at a cost
     * of both list sizes multiplied.
     */
    public CoreBNSepset getIntersectingSepsets(CoreBNClique c22) {
        if (neighbourSepsetMap != null) {
            return neighbourSepsetMap.get(c22);
        }
        //Without a neighbour map, 
        //search for the appropriate sepset
        //using matching
        CoreBNSepsetList mySepsets = neighnouringSepsets;
        CoreBNSepsetList c22Sepsets = c22.neighnouringSepsets;
        int mySize = mySepsets.size();
        int c22Size = c22Sepsets.size();
        CoreBNSepset temp = null;
        for (int i = 0; i < mySize; i++) {
            temp = mySepsets.get(i);
            for (int j = 0; j < c22Size; j++) {
                if (temp.equals(c22Sepsets.get(j))) {
                    mySepsets = null;
                    c22Sepsets = null;
                    return temp;
                }
            }
        }
        mySepsets = null;
        c22Sepsets = null;
        return null;
    }

    //Passes a message from this clique to c2 through their shared sepset
    protected void propagate2ArgumentClique2(CoreBNClique c2) throws CoreBNInconsistentEvidenceException
        {
        CoreBNSepset s;
        // s is null when c2 is not a neighbour, so callers must pass a neighbour.
        s = getIntersectingSepsets(c2);
        // Runs before the projection adds into the sepset's current array with +=;
        // calculateAllMultiplicationFactors must follow the projection, because absorption into c2
        // reads the factors it produces.
        s.setCurrentValues2old();
        this.doProjection(s);
        s.calculateAllMultiplicationFactors();
        c2.doAbsorbtion(s);

    }
    /**
     * Clique table. Unshrunk, cell i is the configuration whose node states follow from i and
     * index_Factors; shrunk, it holds only the kept cells in increasing full-index order.
     */
    private double[] potentials = null;
    //save the connect states of nodes in Clique
    public String[][] CliqueStates = null;
    /**
     * When shrunk, entry j gives the full-table index of potentials[j]; shrink_shrinkMapping keeps
     * these indices relative to the full table even across repeated shrinks.
     */
    private int[] shrink4Potentials = null;
    /**
     * Copies taken by backupPotentials and put back by revertBackToCompiledState.
     */
    private int[] backupShrink4Potentials = null;
    private double[] backupPotentials = null;
    private int[] cliqueindexV = null;
    
    private int[] cardinality = null;
    int zeroElementCounter; //used for model checking  	

    /**
     * Example: sorted members A(2), B(3), C(4) give a weight of 24, strides 12, 4 and 1, and cell
     * 23 for the states A=1, B=2, C=3 (12+8+3). The return value is the table length, 24 here.
     */
    public int buildNPT4Clique() throws CoreBNException {
         // will show a friendly memory error (rather than .jar crashing) if it runs out of memory
        try {
        shrunk = false;
        // Sorting must happen before the strides are computed, because stride, sepset-mapping and
        // marginal code all decode cell numbers in this order.
        participatingNodes = participatingNodes.sortByID();
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int _cwSetup = getClusterWeight();
        // Eight bytes per double cell.
        long _bytesSetup = 8L * _cwSetup;
        checkAllocationBudget(_bytesSetup, String.format(
                "clique potentials table (cluster weight=%,d)", _cwSetup));

        try {
            potentials = new double[_cwSetup];
        } catch (OutOfMemoryError _oom) {
            throw oomToFriendly(_oom, _bytesSetup, "clique potentials table");
        }
        double[] potentials2 = potentials;
        int size = potentials2.length;
        // Starting every cell at 1 lets the first node table multiplied in set the cell values
        // directly.
        for (int i = 0; i < size; i++)
        {
            potentials2[i] = 1;
        }
        int N = participatingNodes2.size();
        index_Factors = new HashMap<>();
        CoreBNNode n = null;
        CoreBNNode m = null;

        // Loop counters are 1-based, so node i-1 gets the product of the state counts of nodes i
        // to N-1. A factor of 0 or below means a node with no states or an int product that
        // wrapped.
        for (int i = 1; i < N + 1; i++) {
            n = participatingNodes2.get(i - 1);
            int factor = 1;
            for (int j = i + 1; j < N + 1; j++) {
                m = participatingNodes.get(j - 1);
                factor *= m.getStateLabels().length;
            }
            if (factor <= 0) {
                throw new CoreBNException("Error in creating index factors when building NPT for Cliques: Factor <=0");
            }
            index_Factors.put(n.getNodeID(), factor);
        }
        participatingNodes2 = null;
        n = null;
        m = null;        

        // Multiplies in the tables of nodes based here; evidence is left for a later call with
        // true.
        multiplyBaseNodesIn(false);

        return potentials.length;

        
        }   catch(OutOfMemoryError e) {
            
               // Catches OutOfMemoryError raised after the guarded allocation too, such as while
               // filling the stride map or multiplying node tables in.
               long _cw = getClusterWeight();
            throw oomToFriendly(e, 8L * _cw,
                    "clique NPT table (cluster weight=" + _cw + ")");
        }
    }
    /**
     * Replaces only the index map; the shrunk flag and the table stay as they are, so the caller
     * must keep all three consistent.
     */
    public void setshrunkpotential(int[] shrunk) {
       
        shrink4Potentials=shrunk;
    }
    /**
     * Same fill as buildNPT4Clique but keeps the current node order and strides; any shrink map is
     * dropped, so the table returns to full length.
     */
    protected void rebuildNPT4CliqueFromParticipatingNodes() throws CoreBNException {
        shrunk=false;
        
        int _cwRebuild = getClusterWeight();
        long _bytesRebuild = 8L * _cwRebuild;
        checkAllocationBudget(_bytesRebuild, String.format(
                "clique potentials table on rebuild (cluster weight=%,d)", _cwRebuild));
        try {
            potentials = new double[_cwRebuild];
        } catch (OutOfMemoryError _oom) {
            throw oomToFriendly(_oom, _bytesRebuild, "clique potentials table on rebuild");
        }
        double[] potentials2 = potentials;
        int size = potentials2.length;
        shrink4Potentials = null;

        for (int i = 0; i < size; i++) {
            potentials2[i] = 1;
        }
        potentials2 = null;

        multiplyBaseNodesIn(false);
    }
    boolean shrunk=false;

    /**
     * In evidence mode only nodes that report entered evidence are multiplied in. Either way a
     * node counts only in the clique named as its base, so its table is multiplied into that
     * clique and not into the other cliques that contain the node.
     */
    protected void multiplyBaseNodesIn(boolean evidence) throws CoreBNException {
        // Reset before the node tables are multiplied in, since the multiply-in callback counts
        // zero cells as it goes.
        zeroElementCounter = 0;
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int size = participatingNodes2.size();
        CoreBNNode node = null;

        for (int i = 0; i < size; i++) {
            node = participatingNodes2.get(i);
            if (node.getBaseClique().equals(this)) {

                if (!evidence) {
                   
                    incorporateCondProb2(node);
                } else {
                    if (node.getEvidenceEntered()) {
                        incorporateEvidence(node);
                    }
                }

            }

        }
        participatingNodes2 = null;
        node = null;

    }

    public boolean getshrunk(){
        return this.shrunk;
    }
    public void setshrunk(boolean sh){
        this.shrunk=sh;
    }
   
    public int [] getshrunkIndex(){
        return this.shrink4Potentials;
    }
    /**
     * Rebuilds the full table by placing each kept value at its recorded full index, leaving
     * dropped cells at 0. With originalpotentiallength 6, map [1, 4] and values [0.3, 0.7] the
     * result is [0, 0.3, 0, 0, 0.7, 0]. The shrink map itself stays in place.
     */
    public CoreBNClique revertshrunkpoential(){
        double[] potential= new double[originalpotentiallength];
         for (int i = 0; i < potential.length; i++) {
             potential[i]=0;
         }
       
       for (int j = 0; j < this.shrink4Potentials.length; j++) {//revert to original [0-origlenght]
            potential[this.shrink4Potentials[j]]=potentials[j] ;
           
       }
       this.potentials=potential;
       this.shrunk=false;
       return this;
    
    }
    /**
     * Divides every cell by the largest, so [2, 4, 1] becomes [0.5, 1, 0.25]. A table whose
     * largest cell is 0 is left untouched, which also avoids dividing by zero.
     */
    private void normaliseToLargestValue() {
        double maxValue = -1;

        for (int i = 0; i < this.potentials.length; i++) {
            if (potentials[i] > maxValue) {
                maxValue = potentials[i];
            }
        }
        if (maxValue == 0) // Detects zero as max value and does nothing except return
            {
            return;
        }
        for (int i = 0; i < this.potentials.length; i++) {
            potentials[i] = potentials[i] / maxValue;
        }
    }

    /**
     * Counts kept cells only when the clique is shrunk.
     */
    protected int getPotentialSize() {
         return potentials.length;
    }

    public double[] getPotentials() {
        return potentials;
    }
    /**
     * Stores the caller's array itself, so later writes through either reference are seen by both.
     */
    public void setPotentials(double[] p){
        potentials=p;
        
    
    }
    public void setCliqueStates(String[][] s){
        CliqueStates=s;
    } public String [][] getCliqueStates(){
        
        return CliqueStates;
    }
    /**
     * Clones, so later in-place updates to the live table do not reach the backup; the shrink map
     * is copied only while shrunk.
     */
    protected void backupPotentials() {
        backupPotentials = potentials.clone();
        if(shrunk)
            backupShrink4Potentials=shrink4Potentials.clone();
    }

    /**
     * With a backup the stored arrays are cloned back, so the backup survives for the next revert;
     * without one the table is rebuilt from the node tables. The shrink map is restored only if
     * the clique is shrunk at the time of the call.
     */
    protected void revertBackToCompiledState(boolean backedup) throws CoreBNException {
        evidenceEntered = false;
        if (backedup) {
           
            potentials = backupPotentials.clone();
             if(shrunk)
                 shrink4Potentials=backupShrink4Potentials.clone();
        } else {
            rebuildNPT4CliqueFromParticipatingNodes();
        }
    }
    /**
     * Node whose table incorporateCondProb2 is multiplying in; takeValueIndex4MultiplyingInNode
     * reads it, so only one multiply-in per clique can be in progress at a time.
     */
    CoreBNNode node2MultiplyIn = null;
    /**
     * For each adjacent sepset, entry i gives the sepset cell that full clique cell i projects
     * onto; built by precomputeSepsetMappings.
     */
    private IdentityHashMap<CoreBNSepset, int[]> sepsetMappings;

    //TraversalContext threads the per-invocation mutable state (sepset under
    //traversal, mapping index, sent counter and next potential index)
    //through method1()'s recursive descent, so each traversal keeps its own
    //state instead of sharing instance fields.
    private static final class TraversalContext {
        /**
         * Next position in potentials to read or write; it steps through kept cells only when
         * shrunk.
         */
        int mappingIndex = 0;
        /**
         * Count of full-table cells walked so far.
         */
        int sentCounter = 0;
        /**
         * Full-table index of the next stored cell; a cell is touched only when sentCounter equals
         * it.
         */
        int nextPotentialIndex = 0;
        CoreBNSepset sepset4msgs;
    }

    //Ensures the OOM dialog is shown only once until resetOomDialogState() is called;
    //without this guard, every throw for the same OOM would produce a fresh modal dialog.
    private static final AtomicBoolean OOM_DIALOG_SHOWN =
            new AtomicBoolean(false);

    //Show a single OOM dialog (first caller wins) and then echo to the error log.
    //Subsequent callers are silent.
    private static void showOomDialog(String message) {
        if (OOM_DIALOG_SHOWN.compareAndSet(false, true)) {
            try {
                JOptionMessageHandler jOptionHandler =
                    new JOptionMessageHandler();
                jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(),
                    message,
                    "Out of Memory During Compilation",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            } catch (Throwable t) {
                //Headless / dialog unavailable: the error log is enough.
            }
            // Logged even when the dialog could not be shown.
            Logger.err().println(message);
        }
    }

    //Allows the OOM dialog to be shown again.
    public static void resetOomDialogState() {
        // The flag is static, so this re-enables the dialog for every clique at once.
        OOM_DIALOG_SHOWN.set(false);
    }

    //When true, checkAllocationBudget is skipped for this clique.
    private boolean budgetOverridden = false;

    void setBudgetOverridden(boolean overridden) {
        this.budgetOverridden = overridden;
    }
    //Pre-flight an allocation: if the available heap (with a safety margin)
    //is less than bytesNeeded, show a dialog and throw a descriptive RuntimeException.
    //Called before each big array allocation so we can report the problem with clique
    //context rather than catching OutOfMemoryError.
    private void checkAllocationBudget(long bytesNeeded, String what) {
        if (budgetOverridden) {
            return;
        }
        Runtime rt = Runtime.getRuntime();
        long usedHeap = rt.totalMemory() - rt.freeMemory();
        long availHeap = rt.maxMemory() - usedHeap;
        //keep 25% of the available heap free.
        long safeBudget = (availHeap * 3) / 4;
        if (bytesNeeded > safeBudget) {
            String msg = String.format(
                "Out of memory anticipated during junction-tree compilation: %s would need %,d MB "
                + "but only %,d MB of heap remain. Clique members: %s.%n%n"
                + "This usually means the model is too large for the current settings.%n"
                + "Try one or more of:%n"
                + "  (1) loosen the dynamic-discretisation entropy convergence tolerance%n"
                + "  (2) reduce the number of DD iterations%n"
                + "  (3) reduce the number/cardinality of nodes in this clique%n"
                + "  (4) increase the JVM heap (e.g. -Xmx16G)",
                what, bytesNeeded / (1024 * 1024), availHeap / (1024 * 1024), describeMembers());
            showOomDialog(msg);
            throw new RuntimeException(msg);
        }
    }
    //Convert an OutOfMemoryError that has escaped a big allocation in this clique
    //into a RuntimeException carrying a friendly, actionable message. The dialog
    //is shown at most once; the RuntimeException is returned for the caller to throw.
    private static RuntimeException oomToFriendly(OutOfMemoryError oom, long bytesAttempted, String what) {
        String msg = String.format(
            "Out of memory while allocating %s (%,d MB).%n%n"
            + "Loosen the dynamic-discretisation entropy convergence tolerance, "
            + "simplify the model, or increase the JVM heap (-Xmx).",
            what, bytesAttempted / (1024 * 1024));
        showOomDialog(msg);
        return new RuntimeException(msg, oom);
    }

    /**
     * Precompute the clique-position to sepset-position mapping for every adjacent sepset.
     *
     * The mapping is computed over the full clique potential; each mapping table is allocated
     * as int[W] where W = getClusterWeight(). The total budget is checked before allocating,
     * each per-sepset allocation is guarded with oomToFriendly, and any partial sepsetMappings
     * is cleared on overflow so no stale map survives. 
     */
    void precomputeSepsetMappings() {
        if (neighnouringSepsets == null) {
            return;
        }
        int n = neighnouringSepsets.size();
        long W = getClusterWeight();
        // Pre-flight: each sepset mapping is int[W]; total = n * W * 4 bytes
        long bytesNeeded = 4L * W * n;
        checkAllocationBudget(bytesNeeded, String.format(
                "sepset mappings for a clique (cluster weight=%,d, %d sepsets)", W, n));

        sepsetMappings = new IdentityHashMap<CoreBNSepset, int[]>(n * 2);
        for (int i = 0; i < n; i++) {
            CoreBNSepset s = neighnouringSepsets.get(i);
            try {
                sepsetMappings.put(s, buildSepsetMapping(s));
            } catch (OutOfMemoryError oom) {
                // Drop any partial mapping state so callers fall back to the slow path
                // rather than reading stale/incomplete entries.
                sepsetMappings = null;
                throw oomToFriendly(oom, 4L * W,
                        String.format("sepset mapping %d/%d (clique weight=%,d)", i + 1, n, W));
            }
        }
    }

    /**
     * For each full cell, each sepset node's state is (i / clique stride) % state count, and the
     * sepset index is the sum of those states times the sepset strides; sepset rows and intersects
     * must list nodes in the same order. Example: clique strides A=12, C=1, states 2 and 4, sepset
     * strides A=4, C=1: cell 23 gives A=1, C=3 and sepset cell 7.
     */
    private int[] buildSepsetMapping(CoreBNSepset s) {
        int W = getClusterWeight();
        int[] result = new int[W];

        // Gather sepset metadata once
        int[][] sepFacts = s.getIndex_Factors();   // [k][{nodeID, factor}]
        int k = sepFacts.length;
        int[] clFact = new int[k];
        int[] nCard = new int[k];
        int[] spFact = new int[k];
        CoreBNNodeList intersects = s.getIntersects();
        for (int si = 0; si < k; si++) {
            int nodeID = sepFacts[si][0];
            // Unboxing fails if a sepset node is not a member of this clique.
            clFact[si] = index_Factors.get(nodeID);
            nCard[si] = intersects.get(si).getStateLabels().length;
            spFact[si] = sepFacts[si][1];
        }

        // Direct mapping: cell i → sepset index
        for (int i = 0; i < W; i++) {
            int sepIdx = 0;
            for (int si = 0; si < k; si++) {
                sepIdx += ((i / clFact[si]) % nCard[si]) * spFact[si];
            }
            result[i] = sepIdx;
        }
        return result;
    }

    /**
     * Parallel projection: partition the clique's potential array into chunks, each thread projects its chunk into
     * a private sepset array, then merge. Only called when sepsetMappings is available.
     */
    private void doParallelProjection(CoreBNSepset s, int[] mapping) throws CoreBNInconsistentEvidenceException {
        double[] target = s.getCurrentPotentials();
        int sepW = target.length;
        int P = potentials.length;
        int nThreads = Concurrency.resolveThreadCount();
        int chunkSize = Math.max(1, (P + nThreads - 1) / nThreads);
        // Copied to effectively final locals for capture by the tasks below.
        boolean isShrunk = shrunk;
        int[] shrinkArr = shrink4Potentials;
        double[] pots = potentials;

        // Each sub-task fills its own double[sepW] buffer; the buffers are merged serially after invokeAll.
        List<Callable<double[]>> tasks =
                new ArrayList<Callable<double[]>>(nThreads);
        for (int t = 0; t < nThreads; t++) {
            final int start = t * chunkSize;
            // Stops creating tasks once chunks run past the table, so small tables get fewer tasks
            // than threads.
            if (start >= P) {
                break;
            }
            final int end = Math.min(start + chunkSize, P);
            tasks.add(() -> {
                double[] local = new double[sepW];
                if (isShrunk) {
                    for (int j = start; j < end; j++) {
                    local[mapping[shrinkArr[j]]] += pots[j];
                 }
              } else {
                  for (int i = start; i < end; i++) {
                     local[mapping[i]] += pots[i];
                  }
               }
                return local;
            });
        }
        List<double[]> results =
                CoreBNJunctionTree.invokeAllAndCollect(tasks);
        // Adds on top of whatever the sepset array already holds, matching the += of the serial
        // paths.
        for (double[] r : results) {
            for (int j = 0; j < sepW; j++) {
                target[j] += r[j];
            }
        }
    }

    /**
     * Lightweight snapshot of the inference-mutable table state on a clique
     * (potentials, shrink map, shrunk flag, zero counter and original length).
     */
    static final class TableSnapshot {
        final double[] potentials;
        final boolean shrunk;
        final int[] shrink4Potentials;
        final int zeroElementCounter;
        final int originalpotentiallength;

        TableSnapshot(double[] p, boolean sh, int[] shr, int z, int o) {
            this.potentials = p;
            this.shrunk = sh;
            this.shrink4Potentials = shr;
            this.zeroElementCounter = z;
            this.originalpotentiallength = o;
        }
    }

    /** Capture the inference-mutable table state for later restoration. */
    TableSnapshot snapshotTables() {
        return new TableSnapshot(
            potentials == null ? null : potentials.clone(),
            shrunk,
            shrink4Potentials == null ? null : shrink4Potentials.clone(),
            zeroElementCounter,
            originalpotentiallength);
    }

    /**
     * Restore a previously-captured snapshot. If the live potentials array is
     * the same length as the snapshot we copy in-place via
     * {@link System#arraycopy} to avoid allocating a fresh buffer; otherwise
     * we re-bind to a clone. The evidence-entered and message flags are
     * cleared.
     */
    void restoreTables(TableSnapshot t) {
        if (t.potentials == null) {
            this.potentials = null;
        } else if (this.potentials != null && this.potentials.length == t.potentials.length) {
            System.arraycopy(t.potentials, 0, this.potentials, 0, t.potentials.length);
        } else {
            this.potentials = t.potentials.clone();
        }
        this.shrunk = t.shrunk;
        this.shrink4Potentials = t.shrink4Potentials == null ? null : t.shrink4Potentials.clone();
        this.zeroElementCounter = t.zeroElementCounter;
        this.originalpotentiallength = t.originalpotentiallength;
        this.evidenceEntered = false;
        this.messageFlag = false;
    }

    /** Single-pass projection using a precomputed mapping table. */
    private void projectMapped(CoreBNSepset s, int[] mapping) throws CoreBNInconsistentEvidenceException {
        double[] target = s.getCurrentPotentials();
        double[] pots = potentials;
        if (shrunk) {
            int[] shrinkArr = shrink4Potentials;
            if (shrinkArr.length < 1) {
                throw new CoreBNInconsistentEvidenceException("Impossible tables have been created in the Model.  Zero tables are being passed between sepsets in the Junction Tree..");
            }
            // shrinkArr holds "original index of each kept cell". 
            for (int j = 0; j < pots.length; j++) {
                target[mapping[shrinkArr[j]]] += pots[j];
            }
        } else {
            for (int i = 0; i < pots.length; i++) {
                target[mapping[i]] += pots[i];
            }
        }
    }

    /** Single-pass absorption using a precomputed mapping table. */
    private void absorbMapped(CoreBNSepset s, int[] mapping) throws CoreBNInconsistentEvidenceException {
        double[] mf = s.getMultiplicationFactor();
        double[] pots = potentials;
        int zeros = 0;
        if (shrunk) {
            int[] shrinkArr = shrink4Potentials;
            if (shrinkArr.length < 1) {
                throw new CoreBNInconsistentEvidenceException("Impossible tables have been created in the Model.  Zero tables are being passed between sepsets in the Junction Tree..");
            }
            for (int j = 0; j < pots.length; j++) {
                double v = MathsHelper.multiplyButAvoidFalseZeros(pots[j], mf[mapping[shrinkArr[j]]]);
                pots[j] = v;
                if (v == 0) {
                    zeros++;
                }
            }
        } else {
            for (int i = 0; i < pots.length; i++) {
                double v = MathsHelper.multiplyButAvoidFalseZeros(pots[i], mf[mapping[i]]);
                pots[i] = v;
                if (v == 0) {
                    zeros++;
                }
            }
        }
        zeroElementCounter += zeros;
    }

    /**
     * Parallel absorption: each cell's update target (pots[i]) is owned by exactly one cell so per-thread (start, end)
     * ranges are conflict-free. zeroElementCounter is not updated here. Only called when sepsetMappings is available.
     */
    private void doParallelAbsorption(CoreBNSepset s, int[] mapping) throws CoreBNInconsistentEvidenceException {
        double[] multFactor = s.getMultiplicationFactor();
        int P = potentials.length;
        int nThreads = Concurrency.resolveThreadCount();
        int chunkSize = Math.max(1, (P + nThreads - 1) / nThreads);
        boolean isShrunk = shrunk;
        int[] shrinkArr = shrink4Potentials;
        double[] pots = potentials;

        // CoreBNJunctionTree.invokeAllAndRethrow rethrows task failures to the caller.
        List<Callable<Void>> tasks =
                new ArrayList<Callable<Void>>(nThreads);
        for (int t = 0; t < nThreads; t++) {
            final int start = t * chunkSize;
            if (start >= P) {
                break;
            }
            final int end = Math.min(start + chunkSize, P);
            // Each task writes only its own range of pots and only reads multFactor, so the tasks
            // need no locking.
            tasks.add(() -> {
                if (isShrunk) {
                    for (int j = start; j < end; j++) {
                        double ttt = multFactor[mapping[shrinkArr[j]]];
                        pots[j] = MathsHelper.multiplyButAvoidFalseZeros(pots[j], ttt);
                    }
                } else {
                    for (int i = start; i < end; i++) {
                        double ttt = multFactor[mapping[i]];
                        pots[i] = MathsHelper.multiplyButAvoidFalseZeros(pots[i], ttt);
                    }
                }
                return null;
            });
        }
        CoreBNJunctionTree.invokeAllAndRethrow(tasks);
    }

    void doProjection(CoreBNSepset s) throws CoreBNInconsistentEvidenceException {
        // Fast path: parallel projection when sepset mappings are precomputed, more than one thread is
        // available and the clique is at least as large as the configured threshold.
        if (sepsetMappings != null
                && Concurrency.resolveThreadCount() > 1
                && this.potentials.length >= CoreBNJunctionTree.resolveCliqueThreshold()) {
            int[] mapping = sepsetMappings.get(s);
            if (mapping != null) {
                doParallelProjection(s, mapping);
                return;
            }
        }
        // Single-pass projection via precomputed mapping for cliques processed serially.
        int[] mappedSerial = (sepsetMappings != null) ? sepsetMappings.get(s) : null;
        if (mappedSerial != null) {
            projectMapped(s, mappedSerial);
            return;
        }

        // The walk runs once per block of clique cells lying before the first sepset node.
        // Example: members A(2), B(3), C(4) and sepset {B, C}: the loop below stops at B with
        // multiplicator 2, and each method1 call walks 12 cells sending sepset indices 0 to 11, so
        // all 24 cells are visited and every sepset cell receives two.
        int multiplicator = 1;
        // Per-invocation traversal state; for shrunk cliques nextPotentialIndex starts
        // at the first surviving cell.
        TraversalContext ctx = new TraversalContext();
        ctx.sepset4msgs = s;

        if (shrunk) {
            if(shrink4Potentials.length<1){
                throw new CoreBNInconsistentEvidenceException("Impossible tables have been created in the Model.  Zero tables are being passed between sepsets in the Junction Tree..");

            }
            // Starts at the first kept cell so takeValueIndex2 skips the dropped cells before it.
            ctx.nextPotentialIndex = shrink4Potentials[0];
        }
        //find first member of sepset intersection
        //we will call method1 this many times then the job is done;
        CoreBNNode node = s.getIntersects().get(0);
        int nodeID = node.getNodeID();
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int size = participatingNodes2.size();
        CoreBNNode m = null;
        for (int i = 0; i < size; i++) {
            m = participatingNodes2.get(i);
            if (m.getNodeID() == nodeID) {
                break;
            }
            multiplicator *= m.getStateLabels().length;
        }
        for (int i = 0; i < multiplicator; i++) {
            method1(s.getIntersects(), 0, 0, false, true, this.index_Factors, ctx);
        }
        participatingNodes2 = null;
        node = null;
        m = null;
    }

    void doAbsorbtion(CoreBNSepset s) throws CoreBNInconsistentEvidenceException {
        // Normalising first applies to every path below, so the largest cell is 1 before any
        // factor is multiplied in.
        normaliseToLargestValue();
        // Parallel absorb: the per-cell multiply does not depend on any
        // other cell, so partitioning the cells across workers gives the
        // same result as the serial path.
        if (sepsetMappings != null
                && Concurrency.resolveThreadCount() > 1
                && this.potentials.length >= CoreBNJunctionTree.resolveCliqueThreshold()) {
            int[] mapping = sepsetMappings.get(s);
            if (mapping != null) {
                doParallelAbsorption(s, mapping);
                return;
            }
        }
        int[] mappedSerial = (sepsetMappings != null) ? sepsetMappings.get(s) : null;
        if (mappedSerial != null) {
            absorbMapped(s, mappedSerial);
            return;
        }

        // Same block count as in doProjection; only the projection flag passed to method1 differs,
        // so cells are multiplied instead of summed.
        int multiplicator = 1;
        // See doProjection(): per-invocation traversal state lives in
        // a TraversalContext rather than instance fields.
        TraversalContext ctx = new TraversalContext();
        ctx.sepset4msgs = s;
        if (shrunk) {
             if(shrink4Potentials.length<1){
                throw new CoreBNInconsistentEvidenceException("Impossible tables have been created in the Model.  Zero tables are being passed between sepsets in the Junction Tree..");

            }
            ctx.nextPotentialIndex =  shrink4Potentials[0];
        }

        //find first member of sepset intersection
        //we will call method 1 this many times then the job is done;
        CoreBNNode node = s.getIntersects().get(0);
        int nodeID = node.getNodeID();
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int size = participatingNodes2.size();
        CoreBNNode m = null;
        for (int i = 0; i < size; i++) {
            m = participatingNodes2.get(i);
            if (m.getNodeID() == nodeID) {
                break;
            }
            multiplicator *= m.getStateLabels().length;
        }
        for (int i = 0; i < multiplicator; i++) {
            method1(s.getIntersects(), 0, 0, false, false, this.index_Factors, ctx);
        }
        participatingNodes2 = null;
        m = null;
        node = null;
    }

    /**
     * Uses the recursive walk with the node's table list and the clique's strides; the callback
     * writes potentials[sentCounter] directly, so it expects an unshrunk table, as after
     * buildNPT4Clique or rebuildNPT4CliqueFromParticipatingNodes.
     */
    protected void incorporateCondProb2(CoreBNNode node) throws CoreBNException {
        node2MultiplyIn = node;

        CoreBNNodeList participatingNodes2 = participatingNodes;
        int size = participatingNodes2.size();
        TraversalContext ctx = new TraversalContext();
        int multiplicator = 1;

        // The first node of the table list sets how many blocks of clique cells precede it, as in
        // doProjection.
        CoreBNNode one = node.getNodes4Table().get(0);
        int oneID = one.getNodeID();
        CoreBNNode m = null;

        for (int i = 0; i < size; i++) {
            m = participatingNodes2.get(i);
            if (m.getNodeID() == oneID) {
                break;
            }
            multiplicator *= m.getStateLabels().length;
        }

        for (int i = 0; i < multiplicator; i++) {
            method1(node.getNodes4Table(), 0, 0, true, false, this.index_Factors, ctx);
        }

        participatingNodes2 = null;
        m = null;
        one = null;
    }

    /**
     * Example with shrink map [1, 4]: counts 0, 2 and 3 are skipped; at count 1 potentials[0] is
     * used and the target becomes 4; at count 4 potentials[1] is used. Unshrunk, every count is a
     * target. After the last stored cell the target is not advanced, so the remaining counts pass
     * it without effect.
     */
    private void takeValueIndex2(int value, boolean projection, TraversalContext ctx) {
        //if projection is true add the clique potential into the sepset potentials,
        //else multiply the clique potential by the sepset multiplication factor
        if (ctx.sentCounter == ctx.nextPotentialIndex) {
            if (projection) {
                ctx.sepset4msgs.getCurrentPotentials()[value] += potentials[ctx.mappingIndex];
            } else {
                double ttt = ctx.sepset4msgs.getMultiplicationFactor()[value];
                double potential = potentials[ctx.mappingIndex];
                double newPotential = MathsHelper.multiplyButAvoidFalseZeros(potential, ttt);
                potentials[ctx.mappingIndex] = newPotential;
                if (potentials[ctx.mappingIndex] == 0) {
                    zeroElementCounter++;
                }
            }
            ctx.mappingIndex++;
            if (shrunk) {
                    if (ctx.mappingIndex < shrink4Potentials.length) {
                        ctx.nextPotentialIndex = shrink4Potentials[ctx.mappingIndex];
                    }
            } else {
                    if (ctx.mappingIndex < potentials.length) {
                        ctx.nextPotentialIndex = ctx.mappingIndex;
                    }
            }            
        }
        ctx.sentCounter++;
        
    }

    /**
     * value is a position in the node's own table, while the clique cell is the walk count itself.
     * Any failure, such as an index past the end of the table, is logged with its stack trace
     * before being rethrown.
     */
    private void takeValueIndex4MultiplyingInNode(int value, TraversalContext ctx) {
        try{
            double tt = node2MultiplyIn.getConditionalProbabilityAtPosition(value);
            double potential = potentials[ctx.sentCounter];
            double newPotential = MathsHelper.multiplyButAvoidFalseZeros(potential, tt);
            potentials[ctx.sentCounter] = newPotential;
            // The post-increment inside the test moves to the next cell after this one has been
            // checked.
            if (potentials[ctx.sentCounter++] == 0) {
                zeroElementCounter++;
            }
            
        }catch(Exception e){
            e.printStackTrace(Logger.err());
            // Rethrown so a corrupted clique potential is not silently propagated.
            throw new RuntimeException("Failed multiplying node CPT into clique potentials (sentCounter="
                                       + ctx.sentCounter + ", potentials.length="
                                       + (potentials == null ? -1 : potentials.length) + ")", e);
        }
    }

    //Recursively walks the clique cells in index order over the given node list,
    //passing the index into the node list's table for every cell to takeValueIndex*.
    private int method1(CoreBNNodeList sepset, int nodeOffset, int startValue, boolean incorporatingNode, boolean projection, Map<Integer, Integer> factors, TraversalContext ctx) {
        int numOfStates;
        int loopValue, repeat;

        CoreBNNode node = sepset.get(nodeOffset);
        int nodeFactor = factors.get(node.getNodeID());
        //If there are additional participating Nodes in this set then iterate over them
        if (sepset.size() - nodeOffset > 1) {
            CoreBNNode next = sepset.get(nodeOffset + 1);
            int nextFactor = factors.get(next.getNodeID());
            numOfStates = node.getStateLabels().length;
            for (int states = 0; states < numOfStates; states++) {
                int numOfElementsForFill = nextFactor * next.getStateLabels().length;
                // A next node with no states gives a zero span; repeat is then 0 instead of a
                // division by zero.
                if (numOfElementsForFill == 0) {
                    repeat = 0;
                } else {
                    repeat = nodeFactor / numOfElementsForFill;
                }
                int endloopValue = -1;
                for (int reps = 0; reps < repeat; reps++) {
                    endloopValue = method1(sepset, nodeOffset + 1, startValue, incorporatingNode, projection, factors, ctx);
                }
                startValue = endloopValue + 1;
            }
            return startValue - 1;
        } else {
            //Final iteration loop on takeValueIndex for each value
            loopValue = startValue;
            int size = node.getStateLabels().length;

            for (int states = 0; states < size; states++)
            {
                repeat = nodeFactor;
                for (int reps = 0; reps < repeat; reps++) {
                    if (incorporatingNode) {
                        takeValueIndex4MultiplyingInNode(loopValue, ctx);
                    } else {
                        takeValueIndex2(loopValue, projection, ctx);
                    }
                }
                loopValue++;
            }
            return loopValue - 1; 
        }
    }

    /**
     * Keeps only nonzero cells. Example: [0, 0.2, 0, 0.8] becomes [0.2, 0.8] with map [1, 3]. On a
     * table already shrunk each kept entry takes the old map's value, so the indices stay relative
     * to the full table.
     */
    protected void shrink_shrinkMapping() {
        int potentialsLength = potentials.length;
        // This records the unshrunk length on the first shrink and keeps it when the clique is
        // already shrunk. revertshrunkpoential sizes its array from this value.
        if (!shrunk) {
            originalpotentiallength=potentialsLength;
        }
        // Temp buffers sized to potentialsLength: one double buffer and one
        // int buffer, i.e. 12 bytes/cell.
        long _bytesShrink = 12L * potentialsLength;
        checkAllocationBudget(_bytesShrink, String.format(
                "shrink-mapping temp arrays (length=%,d)", potentialsLength));
        double[] tempPotentials;
        int[] tempShrink4Potentials;
        int cellCounter;
        try {
            tempPotentials = new double[potentialsLength];
            tempShrink4Potentials = new int[potentialsLength];
            cellCounter = 0;
        } catch (OutOfMemoryError _oom) {
            throw oomToFriendly(_oom, _bytesShrink, "shrink-mapping temp arrays");
        }
        for (int i = 0; i < potentialsLength; i++) {
            double value = potentials[i];
            if (value != 0)
                    {
                if (shrunk) {
                    tempShrink4Potentials[cellCounter] = shrink4Potentials[i];
                } else {
                    tempShrink4Potentials[cellCounter] = i;
                }
                tempPotentials[cellCounter++] = potentials[i];
            }
        }
        // An all-zero table leaves both arrays empty, which later projection and absorption report
        // as inconsistent evidence.
        potentials = new double[cellCounter];
        shrink4Potentials = new int[cellCounter];
        for (int i = 0; i < cellCounter; i++) {
            potentials[i] = tempPotentials[i];
            shrink4Potentials[i] = tempShrink4Potentials[i];
        }
        shrunk = true;
        tempPotentials = null;
        tempShrink4Potentials = null;
    }

    /**
     * A cell's state for n is (index / stride) % state count; with stride 4, three states and full
     * index 23 that is 5 % 3 = 2, so the cell is scaled by the evidence for state 2. When shrunk,
     * the kept cell's full index is used. The node's entered evidence is cleared once every cell
     * has been scaled.
     */
    protected void incorporateEvidence(CoreBNNode n) {
        int noOfStates4Node = n.getStateLabels().length;
        int cf = index_Factors.get(n.getNodeID());
        int[] shrink4Potentials2 = shrink4Potentials;
        double[] potentials2 = potentials;
        int length;
        if (shrunk) {
            length = shrink4Potentials2.length;
        } else {
            length = potentials2.length;
        }
        for (int i = 0; i < length; i++) {
            int configuration;
            if (shrunk) {
                configuration = shrink4Potentials2[i];
            } else {
                configuration = i;
            }
            int stateOfNodeN = (configuration / cf) % noOfStates4Node;
            double evidence = n.getEvidenceAtState(stateOfNodeN);
            double potential = potentials2[i];
            double newPotential = MathsHelper.multiplyButAvoidFalseZeros(potential, evidence);
            potentials2[i] = newPotential;
        }
        n.clearEnteredEvidence();
        shrink4Potentials2 = null;
        potentials2 = null;
    }

    /**
     * Sums cells by the node's state in float, without normalising. Example: node A(2) with stride
     * 12 in a 24-cell table: cells 0 to 11 add to state 0 and 12 to 23 to state 1. A NaN sum
     * raises CoreBNInconsistentEvidenceException, and the node must be a member of this clique for
     * the stride lookup to succeed.
     */
    public float[] getMarginal(CoreBNNode n) throws CoreBNInconsistentEvidenceException {
         int N = n.getStateLabels().length;
        float[] bel = new float[N]; 
       
        for (int i = 0; i < N; i++) {
            bel[i] = 0;
        }
       
        int[] shrink4Pot2 = shrink4Potentials;
        int nodeID = n.getNodeID();

        double[] potentials2 = potentials;

        int index, cf, val;

        
        int size;
        if (shrunk) {
            size = shrink4Pot2.length;
            for (int i = 0; i < size; i++) {
                index = shrink4Pot2[i];

                cf = index_Factors.get(nodeID);
                val = (index / cf) % N;
                bel[val] += (float) potentials2[i];
                if (Float.isNaN(bel[val])) {
                    throw new CoreBNInconsistentEvidenceException("Inconsistent evidence in model");
                }
            }
        } else {
            size = potentials2.length;
            for (int i = 0; i < size; i++) {
                index = i; 
            
                cf = index_Factors.get(nodeID);
                val = (index / cf) % N;
                 bel[val] += potentials2[i];
                if (Float.isNaN(bel[val])) {
                    throw new CoreBNInconsistentEvidenceException("Inconsistent evidence in model");
                }
            }
        }
        shrink4Pot2 = null;
        index = 0;
        potentials2 = null;
        return bel;
    }

    /**
     * Normalised pairwise posterior P(NodeI = i, NodeJ = j) over this clique,
     * indexed [stateI][stateJ]. Returns null if the potentials are missing,
     * either node is null or not a member of this clique, or the total mass
     * is not positive.
     */
    public double[][] pairMarginal(CoreBNNode a, CoreBNNode b) {
        if (potentials == null || index_Factors == null || a == null || b == null) {
            return null;
        }
        Integer cfa = index_Factors.get(a.getNodeID());
        Integer cfb = index_Factors.get(b.getNodeID());
        if (cfa == null || cfb == null) {
            return null;
        }
        int na = a.getStateLabels().length;
        int nb = b.getStateLabels().length;
        double[][] out = new double[na][nb];
        double total = 0.0;
        // |shrink4Potentials| may be smaller than |potentials| (the array is re-indexed
        // after shrink_shrinkMapping() pruned zeros).
        if (shrunk && shrink4Potentials != null) {
            // The i < potentials.length bound stops the loop if the map is longer than the table.
            for (int i = 0; i < shrink4Potentials.length && i < potentials.length; i++) {
                int index = shrink4Potentials[i];
                // For strides 12 and 1 with states 2 and 4, full index 23 adds to out[1][3].
                int va = (index / cfa) % na;
                int vb = (index / cfb) % nb;
                out[va][vb] += potentials[i];
                total += potentials[i];
            }
        } else {
            for (int i = 0; i < potentials.length; i++) {
                int va = (i / cfa) % na;
                int vb = (i / cfb) % nb;
                out[va][vb] += potentials[i];
                total += potentials[i];
            }
        }
        if (total <= 0.0 || Double.isNaN(total)) {
            return null;
        }
        for (int i = 0; i < na; i++) {
            for (int j = 0; j < nb; j++) {
                out[i][j] /= total;
            }
        }
        return out;
    }

    /**
     * Counts cells, not bytes, across arrays of mixed types; each stride entry counts twice, for
     * its key and its value. With backedup true the backup arrays must exist.
     */
    protected int getMemoryUsageStats(boolean backedup) {
        int totalCells = 0;
        totalCells += potentials.length; //cliquePotentials
        if (shrunk) {
            totalCells += shrink4Potentials.length; //cliqueShrinkMap
        }
        totalCells += index_Factors.size()*2; //cliqueIndexFactors

        if (backedup) {
            totalCells += backupPotentials.length; //cliqueBackupPotentials
            if (shrunk) {
                totalCells += backupShrink4Potentials.length; //cliqueBackupShrinkMap
            }
        }
        return totalCells;
    }

    //Returns false if every cell of the potential is zero, negative or NaN
    public boolean checkCliquePotential() {
        int zeroCount = 0;
        // Returns as soon as the count equals the length, which can only happen at the last cell;
        // an empty table returns true.
        for (int i = 0; i < potentials.length; i++) {
            if (potentials[i] == 0 || potentials[i] < 0 ||
                java.lang.Double.isNaN(potentials[i]))
                zeroCount++;
            if (zeroCount == potentials.length) {
                return false;
            }
        }
        return true; 
    }

    /**
     * Marginalizing and Converting Potentials to Factors
      */
    public CoreBNClique FactorMarginalization(CoreBNNodeList B1) {
            
        /*
         * B1 is the array of nodes to keep; this clique's potential is
         * summed over all other nodes, producing a new factor.

        Assumes B1 is a subset of this clique's participating nodes.
        */

        //Initialize the new factor
        CoreBNClique cliqueC = new CoreBNClique(B1);        
        // With no nodes kept, cliqueC holds a single cell with the total mass of this clique.
        if (B1.size()==0) //marginalize over 0 variables
             {
            // The sum is placed in cliqueC, and buildNPT4Clique2 then finds no members and leaves
            // an empty stride map; errors from it are discarded.
            double total = 0;
            for (int i = 0; i < potentials.length; i++) {
                total += potentials[i];
            }
            cliqueC.potentials = new double[]{total};
            try {
                cliqueC.buildNPT4Clique2();
            } catch (Exception e) {}
            return cliqueC;
        }
        // Kept nodes are sorted by ID so the compact result follows the same ordering rule as a
        // full clique table.
        B1 =  B1.sortByID();
        int N=1;
        for (int j = 0; j < B1.size(); j++) {
            CoreBNNode n = B1.get(j);
            N*=n.getStateLabels().length;
        }
        // Full cell count of this clique, used as the loop bound so every cell is read by its full
        // index.
        int N2=this.getClusterWeight(); 
       // Reverting changes this clique itself, not a copy.
       if(this.getshrunk())
       {
           this.revertshrunkpoential();
       }
       double[] bel;
       if (this.getshrunk()){
           
            bel = new double[N];
            for (int i = 0; i < N; i++) {
                    bel[i] = 0;
            }     
             HashMap mapping = new HashMap<>();
            int[] mapB = ismember(B1, participatingNodes);
            byte[] assignments, assignmentB;
            
            int indexB = 0, count = 0;
            int[] shrunkindex=getshrunkIndex();
            int idx;
            potentials =new double[N2];
            for (int i = 0; i < N2; i++) 
            {
                
                assignments = IndexToAssignment2(this, i, this.participatingNodes);
                assignmentB = new byte[mapB.length];
                for (int j = 0; j < mapB.length; j++) {
                    assignmentB[j] = assignments[mapB[j]];
                }
                indexB = AssignmentToIndex2(this, assignmentB, B1);
                if (mapping.get(indexB) == null) {
                    mapping.put(indexB, count);
                    count++;
                }
               
                idx=this.getfromshrunkindex(indexB,shrunkindex);                                                
                if (idx!=-1)
		{	                   
                    bel[((Integer)mapping.get(indexB)).intValue()] += potentials[idx];
                }
            }
            mapping.clear();
           
        }
       else{
           bel = new double[N];
           for (int i = 0; i < N; i++) {
                    bel[i] = 0;
            }
             HashMap mapping = new HashMap<>();
            int[] mapB = ismember(B1, participatingNodes);
            byte[] assignments, assignmentB;
            
            int indexB = 0, count = 0;
           
            // For each full cell its kept states are read off, turned into an index with this
            // clique's strides, and given a slot in order of first appearance. Because cells are
            // visited in increasing order and kept nodes keep their relative order, slots come out
            // in the kept nodes' own row-major order. Example: members A(2), B(3), C(4) keeping
            // {A, C}: cell 23 has A=1, C=3, index 15 and slot 7.
            for (int i = 0; i < N2; i++) 
            {
                
                assignments = IndexToAssignment2(this, i, this.participatingNodes);
                assignmentB = new byte[mapB.length];
                for (int j = 0; j < mapB.length; j++) {
                    assignmentB[j] = assignments[mapB[j]];
                }
                indexB = AssignmentToIndex2(this, assignmentB, B1);
                if (mapping.get(indexB) == null) {
                    mapping.put(indexB, count);
                    count++;
                }
                bel[((Integer)mapping.get(indexB)).intValue()] += potentials[i];
            }
            mapping.clear();
       }
        //Initialize the new factor
        try {
           
            cliqueC.buildNPT4Clique2();
        } catch (Exception e) {}

        // The result is normalised to sum 1 and the removed total is kept in cliqueC.localz;
        // errors from normalising are discarded.
        cliqueC.potentials = bel;
        try {
            cliqueC.normalisePotential();
        } catch (Exception e) {}
        return cliqueC;
    }
     
    /**
     * Recomputes sorted order and strides without touching the table, then returns
     * potentials.length, so potentials must be set before the call.
     */
    public int buildNPT4Clique2() throws CoreBNException {
        shrunk = false;
        participatingNodes = participatingNodes.sortByID();
        CoreBNNodeList participatingNodes2 = participatingNodes;
        int N = participatingNodes2.size();
        index_Factors = new HashMap<>();
        CoreBNNode n = null;
        CoreBNNode m = null;

        for (int i = 1; i < N + 1; i++) {
            n = participatingNodes2.get(i - 1);
            int factor = 1;
            for (int j = i + 1; j < N + 1; j++) {
                m = participatingNodes.get(j - 1);
                factor *= m.getStateLabels().length;
            }
            if (factor <= 0) {
                throw new CoreBNException("Error in creating index factors when building NPT for Cliques: Factor <=0");
            }
            index_Factors.put(n.getNodeID(), factor);
        }
        participatingNodes2 = null;
        n = null;
        m = null;
       
        return potentials.length;
    }
    
     /**
      * Linear search from a full index to its position among kept cells; -1 means the cell was
      * dropped.
      */
     protected int getfromshrunkindex(int index, int[] shrunkindex)
        {        	        
        	for (int i=0; i<shrunkindex.length; i++){
        		if (index==shrunkindex[i]){
        			return i;
        		}
        	}
        	return -1;
        }
    

    /**
     * Decodes a full index into per-node states using who's stride for who's j-th member and
     * card's j-th state count, so card must list who's members in the same order. Example: strides
     * 12, 4, 1 with states 2, 3, 4 turn 23 into [1, 2, 3]. Counts and states are held as bytes, so
     * this holds for at most 127 states per node.
     */
    public byte[] IndexToAssignment2(CoreBNClique who, int index, CoreBNNodeList card) 
    {
        byte[] assignment = new byte[card.size()];
        int  idx = index;
        for (int j = 0; j < card.size(); j++) {
            byte N = (byte) card.get(j).getStateLabels().length;
            int cf=who.index_Factors.get(who.getParticipatingNodes().get(j).getNodeID());
            int bf=(idx/ cf) % N;
            assignment[j] = (byte) bf; //index starts from 0
        }

        return assignment;
    }

    /**
     * Batch form of IndexToAssignment2: row i decodes index[i].
     */
    public byte[][] IndexToAssignment(CoreBNClique who, int[] index, CoreBNNodeList card) {
        byte[][] assignment = new byte[index.length][card.size()];
        for (int i = 0; i < index.length; i++) {
            int idx = index[i];
            for (int j = 0; j < card.size(); j++) {
                byte N = (byte) card.get(j).getStateLabels().length;
                int cf=who.index_Factors.get(who.getParticipatingNodes().get(j).getNodeID());

                int bf=(idx/ cf) % N;
                assignment[i][j] = (byte) bf;
            }
        }
        return assignment;
    }

    /**
     * Inverse of the decoding: each state times who's stride for that node, summed, so [1, 2, 3]
     * with strides 12, 4, 1 gives 23. Every card node must have a stride in who; a subset yields
     * the index of that sub-configuration with the other members at state 0.
     */
    protected int AssignmentToIndex2(CoreBNClique who, byte[] Assignment, CoreBNNodeList card) {
        int I = 0;

        for (int j = 0; j < card.size(); j++) {
            int step = who.index_Factors.get(card.get(j).getNodeID());
            I += Assignment[j] * step;
        }
        return I;
    }

    /**
     * Normalising a potential
     */
    public void normalisePotential() throws CoreBNException, CoreBNInconsistentEvidenceException {
        //Normalizes the potential of P by sum (p)
        int N = potentials.length;
        double sum = 0;
        for (int i = 0; i < N; i++) {
            sum += potentials[i];
        }

        for (int j = 0; j < N; j++) {
            potentials[j] /= sum;
        }
        localz = sum;
    }

    /**
     * For each node of A, the position in C of the node with the same ID; a node missing from C
     * keeps 0, the same value as a match at position 0.
     */
    protected int[] ismember(CoreBNNodeList A, CoreBNNodeList C) {
        //Returns the index in set C to which each entry in A belongs
        int[] mapA=new int[A.size()];	         
        for (int i=0; i<A.size(); i++){
        	CoreBNNode a = A.get(i);
        	for (int j=0; j<C.size(); j++){
        		 CoreBNNode c = C.get(j);
                 
                if (a.getNodeID()==c.getNodeID()){
                	mapA[i]=j;
                	break;
                }      
            }
        }
        return mapA;
    }

    /**
     * Copies members into a new sorted list, the table into a new array and the GBP_ fields set
     * below; the child and parent ID arrays are shared with this clique, not copied. A clique
     * without members yields a new clique built by the boolean constructor with false.
     */
    public CoreBNClique GBP_clone(){    	
        if (this.participatingNodes == null) {
            return new CoreBNClique(false);
        }

        CoreBNNodeList C = union(this.participatingNodes, null);
        C =  C.sortByID();        
        CoreBNClique cliquec = new CoreBNClique(C);                     
          try {            
            cliquec.buildNPT4Clique2();
        } catch (Exception e) {}
        double[] bel = new double[this.potentials.length];
        System.arraycopy(this.potentials, 0, bel, 0, bel.length);
        cliquec.setPotentials(bel);
        cliquec.GBP_bethe = this.GBP_bethe;
        cliquec.GBP_regionID = this.GBP_regionID;
        cliquec.GBP_childIDs = this.GBP_childIDs;
        cliquec.GBP_parentIDs = this.GBP_parentIDs;
        cliquec.GBP_regioncount = this.GBP_regioncount;
        return cliquec;
    }    
     
    /**
     * Returns an operand itself, not a copy, when the other side is missing. Both inputs are
     * un-shrunk in place before the product is formed.
     */
    public CoreBNClique FactorProduct2(CoreBNClique cliqueB) {
        if (this.getParticipatingNodes() == null) {
            return cliqueB;
        }
        if (cliqueB == null) {
            return this;
        }
        if (cliqueB.getParticipatingNodes() == null) {
            return this;
        }
        if (this.getshrunk()){

            this.revertshrunkpoential();
        }
         if (cliqueB.getshrunk()){

            cliqueB.revertshrunkpoential();
        }


        // The result covers every node of either side, sorted by ID; mapA and mapB give each input
        // node's position in it.
        CoreBNNodeList C = union(participatingNodes, cliqueB.participatingNodes);
        C =  C.sortByID();

        int[] mapA = ismember(participatingNodes, C);
        int[] mapB = ismember(cliqueB.participatingNodes, C);

        int N = 1;
        for (int t = 0; t < C.size(); t++) {
            CoreBNNode n = C.get(t);
            N *= n.getStateLabels().length;
        }

        CoreBNClique cliqueC = new CoreBNClique(C);
       
        try {            
            cliqueC.buildNPT4Clique2();
        } catch (Exception e) {}

      
        double[] bel;
        if( this.getshrunk()&& cliqueB.getshrunk()){
            bel = new double[N];
           for (int i = 0; i < N; i++) {
                bel[i] = 0;
            }
             byte[] assignments, assignmentA, assignmentB;
            int indexA = 0, indexB = 0;
            assignmentA = new byte[mapA.length];
            assignmentB = new byte[mapB.length];
            int[] shrunkindexA=getshrunkIndex();
            int[] shrunkindexB=cliqueB.getshrunkIndex();
            int idx;
            for (int i = 0; i < N; i++) {
                
                assignments = IndexToAssignment2(cliqueC, i, C);
                for (int j = 0; j < mapA.length; j++) {
                    assignmentA[j] = assignments[mapA[j]];
                }
                for (int j = 0; j < mapB.length; j++) {
                    assignmentB[j] = assignments[mapB[j]];
                }
                indexA = AssignmentToIndex2(this, assignmentA, this.participatingNodes);
                indexB = AssignmentToIndex2(cliqueB, assignmentB, cliqueB.participatingNodes);
                idx=this.getfromshrunkindex(indexA,shrunkindexA);
                idx=this.getfromshrunkindex(indexB,shrunkindexB);
                bel[i] = this.potentials[indexA]*cliqueB.potentials[indexB];
            }
        } else{
            int indexA = 0, indexB = 0;
            bel = new double[N];
            for (int i = 0; i < N; i++) {
                bel[i] = 0;
            }
            byte[] assignments, assignmentA, assignmentB;
            assignmentA = new byte[mapA.length];
            assignmentB = new byte[mapB.length];
            // For each cell of the union table, all states are decoded, each side's states are
            // picked out and indexed with that side's own strides, and the two cells are
            // multiplied. Example: A over X(2), B over Y(3); the union has strides 3 and 1, so
            // cell 4 is X=1, Y=1 and takes A[1] times B[1].
            for (int i = 0; i < N; i++) {
              
                assignments = IndexToAssignment2(cliqueC, i, C);
                for (int j = 0; j < mapA.length; j++) {
                    assignmentA[j] = assignments[mapA[j]];
                }
                for (int j = 0; j < mapB.length; j++) {
                    assignmentB[j] = assignments[mapB[j]];
                }
                indexA = AssignmentToIndex2(this, assignmentA, this.participatingNodes);
                indexB = AssignmentToIndex2(cliqueB, assignmentB, cliqueB.participatingNodes);
                bel[i] = this.potentials[indexA] * cliqueB.potentials[indexB];
            }

        }
        // The product is normalised, so cliqueC.localz keeps its total; errors from normalising
        // are discarded.
        cliqueC.setPotentials(bel);
        try {
            cliqueC.normalisePotential();
        } catch (Exception e) {}
       
        return cliqueC;
    }

    /**
     * Keeps every node of A in order and then appends each B node whose ID is not in A; with A
     * empty, all of B is appended. Repeats inside B itself are not removed.
     */
    protected CoreBNNodeList union(CoreBNNodeList A, CoreBNNodeList B) {
        CoreBNNodeList C = new CoreBNNodeList();
        CoreBNNode a, b;
        int i, j;
        for (i = 0; i < A.size(); i++) {
            C.add(A.get(i));
        }
        if(B!=null){
            for (i = 0; i < B.size(); i++) {
                b = B.get(i);
                if (A.size() == 0) {
                    C.add(b);
                }
                for (j = 0; j < A.size(); j++) {
                    a = A.get(j);
                    if (b.getNodeID() == a.getNodeID()) {
                        break;
                    } else if (j == A.size() - 1) {
                        C.add(b);
                    }
                }
            }
        }
        return C;
    }

    /**
     * Raises every cell to the power in place. Zeros become 1e-10 first because 0 raised to a
     * negative power is infinite; with power -1 such a cell becomes 1e10. Results below 1e-30 or
     * above 1e30 are printed to standard output but kept.
     */
    public void GBP_raisePower(double power) {
        double[] f1 = potentials;
        for (int i = 0; i < f1.length; i++) {
            if (f1[i] == 0) {
                f1[i] = 1e-10;
            }
            f1[i] = java.lang.Math.pow(f1[i], power);
            if (f1[i] < 1.0e-30) {
                System.out.println("raisepower small:" + f1[i] + " " + power);
            }
            if (f1[i] > 1.0e+30) {
                System.out.println("raisepower big");
            }
        }
        f1 = null;
    }

    /**
     * Identity index list 0 to N-1.
     */
    public int[] InitcliqueIndexV(int N) {
        int[] index = new int[N];
        for (int i = 0; i < N; i++) {
            index[i] = i;
        }
        return index;
    }

    /**
     * State count of each node, in list order.
     */
    protected int[] Initcard(CoreBNNodeList A) {
        
        int[] card = new int[A.size()];
        for (int i = 0; i < A.size(); i++) {
            CoreBNNode cbnd = A.get(i);
            card[i] = cbnd.getStateLabels().length;
        }
        return card;
    }

}
