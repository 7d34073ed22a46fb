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
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.color.ColorCode;
import uk.co.weltevik.minerva.util.model.color.ColorSet;

/**
 * 
 * A dialog to handle the creation, editing and deletion of color codes of
 * nodes. The dialog is designed to be plugged into the
 * <code>GenericDialog</code>.
 * 
 * Extends <code>GenericDialogPluginGC</code>.
 * 
 * 
 */
public final class PluginColorCodeGenerator extends GenericDialogPluginGC {

    /**
     * The object being edited using this dialog
     */
    private ExtendedNode extNode;

    /**
     * The set of colors to be processed
     */
    private ColorSet colorSet;

    /**
     * A message explaining the purpose of the color code dialog to the user
     */
    private static final String colorCodeInstructions = "Color codes are created for a set of ranges for a given state or summary statistic. Please click the wizard to add a color code.";

    /**
     * The information appearing at the top of the dialog.
     * 
     * @see #colorCodeInstructions
     */
    private final JTextArea jTextAreaClrCdeInstrc = new JTextArea();

    /**
     * A hashmap of JTextAreas that show a summary of the color ranges and can
     * be used to display a color wizard for editing it.
     */
    private final HashMap jTextAreaClrCdeValues = new HashMap();

    /**
     * A hashmap of JLabels that show the color of each color code and can be
     * used to display a color wizard for editing it.
     * <p>
     * The keys for this <tt>HashMap</tt> are the <tt>ColorCodes</tt> of the
     * nodes. This makes it easy for other components to be associated with the
     * correct <tt>JLabelColorSwatch</tt> within the <tt>HashMap</tt>. When
     * values are required, a user can obtain this <tt>JLabelColorSwatch</tt>
     * directly from the <tt>ColorCode</tt> as the key for that value.
     * <p>
     * The user must be aware of the use of
     * <tt>uk.co.weltevik.minerva.util.model.color.ColorCode.equals()</tt> for
     * comparing color codes for this <tt>HashMap</tt> to work as expected.
     * Clearly, the same <tt>ColorCode</tt> within a particular
     * <tt>HashMap</tt>'s keyset must not be fetched by using an instance of a
     * different <tt>ColorCode</tt> unless that instance is itself a member of
     * the <tt>HashMap</tt>'s keyset and so has already been equivalently placed
     * into the <tt>HashMap</tt>.
     * 
     */
    private final HashMap jLabelColorSwatches = new HashMap();

    /**
     * A hashmap of JButtons that show a delete icon that can be clicked by the
     * user to delete the current associated range. These buttons are contained
     * in this HashMap so that they can be associated with a given
     * <tt>ColorCode</tt>.
     * <p>
     * The keys for this <tt>HashMap</tt> are the <tt>ColorCodes</tt> of the
     * nodes. This makes it easy for other components to be associated with the
     * correct <tt>JButtonDeleteButton</tt> within the <tt>HashMap</tt>. When
     * values are required, a user can obtain this <tt>JButtonDeleteButton</tt>
     * directly from the <tt>ColorCode</tt> as the key for that value.
     * <p>
     * The user must be aware of the use of
     * <tt>uk.co.weltevik.minerva.util.model.color.ColorCode.equals()</tt> for
     * comparing color codes for this <tt>HashMap</tt> to work as expected.
     * Clearly, the same <tt>ColorCode</tt> within a particular
     * <tt>HashMap</tt>'s keyset must not be fetched by using an instance of a
     * different <tt>ColorCode</tt> unless that instance is itself a member of
     * the <tt>HashMap</tt>'s keyset and so has already been equivalently placed
     * into the <tt>HashMap</tt>.
     * 
     */
    private final HashMap jButtonDeleteButtons = new HashMap();

    /**
     * An icon for adding a color code
     */
    private final ImageIcon addColorCodeIcon = new ImageIcon(
            PluginColorCodeGenerator.class.getResource("images/add.png"));

