/*
 * Runs propagation of a model's extended BNs over their scenarios, with the actual inference left
 * to subclasses through propagateScenario. The simulate and simulate2 entry points snapshot the
 * states of continuous input nodes, register this object as a listener on every core BN so stage
 * completions advance progress, and order the BNs so parents come before children. Then, one
 * scenario index at a time, each BN receives its incoming marginals and constant values, has its
 * NPTs and expression-variable NPTs regenerated, is reinitialised and is propagated either
 * stand-alone or through its joined message passing links. Start and finish are announced through
 * the inner PropagationEventGenerator. A static inconsistent-evidence flag on Model and the
 * terminateProgressableTask field, polled before each BN step, can end a run early.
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
import uk.co.weltevik.minerva.util.Environment;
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
 * Progress is reported through the Progressable fields below, and each core BN stage completion
 * (CoreBNListener) adds to that progress while a simulation runs.
 */
public abstract class Propagation implements Progressable, CoreBNListener {

/**
 * Every lookup of BNs, scenarios, links and the marginal data store goes through this model.
 */
protected Model model = null;
/**
 * Stays -1 until calculateLengthOfProgressableTask runs; resetProgressableTask sets it back to -1.
 */
protected int lengthOfProgressableTask = -1;
/**
 * Starts at 1 on construction, but resetProgressableTask sets it to 0; updateCurrentProgress keeps
 * it within 0 and lengthOfProgressableTask.
 */
protected int progress = 1;
/**
 * Set true when a simulate run ends normally, is terminated or meets inconsistent evidence in a
 * BN.
 */
protected boolean progressableTaskDone = false;
/**
 * Set by terminateProgressableTask and polled before each BN step inside the simulate loops; it is
 * cleared only by resetProgressableTask.
 */
protected boolean terminateProgressableTask = false;
private static final double PROGRESS_BUFFER = 1.1;
/**
 * Created in the constructor before any listener is added, because addPropagationListener
 * delegates to it.
 */
protected PropagationEventGenerator propagationEventGenerator = null;
 
public static String DD_PROPAGATION = "dd";
public static String BASIC_PROPAGATION = "basic";
 
public final static boolean ONLY_PROPAGATE_MODIFIED_EXTENDEDBNS = true;

/**
 * The concat call binds to the separator before the + runs, which still yields the home directory,
 * then the separator, then the folder name.
 */
public final static String APPLICATION_DIRECTORY = System.getProperty("user.home")
+ System.getProperty("file.separator")
. concat("ValsaFen");

/**
 * Maps each continuous, non-ranked input node of the BNs being propagated to a DataSet that holds
 * one interval per original state; it is filled before propagation and read back afterwards to
 * rebuild those states.
 */
private Map inputNodeStateMap = new HashMap();
/**
 * Holds a fixed copy of the map's keys so restoration walks a stable list.
 */
private List inputNodesToRestore = new ArrayList();

/**
 * Cached copy of the monitor panel's open count, read by checkMonitorsOpen.
 */
private int monitorsOpen = 0;


/** 
 * 
 * @param model
 */

public Propagation(Model model) {
  this.model = model;
  // The flag is static and shared by every Propagation, so clearing it here stops a result left
  // over from an earlier run from ending this run's loop at once.
  uk.co.weltevik.minerva.model.Model.inconsistentEvidencePropagated = false; 
  
  // Must exist before the addPropagationListener call below, which would otherwise dereference
  // null.
  propagationEventGenerator = new PropagationEventGenerator();
  /*
   * This provides a way to be notified of inconsistent evidence.
   */
  addPropagationListener(model);
  
  
}

public void destroy() {

}
 

  /**
   * The returned list of restarted BNs is what the simulate methods report to listeners when a run
   * fails.
   */
  public List restartDataCollectionStore(boolean onlyModifiedBns, List specifiedExtendedBNs) {
  
    return model.getMarginalDataStore().startDataCollection(onlyModifiedBns, specifiedExtendedBNs);
  
  }

  /**
   * Sums, over every extended BN in the model and not only the ones being propagated, the node
   * count times the number of connected scenarios; for example, 5 nodes with 2 scenarios plus 3
   * nodes with 1 scenario gives 13.
   */
  public int getEstimatedNumberOfCalculations() {


    int numberOfCalculations = 0;
      List extendedBNs = model.getExtendedBNList().getExtendedBNs();
      for (int i = 0; i < extendedBNs.size(); i++) {
        ExtendedBN extendedBN = (ExtendedBN)extendedBNs.get(i);
        int numbOfNodes = extendedBN.getExtendedNodes().size();
        List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
        numberOfCalculations = numberOfCalculations + (numbOfNodes * scenarios.size());
      }
    return numberOfCalculations;

  };

  public String doesBasicChecksPass() {

    return null;
  }

