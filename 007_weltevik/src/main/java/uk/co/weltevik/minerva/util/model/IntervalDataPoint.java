/*
 * Stores a data point whose value belongs to a numeric interval from a lower bound to an upper
 * bound. It adds the two bounds to the fields inherited from DataPoint, and it reads and writes
 * them in both the tilde-separated text form and the XML form. The two constructors that take a
 * value throw MinervaRangeException when the lower bound is not at most the upper bound. The
 * remaining methods derive figures from the width of the interval, the upper bound minus the lower
 * bound, and from the point's value.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

public class IntervalDataPoint extends DataPoint
{
    double intervalLowerBound = 0.0;
    double intervalUpperBound = 0.0;
    
    public IntervalDataPoint()
    {
        
    }
    
    /**
     * The default label is built from the bounds, so bounds 1.0 and 2.5 give the label "1.0 -
     * 2.5".
     */
    public IntervalDataPoint(double value, int connObjectId, double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException
    {
        super(intervalLowerBound + " - " + intervalUpperBound, value, connObjectId);
        // The test is written as a negation so that a NaN bound, for which every comparison is
        // false, is rejected along with a reversed range.
        if(!(intervalLowerBound <= intervalUpperBound))
            throwMinervaRangeException(intervalLowerBound, intervalUpperBound);
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }
    
    public IntervalDataPoint(String label, double value, int connObjectId, double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException
    {
        super(label, value, connObjectId);
        if(!(intervalLowerBound <= intervalUpperBound))
            throwMinervaRangeException(intervalLowerBound, intervalUpperBound);
        this.intervalLowerBound = intervalLowerBound;
        this.intervalUpperBound = intervalUpperBound;
    }
    
    /**
     * Sets the bounds without the ordering check that the value-taking constructors apply.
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
        throw new MinervaRangeException("IntervalDataPoint cannot be constructed with range: " + intervalLowerBound + " - " + intervalUpperBound);
    }
    
    /**
     * Rebuilds the point through the checking constructor. If the setters have left the lower
     * bound above the upper bound, the exception is printed to Environment.err() and null is
     * returned.
     */
    @Override
    public Object clone()
    {
        IntervalDataPoint idp = null;
        try
        {
            idp = new IntervalDataPoint(this.label, this.value, this.connObjectId, this.intervalLowerBound, this.intervalUpperBound);
        } 
        catch (MinervaRangeException e)
        {
            e.printStackTrace(Environment.err());
        }
        return idp;
    }
    
    /**
     * Reads the lower bound and then the upper bound, the same order in which writeRestOfFields
     * appends them.
     */
    protected void readRestOfFields(StringTokenizer st)
    {
        intervalLowerBound = Double.parseDouble(st.nextToken());
        intervalUpperBound = Double.parseDouble(st.nextToken());
    }
    
    protected void readRestOfFieldsXML(Element dataPointElement)
    {
        intervalLowerBound = XMLUtilities.getDoubleValue(dataPointElement, "interval_lower_bound");
        intervalUpperBound = XMLUtilities.getDoubleValue(dataPointElement, "interval_upper_bound");
    }
    
    /**
     * Appends "~lower~upper" to the buffer, for example "~2.0~5.0".
     */
    protected void writeRestOfFields(StringBuffer sb)
    {
        sb.append("~");
        sb.append(intervalLowerBound).append("~");
        sb.append(intervalUpperBound);
    }
    
    protected void writeRestOfFieldsXML(Element dataPointElement)
    {
        XMLUtilities.createElement(dataPointElement, "interval_lower_bound", intervalLowerBound+"");
        XMLUtilities.createElement(dataPointElement, "interval_upper_bound", intervalUpperBound+"");
    }
    
    /**
    @return the area of the representative cube in ND; 
    in other-words (upper - lower bounds) x value.
    */
    public double area()
    {
    	// Width times value: bounds 2 to 5 with value 3 give 3 * 3 = 9.
    	return (intervalUpperBound - intervalLowerBound) * value;
    }
    
    public double getMidPoint() {
   		
		// Half the width added to the lower bound: bounds 2 and 5 give 1.5 + 2 = 3.5.
		return (intervalUpperBound - intervalLowerBound) * 0.5 + intervalLowerBound;
	}
    
    /**
    @return the value adjusted by the width of the interval
    (divides value by interval width)
    */
    public double getAdjustedValue()
    {
    	// With a width of 3 and a value of 6, the result is 2. A zero or negative width returns
    	// the value unchanged, which avoids dividing by zero.
    	double range = intervalUpperBound - intervalLowerBound;
    	if(range > 0)
    		
    	
    		return value/range;
    	else
    		return value;
    }
    
    public String toString()
    {
        // Gives, for example, "2.0 - 5.0 = 3.0".
        return new String(intervalLowerBound + " - " + intervalUpperBound + " = " + value);
    }
}
