package uk.co.weltevik.minerva.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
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

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Provides utilities for generating XML
 */
public class XMLUtilities {

    /**
     * A null value is written as empty text, so the element is always created. It is then written
     * as a self-closing tag.
     */
    public static Element createElement(final Element doc, final String name, String value) {
        Element element = doc.addElement(name);
        if (value == null) {
            value = "";
        }
        element.setText(value);
        return element;
    }

    /**
     * Writes the name/short_description/long_description layout that getNameObject reads back.
     */
    public static Element createNameElement(final Element doc, final NameDescription name) {
        Element nameElement = doc.addElement("name");
        createElement(nameElement, "short_description", name.getShortDescription());
        createElement(nameElement, "long_description", name.getLongDescription());
        return nameElement;
    }

    /**
     * Used by the document parser to retrieve sub-nodes with a given tag.
     *
     * @param element Element
     * @param searchKey String  The tag we are looking for.
     * @return List
     */
    public static List<Element> getNodeSubList(final Element element, final String searchKey) {
        // elementIterator matches only direct children with this tag, in document order. The list
        // is empty when none match.
        List<Element> list = new ArrayList();
        Iterator<Element> itr = element.elementIterator(searchKey);
        while (itr.hasNext()) {
            list.add(itr.next());
        }
        return list;
    }

    /**
     * Returns the first direct child with the tag, or null when there is none. Nothing in the body
     * throws a checked exception.
     */
    public static Element getSingleNodeElement(final Element elment, final String searchKey) throws Exception {
        Iterator<Element> iter = elment.elementIterator(searchKey);
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }

    /**
     * Performs the specified xpath query.
     *
     * @param element Element
     * @param searchKey String
     * @return List
     */
    private static List runXPathQuery(final Element element, final String searchKey) {
        return element.selectNodes(searchKey);
    }

    public static String getStringAttributeValue(final Element modelElement, final String attributeName) {
        // Null when the attribute is absent. Double.parseDouble then throws NullPointerException,
        // and Integer.parseInt throws NumberFormatException.
        return modelElement.attributeValue(attributeName);
    }

    public static Double getDoubleAttributeValue(final Element modelElement, final String attributeName) {
        return Double.parseDouble(getStringAttributeValue(modelElement, attributeName));
    }

    public static int getIntAttributeValue(final Element modelElement, final String attributeName) {
        return Integer.parseInt(getStringAttributeValue(modelElement, attributeName));
    }

    public static NameDescription getNameObject(final Element parentElement) throws Exception {
        // Requires a "name" child that holds both description elements; otherwise the lookups
        // below throw.
        Element tempElement = getSingleNodeElement(parentElement, "name");
        String shortDescription = getStringValue(tempElement, "short_description");
        String longDescription = getStringValue(tempElement, "long_description");
        return new NameDescription(shortDescription, longDescription);
    }

    /**
     * Used to extract the first element from a List of Elements.
     *
     * @param nodes List
     * @return Element firstElement
     */
    public static Element getFirstElement(final List nodes) {
        // Throws IndexOutOfBoundsException on an empty list, so a missing child element surfaces
        // here.
        return (Element)nodes.get(0);
    }

    public static boolean getBooleanValue(final Element element, final String elementName) {
        // Only the text "false", in any letter case, gives false. Any other text, including empty
        // text, gives true.
        String results = getStringValue(element, elementName);
        if (results.equalsIgnoreCase("false")) {
            return false;
        }
        return true;
    }

    public static int getIntValue(final Element element, final String elementName) {
        return Integer.parseInt(getStringValue(element, elementName));
    }

    /**
     * A utility method used by the document parser to retrieve the text of
     * the first child element with the given tag.
     *
     * @param element Element
     * @param elementName String
     * @return String
     */
    public static String getStringValue(final Element element, final String elementName) {
        // Reads only the first matching direct child. A missing child throws rather than returning
        // null.
        List nodes = getNodeSubList(element, elementName);
        Element resultElement = getFirstElement(nodes);
        return resultElement.getText();
    }