  /**
   * Lets a caller propagate against a scenario list other than the model's own, swapping it in
   * only for the length of the call.
   */
  public void simulate(List scenarios, List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException, PropagationTerminatedException {

    // When the model propagates with its own scenarios, the scenarios argument is ignored.
    if (!model.isPropagateUsingModelScenarios()) {

      List originalModelScenarios = model.getScenarioList().getScenarios();
      // The swap happens before NPT regeneration, and the finally block below restores the
      // original list even if propagation throws.
      model.setScenarioList(scenarios);

      for (int z = 0; z < extendedBNsToUse.size(); z++) {

        ExtendedBN originalBN = (ExtendedBN)extendedBNsToUse.get(z);
        for (int i = 0; i < originalBN.getExtendedNodes().size(); i++) {
          ExtendedNode node = (ExtendedNode)originalBN.getExtendedNodes().get(i);
          try {
            // Connectable input nodes are skipped. A failure in any one node's regeneration is
            // swallowed, so the remaining nodes are still attempted.
            if (node.isNptReCalcRequired() && (!node.isConnectableInputNode())) {

              originalBN.regenerateNPT(node);

            }
          } catch (Exception e) {

          }
        }
      }

      try {
        simulate(extendedBNsToUse);
      } finally {
        model.setScenarioList(originalModelScenarios);
      }
    } else {

      simulate(extendedBNsToUse);
    }

  }

  /**
   * Same swap as simulate, but propagates through simulate2 and converts every failure into one of
   * the declared exception types.
   */
  public void simulate2(Model originalModel, List scenarios, List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException, PropagationTerminatedException {

    try {
      if (!model.isPropagateUsingModelScenarios()) {

        // The flag is switched to true and not switched back, so any later call on this model
        // takes the else branch and ignores its scenarios argument.
        model.setPropagateUsingModelScenarios(true);

        List originalModelScenarios = model.getScenarioList().getScenarios();
        model.setScenarioList(scenarios);

        for (int z = 0; z < extendedBNsToUse.size(); z++) {

          ExtendedBN originalBN = (ExtendedBN)extendedBNsToUse.get(z);
          for (int i = 0; i < originalBN.getExtendedNodes().size(); i++) {
            ExtendedNode node = (ExtendedNode)originalBN.getExtendedNodes().get(i);
            try {
              if (node.isNptReCalcRequired() && (!node.isConnectableInputNode())) {

                originalBN.regenerateNPT(node);

              }
            } catch (Exception e) {

            }
          }
        }

        try {
          simulate2(originalModel, extendedBNsToUse);
        } finally {
          model.setScenarioList(originalModelScenarios);
        }
      } else {

        simulate2(originalModel, extendedBNsToUse);
      }
    } catch (Exception e) {

      // Declared exception types are rethrown unchanged after printing; anything else, including
      // unchecked exceptions, is wrapped in PropagationException.
      e.printStackTrace(Environment.err());
      if (e instanceof PropagationTerminatedException) {
        throw (PropagationTerminatedException)e;
      }
      if (e instanceof InconsistentEvidenceException) {
        throw (InconsistentEvidenceException)e;
      }
      if (e instanceof PropagationException) {
        throw (PropagationException)e;
      }
      throw new PropagationException(e);
    }

  }

  /**
   * The generator ignores a listener that is already registered.
   */
  public void addPropagationListener(PropagationListener pl) {

    propagationEventGenerator.addPropagationListener(pl);

  }

  public void removePropagationListener(PropagationListener pl) {

    propagationEventGenerator.removePropagationListener(pl);

  }

  /**
   * Listener callback: setting the static flag makes the simulate loop stop after the current BN
   * step, roll back cores and return.
   */
  public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
    uk.co.weltevik.minerva.model.Model.inconsistentEvidencePropagated = true;
  }

  public void setupMessagePasses(MessagePassingLinks mplink, int noOfPassesToReactTo, boolean touchTable) throws PropagationException {
    
    try {
      
      boolean reconfigureInputNodeStates = false;
      // Only DynDiscPropagation subclasses ask the model to reconfigure input node states while
      // passes are set up.
      if (this instanceof DynDiscPropagation) {reconfigureInputNodeStates = true;}
      
      model.setupParameterPasses(mplink, noOfPassesToReactTo, touchTable, true, reconfigureInputNodeStates);
    
    } catch (ModelException e) {

      throw new PropagationException(e);
    }
  }

  /**
   * Reverts each BN and returns the smallest count any BN reports, starting from 100; for example,
   * reports of 3 and 5 give 3, and a model with no BNs gives 100.
   */
  public int revertAllExtendedBNsToSavedMarginals(int revertToSavedMarginals) throws PropagationException, InconsistentEvidenceException {

    try {

      int min = 100;

      List extendedBNs = model.getExtendedBNList().getExtendedBNs();
      for (int i = 0; i < extendedBNs.size(); i++) {
        ExtendedBN ebn = (ExtendedBN)extendedBNs.get(i);

        int numb = ebn.revertToSavedPriors(revertToSavedMarginals);
        if (numb < min) {min = numb;}

      }

      return min;
    } catch (ExtendedBNException e) {

      throw new PropagationException(e);
    }

  }

  /**
   * Stops at the first BN whose rollback throws, leaving later BNs untouched.
   */
  public void rollBackCores() throws ExtendedBNException, InconsistentEvidenceException {

    List extendedBNs = model.getExtendedBNList().getExtendedBNs();
    for (int i = 0; i < extendedBNs.size(); i++) {
      ExtendedBN ebn = (ExtendedBN)extendedBNs.get(i);
      ebn.rollBackCores();
    }
  }

  public void simulateCheckPoint() {

  }
  
  /*
   * Generic method to check monitors open...
   */
  private void checkMonitorsOpen() {
    // The dialog appears only when none of the special calculation modes flagged on Model is
    // active.
    if ((!Model.EM_ON) && (!Model.SMA) && (!Model.HID_ON) && (!Model.VOI_ON) && (!Model.convolutionCalculationOn)) {
    
      monitorsOpen = MonitorPanelGC.monitorsOpen;
      // Asks only when more than ten monitors are open and the static flag on Model is still set;
      // answering No clears that flag, so later runs skip the question until something sets it
      // again.
      if ((monitorsOpen > 10) && ( Model.checkMonitorsOpen)) {
        
        JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
        int returned = jOptionHandler.showOptionDialog(null, // no parent component
            "The display of each risk graph demands additional cpu time, which may greatly exceed\n the computation time of the model. Closing risk graphs will result in faster calculations.\n\nTo view this message on every calculation choose Yes, otherwise choose No.",
          "More than ten risk graphs open", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
        if (returned == JOptionPane.YES_OPTION) {
          Model.checkMonitorsOpen = true;
        } else {
          Model.checkMonitorsOpen = false;
        }
      }
    }
    
    
  }
    
  public void simulate(List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException, PropagationTerminatedException {

    
    // The monitor check can show a dialog, so it runs only in GUI mode here; simulate2 calls it
    // unconditionally.
    if (Environment.isGuiMode()) {this.checkMonitorsOpen();}
    
    List propagatedExtendedBNs = new ArrayList();
    List storeRestartedEBNs = new ArrayList();
    try {

      // Records the original states of the input nodes so restoreInputNodeStateMap can rebuild
      // them after a successful run.
      createInputNodeStateMap(extendedBNsToUse);
      
      // Registration lets coreBNPropagationStageComplete advance progress; the listeners are
      // removed at the successful end and on termination.
      addCoreBNListeners();

      // Sizes the progress bar from the BNs passed in, before listeners hear that the simulation
      // has started.
      calculateLengthOfProgressableTask(extendedBNsToUse);

      propagationEventGenerator.fireSimulationStarted(this);

      /** Switches the marginal data store on for (specified) extended BNs */
      storeRestartedEBNs = restartDataCollectionStore(true, extendedBNsToUse);
      
      List orderedBNs = null;
      // a single EBN to propagate needs no ordering
      if (extendedBNsToUse.size() == 1) {
        orderedBNs = extendedBNsToUse;
      }
      // otherwise make an ordered list of all the EBNs to propagate
      else {
        // Ordering can return BNs outside extendedBNsToUse; the contains check further down skips
        // them during propagation.
        orderedBNs = getOrderedExtendedBNs( extendedBNsToUse );
      }

      ScenarioList modelScenarios = model.getScenarioList();

      // Despite its name this is the sum of the per-BN counts, not the largest one, so the outer
      // loop can run more passes than any BN needs. For example, counts of 2 and 3 give 5 passes:
      // the first BN propagates in passes 0–1, the second in 0–2, and passes 3–4 do nothing.
      int maxNumberOfScenarios = 0;
      // Indexed in step with orderedBNs, so entry i is the scenario count of the i-th ordered BN.
      int[] numberOfScenarios = new int[orderedBNs.size()];
      for (int i = 0; i < numberOfScenarios.length; i++) {
        ExtendedBN bn = (ExtendedBN)orderedBNs.get(i);
        int scenarioCount = modelScenarios.getScenariosConnectedToExtendedBN(bn.getId()).size();
        numberOfScenarios[i] = scenarioCount;
        maxNumberOfScenarios += scenarioCount;
      }

      /** Need to take account of scenarios being able to connect to individual BNs, so that each BN is propagated for each of its scenarios */
      for (int scenarioCounter = 0; scenarioCounter < maxNumberOfScenarios; scenarioCounter++) {

        for (int i = 0; i < orderedBNs.size(); i++) {
          try {

            // Checked before every BN step. This path rolls back cores and fires a failed finish,
            // and the outer catch for PropagationTerminatedException then fires simulationFinished
            // a second time.
            if (terminateProgressableTask) {
              removeCoreBNListeners();
              progressableTaskDone = true;
              rollBackCores();
              propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
              throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
            }

            ExtendedBN extendedBN = (ExtendedBN)orderedBNs.get(i);

            // BNs placed in the order only as parents, or for any other reason, are not
            // propagated, although their scenario counts still add passes.
            if (extendedBNsToUse != null && !extendedBNsToUse.contains(extendedBN)) {
              continue;
            }

            int numberOfScenariosForEBN = numberOfScenarios[i];

            /** Only proceed if this BN has another scenario to propagate */
            if (scenarioCounter < numberOfScenariosForEBN) {
            
              // With a single BN, marginals are not pulled from upstream BNs through links, but
              // constant values still are.
              if (extendedBNsToUse.size() != 1)
              ensureInputNodesHaveReceivedMarginals(model, extendedBN, scenarioCounter);
              ensureNodesHaveReceivedConstantValues(extendedBN, scenarioCounter);

              // An empty result selects stand-alone propagation; otherwise every link found is
              // joined into one MessagePassingLinks.
              List mpLinksList = model.getSequentialMessagePassingLinksOfInitialParent(new ArrayList(), new Integer(extendedBN.getId()), new HashSet());
              // The check above compared scenarioCounter with the size of this same list, taken at
              // the start of the run.
              Scenario scenario = (Scenario)model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId()).get(scenarioCounter);

              // Regenerates NPTs across every BN in the model's list, not only this one, before
              // the scenario's expression variables are applied.
              calculateNPTSforNodes(scenario, model.getExtendedBNList(), extendedBN);

              Map expressionVariableNodes = setupExpressionVariableNodesFromScenario(scenario, model.getExtendedBNList(), extendedBN);
              // Sets the expression variables from the scenario's observations, then regenerates
              // the NPTs of the affected nodes.
              applyExpressionVariablesToNodes(expressionVariableNodes);
              
              // Reinitialised after all NPT changes so propagation runs on the regenerated tables.
              extendedBN.reinitialise(model.isFireUpExtendedNodeEvent());

              if (mpLinksList.size() == 0) {
                propagateStandAlone(extendedBN, 1, scenario);
              } else {

                MessagePassingLinks joinedLink = MessagePassingLinks.joinLinks(mpLinksList);
                propagateMessagePassingLinks(joinedLink, extendedBN, scenario);
              }

              propagatedExtendedBNs.add(extendedBN);
            }

          } catch (ModelException e) {

            ExtendedBN extendedBN = (ExtendedBN)orderedBNs.get(i);
            // A ModelException from any step above is treated as inconsistent evidence: the static
            // flag is set, the user is told, and the BN's modification log records it.
            uk.co.weltevik.minerva.model.Model.inconsistentEvidencePropagated = true;
            JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
            jOptionHandler.showMessageDialog(null
                                             ,
                                             "Inconsistent evidence in risk object " + extendedBN.getName() +
                                             "\n\nWe recommend you determine and withdraw the inconsistent evidence.\n", "Inconsistent evidence", JOptionPane.ERROR_MESSAGE);
            progressableTaskDone = true;

            String msg = "Inconsistent evidence in risk object. We recommend you determine and withdraw the inconsistent evidence.";

            extendedBN.addModificationLogItem(new NameDescription(msg, msg));
          }

          // Catches both the flag set just above and one set by the model's callback during
          // propagation. The flag is cleared for the next run, and the method returns normally
          // without removing core listeners or restoring input node states.
          if (uk.co.weltevik.minerva.model.Model.inconsistentEvidencePropagated) {
            uk.co.weltevik.minerva.model.Model.inconsistentEvidencePropagated = false;
            propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
            rollBackCores();
            return;
          }

        }
      }

      // Reports the BNs actually propagated, one entry per BN per scenario, so a BN with three
      // scenarios appears three times.
      propagationEventGenerator.fireSimulationFinished(this, true, propagatedExtendedBNs);
      removeCoreBNListeners();
      // Rebuilds the input node states recorded at the start, which propagation may have replaced.
      restoreInputNodeStateMap(extendedBNsToUse); 
      progressableTaskDone = true;
    } catch (ExtendedBNException e) {

      propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
      try {
        rollBackCores();
      } catch (Throwable ignore) {
        // Best-effort revert on failure; never mask the original cause.
      }
      throw new PropagationException(e);

    } catch (MinervaVariableException e) {


        // These failure paths report a failed finish and wrap the cause, without rolling back
        // cores.
        propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
        throw new PropagationException(e);
      } catch( MinervaRangeException e){ 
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
        // Rethrown unchanged so callers can tell termination apart from other failures.
        throw pte;
      }
    }

  /**
   * Differs from simulate: it always orders the BNs, counts scenarios in originalModel but reads
   * them from this model, always pulls input marginals from originalModel, and neither checks the
   * inconsistent-evidence flag nor rolls back cores.
   */
  public void simulate2(Model originalModel, List extendedBNsToUse) throws PropagationException, InconsistentEvidenceException, PropagationTerminatedException {

    checkMonitorsOpen();
    List propagatedExtendedBNs = new ArrayList();
    List storeRestartedEBNs = new ArrayList();
    try {

      createInputNodeStateMap(extendedBNsToUse);
      
      addCoreBNListeners();

      calculateLengthOfProgressableTask(extendedBNsToUse);

      propagationEventGenerator.fireSimulationStarted(this);

      /** Switches the marginal data store on for (specified) extended BNs */
      storeRestartedEBNs = restartDataCollectionStore(true, extendedBNsToUse);
      
      List orderedBNs = null;
        orderedBNs = getOrderedExtendedBNs(extendedBNsToUse);

      // Pass counts come from originalModel's scenarios, while the scenarios propagated come from
      // this model's list.
      ScenarioList modelScenarios = originalModel.getScenarioList();

      int maxNumberOfScenarios = 0;
      int[] numberOfScenarios = new int[orderedBNs.size()];
      for (int i = 0; i < numberOfScenarios.length; i++) {
        ExtendedBN bn = (ExtendedBN)orderedBNs.get(i);
        int scenarioCount = modelScenarios.getScenariosConnectedToExtendedBN(bn.getId()).size();
        numberOfScenarios[i] = scenarioCount;
        maxNumberOfScenarios += scenarioCount;
      }

      /** Need to take account of scenarios being able to connect to individual BNs, so that each BN is propagated for each of its scenarios */
      for (int scenarioCounter = 0; scenarioCounter < maxNumberOfScenarios; scenarioCounter++) {

        for (int i = 0; i < orderedBNs.size(); i++) {

            // Unlike simulate, termination here does not roll back cores; the catch below fires
            // the failed finish once.
            if (terminateProgressableTask) {
              removeCoreBNListeners();
              progressableTaskDone = true;
              throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
            }

            ExtendedBN extendedBN = (ExtendedBN)orderedBNs.get(i);

            if (extendedBNsToUse != null && !extendedBNsToUse.contains(extendedBN)) {
              continue;
            }

            int numberOfScenariosForEBN = numberOfScenarios[i];

            /** Only proceed if this BN has another scenario to propagate */
            if (scenarioCounter < numberOfScenariosForEBN) {
            
                // Runs for every BN regardless of how many are being propagated, taking marginals
                // from originalModel's data store.
                ensureInputNodesMarginals2(model, originalModel, extendedBN, scenarioCounter);
              ensureNodesHaveReceivedConstantValues(extendedBN, scenarioCounter);

              List mpLinksList = model.getSequentialMessagePassingLinksOfInitialParent(new ArrayList(), new Integer(extendedBN.getId()), new HashSet());
              
              List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());
              Scenario scenario = null;
              // Skips BNs for which this model has fewer connected scenarios than originalModel
              // counted.
              if (scenarios.size() > scenarioCounter) {
                scenario = (Scenario)scenarios.get(scenarioCounter);
              
                calculateNPTSforNodes(scenario, model.getExtendedBNList(), extendedBN);              
                
                Map expressionVariableNodes = setupExpressionVariableNodesFromScenario(scenario, model.getExtendedBNList(), extendedBN);
                applyExpressionVariablesToNodes(expressionVariableNodes);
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

      // A ModelException becomes a PropagationException here instead of the inconsistent-evidence
      // handling that simulate applies.
      propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
      throw new PropagationException(e);
    } catch (ExtendedBNException e) {
      propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
      throw new PropagationException(e);
      
    } catch (MinervaVariableException e) {

        propagationEventGenerator.fireSimulationFinished(this, false, storeRestartedEBNs);
        throw new PropagationException(e);
      } catch( MinervaRangeException e){ 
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


  /**
   * Only input nodes whose received-marginals flag is false are fed. The source defaults to the
   * node named by the input node's connection id in originalModel's BN of the same id, and the
   * first matching non-constant link replaces that default.
   */
  private void ensureInputNodesMarginals2(Model model, Model originalModel, ExtendedBN extendedBN, int scenarioCounter) throws ExtendedBNException {

    List mplinksToThisEBN = originalModel.getMessagePassingLinksForChild(extendedBN.getId()); 
    List inputNodes = extendedBN.getInputNodes();

    for (int i = 0; i < inputNodes.size(); i++) {

      ExtendedNode inputNodeX = (ExtendedNode)inputNodes.get(i);
      
      // Clearing the flag again after delivery, further down, keeps each such node eligible on the
      // next scenario pass.
      if (!inputNodeX.isInputNodeReceivedMarginals()) {

        // Fallback source, used when no link below names this input node as its child.
        ExtendedBN outputBN = originalModel.getExtendedBN(extendedBN.getId());
        ExtendedNode outputNode = outputBN.getExtendedNode(inputNodeX.getConnNodeId());
        boolean linkFound = false;

        for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {

          MessagePassingLinks mplinks = (MessagePassingLinks)mplinksToThisEBN.get(kl);

          mplinks.startIterator();
          while (mplinks.next()) {

            if (mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
              // Constant links are fed separately by ensureNodesHaveReceivedConstantValues.
              continue;
            }

            int listenerExtBnId = mplinks.getIterationChildExtendedBNId();
            if (listenerExtBnId != extendedBN.getId()) {
              continue;
            }

            int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();
            if (listenerExtNodeId != inputNodeX.getId()) {
              continue;
            }

              int senderExtBnId = mplinks.getIterationParentExtendedBNId();
              ExtendedBN sourceBN = originalModel.getExtendedBNList().getExtendedBN(senderExtBnId);

              int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
              ExtendedNode sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);
              outputNode = sourceNode;
              outputBN = sourceBN;
              linkFound = true;

            // Stops at the first link whose child is this BN's input node; the check below then
            // ends the outer search too.
            break;
          }

          if (linkFound)
            break; 

        }

        boolean printWarningMessage = false;

        
        if (outputBN != null) {
          try {

            // Reads the marginal stored for the scenarioCounter-th scenario; a shorter list throws
            // IndexOutOfBoundsException, which is caught below and leaves the node unfed.
            MarginalDataItemList mdil = originalModel.getMarginalDataStore().getMarginalDataItemListForNode(outputBN, outputNode);
              MarginalDataItem mdi = (MarginalDataItem)mdil.getMarginalDataItems().get(scenarioCounter);
              DataSet ds = mdi.getDataset();
              
              // An empty dataset leaves the input node as it was.
              if (!ds.getDataPoints().isEmpty()) {
                // The event names the source node, whereas ensureInputNodesHaveReceivedMarginals
                // names the input node itself.
                ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(outputNode, ds);   
                
                // The node's reaction is configured before the event is delivered; the fifth
                // argument is false here and true for constant-value links.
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

      }

    }

  }

  /**
   * For each constant link whose child lies in this BN, copies the parent's stored marginal for
   * this scenario into the child node and records the link's parameters on the child.
   */
  private void ensureNodesHaveReceivedConstantValues(ExtendedBN extendedBN, int scenarioCounter) throws ExtendedBNException {

    List mplinksToThisEBN = model.getMessagePassingLinksForChild(extendedBN.getId());

    for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
      
      MessagePassingLinks mplinks = (MessagePassingLinks)mplinksToThisEBN.get(kl);
      List links = mplinks.getLinks();
          
      for (int j = 0; j < links.size(); j++) {
        
        if (links.get(j) instanceof ConstantMessagePassingLink) {
        
          ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink)links.get(j);  
          
          if (cmpl.getChildExtendedBNId() == extendedBN.getId()) {

            ExtendedNode childNode = extendedBN.getExtendedNode(cmpl.getChildExtendedNodeId());
            
            ExtendedBN parentBN = model.getExtendedBNList().getExtendedBN(cmpl.getParentExtendedBNId());
            ExtendedNode parentNode = parentBN.getExtendedNode(cmpl.getParentExtendedNodeId());
            
            MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, parentNode);
            // Parents with fewer stored items than the current scenario index are skipped instead
            // of throwing.
            if (scenarioCounter >= mdil.getMarginalDataItems().size())
              continue;
            MarginalDataItem mdi = (MarginalDataItem)mdil.getMarginalDataItems().get(scenarioCounter);
            
            // Datasets whose short description equals this literal, ignoring case, are never
            // forwarded; the comparison depends on this exact spelling.
            if (!mdi.dataset.getName().getShortDescription().equalsIgnoreCase("(Inconsistant Evidence)")) {
              DataSet ds = mdi.getDataset();
              
              if (!ds.getDataPoints().isEmpty()) {
                ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(parentNode, ds);  
                
                MessagePassingParameters mpp = new MessagePassingParameters( extendedBN, parentBN, childNode, parentNode, model, cmpl);
                // Appended on every call and not cleared here, so a child fed over several
                // scenario passes gains one entry per pass.
                childNode.getMessagePassingParameters().add(mpp);
                
                // The fifth argument is true here, unlike the input-marginal paths.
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
   * Unlike ensureInputNodesMarginals2, every input node is considered regardless of its received
   * flag, links and marginals come from this model, and a node with no matching non-constant link
   * receives nothing.
   */
  private void ensureInputNodesHaveReceivedMarginals(Model model, ExtendedBN extendedBN, int scenarioCounter) throws ExtendedBNException {

    List mplinksToThisEBN = model.getMessagePassingLinksForChild(extendedBN.getId());
    List inputNodes = extendedBN.getInputNodes();

    for (int i = 0; i < inputNodes.size(); i++) {

      ExtendedNode inputNodeX = (ExtendedNode)inputNodes.get(i); 
      ExtendedBN outputBN = null;
      ExtendedNode outputNode = null;

        for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {

          MessagePassingLinks mplinks = (MessagePassingLinks)mplinksToThisEBN.get(kl);

          mplinks.startIterator();
          while (mplinks.next()) {

            if (mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
              continue;
            }

            int listenerExtBnId = mplinks.getIterationChildExtendedBNId();
            if (listenerExtBnId != extendedBN.getId()) {
              continue;
            }

            int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();
            if (listenerExtNodeId != inputNodeX.getId()) {
              continue;
            }

              int senderExtBnId = mplinks.getIterationParentExtendedBNId();
              ExtendedBN sourceBN = model.getExtendedBNList().getExtendedBN(senderExtBnId);

              int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
              ExtendedNode sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);
              outputNode = sourceNode;
              outputBN = sourceBN;

            // Takes the first matching link only; outputNode being set ends the outer search as
            // well.
            break;
          }

          if (outputNode != null)
            break; 

        }

        boolean printWarningMessage = false;

        
        if (outputNode != null) {
          try {
            MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(outputBN, outputNode);
            // A store holding fewer items than scenarioCounter throws IndexOutOfBoundsException,
            // caught below, and the node is left unfed.
            MarginalDataItem mdi = (MarginalDataItem)mdil.getMarginalDataItems().get(scenarioCounter);
            // Datasets marked with the inconsistent-evidence literal are not forwarded.
            if (!mdi.dataset.getName().getShortDescription().equalsIgnoreCase("(Inconsistant Evidence)")) {
              DataSet ds = mdi.getDataset();
              if (!ds.getDataPoints().isEmpty()) {
                // Builds the event with the input node as its source before handing it the
                // upstream dataset.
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

          printWarningMessage = true;
        }
    }
  }
  
  /**
   * Prepares one pass over the joined links, with touchTable true and the fourth setup argument
   * false, then propagates only this BN under the scenario.
   */
  private void propagateMessagePassingLinks(MessagePassingLinks mplink, ExtendedBN extendedBN, Scenario scenario) throws PropagationException, InconsistentEvidenceException, ExtendedBNException, PropagationTerminatedException {
    try {
      List extendedBNList = new ArrayList();


      extendedBNList.add(extendedBN);
      
      boolean reconfigureInputNodeStates = false;
      if (this instanceof DynDiscPropagation) {reconfigureInputNodeStates = true;}
      
      model.setupParameterPasses(mplink, 1, true, false, reconfigureInputNodeStates);
      
      
      propagateScenario(extendedBNList, scenario, true, 1);

    } catch (ModelException e) {

      // Setup failures from the model surface as PropagationException, not as the
      // inconsistent-evidence handling in simulate.
      throw new PropagationException(e);
    }

  }

  /**
   * Orders the extended BNs so that each one comes after all of its message passing parents.
   */
  private List getOrderedExtendedBNs(List ExtendedBNsToUse) throws ExtendedBNNotFoundException {

    // Each sweep marks and appends every unmarked BN whose parents, within ExtendedBNsToUse, are
    // all marked; a BN marked earlier in a sweep can free a later one in the same sweep. For
    // example, for A→B→C listed as C, B, A: the first sweep takes A, the second B and the third C,
    // giving A, B, C.
    List orderedbns = new ArrayList();

    List unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();


    boolean continueSearch = true;

    while (continueSearch) {

      for (int i = 0; i < unmarkedbns.size(); i++) {

        ExtendedBN extendedBN = (ExtendedBN)unmarkedbns.get(i);

        if (model.isAllParentExtendedBNsMarkedForMessagePassing(extendedBN, ExtendedBNsToUse)) {

          extendedBN.setMessagepassingMarkedFlag(true);
          orderedbns.add(extendedBN);

        }

      }

      unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();
      // The search ends only when the model reports no unmarked BNs at all.
      if ( (unmarkedbns.size()) == 0) {

        continueSearch = false;

      }

    }

    // Marks are cleared on every BN in the model so the next ordering starts from nothing.
    List extendedBNs = model.getExtendedBNList().getExtendedBNs();
    for (int i = 0; i < extendedBNs.size(); i++) {

      ExtendedBN extendedBN = (ExtendedBN)extendedBNs.get(i);
      extendedBN.setMessagepassingMarkedFlag(false);

    }

    return orderedbns;

  }

  /**
   * Marks and appends every unmarked BN in the order the model returns them, without checking
   * parents, then clears all marks.
   */
  private List getOrderedExtendedBNs2() throws ExtendedBNNotFoundException {

    List orderedbns = new ArrayList();

    List unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();


    boolean continueSearch = true;

    while (continueSearch) {

      for (int i = 0; i < unmarkedbns.size(); i++) {

        ExtendedBN extendedBN = (ExtendedBN)unmarkedbns.get(i);

          extendedBN.setMessagepassingMarkedFlag(true);
          orderedbns.add(extendedBN);

      }

      unmarkedbns = model.getUnmarkedMessagePassingExtendedBNs();
      if ( (unmarkedbns.size()) == 0) {

        continueSearch = false;

      }

    }

    List extendedBNs = model.getExtendedBNList().getExtendedBNs();
    for (int i = 0; i < extendedBNs.size(); i++) {

      ExtendedBN extendedBN = (ExtendedBN)extendedBNs.get(i);
      extendedBN.setMessagepassingMarkedFlag(false);

    }

    return orderedbns;

  }

  private void propagateStandAlone(ExtendedBN extendedBn, int exclusivity, Scenario scenario) throws ExtendedBNException, ModelException, PropagationException, InconsistentEvidenceException,  PropagationTerminatedException {

    // Wraps the single BN in a list and propagates it with input-node reconfiguration requested
    // and exclusivity 1.
    List extendedBNList = new ArrayList();
    extendedBNList.add(extendedBn);
    propagateScenario(extendedBNList, scenario, true, 1);

  }

  /**
   * Subclasses perform the inference for the listed BNs under the scenario; the simulate loops
   * call it once per BN per scenario.
   */
  protected abstract void propagateScenario(List extendedBNList, Scenario scenario, boolean reconfigureInputNodes, int exclusivity) throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException;

  /**
   * Sets the expression variables named by expression-variable observations that target
   * cExtendedBN, and returns the affected nodes mapped to their BN for
   * applyExpressionVariablesToNodes.
   */
  public Map setupExpressionVariableNodesFromScenario(Scenario scenario, ExtendedBNList extendedBNList, ExtendedBN cExtendedBN) throws MinervaVariableException, InconsistentEvidenceException, ExtendedBNException, MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

    List observations = scenario.getObservations();
    Map extendedNodesToRecalculateVarExpressionToBNMap = new HashMap();
    
    for (int i = 0; i < observations.size(); i++) {

      Observation observation = (Observation)observations.get(i);

      if (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {

        int extendedBNId = observation.getConnExtendedBNId();

        if (extendedBNList.contains3(extendedBNId)) {

          int extendedNodeId = observation.getConnExtendedNodeId();
          ExtendedBN extendedBNVarExp = extendedBNList.getExtendedBN(extendedBNId);

          // Reference comparison, so only observations resolving to this exact BN object are
          // applied.
          if (cExtendedBN == extendedBNVarExp) {

            ExtendedNode extendedNodeVarExp = extendedBNVarExp.getExtendedNode(extendedNodeId);
            // Non-numeric answer text makes parseDouble throw an unchecked NumberFormatException,
            // which no catch in simulate intercepts.
            double observationValue = Double.parseDouble(observation.getUserEnteredAnswer());

            String expressionVariableName = observation.getExpressionVariableName();
            Variable nodeVariable = extendedNodeVarExp.getExpressionVariables().getVariable(expressionVariableName);
            nodeVariable.setValue(observationValue);
            nodeVariable.setValueSet(true);
            // The observed value is also stored as the default, which
            // applyExpressionVariablesToNodes leaves in place when it clears the value itself.
            nodeVariable.setDefaultValue(observationValue);

            // Several observations on one node collapse to a single map entry.
            extendedNodesToRecalculateVarExpressionToBNMap.put(extendedNodeVarExp, extendedBNVarExp);
          }
        }
      }
    } // for another observation
    
    HashSet ebns = new HashSet();
    List extendedNodesWithVarExpressions = new ArrayList(extendedNodesToRecalculateVarExpressionToBNMap.keySet());
    for (int i = 0; i < extendedNodesWithVarExpressions.size(); i++) {
      
      ExtendedNode enodeWithVarExp = (ExtendedNode)extendedNodesWithVarExpressions.get(i);
      ExtendedBN assBN = (ExtendedBN)extendedNodesToRecalculateVarExpressionToBNMap.get(enodeWithVarExp);

      ebns.add(assBN);

    }

    return extendedNodesToRecalculateVarExpressionToBNMap;
  }


  
  /**
   * For each node, zeroes and unflags every set variable before regenerating its NPT, so during
   * regeneration the observation survives only as the default value that
   * setupExpressionVariableNodesFromScenario stored.
   */
  public void applyExpressionVariablesToNodes(Map extendedNodesToRecalculateVarExpressionToBNMap) throws  InconsistentEvidenceException, ExtendedBNException, MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
    
    
    List extendedNodesWithVarExpressions = new ArrayList(extendedNodesToRecalculateVarExpressionToBNMap.keySet());
    for (int i = 0; i < extendedNodesWithVarExpressions.size(); i++) {

      ExtendedNode enodeWithVarExp = (ExtendedNode)extendedNodesWithVarExpressions.get(i);
      ExtendedBN assBN = (ExtendedBN)extendedNodesToRecalculateVarExpressionToBNMap.get(enodeWithVarExp);

      List variables = enodeWithVarExp.getExpressionVariables().getVariables();
      for (int j = 0; j < variables.size(); j++) {

        Variable variable = (Variable)variables.get(j);
        if (variable.isValueSet()) {
          variable.setValue(0.0);
          variable.setValueSet(false);
        }
      }


      
      // The three false flags are passed for every node regenerated here.
      assBN.regenerateNPT(enodeWithVarExp,false,false,false);
    }

  }

  @Override
  public int getCurrentProgress() {

    return progress;
  }

  @Override
  public int getLengthOfProgressableTask () {

    return lengthOfProgressableTask;
  }

  @Override
  public void terminateProgressableTask () {

    terminateProgressableTask = true;
  }

  @Override
  public boolean isProgressableTaskDone () {

    return progressableTaskDone;
  }

  @Override
  public void resetProgressableTask() {

    // Reset to 0, although the field starts at 1 on construction.
    progress = 0;
    lengthOfProgressableTask = -1;

    progressableTaskDone = false;
    terminateProgressableTask = false;

  }

  /**
   * Sums node count times connected scenarios for BNs whose modification log is not null, and
   * ignores the rest; for example, 4 nodes with 3 scenarios add 12. Unlike
   * getEstimatedNumberOfCalculations, only the listed BNs count.
   */
  protected void calculateLengthOfProgressableTask(List extendedBNsToCalculate) {

    double ct = 0;
    for (int i = 0; i < extendedBNsToCalculate.size(); i++) {

      ExtendedBN currentexbn = (ExtendedBN)extendedBNsToCalculate.get(i);
      
      if (currentexbn.getModificationLog() == null) {
      }

      if (currentexbn.getModificationLog() != null) {

        int ctBN = currentexbn.getExtendedNodes().size();
        int count = model.getScenarioList().getScenariosConnectedToExtendedBN(currentexbn.getId()).size();
        ctBN = ctBN * count;

        ct = ct + ( (double)ctBN);
      }
    }

    // The double total is truncated to an int.
    lengthOfProgressableTask = new Double(ct).intValue();

  }

  /**
   * Any result outside 0 and the task length jumps to the length, even a negative one. With length
   * 12: progress 10 plus 5 gives 12, and progress 3 plus -5 gives -2, which also becomes 12. While
   * the length is -1, every update sets progress to -1.
   */
  public void updateCurrentProgress(int inc) {

    int temp1 = progress + inc;

    if (temp1 >= 0 && temp1 <= lengthOfProgressableTask) {

      progress = temp1;

    } else {

      progress = lengthOfProgressableTask;

    }
  }

  /**
   * Covers every BN in the model, matching addCoreBNListeners, not only the ones propagated.
   */
  public void removeCoreBNListeners() {

    List tmpExtendedBNs = model.getExtendedBNList().getExtendedBNs();
    for (int i = 0; i < tmpExtendedBNs.size(); i++) {

      ExtendedBN currentEXBN = (ExtendedBN)tmpExtendedBNs.get(i);
      currentEXBN.getConnBN().removeCoreBNListener(this);

    }

  }

  public void addCoreBNListeners() {

    List tmpExtendedBNs = model.getExtendedBNList().getExtendedBNs();
    for (int i = 0; i < tmpExtendedBNs.size(); i++) {

      ExtendedBN currentEXBN = (ExtendedBN)tmpExtendedBNs.get(i);
      currentEXBN.getConnBN().addCoreBNListener(this);

    }

  }

  /**
   * Finds the extended BN owning the reporting core by reference and advances progress by a
   * quarter of its node count.
   */
  @Override
  public void coreBNPropagationStageComplete(CoreBNEvent cbne) {

    int stageUpdateValue;

    CoreBN cbn = cbne.getCoreBN();

    List extendedBNs = model.getExtendedBNList().getExtendedBNs();

    ExtendedBN associatedEXBN = null;

    for (int i = 0; i < extendedBNs.size(); i++) {

      ExtendedBN currentEXBN = (ExtendedBN)extendedBNs.get(i);

      if (currentEXBN.getConnBN() == cbn) {

        associatedEXBN = currentEXBN;
        break;

      }

    }

    if (associatedEXBN != null) {

      int noOfNodes = associatedEXBN.getExtendedNodes().size();

      // Integer division happens before rounding, so 7 nodes add 1 and fewer than 4 nodes add
      // nothing.
      stageUpdateValue = Math.round(noOfNodes / 4);
      updateCurrentProgress(stageUpdateValue);

    }

  }

  /**
   * PropagationEventGenerator manages the propagation listeners list, collates any necessary data that
   * the listeners might need and fires propagation-related events at them.
   */

  public class PropagationEventGenerator {

    /**
     * Guarded by this generator's lock; each fire method copies the list under the lock and calls
     * the copy, so listeners may add or remove listeners during a callback.
     */
    ArrayList propagationListeners = new ArrayList();

    synchronized void addPropagationListener(PropagationListener msmpl) {

      // Duplicates, judged by equals, are ignored, so a listener hears each event once.
      if (propagationListeners.contains(msmpl)) {
        return;
      }

      propagationListeners.add(msmpl);

    }

    synchronized void removePropagationListener(PropagationListener msmpl) {

      propagationListeners.remove(msmpl);

    }

    public void fireSimulationFinished(Propagation msmp, boolean completedSuccessfully, List propagatedExtendedBNs) {

      ArrayList copyPropagationListeners;
      synchronized (this) {
        copyPropagationListeners = (ArrayList) propagationListeners.clone();
      }
      int size = copyPropagationListeners.size();
      if (size == 0) {
        return;
      }

      // One event object is shared by all listeners of this notification.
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
      if (size == 0) {
        return;
      }

      PropagationEvent msmpe = new PropagationEvent(msmp);
      for (int i = 0; i < size; i++) {
        PropagationListener listener = (PropagationListener) copyPropagationListeners.get(i);
        listener.simulationStarted(msmpe);
      }

    }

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
        // Passes the period index through unchanged to each listener.
        listener.propagationIncremented(msmpe, timePeriodPropagated);
      }

    }

  }
  
  /**
   * Walks every BN in the list and every node in it, and leaves each node's recalculation flag
   * false unless its NPT generation has failed.
   */
  public void calculateNPTSforNodes(Scenario scenario, ExtendedBNList extendedBNList, ExtendedBN cExtendedBN) throws MinervaVariableException, InconsistentEvidenceException, ExtendedBNException, MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

    for (int i = 0; i < extendedBNList.size(); i++) {

      ExtendedBN bn = (ExtendedBN)extendedBNList.extendedBns.get(i);

        List extendedNodes = bn.getExtendedNodes();
        for (int j = 0; j < extendedNodes.size(); j++) {


          ExtendedNode node = (ExtendedNode)extendedNodes.get(j);


          // Connectable input nodes get their tables from other BNs, so their flag is cleared
          // without regenerating.
          if (node.isConnectableInputNode())
          node.setNptReCalcRequired(false);
          else if (node.isNptReCalcRequired() && (node instanceof ContinuousEN)) {
            
            ContinuousEN cen = (ContinuousEN)node;  
            
            // Only continuous nodes that are not dynamically discretisable regenerate here;
            // discrete nodes with the flag set are cleared without regenerating.
            if (!cen.isDynamicallyDiscretisable()) {
              bn.regenerateNPT(node, false, false, false);
            }
            node.setNptReCalcRequired(false); 
          } else {
            node.setNptReCalcRequired(false);
          }
          // A recorded generation failure sets the flag back, so the next call retries that node.
          if (node.nptGenerationFailed ) {
            node.setNptReCalcRequired(true);
          }
        }
    }
  }
  
  private void createInputNodeStateMap(List extendedBNToUse) throws PropagationException, ExtendedBNException {
    
    try {
    
      // Cleared first so nodes from an earlier run are not restored again.
      inputNodeStateMap.clear();

      for (int i = 0; i < extendedBNToUse.size(); i++) {
        ExtendedBN sourceBN = (ExtendedBN)extendedBNToUse.get(i);
        List inputNodes = sourceBN.getInputNodes();    
        for (int j = 0; j < inputNodes.size(); j++) {
          // Ranked nodes are excluded even though they are continuous.
          if (inputNodes.get(j) instanceof ContinuousEN && !(inputNodes.get(j) instanceof RankedEN)) {
            ContinuousEN node = (ContinuousEN)inputNodes.get(j);
            
            List extendedStates = node.getExtendedStates();
            DataSet newDataSet = new DataSet(node.getName(), node.getId());
            
            for (int k = 0; k < extendedStates.size(); k++) {
              ExtendedState state = (ExtendedState)extendedStates.get(k);
              Range stateRange = state.getRange();
              // One interval per state, with weight 1.0, the state's id and its range bounds, so
              // the states can be rebuilt later from the dataset alone.
              IntervalDataPoint idp = new IntervalDataPoint(1.0, state.getId(), stateRange.getLowerBound(), stateRange.getUpperBound());
              idp.toString();
              newDataSet.addDataPoint(idp);
            }
            
            inputNodeStateMap.put(node, newDataSet);
          }
        }
      }
    } catch (Exception e) {
    }
  }
  
  public void restoreInputNodeStateMap(List bnList) throws PropagationException {
    try {
      inputNodesToRestore.clear();
      // The map itself is not cleared here; the next createInputNodeStateMap call clears it.
      inputNodesToRestore.addAll(inputNodeStateMap.keySet());
      
      for (int i = 0; i < inputNodesToRestore.size(); i++) {
        ContinuousEN cen = (ContinuousEN)inputNodesToRestore.get(i);
        DataSet ds = (DataSet)inputNodeStateMap.get(cen);
        
        cen.getExtendedStates().clear();
        // States are rebuilt from the snapshot dataset after the current ones are discarded.
        cen.createExtendedStates(ds);
        
        for (int j = 0; j < bnList.size(); j++) {
          ExtendedBN ebn = (ExtendedBN)bnList.get(j);
          // Runs on every listed BN once for each restored node, so that the core NPT sizes follow
          // the rebuilt state counts.
          ebn.forceCoreNPTsSizeUpdates(true);
        }
      }
      // Skipped when a swallowed exception leaves the try block early.
      model.setFireUpExtendedNodeEvent(true);
      
    } catch (ExtendedStateNumberingException e) {
    } catch (ExtendedStateException e) {
      throw new PropagationException(e);
    } catch (Exception e){
    }
  }
 
}
