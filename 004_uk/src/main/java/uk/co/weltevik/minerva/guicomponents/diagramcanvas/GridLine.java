package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * <p>
 * Title: GridLine.java
 * </p>
 * <p>
 * Description:Handles grid lines for the Diagram Canvas.
 * </p>
 */
public class GridLine {

    private int xPos1 = 0;
    private int xPos2 = 0;
    private int yPos1 = 0;
    private int yPos2 = 0;
    private Color colour = Color.black;
    private int lineThickness = 1;
    private float transparancy = 1;

    /**
     * This is a LINESTYLE_ constant; any other value draws as a solid line.
     */
    private int lineStyle = LINESTYLE_SOLID;

    public final static int LINESTYLE_SOLID = 1;
    public final static int LINESTYLE_DASHED = 2;

    /**
     * Creates a new instance of GridLine.
     * 
     * @param xPos1 The x-pos of the start of the line.
     * @param xPos2 The x-pos of the end of the line.
     * @param yPos1 The y-pos of the start of the line.
     * @param yPos2 The y-pos of the end of the line.
     * @param c The color of the line.
     * @param lt The thickness of the grid.
     */
    public GridLine(int xPos1, int xPos2, int yPos1, int yPos2, Color c, int lt) {
        try {
            this.xPos1 = xPos1;
            this.xPos2 = xPos2;
            this.yPos1 = yPos1;
            this.yPos2 = yPos2;
            colour = c;
            lineThickness = lt;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new instance of GridLine.
     * 
     * @param c The color of the line.
     * @param lt The thickness of the grid.
     */
    public GridLine(Color c, int lt) {
        // All end points start at zero; only the colour and thickness matter for a border style.
        this(0, 0, 0, 0, c, lt);
    }

    /**
     * Gets the stroke associated with the GridLine.
     * 
     * @return The Stroke.
     */
    public Stroke getStroke() {
        return new BasicStroke(lineThickness);
    }

    /**
     * As well as returning a stroke, this sets the paint colour on g2.
     */
    public Stroke getStroke(Graphics2D g2) {
        g2.setPaint(colour);
        return new BasicStroke(lineThickness);
    }

    /**
     * Configures the Graphics2D object with stroke appropriate to this gridline.
     * 
     * @param g2 A graphics object to draw the gridline to.
     */
    public void configureStrokeForGridLine(Graphics2D g2) {
        g2.setPaint(colour);
        BasicStroke s = null;
        switch (lineStyle) {
        case LINESTYLE_SOLID:
            s = new BasicStroke(lineThickness);
            break;
        case LINESTYLE_DASHED:
            // The dash pattern has a single entry, so dashes and gaps alternate at 10 units each.
            float dash1[] = { 10.0f };
            s = new BasicStroke(lineThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
            break;
        default:
            s = new BasicStroke(lineThickness);
            break;
        }
        // This stroke is replaced straight away by the one set on the next line.
        g2.setStroke(new BasicStroke(lineThickness));
        g2.setStroke(s);
    }

    public void setXPos1(int x) {
        xPos1 = x;
    }

    public int getXPos1() {
        return xPos1;
    }

    public void setXPos2(int x) {
        xPos2 = x;
    }

    public int getXPos2() {
        return xPos2;
    }

    public void setYPos2(int y) {
        yPos2 = y;
    }

    public int getYPos2() {
        return yPos2;
    }

    public void setYPos1(int y) {
        yPos1 = y;
    }

    public int getYPos1() {
        return yPos1;
    }

    public void setColour(Color c) {
        colour = c;
    }

    public Color getColor() {
        return colour;
    }

    public void setLineThickness(int lt) {
        lineThickness = lt;
    }

    public int getLineThickness() {
        return lineThickness;
    }

    public float getTransparancy() {
        return transparancy;
    }

    public void setTransparancy(float transparancy) {
        this.transparancy = transparancy;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    /**
     * Clones the gridline.
     * 
     * @return A cloned gridline.
     */
    public Object clone() {
        GridLine gl = new GridLine(xPos1, xPos2, yPos1, yPos2, colour, lineThickness);
        gl.setTransparancy(transparancy);
        gl.setLineStyle(lineStyle);
        return gl;
    }
}
