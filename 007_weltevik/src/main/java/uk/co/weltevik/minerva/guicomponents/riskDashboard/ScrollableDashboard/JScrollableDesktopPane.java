/*
 * Shows internal frames on a desktop that sits in a scroll pane, with a toolbar of one toggle
 * button per frame and a Window menu that is added to the given menu bar. The desktop reports its
 * preferred size as the far edge of its frames, so the scroll bars grow and shrink as frames move,
 * resize or close. Adding a frame places it, puts its button in the bar and in a shared button
 * group, and hooks listeners that revalidate the desktop and remove the button again on close.
 * Cascade and Tile rearrange whatever frames the desktop holds at that moment.
 */
package uk.co.weltevik.minerva.guicomponents.riskDashboard.ScrollableDashboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ButtonGroup;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A desktop whose area grows to hold its frames and scrolls, with a bar of one toggle button per
 * frame, and a Window menu (added to the given menu bar) to cascade or tile the frames.
 */
public class JScrollableDesktopPane extends JPanel {

    private static final int CASCADE_STEP = 25;

    private final JDesktopPane desktop = new JDesktopPane() {
        @Override
        public Dimension getPreferredSize() {
            // The union starts from an empty rectangle at (0,0), so the origin is always inside
            // the area. For example, frames at (0,0,300,200) and (400,100,200,300) give
            // (0,0,600,400), a preferred size of 600 by 400; with no frames the size is 0 by 0.
            Rectangle area = new Rectangle();
            for (JInternalFrame frame : getAllFrames()) area = area.union(frame.getBounds());
            return new Dimension(area.x + area.width, area.y + area.height);
        }
    };
    private final JToolBar buttonBar = new JToolBar();
    private final ButtonGroup buttonGroup = new ButtonGroup();

    public JScrollableDesktopPane(JMenuBar menuBar) {
        super(new BorderLayout());
        buttonBar.setFloatable(false);
        add(buttonBar, BorderLayout.NORTH);
        add(new JScrollPane(desktop), BorderLayout.CENTER);
        JMenu windowMenu = new JMenu("Window");
        JMenuItem cascade = new JMenuItem("Cascade");
        cascade.addActionListener(e -> cascade());
        windowMenu.add(cascade);
        JMenuItem tile = new JMenuItem("Tile");
        tile.addActionListener(e -> tile());
        windowMenu.add(tile);
        menuBar.add(windowMenu);
    }

    /** Adds the frame at the next cascade position. */
    public void add(BaseInternalFrame frame) {
        // Each added frame is offset one step further than the last; with three frames already
        // present, the next one goes to (75,75).
        int n = desktop.getAllFrames().length;
        add(frame, n * CASCADE_STEP, n * CASCADE_STEP);
    }

    /** Adds the frame at the given position, with its button on the bar. */
    public void add(final BaseInternalFrame frame, int x, int y) {
        frame.setLocation(x, y);
        desktop.add(frame);
        buttonBar.add(frame.getAssociatedButton());
        // Putting every button in one group keeps at most one of them selected, so the bar marks
        // the active frame.
        buttonGroup.add(frame.getAssociatedButton());
        // A moved or resized frame changes the union of bounds, and revalidating makes the scroll
        // pane ask for the new preferred size.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                desktop.revalidate();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                desktop.revalidate();
            }
        });
        // On close the button leaves the group and the bar; the bar is repainted so the gap
        // disappears, and the desktop shrinks its scroll area.
        frame.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                buttonGroup.remove(frame.getAssociatedButton());
                buttonBar.remove(frame.getAssociatedButton());
                buttonBar.repaint();
                desktop.revalidate();
            }
        });
        // Clicking the button runs the frame's own action, which deiconifies it, selects it and
        // brings it to the front.
        frame.getAssociatedButton().doClick();
        revalidate();
    }

    private void cascade() {
        JInternalFrame[] frames = desktop.getAllFrames();
        // The index is reversed: with three frames, frames[2] goes to (0,0), frames[1] to (25,25)
        // and frames[0] to (50,50).
        for (int i = 0; i < frames.length; i++) frames[frames.length - 1 - i].setLocation(i * CASCADE_STEP, i * CASCADE_STEP);
    }

    /** Lays the frames out in a grid filling the visible area. */
    private void tile() {
        JInternalFrame[] frames = desktop.getAllFrames();
        // With no frames the column count would be 0, and the row calculation below would divide
        // by zero.
        if (frames.length == 0) return;
        // Uses the smallest square grid that fits the frames, then only as many rows as are
        // needed. For 5 frames there are 3 columns and 2 rows, and frame 4 lands in column 1 of
        // row 1.
        int columns = (int) Math.ceil(Math.sqrt(frames.length));
        int rows = (frames.length + columns - 1) / columns;
        // Tiles only the part of the desktop now in view, not the whole scrolled area; integer
        // division may leave a few pixels unused at the right and bottom.
        Rectangle view = desktop.getVisibleRect();
        int width = view.width / columns, height = view.height / rows;
        for (int i = 0; i < frames.length; i++) frames[i].setBounds((i % columns) * width, (i / columns) * height, width, height);
    }
}