    /**
     * An icon for deleting a color that is displayed within the dialog
     */
    private final ImageIcon deleteImage = new ImageIcon(PluginColorCodeGenerator.class
                    .getResource("images/delete.png"));

    /**
     * A button for adding a new color
     */
    private final JButton jButtonAddColorCode = new JButton("Add Color Wizard");

    /**
     * Create a dialog for general color code editing. Simply specify the
     * <code>ExtendedNode</code> whose color code needs to be edited.
     * 
     * @param node
     *            The node whose color code needs to be edited.
     */
    public PluginColorCodeGenerator(ExtendedNode node) {
        this.setTitle("Color Coding");
        this.icon = new ImageIcon(PluginColorCodeGenerator.class
                .getResource("images/colorIcon.png"));
        this.rollOverIcon = new ImageIcon(
                PluginColorCodeGenerator.class.getResource("images/colorIcon.png"));

        extNode = node;
        // The dialog works directly on the node's ColorSet, so additions and deletions change the
        // node immediately, whether or not apply is pressed.
        colorSet = node.getColorSet();

        // The look and feel is set before jbInit so that the components created there pick it up.
        configureForObject();
        
        jbInit();
    }

    /**
     * Initialization stuff for the dialog.
     */
    @Override
    public void jbInit() {
        // The superclass is initialised first, before this class adds its own components to the
        // dialog.
        super.jbInit();
        initJTextAreaClrCdeInstrc();
        // One line is created for each code already in the set, in the set's list order.
        initJTextAreaClrCdeValues();
        initJButtonAddColorCode();
    }

    /**
     * <p>
     * Creates and adds to the dialog the visual representation of the specified
     * <code>ColorCode</code>. This involves creating a <code>JTextArea</code>,
     * a <code>JLabel</code> color swatch and a <code>JButton</code> whose
     * click event deletes the color code.
     * </p>
     * <p>
     * The click event of the <code>JTextArea</code> is setup to edit the
     * current <code>ColorCode</code>, as is the click event of the
     * <code>JLabel</code>.
     * </p>
     * 
     * @param colorCode
     *            the color code to create a line corresponding to
     */
    private void createColorCodeLine(ColorCode colorCode) {
        // Create and style JTextArea from the color code
        createJTextAreaClrCdeValue(colorCode);

        // Create and style JLabel from the color code
        createJLabelColorSwatch(colorCode);

        // Create and style the associated delete button
        createJButtonDeleteColor(colorCode);
    }

    /**
     * Finds the color code whose delete button is the given component by identity (==) rather than
     * equals. Returns null if no button matches, which then causes deleteColor to fail when it
     * dereferences the removed button.
     */
    private ColorCode getColorCodeToDelete(Object component) {
        ColorCode colorCodeToDelete = null;
        Set<ColorCode> colorCodes = jButtonDeleteButtons.keySet();
        Iterator<ColorCode> itr = colorCodes.iterator();
        while (itr.hasNext()) {
            ColorCode color = itr.next();
            if (jButtonDeleteButtons.get(color) == component) {
                colorCodeToDelete = color;
                break;
            }
        }
        return colorCodeToDelete;
    }

