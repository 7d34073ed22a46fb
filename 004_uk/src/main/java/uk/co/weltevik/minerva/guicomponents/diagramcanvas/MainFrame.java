package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginGraph;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
 * <p>
 * Title: MainFrame.java
 * </p>
 * <p>
 * Description: Test for main frame of the Diagram Canvas program.
 * </p>
 */
public class MainFrame extends JFrame implements DiagramCanvassListener {

    JButton save = new JButton("Save as jpeg");
    DiagramCanvas canvas;
    JMenu menu = new JMenu("File");
    JMenuBar menuBar = new JMenuBar();
    JMenuItem saveMenuItem = new JMenuItem("Save to test.dco");
    JMenuItem loadMenuItem = new JMenuItem("Load from test.dco");

    /**
     * A demo frame that shows one line on a canvas and reloads a canvas from test.dco.
     */
    public MainFrame() {
        try {
            jbInit();

            // This loop prints 2000 pairs of a value and its output from
            // MathsHelper.removeRoundingError, stepping the value down by 10 each time.
            double temp = -4.00000002;
            for (int i = 0; i < 2000; i++) {
                double newtemp = MathsHelper.removeRoundingError(temp);
                System.out.println(temp + " \t " + newtemp);
                temp = newtemp;
                temp -= 10;
            }

            // The icon loads through PluginGraph's classpath; title_icon is not used after this.
            ImageIcon title_icon = new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));
            getContentPane().setLayout(new BorderLayout());
            setSize(new Dimension(600, 600));
            setTitle("Diagam Drawing Demo Application");
            // This lets processWindowEvent see window events, so that closing the window ends the
            // program.
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);

            canvas = new DiagramCanvas();
            canvas.addDiagramCanvassListener(this);
            canvas.getBackgroundComponent().setBackground(Color.white);
            canvas.getBackgroundComponent().setOpaque(true);

            CanvassLine cl = new CanvassLine(new Line2D.Double(10, 10, 300, 300));
            canvas.addCanvassObject(cl);
            getContentPane().add(save, BorderLayout.NORTH);
            getContentPane().add(canvas, BorderLayout.CENTER);
            // The canvas is sized only after it has been added to the content pane.
            canvas.resizeContents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        //add mouse events for when the save button is clicked
        save.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                save_mouseClicked(e);
            }
        });

        menuBar.add(menu);
        menu.add(saveMenuItem);
        menu.add(loadMenuItem);
        this.setJMenuBar(menuBar);

        // The save menu item has an empty handler, so choosing it does nothing.
        saveMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
            }
        });

        loadMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                load();
            }
        });
    }

    /**
     * The old canvas is removed before the new one is loaded. If loading fails, the frame is left
     * with no canvas.
     */
    private void load() {
        try {
            // Loading starts from an empty list. The old canvas is removed only after loading
            // succeeds, so a failed load keeps it.
            DiagramCanvas loaded = DCFileHandler.getInstance().loadDCOFile("test.dco", new ArrayList());
            this.getContentPane().remove(canvas);
            canvas = loaded;
            // The new canvas needs the listener and white background set again, because they
            // belonged to the old canvas object.
            canvas.addDiagramCanvassListener(this);
            canvas.getBackgroundComponent().setBackground(Color.white);
            canvas.getBackgroundComponent().setOpaque(true);
            this.getContentPane().add(canvas, BorderLayout.CENTER);
            canvas.resizeContents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The frame is clipped to the screen size before centring, so the computed location is never
     * negative.
     */
    public void centre() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            System.exit(0);
        }
    }

    /**
     * Despite the button's text, clicking it scales each grouping at 1.0 and then centres the
     * diagram; nothing is saved as an image.
     */
    void save_mouseClicked(MouseEvent e) {

        java.util.List cos = canvas.getCanvassObjectGroupings();
        for (int i = 0; i < cos.size(); i++) {
            CanvassObjectGrouping co = (CanvassObjectGrouping) cos.get(i);

            canvas.scaleObjectGroupingToDiagramSize(1.0, 1.0, co, true);
        }
        canvas.centerDiagram();
    }

    /**
     * Sent when the user makes a selection of a CanvassObject.
     * 
     * @param dc The DiagramCanvassEvent.
     * @param listOfSelectedCanvassGroupingObjects A list of selected CanvassObjectGroupings.
     * @param co2 CanvassObject that the user selected.
     * @param e The mouse event.
     */
    public void canvassObjectsSelected(DiagramCanvassEvent dc, java.util.List listOfSelectedCanvassGroupingObjects,
            CanvassObject co2, MouseEvent e) {
        // co2 is null when the click hit no CanvassObject.
        if (co2 == null) {
            System.out.println("Canvass Object not located");
        } else {
            System.out.println(co2.getShape().getBounds().getWidth() + "/" + co2.getShape().getBounds().getHeight());
        }
    }

    /**
     * Sent after pasting has occured.
     * 
     * @param dce The DiagramCanvassEvent.
     * @param map The map that relates old ID to new ID.
     * @param listOfPastedGroupings List of pasted CanvassObjectGroupings.
     * @param ccbi Object that identifies what has been pasted..
     */
    public void pasteOccured(DiagramCanvassEvent dce, Map map, java.util.List listOfPastedGroupings,
            CanvassClipboard.ClipboardItem ccbi) {
    }

    /**
     * Sent when a menu item has been selected.
     * 
     * @param dce The DiagramCanvassEvent
     * @param clickedItem The menu item selected.
     * @param selCOs The selected CanvassObjects.
     * @param co The CanvassObject.
     */
    public void menuItemSelected(DiagramCanvassEvent dce, JMenuItem clickedItem, java.util.List selCOs, CanvassObject co) {
    }

    /**
     * Sent when a CanvassLine has been auto anchoured.
     * 
     * @param dce The DiagramCanvassEvent.
     * @param cl The CanvassLine that has been auto anchoured.
     * @param startOfline True if the start of the CanvassLine has been auto anchoured.
     * @param endOfLine True if the end of the CanvassLine has been auto anchoured.
     * @param targetCO The Canvass Object that the CanvassLine has been anchoured to.
     * @param previousCO The Canvass Object that the CanvassLine was previously anchoured to.
     */
    public void canvassLineAutoAnchoured(DiagramCanvassEvent dce, CanvassLine cl, boolean startOfline, boolean endOfLine,
            CanvassObject targetCO, CanvassObject previousCO) {
    }

    /**
     * Sent when a CanvassObject or CanvassObjectGrouping has been deleted.
     * 
     * @param dce The DiagramCanvassEvent.
     * @param deletedCanvassOjects The list of deleted CanvassObjects.
     */
    public void canvassObjectDeleted(DiagramCanvassEvent dce, java.util.List deletedCanvassOjects) {
    }

    /**
     * Sent when a CanvassObject's properties dialog is about to displayed.
     * 
     * @param dce The DiagramCanvassEvent about to be sent.
     * @param dialog The GenericDialogGC that handles the properties of the CanvassObject.
     * @param selCOs The selected CanvassObjects.
     */
    public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog, java.util.List selCOs) {
    }

    /**
     * A pop up menu has been opened.
     */
    public void popupMenuOpened(DiagramCanvassEvent dce, JPopupMenu menu, java.util.List selCOs, CanvassObject co) {
    }

    /**
     * A key has been pressed. This event can be consumed to stop the key being handled.
     */
    public void keyPressed(DiagramCanvassEvent dce, KeyEvent ke, java.util.List selCOs, boolean controlDown) {
    }

    /**
     * A canvass objects properties dialog has been closed. If the dialog is still open the event should be consumed.
     */
    public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent dce, GenericDialogGC gd, java.util.List selCOs) {
    }

    public void pasteAboutToOccur(DiagramCanvassEvent dce, DiagramCanvas srcDC, CanvassClipboard.ClipboardItem ccbi) {
    }
}
