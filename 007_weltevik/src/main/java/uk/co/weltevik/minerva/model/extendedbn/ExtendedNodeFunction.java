package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;

/**
 * Holds a named node function and its parameter strings, serialised either as XML or as a single
 * tilde-separated line.
 */
public class ExtendedNodeFunction implements Cloneable, Writable {

  /**
   * Static, so setVersion changes the version seen by every instance.
   */
  private static double version = 1.0;

  public static final int DEFAULT_TYPE = 0;
  public static final int CURRENT_TYPE = 1;

    
    /** the linebreak character that is used in XML files to keep all data
   in a single line
     */
    public static final char NEW_LINE_REPLACEMENT = 8225;

  /** the linebreak character that is used in XML files on the Linux platform
   to keep all data in a single line
   */
   public static final char GARBLED_LINE_REPLACEMENT = 65533;

  //~ Instance fields --------------------------------------------------------

  private String name;
  private List parameters;
  private boolean fullySpecified = false;
  private int type;

  //~ Constructors -----------------------------------------------------------

  /**
   * Creates an ExtendedNodeFunction
   */
  public ExtendedNodeFunction() {
    name = "";
    parameters = new ArrayList();
  }

  /**
   * Creates an ExtendedNodeFunction with the specified name and parameters
   * @param name String the name of this ExtendedNodeFunction
   * @param parameters List a List of Strings representing the parameters used in this
   * ExtendedNodeFunction
   */
  public ExtendedNodeFunction(String name, List parameters) {
    this(name, parameters, CURRENT_TYPE);
  }

