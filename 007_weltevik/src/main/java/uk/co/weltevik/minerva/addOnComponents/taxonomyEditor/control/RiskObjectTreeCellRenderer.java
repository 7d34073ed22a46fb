package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.w3c.dom.Element;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.XMLElementWrapper;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Custom tree cell render that renders the images/icons for the tree
 */
public class RiskObjectTreeCellRenderer extends DefaultTreeCellRenderer
{

    /**
     * The bn image
     */
    public static final ImageIcon BN_IMAGE = new ImageIcon(RiskObjectTreeCellRenderer.class.getResource("resources/bno_Object.png"));
    /**
     * The used bn image
     */
    public static final ImageIcon BN_USED_IMAGE = new ImageIcon(RiskObjectTreeCellRenderer.class.getResource("resources/bnUsed.png"));
    /**
     * The node image
     */
    public static final ImageIcon EN_IMAGE = new ImageIcon(RiskObjectTreeCellRenderer.class.getResource("resources/node.png"));
    /**
     * The used node image
     */
    public static final ImageIcon EN_USED_IMAGE = new ImageIcon(RiskObjectTreeCellRenderer.class.getResource("resources/enUsed.png"));
    /**
     * XML Parser to get loaded items
     */
    private final TaxonomyDocument xMLParser;
    /**
     * The category image
     */
    public static final ImageIcon CAT_IMAGE = new ImageIcon(RiskObjectTreeCellRenderer.class.getResource("resources/category2.ico"));
    /**
     * The tree image
     */
    public static final ImageIcon TREE_IMAGE = new ImageIcon(RiskObjectTreeCellRenderer.class.getResource("resources/treeIcon.gif"));

    /**
     * Shared by both trees, so icons follow the same document state in each.
     */
    public RiskObjectTreeCellRenderer(TaxonomyDocument xMLParser)
    {
        this.xMLParser = xMLParser;
    }

    /**
     * Creates an object to render the cells of the tree
     *
     * @param tree - The tree
     * @param value - Value of a specific node
     * @param sel - Pointer to determine if a node is selected
     * @param expanded - Pointer to determine if a node has been expanded
     * @param leaf - Pointer to determine if a node is an end point
     * @param row - Which row in the node is being checked
     * @param hasFocus - Does the component have focus
     * @return Component - the object created
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus)
    {
        // The default rendering sets the text and default icon first; the icon is then only
        // replaced for known item kinds.
        super.getTreeCellRendererComponent(tree, value, sel, expanded,
                leaf, row, hasFocus);

        // Assumes every tree value is a DefaultMutableTreeNode; any other value fails the cast.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        setIconForUsedObjects(node.getUserObject());
        return this;
    }

    //read from xml if the element exist in the current tree
    private void setIconForUsedObjects(Object obj)
    {
        if (obj instanceof XMLElementWrapper)
        {
            XMLElementWrapper elementWrapper = (XMLElementWrapper) obj;
            Element element = elementWrapper.getXMLElement();
            if (element.getTagName().equals("category"))
            {
                setIcon(CAT_IMAGE);
            }
            else if (element.getTagName().equals("tree"))
            {//if it does have any other elements attached
                // A "tree" element with no child nodes keeps the default icon.
                if (element.hasChildNodes())
                {
                    setIcon(TREE_IMAGE);
                }
            }
        }

        if (xMLParser.isItemInTree(obj))
        {
            if (obj instanceof ExtendedBN)
            {
                setIcon(BN_IMAGE);
            }
            else if (obj instanceof ExtendedNode)
            {
                setIcon(EN_IMAGE);
            }
            else if (obj instanceof XMLElementWrapper)
            {
                setIconForElement(obj);
            }
        }
    }

    /**
     * Only "risk_node" and "risk_object" tags change the icon; any other tag keeps whatever was
     * set before.
     */
    private void setIconForElement(Object obj)
    {
        XMLElementWrapper elementWrapper = (XMLElementWrapper) obj;
        Element element = elementWrapper.getXMLElement();
        if (element.getTagName().equals("risk_node"))
        {
            setIcon(EN_IMAGE);
        }
        else if (element.getTagName().equals("risk_object"))
        {
            setIcon(BN_IMAGE);
        }
    }
}
