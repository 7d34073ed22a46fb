/*
 * Modal dialog that edits one XmlGenMainFrame.XGDSParameter. setParameter copies the parameter's
 * state into the widgets; OK writes the widgets back and hides the dialog, and Cancel hides it
 * without writing. A parameter is a plain value, a reference to one of the owner's structure
 * queries, or a summary statistic from a fixed list. The checkbox handlers keep the last two apart
 * and enable only the controls that fit the chosen kind. Widgets are built lazily by getters on
 * first use, so code reaches them through those getters, and setParameter must be called before OK
 * is pressed.
 */
package uk.co.weltevik.minervaapps.xmlgenerator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ParameterEntryDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Display names of summary statistics. Index i here pairs with index i of xml_marginal_types,
     * and a parameter stores that shared index as its result.
     */
    public static Vector marginal_types = new Vector();
    
    /**
     * XML names parallel to marginal_types; for example, index 2 pairs Standard Deviation with sd.
     */
    public static Vector xml_marginal_types = new Vector();
    
    private XmlGenMainFrame.XGDSParameter xgdp;
    private JPanel _param_enter_panel = null;
    private JPanel _button_panel = null;
    private JButton _ok_button = null;
    private JLabel _is_reference_label = null;
    private JCheckBox _is_reference_checkbox = null;
    private JLabel _is_result_label = null;
    private JCheckBox _is_marginal_result_checkbox = null;
    private JLabel _referenced_query_label = null;
    private JLabel _marginal_result_type_label = null;
    private JComboBox _referenced_query_combobox = null;
    private JComboBox _marginal_type_combobox = null;
    private JLabel _value_label = null;
    private JTextField _value_jtextfield = null;
    private JPanel _main_content_pane = null;
    private XmlGenMainFrame _owner;
    private JButton _cancel_button = null;
    private DefaultComboBoxModel _referenced_query_model;
    
    public ParameterEntryDialog(XmlGenMainFrame owner)
    {
        super(owner);
        _owner  = owner;
        initialize();
    }
    
    
    private void initialize()
    {
        this.setSize(300, 200);
        // Because the dialog is modal, showing it blocks the caller until OK or Cancel hides it;
        // the caller can then read the edited parameter.
        this.setModal(true);
        this.setTitle("Set Parameter");
        this.setContentPane(get_main_content_pane());
    }
    
    private JPanel get_param_enter_panel()
    {
        if (_param_enter_panel == null)
        {
            // Two-column grid with labels in column 0 and controls in column 1 on rows 0 to 4.
            // weightx 1 on rows 2 to 4 lets the combo boxes and the value field take the extra
            // width.
            GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints9.gridy = 4;
            gridBagConstraints9.weightx = 1.0;
            gridBagConstraints9.gridx = 1;
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.gridx = 0;
            gridBagConstraints8.gridy = 4;
            gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
            _value_label = new JLabel();
            _value_label.setText("Value");
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints7.gridy = 3;
            gridBagConstraints7.weightx = 1.0;
            gridBagConstraints7.gridx = 1;
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints6.gridy = 2;
            gridBagConstraints6.weightx = 1.0;
            gridBagConstraints6.gridx = 1;
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 0;
            gridBagConstraints5.gridy = 3;
            gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
            _marginal_result_type_label = new JLabel();
            _marginal_result_type_label.setText("Summary Statistic");
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 0;
            gridBagConstraints4.gridy = 2;
            gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
            _referenced_query_label = new JLabel();
            _referenced_query_label.setText("Referenced Query");
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 1;
            gridBagConstraints3.gridy = 1;
            gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 1;
            gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
            _is_result_label = new JLabel();
            _is_result_label.setText("Is Summary Statistic");
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            _is_reference_label = new JLabel();
            _is_reference_label.setText("Is Reference");
            _param_enter_panel = new JPanel();
            _param_enter_panel.setBorder(new EmptyBorder(5, 5, 5, 5));
            _param_enter_panel.setLayout(new GridBagLayout());
            _param_enter_panel.add(_is_reference_label, gridBagConstraints);
            _param_enter_panel.add(get_is_reference_checkbox(), gridBagConstraints1);
            _param_enter_panel.add(_is_result_label, gridBagConstraints2);
            _param_enter_panel.add(get_is_marginal_result_checkbox(), gridBagConstraints3);
            _param_enter_panel.add(_referenced_query_label, gridBagConstraints4);
            _param_enter_panel.add(_marginal_result_type_label, gridBagConstraints5);
            _param_enter_panel.add(get_referenced_query_combobox(), gridBagConstraints6);
            _param_enter_panel.add(get_marginal_type_combobox(), gridBagConstraints7);
            _param_enter_panel.add(_value_label, gridBagConstraints8);
            _param_enter_panel.add(get_value_jtextfield(), gridBagConstraints9);
        }
        return _param_enter_panel;
    }
    private JPanel get_button_panel()
    {
        if (_button_panel == null)
        {
            _button_panel = new JPanel();
            _button_panel.setLayout(new FlowLayout());
            _button_panel.add(getOkButton(), null);
            _button_panel.add(get_cancel_button(), null);
        }
        return _button_panel;
    }
    private JButton getOkButton()
    {
        if (_ok_button == null)
        {
            _ok_button = new JButton();
            _ok_button.setText("OK");
            _ok_button.addActionListener(this);
        }
        return _ok_button;
    }
    
    
    private JCheckBox get_is_reference_checkbox()
    {
        if (_is_reference_checkbox == null)
        {
            _is_reference_checkbox = new JCheckBox();
            _is_reference_checkbox.addActionListener(this);
        }
        return _is_reference_checkbox;
    }
    
    private JCheckBox get_is_marginal_result_checkbox()
    {
        if (_is_marginal_result_checkbox == null)
        {
            _is_marginal_result_checkbox = new JCheckBox();
            
            _is_marginal_result_checkbox.addActionListener(this);
        }
        return _is_marginal_result_checkbox;
    }
    private JComboBox get_referenced_query_combobox()
    {
        if (_referenced_query_combobox == null)
        {
            _referenced_query_combobox = new JComboBox(getReferencedQueryModel());
            // Starts disabled; it is enabled only while the parameter is a reference.
            _referenced_query_combobox.setEnabled(false);
            
        }
        
        return _referenced_query_combobox;
    }
    
    private DefaultComboBoxModel getReferencedQueryModel()
    {
        if (_referenced_query_model == null)
        {
            // Size and element lookups read the owner's query list on every call, so the combobox
            // shows the current queries without being refilled. JComboBox.setSelectedIndex
            // resolves indices through this getElementAt.
            _referenced_query_model = new DefaultComboBoxModel()
            {   
                public int getSize()
                {
                    return _owner.getAllStructureQueries().size();
                }
                
                
                public Object getElementAt(int index)
                {
                    return _owner.getAllStructureQueries().get(index);
                }
            };
        }
        return _referenced_query_model;
    }
    
    private JComboBox get_marginal_type_combobox()
    {
        if (_marginal_type_combobox == null)
        {
            // Runs when this dialog first builds the combobox, and appends to both vectors in the
            // same order so their indices line up.
            marginal_types.add("Mean");
            xml_marginal_types.add("mean");
            marginal_types.add("Variance");
            xml_marginal_types.add("variance");
            marginal_types.add("Standard Deviation");
            xml_marginal_types.add("sd");
            marginal_types.add("Lower Percentile");
            xml_marginal_types.add("lowerPercentile");
            marginal_types.add("Upper Percentile");
            xml_marginal_types.add("upperPercentile");
            
            _marginal_type_combobox = new JComboBox(marginal_types);
            _marginal_type_combobox.setEnabled(false);
        }
        return _marginal_type_combobox;
    }
    
    private JTextField get_value_jtextfield()
    {
        if (_value_jtextfield == null)
        {
            _value_jtextfield = new JTextField();
            // Placeholder text; setParameter replaces it.
            _value_jtextfield.setText("Enter Value Here");
        }
        return _value_jtextfield;
    }
    
    
    
      
    /**
     * This method initializes _main_content_pane    
     *  
     * @return javax.swing.JPanel    
     */    
    private JPanel get_main_content_pane()
    {
        if (_main_content_pane == null)
        {
            _main_content_pane = new JPanel();
            _main_content_pane.setLayout(new BorderLayout());
            _main_content_pane.add(get_button_panel(), BorderLayout.SOUTH);
            _main_content_pane.add(get_param_enter_panel(), BorderLayout.CENTER);
        }
        return _main_content_pane;
    }
    
    public void setParameter(XmlGenMainFrame.XGDSParameter xp)
    {
        xgdp = xp;
        
        get_is_reference_checkbox().setSelected(xgdp.isReference());
        // A null actual value shows as an empty field.
        get_value_jtextfield().setText(xgdp.getActualValue() == null ? "" : xgdp.getActualValue());
        get_is_marginal_result_checkbox().setSelected(xgdp.isResult());
        
        
        
        
        if (xgdp.isReference())
        {
            XmlGenMainFrame.XGDSStructureQuery xq = xgdp.getAssociatedQuery();
            // indexOf gives -1 when the query is not in the owner's list, and setSelectedIndex(-1)
            // then leaves nothing selected.
            int index = _owner.getAllStructureQueries().indexOf(xq);
            get_referenced_query_combobox().setEnabled(true);
            get_referenced_query_combobox().setSelectedIndex(index);
            get_value_jtextfield().setEnabled(false);
        }
        else 
        {
            get_referenced_query_combobox().setEnabled(false);
            get_referenced_query_combobox().setSelectedIndex(-1);
        }
        
        if (xgdp.isResult())
        {
            get_marginal_type_combobox().setEnabled(true);
            // The stored result is an index into marginal_types; for example, 1 selects Variance.
            get_marginal_type_combobox().setSelectedIndex(xgdp.getResult());
            get_value_jtextfield().setEnabled(false);
        }
        else 
        {
            get_marginal_type_combobox().setEnabled(false);
            get_marginal_type_combobox().setSelectedIndex(-1);
        }
        
        // Only a plain value, neither reference nor statistic, keeps the value field editable,
        // because the branches above disabled it in the other cases.
        if (!xgdp.isResult() && !xgdp.isReference()) get_value_jtextfield().setEnabled(true);
        
        // Runs last so it overrides the earlier enabling. Under a STRUCTURE parent the statistic
        // combobox and checkbox are turned off, though the checkbox keeps its ticked state.
        if (xgdp.getParent().getType() == XmlGenMainFrame.STRUCTURE)
            {
            get_marginal_type_combobox().setEnabled(false);
            get_marginal_type_combobox().setSelectedIndex(-1);
            get_is_marginal_result_checkbox().setEnabled(false);
            }
        else 
            {
            if (xgdp.isResult()) get_marginal_type_combobox().setEnabled(true);
            get_is_marginal_result_checkbox().setEnabled(true);
            }
    }
    
    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == getOkButton())
        {
            xgdp.setIsReference(get_is_reference_checkbox().isSelected());
            xgdp.setIsResult(get_is_marginal_result_checkbox().isSelected());
            
            // Detaches the parameter from its previous query first, so choosing another query
            // moves it there instead of listing it under both.
            if (xgdp.getAssociatedQuery() != null)
            {
                xgdp.getAssociatedQuery().getReferencedList().remove(xgdp);
                xgdp.setAssociatedQuery(null);
            }
            
            // If the box is ticked but no query is selected, the reference flag is still saved but
            // no query is attached.
            if (get_is_reference_checkbox().isSelected() && get_referenced_query_combobox().getSelectedIndex() != -1)
            {
                 XmlGenMainFrame.XGDSStructureQuery xsq = (XmlGenMainFrame.XGDSStructureQuery)getReferencedQueryModel().getElementAt(get_referenced_query_combobox().getSelectedIndex());
                
                // The contains check stops the same parameter being listed twice.
                if (!xsq.getReferencedList().contains(xgdp)) xsq.getReferencedList().add(xgdp);
                
                xgdp.setAssociatedQuery(xsq);
            }
            
            if (get_is_marginal_result_checkbox().isSelected())
            {
                // Stores the combobox index, or -1 if nothing is selected; an unticked box also
                // stores -1.
                xgdp.setResult(get_marginal_type_combobox().getSelectedIndex());
            }
            else
            {
                xgdp.setResult(-1);
            }
            
            String val = get_value_jtextfield().getText();
            // Blank or whitespace-only text is saved as 1, so three spaces become 1; any other
            // text is stored as typed, without trimming.
            if (val.trim().length() == 0) xgdp.setActualValue("1");
            else xgdp.setActualValue(val);
            
            
            
            setVisible(false);
        }
        else if (event.getSource() == get_is_reference_checkbox())
        {
            if (get_is_reference_checkbox().isSelected())
            {
                // Reference mode needs at least one query. With none, the tick is undone and the
                // value field stays usable.
                if (getReferencedQueryModel().getSize() > 0) 
                {
                    get_referenced_query_combobox().setEnabled(true);
                    // setSelected fires no action event, so the statistic checkbox's branch does
                    // not run; its combobox is disabled here directly instead.
                    get_marginal_type_combobox().setEnabled(false);
                    get_is_marginal_result_checkbox().setSelected(false);
                    get_value_jtextfield().setEnabled(false);
                }
                else 
                {
                    get_is_reference_checkbox().setSelected(false);
                    get_value_jtextfield().setEnabled(true);
                }
            }
            else 
            { 
                // Unticking disables the query combobox but leaves its selection; OK ignores that
                // selection while the box is unticked.
                get_referenced_query_combobox().setEnabled(false);
                get_value_jtextfield().setEnabled(true);
            }
        }
        else if (event.getSource() == get_is_marginal_result_checkbox())
        {
            if (get_is_marginal_result_checkbox().isSelected())
            {
                get_marginal_type_combobox().setEnabled(true);
                get_referenced_query_combobox().setEnabled(false);
                // Unticks the reference box and disables its combobox, keeping reference and
                // statistic apart.
                get_is_reference_checkbox().setSelected(false);
                get_value_jtextfield().setEnabled(false);
            }
            else 
            {
                get_marginal_type_combobox().setEnabled(false);
                get_value_jtextfield().setEnabled(true);
            }
        }
        else if (event.getSource() == get_cancel_button())
        {
            // Hides without writing anything back, so the parameter keeps its earlier state.
            setVisible(false);
        }
    }
    
    /**
     * This method initializes _cancel_button 
     *  
     * @return javax.swing.JButton 
     */
    private JButton get_cancel_button()
    {
        if (_cancel_button == null)
        {
            _cancel_button = new JButton();
            _cancel_button.setText("Cancel");
            // Shares actionPerformed with the other controls; the handler matches this button by
            // event source.
            _cancel_button.addActionListener(this);
        }
        return _cancel_button;
    }
}
