package uk.co.weltevik.minervaapps.xmlgenerator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A meta data type in the XML generator's tree, with a name (shown in the tree) and a description.
 */
public class MDTypeTreeNode extends DefaultMutableTreeNode {

    private String description;

    public MDTypeTreeNode(String name, String description) {
        super(name);
        this.description = description;
    }

    public String getName() {
        // The name is the user object, so the tree shows it. The cast requires that the user
        // object is a String.
        return (String) getUserObject();
    }

    public void setName(String name) {
        setUserObject(name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
