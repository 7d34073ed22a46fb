/*
 * Builds a vertical toolbar of toggle buttons for the diagram editor: pointer, zoom, label,
 * picture and link tools, each with an unpressed and a pressed image. The toolbar holds the
 * GraphicalViewManagerGC given to its constructor, and buttonPressed passes the pressed button's
 * name on to that manager as a plain string, so the names the manager expects and the names the
 * buttons carry must match.
 */
package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import uk.co.weltevik.minerva.guicomponents.util.VerticalToolBar;
import uk.co.weltevik.minerva.util.Environment;

public class BNModelEditorToolbarGC extends VerticalToolBar
{    
    GraphicalViewManagerGC graphicalViewManager = null;

    /**
     * The icons are static, so each image is loaded once when the class is initialised and shared
     * by every toolbar; getResource looks them up relative to this class's package, under images/.
     */
    static ImageIcon JOINBUTTON = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/edgeTool_uh.jpg"));
    static ImageIcon JOINBUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/edgeTool_h.jpg"));
    static ImageIcon ADD_NODE_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/nodeTool_uh.jpg"));
    static ImageIcon ADD_NODE_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/nodeTool_h.jpg"));
    static ImageIcon AddLabel_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/labelTool_uh.jpg"));
    static ImageIcon AddLabel_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/labelTool_h.jpg"));
    static ImageIcon mousePointer_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/pointerTool_uh.jpg"));
    static ImageIcon mousePointer_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/pointerTool_h.jpg"));
    static ImageIcon magGlass_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/magGlass_uh.jpg"));
    static ImageIcon magGlass_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/magGlass_h.jpg"));
    static ImageIcon addPicture_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/picture_uh.jpg"));
    

    static ImageIcon addPicture_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/picture_h.jpg"));

    public BNModelEditorToolbarGC(GraphicalViewManagerGC connBNMEGC)
    {
        try
        {
            // The manager is stored before jbInit runs. If jbInit throws, the exception is only
            // printed, and the toolbar keeps whatever buttons were added before the failure.
            graphicalViewManager = connBNMEGC;
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace(Environment.err());
        }
    }

    void jbInit() throws Exception
    {
        // Buttons are added in the order listed here, pointer tool first and link tool last. Each
        // one gets its unpressed icon, its pressed icon and its tooltip text.
        addButton(new JToggleButton(), "mousePointer", mousePointer_BUTTON, mousePointer_BUTTON_PRESSED, "Select objects");
        addButton(new JToggleButton(), "zoom", magGlass_BUTTON, magGlass_BUTTON_PRESSED, "Zoom");
        addButton(new JToggleButton(), "addLabel", AddLabel_BUTTON, AddLabel_BUTTON_PRESSED, "Create a text label");
        addButton(new JToggleButton(), "addPicture", addPicture_BUTTON, addPicture_BUTTON_PRESSED, "Import a picture");
        addButton(new JToggleButton(), "createEdge", JOINBUTTON, JOINBUTTON_PRESSED, "Create a new link");
    }

    public void destroy()
    {
        super.destroy();
    }

    public void buttonPressed(AbstractButton button)
    {
        // The manager must be non-null here; a toolbar built with null would throw
        // NullPointerException on the first button press.
        graphicalViewManager.toolbarbuttonPressed(button.getName());
    }
}
