package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.guicomponents.graph.HotSpot;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * This is the base for everything drawn on the diagram canvas. Subclasses supply the geometry, and
 * this class keeps appearance, selection handles, anchored lines, relative positioning and
 * listeners. It also listens itself so its aesthetics can follow a linked object.
 */
public abstract class CanvassObject implements FamilyMember, CanvassObjectListener
{
	boolean atomicCanvassObject = true;

	Map userDefinedMetaData = new HashMap();

	/**
	 * Used to indicate the position from the main selected object
	 * where resizing graphics will appear (i.e. the dashed rectangle)
	 */
	final static int SELECTION_DISTANCE_FROM_EDGE = 10;

	private CanvassObjectEventGenerator eventGenerator = new CanvassObjectEventGenerator();
	private NameDescription name = new NameDescription();
	
	List tooltips = new ArrayList();
	
	public CanvassObject()
	{
		
		
	}

	public Object clone()
	{
		return null;
	}


	protected Shape shape;

	/**
	 * Render the canvassShape onto the graphics context. Return the Shape rendered
	 */
	protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer)
	{

		Shape s = getShape();
		// Nothing is drawn unless the object is visible, has real-number bounds and is on the
		// layer being rendered. The shape is still returned.
		if (shapeValidForRender(layer))
		{
			// Shapes less than 2 pixels wide or high are drawn without antialiasing. The hint is
			// switched back on at the end.
			if ((getWidth() < 2) || (getHeight() < 2))
			{
				g2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);

			}

			if (dropShadow)
				renderDropShadow(g2);
			
			GridLine gl = borderStyle;
			
			gl.configureStrokeForGridLine(g2);

			if (filled)
			{
				// transparancy is the alpha. AlphaComposite.getInstance rejects values outside 0.0
				// to 1.0, so an out-of-range value set earlier fails here.
				AlphaComposite ac =
					AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER,
						transparancy);
				g2.setComposite(ac);
				g2.setPaint(fillColour);
				g2.fill(s);
			}

			if (visibleBorder)
			{
				AlphaComposite ac =
					AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER,
						gl.getTransparancy());
				g2.setComposite(ac);
				g2.setColor(gl.getColor());
				g2.draw(s);
			}

			hs.setShape(s);

		}

		// Antialiasing is always left on, whatever the hint was on entry and whether or not
		// anything was drawn. The composite and stroke set above are not restored.
		g2.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		return s;
	}
	
	
	
