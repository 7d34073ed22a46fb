/*
 * Builds one page of a generic dialog for editing how one or more canvas labels draw their text:
 * the text itself, font size, text colour, clipping, the gap between text and border, and
 * horizontal and vertical alignment. The constructor stores the label list and canvas, lays out
 * the controls in jbInit, loads their values from the first label in configureForObject, then
 * calls saveConfig. applyButtonPressed walks every label and writes only the controls that
 * hasChanged reports, then asks the canvas to resize. resizeContents repeats jbInit's layout
 * arithmetic. Text colour is picked in a modal colour chooser whose OK action recolours a swatch,
 * and the swatch's background is what gets applied.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;

// plugin for label text appearance attributes...
public class PluginCLApperance extends GenericDialogPluginGC
{

    /**
     * Holds the labels being edited, each cast to CanvassLabel on access. The first element
     * supplies the values shown, while apply writes to every element.
     */
    List canvassLabels = new ArrayList();

    /**
     * Must be non-null before jbInit runs, because jbInit reads its colour chooser; apply later
     * calls its resizeContents.
     */
    DiagramCanvas connDC = null;

    /**
     * Assigned only after the two-argument constructor has returned, so it is still false while
     * jbInit and configureForObject run.
     */
    boolean groupSelected = false;

    JLabel jLabelText = new JLabel("Text: " + DOTTEDBUFFER);
    JTextArea jTextAreaText = new JTextArea();
    JScrollPane jScrollPaneBody = new JScrollPane(jTextAreaText,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    JLabel jlabelFontSize = new JLabel("Font Size " + DOTTEDBUFFER);
    JTextField jTextFieldFontSize = new JTextField();

    JLabel jLabelTextColour = new JLabel("Text Colour " + DOTTEDBUFFER);
    /**
     * A JLabel used as a colour swatch: its background is the chosen text colour, and apply reads
     * the colour back from there.
     */
    JLabel jButtonTextColour = new JLabel();

    JLabel jLabelClipText = new JLabel("Clip Text in Bounding Shape "
            + DOTTEDBUFFER);
    JCheckBox jToggleButtonClipText = new JCheckBox();

    JLabel jLabelTextBuffer = new JLabel("Buffer between Text and Border "
            + DOTTEDBUFFER);
    JTextField jTextFieldTextBuffer = new JTextField();

    JLabel jLabelHozAlgin = new JLabel("Horizontal Text Alignment "
            + DOTTEDBUFFER);
    /**
     * Item order matters: the selected index plus one is the horizontal justification value sent
     * to the labels.
     */
    JComboBox jComboBoxHozAlgin = new JComboBox();

    JLabel jLabelVertAlgin = new JLabel("Vertical Text Alignment "
            + DOTTEDBUFFER);
    /**
     * Item order matters: indices 0, 1 and 2 are translated to justification values 4, 2 and 5 in
     * apply and back in configureForObject.
     */
    JComboBox jComboBoxVertAlgin = new JComboBox();

    // when false, the label text cannot be edited in this dialog
    boolean allowTextToBeEdited = true;

    /**
     * The order is required: jbInit reads connDC and the list size, configureForObject needs the
     * built controls, and saveConfig runs last on the loaded values. Any exception is printed and
     * swallowed, so the object is still returned.
     */
    public PluginCLApperance(List connCanvassLabels, DiagramCanvas dc)
    {
        try
        {
            connDC = dc;
            canvassLabels = connCanvassLabels;

            // The icon is looked up as a resource relative to PluginCOApperance's class, not this
            // class.
            icon = new ImageIcon(PluginCOApperance.class
                    .getResource("images/textedit.gif"));
            rollOverIcon = new ImageIcon(PluginCOApperance.class
                    .getResource("images/textedit.gif"));
            jbInit();
            setTitle("Text Format");
            configureForObject();
            saveConfig();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public PluginCLApperance(List connCanvassObjects, DiagramCanvas dc,
            boolean groupSelection)
    {
        // The delegated constructor has already built and loaded the controls before the flag is
        // set here.
        this(connCanvassObjects, dc);
        groupSelected = groupSelection;
    }

    /**
     * Places each row at the running y value nexttop, starting at 30. A row of label and small
     * control adds TOGGLE_BUTTON_SIZE + BUFFER. The text row instead ends at the scroll pane's
     * bottom plus BUFFER. For instance, if the pane ended at 90 and BUFFER were 5, the font size
     * row would start at 95.
     */
    void jbInit()
    {
        super.jbInit();
        // Reuses the canvas's shared colour chooser when it has one; otherwise whatever the
        // superclass set up stays in jColorChooser.
        if (connDC.getJColorChooser() != null)
        {
            jColorChooser = connDC.getJColorChooser();
        }

        int labelWidth = 170;
        int nexttop = 30;
        
        this.add(jLabelText);
        jLabelText.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabelText.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth,
                TEXT_HEIGHT);

        this.add(jScrollPaneBody);
        jTextAreaText.setFont(new java.awt.Font("Dialog", 0, 11));
        jTextAreaText.setForeground(Color.blue);
        jTextAreaText.setLineWrap(true);
        jTextAreaText.setWrapStyleWord(true);
        
        jScrollPaneBody.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        // The width is what remains of the panel after LABEL_WIDTH, BUFFER, LEFT_MARGIN and 10 are
        // taken off. It uses the LABEL_WIDTH constant, not the local labelWidth of 170.
        jScrollPaneBody.reshape(getRight(jLabelText) + BUFFER, nexttop,
                getPanelWidth() - (LABEL_WIDTH + BUFFER + LEFT_MARGIN + 10),
                SCROLL_HEIGHT);
        nexttop = getBottom(jScrollPaneBody) + BUFFER;

        // Applies the current flag to the text area's enabled state. The multi-label check that
        // follows runs afterwards, so it can disable the area again.
        setAllowTextToBeEdited(allowTextToBeEdited);

        // With several labels the text is neither loaded nor written back, so the text area and
        // its caption are greyed out.
        if (canvassLabels.size() > 1)
        {
        	// should probably provide a button to do a general block replace here... to be done
            jTextAreaText.setEnabled(false);
            jLabelText.setEnabled(false);
        }

        // Font Size
        this.add(jlabelFontSize);
        jlabelFontSize.setFont(new java.awt.Font("Dialog", 0, 11));
        jlabelFontSize.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
                labelWidth, TEXT_HEIGHT);

        this.add(jTextFieldFontSize);
        GUIComponent.filterTextFieldNumerically(jTextFieldFontSize,false,false);

        jTextFieldFontSize.setFont(new java.awt.Font("Dialog", 0, 11));
        jTextFieldFontSize.setForeground(Color.blue);

        jTextFieldFontSize.setBorder(BorderFactory.createLineBorder(
                GenericDialogGC.borderColour));
        jTextFieldFontSize.reshape(getRight(jlabelFontSize) + BUFFER, nexttop,
                50, TOGGLE_BUTTON_SIZE);
        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

        // Text Colour
        this.add(jLabelTextColour);
        jLabelTextColour.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabelTextColour.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
                labelWidth, TEXT_HEIGHT);

        this.add(jButtonTextColour);
        jButtonTextColour.reshape(getRight(jLabelTextColour) + BUFFER, nexttop,
                TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        // A JLabel paints its background only when opaque, so without this the swatch would not
        // show the colour.
        jButtonTextColour.setOpaque(true);

        jButtonTextColour.setBorder(BorderFactory
                .createLineBorder(java.awt.Color.black));

        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

        // Clip Text
        this.add(jLabelClipText);
        jLabelClipText.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabelClipText.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
                labelWidth, TEXT_HEIGHT);

        setUpCheckBox(this, jToggleButtonClipText);

        jToggleButtonClipText.reshape(getRight(jLabelClipText) + BUFFER,
                nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

        // Text Buffer
        this.add(jLabelTextBuffer);
        jLabelTextBuffer.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabelTextBuffer.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
                labelWidth, TEXT_HEIGHT);

        this.add(jTextFieldTextBuffer);
        GUIComponent.filterTextFieldNumerically(jTextFieldTextBuffer,false,false);

        jTextFieldTextBuffer.setFont(new java.awt.Font("Dialog", 0, 11));
        jTextFieldTextBuffer.setForeground(Color.blue);

        jTextFieldTextBuffer.setBorder(BorderFactory
                .createLineBorder(GenericDialogGC.borderColour));
        jTextFieldTextBuffer.reshape(getRight(jLabelTextBuffer) + BUFFER,
                nexttop, 50, TOGGLE_BUTTON_SIZE);
        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

        // Hoz Algin
        this.add(jLabelHozAlgin);
        jLabelHozAlgin.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabelHozAlgin.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
                labelWidth, TEXT_HEIGHT);

        this.add(jComboBoxHozAlgin);
        jComboBoxHozAlgin.setFont(new java.awt.Font("Dialog", 0, 11));
        jComboBoxHozAlgin.setForeground(Color.blue);
        jComboBoxHozAlgin.setPopupVisible(false);
        jComboBoxHozAlgin.setBorder(BorderFactory
                .createLineBorder(GenericDialogGC.borderColour));
        // Reshaped before the items are added; the width is a fixed 100 pixels.
        jComboBoxHozAlgin.reshape(getRight(jLabelHozAlgin) + BUFFER, nexttop,
                100, TOGGLE_BUTTON_SIZE);
        // Left, Centre and Right become justification values 1, 2 and 3.
        jComboBoxHozAlgin.addItem("Left");
        jComboBoxHozAlgin.addItem("Centre");
        jComboBoxHozAlgin.addItem("Right");
        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

        // Vert Algin
        this.add(jLabelVertAlgin);
        jLabelVertAlgin.setFont(new java.awt.Font("Dialog", 0, 11));
        jLabelVertAlgin.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
                labelWidth, TEXT_HEIGHT);

        this.add(jComboBoxVertAlgin);
        jComboBoxVertAlgin.setFont(new java.awt.Font("Dialog", 0, 11));
        jComboBoxVertAlgin.setForeground(Color.blue);
        jComboBoxVertAlgin.setBorder(BorderFactory
                .createLineBorder(GenericDialogGC.borderColour));
        // Uses the horizontal caption's right edge. Both captions share the same x and width, so
        // the two combos line up.
        jComboBoxVertAlgin.reshape(getRight(jLabelHozAlgin) + BUFFER, nexttop,
                100, TOGGLE_BUTTON_SIZE);
        jComboBoxVertAlgin.addItem("Top");
        jComboBoxVertAlgin.addItem("Centre");
        jComboBoxVertAlgin.addItem("Bottom");
        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

        // A JLabel has no action events, so a mouse click on the swatch opens the colour dialog.
        jButtonTextColour.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                jButtonTextColour_mouseClicked(e);
            }
        });
    }

    /**
     * Every x, y and width here must match jbInit, or controls shift when the panel is resized.
     * Nothing happens unless preResizeCodeProcessing returns true.
     */
    public void resizeContents()
    {
        // this method has to perfectly mirror jbInit to space components
        // correctly
        if (preResizeCodeProcessing())
        {
	        int labelWidth = 170;
	        int nexttop = 30;
	        jLabelText.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	
	        jScrollPaneBody.reshape(getRight(jLabelText) + BUFFER, nexttop,
	                getPanelWidth() - (LABEL_WIDTH + BUFFER + LEFT_MARGIN + 10),
	                SCROLL_HEIGHT);
	        nexttop = getBottom(jScrollPaneBody) + BUFFER;
	
	        // Font Size
	        jlabelFontSize.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	
	        jTextFieldFontSize.reshape(getRight(jlabelFontSize) + BUFFER,
	                nexttop, 50, TOGGLE_BUTTON_SIZE);
	        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
	
	        // Text Colour
	        jLabelTextColour.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	
	        jButtonTextColour.reshape(getRight(jLabelTextColour) + BUFFER,
	                nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
	        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
	
	        // Clip Text
	        jLabelClipText.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	        jToggleButtonClipText.reshape(getRight(jLabelClipText) + BUFFER,
	                nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
	        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
	
	        // Text Buffer
	        jLabelTextBuffer.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	        jTextFieldTextBuffer.reshape(getRight(jLabelTextBuffer) + BUFFER,
	                nexttop, 50, TOGGLE_BUTTON_SIZE);
	        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
	
	        // Hoz Algin
	        jLabelHozAlgin.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	        jComboBoxHozAlgin.reshape(getRight(jLabelHozAlgin) + BUFFER,
	                nexttop, 100, TOGGLE_BUTTON_SIZE);
	        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
	
	        // Vert Algin
	        jLabelVertAlgin.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
	                labelWidth, TEXT_HEIGHT);
	        jComboBoxVertAlgin.reshape(getRight(jLabelHozAlgin) + BUFFER,
	                nexttop, 100, TOGGLE_BUTTON_SIZE);
	
	        // Runs the whole layout again when postResizeProcessing asks for it, so stopping
	        // depends on that method eventually returning false.
	        if (postResizeProcessing()) resizeContents();
        }
    }

    /**
     * Loads the controls from the first label only; an empty list leaves them as they are. The
     * text is loaded only when there is exactly one label.
     */
    public void configureForObject()
    {
        if (canvassLabels.size() > 0)
        {
            CanvassLabel cl = (CanvassLabel) canvassLabels.get(0);

            if(canvassLabels.size() < 2)
            {
            	jTextAreaText.setText(cl.getLabelText());
            }
            jTextFieldFontSize.setText(new Integer(cl.getFontSize())
                    .toString());
            jButtonTextColour.setBackground(cl.getFontColor());

            jTextFieldTextBuffer.setText(new Integer(cl
                    .getBufferBetweenTextAndBorder()).toString());

            jToggleButtonClipText.setSelected(cl
                    .isClipTextOutsideOfBoundingRectangle());

            // Converts a value from 1 to 3 into an index from 0 to 2; a value of 3 selects index
            // 2, "Right". A value of 0 gives -1, which clears the selection, and larger values
            // make setSelectedIndex throw.
            jComboBoxHozAlgin.setSelectedIndex(cl.getHorizontialJustification()-1);

            int selection = 0;

            // Centre (2) maps to index 1 and bottom (5) to index 2. Any other value, including top
            // (4), leaves index 0.
            switch (cl.getVerticalJustification())
            {
                case 2:
                {
                    selection = 1;
                    break;
                }
                case 5:
                {
                    selection = 2;
                    break;
                }
                    // don't need a case for top. already = 0
            }

            jComboBoxVertAlgin.setSelectedIndex(selection);

        }
    }

    /**
     * Applies each changed control to every label in turn, then resizes the canvas once. Always
     * returns true.
     */
    protected boolean applyButtonPressed()
    {
        for (int i = 0; i < canvassLabels.size(); i++)
        {
            CanvassLabel cl = (CanvassLabel) canvassLabels.get(i);

            try
            {
                if (hasChanged(jTextFieldFontSize))
                {
                    // A blank field gives font size 10. Text that fails to parse is caught below,
                    // where the label gets 10 and the field is reset to "10".
                    int fontSize = 10;
                    GUIComponent.validateTextFieldForNumber(jTextFieldFontSize);
                    if (!jTextFieldFontSize.getText().equals(""))
                        fontSize = Integer
                                .parseInt(jTextFieldFontSize.getText());
                    cl.setFontSize(fontSize);
                }
            } catch (NumberFormatException nfe)
            {
                cl.setFontSize(10);
                jTextFieldFontSize.setText("10");
            }

            if (hasChanged(jButtonTextColour))
            {
                cl.setFontColor(jButtonTextColour.getBackground());
            }

            try
            {

                if (hasChanged(jTextFieldTextBuffer))
                {
                    // A blank field gives a buffer of 0. A negative entry such as "-3" is clamped
                    // to 0 and the field is rewritten, and unparseable text falls to the catch,
                    // which also sets 0.
                    int buffer = 0;
                    GUIComponent.validateTextFieldForNumber(jTextFieldTextBuffer);
                    if (!jTextFieldTextBuffer.getText().equals(""))
                        buffer = Integer.parseInt(jTextFieldTextBuffer.getText());

                    if(buffer < 0)
                    {
                    	buffer = 0;
                    	jTextFieldTextBuffer.setText(String.valueOf(buffer));
                    }
                    cl.setBufferBetweenTextAndBorder(buffer);
                }
            } catch (NumberFormatException nfe)
            {
                cl.setBufferBetweenTextAndBorder(0);
                jTextFieldTextBuffer.setText("0");
            }

            if (hasChanged(jToggleButtonClipText))
            {
                cl.setClipTextOutsideOfBoundingRectangle(jToggleButtonClipText
                        .isSelected());
            }

            if (hasChanged(jComboBoxHozAlgin))
            {
                // Index plus one: "Centre", at index 1, is stored as 2.
                cl.setHorizontialJustification((jComboBoxHozAlgin
                        .getSelectedIndex()+1));
            }

            if (hasChanged(jComboBoxVertAlgin))
            {
                // 4 = top, 2 = centre, 5 = bottom
                int selected = 2;
                // Index 1 (Centre) keeps the default of 2, because only indices 0 and 2 have
                // cases.
                switch (jComboBoxVertAlgin.getSelectedIndex())
                {
                    case 0:
                        selected = 4;
                        break;
                    case 2:
                        selected = 5;
                        break;
                }
                cl.setVerticalJustification(selected);
            }

            if(hasChanged(jTextAreaText))
            {
            	// Text is written only when a single label is being edited, matching the disabled
            	// text area for groups.
            	if(canvassLabels.size() < 2)
            		cl.setLabelText(jTextAreaText.getText(),false);
            }
        }
        
        // Runs after all labels are updated, so the canvas lays out the new sizes and buffers
        // once.
        connDC.resizeContents();

        return true;
    }

    /**
     * Opens a modal colour chooser. OK copies its colour to the swatch. Cancel has no listener, so
     * the swatch keeps its colour.
     */
    private void jButtonTextColour_mouseClicked(MouseEvent e)
    {
        Color c = Color.black;

        if (canvassLabels.size() > 0)
        {
            CanvassLabel firstCO = (CanvassLabel) canvassLabels.get(0);
            c = firstCO.getFontColor();
        }

        JDialog jd = JColorChooser.createDialog(this, "Choose Text Colour",
                true, jColorChooser, new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        jColorChooserOkActionPerformed(e);
                    }
                }, null);

        // Starts the chooser at the first label's stored font colour, not the swatch. A colour
        // picked earlier but not applied is therefore not the starting point.
        CanvassObject co = (CanvassObject)canvassLabels.get(0);
        if(co != null && co instanceof CanvassLabel)
        {
        	CanvassLabel cl = (CanvassLabel)co;
            jColorChooser.setColor(cl.getFontColor());
        }
        
        // The dialog is modal, so this call returns only once it is closed.
        jd.show();

    }

    private void jColorChooserOkActionPerformed(ActionEvent e)
    {
        jButtonTextColour.setBackground(jColorChooser.getColor());
    }

    /**
     * Reports the flag only; with several labels the text area stays disabled whatever this
     * returns.
     */
    public boolean isAllowTextToBeEdited()
    {
        return allowTextToBeEdited;
    }

    /**
     * Enables or disables the text area at once, as well as recording the flag.
     */
    public void setAllowTextToBeEdited(boolean allowTextToBeEdited)
    {
        this.allowTextToBeEdited = allowTextToBeEdited;
        jTextAreaText.setEnabled(allowTextToBeEdited);
        
    }

    /**
     * Releases the references to the labels and the canvas.
     */
    public void destroy()
    {
    	// configureForObject and applyButtonPressed dereference these fields, so neither may run
    	// after this call.
    	canvassLabels = null;
        connDC = null;
    }
}
