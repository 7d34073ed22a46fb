/*
 * A modal dialog with two pages. The first page has four combo boxes: report name, filter
 * category, scenario and kind of item. Next selects the named report in the model's shared
 * ReportDocument, adding it with a category filter if no report of that name exists. For Table,
 * RiskGraph and SensitivityAnalysis, Next then builds a designer page into the designer field, and
 * Finish reads that page. For other kinds, Next goes straight to finishAction. finishAction turns
 * the choices into a ReportDataItem, passes it to addRealisedReport and disposes the dialog.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs.RiskGraphConfiguration;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.SensitivityAnalysis.SensitivityAnalysisDesigner;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TableReport.TableDesigner;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandlingException;

/**
 * The report designer, a modal dialog. On its first page the user picks a report (or names a new
 * one, filtered on a category of a taxonomy tree), a scenario and the kind of report item; the next
 * page is the designer of that kind (tables, risk graphs, sensitivity analysis; bar charts and tree
 * maps show the report's own queries and have none). Finish stores the item in the model's report
 * document as its current report, for the dashboard to show; closing the dialog otherwise leaves
 * no current report.
 */
public class ReportDesignerContainer extends JDialog implements ActionListener {

    /** A category of a taxonomy tree, by their ids. */
    private record Category(String tree, String category, String label) {
        /**
         * The combo box shows each category by its label, so this is the text the user sees.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private final Model model;
    private final ReportDocument reportDocument;
    private final JComboBox jComboBoxReport = new JComboBox();
    private final JComboBox jComboBoxCategory = new JComboBox();
    private final JComboBox jComboBoxScenario;
    private final JComboBox jComboBoxReportType = new JComboBox(ReportType.values());
    private final JButton jButtonNext = new JButton("Next");
    private final JButton jButtonFinish = new JButton("Finish");
    private final JButton jButtonCancel = new JButton("Cancel");
    /** The designer page of the chosen kind of item, or null for a kind without one. */
    private RiskReportGUIPanel designer;