public void destroy()
{
	for (int i=0; i < anchouredLines.size(); i++)
	{
		CanvassLine cl = (CanvassLine)getAnchouredLines().get(i);
		if (cl.getStartOfLineAnchourObject() != null)
		{
			// Only the ends that point at this object are cleared. A line's other end keeps its
			// anchor.
			if (cl.getStartOfLineAnchourObject().equals(this)) cl.setStartOfLineAnchourObject(null);
		}
	
		if (cl.getEndOfLineAnchourObject() != null)
		{
			if (cl.getEndOfLineAnchourObject().equals(this)) cl.setEndOfLineAnchourObject(null);
		}
	}
	anchouredLines.clear();
	
	setRelativeCanvassObject(null);
	removeAllRelativeObjects();
	
	// The connected object is dropped as the last step of detaching.
	connObject = null;
}
	
	protected boolean shapeValidForRender(DiagramCanvas.Layer layer)
	{
		boolean returnValue = isVisible();
		Rectangle2D rec = getShape().getBounds2D();
		if (Double.isNaN(rec.getHeight())) returnValue = false;
		if (Double.isNaN(rec.getWidth())) returnValue = false;
		if (Double.isNaN(rec.getX())) returnValue = false;
		if (Double.isNaN(rec.getY())) returnValue = false;
		// An object with no layer renders only when the layer passed in is null. One with a layer
		// renders only when that layer is equal to it.
		if (layerThisOccupies == null)
		{
			if (layer != null) returnValue = false;
		}
		else
		{
			if (!layerThisOccupies.equals(layer)) returnValue = false;
		}
		
		
		return returnValue;
		
	}

	protected void renderSelected(Graphics2D g2, DiagramCanvas.Layer layer)
	{
		if (selected && visible && renderSelectionGraphics)
		{

			AlphaComposite ac =
				AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER,
					1);
			g2.setComposite(ac);

			GridLine gl = new GridLine(Color.lightGray, 1);
			gl.configureStrokeForGridLine(g2);

			Rectangle2D rec = shape.getBounds2D();

			// The cast binds before the subtraction. Bounds (100.7, 50.2, 40, 20) give the
			// rectangle (90, 40, 60, 40).
			g2.draw(
				new Rectangle(
					(int) rec.getX() - SELECTION_DISTANCE_FROM_EDGE,
					(int) rec.getY() - SELECTION_DISTANCE_FROM_EDGE,
					(int) rec.getWidth() + (SELECTION_DISTANCE_FROM_EDGE * 2),
					(int) rec.getHeight() + (SELECTION_DISTANCE_FROM_EDGE * 2)));

			// Control points draw after the outline. Each one passes its own layer check in
			// render.
			renderControlPoints(g2, layer);

		}
	}

	private void renderDropShadow(Graphics2D g2)
	{
		g2.setPaint(Color.gray);
		AlphaComposite ac =
			AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER,
				0.4f);
		g2.setComposite(ac);
		AffineTransform at = new AffineTransform();

		at.setToTranslation(2, 2);
		// The shadow is the shape moved by (2, 2) minus the shape itself, so only the offset
		// sliver is painted, in grey at 40% alpha.
		Area gp = new Area(shape);

		gp.transform(at);
		gp.subtract(new Area(shape));

		if (filled)
			g2.fill(gp);

		if (visibleBorder)
			g2.draw(gp);
	}

	private void renderControlPoints(Graphics2D g2, DiagramCanvas.Layer layer)
	{
		for (int i = 0; i < controlPoints.size(); i++)
		{
			CanvassObject cp = (CanvassObject) controlPoints.get(i);
			cp.render(g2, layer);
		}
	}

	protected void rePositionAnchouredCanvassLines()
	{ 
		// Relative objects move first. Each line then moves its ends before its control points, so
		// the points follow the new ends.
		repositionRelativeCanvassObjects();	
		//Lines that anchour to me need repositioning
		for (int i = 0; i < anchouredLines.size(); i++)
		{
			CanvassLine cl = (CanvassLine) anchouredLines.get(i);
			cl.rePositionLineEndsForAnchours();
			cl.repositionControlPoints();
		}
	}
	
	protected void repositionRelativeCanvassObjects()
	{
		for (int i = 0; i < relativeObjects.size(); i++)
		{
			CanvassObject co = (CanvassObject) relativeObjects.get(i);
			co.repositionForRelativeObject();
		}	
	}
	
	protected void repositionForRelativeObject()
	{
		if (relativeCanvassObject != null)
		{
			Point2D.Double relativePoint = relativeCanvassObject.getCenterCoordinates();
			// This object is centred on the relative object. A centre of (200, 100) and a size of
			// 40x20 give a position of (180, 90).
			double x = relativePoint.getX() - (getWidth() * 0.5);
			double y = relativePoint.getY() - (getHeight() * 0.5);
			moveToPosition(x, y);
		}
	}

	protected void addRelativeObject(CanvassObject co)
	{
		if (!relativeObjects.contains(co)) 
		{
			relativeObjects.add(co);
		}
	}
	
	protected void removeRelativeObject(CanvassObject co)
	{
		// The entry is only detached if it is in the list and still points at this object. The
		// list entry is removed before calling co.setRelativeCanvassObject(null). That call
		// re-enters here, finds co gone and returns, which ends the recursion.
		if (relativeObjects.contains(co))
		{
			if (co != null)
			{
				if (co.getRelativeCanvassObject().equals(this))
				{
					relativeObjects.remove(co);
					co.setRelativeCanvassObject(null);
				}
			}
		}
	}
	
	public void removeAllRelativeObjects()
	{
		//Iterate over a copy as detaching an object removes it from relativeObjects
		List copyRelativeObjects = new ArrayList(relativeObjects);
		// Each detach calls back into removeRelativeObject on this object. The clear afterwards
		// also drops entries whose relative object was no longer this one.
		for (int i=0; i < copyRelativeObjects.size(); i++)
		{
			CanvassObject co = (CanvassObject)copyRelativeObjects.get(i);
			co.setRelativeCanvassObject(null);
		}
		
		relativeObjects.clear();
		
	}
	/**
	 * Return the CanvassObject which, if set, is used to position this object
	 * relative to
	 * @return
	 */
	public CanvassObject getRelativeCanvassObject()
	{
		return relativeCanvassObject;
	}

	public int getRelativeCanvassObjectId()
	{
		return relativeCanvassObjectId;
	}
	
	public void setRelativeCanvassObjectId(int relativeCanvassObjectId)
	{
		this.relativeCanvassObjectId = relativeCanvassObjectId;
	}

	/**
	 * Set this CanvassObject to be positioned relative to another CanvassObject
	 * @param relativeCanvassObject
	 */
	public void setRelativeCanvassObject(CanvassObject relativeCanvassObject)
	{
		// The old link is undone while the field still points at the old object, because
		// removeRelativeObject on that object checks that link. Passing null only detaches the
		// object and does not move it.
		if (this.relativeCanvassObject != null)
		{
			this.relativeCanvassObject.removeRelativeObject(this);
			this.relativeCanvassObject = null;
			
		}
		
		this.relativeCanvassObject = relativeCanvassObject;
		if (relativeCanvassObject != null)
		{
			// The object is positioned before it registers with the new relative object.
			repositionForRelativeObject();
			relativeCanvassObject.addRelativeObject(this);
		}
	}


	CanvassObject relativeCanvassObject = null;
	int relativeCanvassObjectId = -1;
	List relativeObjects = new ArrayList();
	
	public void putUserDefinedMetaData(String attribute, String value)
	{
		userDefinedMetaData.put(attribute, value);
	}
	
	public void removeUserDefinedMetaData(String key)
	{
		userDefinedMetaData.remove(key);
	}
	private boolean syncShape = false;

	public boolean isSyncShape()
	{
		return syncShape;
	}

	public void setSyncShape(boolean syncShape)
	{
		this.syncShape = syncShape;
	}

	public HotSpot getHs()
	{
		return hs;
	}

	public void setHs(HotSpot hs)
	{
		this.hs = hs;
	}

	public GridLine getBorderStyle()
	{
		return borderStyle;
	}

	public void setBorderStyle(GridLine borderStyle)
	{
		this.borderStyle = borderStyle;
		firecanvassObjectAstheticChangedEvent(this);
	}

	public int getControlPointMode()
	{
		return controlPointMode;
	}

	public void setControlPointMode(int controlPointMode)
	{
		this.controlPointMode = controlPointMode;
	}

	public DiagramCanvas.Layer getLayerThisOccupies()
	{
		return layerThisOccupies;
	}

	public void setLayerThisOccupies(DiagramCanvas.Layer layerThisOccupies)
	{
		this.layerThisOccupies = layerThisOccupies;

	}

	public boolean isAtomicCanvassObject()
	{
		return atomicCanvassObject;
	}

	public void setAtomicCanvassObject(boolean atomicCanvassObject)
	{
		this.atomicCanvassObject = atomicCanvassObject;
	}

	public boolean isActiveControlPoints()
	{
		return activeControlPoints;
	}

	public void setActiveControlPoints(boolean activeControlPoints)
	{
		this.activeControlPoints = activeControlPoints;

		for (int i = 0; i < controlPoints.size(); i++)
		{
			// Every control point must be a ControlPoint for this cast.
			ControlPoint cp = (ControlPoint) controlPoints.get(i);
			cp.setActiveControlPoints(activeControlPoints);
		}
	}

	public Rectangle2D.Double changeSize(double changeInWidth, double changeInHeight)
	{

		// Here the size itself is not changed: anchored lines and relative objects are
		// repositioned, sizeChanged runs, and null is returned.
		rePositionAnchouredCanvassLines();

		sizeChanged();

		
		return null;
	}

	/**
	 * Called immediately after an objects size has been changed.
	 * This code is empty here but is overriden in other objects
	 *
	 */
	protected void sizeChanged()
	{
		
	}

	public void scaleSize(double scaleWidthPercent, double scaleHeightPercent)
	{
		
		// The percentages are not used here. Only dependents are repositioned.
		rePositionAnchouredCanvassLines();
		sizeChanged();
	}

	protected int controlPointMode = CONTROLPOINT_MODE_RESIZE;

	public final static int CONTROLPOINT_MODE_RESIZE = 1;
	public final static int CONTROLPOINT_MODE_SHAPEMODIFY = 2;

	private DiagramCanvas.Layer layerThisOccupies = null;

	private boolean dropShadow = false;

	private int id;
	private int parentId = -1;
	private boolean selected;
	private boolean visible = true;
	private boolean renderSelectionGraphics = true;
	private boolean activeControlPoints = true;

	private boolean rotating = false;
	private boolean includeWhenDeterminingGroupOutline = true;
	private boolean includeWhenDerivingFirstObjectSelected = true;

	private boolean lockPosition = false;

	private double lockWidth = 0;

	private double lockHeight = 0;

	private HotSpot hs = new HotSpot();

	protected List controlPoints = new ArrayList();

	private GridLine borderStyle = new GridLine(Color.black, 1);
	private Color fillColour = Color.white;

	public static Color defaultFillColor = Color.white;

	private float transparancy = 1.0f;

	private double statisticsSpace = 0.5f;

	public static float defaultTransparancy = 1.0f;

	private boolean visibleBorder = true;

	private boolean filled = true;

	List anchouredLines = new ArrayList();

	/**
	 * Getter for property fillColour.
	 * @return Value of property fillColour.
	 * 
	 */
	public Color getFillColour()
	{

		return fillColour;
	}

	/**
	 * Setter for property fillColour.
	 * @param fillColor New value of property fillColour.
	 * 
	 */
	public void setFillColour(Color fillColor)
	{

		this.fillColour = fillColor;
		firecanvassObjectAstheticChangedEvent(this);
	}

	public boolean isLockPosition()
	{
		return lockPosition;
	}

	public void setLockPosition(boolean lockPosition)
	{
		this.lockPosition = lockPosition;
	}

	/**
	 * Getter for property includeWhenDeterminingGroupOutline.
	 * @return Value of property includeWhenDeterminingGroupOutline.
	 * 
	 */
	public boolean isIncludeWhenDeterminingGroupOutline()
	{

		return includeWhenDeterminingGroupOutline;
	}

	/**
	 * Setter for property includeWhenDeterminingGroupOutline.
	 * @param includeWhenDeterminingGroupOutline New value of property includeWhenDeterminingGroupOutline.
	 * 
	 */
	public void setIncludeWhenDeterminingGroupOutline(boolean includeWhenDeterminingGroupOutline)
	{

		this.includeWhenDeterminingGroupOutline = includeWhenDeterminingGroupOutline;
	}

	/**
	 * Setter for property filled.
	 * @param filled New value of property filled.
	 * 
	 */
	public void setFilled(boolean filled)
	{

		this.filled = filled;
		firecanvassObjectAstheticChangedEvent(this);
	}

	/**
	 * Getter for property filled.
	 * @return Value of property filled.
	 * 
	 */
	public boolean isFilled()
	{

		return this.filled;
	}

	/**
	 * Setter for property visibleBorder.
	 * @param visibleBorder New value of property visibleBorder.
	 * 
	 */
	public void setVisibleBorder(boolean visibleBorder)
	{

		this.visibleBorder = visibleBorder;
		firecanvassObjectAstheticChangedEvent(this);
	}

	/**
	 * Getter for property visibleBorder.
	 * @return Value of property visibleBorder.
	 * 
	 */
	public boolean getVisibleBorder()
	{

		return this.visibleBorder;
	}

	/**
	 * Getter for property visible.
	 * @return Value of property visible.
	 * 
	 */
	public boolean isVisible()
	{
		
		return this.visible;
	}

	/**
	 * Setter for property visible.
	 * @param visible New value of property visible.
	 * 
	 */
	public void setVisible(boolean visible)
	{
	
		this.visible = visible;
	}

	/**
	 * Return the first tooltip as a String, the same value as getTooltipText().get(0),
	 * or an empty String if there are no tooltips.
	 * @return 
	 */
	public String getFirstTooltipText()
	{
		if (tooltips.size() > 0)
		{
			// The first entry must be a String. An Image there fails the cast.
			return (String)tooltips.get(0);
		}
		else
		{
			return "";
		}
		
	}
	
	/**
	 * Get a list of tooltips and/or images of tooltips.
	 * @see getFirstTooltipText() for tooltip.get(0) equivalent
	 * @return
	 */
	public List getTooltipText()
	{
		return tooltips;
	}
	
	public void setTooltipText(String toolTipText, boolean clearExisting)	
	{
		if (clearExisting) tooltips.clear();
		tooltips.add(toolTipText);
	}
	
	/**
	 * Set the toolTip for a CanvassObject. CanvassObjects can have mutiple
	 * tooltips and if one is set via this method all existing ones are cleared.
	 */
	public void setTooltipText(String toolTipText)
	{
		setTooltipText(toolTipText, true);
			
	}

	/**
	 * Set the tooltips using a list of tooltip objects. This can be Strings or Images.
	 * If clearexisting is true, all existing tooltips are cleared first.
	 * @param myTooltips
	 */
	public void setTooltipText(List myTooltips, boolean clearexisting)
	{
		if (clearexisting) tooltips.clear();
		tooltips.addAll(myTooltips);
	}
	
	/**
	 * Set the tooltip as an image
	 */
	public void setTooltipText(Image i, boolean clearexisting)
	{
		if (clearexisting) tooltips.clear();
		tooltips.add(i);
	}
	
	private Object connObject = null;

	/**
	 * Get the object connected to this CanvassObject
	 */
	public Object getConnObject()
	{
		return connObject;
	}
	
	/**
	 * Return a list of the objects connected to this CanvassObject; here only the connObject, if set.
	 * @param removeDuplicates
	 * @param includeInvisibleOebjcts
	 * @return
	 */
	public List getAllConnectedObjects(boolean removeDuplicates, boolean includeInvisibleOebjcts)
	{
		List returnItems = new ArrayList();
		// Both flags are ignored here.
		if (getConnObject() != null) returnItems.add(getConnObject());
		return returnItems;
	}

	/**
	 * Set the connObject object linked to this CanvassObject
	 */
	public void setConnObject(Object connObject)
	{
		this.connObject = connObject;
	}

	/**
	 * Getter for property lockWidth.
	 * @return Value of property lockWidth.
	 * 
	 */
	public double getLockWidth()
	{

		return lockWidth;
	}

	/**
	 * Lock the width of this object to lockWidth. A value of 0 unlocks the width.
	 */
	public void setLockWidth(double lockWidth)
	{
		// The field is set before makeSize, which then substitutes the lock for the requested
		// width.
		this.lockWidth = lockWidth;
		if (lockWidth > 0) makeSize(lockWidth, getHeight());
	}

	/**
	 * Lock the width at its current value, or unlock it
	 */
	public void setLockWidth(boolean locked)
	{
		// If the width is 0, for instance because there is no shape, the object is left unlocked.
		if (locked) setLockWidth(getWidth());
		else setLockWidth(0.0);
	}

	/**
	 * Lock the height at its current value, or unlock it
	 */
	public void setLockHeight(boolean locked)
	{
		if (locked) setLockHeight(getHeight());
		else setLockHeight(0.0);
	}

	/**
	 * Getter for property lockHeight.
	 * @return Value of property lockHeight.
	 * 
	 */
	public double getLockHeight()
	{

		return lockHeight;
	}

	/**
	 * Lock the height of this object to lockHeight. A value of 0 unlocks the height.
	 */
	public void setLockHeight(double lockHeight)
	{
		this.lockHeight = lockHeight;
		if (lockHeight > 0) makeSize(getWidth(), lockHeight);
	}

	public void setLockSize(boolean locked)
	{
		setLockWidth(locked);
		setLockHeight(locked);
	}

	public void setLockSize(double lockedWidth, double lockedheight)
	{
		setLockWidth(lockedWidth);
		setLockHeight(lockedheight);
	}

	/**
	 * Lock the size and move this object so its center stays where it was
	 */
	public void setLockSizeAndCenterOnOldPosition(double lockedWidth, double lockedheight)
	{
		// The centre is taken before the resize so the object stays centred. A centre of (100,
		// 100) with a lock of 40x20 gives a position of (80, 90).
		Point2D.Double p = getCenterCoordinates();
		setLockWidth(lockedWidth);
		setLockHeight(lockedheight);
		moveToPosition(p.getX() - (getWidth() * 0.5), p.getY() - (getHeight() * 0.5));
	}


	/**
	 * Getter for property id.
	 * @return Value of property id.
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Setter for property id.
	 * @param id New value of property id.
	 * 
	 */
	public void setId(int id)
	{

		this.id = id;
	}

	public int getParentId()
	{
		return parentId;
	}

	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}

	/**
	 * Getter for property shape.
	 * @return Value of property shape.
	 */
	public Shape getShape()
	{
		return shape;
	}

	/** 
	 * Set the position of this Canvass Object so its top-left hand corner is at x, y on the canvas
	 */
	public abstract void moveToPosition(double x, double y);

	/** 
	 * Shift the position of this CanvassObject by x and y.
	 */
	public abstract void shiftPosition(double xshift, double yshift);

	/**
	 * 
	 * @param xScale Percent by which to scale the X Position of this object
	 * @param yScale Percent by which to scale the Y Position of this object
	 */
	public abstract void scalePosition(double xScale, double yScale);

	/**
	 * Rotate this CanvassObject by the given number of degrees
	 */
	public abstract void rotateShape(float degrees);

	protected static float degreesToRadians(float degrees)
	{
		// For example, 90 degrees gives about 1.5708 as a float.
		return (float) ((degrees * Math.PI) / 180);
	}

	/**
	 * Position and size this CanvassObject at x, y measuring width by height pixels
	 */
	public void reshape(double x, double y, double width, double height)
	{
		// The move comes before the size. makeSize honours locks, so the final size may differ
		// from the one asked for.
		moveToPosition(x, y);
		makeSize(width, height);

	}

	public void reshape(Rectangle2D rec)
	{
		moveToPosition(rec.getX(), rec.getY());
		makeSize(rec.getWidth(), rec.getHeight());

	}

	/**
	 * Set the shape of this Canvass Object
	 */
	public void setShape(Shape shape)
	{
		this.shape = shape;
		hs.setShape(shape);
		rePositionAnchouredCanvassLines();
	}

	public Point2D.Double getPosition()
	{
		return new Point2D.Double(shape.getBounds2D().getX(), shape.getBounds2D().getY());
	}

	/**
	 *	Determine if this shape is selected or not
	 */
	public boolean getSelected()
	{
		return selected;
	}

	/**
	 *	Determine if this shape has a drop shadow or not
	 */
	public boolean isDropShadow()
	{
		return dropShadow;
	}

	protected List getControlPoints()
	{
		return controlPoints;
	}

	/**
	 * Set this shape as having a drop shadow or not
	 */
	public void setDropShadow(boolean dropShadow)
	{
		this.dropShadow = dropShadow;
		firecanvassObjectAstheticChangedEvent(this);
	}

	/**
	 *	Set whether this shape is selected; selected shapes get control points
	 */
	public void setSelected(boolean selected)
	{
		// Control points are built from the current shape, so a shape must be set before
		// selecting. Deselecting discards them.
		if (selected)
		{
			generateControlPoints();
		}
		else
		{
			controlPoints.clear();
		}

		this.selected = selected;
	}

	/**
	 *	Make this Canvass Object a given size (width & height pixels)
	 */
	public void makeSize(double width, double height)
	{
		if (shape != null)
		{
			//Locked dimensions override the requested size
			if (lockWidth > 0) width = lockWidth;
			if (lockHeight > 0) height = lockHeight;

			double oldXSize = shape.getBounds2D().getWidth();
			double oldySize = shape.getBounds2D().getHeight();
			double changeInWidth = width - oldXSize;
			double changeInHeight = height - oldySize;
			changeSize(changeInWidth, changeInHeight);
		}
	}

	/**
	 * Return the CanvassLine object if there is a line which begins at
	 * this CO and ends at co. Return null if no line exists
	 * @param co
	 * @return
	 */
	public CanvassLine isConnectedViaALineTo(CanvassObject co)
	{
		// Any anchored line whose end anchor equals co matches. The start anchor is not checked.
		for (int i = 0; i < getAnchouredLines().size(); i++)
		{
			CanvassLine cl = (CanvassLine) getAnchouredLines().get(i);
			if (cl.getEndOfLineAnchourObject() != null)
			{
				if (cl.getEndOfLineAnchourObject().equals(co))
				{
					return cl;
				}
			}
		}
		return null;
	}

	public double getX()
	{
		// Unlike getWidth and getHeight, getX and getY need a non-null shape.
		return getShape().getBounds2D().getX();
	}

	public double getY()
	{
		return getShape().getBounds2D().getY();
	}

	/**
	 * Get the width in pixels of this CO.
	 */
	public double getWidth()
	{
		double width = 0;
		if (getShape() != null)
		{
			width = getShape().getBounds2D().getWidth();
			// A NaN width is reported as 0 so callers' arithmetic stays finite.
			if (Double.isNaN(width)) width = 0;
		}
		
		return width;
	}

	/**
	 * Get the height in pixels of this CO.
	 */
	public double getHeight()
	{
		double height = 0;
		if (shape != null)
		{
			height = getShape().getBounds2D().getHeight();
			if (Double.isNaN(height)) height = 0;
		}
		
		return height;
	}

	/**
	 * Return x + width - this will effectively be the right edge of this object
	 */
	public double getRight()
	{
		return getX() + getWidth();
	}

	public double getBottom()
	{
		return getY() + getHeight();
	}

	/**
	 * Place this CO to the right of CO "co", keeping the y position of this CO.
	 * @param co
	 * @param maintainRightEdgePosition - If true and the right edge of co is left of the right edge of this object, 
	 * adjust the width of this object by the difference before moving it
	 */
	public void placeRight(CanvassObject co, boolean maintainRightEdgePosition)
	{

		if (maintainRightEdgePosition)
		{
			// Right edge 200 and co's right edge 150 give changeSize(50, 0), and then x becomes
			// 150.
			if (co.getRight() < getRight())
			{
				double changeInShape = getRight() - co.getRight();
				changeSize(changeInShape, 0);
			}
		}

		moveToPosition(co.getRight(), getY());

	}

	/**
	 * Place this CO to the left of CO "co", keeping the y position of this CO.
	 * @param co
	 * @param maintainLeftEdgePosition - If true and the left edge of co is left of the left edge of this object, 
	 * adjust the width of this object before moving it
	 */
	public void placeLeft(CanvassObject co, boolean maintainLeftEdgePosition)
	{

		if (maintainLeftEdgePosition)
		{
			if (co.getX() < getX())
			{
				double changeInShape = getX() - co.getX();
				changeSize(changeInShape, 0);
			}
		}

		// After any resize, this object's right edge meets co's left edge.
		moveToPosition(co.getX() - getWidth(), getY());

	}

	/**
	 * Sync the width and/or height of this object to mirror that of co (true values).
	 * If syncWidth AND syncHeight are false, then this method will NOT have any effect
	 * @param co
	 * @param syncWidth
	 * @param syncHeight
	 */
	public void syncSize(CanvassObject co, boolean syncWidth, boolean syncHeight)
	{

		double width = getWidth();
		double height = getHeight();

		if (syncWidth) width = co.getWidth();
		if (syncHeight) height = co.getHeight();

		// makeSize applies this object's locks, so a locked dimension is not synced.
		makeSize(width, height);
	}

	private CanvassObject coToWhichAstheticsAreLinked = null;

	/**
	 * Link the aesthetics of this CO to "co", so this CO listens for aesthetic changes of "co"
	 * @param co
	 */
	public void linkAstheticsToCanvassObject(CanvassObject co)
	{
		co.addListener(this);
		coToWhichAstheticsAreLinked = co;
		syncAstheticsWithCanvassObject(co);
	}

	/**
	 * Unlink the aesthetics of this CO from any object with which it is linked.
	 * Ignore if this is not linked.
	 */
	public void unlinkAsthestics()
	{
		if (coToWhichAstheticsAreLinked != null)
		{
			coToWhichAstheticsAreLinked.removeListener(this);
			coToWhichAstheticsAreLinked = null;
		}
	}

	/**
	 * Aesthetics - such as color, transperancy - are synced with "co"
	 * @param co
	 */
	public void syncAstheticsWithCanvassObject(CanvassObject co)
	{

		if (co != null)
		{
			// Fields are assigned directly rather than through setters, so a single event is fired
			// at the end. The border style is cloned, so later edits to co do not leak in until
			// the next event.
			dropShadow = co.isDropShadow();
			borderStyle = (GridLine)co.getBorderStyle().clone();
			fillColour = co.getFillColour();
			transparancy = co.getTransparancy();
			visibleBorder = co.getVisibleBorder();
			filled = co.isFilled();

			if (syncShape)
			{

				// co.clone() must return a CanvassObject copy. It is given this object's bounds,
				// so only its outline is taken.
				CanvassObject copy = (CanvassObject) co.clone();
				copy.moveToPosition(getX(), getY());
				copy.makeSize(getWidth(), getHeight());

				setShape(copy.getShape());

			}
			
			firecanvassObjectAstheticChangedEvent(this);

		}
	}

	/**
	 * Anchour line "cl" to this object and reposition the anchoured lines
	 * @param cl
	 */
	public void anchourCanvassLineToThisCanvassObject(CanvassObject cl, boolean startOfLine, boolean endOfLine)
	{
		// startOfLine and endOfLine are not used here. The same line can be added more than once.
		anchouredLines.add(cl);
		rePositionAnchouredCanvassLines(); //reposition the lines

	}

	public List getAnchouredLines()
	{
		return anchouredLines;
	}

	/**
	 * Remove an anchour on an anchoured CanvassObject from this CO
	 * @param cl
	 */
	public void removeAnchourLineFromThisCanvassObject(CanvassObject cl)
	{
		// Only the first occurrence is removed.
		anchouredLines.remove(cl);
	}

	/**
	 * Generate the control points for this shape.
	 * These lie SELECTION_DISTANCE_FROM_EDGE outside the bounds of the shape.
	 * Relative positions run clockwise from 1 (middle of the top edge) to 8 (top left corner), 11 is the centre.
	 */
	protected void generateControlPoints()
	{
		// Handles sit SELECTION_DISTANCE_FROM_EDGE outside the bounds. For bounds (100, 50, 40,
		// 20) the frame is (90, 40, 60, 40), so handle 1 is at (120, 40) and the centre handle 11
		// is at (120, 60). A locked height drops handles 1 and 5, and a locked width drops 7 and
		// 3. Either lock drops the corners, and handle 11 is always present.
		controlPoints.clear();

		Rectangle2D rec = shape.getBounds2D();

		double x = rec.getX() - SELECTION_DISTANCE_FROM_EDGE;
		double y = rec.getY() - SELECTION_DISTANCE_FROM_EDGE;

		double width = rec.getWidth() + (SELECTION_DISTANCE_FROM_EDGE * 2);
		double height = rec.getHeight() + (SELECTION_DISTANCE_FROM_EDGE * 2);

		double halfWidth = width * 0.5f;
		double halfHeight = height * 0.5f;

		//Middle of the top and bottom edges
		if (lockHeight == 0)
		{
			controlPoints.add(
				new ControlPoint(x + (halfWidth), y, this, 1));
			controlPoints.add(
				new ControlPoint(x + (halfWidth), y + height, this, 5));
		}

		//Middle of the left and right edges
		if (lockWidth == 0)
		{
			controlPoints.add(
				new ControlPoint(x, y + (halfHeight), this, 7));
			controlPoints.add(
				new ControlPoint(x + width, y + (halfHeight), this, 3));
		}

		//Corners
		if ((lockHeight == 0) && (lockWidth == 0))
		{
			controlPoints.add(new ControlPoint(x, y, this, 8));
			controlPoints.add(
				new ControlPoint(x + width, y, this, 2));
			controlPoints.add(
				new ControlPoint(x + width, y + height, this, 4));
			controlPoints.add(
				new ControlPoint(x, y + height, this, 6));
		}

		//Shape controlpoint
		controlPoints.add(
			new ControlPoint(x + halfWidth, y + halfHeight, this, 11));

		// The current active flag is pushed onto the new points. Every entry must be a
		// ControlPoint because of the cast there.
		setActiveControlPoints(activeControlPoints);

	}

	/**
	 * Reposition the control points to guarantee they are in their correct positions 
	 * after this CO has been resized/ moved etc.
	 */
	protected void repositionControlPoints()
	{
		if (shape != null)
		{

			Rectangle2D rec = shape.getBounds2D();

			double x = rec.getX() - SELECTION_DISTANCE_FROM_EDGE;
			double y = rec.getY() - SELECTION_DISTANCE_FROM_EDGE;

			double width = rec.getWidth() + (SELECTION_DISTANCE_FROM_EDGE * 2);
			double height = rec.getHeight() + (SELECTION_DISTANCE_FROM_EDGE * 2);

			double halfWidth = width * 0.5f;
			double halfHeight = height * 0.5f;

			for (int i = 0; i < controlPoints.size(); i++)
			{
				// Entries that are not ControlPoints and unknown positions are left untouched.
				// Handle 15 is never created here but is kept 15 pixels above the frame while not
				// rotating.
				if (controlPoints.get(i) instanceof ControlPoint)
				{
					ControlPoint cp = (ControlPoint) controlPoints.get(i);
					switch (cp.getRelativePosition())
					{

						case 1 :
							//Middle of the top edge
							{
								cp.moveToPosition(x + (halfWidth), y);
								break;
							}

						case 2 :
							//Top right corner
							{
								cp.moveToPosition(x + width, y);
								break;
							}

						case 3 :
							//Middle of the right edge
							{
								cp.moveToPosition(x + width, y + (halfHeight));
								break;
							}

						case 4 :
							//Bottom right corner
							{
								cp.moveToPosition(x + width, y + height);

								break;
							}

						case 5 :
							//Middle of the bottom edge
							{
								cp.moveToPosition(
									x + (halfWidth),
									y + height);
								break;
							}

						case 6 :
							//Bottom left corner
							{
								cp.moveToPosition(x, y + height);

								break;
							}

						case 7 :
							//Middle of the left edge
							{
								cp.moveToPosition(x, y + (halfHeight));
								break;
							}

						case 8 :
							//Top left corner
							{
								cp.moveToPosition(x, y);

								break;
							}

						case 11 :
							//Centre of the shape
							{
								cp.moveToPosition(x + (halfWidth), y + (halfHeight));
								break;
							}
						case 15 :
							//Rotation point above the shape
							{
								if (!rotating)
									cp.moveToPosition(
										x + (halfWidth),
										y - 15.0);
								break;
							}						

					}

				}
			}
		}

	}

	/**
	 * Shift all control points by the xshifts & yshifts
	 * @param xshift
	 * @param yshift
	 */
	protected void shiftControlPoints(double xshift, double yshift)
	{
		for (int i=0; i < controlPoints.size(); i++)
		{
			CanvassObject cp = (CanvassObject) controlPoints.get(i);
			cp.shiftPosition(xshift, yshift);
		}
	}

	/**
	 * A ControlPoint has been "moved" by mouse gestures and hence it and
	 * similar must be resized
	 */
	protected void MoveControlPoint(ControlPoint cp, double xshift, double yshift)
	{
		// A control point dragged by the mouse resizes or moves this object, depending on its
		// relative position. Handles on the top or left side grow the object in the opposite
		// direction to the drag and then shift it back, so the far edge stays put. For example,
		// dragging handle 1 up by 10 (yshift -10) asks for 10 more height and then shifts by -10,
		// so the bottom edge does not move. Handles 4 and 5 resize directly and keep the top-left
		// corner fixed. Handle 11 only moves the object, and handle 15 rotates it.
		rotating = false;

		int pos = cp.getRelativePosition();

		//Middle of the left and right edges only resize horizontally
		if ((pos == 7) || (pos == 3))
		{
			yshift = 0;
		}

		//Middle of the top and bottom edges only resize vertically
		if ((pos == 1) || (pos == 5))
		{
			xshift = 0;
		}

		Rectangle2D.Double d;
		switch (pos)
		{
			
			case 1:
			case 7:
			{
				xshift = 0 - xshift;
				yshift = 0 - yshift;

				// The width and height of the returned rectangle are read as the change actually
				// applied, so changeSize must return a non-null rectangle for these handles.
				d = this.changeSize(xshift, yshift);
				shiftPosition(-d.getWidth(), -d.getHeight());

				break;
			}

			case 8 :
				{
					xshift = 0 - xshift;
					yshift = 0 - yshift;

					d = this.changeSize(xshift, yshift);
					shiftPosition(-d.getWidth(), -d.getHeight());

					break;
					
				}
			
			case 2 :
			case 3:
			{
				yshift = 0.0f - yshift;

				d = this.changeSize(xshift, yshift);
				shiftPosition(0.0f, -d.getHeight());

				
				break;
				
			}

			case 4:
			case 5:
			{
				changeSize(xshift, yshift);
				break;
				
			}

			case 6:
			{
				xshift = 0 - xshift;

				d = this.changeSize(xshift, yshift);
				shiftPosition(-d.getWidth(), 0.0f);

				break;
			}

			case 11:
			{
				shiftPosition(xshift, yshift);

				break;
			}
			
			case 15:
			{
				// This is set before rotating so that repositionControlPoints leaves the rotation
				// handle where it is. Any other handle clears it on entry. The drag is truncated
				// to whole degrees.
				rotating = true;
				
				rotateShape((int)xshift);
			}
		}
		
		// Every case ends by snapping all control points back to the new bounds.
		repositionControlPoints();

	}

	/**
	 * Remove CanvassObjectlistener col or ignore if it was not added as a listener
	 * @param col
	 */
	public void removeListener(CanvassObjectListener col)
	{
		eventGenerator.removeCanvassObjectListener(col);
	}

	/**
	 * Add listener col so it hears from this CanvassObject if there are any changes
	 * @param col
	 */
	public void addListener(CanvassObjectListener col)
	{
		eventGenerator.addCanvassObjectListener(col);
	}

	/**
	 * Fire a CanvassObjectEvent informing all listeners that an 
	 * asthetic property of this object (such as color) has changed.
	 * @param co
	 */
	public void firecanvassObjectAstheticChangedEvent(CanvassObject co)
	{
		eventGenerator.firecanvassObjectAstheticChangedEvent(co);
	}

	/**
	 * Fire a CanvassObjectEvent informing all listeners that 
	 * this object has been resized or moved.
	 * @param co
	 */
	public void fireCanvassObjectResizedOrMovedEvent(CanvassObject co)
	{
		eventGenerator.fireCanvassObjectResizedOrMovedEvent(co);
	}

	public NameDescription getName()
	{
		return name;
	}

	public void setName(NameDescription name)
	{
		this.name = name;
	}

	public Map getUserDefinedMetaData()
	{
		return userDefinedMetaData;
	}

	public void setUserDefinedMetaData(Map userDefinedMetaData)
	{
		this.userDefinedMetaData = userDefinedMetaData;
	}

	/**
	 * Nested class which manages the listeners and fires the events for CanvassObjects
	 *
	 */
	private class CanvassObjectEventGenerator
	{

		ArrayList CanvassObjectListeners = new ArrayList();

		synchronized void addCanvassObjectListener(CanvassObjectListener col)
		{

			// Duplicates are ignored, so each listener hears an event once.
			if (CanvassObjectListeners.contains(col))
			{
				return;
			}

			CanvassObjectListeners.add(col);

		}

		synchronized void removeCanvassObjectListener(CanvassObjectListener col)
		{
			CanvassObjectListeners.remove(col);
		}

		void fireCanvassObjectResizedOrMovedEvent(CanvassObject co)
		{

			ArrayList copyCanvassObjectListeners;

			// Listeners are copied under the lock and called without it. A listener may add or
			// remove listeners during notification without disturbing the loop, and such changes
			// apply from the next event on.
			synchronized (this)
			{

				copyCanvassObjectListeners = (ArrayList) CanvassObjectListeners.clone();
			}

			int size = copyCanvassObjectListeners.size();
			if (size == 0)
			{
				return;
			}

			// One event object is shared by all listeners of this firing.
			CanvassObjectEvent coe = new CanvassObjectEvent(co);

			for (int i = 0; i < size; i++)
			{

				CanvassObjectListener listener =
					(CanvassObjectListener) copyCanvassObjectListeners.get(i);

				listener.canvassObjectResizedOrMoved(coe);

			}

		}

		void firecanvassObjectAstheticChangedEvent(CanvassObject co)
		{

			ArrayList copyCanvassObjectListeners;

			synchronized (this)
			{
				copyCanvassObjectListeners = (ArrayList) CanvassObjectListeners.clone();
			}

			int size = copyCanvassObjectListeners.size();
			if (size == 0)
			{
				return;
			}

			CanvassObjectEvent coe = new CanvassObjectEvent(co);

			for (int i = 0; i < size; i++)
			{

				CanvassObjectListener listener =
					(CanvassObjectListener) copyCanvassObjectListeners.get(i);

				listener.canvassObjectAstheticChanged(coe);

			}

		}

	}

	/**
	 * Return the center coordinates of this CO
	 * @return
	 */
	public Point2D.Double getCenterCoordinates()
	{
		Rectangle2D rec = getShape().getBounds2D();
		// A non-null shape is needed. Bounds (10, 20, 40, 30) give the centre (30, 35).
		return new Point2D.Double(
			rec.getX() + (rec.getWidth() * 0.5f),
			rec.getY() + (rec.getHeight() * 0.5f));
	}

	public List getChildren()
	{
		return null;
	}

	public void setChildren(List children)
	{;

	}

	public void canvassObjectAstheticChanged(CanvassObjectEvent coe)
	{
		// The aesthetics are copied from the event source. syncAstheticsWithCanvassObject fires
		// again, so objects linked to this one follow too.
		syncAstheticsWithCanvassObject((CanvassObject) coe.getSource());
	}

	public void canvassObjectResizedOrMoved(CanvassObjectEvent coe)
	{

	}
	
	/**
	 * Transform sthe canvassobject so it is constrained by the boundary shape - usually in situatuins where an x,y of 0,0
	 * might be out of range eg named or connected groups
	 * @param boundary
	 */
	public abstract void cropToBoundary(java.awt.Shape boundary);

	public void cloneAesthetics(CanvassObject newCO)
	{
		// Most setters here fire an aesthetic event of their own, so listeners hear several
		// events. borderStyle is assigned without one. Each positive lock resizes straight away,
		// height first.
		setName((NameDescription)newCO.getName().clone());
		setTooltipText(newCO.getTooltipText(), true);
		this.setDropShadow(newCO.isDropShadow());
		borderStyle = (GridLine)newCO.getBorderStyle().clone();
		setFillColour(newCO.getFillColour());
		setVisibleBorder(newCO.getVisibleBorder());
		setFilled(newCO.isFilled());
		setRenderSelectionGraphics(newCO.isRenderSelectionGraphics());
		setIncludeWhenDeterminingGroupOutline(newCO.isIncludeWhenDeterminingGroupOutline());
		setIncludeWhenDerivingFirstObjectSelected(newCO.getIncludeWhenDerivingFirstObjectSelected());
		setLockHeight(newCO.getLockHeight());
		setLockWidth(newCO.getLockWidth());
		setTransitive(newCO.getTransitive());
		setTransparancy(newCO.getTransparancy());
	}
	
	public double getStatisticsSpace()
	{
		return statisticsSpace;
	}
	
	

	/**
	 * Setter for property transparancy.
	 * @param transparancy New value of property transparancy.
	 * 
	 */
	public void setTransparancy(float transparancy)
	{

		// The value is not range-checked here. AlphaComposite checks it when rendering.
		this.transparancy = transparancy;
		firecanvassObjectAstheticChangedEvent(this);
	}

	/**
	 * Getter for property transparancy.
	 * @return Value of property transparancy.
	 * 
	 */
	public float getTransparancy()
	{

		return this.transparancy;
	}
	
	public void setStatisticsSpace(double statisticsSpace)
	{
		this.statisticsSpace = statisticsSpace;
		firecanvassObjectAstheticChangedEvent(this);
	}

	
	/**
	 * Getter for property renderSelectionGraphics.
	 * @return Value of property renderSelectionGraphics.
	 */
	public boolean isRenderSelectionGraphics()
	{
		return renderSelectionGraphics;
	}

	/**
	 * Setter for property renderSelectionGraphics.
	 * @param renderSelectionGraphics New value of property renderSelectionGraphics.
	 */
	public void setRenderSelectionGraphics(boolean renderSelectionGraphics)
	{
		this.renderSelectionGraphics = renderSelectionGraphics;
	}

	/**
	 * Getter for property includeWhenDerivingFirstObjectSelected.
	 * @return Value of property includeWhenDerivingFirstObjectSelected.
	 */
	public boolean getIncludeWhenDerivingFirstObjectSelected()
	{
		return includeWhenDerivingFirstObjectSelected;
	}

	/**
	 * Setter for property includeWhenDerivingFirstObjectSelected.
	 * @param includeWhenDerivingFirstObjectSelected New value of property includeWhenDerivingFirstObjectSelected.
	 */
	public void setIncludeWhenDerivingFirstObjectSelected(boolean includeWhenDerivingFirstObjectSelected)
	{
		this.includeWhenDerivingFirstObjectSelected = includeWhenDerivingFirstObjectSelected;
	}

private int transitive = -1;

/**
 * An Id used to link with similar objects across models.
 * For objects without any such link this is -1.
**/
	public int getTransitive()
	{
		return transitive;
	}

	public void setTransitive(int transitive)
	{
		this.transitive = transitive;
	}
	
public void replaceKeyInMetadata(String oldKey, String newKey)
{
	GenericHelper.replaceKeyInMap(userDefinedMetaData, oldKey, newKey);

}
}
