package uk.co.weltevik.minerva.model.corebn;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.util.AF;
import uk.co.weltevik.minerva.model.corebn.util.Graph;
import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.concurrency.CancellationToken;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;

/**
 * The junction tree of a {@link CoreBN}: the compiled clique list and sepset
 * list over which evidence is collected and distributed by message passing.
 */
public final class CoreBNJunctionTree implements Serializable, Cloneable {
	public static final long serialVersionUID = 1L;

	private CoreBNCliqueList cliqueList;
	private CoreBNSepsetList sepsetList;
	private CoreBN bbn;
	private int[][] adjmatrix = null;
	private int nextCliqueId = 0;
	public List<ArrayList> emnptnames = new ArrayList<ArrayList>();
	public List<ArrayList> emdscnames = new ArrayList<ArrayList>();
	public int impCliquesize=0;
	public int impSepsetsize=0;
	public int impEMdscCliqueStartPoint=0;
	public double logPE=0;
	private CoreBNClique[] energy;
	public boolean impJTset=false;
	public boolean outOfMemory=false;
	private double maxCliqueMembers=1.0;
	private double maxCliqueSize=1.0;

	/** Minimum total cells of a component before its levels are run on the pool. */
	static final long TREE_PARALLEL_CELLS = 250000L;

	// Cached connected components of the junction tree, each as a rooted tree
	// with its per-level schedule. Not serialized; rebuilt on demand.
	private transient List<ComponentTree> componentTrees = new ArrayList<ComponentTree>();

	/**
	 * This is one connected component of the junction tree, rooted at one clique and split into
	 * BFS levels. Collect and distribute walk these levels instead of recursing through the tree.
	 */
	private static final class ComponentTree {
		final CoreBNClique root;
		final Map<CoreBNClique, CoreBNClique> parentMap;
		final Map<CoreBNClique, Integer> levelMap;
		final int maxLevel;
		// levelBuckets.get(l) = every clique of the component at BFS depth l;
		// levelBuckets.get(0) is always [root]. Collect iterates deepest ->
		// shallowest, distribute iterates shallowest -> deepest.
		final List<List<CoreBNClique>> levelBuckets;
		// byParentPerLevel.get(l) groups the cliques at depth l by their parent.
		// Index 0 is an empty map (the root has no parent).
		final List<Map<CoreBNClique, List<CoreBNClique>>> byParentPerLevel;
		// Total cluster weight across the whole component.
		final long cells;

		ComponentTree(CoreBNClique root, Map<CoreBNClique, CoreBNClique> parentMap,
				Map<CoreBNClique, Integer> levelMap, int maxLevel,
				List<List<CoreBNClique>> levelBuckets,
				List<Map<CoreBNClique, List<CoreBNClique>>> byParentPerLevel) {
			this.root = root;
			this.parentMap = parentMap;
			this.levelMap = levelMap;
			this.maxLevel = maxLevel;
			this.levelBuckets = levelBuckets;
			this.byParentPerLevel = byParentPerLevel;
			// The sum is kept in a long, so a component whose cells together exceed the int range
			// is still counted correctly.
			long n = 0L;
			for (List<CoreBNClique> bucket : levelBuckets) {
				for (CoreBNClique c : bucket) {
					n += c.getClusterWeight();
				}
			}
			this.cells = n;
		}

		// Parallel only when the component is large enough and more than one thread is available.
		boolean parallel() {
			// Example: a component of 300,000 cells on 4 threads runs its levels on the pool. One
			// of 200,000 cells, or any size on a single thread, runs inline.
			return cells >= TREE_PARALLEL_CELLS && Concurrency.resolveThreadCount() > 1;
		}
	}

	/**
	 * Snapshot storage for {@link #snapshotTables()} / {@link #restoreTables()}.
	 */
	private transient CoreBNClique.TableSnapshot[] cliqueSnapshot;
	private transient CoreBNSepset.TableSnapshot[] sepsetSnapshot;

	/** Captures a snapshot of every clique's and sepset's tables. */
	void snapshotTables() {
		cliqueSnapshot = new CoreBNClique.TableSnapshot[cliqueList.size()];
		for (int i = 0; i < cliqueList.size(); i++) {
			cliqueSnapshot[i] = cliqueList.get(i).snapshotTables();
		}
		sepsetSnapshot = new CoreBNSepset.TableSnapshot[sepsetList.size()];
		for (int i = 0; i < sepsetList.size(); i++) {
			sepsetSnapshot[i] = sepsetList.get(i).snapshotTables();
		}
	}

	/** Restores every clique's and sepset's tables to their state at the last {@link #snapshotTables()} call. Returns false (and restores nothing) if no matching snapshot exists. */
	boolean restoreTables() {
		if (cliqueSnapshot == null || sepsetSnapshot == null || cliqueSnapshot.length != cliqueList.size() || sepsetSnapshot.length != sepsetList.size()) {
			return false;
		}
		for (int i = 0; i < cliqueSnapshot.length; i++) {
			cliqueList.get(i).restoreTables(cliqueSnapshot[i]);
		}
		for (int i = 0; i < sepsetSnapshot.length; i++) {
			sepsetList.get(i).restoreTables(sepsetSnapshot[i]);
		}
		return true;
	}

	/** Total cluster weight across all component trees. */
	long totalCells() {
		ensureComponentTrees();
		long n = 0L;
		for (ComponentTree ct : componentTrees) {
			n += ct.cells;
		}
		return n;
	}

