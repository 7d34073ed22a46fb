package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 *
 * <p>
 * Title: PluginExtendedBN.java
 * </p>
 *
 * <p>
 * Description: Can be used by a dialog ({@link GenericDialogGC}) and allows the user
 * to edit the name, ID and description of an {@link ExtendedBN}
 * </p>
 *
 * @stereotype Plugin
 */
public class PluginExtendedBN extends GenericDialogPluginGC {

    ExtendedBN exbn = null;
    Model model = null;

    JLabel jLabelExtendedBNName = new JLabel("Name " + DOTTEDBUFFER);
    JTextField jTextAreaName = new JTextField();
    JLabel jLabelExtendedBNConnID = new JLabel("ID " + DOTTEDBUFFER);
    JTextField jTextFieldConnID = new JTextField();
    ImageIcon icon = new ImageIcon(PluginExtendedBN.class.getResource("images/icon.jpg"));

    JLabel jLabelLongExtendedBNName = new JLabel("Description " + DOTTEDBUFFER);
    JTextArea jTextAreaLongAreaName = new JTextArea();
    JScrollPane jScrollPaneBody = new JScrollPane(jTextAreaLongAreaName,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    /**
     * Edit an ExtendedBN
     *
     * @param exBN
     * @param model
     */
    public PluginExtendedBN(ExtendedBN exBN, Model model) {
        // The icon field is set through the class name, so this assignment is shared by every
        // plugin of the base class, not only this one.
        GenericDialogPluginGC.icon = new ImageIcon(PluginCOApperance.class.getResource("images/extendedBN.gif"));
        rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/extendedBN.gif"));
        setTitle("Risk Object");
        // jbInit runs before exbn and model are set, so it must not read them; configureForObject,
        // which does read them, comes after.
        jbInit();

        this.exbn = exBN;
        this.model = model;
        configureForObject();
        // Saves the configuration once the fields have been filled from the risk object.
        saveConfig();
    }

    @Override
    public void jbInit() {

        super.jbInit(); // Initialise panel

        int nexttop = 30;
        setUpLabel(this, jLabelExtendedBNName, nexttop);
        setUpTextFeild(this, jTextAreaName, nexttop);

        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
        setUpLabel(this, jLabelExtendedBNConnID, nexttop);
        setUpTextFeild(this, jTextFieldConnID, nexttop);

        nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
        setUpLabel(this, jLabelLongExtendedBNName, nexttop);

        add(jScrollPaneBody);
        // Null removes this text area's own traversal-key setting, so Tab moves focus as the
        // inherited defaults define instead of being typed into the description.
        jTextAreaLongAreaName.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        jTextAreaLongAreaName.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        jTextAreaLongAreaName.setFont(new Font("Dialog", 0, 11));
        jTextAreaLongAreaName.setForeground(Color.blue);
        jTextAreaLongAreaName.setLineWrap(true);
        jTextAreaLongAreaName.setWrapStyleWord(true);
        jScrollPaneBody.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        // Only the position is final here; the width of 50 is replaced when resizeContents runs.
        jScrollPaneBody.setBounds(LABEL_WIDTH + BUFFER + LEFT_MARGIN, nexttop, 50, SCROLL_HEIGHT); // width will be set in the resize
        nexttop = nexttop + SCROLL_HEIGHT + BUFFER;

    }

    /**
     * Resizes the contents of the panel to the required sizes
     */
    @Override
    public void resizeContents() {

        if (preResizeCodeProcessing()) // Do mandatory pre-processing for resize
        {
            // Put all the processing specific to this panel here

            jTextAreaName.setBounds(jTextAreaName.getX(), jTextAreaName.getY(), getPanelWidth() - jTextAreaName.getX()
                    - BUFFER, TOGGLE_BUTTON_SIZE);
            jTextFieldConnID.setBounds(jTextFieldConnID.getX(), jTextFieldConnID.getY(),
                    getPanelWidth() - jTextFieldConnID.getX() - BUFFER, TOGGLE_BUTTON_SIZE);
            jScrollPaneBody.setBounds(jScrollPaneBody.getX(), jScrollPaneBody.getY(),
                    getPanelWidth() - jScrollPaneBody.getX() - BUFFER, SCROLL_HEIGHT);

            // Runs the layout again when post-processing asks for it, for example after the panel
            // width changes. Repeated calls stop only once postResizeProcessing returns false.
            if (postResizeProcessing()) {
                resizeContents();// Do mandatory post-processing for resize
            }

        }
    }

    /**
     * Applies the name, description and ID to the risk object.
     *
     * @return false if the ID is not unique
     */
    @Override
    protected boolean applyButtonPressed() {
        // apply the change to the name and description
        exbn.setName(new NameDescription(jTextAreaName.getText(), jTextAreaLongAreaName.getText()));

        // apply the change for connID and check uniqueness
        if (!model.updateConnID(exbn, jTextFieldConnID.getText())) {
            JOptionPane
                    .showMessageDialog(
                            this,
                            "You have attempted to assign a non-unique ID to this Risk Object.\nPlease choose a new ID",
                            "Non-unique ID Error", JOptionPane.ERROR_MESSAGE, icon);
            return false;
        }

        return true;
    }

    /**
     * Fills the fields from the risk object
     */
    @Override
    public void configureForObject() {

        jTextAreaName.setText(exbn.getName().getShortDescription());
        jTextFieldConnID.setText(exbn.getConnID());
        jTextAreaLongAreaName.setText(exbn.getName().getLongDescription());

    }

    /**
     * Releases the reference to the risk object
     */
    @Override
    public void destroy() {
        exbn = null;

    }
}
