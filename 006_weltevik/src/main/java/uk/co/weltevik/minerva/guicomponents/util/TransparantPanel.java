/*
 * Paints a translucent colour wash over a panel. Its background component is made non-opaque.
 * After the normal painting, the whole panel area is filled with the chosen colour at the chosen
 * opacity, on top of any children. The defaults, white at opacity 1.0, cover the panel completely.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import uk.co.weltevik.minerva.util.Logger;

public class TransparantPanel extends GUIComponent {

	private Color colour = Color.white;
	private float opacity = 1.0f;

	public TransparantPanel(final Color colour, final float opacity) {
		// Runs the no-argument constructor first so jbInit has already run before the colour and
		// opacity are set.
		this();

		this.colour = colour;
		this.opacity = opacity;
	}

	public TransparantPanel() {
		try {
			jbInit();
		} catch(final Exception ex) {
			ex.printStackTrace(Logger.err());
		}
	}

	void jbInit() throws Exception {
		getBackgroundComponent().setOpaque(false);
	}

	/** Tells the widget to resize to the panel size */
	@Override
	public void resizeContents() {
		if(preResizeCodeProcessing()) {
		}
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);

		// A copy of the Graphics is used so the composite and colour changes do not carry over to
		// the caller's Graphics.
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final AlphaComposite ac
				= AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						opacity);
		g2.setComposite(ac);
		g2.setColor(colour);
		g2.fillRect(0, 0, getPanelWidth(), getPanelHeight());
		// Disposes the copy of the passed-in Graphics.
		g2.dispose();
	}

	public Color getColour() {
		return colour;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setColour(final Color colour) {
		this.colour = colour;
	}

	public void setOpacity(final float opacity) {
		this.opacity = opacity;
	}

}
