package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import java.awt.EventQueue;

import javax.swing.JList;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.view.TaxonomyEditorMainWindow;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/** Core controller for the taxonomy editor. Builds the necessary models for
 * the display and populates them with data. Also acts as an interchange for
 * passing data/controllers between views/other models.
 */
public class TaxonomyEditorImpl {

    // Data model and view components.
    private RiskTreeController riskTreeController;
    private TaxonomyDocument taxonomyDocument;    // Model and interface for XML document.
    private TaxonomyEditorMainWindow mainWindow;            // The main window of the application.
    private RiskObjectJTreeController riskObjectTreeModel;  // Model for the item tree of existing risk objects.
    private RiskCategoryJTreeController riskCategoryJTreeModel; // Model for the item tree of new risk categories.
    private TaxonomyListController taxonomyListController;  // Model for the left list of existing taxonomy trees.
    private MinervaMainFrame mmf;


    /**Initialises the relevant models and views necessary to run the
     * Taxonomy Tree Manager. Methods are called to load and populate
     * the necessary trees and information from the risk objects in the
     * model.
     *
     */
    public TaxonomyEditorImpl(MinervaMainFrame mmf, TaxonomyDocument xmlParser) {
        this.mmf = mmf;

        // Load risk objects from Minerva into a risk object tree.
        riskObjectTreeModel = new RiskObjectJTreeController(this.mmf.getCurrentModel(), this);
        // Initialise the taxonomy document model.
        initXMLParser(xmlParser);
        // Pass the reference to the XML document to the risk object tree.
        riskObjectTreeModel.setTaxonomyDocument(this.taxonomyDocument);
        // Create the risk categories tree.
        riskCategoryJTreeModel = new RiskCategoryJTreeController(this);
        // Create the main tree of the application, ie. the "New Tree" JTree,
        // which allows the user to modify taxonomies by selecting Risk Categories,
        // Risk Objects and creating parent-child relationships.
        initRiskTreeController();
        initTaxonomyListController();
        // Finally, initialise the main window.
        mainWindow = new TaxonomyEditorMainWindow(this);
    }
    /** Stores the taxonomy document, passes it the risk object tree
     * controller and removes risk items that no longer exist.
     */
    private void initXMLParser(TaxonomyDocument xmlParser) {
        this.taxonomyDocument = xmlParser;
        // The document is handed the risk object controller before pruning, so that controller
        // must already exist; swapping the constructor's first two steps would pass null here.
        taxonomyDocument.setRiskObjectJTreeController(this.riskObjectTreeModel);
        // Items the document holds for risk objects no longer in the model are dropped before any
        // tree or list reads the document.
        taxonomyDocument.removeNonexistantRiskItems();
    }
    /**Creates and initialises the main application tree for new taxonomy creation.
     *
     */
    private void initRiskTreeController() {
        // Receives this half-built controller; anything it reads from here must already be set,
        // which excludes the taxonomy list controller and the main window.
        riskTreeController = new RiskTreeController(this);
    }

    private void initTaxonomyListController() {
        // The list is filled from the document's tree list model once, at construction; trees
        // pruned above never reach the list.
        taxonomyListController = new TaxonomyListController(taxonomyDocument);
    }


    /**Gets a Reference to the current Minerva MainFrame of Minerva.
     *
     * @return A reference to the current MMF
     */
    public MinervaMainFrame getMinervaMainFrame() {
        return this.mmf;
    }

    /**Gets a reference to the RiskTreeController model, which represents
     * the user-manipulatable main tree of the application used for creating
     * and editing Taxonomy Trees.
     *
     * @return a reference to a RiskTreeController model.
     */
    public RiskTreeController getRiskTreeController() {
        return riskTreeController;
    }

    /**Gets a reference to the parent window of the application.
     *
     * @return A reference to the parent window.
     */
    public TaxonomyEditorMainWindow getParentWindow(){
        return mainWindow;
    }

    /**Gets a Reference to the list of existing Taxonomy Trees.
     *
     * @return the taxonomy JList.
     */
    public JList getTaxonomyList() {
        return taxonomyListController.getTaxonomyList();
    }

    /**Shows the main window on the event dispatch thread.
     *
     */
    public void start() {
        // Swing components must be shown on the event dispatch thread; this call returns before
        // the window is visible.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                mainWindow.setVisible(true);
            }
        });
    }

    /** Gets a reference to the XML model.
     *
     * @return a reference to an object representing the XML model.
     */
    public TaxonomyDocument getXMLParser() {
        return taxonomyDocument;
    }

    /**Gets a reference to the model object for the tree of existing
     * Risk Objects and their parents.
     *
     * @return a reference to an object representing the existing Risk Object tree
     */
    public RiskObjectJTreeController getRiskObjectTreeController(){
        return riskObjectTreeModel;
    }

    /**Gets a reference to the model object for the view shows the Risk Categories
     * and allows drag and drop onto the main tree of the application.
     *
     * @return a reference to the object for the tree of Risk Categories.
     */
    public RiskCategoryJTreeController getRiskCategoryJTreeController(){
        return riskCategoryJTreeModel;
    }

    /**Gets a reference to the model object for the view/controller of
     * the list of existing Taxonomy Trees.
     *
     * @return a reference to the object for the list of Taxonomy Trees.
     */
    public TaxonomyListController getTaxonomyListController(){
        return taxonomyListController;
    }

    /**Repaints the risk tree nodes to take account of new node labels
     * included in the XML source.
     */
    void repaintTrees() {
        // Only repaints; the tree structures are not rebuilt, so just label changes picked up by
        // the renderers show.
        riskCategoryJTreeModel.getJTree().repaint();
        riskObjectTreeModel.getRiskObjectJTree().repaint();
    }
}
