package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.graph.HotSpot;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * <p>
 * Title: CanvassObjectGrouping
 * </p>
 * <p>
 * Description: Container for multiple CanvassObjects
 * </p>
 */


public class CanvassObjectGrouping extends CanvassObjectAdapter {
    /*
     * (non-Javadoc)
     * 
     * @see
     * uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#setChildren
     * (java.util.List)
     */
    @Override
    public void setChildren(List children) {
	for (int i = 0; i < children.size(); i++) {
	    CanvassObject co = (CanvassObject) children.get(i);
	    addNewCanvassObject(co);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#getChildren
     * ()
     */
    @Override
    public List getChildren() {
	return canvassObjects;
    }

    boolean includeInvisibleDuringShapeCal = true;

	/**
	 * Collection of CanvassObjects that comprise the CanvassObjectGrouping.
	 * Do not set directly - use method addNewCanvassObject(co) instead
	 */
    private List canvassObjects = new ArrayList();

	/**
	 * Collection of visible components on the Canvass making up this group. Used for selection graphics.
	 */
	private List hotspots = new ArrayList();

    /**
	 * defines whether a canvass object added to this grouping is put onto the
	 * layer this grouping occupies
	 */
    private boolean ensureAllContainedObjectsOnSameLayer = true;

    /**
	 * Creates a new CanvassObjectGrouping Object
	 */
    public CanvassObjectGrouping() {
	try {
	    setFilled(false);
	    setVisibleBorder(false);
	    atomicCanvassObject = false;
	} catch (Exception e) {
	    e.printStackTrace(Environment.err());
	}
    }

    private int renderedObjects = 0;

    /**
	 * Renders contained CanvassObjects to supplied graphics2D object.
	 * 
	 * @param g2
	 *            - Renderer to render to
	 * @param layer
	 *            - Current layer of DiagramCanvas that is rendering
	 */
    protected List renderCanvassObjectGrouping(Graphics2D g2, Rectangle rec, DiagramCanvas.Layer layer, boolean resetAllLayersrenderedFlag) {
	try {

		if (resetAllLayersrenderedFlag){
			renderedObjects = 0;
		}

		// Hotspots are rebuilt on every render so that stale ones from a previous pass never
		// remain.
		this.hotspots.clear();

	    // Rendering stops once renderedObjects reaches the child count; the counter is only reset
	    // when resetAllLayersrenderedFlag is true, so each child is rendered once across all layer
	    // passes.
	    if (renderedObjects < canvassObjects.size() && isVisible()) {

	    	// Iterating from the last index to the first draws the back of the list first; index 0
	    	// is therefore drawn last and appears on top.
	    	for (int i = 1; i <= canvassObjects.size(); i++) {
				CanvassObject co = (CanvassObject) canvassObjects.get(canvassObjects.size() - i); // go from back to front in list
				if (co instanceof CanvassObjectGrouping) {
					CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
					// Child groupings are always descended into; their own hotspots are merged
					// into this grouping's list.
					this.hotspots.addAll(cog.renderCanvassObjectGrouping(g2, rec, layer, resetAllLayersrenderedFlag));
	    	}
				else {
					if (co.shapeValidForRender(layer)) {
	    		co.render(g2, layer);
	    		renderedObjects++;

						// selectable objects get a hotspot pointing at this grouping
						if (co.getIncludeWhenDerivingFirstObjectSelected()){
							HotSpot hs = co.getHs();
							// The hotspot is redirected to this grouping so that clicking any
							// selectable child selects the whole group.
							hs.setConnObject(this);

							this.hotspots.add(hs);
						}
	    	}
	    	}

	    }
			}
		return this.hotspots;
	} catch (NullPointerException npe) {
		return this.hotspots;
	} catch (Throwable e) {
		return this.hotspots;
	}
    }

	/**
	 * Overrides original set layer as well as sets layer of contained canvass objects (recursively to all groupings within groupings within groupings etc..)
	 *@param layerThisOccupies Layer to set
	 *@param applyToChildrenAsWell - decides weather or not to set layer of contained canvass objects
	 */
	public void setLayerThisOccupies(DiagramCanvas.Layer layerThisOccupies, boolean applyToChildrenAsWell) {
		super.setLayerThisOccupies(layerThisOccupies);
		if (applyToChildrenAsWell) {
			List myCanvassObjects = getCanvassObjects(true, true);
			for (int i = 0; i < myCanvassObjects.size(); i++) {
				CanvassObject co = (CanvassObject) myCanvassObjects.get(i);

				co.setLayerThisOccupies(layerThisOccupies);
			}
		}

	}

	/**
	 * Renders selection graphics to indicate that the contained CanvassObject is selected as well as the selection state of all contained objects.
	 * 
	 * @param g2
	 *            - Renderer to render to
	 * @param layer
	 *            - Current layer of DiagramCanvas that is rendering
	 * @return a List containing a hotspot for each control point of each object selected on the canvass
	 */
	protected ArrayList renderSelectionGraphics(Graphics2D g2, DiagramCanvas.Layer layer) {

		ArrayList hotspots = new ArrayList();

		 //go from back to front so that e.g. slice line handles are over a transparent text handle
		for (int i = 1; i <= canvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) canvassObjects.get(canvassObjects.size() - i); // go from back to front in list
			if (co.getSelected()) {
				co.renderSelected(g2, layer);

				List controlPoints = co.getControlPoints();
				for (int j = 0; j < controlPoints.size(); j++) {
					CanvassObject cp = (CanvassObject) controlPoints.get(j);

					HotSpot cpHotSpot = new HotSpot(cp.getShape());

					cpHotSpot.setConnObject(cp);

					hotspots.add(cpHotSpot);
				}
			}
		}

		// can't use isSelected because isSelected depends on the individual objects within the grouping
		// -- eg., a selected graph where the data table line is not selected
		if (getSelected() && isRenderSelectionGraphics()) {

			// The outline is recalculated ignoring invisible children so the selection graphics
			// surround only what is drawn.
			configureShapeForCanvassObjects(false);

			renderSelected(g2, layer);

			List controlPoints = this.getControlPoints();
			for (int j = 0; j < controlPoints.size(); j++) {
				ControlPoint cp = (ControlPoint) controlPoints.get(j);

				HotSpot cpHotSpot = new HotSpot(cp.getShape());

				cpHotSpot.setConnObject(cp);

				hotspots.add(cpHotSpot);
			}
		}
		return hotspots;
	}

	/**
	 * Sets the control points of the group as well as of all coontained objects
	 */
    protected void repositionControlPoints() {
	super.repositionControlPoints();
	for (int i = 0; i < canvassObjects.size(); i++) {
	    CanvassObject co = (CanvassObject) canvassObjects.get(i);
	    co.repositionControlPoints();
	}
    }

    /**
	 * Adds supplied CanvassObject to collection of CanvassObjects of this
	 * Grouping and updates this Grouping's shape to include all child
	 * CanvassObject's shapes.
	 * 
	 * @param co
	 *            - CanvassObject to add to collection
	 * @return added canvass object - could be different to supplied one if
	 *         a non-atomic grouping containing just one base object was supplied
	 */
    public CanvassObject addNewCanvassObject(CanvassObject co) {
	return addNewCanvassObject(co, false);
    }

    /**
	 * Adds supplied CanvassObject to collection of CanvassObjects of this
	 * Grouping and updates this Grouping's shape to include all child
	 * CanvassObject's shapes.
	 * 
	 * @param co
	 *            - CanvassObject to add to collection
	 * @param addtoBack -
	 *            whether to add to the front or back of the list
	 * @return added canvass object - could be different to supplied one if
	 *         a non-atomic grouping containing just one base object was supplied
	 */
    public CanvassObject addNewCanvassObject(CanvassObject co, boolean addtoBack) {
	// A non-atomic grouping wrapping exactly one non-grouping object is unwrapped, and the inner
	// object is stored instead; the returned object may therefore differ from the one passed in.
	if (co instanceof CanvassObjectGrouping) {
		CanvassObjectGrouping cog = (CanvassObjectGrouping) co;

		if (!cog.isAtomicCanvassObject()) {
			CanvassObject selco = containsJustOneBaseObject(cog);
			if (selco != null){
				co = selco;
			}
	}
	}

	if (ensureAllContainedObjectsOnSameLayer) {
		if (co instanceof CanvassObjectGrouping){
			CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
			// A grouping is moved to this layer along with all of its descendants.
			cog.setLayerThisOccupies(getLayerThisOccupies(), true);
		}
		else {
			co.setLayerThisOccupies(getLayerThisOccupies());
		}

	}

	if (addtoBack) {
	    // Index 0 is the back of the list, which renderCanvassObjectGrouping draws last.
	    canvassObjects.add(0, co);
	} else {
	    canvassObjects.add(co);
	}
	configureShapeForCanvassObjects();

	return co;

    }

	/**
	 * Tests whether the supplied CanvassObjectGrouping literally contains only one base canvassobject or
	 * new base canvass object.
	 *@param cog - CanvassObjectGrouping to test
	 * @return the one contained Canvass object or null
	 */
	protected static CanvassObject containsJustOneBaseObject(CanvassObjectGrouping cog) {
		// Only direct children are checked, including invisible ones, so a hidden single child
		// still counts.
		List containedObjects = cog.getCanvassObjects(false,true); //test that these are 0 level children
		if (containedObjects.size() == 1 && !(containedObjects.get(0) instanceof CanvassObjectGrouping)){
			return (CanvassObject) containedObjects.get(0);
		}
		else {
			return null;
		}
	}
	/**
	 * Tests whether this carnvassobject grouping literally contains only one
	 * base canvassobject or new base canvass object.
	 * 
	 * @return the one contained Canvass object or null
	 */
	public CanvassObject containsJustOneBaseObject() {
		return containsJustOneBaseObject(this);
	}

    /**
	 * Gets ensureAllContainedObjectsOnSameLayer parameter. <br>
	 * defines whether a canvass object added to this grouping is put onto
	 * the layer this grouping occupies
	 * 
	 * @return The ensureAllContainedObjectsOnSameLayer value
	 */
    public boolean isEnsureAllContainedObjectsOnSameLayer() {
	return ensureAllContainedObjectsOnSameLayer;
    }

    /**
	 * Sets the ensureAllContainedObjectsOnSameLayer parameter. <br>
	 * defines whether a canvass object added to this grouping is put onto
	 * the layer this grouping occupies
	 * 
	 * @param ensureAllContainedObjectsOnSameLayer
	 *            The ensureAllContainedObjectsOnSameLayer to set
	 */
    public void setEnsureAllContainedObjectsOnSameLayer(boolean ensureAllContainedObjectsOnSameLayer) {
	this.ensureAllContainedObjectsOnSameLayer = ensureAllContainedObjectsOnSameLayer;
    }

    /**
	 * removes all objects in this collection whose transitive attribute has the supplied value, or if the supplied value is -1 then any value other than -1
	 * @param toRemove
	 */
    public void removeTransitiveObjects(int toRemove){
    	List cos = getCanvassObjects(true, true);
    	for (int i = 0; i < cos.size(); i++) {
    		CanvassObject co = (CanvassObject) cos.get(i);
    		int tVal = co.getTransitive();
    		// With -1 every object whose transitive value is not -1 is removed; otherwise only
    		// exact matches, and objects valued -1 are never removed.
    		if (toRemove == -1 && tVal != -1 ||  tVal == toRemove && tVal != -1){
    			// Removal goes through the direct parent grouping, which may be nested several
    			// levels below this one.
    			CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co, false);
    			if (cog != null) {
				cog.removeCanvassObject(co);
	}
    	}
    	}

    }
    /**
	 * Adds supplied List of CanvassObjects to collection of CanvassObjects of
	 * this Grouping and updates this Grouping's shape to include all child
	 * CanvassObject's shapes.
	 * 
	 * @param cos
	 *            - List of CanvassObjects to add to collection
	 * @param addToback
	 *            - true if the objects are to be added to the back of the list
	 *            (used to ensure that the necessary elements are rendered too
	 *            the top
	 */
    public void addNewCanvassObject(List cos, boolean addToback) {
	for (int i = 0; i < cos.size(); i++) {
	    CanvassObject co = (CanvassObject) cos.get(i);
	    addNewCanvassObject(co, addToback);
	}
    }

