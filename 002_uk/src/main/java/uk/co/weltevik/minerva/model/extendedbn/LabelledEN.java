package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.MultinomialLogit;

/**
 * An extended node with user labelled states which must be enumerated
 * 
 */
public class LabelledEN extends ExtendedNode {

    /**
     * Only the first row is used, by configureDefaultExtendedStates.
     */
    protected static final String[][] defaultStateNames = {{"State_1", "State_2", "State_3"}};
    protected static String[] supportedFunctionTypes = {"Comparative", MultinomialLogit.displayName, "Probit"};
static {
    // The array is sorted once at class load with case-sensitive String order.
    // getSupportedFunctionTypes returns this same array.
    Arrays.sort(supportedFunctionTypes);}

    public LabelledEN() {
        functionMode = 0;
    }

    /** Creates a new LabelledEN whose states are taken from the connected node.
     * 
     * @param name
     * @param connNodeId
     * @param connBn
     */
    public LabelledEN(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException {
        super(name, connNodeId, connBn);
        try {
            // Example: core states {"Low", "High"} give states with connStateIndex 0 and 1,
            // numericalValue 0.0 and 1.0, an empty long description and no range. Any failure is
            // wrapped in ExtendedBNException.
            String[] states = this.connBn.getStates(connNodeId);
            for (int i = 0; i < states.length; i++) {
                NameDescription nameDesc = new NameDescription(states[i], "");
                ExtendedState es = new ExtendedState(i, nameDesc, i, null, true);
                addExtendedState(es, true);
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }

    @Override
    public void configureDefaultExtendedStates() throws ExtendedStateException {
        try {
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
            String[] labels = this.getDefaultStateNames()[0];
            // The core node's states are set from the labels before the matching ExtendedStates
            // are added with indices 0..n-1.
            connBn.initialiseStates(node, labels);
            for (int i = 0; i < labels.length; i++) {

                addExtendedState(new ExtendedState(i, new NameDescription(labels[i], ""), true), true);
            }
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /** Creates a new LabelledEN
     * 
     * @param name
     * @param connBn */
    public LabelledEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {
        super(name, connBn);
    }

    @Override
    public ExtendedState createNewExtendedState(int index) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
        //case: index is valid; remember the name of the current state
        boolean rememberName = false;
        NameDescription rememberedName = null;
        // For an out-of-range index no name is kept; replaceState clamps the index to the first or
        // last state.
        if (index >= 0 && index < extendedStates.size()) {
            rememberName = true;
            rememberedName = extendedStates.get(index).getName();
        }
        //replace the state by two
        List statesAdded = replaceState(index, 2);
        //set the remembered name to the second of these
        if (rememberName) {
            ((ExtendedState) statesAdded.get(1)).setName(rememberedName);
        }
        ExtendedState stateAdded = (ExtendedState) statesAdded.get(0);
        extendedNodeEventGenerator.fireExtendedStateAdded(this, stateAdded);
        //changing the states might have changed the node's input
        setInputNodeReceivedMarginals(false);
        return stateAdded;

    }

    public static String[][] getDefaultStateNames() {
        return defaultStateNames;
    }

    @Override
    public String[] getSupportedFunctionTypes() {
        return supportedFunctionTypes;
    }

    @Override
    public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {
    }

    @Override
    public List createExtendedStates(DataSet ds) throws ExtendedStateException {
        try {
            // first add the new ones 

            int numStates = ds.size();
            // The existing states are discarded. An empty DataSet leaves the node with no states.
            extendedStates = new ArrayList(numStates);
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);

            for (int i = 0; i < numStates; i++) {
                DataPoint dp = ds.getDataPointAtOrderPosition(i);
                ExtendedState es = new ExtendedState(i, new NameDescription(dp.getLabel(), dp.getLabel()), true);
                addExtendedState(es, true);

            }

            // The core node's states are initialised from the short names just added, so their
            // order matches the DataSet order.
            String[] connStateNames = getExtendedStateShortNames();
            connBn.initialiseStates(node, connStateNames);
            extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
            //changing the states will have tampered with the input that numericalNode might be receiving
            setInputNodeReceivedMarginals(false);
            return extendedStates;
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /**
     * Same steps as createExtendedStates.
     */
    public List createExtendedStates2(DataSet ds) throws ExtendedStateException {
        try {
            // first add the new ones 
            int numStates = ds.size();
            extendedStates = new ArrayList(numStates);
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
            for (int i = 0; i < numStates; i++) {
                DataPoint dp = ds.getDataPointAtOrderPosition(i);
                NameDescription nd = new NameDescription(dp.getLabel(), dp.getLabel());
                ExtendedState es = new ExtendedState(i, nd, true);
                addExtendedState(es, true);
            }
            String[] connCoreBNstateNames = getExtendedStateShortNames();
            connBn.initialiseStates(node, connCoreBNstateNames);
            extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
            //changing the states will have tampered with the input that numericalNode might be receiving
            setInputNodeReceivedMarginals(false);
            return extendedStates;
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    @Override
    public DataSet createDataSetForExtendedStates() throws ExtendedStateException {
        try {
            int numStates = extendedStates.size();
            DataSet ds = new DataSet();

            for (int i = 0; i < numStates; i++) {
                ExtendedState es = extendedStates.get(i);
                es.getRange();
                // Each point carries the state's short description, value 0.0, and the state's id.
                DataPoint idp = new DataPoint(es.getName().getShortDescription(), 0.0, es.getId());

                ds.addDataPoint(idp);
            }
            return ds;
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /** Replaces the state given by "index" with "numDivisions" new ones. These are
     * produced with generic names like "New_State_0", "New_State_1", etc...
     * 
     * @param index index of the state to replace. If this is a negative number
     *            or any number higher than the number of states we already have,
     *            the first or last (respectively) states will be replaced
     * @param numDivisions The number of states to replace the original one with
     * 
     * @return The List of newly created ExtendedState objects
     * 
     * @throws ExtendedStateException if the states cannot be replaced */
    @Override
    public List replaceState(int index, int numDivisions)
            throws ExtendedStateException, ExtendedNodeMethodNotSupportedException {

        try {

            List splitStates = new ArrayList();

            //observe boundaries of index
            if (index < 0) {
                index = 0;
            }
            if (index >= extendedStates.size()) {
                index = extendedStates.size() - 1;
            }

            //take the state to split
            ExtendedState stateToSplit = extendedStates.get(index);

            //for as many as the number of divisions:
            for (int i = 0; i < numDivisions; i++) {

                String name = "New_State_" + i;

                // The index i is relative to the split only, until recalculateConnStateIndices
                // runs below.
                ExtendedState es = new ExtendedState(i, new NameDescription(name, name), true);
                splitStates.add(es);
            }

            // Order matters here. The old state is removed, the new ones go in at its position,
            // the core states are rebuilt from the full name list, and only then are the indices
            // recalculated. A numDivisions of zero or less just removes the state.
            extendedStates.remove(index);
            this.addExtendedStates(splitStates, index, true);
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
            this.connBn.initialiseStates(node, this.getExtendedStateShortNames());
            recalculateConnStateIndices();

            return splitStates;
        } catch (Exception mre) {
            throw new ExtendedStateException(mre);
        }

    }

    @Override
    public Object getSamplesForState(int index, boolean boundsOnly) throws ExtendedStateException {
        ExtendedState es = (ExtendedState) this.getExtendedStates().get(index);
        // Always a one-element String array holding the state's short description.
        Object[] samples = new String[1];
        samples[0] = es.getName().getShortDescription();
        return samples;
    }
}
