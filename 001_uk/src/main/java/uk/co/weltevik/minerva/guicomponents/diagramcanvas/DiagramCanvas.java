package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponentEvent;
import uk.co.weltevik.minerva.guicomponents.util.ImageHelper;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator;
import uk.co.weltevik.minerva.util.helpers.SwingWorker;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * <p>
 * This component provides the ability for diagrams to be rendered
 * and manipulated by the user within a JAVA plaform.<br> 
 * The user can build a list of CanvassObjects which are then rendered
 * and manipulated. Standard selection, resize,<br> move and create objects
 * can be performed. Lines be be drawn between nodes to form a
 * digram of objects and connections. This base object can be used in many applications
 * that require a canvass to create, edit or change graphical diagrams both
 * graphical and textual. 
 * </p> 
 * <p>
 * 
 * The contents of this panel can be configured to be zoomed in by a factor determined by the user.
 * The panel can be configured to attach itself to scrollbars.
 * Layers can of controlled visually objects that belong to a group.
 * A background grid can be configured as a tool within the panel. 
 * </p>
 *
 */

public class DiagramCanvas extends GUIComponent
    implements DCHotSpotPanelListener {
  public static final int TRANSITIVE_TOOLTIP = 1000;
  /**
   * A value of -1 here matches every transitive grouping when removing.
   */
  int[] transitiveObjectIDs = {-1};
  Map userDefinedMetaData = new HashMap();
  private DiagramCanvassEventGenerator eventGenerator = new
      DiagramCanvassEventGenerator();
  VisualgridGC backgroundGrid = new VisualgridGC();
  DiagramCanvassHotSpotPanel canvassHotSpotPanel = new
      DiagramCanvassHotSpotPanel(this);
  protected CanvassRenderer canvassRenderer = new CanvassRenderer(this);
  protected List canvassObjectsGroupings = new ArrayList();
  private boolean displayScrollBarsAsRequired = true;
  private boolean doNotRefresh = false;
  protected CanvassClipboard ccb = null;
  private JColorChooser jColorChooser = null;
  private JTextArea jTextArea = new JTextArea();  
  private DiagramToolTip tooltip = new DiagramToolTip();
  
  protected double zoomFactorWidth = 1;
  protected double zoomFactorHeight = 1;

  public static final String POPUP_MENU_NAME_SAVEASJPG = "SaveAsJpeg";
  public static final String POPUP_MENU_NAME_PROPERTIES = "Properties";

  public static final int ALGINMENT_LEFT = 1;
  public static final int ALGINMENT_RIGHT = 2;
  public static final int ALGINMENT_CENTER = 3;
  public static final int ALGINMENT_TOP = 4;
  public static final int ALGINMENT_BOTTOM = 5;
  public static final int ALGINMENT_MIDDLE = 6;

  public static final int DISTRIBUTE_HORIZONTALLY = 0;
  public static final int DISTRIBUTE_VERTICALLY = 1;

  public static final int CANVASS_BUFFER_ZONE = 10;

  public DiagramCanvas() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace(uk.co.weltevik.minerva.util.Environment.err());
    }
  }
  
  /**
   * Gets any JTextArea object that will be rendered over the DiagramCanvas to
   * enable in place editing of visual objects.
   * @return an JTextArea object
   */
  public JTextArea getJTextArea(){
	  return jTextArea;
  }

  private void jbInit() throws Exception {
    getBackgroundComponent().setBackground(Color.white);

    watermarkText = "Free Trial";
    
    jTextArea.setWrapStyleWord(true);
    jTextArea.setLineWrap(true);
    jTextArea.addKeyListener(new KeyAdapter() { 
    	
    	@Override
    	public void keyPressed(KeyEvent event) {    	
    		}    	
    }
    		);
    
    jTextArea.addMouseMotionListener(new MouseMotionListener(){

		public void mouseDragged(MouseEvent arg0) {}

		public void mouseMoved(MouseEvent arg0) {
			// Moving the mouse over the editor grabs focus, so a later move away fires focusLost
			// and hides the editor.
			jTextArea.requestFocus();

			refresh();			
		}
    	
    });
    
    jTextArea.setVisible(false);
    jTextArea.addFocusListener(new FocusListener(){

		public void focusGained(FocusEvent arg0) {
		}

		public void focusLost(FocusEvent arg0) {
			// The editor is hidden and the canvas refreshed through a SwingWorker rather than
			// straight in the focus callback.
			SwingWorker sw = new SwingWorker() {
	            public Object construct() throws Exception {	
	            	jTextArea.setVisible(false);
	            	refresh();
	            	
	    			return null;
				}
			};
            sw.start();
		}
    	
    });
    
    // Components added earlier sit above later ones in the Swing stacking order. The hot spot
    // panel and text area are therefore above the renderer, and the grid is at the bottom.
    add(canvassHotSpotPanel);
    add(jTextArea);
    addListener(canvassHotSpotPanel);    
    add(canvassRenderer);
    add(backgroundGrid); 
    backgroundGrid.setAutoHorizontialGenerateLinesDuringResize(true);
    backgroundGrid.setAutoVerticalGenerateLinesDuringResize(true);
    
    tooltip.setLayerThisOccupies(tooltipLayer);
    tooltip.setRenderSelectionGraphics(false);
    addLayer(tooltipLayer);
  }

  /**
   * Resises the contents of this DiagramCanvas pane to make sure it can show all its CanvassObjects
   */
  public void resizeContents() {
    // The origin is recalculated first so that negative positions are removed before the required
    // size is measured from the groupings.
    recalculateOrigin();
    if (preResizeCodeProcessing()) {
      int left=canvassRenderer.getX();
      int top=canvassRenderer.getY();
      int width=0;
      int height=0;
      if (displayScrollBarsAsRequired)
      {
        // With scroll bars, the renderer is sized to the content plus a buffer of 40
        // (CANVASS_BUFFER_ZONE * 4), and never smaller than the visible panel, so scroll bars
        // appear only when the content is larger.
        Dimension requiredCanvassSize = getRequiredCanvassSize(CANVASS_BUFFER_ZONE * 4, true);
        width = (int)requiredCanvassSize.getWidth();
        height = (int)requiredCanvassSize.getHeight();
      }
      else {
        width = getPanelWidth();
        height = getPanelHeight();
      }
      // The renderer, the hot spot panel and the grid always get the same bounds, so mouse
      // positions on the hot spot panel line up with what is drawn.
      canvassRenderer.reshape(left,top,width, height); 
      canvassHotSpotPanel.reshape(left,top,width, height);
      backgroundGrid.reshape(left,top, width, height);
      backgroundGrid.resizeContents();

      if (postResizeProcessing()) {
        // Resizing repeats for as long as postResizeProcessing returns true, so that hook must
        // eventually return false or this recursion does not end.
        resizeContents();
      }
    }
  }
  
  
  
  private String watermarkText = "";
  
  public String getWatermarkText(){
	  return watermarkText;
  }
  
  public void setWatermarkText(String text){
	  watermarkText = text;
  }

  public DiagramCanvassHotSpotPanel getDiagramCanvasHotSpotPanel() {
    return canvassHotSpotPanel;
  }

  /**
   * Gets the extent of the CanvassObjects in the DiagramCanvas
   * excluding the tooltip
   * @param includeBuffer int 
   * @param doNotMakeSmallerThanScreen boolean 
   * @return Dimension
   */
  public Dimension getRequiredCanvassSize(int includeBuffer, boolean
                                       doNotMakeSmallerThanScreen) {
	  double requiredwidth = 0;
	  double reuiqredHeight = 0;
    for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
      CanvassObjectGrouping cog = (CanvassObjectGrouping) canvassObjectsGroupings.
          get(i);
      // The tooltip is left out so that moving it near the edge never grows the canvas or adds
      // scroll bars.
      if(!(cog instanceof DiagramToolTip)){ // The tooltip is left out of the size
	      Dimension d = cog.getRequiredCanvassSize(includeBuffer);
	      if (d.getWidth() > requiredwidth) {
	        // Each grouping's size is truncated to an int before it is compared, so fractional
	        // extents are dropped. A width of 120.9 counts as 120.
	        requiredwidth = (int) d.getWidth();
	      }
	      if (d.getHeight() > reuiqredHeight) {
	        reuiqredHeight = (int) d.getHeight();
	      }
      }
    }
    // With doNotMakeSmallerThanScreen set, each dimension is raised to at least the panel size on
    // its own axis.
    if (doNotMakeSmallerThanScreen) {
      if (requiredwidth < getPanelWidth()) {
        requiredwidth = getPanelWidth();
      }

      if (reuiqredHeight < getPanelHeight()) {
        reuiqredHeight = getPanelHeight();
      }
    }
    return new Dimension( (int) requiredwidth, (int) reuiqredHeight);
  }

  public void addCanvassObjects(List cos) {
    for (int i = 0; i < cos.size(); i++) {
      CanvassObject co = (CanvassObject) cos.get(i);
      addCanvassObject(co);
    }
  }

  /**
   * Adds one CanvassObject to this DiagramCanvas
   * Note: if the canvass object is note a COG is automaticaly
   * created and the object added to it.
   * @param co CanvassObject
   * @return CanvassObjectGrouping co
   */
  public CanvassObject addCanvassObject(CanvassObject co) {
    // Anything that is not already a grouping is wrapped in a new grouping of its own. The
    // returned object is then the wrapper, not the object passed in.
    if (!(co instanceof CanvassObjectGrouping)) {
      CanvassObjectGrouping cog = new CanvassObjectGrouping();
      cog.addNewCanvassObject(co);
      co = cog;
    }
    canvassObjectsGroupings.add(co);
    
    // Every single add triggers a full resize, so adding a list costs one resize per element.
    resizeContents();
    return co;
  }
  
  /**
   * Adds several CanvassObjects to this DiagramCanvas
   * @param cos List 
   */
  public void addCanvassObject(List cos) {
	    for (int i = 0; i < cos.size(); i++) {
	      // The list is walked from its last element to its first, so the groupings are appended
	      // in reverse order of the list.
	      CanvassObject co = (CanvassObject) cos.get(cos.size() -1 -i);
	      addCanvassObject(co);
	    }
	  }

  /**
   * Adds the CanvassObject to this diagramCanvass as if it had
   * been selected by the user using the group selection tool.
   * @param co CanvassObject
   * @return CanvassObject
   */
  public CanvassObject addCanvassObjectAsFloatingSelection(CanvassObject co) {
    // The cast is valid because addCanvassObject always returns a grouping.
    CanvassObjectGrouping cog = (CanvassObjectGrouping) addCanvassObject(co);
    canvassHotSpotPanel.createFloatingSelection(cog);
    return co;
  }

  /**
   * Accesses all Canvass objects contained with
   * in the DiagramCanvass and sets each to have
   * unique ID.
   */
  public void configureIDsToBeUniquie() {
    // IDs run from 0 to n-1 in the order of getAllCanvassObjects(true). Groupings, their contents
    // and then line arrowheads are numbered, so any existing IDs are overwritten.
    List canvassObjectCollection = getAllCanvassObjects(true);
    int iDcounter = 0;
    for (int i = 0; i < canvassObjectCollection.size(); i++) {
      CanvassObject co = (CanvassObject) canvassObjectCollection.get(i);
      co.setId(iDcounter);
      iDcounter++;
    }
  }

  /**
   * Gets the save string of this DiagramCanvas
   * @param imageFiles List
   * @return String
   */
  public String getSaveString(List imageFiles) throws IOException {
    return DCFileHandler.getInstance().saveDCOString(this, new int[] {},
        imageFiles);
  }

  /**
   * Gets all CanvassObjects contained with the DiagramCanvas including the CanvassObjectGroupings
   * that hold them
   * @return List
   */
  public List getAllCanvassObjects() {
    List canvassObjectCollection = new ArrayList();
    for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
      CanvassObjectGrouping cog = (CanvassObjectGrouping)
          canvassObjectsGroupings.
          get(i);
      canvassObjectCollection.add(cog);
      // Each grouping is listed before its own contents, which include nested objects because of
      // the true flags.
      canvassObjectCollection.addAll(cog.getCanvassObjects(true,true));
    }
    return canvassObjectCollection;
  }

  /**
   * Does the DiagramCanvas contain the specified CanvassObject
   * @param co CanvassObject
   * @return boolean 
   */
  public boolean containsCanvassObject(CanvassObject co) {
    boolean returnValue = false;
    CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co,
        true);
    if (cog != null) {
      returnValue = true;
    }

    return returnValue;
  }

  /**
   * Provides a list of all the canvass objectc within this
   * diagram canvass including all within CanvassObjectGroupings
   * If includeNested is set to true all non-visible objects 
   * connected within the canvass objects are included in the list
   * @param includeNested does the list contain non-visible objects connected to CanvassObjects this diagram canvass contains
   * @return the list
   */
  public List getAllCanvassObjects(boolean includeNested) {
    List objs = getAllCanvassObjects();
    if (includeNested) {
      List arrows = new ArrayList();
      for (int i = 0; i < objs.size(); i++) {
        Object o = objs.get(i);
        // Only lines found directly in the flattened list contribute arrowheads. Missing start or
        // end heads are skipped.
        if (o instanceof CanvassLine) {
          CanvassLine cl = (CanvassLine) o;
          CanvassArrowHead cah1 = cl.getStartOfLineArrowHead();
          CanvassArrowHead cah2 = cl.getEndOfLineArrowHead();
          if (cah1 != null) {
            arrows.add(cah1);
          }
          if (cah2 != null) {
            arrows.add(cah2);
          }
        }
      }
      objs.addAll(arrows);
    }
    return objs;
  }

  /**
   * Exstracts all canvass objests contained within COGs passed to this
   * method.
   * @param cogs List
   * @return List of uniquie canvassobjects contained with the CogS
   */
  public static List exstractAllCanvassObjects(List cogs) {
    List returnList = new ArrayList();
    for (int i = 0; i < cogs.size(); i++) {
      if (cogs.get(i) instanceof CanvassObjectGrouping) {
        returnList.addAll( ( (CanvassObjectGrouping) cogs.get(i)).getCanvassObjects(true,true));
        // Unlike getAllCanvassObjects, the contents are listed here before their grouping.
        // Elements that are not groupings are passed through unchanged.
        returnList.add(cogs.get(i));
      }
      else {
        returnList.add(cogs.get(i));
      }
    }
    return returnList;
  }
  
  /**
   * Gets all the CanvassObjects that sit within the x,y.
   * The CanvassObjects are derived from each Grouping
   * @param x
   * @param y
   * @return 
   */
  public List getAllCanvassObjects(double x, double y) {
    List hits = new ArrayList();
    for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
      CanvassObjectGrouping cog = (CanvassObjectGrouping)
          canvassObjectsGroupings.
          get(i);
      List canvassObjects = cog.getCanvassObjectWithinGroupFromPosition(x, y,true);
      hits.addAll(canvassObjects);
    }
    return hits;
  }
  
  /**
   * Removes all the canvass object groupings, except for the CanvassObjectGrouping
   * that contaions the tooltip
   *
   */
  public void RemoveAllCanvassObjectGroupings() {
    // The list is cleared before the deleted event fires, so listeners receive the list as it
    // stands after clearing.
    canvassObjectsGroupings.clear();
    fireCanvassObjectDeleted(getCanvassObjectGroupings());
    if(ccb!=null){
    	ccb.removeAllItems();
    }
    // The tooltip is put back straight away, so the canvas never stays without it after this call.
    addCanvassObject(tooltip);  // So that the tooltip cannot be removed.
  }
  
  

  /**
   * Remove all the canvass objects from their assigned coanvassobject grouping and from
   * the DiagramCanvas
   * @param cos 
   */
  public void removeCanvassObjects(List cos) {
	  	// Deletion is announced before anything is removed, so listeners can still find the
	  	// objects in their groupings.
	  	fireCanvassObjectDeleted(cos);
	  	
	  // Now go through and remove the individual objects.
	    for (int i = 0; i < cos.size(); i++) {
	      CanvassObject co = (CanvassObject) cos.get(i);
	      // A top-level grouping is destroyed and dropped from the list. Any other object is
	      // removed from whichever grouping holds it, or ignored when no grouping holds it.
	      if(canvassObjectsGroupings.contains(co)){
	    	  co.destroy();
	    	  canvassObjectsGroupings.remove(co);
	      }
	      else {
	    	  CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co,false);
	    	  if (cog != null) {
	    		  cog.removeCanvassObject(co);
	    	  }
	      }
	      
	      if(ccb!=null){
	    	  ccb.removeAllItems();
	      }
	    }
	    
  }

  /**
   * Remove all the canvass objects from their assigned coanvassobject grouping and from
   * the DiagramCanvas
   * @param co CanvassObject
   */
  public void removeCanvassObject(CanvassObject co) {
	  List l=new ArrayList();
	  l.add(co);
	  
	  // Unlike removeCanvassObjects, the event fires only when the object is actually found, and
	  // the object is not destroyed.
	  if(canvassObjectsGroupings.contains(co)){		  
        fireCanvassObjectDeleted(l);
        canvassObjectsGroupings.remove(co);
      }
      else {
	      CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co,false);
	      if (cog != null) {
	    	  fireCanvassObjectDeleted(l);
	    	  cog.removeCanvassObject(co);
	      }
      }    
    
  }

  public void removeTransitiveObjects(int toRemove, boolean fireEventsWhileRemoving) {
	  // Events are switched back on at the end whenever they were switched off here, whatever
	  // their state was before the call.
	  if(!fireEventsWhileRemoving) this.setFireEvents(false);
	  
	  // The loop works on a copy because removeCanvassObject changes canvassObjectsGroupings
	  // during iteration.
	  List groupings = new ArrayList();
	  groupings.addAll(canvassObjectsGroupings);
	  
	  for (int i = 0; i < groupings.size(); i++) {
		  CanvassObjectGrouping cog = (CanvassObjectGrouping)groupings.get(i);
		  
		  cog.removeTransitiveObjects(toRemove);
		  
		  // The grouping itself is also removed when it is transitive and matches
		  if(cog.getTransitive()>-1 && (toRemove== -1 || cog.getTransitive()==toRemove)){
			  removeCanvassObject(cog);				  
		  }		 			  
	    }
	    if(!fireEventsWhileRemoving) this.setFireEvents(true);
  }
  
  
  
  public void removeTransitiveObjects(boolean fireEventsWhileRemoving) {
	  // With the default array {-1}, this removes every transitive grouping, the tooltip included.
	  for (int i = 0; i < transitiveObjectIDs.length; i++) {
		  removeTransitiveObjects(transitiveObjectIDs[i],fireEventsWhileRemoving);
	    }
  }

  
  /**
   * Removes any empty CanvassObjectGroupings
   */
  public void removeAllEmptyCanvassObjectGroupings(){
	  this.setFireEvents(false);
	  
	  // The list is taken once before removal starts, so groupings that become empty during this
	  // pass are not removed until a later call.
	  List objects=getAllCanvassObjects(true);
	  
	  for(int i=0;i<objects.size();i++){
		  CanvassObject co=(CanvassObject)objects.get(i);
		  
		  if(co instanceof CanvassObjectGrouping){
			  CanvassObjectGrouping cog=(CanvassObjectGrouping)co;
			  // A grouping counts as empty when it has no direct contents, as returned with the
			  // first flag false.
			  if(cog.getCanvassObjects(false, true).size()==0){
				  removeCanvassObject(cog);
			  }
		  }
	  }
	  
	  this.setFireEvents(true);
  }
  
  /**
   * Gets the ID of each transitive canvassobjectgrouping contained with this DiagramCanvas
   * @return int[]
   */
  public int[] getTransitiveObjectIDs() {
    return transitiveObjectIDs;
  }

  /**
   * Sets the ID of each transitive canvassobjectgrouping contained with this DiagramCanvas
   * This enables CanvassObjectGrouping to be removed based on their ID
   * @param transitiveObjectIDs the IDs
   */
  public void setTransitiveObjectIDs(int[] transitiveObjectIDs) {
    this.transitiveObjectIDs = transitiveObjectIDs;
  }

  /**
   * Moves any line that touches the CO to a containing CanvassObject or deletes it
   * @param co CanvassObject 
   * @return the list of lines anchoured to the CO
   */
  public List removeAllLinesAnchouredToCanvassObject(CanvassObject co) {
    // The returned list is the object's own anchored-line list, so it should be read before
    // further changes to the object's anchors.
    List anchouredLines = co.getAnchouredLines();
    for (int i = 0; i < anchouredLines.size(); i++) {
      CanvassLine cl = (CanvassLine) anchouredLines.get(i);
      CanvassObjectGrouping targetcog = getCanvassObjGroupContainingCanvassObj(cl,false);
      // A line held by a grouping is only taken out of that grouping. A line held by none is
      // destroyed.
      if(targetcog!=null){  
    	  targetcog.removeCanvassObject(cl);
      }
      else {
    	  // if the line is not accessed through a CanvassObjectGrouping remove it
    	  cl.destroy();
      }
    }
    
    return anchouredLines;
  }

  /**
   * Gets the canvassobjectgroupings that hold canvassobjects within this
   * DiagramCanvas
   * @return List
   */
  public List getCanvassObjectGroupings() {
    return canvassObjectsGroupings;
  }

  public void resizeRequired(GUIComponentEvent gce) {
    // This repaints synchronously with the component's current Graphics rather than scheduling a
    // repaint.
    paint(getGraphics());
  }

  /**
   * Sets each of the CanvassObject grouping to non selected
   */
  public void deselectAllCanvassObjects() {
    for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
      CanvassObjectGrouping cog = (CanvassObjectGrouping)
          canvassObjectsGroupings.
          get(i);
      cog.setSelected(false);
    }
    // The hot spot panel's selection list is cleared as well, so the flags and the panel stay in
    // step.
    canvassHotSpotPanel.getSelectedCanvassObjects().clear();
  }

  /**
   * Sets each of the CanvassObject grouping to selected
   */
  public void selectAllCanvassObjects() {
    canvassHotSpotPanel.selectAllCanvassObjects();
  }

  /**
   * Joins together two or more seperate COg into a single COG
   * @param sourceCogs List
   * @param destroySourceCogs boolean
   * @return CanvassObjectGrouping
   */
  public CanvassObjectGrouping joinCanvassObjectGroupings(List sourceCogs, boolean
      destroySourceCogs) {
	List cogs=new ArrayList();
	cogs.addAll(sourceCogs);  
	  
	if(cogs.size()>0){
	      // A single grouping is returned as it is, with no new wrapper and nothing deselected.
	      if (sourceCogs.get(0) instanceof CanvassObjectGrouping && cogs.size()==1) {
	        return (CanvassObjectGrouping) cogs.get(0);
	      }

      deselectAllCanvassObjects();
      CanvassObjectGrouping cog = new CanvassObjectGrouping();

      // The new grouping is added to the canvas before the sources are removed, so at no point are
      // the objects absent from the canvas.
      cog.addNewCanvassObject(cogs, false);
      addCanvassObject(cog);

      if (destroySourceCogs) {
    	  // Without destroySourceCogs, the sources stay in the top-level list alongside the new
    	  // grouping that holds them.
    	  canvassObjectsGroupings.removeAll(cogs);
      }

      return cog;
    }
    else {
      // An empty source list gives null.
      return null;
    }
  }
  
  /**
   * Breaks a CanvassObjectGrouping up into the CanvassObjects it contains
   * @param cog CanvassObjectGrouping
   * @param ignoreAtomicFlag boolean
   * @param selectTheDecomposedObjects boolean
   * @return List
   */
  public List decomposeDiagramCanvassObjectGrouping(CanvassObjectGrouping cog, boolean
      ignoreAtomicFlag, boolean selectTheDecomposedObjects) {
    List containedObjects = new ArrayList();
    // An atomic grouping is left whole unless ignoreAtomicFlag is set, and then an empty list is
    // returned.
    if (!cog.isAtomicCanvassObject() || ignoreAtomicFlag) {
      containedObjects = cog.getCanvassObjects(false,true);
      // The contents are added to the canvas before the grouping is emptied and removed, so they
      // stay on the canvas throughout. The cast picks the List overload, which adds them in
      // reverse order.
      addCanvassObject( containedObjects);
      cog.removeAllCanvassObjects();
      removeCanvassObject(cog);
      if (selectTheDecomposedObjects) {
        for (int i = 0; i < containedObjects.size(); i++) {
          CanvassObject co = (CanvassObject) containedObjects.get(i);
          co.setSelected(true);
        }
      }
    }
    return containedObjects;
  }
  
  /**
   * Gets the CanvassObjectGrouping that host the 
   * CanvassObject co
   * @param co CanvassObject
   * @param returnTopLevelCOG boolean
   * @return CanvassObjectGrouping
   */
  public CanvassObjectGrouping getCanvassObjGroupContainingCanvassObj(
      CanvassObject co, boolean returnTopLevelCOG) {
    return getCanvassObjGroupContainingCanvassObj(getCanvassObjectGroupings(),
                                                 co, returnTopLevelCOG);
  }
  /**
   * Gets the CanvassObjectGrouping that host the 
   * CanvassObject co
   * @param COGs List
   * @param co CanvassObject
   * @param returnTopLevelCOG boolean
   * @return CanvassObjectGrouping
   */
  public static CanvassObjectGrouping getCanvassObjGroupContainingCanvassObj(List COGs,
      CanvassObject co, boolean returnTopLevelCOG) {
    for (int i = 0; i < COGs.size(); i++) {
      CanvassObjectGrouping cog = (CanvassObjectGrouping) COGs.get(i);
      CanvassObjectGrouping targetCOG = cog.
          getCanvassObjGroupContainingCanvassObj(co, returnTopLevelCOG);
      if (targetCOG != null) {
        return targetCOG;
      }
    }
    return null;
  }
  
  /**
   * Gets a List of all the CanvassObjects that contain
   * one another and co
   * @param COGs List
   * @param co CanvassObject
   * @return List
   */
  public static List getListOfCOGsInWhichCOisContained(List
      COGs, CanvassObject co) {
    List returnList = new ArrayList();
    boolean end = false;
    CanvassObjectGrouping cog = null;
    // The walk climbs from co to its innermost holder, then to that holder's holder, and so on. It
    // stops on null or on a grouping already seen, which prevents an endless loop on cyclic
    // nesting.
    while (!end) {
      cog = getCanvassObjGroupContainingCanvassObj(COGs, co, false);
      if (!returnList.contains(cog) && cog != null) {
        returnList.add(cog);
        co = cog;
      }
      else {
        end = true;
      }
    }
    return returnList;
  }
  
  /**
   * Determines which, if any, of the COGs contained with in COGs and co have their 
   * transitive flag set
   * @param COGs List
   * @param co CanvassObject
   * @return int[]
   */
  public static int[] getTransitiveFlags(List
                                                COGs, CanvassObject co) {
    int[] flags = new int[0];
    if (co.getTransitive() != -1) {
    	 flags = GenericHelper.addIntToArray(co.getTransitive(),flags);
    }
    List contained = getListOfCOGsInWhichCOisContained(COGs, co);
    for (int i = 0; i < contained.size(); i++) {
      CanvassObject selCo = (CanvassObject) contained.get(i);
      if (!GenericHelper.alreadyContains(selCo.getTransitive(), flags) &&
          selCo.getTransitive() != -1) {
        // Each holder's flag goes to the front of the array, so the outermost grouping's flag
        // comes first and co's own flag, if set, comes last. Duplicates and -1 are skipped.
        flags = GenericHelper.addIntToFrontOfArray(selCo.getTransitive(), flags);
      }
    }
    return flags;
  }
  
  /**
   * Gets a Genric Dialog to hold the properties of thgis
   * DiagramCanvas
   * @return GenericDialogGC 
   */
  public GenericDialogGC getGenericDialog(){
    return canvassHotSpotPanel.getGd();
  }  
  
  public boolean getDoNotRefresh() {
    return doNotRefresh;
  }
  
  /**
   * Sets whether refreshing is suspended; the image is recreated when it is switched back on
   * @param doNotRefresh boolean
   */
  public void setDoNotRefresh(boolean doNotRefresh) {
    this.doNotRefresh = doNotRefresh;
    // Switching refresh back on always rebuilds the renderer image, so changes made while it was
    // suspended appear.
    if(doNotRefresh==false)
      canvassRenderer.reCreateImage();
  }
  
  /**
   * Gets each CanvasObject conected to a spefic
   * object. This List is derived from all the CanvassObjectGroupings
   * contained within this DiagramCanvas
   * @param connObject 
   * @return 
   */
  public List getCanvassObjConnectedToObject(Object connObject) {
    List returnValue = new ArrayList();
    for (int i=0; i< canvassObjectsGroupings.size(); i++) {
      CanvassObjectGrouping cog = (CanvassObjectGrouping) canvassObjectsGroupings.get(i);
      List validCOs= cog.getCanvassObjectWithConnObject(connObject);
      returnValue.addAll(validCOs);
    }
    return returnValue;
  }
  
  /**
   * Gets all the canvassobjects with in the diagramcanvas that have the id
   */
  public List getCanvassObjectsWithID(int id){
	  List returnedItems=new ArrayList();
	  
	  for (int i=0; i< canvassObjectsGroupings.size(); i++) {
		  CanvassObjectGrouping cog = (CanvassObjectGrouping) canvassObjectsGroupings.get(i);
		  returnedItems.addAll(cog.getCanvassObjectsWithID(id,true,null));
	  }
	  
	  return returnedItems;
  }
  
  /**
   * Gets each CanvassObject conected to the passed
   * objects. This List is derived from all the CanvassObjectGroupings
   * contained within this DiagramCanvas. The groupings holding them
   * are selected
   * @param objects List 
   * @param deselectAllbefore 
   * @param select 
   * @return 
   */
  public List getCanvassObjConnectedToObject(List objects, boolean deselectAllbefore, boolean select) {
    List returnList = new ArrayList();
    if(deselectAllbefore) deselectAllCanvassObjects();
    for (int i=0; i< objects.size(); i++) {
      Object o=objects.get(i);
      List conCOs = getCanvassObjConnectedToObject(o);
      for(int j=0;j<conCOs.size();j++){
    	  CanvassObject co=(CanvassObject)conCOs.get(j);
    	  // Duplicates are kept out of the returned list, but each hit's top-level grouping is
    	  // still selected on every pass.
    	  if(!returnList.contains(co)) returnList.add(co);
          CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co, true);
          cog.setSelected(true);
      }
    }
    return returnList;
  }
  
  /**
   * Gets the first CanvassObject conected to a spefic
   * object. This List is derived from all the CanvassObjectGroupings
   * contained within this DiagramCanvas
   * @param connObject Object
   * @return CanvassObject
   */
  public CanvassObject getFirstCanvassObjConnectedToObject(Object connObject) {
    List coonCanvassObjects = getCanvassObjConnectedToObject(connObject);
    // The first hit follows the order of the groupings and then the order within each grouping.
    if (coonCanvassObjects.size() > 0) {
      return (CanvassObject) coonCanvassObjects.get(0);
    }
    else {
      return null;
    }
  }

  /**
   * Gets background grid
   * @return VisualgridGC
   */  
  public VisualgridGC getBackgroundGrid() {
    return backgroundGrid;
  }
  
  /**
   * @return java.util.List of all selected CanvasObjectGroupings in this DiagramCanvas
   */
  public List getAllSelectedCanvassObjects(){
	  List cogs=new ArrayList();
	  
	  for(int i=0;i<canvassObjectsGroupings.size();i++){
		  CanvassObjectGrouping cog=(CanvassObjectGrouping)canvassObjectsGroupings.get(i);
		  if(cog.getSelected()){
			  cogs.add(cog);
		  }
	  }
	  
	  return cogs;
  }
  
  /**
   * Puts a User Defined piece of MetaData into the DiagramCanvas
   * @param attribute the name of the attribute
   * @param value the value of the attribute
   */
  public void putUserDefinedMetaData(String attribute, String value){
	  userDefinedMetaData.put(attribute, value);
  }
  
  /**
   * Removes a User Defined piece of metadata from the DiagramCanvas
   * @param key the attribute name
   */
  public void removeUserDefinedMetaData(String key){
	  userDefinedMetaData.remove(key);
  }  
  
  /**
    * Moves a CanvasOabjectGrouping to the front of all the other CanvassObjectGroupings
    * @param cog the CanvasOabjectGrouping to be moved to the front
    */
  public void moveCanvassObjectGroupingToFront(CanvassObjectGrouping cog) throws MinervaIndexException {
    // GenericHelper.moveObjectInList takes the kind of move as its last argument. Because list
    // order is drawing order, moving within canvassObjectsGroupings changes which grouping is
    // painted on top.
    GenericHelper.moveObjectInList(canvassObjectsGroupings, cog, 2);
  }
  
  /**
   * Moves a CanvasOabjectGrouping behind all the other CanvassObjectGroupings
   * @param cog the CanvasOabjectGrouping to be moved to the back
   */
  public void moveCanvassObjectGroupingToBack(CanvassObjectGrouping cog) throws MinervaIndexException {
    GenericHelper.moveObjectInList(canvassObjectsGroupings, cog, 1);
  }
  
  /**
   * 
   * @param cog the CanvasOabjectGrouping to be moved
   * @param parent Reference point
   */
  public void moveCanvassObjectGroupingAfter(CanvassObjectGrouping cog, CanvassObjectGrouping parent) throws MinervaIndexException {
    GenericHelper.moveObjectInList(canvassObjectsGroupings, cog, parent, 6);
  }
  
  /**
   * 
   * @param cog the CanvasOabjectGrouping to be moved
   * @param parent Reference point
   */
  public void moveCanvassObjectGroupingBefore(CanvassObjectGrouping cog, CanvassObjectGrouping parent) throws MinervaIndexException {
    GenericHelper.moveObjectInList(canvassObjectsGroupings, cog, parent, 5);
  }


    /**
     * Removes the DiagramCanvassListener dcl from this Diagrambox
     * @param dcl DiagramCanvassListener
     */
    public void removeDiagramCanvassListener(DiagramCanvassListener dcl){
      eventGenerator.removeDiagramCanvassListener(dcl);
    }

    /**
     * Adds the DiagramCanvassListener dcl to the DiagramCanvas
     * @param dcl DiagramCanvassListener
     */
    public void addDiagramCanvassListener(DiagramCanvassListener dcl){
    	eventGenerator.addDiagramCanvassListener(dcl);
    }
    
    /**
     * Inserts the DiagramCanvassListener dcl at the specified index to the DiagramCanvas
     * @param index
     * @param dcl
     */
    public void insertDiagramCanvassListener(int index, DiagramCanvassListener dcl){
      eventGenerator.insertDiagramCanvassListener(index,dcl);
    }

  public void fireCanvassLineAutoAnchouredEvent(DiagramCanvas dc, CanvassLine
                                         cl, boolean startOfline, boolean
                                         endOfLine, CanvassObject targetCO, CanvassObject previousCO) {
    eventGenerator.fireCanvassLineAutoAnchouredEvent(dc,cl,startOfline,
        endOfLine,targetCO,previousCO);    
  }

  /**
   * 
   * @param dc DiagramCanvas
   * @param map Map
   * @param pastedObjects List
   * @param ccbi CanvassClipboard.ClipboardItem 
   */
  public void firePasteOccuredEvent(DiagramCanvas dc, Map map, List pastedObjects, CanvassClipboard.ClipboardItem ccbi){
    eventGenerator.firePasteOccured(dc,map,pastedObjects, ccbi);
  }

  /**
   * 
   * @param dc DiagramCanvas
   * @param srcDC DiagramCanvas
   * @param ccbi CanvassClipboard.ClipboardItem
   */
  public void firePasteAboutToOccurEvent(DiagramCanvas dc, DiagramCanvas srcDC, CanvassClipboard.ClipboardItem ccbi){
    eventGenerator.firePasteAboutToOccur(dc,srcDC,ccbi);
  }

  /**
   * Do the CanvassObjects contained with the DiagramCanvasObject allow
   * themselves to be moved by the user.
   * @return boolean 
   */
  public boolean getAllowCanvassObjectsToBeMoved() {
    // These settings are fields of the hot spot panel, so they take effect on the next mouse
    // interaction there.
    return canvassHotSpotPanel.allowCanvassObjectsToBeMoved;
  }

  /**
   * Setsthe DiagramCanvasObject to allow
   * the CanvassObjects contained with it to allow
   * themselves to be moved by the user.
   * @param allowCanvassObjectsToBeMoved true/false boolean
   */
  public void setAllowCanvassObjectsToBeMoved(boolean
                                              allowCanvassObjectsToBeMoved) {
    canvassHotSpotPanel.allowCanvassObjectsToBeMoved =
        allowCanvassObjectsToBeMoved;
  }

  /**
   * Do the CanvassObjects contained with the DiagramCanvasObject allow
   * the user to manipulate thier shape via control points
   * @return boolean 
   */
  public boolean getAllowActiveControlPoints() {
    return canvassHotSpotPanel.allowActiveControlPoints;
  }

  /**
   * Setsthe DiagramCanvasObject to allow
   * the CanvassObjects contained with it to allow
   * the user to manipulate thier shape via control points
   * @param allowActiveControlPoints true/false boolean
   */
  public void setAllowActiveControlPoints(boolean allowActiveControlPoints) {
    canvassHotSpotPanel.allowActiveControlPoints = allowActiveControlPoints;
  }

  /**
    * Do the CanvassObjects contained with the DiagramCanvasObject allow
    * the user to uses the mouse to select an area of this DiagramCanvas
    * @return
    */
  public boolean getAllowAreaSelection() {
    return canvassHotSpotPanel.allowAreaSelection;
  }

  /**
     * Setsthe DiagramCanvasObject to allow
     * the CanvassObjects contained with it to allow
     * the user to uses the mouse to select an area of this DiagramCanvas
     * @param allowAreaSelection true/false boolean
     */
  public void setAllowAreaSelection(boolean allowAreaSelection) {
    canvassHotSpotPanel.allowAreaSelection = allowAreaSelection;
  }

  /**
   * Sets whether a popup menu can be displayed to the user
   * @param allowPopUpMenu boolean
   */
  public void setAllowPopupMenu(boolean allowPopUpMenu) {
    canvassHotSpotPanel.setAllowPopUpMenu(allowPopUpMenu);
  }
  
  public Map getUserDefinedMetaData() {
    return userDefinedMetaData;
  }

  public void setUserDefinedMetaData(Map userDefinedMetaData) {
    this.userDefinedMetaData = userDefinedMetaData;
  }
  
  /**
   * 
   * @param deletedObjects List
   */
  public void fireCanvassObjectDeleted(List deletedObjects) {
	  eventGenerator.fireCanvassObjectDeleted(this,deletedObjects);
  }
  
  /**
   * 
   * @param dc DiagramCanvas
   * @param dialog GenericDialogGC 
   * @param selCO List
   */
  public void fireCanvassObjectPropertiesDialogOpened(DiagramCanvas dc, GenericDialogGC dialog, List selCO) {
	eventGenerator.fireCanvassObjectPropertiesDialogOpened(this,dialog,selCO);
  }

  public boolean isDisplayScrollBarsAsRequired() {
    return displayScrollBarsAsRequired;
  }

  public void setDisplayScrollBarsAsRequired(boolean displayScrollBarsAsRequired) {
    this.displayScrollBarsAsRequired = displayScrollBarsAsRequired;
  }

  /**
   * Gets the mode that determines how CanvassObjects behave within this panel
   * @see DiagramCanvas
   * @return int
   */
  public static int getMode() {
    return mode;
  }

  
  /**
   * Sets the mode that determines how CanvassObjects behave within this panel
   * @see MODE_NORMAL
   * @see MODE_ZOOM
   * @param mode int
   */
  public static void setMode(int mode) {
    DiagramCanvas.mode = mode;
  }

  /**
   * mode is static, so setting it changes the mode for every DiagramCanvas at once.
   */
  public static final int MODE_NORMAL = 10000;
  public static final int MODE_ZOOM = 100001;
  protected static int mode = MODE_NORMAL;
  
  protected CanvassRenderer getCanvassRenderer(){
	  return canvassRenderer;
  }

  /**
   * Refreshes the graphic display to update any changes that may have recently occurred
   */
  public void refresh() {
    canvassRenderer.repaint();
  }

  public void destroy(){
	  super.destroy();
  }
  
  /**
   * Gets an aprroximation of a ractangle that contains all the static objects in this diagramCanvas
   * @return approximateBounds
   */
 public Rectangle2D getBoundingShape(){
	 GeneralPath gp=new GeneralPath();
	 Iterator i=canvassObjectsGroupings.iterator();
	 
	 while (i.hasNext()) {
		CanvassObjectGrouping co = (CanvassObjectGrouping) i.next();
		// The tooltip and groupings with no shape are skipped. With nothing left, the bounds are
		// an empty rectangle at 0,0.
		if(co.getShape()!=null && !(co instanceof DiagramToolTip)){
			GeneralPath gptemp=new GeneralPath(co.getShape());
			gp.append(gptemp, true);
		}
	 }
	 
	 // The shapes are joined with connect=true, but only the overall bounds are used, so
	 // connecting the shapes does not change the result.
	 return gp.getBounds2D();
 }
 
 /**
  * Centers the CanvassObjects within the DiagramCanvas.
  */
	public void centerDiagram(){
		// Nothing happens until the panel has a size, which avoids centring on a zero-sized view.
		if (getPanelWidth() > 0 && getPanelHeight()>0) {
		
		Rectangle2D bounds=getBoundingShape();
		
		// For bounds from x=100 with width 200, the centre is 200. In a 600-wide panel the parent
		// centre is 300, so every grouping moves right by 100.
		double boundsXCenter=bounds.getX()+(bounds.getWidth()*0.5);
		double boundsYCenter=bounds.getY()+(bounds.getHeight()*0.5);
		
		double parentXCenter=getPanelWidth()*0.5;
		double parentYCenter=getPanelHeight()*0.5;
		
		double XShift=parentXCenter-boundsXCenter;
		double YShift=parentYCenter-boundsYCenter;
		
		for (int i=0;i<canvassObjectsGroupings.size();i++) {
	        CanvassObjectGrouping cog = (CanvassObjectGrouping)canvassObjectsGroupings.get(i);
	        cog.shiftPosition(XShift, YShift);
	    }
		
		canvassRenderer.redraw();
		}
	}

	/**
	 * Aligns the CanvassObjects to a particular point
	 * @param selCanvassObjects List
	 * @param alginType int
	 * @see ALGINMENT_LEFT
	 * @see ALGINMENT_RIGHT
	 * @see ALGINMENT_CENTER
	 * @see ALGINMENT_TOP
	 * @see ALGINMENT_BOTTOM
	 * @see ALGINMENT_MIDDLE
	 */
	public void algin(List selCanvassObjects, int alginType){
		// Find the total bounds of the CanvassObjects
		GeneralPath combinedShape=new GeneralPath();
		
		for(int i=0;i<selCanvassObjects.size();i++){
			CanvassObject co =(CanvassObject)selCanvassObjects.get(i);
			// Objects without a shape are left out of the combined bounds.
			if(co.getShape()!=null){
				combinedShape.append(co.getShape(), true);
			}
		}
		
		// Re-position the CanvassObjects
		for(int i=0;i<selCanvassObjects.size();i++){
			CanvassObject co =(CanvassObject)selCanvassObjects.get(i);
			
			// Every object is aligned against the combined bounds of the whole selection,
			// including itself.
			if(co.getShape()==null) continue;
			Rectangle2D coRec=co.getShape().getBounds2D();
			Rectangle2D combinedRec=combinedShape.getBounds2D();
			
			switch (alginType) {
	      	case ALGINMENT_LEFT: {
	      		co.moveToPosition(combinedRec.getX(),coRec.getY());
	      		break;
	      	}
	      	case ALGINMENT_RIGHT: {
	      		// Each right edge is placed on the combined right edge. For combined bounds from
	      		// x=10 with width 300 and an object 50 wide, the object's x becomes 260.
	      		co.moveToPosition((combinedRec.getX()+combinedRec.getWidth())-coRec.getWidth(),coRec.getY());
	      		break;
	      	}
	      	case ALGINMENT_CENTER: {
	      		// Each centre is placed on the combined centre. With the same bounds, the centre
	      		// is 160, so a 50-wide object moves to x=135.
	      		co.moveToPosition((combinedRec.getX()+combinedRec.getWidth()*0.5)-coRec.getWidth()*0.5,coRec.getY());
	      		break;
	      	}
	      	case ALGINMENT_TOP: {
	      		co.moveToPosition(coRec.getX(),combinedRec.getY());
	      		break;
	      	}
	      	case ALGINMENT_BOTTOM: {
	      		co.moveToPosition(coRec.getX(),(combinedRec.getY()+combinedRec.getHeight())-coRec.getHeight());
	      		break;
	      	}
	      	case ALGINMENT_MIDDLE: {
	      		co.moveToPosition(coRec.getX(),(combinedRec.getY()+combinedRec.getHeight()*0.5)-coRec.getHeight()*0.5);
	      		break;
	      	}
			}
		}
	}
	
	/**
	 * Distributes the list of objects using the distribution method
	 * @param objectsToAlgin List
	 * @param distributionMethod int
	 * @param gapBetween int
	 * @see DiagramCanvas.DISTRIBUTE_HORIZONTALLY
	 * @see DiagramCanvas.DISTRIBUTE_VERTICALLY
	 */
	public void distribute(List objectsToAlgin, int distributionMethod, int gapBetween){		
		// One object or none needs no distributing.
		if(objectsToAlgin.size()>1){
			List orderedList=new ArrayList();
			
			// First find order in which they need to be sorted.
			for(int i=0;i<objectsToAlgin.size();i++){
				CanvassObject co=(CanvassObject)objectsToAlgin.get(i);
				
				double currentObjectValue=0;
				if(distributionMethod==DISTRIBUTE_HORIZONTALLY) currentObjectValue=co.getX();
				if(distributionMethod==DISTRIBUTE_VERTICALLY) currentObjectValue=co.getY();
				int insertPosition=0;
				
				if(!orderedList.contains(co)){
					for(int j=0;j<orderedList.size();j++){
						CanvassObject compareCO=(CanvassObject)orderedList.get(j);
						
						double compareObjectValue=0;
						if(distributionMethod==DISTRIBUTE_HORIZONTALLY) compareObjectValue=compareCO.getX();
						if(distributionMethod==DISTRIBUTE_VERTICALLY) compareObjectValue=compareCO.getY();
						
						if(currentObjectValue>compareObjectValue){
							insertPosition=j+1;						
						}
					}				
					// Insert pointer
					orderedList.add(insertPosition, co);
				}
			}
			
			// Reposition the objects
			double xposition=((CanvassObject)orderedList.get(0)).getX();
			double yposition=((CanvassObject)orderedList.get(0)).getY();
			for(int i=0;i<orderedList.size();i++){
				CanvassObject co=(CanvassObject)orderedList.get(i);				
				
				if(distributionMethod==DISTRIBUTE_HORIZONTALLY) {
					co.moveToPosition(xposition,co.getY());					
					// Each next start is the previous start plus the width and the gap. An object
					// at x=10 that is 50 wide, with a gap of 5, puts the next one at x=65. A
					// distributionMethod other than the two constants moves nothing.
					xposition+=co.getWidth()+gapBetween;
				}
				if(distributionMethod==DISTRIBUTE_VERTICALLY) {
					co.moveToPosition(co.getX(),yposition);
					yposition+=co.getHeight()+gapBetween;
				}				
			}
		}
	}
	
	
	/**
	 * Scales a CanvassObjectGrouping to the size of the DiagramCavass
	 * @param percentageOfDCWidth double Percentage Size of the DiagramCanvas Background component
	 * @param percentageOfDCHeight double Percentage Size of the DiagramCanvas Background component
	 * @param cog CanvassObjectGrouping
	 * @param scaleToViewableSize boolean scale to viewable area or full canvas design area
	 */
	public void scaleObjectGroupingToDiagramSize(double percentageOfDCWidth, double percentageOfDCHeight, CanvassObjectGrouping cog, boolean scaleToViewableSize){
		// Scaling is skipped until the panel has a size. The percentages are used as plain
		// multipliers, so 0.5 gives half of the chosen width or height.
		if(getPanelHeight()>0 && getPanelWidth()>0){
			// By default the target is the full background component. scaleToViewableSize switches
			// it to the visible panel.
			double requiredWidth=getBackgroundComponent().getWidth();
			double requiredheight=getBackgroundComponent().getHeight();
			if(scaleToViewableSize){
				requiredWidth=getPanelWidth();
				requiredheight=getPanelHeight();
			}
			cog.makeSize(requiredWidth*percentageOfDCWidth,requiredheight*percentageOfDCHeight);
	    }
	}
		
	/**
	 * Repositions a CanvassObjectGrouping to ensure that it is viewable
	 * to the user
	 * @param cog CanvassObjectGrouping
	 */
	public void ensureCanvassObjectGroupingInViewableArea(CanvassObjectGrouping cog){
		double xShift=0;
		double yShift=0;
		
		// Cache the values for optimisation
		double width=getPanelWidth();
		double height=getPanelHeight();
		// The scroll bar values give the top-left of the visible area in canvas coordinates.
		double xOrigin=getScrollPane().getHorizontalScrollBar().getValue();
		double yOrigin=getScrollPane().getVerticalScrollBar().getValue();
		
		// If the right hand side of the Canvass Object Grouping is off the screen the shift the diagram left
		if(cog.getX()+cog.getWidth()>xOrigin+width){
			xShift=(xOrigin+width)-(cog.getX()+cog.getWidth());
		}
		
		// If the bottom hand side of the Canvass Object Grouping is off the screen the shift the diagram up
		if(cog.getY()+cog.getHeight()>yOrigin+height){
			yShift=(yOrigin+height)-(cog.getY()+cog.getHeight());
		}
		
		// If the left hand side of the Canvass Object Grouping is off the screen the shift the diagram right
		if(cog.getX()<xOrigin){
			// The left check still uses the unshifted position and adds to any right correction.
			// If a grouping is wider than the view, the two corrections combine and its left edge
			// ends on the view edge.
			xShift+=xOrigin-cog.getX();
		}
		
		// If the top side of the Canvass Object Grouping is off the screen the shift the diagram down
		if(cog.getY()<yOrigin){
			yShift+=yOrigin-cog.getY();
		}			
		
		cog.shiftPosition(xShift, yShift);
	}
	
  protected void recalculateOrigin() {
    double xShift = 0;
    double yShift = 0;
    try {
      for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
        CanvassObjectGrouping cog = (CanvassObjectGrouping)
            canvassObjectsGroupings.get(i);

        // ignore any tooltips
        if (!(cog instanceof DiagramToolTip)) {
          // xShift and yShift start at 0, so only negative coordinates are recorded here.
          // Groupings already at or beyond the origin never cause a shift.
          if (cog.getX() < xShift) {
            xShift = cog.getX();
          }
          if (cog.getY() < yShift) {
            yShift = cog.getY();
          }
        }
      }

      // Groupings are shifted only when some non-tooltip grouping has a negative x or y. The most
      // negative coordinate is brought to 0 and then pushed in by a further 15. For example, a
      // leftmost grouping at x=-40 gives a shift of 55, so it lands at x=15.
      if (xShift < 0 || yShift < 0) {
        xShift = 0 - xShift;
        yShift = 0 - yShift;

        double cpBuffer = 15;
        if (xShift > 0) {
          xShift += cpBuffer;
        }

        if (yShift > 0) {
          yShift += cpBuffer;
        }

        // Every grouping is shifted, including the tooltip, even though the tooltip took no part
        // in finding the shift.
        for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
          CanvassObjectGrouping cog = (CanvassObjectGrouping)
              canvassObjectsGroupings.get(i);
          cog.shiftPosition(xShift, yShift);
        }
      }
    }
    catch (NullPointerException e) {}
  }

	public void mergeCanvass(DiagramCanvas dc){
		// Remove and transitive objects
		dc.removeTransitiveObjects(false);
		getAllCanvassObjects();		
		
		// Work out the size of the current DC
		Dimension size=getRequiredCanvassSize(CANVASS_BUFFER_ZONE * 2,false);
		
		//Select and join the exported DC into one Canvassobject Grouping object.
		  dc.setClipboard(ccb);
		// All of the source's groupings are joined into one and removed from the source, so the
		// merge moves as one selected unit.
		CanvassObjectGrouping cog=dc.joinCanvassObjectGroupings(dc.getCanvassObjectGroupings(), true); 
		// An empty source gives no grouping, so there is nothing to merge.
		if(cog==null) return;
		cog.setSelected(true);	
		
		dc.cut();
				
		// The paste goes at x=50 and just below the existing content. It is then broken up again
		// into its parts, which stay selected.
		paste(50, (int)size.getHeight());
		
		decomposeDiagramCanvassObjectGrouping(cog, false, true);		
	}

	public void resetOriginForCurrentCanvassObjects(double leftBuffer, double topBuffer) {
		double xShift = 0;
	    double yShift = 0;
	    
	    Rectangle2D boundingRec = getBoundingShape();
	    
	    // Everything is shifted so the bounding box's top-left lands on the buffer. For bounds at
	    // 30,70 and buffers of 10,10, the shift is -20,-60.
	    xShift = leftBuffer-boundingRec.getX();
	    yShift = topBuffer-boundingRec.getY();
	    	
        for (int i = 0; i < canvassObjectsGroupings.size(); i++) {
            CanvassObjectGrouping cog = (CanvassObjectGrouping)
                canvassObjectsGroupings.get(i);
            cog.shiftPosition(xShift, yShift);
        }
	}
	
	/**
	 * Centers the DiagramCanvass on the x,y position.
	 * The position is calcualted within the  x,y
	 * @param xPos the X position to center the DiagramCanvas on
	 * @param yPos the Y position to center the Diagram Canvas on
	 */
	public void centerDiagramOnPoint(double xPos, double yPos){		
		// The ideal scroll position puts the point in the middle of the visible rectangle.
		// Positions near the top-left are clamped to 0, so the point is then off centre.
		double viewAreaWidth=getVisibleRect().getWidth()*0.5;
		double idealX=xPos-viewAreaWidth;
		
		double viewAreaHeight=getVisibleRect().getHeight()*0.5;
		double idealY=yPos-viewAreaHeight;
		
		if(idealX<0) idealX=0;
		if(idealY<0) idealY=0;
		
		resizeContents();
		
		// A negative location on the background component scrolls the view to the ideal position.
		getBackgroundComponent().setLocation(-(int) idealX,  -(int) idealY);
	}
	
	public JPopupMenu getPopupMenu(){
		return canvassHotSpotPanel.getPopup();
	}

	/**
	 * Adds a JMenuItem to the popup menu.
	 * @param newItem JMenuItem 
	 */
	public void addPopupMenuItem(JMenuItem newItem){
		canvassHotSpotPanel.addPopupMenuItem(newItem);
	}
	
	public void addPopupMenuItem(JMenuItem newItem, int index){
		canvassHotSpotPanel.addPopupMenuItem(newItem,index);
	}
	
	public void addPopupMenu(JMenu newMenu){
		canvassHotSpotPanel.addPopupMenu(newMenu);
	}
	
	public void addPopupMenu(JMenu newMenu, int index){
		canvassHotSpotPanel.addPopupMenu(newMenu, index);
	}
	
	public void resetPopupMenu(){
		canvassHotSpotPanel.resetPopupMenu(false, 
    		  false, false, 
    		  false, false);
	}
	
	/**
	 * saves a white background wrapped tightly around the CanvassObjects selected and of the bufferspace size as a Jpeg
	 */
	public void saveWholeCanvassAsJpeg(List cogs, int bufferzone){
		// A throwaway canvas is used so the export gets its own size and no selection graphics,
		// and this canvas's view is left alone.
		DiagramCanvas dc=new DiagramCanvas();
		
		CanvassObjectGrouping cog=new CanvassObjectGrouping();
		cog.addNewCanvassObject(cogs,true);
		dc.addCanvassObject(cog);
		
		dc.getBackgroundGrid().setRenderLines(this.getBackgroundGrid().isRenderLines());
		
		dc.deselectAllCanvassObjects();
		
		Point2D.Double origin=new Point2D.Double(cog.getX(),cog.getY());
		// The content is moved to the buffer for the export and returned to its recorded origin
		// afterwards.
		cog.moveToPosition(bufferzone,bufferzone);
		
		// Everything is rendered, not just the visible part, because the export image covers the
		// full content.
		dc.canvassRenderer.setOnlyRenderInVisibleRect(false);
		JFrame tempFrame = dc.mountComponentOnFrame(((int)cog.getWidth())+bufferzone,((int)cog.getHeight())+bufferzone);
		// The bounds hold the content plus a buffer on both sides and one extra pixel. The
		// temporary frame is sized with the buffer only once.
		dc.reshape(0, 0, ((int)cog.getWidth())+(bufferzone*2)+1 , ((int)cog.getHeight())+(bufferzone*2)+1 );
		
		ImageHelper.saveAsJpeg(dc);
		
		cog.moveToPosition(origin.getX(), origin.getY());
		
		//remove the frame from the destop
		tempFrame.dispose();
		
		// Clearing the throwaway canvas drops its groupings, and its tooltip is re-added by that
		// call.
		dc.RemoveAllCanvassObjectGroupings();
	}	
	
	public void saveWholeCanvassAsJpeg(List cogs, int bufferzone, String filename){
		
		
		DiagramCanvas dc=new DiagramCanvas();
		
		CanvassObjectGrouping cog=new CanvassObjectGrouping();
		cog.addNewCanvassObject(cogs,true);
		dc.addCanvassObject(cog);
		
		dc.getBackgroundGrid().setRenderLines(this.getBackgroundGrid().isRenderLines());
		
		dc.deselectAllCanvassObjects();
		
		Point2D.Double origin=new Point2D.Double(cog.getX(),cog.getY());
		cog.moveToPosition(bufferzone,bufferzone);
		
		dc.canvassRenderer.setOnlyRenderInVisibleRect(false);
		JFrame tempFrame = dc.mountComponentOnFrame(((int)cog.getWidth())+bufferzone,((int)cog.getHeight())+bufferzone);
		// Unlike the overload above, no extra pixel is added here.
		dc.reshape(0, 0, ((int)cog.getWidth())+(bufferzone*2)   , ((int)cog.getHeight())+(bufferzone*2) );
		
		ImageHelper.saveAsJpeg(dc, filename, null);
		
		cog.moveToPosition(origin.getX(), origin.getY());
		
		//remove the frame from the destop
		tempFrame.dispose();
		
		dc.RemoveAllCanvassObjectGroupings();
	}	
	
	public void saveWholeCanvassAsJpeg(){
		// Tooltip groupings are removed first so they do not appear in the saved image.
		removeTransitiveObjects(TRANSITIVE_TOOLTIP,false);
		saveWholeCanvassAsJpeg(getCanvassObjectGroupings(),CANVASS_BUFFER_ZONE);
	}
	
	public void zoom(RectangularShape rec){
		zoom(rec.getX(),rec.getY(),rec.getWidth(),rec.getHeight());
	}
	
	public void zoom(){
		// The zoom fits the content plus buffer, not clamped to the screen, to the panel.
		Dimension d=getRequiredCanvassSize(CANVASS_BUFFER_ZONE, false);
		if(d.getWidth()<=0 || d.getHeight()<=0) return;
		zoom(0,0,d.getWidth(),d.getHeight());
	}
		
    public void zoom(double xpos, double ypos, double width, double height){
    	double viewHeight=getPanelHeight();
    	double viewWidth=getPanelWidth();

	    // The smaller of the two ratios is used so the whole region fits both ways. For example,
	    // an 800x600 panel and a 1600x900 region give 0.5 and about 0.667, so the ratio is 0.5. A
	    // zero width or height divides to infinity.
	    double verticalRatio=viewHeight/(height);
    	double horizontialRatio=viewWidth/(width);

    	double ratio=Math.min(verticalRatio,horizontialRatio);
    	zoom(ratio);
    	resizeContents();
    	
    	// The offset is the negated scaled corner, capped at 0 so the background never moves right
    	// of the viewport. For example, xpos 200 at ratio 0.5 gives a left of -100, while a
    	// negative xpos gives a positive value that is capped to 0.
    	int left=Math.min((int)-(xpos*ratio),0);
    	int top=Math.min((int)-(ypos*ratio),0);    	
    	getBackgroundComponent().setLocation(left, top);
	}
	
    /**
     * Scales the diagram canvas by the scaling factor.
     * @param scalingFactor double 
     */
	public void zoom(double scalingFactor){
		zoom(scalingFactor,scalingFactor);
	}
	
	private void zoom(double widthScalingFactor, double heightScalingfactor){
		// The zoom factors are cumulative and multiply on every call. Zooming by 0.5 and then by 2
		// returns both factors to 1, so callers must pass relative factors, never absolute ones.
		zoomFactorWidth*=widthScalingFactor;
		zoomFactorHeight*=heightScalingfactor;
		
		// Adjust the size and then the position
		for(int i=0;i<canvassObjectsGroupings.size();i++){
			CanvassObjectGrouping cog=(CanvassObjectGrouping)canvassObjectsGroupings.get(i);		
			// Each grouping is scaled in size and then in position by the same factor, so relative
			// layout is kept. A grouping at x=100 with width 40, zoomed by 0.5, ends at x=50 with
			// width 20.
			cog.scaleSize(widthScalingFactor,heightScalingfactor);
			cog.scalePosition(widthScalingFactor,heightScalingfactor);
		}
		resizeContents();
	}
	
	 protected class DiagramToolTip extends CanvassObjectGrouping {
		/**
		 * Each tooltip entry takes one row 15 high.
		 */
		int height=15;
		CanvassPolygon frame=new CanvassPolygon(new Rectangle2D.Double(0,0,10,10));
		
		List tooltips=new ArrayList();
		
		CanvassLabel cl=new CanvassLabel(" text ",0,0);

		public DiagramToolTip(){
			addNewCanvassObject(frame);
			frame.setTransparancy(0.0f);
			frame.setVisibleBorder(false);
			frame.setRenderSelectionGraphics(false);
			
			// The tooltip is marked transitive, so removing transitive objects with
			// TRANSITIVE_TOOLTIP or -1 removes it.
			setTransitive(TRANSITIVE_TOOLTIP);
			
			setRenderSelectionGraphics(false);			
		}			

	 /**
	  * Adds a new String as a tooltip to the panel
	  * @param TooltipText
	  * @param clearExisting
	  * @return
	  */
		public CanvassPolygon addTooltip(String TooltipText, boolean clearExisting){
			CanvassLabel cl=null;
			if(clearExisting && tooltips.size()>0){		
				cl=(CanvassLabel) tooltips.get(0);
				cl.setLabelText(TooltipText,true);
				
				// With clearExisting, the first existing label is reused with the new text, and
				// the grouping's contents are cleared before it is added back.
				removeAllCanvassObjects();
			}
			else {
				cl=new CanvassLabel(TooltipText,0,0);
				cl.setFontSize(12);
				cl.setLabelText(TooltipText,true);
				cl.makeSize(cl.getWidth(),height);
				cl.setDropShadow(true);
				cl.setFilled(true);
				cl.setBufferBetweenTextAndBorder(1);
				cl.setFillColour(new Color(255,255,204));
				cl.setTransparancy(0.8f);
				cl.setRenderSelectionGraphics(false);
			}			
			
			addNewCanvassObject(cl);
			
			tooltips.add(cl);				
			
			positionToolTipComponents();
			
			return cl;
		}
		
		/**
		 * Adds a new picture as a tooltip to the panel
		 * @param i
		 * @param clearExisting
		 * @return
		 */
		public CanvassPolygon addTooltip(Image i, boolean clearExisting){
			CanvassPicture cp =null;
			Label l=new Label();
			
			if(clearExisting && tooltips.size()>0){				
				removeAllCanvassObjects();
			}
			{
				cp=new CanvassPicture(i,0,0);				
				// The Label only serves as the ImageObserver for the picture's size. An image that
				// has not loaded may report -1.
				cp.makeSize(i.getWidth(l),i.getHeight(l));
				cp.setDropShadow(true);
				cp.setTransparancy(0.7f);
				cp.setRenderSelectionGraphics(false);
			}			
			
			addNewCanvassObject(cp);
			
			tooltips.add(cp);				
			
			positionToolTipComponents();
			
			return cp;
		}
		
		/*
		 * Positions all of the tooltip components inside the tooltip
		 */
		private void positionToolTipComponents(){
			double widestLabel=0;
			
			for(int i=0;i<tooltips.size();i++){
				CanvassPolygon cl = (CanvassPolygon)tooltips.get(i);
				// The entries are stacked down from the frame's top-left, each one 15 below the
				// last.
				cl.moveToPosition(frame.getX(),frame.getY()+(i*height));
				
				if(widestLabel<cl.getWidth()){
					widestLabel=cl.getWidth();
				}
			}
			
			for(int i=0;i<tooltips.size();i++){
				if(tooltips.get(i) instanceof CanvassLabel){
					CanvassPolygon cl = (CanvassPolygon)tooltips.get(i);
					// Only text labels are widened to the widest entry, so the labels line up.
					// Pictures keep their own size.
					cl.makeSize(widestLabel,height);
				}
			}
		}
		
		/**
		 * Removes all the tooltips (This can be string or images) and returns the tooltip to an inital configuration
		 */
		public void clearAllTooltips(){
			removeAllCanvassObjects();
			// The frame is added back after clearing, so a cleared tooltip still holds its frame.
			addNewCanvassObject(frame);
			
			tooltips.clear();
		}
	}
	
	/**
	 * Gets the tooltip of the DiagramCanvas. The tooltip gets displayed where the user is navigating
	 * an aim is provide advice on the current state of the Canvass
	 * @return the DiagramToolTip
	 */
	public DiagramToolTip getTooltip(){
		return tooltip;
	}
	
  private java.util.List layers=new ArrayList();

  /**
   * This layer is created visible and is kept last in the layer list.
   */
  private Layer tooltipLayer=new Layer("TooltipLayer",true);

  public class Layer {
  	private String name="";
  	private boolean visible=true;
  	
  	public Layer(String name, boolean visible){
  		this.name=name;
  		this.visible=visible;
  	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
  }
	
	/**
	 * Adds a new Layer to the DiagramCanvas znormally asigned to a CanvassObjectGroping
	 * so that the canvass objects the COG holds can be switched on and off so as to be
	 * viewable at the user's request.
	 * @param layer Layer
	 */
	public void addLayer(Layer layer){
		layers.add(layer);
		
		// Make sure the ToolTip must always be on top
		try {
			// The tooltip layer is moved to the last position after each add. Any failure of that
			// move, such as the layer not being in the list yet, is ignored.
			GenericHelper.moveObjectInList(layers, tooltipLayer, 2);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Gets the layers within the DiagramCanvas
	 * @return
	 */
	protected java.util.List getLayers(){
		return layers;
	}
	
	/**
	 * Displays a tooltip to the user at the position specified
	 * @param tooltipTexts
	 * @param xPos
	 * @param yPos
	 */
	public void displayToolTip(List tooltipTexts, double xPos, double yPos){
    	// The tooltip is added back if an earlier transitive removal took it off the canvas.
    	if(!containsCanvassObject(tooltip)) addCanvassObject(tooltip);
    	tooltip.clearAllTooltips();
    	
    	for(int i=0;i<tooltipTexts.size();i++){
    		if(tooltipTexts.get(i) instanceof String){
    			String toolTipText=(String)tooltipTexts.get(i);
    			tooltip.addTooltip(toolTipText,false);
    		}
    		if(tooltipTexts.get(i) instanceof Image){
    			Image toolTipPicture=(Image)tooltipTexts.get(i);
    			tooltip.addTooltip(toolTipPicture,false);
    		}
    	}    	
    	
    	try {
			// The tooltip is moved to the front so it is drawn over the other groupings. A failed
			// move is ignored.
			moveCanvassObjectGroupingToFront(tooltip);
		} catch (MinervaIndexException e) {
		}
    	
    	tooltip.moveToPosition(xPos,yPos);
	}
	
	public CanvassClipboard getClipboard() {
		return ccb;
	}
	
	public void setClipboard(CanvassClipboard ccb){
		this.ccb = ccb;
	}

	
	/**
	* Copies all the CanvassObjectGroupings contained within the DiagramCanvas having their select attribute set to true
	*/
	public void copy(){
		Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
		Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;
		// Copy, cut and paste are refused while nodes are hidden and hidden nodes are not shown.
		if (!hiddenNodes && hiddenNodesInModel) {
			JOptionPane.showMessageDialog(null, "There are hidden nodes in this model. To copy and paste you will first need to click the toolbar button 'Show/hide hidden nodes' It must be in the on state.", "Copy not allowed", 0);
			return;
		}
		
		CanvassClipboard.ClipboardItem ci=compileSelectedToClipboardItem(true,"copy");
		ci.setDiagramCanvas(this);
	}
	
	/**
	* Cuts all the CanvassObjectGroupings contained within the DiagramCanvas having their select attribute set to true
	*/
	public void cut(){
		Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
		Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;
		if (!hiddenNodes && hiddenNodesInModel) {
			JOptionPane.showMessageDialog(null, "There are hidden nodes in this model. To copy and paste you will first need to click the toolbar button 'Show/hide hidden nodes' It must be in the on state.", "Cut not allowed", 0);
			return;
		}
		
		CanvassClipboard.ClipboardItem ci=compileSelectedToClipboardItem(true,"cut");
		ci.setDiagramCanvas(this);
	}	
	
	/**
	 * Cuts the passed CanvassObjects to the CanvassClipboard for pasteing
	 * @param canClipB CanvassClilpboard
	 * @param selCanvassObjects List
	 * @return ClipboardItem
	 */
	public CanvassClipboard.ClipboardItem cut(CanvassClipboard canClipB, List selCanvassObjects){
		CanvassClipboard.ClipboardItem ci=compileToClipboardItem(selCanvassObjects,canClipB,true,"cut");
		ci.setDiagramCanvas(this);
		
		return ci;
	}	
	
	private CanvassClipboard.ClipboardItem compileSelectedToClipboardItem(boolean addAnchouredLines,String type) {
		// Only selected top-level groupings go to this canvas's own clipboard.
		return compileToClipboardItem(getAllSelectedCanvassObjects(),ccb,addAnchouredLines,type);
	}
	
	private CanvassClipboard.ClipboardItem compileToClipboardItem(List selectedItems,	CanvassClipboard canClipb, boolean addAnchouredLines, String type) {
		List cogs=selectedItems;
		List allCOs=new ArrayList();
		if(addAnchouredLines){
			for(int i=0;i<cogs.size();i++){
				CanvassObjectGrouping cog=(CanvassObjectGrouping)cogs.get(i);		
				allCOs.addAll(cog.getCanvassObjects(true,true));
			}
			
			// Find all the lines with objects that touch either end.				
			List canvLines=new ArrayList();
			for (int i = 0; i < allCOs.size(); i++) {
				CanvassObject co = (CanvassObject) allCOs.get(i);
				
				List ancLines = co.getAnchouredLines();				
							
				for (int j = 0; j < ancLines.size(); j++) {
					CanvassLine cl = (CanvassLine) ancLines.get(j);
				
					// if the object touches the end of the line copy the line too
					if(((cl.getEndOfLineAnchourObject()!=null && cl.getEndOfLineAnchourObject().equals(co)) || type.equalsIgnoreCase("cut")) 
							&& !canvLines.contains(cl) && !allCOs.contains(cl)){
						canvLines.add(cl);
					}
				}
			}
			
			// Add the lines to the list of objects to copy.
			cogs.addAll(canvLines);
		}
		
		CanvassClipboard.ClipboardItem ci=canClipb.addItem(cogs);		
		
		ci.setCurrentType(type);

		return ci;
	}	
	
    /**
    * Pastes the CanvassObjectGroupings contained witrhin the Clipboard
    */
	public void paste(double x, double y){
		Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
		Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;
		if (!hiddenNodes && hiddenNodesInModel) {
			JOptionPane.showMessageDialog(null, "There are hidden nodes in this model. To copy and paste you will first need to click the toolbar button 'Show/hide hidden nodes' It must be in the on state.", "Paste not allowed", 0);
			return;
		}				
		
		paste(ccb, x,y);
	}	
	
    /**
    * Pastes the CanvassObjectGroupings contained witrhin the Clipboard
    */
	public void paste(CanvassClipboard clipboard, double x, double y){
		// Only the first clipboard item is ever pasted.
		int selectedIndex=0;
		if(clipboard.getItems().size()>selectedIndex){
			CanvassClipboard.ClipboardItem ci=(CanvassClipboard.ClipboardItem)clipboard.getItems().get(selectedIndex);
			firePasteAboutToOccurEvent(this,ci.getDiagramCanvas(),ci);
			
			Map theMap = new HashMap();
			
			// For a cut within this canvas, the source is removed before pasting. For a cut from
			// another canvas, it is removed only after the paste events have fired.
			if (ci.getCurrentType().equalsIgnoreCase("cut") && ci.getDiagramCanvas() == this) {
				ci.removeFromSourceCanvass();
			}
			
			List newCOs=clipboard.paste(this,selectedIndex,x,y,theMap);			
			
			deselectAllCanvassObjects();
			
			// Now highlight all the popupl objects
			for(int i=0;i<newCOs.size();i++){
				CanvassObject co=(CanvassObject)newCOs.get(i);
				// Each pasted object's top-level grouping is selected and added to the hot spot
				// panel's selection, so the pasted set can be dragged at once.
				CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co,
	                                    true);
				if(cog!=null){
					cog.setSelected(true);
					addToHotSpotPanelSelection(cog);
				}
			}		
			
			firePasteOccuredEvent(this,theMap,newCOs,ci);
			
			if (ci.getCurrentType().equalsIgnoreCase("cut") && ci.getDiagramCanvas() != this) {
				ci.removeFromSourceCanvass();
			}
		}
		else {
			Environment.out().println("Nothing to paste");
		}
	}
	
	public JColorChooser getJColorChooser(){
		return jColorChooser;
	}
	
	public void setJColorChooser(JColorChooser colorChooser){
		this.jColorChooser=colorChooser;
	}
	
	/**
	 * The zoomFactor that the canvass is currently zoomed in/out at.
	 * @return zoomFactor
	 */
	public double getZoomFactorWidth(){
		return zoomFactorWidth;
	}
	
	public double getZoomFactorHeight(){
		return zoomFactorHeight;
	}
	
	/**
	 * shortcut to set the DiagramCanva's background color
	 * @param c
	 */
	public void setBackgroundColor(Color c){
		getBackgroundComponent().setBackground(c);
	}

  // =========================================================================
  
	  private class DiagramCanvassEventGenerator{  
          private boolean fireEvents=true;
		  ArrayList DiagramCanvassListeners=new ArrayList();
		  
		  /*
			 * Adds a DC Listener to the DC
			 */
		  synchronized void addDiagramCanvassListener(DiagramCanvassListener dcl) {
		    // Adding or inserting the same listener twice is ignored.
		    if (DiagramCanvassListeners.contains(dcl)) {
		      return;
		    }
		    DiagramCanvassListeners.add(dcl);
		  }
		  
		  /*
			 * Inserts a DC Listener into the DC at the index
			 */
		  synchronized void insertDiagramCanvassListener(int index, DiagramCanvassListener dcl) {
		    if (DiagramCanvassListeners.contains(dcl)) {
		      return;
		    }
		    // Listeners are notified in list order, so the insert index decides who hears each
		    // event first.
		    DiagramCanvassListeners.add(index,dcl);
		  }

		  /*
			 * Removes a DC Listener from the DC
			 */
		  synchronized void removeDiagramCanvassListener(
		      DiagramCanvassListener dcl) {
		    DiagramCanvassListeners.remove(dcl);
		  }

		  public boolean isFireEvents() {
		    return fireEvents;
		  }

		  public void setFireEvents(boolean fireEvents) {
		    this.fireEvents = fireEvents;
		  }

		    // Objects have been selected.
		    void fireCanvassObjectsSelectedEvent(DiagramCanvas dc, List selectedCanvassGroupingObjects, CanvassObject co, MouseEvent e) {
		      // While fireEvents is false, events are dropped, not queued.
		      if (fireEvents) {
			      ArrayList copyDiagramCanvassListeners;
			      // The listener list is copied under the lock, so listeners can add or remove
			      // listeners during dispatch without disturbing the loop.
			      synchronized (this) {
			        copyDiagramCanvassListeners = (ArrayList)
			            DiagramCanvassListeners.
			            clone();
			      }
	
			      int size = copyDiagramCanvassListeners.size();
			      if (size == 0) {
			        return;
			      }
			      DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
			      for (int i = 0; i < size; i++) {
			        DiagramCanvassListener listener = (DiagramCanvassListener)
			            copyDiagramCanvassListeners.get(i);
			        listener.canvassObjectsSelected(dce, selectedCanvassGroupingObjects, co, e);
			      }
		      }
		    }


	       void fireCanvassLineAutoAnchouredEvent(DiagramCanvas dc, CanvassLine
	                                             cl, boolean startOfline, boolean
	                                             endOfLine, CanvassObject targetCO, CanvassObject previousCO) {
		      if(fireEvents){
			      ArrayList copyDiagramCanvassListeners;
			      synchronized (this) {
			        copyDiagramCanvassListeners = (ArrayList)
			            DiagramCanvassListeners.
			            clone();
			      }
	
			      int size = copyDiagramCanvassListeners.size();
			      if (size == 0) {
			        return;
			      }
			      DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
	
			      for (int i = 0; i < size; i++) {
			        DiagramCanvassListener listener = (DiagramCanvassListener)
			            copyDiagramCanvassListeners.get(i);
			        listener.canvassLineAutoAnchoured(dce, cl, startOfline, endOfLine,
			            targetCO, previousCO);
			      }
		      }
		    }

	       /*
	    	 * Fires when the properties dialog is closed
	    	 */
	    	void fireCanvassObjectPropertiesDialogClosed(DiagramCanvas dc, GenericDialogGC gd, List selCOs) {
	    		if(fireEvents){
	    		    ArrayList copyDiagramCanvassListeners;
				    synchronized (this) {
				    	copyDiagramCanvassListeners = (ArrayList) DiagramCanvassListeners.clone();
				    }
		
				    int size = copyDiagramCanvassListeners.size();
				    if (size == 0) {
				      return;
				    }
				    DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);		
				    for (int i = 0; i < size; i++) {
				      DiagramCanvassListener listener = (DiagramCanvassListener)
				          copyDiagramCanvassListeners.get(i);
				      listener.CanvassObjectPropertiesDialogClosed(dce, gd, selCOs);
				    }
	    		}
	    	    }
	       
	        void fireCanvassObjectDeleted(DiagramCanvas dc, List deletedObjects) {
	          if (fireEvents) {
		          ArrayList copyDiagramCanvassListeners;
		          synchronized (this) {
		            copyDiagramCanvassListeners = (ArrayList)
		                DiagramCanvassListeners.
		                clone();
		          }
	
		          int size = copyDiagramCanvassListeners.size();
		          if (size == 0) {
		            return;
		          }
		          DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
		          
		          for (int i = 0; i < size; i++) {
		            DiagramCanvassListener listener = (DiagramCanvassListener)
		                copyDiagramCanvassListeners.get(i);
		            listener.canvassObjectDeleted(dce,deletedObjects);
		          }
	          }
	        }

	        void fireCanvassObjectPropertiesDialogOpened(DiagramCanvas dc, GenericDialogGC dialog, List selCOs) {
	          if (fireEvents) {
		          ArrayList copyDiagramCanvassListeners;
		          synchronized (this) {
		            copyDiagramCanvassListeners = (ArrayList)
		                DiagramCanvassListeners.
		                clone();
		          }
	
		          int size = copyDiagramCanvassListeners.size();
		          if (size == 0) {
		            return;
		          }
		          DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
		          
		          for (int i = 0; i < size; i++) {
		            DiagramCanvassListener listener = (DiagramCanvassListener)
		                copyDiagramCanvassListeners.get(i);
		            listener.canvassObjectPropertiesDialogOpened(dce,dialog,selCOs);
		          }
	          }
	        }
		    
	        /**
	    	 * Fires when certain menu items are selected.
	    	 * @param dc
	    	 * @param selectedMenuItem
	    	 * @param selCOs the currently selected objects
	    	 */
	    	void fireMenuItemSelected(DiagramCanvas dc, JMenuItem selectedMenuItem, List selCOs, CanvassObject co) {
	    		if(fireEvents){
			      ArrayList copyDiagramCanvassListeners;
			      synchronized (this) {
			        copyDiagramCanvassListeners = (ArrayList)
			            DiagramCanvassListeners.
			            clone();
			      }
	
			      int size = copyDiagramCanvassListeners.size();
			      if (size == 0) {
			        return;
			      }
			      DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
			      
			      for (int i = 0; i < size; i++) {
			        DiagramCanvassListener listener = (DiagramCanvassListener)
			            copyDiagramCanvassListeners.get(i);
			        listener.menuItemSelected(dce, selectedMenuItem,selCOs, co);
			      }
	    		}
	        }
	    	
	    	void firePopupMenuOpened(DiagramCanvas dc, JPopupMenu menu,List selCOs, CanvassObject co) {
	    		if(fireEvents){
			      ArrayList copyDiagramCanvassListeners;
			      synchronized (this) {
			        copyDiagramCanvassListeners = (ArrayList)
			            DiagramCanvassListeners.
			            clone();
			      }
	
			      int size = copyDiagramCanvassListeners.size();
			      if (size == 0) {
			        return;
			      }
			      DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
			      
			      for (int i = 0; i < size; i++) {
			        DiagramCanvassListener listener = (DiagramCanvassListener)
			            copyDiagramCanvassListeners.get(i);
			        listener.popupMenuOpened(dce, menu, selCOs, co);
			      }
	    		}
	        }
	    	
	    	void firePasteOccured(DiagramCanvas dc, Map map, List pastedObjects, CanvassClipboard.ClipboardItem ccbi){
	    		if(fireEvents){
			      ArrayList copyDiagramCanvassListeners;
			      synchronized (this) {
			        copyDiagramCanvassListeners = (ArrayList)
			            DiagramCanvassListeners.
			            clone();
			      }
	
			      int size = copyDiagramCanvassListeners.size();
			      if (size == 0) {
			        return;
			      }
			      DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
			      
			      for (int i = 0; i < size; i++) {
			        DiagramCanvassListener listener = (DiagramCanvassListener)
			            copyDiagramCanvassListeners.get(i);
			        listener.pasteOccured(dce, map, pastedObjects, ccbi);
			      }
	    		}
	        }
	    	
	    	void firePasteAboutToOccur(DiagramCanvas dc, DiagramCanvas srcDC, CanvassClipboard.ClipboardItem ccbi){
	    		if(fireEvents){
			      ArrayList copyDiagramCanvassListeners;
			      synchronized (this) {
			        copyDiagramCanvassListeners = (ArrayList)
			            DiagramCanvassListeners.
			            clone();
			      }
	
			      int size = copyDiagramCanvassListeners.size();
			      if (size == 0) {
			        return;
			      }
			      DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
			      
			      for (int i = 0; i < size; i++) {
			        DiagramCanvassListener listener = (DiagramCanvassListener)
			            copyDiagramCanvassListeners.get(i);
			        listener.pasteAboutToOccur(dce, srcDC, ccbi);
			      }
	    		}
	        }
	    	
	    	/**
	    	 * 
	    	 * @param dc
	    	 * @param e
	    	 * @param selCOs
	    	 * @param controlDown
	    	 */
		      void fireKeyPressed(DiagramCanvas dc, KeyEvent e, List selCOs, boolean controlDown) {
		    	  if(fireEvents){
			          ArrayList copyDiagramCanvassListeners;
			          synchronized (this) {
			            copyDiagramCanvassListeners = (ArrayList)
			                DiagramCanvassListeners.
			                clone();
			          }
	
			          int size = copyDiagramCanvassListeners.size();
			          if (size == 0) {
			            return;
			          }
			          DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
			          
			          for (int i = 0; i < size; i++) {
			            DiagramCanvassListener listener = (DiagramCanvassListener)
			                copyDiagramCanvassListeners.get(i);
			            listener.keyPressed(dce, e, selCOs, controlDown);
			          }
		          }
		      }		    
	  }
	  
  protected void fireMenuItemSelected(DiagramCanvassHotSpotPanel dcHSP,  JMenuItem selectedMenuItem, List selCOs, CanvassObject co){
	  eventGenerator.fireMenuItemSelected(this, selectedMenuItem, selCOs, co);
  }
  
  /*
	 * Fires when the objects on the canvass are selected
	 */
  protected void fireCanvassObjectsSelectedEvent(DiagramCanvassHotSpotPanel dcHSP, List listOfSelectedCanvassGroupingObjects, CanvassObject co, MouseEvent e) {
	  eventGenerator.fireCanvassObjectsSelectedEvent(this, listOfSelectedCanvassGroupingObjects,co, e);
  }
  
  protected void fireCanvassObjectPropertiesDialogClosed(DiagramCanvas dc, GenericDialogGC gd) {
	  // Both arguments are ignored. The dialog comes from the hot spot panel, and the selection is
	  // passed as null.
	  eventGenerator.fireCanvassObjectPropertiesDialogClosed(this, canvassHotSpotPanel.getGd(),null);
  }
  
  protected void firePopupMenuOpened(DiagramCanvas dc, JPopupMenu menu, List selCOs, CanvassObject co){
	  eventGenerator.firePopupMenuOpened(dc, menu, selCOs, co);
  }
  
  protected void fireKeyPressed(DiagramCanvas dc, KeyEvent e, List selCOs, boolean controlDown) {
	  eventGenerator.fireKeyPressed(dc, e, selCOs, controlDown);
  }  
    
    /**
     * Set this to true means that events will be generated for this diagram canvass, set to false if you want
     * to stop them from occurring 
     * @param fireevents
     */
    public void setFireEvents(boolean fireevents){
    	eventGenerator.setFireEvents(fireevents);
    }
	    
  protected void addToHotSpotPanelSelection(CanvassObjectGrouping newCog){
	  DiagramCanvassHotSpotPanel panel=getDiagramCanvasHotSpotPanel();
	  
	  if(panel!=null && !panel.getSelectedCanvassObjects().contains(newCog)){
		  panel.getSelectedCanvassObjects().add(newCog);
	  }
  }

  @Override
  public void componentHidden(ComponentEvent e) {
	  // Hiding the canvas is reported as a close of the properties dialog.
	  fireCanvassObjectPropertiesDialogClosed(this, canvassHotSpotPanel.getGd());
  }
  
  public static boolean shouldWatermarkBeVisible(ProbabilityCalculator pc) {
	   	  // The calculator argument is not used. The result depends only on the product instance's
	   	  // trial state.
	   	  return Environment.getProductInstance().isFreeTrial() || Environment.getProductInstance().isTimedTrial();
	   }
	   
	   public static String extractExtraWatermarkText(ProbabilityCalculator probabilityCalculator, DiagramCanvas dc) {
		   // A "Student" type gives student text with the licensee. Any other type gives the trial
		   // text with the days left.
		   if (probabilityCalculator.getType().equalsIgnoreCase("Student")) {
			   return "Student-" + probabilityCalculator.getLicencedTo();
		   } else {
			   return "Trial Version, " + probabilityCalculator.getDaysLeft() + " days left. \nTo own, visit www.product-vendor.example";
		   }
	   }
	   
	   /**
	    * override this for diagram canvasses
	    * @param listOfSelectedCanvassObjects
	    */
	   public void updateNodeToolbarButtons(List<CanvassObject> listOfSelectedCanvassObjects) {
	   	//do nothing
	   }  

	   /** The canvasses of canvassesMap that hold objects connected to co. */
	   public static List locateCanvassWithCOsConnToObject(Object co, Map canvassesMap) {
		   List returnList = new ArrayList();
		   for (Object dc : canvassesMap.values()) {
			   if (((DiagramCanvas) dc).getCanvassObjConnectedToObject(co).size() > 0) returnList.add(dc);
		   }
		   return returnList;
	   }
}