    /**
	 * Destroys the supplied CanvassObject and removes it from the collection
	 * of CanvassObjects of this Grouping, updating this Grouping's shape.
	 * 
	 * @param co
	 *            - CanvassObject to remove from collection
	 */
    public void removeCanvassObject(CanvassObject co) {
    // The object is destroyed before removal; use removeCanvassObjectOnly to move an object
    // between groupings without destroying it.
    co.destroy();
	removeCanvassObjectOnly(co);
    }

    /**
	 * This removes the canvass object from the collection - it does not clear any CO equation information or anything else. It is typically used to just move a co
	 * object from one grouping to another.
	 * 
	 * @param co
	 */
    public void removeCanvassObjectOnly(CanvassObject co) {
	canvassObjects.remove(co);
	configureShapeForCanvassObjects();
    }

    /**
	 * Removes supplied List of CanvassObjects to collection of CanvassObjects
	 * of this Grouping
	 * 
	 * @param cos
	 *            - List of CanvassObjects to remove to collection.
	 */
    public void removeCanvassObjects(List cos) {
	for (int i = 0; i < cos.size(); i++) {
	    CanvassObject co = (CanvassObject) cos.get(i);
	    removeCanvassObject(co);
	}
    }

    /**
	 * Removes all CanvassObjects in this grouping.
	 * 
	 */
    public void removeAllCanvassObjects() {
	// Children are not destroyed here and the shape is not recalculated.
	canvassObjects.clear();
    }

