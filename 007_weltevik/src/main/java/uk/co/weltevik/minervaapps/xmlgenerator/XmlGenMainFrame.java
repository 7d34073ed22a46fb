/*
 * Runs an editor in which the user builds a tree of meta data types and a list of queries, each
 * with a list of parameters, and then exports them all as XML. Every button reports to
 * actionPerformed, which works out from the event source what to do. The parameter list is a copy
 * of the selected query's parameters, rebuilt by showParameters each time the selection changes or
 * a parameter is added. The add panel edits the node held in editedNode and is disabled whenever
 * that is null. writeXML walks the type tree recursively, then writes the queries and their
 * parameters in list order.
 */
package uk.co.weltevik.minervaapps.xmlgenerator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * The XML generator: the user builds a tree of meta data types, and queries on them: structure
 * queries, each selecting the items of a meta data type, and result queries, reading summary
 * statistics of results. A query's parameters hold a value, the result of a structure query or
 * (in result queries) a summary statistic. Save XML writes the types and queries as an XML
 * document.
 */
public class XmlGenMainFrame extends JFrame implements ActionListener {

    /** Query types. */
    public static final int STRUCTURE = 0, RESULT = 1;

    /** A query of the generated document, with its parameters. */
    public static class XGDSQuery {
        private final String name;
        private final int type;
        /**
         * The list is handed out as it is, so callers add parameters straight into the query.
         */
        private final List<XGDSParameter> parameters = new ArrayList<XGDSParameter>();

