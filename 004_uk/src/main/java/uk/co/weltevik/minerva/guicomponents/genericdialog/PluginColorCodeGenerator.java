package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.color.ColorCode;
import uk.co.weltevik.minerva.util.model.color.ColorSet;

/**
 *
 * <p>Title: PluginColorCodeGenerator.java</p>
 *
 * <p>Description: Can be used by a dialog ({@link GenericDialogGC}) and allows the user to create multiple color codes
 * for categorising states of a node.</p>
 *
 * @stereotype Plugin
 */
public final class PluginColorCodeGenerator extends GenericDialogPluginGC {

    private ExtendedNode extNode;
    private ColorSet colorSet;
    private static final String colorCodeInstructions = "Color codes are created for a set of ranges for a given state or summary statistic. Please click the wizard to add a color code.";
    private final JTextArea jTextAreaClrCdeInstrc = new JTextArea();
    private final HashMap jTextAreaClrCdeValues = new HashMap();         //ColorCode, JTextArea instances
    private final HashMap jLabelColorSwatches = new HashMap();      //ColorCode, JLabel instances
    private final HashMap jButtonDeleteButtons = new HashMap();     //ColorCode, JButton instances
    private final ImageIcon addColorCodeIcon = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/add.png"));
    private final ImageIcon deleteImage = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/delete.png"));
    private final JButton jButtonAddColorCode = new JButton("Add Color Wizard");

    /**
     * Construct the GUI, setting it up for the given node.
     * @param node  ExtendedNode
     */
    public PluginColorCodeGenerator(ExtendedNode node) {
        setTitle("Color Coding");
        icon = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/colorIcon.png"));    //optional
        rollOverIcon = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/colorIcon.png"));    //optional
        extNode = node;
        colorSet = node.getColorSet();

        // configureForObject runs before jbInit, so the look and feel is set before any component
        // of the panel is initialised.
        configureForObject();
        jbInit();
    }

    /**
     * Set up the panel of this plugin
     */
    @Override
    public void jbInit() {
        super.jbInit();
        initJTextAreaClrCdeInstrc();//Initialise the panel
        initJTextAreaClrCdeValues();
        initJButtonAddColorCode();

    }

    /**
     * Create a row of the dialog for this color code comprising:
     * <p> The label to look up the color code
     * <p> The color swatch by which the user can modify this color
     * <p> the delete button to delete the color
     * @param colorCode Color code object containing all the color related properties.
     */
    private void createColorCodeLine(ColorCode colorCode) {
        createJTextAreaClrCdeValue(colorCode);  //Text based color code lookup
        createJLabelColorSwatch(colorCode);     //The color swatch, clicking in this opens the color creation wizard
        createJButtonDeleteColor(colorCode);   //An X delete button to delete this color
    }

    /**
     * Finds the color code by comparing the button by identity, not with equals. Returns null if
     * the button is not in the map.
     */
    private ColorCode getColorCodeToDelete(Object component) {
        ColorCode colorCodeToDelete = null;
        Set colorCodes = jButtonDeleteButtons.keySet();
        Iterator<ColorCode> itr = colorCodes.iterator();
        while (itr.hasNext()) {
            ColorCode color = itr.next();
            // Identity comparison: each delete button is a distinct instance created for one color
            // code.
            if (jButtonDeleteButtons.get(color) == component) {
                colorCodeToDelete = color;
                break;
            }
        }
        return colorCodeToDelete;
    }

    /**
     * Initialise the static label that gives instructions on the use of the plugin
     */
    private void initJTextAreaClrCdeInstrc() {        // A JTextArea made to look like a JLabel, so the text wraps
        // when the dialog is resized.
        setUpTextArea(this, jTextAreaClrCdeInstrc, 0);
        jTextAreaClrCdeInstrc.setText(colorCodeInstructions);
        jTextAreaClrCdeInstrc.setForeground(Color.BLACK);
        jTextAreaClrCdeInstrc.setBorder(null);
        jTextAreaClrCdeInstrc.setLineWrap(true);
        jTextAreaClrCdeInstrc.setWrapStyleWord(true);
        jTextAreaClrCdeInstrc.setEditable(false);
        jTextAreaClrCdeInstrc.setOpaque(false);
    }

    /**
     * Create display for all color codes
     */
    private void initJTextAreaClrCdeValues() {
        Iterator<ColorCode> colorCodes;
        ColorCode colorCode;


        colorCodes = colorSet.getColorCodes().iterator();
        while (colorCodes.hasNext()) {
            colorCode = colorCodes.next();
            createColorCodeLine(colorCode);
        }
    }

