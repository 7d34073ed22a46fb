package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.RiskObjectJTreeController;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.Environment;

/**
 * Class represents an XML taxonomy document, and allows operations to be
 * performed on it.
 */
public class TaxonomyDocument {

    public static String TAXONOMY_TAG = "taxonomy";
    public static String TREE_TAG = "tree";
    public static String CATEGORY_TAG = "category";
    public static String RISK_OBJECT_TAG = "risk_object";
    public static String RISK_NODE_TAG = "risk_node";
    public static String ATTRIBUTE_VALUE_NAME = "name";
    public static String ATTRIBUTE_VALUE_ID = "id";
    // Taxonomy Document
    public Document dom;
    DefaultMutableTreeNode treeRootNode;
    /**
     * Stored Path to file/taxonomy document.
     */
    String fileName;
    private boolean isItemFound = false;
    private RiskObjectJTreeController riskObjectJTreeController;
    private Element rootElement;
    private Element currentlySelectedTreeRootElement;

    /**
     * Constructs an empty taxonomy.
     */
    private TaxonomyDocument() {
        initXMLParser();
    }

    /**
     * Constructs a taxonomy from the specified taxonomy XML file path
     *
     * @param fileName - String containing absolute XML file path
     */
    public TaxonomyDocument(String fileName) {
        this.fileName = fileName;
        initXMLParser();
    }

    public static TaxonomyDocument createEmptyTaxonomy() {
        return new TaxonomyDocument();
    }

    public TaxonomyDocument(String fileName, RiskObjectJTreeController riskObjectJTreeController) {
        this.fileName = fileName;
        this.riskObjectJTreeController = riskObjectJTreeController;
        // The controller gets this document before parsing starts, so any calls it makes back into
        // this object happen while dom is still null.
        this.riskObjectJTreeController.setTaxonomyDocument(this);
        initXMLParser();
    }

    /**
     * Checks if the given element is a risk node element
     *
     * @param currentLeaf
     * @return true if it is a risk node element
     */
    protected boolean isRiskNodeElement(Element currentLeaf) {
        return currentLeaf.getTagName().equals(RISK_NODE_TAG);
    }

    /**
     * Checks if the given element is a risk object element
     *
     * @param currentLeaf
     * @return true if it is a risk object element
     */
    protected boolean isRiskObjectElement(Element currentLeaf) {
        return currentLeaf.getTagName().equals(RISK_OBJECT_TAG);
    }

    /**
     * Searches the nodelist for the elements whose id's match the id given and
     * appends them to the stringbuffer
     * 
     * @param searchElements - NodeList containing the elements to be searched
     * @param searchString - String containing the id to searched for
     * @param buffer - StringBuffer appending the matches to
     */
    private void findMatchingIds(NodeList searchElements, String searchString,
                                 StringBuffer buffer) {
        for (int i = 0; i < searchElements.getLength(); i++) {
            Element element = (Element) searchElements.item(i);
            // An element with no id attribute gives an empty string, so it matches only an empty
            // search id.
            if (element.getAttribute(ATTRIBUTE_VALUE_ID).equals(searchString)) {
                buffer.append(createElementPath(element) + "\n");
            }
        }
    }

    /**
     * Initialises the Taxonomy XML Document.
     */
    private void initXMLParser() {
        //parse the xml file and get
        //the dom object
        parseXmlFile();
        // Pruning runs only when a controller was given, and it must come before parseDocument so
        // the JTree is built from the pruned document.
        if (riskObjectJTreeController != null) {
            removeNonexistantRiskItems();
        }
        parseDocument();
    }

    /**
     * Checks if a node is an element.
     *
     * @param node Node to be checked
     * @return true if the nodes an element, otherwise false
     */
    private boolean isElement(Node node) {
        return (node instanceof Element);
    }

    /**
     * Parses the taxonomy xml and creates a Document object. If the file is
     * empty creates a document with a root element of 'taxonomy'. A file that
     * cannot be read or parsed throws an IllegalArgumentException.
     */
    private void parseXmlFile() {
        //get the factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {   //Using factory get an instance of document builder
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            // A missing file has length zero as well, so a taxonomy path that does not exist yet
            // also gets a fresh document instead of a parse error.
            if (isFileValid()) {
                //parse using builder to get DOM representation of the XML file
                dom = db.parse(new File(fileName));
            } else {
                //Creates empty document.
                dom = db.newDocument();
                // The fresh document holds only an empty taxonomy element, so parseDocument always
                // finds a document element to build the tree root from.
                dom.appendChild(dom.createElement(TAXONOMY_TAG));
            }
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace(Environment.err());
        } catch (SAXException se) {
            throw new IllegalArgumentException("Cannot read taxonomy file " + fileName, se);
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Cannot read taxonomy file " + fileName, ioe);
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
    }