        public XGDSQuery(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public List<XGDSParameter> getParameters() {
            return parameters;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A query selecting the items of a meta data type; it lists the parameters that take its result. */
    public static class XGDSStructureQuery extends XGDSQuery {
        /**
         * writeXML reads this field directly to name the type the query selects.
         */
        private final MDTypeTreeNode metaDataType;
        private final List<XGDSParameter> referencedList = new ArrayList<XGDSParameter>();

        public XGDSStructureQuery(String name, MDTypeTreeNode metaDataType) {
            super(name, STRUCTURE);
            this.metaDataType = metaDataType;
        }

        public List<XGDSParameter> getReferencedList() {
            return referencedList;
        }
    }

    /** A parameter of a query: a value, a reference to a structure query, or a summary statistic (by index). */
    public static class XGDSParameter {
        private final String name;
        private final XGDSQuery parent;
        private boolean reference, isResult;
        /**
         * -1 means no statistic has been chosen; any other value is an index into the dialog's
         * statistic lists.
         */
        private int result = -1;
        private String actualValue;
        private XGDSStructureQuery associatedQuery;

        public XGDSParameter(String name, XGDSQuery parent) {
            this.name = name;
            this.parent = parent;
        }

        public XGDSQuery getParent() { return parent; }
        public boolean isReference() { return reference; }
        public void setIsReference(boolean reference) { this.reference = reference; }
        public boolean isResult() { return isResult; }
        public void setIsResult(boolean isResult) { this.isResult = isResult; }
        public int getResult() { return result; }
        public void setResult(int result) { this.result = result; }
        public String getActualValue() { return actualValue; }
        public void setActualValue(String actualValue) { this.actualValue = actualValue; }
        public XGDSStructureQuery getAssociatedQuery() { return associatedQuery; }
        public void setAssociatedQuery(XGDSStructureQuery associatedQuery) { this.associatedQuery = associatedQuery; }

        @Override
        public String toString() {
            // Shows, in this order of precedence, a referenced query, then a chosen statistic,
            // then the literal value; writeXML uses the same order. A result parameter "p" with
            // result 2 shows as "p = " followed by entry 2 of marginal_types.
            if (associatedQuery != null) return name + " = result of " + associatedQuery;
            if (isResult && result >= 0) return name + " = " + ParameterEntryDialog.marginal_types.get(result);
            return name + " = " + actualValue;
        }
    }

    private final MetaDataTree metaDataTree = new MetaDataTree(new MDTypeTreeNode("Meta Data Types", ""), this);
    private final JTextField nameField = new JTextField(20);
    private final JTextField descriptionField = new JTextField(20);
    private final JButton applyButton = new JButton("Apply");
    private final DefaultListModel<XGDSQuery> queries = new DefaultListModel<XGDSQuery>();
    private final JList<XGDSQuery> queryList = new JList<XGDSQuery>(queries);
    private final DefaultListModel<XGDSParameter> parameters = new DefaultListModel<XGDSParameter>();
    private final JList<XGDSParameter> parameterList = new JList<XGDSParameter>(parameters);
    private final JButton structureQueryButton = new JButton("New Structure Query");
    private final JButton resultQueryButton = new JButton("New Result Query");
    private final JButton addParameterButton = new JButton("Add Parameter");
    private final JButton editParameterButton = new JButton("Edit Parameter");
    private final JButton saveButton = new JButton("Save XML");
    /** The meta data type shown in the add panel. */
    private MDTypeTreeNode editedNode;
    /** The one parameter dialog: each new one would add the statistics to its static lists again. */
    private final ParameterEntryDialog parameterDialog = new ParameterEntryDialog(this);

    public XmlGenMainFrame() {
        super("XML Generator");
        JPanel addPanel = new JPanel(new GridLayout(0, 2, 5, 5));
        addPanel.add(new JLabel("Meta data type"));
        addPanel.add(nameField);
        addPanel.add(new JLabel("Description"));
        addPanel.add(descriptionField);
        addPanel.add(new JLabel());
        addPanel.add(applyButton);
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(metaDataTree), BorderLayout.CENTER);
        left.add(addPanel, BorderLayout.SOUTH);

        JPanel lists = new JPanel(new GridLayout(2, 1));
        lists.add(new JScrollPane(queryList));
        lists.add(new JScrollPane(parameterList));
        JPanel buttons = new JPanel();
        // The Apply button gets the listener too, but it stays in the add panel, because a
        // component can have only one parent and adding it to this row would take it out of that
        // panel.
        for (JButton b : new JButton[] { structureQueryButton, resultQueryButton, addParameterButton, editParameterButton, saveButton, applyButton }) {
            b.addActionListener(this);
            if (b != applyButton) buttons.add(b);
        }
        JPanel right = new JPanel(new BorderLayout());
        right.add(lists, BorderLayout.CENTER);
        right.add(buttons, BorderLayout.SOUTH);
        // Any change in the query selection rebuilds the parameter list to match.
        queryList.addListSelectionListener(e -> showParameters());

        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right));
        // Starts disabled with no edited node, so Apply does nothing until a type is chosen.
        disableMetaDataAddPanel();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Builds a new list on each call, holding only the structure queries, in the order they appear
     * in the query list.
     */
    public List<XGDSStructureQuery> getAllStructureQueries() {
        List<XGDSStructureQuery> structureQueries = new ArrayList<XGDSStructureQuery>();
        for (int i = 0; i < queries.size(); i++) {
            if (queries.get(i) instanceof XGDSStructureQuery) structureQueries.add((XGDSStructureQuery) queries.get(i));
        }
        return structureQueries;
    }

    /** Shows the meta data type in the add panel for editing. */
    public void enableMetaDataAddPanel(MDTypeTreeNode node) {
        editedNode = node;
        nameField.setText(node.getName());
        descriptionField.setText(node.getDescription());
        for (java.awt.Component c : new java.awt.Component[] { nameField, descriptionField, applyButton }) c.setEnabled(true);
    }

    public void disableMetaDataAddPanel() {
        editedNode = null;
        nameField.setText("");
        descriptionField.setText("");
        for (java.awt.Component c : new java.awt.Component[] { nameField, descriptionField, applyButton }) c.setEnabled(false);
    }