    public static double getDoubleValue(final Element element, final String elementName) {
        return Double.parseDouble(getStringValue(element, elementName));
    }

    public static Document writeXML(final Writable writable) {
        // The root name is fixed, and the writable adds all of its content beneath this root.
        String rootName = "ValsaFenModel";
        Document doc = DocumentHelper.createDocument();
        Element rootElement = doc.addElement(rootName);
        writable.writeXML(rootElement);
        return doc;
    }

    public static boolean writeDocumentToFile(final Document dom, final String fileName) {
        Writer fileWriter = null;
        // Failures are logged or printed and never rethrown; the result, false on any failure,
        // tells the caller whether the file was written.
        try {
            fileWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            // Indents with four spaces and starts new lines; empty elements are written in
            // self-closing form.
            OutputFormat format = new OutputFormat("    ", true);
            format.setEncoding("UTF-8");
            format.setExpandEmptyElements(false);
            XMLWriter writer = new XMLWriter(fileWriter, format);
            writer.write(dom);
            // Closing the XMLWriter also closes fileWriter. The second close in the finally block
            // then has no effect.
            writer.close();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    public static Document readXMLFromFile(final String filename) {
        InputStream inputStream = null;
        Reader reader = null;
        try {
            File file = new File(filename);
            inputStream = new FileInputStream(file);
            // The reader decodes the file as UTF-8, whatever encoding the XML declaration names.
            reader = new InputStreamReader(inputStream, "UTF-8");
            SAXReader saxReader = new SAXReader();
            saxReader.setEncoding("UTF-8");
            // do not resolve external entities
            try {
                // Turns off external general and parameter entities and loading of external DTDs.
                // A parser that lacks a feature throws SAXException, which is logged as a warning,
                // and parsing goes on.
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException ex) {
                Logger.getLogger(XMLUtilities.class.getName()).log(Level.WARNING, null, ex);
            }
            return saxReader.read(reader);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (DocumentException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            try {
                // Each stream is closed in its own try block, so a failure closing one does not
                // skip the other.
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

    /**
     * Gets the model Element of the specified file.
     *
     * @param fileName String
     * @return Element the model Element of the given file
     * @throws Exception if the file cannot be read
     */
    public static Element getModelFromFile(final String fileName) throws Exception{
       // An unreadable file gives null here, so the next line throws NullPointerException. A root
       // without a model child returns null.
       Document doc = XMLUtilities.readXMLFromFile(fileName);
       Element rootElement = doc.getRootElement();
       return getSingleNodeElement(rootElement, "model");
    }

    /**
     * Returns the root element of the given Document.
     *
     * @param doc Document
     */
    public static Element getRootElement(final Document doc) {
        return doc.getRootElement();
    }

    /**
     * Creates a Document holding only a root element with the given name.
     *
     * @param rootName String
     * @return Document
     */
    public static Document createNewDocument(final String rootName) {
        Document doc = DocumentHelper.createDocument();
        doc.addElement(rootName);
        return doc;
    }

    /**
     * Inserts an element before another element.
     *
     * @param insertingElement Element
     * @param element Element
     */
    public static void insertElementBeforeElement(final Element insertingElement, final Element element) {
        // The live list returned by elements() is used so that adding to it inserts into the
        // parent at that position. Elements are matched by identity.
        Element parentElement = element.getParent();
        List<Element> elements = parentElement.elements();
        for (int i = 0; i < elements.size(); i++) {
            Element currentElement = elements.get(i);
            if (currentElement == element) {
                // also need to detach element from old tree
                Element insertingParent = insertingElement.getParent();
                // A dom4j element can have only one parent, so it is removed from its current
                // parent before being added. This requires insertingElement to have a parent.
                insertingParent.remove(insertingElement);
                elements.add(i, insertingElement);
                return;
            }
        }
    }
}
