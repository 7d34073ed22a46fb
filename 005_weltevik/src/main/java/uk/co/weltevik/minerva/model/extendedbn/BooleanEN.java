package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * This class extends the core BN node class to allow it to handle 'extended'
 * concepts that are appropriate for a Boolean BN node. An Boolean Extended BN node is one 
 * which has a binary (two-valued) state.
 *
 */
public class BooleanEN extends LabelledEN {
	
	/**
	 * The negative name sits at index 0 in each array, and the default tables below rely on this
	 * to give it state 0 and numerical value 0.
	 */
	public static final String[] NEGATIVE_STATE_NAMES = {"False", "No"};
	public static final String[] POSITIVE_STATE_NAMES = {"True", "Yes"};
	
	/**
	* The default names (but not descriptions) for the possible Boolean states of the
	* associated discrete BN node in the CoreBN.
	*/    
	protected static String[][]defaultStateNames = {
		{ NEGATIVE_STATE_NAMES[0],  POSITIVE_STATE_NAMES[0] }
		
		,{ NEGATIVE_STATE_NAMES[1],  POSITIVE_STATE_NAMES[1] }
	};   
	
	/**
	*  The default Extended states for the Extended discrete BN node.
	* 
	*  @see #defaultStateNames
	*/    
	protected static ExtendedState[] defaultStates = {
			new ExtendedState(0, new NameDescription(getDefaultStateNames()[0][0], ""), 0.00d, null, true), 
			new ExtendedState(1, new NameDescription(getDefaultStateNames()[0][1], ""), 1.00d, null, true) 
	};  
	public BooleanEN() {
		
	}

	
	/**
	 * Wraps the existing core node with the given alternative id; its states are not rebuilt here.
	 */
	public BooleanEN(NameDescription nameDesc, String connNodeId, CoreBN connectedBN) throws ExtendedBNException {
		super(nameDesc, connNodeId, connectedBN); 
	}
	
	public BooleanEN(NameDescription nameDesc, CoreBN connectedBN) throws ExtendedBNException {
		super(nameDesc, connectedBN);
	}
	
	/**
	*  Creates the default states associated with this ExtendedBN node. This is overridden
	*  because booleans only have 2 states; the size of the default states arrays.
	*  
	*/
	public void configureDefaultExtendedStates() throws ExtendedStateException {
		// The core node's states are initialised before the extended states are added, so both
		// hold the same two labels in the same order.
		try {
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			String[] labels = getDefaultStateNames()[0];
			connBn.initialiseStates(node, labels);
			// State 0 is always the negative label with value 0.0 and state 1 the positive label
			// with value 1.0, taken from the first row of default names.
			addExtendedState(new ExtendedState(0, new NameDescription(labels[0],""), 0.0d, null, true), true);			
			addExtendedState(new ExtendedState(1, new NameDescription(labels[1],""), 1.0d, null, true), true);
	
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}
	}	

	/**
	 * Returns the set of evidence labels associated with the specified state of the 
	 * node.
	 * 
	 * @param stateNum the index of the required state.
	 * @param boundsOnly if state is a continuous interval state, this specifies whether
	 *  the samples are bounds (if included, they form the bounds of the interval)
	 *  
	 * @return the evidence values
	 * @throws ExtendedStateException
	 * 
	 */
	public Object getSamplesForState(int stateNum, boolean boundsOnly) throws ExtendedStateException {
		
		// Indexes the static default states, so only 0 and 1 are valid; any other stateNum throws
		// an ArrayIndexOutOfBoundsException rather than an ExtendedStateException.
		ExtendedState es = defaultStates[stateNum];
		
		ExtendedState esCurrent = (ExtendedState)getExtendedStates().get(stateNum);
		
		// When the current name still equals the default name, one label is returned; a renamed
		// state gives two, e.g. {"False", "No"}.
		if (es.getName().getShortDescription().equals(esCurrent.getName().getShortDescription() )) {
			return  new String[] {es.getName().getShortDescription()};
		}
		else {
			return  new String[] {es.getName().getShortDescription(), esCurrent.getName().getShortDescription()}; 
		}
	}


	

