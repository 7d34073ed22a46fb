package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Color;
import java.awt.Graphics;

/**
 * This is a GUIComponent, (a JPanel),  which has the abitlity to be see through. The opacity is defines 0-1.
 *
 */
public class TransparantPanel extends GUIComponent {

    private Color colour = Color.white;
    private float opacity = 1.0f;

    public TransparantPanel(Color colour, float opacity) {
        this();
        this.colour = colour;
        this.opacity = opacity;
    }

    public TransparantPanel() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        // The background is made non-opaque so the translucent fill in paint shows what lies
        // beneath.
        this.getBackgroundComponent().setOpaque(false);
    }

    public void resizeContents() {
        if (preResizeCodeProcessing()) {
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

        java.awt.AlphaComposite ac =
                java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, opacity);
        g2.setComposite(ac);
        g2.setColor(colour);
        // The fill is drawn after super.paint, so it tints over the children too.
        g2.fillRect(0, 0, this.getPanelWidth(), this.getPanelHeight());
        // Disposes the copy of the Graphics passed in by Swing.
        g2.dispose();
    }

    /**
     * getColour
     *
     * @return Color
     */
    public Color getColour() {
        return colour;
    }

    /**
     * getOpacity
     *
     * @return float
     */
    public float getOpacity() {
        return opacity;
    }

    /**
     * setColour
     *
     * @param Colour Color
     */
    public void setColour(Color Colour) {
        this.colour = Colour;
    }

    /**
     * setOpacity
     *
     * @param Opacity float
     */
    public void setOpacity(float Opacity) {
        this.opacity = Opacity;
    }


}
