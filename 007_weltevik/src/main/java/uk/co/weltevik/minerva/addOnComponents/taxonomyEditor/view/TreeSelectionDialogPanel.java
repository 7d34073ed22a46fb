/*
 * Wraps the controller's selection tree in a panel with a prompt above it and Select Parent,
 * Select Sibling and Cancel buttons below. The two select buttons hand the tree's current node to
 * the controller, or show a message when no node is selected; Cancel leaves closing the dialog to
 * the controller. The panel keeps no state of its own: the tree and every choice made belong to
 * the controller.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.TreeItemSelectionDialogController;

/**
 * Content of the tree item selection dialog: the controller's tree, in which the user selects the
 * node to become the parent (or sibling) of the node being placed.
 */
public class TreeSelectionDialogPanel extends JPanel {

    public TreeSelectionDialogPanel(final TreeItemSelectionDialogController controller) {
        super(new BorderLayout(5, 5));
        final JTree tree = controller.getSelectionTree();
        // The node being placed is joined into the prompt by string concatenation, so its toString
        // is shown, or "null" when the controller has none.
        add(new JLabel("Select the node to place " + controller.getSelectedChildTreeNode() + " under, or beside."), BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        JButton parentButton = new JButton("Select Parent");
        JButton siblingButton = new JButton("Select Sibling");
        JButton cancelButton = new JButton("Cancel");
        parentButton.addActionListener(e -> {
            // getLastSelectedPathComponent is null when nothing is selected, so nothing reaches
            // the controller until the user picks a node.
            if (tree.getLastSelectedPathComponent() == null) {
                // Inside the lambda this is still the panel, so the message is placed over the
                // dialog's window.
                JOptionPane.showMessageDialog(this, "Please select a node.");
            } else {
                controller.setSelectedParentTreeNode(tree.getLastSelectedPathComponent());
            }
        });
        siblingButton.addActionListener(e -> {
            if (tree.getLastSelectedPathComponent() == null) {
                JOptionPane.showMessageDialog(this, "Please select a node.");
            } else {
                controller.setSelectedSiblingTreeNode(tree.getLastSelectedPathComponent());
            }
        });
        cancelButton.addActionListener(e -> controller.disposeDialog());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(parentButton);
        buttons.add(siblingButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
    }
}