    /**
     * Create, style and add the instructions JTextArea to the dialog.
     */
    private void initJTextAreaClrCdeInstrc() {
        // Set up the instructions text area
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
     * Create, style and add the JTextAreas containing the summary of the color
     * ranges to the dialog.
     */
    private void initJTextAreaClrCdeValues() {
        Iterator<ColorCode> colorCodes = colorSet.getColorCodes().iterator();
        while (colorCodes.hasNext()) {
            ColorCode colorCode = colorCodes.next();
            createColorCodeLine(colorCode);
        }
    }

    /**
     * Create, style and add the JLabels (color swatches) to the dialog
     * 
     * @param colorCode
     *            the color code for which a color code swatch should be created
     */
    private void createJLabelColorSwatch(final ColorCode colorCode) {
        JLabel jLabelColourselector = new JLabel();
        jLabelColourselector.setOpaque(true);
        jLabelColourselector.setBackground(colorCode.getColor());
        // A fixed 21x21 size is set here, but resizeContents later resets the bounds to a
        // TEXT_FIELD_HEIGHT square.
        Dimension d = new Dimension(21, 21);
        jLabelColourselector.setMinimumSize(d);
        jLabelColourselector.setPreferredSize(d);
        jLabelColourselector.setSize(d);
        jLabelColourselector.setMaximumSize(d);
        this.add(jLabelColourselector);
        jLabelColourselector.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                editColorCodeLine(colorCode);
            }
            
        });
        jLabelColorSwatches.put(colorCode, jLabelColourselector);
    }
    
    /**
     * Opens a color wizard to edit the given color code and refreshes its line
     * in the dialog afterwards.
     * 
     * @param colorCode - color code to be edited
     */
    private void editColorCodeLine(ColorCode colorCode) {
        // The three maps are keyed by the ColorCode, so the entries are taken out before the
        // wizard runs and put back under the same instance afterwards. If the wizard changes
        // fields that ColorCode.equals or hashCode depend on, the key is then stored under its new
        // hash, and later lookups with this same instance still find it.
        JLabel colorSwatch = (JLabel) jLabelColorSwatches.remove(colorCode);
        JTextArea jTextArea = (JTextArea) jTextAreaClrCdeValues.remove(colorCode);
        JButton deleteButton = (JButton) jButtonDeleteButtons.remove(colorCode);

        ColorCreationWizard ccw = new ColorCreationWizard(colorSet, colorCode);
        ccw.showModal(getOwnerFrame());
        // The same colorCode instance is re-inserted rather than the wizard's result, because the
        // mouse listeners on the text area and swatch captured this instance and will look the
        // line up by it on the next click.
        jLabelColorSwatches.put(colorCode, colorSwatch);
        jTextAreaClrCdeValues.put(colorCode, jTextArea);
        jButtonDeleteButtons.put(colorCode, deleteButton);
        updateColorCodeLine(colorCode);
        
        this.repaint();
    }
    
    /**
     * Replace the text and color associated with a color code.
     */
    private void updateColorCodeLine(ColorCode colorcode) {
        // The color is read from the ColorSet's own entry that equals this code, while the text is
        // taken from the passed instance. If no entry in the set is equal, this returns null and
        // the next dereference throws.
        ColorCode selectedColorCode = getColorCode(colorcode);

        // replace the original color code
        JLabel colorSwatch = (JLabel) jLabelColorSwatches.get(colorcode);
        colorSwatch.setBackground(selectedColorCode.getColor());

        // Update color value text
        JTextArea textArea = (JTextArea) jTextAreaClrCdeValues.get(colorcode);
        textArea.setText(colorcode.toString());
    }
    
    private ColorCode getColorCode(ColorCode colorCode) {
        List<ColorCode> colors = colorSet.getColorCodes();
        Iterator<ColorCode> itr = colors.iterator();
        while (itr.hasNext()) {
            ColorCode color = itr.next();
            if (color.equals(colorCode)) {
                return color;
            }
        }
        return null;
    }

    /**
     * Create, style and add the JTextArea for the node's color code to the
     * dialog.
     * 
     * @param colorCode
     *            the color code for which the text area should be constructed
     */
    private void createJTextAreaClrCdeValue(final ColorCode colorCode) {
        JTextArea jTextArea = new JTextArea(colorCode.toString());
        setUpTextArea(this, jTextArea, 0);
        jTextArea.setForeground(Color.BLACK);
        jTextArea.setEditable(false);
        jTextArea.setOpaque(false);
        jTextArea.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the summary text opens the same editor as clicking the swatch. Both
                // listeners pass the captured colorCode instance.
                super.mouseClicked(e);
                PluginColorCodeGenerator.this.editColorCodeLine(colorCode);
            }
            
        });
        jTextAreaClrCdeValues.put(colorCode, jTextArea);
    }

    /**
     * Creates and adds the button that deletes the given color code.
     * 
     * @param colorCode
     *            the color code the button deletes
     */
    private void createJButtonDeleteColor(final ColorCode colorCode) {
        JButton jButtonDelete = new JButton();
        jButtonDelete.setIcon(deleteImage);
        jButtonDelete.setName("DeleteColorCode");
        jButtonDelete.setBorder(null);
        jButtonDelete.setFocusPainted(false);
        jButtonDelete.setToolTipText("Delete this color code");
        // The button is sized from the delete icon because its border is removed.
        // resizeJButtonDelete reuses this width and height, so they must be set before the first
        // layout.
        int width = deleteImage.getIconWidth();
        int height = deleteImage.getIconHeight();
        jButtonDelete.setSize(width, height);
        jButtonDelete.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteColor(e.getSource());
            }
        });

        this.add(jButtonDelete);
        jButtonDeleteButtons.put(colorCode, jButtonDelete);
    }

    /**
     * Deletes a color from this dialog and from the color set.
     * 
     * @param component
     *            the delete button of the color
     */
    private void deleteColor(Object component) {
        ColorCode colorCodeToDelete = null;
        // Every step below relies on the code having been found. With a null code, the map
        // removals return null, and deleteButton.removeAll() throws a NullPointerException.
        colorCodeToDelete = getColorCodeToDelete(component);
        // remove color
        Object colorSwatch = jLabelColorSwatches.remove(colorCodeToDelete);
        remove((Component) colorSwatch);
        Object colorCodeValue = jTextAreaClrCdeValues.remove(colorCodeToDelete);
        remove((Component) colorCodeValue);
        JButton deleteButton = (JButton) jButtonDeleteButtons.remove(colorCodeToDelete);
        // Each of the three components is removed from the dialog as well as from its map.
        // Otherwise it would stay visible at its last bounds, because resizeContents only
        // positions the components still in the maps.
        deleteButton.removeAll();
        remove(deleteButton);
        // The code is dropped from the node's ColorSet only after its widgets are gone, so the
        // dialog and the model end up agreeing on the remaining codes.
        colorSet.removeColor(colorCodeToDelete);
        
        resizeContents();
        this.repaint();
    }
    
    /**
     * Create and style the <em>add new</em> color button. Add it to the
     * dialog's content pane.
     */
    private void initJButtonAddColorCode() {
        // The fixed size set here is what resizeJButtonAddColorCode reads back. Only the position
        // changes on each resize.
        jButtonAddColorCode.setSize(140, 20);
        jButtonAddColorCode.setName("AddNewColorCode");
        jButtonAddColorCode.setToolTipText("Add new Color Code");
        jButtonAddColorCode.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addColorCode();
            }

        });
        this.add(jButtonAddColorCode);
    }
    
    /**
     * <p>
     * Opens a <code>ColorCreationWizard</code> to allow the user to create a
     * new color code.
     * </p>
     */
    private void addColorCode() {
        ColorCreationWizard ccw = new ColorCreationWizard(colorSet);
        ccw.showModal(getOwnerFrame());
        // A null result means no code came back from the wizard, and then no line is added and no
        // layout is done.
        ColorCode updatedColorCode = ccw.getUpdatedColorCode();
        if (updatedColorCode != null) {
            // The new line is built before resizeContents so that the new components get
            // positioned in the same pass.
            createColorCodeLine(updatedColorCode);

            resizeContents();
            this.repaint();
        }
    }

    private JFrame getOwnerFrame() {
        Component top = GUIComponent.getTopLevelComponent(this);
        return (top instanceof JFrame) ? (JFrame) top : new JFrame();
    }
    
    /**
     * Adjust the sizes of all the components on the dialog to cope with a
     * change in the size of the dialog.
     */
    @Override
    public void resizeContents() {

        // The layout runs only when preResizeCodeProcessing allows it. Otherwise the components
        // keep their previous bounds.
        if (preResizeCodeProcessing()) {

            final int OFFSET = 10;
            final int PANEL_WIDTH = getPanelWidth();
            final int NAME_FIELD_WIDTH = 250;
            final int TEXT_FIELD_HEIGHT = 20;
            // Layout flows top to bottom: each helper returns the bottom edge it used, and that
            // becomes the y start of the next block.
            int yPos = 30;

            yPos = resizeJTextAreaClrCdeInstrc(OFFSET, yPos, PANEL_WIDTH);

            // jTextAreaClrCdeValues start here
            // ===================================

            yPos = resizeJTextAreaClrCdeLines(OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);

            resizeJButtonAddColorCode(OFFSET, yPos);

        }
    }
    
    /**
     * Resize and set the position of the delete button associated with the
     * given color code.
     * 
     * @param colorCode
     *            the color code whose associated button is being resized
     * @param yPos
     *            the height at which the button should be positioned
     */
    private int resizeJButtonDelete(final Object colorCode, final int yPos) {
        JButton deleteButton = (JButton) jButtonDeleteButtons.get(colorCode);

        JLabel currentColorSwatch = (JLabel) jLabelColorSwatches.get(colorCode);
        // The delete button sits 10 pixels to the right of the swatch, so the swatch must be
        // positioned first. resizeJTextAreaClrCdeLines calls resizeJButtonColorSwatch before this
        // method for that reason.
        int xPos = currentColorSwatch.getX() + currentColorSwatch.getWidth() + 10;

        int width = deleteButton.getWidth();
        int height = deleteButton.getHeight();

        deleteButton.setBounds(xPos, yPos, width, height);

        return getBottom(deleteButton);

    }
    
    /**
     * Positions appropriately the button that can be clicked to add a new color
     * code to the <tt>ColorSet</tt> being edited.
     * 
     * @param OFFSET
     *            the distance between the container edges and JComponents in
     *            the container
     * @param yPos
     *            the height at which the button should be positioned
     */
    private void resizeJButtonAddColorCode(int OFFSET, int yPos) {
        int xPos = OFFSET;
        // Leaves half an OFFSET of gap above the add button. With OFFSET 10, the button is placed
        // 5 pixels below the last line.
        yPos += OFFSET / 2;
        int width = jButtonAddColorCode.getWidth();
        int height = jButtonAddColorCode.getHeight();
        jButtonAddColorCode.setBounds(xPos, yPos, width, height);
    }

    /**
     * Resizes the lines of text (JTextAreas) that show the range value and
     * color of the ranges defined in the color code.
     * 
     * @param OFFSET
     *            the distance between the container edges and JComponents in
     *            the container
     * @param yPos
     *            the height below which the top of the JTextArea being
     *            positioned should be placed
     * @param NAME_FIELD_WIDTH
     *            the width to apply to the field showing the range value
     * @param TEXT_FIELD_HEIGHT
     *            the height to apply to the text field
     */
    private int resizeJTextAreaClrCdeLines(final int OFFSET, int yPos,
            final int NAME_FIELD_WIDTH, final int TEXT_FIELD_HEIGHT) {

        // Lines are laid out in the iteration order of the text-area HashMap's key set. That order
        // follows the hash codes, not the order of the ColorSet, so the on-screen order of the
        // codes is not guaranteed to match the set.
        Set colorcodes = jTextAreaClrCdeValues.keySet();

        Iterator itr = colorcodes.iterator();
        while (itr.hasNext()) {
            // take the next color range and resize all the related components
            //  on the dialog
            Object colorCode = itr.next();
            resizeJTextAreaClrCdeValue(colorCode, OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
            resizeJButtonColorSwatch(colorCode, OFFSET, NAME_FIELD_WIDTH, yPos, TEXT_FIELD_HEIGHT);
            // The next line starts half an OFFSET below the delete button's bottom. With OFFSET 10
            // and a 16-pixel icon at y 60, the next line starts at 60 + 16 + 5 = 81.
            yPos = resizeJButtonDelete(colorCode, yPos) + OFFSET / 2 ;
        }
        return yPos;
    }
    
    /**
     * Resize the color swatch and positions it appropriately.
     */
    private int resizeJButtonColorSwatch(final Object colorCode, final int OFFSET, 
            final int NAME_FIELD_WIDTH, int yPos, final int TEXT_FIELD_HEIGHT) {
        JLabel colorSwatch = (JLabel) jLabelColorSwatches.get(colorCode);
        // The swatch starts 10 pixels past the end of the name field. With OFFSET 10 and a field
        // width of 250, x is 270, and the swatch is a TEXT_FIELD_HEIGHT square, here 20 by 20.
        int xPos = OFFSET + NAME_FIELD_WIDTH + 10;

        colorSwatch.setBounds(xPos, yPos, TEXT_FIELD_HEIGHT, TEXT_FIELD_HEIGHT);
        return colorSwatch.getHeight() + yPos;
    }

    /**
     * Resizes the associated color code JTextArea and positions it appropriately.
     */
    private JTextArea resizeJTextAreaClrCdeValue(Object colorCode, final int OFFSET, int yPos, 
            final int NAME_FIELD_WIDTH, final int TEXT_FIELD_HEIGHT) {
        
        JTextArea jTextArea = (JTextArea) jTextAreaClrCdeValues.get(colorCode);
        jTextArea.setBounds(OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
        return jTextArea;
    }

    /**
     * Resizes the dialog's instruction text area and positions it appropriately.
     */
    private int resizeJTextAreaClrCdeInstrc(int OFFSET, int yPos, int PANEL_WIDTH) {
        // The instruction area spans the panel width minus OFFSET on each side. Its height comes
        // from the text's wrapped height at that width, so longer text pushes every line below it
        // downward.
        double instHeight = getRequiredHeightToContainText(jTextAreaClrCdeInstrc.getText(), jTextAreaClrCdeInstrc, true);
        jTextAreaClrCdeInstrc.setBounds(OFFSET, yPos, PANEL_WIDTH - 2 * OFFSET, (int) instHeight);

        return getBottom(jTextAreaClrCdeInstrc);
    }
    
    /**
     * Releases the reference to the edited node.
     */
    @Override
    public void destroy() {
       // Only the node reference is released here. The ColorSet and the maps of widgets are left
       // as they are.
       extNode = null;
    }

    @Override
    protected boolean applyButtonPressed() {
        // Changes are already applied to the ColorSet as they happen, so pressing apply has
        // nothing further to commit and always reports success.
        return true;
    }

    /**
     * Switches to the system look and feel.
     */
    @Override
    protected void configureForObject() {
        try {
            // This changes the look and feel for the whole application, not just this dialog. A
            // failure is logged and the current look and feel stays in place.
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
     * A main method for quick testing of the dialog.
     * 
     * @param args
     *            command line arguments.
     * @throws ModelException
     *             if the test model cannot be created
     */
    public static void main(String[] args) throws ModelException {
        try {
            Model m = Model.createEmptyModel();
            ExtendedBN eBN = ExtendedBN.createEmptyExtendedBN(m);
            ExtendedNode node = eBN.addBooleanNode("A", "A");
            ColorSet colorset = node.getColorSet();
            // One color code is added first so that the dialog opens with at least one line to
            // show.
            colorset.addColor();
            
            PluginColorCodeGenerator colorCodeGenerator = new PluginColorCodeGenerator(node);
            
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.setTitle("ColorCode Test");
            dialog.addPlugin(colorCodeGenerator, true);
            dialog.showModal(new JFrame());
            dialog.destroy();
            // Exits once the modal dialog has closed, so the test run ends here.
            System.exit(0);
        } catch (CoreBNNodeNotFoundException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch(ExtendedBNException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
  
}