	/**
	 * Returns the default state names to be used for the 
	 * node.
	 * 
	 * 
	 * @return the default state names
	 * 
	 */
	public static String[][] getDefaultStateNames() {
		return defaultStateNames;
	}	
	
	/**
	* Creates a set of Extended States from the DataSet parameter that become the group
	* of states associated with this ExtendedBN.
	*
	*  @param   ds  The DataSet from which new states are to be formed.
	*
	*  @return  The List of Extended States created.
	*/    
	public List createExtendedStates(DataSet ds) throws ExtendedStateException {
		try {
			int numStates = ds.size();
			// Checked first so that no state list is replaced and no core node is changed when the
			// size is wrong.
			if (numStates != 2) {
				throw new ExtendedStateException("Boolean nodes must have 2 states; they cannot have " + numStates + " states.");
			}
			// Replaces the existing state list outright; the old states are not reused.
			extendedStates = new ArrayList(numStates);
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			DataPoint dp;
			ExtendedState es;
			dp = ds.getDataPointAtOrderPosition(0);
			// Order position, not data point value, picks the state: position 0 becomes the 0.0
			// state and position 1 the 1.0 state.
			es = new ExtendedState(0, new NameDescription(dp.getLabel(), dp.getLabel()), true);
			es.setNumericalValue(0.0d);
			addExtendedState(es, true);
			dp = ds.getDataPointAtOrderPosition(1);
			es = new ExtendedState(1, new NameDescription(dp.getLabel(), dp.getLabel()), true);
			es.setNumericalValue(1.0d);
			addExtendedState(es, true);
			// The core node's labels are set only after both extended states exist, and the
			// states-replaced event fires last so listeners see both updated.
			connBn.initialiseStates(node, getExtendedStateShortNames());
			extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
			return extendedStates;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}
	}


	/**
	 * Recreates the DataSet associated with this node's Extended States. This is important
	 * when quasi-continuous nodes for example have different numerical values for individual
	 * states.
	 * 
	 * 
	 * @return	A DataSet containing the state information
	 * @throws ExtendedStateException
	 * 
	 */
	public DataSet createDataSetForExtendedStates() throws ExtendedStateException {
		try {
			int numStates = extendedStates.size();
			DataSet ds = new DataSet();
			for (int i = 0; i < numStates; i++) {
				ExtendedState es = extendedStates.get(i);
				es.getRange();
				// Each data point carries the state id, so the set can be matched back to states.
				DataPoint idp = new DataPoint(es.getName().getShortDescription(), es.getNumericalValue(), es.getId());	       
				ds.addDataPoint(idp);
			}
			return ds;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}

	}
	


	/**
	* Not supported for Boolean nodes; always throws.
	*
	*  @param   stateNum				  The numerical index of the state to be replaced
	*  @param   replacementNumStates 	  The number of states to replace the original state.
	*/    
	public List replaceState(int stateNum, int replacementNumStates) 
	throws ExtendedStateException, ExtendedNodeMethodNotSupportedException {

		throw new ExtendedNodeMethodNotSupportedException("Boolean nodes do not support replaceState() method." );
	}




	/**
	 * Not supported for Boolean nodes; always throws.
	 * 
	 * @param stateNum  The id of the state to remove.
	 */
		
	public int  removeExtendedState(int stateNum) throws ExtendedBNException, ExtendedNodeMethodNotSupportedException  {
		
		throw new ExtendedNodeMethodNotSupportedException("Boolean nodes do not support removeExtendedState() method." );
	}


	/**
	 * Not supported for Boolean nodes; always throws.
	 * 
	 * @param 	position			The position the state would be inserted into the extendedStates array
	 */
	public ExtendedState createNewExtendedState(int position) throws ExtendedBNException, ExtendedNodeMethodNotSupportedException {
		throw new ExtendedNodeMethodNotSupportedException("Boolean nodes do not support insertExtendedState() method.");
	}
	


}
