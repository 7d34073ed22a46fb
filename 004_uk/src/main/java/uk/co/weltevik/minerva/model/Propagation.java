/*
 * Drives scenario-by-scenario propagation of a model's extended Bayesian networks and leaves the
 * inference step itself to subclasses through propagateScenario. simulate and simulate2 save the
 * states of continuous input nodes and register this engine on every core network for progress
 * callbacks. They then order the networks and, for each scenario index, feed each network's input
 * nodes from stored upstream marginals and constant links. Next they regenerate node tables, apply
 * scenario expression variables, and propagate the network either alone or along joined
 * message-passing links. Start and finish notifications go out through the inner
 * PropagationEventGenerator, and the model is registered as a listener at construction. Progress,
 * termination and done flags are shared with callers through the Progressable methods, and the
 * static Model.inconsistentEvidencePropagated flag can cut a simulate run short and roll back the
 * cores.
 */
package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.guicomponents.monitors.MonitorPanelGC;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNEvent;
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
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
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
 * <p>
 * Description: Super-class of the Propagation engines
 * </p>
 * 
 */

public abstract class Propagation implements Progressable, CoreBNListener {

    /**
     * The model whose networks, scenarios, message-passing links and marginal store the methods
     * here read and change.
     */
    protected Model model = null;

    /**
     * Total progress units for the current run, set by calculateLengthOfProgressableTask; -1 means
     * not yet calculated, and updateCurrentProgress caps progress at this value.
     */
    protected int lengthOfProgressableTask = -1;

    /**
     * Progress units done so far, advanced by core network stage callbacks through
     * updateCurrentProgress and set to 0 by resetProgressableTask.
     */
    protected int progress = 1;

    /**
     * Set true when a run completes or is terminated, and on the ModelException path in simulate;
     * cleared only by resetProgressableTask.
     */
    protected boolean progressableTaskDone = false;

    /**
     * Set by terminateProgressableTask and polled at the top of every network iteration in both
     * simulate loops; it stays set until resetProgressableTask clears it.
     */
    protected boolean terminateProgressableTask = false;

    private static final double PROGRESS_BUFFER = 1.1;

    /**
     * Created in the constructor before the model is registered on it, so listener methods can be
     * used as soon as construction ends.
     */
    protected PropagationEventGenerator propagationEventGenerator = null;

    public static String DD_PROPAGATION = "dd";

    public static String BASIC_PROPAGATION = "basic";

    public static final boolean ONLY_PROPAGATE_MODIFIED_EXTENDEDBNS = true;

    /**
     * Path built from the user's home directory, the platform file separator and a fixed folder
     * name.
     */
    public static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";

    /*
     * Holds the continuous input nodes mapped to a dataset of their initial
     * states. After propagation these states are restored to the input nodes.
     */
    private Map inputNodeStateMap = new HashMap();

    /**
     * Scratch list reused by restoreInputNodeStateMap to walk the saved map keys; it is cleared at
     * the start of each restore.
     */
    private List inputNodesToRestore = new ArrayList();

    /**
     * Last count of open monitor panels, copied from MonitorPanelGC by checkMonitorsOpen.
     */
    private int monitorsOpen = 0;

    /**
     * Clears the static inconsistent-evidence flag so a value left by an earlier engine does not
     * end this engine's first run, then registers the model to receive start and finish events
     * from every run.
     */
    public Propagation(Model model) {
        this.model = model;
        Model.inconsistentEvidencePropagated = false;
        propagationEventGenerator = new PropagationEventGenerator();
        addPropagationListener(model);
    }

    public void destroy() {

    }

    /**
     * Delegates to the model's marginal store. The returned list is what both simulate variants
     * pass to listeners when a run fails, while a successful run passes the networks it actually
     * propagated.
     */
    public List restartDataCollectionStore(boolean onlyModifiedBns, List specifiedExtendedBNs)
    {
        return model.getMarginalDataStore().startDataCollection(onlyModifiedBns, specifiedExtendedBNs);
    }

    /**
     * returns the total number of calculations required to simulate the model, ie
     * for each EN, the number of nodes times the number of linked scenarios
     */
    public int getEstimatedNumberOfCalculations() {

        // Sums nodes times connected scenarios over every network in the model, not only those
        // later chosen for a run. For example, a network of 5 nodes with 2 scenarios and one of 3
        // nodes with 1 scenario give 5*2 + 3*1 = 13.
        int numberOfCalculations = 0;
        List extendedBNs = model.getExtendedBNList().getExtendedBNs();

        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
            int numbOfNodes = extendedBN.getExtendedNodes().size();
            List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
            numberOfCalculations += numbOfNodes * scenarios.size();
        }

