package uk.co.weltevik.minerva.util.model;

import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * An IntervalDataPoint is used in the UncertainValue object, if the
 * UncertainValue uses discretised continuous data.
 */

public class IntervalDataPoint extends DataPoint {
	double intervalLowerBound = 0;
    double intervalUpperBound = 0;

    public IntervalDataPoint() {
        super();
    }

    /**
     *  creates an IntervalDataPoint with the specified value for the 
     * specified states and with the specified interval bounds.
     * 
     * @param value The value assigned to the DataPoint.
     * @param connObjectId The id of the associated ConnObject.
     * @param intervalLowerBound the lower bound of the interval associated with
     *            this IntervalDataPoint.
     * @param intervalUpperBound the upper bound of the interval associated with
     *            this IntervalDataPoint.
     * @throws MinervaRangeException if the intervalLowerBound > intervalUpperBound
     */
    public IntervalDataPoint(double value, int connObjectId, double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException {
        // The default label is built from the bounds, for example 1.0 and 2.5 give "1.0 - 2.5".
        super(intervalLowerBound + " - " + intervalUpperBound, value, connObjectId);
        // Equal bounds are allowed and describe a point value.
        if (intervalLowerBound <= intervalUpperBound) {
            this.intervalLowerBound = intervalLowerBound;
            this.intervalUpperBound = intervalUpperBound;
        }
        else {
            throwMinervaRangeException(intervalLowerBound, intervalUpperBound);
        }
    }

    /**
     * Creates an IntervalDataPoint with the specified label, value for the 
     * specified state and with the specified interval bounds.
     * 
     * @param label Label used for the IntervalDataPoint.
     * @param value Value assigned to the DataPoint.
     * @param connObjectId Id of the associated ConnObject.
     * @param intervalLowerBound Lower bound of the interval associated with
     *            this IntervalDataPoint.
     * @param intervalUpperBound Upper bound of the interval associated with
     *            this IntervalDataPoint.
     * @throws MinervaRangeException if the intervalLowerBound > intervalUpperBound
     */
    public IntervalDataPoint(String label, double value, int connObjectId, double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException {
        super(label, value, connObjectId);
        if (intervalLowerBound <= intervalUpperBound) {
            this.intervalLowerBound = intervalLowerBound;
            this.intervalUpperBound = intervalUpperBound;
        }
        else {
            throwMinervaRangeException(intervalLowerBound, intervalUpperBound);
        }
    }

    /**
     * These two constructors do not check that the lower bound is at most the upper bound.
     */
    public IntervalDataPoint(String label, double intervalLowerBound, double intervalUpperBound) {
        super(label);
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }

    /**
     * The setters below do not check the bound order either.
     */
    public IntervalDataPoint(double intervalLowerBound, double intervalUpperBound) {
        super();
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }

    /**
     * Gets the lower bound of the interval associated with this
     * IntervalDataPoint.
     * 
     * @return The lower bound of the interval associated with this
     *         IntervalDataPoint.
     */
    public double getIntervalLowerBound() {
        return intervalLowerBound;
    }

    /**
     * Sets the interval lower bound.
     * 
     * @param intervalLowerBound The interval lower bound.
     */
    public void setIntervalLowerBound(double intervalLowerBound) {
        this.intervalLowerBound = intervalLowerBound;
    }

    /**
     * Gets the interval upper bound.
     * 
     * @return The interval upper bound.
     */
    public double getIntervalUpperBound() {
        return intervalUpperBound;
    }

    /**
     * Sets the interval upper bound.
     * 
     * @param intervalUpperBound The interval upper bound.
     */
    public void setIntervalUpperBound(double intervalUpperBound) {
        this.intervalUpperBound = intervalUpperBound;
    }

    /**
     * Always throws; the caller's else branch depends on that to stop construction with reversed
     * bounds.
     */
    private void throwMinervaRangeException(double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException {
        throw new MinervaRangeException("IntervalDataPoint cannot be constructed with range: " + intervalLowerBound + " - " + intervalUpperBound);
    }

    /*
     * creates a deep copy
     * @see uk.co.weltevik.minerva.util.model.DataPoint#clone()
     */
    public Object clone() {
        IntervalDataPoint idp = null;
        // The copy goes through the checking constructor, so an instance whose bounds were
        // reversed by a setter clones as null after the stack trace is logged.
        try {
            idp = new IntervalDataPoint(label, value, connObjectId, intervalLowerBound, intervalUpperBound);
        }
        catch (MinervaRangeException mre) {
            mre.printStackTrace(Logger.err());
        }
        return idp;
    }

    /**
     * Token order must match writeRestOfFields: lower bound, then upper.
     */
    protected void readRestOfFields(StringTokenizer st) {
        intervalLowerBound = Double.parseDouble(st.nextToken());
        intervalUpperBound = Double.parseDouble(st.nextToken());
    }

    protected void readRestOfFieldsXML(Element dataPointElement) {
        intervalLowerBound = XMLUtilities.getDoubleValue(dataPointElement, "interval_lower_bound");
        intervalUpperBound = XMLUtilities.getDoubleValue(dataPointElement, "interval_upper_bound");
    }

    protected void writeRestOfFields(StringBuffer sb) {
        // The leading "~" separates these fields from those the parent class writes.
        sb.append("~");
        sb.append(intervalLowerBound).append("~");
        sb.append(intervalUpperBound);
    }

    protected void writeRestOfFieldsXML(Element dataPointElement) {
        XMLUtilities.createElement(dataPointElement, "interval_lower_bound", "" + intervalLowerBound);
        XMLUtilities.createElement(dataPointElement, "interval_upper_bound", "" + intervalUpperBound);
    }

    /**
     * Width times value, for example [1, 3] with value 0.5 gives 1.0.
     */
    public double area() {
        return (intervalUpperBound - intervalLowerBound) * value;
    }

    public double getMidPoint() {
        return (intervalUpperBound - intervalLowerBound) * 0.5 + intervalLowerBound;
    }

    /* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.model.DataPoint#getAdjustedValue()
	 */
    public double getAdjustedValue() {
        // Turns the value into a density over the interval, for example value 0.5 on [1, 3] gives
        // 0.25; a zero or negative width returns the value as it is.
        double range = intervalUpperBound - intervalLowerBound;
        if (range > 0) {
            return value / range;
        } else
        {
            //hack to cope with point values
            return value;
        }
    }
    
    public String toString() {
        return new String(intervalLowerBound + " - " + intervalUpperBound + " = " + value);
    }
}
