package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Element;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.XMLElementWrapper;

/** Controller for the JList showing a list of Taxonomy Trees that have been
 * made and saved to the XML document.
 * 
 */
public class TaxonomyListController {

    private JList taxonomyList = new JList();       // Holds a list of taxonomy trees available.
    private TaxonomyDocument taxonomyDocument;                           // The XML document interface.
    
    /** Creates a new instance of TaxonomyListController, initialises
     * the Taxonomy List in the view so that it is ready for the user
     * to view and interact with.
     */
    public TaxonomyListController(TaxonomyDocument xMLParser) {
        // Single selection keeps every index-based action below working on exactly one tree.
        taxonomyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        taxonomyDocument = xMLParser;
        buildList();
    }
    /**Adds a new tree to the XML document, returning the identifier of
     * the new tree so that the model can open the tree for editing.
     * @return the identifier for the newly added tree.
     */
    public String addTaxonomyTree() {
        // Returns null when the dialog is cancelled and an empty string on an empty OK, and both
        // are handed back to the caller as is.
        String input = JOptionPane.showInputDialog("Please enter a name for the new Taxonomy Tree.");
        if (isValidInput(input)) {      // If a valid string was entered into the JOptionPane.
            XMLElementWrapper newItem = taxonomyDocument.addTreeToTaxonomy(input);
            ((DefaultListModel) taxonomyList.getModel()).addElement(newItem); // Add New node to list.
            // On success the typed name is replaced by the new tree's id, so the return value is a
            // name only when nothing was added.
            input = newItem.getXMLElement().getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_ID);
        }
        return input;
    }
    /**Gets the ID of a tree that has been selected by the user.
     * @return the ID of the selected tree.
     */
    public String getSelectedTreeID(){
        String selected = null;
        int selectedItemIndex = taxonomyList.getSelectedIndex();    // The index of the selected item in the list.
        // Returns null when nothing is selected.
        if(selectedItemIndex != -1 ){   // if the index != -1, ie. if a list item has been selected..
            DefaultListModel model = (DefaultListModel)taxonomyList.getModel(); // The tree list model.
            XMLElementWrapper selectedItem = (XMLElementWrapper) model.get(selectedItemIndex);  // Gets the selected item.
            selected = selectedItem.getXMLElement().getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_ID);
        }
        return selected;
    }
    /**Verifies whether a string value exists and represents a valid
     * value to be used to represent a new Taxonomy name.
     * @param input the string to verify
     */
    private boolean isValidInput(String input) {
        // Only null and the empty string are rejected; names of spaces alone, or names equal to an
        // existing tree, are accepted.
        return (input != null && !input.equals("")) ? true : false;
    }

    /**Method to move currently selected item in JList up one place.
     */
    public void moveItemUp() {
        int selectedItemIndex = taxonomyList.getSelectedIndex();    // The index of the selected item in the list.
        // Index 0 is the top item and -1 means no selection; both are left unchanged.
        if(selectedItemIndex > 0 ){ // If not at top of the list.
            DefaultListModel model = (DefaultListModel)taxonomyList.getModel();
            Object selectedItem = model.get(selectedItemIndex);
            Object swapItem = model.get(selectedItemIndex-1);
            // The list swap is done before the document call, so the view and the document order
            // must keep the same sequence for later moves to stay in step.
            model.set(selectedItemIndex-1,selectedItem);
            model.set(selectedItemIndex, swapItem);
            taxonomyDocument.moveTaxonomyTreeUp((XMLElementWrapper)selectedItem, 
                (XMLElementWrapper) swapItem);
        }
    }

    /**Method to move currently selected item in JList down one place.
     */
    public void moveItemDown() {
        int selectedItemIndex = taxonomyList.getSelectedIndex();    // The index of the selected item in the list.
        int totalItems = taxonomyList.getModel().getSize();
        // With 3 items the last index is 2, so only indices 0 and 1 can move down; -1 (no
        // selection) is excluded.
        if(selectedItemIndex >= 0 && selectedItemIndex < totalItems-1 ){   // if an item is selected and it is not the last item in the list.
            DefaultListModel model = (DefaultListModel)taxonomyList.getModel();
            Object selectedItem = model.get(selectedItemIndex);
            Object swapItem = model.get(selectedItemIndex+1);
            model.set(selectedItemIndex+1,selectedItem);
            model.set(selectedItemIndex, swapItem);
            taxonomyDocument.moveTaxonomyTreeDown((XMLElementWrapper)selectedItem, 
                (XMLElementWrapper) swapItem);
        }
    }
    /**Opens a dialog allowing the user to type in a new name for the selected
     * taxonomy tree. Also updates this change in the XML model.
     * @return the ID of the taxonomy that has been edited, or null if no tree is selected.
     */
    public String renameTaxonomy() {
        int selectedItemIndex = taxonomyList.getSelectedIndex();    // The index of the selected item in the list.
        if (selectedItemIndex == -1) {  // No tree selected: nothing to rename.
            return null;
        }
        DefaultListModel model = (DefaultListModel)taxonomyList.getModel();  // The tree list model.
        XMLElementWrapper selectedItem = (XMLElementWrapper) model.get(selectedItemIndex);  // The selected taxonomy.

        String newName = JOptionPane.showInputDialog("Please enter a new name for " + selectedItem);
        if (isValidInput(newName)) {      // A cancelled or empty dialog leaves the name as it was.
            selectedItem.getXMLElement().setAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_NAME, newName);
            taxonomyList.repaint();
            taxonomyDocument.updateTaxonomyName(selectedItem, newName);
        }
        // The id attribute is untouched by the rename, so callers can keep using it to find the
        // tree.
        return selectedItem.getXMLElement().getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_ID);
    }

    /**Deletes the currently selected item from the JList and XML
     * model.
     */
    public void deleteItem() {
        int selectedItemIndex = taxonomyList.getSelectedIndex();    // The index of the selected item in the list.
        if (selectedItemIndex == -1) {  // No tree selected: nothing to delete.
            return;
        }
        DefaultListModel model = (DefaultListModel)taxonomyList.getModel();
        XMLElementWrapper selectedItem = (XMLElementWrapper) model.get(selectedItemIndex);
        int input = JOptionPane.showConfirmDialog(null, "Are you sure you'd like to delete " + selectedItem + "?");
        // Any other answer, cancel and no included, leaves both the list and the document as they
        // were.
        if(input == JOptionPane.OK_OPTION){
            model.remove(selectedItemIndex);
            removeItemfromTaxonomyXML(selectedItem);
        }
    }
    /**Removes a given XMLElementWrapper from the taxonomy document
     * model.
     * @param selectedItem the XMLElementWrapper object of the selected tree.
     */
    private void removeItemfromTaxonomyXML(XMLElementWrapper selectedItem) {
        // The whole element, with all its children, is removed from the document.
        taxonomyDocument.removeElementAndChildren(selectedItem.getXMLElement());
    }
    /**Gets a reference to the list of existing taxonomy trees.
     *
     * @return a reference to a JList object.
     */
    public JList getTaxonomyList(){
        return taxonomyList;
    }
    /**Sets the tree list model for the tree so that the view correctly
     * displays all the existing taxonomy trees in the model.
     * 
     */
    private void buildList() {
        // The list shares the document's model object, so the direct add, set and remove calls
        // above also change that model.
        taxonomyList.setModel(taxonomyDocument.getTreeListModel());
    }
}
