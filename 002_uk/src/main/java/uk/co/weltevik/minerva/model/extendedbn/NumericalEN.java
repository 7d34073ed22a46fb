package uk.co.weltevik.minerva.model.extendedbn;

import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Title: NumericalEN
 * <p>
 * Description: Base class for <i>ExtendedNode</i>s that represent numerical-type variables, such as {@link
 * ContinuousEN} and its subclasses.
 *
 */

public abstract class NumericalEN extends ExtendedNode {



    //****************************************************************
    //Constructors
    //****************************************************************

    /**
     * Empty constructor.
     */
    public NumericalEN() {
    }

    /**
     * Constructs a new instance.
     *
     * @param name   the name of the new node
     * @param connBn the CoreBN this node is connected to
     * @throws ExtendedBNException If there is an error setting the BN attributes.
     */
    public NumericalEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {
        // Delegates to ExtendedNode, which may throw if the BN attributes cannot be set.
        super(name, connBn);
    }

    public NumericalEN(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException {
        super(name, connNodeId, connBn);
    }

    //****************************************************************
    //Methods
    //****************************************************************

    /**
     * Return the mean value of this numerical node. Calculates this based on the absolute
     * relative probabilities of a numerical value: e.g. if the states represent the values
     * -1 and 1, and their probabilities are 0.25 and 0.75, the mean would be (1 * 0.75) - (1 * 0.25), i.e.
     * 0.5.
     * @throws ExtendedBNException If there is an error computing the mean.
     * @return The mean.
     */

    public double mean() throws ExtendedBNException {
        double mean = 0;
        // Both arrays are sized by state count but filled in marginal data point order, so index i
        // of xVals pairs with index i of pXs.
        double[] xVals = new double[getExtendedStates().size()];  //vector of absolute values
        double[] pXs = new double[getExtendedStates().size()];    //vector of probabilities
        fillArraysUsingAbsolutes(xVals, pXs);
        try {
            // On MinervaIndexException the mean stays 0, which cannot be told apart from a real
            // mean of 0.
            mean = MathsHelper.mean(pXs, xVals);
        } catch (MinervaIndexException me) {
            //ignored; the mean stays 0
        }
        return mean;
    }

    /**
     * Return the standard deviation of this numerical node.
     * @throws ExtendedBNException If there is an error computing the standard deviation.
     * @return The standard deviation.
     */
    public double standardDeviation() throws ExtendedBNException {
        // Inherits variance's fallback, so an index failure there gives 0 here as well.
        return Math.sqrt(this.variance());
    }

    /**
     * Return the variance of this numerical node.
     * @throws ExtendedBNException If there is an error computing the variance.
     */
    public double variance() throws ExtendedBNException {
        double variance = 0;
        double[] xVals = new double[getExtendedStates().size()];  //vector of absolute value of means
        double[] pXs = new double[getExtendedStates().size()];    //vector of probabilites
        fillArraysUsingAbsolutes(xVals, pXs);
        try {
            // As with mean, a MinervaIndexException leaves the variance at 0 instead of
            // propagating.
            variance = MathsHelper.variance(pXs, xVals);
        } catch (MinervaIndexException me) {
            //ignored; the variance stays 0
        }
        return variance;
    }

    /**
     * Return the entropy of this numerical node. If this ExtendedNode is a dynamically discretisable
     * <tt>ContinuousEN</tt>, its entropy error rounded to 7 decimal places is returned; if not, returns -1.
     * @throws ExtendedBNException If there is an error computing the entropy.
     * @return The entropy.
     */
    public double entropy() throws ExtendedBNException {
        // -1 is returned for any node that is not a dynamically discretisable ContinuousEN.
        double entropy = -1;
        if(this instanceof ContinuousEN) {
            ContinuousEN node = (ContinuousEN) this;
            // Reads the field directly rather than calling isDynamicallyDiscretisable(), so
            // subclass overrides of that method do not affect this check.
            if (node.dynamicallyDiscretisable) {
                entropy = node.getEntropyError();
                entropy = MathsHelper.roundDouble(entropy, 7);
            }
        }
        return entropy;
    }

    /**
     * Return the median of this numerical node.
     * @throws ExtendedBNException If there is an error computing the median.
     * @return The median.
     */
    public double median() throws ExtendedBNException {
        return this.percentile(50.0);
    }

    /**
     * Returns the percentile specified by the given percentage. Calculates this based on the absolute
     * relative probabilities of a numerical value. The percentage passed in must be between 0 and 100
     * inclusive.
     * @throws ExtendedBNException If there is an error computing the percentile.
     */
    public double percentile(double perc) throws ExtendedBNException
    {
        double percentile = 0;
        // Both ends are inclusive: 0 and 100 are accepted.
        if( (perc < 0) || (perc > 100))
            throw new ExtendedBNException("Percentile is " + perc + "; must be between 0 and 100.");
        Range[] xIntervals = new Range[getExtendedStates().size()]; //vector of Ranges representing each state's value
        double[] pXs = new double[getExtendedStates().size()];    //vector of probabilities
        // Uses each state's range instead of its single numerical value, with infinite bounds
        // already replaced by finite ones.
        fillArraysUsingIntervals(xIntervals, pXs);
        try {
            percentile = MathsHelper.percentile(perc, pXs, xIntervals);
        } catch(Exception e) {
            // Unlike mean and variance, a helper failure here has no fallback value and reaches
            // the caller wrapped.
            throw new ExtendedBNException(e);
        }
        return percentile;
    }

    /**
     * Creates a DataSet holding the given numeric value.
     * @param value			the value to create an observation
     * @param label			the label to give the dataset
     * @throws ExtendedBNException If there is an error creating the dataset.
     * @return					a DataSet
     */
    public abstract DataSet createDataSetFromNumericValue(double value, NameDescription label) throws ExtendedBNException;


    /**
     * Converts the values of the marginals into probabilities, and stores these in an array. The labels of the marginals
     * are stored as absolutes and placed into an associated empty array.
     */
    protected void fillArraysUsingAbsolutes(double[] xVals, double[] pXs) throws ExtendedBNException {
        // Array positions follow the marginal data point order; each point is mapped back to its
        // state through its connection object id.
        List probDataPoints = getMarginals().getDataPoints(); //get marginals
        for (int i = 0; i < probDataPoints.size(); i++) {
            DataPoint dp = (DataPoint) probDataPoints.get(i);
            ExtendedState es = getExtendedState(dp.getConnObjectId());
            xVals[i] = es.getNumericalValue();
            pXs[i] = dp.getValue();
        }
    }

    /**
     * Converts the values of the marginals into probabilities, and stores these in an array. The labels of the marginals
     * are interpreted as an interval, and in the case of infinities, are converted to real values in order to be used with
     * MathsHelper.
     */
    protected void fillArraysUsingIntervals(Range[] xIntervals, double[] pXs) throws ExtendedBNException {
        try {
            List probDataPoints = getMarginals().getDataPoints(); //get marginals
            for (int i = 0; i < probDataPoints.size(); i++) {
                DataPoint dp = (DataPoint) probDataPoints.get(i);
                ExtendedState es = getExtendedState(dp.getConnObjectId());
                Range r = es.getRange();
                // Infinite bounds are replaced so that MathsHelper receives finite values.
                r = MathsHelper.scaleInfinities(r);
                xIntervals[i] = r;
                pXs[i] = dp.getValue();
            }
        } catch(Exception e) {
            // Any failure, including a state lookup, is wrapped in ExtendedBNException.
            throw new ExtendedBNException(e);
    }
    }

    /**
     * Returns the numerical value of each extended state, in state order.
     * @return double[]
     */

    public double[] getDisceteValues(){

        // Unlike the fill methods, this follows extendedStates order, not marginal order.
        double[] values = new double[extendedStates.size()];

        for (int i = 0; i < extendedStates.size(); i++){
            ExtendedState contExtendedState = extendedStates.get(i);
            double value =  contExtendedState.getNumericalValue();
            values[i] = value;
        }
        //return the value
        return values;
    }
}
