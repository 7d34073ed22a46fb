/*
 * Holds one scenario: a named set of observations on extended BN nodes, flags for reporting and
 * risk graphs, user-chosen extended BN IDs and a per-key log probability of evidence. Observations
 * are added, replaced and removed through a few methods that keep the list consistent and then
 * notify listeners through the inner ScenarioEventGenerator. Listeners are called in list order,
 * primaries first. The scenario can be copied with clone, and saved or restored either as dom4j
 * XML elements or as "~"-separated text lines. In the text form the scenario line comes first and
 * each observation's lines follow it.
 */
package uk.co.weltevik.minerva.model.scenario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * ************************************************************************<p>
 * A scenario is a set of observations, plus a name.<p>
 * Observations can be simple or expression observations.<p>
 * A simple observation is a mapping of a state or value to an ExtendedBN Node.<p>
 * An expression observation is a mapping of a parameter of a node expression to a state or value.<p>
 * @see Observation<p>
 * ***********************************************************************<p>
 */
public class Scenario
        implements Nameable, Identifiable, Writable {

    /**
     * Current version of class
     **/
    public static double version = 1.1;

    /**
     * Returns the current version of this class
     * @return
     */
    public double getVersion() {
        return version;
    }

    /**
     * Sets the current version of this class
     * @param version
     */
    public void setVersion(double version) {
        // version is static, so this assignment changes the value for every Scenario, and that
        // value is what write and writeXML emit.
        this.version = version;
    }

    /**
     * Starts at 0 from the constructor and only changes through setId, read or readXML.
     */
    private int id;

    /**
     * Returns the Scenario's identifier
     */
    public int getId() {
        return id;
    }

    public void setId(int newId) {
        this.id = newId;
    }

    /**
     * The scenario's name
     */
    private NameDescription name;

    /**
     * Returns the Scenario's name
     */
    public NameDescription getName() {
        return name;
    }

    /**
     * Sets the Scenario's name
     */
    public void setName(NameDescription name) {
        // Fires attribute code 1 to listeners; setReportable uses 0 and setDisplayOnRiskGraphs
        // uses 2.
        this.name = name;
        scenarioEventGenerator.fireScenarioAttributeChanged(
                this,
                1);
    }

    /**
     * If true, this scenario will be available for report creation
     */
    private boolean reportable = false;

    /**
     * Is this scenario available for report creation.
     */
    public boolean isReportable() {
        return reportable;
    }

    /**
     * Sets whether this scenario available for report creation.
     * Fires a scenario attribute change event.
     */
    public void setReportable(boolean reportable) {
        this.reportable = reportable;
        scenarioEventGenerator.fireScenarioAttributeChanged(
                this,
                0);
    }

    /**
     * User defined list of extendedBN IDs which this scenario is relevant to.
     * These are in addition to the IDs of every extended BN to which an observation belongs.
     */
    private int[] userDefinedRelevantExtendedBNIds = new int[0];

    public int[] getUserDefinedRelevantExtendedBNIds() {
        // Returns the stored array itself, so changes a caller makes to it change this scenario;
        // the setter likewise keeps the caller's array.
        return userDefinedRelevantExtendedBNIds;
    }

    public void setUserDefinedRelevantExtendedBNIds(int[] userDefinedRelevantExtendedBNIds) {
        this.userDefinedRelevantExtendedBNIds = userDefinedRelevantExtendedBNIds;
    }

    public void addUserDefinedRevantExtendedBNIds(int[] additionalUserDefinedRelevantExtendedBNIds) {
        // Starts from getRelevantExtendedBNIds, not the user-defined field alone, so the extended
        // BN IDs of current observations are also written into the user-defined list.
        int[] currentUserRelevantExtendedBNIds = getRelevantExtendedBNIds();
        // Concatenates the additional IDs with the current ones before removing duplicates.
        int[] newRelevantExtendedBNIds = new int[additionalUserDefinedRelevantExtendedBNIds.length + currentUserRelevantExtendedBNIds.length];
        System.arraycopy(additionalUserDefinedRelevantExtendedBNIds, 0, newRelevantExtendedBNIds, 0, additionalUserDefinedRelevantExtendedBNIds.length);
        System.arraycopy(currentUserRelevantExtendedBNIds, 0, newRelevantExtendedBNIds, additionalUserDefinedRelevantExtendedBNIds.length, currentUserRelevantExtendedBNIds.length);
        Integer[] newUREBIDs = new Integer[newRelevantExtendedBNIds.length];
        for (int j = 0; j < newRelevantExtendedBNIds.length; j++) {
            newUREBIDs[j] = new Integer(newRelevantExtendedBNIds[j]);
        }
        // The TreeSet removes duplicates and sorts ascending. For example, additional {5, 2} with
        // current {2, 7} becomes {5, 2, 2, 7}, which is stored as {2, 5, 7}.
        Set newSet = new TreeSet(Arrays.asList(newUREBIDs));
        newUREBIDs = (Integer[]) newSet.toArray(new Integer[newSet.size()]);
        newRelevantExtendedBNIds = new int[newUREBIDs.length];
        for (int j = 0; j < newUREBIDs.length; j++) {
            newRelevantExtendedBNIds[j] = newUREBIDs[j].intValue();
        }
        setUserDefinedRelevantExtendedBNIds(newRelevantExtendedBNIds);
    }

    /**
     * List of observations for this scenario
     */
    private List observations;

    /**
     * Returns the live list, so callers that change it bypass the replacement rules, ID assignment
     * and listener events of addObservation and removeObservation.
     */
    public List getObservations() {
        return observations;
    }

    /**
     * Defaults to true, and read keeps this default for text from version 1.0, which has no such
     * field.
     */
    private boolean displayOnRiskGraphs = true;

    public boolean isDisplayOnRiskGraphs() {
        return displayOnRiskGraphs;
    }

    public void setDisplayOnRiskGraphs(boolean displayOnRiskGraphs) {
        this.displayOnRiskGraphs = displayOnRiskGraphs;
        scenarioEventGenerator.fireScenarioAttributeChanged(
                this,
                2);
    }

    /**
     * Created once per scenario in the constructor and never replaced, so listeners stay with the
     * scenario for its lifetime.
     */
    private ScenarioEventGenerator scenarioEventGenerator;

    private Double LogProbabilityEvidence = null;

    /**
     * The no-argument constructor leaves name null, and toString and write call methods on name.
     */
    public Scenario() {
        this.id = 0;
        observations = new ArrayList();
        scenarioEventGenerator = new ScenarioEventGenerator();
    }

    public Scenario(NameDescription name) {
        this();
        this.name = name;
    }

    /**
     * Convenience method for adding a numeric observation
     */
    public void addRealObservation(int extendedBNId, int extendedNodeId, double value) {
        // A numeric observation carries no data points; its value travels as the string form of
        // the double in the last constructor argument.
        DataSet ds = new DataSet(new NameDescription("", ""), extendedNodeId);
        Observation observation = new Observation(extendedBNId,
                                                  extendedNodeId,
                                                  -1,
                                                  ds,
                                                  Observation.OBSERVATION_TYPE_NUMERIC,
                                                  String.valueOf(value));
        // Passes false, so listeners are told not to propagate automatically; the same holds for
        // every convenience add method.
        addObservation(observation, false);
    }
    
    public void addIntegerObservation(int extendedBNId, int extendedNodeId, int value) {
        // Same as addRealObservation, except the integer's string form has no decimal part, for
        // example 3 instead of 3.0.
        DataSet ds = new DataSet(new NameDescription("", ""), extendedNodeId);
        Observation observation = new Observation(extendedBNId,
                                                  extendedNodeId,
                                                  -1,
                                                  ds,
                                                  Observation.OBSERVATION_TYPE_NUMERIC,
                                                  String.valueOf(value));
        addObservation(observation,false);
    }

    /**
     * Convenience method for adding a hard evidence observation
     */
    public void addHardEvidenceObservation(int extendedBNId, int extendedNodeId, int stateId) {
        DataSet ds = new DataSet(new NameDescription("", ""), extendedNodeId);
        // Hard evidence is a single data point with probability 1.0; its label and connected
        // object ID are both the state ID.
        ds.addDataPoint(new DataPoint(String.valueOf(stateId), 1.0, stateId));
        Observation observation = new Observation(extendedBNId,
                                                  extendedNodeId,
                                                  -1,
                                                  ds,
                                                  Observation.OBSERVATION_TYPE_SHORT_ANSWER,
                                                  "");
        addObservation(observation, false);
    }

    /**
     * Convenience method for adding a soft evidence observation (i.e. a swarm of state-level likelihoods/probabilities).
     * Note that there is no check here for whether values sum to one.
     */
    public void addSoftEvidenceObservation(int extendedBNId,
                                           int extendedNodeId,
                                           int[] stateIds,
                                           double[] probabilities) throws
            ScenarioException {
        // The length check comes before the DataSet is built, so mismatched input adds nothing and
        // fires no event.
        if (stateIds.length != probabilities.length) {
            throw new ScenarioException(
                    "Arrays of state IDs and probabilities must be of the same length.");
        }
        DataSet ds = new DataSet(new NameDescription("", ""), extendedNodeId);
        // One data point per state, pairing stateIds[i] with probabilities[i] by index.
        for (int i = 0; i < stateIds.length; i++) {
            ds.addDataPoint(new DataPoint(String.valueOf(stateIds[i]),
                                          probabilities[i],
                                          stateIds[i]));
        }
        Observation observation = new Observation(extendedBNId,
                                                  extendedNodeId,
                                                  -1,
                                                  ds,
                                                  Observation.OBSERVATION_TYPE_SHORT_ANSWER,
                                                  "");
        addObservation(observation, false);
    }

    /**
     * Adds an observation to this scenario.
     * If an observation already exists, mapped to the same object(s) in the same extendedBN, then it will be removed.
     */
    public void addObservation(Observation observation, boolean allowAutoPropagation) {
        // getObservations returns a new list, so removing entries from this.observations inside
        // the loop does not disturb the iteration.
        List connObservations = getObservations(observation.getConnExtendedBNId(), observation.getConnExtendedNodeId());
        for (int i = 0; i < connObservations.size(); i++) {
            Observation o = (Observation) connObservations.get(i);
            // Both observations are expression observations on the same variable, so the old one
            // is replaced; expression observations for other variables on the node are kept.
            if (observation.getUserEnteredAnswerMapping() ==
                Observation.
                OBSERVATION_TYPE_EXPRESSION_VARIABLE &&
                o.getUserEnteredAnswerMapping() ==
                Observation.
                OBSERVATION_TYPE_EXPRESSION_VARIABLE &&
                observation.getExpressionVariableName().equals(o.
                    getExpressionVariableName())) {
                // Each replaced observation fires its own removal event, always with auto
                // propagation disabled, regardless of the caller's flag.
                removeObservation(o, false);
            }
            //if an existing observation and new one are not expression observations, then the new one should overwrite the old one
            if (observation.getUserEnteredAnswerMapping() !=
                Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE &&
                o.getUserEnteredAnswerMapping() !=
                Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
                // A non-expression observation never removes an expression one, or the other way
                // round.
                removeObservation(o, false);
            }
        }
        // The ID is taken after the replaced observations have been removed, so it is computed
        // against the list as it now stands.
        observation.setId(getNextObservationId());
        observations.add(observation);
        List addedObservations = new ArrayList();
        addedObservations.add(observation);
        // The added observation is wrapped in a one-element list so that listeners receive the
        // same list type as for removals.
        scenarioEventGenerator.fireObservationsAdded(this,
                                                     addedObservations,
                                                     allowAutoPropagation);
    }

    /**
     * Clears all observations for the supplied node in the supplied extended BN.
     */
    public void clearObservationsForNode(int extendedBNId,
                                         int extendedNodeId) {
        // An empty exclusion array means every observation on the node is removed, including
        // expression observations, with auto propagation disabled.
        removeObservationsForNode(extendedBNId, extendedNodeId, new int[0],
                                  false);
    }

    /**
     * Removes all observations mapped to the supplied node in the supplied extended BN,
     * except those of the nominated types.
     * @param connExtendedBNID
     * @param connExtendedNodeID
     * @param DoNotRemoveObservationsOfTheseTypes
     * @param allowAutoPropagation
     */
    public void removeObservationsForNode(int connExtendedBNID,
                                     int connExtendedNodeID,
                                     int[] DoNotRemoveObservationsOfTheseTypes,
                                     boolean allowAutoPropagation) {

        List connObservations = getObservations(connExtendedBNID, connExtendedNodeID);
        List removedObservations = new ArrayList();
        for (int i = 0; i < connObservations.size(); i++) {
            Observation o = (Observation) connObservations.get(i);
            // Observations whose answer-mapping type appears in
            // DoNotRemoveObservationsOfTheseTypes are kept.
            if (!GenericHelper.alreadyContains((
                    o.getUserEnteredAnswerMapping()),
                                          DoNotRemoveObservationsOfTheseTypes)) {

                // removeObservation already removes the item from the list and fires a single-item
                // event, so listeners also receive the batch event below for the same
                // observations.
                removeObservation(o, allowAutoPropagation);
                removedObservations.add(o);
            }
        }
        // The items are already gone from the list by this point, so this removeAll finds nothing
        // left to remove.
        observations.removeAll(removedObservations);
        if (removedObservations.size() > 0) {
            scenarioEventGenerator.fireObservationsRemoved(this,
                    removedObservations,
                    allowAutoPropagation);
        }
    }
    
    public void removeObservationsForNodeExpression(int connExtendedBNID, int connExtendedNodeID, String parameterName) {
                List connObservations = getObservations(connExtendedBNID, connExtendedNodeID);
                List removedObservations = new ArrayList();
                for (int i = 0; i < connObservations.size(); i++) {
                  Observation o = (Observation) connObservations.get(i);

                  // This compares the variable name of every observation on the node, including
                  // non-expression ones. Observations without a variable name are skipped.
                  if (o.getExpressionVariableName() != null && o.getExpressionVariableName().equals(parameterName)) {
                          // This path always passes true for auto propagation, both here and in
                          // the batch event below.
                          removeObservation(o, true);
                        removedObservations.add(o);
                    }
                }
                observations.removeAll(removedObservations);

                observations.removeAll(removedObservations);
                if (removedObservations.size() > 0) {
                    scenarioEventGenerator.fireObservationsRemoved(this,
                            removedObservations,
                            true);
                }
    }

    /**
     * Removes observations made against an ExtendedBN.
     * @param exBNId
     */
    public void removeObservationsForExtendedBN(int exBNId) {
        List listToPass = new ArrayList();
        //clone the list so we don't end up modifying the contents of this.observations itself
        listToPass.addAll(observations);
        // Iterates the copy, because removeObservation shrinks this.observations and would
        // otherwise make indexes skip entries.
        for (int i = 0; i < listToPass.size(); i++) {
            Observation o = (Observation) listToPass.get(i);
            if (o.getConnExtendedBNId() == exBNId) {
                // Each removal fires its own event with auto propagation allowed; no batch event
                // follows.
                removeObservation(o, true);
            }
        }
    }

    /**
     * Removes the observation from the list of things.
     */
    public void removeObservation(Observation ob, boolean allowAutoPropagation) {

        // List.remove matches by equals, and the event below fires even when ob was not in the
        // list.
        observations.remove(ob);

        List obs = new ArrayList();
        obs.add(ob);

        scenarioEventGenerator.fireObservationsRemoved(this,
                obs, allowAutoPropagation);
    }

    public void clearAllObservations() {
        // The no-argument form allows auto propagation.
        clearAllObservations(true);
    }

    /**
     * Clears all observations.  Auto propagation is allowed if allowAutoPropagate is true.
     */
    public void clearAllObservations(boolean allowAutoPropagate) {
        // The copy is taken before clearing, so listeners receive the removed items; the event
        // fires even when the list was already empty.
        List removedObservations = new ArrayList(observations);
        observations.removeAll(observations);
        scenarioEventGenerator.fireObservationsRemoved(
                this, removedObservations, allowAutoPropagate);
    }

    /**
     * Returns the non-expression observation made for the nominated extendedBN and extendedNode combination.
     * 
     */
    public Observation getObservation(int connExtendedBNId,
                                      int connExtendedNodeId) throws
            ObservationNotFoundException {
        // Returns the first match in list order. addObservation keeps at most one non-expression
        // observation per node, but the live list or readXML can bypass that rule.
        for (int i = 0; i < observations.size(); i++) {
            Observation o = (Observation) observations.get(i);
            if (o.getConnExtendedBNId() == connExtendedBNId &&
                o.getConnExtendedNodeId() == connExtendedNodeId &&
                o.getUserEnteredAnswerMapping() !=
                Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
                return o;
            }
        }
        // Callers such as getDirectObservation depend on this exception to tell an absent
        // observation apart from one that is not direct.
        throw new ObservationNotFoundException("Observation for ExtendedBN " +
                connExtendedBNId +
                " and ExtendedNode " + connExtendedNodeId +
                " not found.");
    }

    /**
     * Returns the ID of the selected state for a direct observation.
     * If it is not a direct observation, an ObservationNotDirectException is thrown.
     * @param connExtendedBNId
     * @param connExtendedNodeId
     * @return
     * @throws uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException
     * @throws uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException
     * @throws uk.co.weltevik.minerva.model.scenario.ObservationNotInitialisedException
     */
    public int getDirectObservation(int connExtendedBNId, int connExtendedNodeId) throws
            ObservationNotDirectException ,
            ObservationNotFoundException ,
            ObservationNotInitialisedException {

        Observation o = this.getObservation(connExtendedBNId,connExtendedNodeId);
        if (!o.isDirectObservation()) {
            throw new
                    ObservationNotDirectException
                    ("Not a direct Observation and so cannot get the selected state ID");
        }
        else {
            // A direct observation is read from its single non-zero, hence highest, data point.
            // The connected object ID of that point is the selected state.
            DataPoint dp = o.getDataSet().getHighestDataPoint();
            return dp.getConnObjectId();
        }

    }

    /**
     * Get all observations for the nominated extendedBN and extendedNode combination.
     */
    public List getObservations(int connExtendedBNId, int connExtendedNodeId) {
        // The local list shadows the field, so the loop reads this.observations. Expression
        // observations are included here, unlike in getObservation.
        List observations = new ArrayList();
        int i;
        for (i = 0; i < this.observations.size(); i++) {
            Observation o = (Observation) this.observations.get(i);
            if (o.getConnExtendedBNId() == connExtendedBNId && o.getConnExtendedNodeId() == connExtendedNodeId) {
                observations.add(o);
            }
        }
        return observations;
    }

    public Object clone() {
        // Calls getName().clone(), so the scenario must have a name before clone is called.
        Scenario s = new Scenario( (NameDescription) getName().clone());
        //clone observations
        for (int i = 0; i < observations.size(); i++) {
            Observation obs = (Observation) observations.get(i);
            // Copies go through addObservation, so each clone receives a newly assigned
            // observation ID and the replacement rules apply. The new scenario has no listeners
            // yet, so the events reach nobody.
            s.addObservation( (Observation) obs.clone(), true);
        }
        //clone userDefinedRelevantExtendedBNIds
        int[] newarray = new int[userDefinedRelevantExtendedBNIds.length];
        System.arraycopy(userDefinedRelevantExtendedBNIds, 0, newarray, 0,
                         newarray.length);
        // Only the name, the observations and the user-defined IDs are carried over; id,
        // reportable, displayOnRiskGraphs and the log probability map keep their defaults in the
        // copy.
        s.setUserDefinedRelevantExtendedBNIds(newarray);
        return s;
    }

    /**
     * Returns an array of the extendedBN IDs to which the observations and user defined settings make reference.<p>
     * Each ID appears only once; user defined IDs come first.<p>
     * @return
     */
    public int[] getRelevantExtendedBNIds() {
        // The work array is sized for the worst case, where every observation names a distinct
        // extended BN; the result is trimmed to the filled count.
        int observationsSize = observations.size();

        //extendedBNIds array is a list of all extendedBNIds that are relevant from observations and user defined settings
        //so the length is that of the 'observations' array plus the length of user defined extendedBNIds
        int[] relevantExtendedBNIds = new int[observationsSize +
                                        userDefinedRelevantExtendedBNIds.length];

        int obConnectedExtendedBNId;

        //set the value of all to -1; any unfilled entries stay -1
        for (int i = 0; i < relevantExtendedBNIds.length; i++) {
            relevantExtendedBNIds[i] = -1;
        }

        //set values from user defined IDs
        System.arraycopy(userDefinedRelevantExtendedBNIds, 0,
                         relevantExtendedBNIds,
                         0,
                         userDefinedRelevantExtendedBNIds.length);

        //counter used to fill array - don't start from zero, fill after the user defined IDs
        int counter = userDefinedRelevantExtendedBNIds.length;

        //fill array with IDs from observations - making sure no value is repeated
        for (int i = 0; i < observationsSize; i++) {

            Observation ob = (Observation) observations.get(i);

            obConnectedExtendedBNId = ob.getConnExtendedBNId();

            // Each observation's extended BN ID is checked against the whole work array, which
            // covers both the user IDs and the IDs already appended.
            if (!GenericHelper.alreadyContains(obConnectedExtendedBNId,
                                               relevantExtendedBNIds)) {
                // For example, user IDs {4} and observations on extended BNs 4, 9 and 9 give a
                // work array of [4, -1, -1, -1]. Only 9 is appended, the counter ends at 2, and
                // the result is {4, 9}.
                relevantExtendedBNIds[counter++] = obConnectedExtendedBNId;
            }
        }

        //final array of extendedBN IDs to return - same length as counter
        int[] returnArray = new int[counter];

        System.arraycopy(relevantExtendedBNIds, 0, returnArray, 0, counter);
        return returnArray;
    }

    /**
     * Primary listeners are inserted at the front, so a later primary is notified before earlier
     * ones and before any secondary.
     */
    public void addScenarioListenerPrimary(ScenarioListener sl) {
        scenarioEventGenerator.addScenarioListenerPrimary(sl);
    }

    /**
     * Secondary listeners are appended, so they are notified after all primaries, in the order
     * they were registered.
     */
    public void addScenarioListenerSecondary(ScenarioListener sl) {
        scenarioEventGenerator.addScenarioListenerSecondary(sl);
    }

    public void removeScenarioListener(ScenarioListener sl) {
        scenarioEventGenerator.removeScenarioListener(sl);
    }

    private int getNextObservationId() {
        // Delegates to Identifier using the current observation list, so the result depends on
        // which observations are present at the time of the call.
        return Identifier.getNextAvailableId(observations);
    }

    public String toString() {
        return name.getShortDescription();
    }

    /**
     * Holds the ordered listener list. Registration methods lock on the generator, and each fire
     * method copies the list under that lock, then calls the listeners outside it.
     */
    private class ScenarioEventGenerator {

        ArrayList scenarioListeners;

        ScenarioEventGenerator() {
            scenarioListeners = new ArrayList();
        }

        synchronized void addScenarioListenerPrimary(
                ScenarioListener sl) {
            // A listener that is already registered keeps its place; registering it again as
            // primary or secondary does not move it.
            if (scenarioListeners.contains(sl)) {
                return;
            }
            scenarioListeners.add(0, sl);
        }

        synchronized void addScenarioListenerSecondary(
                ScenarioListener sl) {
            if (scenarioListeners.contains(sl)) {
                return;
            }
            scenarioListeners.add(scenarioListeners.size(), sl);
        }

        synchronized void removeScenarioListener(ScenarioListener sl) {
            scenarioListeners.remove(sl);
        }

        void fireObservationsAdded(Scenario s, List obs, boolean allowAutoPropagation) {
            ArrayList copyScenarioListeners;
            synchronized (this) {
                // The copy means a listener that registers or removes listeners during a callback
                // changes only later notifications, never the current loop.
                copyScenarioListeners = (ArrayList) scenarioListeners.clone();
            }
            int size = copyScenarioListeners.size();
            // With no listeners the method returns before creating a ScenarioEvent.
            if (size == 0) {
                return;
            }
            ScenarioEvent se = new ScenarioEvent(s, obs);
            for (int i = 0; i < size; i++) {
                ScenarioListener listener
                        = (ScenarioListener) copyScenarioListeners.get(i);
                listener.observationsAdded(se, obs, allowAutoPropagation);
            }
        }

        void fireObservationsRemoved(Scenario s, List obs, boolean allowAutoPropagation) {
            ArrayList copyScenarioListeners;
            synchronized (this) {
                copyScenarioListeners = (ArrayList) scenarioListeners.clone();
            }
            int size = copyScenarioListeners.size();
            if (size == 0) {
                return;
            }
            ScenarioEvent se = new ScenarioEvent(s, obs);
            for (int i = 0; i < size; i++) {
                ScenarioListener listener
                        = (ScenarioListener) copyScenarioListeners.get(i);
                listener.observationsRemoved(se, obs, allowAutoPropagation);
            }
        }

        void fireScenarioAttributeChanged(Scenario s, int attribute) {
            ArrayList copyScenarioListeners;
            synchronized (this) {
                copyScenarioListeners = (ArrayList) scenarioListeners.clone();
            }
            int size = copyScenarioListeners.size();
            if (size == 0) {
                return;
            }
            // Attribute events carry no observations, so the event is built with a null list.
            ScenarioEvent se = new ScenarioEvent(s, null);
            for (int i = 0; i < size; i++) {
                ScenarioListener listener
                        = (ScenarioListener) copyScenarioListeners.get(i);
                listener.scenarioAttributeChanged(se, attribute);
            }
        }
    }

    public void updateUserDefinedRelevantExtendedBNIds(int oldId, int newId) {
        // Replaces every occurrence of oldId in place in the stored array; no event is fired.
        for (int i = 0; i < userDefinedRelevantExtendedBNIds.length; i++) {
            int userDefinedRelevantExtendedBNId = userDefinedRelevantExtendedBNIds[i];
            if (userDefinedRelevantExtendedBNId == oldId) {
                userDefinedRelevantExtendedBNIds[i] = newId;
            }
        }

    }

    public void updateExpressionParameterName(int extendedBNID,
                                         int extendedNodeID,
                                         String oldname,
                                         String newName) {
        for (int i = 0; i < observations.size(); i++) {
            Observation o = (Observation) observations.get(i);
            // Checks for a null name before comparing, so observations without an expression
            // variable are skipped. The rename happens in place and fires no event.
            if (o.getConnExtendedBNId()==extendedBNID && o.getConnExtendedNodeId()==extendedNodeID && o.getExpressionVariableName() != null && o.getExpressionVariableName().equals(oldname)) {
                o.setExpressionVariableName(newName);
            }

        }
    }

    public void updateUserDefinedRelevantExtendedBNIds(int[] oldExtendedBNIds, int[] newExtendedBNIds) {
        // Pairs are applied in sequence, so the mappings chain. Old {1, 2} with new {2, 3} first
        // turns 1 into 2, then turns both 2s into 3. newExtendedBNIds must be at least as long as
        // oldExtendedBNIds.
        for (int i = 0; i < oldExtendedBNIds.length; i++) {
            int oldExtendedBNId = oldExtendedBNIds[i];
            int newExtendedBNId = newExtendedBNIds[i];
            updateUserDefinedRelevantExtendedBNIds(oldExtendedBNId, newExtendedBNId);
        }
    }

    /**
     * writes to the supplied element in an xml document
     * @param parentElement
     */
    public void writeXML(org.dom4j.Element parentElement) {
        org.dom4j.Element scenarioElement = XMLUtilities.createElement(parentElement, "scenario", "");
        // readXML checks this class attribute; the version attribute is written but readXML does
        // not read it.
        scenarioElement.addAttribute("class", getClass().getName());
        scenarioElement.addAttribute("version", version + "");
        scenarioElement.addAttribute("id", id + "");
        //name        
        XMLUtilities.createNameElement(scenarioElement, name);
        XMLUtilities.createElement(scenarioElement, "reportable", reportable + "");        
        XMLUtilities.createElement(scenarioElement, "display_on_risk_graphs", displayOnRiskGraphs + "");        
        XMLUtilities.createElement(scenarioElement, "user_defined_relevant_extendedBN_IDs", TextHelper.writeInts(userDefinedRelevantExtendedBNIds));        

        // Each observation writes its own child element under the scenario element, in list order,
        // and readXML reads them back in document order.
        Iterator<Observation> itr = observations.iterator();
        while (itr.hasNext()) {
            Observation observation = itr.next();
            observation.writeXML(scenarioElement);
        }              
    }

    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();

        StringBuilder fields = new StringBuilder();
        // Field order on the line is class, version, id, short name, long name, reportable,
        // displayOnRiskGraphs, user IDs and observation count. read consumes the fields in exactly
        // this order.
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(id).append("~");
        // Text fields pass through convertEmptiesAndNewLines here and again in read.
        // StringTokenizer skips empty tokens, so a field that came out empty would shift every
        // later field.
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");

        fields.append(reportable).append("~");
        fields.append(displayOnRiskGraphs).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(TextHelper.writeInts(userDefinedRelevantExtendedBNIds))).append("~");
        // The observation count is the last field, and read uses it to know how many observation
        // records follow on the next lines.
        fields.append(observations.size());
        objects.add(fields.toString());

        for (int i = 0; i < observations.size(); i++) {
            Observation o = (Observation) observations.get(i);
            // Observation lines follow the scenario line directly, one record per observation in
            // list order.
            objects.addAll(o.write());
        }

        return objects;
    }

    public void readXML(org.dom4j.Element scenarioElement) throws MinervaClassMismatchException, Exception {

        String classType = XMLUtilities.getStringAttributeValue(scenarioElement, "class");
        GenericHelper.checkForClassMismatch(classType, getClass().getName());
        
        // Unlike read, this path sets fields without passing through convertEmptiesAndNewLines.
        id=XMLUtilities.getIntAttributeValue(scenarioElement, "id");
        name= XMLUtilities.getNameObject(scenarioElement);
        reportable =XMLUtilities.getBooleanValue(scenarioElement, "reportable");
        displayOnRiskGraphs = XMLUtilities.getBooleanValue(scenarioElement, "display_on_risk_graphs");
        
        userDefinedRelevantExtendedBNIds=TextHelper.readInts(XMLUtilities.getStringValue(scenarioElement, "user_defined_relevant_extendedBN_IDs"));
        
        List observationElements = XMLUtilities.getNodeSubList(scenarioElement, "observation");
        for (int i = 0; i < observationElements.size(); i++) {
            org.dom4j.Element observationElement = (org.dom4j.Element)observationElements.get(i);
            Observation observation = new Observation();
            observation.readXML(observationElement);
            // Observations are appended directly: their stored IDs are kept, no replacement rules
            // run and no events fire. Reading into a scenario that already has observations adds
            // to them.
            observations.add(observation);
        }
    }
    
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields;
            fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
            double localVersion;
            // The version decides which fields follow; it is only used locally and does not change
            // the static version.
            localVersion = Double.parseDouble(st.nextToken());

            id = Integer.parseInt(st.nextToken());
            name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()),
                                       TextHelper.convertEmptiesAndNewLines(st.nextToken()));
            // Only lines from a version above 1 carry the two flags, so a version 1.0 line goes
            // straight to the user IDs and the flags keep their defaults.
            if (localVersion > 1) {
                reportable = new Boolean(st.nextToken());
                displayOnRiskGraphs = new Boolean(st.nextToken());
            }
            userDefinedRelevantExtendedBNIds = TextHelper.readInts(TextHelper.convertEmptiesAndNewLines(st.nextToken()));

            int numObservations = Integer.parseInt(st.nextToken());
            // Moves past the scenario line. Each Observation.read receives the line it should
            // start on and returns the line number passed to the next one.
            currentLineNumber++;
            for (int i = 0; i < numObservations; i++) {
                Observation o = new Observation();
                currentLineNumber = o.read(strings, currentLineNumber);
                observations.add(o);
            }
        }
        catch (Exception e) {
            throw new MinervaReadWriteException(
                    "Problem reading Scenario at line " + (currentLineNumber + 1), e);
        }

        // With no observations this is the index just past the scenario line; otherwise it is
        // whatever the last Observation.read returned.
        return currentLineNumber;

    }
    ///////// HashMap<String Double> with log prob evidence    
    private final HashMap<String, Double> logPEMap = new HashMap<String, Double>();
    
    public void setLogProbabilityEvidence(String extendedBnConnId, Double logPE){
        // Keyed by the string form of a connection ID. A new value for the same key replaces the
        // old one, and a null value is stored as given.
        logPEMap.put(extendedBnConnId, logPE);
    }
    
    public Double getLogProbabilityEvidence(String extendedBnConnId){
        return logPEMap.get(extendedBnConnId);
    }
    public Double getProbabilityEvidence(String extendedBnConnId){
        // Returns null when no value is stored for the key or when null was stored. Otherwise it
        // exponentiates the log value: for example, a stored -0.693 gives about 0.5.
        Double logPE = getLogProbabilityEvidence(extendedBnConnId);
        if(logPE != null){
            return Math.exp(logPE);
        }
        return null;
    }
    public Map<String, Double> getLogPeMap(){
        // The view cannot be modified, but it reflects later calls to setLogProbabilityEvidence.
        return Collections.unmodifiableMap(logPEMap);
    }
}
