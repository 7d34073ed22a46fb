/*
 * Opens taxonomy XML files written into a temporary folder as TaxonomyDocument objects, edits them
 * against a model and checks the results. Each document gets a RiskObjectJTreeController built on
 * the model, and it uses that controller to match risk node ids of the form "bnId:nodeId" against
 * the model's nodes. The first test saves its edits and reads the saved file back with a plain DOM
 * parser. That way the checks do not depend on TaxonomyDocument's own reading. Later tests cover
 * removing a duplicated node, the list controller's rename and delete, and refusing a malformed
 * file.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.RiskObjectJTreeController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.TaxonomyListController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.XMLElementWrapper;
import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/** The taxonomy editor's document opens a taxonomy, edits it against a model and saves it as XML. */
class TaxonomyEditorTest {

    /**
     * Runs once, before any test, with its own temporary folder, so every Model created below is
     * made after AnalysisModels has been set up.
     */
    @BeforeAll
    static void testProduct(@TempDir Path dir) throws Exception {
        AnalysisModels.init(dir);
    }

    @Test
    void aTaxonomyIsOpenedEditedAndSaved(@TempDir Path dir) throws Exception {
        Model model = Model.createEmptyModel();
        ExtendedBN ebn = model.getExtendedBNAtIndex(0);
        ExtendedNode fraud = ebn.addLabelledNode("fraud", "Fraud");
        // The network's id is the prefix of every risk node id in the taxonomy, so the stale node
        // written below is "bnId:999".
        int bn = ebn.getId();
        Path file = dir.resolve("taxonomy.xml");
        // a taxonomy with one tree, and a risk node that is no longer in the model
        Files.writeString(file, "<taxonomy><tree id=\"Main\" name=\"Main\"><category id=\"Old\" name=\"Old\">"
                + "<risk_node id=\"" + bn + ":999\" name=\"Gone\"/></category></tree></taxonomy>");

        // The second constructor argument is left null. Only the model is needed to resolve risk
        // nodes.
        RiskObjectJTreeController controller = new RiskObjectJTreeController(model, null);
        TaxonomyDocument taxonomy = new TaxonomyDocument(file.toString(), controller);
        assertEquals(1, taxonomy.getTreeListModel().getSize());
        assertEquals("Main", taxonomy.getTreeListModel().getElementAt(0).toString());
        // The file held one risk_node, but id 999 is not a node of the model. It no longer appears
        // after loading, so the stale node is dropped when the file is opened.
        assertEquals(0, taxonomy.dom.getElementsByTagName(TaxonomyDocument.RISK_NODE_TAG).getLength());

        // Builds the tree Operational > Internal Fraud, holding both the whole network as a risk
        // object and the single node Fraud.
        XMLElementWrapper tree = taxonomy.addTreeToTaxonomy("Operational");
        XMLElementWrapper category = taxonomy.addElement(tree, "Internal Fraud");
        taxonomy.addElement(category, ebn);
        taxonomy.addElement(category, fraud);
        taxonomy.updateDescription(category, "Losses from fraud by staff");
        taxonomy.editCategoryElementName(category, "Staff Fraud");
        // Renaming is keyed by the same "bnId:nodeId" string that the saved risk_node carries as
        // its id at the check below.
        taxonomy.updateExtendedNodeName(bn + ":" + fraud.getId(), "Staff fraud");
        Path saved = dir.resolve("saved.xml");
        taxonomy.writeToFile(saved.toString());

        org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved.toFile());
        NodeList trees = xml.getElementsByTagName("tree");
        // Main, read from the file, comes first and the added Operational follows it, which is why
        // Operational is taken from index 1.
        assertEquals(2, trees.getLength());
        Element operational = (Element) trees.item(1);
        assertEquals("Operational", operational.getAttribute("name"));
        Element staffFraud = (Element) operational.getElementsByTagName("category").item(0);
        assertEquals("Staff Fraud", staffFraud.getAttribute("name"));
        // getTextContent joins the text of every descendant, so the description is checked with
        // contains rather than equals.
        assertTrue(staffFraud.getTextContent().contains("Losses from fraud by staff"));
        // A risk_object's id is the network id alone, with no ":nodeId" part.
        assertEquals(String.valueOf(bn), ((Element) staffFraud.getElementsByTagName("risk_object").item(0)).getAttribute("id"));
        Element node = (Element) staffFraud.getElementsByTagName("risk_node").item(0);
        assertEquals(bn + ":" + fraud.getId(), node.getAttribute("id"));
        assertEquals("Staff fraud", node.getAttribute("name"));
        // the saved taxonomy opens again with the same trees
        assertEquals(2, new TaxonomyDocument(saved.toString(), controller).getTreeListModel().getSize());
    }

    @Test
    void removingAnItemRemovesItsCopiesSideBySide(@TempDir Path dir) throws Exception {
        Model model = Model.createEmptyModel();
        ExtendedNode fraud = model.getExtendedBNAtIndex(0).addLabelledNode("fraud", "Fraud");
        Path file = dir.resolve("taxonomy.xml");
        Files.writeString(file, "<taxonomy><tree id=\"Main\" name=\"Main\"/></taxonomy>");
        TaxonomyDocument taxonomy = new TaxonomyDocument(file.toString(), new RiskObjectJTreeController(model, null));
        XMLElementWrapper category = taxonomy.addElement(taxonomy.addTreeToTaxonomy("Operational"), "Internal Fraud");
        // the same risk node assigned twice to one category
        XMLElementWrapper node = taxonomy.addElement(category, fraud);
        // Adds the same node a second time, giving two risk_node copies under the one category.
        taxonomy.addElement(category, fraud);
        // Removes through the element returned by the first add only. The count of zero then shows
        // that the second copy went as well.
        taxonomy.removeElementAndChildren(node.getXMLElement());
        assertEquals(0, taxonomy.dom.getElementsByTagName(TaxonomyDocument.RISK_NODE_TAG).getLength());
    }

    @Test
    void cancellingARenameKeepsTheTreeName(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("taxonomy.xml");
        Files.writeString(file, "<taxonomy><tree id=\"Main\" name=\"Main\"/></taxonomy>");
        TaxonomyDocument taxonomy = new TaxonomyDocument(file.toString(), new RiskObjectJTreeController(Model.createEmptyModel(), null));
        TaxonomyListController list = new TaxonomyListController(taxonomy);
        list.getTaxonomyList().setSelectedIndex(0);
        // renameTaxonomy shows a modal name box and blocks its caller until the box closes, so it
        // runs on another thread while this one answers the box.
        CompletableFuture<String> renamed = CompletableFuture.supplyAsync(list::renameTaxonomy);
        // the user cancels the name box
        JOptionPane[] box = new JOptionPane[1];
        // Polls every 50 ms, up to 200 times (about 10 seconds), for a showing JDialog. Its first
        // content-pane component is taken as the option pane.
        for (int i = 0; box[0] == null && i < 200; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog) box[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
        }
        // Setting the value on the event thread closes the box as if Cancel had been pressed.
        SwingUtilities.invokeAndWait(() -> box[0].setValue(JOptionPane.CANCEL_OPTION));
        // On cancel, renameTaxonomy returns the current name. The get call waits at most 10
        // seconds for the background call to finish.
        assertEquals("Main", renamed.get(10, TimeUnit.SECONDS));
        assertEquals("Main", ((Element) taxonomy.dom.getElementsByTagName("tree").item(0)).getAttribute("name"));
    }

    @Test
    void renameAndDeleteWithNoTreeSelectedDoNothing(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("taxonomy.xml");
        Files.writeString(file, "<taxonomy><tree id=\"Main\" name=\"Main\"/></taxonomy>");
        TaxonomyDocument taxonomy = new TaxonomyDocument(file.toString(), new RiskObjectJTreeController(Model.createEmptyModel(), null));
        TaxonomyListController list = new TaxonomyListController(taxonomy);
        // With nothing selected in the list, rename returns null without showing a box, and delete
        // removes nothing.
        assertNull(list.renameTaxonomy());
        list.deleteItem();
        assertEquals(1, list.getTaxonomyList().getModel().getSize());
    }

    @Test
    void aMalformedTaxonomyFileIsRefusedWhenOpened(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("taxonomy.xml");
        // The tree element is never closed, so the file is not well-formed XML.
        Files.writeString(file, "<taxonomy><tree id=\"Main\" name=\"Main\"></taxonomy>");
        RiskObjectJTreeController controller = new RiskObjectJTreeController(Model.createEmptyModel(), null);
        assertThrows(IllegalArgumentException.class, () -> new TaxonomyDocument(file.toString(), controller));
    }
}
