/*
 * Holds a line's drawing style, meaning its colour, integer thickness, transparency and solid or
 * dashed style, together with two endpoint coordinates. It applies the paint and stroke to a
 * Graphics2D. Transparency is only stored and copied here; no method applies it to the graphics
 * context.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import uk.co.weltevik.minerva.util.Environment;

public class GridLine {
  private int xPos1=0;
  private int xPos2=0;
  private int yPos1=0;
  private int yPos2=0;
  private Color colour = Color.black;
  private int lineThickness=1;
  private float transparancy=1.0f;

  private int lineStyle=LINESTYLE_SOLID;
  public static final int LINESTYLE_SOLID=1;
  public static final int LINESTYLE_DASHED=2;

  /**
   * Arguments run x1, x2, y1, y2, not point by point.
   */
  public GridLine(int xPos1,int xPos2,int yPos1,int yPos2,Color c,int lt) {
    try{
      this.xPos1=xPos1;
      this.xPos2=xPos2;
      this.yPos1=yPos1;
      this.yPos2=yPos2;
      this.colour=c;
      this.lineThickness=lt;
    }    catch (Exception ex) {
      ex.printStackTrace(Environment.err());
    }
  }

  /**
   * Style-only line with all endpoints at 0.
   */
  public GridLine(Color c,int lt) {
    this(0,0,0,0,c,lt);
  }

  /**
   * Both getStroke variants give a solid stroke and ignore lineStyle; the second also sets the
   * paint colour.
   */
  public Stroke getStroke(){
    Stroke stroke = new BasicStroke(lineThickness);
    return stroke;
  }
  public Stroke getStroke(Graphics2D g2){
    Stroke stroke = new BasicStroke(lineThickness);
    g2.setPaint(colour);
    return stroke;
  }

  /**
   * Dashed uses a single-entry dash array, giving 10-unit dashes with 10-unit gaps, butt caps and
   * miter limit 5. Any unknown style falls back to solid.
   */
  public void configureStrokeForGridLine(Graphics2D g2) {

    g2.setPaint(colour);
    BasicStroke s;
    switch (lineStyle){
      case LINESTYLE_DASHED:
        float[] dash1 = { 10.0f };
        s = new BasicStroke(lineThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
        break;
      case LINESTYLE_SOLID:
        s = new BasicStroke(lineThickness);
        break;
      default:
        s = new BasicStroke(lineThickness);
    }
    g2.setStroke(new BasicStroke(lineThickness)); //replaced by the stroke set below
    g2.setStroke(s);

  }


  public void setXPos1(int x){
    this.xPos1=x;
  }
  public int getXPos1() { return xPos1;}
  public void setXPos2(int x){
    this.xPos2=x;
  }
  public int getXPos2() { return xPos2;}

  public void setYPos2(int y){
    this.yPos2=y;
  }
  public int getYPos2() { return yPos2;}
  public void setYPos1(int y){
    this.yPos1=y;
  }
  public int getYPos1(){return this.yPos1;}
  public void setColour(Color c){
    this.colour = c;
  }
  public Color getColor(){
    return this.colour;
  }
  public void setLineThickness(int lt){
    this.lineThickness=lt;
  }
  public int getLineThickness(){
    return this.lineThickness;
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
   * Builds a new instance through the constructor, then copies transparency and style, the fields
   * the constructor does not take; the Color object is shared.
   */
  public Object clone(){
    GridLine gl = new GridLine(this.xPos1,this.xPos2,this.yPos1,this.yPos2,this.colour,this.lineThickness);
    gl.setTransparancy(this.transparancy);
    gl.setLineStyle(this.lineStyle);
    return gl;
  }
}
