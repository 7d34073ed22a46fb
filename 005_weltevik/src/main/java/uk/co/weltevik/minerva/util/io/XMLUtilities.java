/*
 * Static helpers over dom4j that build elements, read child text and attributes, and move
 * documents to and from UTF-8 files. Reading text goes through getStringValue, which lists the
 * named direct children, takes the first one and returns its text. getIntValue, getDoubleValue and
 * getBooleanValue then parse that text. The file methods log failures instead of throwing: writing
 * returns false and reading returns null. getModelFromFile reads a file through readXMLFromFile
 * and returns the root's first "model" child.
 */
package uk.co.weltevik.minerva.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Writable;

public class XMLUtilities {
  /**
   * Adds a child element with the given name and text; a null value is written as empty text.
   */
  public static Element createElement(Element doc, String name, String value) {
    // addElement appends at the end, so the order of calls fixes the order of elements in the
    // written file.
    Element element = doc.addElement(name);
    if (value == null) value = "";
    element.setText(value);
    return element;
  }
  
  /**
   * Adds a "name" element holding the short and long descriptions.
   */
  public static Element createNameElement(Element doc, NameDescription name) {
    Element nameElement = doc.addElement("name");
    createElement(nameElement, "short_description", name.getShortDescription());
    createElement(nameElement, "long_description", name.getLongDescription());
    return nameElement;
  }

  /**
   * Only direct children with exactly this name are collected, in document order. The list is
   * empty when none match.
   */
  public static List<Element> getNodeSubList(Element element, String searchKey) {
    List<Element> list = new ArrayList<Element>();
    Iterator<Element> itr = element.elementIterator( searchKey );
    while ( itr.hasNext() ) {
        list.add(itr.next());
    }
    return list;
  }
  
  /**
   * Returns the first direct child with the name, or null when there is none.
   */
  public static Element getSingleNodeElement(Element elment, String searchKey) throws Exception {
    Iterator<Element> iter = elment.elementIterator( searchKey );
    if (iter.hasNext()) {
        return iter.next();
    } else {
        return null;
    }
  }
  
  private static List runXPathQuery( Element element, String searchKey ) {
    return element.selectNodes(searchKey);
  }

	public static String getStringAttributeValue( Element modelElement, String string )
	{
    // Returns null when the attribute is absent, and the numeric variants below do not check for
    // that.
    String value = modelElement.attributeValue(string);
		return value;
	}
			
	/**
	* 
	* @param modelElement , the current element in the XML document
	*/
	public static Double getDoubleAttributeValue( Element modelElement, String string )
	{
		final Double value;
    // An absent attribute makes Double.parseDouble throw NullPointerException. Text that is not a
    // number, such as "abc", throws NumberFormatException.
    value = Double.parseDouble(getStringAttributeValue(modelElement, string));
		
		return value;
	}

	/**
	* 
	* @param modelElement , the current element in the XML document
	*/
	public static int getIntAttributeValue( Element modelElement, String string )
	{
		final int value;
    // An absent attribute passes null, and Integer.parseInt then throws NumberFormatException.
    value = Integer.parseInt(getStringAttributeValue(modelElement, string));
    return value;
	}

	public static NameDescription getNameObject(Element parentElement) throws Exception
	{
		final NameDescription nameObject;
		final Element tempElement;
		final String shortDescription;
		final String longDescription;
		
		// The parent needs a "name" child. Without one, tempElement is null and the lookups below
		// fail.
		tempElement = getSingleNodeElement(parentElement, ("name"));
		
		shortDescription = getStringValue(tempElement, ("short_description"));
		longDescription = getStringValue(tempElement, ("long_description"));
		
		nameObject = new NameDescription(shortDescription, longDescription);
		
		return nameObject;
	}
	
	/**
	* Returns the first element of the given node list.
	*/
	public static Element getFirstElement(List nodes)
	{
		Element result = null;
		// An empty list throws IndexOutOfBoundsException here, so a missing child makes
		// getStringValue throw instead of returning text.
		result = (Element) nodes.get(0);
		return result;
	}
	
	/**
	 * Returns the boolean value contained in this element, using the supplied search key.
	 * Any text other than "false" counts as true.
	 */
	public static boolean getBooleanValue( Element element, String string )
	{
		final boolean value;
		final String results;
		
		results = getStringValue(element, string);
		
		// The comparison ignores case: "FALSE" gives false, while "no" or "0" give true.
		if (results.equalsIgnoreCase("false"))
		{
			value = false;
		}
		else
		{
			value = true;
		}
		
		return value;
	}
	
