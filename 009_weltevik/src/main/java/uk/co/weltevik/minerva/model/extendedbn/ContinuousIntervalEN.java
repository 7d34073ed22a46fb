/*
 * Builds the interval states of a continuous extended node tied to a core network node. Each state
 * carries a Range, a name and a numerical value taken from the range's midPoint, after
 * MathsHelper.scaleInfinities wherever the bounds come from parsed labels or data points. States
 * come from the core node's existing labels (three-argument constructor), from the fixed default
 * labels, or from a DataSet of IntervalDataPoint entries. Core labels and extended states are kept
 * in the same index order. createDataSetForExtendedStates turns the states back into a DataSet,
 * and fillArraysUsingAbsolutes turns marginals into x/probability arrays using the same scaled
 * midpoints.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

public class ContinuousIntervalEN extends ContinuousEN {

    /**
     * Rows of default labels in "lower - upper" form; in the code shown only row 0 is read, so the
     * defaults applied are "0 - 10" and "10 - 20".
     */
    protected static String[][] defaultStateNames = {
        {"0 - 10", "10 - 20"}
    ,   {"0.0 - 0.5", "0.5 - 1.0"}
    };

    public ContinuousIntervalEN() {
        super();
    }

    public ContinuousIntervalEN(NameDescription name, CoreBN connBn) throws  ExtendedBNException {
        super(name, connBn);
    }
    
    /**
     * Extended state i mirrors core label i: each label is parsed into two bounds, and infinite
     * bounds are scaled before taking the midpoint, so an open-ended label still gets a finite
     * numerical value. Any failure is printed and rethrown as ExtendedBNException.
     */
    public ContinuousIntervalEN(NameDescription name, String connNodeId, CoreBN connBn) throws  ExtendedBNException {
        super(name, connNodeId, connBn);
        NameDescription nameDesc = null;
        double pointValue = -1d;
        Range range = null;
        ExtendedState es = null;
        double[] rangeValues = null;
        String currentState = null;
        try {
                CoreBNNode corenode = this.connBn.getNodeWithAltId(connNodeId);
                String[] states = corenode.getStateLabels();
                for(int i=0; i<states.length; i++) {
                    currentState = states[i];
                    nameDesc = new NameDescription(currentState, "");
                    ///TODO: need to check here for possibility of dash used as a minus sign. Alternatively, allow for the possibility that this could be added programmatically
                    rangeValues = TextHelper.parseRange(currentState);
                    range = new Range(rangeValues[0], rangeValues[1]);
                    pointValue=MathsHelper.scaleInfinities(range).midPoint();
                    es = new ExtendedState(i, nameDesc, pointValue, range, true);
                    this.addExtendedState(es, true);
                }            

        } catch(Exception e) {
            // rangeValues is null only if the first label fails to parse; when a later label fails
            // it still holds the previous label's bounds.
            Environment.out().println("State that screwed up: " + currentState);
            Environment.out().println("Range that screwed up: " + (rangeValues != null ? "" + rangeValues[0] + rangeValues[1] : null));
            throw new  ExtendedBNException(e);
        }

    }

    /**
     * Returns the shared static array itself, not a copy, so a caller that changes it changes the
     * labels every later default configuration uses.
     */
    public static String[][] getDefaultStateNames() {
        return defaultStateNames;
    }
    
    /**
     * The core node is given the default labels first, then one extended state is built per label
     * in the same order. Each label is split at its first dash and both halves are trimmed, so "10
     * - 20" gives lower "10", upper "20" and a Range of 10 to 20, whose midPoint becomes the
     * numerical value. Any failure is printed to err() and rethrown as ExtendedStateException.
     */
    @Override
    public void configureDefaultExtendedStates() throws  ExtendedStateException {

        try {
            CoreBNNode node = this.connBn.getNodeWithAltId(this.connNodeId);
                String[] labels = getDefaultStateNames()[0];
                this.connBn.initialiseStates(node, labels);

                ExtendedState es = null;
                String lowerBound = null;
                String upperBound = null;
                Range r = null;
                for(int i=0; i<labels.length; i++) {
                    es = new ExtendedState(i, new NameDescription(labels[i], ""), true);
                    lowerBound=labels[i].substring(0, labels[i].indexOf("-")).trim();
                    ///this is not foolproof, but should work for positive or negative (but not both) continuous numbers: (substring from 1st char to dash)
                    upperBound=labels[i].substring(labels[i].indexOf("-") + 1).trim();//(substring from dash to last char)
                    r = new Range(Double.parseDouble(lowerBound), Double.parseDouble(upperBound));
                    es.setRange(r);
                    es.setNumericalValue(r.midPoint());
                    this.addExtendedState(es, true);
                }
        } catch(Exception e) {
            e.printStackTrace(Environment.err());
            throw new  ExtendedStateException(e);
        }
        
    }
