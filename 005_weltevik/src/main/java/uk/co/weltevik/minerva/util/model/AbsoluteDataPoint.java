/*
 * Extends a data point with an absolute value. That value is saved after the parent's fields
 * through the hooks DataPoint calls, as a trailing "~" token in text and as an "absolute_value"
 * child in XML. Data saved without the value leaves it at 0 when read.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * An object of this class represents a point <x,y>
 * on a probability distribution.
 */
public class AbsoluteDataPoint extends DataPoint
{
    /**
     * This field is separate from the one of the same name in DataPoint. The accessors and hooks
     * here use only this one.
     */
    double absoluteValue=0;

    public AbsoluteDataPoint()
    {
        super();
    };
    
    public AbsoluteDataPoint(double value, int connObjectId, double absoluteValue)
    {
        // The label defaults to the text of the absolute value, so 2.5 gives the label "2.5".
        super(String.valueOf(absoluteValue), value, connObjectId);
        this.absoluteValue = absoluteValue;
    };
  /**
   * Construct a DataPoint object
   *
   * @param labelString String
   * @param val double
   */
  public AbsoluteDataPoint(String labelString, double val, int connObjectId, double absoluteValue)
  {
    super(labelString, val, connObjectId);
    this.absoluteValue = absoluteValue; 
    
  }

    public double getAbsoluteValue()
    {
      return absoluteValue;
    }
    public void setAbsoluteValue(double absoluteValue)
    {
        this.absoluteValue = absoluteValue;
    }    
    
    public Object clone()
    {
       // The copy is built through the constructor, so all four fields carry over.
       return new AbsoluteDataPoint(label, value, connObjectId, absoluteValue);
    }

    /**
     * The absolute value follows the parent's fields; points saved without it keep 0.
     */
    protected void readRestOfFields(StringTokenizer st) {
        // A token that is not a number throws here, and DataPoint.read wraps that in a
        // MinervaReadWriteException.
        if (st.hasMoreTokens()) absoluteValue = Double.parseDouble(st.nextToken());
    }

    protected void readRestOfFieldsXML(Element dataPointElement) {
        // Presence is checked first because getDoubleValue throws when the child is missing.
        if (dataPointElement.element("absolute_value") != null)
            absoluteValue = XMLUtilities.getDoubleValue(dataPointElement, "absolute_value");
    }

    protected void writeRestOfFields(StringBuffer sb) {
        // The "~" matches the separator DataPoint.read splits on, so a value of 12 adds "~12.0"
        // after the value token.
        sb.append("~").append(absoluteValue);
    }

    protected void writeRestOfFieldsXML(Element dataPointElement) {
        // Concatenating with "" writes Java's double text, for example "12.0", which
        // Double.parseDouble reads back.
        XMLUtilities.createElement(dataPointElement, "absolute_value", "" + absoluteValue);
    }

    
}