    private void showParameters() {
        parameters.clear();
        // Copies the selected query's parameters into the list model; later changes to the query
        // show up only when this runs again.
        if (queryList.getSelectedValue() != null) parameters.addAll(queryList.getSelectedValue().getParameters());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The editedNode check stops Apply from acting after the panel has been disabled;
        // nodeChanged makes the tree redraw the node under its new name.
        if (e.getSource() == applyButton && editedNode != null) {
            editedNode.setName(nameField.getText());
            editedNode.setDescription(descriptionField.getText());
            metaDataTree.getTreeModel().nodeChanged(editedNode);
        } else if (e.getSource() == structureQueryButton) {
            // A structure query needs a type selected in the tree; with none selected, or when the
            // dialog is cancelled, name stays null and nothing is added. An empty name is still
            // accepted.
            MDTypeTreeNode type = metaDataTree.getLastSelectedNode();
            String name = type == null ? null : JOptionPane.showInputDialog(this, "Name of the query on " + type.getName());
            if (name != null) queries.addElement(new XGDSStructureQuery(name, type));
        } else if (e.getSource() == resultQueryButton) {
            String name = JOptionPane.showInputDialog(this, "Name of the result query");
            if (name != null) queries.addElement(new XGDSQuery(name, RESULT));
        } else if (e.getSource() == addParameterButton && queryList.getSelectedValue() != null) {
            String name = JOptionPane.showInputDialog(this, "Name of the parameter");
            // The new parameter records the selected query as its parent, and the list is rebuilt
            // afterwards because it holds only a copy.
            if (name != null) queryList.getSelectedValue().getParameters().add(new XGDSParameter(name, queryList.getSelectedValue()));
            showParameters();
        } else if (e.getSource() == editParameterButton && parameterList.getSelectedValue() != null) {
            // The single shared dialog is pointed at the selected parameter; the list is repainted
            // afterwards so the parameter's text is drawn again.
            parameterDialog.setParameter(parameterList.getSelectedValue());
            parameterDialog.setVisible(true);
            parameterList.repaint();
        } else if (e.getSource() == saveButton) {
            JFileChooser chooser = new JFileChooser();
            // The file is written only when the user approves the save dialog.
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) writeXML(chooser.getSelectedFile().getPath());
        }
    }

    /** Writes the meta data types and the queries, with their parameters, to the file. */
    public void writeXML(String fileName) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("xmlgen");
        addMetaDataType(root, metaDataTree.getRoot());
        for (int i = 0; i < queries.size(); i++) {
            XGDSQuery query = queries.get(i);
            // The query's name comes from toString, and its type is written as "structure" or
            // "result".
            Element q = root.addElement("query").addAttribute("name", query.toString()).addAttribute("type", query.getType() == STRUCTURE ? "structure" : "result");
            if (query instanceof XGDSStructureQuery) q.addAttribute("metadata_type", ((XGDSStructureQuery) query).metaDataType.getName());
            for (XGDSParameter p : query.getParameters()) {
                Element pe = q.addElement("parameter").addAttribute("name", p.name);
                // Follows the same precedence as XGDSParameter.toString; a statistic is written
                // from xml_marginal_types at the same index that marginal_types uses for display.
                if (p.getAssociatedQuery() != null) pe.addAttribute("reference", p.getAssociatedQuery().toString());
                else if (p.isResult() && p.getResult() >= 0) pe.addAttribute("statistic", (String) ParameterEntryDialog.xml_marginal_types.get(p.getResult()));
                else pe.addAttribute("value", p.getActualValue());
            }
        }
        XMLUtilities.writeDocumentToFile(document, fileName);
    }

    private void addMetaDataType(Element parent, MDTypeTreeNode node) {
        // Writes the root node "Meta Data Types" as the outermost element and nests each child's
        // element inside its parent's, depth first, so the XML nesting mirrors the tree; every
        // child must be an MDTypeTreeNode for the cast to hold.
        Element e = parent.addElement("metadata_type").addAttribute("name", node.getName()).addAttribute("description", node.getDescription());
        for (Enumeration children = node.children(); children.hasMoreElements();) addMetaDataType(e, (MDTypeTreeNode) children.nextElement());
    }

    public static void main(String[] args) {
        // The frame is created and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> new XmlGenMainFrame().setVisible(true));
    }
}
