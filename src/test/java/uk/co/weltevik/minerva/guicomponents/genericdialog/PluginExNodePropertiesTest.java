/*
 * Joins two nodes of one network to two nodes of a second network through one message-passing
 * container holding two links. The test then changes the type of one child node in the node
 * properties dialog and applies the change. The checks show that only that node's link leaves the
 * container, and the container itself stays in the model.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

class PluginExNodePropertiesTest {

    @BeforeAll
    static void testProduct(@TempDir Path dir) throws Exception {
        AnalysisModels.init(dir);
    }

    /** Changing the type of an input node drops only its own link, not the others in its container. */
    @Test
    void typeChangeOfAnInputNodeKeepsTheOtherLinksOfItsContainer() throws Exception {
        Model model = Model.createEmptyModel();
        ExtendedBN source = model.getExtendedBNAtIndex(0);
        ExtendedBN target = model.addExtendedBN("target", "target");
        ExtendedNode[] none = new ExtendedNode[0];
        // One row of two equal probabilities, used with no parents for every node.
        double[][] npt = { { 0.5, 0.5 } };
        ExtendedNode p1 = AnalysisModels.labelled(source, "P1", npt, none, "a", "b");
        ExtendedNode p2 = AnalysisModels.labelled(source, "P2", npt, none, "a", "b");
        ExtendedNode c1 = AnalysisModels.labelled(target, "C1", npt, none, "a", "b");
        ExtendedNode c2 = AnalysisModels.labelled(target, "C2", npt, none, "a", "b");
        // Marks the parents as connectable outputs and the children as connectable inputs, which
        // is what the message-passing links join.
        p1.setConnectableOutputNode(true);
        p2.setConnectableOutputNode(true);
        c1.setConnectableInputNode(true);
        c2.setConnectableInputNode(true);
        // Creates the container for source to target with the link P1 to C1. The next line adds P2
        // to C2 into that same container by ids.
        MessagePassingLinks mpl = model.addMessagePassLink(p1, c1);
        mpl.add(source.getId(), target.getId(), p2.getId(), c2.getId());

        List nodes = new ArrayList();
        nodes.add(c1);
        PluginExNodeProperties plugin = new PluginExNodeProperties(null, nodes, target, model);
        // Picks whichever of index 0 or 1 is not selected, so the node type always changes.
        plugin.jComboBoxNodeType.setSelectedIndex(plugin.jComboBoxNodeType.getSelectedIndex() == 0 ? 1 : 0);
        plugin.applyButtonPressed();

        assertEquals(1, model.getMessagePassingLinks().size());
        // The one link left in the container is C2's, so the link into C1 is the one that went.
        assertEquals(c2.getId(), mpl.getLinks().get(0).getChildExtendedNodeId());
    }
}
