package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * This class extends the core BN node class to allow it to handle 'extended'
 * concepts that are appropriate for a Discrete Real BN node. An Discrete Real Extended BN node is one 
 * which has a discrete and real-valued state configuration.
 *
 */
public class DiscreteRealEN extends NumericalEN {


	/**
	* The default names (but not descriptions) for the possible discrete Real states of the
	* associated discrete BN node in the CoreBN.
	*/    
	protected static String[][]defaultStateNames = {
		{ "1.0",  "2.0", "3.0", "4.0", "5.0" }
		,{ "0.0", "1.0", "2.0", "3.0", "4.0" }
	};


	public DiscreteRealEN() {}

	public DiscreteRealEN(NameDescription nameDesc, CoreBN connectedBN) throws ExtendedBNException {
		super(nameDesc, connectedBN);
	}

	/**
	 * Each core label is parsed as a range, so a plain number label is expected to give a
	 * zero-width range whose midpoint is the number itself.
	 */
	public DiscreteRealEN(NameDescription nameDesc, String altId, CoreBN connBn) throws ExtendedBNException{

		super(nameDesc, altId, connBn);

		String currentState = null;
		NameDescription nameDescription = null;
		double[] rangeEndPointCoordinates = null;
		try {
			CoreBNNode corenode = this.connBn.getNodeWithAltId(altId);
			String[] states = corenode.getStateLabels();
			int i = 0;
			for(i=0; i<states.length; i++){
				currentState = states[i];	
				
				nameDescription =  new NameDescription(currentState, "");
				
				
				rangeEndPointCoordinates = TextHelper.parseRange(currentState);
				Range range = new Range(rangeEndPointCoordinates[0], rangeEndPointCoordinates[1]);				
				
				
				
				// Use the mid-point of the scale for the mean value of the range.				
				double pointValue = MathsHelper.scaleInfinities(range).midPoint(); 

				ExtendedState es = new ExtendedState( i, nameDescription, pointValue, range, true);
				addExtendedState(es, true);
			}
		}catch (Exception e) {
			// Any failure while parsing a label aborts the whole construction.
			throw new ExtendedBNException(e);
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
	 * Creates default states, a convenience method for creating the labels
	 * 
	 */
	public void configureDefaultExtendedStates() throws ExtendedStateException {
		try {
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			String[] labels = getDefaultStateNames()[0];
			connBn.initialiseStates(node, labels);
//			 add a blank ExtendedState associated with the CoreBN state initialisations
			for (int i = 0; i < labels.length; i++) {
				ExtendedState es = new ExtendedState(i, new NameDescription(labels[i],""), true);	
				// The labels must parse as doubles; the defaults give the values 1.0 to 5.0.
				es.setNumericalValue(Double.parseDouble(labels[i]));
				addExtendedState(es, true);
			}

		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}
	}	

	/**
	 * This method returns a DataSet containing the state equivalents to the given value.
	 * <p>
	 * The DataSet is labelled according to the node this method is called on; the name in the NameDescription
	 * parameter is the name of the originating node, or hard evidence being set, or another name that
	 * identifies the DataSet.
	 * <p>
	 * The method is appropriate for discrete nodes, and works best if the states are the exact numerical values.
	 * A value below the first state or above the last state maps to that state. Otherwise the value must
	 * equal exactly one state numerical value, or an exception is thrown.
	 * 
	 * @param valueToUse A double, the value to be used for setting the state correspondence
	 * @param setName A NameDescription object for describing the DataSet.
	 * @return A DataSet representing the value given.
	 * @throws ExtendedBNException
	 */
	public DataSet createDataSetFromNumericValue(double valueToUse, NameDescription setName) throws ExtendedBNException {
		// flag for determining whether DataSet has been initialised with values
		boolean found = false;
		// The name is cloned, so the caller's NameDescription is not shared with the returned set.
		DataSet dataSet = new DataSet((NameDescription)setName.clone(), id);
		// Assumes at least one state, and that states are in ascending numerical order, since
		// clamping uses only the first and last states.
		ExtendedState firstState = extendedStates.get(0);
		ExtendedState lastState = extendedStates.get(extendedStates.size() - 1);
		// Out-of-range values are clamped: with states 1 to 5, a value of 0.2 maps to state 1.0
		// and a value of 9 maps to state 5.0.
		if (valueToUse < firstState.getNumericalValue()) {
			dataSet.addDataPoint(new DataPoint(firstState.getName().getShortDescription().toString(), 1.0, firstState.getId()));
		}
		else if (valueToUse > lastState.getNumericalValue()) {
			dataSet.addDataPoint(new DataPoint(lastState.getName().getShortDescription().toString(), 1.0, lastState.getId()));
		}
		else {
			for (Iterator iter = extendedStates.iterator(); iter.hasNext(); ) {
				ExtendedState es = (ExtendedState)iter.next();
				// it may be that for more complex nodes, this matching can occur between a value and a range, but for
				// the moment we are assuming states are more simple than that; just numerical values
				// that are returned from the end user
				if (valueToUse == es.getNumericalValue()) {
					dataSet.addDataPoint(new DataPoint(es.getName().getShortDescription(), 1.0, es.getId()));
					found = true;
				}
			}
			// tidy up a couple of more checks
			if (!found) {
				throw new ExtendedBNException("The supplied value " + valueToUse + " does not correspond to any state numerical value.");
			}
			else if (dataSet.getDataPoints().size() > 1) {
				throw new ExtendedBNException("The supplied value " + valueToUse + " corresponds to " + dataSet.getDataPoints().size() + " state numerical values.");
			}
		}
		return dataSet;
	}
	
	/**
	 * This method creates a data point from an extended state and value, as an
	 * AbsoluteDataPoint holding the value and the extended state's numerical value.
	 * 
	 * @param es An ExtendedState object
	 * @param value A value that is to be used for creating the data point
	 * @return A absolute data point object representing the state value at the value given.
	 * @throws ExtendedBNException
	 */
	protected DataPoint createDataPointFromExtendedState(ExtendedState es, double value) 
																throws ExtendedBNException {
		// The data point holds the given value, with the state's numerical value as its absolute
		// value.
		return new AbsoluteDataPoint(value, es.getId(), es.getNumericalValue());
	}
	
	/**
	 * Creates the extended states for the node based on a DataSet
	 * 
	 * @param ds
	 * @throws ExtendedStateNumberingException
	 * @throws ExtendedStateException
	 */
	public List createExtendedStates(DataSet ds) throws ExtendedStateNumberingException, ExtendedStateException {
		try {
			int numStates = ds.size();
			extendedStates = new ArrayList(numStates);
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			for (int i = 0; i < numStates; i++) {
				DataPoint dp = ds.getDataPointAtOrderPosition(i); 						  			  		  	
				ExtendedState es;
				
				// May be an absolute data point (in preference to label)
				if (dp instanceof AbsoluteDataPoint) {
					// An AbsoluteDataPoint names its state by its value, e.g. 3.0 gives "3.0".
					es = new ExtendedState(i, new NameDescription(String.valueOf(dp.getValue()), String.valueOf(dp.getValue())), true);
					es.setNumericalValue(dp.getValue());
				}
				else {				
					es = new ExtendedState(i, new NameDescription(dp.getLabel(), dp.getLabel()), true);
					// Other data points must carry numeric labels; a non-numeric label throws a
					// NumberFormatException, which is wrapped.
					es.setNumericalValue(Double.valueOf(dp.getLabel()).doubleValue());
				}
				
				addExtendedState(es, true);
			}			
			connBn.initialiseStates(node, getExtendedStateShortNames());
			extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
			setInputNodeReceivedMarginals(false);
			return extendedStates;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}

	}

	/**
	 * Creates the extended states for the node based on a DataSet, always using
	 * the data point values for the state names.
	 * 
	 * @param ds
	 * @throws ExtendedStateNumberingException
	 * @throws ExtendedStateException
	 */
	public List createExtendedStates2(DataSet ds) throws ExtendedStateNumberingException, ExtendedStateException {
		try {
			int numStates = ds.size();
			extendedStates = new ArrayList(numStates);
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			for (int i = 0; i < numStates; i++) {
				DataPoint dp = ds.getDataPointAtOrderPosition(i); 						  			  		  	
				ExtendedState es;
				
				// Names always come from getValue(), even when the data point carries a label.
				es = new ExtendedState(i, new NameDescription(String.valueOf(dp.getValue()), String.valueOf(dp.getValue())), true);
				es.setNumericalValue(dp.getValue());
				addExtendedState(es, true);
			}			
			connBn.initialiseStates(node, getExtendedStateShortNames());
			extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
			setInputNodeReceivedMarginals(false);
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
			connBn.getNodeWithAltId(connNodeId);
			for (int i = 0; i < numStates; i++) {
				ExtendedState es = extendedStates.get(i);						
				DataPoint idp = new DataPoint(es.getName().getShortDescription(), es.getNumericalValue(), es.getId());
				ds.addDataPoint(idp);
			}
			return ds;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}

	}


	/**
	* Not supported for DiscreteReal nodes; always throws.
	*
	*  @param   stateNum				  The numerical index of the state to be replaced
	*  @param   replacementNumStates 	  The number of states to replace the original state.
	*/    
	public List replaceState(int stateNum, int replacementNumStates) 
	throws ExtendedStateException, ExtendedNodeMethodNotSupportedException {

		throw new ExtendedNodeMethodNotSupportedException("DiscreteReal nodes do not support replaceState() method." );
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#extendedNodeAttributeChanged(uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent, int)
	 */
	public void extendedNodeAttributeChanged(
			ExtendedNodeEvent ene, int attribute) {}

	/**
	 * Not supported for DiscreteReal nodes; always throws.
	 * 
	 * @param position
	 * @throws ExtendedNodeMethodNotSupportedException
	 * @throws ExtendedBNException
	 */
	public ExtendedState createNewExtendedState(int position) 
	throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {

		throw new ExtendedNodeMethodNotSupportedException("DiscreteReal nodes do not support insertExtendedState() method.");		
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#getSamplesForState(int, boolean)
	 */
	public Object getSamplesForState(int stateNum, boolean noBounds)
	throws ExtendedStateException {
		ExtendedState es = (ExtendedState)getExtendedStates().get(stateNum);
		// Returns a one-element array with the state's numerical value; the noBounds flag is
		// ignored.
		return new double[] { es.getNumericalValue() }; 	
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#mean()
	 */
	public double mean() throws ExtendedBNException {
		// Summary statistics are not computed for this node type; NaN is returned, so callers must
		// check for it.
		return Double.NaN;
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#median()
	 */
	public double median() throws ExtendedBNException {
		return Double.NaN;
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#percentile(double)
	 */
	public double percentile(double d) throws ExtendedBNException {
		return Double.NaN;
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#standardDeviation()
	 */
	public double standardDeviation() throws ExtendedBNException {
		return Double.NaN;
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode#variance()
	 */
	public double variance() throws ExtendedBNException {
		return Double.NaN;
	}
}
