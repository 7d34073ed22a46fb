package uk.co.weltevik.minerva.guicomponents.riskDashboard.ScrollableDashboard;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JToggleButton;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * An internal frame of the scrollable desktop, with the toggle button that stands for it on the
 * desktop's bar: pressing the button brings the frame forward, and activating the frame selects
 * the button.
 */
public class BaseInternalFrame extends JInternalFrame {

    private final JToggleButton associatedButton = new JToggleButton();

    public BaseInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable) {
        super(title, resizable, closable, maximizable, iconifiable);
        associatedButton.setToolTipText(title);
        associatedButton.addActionListener(e -> {
            try {
                // The frame is de-iconified before it is selected, so the button also restores an
                // iconified frame.
                setIcon(false);
                setSelected(true);
            } catch (PropertyVetoException ex) {
                // the frame refused; it stays as it is
            }
            // The frame is moved to the front even when a veto left its state unchanged.
            moveToFront();
        });
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameActivated(InternalFrameEvent e) {
                // Only activation selects the button. When the button is in a ButtonGroup, this
                // deselects the other frames' buttons.
                associatedButton.setSelected(true);
            }
        });
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // Keeps the button's tooltip in step with the title.
        associatedButton.setToolTipText(title);
    }

    public JToggleButton getAssociatedButton() {
        return associatedButton;
    }
}