	public static int getIntValue( Element element, String string )
	{
		final int value;
    // Integer.parseInt, unlike Double.parseDouble, does not trim, so text such as " 7" throws
    // NumberFormatException.
    value = Integer.parseInt(getStringValue(element, string));
		return value;
	}
	
	public static String getStringValue( Element element, String string )
	{
		String results = "";
		List nodes;
		Element resultElement;
		
		nodes = getNodeSubList(element, string);
		resultElement = getFirstElement(nodes);
		results = resultElement.getText();
		
		return results;
	}
	

	public static double getDoubleValue(Element element, String string)
	{
		final double value;

    value = Double.parseDouble(getStringValue(element, string));
    return value;
	}
  
  public static Document writeXML(Writable w) {
    // The root name is fixed. getModelFromFile later looks for a "model" child directly under this
    // root.
    String rootName = "ValsaFenModel";
    Document doc = DocumentHelper.createDocument();
    Element rootElement = doc.addElement(rootName);
    w.writeXML(rootElement);
    return doc;
  }
  
  /**
   * Errors are logged, not thrown; the result, false on any failure, tells a caller whether the
   * file was written.
   */
  public static boolean writeDocumentToFile(Document dom, String fileName) {
    Writer fileWriter =null;
    try {
    // The writer encodes as UTF-8 to match format.setEncoding below, so the XML declaration agrees
    // with the bytes written.
    fileWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
      
      // The output is indented by four spaces with new lines on, and empty elements are written in
      // the short <a/> form.
      OutputFormat format = new OutputFormat("    ", true);
      format.setEncoding("UTF-8");
      format.setExpandEmptyElements(false);

      XMLWriter writer = new XMLWriter( fileWriter, format );

      writer.write( dom );
      
      // Closing the XMLWriter flushes the output. The finally block closes fileWriter again to
      // cover failures before this line, and that second close has no effect once the writer is
      // already closed.
      writer.close();
      return true;
    } catch (IOException ex) {
      Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
    } catch (Exception e) {
      // Any exception other than an IOException is printed to the project's own error stream.
      e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
    } finally {
      try {
        if (fileWriter != null) {
          fileWriter.close();
        }
      } catch (IOException ex) {
        Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    // This line is reached only after one of the catch blocks has handled a failure.
    return false;
  }
  
    public static Document readXMLFromFile(String filename) {
        InputStream inputStream = null;
        Reader reader = null;
        try {
          File file = new File(filename);
          // A relative filename resolves against the process working directory.
          inputStream = new FileInputStream( file );
          reader = new InputStreamReader(inputStream,"UTF-8");
          SAXReader saxReader = new SAXReader();
          // do not resolve external entities
          saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          saxReader.setEncoding("UTF-8");
          Document document = saxReader.read( reader );
          return document;
        } catch (UnsupportedEncodingException ex) {
          // Each handled failure returns null, so callers must test the result before using it.
          Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
          return null;
        } catch (FileNotFoundException ex) {
          Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
          return null;
        } catch (DocumentException ex) {
          Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
          return null;
        } catch (SAXException ex) {
          Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
          return null;
        } finally  { 
          // Both streams are closed separately, so a failure on the first close still lets the
          // reader close.
          try {
            if (inputStream != null) {
              inputStream.close();
            }
          } catch (IOException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            if (reader != null) {
              reader.close();
            }
          } catch (IOException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
          }
      }
    }
    
    
    public static Element getModelFromFile(String fileName) throws Exception {
        // If reading failed, doc is null and getRootElement throws NullPointerException.
        Document doc = readXMLFromFile(fileName);
        Element rootElement = doc.getRootElement();
        // Returns null when the root has no "model" child.
        return XMLUtilities.getSingleNodeElement(rootElement, "model");
    }
  
    public static Element getRootElement(Document doc) {
        return doc.getRootElement();
    }
    
    public static Document createNewDocument(String rootName) {
        Document doc = DocumentHelper.createDocument();
        doc.addElement(rootName);
        return doc;
    }
  
    /**
     * Moves insertingElement from its current parent to just before element. This relies on
     * dom4j's elements() list being backed by the parent, so adding to it changes the tree. Both
     * elements must already have parents. The element is removed first because a node cannot
     * belong to two parents at once.
     */
    public static void insertElementBeforeElement(Element insertingElement, Element element) {
        Element parentElement = element.getParent();
        List<Element> elements = parentElement.elements();
        for (int i=0; i<elements.size(); i++) {
            Element currentElement = (Element) elements.get(i);
            if (currentElement == element) {
                Element insertingParent = insertingElement.getParent();
                insertingParent.remove(insertingElement);
                elements.add(i, insertingElement);
                return;
            }
        }
    }
}
