/*
 * Extends DataPoint with a numeric interval from a lower to an upper bound, so a point's value can
 * be related to the interval's width. The constructors that take a value reject a reversed
 * interval with MinervaRangeException. The text and XML hooks add the two bounds after the fields
 * the superclass handles. area, getMidPoint and getAdjustedValue all derive their results from the
 * width.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.io.XMLUtilities;

public class IntervalDataPoint extends DataPoint
{

    /**
     * Both bounds default to 0, so the no-argument constructor yields a zero-width interval at 0.
     */
    double intervalLowerBound = 0;
    double intervalUpperBound = 0;

    public IntervalDataPoint()
    {
    }

    /**
     * Builds the label from the bounds, so bounds 2.0 and 5.0 give the label "2.0 - 5.0"; the
     * superclass receives it before the range check runs.
     */
    public IntervalDataPoint(double value, int connObjectId, double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException
    {
        super(intervalLowerBound + " - " + intervalUpperBound, value, connObjectId);
        // Written as a negated <= so that a NaN bound, which fails every comparison, is rejected
        // along with lower greater than upper.
        if (!(intervalLowerBound <= intervalUpperBound))
        {
            throwMinervaRangeException(intervalLowerBound, intervalUpperBound);
        }
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }

    public IntervalDataPoint(String label, double value, int connObjectId, double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException
    {
        super(label, value, connObjectId);
        if (!(intervalLowerBound <= intervalUpperBound))
        {
            throwMinervaRangeException(intervalLowerBound, intervalUpperBound);
        }
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }

    /**
     * These two constructors store the bounds without the range check and pass no value to the
     * superclass.
     */
    public IntervalDataPoint(String label, double intervalLowerBound, double intervalUpperBound)
    {
        super(label);
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }

    public IntervalDataPoint(double intervalLowerBound, double intervalUpperBound)
    {
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }

    public double getIntervalLowerBound()
    {
        return intervalLowerBound;
    }

    /**
     * The setters also skip the range check, so lower can end up above upper; getAdjustedValue
     * then falls back to the raw value.
     */
    public void setIntervalLowerBound(double intervalLowerBound)
    {
        this.intervalLowerBound = intervalLowerBound;
    }

    public double getIntervalUpperBound()
    {
        return intervalUpperBound;
    }

    public void setIntervalUpperBound(double intervalUpperBound)
    {
        this.intervalUpperBound = intervalUpperBound;
    }

    private void throwMinervaRangeException(double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException
    {
        throw new MinervaRangeException("IntervalDataPoint cannot be constructed with range: "
                + intervalLowerBound + " - " + intervalUpperBound);
    }

    /**
     * Rebuilds through the checked constructor; if the bounds are reversed, the stack trace is
     * printed and null is returned instead of a copy.
     */
    @Override
    public Object clone()
    {
        IntervalDataPoint idp = null;
        try
        {
            idp = new IntervalDataPoint(label,
                    value,
                    connObjectId,
                    intervalLowerBound,
                    intervalUpperBound);
        }
        catch (MinervaRangeException e)
        {
            e.printStackTrace();
        }
        return idp;
    }

    /**
     * Reads the two tokens in the order writeRestOfFields emits them, lower then upper, so
     * changing one order requires changing the other.
     */
    @Override
    protected void readRestOfFields(StringTokenizer st)
    {
        intervalLowerBound = Double.parseDouble(st.nextToken());
        intervalUpperBound = Double.parseDouble(st.nextToken());
    }

    @Override
    protected void readRestOfFieldsXML(Element dataPointElement)
    {
        intervalLowerBound = XMLUtilities.getDoubleValue(dataPointElement, "interval_lower_bound");
        intervalUpperBound = XMLUtilities.getDoubleValue(dataPointElement, "interval_upper_bound");

    }

    /**
     * Appends "~lower~upper", for example "~2.0~5.0", after whatever the superclass has already
     * written.
     */
    @Override
    protected void writeRestOfFields(StringBuffer sb)
    {
        sb.append("~");
        sb.append(intervalLowerBound).append("~");
        sb.append(intervalUpperBound);
    }

    @Override
    protected void writeRestOfFieldsXML(Element dataPointElement)
    {
        XMLUtilities.createElement(dataPointElement, "interval_lower_bound", intervalLowerBound + "");
        XMLUtilities.createElement(dataPointElement, "interval_upper_bound", intervalUpperBound + "");
    }

    /**
     * Width times value: bounds 2 and 5 with value 4 give 3 * 4 = 12.
     */
    public double area()
    {
        return (intervalUpperBound - intervalLowerBound) * this.value;
    }

    /**
     * Lower bound plus half the width: bounds 2 and 5 give 1.5 + 2 = 3.5.
     */
    public double getMidPoint()
    {
        return (intervalUpperBound - intervalLowerBound) * 0.5 + intervalLowerBound;
    }

    @Override
    public double getAdjustedValue()
    {

        // Divides by the width to give a per-unit value, so 4 over width 3 gives about 1.333; a
        // zero or negative width returns the value unchanged rather than dividing by zero.
        double range = intervalUpperBound - intervalLowerBound;
        if (range > 0)
        {
            return value / range;
        }
        else
        {
            return value;
        }
    }

    /**
     * Formats as "lower - upper = value", for example "2.0 - 5.0 = 4.0".
     */
    @Override
    public String toString()
    {
        return new String(intervalLowerBound + " - " + intervalUpperBound + " = " + value);
    }
}