  /**
   * Creates an ExtendedNodeFunction with the specified name and parameters
   * @param name String the name of this ExtendedNodeFunction
   * @param parameters List a List of Strings representing the parameters used in this
   * ExtendedNodeFunction
   * @param type int the type of this ExtendedNodeFunction
   */
  public ExtendedNodeFunction(String name, List parameters, int type) {
    this();
    this.type = type;

    // A null name or list is replaced before it is stored in the fields.
    if (name == null) {
      name = "";
    }

    if (parameters == null) {
      parameters = new ArrayList();
    }

    this.name = name;
    this.parameters = parameters;

    // Only the Uniform function counts as fully specified with no parameters; any other named
    // function needs at least one parameter, and an empty name never does.
    if (name.equals("") ||
        !name.equals(Uniform.displayName) && parameters.size() < 1) {
      fullySpecified = false;
    } else {
      fullySpecified = true;
    }
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Gets the name of this ExtendedNodeFunction
   * @return a String representing the name of this ExtendedNodeFunction
   */
  public String getName() {return name;}

  /**
   * Sets the name of this ExtendedNodeFunction
   * @param name String the name of this ExtendedNodeFunction
   */
  public void setName(String name) { this.name = name; updateFullySpecified(); }

    /**
     * Sets the parameters of this ExtendedNodeFunction
     * @param parameters List a List of String objects representing the new parameters
     */
    public void setParameters(List parameters) {
        this.parameters = parameters;
        updateFullySpecified();
    }

    private void updateFullySpecified() {
        fullySpecified = name != null && parameters != null && !name.equals("")
                && (name.equals(Uniform.displayName) || parameters.size() >= 1);
    }

  /**
   * Gets the version number for ExtendedNodeFunction.
   *
   */
  public double getVersion() {
    return version;
  }

  /**
   * Sets the version number for ExtendedNodeFunction.
   * @param newVersion the new version number for ExtendedNodeFunction
   */
  public void setVersion(double newVersion) {
    version = newVersion;
  }
    
    /**
     * Gets the parameters of this ExtendedNodeFunction
     * @return a List of String objects representing the parameters for this ExtendedNodeFunction
     * with new lines and tabs removed.
     */
    public List getParameters() {
        // A null list is returned as is; otherwise the caller receives a new list of cleaned
        // copies, so changes to it never reach the stored parameters.
        if (parameters==null) {
            return parameters;
        }
        List paramsWithoutFormatting = new ArrayList();
        for (int i=0;i<parameters.size();i++) {
            String s = (String)parameters.get(i);
            String newS = TextHelper.removeNewLinesAndTabs(s);
            paramsWithoutFormatting.add(newS);
        }
        return paramsWithoutFormatting;
   }

    /**
     * Gets the parameters of this ExtendedNodeFunction
     * @return a List of String objects representing the parameters for this ExtendedNodeFunction
     * with formatting
     */
    public List getParametersWithFormatting() {
        // Returns the stored list itself, so changes made by the caller alter this function.
        return parameters;
    }

  /**
   * Determines if this ExtendedNodeFunction is fully specified
   * @return true if this ExtendedNodeFunction is fully specified (i.e. has all parameters necessary length etc.),
   * false otherwise
   */
  public boolean isFullySpecified() {return fullySpecified;}

  /**
   * Determines the type of this ExtendedNodeFunction
   * @return the type of this ExtendedNodeFunction
   */
  public int getType() {return type;}

    /**
     * Replaces all parameters containing old function names with the new function name
     * @param oldFunctionName String the name of the function to define the old parameters
     * @param newFunctionName String the name of the function to define the new parameters
     */
    public void updateParameterStrings(String oldFunctionName, String newFunctionName) {
        // Changes the stored strings in place; only whole-word matches of the old name are
        // replaced.
        for (int i=0;i<parameters.size();i++) {
            String param = (String)parameters.get(i);
            param = TextHelper.replaceIfWholeWord(param,oldFunctionName,newFunctionName);
            parameters.set(i,param);
        }
    }

    /**
     * Sets the type of this ExtendedNodeFunction
     * @param type int the type of this ExtendedNodeFunction
     */
    public void setType(int type) {
        this.type = type;
    }

  /**
   * @see java.lang.Object#clone()
   */
  public Object clone() {
    String newName = name;

    List newParameters = new ArrayList();
    int newType = type;

    for (int i = 0; i < parameters.size(); i++) {
      String param = new String( (String) parameters.get(i));
      newParameters.add(param);
    }

    // Goes through the three-argument constructor, so fullySpecified is recomputed from name and
    // parameters rather than copied.
    return new ExtendedNodeFunction(newName, newParameters, newType);
  }

  /**
   * Returns a String representation of this ExtendedNodeFunction
   * @return a String representation of this ExtendedNodeFunction
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(name);
    sb.append("(");

    for (int i = 0; i < parameters.size(); i++) {
      sb.append(parameters.get(i));

      if (i != parameters.size() - 1) {
        sb.append(",");
      }
    }

    sb.append(")");

    return sb.toString();
  }

  /**
   * Writes this ExtendedNodeFunction to XML
   * @param parentElement Element the parent element to write to
   */
  public void writeXML(Element parentElement)	{
  	Element extendedNodeFunctionElement = XMLUtilities.createElement(parentElement, "extended_node_function", "");
  	extendedNodeFunctionElement.addAttribute("class", this.getClass().getName());
  	Element tempElement = XMLUtilities.createElement(extendedNodeFunctionElement, "type", this.getType() + "");
  	tempElement = XMLUtilities.createElement(extendedNodeFunctionElement, "fully_specified", this.isFullySpecified() + "");
  	tempElement = XMLUtilities.createElement(extendedNodeFunctionElement, "name", this.getName());
  	List<String> params = this.getParametersWithFormatting();
    Iterator<String> itr = params.iterator();
  	while (itr.hasNext()) {
  		String tempParam = itr.next();
  		//replace newlines with the line break replacement character
  		String toWrite = tempParam.replace('\n', NEW_LINE_REPLACEMENT);
    	tempElement = XMLUtilities.createElement(extendedNodeFunctionElement, "param", toWrite);
  	}
  }	  
	



  /**
   * Writes this ExtendedNodeFunction
   * @return a List of Strings representing the ExtendedNodeFunction
   */
  public List write() throws MinervaReadWriteException {
      // Produces one line of the form class~type~fullySpecified~name~param1~param2...
      List function = new ArrayList();
    StringBuilder s = new StringBuilder();
    s.append(this.getClass().getName()).append("~");
    s.append(this.getType()).append("~");
    s.append(this.isFullySpecified()).append("~");
    s.append(this.getName());
    List params = this.getParametersWithFormatting();
    for (int i=0;i<params.size();i++) {
        String tempParam = (String)params.get(i);
        // Newlines are replaced by NEW_LINE_REPLACEMENT, which read turns back into newlines;
        // a parameter holding '~' would be split into several on reading.
        tempParam = tempParam.replace('\n', NEW_LINE_REPLACEMENT);
        String toWrite = tempParam;
        s.append("~").append(toWrite);
    }
    function.add(s.toString());
    return function;
  }

  /**
   * Reads in an ExtendedNodeFunction from XML
   * @param extendedNodeFunctionElement Element the element holding this ExtendedNodeFunction
   * @throws MinervaClassMismatchException if the element describes a different class
   */
  public void readXML(Element extendedNodeFunctionElement) throws MinervaClassMismatchException {

  	String classType = XMLUtilities.getStringAttributeValue(extendedNodeFunctionElement, "class");
  	GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
  	this.type = XMLUtilities.getIntValue(extendedNodeFunctionElement, "type");
  	fullySpecified = XMLUtilities.getBooleanValue(extendedNodeFunctionElement, "fully_specified");
  	this.name = XMLUtilities.getStringValue(extendedNodeFunctionElement, "name");
    // Clears the current list in place, so any list handed to the constructor or setParameters is
    // emptied too.
    parameters.clear();
	// On Linux the replacement character may come back as GARBLED_LINE_REPLACEMENT, so that is
	// also turned back into a newline.
	boolean isLinux = (System.getProperty("os.name").equals("Linux"));
  	List paramElements = XMLUtilities.getNodeSubList(extendedNodeFunctionElement, "param");
  	for (int i=0;i<paramElements.size();i++) {
  		Element paramElement = (Element)paramElements.get(i);
  		String paramString = paramElement.getText();
        
        String toStore = paramString.replace(NEW_LINE_REPLACEMENT, '\n');
		if (isLinux) {toStore = toStore.replace(GARBLED_LINE_REPLACEMENT, '\n');}
        parameters.add(toStore);
  		
  	}
  }  
  
  
  /**
   * Reads in an ExtendedNodeFunction
   * @param strings List a List of Strings representing this TableFunction
   * @param currentLineNumber int the line number to read from
   * @return an int representing the line number after reading is complete
   */
  public int read(List strings, int currentLineNumber)
      throws MinervaReadWriteException {
    try {
      String fields = (String)strings.get(currentLineNumber);
      // StringTokenizer skips empty tokens, so an empty name or empty parameters shift or vanish
      // when read back.
      StringTokenizer st = new StringTokenizer(fields, "~");
      GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
      type = Integer.parseInt(st.nextToken());
      fullySpecified = new Boolean(st.nextToken()).
          booleanValue();

      // When the stored flag is false, name and parameters are left unchanged even if the line
      // holds them.
      if (fullySpecified && st.hasMoreTokens()) {

        this.name = st.nextToken();

        parameters.clear();
        boolean isLinux = (System.getProperty("os.name").equals("Linux"));

        while (st.hasMoreTokens()) {
          String tempParam = st.nextToken();
          String toStore = tempParam.replace(NEW_LINE_REPLACEMENT, '\n');
		  if (isLinux) {toStore = toStore.replace(GARBLED_LINE_REPLACEMENT, '\n');}
          parameters.add(toStore);
        }
        // Each function takes exactly one line, so both paths advance the position by one.
        return ++currentLineNumber;
      }
    } catch (Exception e) {
      // Any parse failure, such as a missing token or a bad integer, is reported with the line
      // number and rethrown.
      e.printStackTrace(Environment.err());
            throw new MinervaReadWriteException("Problem reading ExtendedNodeFunction at line " +
            currentLineNumber, e);
    }

    return ++currentLineNumber;
  }
}
