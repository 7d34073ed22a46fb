package uk.co.weltevik.minerva.util.model;

/**
 * An object of this class represents a point <x,y>
 * on a probability distribution.
 */
public class AbsoluteDataPoint extends DataPoint
{
    double absoluteValue=0;

    public AbsoluteDataPoint()
    {
        super();
    };
    
    /**
     * The label is the absolute value as text, so 2.5 gives label "2.5".
     */
    public AbsoluteDataPoint(double value, int connObjectId, double absoluteValue)
    {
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
    
    /**
     * Keeps the subclass type and absolute value in the copy, which DataPoint.clone would drop.
     */
    public Object clone()
    {
       return new AbsoluteDataPoint(label, value, connObjectId, absoluteValue);
    }

    
}
