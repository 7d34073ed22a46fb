/*
 * Paints a DiagramCanvas through an off-screen image buffer. paint creates or reuses the buffer,
 * sized to the visible part of the component or to the whole hot-spot panel, renders the canvas
 * into it and copies it onto the screen graphics. renderCanvass draws in a fixed order: clear,
 * optional watermark, grid, every object grouping once per layer, then selection graphics and the
 * selection box, so later steps appear on top. Hot spots are cleared at the start of each render
 * and rebuilt from what the groupings return.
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
import uk.co.weltevik.minerva.util.Environment;

/**
 * Resides on the ScrollPanel and performs the painting of all the canvass objects.
 */
public class CanvassRenderer extends GUIComponent {

	 
	DiagramCanvas dc = null;

	/**
	 * Off-screen buffer kept between paints; renderedArea holds the visible rectangle it was sized
	 * for.
	 */
	Image image;
	/**
	 * When true only the visible rectangle is buffered and drawn; when false the buffer spans the
	 * whole hot-spot panel.
	 */
	private boolean onlyRenderInVisibleRect = true;

	private  Rectangle renderedArea = new Rectangle(0,0,0,0);
	

	/**
	 * Constructs a renderer.
	 * @param dc The display where to render objects to.
	 */
	public CanvassRenderer(DiagramCanvas dc) {
		try {
			this.dc = dc;
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());

		}
	}

	void jbInit() throws Exception {
		
	}
	
	
	
	@Override
	public void resizeContents() {
		if (preResizeCodeProcessing()) {
			
		} 		
	}

	/**
	 * Redraws the Canvass onto the ScrollPanel
	 */
	protected void redraw() {
		// getGraphics returns null when the component is not displayable, and paint then does
		// nothing.
		paint(getGraphics());
		
	}
	
	
	protected void reCreateImage() {
		if (onlyRenderInVisibleRect) {
			// A visible rectangle with zero width or height leaves the old buffer and renderedArea
			// as they are.
			if (getVisibleRect().getWidth()>0 && getVisibleRect().getHeight() >0) {
				image =  dc.createImage((int) getVisibleRect().getWidth(), (int) getVisibleRect().getHeight());
				renderedArea = new Rectangle(this.getVisibleRect());
			}
			
		} else {
			
			image =  dc.createImage(dc.canvassHotSpotPanel.getWidth(), dc.canvassHotSpotPanel.getHeight());
		}

		
	}
	
	
	@Override
	public void paint(Graphics g) {
		if (g!=null) {
			// The buffer is rebuilt when missing or when the visible size differs from the
			// recorded one; a scroll that keeps the size reuses it.
			if ( 	image==null || 
					renderedArea.getWidth() != getVisibleRect().getWidth() || 
					renderedArea.getHeight() != getVisibleRect().getHeight() 
					) {
				
				reCreateImage();
			}
			
			Rectangle2D visibleArea = getVisibleRect();
			
			// A zero-size visible rectangle leaves the buffer null, and nothing is painted then.
			if (image == null) {
				reCreateImage();
			}
			if (image == null) {
				return;
			}
			
			Graphics2D g2 = (Graphics2D) image.getGraphics();
			
			g2.setBackground(dc.getBackgroundComponent().getBackground());
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			
			if ( onlyRenderInVisibleRect) {
				// Shifting by the visible origin maps canvas coordinates into the buffer: with a
				// 400 by 300 view at (300,200), an object at canvas (350,250) lands at buffer
				// (50,50), and drawing the buffer at (300,200) puts it back at (350,250).
				g2.translate(-visibleArea.getX(), -visibleArea.getY());
				g2.setClip(visibleArea);
			} else {
				g2.setClip(0, 0, this.getPanelWidth(), this.getPanelHeight());
			}
	
			renderCanvass(g2, new Rectangle(
					(int) visibleArea.getX(),
					(int) visibleArea.getY(), 
					(int) visibleArea.getWidth(), 
					(int) visibleArea.getHeight()
					)
					);
			
			if (onlyRenderInVisibleRect) {
				g.drawImage(image, (int) visibleArea.getX(), (int) visibleArea.getY(), this);
			} else {
				g.drawImage(image, 0, 0, this);
			}
			
			//we are finished with this, so dispose of it
			g2.dispose();
		}

	}

	private void renderWatermark(Graphics2D g2, Rectangle rec) {
		
		String[] wtext = dc.getWatermarkText().split("\n");
		// The longest line decides the tile width used for horizontal spacing.
		String longest = wtext[0];
		
		for (int i = 1; i < wtext.length; i++) {
			if (wtext[i].length()>longest.length()) {
				longest = wtext[i];
			}
		} // end of for (int i = 1; i < wtext.length; i++)
		
		int halfWidth = rec.width/2;
		int halfHeight = rec.height/2;
		
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1);
		g2.setComposite(ac);
		
		int minSide = Math.min(rec.width, rec.height);
		
		// Font size is the shorter side divided by 21 in integer arithmetic, so a 630 by 420 area
		// gives 20 points and a side under 21 pixels gives size zero.
		Font font = this.getFont().deriveFont((float) (minSide / 21));
		g2.setFont(font);
		
		Rectangle textRect = new Rectangle();
		SwingUtilities.layoutCompoundLabel(
				this, 
				g2.getFontMetrics(), 
				longest, 
				null, 
				SwingConstants.LEFT, 
				SwingConstants.LEFT, 
				SwingConstants.LEFT, 
				SwingConstants.LEFT, 
				rec, 
				new Rectangle(), 
				textRect, 
				0);
		
		// A zero text width would give the horizontal loop a zero step that never ends, so empty
		// text returns here.
		if (textRect.width == 0 || textRect.height == 0){
			return;
		}

		// Graphics2D.rotate takes radians and turns about (rec.width/2, rec.height/2); the rotate
		// by -20 below undoes it, but the composite and colour set here stay in effect.
		g2.rotate(20, halfWidth, halfHeight);
		
		g2.setColor(new Color(240,240,240));
		int dblrecwidth = rec.width*2;
		
		// Lines are drawn down each column in turn and which wraps to 0 after the last; the column
		// step of 1.3 text widths is truncated to int, so a 100-pixel line steps 130 pixels.
		int which = 0;
		// tile the watermark lines over an area larger than rec so the rotated text covers it
		for (int i = rec.x - dblrecwidth; i < rec.x+dblrecwidth; i+= textRect.width*1.3) {
			
			for (int y = rec.y - rec.height*2 ; y<rec.y+rec.height*2; y+= textRect.height + 10) { 
				g2.drawString(wtext[which], i, y);
				which++;
				if (which ==  wtext.length) {
					which = 0;
				}
			}
			
		}
		
		g2.rotate(-20, halfWidth, halfHeight);
	
	}
	
	private void renderCanvass(Graphics2D g2, Rectangle rec) {
		g2.clearRect(0, 0, dc.canvassHotSpotPanel.getWidth(), dc.canvassHotSpotPanel.getHeight());

		//clear all hotspots; then repopulate them later on
		dc.canvassHotSpotPanel.clearAllHotSpots();
		/**
		 * The watermark for trial versions
		 */
		if (Environment.getProductInstance().isFreeTrial() || Environment.getProductInstance().isTimedTrial()) {
			renderWatermark(g2, rec);
		}
		/*
		 * Render the background grid
		 */
		dc.backgroundGrid.renderVisualGrid(g2);
		
		List<DiagramCanvas.Layer> layers = new ArrayList<>();
		
		// The null entry adds a first pass ahead of dc's layers, so each grouping renders once per
		// entry; resetRendering is true only on that first pass.
		layers.add(null);
		layers.addAll(dc.getLayers());
		
		boolean resetRendering = true;
		
		for (int j=0; j<layers.size(); j++) {
			DiagramCanvas.Layer layer = layers.get(j);
			for (int i=0; i<dc.canvassObjectsGroupings.size(); i++) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) dc.canvassObjectsGroupings.get(i);
				List hotspots = cog.renderCanvassObjectGrouping(g2, rec, layer, resetRendering);
				
				dc.canvassHotSpotPanel.addHotSpot(hotspots);
				
			} // end of for (int i=0; i<dc.canvassObjectsGroupings.size(); i++)
			resetRendering = false;
		} // end of for (int j=0; j<layers.size(); j++)
		
		// Selection graphics come after all layers so they sit above every object, and the
		// selection box is drawn last.
		for (int i=0; i<dc.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) dc.canvassObjectsGroupings.get(i);
			
			ArrayList hotspots = cog.renderSelectionGraphics(g2, null);
			
			dc.canvassHotSpotPanel.addHotSpot(hotspots);
			
		} // end of for (int i=0; i<dc.canvassObjectsGroupings.size(); i++)
		
		
		dc.canvassHotSpotPanel.renderSelectionBox(g2);
		
		
	}

	/**
	 * @return Returns the onlyRenderInVisibleRect.
	 */
	public boolean isOnlyRenderInVisibleRect() {
		return onlyRenderInVisibleRect;
	}
	/**
	 * @param onlyRenderInVisibleRect The onlyRenderInVisibleRect to set.
	 */
	public void setOnlyRenderInVisibleRect(boolean onlyRenderInVisibleRect) {
		this.onlyRenderInVisibleRect = onlyRenderInVisibleRect;
	}
	
	@Override
	public void destroy() {
		
	}
	
}
