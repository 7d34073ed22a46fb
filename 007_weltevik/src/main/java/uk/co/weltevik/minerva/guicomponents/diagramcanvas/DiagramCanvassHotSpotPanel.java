/*
 * Turns raw mouse, wheel and key events on the diagram canvas into selection, dragging, zooming,
 * scrolling, tooltips, a context menu and a properties dialog, all applied to the DiagramCanvas
 * passed in. A press hit-tests a small square around the pointer and picks an action from the
 * canvas mode and what was hit. Later drag and release events finish the gesture using flags set
 * at that press: selectingArea, zooming, draggingCanvassObject and movingControlPoint. The
 * selection list, the last object clicked on and the popup's item lists are shared state read by
 * the menu handler and the dialog builders. Most changes end with a redraw of the canvas renderer.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCLApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCOApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginQuestionNodeMapping;
import uk.co.weltevik.minerva.guicomponents.graph.HotSpot;
import uk.co.weltevik.minerva.guicomponents.graph.HotSpotPanelGC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class DiagramCanvassHotSpotPanel extends HotSpotPanelGC {
    
    /**
     * Half the side of the square used to hit-test a press: a press at (100, 50) tests the 6 by 6
     * square from (97, 47) to (103, 53).
     */
    public static final int CLICK_SIZE = 3;
    /**
     * Short description that marks a CanvassLabel as a line's annotation label; adding and
     * removing labels both find the label by this value.
     */
    private static final String LINE_LABEL = "LineLabel";
            
    private GenericDialogGC gd = new GenericDialogGC();
    
    private DiagramCanvas dc = null;
    
    /**
     * Factor that Ctrl+0 passes to dc.zoom to undo the wheel zooms made since the last reset. Only
     * the Ctrl+wheel handler divides into it, and Ctrl+0 sets it back to 1.
     */
    private double zoom_to_original = 1;
    
    /**
     * Rebuilt by resetPopupMenu before each right-click showing, so it only holds the items chosen
     * for that click.
     */
    JPopupMenu popup = new JPopupMenu();
    
    /**
     * One listener shared by every popup item; it sends all clicks to popUpMenuItemSelected, which
     * tells items apart by component name.
     */
    private ActionListener menuListener = null;
    
    /**
     * The atomic object under the last press, or the owner of the control point pressed; null
     * after a press on empty canvas. Menu actions for lines, jointed lines and labels work on this
     * object, not on the whole selection.
     */
    CanvassObject lastCOClickedOn = null;
    
    /**
     * Holds the control point after the release that ends its drag, so the Shape Segment menu
     * items can still reach it once selectedControlPoint has been cleared.
     */
    ControlPoint lastSelectedControlPoint = null;
    
    /**
     * Mostly top-level groupings; an Alt-click also adds the atomic object clicked on.
     * deriveSelectedCanvassObjects rebuilds it from the objects' own selected flags at each press
     * and before Ctrl+Enter.
     */
    List selectedCanvassObjects = new ArrayList();
    
    /**
     * Set by renderSelectionBox from the press point and the drag point, and read on release to
     * choose the objects to select or the area to zoom to.
     */
    Rectangle2D selectionRectangle = null;
    
    GridLine selectionAreaLineStyle = new GridLine(Color.darkGray, 1);
    
    GridLine zoomingLineStyle = new GridLine(Color.blue,0);
    
    /**
     * True from a press on empty canvas in selection mode until the release; while it is set,
     * drags grow the selection box.
     */
    boolean selectingArea = false;
    
    /**
     * When true, releasing a dragged line end re-anchors that end to the shape under it, or clears
     * the anchor if there is none.
     */
    private boolean autoAnchourLinesWhenDragging = true;
    
    boolean allowAreaSelection = true;
    
    /**
     * Set by createFloatingSelection; the selection then follows the pointer on each mouse move
     * until the next press clears the flag.
     */
    boolean movingFloatingCanvassObject = false;
    
    boolean draggingCanvassObject = false;
    
    boolean allowCanvassObjectsToBeMoved = true;
    
    boolean movingControlPoint = false;
    
    boolean allowActiveControlPoints = true;
    
    /**
     * Captured at each press; when set, the properties dialog shows only the object last clicked
     * on instead of the whole selection.
     */
    private boolean shiftHeldDownDuringMouseDown = false;
    
    boolean allowPopUpMenu = true;
    
    boolean zooming = false;
    
    /**
     * Stays true after a Ctrl key press until a key is released without Ctrl held, so other key
     * handlers treat Ctrl as held in between.
     */
    boolean controlDown = false;
    
    /**
     * Together with lastKeyCode, keeps a held key from repeating its action: a key acts again only
     * after a release or once a different key is pressed.
     */
    private boolean keydown = false;

    private int lastKeyCode = -1;
    
    /**
     * Start corner of the selection or zoom box, and the drag anchor. Drags move it forward by
     * each step, and -1 means no press yet (paste then falls back to the pointer position).
     */
    int mouseDownXpos = -1;
    int mouseDownYpos = -1;
    
    /**
     * Opposite corner of the selection or zoom box, set at the press and updated on each drag.
     */
    int selectionRectangleEndXpos = -1;
    int selectionRectangleEndYpos = -1;
    
    ControlPoint selectedControlPoint = null;
    
    JMenuItem jmiSaveAsJpeg = new JMenuItem("Save as JPEG...");
       
    boolean applyLineAnchouring = false;
    
    /**
     * Item lists combined by resetPopupMenu; a null entry becomes a separator. Zoom and Selection
     * sit in both the independent and dependent lists, so they appear twice when both are shown.
     */
    List coIndependentMenuItems = new ArrayList();
    List coDependentMenuItems = new ArrayList();
    List controlPointDependentmenuItems = new ArrayList();
    List jointedLineDependentmenuItems = new ArrayList();
    List lineDependentmenuItems = new ArrayList();
    
    /**
     * The object whose tooltip is showing; when the pointer stays over it, the tooltip is only
     * moved rather than rebuilt.
     */
    CanvassObject currentTooltipReference = null;
    
    /**
     * Any exception from building the menus and listeners is printed, not rethrown, so the panel
     * can exist with its set-up only partly done.
     */
    public DiagramCanvassHotSpotPanel(DiagramCanvas dc) {
        super();
        try {
            this.dc = dc;
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
    }
    
    
    
    /**
     * Builds the popup item lists and wires the wheel, mouse, motion and key listeners to the
     * this_ handlers. Mouse listeners go on the background component, the key listener on the
     * panel itself.
     */
    void jbInit() throws Exception {
        
        
        // Every popup item click, built in or added later through addPopupMenuItem or
        // addPopupMenu, comes through this one listener.
        menuListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popUpMenuItemSelected(e);
            }

        };
        
         // make the canvas scroll by mouse wheel
        this.getBackgroundComponent().addMouseWheelListener(new MouseWheelListener() {
        // Ctrl+wheel zooms by a quarter per notch; without Ctrl the view scrolls by 10% of the
        // visible size, vertically, or horizontally with Shift.
        public void mouseWheelMoved(MouseWheelEvent e) {
        // get sign (+ or -) of mouse wheel rotation
        int sign = -1;
        // Rotation below zero (wheel moved away from the user) gives +1, zooming in or scrolling
        // towards the origin; any other rotation gives -1.
        if (e.getWheelRotation() < 0) {
            sign = 1;
        }
        // if ctl-pressed invoke zoom
        if (e.isControlDown()) {
            // Gives 1.25 for sign +1 and 0.75 for sign -1.
            double scale = (double)sign*0.25+1.0;
            // Keeps the inverse of the total wheel zoom: one notch in makes it 1 / 1.25 = 0.8, and
            // Ctrl+0 then zooms by 0.8 to return to 1.25 * 0.8 = 1. One notch out makes it 1 /
            // 0.75, about 1.333.
            zoom_to_original = zoom_to_original / scale;
            dc.zoom(scale);
            try {
                // The pointer position is scaled by the same factor to follow the zoom, then
                // passed to the canvas as the point to centre on; a failure is only printed.
                dc.centerDiagramOnPoint((double)e.getX()*scale,(double)e.getY()*scale);
            }
            catch (Exception ex) {
                Environment.out().println(ex);
            }
        //otherwise scroll when scroll bars are shown; shift scrolls left or right
        } else if (dc.isDisplayScrollBarsAsRequired()) {
            // The background component's location is zero or negative while scrolled, so the step
            // is added to it and the negated result becomes the scroll bar value.
            double step_percentage = 0.1; // percentage of range
            int step_x = (int)(step_percentage*dc.getVisibleRect().width);
            int step_y = (int)(step_percentage*dc.getVisibleRect().height);
            int x = dc.getBackgroundComponent().getLocation().x;
            int y = dc.getBackgroundComponent().getLocation().y;
            // Example: visible height 500 gives a 50 pixel step; at location y of -120 a wheel
            // notch towards the user makes y = -170, and the vertical bar is set to 170.
            if (e.isShiftDown()) {
                x += sign*step_x;
                // Clamping at zero stops scrolling past the origin: x at -30 plus a 50 step gives
                // 20, which becomes 0.
                if (x>0) x = 0;
            //scroll up or down
            } else {
                y += sign*step_y;
                if (y>0) y = 0;
                }
            try {
                // Resizes the contents first so the scroll bars cover the current diagram before
                // their values are set.
                dc.resizeContents();
                dc.getScrollPane().getHorizontalScrollBar().setValue(-x);
                dc.getScrollPane().getVerticalScrollBar().setValue(-y);
            }
            catch (Exception ex) {
                Environment.out().println(ex);
            }
        }
        }
        });
        
        // A transparent background component lets the panel's paint show beneath it.
        this.getBackgroundComponent().setOpaque(false);

        // Line style 2 is passed to the dashed selection-box stroke; its look is set by GridLine.
        selectionAreaLineStyle.setLineStyle(2);
        
        JMenuItem jmiProperties = new JMenuItem("Properties");
        jmiProperties.setName("Properties");
        jmiProperties.setMnemonic(KeyEvent.VK_P);
        jmiProperties.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK));
        // Ctrl+Enter on the Properties item is handled as a key press by this_keyPressed, which
        // opens the same dialog.
        coDependentMenuItems.add(jmiProperties);
       
        JMenu jmiArrange = new JMenu("Arrange");
        jmiArrange.setMnemonic(KeyEvent.VK_A);
        // A null entry becomes a separator when resetPopupMenu fills the popup.
        coDependentMenuItems.add(null);
        coDependentMenuItems.add(jmiArrange);
        
        JMenuItem jmiGroup = new JMenuItem("Group");
        jmiGroup.setName("Group");
        jmiGroup.setMnemonic(KeyEvent.VK_G);
        jmiGroup.addActionListener(menuListener);
        jmiArrange.add(jmiGroup);
        
        JMenuItem jmiUnGroup = new JMenuItem("Ungroup");
        jmiUnGroup.setName("Ungroup");
        jmiUnGroup.setMnemonic(KeyEvent.VK_U);
        jmiUnGroup.addActionListener(menuListener);
        jmiArrange.add(jmiUnGroup);
        
        jmiArrange.addSeparator();
        
        JMenuItem jmiMoveToFront = new JMenuItem("Move to front");
        jmiMoveToFront.setName("MoveToFront");
        jmiMoveToFront.setMnemonic(KeyEvent.VK_F);
        jmiMoveToFront.addActionListener(menuListener);
        jmiArrange.add(jmiMoveToFront);
        
        JMenuItem jmiMoveToBack = new JMenuItem("Move to back");
        jmiMoveToBack.setName("MoveToBack");
        jmiMoveToBack.setMnemonic(KeyEvent.VK_B);
        jmiMoveToBack.addActionListener(menuListener);
        jmiArrange.add(jmiMoveToBack);
        
        jmiArrange.addSeparator();
        
        JMenuItem jmiAlignLeft = new JMenuItem("Align Left");
        jmiAlignLeft.setName("AlignLeft");
        jmiAlignLeft.setMnemonic(KeyEvent.VK_L);
        jmiAlignLeft.addActionListener(menuListener);
        jmiArrange.add(jmiAlignLeft);
        
        JMenuItem jmiAlignRight = new JMenuItem("Align Right");
        jmiAlignRight.setName("AlignRight");
        jmiAlignRight.setMnemonic(KeyEvent.VK_R);
        jmiAlignRight.addActionListener(menuListener);
        jmiArrange.add(jmiAlignRight);
        
        JMenuItem jmiAlignCenter = new JMenuItem("Align Center");
        jmiAlignCenter.setName("AlignCenter");
        jmiAlignCenter.setMnemonic(KeyEvent.VK_I);
        jmiAlignCenter.addActionListener(menuListener);
        jmiArrange.add(jmiAlignCenter);
        
        jmiArrange.addSeparator();
        
        JMenuItem jmiAlignTop = new JMenuItem("Align Top");
        jmiAlignTop.setName("AlignTop");
        jmiAlignTop.setMnemonic(KeyEvent.VK_T);
        jmiAlignTop.addActionListener(menuListener);
        jmiArrange.add(jmiAlignTop);
        
        JMenuItem jmiAlignBottom = new JMenuItem("Align Bottom");
        jmiAlignBottom.setName("AlignBottom");
        jmiAlignBottom.setMnemonic(KeyEvent.VK_B);
        jmiAlignBottom.addActionListener(menuListener);
        jmiArrange.add(jmiAlignBottom);
        
        JMenuItem jmiAlignMiddle = new JMenuItem("Align Middle");
        jmiAlignMiddle.setName("AlignMiddle");
        jmiAlignMiddle.setMnemonic(KeyEvent.VK_M);
        jmiAlignMiddle.addActionListener(menuListener);
        jmiArrange.add(jmiAlignMiddle);
        
        jmiArrange.addSeparator();
        
        JMenuItem jmiDistributeHorizontially = new JMenuItem("Distribute Horizontally");
        jmiDistributeHorizontially.setName("DistributrHorizontially");
        jmiDistributeHorizontially.addActionListener(menuListener);
        jmiArrange.add(jmiDistributeHorizontially);
        
        JMenuItem jmiDistributeVertically = new JMenuItem("Distribute Vertically");
        jmiDistributeVertically.setName("DistributrVertically");
        jmiDistributeVertically.addActionListener(menuListener);
        jmiArrange.add(jmiDistributeVertically);
   
        
        JMenu jmiSelection = new JMenu("Selection");
        jmiSelection.setMnemonic(KeyEvent.VK_S);
        // The same Selection and Zoom menus go in both lists, so when a selection exists
        // resetPopupMenu adds each of them twice to the popup.
        coIndependentMenuItems.add(jmiSelection);
        coDependentMenuItems.add(jmiSelection);
        
        JMenuItem jmiSelectAll = new JMenuItem("All");
        jmiSelectAll.setMnemonic(KeyEvent.VK_A);
        jmiSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
        jmiSelectAll.setName("SelectAll");
        jmiSelectAll.addActionListener(menuListener);
        jmiSelection.add(jmiSelectAll);
        
        JMenuItem jmiSelectNone = new JMenuItem("None");
        jmiSelectNone.setMnemonic(KeyEvent.VK_N);        
        jmiSelectNone.setName("SelectNone");
        jmiSelectNone.addActionListener(menuListener);
        jmiSelection.add(jmiSelectNone);
        
        JMenu jmiZoom = new JMenu("Zoom");
        jmiZoom.setMnemonic(KeyEvent.VK_Z);
        coIndependentMenuItems.add(jmiZoom);
        coDependentMenuItems.add(jmiZoom);
        
        JMenuItem jmiZoomToFitScreen = new JMenuItem("To Fit Screen");
        jmiZoomToFitScreen.setMnemonic(KeyEvent.VK_F);
        jmiZoomToFitScreen.setName("ZoomToScreen");
        jmiZoomToFitScreen.addActionListener(menuListener);
        jmiZoom.add(jmiZoomToFitScreen);
        
        JMenuItem jmiZoomInBy30 = new JMenuItem("In by 30%");
        jmiZoomInBy30.setMnemonic(KeyEvent.VK_I);
        jmiZoomInBy30.setName("ZoomIn30");
        jmiZoomInBy30.addActionListener(menuListener);
        jmiZoom.add(jmiZoomInBy30);
        
        JMenuItem jmiZoomOutBy30 = new JMenuItem("Out by 30%");
        jmiZoomOutBy30.setMnemonic(KeyEvent.VK_O);
        jmiZoomOutBy30.setName("ZoomOut30");
        jmiZoomOutBy30.addActionListener(menuListener);
        jmiZoom.add(jmiZoomOutBy30);
        
        jmiSaveAsJpeg.setMnemonic(KeyEvent.VK_J);
        jmiSaveAsJpeg.setName("SaveAsJpeg");
        // The JPEG item gets no listener here; it gets menuListener when resetPopupMenu adds it to
        // the popup through addPopupMenuItem.
        coIndependentMenuItems.add(null);
        coIndependentMenuItems.add(jmiSaveAsJpeg);
        
        coDependentMenuItems.add(null);
    
        JMenuItem jmiDelete = new JMenuItem("Delete");
        jmiDelete.setMnemonic(KeyEvent.VK_D);
        jmiDelete.setName("Delete");
        jmiDelete.addActionListener(menuListener);
        coDependentMenuItems.add(jmiDelete);
        
        JMenuItem jMenuItemAddJointedLineControlPoint = new JMenuItem("Add Control Point");
        jMenuItemAddJointedLineControlPoint.setName("AddJointedLineControlPoint");
        // The jointed line items have no listener of their own; they get menuListener when
        // resetPopupMenu adds them to the popup.
        jointedLineDependentmenuItems.add(jMenuItemAddJointedLineControlPoint);
        
        
        JMenuItem jMenuItemRemoveJointedLineSegment = new JMenuItem("Delete line Segment");
        jMenuItemRemoveJointedLineSegment.setName("RemoveJointedLineControlPoint");
        jointedLineDependentmenuItems.add(jMenuItemRemoveJointedLineSegment);
        
        //Canvas Polygon controlPoint 
        JMenu jMenuControlPoint = new JMenu("Shape Segment");
        jMenuControlPoint.setMnemonic(KeyEvent.VK_H);
        jMenuControlPoint.setName("ControlPoint");
        jMenuControlPoint.addActionListener(menuListener);
        // The submenu's own items carry menuListener from here on; resetPopupMenu only strips and
        // re-adds listeners on top-level components, so these keep theirs.
        controlPointDependentmenuItems.add(jMenuControlPoint);
        
        JMenuItem jmiNewSegment = new JMenuItem("Insert New Segment");
        jmiNewSegment.setMnemonic(KeyEvent.VK_I);
        jmiNewSegment.setName("insetNewSegment");
        jmiNewSegment.addActionListener(menuListener);
        jMenuControlPoint.add(jmiNewSegment);
        
        JMenuItem jmiDeleteSegment = new JMenuItem("Delete Segment");
        jmiDeleteSegment.setMnemonic(KeyEvent.VK_D);
        jmiDeleteSegment.setName("deleteSegment");
        jmiDeleteSegment.addActionListener(menuListener);
        jMenuControlPoint.add(jmiDeleteSegment);
        
        
        //   ******* line menu items
        JMenuItem jmiAddLineLabel = new JMenuItem("Annotate with Label");
        jmiAddLineLabel.setName("annoateLineWithLabel");
        jmiAddLineLabel.addActionListener(menuListener);
        lineDependentmenuItems.add(jmiAddLineLabel);
        
        JMenuItem jmiRemoveLineLabel = new JMenuItem("Remove Label");
        jmiRemoveLineLabel.setName("RemoveLabel");
        jmiRemoveLineLabel.addActionListener(menuListener);
        lineDependentmenuItems.add(jmiRemoveLineLabel);
        
        
        // The mouse and motion listeners sit on the background component, so event coordinates are
        // in that component's space, the same space as the hit tests and selection box.
        getBackgroundComponent().addMouseListener(new MouseAdapter() {
            
            public void mouseReleased(MouseEvent e) {
                this_mouseReleased(e);
            }
            
            public void mousePressed(MouseEvent e) {
                this_mousePressed(e);
            }
            
            public void mouseClicked(MouseEvent e) {
                this_mouseClicked(e);
            }
            
            public void mouseExited(MouseEvent e) {
                this_mouseexited(e);
            }
        });
        
        // Key events only arrive while the panel has focus; this_mousePressed makes it focusable
        // and asks for focus on each press.
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                this_keyPressed(e);
            }
            
            public void keyReleased(KeyEvent e) {
                this_keyReleased(e);
            }
        });
        
        this.getBackgroundComponent().addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                this_mouseMoved(e);
            }
            public void mouseDragged(MouseEvent e) {
                this_mouseDragged(e);
            }
        });
        
        
        // Runs after the items exist so the free-trial state disables the JPEG item from the
        // start.
        limitFreeTrial();
    }
    
    /**
     * Fills the popup from the item lists in a fixed order: line items, independent items,
     * dependent items, then control point and jointed line items, each of the last two groups
     * after a separator.
     */
    public void resetPopupMenu(boolean showIndependentItems, boolean showDependantItems, boolean showControlPointItems, boolean showJointedLineControls, boolean showLineControls) {
        List items = new ArrayList();
        
        // Line items come first so they head the menu when a single line was clicked.
        if (showLineControls) {
            items.addAll(lineDependentmenuItems);
        }
        
        if (showIndependentItems) {
            items.addAll(coIndependentMenuItems);
        }
        if (showDependantItems) {
            items.addAll(coDependentMenuItems);
        }
        if (showControlPointItems) {
            items.add(null);
            items.addAll(controlPointDependentmenuItems);
        }
        if (showJointedLineControls) {
            items.add(null);
            items.addAll(jointedLineDependentmenuItems);
        }
        
        //Remove all current listeners for popup items
        Component[] thearray = popup.getComponents();
        // Every top-level item loses all its listeners before being added back through
        // addPopupMenuItem, which attaches menuListener again, so repeated rebuilds never stack
        // duplicate listeners.
        for (int j = 0; j < thearray.length; j++) {
            Component c = thearray[j];
            if (c instanceof JMenuItem) {
                JMenuItem jmi = (JMenuItem)c;
                ActionListener[] actionListeners = jmi.getActionListeners();
                for (int k = 0; k < actionListeners.length; k++) {
                    jmi.removeActionListener(actionListeners[k]);
                }
            }
        }
        
        //Remove all menuitems
        popup.removeAll();
        
        //add new menu items;
        for (int i = 0; i < items.size(); i++) {
            // Null entries in the lists become separators; the popup is emptied first so nothing
            // from an earlier showing remains.
            JMenuItem jmi = (JMenuItem)items.get(i);
            if (jmi != null) {
                this.addPopupMenuItem(jmi);
            }
            else {
                popup.addSeparator(); 
            }

        }
        // Adding items back keeps their enabled state unchanged, and this call sets the JPEG item
        // again from the current free-trial state.
        limitFreeTrial();
    }
    
    
    @Override
   public void paint(Graphics g) {
        
        // Draws the canvas content first so the selection or zoom box is painted over it.
        super.paint(g);
        
        Graphics2D g2 = (Graphics2D)g;
        // Draws the selection or zoom box, if any, and repaints the popup menu.
        renderSelectionBox(g2);
        g2.dispose();
    }
    
   
    /**
     * Draws the rubber-band box between the press point and the current drag point, and stores it
     * as selectionRectangle for the release handler. The popup is repainted either way.
     */
    public void renderSelectionBox(Graphics2D g2) {
        if (selectingArea || zooming) {
            
            if (selectingArea) {
                // When selectingArea and zooming are both set, the zooming style configured next
                // is the one the box is drawn with.
                selectionAreaLineStyle.configureStrokeForGridLine(g2);
            }
            
            if (zooming) {
                zoomingLineStyle.configureStrokeForGridLine(g2);
            }
            
            // Orders the corners so width and height are never negative. Example: press at (100,
            // 50) and drag to (40, 80) gives startx 40, width 60, starty 50, height 30.
            int startx;
            int width;
            if (mouseDownXpos < selectionRectangleEndXpos) {
                startx = mouseDownXpos;
                width = selectionRectangleEndXpos-mouseDownXpos;
            }
            else {
                startx = selectionRectangleEndXpos;
                width = mouseDownXpos - selectionRectangleEndXpos;
            }
            
            int starty;
            int height;
            if (mouseDownYpos < selectionRectangleEndYpos) {
                starty = mouseDownYpos;
                height = selectionRectangleEndYpos-mouseDownYpos;
            }
            else {
                starty = selectionRectangleEndYpos;
                height = mouseDownYpos - selectionRectangleEndYpos;
            }
            
            
            
            g2.drawRect(startx,starty,width,height);
            
            // The release handler reads this rectangle to select objects or to choose the zoom
            // area.
            selectionRectangle = new java.awt.Rectangle(startx,starty,width,height);
        }
        
        // The popup and all its nested items are repainted on each paint.
        renderPopupMenu(this.popup);
        
        
        
    }
    /**
     * Repaints a component and all of its child components, such as popup menu items.
     * 
     * @param c
     */
    private void renderPopupMenu(JComponent c) {
        
        // Depth first: the component itself, then each child and its descendants.
        c.repaint();
        for (int i =0; i < c.getComponentCount(); i++) {
            renderPopupMenu((JComponent)c.getComponent(i));
        }
    }
    
    /**
     * Hides the tooltip when the pointer leaves, redraws the canvas, and repaints the text area if
     * it is showing so the redraw does not cover it.
     */
    void this_mouseexited(MouseEvent e) {
        this.dc.getTooltip().setVisible(false);
        this.dc.canvassRenderer.redraw();
        if (dc.getJTextArea().isVisible()) {
            dc.getJTextArea().repaint();
        }
    }
    
    /**
     * Ends the gesture begun at the press: area selection, a zoom, or a control point drag. It
     * then clears the drag flags and resizes the contents to fit any moved objects.
     */
    void this_mouseReleased(MouseEvent e) {
        
        // Objects inside the box are added to the current selection, and listeners are told about
        // the new selection.
        if (selectingArea) {
            
            //Add all CO groupings within the selection rectangle
            this.addAllCOWithinRectangleToSelected(selectionRectangle,e.isControlDown());
            selectingArea = false;
            this.dc.fireCanvassObjectsSelectedEvent(this, this.selectedCanvassObjects, null, e);
        }
        
        //operate zooming
        if (zooming == true && e.getButton() == MouseEvent.BUTTON1) {
            deSelectAllCanvassObjects();
            // A double click calls dc.zoom() with no argument, the same call the To Fit Screen
            // menu item makes.
            if (e.getClickCount() > 1) {
                dc.zoom();
            }
            //else if too small just zoom in
            else if (selectionRectangle.getWidth() > 10 && selectionRectangle.getHeight() > 10) {
                dc.zoom(selectionRectangle);
            }
            else {
                // Example: a click at (200, 100) zooms by 1.3 and centres on (260, 130), where
                // that point lands after scaling.
                dc.zoom(1.3);
                dc.centerDiagramOnPoint((double)e.getX()*1.3,(double)e.getY()*1.3);
            }
             zooming = false;
        }
        
         //operate zooming
        if (zooming == true && e.getButton() == MouseEvent.BUTTON3) {
            // A right release in zoom mode zooms out by 0.7 around the pointer, with no zoom box
            // involved.
            dc.zoom(0.7);
            dc.centerDiagramOnPoint((double)e.getX()*0.7,(double)e.getY()*0.7);
            zooming = false;
        }
        
        //release the control point that was being dragged
        if (selectedControlPoint != null ) {
            
            // A dragged line end is re-anchored to the shape under it before the point is
            // released.
            if (this.autoAnchourLinesWhenDragging) {
                
                this.autoConnectLineToCanvassObject(selectedControlPoint);                
            }
            
            selectedControlPoint.setSelected(false);
            // Kept so the Shape Segment menu items can still reach this point after
            // selectedControlPoint is cleared.
            this.lastSelectedControlPoint = selectedControlPoint;
            selectedControlPoint = null;
        }
        
        // These flags are cleared on every release, whatever gesture was in progress.
        draggingCanvassObject = false;
        movingControlPoint = false;
        // The canvas is resized after the release so it fits objects moved or resized by the
        // gesture.
        dc.resizeContents();
        
    }
    
    
    
    
    
    /**
     * Starts each gesture. The hit test is a CLICK_SIZE square around the pointer. In selection
     * mode a hit selects or starts a drag, and a miss starts an area selection. In zoom mode the
     * press starts a zoom box. A right press then shows the popup built for what was hit.
     */
    void this_mousePressed(MouseEvent e) {
        // Taking focus on each press lets the key handlers (Delete, Ctrl+C and so on) act on this
        // panel.
        setFocusable(true);
        requestFocusInWindow();
        // Read later by createGenericDialog to limit the properties dialog to the object clicked
        // on.
        this.shiftHeldDownDuringMouseDown = e.isShiftDown();
        boolean shapeModifyingControlPointSelected = false;
        boolean onlySingleJointedLineSelected = false;
        boolean onlySingleLineSelected = false;
        HotSpot hs = null;
        
        this.dc.getTooltip().setVisible(false);

        
        
        // Any press ends a floating move begun by createFloatingSelection, leaving the objects
        // where the last mouse move put them.
        if (movingFloatingCanvassObject) 
            movingFloatingCanvassObject = false;
        
        //Capture mouse coordinates
        mouseDownXpos = e.getX();
        mouseDownYpos = e.getY();
        
        // Six pixels square, centred on the press point.
        java.awt.geom.Rectangle2D mouseRec = new java.awt.geom.Rectangle2D.Double((double)e.getX() - CLICK_SIZE,(double)e.getY() - CLICK_SIZE,2 * CLICK_SIZE,2 * CLICK_SIZE);
        List hss = getHits(mouseRec);
        
        // The selection list is rebuilt from the objects' own flags, since other code may have
        // changed what is selected.
        deriveSelectedCanvassObjects();
        
        // selection mode
        if (DiagramCanvas.getMode() == 10000) {
            
            // Walks the hits from the end of the list to the start and keeps overwriting hs, so of
            // the hits that qualify the one nearest the start of the list is used.
            for (int i = 0; i < hss.size(); i++) {
                HotSpot hs1 = (HotSpot)hss.get(hss.size() - (i + 1));
                CanvassObject co = (CanvassObject)hs1.getConnObject();
                // Objects for which getIncludeWhenDerivingFirstObjectSelected is false are
                // skipped, so a press can fall through them to what lies beneath.
                if (co.getIncludeWhenDerivingFirstObjectSelected()){
                    hs = hs1;
                }
                
            }
            
          
        // With a qualifying hit, a control point starts a control point drag and anything else is
        // treated as a grouping to select and drag. Without one, the press clears the selection
        // and may start a selection box.
        if (hs != null) {
            
                Object hsConnObject = hs.getConnObject();
                if (hsConnObject instanceof ControlPoint) {
                    // A control point only starts a drag when active control points are allowed
                    // both on this panel and on that point.
                    if (allowActiveControlPoints && ((ControlPoint)hsConnObject).isActiveControlPoints()) {
                        movingControlPoint = true;
                        // Prefers an unanchored control point in the press square, so a free line
                        // end lying on an anchor can be picked up.
                        selectedControlPoint = getNonAnchourControlPointAt(mouseRec);
                        selectedControlPoint.setSelected(true);
                        lastCOClickedOn = (CanvassObject)selectedControlPoint.getConnObject();
                        // Control point mode 2 on the owner turns on the Shape Segment items in
                        // the popup.
                        if (lastCOClickedOn.getControlPointMode() == 2) {
                            shapeModifyingControlPointSelected = true;
                        }
                    }
                }//end selected hot spot is a  control point
                
                else {//selected item is a CanvassObjectGrouping
                    
                    if (allowCanvassObjectsToBeMoved) {
                        draggingCanvassObject = true;
                    }
                    
                    // The hit object is taken to be a grouping; its top-level containing grouping
                    // is what gets selected and dragged.
                    CanvassObjectGrouping co = (CanvassObjectGrouping)hsConnObject;
                    // Selecting the top-level grouping means a click on any part of a group
                    // selects and moves the whole group.
                    CanvassObjectGrouping topLevelSelectedObject = this.dc.getCanvassObjGroupContainingCanvassObj(co,true);
                    
                    
                    // With Shift or Alt held, the fourth argument below is true when asking for
                    // the object at the point.
                    boolean ignoreAtomicForLastClickedon = false;
                    if (e.isShiftDown() || e.isAltDown()) {
                        ignoreAtomicForLastClickedon = true;
                    }
                    
                    //Explicitly ask for the atomic object (co) at the point clicked on.
                    lastCOClickedOn = topLevelSelectedObject.getCanvassObjectWithinGroupFromPosition(e.getX(),e.getY(), true,ignoreAtomicForLastClickedon,true);
                    
                    // A plain click on an unselected group replaces the selection; a click on a
                    // group that is already selected keeps the whole selection, so a drag moves
                    // all of it together.
                    if (!topLevelSelectedObject.getSelected() && !e.isControlDown()) {
                        deSelectAllCanvassObjects();
                    }
                    
                    // Ctrl-click toggles: it removes a group that is already selected and adds one
                    // that is not; a plain click adds an unselected group.
                    if (selectedCanvassObjects.contains(topLevelSelectedObject)) {
                        if (e.isControlDown()) {
                            selectedCanvassObjects.remove(topLevelSelectedObject);
                            topLevelSelectedObject.setSelected(false);
                        }
                    }
                    else {
                        selectedCanvassObjects.add(topLevelSelectedObject);
                        topLevelSelectedObject.setSelected(true);
                    }
                    
                    
                    if (this.lastCOClickedOn != null) {
                        
                        // Alt-click puts the clicked atomic object in control point mode 2 and
                        // adds it to the selection beside its group; any other click sets mode 1.
                        if (e.isAltDown()) {
                            this.lastCOClickedOn.setControlPointMode(2);
                            selectedCanvassObjects.add(this.lastCOClickedOn);
                            this.lastCOClickedOn.setSelected(true);
                        }
                        else {
                            this.lastCOClickedOn.setControlPointMode(1);
                        }
                    }
                    
                    //Set single selection CO types for popup menu
                    onlySingleJointedLineSelected = false;
                    if (this.lastCOClickedOn instanceof CanvassJointedLine){
                        onlySingleJointedLineSelected = true;
                    }
                    
                    onlySingleLineSelected = false;
                    if (this.lastCOClickedOn instanceof CanvassLine){
                        onlySingleLineSelected = true;
                    }
                    
                    // Listeners get the selection together with the atomic object clicked on.
                    this.dc.fireCanvassObjectsSelectedEvent(this, selectedCanvassObjects,lastCOClickedOn,e);
                }
            }//end found a hot spot
            else {
                lastCOClickedOn = null;
                // A press on empty canvas clears the selection unless Ctrl is held; a left press
                // then starts an area selection, which clears the selection in any case.
                if (!e.isControlDown()) {
                    deSelectAllCanvassObjects();
                }
                
                // The box starts as a 1 by 1 rectangle at the press point until the first drag or
                // paint updates it.
                if (allowAreaSelection && e.getButton() == e.BUTTON1) {
                    deSelectAllCanvassObjects();
                    selectingArea = true;
                    selectionRectangleEndXpos = e.getX();
                    selectionRectangleEndYpos = e.getY();
                    // Listeners are told about an empty selection.
                    selectionRectangle = new Rectangle(mouseDownXpos,mouseDownYpos,1,1);
                }
                this.dc.fireCanvassObjectsSelectedEvent(this, new ArrayList(),null,e);
            }
            
        }
        
        
        // zoom mode
        if (DiagramCanvas.getMode() == 100001) {
            // A press in zoom mode always starts a zoom box, with either button; the release
            // decides between zooming in and zooming out.
            zooming = true;
            selectionRectangleEndXpos = e.getX();
            selectionRectangleEndYpos = e.getY();
            selectionRectangle = new Rectangle(mouseDownXpos,mouseDownYpos,1,1);
        }
        
        
        
        // The canvas is redrawn after every press, so new selection highlights show at once.
        dc.canvassRenderer.redraw();
        
        // A right press shows the popup except in zoom mode, where the right release zooms out
        // instead.
        if (e.getButton() == MouseEvent.BUTTON3 && allowPopUpMenu == true && !(zooming)) {

            boolean showDepenentItems = false;
            if (selectedCanvassObjects.size() > 0) {
                showDepenentItems = true;
            }
            
           
            // Items that need a selection appear only when something is selected; independent
            // items always appear.
            this.resetPopupMenu(true,showDepenentItems,shapeModifyingControlPointSelected,onlySingleJointedLineSelected,onlySingleLineSelected);
            // Listeners can change the rebuilt popup before it is shown.
            this.dc.firePopupMenuOpened(this.dc,popup,selectedCanvassObjects, lastCOClickedOn);
            popup.show(this, e.getX(), e.getY());

        }
        
    }
    
    
    /**
     * Moves a floating selection with the pointer, then shows, moves or hides the tooltip for the
     * object under it. Nothing happens while the text area is visible.
     */
    void this_mouseMoved(MouseEvent e) {
        
        // While the text area is visible the pointer neither moves objects nor changes tooltips.
        if (dc.getJTextArea().isVisible()) {   
            return;
        }
        

        if (movingFloatingCanvassObject) {
            // moveToPosition is given the pointer position itself, not a change since the last
            // event.
            moveSelectedCanvassObjects(e.getX(), e.getY());
            
            dc.canvassRenderer.redraw();
        }
        
        //Tooltips
        HotSpot hs = null;
        // A plain point hit test, unlike the press handler's square.
        List hotspots = getHits(e.getX(), e.getY());
        
        // As in the press handler, the hit nearest the start of the list wins; tooltip hotspots
        // are skipped so the tooltip never covers the object beneath it.
        for (int i = 0; i < hotspots.size(); i++) {
            HotSpot selHs = (HotSpot)hotspots.get(hotspots.size() - (i + 1));
            //Do not pick up tool tips
            if (!(selHs.getConnObject() instanceof DiagramCanvas.DiagramToolTip)){
                hs = selHs;
            }            
        }
        
        
        // No tooltip is shown while the popup menu is open.
        if (hs != null && !this.popup.isVisible()) {
            CanvassObject co = null;
            
            if (hs.getConnObject() instanceof CanvassObjectGrouping) {
                CanvassObjectGrouping hsConnObject = (CanvassObjectGrouping)hs.getConnObject();
                // Looks up the atomic object under the pointer within the grouping so the tooltip
                // belongs to that part, not to the whole group.
                co = hsConnObject.getCanvassObjectWithinGroupFromPosition(e.getX(), e.getY(),true,true,false);
            }
            else if (hs.getConnObject() instanceof CanvassObject) {
                co = (CanvassObject)hs.getConnObject();
            }
            
            
            
            if( co != null) {
                // While the pointer stays over the same object the tooltip only follows it, 10
                // pixels down and right; a new object rebuilds the tooltip with its own text.
                if (co.equals(currentTooltipReference)) {
                    dc.getTooltip().moveToPosition(e.getX() + 10, e.getY() + 10);
                    
                }
                else {
                    dc.displayToolTip(co.getTooltipText(), e.getX() + 10, e.getY() + 10);
                    dc.getTooltip().setVisible(true);
                    this.currentTooltipReference = co;
                }
            }
            else {
                dc.getTooltip().setVisible(false);
                this.currentTooltipReference = null;
                dc.canvassRenderer.redraw();
                
            }

                // Keeps the tooltip inside the visible area, for example near the right or bottom
                // edge.
                dc.ensureCanvassObjectGroupingInViewableArea(dc.getTooltip());
                dc.canvassRenderer.redraw();
          
             
        }
        else {
            // With no hit, or with the popup open, a visible tooltip is hidden and the reference
            // cleared.
            if (dc.getTooltip().isVisible()) {
                dc.getTooltip().setVisible(false);
                currentTooltipReference = null;
                dc.canvassRenderer.redraw();
            }
        }

    }
    
    /**
     * Adds the top-level grouping of each object hit by the rectangle to the selection, skipping
     * any already there, and refreshes the node toolbar buttons.
     */
    private void addAllCOWithinRectangleToSelected(Rectangle2D rec, boolean controlDown) {
        // Uses getWholeHits rather than the getHits used for clicks.
        ArrayList hits = getWholeHits(rec);
        
        for (int i = 0; i < hits.size(); i++) {
            HotSpot hs = (HotSpot)hits.get(i);
            boolean addHotspot = true;
            
            //If the hotspot contains just one line that is anchoured at both ends, exclude it when other objects were hit as well.
            CanvassObject co = (CanvassObject)hs.getConnObject();
            // Without Ctrl, a grouping holding only one line anchored at both ends is skipped when
            // other objects were also hit, so a box around connected nodes does not also pick up
            // the lines between them.
            if (co instanceof CanvassObjectGrouping && controlDown == false) {
                CanvassObjectGrouping cog = (CanvassObjectGrouping)co;
                CanvassObject baseCo = CanvassObjectGrouping.containsJustOneBaseObject(cog);
                if (baseCo instanceof CanvassLine) {
                    CanvassLine cl = (CanvassLine)baseCo;
                    if (cl.getStartOfLineAnchourObject() != null && cl.getEndOfLineAnchourObject() != null && hits.size() > 1) {
                        addHotspot = false;
                    }
                }
            }
            
            if (addHotspot) {
                // An object with no top-level grouping ends the scan at once; groupings after it
                // stay unselected and the toolbar update at the end is skipped.
                CanvassObjectGrouping cog = dc.getCanvassObjGroupContainingCanvassObj(co,true);
                if (cog == null) {
                    return;
                }
                if (!selectedCanvassObjects.contains(cog)) {
                    cog.setSelected(true);
                    selectedCanvassObjects.add(cog);
                }
            }
        }
        // The node toolbar reflects the new selection.
        this.dc.updateNodeToolbarButtons(this.selectedCanvassObjects);
    }
    
    /**
     * Re-anchors a dragged line end to the shape or polygon under the control point's centre. If
     * there is none, the anchor is set to null, which detaches that end. Control points on other
     * object types are left alone.
     */
    private void autoConnectLineToCanvassObject(ControlPoint cp) {
        if ( cp.getConnObject() instanceof CanvassLine) {
            
            // The centre of the control point decides the target, not the pointer position at
            // release.
            Point2D.Double p = cp.getCenterCoordinates();
            
            ArrayList hss = getHits((int)(p.getX()),(int)(p.getY()));
            CanvassObject co = null;
            // Takes the first hit, in list order, whose atomic object at that point is a
            // CanvassShape or CanvassPolygon; other hits such as the line itself are passed over.
            for (int i = 0; i < hss.size(); i++) {
                HotSpot hs = (HotSpot)hss.get(i);
                if (hs.getConnObject() instanceof CanvassObjectGrouping) {
                    CanvassObjectGrouping cog = (CanvassObjectGrouping)hs.getConnObject();
                    CanvassObject tempCO = cog.getCanvassObjectWithinGroupFromPosition((int)(p.getX()),(int)(p.getY()),false, true, true);
                    if (tempCO instanceof CanvassShape || tempCO instanceof CanvassPolygon ) {
                        co = tempCO;
                        break;
                    }
                }
                
            }
            
            

            
            if (co instanceof CanvassShape || co instanceof CanvassPolygon || co == null) {
                
                CanvassLine cl = (CanvassLine)cp.getConnObject();
                CanvassObject oldCo;
                // Relative position 9 is the start of the line and 10 the end, as marked below.
                // Each case fires an event with the new and the previous anchor, so listeners can
                // update the model, for example when an end is moved from one node to another.
                switch (cp.getRelativePosition()) {
                    case 9: // start point
                        oldCo = cl.getStartOfLineAnchourObject();
                        cl.setStartOfLineAnchourObject(co);
                        dc.fireCanvassLineAutoAnchouredEvent(dc,cl,true,false,co,oldCo);
                        break;
                    case 10: // end point
                        CanvassObject endCo = cl.getEndOfLineAnchourObject();
                        cl.setEndOfLineAnchourObject(co);
                        this.dc.fireCanvassLineAutoAnchouredEvent(dc,cl,false,true,co,endCo);
                        break;
                    // Control points at other relative positions, such as inner points of a
                    // jointed line, keep their current anchors.
                    default:
                        
                }
                
            }
            
            
            
        }
        //Just ignore other types for now
    }
    
    /**
     * Returns the first unanchored control point the rectangle hits. If every control point hit is
     * anchored, it returns the last of them, since each one found replaces the one before. With no
     * control point hit it returns null.
     */
    private ControlPoint getNonAnchourControlPointAt(Rectangle2D rec) {
        
        ControlPoint firstAnchouredCP = null;
        
        // Every hit is checked, not only the one the press handler chose.
        List hits = getHits(rec);
        for (int i = 0; i < hits.size(); i++) {
            HotSpot hs = (HotSpot)hits.get(i);
            if (hs.getConnObject() instanceof ControlPoint) {
                ControlPoint cp = (ControlPoint)hs.getConnObject();
                if (!cp.isAnchoured()) {
                    return cp;
                }
                else  {
                    firstAnchouredCP = cp;
                }
            }
        }
        //No unanchoured control point hit; fall back to an anchoured one, if any
        return firstAnchouredCP;
    }
    
    
    /**
     * Clicks are handled through press and release; a click adds nothing to them.
     */
    void this_mouseClicked(MouseEvent e) {
        
    }
    
    /**
     * Grows the selection or zoom box, or moves the dragged control point or selected objects by
     * the step since the last drag event.
     */
    void this_mouseDragged(MouseEvent e) {
        
        if (selectingArea || zooming ) {
            selectionRectangleEndXpos = e.getX();
            selectionRectangleEndYpos = e.getY();
        }
        if (movingControlPoint || draggingCanvassObject) {
            // Shifts are measured from mouseDownXpos and mouseDownYpos, which advance after each
            // left drag. Example: press at x 100, drag to 104 gives a shift of 4, and the next
            // event at 107 gives 3.
            int xshift = e.getX() - mouseDownXpos;
            int yshift = e.getY() - mouseDownYpos;
            if (movingControlPoint) {
                // The control point moves before the button check below, so it follows the pointer
                // whichever button is held.
                CanvassObject co = (CanvassObject)selectedControlPoint.getConnObject();
                co.MoveControlPoint(selectedControlPoint,xshift,yshift);
            }
            // For a non-left drag the method returns before the anchor advances and before the
            // redraw, so later shifts are measured from the original press point.
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            if (draggingCanvassObject) {
                shiftSelectedCanvassObjects(xshift,yshift);
            }
            
            
            // Advancing the anchor makes each later shift a step since the last event rather than
            // since the press.
            mouseDownXpos += xshift;
            mouseDownYpos += yshift;
        }
        
        dc.canvassRenderer.redraw();
    }
    
    /**
     * Acts once per key press: listeners get the key first, then the built-in shortcuts run for
     * the views they apply to, and the canvas is redrawn.
     */
    void this_keyPressed(KeyEvent e) {
        // Auto-repeat of a held key is ignored; the same key acts again only after keyReleased
        // clears keydown.
        if ( (keydown == false) || (this.lastKeyCode != e.getKeyCode()) )  {
            keydown = true;
            this.lastKeyCode = e.getKeyCode();
            // controlDown stays set until a release without Ctrl, so Ctrl then C pressed as
            // separate presses still counts as Ctrl+C.
            if (e.isControlDown()) {
                controlDown = true;
            }
            
            //Default actions
            List cogs = selectedCanvassObjects;
            // Listeners see every key before the built-in shortcuts below.
            dc.fireKeyPressed(dc,e, cogs,controlDown);
            
            // Delete removes the selection only in a ViewDC; copy, cut and paste only run in a
            // BNViewDC.
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                if (dc instanceof ViewDC) {
                    dc.removeCanvassObjects(cogs);
                }
            }
            else if (controlDown == true && e.getKeyCode() == KeyEvent.VK_C) {
                if (dc instanceof BNViewDC) {
                    dc.copy();
                }
            }
            else if (controlDown == true && e.getKeyCode() == KeyEvent.VK_X) {
                if (dc instanceof BNViewDC) {
                    dc.cut();
                }
            }
            else if (controlDown == true && e.getKeyCode() == KeyEvent.VK_V) {
                if (dc instanceof BNViewDC) {
                    // Paste is blocked in the free trial: the method returns before pasting and
                    // before the redraw at its end.
                    if(Environment.getProductInstance().isFreeTrial()){
                        // no can't be done
                        return;
                    }
                    double recentMouseX = 0.0;
                    double recentMouseY = 0.0;
                    // The pointer position is only a fallback: a press point, once there is one,
                    // is preferred, and with neither the paste goes to (0, 0).
                    Point recentMousePosition = getMousePosition(true);
                    if (recentMousePosition != null) {
                        recentMouseX = recentMousePosition.x;
                        recentMouseY = recentMousePosition.y;
                    }
                    // mouseDownXpos of -1 means no press has happened yet.
                    double x = mouseDownXpos != -1 ? mouseDownXpos : recentMouseX;
                    double y = mouseDownYpos != -1 ? mouseDownYpos : recentMouseY;
                    dc.paste(x,y);
                }
            }
            else if (controlDown == true && e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (dc instanceof ViewDC) {
                    deriveSelectedCanvassObjects();
                    if (selectedCanvassObjects.size() > 0) {
                        this.displayGenericDialog(selectedCanvassObjects);
                    }
                }
            }
            else if (controlDown == true && e.getKeyCode() == KeyEvent.VK_A) {
                if (dc instanceof ViewDC) {
                    // Ctrl+A selects within the panel's own size, while the Select All menu item
                    // uses the canvas's required size.
                    this.addAllCOWithinRectangleToSelected(new Rectangle(0,0,this.getWidth(),this.getHeight()),false);
                }
            }
            else if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_0 || e.getKeyCode() == KeyEvent.VK_NUMPAD0)) {
                // Ctrl+0 undoes the wheel zooms made since the last reset; Ctrl is read from the
                // event here, not from controlDown.
                dc.zoom(zoom_to_original);
                zoom_to_original = 1;
            }
            
            dc.canvassRenderer.redraw();
        }
    }
    
    /**
     * Clears the key-repeat guard so the next press of any key acts. Ctrl only counts as released
     * once a key comes up without it held.
     */
    void this_keyReleased(KeyEvent e) {
        
        if (!e.isControlDown()) {
            controlDown = false;
        }
        keydown = false;
    }
    
    
    /**
     * Makes the object the only selection and lets it follow the pointer on later mouse moves
     * until the next press.
     */
    protected void createFloatingSelection(CanvassObject co) {
        dc.deselectAllCanvassObjects();
        selectedCanvassObjects.clear();
        co.setSelected(true);
        selectedCanvassObjects.add(co);
        // The object then follows the pointer through this_mouseMoved.
        movingFloatingCanvassObject = true;
    }
    
    /**
     * Null is ignored. The item gets menuListener, so popUpMenuItemSelected sees its clicks under
     * its component name, and listeners hear of them through fireMenuItemSelected.
     */
    public void addPopupMenuItem(JMenuItem newItem) {
        if (newItem != null) {
            popup.add(newItem);
            newItem.addActionListener(menuListener);
        }
    }
    
    /**
     * Same as the one-argument form but inserted at the given position in the popup.
     */
    public void addPopupMenuItem(JMenuItem newItem,int index) {
        if (newItem != null) {
            popup.add(newItem,index);
            newItem.addActionListener(menuListener);
        }
    }
    /**
     * Adds a whole submenu and attaches menuListener to every item within it, at any depth.
     */
    public void addPopupMenu(JMenu newMenu, int index) {
        if (newMenu != null) {
            popup.add(newMenu,index);
            addListener(newMenu, true);
        }
    }
    
     public void addPopupMenu(JMenu newMenu) {
        if (newMenu != null) {
            popup.add(newMenu);
            addListener(newMenu, true);
        }
    }
    
    /**
     * Attaches menuListener to each item in the menu's own popup. With drill set it recurses into
     * nested menus; without it a nested JMenu, being a JMenuItem, gets the listener on itself.
     */
    private void addListener(JMenu menu, boolean drill) {
        // A JMenu's first sub element is its popup menu; a menu with no sub elements is left
        // unchanged.
        Object[] tmp = menu.getSubElements();
        if (tmp.length > 0) {
            JPopupMenu men = (JPopupMenu)tmp[0];
            Object[] components = men.getComponents();
            for (int i = 0; i < components.length; i++) {
                Object com = components[i];
                
                // JMenu must be checked first because it is also a JMenuItem.
                if (com instanceof JMenu && drill) {
                    JMenu newMenu = (JMenu)com;
                    addListener(newMenu, drill);
                } else if (com instanceof JMenuItem) {
                    JMenuItem newItem = (JMenuItem)com;
                    newItem.addActionListener(menuListener);
                }
            }
        }
    }
    
    /**
     * Clears the selected flags on the canvas's objects and empties the local list, so both stay
     * in step.
     */
    public void deSelectAllCanvassObjects() {
        this.dc.deselectAllCanvassObjects();
        this.selectedCanvassObjects.clear();
    }
    
    /**
     * Selects everything within the canvas's required size, then refreshes the toolbar buttons.
     */
    public void selectAllCanvassObjects(){
        
        // Covers the whole diagram even when part of it is scrolled out of view.
        Dimension d = dc.getRequiredCanvassSize(20, false);
        addAllCOWithinRectangleToSelected(new Rectangle2D.Double(0,0,d.getWidth(),d.getHeight()), this.controlDown);
        this.dc.updateNodeToolbarButtons(this.selectedCanvassObjects);
    }
    
    
    public GenericDialogGC getGd() {
        return gd;
    }
    
    public JPopupMenu getPopup() {
        return popup;
    }
    
    /**
     * Moves each selected object by the given offset; used for each step of a drag.
     */
    public void shiftSelectedCanvassObjects(int xshift, int yshift) {
        for (int i = 0; i < selectedCanvassObjects.size(); i++) {
            CanvassObject co = (CanvassObject)selectedCanvassObjects.get(i);
            co.shiftPosition(xshift,yshift);
        }
    }
    
    
    /**
     * Unlike shiftSelectedCanvassObjects, passes the values on to moveToPosition as a position
     * rather than an offset.
     */
    public void moveSelectedCanvassObjects(int xshift, int yshift) {
        for (int i = 0; i < selectedCanvassObjects.size(); i++) {
            CanvassObject co = (CanvassObject)selectedCanvassObjects.get(i);
            co.moveToPosition(xshift,yshift);
        }
    }
    
    /**
     * Rebuilds the selection list from the selected flag of each object the canvas returns,
     * keeping the canvas's order.
     */
    private void deriveSelectedCanvassObjects() {
        selectedCanvassObjects.clear();
        List cos = dc.getAllCanvassObjects(true);
        for (int i = 0; i < cos.size(); i++) {
            CanvassObject co = (CanvassObject)cos.get(i);
            if (co.getSelected()) {
                selectedCanvassObjects.add(co);
            }
        }
    }
    
    /**
     * Handles every popup item by its component name. Listeners are told first, then the built-in
     * action for that name runs. Grouping actions need a non-empty selection, and the canvas is
     * resized at the end. Any exception is printed instead of rethrown.
     */
    private void popUpMenuItemSelected(ActionEvent e) {
        
        try {
            
            JMenuItem jmi = (JMenuItem) e.getSource();
            List cogs = selectedCanvassObjects;
            // Listeners hear of every item, including ones with no built-in action here.
            dc.fireMenuItemSelected(this,jmi,cogs,lastCOClickedOn);
            CanvassObjectGrouping firstCOG = null;
            
            if (jmi.getName().equals("SaveAsJpeg")) {
                dc.saveWholeCanvassAsJpeg();
            }
            
            if (jmi.getName().equals("Delete")) {
                this.dc.removeCanvassObjects(cogs);
            }
            
            if (jmi.getName().equals("AlignLeft")) {
                // Alignment codes passed to dc.algin: 1 left, 2 right, 3 centre, 4 top, 5 bottom,
                // 6 middle.
                dc.algin(cogs,1);
            }
            
             if (jmi.getName().equals("DistributrHorizontially")) {
                // The second argument picks the axis, 0 for horizontal and 1 for vertical; both
                // calls pass 10 as the third.
                dc.distribute(cogs,0,10);
            }
            
            if (jmi.getName().equals("DistributrVertically")) {
                dc.distribute(cogs,1,10);
            }       
            
            if (jmi.getName().equals("AlignRight")) {
                dc.algin(cogs,2);
            }
            
            if (jmi.getName().equals("AlignTop")) {
                dc.algin(cogs,4);
            }
            
            if (jmi.getName().equals("AlignBottom")) {
                dc.algin(cogs,5);
            }
            
            if (jmi.getName().equals("AlignCenter")) {
                dc.algin(cogs,3);
            }
            
            if (jmi.getName().equals("AlignMiddle")) {
                dc.algin(cogs,6);
            }
            
            // The actions in this block run only with a selection; within the loop, each action
            // runs once per selected grouping.
            if (cogs.size() > 0) {
                  for (int i = 0; i < cogs.size(); i++) {            
                    if (cogs.get(i) instanceof CanvassObjectGrouping) {
                        CanvassObjectGrouping cog = (CanvassObjectGrouping)cogs.get(i);
                        if (firstCOG == null ) {
                            firstCOG = cog;
                        }
                     
                        // The label action runs once per selected grouping, but addLabelToLine
                        // adds nothing when the line already has a label, so only one is ever
                        // created.
                        if (jmi.getName().equals("annoateLineWithLabel") && (lastCOClickedOn instanceof CanvassLine)) {
                            addLabelToLine((CanvassLine)lastCOClickedOn);
                        }
                        
                        if (jmi.getName().equals("RemoveLabel") && (lastCOClickedOn instanceof CanvassLine)) {
                            // Iterates over a copy because removeRelativeObject changes the line's
                            // own list.
                            List relatedObjects = new ArrayList();
                            relatedObjects.addAll(this.lastCOClickedOn.relativeObjects);
                            for (int j =0; j < relatedObjects.size(); j++){
                                CanvassObject co = (CanvassObject)relatedObjects.get(j);
                                if (co.getName().getShortDescription().equals(LINE_LABEL)) {
                                    lastCOClickedOn.removeRelativeObject(co);
                                    dc.removeCanvassObject(co);
                                }
                            }
                            
                        }
                        
                        // Ungroup, front and back act on each selected grouping in turn; a failure
                        // to reorder one grouping is printed and the loop goes on.
                        if (jmi.getName().equals("Ungroup")) {
                            dc.decomposeDiagramCanvassObjectGrouping(cog,false,true);
                        }
                        if (jmi.getName().equals("MoveToFront")) {
                            try {
                                dc.moveCanvassObjectGroupingToFront(cog);
                            }
                            catch (MinervaIndexException e1) {
                                e1.printStackTrace(Environment.err());
                            }
                        }
                        if (jmi.getName().equals("MoveToBack")) {
                            
                            try {
                                dc.moveCanvassObjectGroupingToBack(cog);
                            }
                            catch (MinervaIndexException e1) {
                                e1.printStackTrace(Environment.err());
                            }
                        }
                    }
                }
                
                // Joins all selected items into one new grouping and marks it selected.
                if (jmi.getName().equals("Group")) {
                    CanvassObjectGrouping cog  = dc.joinCanvassObjectGroupings(cogs,true);
                    cog.setSelected(true);
                }
                // Copy, Cut and Paste items are handled when added through addPopupMenuItem or
                // addPopupMenu, as is any item with one of these names.
                if (jmi.getName().equals("Copy")) {
                    dc.copy();
                }
                if (jmi.getName().equals("Cut")) {
                    dc.cut();
                }
                if (jmi.getName().equals("Properties")) {
                    displayGenericDialog(cogs);
                }

            }
            
             // The zoom items call dc.zoom directly and leave the Ctrl+0 factor unchanged.
             if (jmi.getName().equals("ZoomToScreen")) {
                dc.zoom();
            }
            
            if (jmi.getName().equals("ZoomIn30")) {
                dc.zoom(1.3);
            }
            
            if (jmi.getName().equals("ZoomOut30")) {
                dc.zoom(0.7);
            }
            
            if (jmi.getName().equals("SelectAll")) {
               this.selectAllCanvassObjects();
            }
            
             if (jmi.getName().equals("SelectNone")) {
               deSelectAllCanvassObjects();
               dc.updateNodeToolbarButtons(this.selectedCanvassObjects);
            }
             
             // Pastes at the last press point, which for a popup item is where the right click
             // opened the menu.
             if (jmi.getName().equals("Paste")) {
                dc.paste(mouseDownXpos,mouseDownYpos);
            }
           
            
            // The jointed line items act on the last object clicked on, at the right-click point.
            if (jmi.getName().equals("AddJointedLineControlPoint")) {
                CanvassJointedLine cjl = (CanvassJointedLine)(lastCOClickedOn);
                cjl.addcontrolPointatcoordinate(mouseDownXpos,mouseDownYpos);
            }
            
            if (jmi.getName().equals("RemoveJointedLineControlPoint")) {
                CanvassJointedLine cjl = (CanvassJointedLine)(lastCOClickedOn);
                cjl.RemoveSegment(mouseDownXpos,mouseDownYpos);
            }
            
            // The segment items act on the control point last released, in the polygon that owns
            // it.
            if (jmi.getName().equals("insetNewSegment")) {
                CanvassPolygon polygon = (CanvassPolygon)(lastSelectedControlPoint.getConnObject());
                polygon.insertSegment(lastSelectedControlPoint.getSegment(),1);
            }

            
            if (jmi.getName().equals("deleteSegment")) {
                CanvassPolygon polygon = (CanvassPolygon)(lastSelectedControlPoint.getConnObject());
                polygon.deleteSegment(lastSelectedControlPoint.getSegment());
            }
            
            // Segment types passed to changeSegmentMenuItemSelected: 1 for line, 2 for quad, 3 for
            // cubic.
            if (jmi.getName().equals("controlPointTypeLine")) {
                changeSegmentMenuItemSelected(lastSelectedControlPoint, 1);
            }
            
            if (jmi.getName().equals("controlPointTypeQuad")) {
                changeSegmentMenuItemSelected(lastSelectedControlPoint, 2);
            }
            
            if (jmi.getName().equals("controlPointTypeCubic")) {
                changeSegmentMenuItemSelected(lastSelectedControlPoint, 3);
            }
            
            // The canvas is resized after any item so it fits changed objects.
            dc.resizeContents();
        }
        
        catch (Exception ex) {
            ex.printStackTrace(Environment.err());
        }
        
        
    }
    
    /**
     * Adds one annotation label to the line unless it already has one; the label's short
     * description is LINE_LABEL.
     */
    private void addLabelToLine (CanvassLine line) {
        
        //Get existing label
        boolean hasLabel = false;
        // An existing label is found by its short description; only one label per line is allowed.
        for (int j =0; j < line.relativeObjects.size(); j++){
            CanvassObject co = (CanvassObject)line.relativeObjects.get(j);
            if (co.getName().getShortDescription().equals(LINE_LABEL)) {
                hasLabel = true;
                break;
            }
        }
        if (!hasLabel) {
            
            
            CanvassLabel cl = new CanvassLabel("Line Annotation", 0.0,0.0);
            cl.setFilled(true);
            cl.setBufferBetweenTextAndBorder(0);
            cl.setVisibleBorder(true);
            cl.getBorderStyle().setColour(new Color(230,230,230));
            
            // This name is how the remove action and this method later find the label.
            cl.setName(new NameDescription(LINE_LABEL,""));
            cl.setClipTextOutsideOfBoundingRectangle(false);
            cl.setHorizontialJustification(2);
            cl.setVerticalJustification(2);
            // Links the label to the line, so it can later be found among the line's relative
            // objects.
            cl.setRelativeCanvassObject(line);
            
            // The label starts at (0.0, 0.0); where it is then drawn is left to the canvas and the
            // label.
            dc.addCanvassObject(cl);
        }
        
    }
    
    /**
     * Changes the type of the control point's segment in the polygon that owns it.
     */
    private void changeSegmentMenuItemSelected(ControlPoint cp, int newSegmentType) {        
        CanvassPolygon polygon = (CanvassPolygon)cp.getConnObject();
        polygon.modifyShapeSegment(cp.getSegment(),newSegmentType) ;
    }
    
    
    
    /**
     * Flattens the selection into atomic objects: each grouping is replaced by those of its
     * objects for which getTransitiveFlags returns an empty array, and duplicates are dropped.
     */
    public List getSelectedCanvassObjectsWithoutGrouping(){
        List selected = new ArrayList();
        for (int j = 0; j < selectedCanvassObjects.size(); j++) {
            CanvassObject selCo = (CanvassObject)selectedCanvassObjects.get(j);
            if (selCo instanceof CanvassObjectGrouping) {
                CanvassObjectGrouping cog = (CanvassObjectGrouping)selCo;
                List canvassObjs = cog.getCanvassObjects(true, true);
                for (int i = 0 ; i < canvassObjs.size(); i++) {
                    CanvassObject co = (CanvassObject)canvassObjs.get(i);
                    // Only objects for which getTransitiveFlags gives an empty array are kept; any
                    // other result leaves the object out.
                    int[] transFlags = DiagramCanvas.getTransitiveFlags(dc.getCanvassObjectGroupings(),co);
                    if ((!selected.contains(co)) && (transFlags.length == 0)) {
                        selected.add(co);
                    }
                }
            }
            else {
                if (!selected.contains(selCo)) {
                    selected.add(selCo);
                }
            }
            
        }
        return selected;
    }
    
     
    /**
     * Opens the properties dialog on its first plugin.
     */
    public void displayGenericDialog(List selectedCanvassObjects) {
        displayGenericDialog(selectedCanvassObjects, 0);
    }
    
    /**
     * The plugin index is set after the dialog is built, since building replaces all plugins.
     */
    public void displayGenericDialog(List selectedCanvassObjects, int index) {
        
        this.createGenericDialog(selectedCanvassObjects);

        gd.setCurrentPlugin(index);
        showDialog();
    }
    
    /**
     * Opens the dialog on the first plugin that is an instance of pluginType; with no match the
     * first plugin is used, and with a null type the current plugin is not changed.
     */
    public void displayGenericDialog(List selectedCanvassObjects, Class pluginType) {
        
        this.createGenericDialog(selectedCanvassObjects);
        
        if (pluginType != null) {
            // Searches the plugins as built by createGenericDialog, including any that listeners
            // added.
            int pluginIndex = IntStream.range(0, gd.getPlugins().size())
                    .filter(i -> pluginType.isInstance(gd.getPlugins().get(i)))
                    .findFirst()
                    .orElse(0);

            gd.setCurrentPlugin(pluginIndex);
        }
        showDialog();
    }

    /**
     * Opens the dialog on the question node mapping plugin whose question is this same object;
     * equality is by reference.
     */
    public void displayGenericDialog(List selectedCanvassObjects, Question question) {

        this.createGenericDialog(selectedCanvassObjects);

        if (question != null) {
                // -1 means no plugin matched, and the current plugin is then left as it is.
                int pluginIndex = IntStream.range(0, gd.getPlugins().size())
                            .filter(i -> gd.getPlugins().get(i) instanceof PluginQuestionNodeMapping)
                            .filter(i -> ((PluginQuestionNodeMapping)gd.getPlugins().get(i)).getConnQuestion() == question)
                            .findFirst()
                            .orElse(-1);

                    if (pluginIndex > -1) {
                        gd.setCurrentPlugin(pluginIndex);
                    }


        }
        showDialog();
    }

    /**
     * Shows the dialog modally, owned by this panel's JFrame, or by the application's main frame
     * when the panel is not inside one. The canvas is passed as the dialog's component listener.
     */
    private void showDialog(){
        ComponentListener cl = dc;
        
        // The dialog needs a JFrame owner, so any other top-level component is swapped for the
        // main frame.
        Component tlc = GUIComponent.getTopLevelComponent(this);
        //Fall back to the main frame when not hosted in a JFrame
        if (!(tlc instanceof JFrame)) {
            tlc = MinervaMainFrame.getInstance();
        }
        
        gd.showModal(((JFrame)tlc), cl);
    }
    
    /**
     * Clears the dialog's plugins and builds the list of objects to edit, then adds the appearance
     * plugins that apply. Listeners can then add or change plugins before the dialog is shown.
     */
    private List<CanvassObject> createGenericDialog( List selected) {
        gd.removeAllPlugins();
        
        List selectedFiltered = new ArrayList();
        
        // With Shift held at the last press, only the object clicked on is edited, even if more is
        // selected.
        if (this.shiftHeldDownDuringMouseDown) {
            selectedFiltered.add(this.lastCOClickedOn);
        }
        else {
            // Otherwise the selection is flattened the same way as in
            // getSelectedCanvassObjectsWithoutGrouping.
            for (int j = 0; j < selected.size(); j++) {
                CanvassObject selCo = (CanvassObject)selected.get(j);
                if (selCo instanceof CanvassObjectGrouping) {
                    CanvassObjectGrouping cog = (CanvassObjectGrouping)selCo;
                    List canvassObjs = cog.getCanvassObjects(true, true);
                    for (int i = 0 ; i < canvassObjs.size(); i++) {
                        CanvassObject co = (CanvassObject)canvassObjs.get(i);
                        int[] transFlags = DiagramCanvas.getTransitiveFlags(dc.getCanvassObjectGroupings(),co);
                        if ((!selectedFiltered.contains(co)) && (transFlags.length == 0)) {
                            selectedFiltered.add(co);
                        }
                    }
                }
                else {
                    if (!selectedFiltered.contains(selCo)) {
                        selectedFiltered.add(selCo);
                    }
                }

            }
        }
        
        // Collects the labels for the label plugin and notes whether any object is linked to an
        // ExtendedBN.
        List labels = new ArrayList();
        boolean anyBNOs = false;
        for (int i = 0; i < selectedFiltered.size(); i++) {
            CanvassObject co = (CanvassObject)selectedFiltered.get(i);
            if (co instanceof CanvassLabel) {
                labels.add(co);
            }
            if (co.getConnObject() != null) {
                if (co.getConnObject() instanceof ExtendedBN) {
                    anyBNOs = true;
                }
            }
           
            
        }
        
        // If any object is linked to an ExtendedBN, neither appearance plugin is added; listeners
        // may add others.
        if (!anyBNOs) {
            gd.addPlugin(new PluginCOApperance(selectedFiltered, dc), true);
        }
        
        if (labels.size() > 0 && !anyBNOs) {
            gd.addPlugin(new PluginCLApperance(labels, dc), true);
        }
        
        
        // Listeners see the filtered objects and can add plugins before showDialog runs.
        this.dc.fireCanvassObjectPropertiesDialogOpened(dc,gd,selectedFiltered);
        return selectedFiltered;
    }

    public boolean getAllowCanvassObjectsToBeMoved() {
        return allowCanvassObjectsToBeMoved;
    }

    public void setAllowCanvassObjectsToBeMoved(boolean allowCanvassObjectsToBeMoved) {
        this.allowCanvassObjectsToBeMoved = allowCanvassObjectsToBeMoved;
    }

    public boolean getAllowActiveControlPoints() {
        return allowActiveControlPoints;
    }

    public void setAllowActiveControlPoints(boolean allowActiveControlPoints) {
        this.allowActiveControlPoints = allowActiveControlPoints;
    }

    /**
     * The rectangle from the last selection or zoom box; it is still set after the gesture ends.
     */
    public java.awt.geom.Rectangle2D getSelectionRectangle() {
        return selectionRectangle;
    }

    /**
     * Returns the live list, not a copy; changes made through it change this panel's selection.
     */
    public List getSelectedCanvassObjects() {
        return selectedCanvassObjects;
    }

    public boolean isAllowPopUpMenu() {
        return allowPopUpMenu;
    }

    public void setAllowPopUpMenu(boolean allowPopUpMenu) {
        this.allowPopUpMenu = allowPopUpMenu;
    }

    public DiagramCanvas getDc() {
        return dc;
    }

    public boolean getAllowAreaSelection() {
        return allowAreaSelection;
    }

    public void setAllowAreaSelection(boolean allowAreaSelection) {
        this.allowAreaSelection = allowAreaSelection;
    }

    public void setSelectionRectangle(java.awt.geom.Rectangle2D selectionRectangle) {
        this.selectionRectangle = selectionRectangle;
    }

    public GridLine getSelectionAreaLineStyle() {
        return selectionAreaLineStyle;
    }

    public void setSelectionAreaLineStyle(GridLine selectionAreaLineStyle) {
        this.selectionAreaLineStyle = selectionAreaLineStyle;
    }
    
    /**
     * Returns the object whose tooltip is showing, or null when none is.
     */
    public CanvassObject getLastHighlightedItem() {
        return this.currentTooltipReference;
    }
/**
     * Disables the menu items that are not available in the free trial.
     * 
     */
    public void limitFreeTrial(){
        // set of elements to disable
        AbstractButton elementsToDisable[] = {jmiSaveAsJpeg};
        
        // The null check covers an item that has not been created yet.
        for (AbstractButton abs : elementsToDisable) {
            if (null != abs) {
                // Disabled in the free trial, enabled otherwise; runs again at each popup rebuild.
                abs.setEnabled(!Environment.getProductInstance().isFreeTrial());
            }
        }
    }
}
