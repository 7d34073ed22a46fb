/*
 * Draws a text label on the diagram canvas as a polygon shape that holds its text, font, colour,
 * justification, rotation and padding. Text can be autosized: setLabelText measures it with a
 * TextLayout on a 1x1 scratch image and reshapes the bounding shape to fit. render draws the
 * inherited shape, shrinks its bounds by the padding on each side and passes the text to
 * GUIComponent.renderTextInBoundingRectangle. The font setters rebuild labelFont from the fontSize
 * and fontType fields, but setLabelFont and syncAstheticsWithCanvassObject replace labelFont
 * directly, so those fields can differ from the font in use. Changing the font does not resize the
 * shape until setLabelText is called again with autosizing on.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class CanvassLabel extends CanvassPolygon {

    /**
     * The justification constants are passed unchanged to
     * GUIComponent.renderTextInBoundingRectangle; the defaults are LEFT horizontally and TOP
     * vertically.
     */
    public static final int JUSTIFICATION_LEFT = 1;
    public static final int JUSTIFICATION_CENTER = 2;
    public static final int JUSTIFICATION_RIGHT = 3;
    public static final int JUSTIFICATION_TOP = 4;
    public static final int JUSTIFICATION_BOTTOM = 5;
    private String labelText = "";
    private int fontSize = 10;
    private int fontType = Font.PLAIN;
    /**
     * useDefaultFont copies this shared font's style and size into a label.
     */
    public static Font defaultFont = new Font("Dialog", Font.BOLD, 10);
    private Font labelFont = new Font("Dialog", Font.PLAIN, 10);

    private static final Font sizeWarningFont = new Font("Dialog", Font.BOLD,
            10);
    private Color fontColor = Color.black;
    private boolean clipTextOutsideOfBoundingRectangle = true;
    /**
     * Padding in pixels: render takes it off each side, so it shrinks both width and height by
     * twice its value, and autosizing adds it on each side.
     */
    private int bufferBetweenTextAndBorder = 5;

    private int horizontialJustification = JUSTIFICATION_LEFT;
    private int verticalJustification = JUSTIFICATION_TOP;
    /**
     * Rotation in degrees: estimateLabelShape converts it with Math.toRadians, and render passes
     * it to the text helper.
     */
    int rotation = 0;

    boolean displaySizeWarning = false;

    /**
     * Text exactly as passed to the constructor, before any empty string is replaced by a space;
     * later calls to setLabelText do not change it.
     */
    public final String originalLabelText;

    /**
     * Starts from a 10x10 rectangle at xpos, ypos with no fill or border, then autosizes it to the
     * text.
     */
    public CanvassLabel(String labelText, double xpos, double ypos) {
        super(new Rectangle2D.Double(xpos, ypos, 10, 10));
        try {
            setFilled(false);
            setVisibleBorder(false);
            setLabelText(labelText, true);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        originalLabelText = labelText;
    }

    /**
     * @param labelText
     * @param xpos
     * @param ypos
     * @param fontSize
     */
    public CanvassLabel(String labelText, double xpos, double ypos, int fontSize) {
        // The font is rebuilt after the text was autosized with the old font, so the text is
        // autosized again for the new size.
        this(labelText, xpos, ypos);
        setFontSize(fontSize, Font.BOLD);
        setLabelText(getLabelText(), true);
    }

    /**
     * Same as the fontSize constructor, but it keeps the caller's style rather than forcing bold.
     */
    public CanvassLabel(String labelText, double xpos, double ypos, int fontSize, int fontType) {
        this(labelText, xpos, ypos);
        setFontSize(fontSize, fontType);
        setLabelText(getLabelText(), true);
    }

    /**
     * Not autosized: the text is stored first and the caller's rectangle then becomes the shape,
     * so the text does not affect the size.
     */
    public CanvassLabel(String labelText, RectangularShape rec) {
        super(new Rectangle(1, 1, 10, 10));
        setLabelText(labelText, false);
        setFilled(true);
        setVisibleBorder(true);
        setShape(rec);
        originalLabelText = labelText;
    }

    public void setDisplaySizeWarnings(boolean displayWarnings) {
        displaySizeWarning = displayWarnings;
    }

    /**
     * For example, bounds of 100x40 at (10,20) with a padding of 5 give a text area of 90x30 at
     * (15,25). When the layer check fails, nothing is drawn and the current shape is returned.
     */
    protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
        if (shapeValidForRender(layer)) {
            Shape s = super.render(g2, layer);
            Rectangle2D bounds = s.getBounds2D();
            int buffer = bufferBetweenTextAndBorder;
            Shape bufferedshape = new Rectangle2D.Double(bounds.getX() + buffer, bounds.getY() + buffer, bounds.getWidth() - (buffer * 2), bounds.getHeight() - (buffer * 2));
            renderInBoundingRectangle(g2, bufferedshape);
            return s;
        } else {
            return shape;
        }

    }

    /**
     * An opaque SRC_OVER composite is set so that any transparency left on the Graphics2D after
     * drawing the shape does not fade the text.
     */
    private void renderInBoundingRectangle(Graphics2D g2, Shape boundingShape) {
        g2.setPaint(fontColor);
        g2.setFont(labelFont);
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);

        g2.setComposite(ac);
        if (!labelText.equals("")) {
            boolean fit = GUIComponent.renderTextInBoundingRectangle(labelText, g2, boundingShape, horizontialJustification, getVerticalJustification(), rotation, clipTextOutsideOfBoundingRectangle);
            // When the text did not fit and warnings are on, the whole shape is outlined in red
            // and a caption is drawn 2 pixels above its top-left corner.
            if (displaySizeWarning && (!fit)) {
                g2.setColor(Color.red);
                g2.draw(getShape());
                g2.setFont(sizeWarningFont);
                g2.drawString("Warning: Resize box", (int) getShape().getBounds().getX(), (int) getShape().getBounds().getY() - 2);
            }
        }
    }

    public String getLabelText() {
        return labelText;
    }

    /**
     * An empty string is stored as a single space because TextLayout rejects empty text.
     * Autosizing keeps the top-left corner and sets the width to the text width plus twice the
     * padding plus 10, and the height to the text height plus twice the padding plus 5. For
     * example, text measuring 40x8 with a padding of 5 gives a 60x23 shape. Autosizing requires
     * the current shape to be a GeneralPath.
     */
    public void setLabelText(String labelText, boolean autosizeForNewText) {
        if (labelText.equals("")) {
            labelText = " ";
        }
        this.labelText = labelText;
        if (autosizeForNewText) {
            GeneralPath rect = (GeneralPath) getShape();
            BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) bi.getGraphics();
            TextLayout tl = new TextLayout(labelText, labelFont, g2.getFontRenderContext());
            // Drawing on the scratch image does not affect the result; only tl.getBounds feeds the
            // new size.
            tl.draw((Graphics2D) bi.getGraphics(), (float) rect.getBounds2D().getX(), (float) rect.getBounds2D().getY());
            Rectangle2D rec = tl.getBounds();

            reshape(rect.getBounds2D().getX(), rect.getBounds2D().getY(), rec.getWidth() + (bufferBetweenTextAndBorder * 2) + 10, rec.getHeight() + (bufferBetweenTextAndBorder * 2) + 5);
        }
    }
    
    /**
     * Sets the text, shape and tooltip together without measuring anything; an empty string
     * becomes a space, as it does in setLabelText.
     */
    public void setLabelTextAndShape(String labelText, Path2D.Double path){
        if (labelText.equals("")){
            labelText = " ";
        }
        this.labelText = labelText;
        this.setShape(path);
        this.setTooltipText(labelText);
    }
    
    /**
     * Uses the same size formula as autosizing but leaves this label unchanged and returns a new
     * path. Because the rotation is about the origin (0,0) and not the label's corner, a non-zero
     * rotation also moves the rectangle.
     */
    public Path2D.Double estimateLabelShape(String sampleLabelText){
        GeneralPath rect = (GeneralPath) getShape();
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) bi.getGraphics();
        TextLayout tl = new TextLayout(sampleLabelText, labelFont, g2.getFontRenderContext());
        tl.draw((Graphics2D) bi.getGraphics(),0, 0);
        Rectangle2D rec = tl.getBounds();
        //extract X,Y, width and Height for resulting shape
        double x=rect.getBounds2D().getX();
        double y=rect.getBounds2D().getY();
        double w=rec.getWidth() + (bufferBetweenTextAndBorder * 2) + 10;
        double h=rec.getHeight() + (bufferBetweenTextAndBorder * 2) + 5;
        
        //create a new rectangle shape that represents the label text
        java.awt.geom.Rectangle2D.Double shape = new java.awt.geom.Rectangle2D.Double(x, y, w, h);
        //Turn the shape into a path
        Path2D.Double path = new Path2D.Double();
        path.append(shape, false);
        AffineTransform t = new AffineTransform();
        t.rotate(Math.toRadians(rotation));  
        path.transform(t);
        
        return path;
    }

    /**
     * @return the rotation
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * @param rotation the rotation to set
     */
    public void setRotation(int rotation) {
        // Does not resize the shape; the new rotation takes effect at the next render or estimate.
        this.rotation = rotation;
    }

    /**
     * @return the fontSize
     */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * @return the fontType
     */
    public int getFontType() {
        return fontType;
    }

    /**
     * Keeps the current style and size and changes only the face.
     */
    public void setFontName(String fontName) {
        labelFont = new Font(fontName, fontType, fontSize);
    }

    /**
     * The font is rebuilt from the current face name with the stored fontType, so a style set only
     * through setLabelFont is replaced here.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        labelFont = new Font(labelFont.getFontName(), fontType, fontSize);
    }

    public void setFontSize(int fontSize, int fontType) {
        this.fontSize = fontSize;
        this.fontType = fontType;
        labelFont = new Font(labelFont.getFontName(), fontType, fontSize);
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
        labelFont = new Font(labelFont.getFontName(), fontType, fontSize);
    }

    /**
     * Copies the font, style and size from defaultFont and resets the inherited transparency and
     * fill colour to the superclass defaults; the shape is not resized.
     */
    public void useDefaultFont() {
        labelFont = defaultFont.deriveFont(defaultFont.getStyle());
        fontType = defaultFont.getStyle();
        fontSize = defaultFont.getSize();
        super.setTransparancy(defaultTransparancy);
        super.setFillColour(defaultFillColor);

    }

    /**
     * @return the labelFont
     */
    public Font getLabelFont() {
        return labelFont;
    }

    /**
     * @param labelFont the labelFont to set
     */
    public void setLabelFont(Font labelFont) {
        // fontSize and fontType are left as they were, so getFontSize and getFontType may not
        // match this font.
        this.labelFont = labelFont;
    }

    /**
     * @return the fontColor
     */
    public Color getFontColor() {
        return fontColor;
    }

    /**
     * @param fontColor the fontColor to set
     */
    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * @return the clipTextOutsideOfBoundingRectangle
     */
    public boolean isClipTextOutsideOfBoundingRectangle() {
        return clipTextOutsideOfBoundingRectangle;
    }

    /**
     * @param clipTextOutsideOfBoundingRectangle the
     * clipTextOutsideOfBoundingRectangle to set
     */
    public void setClipTextOutsideOfBoundingRectangle(boolean clipTextOutsideOfBoundingRectangle) {
        this.clipTextOutsideOfBoundingRectangle = clipTextOutsideOfBoundingRectangle;
    }

    /**
     * @return the bufferBetweenTextAndBorder
     */
    public int getBufferBetweenTextAndBorder() {
        return bufferBetweenTextAndBorder;
    }

    /**
     * @param bufferBetweenTextAndBorder the bufferBetweenTextAndBorder to set
     */
    public void setBufferBetweenTextAndBorder(int bufferBetweenTextAndBorder) {
        this.bufferBetweenTextAndBorder = bufferBetweenTextAndBorder;
    }

    /**
     * @return the horizontialJustification
     */
    public int getHorizontialJustification() {
        return horizontialJustification;
    }

    /**
     * @param horizontialJustification the horizontialJustification to set
     */
    public void setHorizontialJustification(int horizontialJustification) {
        this.horizontialJustification = horizontialJustification;
    }

    /**
     * @return the verticalJustification
     */
    public int getVerticalJustification() {
        return verticalJustification;
    }

    /**
     * @param verticalJustification the verticalJustification to set
     */
    public void setVerticalJustification(int verticalJustification) {
        this.verticalJustification = verticalJustification;
    }

    /**
     * Synchs a CanvassLabel's aesthetics with another CanvassObject
     *
     * @param co the CanvassObject to sync labels with
     *
     */
    public void syncAstheticsWithCanvassObject(CanvassObject co) {
        // Copies the font size, colour, font, clipping and padding from another label; fontType,
        // justification, rotation and text stay as they are. The superclass sync runs for any
        // CanvassObject.
        if (co instanceof CanvassLabel) {
            CanvassLabel cl = (CanvassLabel) co;

            fontSize = cl.getFontSize();
            fontColor = cl.getFontColor();
            labelFont = cl.getLabelFont();
            clipTextOutsideOfBoundingRectangle = cl.clipTextOutsideOfBoundingRectangle;
            bufferBetweenTextAndBorder = cl.getBufferBetweenTextAndBorder();
        }
        super.syncAstheticsWithCanvassObject(co);
    }

    @Override
    public Object clone() {
        super.clone();

        // The new label is first autosized from the text, then given a copy of this label's path,
        // so it ends up with the same size and position.
        CanvassLabel cl = new CanvassLabel(this.getLabelText(), this.getX(), this.getY());
        cl.cloneAesthetics(this);

        NameDescription nd = (NameDescription) this.getName().clone();
        cl.setName(nd);

        GeneralPath gp = (GeneralPath) shape;
        GeneralPath copy = (GeneralPath) gp.clone();
        cl.setShape(copy);

        // setFontSize rebuilds the clone's font, and setLabelFont then replaces it with a copy of
        // this label's font; the clone's fontType field and rotation keep the values its
        // constructor gave them.
        cl.setFontSize(this.getFontSize());
        cl.setFontColor(this.getFontColor());
        cl.setLabelFont(new Font(this.getLabelFont().getName(), this.getLabelFont().getStyle(), this.getLabelFont().getSize()));
        cl.setClipTextOutsideOfBoundingRectangle(this.isClipTextOutsideOfBoundingRectangle());
        cl.setBufferBetweenTextAndBorder(this.getBufferBetweenTextAndBorder());
        cl.setHorizontialJustification(this.getHorizontialJustification());
        cl.setVerticalJustification(this.getVerticalJustification());
        return cl;
    }
}