    /**
	 * @return the includeInvisibleDuringShapeCal
	 */
    public boolean isIncludeInvisibleDuringShapeCal() {
	return includeInvisibleDuringShapeCal;
    }

    /**
	 * @param includeInvisibleDuringShapeCal
	 *            the includeInvisibleDuringShapeCal to set
	 */
    public void setIncludeInvisibleDuringShapeCal(boolean includeInvisibleDuringShapeCal) {
	this.includeInvisibleDuringShapeCal = includeInvisibleDuringShapeCal;
    }

    /**
	 * Calculates the shape that will surround all objects by finding the
	 * bounding shapes of all CanvassObjects in the grouping.
	 * 
	 * @return calculated shape
	 */
    public Shape configureShapeForCanvassObjects() {
	return configureShapeForCanvassObjects(includeInvisibleDuringShapeCal);

    }

    /**
	 * Calculates the shape that will surround all objects by finding the
	 * bounding box of all CanvassObjects in the grouping.
	 * 
	 * @param includeInvisible
	 *            - whether to include invisible CanvasObjects in the grouping
	 *            when creating shape
	 * @return calculated shape
	 */
    public Shape configureShapeForCanvassObjects(boolean includeInvisible) {
	// Any exception while building the outline leaves the previous shape in place and returns
	// null.
	Shape result = null;
	try {
	    GeneralPath path = new GeneralPath();

	    if (canvassObjects != null) {
		Iterator i = canvassObjects.iterator();
		while (i.hasNext()) {
		    CanvassObject co = (CanvassObject) i.next();

			// Objects excluded from the group outline are skipped even when invisible objects are
			// wanted.
			if ((!co.isVisible() && !includeInvisible) || !co.isIncludeWhenDeterminingGroupOutline()) {
				continue;
			}

		    Shape tempShape = co.getShape();
		    // skip empty shapes
		    if (tempShape.getBounds2D().getWidth() > 0 || tempShape.getBounds2D().getHeight() > 0) {
			// Appending with connect true joins the subpaths, but only the bounds of the path are
			// used, so connecting has no effect on the result.
			path.append(tempShape, true);
		    }
		}
		// With no qualifying children the path is empty and the shape becomes an empty rectangle
		// at the origin.
		setShape(path.getBounds2D());
		result = path.getBounds2D();
		// Control points are only repositioned for a selected grouping, as only then are they
		// drawn.
		if (getSelected()) {
		    repositionControlPoints();
		}

	    }
	} catch (NullPointerException npe) {
	} catch (Throwable e) {
	}
	return result;

    }