    /**
     * Sets up a JLabel to display the colour of the used in the color code display
     * It will also have a mouseListener to open up the color creation wizard
     * @param colorCode
     */
    private void createJLabelColorSwatch(final ColorCode colorCode) {
        // The swatch colour is the label's background, which shows only because the label is
        // opaque.
        final JLabel jLabelColourselector = new JLabel();       // This will display the colour of the color code
        jLabelColourselector.setOpaque(true);
        jLabelColourselector.setBackground(colorCode.getColor()); // Set to Current colour of the selector.
        Dimension d = new Dimension(21, 21);

        jLabelColourselector.setMinimumSize(d);
        jLabelColourselector.setPreferredSize(d);
        jLabelColourselector.setSize(d);
        jLabelColourselector.setMaximumSize(d);

        add(jLabelColourselector);  //Add the label to the panel.
        jLabelColourselector.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                editColorCodeLine(colorCode);
            }
        });
        jLabelColorSwatches.put(colorCode, jLabelColourselector);
    }

    /**
     * Edit the details of the color code lines including colorswatch, textdescription and it corssoponding mapping color code
     * Opens up a colorcreation wizard for the selected color code
     * @param colorCode
     */
    private void editColorCodeLine(final ColorCode colorCode) {
        // The swatch, text area and delete button are taken out of the three maps while the wizard
        // is open and put back afterwards under the same key. If the wizard changes fields used by
        // the key's hashCode, re-putting rehashes the entry so the later get calls still find it.
        final JLabel colorSwatch = (JLabel) jLabelColorSwatches.remove(colorCode);
        final JTextArea jTextArea = (JTextArea) jTextAreaClrCdeValues.remove(colorCode);
        final JButton deleteButton = (JButton) jButtonDeleteButtons.remove(colorCode);
        ColorCreationWizard ccw = new ColorCreationWizard(colorSet, colorCode);
        // Blocks until the wizard closes, so the put calls below run only after the user has
        // finished editing.
        ccw.showModal(getOwnerFrame());
        jLabelColorSwatches.put(colorCode, colorSwatch);
        jTextAreaClrCdeValues.put(colorCode, jTextArea);
        jButtonDeleteButtons.put(colorCode, deleteButton);
        // Must run after the maps are refilled, because updateColorCodeLine reads the swatch and
        // text area back out of them.
        updateColorCodeLine(colorCode);
        repaint();
    }

    /**
     * updates the text area and the color swatch with current color code settings
     * @param colorcode any color code to be modifed
     */
    private void updateColorCodeLine(ColorCode colorcode) {
        // Takes the colour from the equal entry held by the color set, but the text comes from the
        // passed code. If the set holds no equal entry, this returns null and the next colour read
        // fails.
        ColorCode selectedColorCode = getColorCode(colorcode);
        //update the jlabel having the color swatch.
        JLabel colorSwatch = (JLabel) jLabelColorSwatches.get(colorcode);
        colorSwatch.setBackground(selectedColorCode.getColor());
        // updating the text area
        JTextArea textArea = (JTextArea) jTextAreaClrCdeValues.get(colorcode);
        textArea.setText(colorcode.toString());
    }

    /**
     * @param colorcode the color code to look up
     * @return the equal color code held by the color set, or null if there is none
     */
    private ColorCode getColorCode(ColorCode colorcode) {
        List<ColorCode> colors = colorSet.getColorCodes();
        Iterator<ColorCode> itr = colors.iterator();
        while (itr.hasNext()) {
            ColorCode color = itr.next();
            if (color.equals(colorcode)) {
                return color;
            }
        }
        return null;
    }

    /**
     * Creates a new Textbox to display the description i.e String representation of the color code
     * @param colorCode set the description of the color code for this textbox
    */
    private void createJTextAreaClrCdeValue(final ColorCode colorCode) {

        JTextArea jTextArea = new JTextArea(colorCode.toString());
        setUpTextArea(this, jTextArea, 0);

        jTextArea.setForeground(Color.BLACK);
        //The text area should be kept non editable

        jTextArea.setEditable(false);                 //The text area should not be opaque, to let the background shine through
        // Not opaque, so the panel background shows behind the text.
        jTextArea.setOpaque(false);
        jTextArea.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                editColorCodeLine(colorCode);
            }
        });
        jTextAreaClrCdeValues.put(colorCode, jTextArea);
    }

    /**
     * Initialises the delete color button
     * Adds a actionlistener to it.
     * @param colorCode the color code this button deletes
     */
    private void createJButtonDeleteColor(final ColorCode colorCode) {
        final JButton jButtonDelete = new JButton();
        jButtonDelete.setIcon(deleteImage);
        jButtonDelete.setName("DeleteColorCode");
        jButtonDelete.setBorder(null);
        jButtonDelete.setFocusPainted(false);
        jButtonDelete.setToolTipText("Delete this color code");             //Set tool tip text
        int width = deleteImage.getIconWidth();
        int height = deleteImage.getIconHeight();
        // Sized to the icon, because the layout reads this size back in resizeJButtonDelete.
        jButtonDelete.setSize(width, height);
        jButtonDelete.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                deleteColor(e.getSource());
            }
        });
        add(jButtonDelete);
        jButtonDeleteButtons.put(colorCode, jButtonDelete);
    }

    /**
     * Removes the row's three components from the panel and their map entries, then removes the
     * code from the color set and lays the panel out again.
     */
    private void deleteColor(Object component) {
        //delete stuff from the dialog
        ColorCode colorCodeToDelete = null;
        /* find the colorcode to delete, from the delete button
        which is sending the event*/
        colorCodeToDelete = getColorCodeToDelete(component);
        //delete the color
        Object colorSwatch = jLabelColorSwatches.remove(colorCodeToDelete);
        remove((Component) colorSwatch);
        Object colorCodeValue = jTextAreaClrCdeValues.remove(colorCodeToDelete);
        remove((Component) colorCodeValue);
        JButton deleteButton = (JButton) jButtonDeleteButtons.remove(colorCodeToDelete);
        // removeAll clears the button's own children; the button itself is taken off the panel on
        // the next line.
        deleteButton.removeAll();
        remove(deleteButton);
        //delete stuff from the colorset
        colorSet.removeColor(colorCodeToDelete);
        resizeContents();
        repaint();
    }

    /**
     * Initialises the addColor button i.e Add new color code button
     * Adds a action listener to it.
     */
    private void initJButtonAddColorCode() {
        // This fixed size is read back in resizeJButtonAddColorCode, which only positions the
        // button.
        jButtonAddColorCode.setSize(140, 20);
        jButtonAddColorCode.setName("AddNewColorCode");
        jButtonAddColorCode.setToolTipText("Add new Color Code");             //Set tool tip text
        jButtonAddColorCode.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addColorCode();
            }
        });
        add(jButtonAddColorCode);
    }

    /**
     * Launched when add color code button is pressed
     */
    private void addColorCode() {
        // No code is passed in, so the wizard creates a new code; getUpdatedColorCode returns null
        // when nothing was created and no row is added.
        ColorCreationWizard ccw = new ColorCreationWizard(colorSet);
        ccw.showModal(getOwnerFrame());
        ColorCode updatedColorCode = ccw.getUpdatedColorCode();
        if (updatedColorCode != null) {
            createColorCodeLine(updatedColorCode);
            resizeContents();
            repaint();
        }
    }

    private JFrame getOwnerFrame() {
        Object top = GUIComponent.getTopLevelComponent(this);
        return (top instanceof JFrame) ? (JFrame) top : new JFrame();
    }

    /**
     * Resize the contents of the panel to accommodate any changes in the size of the panel
     */
    @Override
    public void resizeContents() {
        // Layout runs only when the base class pre-processing allows it.
        if (preResizeCodeProcessing()) {
            int OFFSET = 10;
            int yPos = 30;
            int PANEL_WIDTH = getPanelWidth(); // computes the width of the panel
            int NAME_FIELD_WIDTH = 250;
            int TEXT_FIELD_HEIGHT = 20;

            yPos = resizeJTextAreaClrCdeInstrc(OFFSET, yPos, PANEL_WIDTH);
            // Rows are laid out in the key order of a HashMap, so the row order on screen is not
            // tied to the order in the color set.
            yPos = resizeJTextAreaClrCdeLines(OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
            resizeJButtonAddColorCode(OFFSET, yPos);
        }
    }

    /**
     * @param colorCode
     * @param yPos
     * @return the bottom of the delete button
     */
    private int resizeJButtonDelete(Object colorCode, int yPos) {
        JButton deleteButton = (JButton) jButtonDeleteButtons.get(colorCode);
        JLabel currentColorSwatch = (JLabel) jLabelColorSwatches.get(colorCode);
        // Placed 10 pixels to the right of the swatch, so the swatch must already be laid out for
        // this row.
        int xPos = currentColorSwatch.getX() + currentColorSwatch.getWidth() + 10;
        int width = deleteButton.getWidth();
        int height = deleteButton.getHeight();
        deleteButton.setBounds(xPos, yPos, width, height);
        return getBottom(deleteButton);
    }

    /**
     *
     * @param OFFSET
     * @param yPos
     */
    private void resizeJButtonAddColorCode(int OFFSET, int yPos) {
        int xPos = OFFSET;
        yPos += 5;
        int width = jButtonAddColorCode.getWidth();
        int height = jButtonAddColorCode.getHeight();
        jButtonAddColorCode.setBounds(xPos, yPos, width, height);
    }

    /**
     * @param OFFSET
     * @param yPos
     * @param NAME_FIELD_WIDTH
     * @param TEXT_FIELD_HEIGHT
     * @return the yPos position of the textareas and color swatches
     */
    private int resizeJTextAreaClrCdeLines(int OFFSET, int yPos, int NAME_FIELD_WIDTH, int TEXT_FIELD_HEIGHT) {
        Set colorcodes = jTextAreaClrCdeValues.keySet();
        Iterator itr = colorcodes.iterator();
        while (itr.hasNext()) {
            Object colorCode = itr.next();
            resizeJTextAreaClrCdeValue(colorCode, OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
            resizeJButtonColorSwatch(colorCode, OFFSET, NAME_FIELD_WIDTH, yPos, TEXT_FIELD_HEIGHT);
            // Each row's height comes from the delete button's height plus a 5 pixel gap. For
            // example, with a 16 pixel icon and a row starting at y=60, the next row starts at 81.
            yPos = resizeJButtonDelete(colorCode, yPos) + 5;
        }
        return yPos;
    }

    /**
     * @param colorCode
     * @param OFFSET
     * @param NAME_FIELD_WIDTH
     * @param yPos
     * @param TEXT_FIELD_HEIGHT
     * @return the bottom of the color swatch
     */
    private int resizeJButtonColorSwatch(Object colorCode, int OFFSET, int NAME_FIELD_WIDTH, int yPos, int TEXT_FIELD_HEIGHT) {
        JLabel colorSwatch = (JLabel) jLabelColorSwatches.get(colorCode);
        // With OFFSET 10 and NAME_FIELD_WIDTH 250, the swatch starts at x=270, 10 pixels right of
        // the text area.
        int xPos = OFFSET + NAME_FIELD_WIDTH + 10;

        // The swatch is made square, TEXT_FIELD_HEIGHT on each side, which overrides the 21 pixel
        // size set when it was created.
        colorSwatch.setBounds(xPos, yPos, TEXT_FIELD_HEIGHT, TEXT_FIELD_HEIGHT);

        return colorSwatch.getHeight() + yPos;
    }

    /**
     * @param colorCode
     * @param OFFSET
     * @param yPos
     * @param NAME_FIELD_WIDTH
     * @param TEXT_FIELD_HEIGHT
     * @return the resized text area
     */
    private JTextArea resizeJTextAreaClrCdeValue(Object colorCode, int OFFSET, int yPos, int NAME_FIELD_WIDTH, int TEXT_FIELD_HEIGHT) {
        JTextArea jTextArea = (JTextArea) jTextAreaClrCdeValues.get(colorCode);
        jTextArea.setBounds(OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        return jTextArea;
    }

    /**
     * @param OFFSET
     * @param yPos
     * @param PANEL_WIDTH
     * @return the bottom of the instructions text area
     */
    private int resizeJTextAreaClrCdeInstrc(int OFFSET, int yPos, int PANEL_WIDTH) {
        double instHeight = getRequiredHeightToContainText(jTextAreaClrCdeInstrc.getText(), jTextAreaClrCdeInstrc, true);
        // The width leaves an OFFSET margin on both sides; the height is whatever the wrapped
        // instruction text needs at the current width.
        jTextAreaClrCdeInstrc.setBounds(OFFSET, yPos, PANEL_WIDTH - (2 * OFFSET), (int) instHeight);
        return getBottom(jTextAreaClrCdeInstrc);
    }

    /**
     * Releases the reference to the node
     */
    @Override
    public void destroy() {
        extNode = null;
    }

    /**
     * The applyButtonPressed method of PluginColorCodeGenerator will return true... no further action required.
     *
     * @return true, but action has already been handled
     */
    @Override
    protected boolean applyButtonPressed() {
        return true;
    }

    /**
     * Switches to the system look and feel
     */
    @Override
    protected void configureForObject() {
        try {
            // This changes the look and feel for the whole application, not only this panel.
            // Failures are logged and the current look and feel is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * demo
     * @param args
     */
    public static void main(String[] args) {

        try {
            ExtendedBN eBN = ExtendedBN.createEmptyExtendedBN();
            ExtendedNode node = eBN.addBooleanNode("A", "A");
            ColorSet colorset = node.getColorSet();
            // The node is given one color code, so the demo opens with one row.
            colorset.addColor();
            PluginColorCodeGenerator colorCodeGenerator = new PluginColorCodeGenerator(node);
            uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC dialog = new uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC();
            dialog.setTitle("ColorCode Test");
            dialog.addPlugin(colorCodeGenerator,true);
            dialog.showModal(new JFrame());
            dialog.destroy();
            System.exit(0);
        } catch (CoreBNNodeNotFoundException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtendedBNException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