    /**
     * Checks if the taxonomy file is set and not empty.
     *
     * @return True if a file name is set and the file is not empty, otherwise
     * false.
     */
    private boolean isFileValid() {
        if (fileName == null) {
            return false;
        } else {
            File taxonomyFile = new File(fileName);
            return (taxonomyFile.length() > 0);
        }
    }

    private void parseDocument() {
        rootElement = dom.getDocumentElement();

        XMLElementWrapper rootId = new XMLElementWrapper(rootElement);
        treeRootNode = new DefaultMutableTreeNode(rootId);

        processChildNodes(treeRootNode, rootElement);
    }

    /**
     * Processes all the child nodes in an XML node and calls itself recursively
     * to process all descendants.
     *
     * @param parentTreeNode Parent JTree node
     * @param rootElement Element of the corresponding XML document. Known as root element because it is the element the children belong to
     * otherwise known as the parent element
     */
    private void processChildNodes(DefaultMutableTreeNode parentTreeNode,
                                   Element rootElement) {
        //The child nodes of the element
        NodeList childNodeList = rootElement.getChildNodes();
        //Process each child node
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node childNode = childNodeList.item(i);
            if (isElement(childNode)) {

                Element childElement = (Element) childNode;

                //The wrapper is stored in the node of the JTree
                DefaultMutableTreeNode childTreeNode = new DefaultMutableTreeNode(
                        new XMLElementWrapper(childElement));
                // Risk nodes are leaves in the taxonomy, so the tree node is marked as unable to
                // take children.
                if (isRiskNodeElement(childElement)) {
                    childTreeNode.setAllowsChildren(false);
                }
                //Add it to a parent node
                parentTreeNode.add(childTreeNode);
                /*
                 * If the child has any nodes (its children) then process
                 * them all.
                 */
                processChildNodes(childTreeNode, (Element) childNode);
            }
        }
    }

    /**
     * Removes risk objects and risk nodes from the document that no longer
     * exist, and refreshes the names of those that do.
     */
    public void removeNonexistantRiskItems() {
        removeNonExistantItems(dom.getDocumentElement());
    }

    /**
     * Recursively removes risk object and risk node children of the element
     * that are unknown to the controller or have an empty name.
     *
     * @param element Element whose descendants are checked
     */
    private void removeNonExistantItems(Element element) {
        NodeList childNodeList = element.getChildNodes();
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node childNode = childNodeList.item(i);
            if (isElement(childNode)) {
                Element childElement = (Element) childNode;
                if (isRiskNodeElement(childElement) || isRiskObjectElement(childElement)) {
                    String id = childElement.getAttribute(ATTRIBUTE_VALUE_ID);
                    // An element is dropped both when the controller does not know its id and when
                    // the controller gives an empty name for it; otherwise its stored name is
                    // replaced with the current one.
                    if (!riskObjectJTreeController.hasItem(id)) {
                        element.removeChild(childNode);
                    } else {
                        String name = riskObjectJTreeController.getRiskName(id);
                        if (name.equals("")) {
                            element.removeChild(childNode);
                        } else {
                            childElement.setAttribute(ATTRIBUTE_VALUE_NAME, name);
                        }
                    }
                }
                // Recursion runs into the child even after it has been detached, so its own
                // descendants are still checked.
                removeNonExistantItems(childElement);
            }
        }
    }

    /**
     * Gets the root node of the JTree built from the document.
     *
     * @return root tree node
     */
    public DefaultMutableTreeNode getRoot() {
        return treeRootNode;
    }

    /**
     * Creates a list of the element children of the document element.
     * <p>
     * <i>Remember that the document is not an element and is separate from the
     * document element</i>
     *
     * @return ListModel list containing the child elements of the document element.
     */
    public ListModel getTreeListModel() {
        // The returned list holds only the element children of the root, that is the trees, in
        // document order, and skips whitespace text.
        NodeList children = getDocumentNodeListFromRoot();
        DefaultListModel knowledgeElements = new DefaultListModel();

        for (int i = 0; i < children.getLength(); i++) {
            if (isElement(children.item(i))) {
                knowledgeElements.addElement(new XMLElementWrapper(
                        (Element) children.item(i)));
            }
        }
        return knowledgeElements;
    }

    /**
     * Adds a new tree node to the taxonomy document.
     *
     * @param treeName String name of the new tree.
     * @return XMLElementWrapper  new node.
     */
    public XMLElementWrapper addTreeToTaxonomy(String treeName) {
        Element createElement = dom.createElement(TREE_TAG);
        createElement.setAttribute(ATTRIBUTE_VALUE_NAME, treeName);
        // The tree is not yet attached, so here it does not count itself; with one existing tree
        // named "Main" the new one gets the id "Main_2".
        setUniqueID(createElement);
        rootElement.appendChild(createElement);
        return new XMLElementWrapper(createElement);
    }

    /**
     * Adds a Node (category), Bayesian Network(BN) or ExtendedNode to the
     * taxonomy.
     *
     * @param newElement parent element the new node is appended to
     * @param child
     * @return XMLElementWrapper new node.
     */
    public XMLElementWrapper addElement(XMLElementWrapper newElement, Object child) {
        Element appendableChild;
        String id = "";
        String name = "";
        String idText = "";
        if (child instanceof ExtendedNode) {
            appendableChild = dom.createElement(RISK_NODE_TAG);
            ExtendedNode extendedNode = (ExtendedNode) child;
            idText = riskObjectJTreeController.getNodeID(extendedNode);
            appendableChild.setAttribute(ATTRIBUTE_VALUE_ID, idText);
            name = extendedNode.getName().getShortDescription();
            appendableChild.setAttribute(ATTRIBUTE_VALUE_NAME, name);
        } else if (child instanceof ExtendedBN) {
            ExtendedBN extendedBN = (ExtendedBN) child;
            appendableChild = dom.createElement(RISK_OBJECT_TAG);
            idText = riskObjectJTreeController.getBnID(extendedBN);
            appendableChild.setAttribute(ATTRIBUTE_VALUE_ID, idText);
            name = ((ExtendedBN) child).getName().getShortDescription();
            appendableChild.setAttribute(ATTRIBUTE_VALUE_NAME, name);
        } else {
            appendableChild = dom.createElement(CATEGORY_TAG);
            name = (String) child;
            appendableChild.setAttribute(ATTRIBUTE_VALUE_NAME, name);
            // Categories get an id built from their name, while risk items keep the id supplied by
            // the controller, so category ids can change when a name is edited.
            setUniqueID(appendableChild);
        }
        id = newElement.getXMLElement().getAttribute(ATTRIBUTE_VALUE_ID);
        newElement.getXMLElement().appendChild(appendableChild);
        return new XMLElementWrapper(appendableChild);
    }

    /**
     * Searches the taxonomy document for the source's source id, and returns
     * a string containing the path of all matches.
     *
     * @param source - knowledge element that is being searched for
     * @return String containing the path of all elements matching the source id
     */
    public String getTaxonomyMembership(Object source, Model model) {
        StringBuffer results = new StringBuffer();
        if (source instanceof ExtendedBN) {
            ExtendedBN extendedBN = (ExtendedBN) source;
            // Concatenating with "" turns the numeric id into the same text form stored in the id
            // attribute.
            String id = extendedBN.getId() + "";
            NodeList extendedBNTags = dom.getElementsByTagName(RISK_OBJECT_TAG);
            findMatchingIds(extendedBNTags, id, results);
        } else if (source instanceof ExtendedNode) {
            ExtendedNode nodeSource = (ExtendedNode) source;
            ExtendedBN ebn = model.getExtendedBNForNode(nodeSource);
            // Risk node ids are stored as "bnId:nodeId", e.g. BN 4 and node 17 give "4:17"; risk
            // object ids are just the BN id, e.g. "4".
            String id = ebn.getId() + ":" + nodeSource.getId();
            NodeList node = dom.getElementsByTagName(RISK_NODE_TAG);
            findMatchingIds(node, id, results);
        }
        return results.toString();
    }

    /**
     * Returns a string of the concatenated names of all parent elements
     *
     * @param element XmlElement
     * @return Formatted string of parent element names
     */
    private String createElementPath(Element element) {
        String results = "";
        Node parentElement = element.getParentNode();
        //Keep looking up ancestors until get to document element
        while (parentElement != null) { //Adds forward slash at the end of each parent
            if (parentElement instanceof Element) {
                Element parent = (Element) parentElement;
                // Names are prepended, so the result reads from the outermost element down, e.g.
                // "taxonomy/Tree A/Cat 1/"; the element's own name is not included.
                results = parent.getAttribute(ATTRIBUTE_VALUE_NAME) + "/" + results;
            }
            //For every parent get its parent until no parents are left.
            parentElement = parentElement.getParentNode();
        }
        //Does not include the end forward slash.
        return results.substring(0, results.length() - 1);
    }

    /**
     * Moves a category element/node including its children, from its old
     * parent, to a new parent.
     *
     * @param source DefaultMutableTreeNode containing XMLElement to be moved.
     * @param destination DefaultMutableTreeNode containing the new parent node
     * of the node to be moved.
     */
    public void moveRiskCategoryNode(DefaultMutableTreeNode source,
                                     DefaultMutableTreeNode destination) {
        XMLElementWrapper sourceElement = (XMLElementWrapper) source.getUserObject();
        XMLElementWrapper destinationElement = (XMLElementWrapper) destination.getUserObject();
        //Move an existing node from its old to new parent element
        destinationElement.getXMLElement().insertBefore(
                sourceElement.getXMLElement(), null);
    }

    /**
     * Moves tree up in the taxonomy list model.
     *
     * @param selectedItem
     * @param swapItem
     */
    public void moveTaxonomyTreeUp(XMLElementWrapper selectedItem, XMLElementWrapper swapItem) {
        // The selected tree is moved in front of the swap item, which is the element now above it.
        rootElement.insertBefore(selectedItem.getXMLElement(), swapItem.getXMLElement());
    }

    /**
     * Moves tree down in the taxonomy list model.
     *
     * @param selectedItem
     * @param swapItem
     */
    public void moveTaxonomyTreeDown(XMLElementWrapper selectedItem, XMLElementWrapper swapItem) {
        // The swap item, now below the selection, is moved in front of it, so the selection goes
        // down one place.
        rootElement.insertBefore(swapItem.getXMLElement(), selectedItem.getXMLElement());
    }

    /**
     * Updated the BN IDs & node IDs of the specified BN.
     * @param oldId
     * @param newId
     */

    public void updateExtendedBNandNodeIDs(int oldId, int newId) {
        // Both passes key on the BN id: risk object ids equal it, and risk node ids begin with it
        // before the colon.
        updateExtendedBNID(oldId, newId);
        updateExtendedNodeId(oldId, newId);
    }

    /**
     * Updates the ids of all equal extended bns to the new id given whenever the BN's ID num is changed.
     * @param oldId
     * @param newId 
     */
    private void updateExtendedBNID(int oldId, int newId) {
        NodeList nodes = dom.getElementsByTagName(RISK_OBJECT_TAG);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (isElement(nodes.item(i))) {
                Element element = (Element) nodes.item(i);
                String id = element.getAttribute(ATTRIBUTE_VALUE_ID);
                if (id.equals(oldId + "")) {
                    element.setAttribute(ATTRIBUTE_VALUE_ID, newId + "");
                }
            }
        }
    }

    /**
     * Updates the ids of all equal extended nodes to the new id given
     * @param oldID
     * @param newID
     */
    private void updateExtendedNodeId(int oldID, int newID) {
        NodeList nodes = dom.getElementsByTagName(RISK_NODE_TAG);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String id = element.getAttribute(ATTRIBUTE_VALUE_ID);
            // Only the part before the colon is compared, e.g. with old id 4 and new id 9, "4:17"
            // becomes "9:17" while "14:17" is left alone.
            String[] split = id.split(":");
            if (split[0].equals(oldID + "")) {
                split[0] = newID + "";
                // This expects every risk node id to hold a colon; the node part after it is kept
                // as it was.
                element.setAttribute(ATTRIBUTE_VALUE_ID, split[0] + ":" + split[1]);
            }
        }
    }

    /**
     * Edits the name of the selected element in the XML document.
     *
     * @param selectedItem wrapper of XMLElement to be renamed.
     * @param newName String name to be set to the selected item.
     */
    public void editCategoryElementName(XMLElementWrapper selectedItem, String newName) {
        Element selectedElement = selectedItem.getXMLElement();
        if (isCategoryElement(selectedElement)) {
            selectedElement.setAttribute(ATTRIBUTE_VALUE_NAME, newName);
            // The id is rebuilt from the new name, so any other element that pointed at the old id
            // no longer matches it.
            setUniqueID(selectedElement);
        } else {
            JOptionPane.showMessageDialog(null,
                    "You can only edit the category names from this side.");
        }
    }

    /**
     * Updates the selected taxonomy item name.
     *
     * @param selectedItem
     * @param newName
     */
    public void updateTaxonomyName(XMLElementWrapper selectedItem, String newName) {
        String searchID = selectedItem.getXMLElement().getAttribute(ATTRIBUTE_VALUE_ID);

        //Get all the tags which are equal to the selected item tag
        NodeList trees = dom.getElementsByTagName(selectedItem.getXMLElement().getTagName());

        // Search the selected trees for the item equal to the item whose name was edited
        for (int i = 0; i < trees.getLength(); i++) {
            Node node = trees.item(i);
            if (isElement(node)) {
                Element testTree = (Element) node;
                // Every element with the same tag and id is renamed, so a category placed in
                // several trees is renamed in all of them.
                if (isElementIdEqualTo(testTree, searchID)) {
                    Environment.out().println("Item found");
                    testTree.setAttribute(ATTRIBUTE_VALUE_NAME, newName);
                    setUniqueID(testTree);
                }
            }
        }
    }

    /**
     * Removes all instances of the selected element and all children of that
     * element throughout the document.
     *
     * @param selectedItem Element object to be removed.
     */
    public void removeElementAndChildren(Element selectedItem) {

        // Get all the children of the root element
        NodeList treeElements = rootElement.getChildNodes();

        // Search the selected trees for the item equal to the item being removed
        for (int i = 0; i < treeElements.getLength(); i++) {
            Node node = treeElements.item(i);
            if (isElement(node)) {
                Element testElement = (Element) node;
                // Matching is by id, not by identity, so every copy of the item anywhere in the
                // document is removed along with its children.
                if (isElementIdEqualTo(testElement, selectedItem)) {
                    rootElement.removeChild(node);
                }
                //Branch off to remove the item if found.
                removeElement(selectedItem, testElement);
            }
        }
    }

    /**
     * Mainly used as a helper method for the removeElementAndChildren method.
     * Removes every child of the given element whose id equals the id of the
     * selected item, recursing through all descendants.
     *
     * @param selectedItem Selected element in the JTree
     * @param oldElement Element whose descendants are searched
     */
    private void removeElement(Element selectedItem, Element oldElement) {
        NodeList elements = oldElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (isElement(node)) {
                Element element = (Element) node;
                if (isElementIdEqualTo(element, selectedItem)) {
                    oldElement.removeChild(node);
                    i--;
                }
                removeElement(selectedItem, element);
            }
        }
    }

    /**
     * Find the selected risk category tree.
     *
     * @param selectedId
     * @return
     */
    public DefaultMutableTreeNode selectRiskCategoryTree(String selectedId) {
        DefaultMutableTreeNode riskTreeRoot = new DefaultMutableTreeNode();
        NodeList tree = getDocumentNodeListFromRoot();
        for (int i = 0; i < tree.getLength(); i++) {
            Node node = tree.item(i);
            // Only direct children of the root, that is the trees, are checked; if no id matches,
            // an empty node with no user object is returned and the selected tree root is left
            // unchanged.
            if (isElement(node) && isElementIdEqualTo((Element) node, selectedId)) {
                Element element = (Element) node;
                // Remembered so that isItemInTree searches only within the tree last selected.
                currentlySelectedTreeRootElement = element;
                riskTreeRoot = new DefaultMutableTreeNode(new XMLElementWrapper(element));
                processChildNodes(riskTreeRoot, element);
            }
        }
        return riskTreeRoot;
    }

    /**
     * Determines if the source item selected is in the currently selected tree.
     *
     * @param sourceID The source of the item to be search for.
     * @return True if the source is found in the selected tree. False if not.
     */
    public boolean isItemInTree(Object sourceID) {
        // The flag is reset before each search because setIsItemFound only ever sets it to true.
        isItemFound = false;
        //Categories can be in more than one tree so they are always allowed to be pasted
        if (!(sourceID instanceof XMLElementWrapper)
                || !((((XMLElementWrapper) sourceID)).getXMLElement().getTagName().equals(CATEGORY_TAG))) {
            if (currentlySelectedTreeRootElement != null) {
                setIsItemFound(currentlySelectedTreeRootElement, sourceID);
            }
        }
        return isItemFound;
    }

    /**
     * Method to check whether an item has already been assigned anywhere in
     * the taxonomy
     *
     * @param item The extended BN, extended node or element wrapper to look for
     * @return
     */
    public boolean isItemAssignedInTaxonomy(Object item) {
        isItemFound = false;
        setIsItemFound(rootElement, item);
        return isItemFound;
    }

    /**
     * Searches the rootElement taxonomy document for the item specified.
     * 
     * @param item 
     */
    private void setIsItemFound(Element rootElement, Object item) {
        String tag = null;
        String textContent = null;
        // For any other item type tag stays null, so no element matches and the search reports not
        // found.
        if (item instanceof ExtendedBN) {
            tag = RISK_OBJECT_TAG;
            textContent = riskObjectJTreeController.getBnID((ExtendedBN) item);
        } else if (item instanceof ExtendedNode) {
            tag = RISK_NODE_TAG;
            textContent = riskObjectJTreeController.getNodeID((ExtendedNode) item);
        } else if (item instanceof XMLElementWrapper) {
            Element xmlElement = ((XMLElementWrapper) item).getXMLElement();
            tag = xmlElement.getTagName();
            textContent = xmlElement.getAttribute(ATTRIBUTE_VALUE_ID);
        }
        //Traverse the tree using id's.
        NodeList childNodes = rootElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (isElement(childNodes.item(i))) {
                Element testElement = (Element) childNodes.item(i);
                //Check if the selected item tag equals the tag of the test element
                //and the element id equals the item id
                if (testElement.getTagName().equals(tag)
                        && isElementIdEqualTo(testElement, textContent)) {
                    isItemFound = true;
                    // Stops scanning this level only; callers higher up keep looping, but the flag
                    // is already set and is never cleared during the search.
                    return;
                }
                //Branch off if not found.
                setIsItemFound(testElement, item);
            }
        }
    }

    /**
     * Gets a string value containing the element id and checks if it is equal
     * to the attribute value of the element.
     *
     * @param element the element whose ID is to be tested.
     * @param item ID of the element as a string.
     * @return True if the element id is equal to the string item id. False if
     * the id's are different.
     */
    private boolean isElementIdEqualTo(Element element, String item) {
        return element.getAttribute(ATTRIBUTE_VALUE_ID).equals(item);
    }

    /**
     * Gets an element object and checks if its id is equal to the id of the
     * second element.
     *
     * @param element the element whose ID is to be tested.
     * @param item second element to check.
     * @return True if the elements attribute ids are equal.
     */
    private boolean isElementIdEqualTo(Element element, Element item) {
        return element.getAttribute(ATTRIBUTE_VALUE_ID).equals(
                item.getAttribute(ATTRIBUTE_VALUE_ID));
    }

    /**
     * Checks if the element is a category element.
     *
     * @param element Element that is checked.
     * @return True if the element is a category element. False if the
     * element is not.
     */
    private boolean isCategoryElement(Element element) {
        return element.getTagName().equals(CATEGORY_TAG);

    }

    /**
     * Gets the child nodes of the root element of the taxonomy document.
     *
     * @return NodeList containing all the root's child nodes.
     */
    private NodeList getDocumentNodeListFromRoot() {
        return rootElement.getChildNodes();
    }

    public void writeToFile() {
        // Uses the path given at construction; an empty taxonomy made by createEmptyTaxonomy has
        // no path, so it must be saved through writeToFile(String).
        writeToFile(fileName);
    }

    private void printToScreen() {
        try {
            OutputStream outtest = new DataOutputStream(Environment.out());

            // The whole document is written with indentation to the console stream, and that
            // stream is closed afterwards.
            serialize(outtest);
            outtest.close();
        } catch (IOException ex) {
            Logger.getLogger(TaxonomyDocument.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
    }

    /**
     * Writes the taxonomy document dom to file.
     *
     * @param fileName
     */
    public void writeToFile(String fileName) {
        try {
            FileOutputStream fout1 = null;

            File outputFile = new File(fileName);

            // Opening the stream overwrites any existing file at this path.
            fout1 = new FileOutputStream(outputFile);

            // If serializing fails the stream is not closed, because close is only reached on
            // success.
            serialize(fout1);
            fout1.close();
        } catch (IOException ex) {
            Logger.getLogger(TaxonomyDocument.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
    }

    /**
     * Writes the document, indented, to the stream. Whitespace-only text is left out, so the
     * indentation of a file read in is not added to on each save.
     */
    private void serialize(OutputStream out) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(
                    "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:strip-space elements=\"*\"/>"
                    + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template></xsl:stylesheet>")));
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(dom), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Calls the do already exist method to see if another item with the same
     * name exists. If so a variable is incremented along with the element name
     * and pass into the element.
     *
     * @param createElement Element to add a unique id to.
     */
    private void setUniqueID(Element createElement) {
        String elementName = createElement.getAttribute(ATTRIBUTE_VALUE_NAME);
        // The count starts at 1 and adds one for each element with the same tag and name,
        // including this element once it is in the document.
        int numberOfOccurances = doesIDAlreadyExist(elementName, createElement);
        // A count above 1 gives a suffix, e.g. a third category named "Cost" with two others
        // already present gets count 3 and the id "Cost_3"; a lone name keeps the name itself as
        // id.
        if (numberOfOccurances > 1) {
            elementName = (elementName + "_" + numberOfOccurances);
        }
        createElement.setAttribute(ATTRIBUTE_VALUE_ID, elementName);
    }

    /**
     * Determines if the name of the search element alrady exists in the
     * taxonomy document and stores the number of existing elements with the
     * same names
     *
     * @param elementName String element name
     *
     * @return more than one if the element name is the same as another element
     * in the tree.
     */
    private int doesIDAlreadyExist(String elementName, Element element) {
        int numberOfOccurances = 1;
        NodeList elements = dom.getElementsByTagName(element.getTagName());
        for (int i = 0; i < elements.getLength(); i++) {
            if (isElement(elements.item(i))) {
                Element easyReadElement = (Element) elements.item(i);
                if (easyReadElement.getAttribute(ATTRIBUTE_VALUE_NAME).equals(
                        elementName)) {
                    // Prints the id of each element whose name matches while counting.
                    Environment.out().println(easyReadElement.getAttribute(ATTRIBUTE_VALUE_ID));
                    numberOfOccurances++;
                }
            }
        }
        return numberOfOccurances;
    }

    /**
     * Updates all instances of an extended BN's name inthe taxonomy document,
     * when a new name is passed in.
     *
     * @param elementID The BN's id
     * @param newName New name for the BN
     */
    public void updateExtendedBnName(String elementID, String newName) {
        NodeList bnNodes = dom.getElementsByTagName(RISK_OBJECT_TAG);
        updateNameByID(bnNodes, elementID, newName);
    }

    private void updateNameByID(NodeList bnNodes, String elementID, String newName) throws DOMException {
        for (int i = 0; i < bnNodes.getLength(); i++) {
            // Every item in the list is cast to Element, which holds because getElementsByTagName
            // only returns elements.
            Element element = (Element) bnNodes.item(i);
            if (element.getAttribute(ATTRIBUTE_VALUE_ID).equals(elementID)) {
                element.setAttribute(ATTRIBUTE_VALUE_NAME, newName);
            }
        }
    }

    /**
     * Updates all instances of an extended Node's name in the taxonomy
     * document, when a new name is passed in.
     *
     * @param nodeID The Node's id
     * @param newName New name for the Node
     *
     */
    public void updateExtendedNodeName(String nodeID, String newName) {
        NodeList extendedNodes = dom.getElementsByTagName(RISK_NODE_TAG);
        updateNameByID(extendedNodes, nodeID, newName);
    }

    /**
     * Sets the risk object tree model.
     *
     * @param riskObjectTreeModel
     */
    public void setRiskObjectJTreeController(
            RiskObjectJTreeController riskObjectTreeModel) {
        this.riskObjectJTreeController = riskObjectTreeModel;
    }

    /**
     * Updates the description of the selected element.
     *
     * @param xMLElementWrapper Element whose description is to be updated.
     * @param selectedNodeDescription Text of first child for the XML element.
     */
    public void updateDescription(XMLElementWrapper xMLElementWrapper, String selectedNodeDescription) {
        NodeList element = xMLElementWrapper.getXMLElement().getChildNodes();
        for (int i = 0; i < element.getLength(); i++) {
            // Only the first text child is treated as the description; whitespace between child
            // elements is also text, so it may be the one replaced.
            if (element.item(i) instanceof Text) {
                element.item(i).setTextContent(selectedNodeDescription);
                return;
            }
        }
        // With no text child at all, the description is added as a new last child.
        xMLElementWrapper.getXMLElement().appendChild(dom.createTextNode(selectedNodeDescription));
    }

    /**
     * Gets the description of the selected element, taken from its first text
     * child.
     *
     * @param selectedNode
     * @return the description, or null if there is none
     */
    public String getSelectedNodeDescription(XMLElementWrapper selectedNode) {
        if (selectedNode == null) {
            return null;
        }
        NodeList element = selectedNode.getXMLElement().getChildNodes();
        for (int i = 0; i < element.getLength(); i++) {
            // Returns the first text child, which may be only whitespace when the element has
            // child elements.
            if (element.item(i) instanceof Text) {
                return element.item(i).getTextContent();
            }
        }
        return null;

    }

    public void merge(TaxonomyDocument mergeDocument) {
        Element mergedRootElement = rootElement;
        Element mergingRootElement = mergeDocument.rootElement;
        merge(mergingRootElement, mergedRootElement);

    }

    /**
     * Children of the merging element are matched against children of the merged element by tag
     * and name; matches are merged recursively and the rest are copied in as new subtrees.
     */
    public void merge(Element mergingRootElement, Element mergedRootElement) {

        NodeList mergingRootElementChildren = mergingRootElement.getChildNodes();
        NodeList mergedRootElementChildren = mergedRootElement.getChildNodes();

        for (int i = 0; i < mergingRootElementChildren.getLength(); i++) {
            if (mergingRootElementChildren.item(i) instanceof Element) {
                Element mergingChild = (Element) mergingRootElementChildren.item(i);
                // Both lists are live, so elements added to the merged side during this loop are
                // also searched for later merging children.
                Element mergingFound = searchForMatch(mergingChild, mergedRootElementChildren);
                if (mergingFound == null) {
                    addItem(mergingChild, mergedRootElement);
                } else {
                    merge(mergingChild, mergingFound);
                }
            }
        }
    }

    /**
     * Searches for a match of a given element in another nodelist
     *
     * @param mergingChild
     * @param mergedRootElementChildren
     * @return the matching element if one is found, otherwise null
     */
    private Element searchForMatch(Element mergingChild, NodeList mergedRootElementChildren) {
        for (int j = 0; j < mergedRootElementChildren.getLength(); j++) {
            if (mergedRootElementChildren.item(j) instanceof Element) {
                Element mergedChild = (Element) mergedRootElementChildren.item(j);
                String mergedChildName = mergedChild.getAttribute("name");
                String mergingChildName = mergingChild.getAttribute("name");
                if (mergedChildName.equals(mergingChildName)
                    && mergedChild.getTagName().equals(mergingChild.getTagName())) {
                    // Categories and trees match on tag and name alone; risk objects and risk
                    // nodes must also share the id.
                    if (!mergedChild.getTagName().equals("risk_object")
                        && !mergedChild.getTagName().equals("risk_node") // It is not a risk object or node
                        || mergedChild.getAttribute("id").equals(mergingChild.getAttribute("id"))) { //id's are equal
                        return mergedChild;
                    } else {
                        // The first same-named risk item with a different id ends the search, so a
                        // later child with a matching id is not looked at.
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Add a complete item with all its children to a particular element
     *
     * @param element
     * @param mergedRootElement
     */
    private void addItem(Element element, Element mergedRootElement) throws DOMException { //mergedRootElement is the parent
        // The element is rebuilt in this document rather than moved, since nodes from another
        // document cannot be appended here directly.
        Element clone = dom.createElement(element.getTagName());
        if (element.hasAttributes()) {
            // Only id and name are copied; any other attribute is dropped, and an element with
            // attributes but no id or name gets both set to empty strings.
            clone.setAttribute("id", element.getAttribute("id"));
            clone.setAttribute("name", element.getAttribute("name"));
        }
        mergedRootElement.appendChild(clone);
        if (element.hasChildNodes()) {
            NodeList children = element.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j) instanceof Element) {
                    Element child = (Element) children.item(j);
                    addItem(child, clone);
                } else if (children.item(j) instanceof Text) {
                    Text text = (Text) children.item(j);
                    // Text children are copied too, so descriptions survive the merge.
                    Text clonedText = dom.createTextNode(text.getTextContent());
                    clone.appendChild(clonedText);
                }
            }
        }

    }
}