	@Override
	public boolean isVisible() {
		boolean isVisible = super.isVisible();
		if (isVisible) {
	    // a grouping without any visible contents is not visible
	    List list = getCanvassObjects(true, false);
	    if (list.size() == 0) {
		return false;
	    }
	}
	return isVisible;
    }

    /**
	 * Gets the CanvassObjectGrouping that contains this CanvassObject
	 * 
	 * @param co
	 *            - Object to find containing grouping
	 * @param returnTopLevelCOG -
	 *            whether to return the next available CanvassobjectGrouping up
	 *            the hierarchy tree or the closes on up.
	 * @return CanvassObjectGrouping Object containing CanvassObject - null if
	 *         not present.
	 */
    public CanvassObjectGrouping getCanvassObjGroupContainingCanvassObj(CanvassObject co, boolean returnTopLevelCOG) {
	CanvassObjectGrouping targetCOG = null;

	if (co != null){

	    // Both branches return this; the top-level flag only matters when the object sits in a
	    // nested grouping.
	    if (canvassObjects.contains(co) || co.equals(this)) {

		if (returnTopLevelCOG) {
		    return this;
		} else {
		    return this;
		}

	    } else {
	    	for (int i = 0; i < canvassObjects.size(); i++) {
				if (canvassObjects.get(i) instanceof CanvassObjectGrouping) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) canvassObjects.get(i);
				targetCOG = cog.getCanvassObjGroupContainingCanvassObj(co, returnTopLevelCOG);
				if (targetCOG != null) {
					if (returnTopLevelCOG) {
					// When the top-level grouping is wanted, the match is reported as this
					// grouping rather than the nested one that holds it.
					return this;
				}
					else {
					return targetCOG;
		    }
		}
	    }
	}
	    }
	}

	return null;

    }

	/**
	 * Sets selected as true or false
	 * 
	 * @param selected
	 *            - True if this object should be selected
	 */
	@Override
	public void setSelected(boolean selected) {

		CanvassObject possline = containsJustOneBaseObject();
		// Selecting a grouping that wraps a single line selects the line itself instead of the
		// grouping.
		if (possline instanceof CanvassLine && selected) {
			possline.setSelected(selected);
		}
		else {

		super.setSelected(selected);
		// Deselection cascades only to direct children; selection does not.
		if (!selected) {
	    for (int i = 0; i < canvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) canvassObjects.get(i);
			co.setSelected(false);
	    	}
	    }

	}

    }

	/**
	 * Returns CanvassObject within this grouping from a given X,Y position on the Canvass. Returns null if no object found. Note that when looking for an object,
	 * the bounding rectangles are tested for an intersection with the clicked point rectangle.
	 * 
	 * @param xpos
	 *            - X position on the canvass
	 * @param ypos
	 *            - Y position on the canvass
	 * @param bottomLevelObject
	 *            - whether or not to drill it to lowest level or return this object
	 * @param ignoreAtomicAttribute
	 *            - whether or not to ignore the value of atomicCanvassOject. If false then overrides bottomLevelObject so always return this.
	 * @param ignoreUnselectableItems
	 *            - if false, objects not included when deriving the first selected object (such as CanvassNodeLinks) are skipped
	 * @return CanvassObject If found if not returns null.
	 */
	public CanvassObject getCanvassObjectWithinGroupFromPosition(double xpos, double ypos, boolean bottomLevelObject, boolean ignoreAtomicAttribute,
			boolean ignoreUnselectableItems) {

	// An atomic grouping is hit as a whole unless the caller overrides it.
	if (atomicCanvassObject && !ignoreAtomicAttribute) {
	    return this;
	}

	CanvassObject firstHit = null;

	List list = canvassObjects;
	Iterator iter = list.iterator();
	while (iter.hasNext()) {
	    CanvassObject co = (CanvassObject) iter.next();
	    // The 3 pixel slop tests a 6 by 6 square centred on the click.
	    int hitRadius = 3; // small slop factor so the click does not have to be
	    // exactly on the object
	    if (co.getShape().intersects(xpos - hitRadius, ypos - hitRadius, hitRadius * 2, hitRadius * 2)) {
			if (ignoreUnselectableItems || co.getIncludeWhenDerivingFirstObjectSelected()) {

		if (co instanceof CanvassObjectGrouping && bottomLevelObject) {
		    CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
		    // Nested groupings are searched with unselectable items included, whatever the caller
		    // asked.
		    firstHit = cog.getCanvassObjectWithinGroupFromPosition(xpos, ypos, true, ignoreAtomicAttribute, true);
		} else {
		    firstHit = co;
		}
		// The first hit in list order wins, which is the topmost drawn object as rendering draws
		// the list back to front.
		break;
	    }

	    }
	}
	return firstHit;

    }

    /**
	 * Returns the CanvassObjects within this grouping at a given X,Y position
	 * on the Canvass. Note that when looking for an object, the bounding
	 * rectangles are tested for an intersection with the clicked point
	 * rectangle.
	 * 
	 * @param xpos
	 *            - X position on the canvass
	 * @param ypos
	 *            - Y position on the canvass
	 * @param ignoreAtomicAttribute
	 *            - whether or not to ignore the value of atomicCanvassOject. If
	 *            false and this grouping is atomic then only this is returned.
	 * 
	 * @return List of CanvassObjects found; empty if none.
	 */
    public List getCanvassObjectWithinGroupFromPosition(double xpos, double ypos, boolean ignoreAtomicAttribute) {

	List cos = new ArrayList();
	List list = canvassObjects;
	Iterator iter = list.iterator();
	while (iter.hasNext()) {
	    CanvassObject co = (CanvassObject) iter.next();
	    if (co.getShape().intersects(xpos, ypos, 1, 1)) {
		// If this grouping is atomic and any child is hit, only this grouping is returned.
		if (atomicCanvassObject && !ignoreAtomicAttribute) {

		    cos.add(this);
		    return cos;
		}

		if (co instanceof CanvassObjectGrouping) {
		    CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
		    cos.addAll(cog.getCanvassObjectWithinGroupFromPosition(xpos, ypos, true));
		} else {
		    cos.add(co);
		}
	    }
	}
	return cos;

    }

    /**
	 * Gets any CanvassObjects within this or any child grouping that have a
	 * conn object of the supplied object
	 * 
	 * @param connObject
	 *            Object to match.
	 * @return List of matching CanvassObjects; empty if none.
	 */
    public List getCanvassObjectWithConnObject(Object connObject) {
	List returnValue = new ArrayList();
	List list = canvassObjects;
	Iterator iter = list.iterator();
	while (iter.hasNext()) {
	    CanvassObject co = (CanvassObject) iter.next();

	    if (co instanceof CanvassObjectGrouping) {
		CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
		returnValue.addAll(cog.getCanvassObjectWithConnObject(connObject));
	    } else {

		if (co.getConnObject() != null && co.getConnObject().equals(connObject)) {
			returnValue.add(co);
	    }

	    }
	}

		// The grouping's own conn object is checked after its children, so it comes last in the
		// result.
		if (getConnObject() != null && getConnObject().equals(connObject)) {
			returnValue.add(this);
		}
	return returnValue;
    }

    /**
	 * Gets the first CanvassObject within this or any child grouping whose
	 * name has the supplied short description
	 * 
	 * @param name
	 *            Name to match.
	 * @return CanvassObject if found if not returns null.
	 */
    public CanvassObject getCanvassObjectWithName(String name) {

	List cos = getCanvassObjects(true, true);
	for (int i = 0; i < cos.size(); i++) {
	    CanvassObject co = (CanvassObject) cos.get(i);
	    if (co.getName().getShortDescription().equals(name)) {
			return co;
	    }
	}

	return null;

    }

    /**
	 * Shifts the position of this object as well as of all this objects unlocked components that make up the object by the scale factor.
	 * 
	 * @param scaleXPosition
	 *            - The percentage to scale the x position by.
	 * @param scaleYPosition
	 *            - The percentage to scale the y position by.
	 */
    public void scalePosition(double scaleXPosition, double scaleYPosition) {
		Rectangle2D bounds = (Rectangle2D) shape;

	// Get the required shift to keep the object in the same relative
	// position on the canvass. Example - if the object is located halfway
	// down and accross the canvass and you double your canvass size then
	// this object should still be halfway down and accross the canvass
		double xshift = (bounds.getX() * scaleXPosition) - (bounds.getX());
		double yshift = (bounds.getY() * scaleYPosition) - (bounds.getY());

	shiftPosition(xshift, yshift);

    }

    /**
	 * Shift by the supplied x and y values. Note that this will not shift the object if it is locked.
	 * 
	 * @param xshift -
	 *            the amount to shift the x position by
	 * @param yshift -
	 *            the amount to shift the y position by
	 */
    public void shiftPosition(double xshift, double yshift) {

	if (!isLockPosition()) {

	    Iterator i = canvassObjects.iterator();
	    while (i.hasNext()) {
		CanvassObject co = (CanvassObject) i.next();
		co.shiftPosition(xshift, yshift);
	    }
	    configureShapeForCanvassObjects();
	}

    }

    /**
	 * Gets a dimensions object that represents the required size of the canvass
	 * to adequetly display the deagram
	 * 
	 * @param includeBuffer
	 *            - the number of pixels extra to allow on the min size
	 * @return dim Dimension of the Canvas required

	 */
    public Dimension getRequiredCanvassSize(int includeBuffer) {

	double mostright = 0;
	double lowest = 0;

	double bufferZone = includeBuffer;

	for (int i = 0; i < canvassObjects.size(); i++) {

	    try {

		CanvassObject co = (CanvassObject) canvassObjects.get(i);
		if (co.isVisible() && co.isIncludeWhenDeterminingGroupOutline()) {

		    double shapeRight = co.getRight();
		    double shapeBottom = co.getBottom();

		    // Sizes start from 0, so objects lying at negative coordinates do not reduce the
		    // result below the buffer.
		    if (shapeRight > mostright) {
				mostright = shapeRight;
		    }
		    if (shapeBottom > lowest) {
				lowest = shapeBottom;
		    }

		}

	    } catch (NullPointerException npe) {
	    } catch (IndexOutOfBoundsException ioob) {
	    }
	}

	// The buffer is added to the furthest right and bottom edges, e.g. a right edge of 480 with
	// buffer 20 gives a width of 500.
	return new Dimension((int) (mostright + bufferZone), (int) (lowest + bufferZone));

    }

    /**
	 * Gets a list of the CanvassObjects in this grouping. If specified it will also return all CanvassObjects in any contained CanvassObjectGrouping objects,
	 * together with those contained groupings themselves.
	 * 
	 * @return List of CanvassObjects
	 */

    public List getCanvassObjects(boolean getChildGroupingObjectsAsWell, boolean includeInvisibleObjects) {

	List cos = new ArrayList();

	for (int i = 0; i < canvassObjects.size(); i++) {
	    CanvassObject co = (CanvassObject) canvassObjects.get(i);
	    // Descendants of a child grouping come before the grouping itself in the returned list.
	    if (co instanceof CanvassObjectGrouping && getChildGroupingObjectsAsWell == true) {
		CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
		List items = cog.getCanvassObjects(true, includeInvisibleObjects);
		cos.addAll(items);
		// the child grouping itself is only added when it has items or
		// invisible objects are wanted

		if (items.size() != 0 || includeInvisibleObjects) {
		    cos.add(cog);
		}
	    } else if (co.isVisible() || includeInvisibleObjects) {
		cos.add(co);
	    }
	}

	return cos;
    }

    /**
	 * Gets a list of all CanvassObjectGrouping objects directly contained within this
	 * grouping.
	 * 
	 * @return List of CanvassObjectGroupings
	 */
    public List getCanvassObjectGroupings() {

	List cogroupings = new ArrayList();

	for (int i = 0; i < canvassObjects.size(); i++) {
	    CanvassObject co = (CanvassObject) canvassObjects.get(i);

	    if (co instanceof CanvassObjectGrouping) {

		cogroupings.add((CanvassObjectGrouping) co);

	    }

	}

	return cogroupings;
    }

    /**
	 * Gets the a list of the CanvassObjects with the supplied Id from this
	 * grouping
	 * 
     * @param visited objects already examined; may be null
	 */

    public List getCanvassObjectsWithID(int id, boolean searchChildGroupingsAsWell, Set visited) {

	List returnedItems = new ArrayList();

	// The visited set stops a grouping reachable more than once from being searched or reported
	// twice.
	if (visited == null) {
	    visited = new HashSet();
	}

	for (int i = 0; i < canvassObjects.size(); i++) {

	    CanvassObject co = (CanvassObject) canvassObjects.get(i);

	    if (!visited.contains(co)) {
		visited.add(co);

		if (co instanceof CanvassObjectGrouping && searchChildGroupingsAsWell) {
		    CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
		    returnedItems.addAll(cog.getCanvassObjectsWithID(id, true, visited));
		}

		if (co.getId() == id) {
		    returnedItems.add(co);
		}
	    }
	}

	return returnedItems;

    }

    /**
	 * Returns a list of all objects that have all connected objects to that
	 * contained by this group CanvasObjectGroup.<br>
	 * 
	 * Note that any connected objects that exist in more than one analysis line
	 * will be returned more than once if the removeDuplicates flag is false.
	 * 
	 * @param removeDuplicates -
	 *            set to true to prevent returning duplicate objects where a
	 *            single object could be returned more than once.
	 * @param includeInvisibleOebjcts -
	 *            set to true to also return connected objects for objects not
	 *            curently visible on the diagram
	 * @return List containing all objects connected to hose contained by this
	 *         group canvass object
	 */
    public List getAllConnectedObjects(boolean removeDuplicates, boolean includeInvisibleOebjcts) {

	List returnItems = new ArrayList();

	List cos = getCanvassObjects(true, includeInvisibleOebjcts);

	for (int i = 0; i < cos.size(); i++) {
	    CanvassObject co = (CanvassObject) cos.get(i);
	    Object selObject = co.getConnObject();
	    if (selObject != null) {
		// Duplicate checks use equals on the connected objects and scan the list, so cost grows
		// with the square of the count.
		if (!removeDuplicates || !returnItems.contains(selObject)) {
		    returnItems.add(co.getConnObject());
		}
	    }

	}

	if (getConnObject() != null) {
		if (!removeDuplicates || !returnItems.contains(getConnObject())) {
		returnItems.add(getConnObject());
		}
	}

	return returnItems;
    }

    /**
	 * Returns a list of any canvass lines that are anchoured at this object, or
	 * at any canvass objects with the grouping if applicable
	 */
    public List getAnchouredLines() {
	List anchouredLines = new ArrayList();
	for (int i = 0; i < canvassObjects.size(); i++) {
	    CanvassObject co = (CanvassObject) canvassObjects.get(i);
	    anchouredLines.addAll(co.getAnchouredLines());

	}
	anchouredLines.addAll(super.getAnchouredLines());
	return anchouredLines;

    }

	/**
	 * Destroys all contained canvass objects (including those in child groupings) and then this object.
	 */
	public void destroy() {
		// Descendants are destroyed before the grouping itself.
		List connObjects = getCanvassObjects(true, true);
		for (int i = 0; i < connObjects.size(); i++) {
			CanvassObject co = (CanvassObject) connObjects.get(i);
			co.destroy();
		}
		super.destroy();
    }

	/**
	 * Moves the grouping by shifting it so that its position is the supplied x,y position on the canvass
	 * 
	 * @param xPos
	 * @param yPos
	 */
	public void moveToPosition(double xPos, double yPos) {
		if (getShape() != null) {
			Point2D.Double position = getPosition();

			double xshift = xPos - (position.getX()); 
			double yshift = yPos - (position.getY()); 

			shiftPosition(xshift, yshift);
		}
	}

    /**
	 * Moves the position of a child CanvassObject in the group to the front of
	 * the group (and therefore the graph)
	 * 
	 * @param co
	 *            CanvassObject to be moved.
	 */
    public void moveCanvassObjectToFrontOfGrouping(CanvassObject co) {
	try {
	    // The meaning of the code 1 is left to GenericHelper; a failed move is ignored and the
	    // list is left as it was.
	    GenericHelper.moveObjectInList(canvassObjects, co, 1);
	} catch (MinervaIndexException e) {
	}
    }

    /**
	 * Moves the position of a child CanvassObject in the group to the back of
	 * the group (and therefore the graph)
	 * 
	 * @param co
	 *            CanvassObject to be moved.
	 */

    public void moveCanvassObjectToBackOfGrouping(CanvassObject co) {
	try {
	    GenericHelper.moveObjectInList(canvassObjects, co, 2);
	} catch (MinervaIndexException e) {
	}
    }

    /**
	 * Scales the size of this object as well as of all objects within the group by the amount supplied.
	 * 
	 * @param scaleWidthPercent
	 *            - The percentage to scale the width by.
	 * @param scaleHeightPercent -
	 *            The percentage to change the height by.
	 */
    public void scaleSize(double scaleWidthPercent, double scaleHeightPercent) {

	// 1) Remember this Objects top left corner before any resizing is done
	Rectangle2D bounds = getShape().getBounds2D();
	// The top left corner is captured before any child moves, because getShape recomputes the
	// bounds from the children on every call.
	double orignalX = bounds.getX();
	double orginalY = bounds.getY();

	// 2) Make sure that the width and height are not too tiny
	if (bounds.getWidth() * scaleWidthPercent < 0.001) {
	    // A factor that would collapse the width below 0.001 is ignored, so a zero-width grouping
	    // is never scaled into a degenerate shape.
	    scaleWidthPercent = 1d;
	}
	if (bounds.getHeight() * scaleHeightPercent < 0.001) {
	    scaleHeightPercent = 1d;
	}

	// Any positive lock value keeps the grouping's width unchanged regardless of the requested
	// factor.
	if (getLockWidth() > 0) {
	    scaleWidthPercent = 1d;
	}
	if (getLockHeight() > 0) {
	    scaleHeightPercent = 1d;
	}

	// 3) Configure inner position and shape
	scaleInnerComponents(scaleWidthPercent, scaleHeightPercent, bounds);

	// 4) configure this shape - this needs to be after all objects have
	// changed so that the bounds rectangle reflects the new shape of the
	// inner objects
	configureShapeForCanvassObjects();

	// 5) reset the position of this top most object - the scale size risks
	// shifting the postion
	moveToPosition(orignalX, orginalY);

	// 6) resize this object
	super.scaleSize(scaleWidthPercent, scaleHeightPercent);

    }

    /**
	 * Scales all the inner objects and shifts them to their new relative positions. The top left corner of the grouping's original shape is used as the reference point for measuring the new position of these objects.
	 * 
	 * @param scaleWidthPercent
	 * @param scaleHeightPercent
	 * @param s -
	 *            the shape of the current grouping before the new sizing
	 */
    public void scaleInnerComponents(double scaleWidthPercent, double scaleHeightPercent, Shape s) {

	// rectify Inner component's position and size.
	Iterator i = canvassObjects.iterator();
	while (i.hasNext()) {
	    CanvassObject co = (CanvassObject) i.next();

	    // The child is resized before its offset is measured, so the offset uses the child's
	    // post-scale bounds against the grouping's pre-scale bounds passed in as s.
	    co.scaleSize(scaleWidthPercent, scaleHeightPercent);

	    RectangularShape coRect = co.getShape().getBounds2D();

		Point2D.Double coCenter = co.getCenterCoordinates();

		double thisLeft = s.getBounds2D().getX();
	    double coInnerLeft = 0;

		// width-locked objects are measured from their centre
		if (co.getLockWidth() > 0) {
			// A width-locked child keeps its width, so it is placed by its centre; otherwise its
			// left edge would drift relative to its neighbours as the group grows.
			coInnerLeft = coCenter.getX() - thisLeft;
	    }
	    else {
			coInnerLeft = coRect.getX() - thisLeft;
	    }
	    // The child's offset from the grouping's left edge is scaled by the same factor, e.g. an
	    // offset of 40 scaled by 1.5 becomes 60, so the child shifts right by 20.
	    double requiredXShift = (coInnerLeft * scaleWidthPercent) - coInnerLeft;

	    double thisTop = s.getBounds2D().getY();
	    double coInnerTop = 0;
		// height-locked objects are measured from their centre
	    if (co.getLockHeight() > 0) {
			coInnerTop = coCenter.getY() - thisTop;
	    }
	    else {
			coInnerTop = coRect.getY() - thisTop;
	    }

	    double requiredYShift = (coInnerTop * scaleHeightPercent) - coInnerTop;

	    co.shiftPosition(requiredXShift, requiredYShift);

	}
    }

	@Override
	public Shape getShape() {
		// The shape is always recomputed from the children, so it follows any child that moved;
		// each call rebuilds the path and may reposition control points.
		return configureShapeForCanvassObjects();
	}

	/**
     * Changes the size of this grouping by scaling its contents. Groupings that are or contain an AdvancedGraph are not shrunk below a minimum size.
     */
    public Rectangle2D.Double changeSize(double changeInWidth, double changeInHeight) {
	Shape sizeOfGrouping = getShape();
	double width = sizeOfGrouping.getBounds2D().getWidth();
	double height = sizeOfGrouping.getBounds2D().getHeight();
	// The scale factors are the ratio of new size to current size, e.g. width 100 and
	// changeInWidth -20 give 0.8. A zero width or height gives a factor of 1 for that direction, so
	// it is left unscaled.
	double xScalefactor = width == 0 ? 1d : (width + changeInWidth) / width;
	double yScalefactor = height == 0 ? 1d : (height + changeInHeight) / height;
	boolean graphResizing = this instanceof AdvancedGraph;

	// checks whether any child is an AdvancedGraph
	if (!graphResizing) {

		Iterator iterator = this.getChildren().iterator();
	    while (iterator.hasNext()) {
			Object child = iterator.next();
			if (child instanceof AdvancedGraph) {
				graphResizing = true;
			break;
	    }
	    }
	}

	if (graphResizing) {
	    // minimum graph width 30, minimum graph height 50
	    if ((width + changeInWidth < 30.0 && xScalefactor < 1) || (height + changeInHeight < 50.0 && yScalefactor < 1)) {
			// A zero rectangle tells the caller that no size change was applied.
			return new Rectangle2D.Double(0, 0, 0, 0);

	    }
	}

	scaleSize(xScalefactor, yScalefactor);
	// The returned rectangle carries the change actually requested, not the resulting size.
	return new Rectangle2D.Double(0, 0, changeInWidth, changeInHeight);
    }

	/**
	 * Convienience method that sets object shape to the supplied bounding rectangle's size.
	 * @param width - new bounding rectangle's width.
	 * @param height - new bounding rectangle's height.
	 */
	public void makeSize (double width, double height) {
		super.makeSize(width, height);

		configureShapeForCanvassObjects();
	}
	
    /**
	 * Crops required direction to force the created object to lie within the supplied shape's dimensions
	 * 
	 * @param s -
	 *            The shape to be kept within.
	 */
    public void cropToBoundary(Shape s) {
	for (int i = 0; i < canvassObjects.size(); i++) {
	    CanvassObject co = (CanvassObject) canvassObjects.get(i);
	    co.cropToBoundary(s);
	}

    }

    /**
	 * Returns a deep clone of this object.
	 */
    public Object clone() {
    	return clone(new HashMap(), true);
    }

    /**
	 * Returns a deep clone of this object. Has to ensure all connected lines
	 * are also present etc.. Function adds each original object mapped to
	 * its clone to the supplied HashMap
	 */
    public Object clone(Map cosMap, boolean cloneTransitiveObjects) {

	List addedCanvassLines = new ArrayList();
	CanvassObjectGrouping cog = new CanvassObjectGrouping();
	cog.setTransitive(getTransitive());
	cog.setAtomicCanvassObject(atomicCanvassObject);
	for (int i = 0; i < canvassObjects.size(); i++) {

	    CanvassObject co = (CanvassObject) canvassObjects.get(i);
		CanvassObject clonedCO = null;
		// When transitive objects are not cloned, only children with transitive value -1 are
		// copied.
		if (cloneTransitiveObjects ||
			(!cloneTransitiveObjects && co.getTransitive() == -1)) {
	    	if (co instanceof CanvassObjectGrouping) {
				//recursively go down the canvass object hierarchy 
				CanvassObjectGrouping aCOG = (CanvassObjectGrouping) ((CanvassObjectGrouping) co).clone(cosMap, cloneTransitiveObjects);
				cog.addNewCanvassObject(aCOG);
				// Each original is mapped to its clone so lines can later be pointed at the cloned
				// anchour objects.
				cosMap.put(co, aCOG);
			}
			else {
				clonedCO = (CanvassObject) co.clone();
				cog.addNewCanvassObject(clonedCO);
				cosMap.put(co, clonedCO);
			}
			// the map lets any objects that link to the original be
			// directed to the cloned object instead
			
			if (co instanceof CanvassLine) {
				addedCanvassLines.add(co); // Add the lines to a list-
				// these will be needed later
	    	}
	    }
	}
	// Lines are reattached only after every child is cloned, so anchours anywhere in this grouping
	// can be found in the map.
	for (int i = 0; i < addedCanvassLines.size(); i++) {
	    // Now set the start and end point of any lines as required.
	    CanvassLine orriginalCL = (CanvassLine) addedCanvassLines.get(i);
	    CanvassLine clonedCL = (CanvassLine) cosMap.get(orriginalCL);
		clonedCL.setTransitive(orriginalCL.getTransitive());

	    CanvassObject orriginalStart = orriginalCL.getStartOfLineAnchourObject();
	    CanvassObject orriginalEnd = orriginalCL.getEndOfLineAnchourObject();
	    CanvassObject clonedStart = (CanvassObject) cosMap.get(orriginalStart);
	    CanvassObject clonedEnd = (CanvassObject) cosMap.get(orriginalEnd);
	    // An anchour outside the cloned set keeps pointing at the original object.
	    if (clonedStart == null) {
		// anchour object was not cloned, keep the original
			clonedCL.setStartOfLineAnchourObject(orriginalStart);
	    } else {
			clonedCL.setStartOfLineAnchourObject(clonedStart);
	    }
	    if (clonedEnd == null) {
		// anchour object was not cloned, keep the original
			clonedCL.setEndOfLineAnchourObject(orriginalEnd);
	    } else {
			clonedCL.setEndOfLineAnchourObject(clonedEnd);
		}
	}
	return cog;

    }

	/**
	 * Rotates each contained canvass object by passing the supplied degrees on to it.
	 * @param degrees : the amount of degrees to rotate by.
	 */
	public void rotateShape(float degrees) {
		for (int i=0; i<canvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) canvassObjects.get(i);
			co.rotateShape(degrees);
		}
	}

}
