package uk.co.weltevik.minerva.util.model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * A named, ordered collection of DataPoints.
 */

public class DataSet implements Identifiable,Cloneable, Writable {

    /**
     * Static, so setVersion on any instance changes the version that every DataSet writes in
     * write() and writeXML.
     */
    static public double version = 1.0;
    
    private int id = -1;
    
    private NameDescription name;
    
    private int connObjectId;

    private List dataPoints  = new ArrayList();

    /**
     * Limit rules for includeInHighLowCase; only the state-number rule has an effect there.
     */
    public static final int LIMIT_RULE_STATENUMBER = 0;
    public static final int LIMIT_RULE_NUMERIC_VALUE = 1;
    
    //=======================
    // constructors
    //=======================    


    /**
     * Constructs an empty DataSet
     */
    public DataSet() {
        // Keeps the no-argument constructor from leaving name null, since toString, write and
        // clone dereference it.
        this.name = new NameDescription();
    }

    /**
     * Constructs an empty data set with name and description
     * @param connObjectId The id of this instance's connected object
     * @param name The name of the DataSet
     */
    public DataSet(NameDescription name, int connObjectId) {
        this();
        // name is stored as given, so a null here breaks toString, write and clone.
        this.name = name;
        this.connObjectId = connObjectId;
    }

    /**
     * Constructs a DataSet
     * @param name The name of the dataset.
     * @param connObjectId The id of this instance's connected object
     * @param dataPoints The dataPoints to add to this instance.
     */
    public DataSet(NameDescription name, int connObjectId, List dataPoints) {
        this(name, connObjectId);
        // The caller's list is stored itself, so later changes on either side are visible to both.
        this.dataPoints = dataPoints;
    }

    //=======================
    // accessors/ mutators
    //=======================    
    
    public int getConnObjectId() {
        return this.connObjectId;
    }

    public void setConnObjectId(int connObjectId) {
        this.connObjectId = connObjectId;
    }

    
    public double getVersion() {return version;}
    
    public void setVersion(double version) {this.version = version;}
    
    public int getId() {
        return id;
    } 
    
    public void setId(int id) {
        this.id = id;
    }
    
    public NameDescription getName() {
        return this.name;
    }

    /**
     * Sets the name of the data set.
     * @param name The name
     */
    public void setName(NameDescription name) {
        this.name = name;
    }

    /**
     * Gets all the DataPoints for this DataSet
     * @return A list of DataPoints for this DataSet
     */
    public List getDataPoints() {
        // Returns the live list; changes made through it alter this DataSet.
        return this.dataPoints;
    }

    /**
     * Sets the DataPoints for this DataSet. Useful for forcing a fully built
     * list of DataPoints on to the DataSet
     * @param dataPoints
     */
    public void setDataPoints(List dataPoints) {
        // Stored as given; the same list is shared with the caller.
        this.dataPoints = dataPoints;
    }


    //=======================
    // object methods
    //=======================    

    /**
     * Adds a point to the end of this data set
     * @param dataPoint
     */
    public void addDataPoint(DataPoint dataPoint) {
        this.dataPoints.add(dataPoint);
    }

    /**
     * Adds a interval point to the end of this data set
     * @param lower The lower interval value
     * @param upper The upper interval value
     */
    public DataPoint addIntervalDataPoint(double lower, double upper) {
        IntervalDataPoint idp = new IntervalDataPoint(lower, upper);
        this.dataPoints.add(idp);
        return idp;
    }

    /**
     * Adds a absolute point to the end of this data set
     * @param value The value to add
     */
    public DataPoint addAbsoluteDataPoint(double value) {
        AbsoluteDataPoint adp = new AbsoluteDataPoint();
        adp.setValue(value);
        this.dataPoints.add(adp);
        return adp;
    }

    /**
     * Adds a labelled point to the end of this data set
     * @param label The label of the point to add
     */
    public DataPoint addLabelledDataPoint(String label) {
        DataPoint dp = new DataPoint(label);
        this.dataPoints.add(dp);
        return dp;
    }

    /**
     * Converts the value of each dataPoint to a double array
     * @return A double[]
     */
    public double[] getAsDoubles() {
        double[] vals = new double[this.dataPoints.size()];
        // vals[i] matches list position i; a null element throws.
        for (int i = 0; i < this.dataPoints.size(); i++) {
            DataPoint dataPoint = (DataPoint)this.dataPoints.get(i);
            vals[i] = dataPoint.getValue();
        }
        return vals;
    }

