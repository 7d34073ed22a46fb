/*
 * A diagram shape that draws a text string inside its own bounds, inset by a border buffer, with
 * its own font, colour, justification, rotation and clipping settings. Setting the text with
 * autosizing measures it with a TextLayout on a 1x1 scratch image and reshapes the polygon to fit
 * the text plus buffers. render lets the parent draw the shape first, then draws the text through
 * GUIComponent.renderTextInBoundingRectangle. If size warnings are on and the text does not fit,
 * it outlines the shape in red and adds a warning. fontSize and fontType are kept beside labelFont
 * so most font setters can rebuild the Font from the stored values.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class CanvassLabel extends CanvassPolygon {

	public final static int JUSTIFICATION_LEFT = 1;
	public final static int JUSTIFICATION_CENTER = 2;
	public final static int JUSTIFICATION_RIGHT = 3;
	public final static int JUSTIFICATION_TOP = 4;
	public final static int JUSTIFICATION_BOTTOM = 5;

	private String labelText = "";
	private int fontSize = 10;
	private int fontType = Font.PLAIN;
	/**
	 * Shared by every label, because it is static; useDefaultFont copies its style and size into
	 * the calling label.
	 */
	public static Font defaultFont = new Font("Dialog", Font.BOLD, 10);

	private Font labelFont = new Font("Dialog", Font.PLAIN, 10);
	private final static Font sizeWarningFont = new Font("Dialog", Font.BOLD,
			10);

	private Color fontColor = Color.black;
	private boolean clipTextOutsideOfBoundingRectangle = true;
	private int bufferBetweenTextAndBorder = 5;
	private int horizontialJustification = JUSTIFICATION_LEFT;
	private int verticalJustification = JUSTIFICATION_TOP;
	int rotation = 0;
	boolean displaySizeWarning = false;

	public CanvassLabel(String labelText, double xpos, double ypos) {
		// Starts as a 10x10 rectangle at the given position; the autosizing setLabelText call then
		// reshapes it to fit the text. Any exception during setup is printed and swallowed, so
		// construction still returns a label.
		super(new Rectangle2D.Double(xpos, ypos, 10, 10));

		try {
			setFilled(false);
			setVisibleBorder(false);
			setLabelText(labelText, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CanvassLabel(String labelText, double xpos, double ypos, int fontSize) {
		this(labelText, xpos, ypos);
		setFontSize(fontSize, Font.BOLD);
		// Sizes the label a second time because the first sizing, in the delegated constructor,
		// measured the text with the initial 10pt plain font rather than the font set here.
		setLabelText(getLabelText(), true);
	}

	public CanvassLabel(String labelText, double xpos, double ypos,
			int fontSize, int fontType) {
		this(labelText, xpos, ypos);
		setFontSize(fontSize, fontType);
		setLabelText(getLabelText(), true);
	}

	/**
	 * make a new label with specified size and bounds
	 * 
	 * @param labelText
	 * @param rec
	 */
	public CanvassLabel(String labelText, RectangularShape rec) {
		// The placeholder shape is replaced by rec, and the text is set without autosizing so that
		// rec's size is kept.
		super(new Rectangle(1, 1, 0, 0));
		setLabelText(labelText, false);
		setFilled(true);
		setVisibleBorder(true);
		setShape(rec);
	}

	public void setDisplaySizeWarnings(boolean displayWarnings) {
		displaySizeWarning = displayWarnings;
	}

	@Override
	protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
		// When the shape is not valid for this layer, nothing is drawn and the stored shape is
		// returned unchanged.
		if (shapeValidForRender(layer)) {

			Shape s = super.render(g2, layer);
			Rectangle2D bounds = s.getBounds2D();

			int buffer = bufferBetweenTextAndBorder;

			// Insets the text area by the buffer on every side; bounds of 100x40 at (0,0) with
			// buffer 5 give a 90x30 area starting at (5,5).
			Shape bufferedshape = new Rectangle2D.Double(bounds.getX() + buffer,
					bounds.getY() + buffer, bounds.getWidth() - buffer * 2,
					bounds.getHeight() - buffer * 2);
			renderInBoundingRectangle(g2, bufferedshape);

			return s;
		} else {
			return shape;
		}
	}

	private void renderInBoundingRectangle(Graphics2D g2, Shape boundingShape) {
		g2.setPaint(fontColor);

		g2.setFont(labelFont);
		// Sets an opaque SRC_OVER composite so the text is drawn at full opacity, whatever
		// composite the graphics context already carries.
		AlphaComposite ac = AlphaComposite
				.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		g2.setComposite(ac);
		if (!labelText.equals("")) {

			boolean fit = GUIComponent.renderTextInBoundingRectangle(labelText,
					g2, boundingShape, horizontialJustification,
					getVerticalJustification(), rotation,
					clipTextOutsideOfBoundingRectangle);

			// The warning text sits 2 pixels above the shape's top-left corner.
			if (displaySizeWarning && (fit == false)) {
				g2.setColor(java.awt.Color.red);
				g2.draw(this.getShape());
				g2.setFont(sizeWarningFont);
				g2
						.drawString("Warning: Resize box",
								(int) (this.getShape().getBounds().getX()),
								(int) (this.getShape().getBounds().getY() - 2));
			}

		}
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText, boolean autosizeForNewText) {
		// TextLayout throws IllegalArgumentException on an empty string, so empty text is stored
		// as a single space.
		if (labelText.equals("")) {
			labelText = " ";
		}
		this.labelText = labelText;

		if (autosizeForNewText) {
			// Assumes the current shape is a GeneralPath; any other shape causes a
			// ClassCastException here.
			GeneralPath rect = (GeneralPath) getShape();
			BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = (Graphics2D) bi.getGraphics();
			TextLayout tl = new TextLayout(labelText, labelFont,
					g2.getFontRenderContext());

			// Drawing onto the 1x1 scratch image has no visible effect; the size comes from
			// tl.getBounds.
			tl.draw((Graphics2D) bi.getGraphics(), (float) rect.getBounds2D()
					.getX(), (float) rect.getBounds2D().getY());
			Rectangle2D rec = tl.getBounds();
			// Keeps the top-left corner and sets the size from the text bounds. For example, text
			// bounds of 60x12 with buffer 5 give a width of 60+10+10=80 and a height of
			// 12+10+5=27.
			reshape(rect.getBounds2D().getX(), rect.getBounds2D().getY(), rec
					.getWidth()
					+ (bufferBetweenTextAndBorder * 2) + 10, rec.getHeight()
					+ (bufferBetweenTextAndBorder * 2) + 5);

		}
		// The tooltip repeats the stored text, which is a single space when empty text was passed
		// in.
		setTooltipText(labelText);
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getFontType() {
		return fontType;
	}

	/**
	 * Keeps the current style and size and changes only the family.
	 */
	public void setFontName(String fontName) {
		this.labelFont = new Font(fontName, fontType, fontSize);

	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		this.labelFont = new Font(labelFont.getFontName(), fontType, fontSize);
	}

	public void setFontSize(int fontSize, int fontType) {
		this.fontSize = fontSize;
		this.fontType = fontType;
		this.labelFont = new Font(labelFont.getFontName(), fontType, fontSize);
	}

	public void setFontType(int fontType) {
		this.fontType = fontType;
		this.labelFont = new Font(labelFont.getFontName(), fontType, fontSize);
	}

	public void useDefaultFont() {

		// Deriving the font with its own style gives a font equal to the default. This method also
		// resets the transparency and fill colour to the parent's defaults.
		labelFont = defaultFont.deriveFont(defaultFont.getStyle());
		fontType = defaultFont.getStyle();
		fontSize = defaultFont.getSize();
		super.setTransparancy(defaultTransparancy);
		super.setFillColour(defaultFillColor);

	}

	public Font getLabelFont() {
		return this.labelFont;
	}

	/**
	 * fontSize and fontType are left unchanged, so a later setFontSize or setFontType rebuilds the
	 * font from this font's name with those stored values.
	 */
	public void setLabelFont(Font labelFont) {
		this.labelFont = labelFont;
	}

	public Color getFontColor() {
		return fontColor;
	}

	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}

	public boolean isClipTextOutsideOfBoundingRectangle() {
		return clipTextOutsideOfBoundingRectangle;
	}

	public void setClipTextOutsideOfBoundingRectangle(
			boolean clipTextOutsideOfBoundingRectangle) {
		this.clipTextOutsideOfBoundingRectangle = clipTextOutsideOfBoundingRectangle;
	}

	public int getBufferBetweenTextAndBorder() {
		return bufferBetweenTextAndBorder;
	}

	public void setBufferBetweenTextAndBorder(int bufferBetweenTextAndBorder) {
		this.bufferBetweenTextAndBorder = bufferBetweenTextAndBorder;
	}

	public int getHorizontialJustification() {
		return horizontialJustification;
	}

	public void setHorizontialJustification(int horizontialJustification) {
		this.horizontialJustification = horizontialJustification;
	}

	public int getVerticalJustification() {
		return verticalJustification;
	}

	public void setVerticalJustification(int verticalJustification) {
		this.verticalJustification = verticalJustification;
	}

	@Override
	public void syncAstheticsWithCanvassObject(CanvassObject co) {
		// Only font, colour, clipping and buffer settings are copied, and only from another label;
		// the parent then syncs the aesthetics it handles.
		if (co instanceof CanvassLabel) {
			CanvassLabel cl = (CanvassLabel) co;
			this.fontSize = cl.getFontSize();
			this.fontColor = cl.getFontColor();
			this.labelFont = cl.getLabelFont();
			this.clipTextOutsideOfBoundingRectangle = cl.clipTextOutsideOfBoundingRectangle;
			this.bufferBetweenTextAndBorder = cl
					.getBufferBetweenTextAndBorder();
		}
		super.syncAstheticsWithCanvassObject(co);
	}

	@Override
	public Object clone() {
		super.clone();

		// The new label is built through the autosizing constructor; its shape is then replaced by
		// a copy of this path, so the copy ends up with the original's size rather than the
		// autosized one.
		CanvassLabel cl = new CanvassLabel(this.getLabelText(), this.getX(),
				this.getY());

		cl.cloneAesthetics(this);

		NameDescription nd = (NameDescription) this.getName().clone();
		cl.setName(nd);

		GeneralPath gp = (GeneralPath) shape;
		GeneralPath copy = (GeneralPath) gp.clone();
		cl.setShape(copy);

		cl.setFontSize(getFontSize());
		cl.setFontColor(getFontColor());
		// Builds a Font equal to this label's font from its name, style and size.
		cl.setLabelFont(new Font(getLabelFont().getName(), getLabelFont()
				.getStyle(), getLabelFont().getSize()));
		cl.setClipTextOutsideOfBoundingRectangle(isClipTextOutsideOfBoundingRectangle());
		cl.setBufferBetweenTextAndBorder(getBufferBetweenTextAndBorder());
		cl.setHorizontialJustification(getHorizontialJustification());
		cl.setVerticalJustification(getVerticalJustification());

		return cl;
	}

}
