package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
* This class extends the core BN node class to allow it to handle 'extended'
* concepts that are appropriate for a continuous BN node. An extended continuous BN
* node is one which has states that represent an interval - a range in the domain.
* Continuous nodes are not defined by means of a potential (or pdf), but via the 
* series of intervals attached to them. Continuous nodes are associated with an array
* of continuous states, together with probabilities.
*
* <p>Currently, continuous nodes are implemented using simple discrete intervals.
*
*/
public class ContinuousIntervalEN extends ContinuousEN {

	/**
	* The default names for the possible continuous states of the
	* associated discrete core node.
	*/    
	protected static String[][]defaultStateNames = {
		{ "0 - 10",  "10 - 20" }
		,{ "0.0 - 0.5",  "0.5 - 1.0" }
	};
	
	/**
	* Construct a new extended continuous node without a connection to a CoreBN.
	*/    
    public  ContinuousIntervalEN(){}
    
	/**
	 * Unlike the altId constructor, this one builds no states from a core node.
	 */
	public ContinuousIntervalEN(NameDescription nameDesc, CoreBN connectedBN) throws ExtendedBNException {
		super(nameDesc, connectedBN);
	}

		/**
	* Construct a new extended continuous node connected to a core node, creating one
	* interval state for each of the core node's state labels.
	*
	*  @param   nameDesc  The NameDescription representing the name (and description)
	*                     of this node.
	*  @param   altId     The alternative id of the connected core node.
	*  @param   connBn    The connected CoreBN.
	*/    
    public  ContinuousIntervalEN(NameDescription nameDesc, String altId, CoreBN connBn) throws ExtendedBNException{

		super(nameDesc, altId, connBn);

		String currentState = null;
		NameDescription nameDescription = null;
		double[] rangeEndPointCoordinates = null;
        try {
        	// One state per core label, in label order, so state i matches core state i.
        	CoreBNNode corenode = this.connBn.getNodeWithAltId(altId);
			String[] states = corenode.getStateLabels();
			int i = 0;
			for(i=0; i<states.length; i++){
				currentState = states[i];
				nameDescription =  new NameDescription(currentState, "");
				// Each label must parse into two end points, e.g. "10 - 20" gives 10 and 20 and a
				// point value of 15.
				rangeEndPointCoordinates = TextHelper.parseRange(currentState);
			    Range range = new Range(rangeEndPointCoordinates[0], rangeEndPointCoordinates[1]);
				// Infinite bounds are scaled to finite values first so that the midpoint is a
				// finite number.
				double pointValue = MathsHelper.scaleInfinities(range).midPoint(); 						
				ExtendedState es = new ExtendedState( i, nameDescription, pointValue, range, true);
				addExtendedState(es, true);
			}
        }catch (Exception e) {
			// Logs the label being handled when the failure happened; it may still be null if the
			// failure came before the first label.
			Logger.out().println("State that screwed up: " + currentState);
			// The length check stops a short parse result from raising a second exception inside
			// this handler.
			if (rangeEndPointCoordinates != null && rangeEndPointCoordinates.length >= 2) {
				Logger.out().println("Range that screwed up: " + rangeEndPointCoordinates[0] + rangeEndPointCoordinates[1]);
			}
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
	*  Creates the default states associated with this ExtendedBN node. This is overridden
	*  because of the special requirements of continuous nodes. It iterates through the
	*  default naming array and adds these to the CoreBN node and to the States collection.
	*  The format of the state labels includes "-" for the purpose of intervals.
	* 
	*/
	public void configureDefaultExtendedStates() throws ExtendedStateException {
		try {
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			
			// Only the first row of default names is used, giving the states 0 - 10 and 10 - 20.
			String[] labels = getDefaultStateNames()[0];

			connBn.initialiseStates(node, labels);
			
			for (int i = 0; i < labels.length; i++) {
				ExtendedState es = new ExtendedState(i, new NameDescription(labels[i],""), true);
				
				// actually initialises lower and upper bounds for each state to nice round numbers
				 String lowerBound = labels[i].substring(0, labels[i].indexOf("-")).trim();
				// Splits at the first "-", so a negative lower bound such as "-5 - 0" would yield
				// an empty lower bound and throw a NumberFormatException.
				String upperBound = labels[i].substring(labels[i].indexOf("-")+1).trim();							
				Range r = new Range(Double.parseDouble(lowerBound),Double.parseDouble(upperBound));	
				es.setRange(r);
				 // The midpoint of "0 - 10" is 5.0.
				 es.setNumericalValue(r.midPoint());
				
				addExtendedState(es, true);
			}

		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new ExtendedStateException(e);
		}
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
			// Every element of the data set must be an IntervalDataPoint, or the cast throws and
			// is wrapped as an ExtendedStateException.
			extendedStates = new ArrayList(numStates);
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			for (int i = 0; i < numStates; i++) {
				IntervalDataPoint idp = (IntervalDataPoint)ds.getDataPointAtOrderPosition(i);
				Range r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
				

				double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
				
				// The state name is the range's own text, not any label carried by the data point.
				ExtendedState es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), numericalValue, r, true);
				addExtendedState(es, true);
			}			
			connBn.initialiseStates(node, getExtendedStateShortNames());
			extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
			// The old marginals no longer match the new states, so the received-marginals flag is
			// cleared.
			setInputNodeReceivedMarginals(false);
			return extendedStates;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}

	}

	/**
	 * Creates the extended states for the node based on a DataSet, without
	 * firing the states-replaced event.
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
				IntervalDataPoint idp = (IntervalDataPoint)ds.getDataPointAtOrderPosition(i);
				Range r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
				

				double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
				
				ExtendedState es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), numericalValue, r, true);
				addExtendedState(es, true);
			}			
			// Does the same as createExtendedStates but fires no states-replaced event, so
			// listeners must be told some other way.
			connBn.initialiseStates(node, getExtendedStateShortNames());
			
			setInputNodeReceivedMarginals(false);
			return extendedStates;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}

	}
	


	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.model.extendedbn.ContinuousEN#extendedNodeAttributeChanged(uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent, int)
	 */
	public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int eventType) {}


	
	/**
	*  Fills two arrays, iterating through the marginals of
	*  this node, filling the X and P(X) values for the discrete (but continuous) state.
	*  The X value is the midpoint of the state's interval.
	*  
	*  
	*  @param   xVal				The double array of X values
	*  @param	p_X				The double array of P_X (f(X)) values
	*
	*/
	protected void fillArraysUsingAbsolutes(double[] xVal, double[] p_X)
		throws ExtendedBNException	{
			
		try {	
			List probDataPoints = getMarginals().getDataPoints();
			for(int i=0; i<probDataPoints.size(); i++){
				//The Y value. Note that the Y values and datapoints are here ordered according to the ExtendedStates
				DataPoint dp = (DataPoint) probDataPoints.get(i);
				
				
				// Marginal points are matched to states by their connected object id, not by list
				// position.
				ExtendedState es = getExtendedState(dp.getConnObjectId());
				Range r = es.getRange();
				//The X value
				
				r = MathsHelper.scaleInfinities(r);
				
				// The arrays must be at least as long as the marginal list; an infinite bound is
				// scaled before the midpoint is taken.
				xVal[i] = r.midPoint();
				p_X[i] = dp.getValue();

			}
		} catch (MinervaRangeException mre) {
			throw new ExtendedBNException(mre);
		}

	}	
	

	public DataSet createDataSetForExtendedStates() throws ExtendedStateException {
		try {
			int numStates = extendedStates.size();
			DataSet ds = new DataSet();
			for (int i = 0; i < numStates; i++) {
				ExtendedState es = extendedStates.get(i);
				Range stateRange = es.getRange();
				// The numerical value is stored as given and is not recomputed from the range.
				IntervalDataPoint idp = new IntervalDataPoint(es.getNumericalValue(), es.getId(), stateRange.getLowerBound(), stateRange.getUpperBound());
				ds.addDataPoint(idp);
			}
			return ds;

		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}
	}
	
}
