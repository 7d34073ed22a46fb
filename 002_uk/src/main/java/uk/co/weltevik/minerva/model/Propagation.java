package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNCancelledException;
import uk.co.weltevik.minerva.model.corebn.CoreBNEvent;
import uk.co.weltevik.minerva.model.corebn.CoreBNJunctionTree;
import uk.co.weltevik.minerva.model.corebn.CoreBNListener;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNumberingException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.particle.MvnBlock;
import uk.co.weltevik.minerva.model.particle.ParticlePropagation;
import uk.co.weltevik.minerva.model.particle.SeriesLikelihood;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.concurrency.CancellationToken;
import uk.co.weltevik.minerva.util.concurrency.CpuMeter;
import uk.co.weltevik.minerva.util.helpers.CompatibilityMediator;
import uk.co.weltevik.minerva.util.helpers.DebugHelper;
import uk.co.weltevik.minerva.util.helpers.MemoryUsage;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaVariableException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 * Abstract propagation class with concrete subclasses for the different
 * kinds of propagation.
 * <p>
 * Concrete subclasses implement the propagateScenario method.
 */
public abstract class Propagation implements Progressable, CoreBNListener {

	/**
	 * Networks whose junction tree had no consistent state during this
	 * propagation (zero total mass). Cleared before each parallel level.
	 */
	private final List<ExtendedBN> inconsistentBNs =
		Collections.synchronizedList(new ArrayList<ExtendedBN>());