	/**
	 * Runs one level's independent tasks, on the shared pool when the
	 * component is large enough for it, else inline on the caller thread.
	 */
	private static <T> void runLevel(ComponentTree ct, List<Callable<T>> tasks) throws CoreBNInconsistentEvidenceException {
		// Below the size threshold the tasks run in list order on the caller's thread, which skips
		// the pool overhead. Results are discarded in both paths.
		if (ct.parallel()) {
			invokeAllAndRethrow(tasks);
		} else {
			for (Callable<T> t : tasks) {
				// Inline failures are rethrown in the same shape as in the pooled path.
				// Inconsistent-evidence and runtime exceptions pass through unchanged, and any
				// other checked exception is wrapped in RuntimeException.
				try {
					t.call();
				} catch (CoreBNInconsistentEvidenceException e) {
					throw e;
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Precomputes every usable clique's sepset mappings.
	 */
	private void precomputeAllSepsetMappings() {
		CoreBNCliqueList cliques = this.cliqueList;
		final int n = cliques.size();
		for (int i = 0; i < n; i++) {
			CoreBNClique c = cliques.get(i);
			if (!c.getDuffCliqueNotUsed()) {
				c.precomputeSepsetMappings();
			}
		}
	}

	private void ensureComponentTrees() {
		// The transient field is null after deserialization, because field initialisers do not run
		// then. An empty list also triggers a rebuild, so a tree with no usable cliques is rebuilt
		// on every call.
		if (componentTrees == null || componentTrees.isEmpty()) {
			buildComponentTrees();
		}
	}

	private void buildComponentTrees() {
		// Cliques are taken in list order, so the first usable clique of each component becomes
		// its root. Duff cliques are never roots and never appear in any component.
		componentTrees = new ArrayList<ComponentTree>();
		Set<CoreBNClique> visited = new HashSet<CoreBNClique>();
		CoreBNCliqueList cliques = this.cliqueList;
		int n = cliques.size();
		for (int i = 0; i < n; i++) {
			CoreBNClique c = cliques.get(i);
			if (c.getDuffCliqueNotUsed() || visited.contains(c)) {
				continue;
			}
			ComponentTree ct = buildComponent(c);
			componentTrees.add(ct);
			visited.addAll(ct.levelMap.keySet());
		}
	}

	private ComponentTree buildComponent(CoreBNClique root) {
		// Linked maps keep BFS insertion order. The level buckets and task lists therefore come
		// out in the same order on every build.
		Map<CoreBNClique, CoreBNClique> parentMap = new LinkedHashMap<CoreBNClique, CoreBNClique>();
		Map<CoreBNClique, Integer> levelMap = new LinkedHashMap<CoreBNClique, Integer>();
		int maxLevel = buildTreeMaps(root, parentMap, levelMap);
		List<List<CoreBNClique>> levelBuckets = new ArrayList<List<CoreBNClique>>(maxLevel + 1);
		for (int l = 0; l <= maxLevel; l++) {
			levelBuckets.add(new ArrayList<CoreBNClique>());
		}
		for (Map.Entry<CoreBNClique, Integer> e : levelMap.entrySet()) {
			levelBuckets.get(e.getValue()).add(e.getKey());
		}
		List<Map<CoreBNClique, List<CoreBNClique>>> byParentPerLevel = new ArrayList<Map<CoreBNClique, List<CoreBNClique>>>(maxLevel + 1);
		// Index 0 holds an empty map so that byParentPerLevel.get(l) lines up with level l.
		byParentPerLevel.add(Collections.<CoreBNClique, List<CoreBNClique>>emptyMap());
		for (int l = 1; l <= maxLevel; l++) {
			Map<CoreBNClique, List<CoreBNClique>> byParent = new LinkedHashMap<CoreBNClique, List<CoreBNClique>>();
			for (CoreBNClique child : levelBuckets.get(l)) {
				byParent.computeIfAbsent(parentMap.get(child), k -> new ArrayList<CoreBNClique>()).add(child);
			}
			byParentPerLevel.add(byParent);
		}
		return new ComponentTree(root, parentMap, levelMap, maxLevel, levelBuckets, byParentPerLevel);
	}

	/**
	 * Re-roots the cached component tree containing {@code root} at that
	 * clique; does nothing if it is already the root.
	 */
	void rerootAt(CoreBNClique root) {
		ensureComponentTrees();
		for (int i = 0; i < componentTrees.size(); i++) {
			ComponentTree ct = componentTrees.get(i);
			if (ct.levelMap.containsKey(root)) {
				if (ct.root != root) {
					componentTrees.set(i, buildComponent(root));
				}
				return;
			}
		}
	}

	/**
	 * Collect-only pass toward the given component root.
	 */
	void collectInto(CoreBNClique root) throws CoreBNInconsistentEvidenceException {
		// This pass only collects, and root must already be the root of a cached component;
		// otherwise IllegalStateException is thrown. rerootAt can be called first to make a clique
		// the root.
		ensureComponentTrees();
		for (ComponentTree ct : componentTrees) {
			if (ct.root == root) {
				parallelCollectEvidence(ct);
				return;
			}
		}
		throw new IllegalStateException("clique is not a component root");
	}

	private void logJTTopology() {
		int totalCliques = 0;
		int maxCells = 0;
		int totalCells = 0;
		int innerParallelCandidates = 0;
		int threshold = resolveCliqueThreshold();
		CoreBNCliqueList cliques = this.cliqueList;
		for (int i = 0; i < cliques.size(); i++) {
			CoreBNClique c = cliques.get(i);
			if (c.getDuffCliqueNotUsed()) {
				continue;
			}
			totalCliques++;
			int cells = c.getClusterWeight();
			totalCells += cells;
			if (cells > maxCells) {
				maxCells = cells;
			}
			if (cells >= threshold) {
				innerParallelCandidates++;
			}
		}
		Logger.log(String.format(
				"[JT-Topology] components=%d cliques=%d totalCells=%d maxClique=%d innerParallelCandidates=%d (threshold=%d) threads=%d",
				componentTrees.size(), totalCliques, totalCells, maxCells, innerParallelCandidates,
				threshold, Concurrency.resolveThreadCount()));
	}

	private void logPropagationTiming(long collectNs, long distributeNs) {
		Logger.logIfDebug(String.format(
				"[JT-Timing] threads=%d collect=%.2fms distribute=%.2fms total=%.2fms",
				Concurrency.resolveThreadCount(), collectNs / 1e6, distributeNs / 1e6,
				(collectNs + distributeNs) / 1e6));
	}

	/**
	 * Per-thread timing of the last {@link #reInitilise()} call:
	 * [0] = table rebuild nanos, [1] = sepset-mapping recompute nanos.
	 */
	public static final ThreadLocal<long[]> reInitPhaseNanos =
			ThreadLocal.withInitial(() -> new long[2]);

	/** Default inner-parallelism threshold, in clique table cells. */
	static final int DEFAULT_CLIQUE_PARALLEL_THRESHOLD = 100000;

	/** Value last set through {@link #setCliqueParallelThreshold(int)}. */
	private static volatile int cachedCliqueThreshold = -1;

	/** Thread count last reported in the propagation log line. */
	private static volatile int lastLoggedThreadCount = -1;

	/** Returns the inner-parallelism threshold, in clique table cells. */
	public static int resolveCliqueThreshold() {
		return DEFAULT_CLIQUE_PARALLEL_THRESHOLD;
	}

	/**
	 * Records an inner-parallelism threshold, never below 1.
	 */
	public static void setCliqueParallelThreshold(int threshold) {
		// Example: 0 and -5 are both recorded as 1.
		cachedCliqueThreshold = Math.max(1, threshold);
	}

	/**
	 * The ForkJoinPool the propagation levels submit to.
	 */
	public static ForkJoinPool getPool() {
		return Concurrency.enginePool();
	}

	public ArrayList adjpair=new ArrayList();
	
	/**
		* Called from Minerva Code to create a CoreBNJunctionTree from the supplied  CoreBN.
		*	@param		originalNodetree	- the original CoreBN Tree
		*	@param		mode	- if it contains "facade", the tree is compiled without building tables or propagating
		*    */
	protected CoreBNJunctionTree(CoreBN originalNodetree, String mode) throws CoreBNException, CoreBNInconsistentEvidenceException {
		// mode must not be null, because contains is called on it. Any mode string containing
		// "facade" skips table building and propagation.
		this.bbn=originalNodetree;
		this.logPE=0.0;
		if (mode.contains("facade")) 
			compileJTfacade();
		else
			compile();
	}

	public CoreBNCliqueList getCoreBNCliqueList(){
		return cliqueList;
	}
	public CoreBNSepsetList getCoreBNSepsetList(){
		return sepsetList;
	}
	/**
		* Compiles the CoreBN into a CoreBNJunctionTree.
		*/
	protected void compile() throws CoreBNException, CoreBNInconsistentEvidenceException {
		// Sepset tables are built before clique tables, as noted below. The memory check runs
		// after base cliques are assigned and before any table is allocated. Sepset mappings are
		// precomputed only once the tables exist.
		if (bbn.getNodeList().size() == 0 || outOfMemory)
			return;

		//Step 0. Make edited copies
		bbn.makeEditedCopy();
		//Step 1. Moralise
		this.moralise();
		//Step 2. Triangulate
		this.triangulate();
		//Step 3. Check clique sizes
		this.checkMaxCliqueSize();
		//Step 4. Build join tree
		this.buildOptimalJoinTree();
		this.setupNeighbouringCliques();
		// This must come after setupNeighbouringCliques, because the BFS follows clique
		// neighbours. Before that there would be no edges and every clique would form its own
		// component.
		buildComponentTrees();
		//Step 5. Assign base cliques
		this.assignBaseCliquesToAllNodes();
		//Step 5b. Whole-tree memory check before all tables are allocated
		guardAggregateJTSize();
		//Step 6. Build NPTs for the cliques and sepsets. Builds sepsets
		//prior to cliques as sepset potentials are used to build clique potentials.
		this.buildNPTs4AllCliquesAndSepsets();
		precomputeAllSepsetMappings();
		//Step 7. Message passing 
		this.startMessagePassing();
	}


/**
 * This is read once when the class loads. Only the value "false", in any letter case, turns the
 * pre-flight check off; any other value leaves it on.
 */
private static final boolean PREFLIGHT_ENABLED  =
		!"false".equalsIgnoreCase(Config.getSetting(Config.ENV.WELTEVIK_ENGINE_JT_PREFLIGHT, "true"));
/** Programmatic cancel-request flag. */
private static volatile boolean cancelRequested = false;

public static void setCancelRequested(boolean cancel) {
	cancelRequested = cancel;
}

public static boolean isCancelRequested() {
	return cancelRequested;
}

/**
 * A cancel is seen either through the global flag or through the network's own token. The global
 * flag stays set until setCancelRequested(false) is called.
 */
private boolean cancellationRequested() {
	if (cancelRequested) {
		return true;
	}
	CancellationToken t = bbn != null ? bbn.getCancellationToken() : null;
	return t != null && t.isCancelled();
}

/**
	* Pre-flight memory check: estimates the size of all clique and sepset
	* tables and compares it with three quarters of the available heap. In
	* non-GUI mode an oversized tree is refused; in GUI mode the user is asked
	* whether to proceed.
	*/
private void guardAggregateJTSize() {
	if (!PREFLIGHT_ENABLED) return;
	if (cliqueList == null) return;
	// Estimate as: sum over cliques of (8 * clusterWeight()) + sum over sepsets of (24 * intersectWeight()).
	long bytes = 0;
	CoreBNCliqueList cl = this.cliqueList;
	for (int i = 0; i < cl.size(); i++) {
		bytes += 8L * cl.get(i).getClusterWeight();
	}
	if (this.sepsetList != null) {
		CoreBNSepsetList sl = this.sepsetList;
		for (int i = 0; i < sl.size(); i++) {
			bytes += 8L * 3L * sl.get(i).getIntersectClusterWeight();
		}
	}
	// Add 50% slack.
	long estimate = bytes + bytes / 2L;

	Runtime rt = Runtime.getRuntime();
	long usedHeap  = rt.totalMemory() - rt.freeMemory();
	long availHeap = rt.maxMemory() - usedHeap;
	// Example: with a 4 GiB maximum heap and 1 GiB in use, 3 GiB is available and the budget is
	// 2.25 GiB.
	long safeBudget = availHeap * 3L / 4L;

	if (estimate <= safeBudget) return;

	long estMB = estimate / 1024 / 1024;
	long availMB = availHeap / 1024 / 1024;
	// Find the largest clique for context.
	CoreBNClique biggest = null;
	// This search includes duff cliques. It only names the largest clique in the message.
	for (int i = 0; i < cl.size(); i++) {
		if (biggest == null || cl.get(i).getClusterWeight() > biggest.getClusterWeight()) biggest = cl.get(i);
	}
	String largest = biggest == null ? "" :
			" Largest clique (" + String.format("%,d", biggest.getClusterWeight()) + " cells): "
					+ biggest.describeMembers() + ".";

	// Without a GUI an oversized tree is refused outright. With a GUI, anything other than YES
	// refuses it as well.
	if (!Environment.isGuiMode()) {
		throw new JunctionTreeTooLargeException("Estimated junction-tree size ("
				+ String.format("%,d", estMB) + " MB) exceeds available heap ("
				+ String.format("%,d", availMB) + " MB). Reduce model size / DD settings or increase -Xmx."
				+ largest);
	}
	String msg = "This calculation's junction tree needs about "
			+ String.format("%,d", estMB) + " MB but only "
			+ String.format("%,d", availMB) + " MB of heap remain.\n\n"
			+ "The model is likely too large for the current settings. You can:\n"
			+ "  (1) loosen the dynamic-discretisation convergence tolerance\n"
			+ "  (2) reduce the number of DD iterations\n"
			+ "  (3) reduce the number/cardinality of nodes\n"
			+ "  (4) increase the JVM heap (e.g. -Xmx16G)\n\n"
			+ "Proceed anyway (the calculation may run out of memory)?";
	JOptionMessageHandler jOptionHandler=new JOptionMessageHandler();
	int choice=jOptionHandler.showConfirmDialog(Logger.getTopLevelComponent(), msg, "Calculation may run out of memory", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	if(choice != JOptionPane.YES_OPTION) throw new JunctionTreeTooLargeException("Calculation cancelled: estimated junction-tree size (" + estMB + " MB) exceeds available heap (" + availMB + " MB).");
	// Mark all cliques as budget-overridden so per-clique budget checks don't re-refuse.
	for (int i = 0; i < cl.size(); i++) cl.get(i).setBudgetOverridden(true);
}

/**
	* Compiles the Join Tree without setting the evidence in.
	*/
	protected void compileJTfacade() throws CoreBNException, CoreBNInconsistentEvidenceException {

		// This path builds no tables and no component trees. ensureComponentTrees builds the trees
		// later on demand, once neighbours exist.
		if (bbn.getNodeList().size() == 0 || outOfMemory)
			return;

		//Step 0. Make edited copies
		bbn.makeEditedCopy();
		//Step 1. Moralise
		this.moralise();
		//Step 2. Triangulate
		this.triangulate();
		//Step 3. Check clique sizes
		this.checkMaxCliqueSize();
		//Step 4. Build join tree
		this.buildOptimalJoinTree();
		this.setupNeighbouringCliques();
		//Step 5. Assign base cliques
		this.assignBaseCliquesToAllNodes();
	}

protected void sortCliqueList2(){
	CoreBNCliqueList cliqueList1 = this.cliqueList;
	CoreBNCliqueList cliqueList2 = this.cliqueList;
	CoreBNCliqueList cliqueList3 = new CoreBNCliqueList();
	CoreBNClique c1 = null, c1subc2 = null, c1subc3 = null, c2 = null, c3 = null;
	for (int i = 0; i < cliqueList1.size(); i++) {
		c1 = cliqueList2.get(i);
		boolean c1InList3=false;
		if (i == cliqueList1.size()-1){
			if(!cliqueList3.isEmpty()){
				for (int k = 0; k < cliqueList3.size(); k++){ 
					c3 = cliqueList3.get(k);
					c1subc3 = c1.isSubsetOf(c3);
					if (c1subc3 == c1) { c1InList3=true;  }
				}
			}
			if(!c1InList3){
				cliqueList3.add(c1);
			}
		}
		for (int j = i+1; j < cliqueList2.size(); j++) {

			c2 = cliqueList2.get(j);
			c1subc2 = c1.isSubsetOf(c2);
			if (c1subc2 == c1) {
				if(!cliqueList3.isEmpty()){
					for (int k = 0; k < cliqueList3.size(); k++){ 
						c3 = cliqueList3.get(k);
						c1subc3 = c1.isSubsetOf(c3);
						if (c1subc3 == c1) { c1InList3=true;  }
					}
				}
				if(!c1InList3){
					cliqueList3.add(c1);
				}
			} else if (c1subc2.duffCliqueNotUsed) {
				if(!cliqueList3.isEmpty()){
					for (int k = 0; k < cliqueList3.size(); k++){ 
						c3 = cliqueList3.get(k);
						c1subc3 = c1.isSubsetOf(c3);
						if (c1subc3 == c1) { c1InList3=true;  }
					}
				}
				if(!c1InList3){
					cliqueList3.add(c1);
				}
			}
		}
	}
	this.cliqueList=null;
	this.cliqueList=cliqueList3;
	cliqueList3=null;c1subc3 = null; c1subc2 = null; c1 = null; c2 = null; c3 = null;
	cliqueList2 = null;
	cliqueList1 = null;
}
	

protected void checkMaxCliqueSize(){
	double maxSizeAllowed = Integer.MAX_VALUE;   // 2147483647
	for (int i = 0; i < cliqueList.size(); i++) {
		CoreBNClique clique = cliqueList.get(i);
		double currentMaxCliqueSize = 1.0;
		double currentMaxCliqueMembers = 1.0;
		if (!clique.duffCliqueNotUsed){
			for (int index = 0; index < clique.participatingNodes.size(); index++) {
				CoreBNNode node = clique.participatingNodes.get(index);
				double length = (double) node.getStateLabels().length;
				// The product is taken in double so it cannot wrap around. Example: 10 nodes of 10
				// states each give 1e10, which is above 2,147,483,647.
				currentMaxCliqueSize *= length;
			}
			// An oversized clique only shows a dialog. The compile itself goes on.
			if (currentMaxCliqueSize > maxSizeAllowed){
				currentMaxCliqueMembers = clique.participatingNodes.size();
				JOptionMessageHandler jOptionHandler=new JOptionMessageHandler();
				jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(),"A cluster in the Junction Tree has " + currentMaxCliqueMembers + " members and has a size that exceeds the maximum integer size supported by Java.", "Out of Memory", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}


	public boolean getDDInvolvedInJTCalculation() {
		return bbn.isDDInvolved();
	}

	public void setDDInvolvedInJTCalculation(boolean ddInvolved) {
		bbn.setDDInvolved(ddInvolved);
	}


	protected void printCliqueList(){
		for (int i = 0; i < cliqueList.size(); i++) {
			CoreBNClique clique = cliqueList.get(i);
			printClique(clique);
		}
		Logger.out().println("\n     end cliquelist \n");
		//for sepsets
		for (int j = 0; j < this.sepsetList.size(); j++) {
			CoreBNSepset sp=this.sepsetList.get(j);
			for (int t = 0; t < sp.getIntersects().size(); t++) {
				System.out.println(sp.getIntersects().get(t).getAltId());
			}
			System.out.println();
		}
		System.out.println("sepset size:" + this.sepsetList.size());
	}
	
	protected void printClique(CoreBNClique clique) {
			if (! clique.duffCliqueNotUsed) {
				CoreBNNodeList nodeList = bbn.getNodeList();
				
				int[] nodeIDs=clique.participatingNodes.getIDs();
				
				Logger.out().println("Cluster " + clique.getCliqueId());
				for (int index = 0; index < nodeIDs.length;  ++index) {
					String idString = nodeIDs[index] + "";
					for (int i = 0; i < nodeList.size(); i++) {
						CoreBNNode node = nodeList.get(i);
						String nodeID = node.getNodeID() + "";
						if (nodeID.equals(idString)) {
							String nodeName = node.getName();
							Logger.out().println("        " + nodeName);
						}
					}
				}
			}
	}
		
	protected void reInitilise() throws CoreBNException, CoreBNInconsistentEvidenceException {
		if (bbn.getNodeList().size() == 0){
			return;
		}
		long _rT0 = System.nanoTime();
		int cellsBefore = sumActualCliqueCells();
		buildNPTs4AllCliquesAndSepsets();
		int cellsAfter = sumActualCliqueCells();
		long _rT1 = System.nanoTime();
		// sepset mappings only need recomputing when the clique tables changed size
		if (cellsAfter != cellsBefore) {
			precomputeAllSepsetMappings();
		}
		long _rT2 = System.nanoTime();
		// Each thread has its own array, reused and overwritten on every call. Concurrent calls on
		// different threads therefore do not mix their timings.
		long[] _rph = reInitPhaseNanos.get();
		_rph[0] = _rT1 - _rT0;
		_rph[1] = _rT2 - _rT1;
	}

	/** Total allocated potential cells across all non-duff cliques. */
	private int sumActualCliqueCells() {
		CoreBNCliqueList cl = this.cliqueList;
		int total = 0;
		int n = cl.size();
		for (int i = 0; i < n; i++) {
			CoreBNClique c = cl.get(i);
			// Duff cliques and cliques without a table are not counted.
			if (!c.getDuffCliqueNotUsed()) {
				double[] p = c.getPotentials();
				if (p != null) total += p.length;
			}
		}
		return total;
	}
	
	protected void moralise() {
		CoreBN bbn2=bbn;
		CoreBNNodeList nodeList=bbn2.getNodeList();
		int sizeOfNodeList=nodeList.size();
		for (int mm = 0; mm < sizeOfNodeList; mm++) {
			CoreBNNode targetNode=nodeList.get(mm);
			CoreBNNodeList parentList=targetNode.getParentNodes();
			int parentListSize=parentList.size();

			// This links every pair of parents of each node. Example: three parents add up to
			// three undirected edges. Identical nodes and pairs that are already linked are
			// skipped, so running it again adds nothing.
			for (int j = 0; j < parentListSize - 1; j++) {
				// Parents are looked up by ID in the network, so the edges land on the network's
				// own node objects and not on the entries of the parent list.
				CoreBNNode n1 = bbn2.getNodeWithID(parentList.get(j).getNodeID());
				for (int k = j + 1; k < parentListSize; k++) {
					CoreBNNode n2 = bbn2.getNodeWithID(parentList.get(k).getNodeID());
					if (! n1.equals(n2))
						if (! n1.doesfamilyContain(n2, 1)) 
							n1.addNode2family(n2, 1);
				}
			}
		}
		CoreBNNode targetNode=null;CoreBNNodeList parentList=null;bbn2=null;nodeList=null;
	}
		
	/**
		*	Removes the nodes one at a time, connecting the neighbours of each
		*	removed node as necessary (fill-in edges), and records the induced
		*	cluster of each removed node as a clique.
		*/
	protected void triangulate() {
		bbn.setAllNodesAfterRemovedByTriangulation(new CoreBNNodeList());
		cliqueList=new CoreBNCliqueList();
		nextCliqueId=0;		
		CoreBNCliqueList cliqueList2=cliqueList;
		CoreBNNode targetNode=bbn.get1stNodetoTriangulateOn();
		CoreBN bbn2=bbn;
		int counter=bbn2.getNodeList().size();
		
		CoreBNNodeList adjacents=null;		
		while (counter > 0) {

			// The induced cluster must be recorded before the node is removed, because removal
			// drops it from the families used to form the cluster. Clique ids are handed out from
			// 0 in removal order.
			cliqueList2.add(new CoreBNClique(targetNode.getInducedCluster(1),nextCliqueId++));		// add induced clique to list
			
			CoreBNEdgeList edges2add =new CoreBNEdgeList();
			adjacents=targetNode.getMyFamily(1);
			int size1=adjacents.size()-1, size2=adjacents.size();
			for (int i=0;i<size1;i++) {
				// some nodes can be in more than one family list, hence the
				// test on node IDs
				CoreBNNode adj1 = bbn2.getNodeWithID(adjacents.get(i).getNodeID());
				int adj1ID=adj1.getNodeID();
				
				// A fill-in edge is added only between two distinct neighbours that are not
				// already linked. This makes the removed node's neighbourhood complete.
				for (int j=i+1;j<size2;j++) {
					CoreBNNode adj2 = bbn2.getNodeWithID(adjacents.get(j).getNodeID());
					if (adj1ID!=adj2.getNodeID())
						if (! adj1.doesfamilyContain(adj2, 1)) {
							edges2add.add(new CoreBNEdge(adj1, adj2));
							bbn2.addUndirectedEdgeBetween(adj1, adj2,1);			// add fill-in edge between the two neighbours
						}
				}
			}
			
			bbn2.removeNode4Triangulation(targetNode);
			
			// The counter runs exactly once per node, so no further node is requested after the
			// last one is removed.
			if (--counter != 0)
				targetNode = bbn.get1stNodetoTriangulateOn();
			
		}
		// The removed nodes are restored to the node list. Later steps that read the node list see
		// the whole network again.
		bbn2.moveAllNodesBack2NodeListAfterTriangulation(); 
		CoreBNEdgeList edges2add = null;
		cliqueList2=null;targetNode=null;adjacents=null;edges2add = null; bbn2=null;
	}
	

	/**
		* Builds all candidate sepsets between the cliques and selects from them
		* the sepsets of the join tree.
		*/
protected void buildOptimalJoinTree() throws CoreBNException {

		// remove redundant cliques
		this.sortCliqueList();
		
		CoreBNCliqueList clqlst;
		clqlst=cliqueList;
		if (bbn.isEmOn() && bbn.isImpJtOn()){ //building important cliques for em
			init_allchildrenparentnames();//find all importance clique names
			//add important cliques to cliquelist
			clqlst=add_allimpCliques(clqlst,emnptnames);
			// Records where the EM descendant cliques begin. It is the list size after the
			// parent-based important cliques have been added.
			impEMdscCliqueStartPoint=clqlst.size();
			//add importance cliques according to Emdsc names
			if(!bbn.getEmDscNames().isEmpty())
				emdscnames=bbn.getEmDscNames();
			if(!emdscnames.isEmpty())
				clqlst=add_allimpCliques(clqlst,emdscnames);
			//set clique number for an important node
			set_impcliquetonode();	
			impJTset=true;
		}
		
		int n = cliqueList.size();
		CoreBNSepsetList tempSepset=new CoreBNSepsetList();
		CoreBNClique c1 = null, c2 = null;
		for (int i = 0; i < n - 1; i++) {
			c1 = cliqueList.get(i);
			for (int j = i + 1; j < n; j++) {
				c2 = cliqueList.get(j);
				if (! c1.equals(c2)) {
					tempSepset.add(new CoreBNSepset(c1, c2));
				}
			}
		}
		// Every unordered pair of cliques must give one candidate. Example: 4 cliques give 4*3/2 =
		// 6 sepsets.
		if (tempSepset.size() != (n * (n - 1) / 2)) throw new CoreBNException("Not all sepsets have been created when building optimal Join Tree");
		tempSepset=tempSepset.sort();
		if(impJTset){
			// Important cliques are linked after sorting, so these added sepsets sit at the end of
			// the list.
			set_allimpSepsets(clqlst,tempSepset);
		}
		this.buildActualJoinTree(tempSepset);
		
		tempSepset=null;c1=null;c2=null;clqlst=null;
		
	}
	
	//get all children and parent node names for MEIMP
	private void init_allchildrenparentnames(){
		CoreBNNodeList nlst=bbn.getNodeList();
		for (int i=0;i<nlst.size();i++){
			ArrayList<String> impnds = new ArrayList<String>();
			CoreBNNode node=nlst.get(i);
			impnds.add(node.getAltId());
			//find parents
			int ppnum=node.getParentNodes().size();
			if(ppnum!=0){
				for(int j=0;j<ppnum;j++)
					impnds.add(node.getParentNodes().get(j).getAltId());
				emnptnames.add(impnds);
			}
		}
	}
	
	private void buildActualJoinTree(CoreBNSepsetList allSepsets) {
		sepsetList=new CoreBNSepsetList();
		int counter = 0;
		CoreBNCliqueList cliqueList2=cliqueList;
		CoreBNSepsetList sepsetList2=sepsetList;
		int size=allSepsets.size();
		
		CoreBNSepset sx=null;
		CoreBNClique x1=null,x2=null;
		// This picks edges in the sorted order, accepting a sepset only when it joins two separate
		// forests, so no cycle is formed. Empty intersections are never used, so an unconnected
		// network yields a forest with several components.
		for (int i = 0; i < size ; i++) {
			sx=allSepsets.get(i);			
		    // skip sepsets with an empty intersection
		    if(sx.getIntersects().size()==0)
		    	continue;
			x1 = sx.getClique1();
			x2 = sx.getClique2();
			if (! x1.areWeInSameForest(x2)) {
				x1.addCliqueToMyForestAndViseVersa(x2, cliqueList2);
				sepsetList2.add(sx);
				counter++;
			}
			// A tree over n cliques needs n - 1 sepsets, so the loop can stop once that many are
			// accepted.
			if (counter == (cliqueList2.size() - 1)) break;
		}
		cliqueList2=null;sepsetList2=null;sx=null;x1=null;x2=null;
	}

protected void sortCliqueList(){
	CoreBNCliqueList cliqueList=this.cliqueList;
	CoreBNClique ret = null;
	// Clique Reduction
	for (int i = 0; i < cliqueList.size()-1; i++) {
		CoreBNClique c1 = cliqueList.get(i);
		for (int j = i+1; j < cliqueList.size(); j++) {
			CoreBNClique c2 = cliqueList.get(j);
			// isSubsetOf returns a non-duff clique when one of the pair contains the other; that
			// clique is removed. j is decremented so the clique that moved into slot j is still
			// checked.
			ret = c1.isSubsetOf(c2);
			if(!ret.getDuffCliqueNotUsed()){
				cliqueList.remove(ret);//goes by equals method
			j--;}
		}
	}
	
	CoreBNClique c1 = null, c2 = null;
	cliqueList=null;c1=null;c2=null;ret=null;
}

	
	
	protected void assignBaseCliquesToAllNodes() throws CoreBNException {
		CoreBN bbn2=bbn;
		CoreBNNodeList nodeList2=bbn2.getNodeList();
		CoreBNCliqueList cliqueList2=cliqueList;
		int size2=cliqueList2.size();
		int size1=nodeList2.size();
		CoreBNNode nt=null;
		CoreBNClique cl=null,baseClique=null;
		for (int i = 0; i < size1; i++) {
			nt = nodeList2.get(i);
			baseClique = null;
			for (int j = 0; j < size2; j++) {
				cl = cliqueList2.get(j);
				// Among the cliques that qualify, the one with the smallest cluster weight is
				// kept; on a tie the earlier clique wins. A node left without a base clique stops
				// the compile.
				if (cl.isThisAGoodBaseCliqueFor(nt)) {
					if (baseClique != null) {
						if (cl.getClusterWeight() < baseClique.getClusterWeight())
							baseClique = cl;
					} else
						baseClique = cl;
				}
			}
			nt.setBaseClique(baseClique);
			if (nt.getBaseClique() == null) {
				Logger.out().println("Problem === node " + nt.getName() + ", Parents=" + nt.getParentNodes());
				throw new CoreBNNodeNotFoundException("A CoreBNNode has not been assigned a base CoreBNClique Group = problem at JTree Class method assignBaseCliquesToAllNodes()");
			}
		}
		bbn2=null; nodeList2=null; cliqueList2=null; nt=null; cl=null; baseClique=null;
	}

	/**
		* Sets up the neighbours field of each clique to aid future processing.
		*/
	private void setupNeighbouringCliques() {
		CoreBNCliqueList cliqueList2=cliqueList;
		int size= cliqueList2.size();
		CoreBNSepsetList sepsetList2=sepsetList;
		for (int i = 0; i < size; i++) {
			cliqueList2.get(i).setupMyNeighbouringCliques(sepsetList2);
			
		}
		sepsetList2=null;cliqueList2=null;
	}

	/**
		* Clears the message flag of each {@link CoreBNClique}.
		*/
	private void unmarkAllMessageFlagsOfCliques() {
		CoreBNCliqueList cliqueList2=this.cliqueList;
		int size= cliqueList2.size();
		CoreBNClique cl=null;
		for (int i = 0; i < size; i++) {
			cl= cliqueList2.get(i);
			cl.setMessageFlag(false);
		}
		cliqueList2=null; cl=null;
	}

	/**
	 * Breadth-first search from {@code root} filling parentMap (child to
	 * parent) and levelMap (clique to BFS depth, 0 for the root). Returns
	 * the deepest level reached.
	 */
	private int buildTreeMaps(CoreBNClique root,
			Map<CoreBNClique, CoreBNClique> parentMap,
			Map<CoreBNClique, Integer> levelMap) {
		// levelMap also serves as the visited set, so each clique is entered once and the root is
		// never given a parent. Only cliques reachable through getNeighbours() join the component.
		int maxLevel = 0;
		Deque<CoreBNClique> queue = new ArrayDeque<CoreBNClique>();
		queue.add(root);
		levelMap.put(root, 0);
		while (!queue.isEmpty()) {
			CoreBNClique c = queue.poll();
			int level = levelMap.get(c);
			CoreBNCliqueList nbrs = c.getNeighbours();
			int nbrSize = nbrs.size();
			for (int i = 0; i < nbrSize; i++) {
				CoreBNClique nbr = nbrs.get(i);
				if (!levelMap.containsKey(nbr)) {
					int newLevel = level + 1;
					levelMap.put(nbr, newLevel);
					parentMap.put(nbr, c);
					if (newLevel > maxLevel) {
						maxLevel = newLevel;
					}
					queue.add(nbr);
				}
			}
		}
		return maxLevel;
	}

	/** Runs all tasks on the shared pool, rethrowing a task's failure on the caller thread. */
	static <T> void invokeAllAndRethrow(List<Callable<T>> tasks) throws CoreBNInconsistentEvidenceException {
		try {
			Concurrency.invokeAllOnPool(getPool(), tasks);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Junction tree propagation interrupted", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof CoreBNInconsistentEvidenceException) {
				throw (CoreBNInconsistentEvidenceException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException("Exception during parallel propagation", cause);
		}
	}

	/** Like {@link #invokeAllAndRethrow}, but returns the tasks' results. */
	static <T> List<T> invokeAllAndCollect(List<Callable<T>> tasks) throws CoreBNInconsistentEvidenceException {
		try {
			return Concurrency.invokeAllOnPool(getPool(), tasks);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Junction tree propagation interrupted", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof CoreBNInconsistentEvidenceException) {
				throw (CoreBNInconsistentEvidenceException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException("Exception during parallel propagation", cause);
		}
	}

	/**
	 * Collects evidence toward the component root, one level at a time from
	 * the deepest: first every child of the level projects onto its sepset,
	 * then each parent absorbs the sepsets of its children.
	 */
	private void parallelCollectEvidence(ComponentTree ct) throws CoreBNInconsistentEvidenceException {

		// Collect runs from the deepest level up to level 1, and each level must finish before the
		// next one starts. A parent may absorb only after every child below it has already
		// absorbed its own subtree, so running levels out of order would pass on incomplete
		// messages.
		for (int level = ct.maxLevel; level >= 1; level--) {
			if (cancellationRequested()) {
				throw new CoreBNCancelledException("Calculation cancelled during junction-tree collect.");
			}
			List<CoreBNClique> childrenAtLevel = ct.levelBuckets.get(level);
			if (childrenAtLevel.isEmpty()) {
				continue;
			}
			// Phase 1: project each child onto the sepset shared with its parent.
			List<Callable<Void>> projTasks = new ArrayList<Callable<Void>>(childrenAtLevel.size());
			for (CoreBNClique child : childrenAtLevel) {
				// Each child task touches only the sepset it shares with its own parent. The
				// sequence matters: the sepset's current values are saved as old before the
				// projection overwrites them, and the multiplication factors are worked out only
				// after the projection.
				projTasks.add(() -> {
					CoreBNClique parent = ct.parentMap.get(child);
					CoreBNSepset s = child.getIntersectingSepsets(parent);
					s.setCurrentValues2old();
					child.doProjection(s);
					s.calculateAllMultiplicationFactors();
					return null;
				});
			}
			// runLevel returns only when every projection of this level is done, so the
			// absorptions below never read a half-written sepset.
			runLevel(ct, projTasks);
			// Phase 2: each parent absorbs its children's sepsets, one task per parent.
			Map<CoreBNClique, List<CoreBNClique>> byParent = ct.byParentPerLevel.get(level);
			List<Callable<Void>> absTasks = new ArrayList<Callable<Void>>(byParent.size());
			for (Map.Entry<CoreBNClique, List<CoreBNClique>> e : byParent.entrySet()) {
				CoreBNClique parent = e.getKey();
				List<CoreBNClique> children = e.getValue();
				absTasks.add(() -> {
					for (CoreBNClique child : children) {
						CoreBNSepset s = child.getIntersectingSepsets(parent);
						parent.doAbsorbtion(s);
					}
					return null;
				});
			}
			runLevel(ct, absTasks);
		}
	}

	/**
	 * Distributes evidence from the component root outward, one level at a
	 * time from the shallowest: each parent propagates to its children.
	 */
	private void parallelDistributeEvidence(ComponentTree ct) throws CoreBNInconsistentEvidenceException {

		// Distribute runs from the shallowest level down. A clique receives from its parent only
		// after that parent has received from its own parent. The loop stops at maxLevel - 1
		// because the children of the last level processed sit at maxLevel.
		for (int level = 0; level < ct.maxLevel; level++) {
			if (cancellationRequested()) {
				throw new CoreBNCancelledException("Calculation cancelled during junction-tree distribute.");
			}
			List<CoreBNClique> childrenAtLevel = ct.levelBuckets.get(level + 1);
			if (childrenAtLevel.isEmpty()) {
				continue;
			}
			List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(childrenAtLevel.size());
			for (CoreBNClique child : childrenAtLevel) {
				CoreBNClique parent = ct.parentMap.get(child);
				// There is one task per child. Each child has exactly one parent in parentMap, so
				// no clique is the target of two tasks in the same level.
				tasks.add(() -> {
					parent.propagate2ArgumentClique2(child);
					return null;
				});
			}
			runLevel(ct, tasks);
		}
	}

	/**
	 * Runs collect and distribute over every component of the tree.
	 */
	private void startMessagePassing() throws CoreBNInconsistentEvidenceException {
		int loggedThreads = Concurrency.resolveThreadCount();
		// The engine line is logged only when the thread count differs from the last one logged,
		// not on every propagation.
		if (lastLoggedThreadCount != loggedThreads) {
			Logger.log("Propagation engine: Java, threads=" + loggedThreads);
			lastLoggedThreadCount = loggedThreads;
		}
		try {
			ensureComponentTrees();
			long collectNs = 0L;
			long distributeNs = 0L;
			for (ComponentTree ct : componentTrees) {
				if (cancellationRequested()) {
					throw new CoreBNCancelledException("Calculation cancelled before junction-tree message passing.");
				}
				long t0 = System.nanoTime();
				parallelCollectEvidence(ct);
				long t1 = System.nanoTime();
				parallelDistributeEvidence(ct);
				long t2 = System.nanoTime();
				collectNs += t1 - t0;
				distributeNs += t2 - t1;
			}
		} catch (OutOfMemoryError e) {
			JOptionMessageHandler jOptionHandler=new JOptionMessageHandler();
			jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), "[3] Memory required exceeds that available.", "Out of Memory", JOptionPane.ERROR_MESSAGE);
			throw new JunctionTreeTooLargeException("[3] Memory required exceeds that available while building junction-tree tables.");
		}
	}

	/** Returns the first clique whose message flag is not set, or a duff clique if there is none. */
	private CoreBNClique getUnvisitedClique() {
		CoreBNCliqueList cliqueList2=cliqueList;
		int size=cliqueList2.size();
		CoreBNClique clique=null;
		for (int i=0; i<size; i++) {
			clique=cliqueList2.get(i);
			if (!clique.getMessageFlag()) {
				return clique;
			}
		}
		// A new duff clique is returned instead of null when every flag is set.
		return new CoreBNClique(true);
	}

	/**
	 * Runs collect and distribute over every component after evidence has been entered.
	 */
	private void startMessagePassingWithEvidence() throws CoreBNInconsistentEvidenceException {
		int loggedThreads = Concurrency.resolveThreadCount();
		if (lastLoggedThreadCount != loggedThreads) {
			Logger.log("Propagation engine: Java, threads=" + loggedThreads);
			lastLoggedThreadCount = loggedThreads;
		}
		ensureComponentTrees();
		long collectNs = 0L;
		long distributeNs = 0L;
		for (ComponentTree ct : componentTrees) {
			long t0 = System.nanoTime();
			parallelCollectEvidence(ct);
			long t1 = System.nanoTime();
			parallelDistributeEvidence(ct);
			long t2 = System.nanoTime();
			collectNs += t1 - t0;
			distributeNs += t2 - t1;
		}
	}

	/**
	 * Creates the backup mechanism for each {@link CoreBNClique} and
	 * {@link CoreBNSepset}.
	 */
	int totalCells2Backup=0;
	boolean backedup4retraction;
	static final int MAXIMUM_SIZE_FOR_BACKUP = 90000000;
	private void makeBackUpToRetractTo() {
		// A backup is made only while the running cell total is below 90,000,000. Otherwise
		// retraction has to propagate again.
		if (totalCells2Backup < MAXIMUM_SIZE_FOR_BACKUP) {
			CoreBNCliqueList cliqueList2 = cliqueList;
			int size1 = cliqueList2.size();
			CoreBNSepsetList sepsetList2 = sepsetList;
			int size2 = sepsetList2.size();
			CoreBNClique c = null;
			CoreBNSepset s = null;
			for (int i = 0; i < size1; i++) {
				c = cliqueList2.get(i);
				c.backupPotentials();
			}
			
			for (int i = 0; i < size2; i++) {
				s = sepsetList2.get(i);
				s.backupPotentials();
			}
			backedup4retraction = true;
			cliqueList2 = null;sepsetList2 = null;c = null; s = null;
		} else {
			backedup4retraction = false;
		}
	}

	/**
	 * Resets every clique and sepset to the compiled state; if no backup was
	 * made, propagates again (via {@link #startMessagePassing()}).
	 * 
	 * @throws CoreBNException if there is a problem during the reset.
	 */
	protected void revertBackToCompiledState() throws CoreBNException, CoreBNInconsistentEvidenceException {
		if (bbn.getNodeList().size() == 0)
			return;
		CoreBNCliqueList cliqueList2=cliqueList;
		int size1=cliqueList2.size();
		CoreBNSepsetList sepsetList2=sepsetList;
		int size2=sepsetList2.size();
		CoreBNClique c=null;
		CoreBNSepset s=null;
		boolean backed=backedup4retraction;
		for (int i=0; i<size1; i++) {
			c=cliqueList2.get(i);
			c.revertBackToCompiledState(backed);
		}
		
		for (int i=0; i<size2; i++) {
			s=sepsetList2.get(i);
			s.revertBackToCompiledState(backed);
		}
		// Without a backup the reverted tables are not yet consistent, so a full collect and
		// distribute has to follow.
		if(!backed) startMessagePassing();
		cliqueList2=null;sepsetList2=null;s=null;c=null;
	}

	/**
	 * Builds the probability tables within each clique and sepset. This
	 * method must be called prior to any propagation.
	 * 
	 * @throws CoreBNException if there is a problem building the tables.
	 */
	protected void buildNPTs4AllCliquesAndSepsets() throws CoreBNException {
		CoreBNCliqueList cliqueList2=cliqueList;
		int size1=cliqueList2.size();
		CoreBNSepsetList sepsetList2=sepsetList;
		int size2=sepsetList2.size();
		CoreBNClique c=null;
		CoreBNSepset s=null;
		// The total starts from the previous value, so cell counts add up over successive calls.
		int total=totalCells2Backup;

		for (int i=0; i<size2; i++) {
				s=sepsetList2.get(i);
				int cells=s.buildNPT4Sepset();
				total+=cells;

				// a sepset table of zero cells means it could not be allocated
			    if(cells==0){
			    	JOptionMessageHandler jOptionHandler2=new JOptionMessageHandler();
			    	jOptionHandler2.showMessageDialog(Logger.getTopLevelComponent(), "[4] Memory required exceeds that available.", "Out of Memory", JOptionPane.ERROR_MESSAGE);
			    	throw new JunctionTreeTooLargeException("[4] Memory required exceeds that available while building sepset tables.");
			    }		
		}
	
		for (int i=0; i<size1; i++) {
				c=cliqueList2.get(i);
				total+=c.buildNPT4Clique();
		}
		
		totalCells2Backup=total;
		cliqueList2 = null;
		sepsetList2 = null;
		s = null;
		c = null;
	}

	/** 
	 * Rebuilds the NPT of each {@link CoreBNClique} whose participating node NPTs changed, and multiplies in
	 * the base nodes of each clique that has evidence entered.
	 * 
	 * @throws CoreBNException	if an unrecoverable error occurs. 
	 */
	protected void muliplyNodePotentialsOfNodesWithEvidenceIntoCliques() throws CoreBNException {
		CoreBNCliqueList cliqueList2=cliqueList;
		int size=cliqueList2.size();

		CoreBNClique clique=null;
		for (int i=0; i<size; i++) {
			clique=cliqueList2.get(i);
			// A clique's table is rebuilt from its nodes before evidence is multiplied in. Doing
			// it the other way round would lose the evidence in the rebuild.
			if(clique.getParticipatingNodeNPTChanged()){
				clique.rebuildNPT4CliqueFromParticipatingNodes();
			}
			if(clique.getEvidenceEntered()){
				clique.multiplyBaseNodesIn(true);
			}
		}
		cliqueList2=null;clique=null;
	}
	
	

	/**
	 * Re-propagates the network. Multiplies node potentials into each clique and propagates the network.
	 * If parameter estimation (EM) is being used, or the log probability of the evidence is being recorded,
	 * that log probability is also calculated.
	 * The evidence is NOT removed when this method is called.
	 * 
	 * @throws CoreBNException								if an error occurs during join tree propagation.
	 * @throws CoreBNInconsistentEvidenceException			if the observations (evidence) entered have zero
	 * probability under current parameterisation of the model.
	 */
	protected void repropagateAfterEnteringEvidence() throws CoreBNException, CoreBNInconsistentEvidenceException {

		this.muliplyNodePotentialsOfNodesWithEvidenceIntoCliques();
			

		bbn.fireCoreBNPropagationStageComplete(bbn);
		if (bbn.isEmOn()){
			if (!bbn.isDDInvolved()){ //for non-DD EM
				// Energies are taken from the clique tables before message passing, while logPE is
				// computed from the beliefs after it. Swapping the two would change logPE.
				calEngergyforAllCliques(cliqueList);
				startMessagePassingWithEvidence();
				logPE=calLogPEinJT(energy);
			}
			else if(bbn.isFreezLogPEforEM()){
				startMessagePassingWithEvidence();					
			}
			else if(bbn.isEndOfDDIter()){ //for DD EM
				calEngergyforAllCliques(cliqueList);
				startMessagePassingWithEvidence();
				logPE=calLogPEinJT(energy);
			}
			else
				startMessagePassingWithEvidence();
		}
		else if (bbn.isRecordLogPE()){
			if (bbn.isEndOfDDIter()){
				calEngergyforAllCliques(cliqueList);
				startMessagePassingWithEvidence();
				logPE=calLogPEinJT(energy);
				// Only this branch passes logPE on to the network; the EM branches keep it in this
				// tree only.
				bbn.setLogPE(logPE);
			}
			else
				startMessagePassingWithEvidence();
		}
		else
			startMessagePassingWithEvidence();
		bbn.fireCoreBNPropagationStageComplete(bbn);
	}

	public double getLogProbabilityEvidence() {
		return logPE;
	}

	public double getProbabilityEvidence() {
		// Example: logPE of 0 gives a probability of 1.0.
		return Math.exp(logPE);
	}
	
	protected void printNodeProbabilities() throws CoreBNException, CoreBNInconsistentEvidenceException {
		// marginals
		CoreBNNodeList nodeList2=bbn.getNodeList();
		int size=nodeList2.size();
		for (int i=0; i<size; i++) {
			Logger.out().println("\t\t"+nodeList2.get(i).getBeliefsAsString());
		}
		nodeList2=null;
	}
	
	/**
	 * Prints to PrintStream out only the variables present in nodes. Useful to reduce output in large networks.
	 * 
	 * @param	nodes	a String[] of the node names of variables for which the beliefs are to be reported
	 * @param	out		a PrintStream to which the marginals should be printed.
	 * @throws CoreBNException								if a duff node name is given
	 * @throws CoreBNInconsistentEvidenceException			if the beliefs cannot be retrieved.
	 */
	protected void printNodeProbabilities(String[] nodes, PrintStream out) throws CoreBNException, CoreBNInconsistentEvidenceException {
		int size=nodes.length;
		for (int i=0; i<size; i++) {
			String name=nodes[i];
			CoreBNNode node=bbn.getNodeWithName(name);
			out.println("\t\t"+node.getBeliefsAsString());
		}
	}
	
	/**
	 * Calculates the current memory usage, in # of cells.
	 * A cell is one entry in the probability table, e.g. a node with 4 state labels will use 4 cells.
	 *
	 * @return int the number of cells being used to hold cliques and sepsets.
	 */
	protected int getMemoryUsageStats() {
		int totalCellUsage = 0;
		boolean backed=backedup4retraction;
		CoreBNCliqueList cliqueList2=cliqueList;
		CoreBNSepsetList sepsetList2=sepsetList;
		int size1=cliqueList2.size();
		int size2=sepsetList2.size();
		CoreBNClique clique=null;
		CoreBNSepset sepset=null;
		for (int i=0; i<size1; i++){
			clique=cliqueList2.get(i);
			totalCellUsage+=clique.getMemoryUsageStats(backed);
		}
		
		for (int i=0; i<size2; i++){
			sepset=sepsetList2.get(i);
			totalCellUsage+=sepset.getMemoryUsageStats(backed);
		}
		
		cliqueList2 = null;
		sepsetList2 = null;
		clique = null;
		sepset = null;
		return totalCellUsage;
	}
	
	protected void printNodes() {
		CoreBNNodeList nodeList2=bbn.getNodeList();
		int size=nodeList2.size();
		Model.outputLogStringBuffer.append("<tr><td><h4>There are " + size + " nodes, and they are: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		
		for (int i=0; i<size; i++) {
			Model.outputLogStringBuffer.append("<tr><td>"+nodeList2.get(i)+"<tr><td>");
			Model.outputLogStringBuffer.append("<br></br>");
		}
		nodeList2=null;
	}

	public void printCliques() {
		CoreBNCliqueList cliqueList2=cliqueList;
		int size=cliqueList2.size();
		Model.outputLogStringBuffer.append("<tr><td><h4>There are " + size + "  clusters, and they are: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		
		for (int i=0; i<size; i++) {
			Model.outputLogStringBuffer.append("<tr><td>"+cliqueList2.get(i)+"<tr><td>");
		}
		cliqueList2=null;
	}

	protected void printSepsets() {
		CoreBNSepsetList sepsetList2=sepsetList;
		int size=sepsetList2.size();
		Model.outputLogStringBuffer.append("<tr><td><h4>There are " + size + "  sepsets, and they are: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		
		for (int i=0; i<size; i++) {
			Model.outputLogStringBuffer.append("<tr><td>"+sepsetList2.get(i)+"<tr><td>");
		}
		sepsetList2=null;
	}

	protected void printNodesAssignedBaseCliques() {
		CoreBNNodeList nodeList2=bbn.getNodeList();
		int size=nodeList2.size();
		Model.outputLogStringBuffer.append("<tr><td><h4>Nodes and their base clusters: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		CoreBNNode nnn=null;
		for (int i=0; i<size; i++) {
			nnn=nodeList2.get(i);
			Model.outputLogStringBuffer.append("<tr><td>Node "+nnn.getAltId()+", number of states: "+nnn.getStateLabels().length+" Base cluster id: "+nnn.getBaseClique().getCliqueId()+"<tr><td>");
			Model.outputLogStringBuffer.append("<br></br>");
		}
		nodeList2=null;nnn=null;
	}
	// adjacency matrix of the cliques, indexed by clique id offset by the first clique's id
	public int[][] buildadjmap(){
		CoreBNCliqueList cliquelist=getCoreBNCliqueList();
		// Rows and columns are clique ids minus the first clique's id. Example: ids 5 to 9 give a
		// 5x5 matrix, with clique 7 at index 2. Java arrays already start at 0, so the zeroing
		// loop below changes nothing.
		int plat = cliquelist.get(0).getCliqueId();
		int N= cliquelist.get(cliquelist.size()-1).getCliqueId()+1-plat;
		int[][] adjmap = new int[N][N];
		for (int i = 0; i < N; i++) 
			for (int j = 0; j < N; j++)  
				    adjmap[i][j] = 0; 
		
		// create adjmap matrix
		for (int i=0;i<cliquelist.size();i++){
			CoreBNClique clique=cliquelist.get(i);
			CoreBNCliqueList neighber=clique.getNeighbours();
			for (int j=0;j<neighber.size();j++)
			adjmap[clique.getCliqueId()-plat][neighber.get(j).getCliqueId()-plat]=1;
		}
		return adjmap;
	}
	
	public int[] do_BFS(int[][] adjmap){
		int i;
		int N= getCoreBNCliqueList().size();
		CoreBNCliqueList cliquelist=getCoreBNCliqueList();
		int plat = cliquelist.get(0).getCliqueId();
		int[] order = new int[N];
		boolean[] cliquevisited=new boolean[adjmap.length];
		
		for (i = 0; i < adjmap.length; i++)		 
		 cliquevisited[i] = false; 
		
		ArrayList queue=new ArrayList();
		int count = 0; 
		// The search starts from the first clique in the list, so only that clique's component is
		// ordered. Returned entries are clique ids, not list positions.
		queue.add(cliquelist.get(0).getCliqueId()-plat);
		do{ // BFS
			
			if (!cliquevisited[(Integer)queue.get(0)]){
				cliquevisited[(Integer)queue.get(0)]=true;
				order[count]=(Integer)queue.get(0);
				queue.remove(0);
				for (int j=0;j<adjmap.length;j++){	
					if ((adjmap[order[count]][j] == 1) && 
							(cliquevisited[j] == false)){
						queue.add(j);
						int a=order[count]+plat;
						int b=j+plat;
						//adjpair: save neighbour pair (edge)
						if(a<b)
							adjpair.add(a+"_"+b);
						else
							adjpair.add(b+"_"+a);
					}	
				}
					count++;
			}	
			
		}while(queue.size()!=0);
		for (i=0;i<order.length;i++)
			order[i]+=plat;
		
		return order;
	}
	
	public CoreBNCliqueList add_allimpCliques(CoreBNCliqueList orgclst, List<ArrayList> emnptnms){
		
		for (ArrayList names:emnptnms){	
			CoreBNNodeList lst= new CoreBNNodeList();
			for (int j=0;j<names.size();j++){
				try{
					// Names are AltIds. An unknown name stops the build with a RuntimeException.
					lst.add(bbn.getNodeWithAltId((String)names.get(j)));
				}catch(CoreBNNodeNotFoundException e){
					throw new RuntimeException("Building importance-JT clique: node '"
							+ names.get(j) + "' was not found in the network", e);
				}	
			}
		
			CoreBNClique clique=new CoreBNClique(lst);
			
			// With a single clique in the list, the new clique is added without checking for a
			// duplicate.
			if(orgclst.size()==1){
				orgclst.add(clique);
				impCliquesize++;
			}
			else{
		
				boolean eq=equal_clique(orgclst,lst);
				if(!eq){
					orgclst.add(clique);
					impCliquesize++;
				}
			}
		}
		
		return orgclst;	
	}	

	
	private boolean equal_clique(CoreBNCliqueList orglst, CoreBNNodeList nlst){
		boolean flag=false;
		for (int i=0;i<orglst.size();i++){
			CoreBNClique cl=orglst.get(i);
			// Two node sets of the same size, one containing the other, are taken as equal.
			if (cl.getParticipatingNodes().size()==nlst.size()){
				if (cl.getParticipatingNodes().containsAll(nlst)){
					flag=true;
					break;
				}
			}
		}
		return flag;
	}
	
	public CoreBNSepsetList set_allimpSepsets(CoreBNCliqueList orgclst, CoreBNSepsetList seps){
		int clqsize=orgclst.size();
		
		// The important cliques are expected as the last impCliquesize entries. Each is linked to
		// the first earlier clique that holds all of its nodes, and at most one sepset is added
		// for each.
		int dff = clqsize-impCliquesize;
		for (int i=dff;i<clqsize;i++){
				CoreBNClique impclq=orgclst.get(i);
				
				for (int j=0;j<dff;j++){
					CoreBNClique orgclq=orgclst.get(j);
					if (orgclq.getParticipatingNodes().containsAll2(impclq.getParticipatingNodes()))
					{
						CoreBNSepset sepset=new CoreBNSepset(orgclq, impclq);
						seps.add(sepset);
						break;
					}						
				}
		}	
		
		return seps;
	}
	
	
	private void set_impcliquetonode(){
		CoreBNNodeList nodes=bbn.getNodeList();
		//for every node in a net
		for (int j=0;j<nodes.size();j++){
			CoreBNNode node=nodes.get(j);
			CoreBNNodeList cparents=node.getParentNodes();
			cparents.add(node);
			CoreBNCliqueList clist=getCoreBNCliqueList();
			//find the clique holding exactly the node and its parents
			if(cparents.size()!=1)
				for (int i=0;i<clist.size();i++){
					CoreBNClique cl=clist.get(i);
					if (cl.getParticipatingNodes().size()==cparents.size()){
						if (cl.getParticipatingNodes().containsAll2(cparents)){
							node.set_impJTcliquenumber(i);
							break;
						}
					}
				}
			else
				node.set_impJTcliquenumber(-1);

		}	
	}
	
	
	
	public void set_CliqueWithNode_impJT(CoreBNNode cnode){
		CoreBNNodeList cparents=cnode.getParentNodes();
		cparents.add(cnode);
		CoreBNCliqueList clist=getCoreBNCliqueList();
		if(cparents.size()!=1){
			for (int i=0;i<clist.size();i++){
				CoreBNClique cl=clist.get(i);
				if (cl.getParticipatingNodes().size()==cparents.size()){
					if (cl.getParticipatingNodes().containsAll2(cparents)){
						cnode.set_impJTcliquenumber(i);
						break;
					}
				}
			}	
		}
		
	}
	
	public boolean isDconnected(CoreBNNode n1, CoreBNNode n2){
		boolean flag=false;
		//n1,n2 are the same or directly connected
		if(n1.getAltId().equals(n2.getAltId())){
			flag=true;
			return flag;
		}
		else{
			if (n1.getChildrenNodes().contains(n2)){
				flag=true;
				return flag;
			}
			else	if(n2.getChildrenNodes().contains(n1)){
				flag=true;
				return flag;
			}
			else{
				find_prescedents(n1);
				CoreBNNodeList dlst1 = find_descendents(n1);
				find_prescedents(n2);
				CoreBNNodeList dlst2 = find_descendents(n2);
				bbn.makeEdgeList();
				CoreBNEdgeList edlst=bbn.getEdgeList();
				
				if (dlst1.contains(n2)){
					// if n1 and n2 are dconnected or not
					Graph gp = new Graph(bbn.getNodeList(), edlst);
					AF operation = new AF(gp , n1, n2);
					operation.getResult();
					ArrayList<ArrayList> paths=operation.getPaths();
					int evcount=0;
					for (int i=0;i<paths.size();i++){
						ArrayList path=paths.get(i);
						//count observed nodes strictly inside the path
						for (int j=1;j<path.size()-1;j++){
							CoreBNNode mnode = null;
							try{
								mnode = bbn.getNodeWithAltId(path.get(j).toString());
							}catch(CoreBNNodeNotFoundException e){
								throw new RuntimeException("d-connection analysis: node '"
										+ path.get(j) + "' on a path between BN nodes was not "
										+ "found in the network", e);
							}
							if (mnode.hasObs) {
								evcount++;
								break;
							}
						}
					}
					// fewer blocked paths than paths: n1 and n2 are dconnected
					if(evcount<paths.size()){
						flag=true;
						return flag;
					}
					else
						return flag;	
				}
				else if (dlst2.contains(n1)){
						Graph gp = new Graph(bbn.getNodeList(), edlst);
						AF operation = new AF(gp , n2, n1);
						operation.getResult();
						ArrayList<ArrayList> paths=operation.getPaths();
						int evcount=0;
						for (int i=0;i<paths.size();i++){
							ArrayList path=paths.get(i);
							for (int j=1;j<path.size()-1;j++){
								CoreBNNode mnode = null;
								try{
									mnode = bbn.getNodeWithAltId(path.get(j).toString());
								}catch(CoreBNNodeNotFoundException e){
									throw new RuntimeException("d-connection analysis: node '"
											+ path.get(j) + "' on a path between BN nodes was not"
											+ " found in the network", e);
								}
								if (mnode.hasObs) {
									evcount++;
									break;
								}
							}
						}
						// fewer blocked paths than paths: n1 and n2 are dconnected
						if(evcount<paths.size()){
							flag=true;
							return flag;
						}
						else
							return flag;	
					}
					else
						return flag;
			}	
			
		}
	}
	
	private CoreBNNodeList find_commonNodes(CoreBNNodeList list1, CoreBNNodeList list2){
		CoreBNNodeList nodelist= new CoreBNNodeList();
		for (int i=0;i<list1.size();i++){
			CoreBNNode node1=list1.get(i);
			for(int j=0;j<list2.size();j++){
				CoreBNNode node2=list2.get(j);
				if(node1.getNodeID()==node2.getNodeID())
					nodelist.add(node1);
			}
		}
		return nodelist;
	}

	//build net adjacency matrix
	private void CoreBNNode_adjmap(){
		
		CoreBNNodeList cnlst=bbn.getNodeList();
		int N=cnlst.size();
		
		int[][] adjmtx = new int[N][N];
		
		for (int a = 0; a < N; a++) 
			for (int b = 0; b < N; b++)  
				    adjmtx[a][b] = 0; 
		
		for(int i=0;i<N;i++){
			CoreBNNode node1=cnlst.get(i);
			
			for (int j=i+1;j<N;j++){
				CoreBNNode node2=cnlst.get(j);
				if(node1.getParentNodes().contains(node2) || node1.getChildrenNodes().contains(node2)){
					adjmtx[i][j]=1;
					adjmtx[j][i]=1;
				}	
			}
		}
		adjmatrix=adjmtx;
		adjmtx=null;
	}
	
	private CoreBNNodeList find_prescedents(CoreBNNode node){
		CoreBNNodeList lst = node.getParentNodes();
		
		if (lst.size()!=0){
			for (int j=0;j<lst.size();j++){
				CoreBNNode pnode=lst.get(j);
				// The loop reads lst.size() on every pass, so nodes appended during the walk are
				// visited as well. The result gathers every ancestor, with no duplicates.
				lst=add_nodes(lst, find_prescedents(pnode));
			}
		}
		return lst;
	}
	
	private CoreBNNodeList find_descendents(CoreBNNode node){
		CoreBNNodeList lst = node.getChildrenNodes();
		
		if (lst.size()!=0){
			for (int j=0;j<lst.size();j++){
				CoreBNNode pnode=lst.get(j);
				// This works the same way for descendants: appended children are walked in turn.
				lst=add_nodes(lst, find_descendents(pnode));
			}
		}
		return lst;
	}
	
	private CoreBNNodeList add_nodes(CoreBNNodeList lst1, CoreBNNodeList lst2){
		for (int i=0;i<lst2.size();i++){
			CoreBNNode node=lst2.get(i);
			if(!lst1.contains(node))
				lst1.add(node);
		}
		return lst1;	
	}
	
	private double calLogPEinJT(CoreBNClique[] energy) throws CoreBNException, CoreBNInconsistentEvidenceException {
		double logz=0.0;
		logz=logZofJT(this.cliqueList, this.sepsetList,energy);	
		return logz;
	}
	
	
	// logZ = average energy over the cliques + clique entropies - sepset entropies
	private double logZofJT(CoreBNCliqueList beliefs, CoreBNSepsetList seps, CoreBNClique[] energies) throws CoreBNException, CoreBNInconsistentEvidenceException { 
		double z=0; double aveEnergy=0.0; double aveEntropy=0.0;
		for(int i=0;i<beliefs.size();i++){
			CoreBNClique br=beliefs.get(i).GBP_clone();
			CoreBNClique er=energies[i].GBP_clone();
		
				int cr=1;
				// The entropy is -sum p ln p over the normalised belief, with zero entries left
				// out to avoid 0 * ln 0.
				br.normalisePotential();
				er=er.FactorProduct2(br.GBP_clone());
				double entropy=0;
				for(int t=0;t<br.getPotentialSize();t++){
					if (br.getPotentials()[t]!=0)
							entropy=entropy-br.getPotentials()[t]*Math.log(br.getPotentials()[t]);
				}
				// Every clique has weight 1 here, so this is a plain sum of the negated local
				// values.
				aveEnergy+= cr*(-er.localz);
				aveEntropy+=cr*entropy;
		}
		for(int j=0;j<seps.size();j++){
			CoreBNSepset sp=seps.get(j);
			//normalise potential of a sepset
			CoreBNClique spcl=sp.GBP_SepsetToClique(sp).GBP_clone();
			double[] pot = new double[sp.getPotential().length];
			for(int w=0;w<pot.length;w++)
				pot[w]=sp.getPotential()[w];
			spcl.setPotentials(pot);
			spcl.normalisePotential();

			double entropy=0;
			for(int t=0;t<spcl.getPotentialSize();t++){
					if (spcl.getPotentials()[t]!=0)
							entropy=entropy-spcl.getPotentials()[t]*Math.log(spcl.getPotentials()[t]);
			}
			// Sepset entropies are subtracted. Example: a uniform two-state sepset takes away ln
			// 2, about 0.693.
			aveEntropy+=(-1)*entropy;
		}
		
		z=aveEnergy+aveEntropy;			
		return z;
	}
	
	// energy of each clique: -log of its potential, 1000 for zero entries
	private void calEngergyforAllCliques(CoreBNCliqueList clist) {
		CoreBNCliqueList list2 = clist;
		// energy[s] lines up with clique s of clist, and logZofJT reads it by that same index.
		energy = new CoreBNClique[list2.size()];
		for (int m = 0; m < energy.length; m++)
			energy[m] = new CoreBNClique(false);
		for (int s = 0; s < list2.size(); s++) {
			CoreBNClique cl = list2.get(s).GBP_clone();
			double[] potential = cl.getPotentials();

			
			for (int t = 0; t < potential.length; t++) {
				// A zero entry is given energy 1000 instead of an infinite log. Otherwise the
				// energy is -ln p; example: p = 0.5 gives about 0.693.
				if (potential[t] == 0)
					potential[t] = 1000;
				else
					potential[t] = -Math.log(potential[t]);
			}

			CoreBNClique cli = new CoreBNClique(cl.getParticipatingNodes());
			cli.setPotentials(potential);
			energy[s] = cli.GBP_clone();
		
		}
	

}
}