        return numberOfCalculations;
    }

    /**
     * checks certain aspects of the model's networks prior to simulation. Returns
     * null if the checks pass, else a string explaining the nature of the problem
     * so that simulation can be aborted and the string shown to the user.
     */
    public String doesBasicChecksPass() {
        // The base engine imposes no checks, so callers of this class get null and proceed; a
        // subclass may override it to return a message.
        return null;
    }

    // temporarily sets the scenario list to the given scenarios
    public void simulate(List scenarios, List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException,
    PropagationTerminatedException {

        // When the model is not set to use its own scenarios, the supplied list replaces the
        // model's scenarios for this run only. Before that, nodes flagged for table recalculation
        // are regenerated in each requested network, except connectable input nodes, whose tables
        // are not rebuilt here.
        if (!model.isPropagateUsingModelScenarios()) {

            List originalModelScenarios = model.getScenarioList().getScenarios();
            model.setScenarioList(scenarios);

            for (int z = 0; z < extendedBNsToUse.size(); z++) {
                ExtendedBN originalBN = (ExtendedBN) extendedBNsToUse.get(z);

                for (int i = 0; i < originalBN.getExtendedNodes().size(); i++) {
                    ExtendedNode node = (ExtendedNode) originalBN.getExtendedNodes().get(i);
                    // A failure while regenerating one node's table is swallowed, so the remaining
                    // nodes and the run still go ahead.
                    try {
                        if (node.isNptReCalcRequired()) {

                            // connectable input nodes are not regenerated
                            if (!node.isConnectableInputNode()) {

                                originalBN.regenerateNPT(node);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // The finally block puts the model's original scenarios back even when the run throws
            // or is terminated.
            try {
                simulate(extendedBNsToUse);
            } finally {
                model.setScenarioList(originalModelScenarios);
            }

        } else {
            // The model already uses its own scenarios, so the run goes ahead on them unchanged
            // and no tables are regenerated first.
            simulate(extendedBNsToUse);
        }

    }

    /**
     * Counterpart of the scenario-swapping simulate that runs simulate2 instead and regenerates no
     * tables before the run.
     */
    public void simulate2(Model originalModel, List scenarios, List extendedBNsToUse) throws PropagationException,
    InconsistentEvidenceException, PropagationTerminatedException {

        if (!model.isPropagateUsingModelScenarios()) {

            // The model's flag is switched to use model scenarios before the supplied list is
            // swapped in; the original list is restored in the finally block.
            model.setPropagateUsingModelScenarios(true);

            List originalModelScenarios = model.getScenarioList().getScenarios();
            model.setScenarioList(scenarios);

            try {
                simulate2(originalModel, extendedBNsToUse);
            } finally {
                model.setScenarioList(originalModelScenarios);
            }

        } else {
            simulate2(originalModel, extendedBNsToUse);
        }

    }

    /**
     * The generator ignores a listener that is already registered, so registering it twice still
     * gives one notification per event.
     */
    public void addPropagationListener(PropagationListener pl) {
        propagationEventGenerator.addPropagationListener(pl);
    }

    public void removePropagationListener(PropagationListener pl) {
        propagationEventGenerator.removePropagationListener(pl);
    }

    /**
     * Listener callback. Setting the static flag makes the simulate loop stop after the current
     * network, roll back the cores and report an unsuccessful finish.
     */
    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
        Model.inconsistentEvidencePropagated = true;
    }

    public void setupMessagePasses(MessagePassingLinks mplink, int noOfPassesToReactTo, boolean touchTable) throws PropagationException {

        try {

            // Only the DynDiscPropagation engine asks the model to reconfigure input node states;
            // any other engine passes false.
            boolean reconfigureInputNodeStates = false;
            if (this instanceof DynDiscPropagation) {
                reconfigureInputNodeStates = true;
            }

            // The fourth argument is true here but false in propagateMessagePassingLinks, the
            // other place this class calls setupParameterPasses; a ModelException comes back
            // wrapped in PropagationException.
            model.setupParameterPasses(mplink, noOfPassesToReactTo, touchTable, true, reconfigureInputNodeStates);
        } catch (ModelException e) {
            throw new PropagationException(e);
        }
    }

    /**
     * Resets the priors of all extendedBNs to the saved priors and returns the
     * smallest value reported by the extendedBNs.
     */
    public int revertAllExtendedBNsToSavedMarginals(int revertToSavedMarginals) throws PropagationException,
    InconsistentEvidenceException {
        try {
            // Starts at 100, so with no networks, or when every network reports more than 100, the
            // result is 100. For example, reports of 7, 3 and 250 give 3.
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
     * Rolls back the cores of every network in the model, not only those in the current run;
     * simulate calls it on termination, on inconsistent evidence and on ExtendedBNException.
     */
    public void rollBackCores() throws ExtendedBNException, InconsistentEvidenceException {

        List extendedBNs = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN ebn = (ExtendedBN) extendedBNs.get(i);
            ebn.rollBackCores();
        }

    }

    // mainly as a stub
    public void simulateCheckPoint() {

    };

    /**
     * Skipped when Model.SMA is set. With more than ten monitor panels open and the warning
     * enabled, a Yes/No dialog is shown: Yes (option 0) keeps the warning on for later runs, while
     * No or closing the dialog turns it off, so it is not shown again.
     */
    private void checkMonitorsOpen() {

        if (!Model.SMA) {
            monitorsOpen = MonitorPanelGC.monitorsOpen;

            if (monitorsOpen > 10) {
                if (Model.checkMonitorsOpen) {

                    int returned = JOptionPane
                    .showOptionDialog(
                            null,
                            "The display of each risk graph demands additional cpu time, which may greatly exceed\n the computation time of the model. Closing risk graphs will result in faster calculations.\n\nTo view this message on every calculation choose Yes, otherwise choose No.",
                            "More than ten risk graphs open", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
                    if (returned == 0) {
                        Model.checkMonitorsOpen = true;
                    } else {
                        Model.checkMonitorsOpen = false;
                    }
                }
            }
        }

    }

    /**
     * Simulates the specified extendedBNs for each of their connected scenarios.
     * 
     * @param extendedBNsToUse
     */

    public void simulate(List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException,
    PropagationTerminatedException {

        // Main run. The monitor check runs on the calling thread and may block on its dialog
        // before any run state is touched. After it, the input node states are saved, listeners
        // attached, progress length calculated, start fired and marginal collection restarted, in
        // that order, before any network is propagated.
        checkMonitorsOpen();

        List propagatedExtendedBNs = new ArrayList();
        List storeRestartedEBNs = new ArrayList();
        try {

            // Must come before any propagation, because propagation may change continuous input
            // node states and restoreInputNodeStateMap puts these saved states back after a
            // successful run.
            createInputNodeStateMap(extendedBNsToUse);

            // Listening on every core network lets coreBNPropagationStageComplete advance progress
            // while networks propagate; the listeners are removed on success and on termination.
            addCoreBNListeners();
            calculateLengthOfProgressableTask(extendedBNsToUse);
            propagationEventGenerator.fireSimulationStarted(this);

            // Restarts marginal collection only for the requested networks, flagged as
            // modified-only.
            storeRestartedEBNs = this.restartDataCollectionStore(true, extendedBNsToUse);

            List orderedBNs = null;
            // A single requested network needs no ordering. Otherwise getOrderedExtendedBNs
            // returns the model's message-passing networks in dependency order, and the contains
            // check below filters that list down to the requested ones.
            if (extendedBNsToUse.size() == 1)
                orderedBNs = extendedBNsToUse;

            else {
                orderedBNs = getOrderedExtendedBNs();
            }

            // NB numScenarios varies by BN so add this to our calculations

            ScenarioList modelScenarios = model.getScenarioList();

            // Sum of the per-network scenario counts, used as the outer loop bound. For example,
            // networks with 2 and 3 scenarios give 5 passes: the first network propagates at
            // counters 0 and 1, the second at 0, 1 and 2, and counters 3 and 4 do nothing.
            int maxNumberOfScenarios = 0;
            // The counts are read once and indexed like orderedBNs, so the loop bounds do not
            // change while the run is in progress.
            int[] numberOfScenarios = new int[orderedBNs.size()];

            for (int i = 0; i < numberOfScenarios.length; i++) {
                ExtendedBN bn = (ExtendedBN) orderedBNs.get(i);
                int scenarioCount = modelScenarios.getScenariosConnectedToExtendedBN(bn.getId()).size();
                numberOfScenarios[i] = scenarioCount;
                maxNumberOfScenarios += scenarioCount;
            }

            // The scenario index is the outer loop, so for one index every network runs in order
            // before the next index. A downstream network can therefore read the upstream marginal
            // stored at the same index.
            for (int scenarioCounter = 0; scenarioCounter < maxNumberOfScenarios; scenarioCounter++) {
                for (int i = 0; i < orderedBNs.size(); i++) {

                    try {

                        // abort if the task is terminated
                        if (terminateProgressableTask == true) {
                            // Termination path: listeners are detached, the done flag is set, the
                            // cores are rolled back and a failed finish is fired before the
                            // exception leaves the loop.
                            removeCoreBNListeners();

                            progressableTaskDone = true;
                            rollBackCores();
                            propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);

                            throw new PropagationTerminatedException(
                            "The calculation operation has been terminated before it completed.");
                        }

                        ExtendedBN extendedBN = (ExtendedBN) orderedBNs.get(i);

                        if (extendedBNsToUse == null || extendedBNsToUse.contains(extendedBN)) {

                            // get number of scenarios connected to this BN

                            int numberOfScenariosForEBN = numberOfScenarios[i];

                            // only propagate if we have not reached the max number of times

                            if (scenarioCounter < numberOfScenariosForEBN) {

                                // When several networks run, each input node is first fed the
                                // upstream marginal stored for this scenario index; in a
                                // single-network run the input nodes keep their current states.
                                if (extendedBNsToUse.size() != 1) {
                                    ensureInputNodesHaveReceivedMarginals(extendedBN, scenarioCounter);
                                }

                                // ensure the nodes from the table have the correct value

                                ensureNodesHaveReceivedConstantValues(extendedBN, scenarioCounter);

                                // The links chain that starts with this network as initial parent;
                                // an empty list sends the network to stand-alone propagation
                                // instead of message passing.
                                List mpLinksList = model.getSequentialMessagePassingLinksOfInitialParent(new ArrayList(), new Integer(
                                        extendedBN.getId()), new HashSet());

                                List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
                                // scenarioCounter is a valid index here because the check above
                                // keeps it below this network's own scenario count.
                                Scenario scenario = (Scenario) scenarios.get(scenarioCounter);

                                // Node tables are regenerated first, then scenario expression
                                // variables are applied and their nodes' tables rebuilt, and only
                                // after that is the network reinitialised before propagation.
                                calculateNPTSforNodes(scenario, model.getExtendedBNList(), extendedBN);

                                Map expressionVariableNodes = setupExpressionVariableNodesFromScenario(scenario,
                                        model.getExtendedBNList(), extendedBN);

                                applyExpressionVariablesToNodes(expressionVariableNodes);

                                extendedBN.reinitialise(model.isFireUpExtendedNodeEvent());

                                if (mpLinksList.size() == 0) {
                                    propagateStandAlone(extendedBN, 1, scenario);

                                } else {
                                    // Sets the static flag that makes simulate2 choose
                                    // getOrderedExtendedBNs2 and ensureInputNodesMarginals2;
                                    // nothing in this class clears it.
                                    Model.BF_LOCALPROPAGATION = true;
                                    MessagePassingLinks joinedLink = MessagePassingLinks.joinLinks(mpLinksList);

                                    propagateMessagePassingLinks(joinedLink, extendedBN, scenario);
                                }

                                // Added once per propagated scenario, so a network with three
                                // scenarios appears three times in the list passed to listeners on
                                // success.
                                propagatedExtendedBNs.add(extendedBN);
                            }
                        }

                    } catch (ModelException e) {
                        // A ModelException from this network is shown in a dialog, logged on the
                        // network and turned into the static inconsistent-evidence flag, which the
                        // check below acts on.
                        ExtendedBN extendedBN = (ExtendedBN) orderedBNs.get(i);

                        Model.inconsistentEvidencePropagated = true;
                        JOptionPane.showMessageDialog(null, "Inconsistent evidence in risk object " + extendedBN.getName() + "\n\n"
                                + "We recommend you determine and withdraw the inconsistent evidence.\n", "Inconsistent evidence",
                                JOptionPane.ERROR_MESSAGE);
                        progressableTaskDone = true;

                        String msg = "Inconsistent evidence in risk object. We recommend you determine and withdraw the inconsistent evidence.";

                        extendedBN.addModificationLogItem(new NameDescription(msg, msg));

                    }
                    // Checked after every network and catches both the ModelException path above
                    // and listener calls to modelInconsistentEvidencePropagated. The flag is reset
                    // so the next run starts clear, and the method returns normally without
                    // throwing.
                    if (Model.inconsistentEvidencePropagated) {

                        Model.inconsistentEvidencePropagated = false;
                        propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
                        rollBackCores();

                        return;
                    }

                }

            }

            // The success notification carries the networks actually propagated, not the
            // restarted-store list.
            propagationEventGenerator.fireSimulationFinished(this, true, propagatedExtendedBNs);

            removeCoreBNListeners();
            // Puts the saved continuous input node states back and sets the model to fire extended
            // node events again.
            restoreInputNodeStateMap(extendedBNsToUse);
            progressableTaskDone = true;

        } catch (ExtendedBNException e) {

            // Each failure below fires an unsuccessful finish before rethrowing, and only this
            // ExtendedBNException path also rolls back the cores, ignoring any error the rollback
            // throws.
            propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
            try {
                rollBackCores();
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
        }
    }

    public void simulate2(Model originalModelx, List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException,
    PropagationTerminatedException {

        // Same flow as simulate, except in three ways. Ordering and input feeding depend on
        // Model.BF_LOCALPROPAGATION, and termination does not roll back the cores. A
        // ModelException ends the whole run as a PropagationException instead of raising the
        // inconsistent-evidence flag.
        checkMonitorsOpen();

        List propagatedExtendedBNs = new ArrayList();
        List storeRestartedEBNs = new ArrayList();
        try {

            createInputNodeStateMap(extendedBNsToUse);

            addCoreBNListeners();
            calculateLengthOfProgressableTask(extendedBNsToUse);
            propagationEventGenerator.fireSimulationStarted(this);

            storeRestartedEBNs = this.restartDataCollectionStore(true, extendedBNsToUse);
            List orderedBNs = null;

            // With the local propagation flag set, getOrderedExtendedBNs2 takes the networks in
            // the model's unmarked order without waiting for their parents.
            if (Model.BF_LOCALPROPAGATION) {
                orderedBNs = getOrderedExtendedBNs2();
            }

            else {
                orderedBNs = getOrderedExtendedBNs();
            }

            // NB numScenarios varies by BN so add this to our calculations

            ScenarioList modelScenarios = model.getScenarioList();

            int maxNumberOfScenarios = 0;
            int[] numberOfScenarios = new int[orderedBNs.size()];

            for (int i = 0; i < numberOfScenarios.length; i++) {
                ExtendedBN bn = (ExtendedBN) orderedBNs.get(i);
                int scenarioCount = modelScenarios.getScenariosConnectedToExtendedBN(bn.getId()).size();
                numberOfScenarios[i] = scenarioCount;
                maxNumberOfScenarios += scenarioCount;
            }

            // Same scenario-major loop as simulate: the bound is the sum of scenario counts, and
            // each network is skipped once the counter reaches its own count.
            for (int scenarioCounter = 0; scenarioCounter < maxNumberOfScenarios; scenarioCounter++) {
                for (int i = 0; i < orderedBNs.size(); i++) {

                    if (terminateProgressableTask == true) {
                        removeCoreBNListeners();
                        progressableTaskDone = true;

                        throw new PropagationTerminatedException(
                        "The calculation operation has been terminated before it completed.");
                    }

                    ExtendedBN extendedBN = (ExtendedBN) orderedBNs.get(i);

                    if (extendedBNsToUse == null || extendedBNsToUse.contains(extendedBN)) {

                        // get number of scenarios connected to this BN
                        int numberOfScenariosForEBN = numberOfScenarios[i];

                        // only propagate if we have not reached the max number of times
                        if (scenarioCounter < numberOfScenariosForEBN) {

                            if (Model.BF_LOCALPROPAGATION) {

                                // In local mode, marginals come from originalModelx's links and
                                // marginal store, and only for input nodes that have not yet
                                // received marginals.
                                ensureInputNodesMarginals2(this.model, originalModelx, extendedBN, scenarioCounter);
                            }

                            else {
                                ensureInputNodesHaveReceivedMarginals(extendedBN, scenarioCounter);
                            }

                            // ensure the nodes from the table have the correct value
                            ensureNodesHaveReceivedConstantValues(extendedBN, scenarioCounter);

                            List mpLinksList = model.getSequentialMessagePassingLinksOfInitialParent(new ArrayList(), new Integer(
                                    extendedBN.getId()), new HashSet());

                            List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
                            Scenario scenario = (Scenario) scenarios.get(scenarioCounter);

                            calculateNPTSforNodes(scenario, model.getExtendedBNList(), extendedBN);
                            Map expressionVariableNodes = setupExpressionVariableNodesFromScenario(scenario,
                                    model.getExtendedBNList(), extendedBN);
                            applyExpressionVariablesToNodes(expressionVariableNodes);
                            // Cleared once applied, since its nodes' tables have already been
                            // regenerated.
                            expressionVariableNodes.clear();

                            extendedBN.reinitialise(model.isFireUpExtendedNodeEvent());

                            if (mpLinksList.size() == 0) {
                                propagateStandAlone(extendedBN, 1, scenario);

                            } else {
                                MessagePassingLinks joinedLink = MessagePassingLinks.joinLinks(mpLinksList);

                                propagateMessagePassingLinks(joinedLink, extendedBN, scenario);
                            }

                            propagatedExtendedBNs.add(extendedBN);

                        }
                    }

                }

            }

            propagationEventGenerator.fireSimulationFinished(this, true, propagatedExtendedBNs);

            removeCoreBNListeners();
            restoreInputNodeStateMap(extendedBNsToUse);
            progressableTaskDone = true;

        } catch (ModelException e) {

            propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
            throw new PropagationException(e);
        } catch (ExtendedBNException e) {

            propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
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
        }

        catch (PropagationTerminatedException pte) {
            propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
            throw pte;
        }
    }

    /**
     * Handles each input node that has not yet received marginals. It looks in originalModel for a
     * non-constant link whose child is that node and, if one is found, takes the link's parent
     * network and node as the source. With no match, the source stays the network with this
     * network's id in originalModel and its node with the input node's connected node id. The
     * source's stored marginal for scenarioCounter, when present and non-empty, is posted to the
     * input node.
     */
    private void ensureInputNodesMarginals2(Model model, Model originalModel, ExtendedBN extendedBN, int scenarioCounter)
    throws ExtendedBNException {

        List mplinksToThisEBN = originalModel.getMessagePassingLinksForChild(extendedBN.getId());
        List inputNodes = extendedBN.getInputNodes();

        for (int i = 0; i < inputNodes.size(); i++) {
            ExtendedNode inputNodeX = (ExtendedNode) inputNodes.get(i);
            if (!inputNodeX.isInputNodeReceivedMarginals()) {

                ExtendedBN outputBN = originalModel.getExtendedBN(extendedBN.getId());
                ExtendedNode outputNode = outputBN.getExtendedNode(inputNodeX.getConnNodeId());
                boolean linkFound = false;

                // find the message passing link feeding this input node and take its
                // parent extendednode as the source of the marginals
                for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
                    MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);

                    // startIterator restarts the walk, so each search covers the whole chain.
                    mplinks.startIterator();

                    while (mplinks.next()) {

                        if (mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
                            // no point in getting a distribution from a constant...so ignore
                        }

                        else {

                            int listenerExtBnId = mplinks.getIterationChildExtendedBNId();

                            // Only links ending at this network and at this input node count; the
                            // others are skipped.
                            if (listenerExtBnId != extendedBN.getId())
                                continue;

                            int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();

                            if (listenerExtNodeId != inputNodeX.getId())
                                continue;

                            int senderExtBnId = mplinks.getIterationParentExtendedBNId();
                            ExtendedBN sourceBN;

                            sourceBN = originalModel.getExtendedBNList().getExtendedBN(senderExtBnId);

                            int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
                            ExtendedNode sourceNode;

                            sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);

                            outputNode = sourceNode;
                            outputBN = sourceBN;
                            linkFound = true;

                            // got the link
                            break;

                        }
                    }

                    // The search stops at the first matching link.
                    if (linkFound)
                        break;
                }

                boolean printWarningMessage = false;
                if (outputBN != null) {

                    // repost the marginals from above if has not yet updated

                    try {
                        // When the source has no item at this scenario index, get throws
                        // IndexOutOfBoundsException, which is caught, so the input node keeps its
                        // current state.
                        MarginalDataItemList mdil = originalModel.getMarginalDataStore().getMarginalDataItemListForNode(outputBN, outputNode);
                        MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);
                        DataSet ds = mdi.getDataset();

                        if (!ds.getDataPoints().isEmpty()) {
                            ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(outputNode, ds);

                            // Uses the same setup arguments as
                            // ensureInputNodesHaveReceivedMarginals; the event is handled before
                            // the received flag is set back to false.
                            inputNodeX.setupActionForMarginalsChangedEvent(1, true, false, true, false, extendedBN);

                            inputNodeX.extendedNodeMarginalsChanged(exNodeEvent, true);

                            inputNodeX.setInputNodeReceivedMarginals(false);
                        } else {
                            printWarningMessage = true;
                        }
                    } catch (IndexOutOfBoundsException aioobe) {
                        printWarningMessage = true;
                    }
                } else {
                    printWarningMessage = false;
                }

                continue;
            }
        }

    }

    /**
     * Handles constant links into this network. For each such link, the parent node's stored
     * marginal for this scenario index is pushed into the child node, together with a
     * MessagePassingParameters record for the link. Indices beyond the parent's stored items,
     * datasets with the inconsistent-evidence label and empty datasets are skipped.
     */
    private void ensureNodesHaveReceivedConstantValues(ExtendedBN extendedBN, int scenarioCounter) throws ExtendedBNException {
        List mplinksToThisEBN = model.getMessagePassingLinksForChild(extendedBN.getId());

        for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
            MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);

            List links = mplinks.getLinks();

            for (int j = 0; j < links.size(); j++) {
                if (links.get(j) instanceof ConstantMessagePassingLink) {
                    ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink) links.get(j);

                    if (cmpl.getChildExtendedBNId() == extendedBN.getId()) {

                        ExtendedNode childNode = (ExtendedNode) extendedBN.getExtendedNode(cmpl.getChildExtendedNodeId());

                        ExtendedBN parentBN = model.getExtendedBNList().getExtendedBN(cmpl.getParentExtendedBNId());
                        ExtendedNode parentNode = (ExtendedNode) parentBN.getExtendedNode(cmpl.getParentExtendedNodeId());

                        MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, parentNode);
                        // The parent may have fewer stored items than this network has scenarios;
                        // for example, with 2 stored items, counters 2 and above skip this link.
                        if (scenarioCounter >= mdil.getMarginalDataItems().size())
                            continue;
                        MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);

                        // A dataset whose short description equals this label, ignoring case, is
                        // not passed on to the child.
                        if (!mdi.dataset.getName().getShortDescription().equalsIgnoreCase("(Inconsistant Evidence)")) {

                            DataSet ds = mdi.getDataset();
                            if (!ds.getDataPoints().isEmpty()) {
                                ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(parentNode, ds);

                                MessagePassingParameters mpp = new MessagePassingParameters(extendedBN, parentBN, childNode,
                                        parentNode, model, cmpl);

                                // A new record is added to the child's list each time this runs
                                // for the link.
                                childNode.getMessagePassingParameters().add(mpp);

                                // The fifth argument is true here, whereas both input-node paths
                                // pass false.
                                childNode.setupActionForMarginalsChangedEvent(1, true, false, true, true, extendedBN);

                                childNode.extendedNodeMarginalsChanged(exNodeEvent, true);

                                childNode.setInputNodeReceivedMarginals(false);
                            }
                        }

                    }

                }

            }

        }

    }

    /**
     * Handles every input node of the network. It finds the first non-constant link in this model
     * whose child is that input node, then pushes the parent node's stored marginal for this
     * scenario index into the input node. An input node with no feeding link, a missing index, an
     * inconsistent-evidence label or an empty dataset is left unchanged.
     */
    private void ensureInputNodesHaveReceivedMarginals(ExtendedBN extendedBN, int scenarioCounter) throws ExtendedBNException {
        List mplinksToThisEBN = model.getMessagePassingLinksForChild(extendedBN.getId());
        List inputNodes = extendedBN.getInputNodes();

        for (int i = 0; i < inputNodes.size(); i++) {
            ExtendedNode inputNodeX = (ExtendedNode) inputNodes.get(i);

            // Reset for each input node, so a source found for one input node is never carried
            // over to the next.
            ExtendedBN outputBN = null;

            ExtendedNode outputNode = null;

            // find the message passing link feeding this input node and take its
            // parent extendednode as the source of the marginals
            for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
                MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);

                mplinks.startIterator();

                while (mplinks.next()) {

                    if (mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
                        // no point in getting a distribution from a constant...so ignore
                    }

                    else {

                        int listenerExtBnId = mplinks.getIterationChildExtendedBNId();

                        if (listenerExtBnId != extendedBN.getId())
                            continue;

                        int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();

                        if (listenerExtNodeId != inputNodeX.getId())
                            continue;

                        int senderExtBnId = mplinks.getIterationParentExtendedBNId();
                        ExtendedBN sourceBN;

                        sourceBN = (ExtendedBN) model.getExtendedBNList().getExtendedBN(senderExtBnId);

                        int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
                        ExtendedNode sourceNode;

                        sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);

                        outputNode = sourceNode;
                        outputBN = sourceBN;

                        // got the link
                        break;

                    }
                }

                // A set outputNode means a link matched, so the search over link lists ends.
                if (outputNode != null)
                    break;
            }

            boolean printWarningMessage = false;
            if (outputNode != null) {

                // repost the marginals from above if has not yet updated

                try {
                    MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(outputBN, outputNode);
                    // get throws IndexOutOfBoundsException when the upstream node has fewer stored
                    // items than scenarioCounter + 1; the catch below then leaves the input node
                    // untouched.
                    MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);
                    if (!mdi.dataset.getName().getShortDescription().equalsIgnoreCase("(Inconsistant Evidence)")) {

                        DataSet ds = mdi.getDataset();
                        if (!ds.getDataPoints().isEmpty()) {
                            // The event source here is the input node itself.
                            ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(inputNodeX, ds);

                            inputNodeX.setupActionForMarginalsChangedEvent(1, true, false, true, false, extendedBN);

                            inputNodeX.extendedNodeMarginalsChanged(exNodeEvent, true);

                            inputNodeX.setInputNodeReceivedMarginals(false);
                        } else {
                            printWarningMessage = true;
                        }
                    }
                } catch (IndexOutOfBoundsException aioobe) {
                    printWarningMessage = true;
                }
            } else {
                printWarningMessage = (true);
            }
        }
    }

    /**
     * Calls setupParameterPasses for one pass with touchTable true, then hands this network alone
     * to propagateScenario; a ModelException is wrapped in PropagationException.
     */
    private void propagateMessagePassingLinks(MessagePassingLinks mplink, ExtendedBN extendedBN, Scenario scenario)
    throws PropagationException, InconsistentEvidenceException, ExtendedBNException, PropagationTerminatedException {

        try {
            List extendedBNList = new ArrayList();
            extendedBNList.add(extendedBN);
            boolean reconfigureInputNodeStates = false;
            if (this instanceof DynDiscPropagation) {
                reconfigureInputNodeStates = true;
            }

            model.setupParameterPasses(mplink, 1, true, false, reconfigureInputNodeStates);

            propagateScenario(extendedBNList, scenario, true, 1);
        } catch (ModelException e) {
            throw new PropagationException(e);
        }
    }

    /**
     * Orders the message-passing networks by repeated passes. In each pass, a network is marked
     * and appended once the model reports all its parents marked, and marks set earlier in the
     * same pass count. For example, with the list C, B, A, where C waits on B, B waits on A and
     * only A passes the check at first, pass one appends A, pass two B and pass three C.
     */
    private List getOrderedExtendedBNs() throws ExtendedBNNotFoundException {
        List orderedbns = new ArrayList();

        List unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();

        // The loop ends only when the model reports no unmarked networks left.
        boolean continueSearch = true;

        while (continueSearch == true) {

            for (int i = 0; i < unmarkedbns.size(); i++) {
                ExtendedBN extendedBN = (ExtendedBN) unmarkedbns.get(i);
                if (model.isAllParentExtendedBNsMarkedForMessagePassing(extendedBN)) {
                    extendedBN.setMessagepassingMarkedFlag(true);
                    orderedbns.add(extendedBN);
                }
            }

            unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();

            if (unmarkedbns.size() == 0) {
                continueSearch = false;
            }
        }

        // clear all marked bns
        List extendedBNs = model.getExtendedBNList().getExtendedBNs();
        // Marks are cleared on every network in the model, so the next ordering call starts with
        // nothing marked.
        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
            extendedBN.setMessagepassingMarkedFlag(false);
        }

        return orderedbns;
    }

    /**
     * Marks and appends every unmarked network in one pass with no parent check, so the order is
     * the one getUnmarkedMessagePassingExtendedBNs returns; marks are cleared afterwards, as in
     * getOrderedExtendedBNs.
     */
    private List getOrderedExtendedBNs2() throws ExtendedBNNotFoundException {

        List orderedbns = new ArrayList();

        List unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();

        boolean continueSearch = true;

        while (continueSearch == true) {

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
        // clear all marked bns
        List extendedBNs = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
            extendedBN.setMessagepassingMarkedFlag(false);
        }

        return orderedbns;
    }

    /**
     * Wraps the single network in a list and runs the subclass engine on it with propagateAll true
     * and exclusivity 1.
     */
    private void propagateStandAlone(ExtendedBN extendedBn, int exclusivity, Scenario scenario) throws ExtendedBNException,
    ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {

        List extendedBNList = new ArrayList();
        extendedBNList.add(extendedBn);
        propagateScenario(extendedBNList, scenario, true, 1);

    }

    /**
     * Each engine implements this to propagate the listed networks for one scenario; both paths in
     * this class pass a one-element list, true and 1.
     */
    protected abstract void propagateScenario(List extendedBNList, Scenario scenario, boolean propagateAll, int exclusivity)
    throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException;

    /**
     * Looks through the scenario's observations for expression variable values
     * on extendednodes of cExtendedBN and sets them on the node variables. Returns
     * the Map of identified extendednodes against associated extended BN.
     * 
     * @param scenario
     * @param extendedBNList
     * @param cExtendedBN
     * @return
     * @throws ExtendedBNException
     * @throws MinervaRangeException
     */
    public Map setupExpressionVariableNodesFromScenario(Scenario scenario, ExtendedBNList extendedBNList, ExtendedBN cExtendedBN)
    throws MinervaVariableException, InconsistentEvidenceException, ExtendedBNException, MinervaRangeException,

    NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

        // Uses only observations of the expression-variable type whose network is in the list and
        // is the same object as cExtendedBN. Each answer string goes through Double.parseDouble,
        // so a non-numeric answer raises NumberFormatException. The parsed number becomes the
        // variable's value and default, and the variable is marked set. Several observations on
        // one node leave one map entry.
        List observations = scenario.getObservations();

        Map extendedNodesToRecalculateVarExpressionToBNMap = new HashMap();

        for (int i = 0; i < observations.size(); i++) {
            Observation observation = (Observation) observations.get(i);
            if (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
                int extendedBNId = observation.getConnExtendedBNId();

                if (extendedBNList.contains3(extendedBNId)) {
                    int extendedNodeId = observation.getConnExtendedNodeId();

                    ExtendedBN extendedBNVarExp = extendedBNList.getExtendedBN(extendedBNId);

                    // only apply if the observation belongs to the extendedBN being propagated
                    if (cExtendedBN == extendedBNVarExp) {

                        ExtendedNode extendedNodeVarExp = extendedBNVarExp.getExtendedNode(extendedNodeId);

                        double observationValue = Double.parseDouble(observation.getUserEnteredAnswer());

                        String expressionVariableName = observation.getExpressionVariableName();

                        Variable nodeVariable = extendedNodeVarExp.getExpressionVariables().getVariable(expressionVariableName);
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
     * For each node in the map, resets every set expression variable to value 0 and unset, leaving
     * in place the default written by setupExpressionVariableNodesFromScenario, then regenerates
     * that node's table in its network. Both simulate loops call it after
     * setupExpressionVariableNodesFromScenario and before reinitialise.
     */
    public void applyExpressionVariablesToNodes(Map extendedNodesToRecalculateVarExpressionToBNMap) throws InconsistentEvidenceException,
    ExtendedBNException, MinervaRangeException, NPTGeneratorInsufficientStateRangeException,
    NPTGeneratorException {

        List extendedNodesWithVarExpressions = new ArrayList(extendedNodesToRecalculateVarExpressionToBNMap.keySet());

        for (int i = 0; i < extendedNodesWithVarExpressions.size(); i++) {
            ExtendedNode enodeWithVarExp = (ExtendedNode) extendedNodesWithVarExpressions.get(i);
            ExtendedBN assBN = (ExtendedBN) extendedNodesToRecalculateVarExpressionToBNMap.get(enodeWithVarExp);

            // clear the values set on the variables
            List variables = enodeWithVarExp.getExpressionVariables().getVariables();

            for (int j = 0; j < variables.size(); j++) {
                Variable variable = (Variable) variables.get(j);
                if (variable.isValueSet()) {
                    variable.setValue(0);
                    variable.setValueSet(false);
                }
            }

            assBN.regenerateNPT(enodeWithVarExp, false, false, false);

        }

    }

    /**
     * @return Returns the currentProgress.
     */
    public int getCurrentProgress() {
        return this.progress;
    }

    /**
     * @return Returns the lengthOfProgressableTask.
     */
    public int getLengthOfProgressableTask() {
        return lengthOfProgressableTask;
    }

    /**
     * Allows the current progressble task to be terminated
     *  
     */
    public void terminateProgressableTask() {
        // Only raises the flag; a running simulate loop sees it at its next network iteration and
        // throws PropagationTerminatedException.
        terminateProgressableTask = true;
    }

    /**
     * Returns true if the progressable task has completed otherwise false.
     * 
     * @return
     */
    public boolean isProgressableTaskDone() {
        return progressableTaskDone;
    }

    /**
     * Resets the progressable task
     *  
     */
    public void resetProgressableTask() {
        // progress becomes 0 here, while the field starts at 1.
        progress = 0;
        lengthOfProgressableTask = -1;
        progressableTaskDone = false;
        terminateProgressableTask = false;
    }

    /**
     * Calculates the length of the progressable task used to simulate the model
     * and sets this to lengthOfProgressableTask.
     */
    protected void calculateLengthOfProgressableTask(List extendedBNsToCalculate) {
        // Only the given networks that have a modification log count, and each adds its node count
        // times its connected scenarios. For example, 4 nodes with 3 scenarios plus 6 nodes with 1
        // scenario give 18.
        double ct = 0;

        for (int i = 0; i < extendedBNsToCalculate.size(); i++) {

            ExtendedBN currentexbn = (ExtendedBN) extendedBNsToCalculate.get(i);
            if (currentexbn.getModificationLog() == null)
                continue;

            if (currentexbn.getModificationLog() != null) {

                int ctBN = (currentexbn.getExtendedNodes().size());
                int count = model.getScenarioList().getScenariosConnectedToExtendedBN(currentexbn.getId()).size();
                ctBN = ctBN * count;
                ct = ct + ctBN;
            }

        }

        // The total is kept as a double and truncated to int at the end.
        lengthOfProgressableTask = new Double(ct).intValue();
    }

    /**
     * Adds inc and caps the result at lengthOfProgressableTask. For example, with length 20 and
     * progress 18, inc 2 gives 20 and inc 5 also gives 20. Each call sleeps 5 ms on the caller's
     * thread, and an interrupt is printed and ignored.
     */
    public void updateCurrentProgress(int inc) {
        int temp1 = progress + inc;

        if (temp1 >= 0 && temp1 <= lengthOfProgressableTask) {
            progress = temp1;
        } else {
            progress = lengthOfProgressableTask;
        }

        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks every network in the model, matching addCoreBNListeners, so all listeners added for a
     * run are removed.
     */
    public void removeCoreBNListeners() {
        List tmpExtendedBNs = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < tmpExtendedBNs.size(); i++) {
            ExtendedBN currentEXBN = (ExtendedBN) tmpExtendedBNs.get(i);
            currentEXBN.getConnBN().removeCoreBNListener(this);
        }
    }

    /**
     * Registers this engine on the core network of every network in the model, so stage
     * completions anywhere advance progress.
     */
    public void addCoreBNListeners() {

        List tmpExtendedBNs = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < tmpExtendedBNs.size(); i++) {
            ExtendedBN currentEXBN = (ExtendedBN) tmpExtendedBNs.get(i);
            currentEXBN.getConnBN().addCoreBNListener(this);
        }

    }

    /**
     * Finds the extended network wrapping the reporting core by identity and adds a quarter of its
     * node count, by integer division, to progress. For example, 10 nodes add 2 and 3 nodes add 0.
     * A core that no network wraps adds nothing.
     */
    public void coreBNPropagationStageComplete(CoreBNEvent cbne) {

        CoreBN cbn = cbne.getCoreBN();

        List extendedBNs = model.getExtendedBNList().getExtendedBNs();
        ExtendedBN associatedEXBN = null;
        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN currentEXBN = (ExtendedBN) extendedBNs.get(i);
            if (currentEXBN.getConnBN() == cbn) {
                associatedEXBN = currentEXBN;
                break;
            }
        }

        if (associatedEXBN != null) {
            int noOfNodes = associatedEXBN.getExtendedNodes().size();
            int stageUpdateValue = Math.round(noOfNodes / 4);
            updateCurrentProgress(stageUpdateValue);
        }
    }

    /**
     * used internally to manage PropagationEvent firings
     */
    public class PropagationEventGenerator {

        /**
         * Changed only in the synchronized add and remove methods; the fire methods read a clone
         * taken under the same lock.
         */
        ArrayList propagationListeners = new ArrayList();

        synchronized void addPropagationListener(PropagationListener msmpl) {
            if (propagationListeners.contains(msmpl))
                return;
            propagationListeners.add(msmpl);
        }

        synchronized void removePropagationListener(PropagationListener msmpl) {
            propagationListeners.remove(msmpl);
        }

        /**
         * List is of extendedBN objects
         * 
         * @param msmp
         * @param completedSuccessfully
         * @param propagatedExtendedBNs
         */

        public void fireSimulationFinished(Propagation msmp, boolean completedSuccessfully, List propagatedExtendedBNs) {

            // Cloning under the lock means a listener that adds or removes listeners during
            // dispatch does not change this delivery.
            ArrayList copyPropagationListeners;
            synchronized (this) {
                copyPropagationListeners = (ArrayList) propagationListeners.clone();
            }

            int size = copyPropagationListeners.size();

            // No event object is built when there are no listeners.
            if (size == 0)
                return;

            PropagationEvent msmpe = new PropagationEvent(msmp);
            for (int i = 0; i < size; i++) {
                PropagationListener listener = (PropagationListener) copyPropagationListeners.get(i);
                listener.simulationFinished(msmpe, completedSuccessfully, propagatedExtendedBNs);
            }

        }

        public void fireSimulationStarted(Propagation msmp) {
            ArrayList copyPropagationListeners;
            synchronized (this) {
                copyPropagationListeners = (ArrayList) propagationListeners.clone();
            }
            int size = copyPropagationListeners.size();
            if (size == 0)
                return;
            PropagationEvent msmpe = new PropagationEvent(msmp);
            for (int i = 0; i < size; i++) {
                PropagationListener listener = (PropagationListener) copyPropagationListeners.get(i);
                listener.simulationStarted(msmpe);
            }
        }

        /**
         * Passes the given time period index to each listener's propagationIncremented.
         */
        public void firePropagationIncremented(Propagation msmp, int timePeriodPropagated) {
            ArrayList copyIRiskPropagationListeners;
            synchronized (this) {
                copyIRiskPropagationListeners = (ArrayList) propagationListeners.clone();
            }
            int size = copyIRiskPropagationListeners.size();
            if (size == 0)
                return;
            PropagationEvent msmpe = new PropagationEvent(msmp);
            for (int i = 0; i < size; i++) {
                PropagationListener listener = (PropagationListener) copyIRiskPropagationListeners.get(i);
                listener.propagationIncremented(msmpe, timePeriodPropagated);
            }
        }
    }

    /** 
     * Regenerates the NPTs of continuous nodes that require it and are not
     * dynamically discretisable, and clears the recalculation flag on all
     * other nodes. Nodes whose NPT generation failed stay flagged.
     */
    public void calculateNPTSforNodes(Scenario scenario, ExtendedBNList extendedBNList, ExtendedBN cExtendedBN)
    throws MinervaVariableException, InconsistentEvidenceException, ExtendedBNException, MinervaRangeException,

    NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

        // Walks every network in the list, not only cExtendedBN. Connectable input nodes and
        // unflagged nodes are simply unflagged. Flagged continuous nodes are regenerated unless
        // they are dynamically discretisable, and then unflagged.
        for (int i = 0; i < extendedBNList.size(); i++) {

            ExtendedBN bn = (ExtendedBN) extendedBNList.extendedBns.get(i);
            List extendedNodes = bn.getExtendedNodes();

            for (int j = 0; j < extendedNodes.size(); j++) {
                ExtendedNode node = (ExtendedNode) extendedNodes.get(j);

                if (node.isConnectableInputNode()) {
                    node.setNptReCalcRequired(false);

                }

                else {
                    if (node.isNptReCalcRequired() && node instanceof ContinuousEN) {

                        ContinuousEN cen = (ContinuousEN) node;

                        if (!cen.isDynamicallyDiscretisable()) {
                            bn.regenerateNPT(node, false, false, false);
                        }

                        // The flag is cleared even for dynamically discretisable nodes, whose
                        // tables are not rebuilt here.
                        node.setNptReCalcRequired(false);

                    }

                    else {

                        node.setNptReCalcRequired(false);
                    }
                }

                // so if user voluntarily retries this it will do so again
                if (node.nptGenerationFailed) {
                    node.setNptReCalcRequired(true);
                }
            }

        }

    }

    // creates a map of all continuous input nodes to a dataset representing their
    // initial extended states, which may be changed during propagation
    private void createInputNodeStateMap(List extendedBNToUse) throws PropagationException, ExtendedBNException {

        // Any exception while building the map is swallowed, leaving the entries added before it;
        // ranked continuous input nodes are never saved.
        try {
            // Cleared each run, so nodes saved by an earlier run are not restored by this one.
            inputNodeStateMap.clear();

            for (int i = 0; i < extendedBNToUse.size(); i++) {
                ExtendedBN sourceBN = (ExtendedBN) extendedBNToUse.get(i);

                List inputNodes = sourceBN.getInputNodes();

                for (int j = 0; j < inputNodes.size(); j++) {

                    // ignore input nodes that are ranked
                    if (inputNodes.get(j) instanceof ContinuousEN && !(inputNodes.get(j) instanceof RankedEN)) {
                        ContinuousEN node = (ContinuousEN) inputNodes.get(j);

                        List extendedStates = node.getExtendedStates();

                        // set up the data set holding the state ranges
                        DataSet newDataSet = new DataSet(node.getName(), node.getId());

                        for (int k = 0; k < extendedStates.size(); k++) {
                            ExtendedState state = (ExtendedState) extendedStates.get(k);

                            Range stateRange = state.getRange();
                            // Each state is recorded as an IntervalDataPoint built from 1.0, the
                            // state's id and its range bounds, in state order, so
                            // createExtendedStates can rebuild the states from the dataset later.
                            IntervalDataPoint idp = new IntervalDataPoint(1.0, state.getId(), stateRange.getLowerBound(), stateRange
                                    .getUpperBound());
                            idp.toString();
                            newDataSet.addDataPoint(idp);
                        }

                        // Keyed by the node object itself; restoreInputNodeStateMap reads the keys
                        // back as ContinuousEN.
                        inputNodeStateMap.put(node, newDataSet);
                    }

                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * after the propagation restores the states to the inputnodes
     * @param bnList 
     */
    public void restoreInputNodeStateMap(List bnList) throws PropagationException {

        // Each saved node's current states are discarded and rebuilt from its dataset, then every
        // network in bnList is asked to resize its core tables. Finally, the model is set to fire
        // extended node events again.
        try {
            inputNodesToRestore.clear();
            // to restore first unroll the stored inputNodeStateMap as a list
            inputNodesToRestore.addAll(inputNodeStateMap.keySet());

            // then for each input node restore its original states
            for (int i = 0; i < inputNodesToRestore.size(); i++) {
                ContinuousEN cen = (ContinuousEN) inputNodesToRestore.get(i);
                DataSet ds = (DataSet) inputNodeStateMap.get(cen);

                cen.getExtendedStates().clear();

                cen.createExtendedStates(ds);

                // resize the core npts so they match the restored extendednode states
                for (int j = 0; j < bnList.size(); j++) {
                    // The resize runs once per restored node for every network, so 3 nodes and 2
                    // networks give 6 calls.
                    ExtendedBN ebn = (ExtendedBN) bnList.get(j);
                    ebn.forceCoreNPTsSizeUpdates(true);
                }
            }

            // Reached only when no exception was thrown while restoring.
            model.setFireUpExtendedNodeEvent(true);

        } catch (ExtendedStateNumberingException e) {
        } catch (ExtendedStateException e) {
            // Only this exception type reaches the caller, wrapped;
            // ExtendedStateNumberingException and any other exception are dropped, and any nodes
            // not yet restored keep their current states.
            throw new PropagationException(e);
        } catch (Exception e) {

        }

    }
}
