/*
 * A labelled numeric value tied to a connected object id, saved either as one "~"-separated text
 * line or as a "data_point" XML element. Both forms write the class name and version first, then
 * the id, label and value, and then call a hook so subclasses can append their own fields. Reading
 * passes the stored class name and this object's class name to
 * GenericHelper.checkForClassMismatch, reads the base fields in the same order, and then calls the
 * matching read hook. Writing and reading hooks must keep the same order.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * An object of this class represents a point <x,y>
 * on a probability distribution.
 */
public class DataPoint
    implements Cloneable, Writable
{
    /**
     * The version is static and shared by every instance. Read methods never set it, because the
     * stored version is skipped.
     */
    public static double version = 1.0;
    //provides a label for each datapoint
    // eg, X, Y
    //or "above already discussed"
  protected String label;
  protected double  value; //typically, the probability
  protected int connObjectId;
  /**
   * The base class never writes or reads this field. AbsoluteDataPoint keeps a separate field of
   * its own.
   */
  double absoluteValue=0;
  
  public DataPoint()
  {
    label = "";
    value  = 0.0;
    // -1 is the id used when the constructor is given none.
    connObjectId=-1;
    return;
  }
  
  /**
   * Construct a DataPoint object
   *
   * @param labelString String
   * @param val double
   */
  public DataPoint(String labelString, double val, int connObjectId)
  {
    label = labelString;
    value  = val;
    this.connObjectId = connObjectId;
  }

  /**
   * Construct a DataPoint object
   *
   * @param labelString String
   */
  public DataPoint(String labelString)
  {
    this();
    label = labelString;
  }

  public DataPoint(double val)
  {
    this();
    value = val;
  }
  
  public double getVersion() {
     return version;
  }

  public void setVersion(double version) {
     // This assigns the static field, so the change applies to all data points.
     this.version = version;
  }
  
  public double getValue()
  {
    return value;
  }

  public double getAdjustedValue() {
     return getValue();
  }

  /**
   * Set the data point value
   *
   * @param val double
   */
  public void setValue(double val)
  {
    value = val;
  }

    public int getConnObjectId()
    {
        return connObjectId;
    }
    public void setConnObjectId(int connObjectId)
    {
        this.connObjectId = connObjectId;
    }
  
  /**
   * Return the data point label
   *
   * @return String
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * Set the data point label  *
   * @param labelString String
   */
  public void setLabel(String labelString)
  {
    label = labelString;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // A label of "X" and a value of 0.5 give "X = 0.5".
    sb.append(getLabel()).append(" = ").append(getValue());
    return sb.toString();
  }

  public Object clone()
  {
    return new DataPoint(label,value, connObjectId);
  }
  
  public void writeXML( Element parentElement )
  {
    final Element dataPointElement;
    dataPointElement = XMLUtilities.createElement(parentElement, "data_point", "");
    dataPointElement.addAttribute("class", getClass().getName());
    // A version of 1.0 is written as "1.0".
    dataPointElement.addAttribute("version", version + "");
    XMLUtilities.createElement( dataPointElement, "connected_object_id", connObjectId + "");
    XMLUtilities.createElement( dataPointElement, "label", label);
    XMLUtilities.createElement( dataPointElement, "value", value + "");
    // The hook runs after the base children, so a subclass's extra elements follow "value".
    writeRestOfFieldsXML(dataPointElement);
  }
  
  public java.util.List write()
      throws MinervaReadWriteException
  {
    java.util.List objects = new ArrayList();
    StringBuffer fields=new StringBuffer();
    // This yields a line such as "uk.co.weltevik.minerva.util.model.DataPoint~1.0~3~X~0.5".
    // StringTokenizer merges adjacent separators, so the label must be non-empty and free of "~"
    // to read back into the right fields.
    fields.append(getClass().getName()).append("~");
    fields.append(version).append("~");
    fields.append(connObjectId).append("~");
    fields.append(label).append("~");
    fields.append(value);
    writeRestOfFields(fields);
    objects.add(fields.toString());
    return objects;
  }
  
  public void readXML( Element dataPointElement )
      throws MinervaClassMismatchException
  {
    final String classType;
    classType = XMLUtilities.getStringAttributeValue(dataPointElement, "class");
    GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
    
    // A missing child makes XMLUtilities throw here. The version attribute is not read back.
    connObjectId = XMLUtilities.getIntValue(dataPointElement, "connected_object_id");
    label    = XMLUtilities.getStringValue(dataPointElement, "label");
    value    = XMLUtilities.getDoubleValue(dataPointElement, "value");
    
    readRestOfFieldsXML(dataPointElement);
  }
  
  
  public int read( List strings, int currentLineNumber )
      throws MinervaReadWriteException
  {
    try
    {
    	// Each data point takes one line of the list. The returned index points to the next line,
    	// so a call with 4 returns 5.
    	String fields = ( String ) strings.get( currentLineNumber );
    	String value2;
    	StringTokenizer st = new StringTokenizer( fields, "~" );
      String className=st.nextToken();
      GenericHelper.checkForClassMismatch(className,this.getClass().getName());
      // The stored version token is discarded and not compared.
      st.nextToken();//skip version
      connObjectId=Integer.parseInt(st.nextToken());
      label     = st.nextToken();
      value2    = st.nextToken();
      value     = Double.parseDouble(value2);
      readRestOfFields(st);
      currentLineNumber++;
    }
    catch ( Exception e )
    {
      // Any failure, including too few tokens or a number that does not parse, is wrapped here and
      // reported with a 1-based line number.
      throw new MinervaReadWriteException(
          "Problem reading DataPoint at line " + ( currentLineNumber + 1 ), e );
    }
    return currentLineNumber;
  }
  
  protected void readRestOfFieldsXML( Element dataPointElement ) {
      /** Hook for subclasses that read extra fields from XML */
  }

  /**
   * The tokenizer arrives positioned just after the value token.
   */
  protected void readRestOfFields(StringTokenizer st) {
      /** Hook for subclasses that read extra fields */
  }

  protected void writeRestOfFieldsXML(Element dataPointElement) {
     /** Hook for subclasses that write extra fields to XML */
  }

  protected void writeRestOfFields(StringBuffer sb) {
     /** Hook for subclasses that write extra fields */
  }


  public String toHTMLString( boolean includeHTMLTag, String formatterMask ){
    String returnValue = "";
    if( includeHTMLTag ){
      returnValue+="<html>";
    }
    returnValue+="<b>" + getLabel() + ":</b> ";
    // With the label "X", the output is "<b>X:</b> " followed by the value as TextHelper formats
    // it with the mask.
    String formattedDerivedValueString =
    TextHelper.formatDecimalUsingMask(formatterMask, value);
    returnValue += formattedDerivedValueString;
    if( includeHTMLTag ){
      returnValue+="</html>";
    }
    return returnValue;
  }


  /**
   * This is the same as toHTMLString without markup: "X: " followed by the formatted value.
   */
  public String toString( String formatterMask ) {
    String returnValue = "";
    returnValue += getLabel() + ": ";
    String formattedDerivedValueString =
    TextHelper.formatDecimalUsingMask(formatterMask, value);
    returnValue += formattedDerivedValueString;
    return returnValue;
  }

    /**
     * These accessors use DataPoint's own field, which the base read and write methods never
     * touch.
     */
    public double getAbsoluteValue()
    {
      return absoluteValue;
    }
    public void setAbsoluteValue(double absoluteValue)
    {
        this.absoluteValue = absoluteValue;
    }
}