	/**
	 * Human-readable detail for the inconsistent networks of this run, shown in
	 * the user-facing error so the user can locate the offending table. Names any
	 * networks that feed the failing one's inputs.
	 */
	private String describeInconsistentNetworks() {
		// The list is copied first, because workers may still be adding to the shared synchronized
		// list.
		List<ExtendedBN> bns = new ArrayList<>(inconsistentBNs);
		if (bns.isEmpty()) {
			return " in one or more Bayesian networks. Typically an NPT row summing to zero, so no state is possible given the parents.";
		}
		StringBuilder sb = new StringBuilder();
		boolean anyFeed = false;
		for (ExtendedBN bn : bns) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append("network '").append(bn.getName().getShortDescription())
				.append("' has no consistent state");
			StringBuilder feeds = new StringBuilder();
			try {
				// Feeding networks are looked up only to enrich the message. Any failure is
				// ignored, so the real inconsistency error is always reported.
				for (Object go : model.getMessagePassingLinksForChild(bn.getId())) {
					MessagePassingLinks mpl = (MessagePassingLinks) go;
					for (int pid : mpl.getParentExtendedBNIds(bn.getId())) {
						ExtendedBN src = model.getExtendedBNList().getExtendedBN(pid);
						// The indexOf check stops a network that feeds through several links from
						// being named twice.
						if (src != null && feeds.indexOf(src.getName().getShortDescription()) < 0) {
							feeds.append(feeds.length() == 0 ? "" : ", ")
								.append(src.getName().getShortDescription());
						}
					}
				}
			} catch (Throwable ignore) {
				// diagnostic only - never let it mask the actual error
			}
			if (feeds.length() > 0) {
				sb.append(" given the inputs it receives from ").append(feeds);
				anyFeed = true;
			}
		}
		sb.append(". ");
		if (anyFeed) {
			sb.append("An input marginal has no mass where this network's table needs it: if the feeding networks were sampled under a sharp observation their population has most likely collapsed there (raise the particle count, or check the observation); otherwise an NPT row sums to zero for the observed states. The calculation was stopped and nothing was written.");
		} else {
			sb.append("Typically an NPT row summing to zero, so no state is possible given the parents.");
		}
		return ": " + sb;
	}

	protected Model model = null;

	/**
	 * Optional second source model, used as a fallback when a source network
	 * cannot be found in the working model. Null for an ordinary single-model
	 * calculation.
	 */
	protected Model marginalSourceModel = null;

	/** Set the fallback source model used to resolve source networks. */
	public void setMarginalSourceModel(Model marginalSourceModel) {
		this.marginalSourceModel = marginalSourceModel;
	}

	/**
	 * Resolves a source extended BN by id from the working model, falling back to
	 * the marginal-source model when not found. Returns null if absent from both.
	 *
	 * @param extendedBnId the source network's id
	 * @return the ExtendedBN, or null
	 */
	private ExtendedBN findSourceBN(int extendedBnId) {
		// The working model is always searched first. The fallback is used only when a separate
		// source model is set.
		try {
			return model.getExtendedBNList().getExtendedBN(extendedBnId);
		} catch (ExtendedBNNotFoundException e) {
			if (marginalSourceModel != null && marginalSourceModel != model) {
				try {
					return marginalSourceModel.getExtendedBNList().getExtendedBN(extendedBnId);
				} catch (ExtendedBNNotFoundException e1) {
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * The model whose {@link MarginalDataStore} holds the network {@code ebn}:
	 * the marginal-source model when {@code ebn} is not in the working model,
	 * otherwise the working model.
	 */
	private Model modelOwning(ExtendedBN ebn) {
		// A network held by the working model, or any network when there is no source model, maps
		// to the working model. Anything else is taken to belong to the source model.
		return model.getExtendedBNList().getExtendedBNs().contains(ebn)
			|| marginalSourceModel == null ? model : marginalSourceModel;
	}

	/** Total steps (count of BNs selected for propagation * tree structure)  */
	protected int lengthOfProgressableTask = -1;

	/** Current progress */
	protected int progress = 1;
	
	/**
	 * Flag to say when the progressable task is done
	 */
	protected boolean progressableTaskDone = false;
	
	/**
	 * Flag to indicate to background thread that it should terminate (GUI option)
	 */
	protected boolean terminateProgressableTask = false;

	/**
	 * Used to pass cancellation events to the core BNs currently running.
	 */
	protected CancellationToken cancellationToken = new CancellationToken();
	
	/** Headroom factor for the progress scale. */
	private static final double PROGRESS_BUFFER = 1.1;

	/** Progress steps per network slice in the stepped progress scale. */
	private static final int PROGRESS_SLICE_SCALE = 1000;

	/** Share of a network's slice left for the finalising pass. */
	private static final double FINALISE_RESERVE = 0.12;

	/**
	 * Per-network progress unit, installed in {@code currentUnit} for the
	 * duration of one (extended BN, scenario) propagation slice. Lets the core
	 * BN's within-tree callbacks attribute fractional progress to the BN that
	 * is being calculated on the current worker thread, even when many BNs are
	 * being scheduled concurrently.
	 */
	public static final class BNProgress {
		final String token;
		final String name;
		final int scenarioIndex;   // 0-based
		final int scenarioCount;
		/** "calculating" | "discretising" | "finalising" | "sampling" */
		volatile String phase = "calculating";
		volatile int ddIteration = 0;
		volatile int expectedIters = 0;
		volatile double convergence = 0.0;
		/**
		 * This network's share of the model bar in [0,1], advancing within the
		 * slice. Set by {@link #reportParticleProgress} for the particle engine, or
		 * derived from the discretisation phase/convergence for the other engines.
		 */
		volatile double sliceFraction = 0.0;
		/** Optional finer label for the particle phases. */
		volatile String detail = null;

		BNProgress(String token, String name, int scenarioIndex, int scenarioCount) {
			this.token = token;
			this.name = name;
			this.scenarioIndex = scenarioIndex;
			this.scenarioCount = scenarioCount;
		}
	}

	/** Networks currently being calculated, keyed by their unique unit token. */
	private final Map inFlightUnits = new ConcurrentHashMap();

	/**
	 * Whether networks in the same level (no parent/child relation) may be
	 * propagated on the shared CPU pool in parallel. Subclasses that keep state
	 * on {@code this} during propagation override it to return {@code false}.
	 */
	protected boolean allowParallelInterBN() {
		return true;
	}
	private final ThreadLocal currentUnit = new ThreadLocal();
	private final AtomicInteger unitTokenSeq = new AtomicInteger(0);
	private final AtomicInteger completedUnits = new AtomicInteger(0);
	private volatile int totalUnits = 0;
	/** Networks in the run. */
	private volatile int totalNetworks = 0;
	/** CPU threads this run will use (drives the headline). */
	private volatile int propagationThreads = 1;
	/** Set during the setup and finalise phases; null while per-BN lines show. */
	private volatile String phaseBanner = null;
	/** What this run computes, e.g. "Standard inference" (set by the engine). */
	private volatile String calcDescriptor = null;
	/** Layout line shown under the descriptor. Null until the engine sets it. */
	private volatile String calcParams = null;
	/** Wall-clock start of the progress task, for the elapsed-based estimate. */
	private volatile long taskStartMs = 0;

	protected PropagationEventGenerator propagationEventGenerator = null;

	/**
	 * Identifies a dynamic discretisation propagation.
	 */
	public static String DD_PROPAGATION = "dd";

	/**
	 * Identifies a basic (discrete) propagation.
	 */
	public static String BASIC_PROPAGATION = "basic";

	public static final boolean ONLY_PROPAGATE_MODIFIED_EXTENDEDBNS = true;
	
	/**
	 * The directory that the application is running from.
	 */
	public final static String APPLICATION_DIRECTORY = Config.getDirectoryHomeValsaFen();
	private Map inputNodeStateMap = new HashMap();
	private List inputNodesToRestore = new ArrayList();

	/** Number of monitors open - used to display warning if large number open */
	private int monitorsOpen = 0;
	private boolean calculateLogPe = false;

	protected List fullScenarioListDuringRun;

	public Propagation(Model model) {
		super();
		this.model = model;
		// Constructing a propagation clears any inconsistent-evidence flag left on the model, and
		// the model is registered to receive this propagation's events.
		model.inconsistentEvidencePropagated = false;
		propagationEventGenerator = new PropagationEventGenerator();
		this.addPropagationListener(model);
	}

	public void destroy() {
		// Default no-op.
	}

	/**
	 * Restarts data collection in the model's marginal data store, removing
	 * existing collected data for the given set of EBNs.
	 * 
	 * @param onlyModifiedBns
	 * @param specifiedExtendedBNs
	 * @return the list of ExtendedBNs that had their data store restarted
	 */
	public List restartDataCollectionStore(boolean onlyModifiedBns, List specifiedExtendedBNs) {
		return this.model.getMarginalDataStore().startDataCollection(onlyModifiedBns, specifiedExtendedBNs);
	}

	/**
	 * Provides an estimate of the amount of work need to be done for a simulation.
	 * <p>
	 * 
	 * @return an estimate of the amout of work need to be done for a simulation.
	 */
	public int getEstimatedNumberOfCalculations() {
		int numberOfCalculations = 0;

		List extendedBNs = model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBNs.size(); i++) {
			ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
			int numbOfNodes = extendedBN.getExtendedNodes().size();
			List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
			// Each network contributes nodes × connected scenarios. For example, 10 nodes with 3
			// scenarios adds 30.
			numberOfCalculations = numberOfCalculations + (numbOfNodes * scenarios.size());
		}
		return numberOfCalculations;
	}

	/**
	 * Returns null if all basic checks pass for the propagation type. Subclasses
	 * should override it as appropriate (null by default).
	 * 
	 * @return null if all basic checks pass for the propagation type or a String
	 *         describing the check that did not pass
	 */
	public String doesBasicChecksPass() {
		return null;
	}
	
	/**
	 * During a run the model may swap in a reduced scenario subset. Returns the
	 * index of {@code sc} within the FULL scenario list so that marginal
	 * stores - which are indexed by full-list position - are read/written at
	 * the correct slot. Falls back to {@code -1} when not found.
	 */
	protected int fullScenarioIndex(Scenario sc) {
		List all = (fullScenarioListDuringRun != null)
				? fullScenarioListDuringRun
				: model.getScenarioList().getScenarios();
		for (int i = 0; i < all.size(); i++) {
			// Identity is matched first. Matching by id is the fallback for cloned scenarios, and
			// -1 is returned when the scenario is in neither list.
			if (all.get(i) == sc) return i;
		}
		// In case the scenario objects are clones with equal ids.
		for (int i = 0; i < all.size(); i++) {
			if (((Scenario) all.get(i)).getId() == sc.getId()) return i;
		}
		return -1;
	}

	/**
	 * Simulate method that allows the model to overwrite its scenario list before
	 * propagating the simulation. It requires: <br>
	 * (a) the list of scenarios to simulate <br>
	 * (b) the extendedBNsToUse to simulate for.
	 * <p>
	 * The original scenario list is restored afterwards.
	 * 
	 * @param originalModel        the original model
	 * @param scenarios            the scenarios that the simulation should be
	 *                             calculated on
	 * @param extendedBNsToUse     which extended Bayesian networks will be included
	 *                             in the simulation.
	 */
	public void simulate(Model originalModel, List scenarios, List extendedBNsToUse)
			throws PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		// The scenario list is swapped only when the model is not set to use its own scenarios.
		// The finally block restores the original even if the simulation throws.
		if (!model.isPropagateUsingModelScenarios()) {
			List originalModelScenarios = model.getScenarioList().getScenarios();
			// Keep the full list so that scenario positions can be resolved against it.
			this.fullScenarioListDuringRun = originalModelScenarios;

			model.setScenarioList(scenarios);

			// regenerate NPTs that require it, except for input nodes
			for (int z = 0; z < extendedBNsToUse.size(); z++) {
				ExtendedBN originalBN = (ExtendedBN) extendedBNsToUse.get(z);
				for (int i = 0; i < originalBN.getExtendedNodes().size(); i++) {
					ExtendedNode node = (ExtendedNode) originalBN.getExtendedNodes().get(i);
					try {
						// Input nodes are skipped because they take their distribution from the
						// feeding network. Regeneration errors are swallowed here and surface
						// again during propagation.
						if (node.isNptReCalcRequired() && !node.isConnectableInputNode()) {
							originalBN.regenerateNPT(node);
						}
					} catch (Exception e) {
						// swallow, problems are picked up again within the core propagate method
					}
				}
			}

			try {
				simulate(extendedBNsToUse);
			} finally {
				// fullScenarioListDuringRun is cleared after the restore so that fullScenarioIndex
				// falls back to the live model list.
				model.setScenarioList(originalModelScenarios, true);
				this.fullScenarioListDuringRun = null;
			}

		}
		else {
			simulate(extendedBNsToUse);
		}
	}

	public void addPropagationListener(PropagationListener pl) {
		propagationEventGenerator.addPropagationListener(pl);
	}

	public void removePropagationListener(PropagationListener pl) {
		propagationEventGenerator.removePropagationListener(pl);
	}


	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
		model.inconsistentEvidencePropagated = true;
	}

	public void setupMessagePasses(MessagePassingLinks mplink, int noOfPassesToReactTo, boolean touchTable)
			throws PropagationException {

		try {
			boolean reconfigureInputNodeStates = false;
			// Only the dynamic-discretisation engine asks for the input-node state spaces to be
			// rebuilt.
			if (this instanceof DynDiscPropagation) {
				// if changing between DD or particle then must reconfigure input node state
				// spaces
				reconfigureInputNodeStates = true;
			}

			this.model.setupParameterPasses(mplink, noOfPassesToReactTo, touchTable, true, reconfigureInputNodeStates);
		} catch (ModelException e) {
			throw new PropagationException(e);
		}
	}

	/**
	 * Reverts all ExtendedBNs to their saved priors.
	 * 
	 * @param revertToSavedMarginals which saved marginals to revert to
	 * @return the minimum of the numbers returned by the ExtendedBNs (at most 100).
	 * @exception PropagationException
	 * @exception InconsistentEvidenceException
	 */
	public int revertAllExtendedBNsToSavedMarginals(int revertToSavedMarginals)
			throws PropagationException, InconsistentEvidenceException {
		try {
			// The minimum starts at 100, so the result is never above 100 even when every network
			// reports more.
			int min = 100;
			List extendedBNs = model.getExtendedBNList().getExtendedBNs();
			for (int i = 0; i < extendedBNs.size(); i++) {
				ExtendedBN ebn = (ExtendedBN) extendedBNs.get(i);
				int numb = ebn.revertToSavedPriors(revertToSavedMarginals);
				if (numb < min) {
					min = numb;
				}
			}
			return min;
		} catch (ExtendedBNException e) {
			throw new PropagationException(e);
		}
	}

	/**
	 * Rolls back all extended BN's cores.
	 * <p>
	 * 
	 * @exception ExtendedBNException
	 * @throws InconsistentEvidenceException 
	 */
	public void rollBackCores() throws ExtendedBNException, InconsistentEvidenceException {
		List extendedBNs = model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBNs.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) extendedBNs.get(i);
			ebn.rollBackCores();
		}
	}

	/**
	 * No-op.
	 */
	public void simulateCheckPoint() {
	}

	/**
	 * Checks for a large number of open monitors where required.
	 * <p>
	 * The method is run for each propagation in case the number of monitors open
	 * changes. The user is asked when more than thirty are open and the check is
	 * enabled; the answer decides whether the check stays enabled.
	 */
	private void checkMonitorsOpen() {
		// The monitor check is skipped entirely while any of these modes is on.
		if (((this.model == null) || (!this.model.EM_ON)) && ((this.model == null) || (!this.model.SMA))
				&& (!Model.HID_ON) && (!Model.VOI_ON) && ((this.model == null) || (!this.model.convolutionCalculationOn))) {
			monitorsOpen = CompatibilityMediator.getOpenMonitorCount();
			// The dialog appears only above 30 open monitors and while the check is enabled.
			// Answering anything other than 0 turns the check off for later runs.
			if (monitorsOpen > 30 && Model.checkMonitorsOpen) {
				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
				int returned = jOptionHandler.showOptionDialog(
						CompatibilityMediator.getTopComponent(), "The display of each risk graph demands additional cpu time, which may greatly exceed\n the computation time of the model. Closing risk graphs will result in faster calculations.\n\nTo view this message on every calculation choose Yes, otherwise choose No.",
						"More than ten risk graphs open", 0, 1,
						null, null, null);
				if (returned == 0) {
					Model.checkMonitorsOpen = true;
				} else {
					Model.checkMonitorsOpen = false;
				}
			}
		}
	}

	/**
	 * Should be called when the whole business of changing scenario, messagePass,
	 * checking etc has been done and propagation can commence.
	 * <p>
	 * The method processes extended Bayesian networks in order of message passing
	 * dependency and within each one processes the scenarios found for that
	 * extended Bayesian network.
	 * 
	 * @param extendedBNsToUse     which EBNs in model will be propagated
	 */
	public void simulate(List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		
		// The global cancel request is cleared first, so that a cancel left over from an earlier
		// run does not stop this one immediately.
		CoreBNJunctionTree.setCancelRequested(false);
		try {
			// Every core in the model is given this run's cancellation token and the model's
			// calculation flags, not just the networks being run. Failures here are swallowed so
			// that wiring can never block a calculation.
			List _ebnsForToken = model.getExtendedBNList().getExtendedBNs();
			for (int _i = 0; _i < _ebnsForToken.size(); _i++) {
				CoreBN _cbn = ((ExtendedBN) _ebnsForToken.get(_i)).getConnBN();
				if (_cbn != null) {
					_cbn.setCancellationToken(cancellationToken);
					// Relay the model's calculation flags to the core.
					_cbn.setEmOn(model != null && model.EM_ON);
					_cbn.setImpJtOn(model != null && model.impJTOn);
					_cbn.setEmDscNames(model != null ? model.emDscNames : null);
				}
			}
		} catch (Exception _swallow) {
			// Best-effort: never let a wiring error interrupt a simulation.
		}
		
		// check memory and open monitors once before simulation begins
		this.checkMemory(false);
		if (Environment.isGuiMode()) {
			this.checkMonitorsOpen();
		}
		List propagatedExtendedBNs = new ArrayList();
		List storeRestartedEBNs = new ArrayList();
		try {
			// Setup phase begins here: show a banner.
			setPhaseBanner("Preparing model…");
			createInputNodeStateMap(extendedBNsToUse);
			addCoreBNListeners();
			calculateLengthOfProgressableTask(extendedBNsToUse);

			/* Ok fire up the propagation started event */
			propagationEventGenerator.fireSimulationStarted(this);
			// Only stores of modified networks among those being run are restarted. This restarted
			// list is what the failure paths report to fireSimulationFinished.
			storeRestartedEBNs = this.restartDataCollectionStore(true, extendedBNsToUse);

			List orderedBNs = null;
			// A single network needs no ordering pass.
			if (extendedBNsToUse.size() == 1) {
				orderedBNs = extendedBNsToUse;
			} else {
				orderedBNs = getOrderedExtendedBNs(extendedBNsToUse);
			}

			ScenarioList modelScenarios = model.getScenarioList();

			/* Work out the maximum number of scenarios possible for the entire tree */
			int maxNumberOfScenarios = 0;
			Map ebnScenarioCountMap = new HashMap();
			for (int i = 0; i < orderedBNs.size(); i++) {
				ExtendedBN bn = (ExtendedBN) orderedBNs.get(i);
				int noOfScen = modelScenarios.getScenariosConnectedToExtendedBN(bn.getId()).size();
				ebnScenarioCountMap.put(bn.getId(), Integer.valueOf(noOfScen));
				maxNumberOfScenarios = maxNumberOfScenarios + noOfScen;
			}
			// begin a fresh stepped progress task: one progress unit per (network,
			// scenario).
			initProgressUnits(maxNumberOfScenarios, orderedBNs.size());

			// Compose the setup headline shown while junction trees are built.
			StringBuilder prep = new StringBuilder("Preparing model…");
			prep.append('\n')
			    .append(orderedBNs.size())
			    .append(orderedBNs.size() == 1 ? " network" : " networks")
			    .append(" · ")
			    .append(maxNumberOfScenarios)
			    .append(maxNumberOfScenarios == 1 ? " calculation" : " calculations");
			if (propagationThreads > 1) {
				prep.append(" · ").append(propagationThreads).append(" threads");
			}
			prep.append("\nBuilding junction trees…");
			setPhaseBanner(prep.toString());

			// Group networks into dependency levels; the flattened level order is
			// still a valid topological order.
			final List interBNLevels = buildInterBNLevels(orderedBNs);
			// Fan out only when allowed and some level holds more than one network.
			boolean useParallelInterBN = false;
			if (allowParallelInterBN()) {
				for (int i = 0; i < interBNLevels.size(); i++) {
					if (((List) interBNLevels.get(i)).size() > 1) {
						useParallelInterBN = true;
						break;
					}
				}
			}

			/* special note: the order of looping is critical */
			int scenarioCounter = 0;
			// The scenario index is the outer loop and the levels are the inner loop. For each
			// scenario position, every level runs in dependency order, so a child's input
			// marginals for scenario k are written by its parents before the child reads slot k.
			while (scenarioCounter < maxNumberOfScenarios) {
				// check for termination requested
				if (terminateProgressableTask) {
					this.removeCoreBNListeners();
					progressableTaskDone = true;
					// Reverse what we've done so far so that the model is as we found it
					this.rollBackCores();
					/* notify propagation finished and ensure unwound */
					propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
					throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
				}

				for (int li = 0; li < interBNLevels.size(); li++) {
					List level = (List) interBNLevels.get(li);
					// A copy is needed because the lambdas below can capture only effectively
					// final locals, and scenarioCounter changes each pass.
					int sc = scenarioCounter; // effectively final for the tasks below
					// The fan-out happens only for levels with two or more networks. A
					// single-network level takes the sequential branch even when parallel
					// scheduling is on.
					if (useParallelInterBN && level.size() > 1) {
						// Shared error capture: the first worker that records an
						// inconsistent-evidence ModelException wins; later ones are dropped.
						final AtomicReference<ModelException> parallelModelError = new AtomicReference<>();
						// Cleared per parallel level so that describeInconsistentNetworks reports
						// only the networks that failed in this level.
						inconsistentBNs.clear();
						// Snapshot of each network's warning counter before the level runs.
						// Afterwards, a counter that has risen identifies a network that hit
						// inconsistent evidence even when processOneBN did not add it to
						// inconsistentBNs.
						final double[] ieBefore = new double[level.size()];
						for (int j = 0; j < level.size(); j++) {
							ieBefore[j] = ((ExtendedBN) level.get(j)).inconsistentEvidenceWarningGivenCounter;
						}
						// One fan-out for the whole level: networks within a level do
						// not depend on each other.
						final List extendedBNsToUseFinal = extendedBNsToUse;
						// Workers add to this shared list at the same time, so it is wrapped. Both
						// the wrapper and the plain list write into the same propagatedExtendedBNs
						// object.
						final List propagatedFinal = Collections.synchronizedList(propagatedExtendedBNs);
						// Only the first throwable is kept. Later worker failures are printed to
						// the error log but not rethrown.
						final AtomicReference firstTaskError = new AtomicReference<>();
						final List tasks = new ArrayList(level.size());
						for (int j = 0; j < level.size(); j++) {
							final ExtendedBN ebn = (ExtendedBN) level.get(j);
							final int numSc = ((Integer) ebnScenarioCountMap.get(ebn.getId())).intValue();
							tasks.add(CpuMeter.bind(() -> {
								// A worker that starts after a cancel does nothing and returns.
								// The cancel itself is then handled by the termination check at
								// the top of the next scenario pass.
								if (!terminateProgressableTask) {
									try {
										processOneBN(ebn, sc, numSc, extendedBNsToUseFinal, propagatedFinal, parallelModelError);
									} catch (Throwable t) {
										t.printStackTrace(Logger.err());
										firstTaskError.compareAndSet(null, t);
									}
								}
								return null;
							}));
						}
						try {
							// invokeAll blocks until every task has finished. Errors are therefore
							// examined only after the whole level is done, never while siblings
							// are still running.
							CoreBNJunctionTree.getPool().invokeAll(tasks);
						} catch (Exception poolException) {
							// The thread's interrupt flag is restored before the interruption is
							// turned into a termination, so callers further up can still see it.
							if (poolException instanceof InterruptedException) {
								Thread.currentThread().interrupt();
								throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
							} else if (poolException instanceof RuntimeException) {
								throw (RuntimeException) poolException;
							} else {
								throw new PropagationException(poolException.toString());
							}
						}
						// Workers skipped after a cancel leave networks uncalculated, so the run
						// stops here rather than going on to report success.
						if (terminateProgressableTask) {
							this.removeCoreBNListeners();
							progressableTaskDone = true;
							this.rollBackCores();
							propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
							throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
						}
						// The first worker error is remapped so that callers see the same checked
						// exceptions the sequential path throws. A core cancellation becomes
						// PropagationTerminatedException.
						Throwable workerError = (Throwable) firstTaskError.get();
						if (workerError != null) {
							// Re-map the raw throwable onto the checked-exception
							// surface used by the sequential path.
							if (workerError instanceof PropagationTerminatedException) throw (PropagationTerminatedException) workerError;
							if (workerError instanceof CoreBNCancelledException) throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
							if (workerError instanceof Error) throw (Error) workerError;
							if (workerError instanceof InconsistentEvidenceException) throw (InconsistentEvidenceException) workerError;
							if (workerError instanceof MinervaVariableException) throw new PropagationException(workerError.toString());
							if (workerError instanceof MinervaRangeException) throw new PropagationException(workerError.toString());
							if (workerError instanceof NPTGeneratorInsufficientStateRangeException) throw new PropagationException(workerError.toString());
							if (workerError instanceof NPTGeneratorException) throw new PropagationException(workerError.toString());
							throw new PropagationException(workerError.toString());
						}
						ModelException capturedError = parallelModelError.get();
						// In parallel mode the workers do not show dialogs. A single dialog is
						// shown here after the whole level has finished, and only in GUI mode.
						if (capturedError != null && Environment.isGuiMode()) {
							JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
							jOptionHandler.showMessageDialog(
									Logger.getTopLevelComponent(),
									"Inconsistent evidence in one or more Bayesian networks.\n\nWe recommend you determine and withdraw the inconsistent evidence.\n",
									"Inconsistent evidence",
									0);
						}
						// The flag is reset before throwing, so a later simulate call on the same
						// model does not start out already marked inconsistent.
						if (model.inconsistentEvidencePropagated) {
							// Abandon the whole propagation, as the sequential path does.
							model.inconsistentEvidencePropagated = false;
							for (int j = 0; j < level.size(); j++) {
								ExtendedBN lb = (ExtendedBN) level.get(j);
								// A network is added only if its warning counter rose during this
								// level and it is not already listed. This keeps each name to one
								// entry in the message.
								if (lb.inconsistentEvidenceWarningGivenCounter > ieBefore[j]
										&& !inconsistentBNs.contains(lb)) {
									inconsistentBNs.add(lb);
								}
							}
							String where = describeInconsistentNetworks();
							if (!model.quietInconsistentEvidence) {
								Logger.err().println("Propagation abandoned: inconsistent evidence (parallel path)" + where);
							}
							throw new InconsistentEvidenceException("Inconsistent evidence" + where);
						}
					} else {
						for (int j = 0; j < level.size(); j++) {
							final ExtendedBN extendedBN = (ExtendedBN) level.get(j);
							// re-check between networks so a cancel stops promptly
							if (terminateProgressableTask) {
								this.removeCoreBNListeners();
								progressableTaskDone = true;
								this.rollBackCores();
								propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
								throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
							}
							final int numSc = ((Integer) ebnScenarioCountMap.get(extendedBN.getId())).intValue();
							processOneBN(extendedBN, sc, numSc, extendedBNsToUse, propagatedExtendedBNs, null);
							// Sequential mode stops at the first network that raised the flag. It
							// names that network directly instead of using
							// describeInconsistentNetworks.
							if (model.inconsistentEvidencePropagated) {
								if (!model.quietInconsistentEvidence) {
									Logger.err().println("Propagation abandoned: inconsistent evidence in " + extendedBN.getName().getShortDescription() + " [" + extendedBN.getId() + "] (sequential path). Typically an NPT row summing to zero, so no state is possible given the parents.");
								}
								model.inconsistentEvidencePropagated = false;
								throw new InconsistentEvidenceException("Inconsistent evidence in Bayesian network "
										+ extendedBN.getName().getShortDescription() + " [" + extendedBN.getId() + "]. Typically an NPT row summing to zero, so no state is possible given the parents.");
							}
						}
					}
				}

				scenarioCounter = scenarioCounter + 1;
				// now recheck the memory
				this.checkMemory(true);
			}
			// Finalising phase: show a neutral banner.
			StringBuilder done = new StringBuilder("Calculation complete");
			done.append('\n').append(totalNetworks).append(totalNetworks == 1 ? " network" : " networks")
			    .append(" · ").append(totalUnits).append(totalUnits == 1 ? " calculation" : " calculations");
			setPhaseBanner(done.toString());
			// Success is reported with the networks actually propagated. The failure paths report
			// the restarted stores instead.
			propagationEventGenerator.fireSimulationFinished(this, true, propagatedExtendedBNs);
			this.removeCoreBNListeners();
			// Continuous input nodes get back the states they had before the run, as captured by
			// createInputNodeStateMap at the start.
			this.restoreInputNodeStateMap(extendedBNsToUse);
			progressableTaskDone = true;
		} catch (InconsistentEvidenceException iee) {
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			// The failure event fires before the rollback. A rollback failure is swallowed so that
			// the inconsistent-evidence exception is always the one that reaches the caller.
			try {
				this.rollBackCores();
			} catch (Throwable ignore) {
				// Best-effort revert on failure; never mask the original cause.
			}
			throw iee;
		} catch (ExtendedBNException e) {
			e.printStackTrace(Logger.err());
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			try {
				this.rollBackCores();
			} catch (Throwable ignore) {
				// Best-effort revert on failure; never mask the original cause.
			}
			throw new PropagationException(e);
		} catch (MinervaVariableException e) {
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			throw new PropagationException(e);
		} catch (MinervaRangeException e) {
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			throw new PropagationException(e);
		} catch (NPTGeneratorInsufficientStateRangeException e) {
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			throw new PropagationException(e);
		} catch (NPTGeneratorException e) {
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			throw new PropagationException(e);
		} catch (PropagationTerminatedException pte) {
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			throw pte;
		} catch (CoreBNCancelledException cce) {
			// A core BN's cancellation token fired mid-calculation (user cancel).
			this.progressableTaskDone = true;
			try {
				this.removeCoreBNListeners();
				this.rollBackCores();
			} catch (Throwable ignore) {
			}
			propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
			throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
		}
	}

	/**
	 * Before this extendedBN is propagated, make sure that any nodes which are fed
	 * by constant message passing links receive the marginals of their source node
	 * for the current scenario.
	 * 
	 * @param extendedBN      the extendedBN about to be propagated
	 * @param scenarioCounter the index of the scenario being propagated
	 * @exception ExtendedBNException occurs when there is a core BN error or where
	 *                                the nodes associated with the extendedBN cannot
	 *                                be retrieved.
	 */
	private void ensureNodesHaveReceivedConstantValues(ExtendedBN extendedBN, int scenarioCounter)
			throws ExtendedBNException {
		// for the current BN find all the feeds into it
		List mplinksToThisEBN = model.getMessagePassingLinksForChild(extendedBN.getId());
		for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
			MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);
			List links = mplinks.getLinks();
			for (int j = 0; j < links.size(); j++) {
				if (links.get(j) instanceof ConstantMessagePassingLink) {
					ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink) links.get(j);
					if (cmpl.getChildExtendedBNId() == extendedBN.getId()) {
						// find the extended node in the current bn that is receiving marginals
						ExtendedNode childNode = extendedBN.getExtendedNode(cmpl.getChildExtendedNodeId());
						// look up the parent extendedNode to find the data
						ExtendedBN parentBN = findSourceBN(cmpl.getParentExtendedBNId());
						// A missing source network leaves the input at its prior and moves on to
						// the next link, rather than failing the propagation.
						if (parentBN == null) {
							// Source network absent from both models: leave the input at
							// its declared value rather than abort the propagation.
							Logger.log("Input node \"" + childNode.getConnNodeId() + "\" in EBN \"" + extendedBN.getName().getShortDescription() + "\" did NOT receive its constant - source network " + cmpl.getParentExtendedBNId() + " is not in this calculation. It keeps its prior.");
							continue;
						}
						ExtendedNode parentNode = parentBN.getExtendedNode(cmpl.getParentExtendedNodeId());

						// now acquire the marginal data for the source node
						MarginalDataItemList mdil = modelOwning(parentBN).getMarginalDataStore().getMarginalDataItemListForNode(parentBN, parentNode);

						// When the source has no item at position scenarioCounter the input keeps
						// its prior, as for a missing source network.
						if (scenarioCounter >= mdil.getMarginalDataItems().size()) {
							Logger.log("Input node \"" + childNode.getConnNodeId() + "\" in EBN \"" + extendedBN.getName().getShortDescription() + "\" did NOT receive its constant - source network " + cmpl.getParentExtendedBNId() + " has no data for this scenario. It keeps its prior.");
							continue;
						}
						MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);
						// check is not inconsistent evidence
						if (!mdi.dataset.getName().getShortDescription().equalsIgnoreCase("(Inconsistant Evidence)")) {
							DataSet ds = mdi.getDataset();
							if (!(ds.getDataPoints().isEmpty())) {
								// Construct ENE and apply to current child Enode
								ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(parentNode, ds);
								// Set the messagePassing parameter pass on extendNode
								MessagePassingParameters mpp = new MessagePassingParameters(extendedBN, parentBN, childNode,
										parentNode, this.model, cmpl);
								childNode.getMessagePassingParameters().add(mpp);
								childNode.setupActionForMarginalsChangedEvent(1, true, false, true, true, extendedBN);
								childNode.extendedNodeMarginalsChanged(exNodeEvent, true);
								// Setting the flag back to false lets the next scenario pass pick
								// this input up again.
								childNode.setInputNodeReceivedMarginals(false); // must set so that can be picked up in
																				// next loop
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Similar to ensureNodesHaveReceivedConstantValues.
	 * <p>
	 * Before this extendedBN is propagated, make sure that any nodes which are fed
	 * marginals from parent network nodes have marginals set.
	 * <p>
	 * 
	 * @param model           the model holding the message passing links
	 * @param extendedBN      the extendedBN about to be propagated
	 * @param scenarioCounter the index of the scenario being propagated
	 * @exception ExtendedBNException occurs when there is a core BN error or where
	 *                                the nodes associated with the extendedBN cannot
	 *                                be retrieved.
	 */
	private void ensureInputNodesHaveReceivedMarginals(Model model, ExtendedBN extendedBN, int scenarioCounter)
			throws ExtendedBNException {
		// for the current BN find all the feeds into it
		List mplinksToThisEBN = model.getMessagePassingLinksForChild(extendedBN.getId());
		List inputNodes = extendedBN.getInputNodes();
		for (int i = 0; i < inputNodes.size(); i++) {
			ExtendedNode inputNodeX = (ExtendedNode) inputNodes.get(i);
			// find in the mplinks to this BN the link whose child is the current
			// inputNode; its parent bn id and extNodeid give the output node.
			ExtendedBN outputBN = null;
			ExtendedNode outputNode = null;
			// which model owns the source network
			Model outputModel = model;
			boolean fedByConstantLink = false;
			// Constant links are only noted here. Those inputs are fed by
			// ensureNodesHaveReceivedConstantValues, and the flag keeps them out of the warning.
			for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
				MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);
				mplinks.startIterator();
				while (mplinks.next()) {
					if (mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
						if (mplinks.getIterationChildExtendedBNId() == extendedBN.getId()
								&& mplinks.getIterationChildExtendedNodeId() == inputNodeX.getId()) {
							fedByConstantLink = true;
						}
						continue;
					}
					int listenerExtBnId = mplinks.getIterationChildExtendedBNId();
					if (listenerExtBnId == extendedBN.getId()) { // is the listener bn, extendedBnId
						int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();
						if (listenerExtNodeId == inputNodeX.getId()) { // is the listener node, extendedNode
							// what is the id of the sender
							int senderExtBnId = mplinks.getIterationParentExtendedBNId();
							ExtendedBN sourceBN = findSourceBN(senderExtBnId);
							if (sourceBN == null) {
								// source network not resolvable: try the next feed.
								continue;
							}
							int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
							ExtendedNode sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);
							outputNode = sourceNode;
							outputBN = sourceBN;
							outputModel = modelOwning(sourceBN);
							break;
						}
					}
				}
				// The first resolvable feed wins. Any further links into the same input node are
				// ignored.
				if (outputNode != null) {
					break;
				}
			}
			// now acquire the marginal data for the output node
			boolean printWarningMessage = false;
			if (outputNode != null) {
				try {
					MarginalDataItemList mdil = outputModel.getMarginalDataStore().getMarginalDataItemListForNode(outputBN, outputNode);

					MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);
					// check is not inconsistent evidence
					if (!mdi.dataset.getName().getShortDescription().equalsIgnoreCase("(Inconsistant Evidence)")) {
						DataSet ds = mdi.getDataset();
						if (!(ds.getDataPoints().isEmpty())) {
							// Construct ENE and apply to current child Enode
							ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(inputNodeX, ds);
							inputNodeX.setupActionForMarginalsChangedEvent(1, true, false, true, false, extendedBN);
							inputNodeX.extendedNodeMarginalsChanged(exNodeEvent, true);
							inputNodeX.setInputNodeReceivedMarginals(false); // must set so that can be picked up in
																				// next loop
						} else {
							printWarningMessage = true;
						}
					}
				} catch (IndexOutOfBoundsException aioobe) {
					printWarningMessage = true;
				}
			} else {
				printWarningMessage = true;
			}
			// The warning is skipped for inputs fed by a constant link, because their value
			// arrives through the separate constant pass.
			if (printWarningMessage && !fedByConstantLink) {
				// surface which input node kept its prior
				Logger.err().println("Input node \"" + inputNodeX.getName().getShortDescription() + "\" in EBN \"" + extendedBN.getName().getShortDescription() + "\" did NOT receive its marginals" + (outputNode == null ? " - no source output node resolved for it." : " - source \"" + outputNode.getName().getShortDescription() + "\" has no marginal data in this calculation.") + " It keeps its prior.");
			}
		}
	}

	/**
	 * Adds the necessary information to setup message passing, then propagates
	 * through the nodes.
	 * <p>
	 * 
	 * @param mplink         - message passing links
	 * @param extendedBN     - the extended BN to propagate through.
	 * @param scenario       - the scenario to propagate.
	 * @throws InconsistentEvidenceException
	 */
	private void propagateMessagePassingLinks(MessagePassingLinks mplink, ExtendedBN extendedBN, Scenario scenario)
			throws PropagationException, InconsistentEvidenceException, ExtendedBNException, PropagationTerminatedException {
		try {
			List extendedBNList = new ArrayList();
			extendedBNList.add(extendedBN);
			boolean reconfigureInputNodeStates = false;
			// Parameter passes for a single propagation are set up without touching the input node
			// state spaces.
			model.setupParameterPasses(mplink, 1, true, false, reconfigureInputNodeStates);
			this.propagateScenario(extendedBNList, scenario, true, 1);
		} catch (ModelException e) {
			throw new PropagationException(e);
		}
	}

	/**
	 * Partitions the ordered extended BNs into dependency levels for inter-BN
	 * parallelism: every extended BN sits one level below the deepest of its
	 * resolvable parent BNs, so no BN depends on anything in its own level.
	 * <p>
	 * Dependencies on networks that cannot be resolved in the working model are
	 * ignored.
	 *
	 * @param orderedBNs the topologically ordered networks to run
	 * @return a list of levels (lists), in run order
	 */
	private List buildInterBNLevels(List orderedBNs) {
		// id -> depth, so each parent can be looked up while scanning the order.
		Map depthMap = new HashMap();
		List levels = new ArrayList();
		for (int i = 0; i < orderedBNs.size(); i++) {
			ExtendedBN bn = (ExtendedBN) orderedBNs.get(i);
			// The networks arrive in topological order, but computeInterBNDepth recurses into
			// parents anyway, so the depth is right even if a parent appears later in the list.
			int depth = computeInterBNDepth(bn, depthMap);
			// The levels list grows on demand. For example, a first network at depth 2 creates
			// empty levels 0 and 1, and those are filled by later networks or stay empty. An empty
			// level runs nothing.
			while (levels.size() <= depth) {
				levels.add(new ArrayList());
			}
			((List) levels.get(depth)).add(bn);
		}
		return levels;
	}

	/**
	 * The parent networks whose marginals feed a child network, resolved through
	 * the message passing links into the child. Parents that cannot be resolved
	 * in the working model are ignored.
	 *
	 * @param bn a child extended BN
	 * @return its resolvable parent extended BNs, deduplicated
	 */
	private List resolvableParentBNs(ExtendedBN bn) {
		Set found = new LinkedHashSet();
		try {
			List links = model.getMessagePassingLinksForChild(bn.getId());
			for (int i = 0; i < links.size(); i++) {
				MessagePassingLinks link = (MessagePassingLinks) links.get(i);
				int[] parentIds = link.getParentExtendedBNIds(bn.getId());
				for (int j = 0; j < parentIds.length; j++) {
					try {
						found.add(model.getExtendedBNList().getExtendedBN(parentIds[j]));
					} catch (ExtendedBNNotFoundException unresolvable) {
						// not in the working model - ignored
					}
				}
			}
		}
		catch (RuntimeException ex) {
			// Depth computation is scheduling metadata; a network whose parents
			// cannot be resolved is treated as topmost.
			Logger.err().println("Could not resolve parent BNs of " + bn.getName().getShortDescription() + ": " + ex);
		}
		return new ArrayList(found);
	}

	/** Sentinel marking a BN whose depth is currently being computed (cycle guard). */
	private static final Integer DEPTH_IN_PROGRESS = Integer.valueOf(-1);

	/**
	 * A BN's dependency depth: one more than the deepest of its resolvable
	 * parents. Throws an IllegalStateException when a dependency cycle is found.
	 */
	private int computeInterBNDepth(ExtendedBN bn, Map depthMap) {
		return computeInterBNDepth(bn, depthMap, new ArrayList());
	}

	/**
	 * Depth-first walk with a memo map. DEPTH_IN_PROGRESS marks a network whose parents are still
	 * being visited, so meeting that mark again means the walk has come back round to a network on
	 * the current path. That is a dependency cycle.
	 */
	private int computeInterBNDepth(ExtendedBN bn, Map depthMap, List path) {
		Integer cached = (Integer) depthMap.get(bn.getId());
		if (cached != null) {
			// A negative cached value can only be the in-progress sentinel. Finished depths are
			// always 0 or more, because the smallest depth is -1 + 1.
			if (cached.intValue() < 0) {
				path.add(bn.getName().getShortDescription());
				// The path holds the names from the start of the walk down to here. A set of one
				// distinct name means the network reached itself directly, which gets its own
				// message.
				Set<Object> distinct = new LinkedHashSet<>(path);
				if (distinct.size() <= 1) {
					// the network depends on itself
					throw new IllegalStateException(
						"Cross-network dependency cycle: " + bn.getName().getShortDescription()
						+ " would have to be calculated before itself. A One-way or statistic link runs between networks that are Combined into one calculation (directly or through other Combined links). Make that link Combined, make the Combined links between those networks One-way, or set the cross-network mode to \"Nothing combined\".");
				}
				throw new IllegalStateException(
					"Cross-network dependency cycle: the networks " + new ArrayList(distinct) + " depend on each other in a loop, so there is no order in which to calculate them. This can happen when a network pinned to a different engine sits between networks that are Combined into one calculation (pin it to the same engine), or when a One-way link runs between networks that other Combined links already combine (make it Combined, or make those links One-way). Setting the cross-network mode to \"Nothing combined\" also clears it.");
			}
			return cached.intValue();
		}
		// The sentinel must be stored before the parents are visited. Otherwise a cycle would
		// recurse without end instead of being caught above.
		depthMap.put(bn.getId(), DEPTH_IN_PROGRESS);
		path.add(bn.getName().getShortDescription());
		List parents = resolvableParentBNs(bn);
		int maxParentDepth = -1;
		for (int i = 0; i < parents.size(); i++) {
			int pd = computeInterBNDepth((ExtendedBN) parents.get(i), depthMap, path);
			if (pd > maxParentDepth) {
				maxParentDepth = pd;
			}
		}
		// The name is popped on the way back up, so the path only ever lists the chain that is
		// currently open. Sibling branches do not leak into the cycle message.
		path.remove(path.size() - 1);
		// A network with no resolvable parents gets -1 + 1 = 0, the top level. A network whose
		// deepest parent is at depth 2 lands at depth 3.
		int depth = maxParentDepth + 1;
		depthMap.put(bn.getId(), depth);
		return depth;
	}

	/**
	 * Propagates one extended Bayesian network for one scenario. Either invoked
	 * directly from the outer loop (sequential scheduling) or submitted to the
	 * shared CPU pool for a whole level (parallel scheduling).
	 *
	 * <p>
	 * Parallel callers pass a synchronized list as {@code propagatedExtendedBNs}
	 * and an {@link AtomicReference} as {@code parallelModelErrorHolder} so the
	 * first worker's inconsistent-evidence error wins. Sequential callers pass
	 * {@code null} for {@code parallelModelErrorHolder}.
	 */
	private void processOneBN(ExtendedBN extendedBN,
			int scenarioCounter,
			int numberOfScenariosForEBN,
			List extendedBNsToUse,
			List propagatedExtendedBNs,
			AtomicReference parallelModelErrorHolder)
			throws MinervaVariableException, InconsistentEvidenceException,
			ExtendedBNException, MinervaRangeException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException,
			PropagationException, PropagationTerminatedException {
		// Networks not selected for this run are skipped. A null selection list means no
		// filtering.
		if (extendedBNsToUse != null && !extendedBNsToUse.contains(extendedBN) ) {
				return;
		}
		// this network has no scenario at this position
		if (scenarioCounter >= numberOfScenariosForEBN) {
			return;
		}
		// Reset per-thread event list so any fires from this slice are scoped.
		model.clearFireUpExtendedNodeEventForThread();
		// beginUnit must pair with the endUnit in finally. Otherwise the unit would stay in
		// inFlightUnits and its fraction would keep counting toward progress.
		beginUnit(extendedBN, scenarioCounter, numberOfScenariosForEBN);
		try {
			// make sure input nodes fed by other networks have received their marginals
			ensureInputNodesHaveReceivedMarginals(model, extendedBN, scenarioCounter);

			ensureNodesHaveReceivedConstantValues(extendedBN, scenarioCounter);

			List mpLinksList = model.getSequentialMessagePassingLinksOfInitialParent(new ArrayList(),
					new Integer(extendedBN.getId()), new HashSet());

			List scenariosForBN = this.model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
			Scenario scenario = (Scenario) scenariosForBN.get(scenarioCounter);

			// Parallel workers regenerate NPTs only for their own network. Touching other
			// networks' nodes here would race with sibling workers.
			if (parallelModelErrorHolder != null) {
				// parallel mode: only recalculate the NPTs of the current network
				calculateNPTSforCurrentBN(scenario, extendedBN);
			} else {
				calculateNPTSforNodes(scenario, model.getExtendedBNList(), extendedBN);
			}
			Map expressionVariableNodes = setupExpressionVariableNodesFromScenario(scenario,
					model.getExtendedBNList(), extendedBN);

			applyExpressionVariablesToNodes(expressionVariableNodes);

			// Series and multivariate-normal networks can only be calculated by the
			// particle engine.
			if (!(this instanceof ParticlePropagation)
					&& (SeriesLikelihood.hasSeries(extendedBN)
							|| MvnBlock.hasPublic(extendedBN))) {
				// Networks with series or multivariate-normal content are rejected on every engine
				// except the particle one, before any core work is done.
				throw new PropagationException("“" + extendedBN.getName().getShortDescription()
						+ "” is a time-series, multivariate normal, factor model or Normal mixture network: it is calculated with the particle engine (FABRIC), not dynamic discretisation.");
			}

			// Bring the core up to date before propagating, materialising any
			// pending draws first.
			if (compilesCoreBeforePropagate(extendedBN)) {
				this.model.materialisePendingDraws(extendedBN.getId());
				extendedBN.reinitialise(this.model.isFireUpExtendedNodeEvent());
			}
			extendedBN.getConnBN().setEndOfDDIter(true);
			extendedBN.setRecordLogPE(calculateLogPe);

			// With no sequential links from this network it is propagated on its own. Otherwise
			// the links are joined and parameter passes are set up first.
			if (mpLinksList.size() == 0) {
				propagateStandAlone(extendedBN, 1, scenario);
			} else {
				MessagePassingLinks joinedLink = MessagePassingLinks.joinLinks(mpLinksList);
				propagateMessagePassingLinks(joinedLink, extendedBN, scenario);
			}

			// Store the log of P(e) for this network under the scenario; in parallel
			// mode the scenario may be shared between workers.
			if (parallelModelErrorHolder != null) {
				// Different workers can share a Scenario object, so writes to it are serialised on
				// the scenario.
				synchronized (scenario) {
					if (calculateLogPe) {
						scenario.setLogProbabilityEvidence(extendedBN.getConnID(),
								extendedBN.getLogPE());
					} else {
						scenario.setLogProbabilityEvidence(extendedBN.getConnID(), null);
					}
				}
			} else if (calculateLogPe) {
				scenario.setLogProbabilityEvidence(extendedBN.getConnID(), extendedBN.getLogPE());
			} else {
				scenario.setLogProbabilityEvidence(extendedBN.getConnID(), null);
			}
			// Recording is switched off after each slice, so a later propagation of this network
			// does not keep recording unless asked to.
			extendedBN.setRecordLogPE(false);

			propagatedExtendedBNs.add(extendedBN);
		} catch (ModelException e) {
			// Inconsistent evidence: flag it on the model; the popup is suppressed
			// under the "quiet inconsistent evidence" model property.
			model.inconsistentEvidencePropagated = true;
			inconsistentBNs.add(extendedBN);
			if (!model.quietInconsistentEvidence) {
				model.getErrors()
						.add("Inconsistent evidence in network " + extendedBN.getName() + ". We recommend you determine and withdraw the inconsistent evidence.");
			}
			progressableTaskDone = true;
			String msg = "Inconsistent evidence in risk object. We recommend you determine and withdraw the inconsistent evidence.";
			extendedBN.addModificationLogItem(new NameDescription(msg, msg));
			// In quiet mode the error is recorded in the modification log but nothing is shown or
			// stored in the error holder. The caller's flag check still abandons the run.
			if (model.quietInconsistentEvidence) {
				return;
			}
			if (parallelModelErrorHolder != null) {
				// first compareAndSet wins; reported after invokeAll
				parallelModelErrorHolder.compareAndSet(null, e);
			} else {
				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
				jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(),
						"Inconsistent evidence in Bayesian network " + extendedBN.getName()
						+ "\n\nWe recommend you determine and withdraw the inconsistent evidence.\n",
						"Inconsistent evidence", 0);
			}
		} finally {
			endUnit();
		}
	}

	/**
	 * Creates a list of ExtendedBNs ordered so that parent BNs come before their
	 * children. Throws an IllegalStateException when the networks form a cycle.
	 * <p>
	 *
	 * @return a list of ExtendedBNs ordered so that parent BNs come before their
	 *         children.
	 * @exception ExtendedBNNotFoundException occurs when an ExtendedBN cannot be
	 *                                        found in the extendedBNList.
	 *
	 */
	private List getOrderedExtendedBNs(List ExtendedBNsToUse) throws ExtendedBNNotFoundException {
		List orderedbns = new ArrayList();
		// Each pass takes every unmarked network whose parents are already marked, so parents
		// always precede children. A pass that marks nothing while networks remain means a cycle.
		List unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();

		// keep looping and extract those whose parents are already ordered
		// until all are ordered
		boolean continueSearch = true;
		while (continueSearch) {
			int before = orderedbns.size();
			for (int i = 0; i < unmarkedbns.size(); i++) {
				ExtendedBN extendedBN = (ExtendedBN) unmarkedbns.get(i);
				if (model.isAllParentExtendedBNsMarkedForMessagePassing(extendedBN, ExtendedBNsToUse)) {
					extendedBN.setMessagepassingMarkedFlag(true);
					orderedbns.add(extendedBN);
				}
			}
			// The unmarked list is fetched again because the marking above changes what it holds.
			unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();

			if (unmarkedbns.size() == 0) {
				continueSearch = false;
			} else if (orderedbns.size() == before) {

				// no progress this pass with ExtendedBNs remaining: circular parent
				// relationship
				List names = new ArrayList();
				for (int i = 0; i < unmarkedbns.size(); i++) {
					names.add(((ExtendedBN) unmarkedbns.get(i)).getName().getShortDescription());
				}
				// clear down the messagepassing marked flags in case the model is reused
				for (int i = 0; i < orderedbns.size(); i++) {
					ExtendedBN marked = (ExtendedBN) orderedbns.get(i);
					marked.setMessagepassingMarkedFlag(false);
				}
				throw new IllegalStateException("Cross-network dependency cycle: the networks " + names + " depend on each other in a loop through their cross-network links, so there is no order in which to calculate them. "
						+ "Remove or reverse one of the links that closes the loop (feedback between networks awaits the dynamic-model semantics).");
			}
		}
		// reset the flags before exiting
		List extendedBNs = this.model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBNs.size(); i++) {
			ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
			extendedBN.setMessagepassingMarkedFlag(false);

		}
		return orderedbns;
	}

	/**
	 * NOT CURRENTLY USED. Marks and collects the unmarked message passing
	 * ExtendedBNs until none remain, then resets the flags.
	 * 
	 * @return the collected ExtendedBNs
	 * @throws ExtendedBNNotFoundException
	 */
	private List getOrderedExtendedBNs2() throws ExtendedBNNotFoundException {
		List orderedbns = new ArrayList();
		List unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();

		boolean continueSearch = true;
		while (continueSearch) {
			for (int i = 0; i < unmarkedbns.size(); i++) {
				ExtendedBN extendedBN = (ExtendedBN) unmarkedbns.get(i);
				extendedBN.setMessagepassingMarkedFlag(true);
				orderedbns.add(extendedBN);

			}
			unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();
			if (unmarkedbns.size() == 0) {
				continueSearch = false;
			}
		}
		// reset the flags before exiting
		List extendedBNs = this.model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBNs.size(); i++) {
			ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
			extendedBN.setMessagepassingMarkedFlag(false);
		}
		return orderedbns;
	}

	/**
	 * @param extendedBn
	 * @param exclusivity
	 * @param scenario
	 * @throws ExtendedBNException
	 * @throws PropagationException
	 * @throws ModelException
	 * @throws InconsistentEvidenceException 
	 * @throws PropagationTerminatedException 
	 */
	private void propagateStandAlone(ExtendedBN extendedBn, int exclusivity, Scenario scenario)
			throws ExtendedBNException, ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {

		List extendedBNList = new ArrayList();
		extendedBNList.add(extendedBn);
		this.propagateScenario(extendedBNList, scenario, true, 1);
	}

	/**
	 * @param extendedBNList the extendedBNs that require propagating (must be in
	 *                       ORDER!)
	 * @param scenario       the scenario to use for determining likelihoods etc.
	 * @param recalculate
	 * @param exclusivity
	 * @throws ModelException
	 * @throws PropagationException
	 * @throws InconsistentEvidenceException 
	 * @throws PropagationTerminatedException 
	 */
	protected abstract void propagateScenario(List extendedBNList, Scenario scenario, boolean recalculate, int exclusivity)
			throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException;

	/** Whether this propagator must compile its own ebn core before propagating.
     *  Default true; subclasses that never compile the core override it. */
    protected boolean compilesCoreBeforePropagate(ExtendedBN extendedBN) {
        return true;
    }

	/**
	 * Applies the expression variable observations of the scenario that belong to
	 * the given extendedBN to their nodes' expression variables.
	 * 
	 * @param scenario       the scenario holding the observations
	 * @param extendedBNList the extendedBNs of the model
	 * @param cExtendedBN    the extendedBN being propagated
	 * @return map of the affected extended nodes to their extendedBNs
	 */
	public Map setupExpressionVariableNodesFromScenario(Scenario scenario, ExtendedBNList extendedBNList,
			ExtendedBN cExtendedBN) throws MinervaVariableException, InconsistentEvidenceException, ExtendedBNException, MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		// Only expression-variable observations whose network is the one being propagated are
		// applied. Each sets the variable's value, its set flag and its default.
		List observations = scenario.getObservations();
		// extended nodes to recalculate, mapped to their extendedBN
		Map extendedNodesToRecalculateVarExpressionToBNMap = new HashMap();

		for (int i = 0; i < observations.size(); i++) {
			Observation observation = (Observation) observations.get(i);

			if (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
				int extendedBNId = observation.getConnExtendedBNId();
				if (extendedBNList.contains3(extendedBNId)) {
					int extendedNodeId = observation.getConnExtendedNodeId();
					ExtendedBN extendedBNVarExp = extendedBNList.getExtendedBN(extendedBNId);
					if (cExtendedBN == extendedBNVarExp) {
						ExtendedNode extendedNodeVarExp = extendedBNVarExp.getExtendedNode(extendedNodeId);

						double observationValue;
						// The answer must parse as a double. Otherwise NumberFormatException is
						// thrown.
						observationValue = Double.parseDouble(observation.getUserEnteredAnswer());
						String expressionVariableName = observation.getExpressionVariableName();

						// associate with node
						Variable nodeVariable = extendedNodeVarExp.getExpressionVariables()
								.getVariable(expressionVariableName);
						nodeVariable.setValue(observationValue);
						nodeVariable.setValueSet(true);
						nodeVariable.setDefaultValue(observationValue);
						extendedNodesToRecalculateVarExpressionToBNMap.put(extendedNodeVarExp, extendedBNVarExp);
					}
				}

			}
		}

		HashSet ebns = new HashSet();
		List extendedNodesWithVarExpressions = new ArrayList(extendedNodesToRecalculateVarExpressionToBNMap.keySet());
		for (int i = 0; i < extendedNodesWithVarExpressions.size(); i++) {
			ExtendedNode enodeWithVarExp = (ExtendedNode) extendedNodesWithVarExpressions.get(i);
			ExtendedBN assBN = (ExtendedBN) extendedNodesToRecalculateVarExpressionToBNMap.get(enodeWithVarExp);

			ebns.add(assBN);

		}

		return extendedNodesToRecalculateVarExpressionToBNMap;
	}

	/**
	 * Clears the set expression variable values of the given extended nodes and
	 * regenerates their NPTs.
	 * 
	 * @param extendedNodesToRecalculateVarExpressionToBNMap
	 * @exception ExtendedBNException
	 * @exception InconsistentEvidenceException 
	 * @exception MinervaRangeException
	 * @exception NPTGeneratorInsufficientStateRangeException
	 * @exception NPTGeneratorException
	 * 
	 */
	public void applyExpressionVariablesToNodes(Map extendedNodesToRecalculateVarExpressionToBNMap)
			throws InconsistentEvidenceException, ExtendedBNException, MinervaRangeException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		List extendedNodesWithVarExpressions = new ArrayList(extendedNodesToRecalculateVarExpressionToBNMap.keySet());
		for (int i = 0; i < extendedNodesWithVarExpressions.size(); i++) {
			ExtendedNode enodeWithVarExp = (ExtendedNode) extendedNodesWithVarExpressions.get(i);
			ExtendedBN assBN = (ExtendedBN) extendedNodesToRecalculateVarExpressionToBNMap.get(enodeWithVarExp);

			List variables = enodeWithVarExp.getExpressionVariables().getVariables();
			for (int j = 0; j < variables.size(); j++) {
				Variable variable = (Variable) variables.get(j);
				// After the scenario's values are consumed, only the variables that were set are
				// reset to 0.0 and unset. The NPT is then regenerated with the values as they now
				// stand.
				if (variable.isValueSet()) {
					// clear down the value
					variable.setValue(0.0);
					variable.setValueSet(false);
				}
			}
			// then recalculate the NPT for the current node
			assBN.regenerateNPT(enodeWithVarExp, false, false, false);
		}
	}

	// implemented methods for Progressable interface
	@Override
	public int getCurrentProgress() {
		// With no stepped task running, the legacy counter maintained by updateCurrentProgress is
		// returned.
		if (totalUnits <= 0) {
			// No stepped task is in flight.
			return progress;
		}
		// Stepped progress: completed units plus the in-flight units' own
		// fractions, scaled to the stepped task length.
		double units = completedUnits.get();
		// In-flight units add their partial fractions. For example, 3 completed units plus one
		// unit at 0.5 gives 3.5 * 1000 = 3500 out of totalUnits * 1000.
		for (Object o : inFlightUnits.values()) {
			units += ((BNProgress) o).sliceFraction;
		}
		int val = (int) Math.round(units * PROGRESS_SLICE_SCALE);
		int max = totalUnits * PROGRESS_SLICE_SCALE;
		// keep the value within [1, max]
		if (val < 1) {
			val = 1;
		}
		if (val > max) {
			val = max;
		}
		return val;
	}

	@Override
	public int getLengthOfProgressableTask() {
		// During a stepped (per-network) run report the stepped length; otherwise
		// fall back to the length set by calculateLengthOfProgressableTask.
		if (totalUnits > 0) {
			return totalUnits * PROGRESS_SLICE_SCALE;
		}
		return lengthOfProgressableTask;
	}

	/** Clamps a fraction into [0,1]. */
	private static double clamp01(double v) {
		return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
	}

	/** Sets the setup/finalise phase banner; call with null to clear it. */
	protected void setPhaseBanner(String banner) {
		this.phaseBanner = banner;
	}

	/**
	 * Sets the run note: the descriptor is what is computed and params the
	 * layout line shown below it.
	 */
	protected void setCalcInfo(String descriptor, String params) {
		this.calcDescriptor = descriptor;
		this.calcParams = params;
	}

	/**
	 * Retrieves the {@link BNProgress} object associated with the (extended BN,
	 * scenario) slice currently being processed on THIS worker thread, set by
	 * {@code beginUnit}. Returns {@code null} when called outside a tracked
	 * unit.
	 */
	protected BNProgress currentProgressUnit() {
		return (BNProgress) currentUnit.get();
	}

	/**
	 * Reports sub-unit progress from inside a particle run (fraction plus a
	 * short label).
	 */
	protected void reportParticleProgress(BNProgress unit, double fraction, String detail) {
		if (unit == null) return;
		unit.phase = "sampling";
		unit.detail = detail;
		unit.sliceFraction = clamp01(fraction);
	}

	// ---- Per-network progress unit helpers (used by processOneBN and the
	//      CoreBNListener callback). Each (extended BN, scenario) pair is
	//      propagated as one unit on whichever worker thread runs it.
	protected void initProgressUnits(int totalUnits, int totalNetworks) {
		inFlightUnits.clear();
		completedUnits.set(0);
		unitTokenSeq.set(0);
		this.totalUnits = totalUnits;
		this.totalNetworks = totalNetworks;
		this.taskStartMs = System.currentTimeMillis();
		// Resolved once per run for the headline.
		try {
			this.propagationThreads = Concurrency.resolveThreadCount();
		} catch (Throwable t) {
			this.propagationThreads = 1;
		}
	}

	protected void beginUnit(ExtendedBN bn, int scenarioIndex, int scenarioCount) {
		String label;
		try {
			label = bn.getName() != null ? bn.getName().getShortDescription() : "Network " + bn.getId();
		} catch (Throwable t) {
			label = "Network " + bn.getId();
		}
		// The sequence number makes the token unique even when the same network and scenario run
		// twice in one run.
		String token = bn.getId() + "#" + scenarioIndex + "#" + unitTokenSeq.incrementAndGet();
		BNProgress bp = new BNProgress(token, label, scenarioIndex, scenarioCount);
		currentUnit.set(bp);
		inFlightUnits.put(token, bp);
		// A unit is underway: take down the setup banner.
		phaseBanner = null;
	}

	protected void endUnit() {
		BNProgress bp = (BNProgress) currentUnit.get();
		// Nothing happens if beginUnit did not run on this thread.
		if (bp != null) {
			// The unit now counts as one whole completed slice.
			inFlightUnits.remove(bp.token);
			// Removing the unit from the in-flight map and counting it as completed together swap
			// its partial fraction for one whole unit.
			completedUnits.incrementAndGet();
			currentUnit.remove();
		}
	}

	/**
	 * Call-back for when the dynamic discretisation loop starts for the current
	 * BN; switches its phase to "discretising".
	 */
	protected void reportDiscretisationStarted() {
		BNProgress bp = (BNProgress) currentUnit.get();
		if (bp != null) bp.phase = "discretising";
	}

	/**
	 * Records dynamic-discretisation iteration progress. The network's slice
	 * advances by the larger of the iteration fraction and the convergence
	 * fraction, up to an 88% ceiling that leaves the rest for the finalising pass.
	 */
	protected void reportDDIteration(int iteration, double convergence, int expectedIters) {
		BNProgress bp = (BNProgress) currentUnit.get();
		if (bp == null) return;
		bp.phase = "discretising";
		bp.ddIteration = iteration;
		bp.expectedIters = expectedIters;
		bp.convergence = clamp01(convergence);
		// An expectedIters of 0 or less gives an iteration fraction of 0, so convergence alone
		// drives the slice.
		double iterFraction = expectedIters > 0 ? clamp01(iteration / (double) expectedIters) : 0.0;
		double fraction = Math.max(bp.convergence, iterFraction);
		// The slice is scaled into [0, 0.88]. For example, convergence 0.5 with iteration 3 of 4
		// gives max(0.5, 0.75) * 0.88 = 0.66.
		bp.sliceFraction = fraction * 0.88;
	}

	/**
	 * Call-back for the finalising step. Raises the slice to at least 94%.
	 */
	protected void reportFinalising() {
		BNProgress bp = (BNProgress) currentUnit.get();
		if (bp != null) {
			bp.phase = "finalising";
			// max is used so that a slice already past 0.94 never moves backwards.
			bp.sliceFraction = Math.max(bp.sliceFraction, 0.94);
		}
	}

	/**
	 * Advances the current unit's slice by the given fraction while it is still
	 * in the "calculating" phase, clamped at 1.
	 */
	private void reportBasicStage(double stageFraction) {
		BNProgress bp = (BNProgress) currentUnit.get();
		// Stage ticks apply only in the "calculating" phase. Once discretisation or finalising
		// sets the fraction, the stage ticks no longer overwrite it.
		if (bp != null && "calculating".equals(bp.phase)) {
			bp.sliceFraction = clamp01(bp.sliceFraction + stageFraction);
		}
	}

	@Override
	public String getProgressMessage() {
		// During the setup / finalise phases a single banner is shown instead of
		// per-BN lines.
		String banner = phaseBanner;
		if (banner != null) {
			return banner;
		}
		if (totalUnits <= 0) return null;
		// Calculation note: what is computed, its layout, and the live progress.
		StringBuilder sb = new StringBuilder();
		sb.append(calcDescriptor != null ? calcDescriptor : "Calculating");
		if (propagationThreads > 1)
			sb.append(" — ").append(propagationThreads).append(" threads");
		if (calcParams != null)
			sb.append('\n').append(calcParams);
		// tallies only when there is more than one unit
		if (totalUnits > 1) {
			sb.append('\n');
			sb.append("Networks calculated: ").append(completedUnits.get()).append(" / ").append(totalUnits);
		}
		List running = new ArrayList(inFlightUnits.values());
		if (!running.isEmpty()) {
			sb.append('\n').append("Running now:");
			for (int i = 0; i < running.size(); i++) {
				BNProgress bp = (BNProgress) running.get(i);
				// Name the network only when there is more than one unit.
				sb.append("\n  • ");
				boolean named = totalUnits > 1;
				boolean any = false; // did a name part get emitted?
				if (named) {
					sb.append('"').append(bp.name).append('"');
					any = true;
					if (bp.scenarioCount > 1)
						sb.append(" · scenario ").append(bp.scenarioIndex + 1).append('/').append(bp.scenarioCount);
				}
				// " · " separates a name part from the phase detail only when
				// both exist.
				String sep = any ? " · " : "";
				if ("discretising".equals(bp.phase)) {
					sb.append(sep).append("DD iteration ").append(bp.ddIteration);
					int left = bp.expectedIters - bp.ddIteration;
					if (left > 0) sb.append(" (~").append(left).append(" left)");
					sb.append(" · ").append((int) Math.round(bp.convergence * 100)).append("% converged");
				}
				else if ("finalising".equals(bp.phase)) {
					sb.append(sep).append("finalising distributions…");
				}
				else if ("sampling".equals(bp.phase)) {
					sb.append(sep).append(bp.detail != null ? bp.detail : "sampling");
					sb.append(" · ").append((int) Math.round(bp.sliceFraction * 100)).append('%');
				}
				else {
					sb.append(sep).append("calculating…");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Linear projection of the remaining time from the elapsed wall-clock time
	 * and the progress fraction; null until more than 2% is done.
	 */
	private String estimateRemaining() {
		long start = taskStartMs;
		if (start > 0 && totalUnits > 0) {
			// frac is the progress value over the stepped length. For example, 2500 out of 10000
			// is 0.25; after 60 s elapsed that projects 60 * 0.75 / 0.25 = 180 s left.
			double frac = getCurrentProgress() / (double) (totalUnits * PROGRESS_SLICE_SCALE);
			// Below 2% the projection is too unstable to show, so null is returned.
			if (frac <= 0.02) return null;
			long elapsed = System.currentTimeMillis() - start;
			long remaining = (long) (elapsed * (1.0 - frac) / frac);
			return formatDuration(remaining);
		}
		return null;
	}

	private static String formatDuration(long ms) {
		// Negative durations are shown as zero. For example, 3725000 ms gives "~1h 2m".
		if (ms < 0) ms = 0;
		long s = ms / 1000;
		if (s < 60) return "~" + s + "s";
		long m = s / 60; s %= 60;
		if (m < 60) return "~" + m + "m " + s + "s";
		long h = m / 60; m %= 60;
		return "~" + h + "h " + m + "m";
	}
	
	/**
	 * Causes the background thread to stop.
	 */
	@Override
	public void terminateProgressableTask() {
		// The flag is checked between networks and scenario passes. The token reaches cores that
		// are mid-calculation.
		this.terminateProgressableTask = true;
		// Propagate the cancel through to the core BNs currently running.
		this.cancellationToken.cancel();
	}

	/**
	 * Flag to say when the progressable task is done
	 */
	@Override
	public boolean isProgressableTaskDone() {
		return progressableTaskDone;
	}

	/**
	 * Resets the progressable task state for the next run.
	 */
	@Override
	public void resetProgressableTask() {
		this.progress = 0;
		this.lengthOfProgressableTask = -1;
		progressableTaskDone = false;
		terminateProgressableTask = false;
		// Fresh cancel token for the next simulate run.
		this.cancellationToken = new CancellationToken();
		CoreBNJunctionTree.setCancelRequested(false);
	}

	/**
	 * Calculates the length of the progressable task as the number of nodes times
	 * the number of connected scenarios, over the BNs that require recalculation.
	 */
	protected void calculateLengthOfProgressableTask(List extendedBNsToCalculate) {
		double ct = 0.0;
		for (int i = 0; i < extendedBNsToCalculate.size(); i++) {
			ExtendedBN currentexbn = (ExtendedBN) extendedBNsToCalculate.get(i);
			if (!model.isEbnRecalculationRequired(currentexbn)) {
			}
			// Networks that need no recalculation add nothing to the task length.
			if (model.isEbnRecalculationRequired(currentexbn)) {
				int ctBN = currentexbn.getExtendedNodes().size();
				// need to factor this with the number of scenarios
				int count = model.getScenarioList().getScenariosConnectedToExtendedBN(currentexbn.getId()).size();
				ctBN = ctBN * count;
				ct = ct + ctBN;
			}
		}
		lengthOfProgressableTask = new Double(ct).intValue();
	}

	public void updateCurrentProgress(int inc) {
		int temp1 = progress + inc;
		// Progress is clamped to the task length. A total that goes below zero or past the end
		// snaps to the length.
		if (temp1 < 0 || temp1 > lengthOfProgressableTask) {
			progress = lengthOfProgressableTask;
		} else {
			progress = temp1;
		}
	}

	/**
	 * Removes this propagation as listener from the core BNs, e.g. when a
	 * simulation is abandoned.
	 */
	public void removeCoreBNListeners() {
		List tmpExtendedBNs = this.model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < tmpExtendedBNs.size(); i++) {
			ExtendedBN currentEXBN = (ExtendedBN) tmpExtendedBNs.get(i);
			currentEXBN.getConnBN().removeCoreBNListener(this);
		}
	}

	/**
	 * Adds this propagation as listener to the core BNs - should be removed
	 * after the simulation.
	 */
	public void addCoreBNListeners() {
		List tmpExtendedBNs = this.model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < tmpExtendedBNs.size(); i++) {
			ExtendedBN currentEXBN = (ExtendedBN) tmpExtendedBNs.get(i);
			currentEXBN.getConnBN().addCoreBNListener(this);

		}
	}

	/**
	 * One of the stages of propagation of a core BN has been completed.
	 * <p>
	 * During a stepped run the current unit advances by a quarter of its slice;
	 * otherwise progress advances by a quarter of the BN's node count.
	 */
	@Override
	public void coreBNPropagationStageComplete(CoreBNEvent cbne) {
		// find the extendedBN for the current core
		CoreBN cbn = cbne.getCoreBN();
		List extendedBNs = this.model.getExtendedBNList().getExtendedBNs();
		ExtendedBN associatedEXBN = null;
		for (int i = 0; i < extendedBNs.size(); i++) {
				ExtendedBN currentEXBN = (ExtendedBN) extendedBNs.get(i);
				if (currentEXBN.getConnBN() == cbn) {
					associatedEXBN = currentEXBN;
					break;
				}
		}
		
		// in some cases the associated bn is not found
		if (associatedEXBN != null) {
			int noOfNodes = associatedEXBN.getExtendedNodes().size();
			// The quotient is computed with integer division before rounding. For example, 7 nodes
			// gives a step of 1.
			int stageUpdateValue = Math.round(noOfNodes / 4);
			// During a stepped run each completed stage adds a quarter of the unit's slice instead
			// of updating the legacy counter.
			if (totalUnits > 0) {
				reportBasicStage(0.25);
			}
			else {
				updateCurrentProgress(stageUpdateValue);
			}
		}
	}

	//
	// NESTED EVENT GENERATOR CLASS
	//
	/**
	 * The event generator class for propagation events.
	 */
	public class PropagationEventGenerator {
		ArrayList propagationListeners;

		public PropagationEventGenerator() {
			this.propagationListeners = new ArrayList();
		}

		/**
		 * Adds a particular {@link PropagationListener} to the
		 * PropagationEventGenerator.
		 * 
		 * @param msmpl the PropagationListener to add.
		 */
		synchronized void addPropagationListener(PropagationListener msmpl) {
			// A listener added twice is stored once.
			if (propagationListeners.contains(msmpl)) {
				return;
			}
			propagationListeners.add(msmpl);
		}

		synchronized void removePropagationListener(PropagationListener msmpl) {
			propagationListeners.remove(msmpl);
		}

		/**
		 * Fires a "Simulation finished" event to all observers.
		 * <p>
		 * 
		 * @param msmp the Propagation object that fired the event.
		 * @param completedSuccessfully
		 * @param propagatedExtendedBNs
		 */
		public void fireSimulationFinished(Propagation msmp, boolean completedSuccessfully,
				List propagatedExtendedBNs) {
			ArrayList copyPropagationListeners;
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners during dispatch without a concurrent-modification failure.
			synchronized (this) {
				copyPropagationListeners = (ArrayList) propagationListeners.clone();
			}
			int size = copyPropagationListeners.size();

			if (size == 0) {
				return;
			}

			PropagationEvent msmpe = new PropagationEvent(msmp);
			for (int i = 0; i < size; i++) {
				PropagationListener listener = (PropagationListener) copyPropagationListeners.get(i);
				listener.simulationFinished(msmpe, completedSuccessfully, propagatedExtendedBNs);
			}
		}

		/**
		 * Fires a "Simulation started" event to all observers.
		 * <p>
		 * 
		 * @param msmp the Propagation object that fired the event.
		 */
		public void fireSimulationStarted(Propagation msmp) {
			ArrayList copyPropagationListeners;
			synchronized (this) {
				copyPropagationListeners = (ArrayList) propagationListeners.clone();
			}
			int size = copyPropagationListeners.size();

			if (size == 0) {
				return;
			}

			PropagationEvent msmpe = new PropagationEvent(msmp);
			for (int i = 0; i < size; i++) {
				PropagationListener listener = (PropagationListener) copyPropagationListeners.get(i);
				listener.simulationStarted(msmpe);
			}
		}

		/**
		 * Fires a "Simulation increment complete" event to all observers.
		 * <p>
		 * 
		 * @param msmp                  the Propagation object that fired the event.
		 * @param timePeriodPropagated  which time period has just been propagated
		 */
		public void firePropagationIncremented(Propagation msmp, int timePeriodPropagated) {
			ArrayList copyIRiskPropagationListeners;
			synchronized (this) {
				copyIRiskPropagationListeners = (ArrayList) propagationListeners.clone();
			}
			int size = copyIRiskPropagationListeners.size();

			if (size == 0) {
				return;
			}

			PropagationEvent msmpe = new PropagationEvent(msmp);
			for (int i = 0; i < size; i++) {
				PropagationListener listener = (PropagationListener) copyIRiskPropagationListeners.get(i);
				listener.propagationIncremented(msmpe, timePeriodPropagated);
			}
		}
	}


	private void calculateNPTSforCurrentBN(Scenario scenario, ExtendedBN extendedBN)
			throws MinervaVariableException, InconsistentEvidenceException, ExtendedBNException,
			MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		List extendedNodes = extendedBN.getExtendedNodes();
		for (int j = 0; j < extendedNodes.size(); j++) {
			ExtendedNode node = (ExtendedNode) extendedNodes.get(j);
			// Input nodes never regenerate their NPTs here.
			if (node.isConnectableInputNode()) {
				node.setNptReCalcRequired(false);
			}
			else if (node.isNptReCalcRequired()) {
				if (node instanceof ContinuousEN) {
					ContinuousEN cen = (ContinuousEN) node;
					// Dynamically discretisable nodes are only cleared of the flag here. Their
					// tables are built during propagation.
					if (!cen.isDynamicallyDiscretisable()) {
						extendedBN.regenerateNPT(node, false, false, false);
					}
					node.setNptReCalcRequired(false);
				}
				else {
					node.setNptReCalcRequired(false);
				}
			}
			else {
				node.setNptReCalcRequired(false);
			}
			
			// A node whose NPT generation failed stays flagged so that it is
			// regenerated on the next pass.
			if (node.nptGenerationFailed) {
				node.setNptReCalcRequired(true);
			}
		}
	}
	
	/**
	 * Calculates the NPTs that need re-calculating for the current scenario, over
	 * all networks in the list. Only continuous nodes that are not dynamically
	 * discretisable are regenerated.
	 * 
	 * @param scenario
	 * @param extendedBNList
	 * @param cExtendedBN
	 * @exception NPTGeneratorInsufficientStateRangeException
	 * @exception NPTGeneratorException
	 * @exception MinervaVariableException
	 * @exception InconsistentEvidenceException
	 * @exception ExtendedBNException
	 */
	public void calculateNPTSforNodes(Scenario scenario, ExtendedBNList extendedBNList,
			ExtendedBN cExtendedBN) throws MinervaVariableException,
			InconsistentEvidenceException, ExtendedBNException, MinervaRangeException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		// Unlike calculateNPTSforCurrentBN, this loop covers every network in the list. That is
		// why it is used only on the sequential path.
		for (int i = 0; i < extendedBNList.size(); i++) {
			ExtendedBN bn = (ExtendedBN) extendedBNList.extendedBns.get(i);
			List extendedNodes = bn.getExtendedNodes();
			for (int j = 0; j < extendedNodes.size(); j++) {
				ExtendedNode node = (ExtendedNode) extendedNodes.get(j);
				// Input nodes never regenerate their NPTs here.
				if (node.isConnectableInputNode()) {
					node.setNptReCalcRequired(false);
				}
				else if (node.isNptReCalcRequired()) {
					if (node instanceof ContinuousEN) {
						ContinuousEN cen = (ContinuousEN) node;
						if (!cen.isDynamicallyDiscretisable()) {
							bn.regenerateNPT(node, false, false, false);
						}
						node.setNptReCalcRequired(false);
					}
					else {
						node.setNptReCalcRequired(false);
					}
				}
				else {
					node.setNptReCalcRequired(false);
				}
				
				// see calculateNPTSforCurrentBN above
				if (node.nptGenerationFailed) {
					node.setNptReCalcRequired(true);
				}
			}

		}
	}

	/**
	 * Keeps a map of the continuous (non-ranked) input nodes and their current
	 * states, so that they can be restored after the simulation.
	 * <p>
	 * 
	 * @param extendedBNToUse
	 * @throws PropagationException
	 * @throws ExtendedBNException
	 */
	private void createInputNodeStateMap(List extendedBNToUse) throws PropagationException, ExtendedBNException {
		try {
			this.inputNodeStateMap.clear();
			for (int i = 0; i < extendedBNToUse.size(); i++) {
				ExtendedBN sourceBN = (ExtendedBN) extendedBNToUse.get(i);
				List inputNodes = sourceBN.getInputNodes();
				for (int j = 0; j < inputNodes.size(); j++) {
					// Only continuous, non-ranked input nodes are captured, because these are the
					// nodes whose states are restored after the run. Each state becomes an
					// interval point holding its bounds.
					if (inputNodes.get(j) instanceof ContinuousEN && !(inputNodes.get(j) instanceof RankedEN)) {
						ContinuousEN node = (ContinuousEN) inputNodes.get(j);

						List extendedStates = node.getExtendedStates();
						DataSet newDataSet = new DataSet(node.getName(), node.getId());
						for (int k = 0; k < extendedStates.size(); k++) {
							ExtendedState state = (ExtendedState) extendedStates.get(k);
							Range stateRange = state.getRange();
							IntervalDataPoint idp = new IntervalDataPoint(1.0, state.getId(), stateRange.getLowerBound(),
									stateRange.getUpperBound());
							idp.toString();
							newDataSet.addDataPoint(idp);
						}

						// The map is keyed by node, so a node listed twice keeps the last state
						// list captured for it.
						this.inputNodeStateMap.put(node, newDataSet);
					}
				}

			}
		} catch (Exception e) {
			// message serious but do not stop
		}
	}

	/**
	 * Restores the states of the input nodes kept by createInputNodeStateMap and
	 * forces the NPT size updates of the given networks.
	 * <p>
	 * 
	 * @param bnList
	 * @throws PropagationException
	 */
	public void restoreInputNodeStateMap(List bnList) throws PropagationException {
		try {
			this.inputNodesToRestore.clear();
			// drag out the keys
			this.inputNodesToRestore.addAll(this.inputNodeStateMap.keySet());
			for (int i = 0; i < inputNodesToRestore.size(); i++) {
				ContinuousEN cen = (ContinuousEN) inputNodesToRestore.get(i);
				DataSet ds = (DataSet) this.inputNodeStateMap.get(cen);
				// remove existing and replace onto the node
				cen.getExtendedStates().clear();
				cen.createExtendedStates(ds);
				// now force the NPT size updates of the networks
				for (int j = 0; j < bnList.size(); j++) {
					ExtendedBN ebn = (ExtendedBN) bnList.get(j);
					ebn.forceCoreNPTsSizeUpdates(true);
				}
			}
			// Re-enabled after the restore so that later node changes fire events again.
			this.model.setFireUpExtendedNodeEvent(true);
		} catch (ExtendedStateNumberingException e) {
			// ignored
		} catch (ExtendedStateException e) {
			throw new PropagationException(e);
		} catch (Exception e) {
			// message serious but do not stop
		}

	}

	public boolean isCalculateLogPe() {
		return calculateLogPe;
	}

	public void setCalculateLogPe(boolean calculateLogPe) {
		this.calculateLogPe = calculateLogPe;
	}

	private void checkMemory(boolean recalibrate) throws PropagationException {
		// Models covered by an allowance, or exempt from it, skip both limit checks.
		if (model != null && model.isAllowanceCovered()) {
			// Allowance-covered models skip the limit checks.
			return;
		}
		if (MemoryUsage.isExemptFromAllowance(model)) {
			return;
		}
		if (recalibrate) {
			// Force a fresh measurement before the check.
			MemoryUsage.recalibrateMemory();
		}
		// The calculation-count limit is checked before the model-size limits.
		boolean memoryExceeded = MemoryUsage.exceedsMExec();
		if (memoryExceeded) {
			throw new LicenceLimitException(LicenceLimitException.Limit.CALCULATIONS, "Exceeded the number of supported calculations, please restart the application or contact sales@vendor.example");
		}
		memoryExceeded = MemoryUsage.exceedsNExec(model) || MemoryUsage.exceedsSExec(model);
		if (memoryExceeded) {

			DebugHelper.printCurrentStackTrace();
			throw new LicenceLimitException(LicenceLimitException.Limit.MODEL_SIZE, "Exceeded supported model size limit. Please contact sales@vendor.example");
		}
	}


}
