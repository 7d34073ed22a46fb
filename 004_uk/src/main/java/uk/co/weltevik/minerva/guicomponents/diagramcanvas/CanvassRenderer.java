/*
 * Paints the diagram canvas into an off-screen image and then copies that image onto this
 * component. paint makes sure the image exists and matches the visible area's size, sets rendering
 * hints and the translation and clip, and calls renderCanvass. renderCanvass clears the image and
 * all hotspots, then draws in order the watermark, the grid, the objects layer by layer, the
 * selection graphics and the mouse selection box. Layers, object groupings, the hotspot panel and
 * the grid all come from the DiagramCanvas passed in.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;

public class CanvassRenderer extends GUIComponent
{
  DiagramCanvas dc = null;
  /**
   * Off-screen buffer that each paint draws into completely before copying it to the screen.
   */
  Image image;
  private boolean onlyRenderInVisibleRect = true; //render to the scroll panel buffer image
  /**
   * Visible rectangle the current image was sized for; paint compares its width and height with
   * the current visible rect.
   */
  private Rectangle renderedArea = new Rectangle(0,0,0,0);
  
  public CanvassRenderer(DiagramCanvas dc)
  {
    super();
    try
    {
      this.dc = dc;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  void jbInit() throws Exception {
  }
  
  public void resizeContents()
  {
    if (preResizeCodeProcessing())
      {
        
      }
  }


  protected void redraw()
  {
    paint(getGraphics()); //getGraphics() may return null, which paint ignores
  }


  
  protected void reCreateImage()
  {
    // In visible-rect mode the image is only as large as the visible part; if that part is empty,
    // nothing is created and image and renderedArea keep their old values. Otherwise the image
    // covers the whole hotspot panel.
    if (onlyRenderInVisibleRect) {  
      if (getVisibleRect().getWidth() > 0 && getVisibleRect().getHeight() > 0) {
        image = dc.createImage((int)getVisibleRect().getWidth(),(int)getVisibleRect().getHeight());
        renderedArea = new Rectangle(getVisibleRect());
      }
    }
    else
      image = dc.createImage(dc.canvassHotSpotPanel.getWidth(), dc.canvassHotSpotPanel.getHeight());
    
  }

  
  public void paint(Graphics g)
  {  
    if (g != null)
      {
      // The image is rebuilt when it is missing or when the visible size differs from the one it
      // was made for.
      if (image == null || renderedArea.getWidth() != getVisibleRect().getWidth() || renderedArea.getHeight() != getVisibleRect().getHeight())
        reCreateImage();
  
        Rectangle2D visibleArea = getVisibleRect();
        // reCreateImage can leave image null when the visible rect is empty, so paint stops.
        if (image == null)
          reCreateImage();   
        if (image == null)
          return;
          
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        g2.setBackground(dc.getBackgroundComponent().getBackground());

        
        // Antialiasing is on, while the other hints favour speed over quality.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED); 
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
 
        if (onlyRenderInVisibleRect) {
          // Translating by minus the visible origin puts the visible rect's top-left corner at
          // image 0,0, and the clip skips drawing outside it.
          g2.translate(-visibleArea.getX(), -visibleArea.getY());
          g2.setClip(visibleArea);
        }
        else
          g2.setClip(0,0,getPanelWidth(),getPanelHeight());
        renderCanvass(g2,new Rectangle((int)visibleArea.getX(),(int)visibleArea.getY(),(int)visibleArea.getWidth(),(int)visibleArea.getHeight())); //render to image
        // The image goes back at the visible origin, undoing the earlier translation.
        if (onlyRenderInVisibleRect)
          g.drawImage(image,(int)visibleArea.getX(),(int)visibleArea.getY(),this);
        else
          g.drawImage(image,0,0,this);
        // g2 was created from the image, so it is disposed here after the copy.
        g2.dispose();     
      }
  }

  
  private void renderWatermark(Graphics2D g2, Rectangle rec) {
    // Only the longest line is measured to size the tiles, while the tiling cycles through all the
    // lines.
    String[] wtext = dc.getWatermarkText().split("\n");
    String longest = wtext[0];
    for (int i=1; i<wtext.length; i++) {
      if (wtext[i].length() > longest.length())
        longest = wtext[i];
    }   
    
    int halfWidth = rec.width/2;
    int halfHeight = rec.height/2;
    
    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    g2.setComposite(ac);
    
    int minSide = Math.min(rec.width, rec.height);
    // The font size is the shorter side divided by 21 with integer division: a 630 by 420 area
    // gives 20.
    Font font = getFont().deriveFont((float)(minSide/21));
    g2.setFont(font);
    
    Rectangle textRect = new Rectangle();
    SwingUtilities.layoutCompoundLabel(this, g2.getFontMetrics(), longest, null, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, rec, new Rectangle(),textRect, 0);
    
    // A zero width would make the column step zero and the loop would never advance.
    if (textRect.width != 0 && textRect.height != 0) {
      // Rotates about the centre of rec; the opposite rotation below restores g2 for the drawing
      // that follows.
      g2.rotate(20, halfWidth, halfHeight);
      g2.setColor(new Color(240,240,240));
      int dblrecwidth = rec.width*2;  //optimisation -  only draw as much text as will actually be seen
      // Columns run from two rec widths left to two right, and rows likewise over heights, so the
      // rotated text still fills rec. Columns are 1.3 text widths apart (width 100 gives 130),
      // rows are text height plus 10 apart, and which cycles through the lines.
      for (int i=rec.x-dblrecwidth, which=0; i<rec.x+dblrecwidth; i+= textRect.width*1.3) {
        for (int y=rec.y-(rec.height*2); y<rec.y+(rec.height*2); y+=(textRect.height+10)) {
          g2.drawString(wtext[which],i,y);
          which++;
          if (which == wtext.length) which=0;
        }
      }
      g2.rotate(-20, halfWidth, halfHeight);
    }    
  }
  
  private void renderCanvass(Graphics2D g2, Rectangle rec)
  {
    // Hotspots are cleared because every grouping adds its hotspots again during this pass.
    g2.clearRect(0,0,dc.canvassHotSpotPanel.getWidth(),dc.canvassHotSpotPanel.getHeight()); //clear viewed area
    dc.canvassHotSpotPanel.clearAllHotSpots();
        
    if (dc.showWatermarks())
      renderWatermark(g2, rec);
    dc.backgroundGrid.renderVisualGrid(g2);
          
    List layers = new ArrayList();
    // Drawing order sets the stacking: objects with no layer first, then each layer in the order
    // getLayers returns, with selection graphics and the selection box on top.
    layers.add(null); //a dummy null layer so that objects with no layer are drawn as part of the same loop
    layers.addAll(dc.getLayers());
    
    
    boolean resetRendering = true;
    
    //render all items in one layer then all items in another etc...
    for (int j=0; j<layers.size(); j++) {
      DiagramCanvas.Layer layer = (DiagramCanvas.Layer)layers.get(j);
  
      for (int i = 0; i < dc.canvassObjectsGroupings.size(); i++)
      {
        CanvassObjectGrouping cog = (CanvassObjectGrouping) dc.canvassObjectsGroupings.get(i);
          List hotspots = cog.renderCanvassObjectGrouping(g2, rec, layer,resetRendering);
          dc.canvassHotSpotPanel.addHotSpot(hotspots);
      }
      // resetRendering is true only for the first pass, the one for objects with no layer.
      resetRendering = false;
    }
    
    /*
     * add in selection components
     */
    for (int i = 0; i < dc.canvassObjectsGroupings.size(); i++)
    {
      CanvassObjectGrouping cog = (CanvassObjectGrouping) dc.canvassObjectsGroupings.get(i);
      ArrayList hotspots = cog.renderSelectionGraphics(g2, null);
      dc.canvassHotSpotPanel.addHotSpot(hotspots);
    }
    
    /*
     * do any mouse-based selection boxes
     */
    dc.canvassHotSpotPanel.renderSelectionBox(g2);
  }
  
  public void destroy()
  {
  }

  public boolean isOnlyRenderInVisibleRect()
  {
    return onlyRenderInVisibleRect;
  }
  public void setOnlyRenderInVisibleRect(boolean onlyRenderInVisibleRect)
  {
    this.onlyRenderInVisibleRect = onlyRenderInVisibleRect;
  }
}