    /**
     * Adjusts all of the values of the datapoints in this dataset such that they
     * all sum to 1. For example, imagine a DataSet like this:
     * high = 0.2
     * medium = 0.3
     * low = 0.5
     * would be transformed to:
     * high = 0.2
     * medium = 0.3
     * low = 0.5
     *
     * and a dataset like this:
     * high = 0.1
     * medium = 0.1
     * low = 0.1
     * would become:
     * high = 0.3333
     * medium = 0.3333
     * low = 0.3333
     *
     * etc.
     */
    public void normalise() {
        // Each value is divided by the total. For example, 0.1, 0.1, 0.1 sum to 0.3, and each
        // becomes 0.1 / 0.3 ≈ 0.3333. An all-zero set gives NaN (0/0) for every point.
        double sum = 0.0d;
        int size = this.dataPoints.size();

        for (int i = 0; i < size; i++) {
            DataPoint dp = (DataPoint)this.dataPoints.get(i);
            sum += dp.getValue();
        }

        for (int i = 0; i < size; i++) {
            DataPoint dp = (DataPoint)this.dataPoints.get(i);
            dp.setValue(dp.getValue()/sum);
        }
    }

    /**
     * Adds a point into the dataset at the indicated position, inserting the
     * data point and shifting all data points that had greater index to the right
     * by the required amount, preserving the order of the input data points. If
     * the specified insert position is greater than the size of the DataSet, the
     * insert will occur at the end of the set
     * @param dataPoint The data point to add
     * @param orderPos The position to insert the point at.
     */
    public void addDataPoint(DataPoint dataPoint, int orderPos) {
        // checking to see whether index lies outside of current range, and setting
        // position to end of dataset if it does
        if(orderPos > this.dataPoints.size()) {
            // Positions past the end append. A negative position is not clamped, and List.add
            // throws IndexOutOfBoundsException.
            orderPos = this.dataPoints.size();
        }

        this.dataPoints.add(orderPos, dataPoint);
    }

    /**
     * Returns the DataPoint object at the position specified
     * @param orderPos The index of the DataPoint object to retrieve, corresponding
     * to desired order position.
     * @return A DataPoint
     */
    public DataPoint getDataPointAtOrderPosition(int orderPos) throws MinervaIndexException{
        try {
            // Negative or too-large positions are rethrown as MinervaIndexException, with the
            // list's exception kept as the cause.
            return (DataPoint)this.dataPoints.get(orderPos);
        } catch (IndexOutOfBoundsException ioobe) {
            throw new MinervaIndexException("There is no DataPoint at order position "+orderPos+".", ioobe);
        }
    }

