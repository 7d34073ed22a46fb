package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A page of the risk report designer: a panel with a title, shown by the dialog that holds it,
 * and the borders and layout the pages share.
 */
public class RiskReportGUIPanel extends JPanel {

    /** The font of the pages' section titles. */
    protected Font boldFont = new Font("", Font.BOLD, 12);

    /**
     * Null until the page sets it; the dialog takes it as its title when the page is shown.
     */
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** A titled border with a line along its top only. */
    protected Border createPartialLineBorder(String title) {
        // The inner empty border pads the content by 5 pixels on each side inside the top title
        // line.
        return BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialLineBorder(Color.GRAY, 1, PartialSide.NORTH), title,
                JideTitledBorder.LEADING, JideTitledBorder.ABOVE_TOP), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /** A layout stacking the container's components from top to bottom. */
    protected JideBoxLayout getBoxLayoutPageAxis(Container container) {
        // Stacks the components vertically with a 10-pixel gap between them.
        return new JideBoxLayout(container, JideBoxLayout.PAGE_AXIS, 10);
    }
}
