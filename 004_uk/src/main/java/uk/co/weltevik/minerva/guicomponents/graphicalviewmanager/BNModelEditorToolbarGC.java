/*
 * Vertical toolbar of five toggle buttons for editing a graph: select, zoom, add label, add
 * picture and create link. Each button is added with a name, an unpressed and pressed icon, and a
 * tooltip. When a button is pressed, its name is passed to the GraphicalViewManagerGC given to the
 * constructor, which decides what the tool does.
 */
package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import uk.co.weltevik.minerva.guicomponents.util.VerticalToolBar;

/**
 * Provides the tools for creating graphs.
 */
public class BNModelEditorToolbarGC extends VerticalToolBar{
  /**
   * Receives every button press; it stays null if the constructor was given null, and
   * buttonPressed would then fail.
   */
  GraphicalViewManagerGC graphicalViewManager = null;
  /**
   * Icons are static, so they are loaded once when the class is initialised, from an images folder
   * next to this class.
   */
  static ImageIcon JOINBUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/edgeTool_uh.jpg"));
  static ImageIcon JOINBUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/edgeTool_h.jpg"));
  static ImageIcon ADD_NODE_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/nodeTool_uh.jpg"));
  static ImageIcon ADD_NODE_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/nodeTool_h.jpg"));
  static ImageIcon AddLabel_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/labelTool_uh.jpg"));
  static ImageIcon AddLabel_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/labelTool_h.jpg"));
  static ImageIcon mousePointer_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/pointerTool_uh.jpg"));
  static ImageIcon mousePointer_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/pointerTool_h.jpg"));
  static ImageIcon magGlass_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/magGlass_uh.jpg"));
  static ImageIcon magGlass_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/magGlass_h.jpg"));
  static ImageIcon addPicture_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/picture_uh.jpg"));
  static ImageIcon addPicture_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/picture_h.jpg"));

  /**
    * The Constructor.
    * @param connBNMEGC Base Bayesian Network ModelEditor this is associated with.
    */  public BNModelEditorToolbarGC(GraphicalViewManagerGC connBNMEGC) {
     // Any exception while adding buttons is printed and construction continues, which can leave a
     // partly built toolbar.
     try {
       graphicalViewManager = connBNMEGC;
       jbInit();
     }
     catch(Exception ex) {
       ex.printStackTrace();
     }
   }
  void jbInit() throws Exception {

    // The second argument is the button's name; buttonPressed forwards that exact string, so it
    // must match what the view manager expects.
    addButton(new JToggleButton(),"mousePointer",mousePointer_BUTTON,mousePointer_BUTTON_PRESSED,"Select objects");
    
    addButton(new JToggleButton(),"zoom",magGlass_BUTTON,magGlass_BUTTON_PRESSED,"Zoom");
    addButton(new JToggleButton(),"addLabel",AddLabel_BUTTON,AddLabel_BUTTON_PRESSED,"Create a text label");
    addButton(new JToggleButton(),"addPicture",addPicture_BUTTON,addPicture_BUTTON_PRESSED,"Import a picture");
    addButton(new JToggleButton(),"createEdge",JOINBUTTON,JOINBUTTON_PRESSED,"Create a new link");

  }

  @Override
  public void destroy(){
      
      super.destroy();
  }
  

  public void buttonPressed(AbstractButton button) {
  		// The name sent is the one set in jbInit, such as "createEdge" for the link tool.
  		graphicalViewManager.toolbarbuttonPressed(button.getName());
  }
}