    /**
     * Returns the DataPoint object with the ConnectedObjectID given
     * @param id The ConnectedObjectID of the DataPoint object to retrieve
     * @return A DataPoint, or null if none has that ConnectedObjectID
     */
    public DataPoint getDataPointWithConnObjectID(int id) {
        // Returns the first match in list order; nothing here keeps connected object ids unique.
        for(int i = 0; i < this.dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)this.dataPoints.get(i);
            if(dp.getConnObjectId() == id) {
                return dp;
            }
        }
        return null;
    }

    /**
     * Removes the DataPoint object at the position specified from the DataSet,
     * and returns it.
     * @param orderPos The index of the DataPoint object to remove, corresponding
     * to desired order position.
     */
    public DataPoint removeDataPointAtOrderPosition(int orderPos) throws MinervaIndexException{
        try {
            return (DataPoint)this.dataPoints.remove(orderPos);
        } catch (IndexOutOfBoundsException ioobe) {
            throw new MinervaIndexException("There is no DataPoint at order position "+orderPos+".", ioobe);
        }
    }

    /**
     * Adds 'padding' to the back of this DataSet, so that it can be brought
     * to the same size as another one.
     * @param with The value to give each datapoint created
     * @param noOfElements The number of datapoints to add to satisfy the required
     * size.
     * @param label The label to put on each datapoint created.
     * @param connObjId The connectedObjectId to put on each datapoint created.
     */
    public void pad(double with, int noOfElements, String label, int connObjId) {
        // Each iteration creates a separate DataPoint; a zero or negative noOfElements adds
        // nothing.
        for (int i = 0; i < noOfElements; i++) {
            addDataPoint(new DataPoint(label, with, connObjId));
        }
    }

    /**
     * Finds the DataPoint with the highest value. If there are more than one
     * DataPoint with the same value, the value returned will be that DataPoint
     * closest to the beginning of the input array.
     * @return The DataPoint with the highest value in the set
     */
    public DataPoint getHighestDataPoint() {
        DataPoint returnValue = null;
        double highestValue = 0d;

        for (int i=0; i < dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)dataPoints.get(i);
            // Seeded with the first point, so the 0 start value never wins and an all-negative set
            // still returns its largest. Strict > keeps the earliest of equal values. An empty set
            // gives null.
            if(returnValue == null) {
                returnValue = dp;
                highestValue = dp.getValue();
            } else {
                if(dp.getValue() > highestValue) {
                    returnValue = dp;
                    highestValue = dp.getValue();
                }
            }
        }
        return returnValue;
    }
    
    public double getSum() {
        double sum = 0d;
        for (int i = 0; i < dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)dataPoints.get(i);
            // Null elements are skipped; an empty set sums to 0.
            if (dp !=null) sum+=dp.getValue();
        }
        return sum;
    }
    
    /**
     * Only LIMIT_RULE_STATENUMBER is handled. The point's position, found by indexOf (the first
     * equal element), must lie in lb..ub inclusive. Any other limitMethod gives false, as does a
     * point not in the list when lb ≥ 0.
     */
    private boolean includeInHighLowCase(DataPoint dp, int limitMethod, double lb, double ub){
        if (limitMethod==LIMIT_RULE_STATENUMBER){
            if ((dataPoints.indexOf(dp)>=lb)&&(dataPoints.indexOf(dp)<=ub)) return true;
            else return false;
        }
        return false;
    }


    /**
     * Finds the DataPoint with the highest 'Adjusted Value For Probability Mass'.
     * If there are more than one
     * DataPoint with the same value, the value returned will be that DataPoint
     * closest to the beginning of the input array.
     * @return The DataPoint with the highest AdjustedValueForProbabilityMass in the set
     */
    public DataPoint getHighestDataPointAdjustedForProbailityMass() {
        DataPoint returnValue = null;
        double highestValue = 0d;

        for (int i=0; i < dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)dataPoints.get(i);
            // Null elements are skipped. If the set is empty or holds only nulls, null is
            // returned.
            if (dp !=null){
                if(returnValue == null) {
                    returnValue = dp;
                    highestValue = dp.getAdjustedValue();
                } else {
                    if(dp.getAdjustedValue() > highestValue) {
                        returnValue = dp;
                        highestValue = dp.getAdjustedValue();
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * return the sum of the Values in this DataSet adjusted for probability mass
     * assigned to the NotAppliabe State
     * @return Sum
     */
    public double getSumAdjustedForProbabilityMass() {
        double sum = 0d;
        // Null elements are skipped; an empty set sums to 0.
        for (int i = 0; i < dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)dataPoints.get(i);
            if (dp !=null){
                sum+=dp.getAdjustedValue();
            }
        }
        return sum;
    }


    /**
     * Finds the DataPoint with the lowest AdjustedValueForProbabilityMass'.
     * If there are more than one
     * DataPoint with the same value, the value returned will be that DataPoint
     * closest to the beginning of the input array.
     * @return The DataPoint with the lowest AdjustedValueForProbabilityMass in the set
     */
    public DataPoint getLowestDataPointAdjustedForProbailityMass() {
        DataPoint returnValue = null;
        double lowestValue = 0d;

        for (int i=0; i < dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)dataPoints.get(i);
            // Seeded from the first point, so the 0 start value never wins. An empty set gives
            // null.
            if(returnValue == null) {
                returnValue = dp;
                lowestValue = dp.getAdjustedValue();
            } else {
                if(dp.getAdjustedValue() < lowestValue) {
                    returnValue = dp;
                    lowestValue = dp.getAdjustedValue();
                }
            }
        }
        return returnValue;
    }


    /**
     * Finds the lowest DataPoint value. If there are more than one
     * DataPoint with the same value, the value returned will be that DataPoint
     * closest to the beginning of the input array.
     * @return The lowest DataPoint in this DataSet
     */
    public DataPoint getLowestDataPoint() {
        DataPoint lowestValue = null;
        // The first non-null point seeds the search, so nulls are skipped, and strict < keeps the
        // earliest of equal values. Returns null when the set is empty or holds only nulls.
        if(this.dataPoints.size() > 0) {
            for (Iterator iterator = this.getDataPoints().iterator(); iterator.hasNext();) {
                DataPoint item = (DataPoint) iterator.next();
                if(item != null) {
                    lowestValue = item;
                    break;
                }
            }

            if(lowestValue != null) {
                for (Iterator iterator = this.getDataPoints().iterator(); iterator.hasNext();) {
                    DataPoint item = (DataPoint) iterator.next();
                    if(item != null && item.getValue() < lowestValue.getValue()) {
                        lowestValue = item;
                    }
                }
            }
            return lowestValue;
        }
        return lowestValue;
    }
    
    /**
     * Finds the IntervalDataPoint in this DataSet that has the lowest bottom value.
     * If there is a tie, then scans through the IntervalDataPoints in order and
     * selects the first IntervalDataPoint that has the lowest bottom value, and
     * returns it.
     * If there are no IntervalDataPoints in this dataset, then null is returned
     * @return The IntervalDataPoint in this DataSet with the lowest range value,
     * or null if there are no IntervalDataPoints in this dataset
     */
    public IntervalDataPoint getIntervalDataPointWithLowestRangeValue() {
        IntervalDataPoint returnvalue = null;

        // Points that are not IntervalDataPoints are ignored; strict comparison keeps the earliest
        // on a tie. The next three methods follow the same pattern.
        for (int i = 0; i < dataPoints.size(); i++) {
            if(dataPoints.get(i) instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint)dataPoints.get(i);
                if(returnvalue !=null) {
                    if(idp.getIntervalLowerBound() < returnvalue.getIntervalLowerBound()) {
                        returnvalue = idp;
                    }
                } else {
                    returnvalue = idp;
                }
            }
        }
        return returnvalue;
    }

    /**
     * Finds the IntervalDataPoint in this DataSet that has the lowest mid point.
     * If there is a tie, then scans through the IntervalDataPoints in order and
     * selects the first IntervalDataPoint that has the lowest mid point, and
     * returns it.
     * If there are no IntervalDataPoints in this dataset, then null is returned
     * @return The IntervalDataPoint in this DataSet with the lowest mid point,
     * or null if there are no IntervalDataPoints in this dataset
     */
    public IntervalDataPoint getIntervalDataPointWithLowestMidPoint() {
        IntervalDataPoint returnvalue = null;

        for (int i = 0; i < dataPoints.size(); i++) {
            if(dataPoints.get(i) instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint)dataPoints.get(i);
                if(returnvalue !=null) {
                    if(idp.getMidPoint() <
                        returnvalue.getMidPoint()) {
                        returnvalue = idp;
                    }
                } else {
                    returnvalue = idp;
                }
            }
        }
        return returnvalue;
    }

    /**
     * Finds the IntervalDataPoint in this DataSet that has the highest mid point.
     * If there is a tie, then scans through the IntervalDataPoints in order and
     * selects the first IntervalDataPoint that has the highest mid point, and
     * returns it.
     * If there are no IntervalDataPoints in this dataset, then null is returned
     * @return The IntervalDataPoint in this DataSet with the highest mid point,
     * or null if there are no IntervalDataPoints in this dataset
     */
    public IntervalDataPoint getIntervalDataPointWithHighestMidPoint() {
        IntervalDataPoint returnvalue = null;

        for (int i = 0; i < dataPoints.size(); i++) {
            if(dataPoints.get(i) instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint)dataPoints.get(i);
                if(returnvalue !=null) {
                    if(idp.getMidPoint() >
                        returnvalue.getMidPoint()) {
                        returnvalue = idp;
                    }
                } else {
                    returnvalue = idp;
                }
            }
        }
        return returnvalue;
    }

  /**
     * Finds the IntervalDataPoint in this DataSet that has the highest top value.
     * If there is a tie, then scans through the IntervalDataPoints in order and
     * selects the first IntervalDataPoint that has the highest top value, and
     * returns it.
     * If there are no IntervalDataPoints in this dataset, then null is returned
     * @return The IntervalDataPoint in this DataSet with the highest range value,
     * or null if there are no IntervalDataPoints in this dataset
     */
    public IntervalDataPoint getIntervalDataPointWithHighestRangeValue() {
        IntervalDataPoint returnvalue = null;

        for (int i = 0; i < dataPoints.size(); i++) {
            if(dataPoints.get(i) instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint)dataPoints.get(i);
                if(returnvalue !=null) {
                    if(idp.getIntervalUpperBound() > returnvalue.getIntervalUpperBound()) {
                        returnvalue = idp;
                    }
                } else {
                    returnvalue = idp;
                }
            }
        }
        return returnvalue;
    }


    /**
     * Returns the total of the values from fromPoint to toPoint (inclusive)
     * WARNING: does not take probability mass or weighting into account
     * @param fromPoint position to begin summing from, pass in -1 to start at 0
     * @param toPoint position to end summing at, pass in -1 to end at the end of the dataset
     * @return The total
     */
    public double getTotal(int fromPoint, int toPoint) {
        double total = 0d;

        // -1 for fromPoint means 0. A toPoint of -1 or past the end becomes the last index. A
        // negative fromPoint other than -1 throws IndexOutOfBoundsException. With 5 points,
        // getTotal(2, -1) sums indices 2..4, and getTotal(3, 1) returns 0. An empty set gives 0.
        if (fromPoint == -1) {
            fromPoint = 0;
        }
        if(toPoint == -1 ||
            toPoint > this.dataPoints.size()-1) {
            toPoint = this.dataPoints.size()-1;
        }

        for (int i = fromPoint; i <= toPoint; i++) {
            DataPoint item = (DataPoint) this.dataPoints.get(i);
            total += item.getValue();
        }
        return total;
    }


    /**
     * Returns the total of the values from fromPoint to toPoint (inclusive)
     * takes probability mass or weighting into account
     * @param fromPoint position to begin summing from, pass in -1 to start at 0
     * @param toPoint position to end summing at, pass in -1 to end at the end of the dataset
     * @return The total
     */
    public double getTotalAdjustedForProbabilityMass(int fromPoint, int toPoint) {
        double total = 0d;

        // Same bounds rules as getTotal, summing adjusted values instead.
        if (fromPoint == -1) {
            fromPoint = 0;
        }
        if(toPoint == -1 ||
            toPoint > this.dataPoints.size()-1) {
            toPoint = this.dataPoints.size()-1;
        }

        for (int i = fromPoint; i <= toPoint; i++) {
            DataPoint item = (DataPoint) this.dataPoints.get(i);
            total += item.getAdjustedValue();
        }
        return total;
    }

    /**
     * Removes all of the datapoints from this DataSet
     */
    public void clearDataPoints() {
        // Installs a new list instead of clearing the old one. A list earlier returned by
        // getDataPoints, or handed to a constructor or setDataPoints, keeps its points.
        dataPoints = new ArrayList();
    }

    /**
     * Sorts this DataSet using the value of the DataPoints, from lowest to highest
     * DataPoint value.
     */
    public void sortUsingDataPoints() {
        // Works on a copy, so a list previously obtained from getDataPoints or passed in keeps its
        // original order. clearDataPoints installs a fresh list, and each pass moves the smallest
        // remaining point onto it. Strict < keeps the earliest of equal values first. A null
        // element throws.
        List dps = new ArrayList(this.getDataPoints());
        this.clearDataPoints();
        boolean more = dps.size() > 0;
        while(more) {
            DataPoint lowest = (DataPoint)dps.get(0);
            for (int i = 1; i < dps.size(); i++) {
                DataPoint dp = (DataPoint)dps.get(i);
                if(dp.getValue() < lowest.getValue()) {
                    lowest = dp;
                }
            }

            // remove(Object) drops the first element equal to lowest, as decided by DataPoint's
            // equals.
            dps.remove(lowest);
            addDataPoint(lowest);
            more = dps.size() > 0;
        }
    }

    /**
     * Determines whether the DataPoints of this DataSet have labels that represent
     * intervals. For example, if this DataSet had the following labels:
     * <UL><LI>0-10</LI>
     * <LI>10-20</LI>
     * <LI>20-30</LI>
     * </UL>
     * Then the datapoints do have interval labels.
     *
     * If the hyphen is used to combine purely string labels, such as [Low - High],
     * or [LowerBound - Medium], then the datapoints do not have interval labels.
     *
     * As this method just looks at the first datapoint of this DataSet, when determining
     * whether this DataSet's label are intervals, ALL datasets used as icons or
     * linked to nodes should share the same domain for this routine to be returned
     * 'true'.
     * @return <code>true</code> if this DataSet's DataPoints have labels that
     * represent intervals; otherwise <code>false</code>.
     */
    public boolean doDataPointsHaveIntervalLabels() {
        // Only the first point is examined, and it must exist: get(0) throws
        // IndexOutOfBoundsException on an empty set. A first point that is not an
        // IntervalDataPoint gives false whatever its label.
        DataPoint dp = (DataPoint)dataPoints.get(0);
        if (dp instanceof IntervalDataPoint) {
            IntervalDataPoint idp = (IntervalDataPoint)dp;
            String label = idp.getLabel();
            int hyphenIndex=(label.indexOf('-'));
            if(hyphenIndex !=-1) {
                // For labels containing an apparent hyphen, retrieve the values
                // on either side of the hyphen.
                String left = label.substring(0,hyphenIndex);
                // Splits at the first hyphen. Double.parseDouble ignores surrounding whitespace,
                // so "0 - 10" counts as an interval while "Low - High" does not.
                String right = label.substring(hyphenIndex+1);
                try {
                    // Try to parse the left and right strings.
                    double dLeft = Double.parseDouble(left);
                    double dRight = Double.parseDouble(right);
                    // If it gets this far, then returns true.
                    return true;
                } catch (NumberFormatException nfe) {
                    // If a NumberFormatException is thrown, then returns false.
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Returns a formatted String representation of this DataSet object.
     * @return A formatted string representation of this DataSet object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getName().getShortDescription()).append("\n");
        sb.append(getName().getLongDescription()).append("\n");

        List dataPoints = getDataPoints();
        for (int i = 0; i < dataPoints.size(); i++) {
            sb.append(dataPoints.get(i).toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns a string that contains HTML sensitive tag information
     * @return
     */
    public String toHtml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<tr><td>"+getName().getShortDescription()+"<tr><td>");
        sb.append("<tr><td>     "+getName().getLongDescription()+"<tr><td><br></br>");

        List dataPoints = getDataPoints();
        for (int i = 0; i < dataPoints.size(); i++) {
            sb.append("<tr><td>"+dataPoints.get(i).toString()).append("<tr><td><br></br>");
        }
        return sb.toString();
    }

    //======================="
    // serialization methods"
    //======================="	    

    /**
     * Returns the number of dataPoints contained within this DataSet
     * @return
     */
    public int size(){
        return this.dataPoints.size();
    }

    /**
     * Returns a deep copy of this DataSet.
     */
    public Object clone() {
        // Copies the name and clones every point, but id is not copied, so the clone's id stays
        // -1.
        NameDescription nd = new NameDescription(
            this.getName().getShortDescription(),
            this.getName().getLongDescription()
            );

        DataSet ds = new DataSet(nd, this.getConnObjectId());

        for (int i = 0; i < this.dataPoints.size(); i++) {
            DataPoint dataPoint = (DataPoint)this.dataPoints.get(i);
            ds.addDataPoint((DataPoint)dataPoint.clone());
        }

        return ds;
    }

    /**
     * Write information about this object to the XML molecule passed in.
     * @param parentElement
     */
    public void writeXML(Element parentElement) {
        Element dataSetElement =
           XMLUtilities.createElement(parentElement, "data_set", "");

           // Names written here must match those readXML looks up: class, id, connected_object_id,
           // and data_point for each point's element. version is written but readXML does not read
           // it.
           dataSetElement.addAttribute("class", this.getClass().getName());
           dataSetElement.addAttribute("version", version +"");
           dataSetElement.addAttribute("id", id + "");
           // Writing out the name.
           XMLUtilities.createNameElement(dataSetElement, this.name);

           // Writing out the connected object id.
           XMLUtilities.createElement(dataSetElement, "connected_object_id", connObjectId + "");

           // Now output the individual DataPoint objects in the dataSet.
           Iterator<DataPoint> itr = this.dataPoints.iterator();

           while(itr.hasNext()) {
               DataPoint dataPoint = itr.next();
               dataPoint.writeXML(dataSetElement);
           }
    }


    /**
     * Returns a List of Strings that represents this DataSet, as '~' separated
     * strings.
     * @return A List of Strings that represents this Object
     * @exception MinervaReadWriteException if an error occurred when writing
     */
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();

        // Class name, version, id, name.short, name.long, connected_object_id
        StringBuffer fields = new StringBuffer();

        // output the object data
        fields.append(this.getClass().getName()).append("~");
        // The version is written, but read() skips it. The last field is the point count, which
        // tells read() how many DataPoint objects follow. Each DataPoint's write() may add any
        // number of lines.
        fields.append(version).append("~");
        fields.append(this.id).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(this.name.getShortDescription())).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(this.name.getLongDescription())).append("~");
        fields.append(this.connObjectId).append("~");
        fields.append(this.dataPoints.size());

        // add the main fields to the List
        objects.add(fields.toString());

        // Now output the individual DataPoint objects 
        // in the dataPoints list
        for (int i = 0; i < this.dataPoints.size(); i++) {
            DataPoint dp = (DataPoint)this.dataPoints.get(i);
            objects.addAll(dp.write());
        }
        return objects;
    }

    /**
     * Reads information about this object from the XML molecule passed in
     * @param dataSetElement
     */
    public void readXML(Element dataSetElement) throws MinervaClassMismatchException, Exception {
        String classType = XMLUtilities.getStringAttributeValue(dataSetElement, "class");
        // The class attribute is checked against this class before any field is overwritten.
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        this.id = XMLUtilities.getIntAttributeValue(dataSetElement, "id");
        this.name = XMLUtilities.getNameObject(dataSetElement);
        this.connObjectId = XMLUtilities.getIntValue(dataSetElement, "connected_object_id");

        List dataPointElements = XMLUtilities.getNodeSubList(dataSetElement, "data_point");

        for (int i = 0; i < dataPointElements.size(); i++) {
            try {
                Element dataPointElement = (Element)dataPointElements.get(i);

                String dataPointClass = dataPointElement.attributeValue("class");

                // Each point's class comes from its class attribute and needs an accessible
                // no-argument constructor. A point whose class cannot be found or instantiated is
                // logged and skipped, so the set can end up shorter than the XML. Exceptions from
                // dp.readXML are not caught here and abort the read. Points are appended to the
                // existing list.
                DataPoint dp = (DataPoint)Class.forName(dataPointClass).newInstance();
                dp.readXML(dataPointElement);
                this.dataPoints.add(dp);
            } catch (InstantiationException ex) {
                Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reads information about this DataSet from a List
     * @param strings The Lists of Strings to read the object from
     * @param currentLineNumber The line number to begin reading the
     * object from.
     * @exception MinervaReadWriteException if an error occurred when reading
     * @return the number of the line that reading finished at.
     */
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields =
                (String)strings.get(currentLineNumber);

            // StringTokenizer treats a run of '~' as a single separator and never returns empty
            // tokens. Every field written by write() must therefore be non-empty and contain no
            // '~', or every later field shifts by one. The name fields pass through
            // TextHelper.convertEmptiesAndNewLines on both the write and the read side.
            StringTokenizer st = new StringTokenizer(fields, "~");

            GenericHelper.checkForClassMismatch(
                st.nextToken(),
                this.getClass().getName());

            // Don't need the version number yet.
            st.nextToken();

            // Fields are read in the order write() emits them: class name, version (skipped just
            // above), id, short name, long name, connected object id, then the DataPoint count.
            this.id = Integer.parseInt(st.nextToken());

            this.name = new NameDescription(
                TextHelper.convertEmptiesAndNewLines(st.nextToken()),
                TextHelper.convertEmptiesAndNewLines(st.nextToken()));

            this.connObjectId = Integer.parseInt(st.nextToken());

            int numDataPoints = Integer.parseInt(st.nextToken());

            currentLineNumber++;

            // Each dp.read returns the line to start the next object from, and that value becomes
            // the next point's start line. Points are appended to whatever list this DataSet
            // already holds.
            for (int i = 0; i < numDataPoints; i++) {
                String dataPointString =
                    (String)strings.get(currentLineNumber);

                // The concrete DataPoint class is the text before the first '~' of the point's own
                // line. It is created through its no-argument constructor, and any failure
                // surfaces as the MinervaReadWriteException below.
                DataPoint dp =
                (DataPoint)Class.forName(
                    dataPointString.substring(
                        0,
                        dataPointString.indexOf("~")
                )).newInstance();

                // Reads the data point object from the strings, and resets
                // the currentLineNumber to the line number that reading
                 // finished at.
                 currentLineNumber = dp.read(strings, currentLineNumber);
                 this.dataPoints.add(dp);
            }
            // With no points this is the line just after the header line.
            return currentLineNumber;
        } catch (Exception e) {
            // The reported line number is one-based, taken from the index where reading stopped.
            throw new MinervaReadWriteException("Problem reading DataSet at line "+(currentLineNumber+1), e);
        }
    }

    /**
     * Orders DataPoints by value, ascending or descending.
     */
    class DataPointComparator implements Comparator {
        private boolean sortAsc;

        public DataPointComparator(boolean sortAsc) {
            this.sortAsc = sortAsc;
        }
        public int compare(Object o1, Object o2) {
            if(o1 instanceof DataPoint &&
               o2 instanceof DataPoint) {
                DataPoint dp1 = (DataPoint)o1;
                DataPoint dp2 = (DataPoint)o2;

                int result = 0;
                double val1 = dp1.getValue();
                double val2 = dp2.getValue();
                // NaN makes both comparisons false, so a NaN value compares equal to everything.
                // Arguments that are not DataPoints also compare as equal.
                result = (val1 < val2) ? -1 : ((val1 > val2) ? 1 : 0);

                if(!sortAsc) {
                    result = -result;
                }
                return result;
            } else {
                return 0;
            }
        }
    }

    /**
     * Gets an array of strings that represents all of the labels for the
     * DataPoints that are part of this DataSet
     * @return A String[] that contains all of the DataPoint labels
     */
    public String[] getDataPointLabels() throws MinervaIndexException {
        String labels[] = new String[this.size()];

        for (int i = 0; i < this.size(); i++) {
            // Positions 0..size-1 exist while the list is unchanged, so the declared exception is
            // not raised by this loop itself.
            DataPoint dp = getDataPointAtOrderPosition(i);
            labels[i] = dp.getLabel();
        }
        return labels;
    }

    /**
     * Retrieves interval labels for the datapoints of the instance's icon DataSet
     * that are intervals, and converts them to scientific format (eg 1e-2 - 3e5),
     * using the supplied String as a DecimalFormat mask.
     * @param numberMask a String containing the mask used in the format. if a blank
     * string is passed in, it defaults to 0.00E0, will be used.
     */
    public void convertLabelsToScientificFormat(String numberMask) {
        // numberMask must not be null; only the empty string selects the default "0.00E0".
        if(numberMask.equals("")) {
           numberMask = "0.00E0";
        }

        for (int i = 0; i < this.dataPoints.size(); i++) {
            if(this.dataPoints.get(i) instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint)this.dataPoints.get(i);
                try {
                    // NaN or infinite bounds keep this unformatted Double.toString text, e.g.
                    // "Infinity".
                    String formattedLowerBoundString = new Double(idp.getIntervalLowerBound()).toString();
                    String formattedUpperBoundString = new Double(idp.getIntervalUpperBound()).toString();

                    // Formatting according to user-selected mask
                    DecimalFormat df = new DecimalFormat(numberMask);

                    // Formatting finite LB and UB strings to the required number format.
                    if(!Double.isNaN(idp.getIntervalLowerBound()) &&
                        !Double.isInfinite(idp.getIntervalLowerBound())) {
                          // The label shows the DecimalFormat output itself, e.g. "1.23E3" for
                          // 1234 with the default mask. DecimalFormat uses the default locale's
                          // symbols. An invalid mask makes the DecimalFormat constructor throw
                          // IllegalArgumentException, which the NumberFormatException handler
                          // does not catch.
                          formattedLowerBoundString = df.format(idp.getIntervalLowerBound());
                    }

                    if(!Double.isNaN(idp.getIntervalUpperBound()) &&
                        !Double.isInfinite(idp.getIntervalUpperBound())) {
                          formattedUpperBoundString = df.format(idp.getIntervalUpperBound());
                    }

                    // Putting the string back together to form a new label.
                    String newLabel = formattedLowerBoundString + " - " + formattedUpperBoundString;
                    idp.setLabel(newLabel);
                } catch (NumberFormatException e) {
                    uk.co.weltevik.minerva.util.Logger.out().println("Failed parse: " + idp.getLabel());
                }
            }
        }
    }

    /**
     * Retrieves interval labels for the datapoints of the instance's icon DataSet
     * that are intervals, and converts them to integer format (e.g. 1 - 3).
     */
    public void convertLabelsToIntegerFormat() {
        for (int i = 0; i < this.dataPoints.size(); i++) {
            if(this.dataPoints.get(i) instanceof IntervalDataPoint) {
                IntervalDataPoint idp = (IntervalDataPoint)this.dataPoints.get(i);
                try {
                    // Check whether the label is an interval :
                    if (TextHelper.isRange(idp.getLabel())){
                        // If so, convert the interval as far as possible to integer values.
                        int lower = (int) idp.getIntervalLowerBound();
                        // Only labels that TextHelper.isRange accepts are rewritten; the casts
                        // truncate toward zero. For example, 0–10 becomes "0 - 9", 5–6 becomes
                        // "5", and 2.7–4.2 truncates to 2 and 4 and becomes "2 - 3".
                        int upper = (int) idp.getIntervalUpperBound();

                        String newLabel = "";

                        // Checking whether the interval is just one value wide.
                        if((upper-lower) == 1) {
                            // If so, then just enter one value into the state label:
                            newLabel = String.valueOf(lower);
                        }  else {
                            // Measure the new upper bound 'down' by 1, so as to create a label without an 'overlap' over the bounds.
                            upper = upper-1;
                              newLabel = lower + " - " + upper;
                        }
                        idp.setLabel(newLabel);
                    }
                } catch (NumberFormatException e) {
                    uk.co.weltevik.minerva.util.Logger.out().println("Failed parse: " + idp.getLabel());
                }
            }
        }
    }
    
    
    /**
     * Returns <code>true</code> if this DataSet contains X dataPoints that do not
     * have values of 0.0. For example, if the parameter nonZeroDataPoints = 2,
     * this method will return true if this DateSet contains only 2 dataPoints that
     * have non-zero values.
     * @param nonZeroDataPoints The number of datapoints to check for non-zero
     * values.
     * @return <code>true</code> if this DataSet contains X datapoints that have
     * non zero values; otherwise <code>false</code>
     */
    public boolean containsXNoZeroDataPoints(int nonZeroDataPoints) {
        List datapoints = this.getDataPoints();
        
        // The list is null only if setDataPoints or a constructor stored null, and then the result
        // is false. A null element throws at getValue.
        if(datapoints == null) {
            return false;
        } else {
            int numberOfDatapointsWithValues = 0;
            for (int i = 0; i < datapoints.size(); i++) {
                DataPoint dp = (DataPoint)datapoints.get(i);
                if(dp.getValue() != 0) {
                    numberOfDatapointsWithValues++;
                }
                // Counting stops once the target is exceeded, since the result can only be false
                // from then on. The match is exact: values 0, 0.4, 0.6 give true for 2 and false
                // for 1 or 3.
                if(numberOfDatapointsWithValues > nonZeroDataPoints) {
                    break;
                } 
            }
            if(numberOfDatapointsWithValues == nonZeroDataPoints) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    
     /**
     * Returns a HTML formatted String representation of this object, using the formatterMask
     * to format any data displayed in this object. If includeTitle is true, then
     * the object's title is placed first.
     * @param includeHTMLTag <code>true</code> if the HTML tags should be included,
     * otherwise <code>false</code>
     * @param includeTitle <code>true</code> if the title should be included
     * @param formatterMask The format of the data displayed in the String. If
     * formatterMasks does not recognise a mask value (for example, if it is blank),
     * formatterMasks.NO_FORMAT is assumed.
     * @return A HTML formatted string representation of this DataSet object.
     */
    public String toHTMLString(boolean includeHTMLTag,
                               boolean includeTitle,
                               String formatterMask) {

        String returnValue="";

        // If necessary, adds the HTML tag to the return string.
        if(includeHTMLTag) {
          returnValue += "<html>";
        }

        if(includeTitle) {
          returnValue +=getName().getShortDescription()+"<br>";
        }
        for (int i = 0; i< dataPoints.size(); i++){
           // Vertical spacing of each state label
           if(i!=0) {
              // "<br>" goes between points only, never after the last one.
              returnValue += "<br>";
           }
           DataPoint dp = (DataPoint)this.getDataPoints().get(i);

          returnValue += dp.toHTMLString(false, formatterMask);
        }
        if(includeHTMLTag) {
          returnValue += "</html>";
        }
        return returnValue;
    }

     public String toString(boolean includeTitle,
                            String formatterMask) {
        String returnValue="";
        if(includeTitle) {
          returnValue +=getName().getShortDescription()+"\n";
        }
        for (int i = 0; i< dataPoints.size(); i++){
           // Vertical spacing of each state label
           if(i!=0){
             // Newline goes between points only, never after the last one.
             returnValue += "\n";
           }
           DataPoint dp = (DataPoint)this.getDataPoints().get(i);
           returnValue += dp.toString(formatterMask);
        }
        return returnValue;
    }
     
     
    /**
     * a static factory method to produce a DataSet given a list of data point names
     * @param dataPointNames
     * @return
     */
    public static DataSet createDataSet(String dataPointNames[]) {
        DataSet ds = new DataSet();
        for (int i = 0; i< dataPointNames.length; i++){
            String s = dataPointNames[i];
            // Every point gets value 0 and connected object id 0. The set keeps the default empty
            // name, connected object id 0 and id -1.
            DataPoint dp = new DataPoint(s, 0d, 0);
            ds.addDataPoint(dp);
        }
        return ds;
    }

    /** The sorted particles these marginals were binned from, when the particle engine wrote them. */
    private transient double[] particlePopulation;

    public double[] getParticlePopulation() {
        return particlePopulation;
    }

    public void setParticlePopulation(double[] sorted) {
        particlePopulation = sorted;
    }
}