/**
 * State names show the lower and upper bounds of each interval
 */
    @Override
 public List createExtendedStates(DataSet ds) throws  ExtendedStateNumberingException, ExtendedStateException {
        // The old state list is discarded and rebuilt in order-position order, so state i takes
        // the i-th interval. Every data point must be an IntervalDataPoint, or the cast fails and
        // surfaces as ExtendedStateException. Range.toString() serves as both short and long name.
        try {
            int numStates = ds.size();
            this.extendedStates = new ArrayList(numStates);
            CoreBNNode node = this.connBn.getNodeWithAltId(this.connNodeId);
ExtendedState es = null;
IntervalDataPoint idp = null;
        Range r = null;
        double numericalValue=-1d;
            for(int i=0; i<numStates; i++) {
                   idp = (IntervalDataPoint) ds.getDataPointAtOrderPosition(i);
                   r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
                   numericalValue=MathsHelper.scaleInfinities(r).midPoint();
                   es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), numericalValue, r, true);
                    this.addExtendedState(es, true);
            }
           // Core labels are set only after all states exist, from their short names, so both
           // lists end up the same size and order.
           this.connBn.initialiseStates(node, this.getExtendedStateShortNames());
          // This event is the only difference from createExtendedStates2.
          this.extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
                this.setInputNodeReceivedMarginals(false);

            return this.extendedStates;
        } catch(Exception e) {
            throw new  ExtendedStateException(e);
        }
    }

    /**
     * Same as createExtendedStates, but without firing the states replaced event
     */
    public List createExtendedStates2(DataSet ds) throws  ExtendedStateNumberingException, ExtendedStateException {
        try {
            int numStates = ds.size();
            this.extendedStates = new ArrayList(numStates);
            CoreBNNode node = this.connBn.getNodeWithAltId(this.connNodeId);
ExtendedState es = null;
IntervalDataPoint idp = null;
        Range r = null;
        double numericalValue=-1d;
            for(int i=0; i<numStates; i++) {
                   idp = (IntervalDataPoint) ds.getDataPointAtOrderPosition(i);
                   r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
                   numericalValue=MathsHelper.scaleInfinities(r).midPoint();
                   es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), numericalValue, r, true);
                    this.addExtendedState(es, true);
            }
           this.connBn.initialiseStates(node, this.getExtendedStateShortNames());
                this.setInputNodeReceivedMarginals(false);

            return this.extendedStates;
        } catch(Exception e) {
            throw new  ExtendedStateException(e);
        }
    }

    @Override
    public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {
    }

/**
 * Entry i of both arrays comes from marginal data point i: xVals gets the scaled midpoint of the
 * state whose id is the point's connObjectId, and pXs gets the point's value. Both arrays must be
 * at least as long as the marginals list, otherwise the ArrayIndexOutOfBoundsException escapes
 * unwrapped, since only MinervaRangeException is caught.
 */
@Override
protected void fillArraysUsingAbsolutes(double[] xVals, double[] pXs)  throws ExtendedBNException {
    try {
        DataPoint dp = null;
ExtendedState es = null;
Range r = null;
List probDataPoints = getMarginals().getDataPoints();
for (int i = 0; i < probDataPoints.size(); i++) {
    dp = (DataPoint)probDataPoints.get(i);
    es = this.getExtendedState(dp.getConnObjectId());
    r = MathsHelper.scaleInfinities(es.getRange());
    xVals[i] = r.midPoint();
    pXs[i] = dp.getValue();
}
    } catch (MinervaRangeException mre) {
        throw new ExtendedBNException(mre);
    }

}
    /**
     * Reverse of createExtendedStates: one IntervalDataPoint per state in list order, holding the
     * numerical value, the id and the range bounds as stored, without infinity scaling.
     */
    @Override
    public DataSet createDataSetForExtendedStates() throws  ExtendedStateException {
        try {
            int numStates = this.extendedStates.size();
           DataSet ds = new DataSet();
           ExtendedState es = null;
           Range stateRange;
           IntervalDataPoint idp = null;
            for(int i=0; i<numStates; i++) {
                es = (ExtendedState)this.extendedStates.get(i);
                stateRange=es.getRange();
                idp = new IntervalDataPoint(es.getNumericalValue(), es.getId(), stateRange.getLowerBound(), stateRange.getUpperBound());
                ds.addDataPoint(idp);
            }
            return ds;
        } catch(Exception e) {
            throw new  ExtendedStateException(e);
        }
    }


}