    public ReportDesignerContainer(Model model) {
        // No owner frame and modal, so the setVisible call that ends the constructor blocks until
        // the dialog is disposed.
        super((Frame) null, "Report Designer", true);
        this.model = model;
        this.reportDocument = model.getReportDocument();
        jComboBoxScenario = new JComboBox(model.getScenarioList().getScenarios().toArray());
        // The box is made editable next, so a typed name that matches no entry reaches nextAction
        // and starts a new report.
        for (Object[] report : reportDocument.getReportList()) jComboBoxReport.addItem(report[0]);
        jComboBoxReport.setEditable(true);
        // Categories are listed tree by tree, in document order.
        for (Category category : getTaxonomyCategories(model.getTaxonomyParser())) jComboBoxCategory.addItem(category);
        jButtonNext.addActionListener(this);
        jButtonFinish.addActionListener(this);
        jButtonCancel.addActionListener(this);

        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 10));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Report"));
        fields.add(jComboBoxReport);
        fields.add(new JLabel("Filter category (new report)"));
        fields.add(jComboBoxCategory);
        fields.add(new JLabel("Scenario"));
        fields.add(jComboBoxScenario);
        fields.add(new JLabel("Report item"));
        fields.add(jComboBoxReportType);
        // The first page moves forward with Next; Cancel sits on every page.
        showPage(fields, jButtonNext);
        setLocationRelativeTo(null);
        // Because the dialog is modal, this returns only after Finish, Cancel or closing the
        // window has disposed it.
        setVisible(true);
    }

    /** The categories under each tree of the taxonomy. */
    private static List<Category> getTaxonomyCategories(TaxonomyDocument taxonomy) {
        List<Category> categories = new ArrayList<Category>();
        // getElementsByTagName searches all descendants, so categories nested at any depth are
        // included. If trees are nested, a category under an inner tree is listed once for each
        // enclosing tree.
        NodeList trees = taxonomy.dom.getElementsByTagName(TaxonomyDocument.TREE_TAG);
        for (int i = 0; i < trees.getLength(); i++) {
            Element tree = (Element) trees.item(i);
            NodeList treeCategories = tree.getElementsByTagName(TaxonomyDocument.CATEGORY_TAG);
            for (int j = 0; j < treeCategories.getLength(); j++) {
                Element category = (Element) treeCategories.item(j);
                // The label joins the two names, so a tree named "Risks" with a category "Fire"
                // shows as "Risks / Fire".
                categories.add(new Category(tree.getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_ID), category.getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_ID),
                        tree.getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_NAME) + " / " + category.getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_NAME)));
            }
        }
        return categories;
    }

    /**
     * The whole content pane is rebuilt on each page change, and pack resizes the dialog to fit
     * the new page. Adding the shared Cancel button here moves it out of the previous page's
     * button row.
     */
    private void showPage(JPanel page, JButton forward) {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(forward);
        buttons.add(jButtonCancel);
        JPanel content = new JPanel(new BorderLayout());
        content.add(page, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by identity, since all three share this listener.
        if (e.getSource() == jButtonNext) {
            nextAction();
        } else if (e.getSource() == jButtonFinish) {
            finishAction();
        } else if (e.getSource() == jButtonCancel) {
            dispose();
        }
    }

    /** Selects (or adds) the report and opens the designer page of the chosen kind of item. */
    private void nextAction() {
        String reportName = (String) jComboBoxReport.getSelectedItem();
        Scenario scenario = (Scenario) jComboBoxScenario.getSelectedItem();
        // Blank or whitespace-only names are rejected before anything in the report document
        // changes.
        if (reportName == null || reportName.trim().isEmpty() || scenario == null) {
            JOptionPane.showMessageDialog(this, "Please choose a report and a scenario.", "Report Designer", JOptionPane.ERROR_MESSAGE);
            return;
        }
        reportDocument.setSelectedReport(reportName);
        // A null selection after setSelectedReport is taken to mean that no report of that name
        // exists yet.
        if (reportDocument.getSelectedReport() == null) {
            Category category = (Category) jComboBoxCategory.getSelectedItem();
            if (category == null) {
                JOptionPane.showMessageDialog(this, "A new report needs a taxonomy category to filter on.", "Report Designer", JOptionPane.ERROR_MESSAGE);
                return;
            }
            reportDocument.addReport(reportName);
            // The filter gets the category's label, its tree id and its category id.
            reportDocument.addFilter(category.label(), category.tree(), category.category());
        }
        // BarChart and TreeMap have no case, so they reach default and finish at once with no
        // designer page.
        switch ((ReportType) jComboBoxReportType.getSelectedItem()) {
            case Table -> designer = new TableDesigner(model, scenario);
            case RiskGraph -> designer = new RiskGraphConfiguration(model, scenario);
            case SensitivityAnalysis -> {
                try {
                    designer = new SensitivityAnalysisDesigner(model, scenario, this);
                } catch (FileHandlingException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Report Designer", JOptionPane.ERROR_MESSAGE);
                    // The dialog stays on the first page, so the user can choose again.
                    return;
                }
            }
            default -> {
                finishAction();
                return;
            }
        }
        // The dialog takes the designer page's title before showing that page with Finish.
        setTitle(designer.getTitle());
        showPage(designer, jButtonFinish);
    }

    /** Makes the report item from the choices and stores it as the current report. */
    private void finishAction() {
        ReportDataItem item = new ReportDataItem();
        item.reportName = reportDocument.getSelectedReportName();
        item.reportType = jComboBoxReportType.getSelectedItem().toString();
        // The scenario is stored as its index in the combo box, which follows the order of the
        // model's scenario list.
        item.scenarioID = jComboBoxScenario.getSelectedIndex();
        item.enabled = "true";
        if (designer instanceof RiskGraphConfiguration) {
            item.riskGraphSettings = ((RiskGraphConfiguration) designer).getRiskGraphSettings();
        } else if (designer instanceof SensitivityAnalysisDesigner) {
            SensitivityAnalysisDesigner saDesigner = (SensitivityAnalysisDesigner) designer;
            // The analysis runs before the analyser is read, because the target and sources
            // checked below come from it.
            saDesigner.doAnalysis();
            SensitivityAnalyser analyser = saDesigner.getSensitivityAnalyser();
            // A setup the designer refused leaves the analyser without a target
            if (analyser.getTarget() == null) return;
            item.outputHeatMap = saDesigner.isOutputHeatMapSelected();
            item.outputTornado = saDesigner.isOutputTornadosSelected();
            item.sensitivityAnalysisSettings = analyser.settings;
            // Each node is stored as a pair: the network's id first, then the node's id.
            item.sensitivityTarget = new int[] { analyser.getTarget().getBN().getId(), analyser.getTarget().getNode().getId() };
            item.sensitivitySources = new ArrayList<int[]>();
            for (Object source : analyser.getSources()) {
                NodeBNPair pair = (NodeBNPair) source;
                item.sensitivitySources.add(new int[] { pair.getBN().getId(), pair.getNode().getId() });
            }
            // The designer is disposed only after its settings have been copied into the item.
            saDesigner.dispose();
        }
        reportDocument.addRealisedReport(item);
        // Closing the dialog lets the modal setVisible call in the constructor return.
        dispose();
    }
}
