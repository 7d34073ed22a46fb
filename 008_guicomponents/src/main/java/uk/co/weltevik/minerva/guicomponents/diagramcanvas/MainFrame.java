/*
 * Demo window that shows a DiagramCanvas holding one diagonal line from (10,10) to (300,300) and
 * listens to its events. A button scales each object grouping and centres the diagram, and the
 * File menu's load item replaces the canvas with one read from test.dco. At start-up it prints a
 * column of rounded numbers, and it exits the JVM when the window closes. Among the listener
 * methods, only canvassObjectsSelected does anything: it prints the size of the selected object.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

public class MainFrame extends JFrame implements DiagramCanvassListener {
  /**
   * Despite its label, clicking this runs save_mouseClicked, which rescales the groupings and
   * centres the diagram.
   */
  JButton save = new JButton("Save as jpeg");
  DiagramCanvas canvas;

  JMenu menu = new JMenu("File");
  JMenuBar menuBar = new JMenuBar();
  JMenuItem saveMenuItem = new JMenuItem("Save to test.dco");
  JMenuItem loadMenuItem = new JMenuItem("Load from test.dco");


  public MainFrame() {
    try {
      jbInit();

      // Starting at -4.00000002, prints 2000 pairs of a value and its
      // MathsHelper.removeRoundingError result. Each step feeds that result minus 10 into the next
      // one.
      double temp=-4.00000002;
      for (int i =0;i<2000;i++){
        double newtemp = MathsHelper.removeRoundingError(temp);
        Environment.out().println(temp+" \t "+newtemp); temp =newtemp;

        temp =temp-10;
      }

      new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));

      this.getContentPane().setLayout(new BorderLayout());
      this.setSize(new Dimension(600, 600));
      this.setTitle("Diagam Drawing Demo Application");

      // Ensures window events reach processWindowEvent, which exits on close.
      this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      canvas = new DiagramCanvas();
      canvas.addDiagramCanvassListener(this);
      canvas.getBackgroundComponent().setBackground(Color.white);
      canvas.getBackgroundComponent().setOpaque(true);
      //This test code makes a canvass line in the top left corner
       CanvassLine cl = new CanvassLine(new Line2D.Double(10, 10, 300, 300));

      canvas.addCanvassObject(cl);


      this.getContentPane().add(save, BorderLayout.NORTH);
      this.getContentPane().add(canvas, BorderLayout.CENTER);

      canvas.resizeContents();
    }
    catch (Exception e) {
      e.printStackTrace(Environment.err());
    }
  }

  private void jbInit() throws Exception {
    // A MouseListener rather than an ActionListener, so only a mouse click triggers it; activating
    // the button from the keyboard does not.
    save.addMouseListener(new java.awt.event.MouseAdapter() {

      public void mouseClicked(MouseEvent e) {
        save_mouseClicked(e);
      }
    });
    menuBar.add(menu);
    menu.add(saveMenuItem);
    menu.add(loadMenuItem);
    this.setJMenuBar(menuBar);
    saveMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      }
    });
    loadMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
       load();
      }
    });
  }

  /**
   * Passes a new empty list to loadDCOFile. The replacement canvas is a new instance, so the
   * listener, white background and opacity set in the constructor are applied to it again before
   * it is added.
   */
  private void load() {
      try{
      // The old canvas is removed only after loading succeeds; if the load throws, the frame keeps
      // the old canvas.

      DiagramCanvas loaded = DCFileHandler.getInstance().loadDCOFile("test.dco",new ArrayList());
      this.getContentPane().remove(canvas);
      canvas = loaded;
          canvas.addDiagramCanvassListener(this);
          canvas.getBackgroundComponent().setBackground(Color.white);
          canvas.getBackgroundComponent().setOpaque(true);
          this.getContentPane().add(canvas, BorderLayout.CENTER);

      canvas.resizeContents();
      } catch (Exception ex){

        ex.printStackTrace(Environment.err());
      }
  }

  /**
   * Frame size is clamped to the screen so the offsets never go negative; a 600x600 frame on a
   * 1920x1080 screen lands at (660,240).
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
    this.setLocation( (screenSize.width - frameSize.width) / 2,
                     (screenSize.height - frameSize.height) / 2);
  }


  /**
   * super handles the event first; WINDOW_CLOSING then ends the whole JVM, not just this frame.
   */
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  /**
   * Every element of getCanvassObjectGroupings must be a CanvassObjectGrouping for the cast. Each
   * one is passed to scaleObjectGroupingToDiagramSize with factors 1,1 and true, and the diagram
   * is centred once after the loop.
   */
  void save_mouseClicked(MouseEvent e) {

    List cos = canvas.getCanvassObjectGroupings();
    for (int i = 0;i<cos.size();i++){
      CanvassObjectGrouping co = (CanvassObjectGrouping)cos.get(i);
      canvas.scaleObjectGroupingToDiagramSize(1,1,co,true);
    }
    canvas.centerDiagram();

  }

@Override
	public void canvassObjectsSelected(DiagramCanvassEvent dc,
			List listOfSelectedCanvassGroupingObjects, CanvassObject co2,
			MouseEvent e) {
		// A null co2 prints a not-located message; otherwise the width and height of its integer
		// bounding box are printed.
		if (co2==null) Environment.out().println("Canvass Object not located"); else
        Environment.out().println(co2.getShape().getBounds().getWidth()+"/"+co2.getShape().getBounds().getHeight());

	}
/**
 * This and the remaining callbacks have empty bodies and exist only because the interface requires
 * all of them.
 */
@Override
	public void canvassLineAutoAnchoured(DiagramCanvassEvent dc, CanvassLine line,
			boolean atStart, boolean atEnd, CanvassObject newCO,
			CanvassObject oldCO) {

	}
@Override
	public void canvassObjectDeleted(DiagramCanvassEvent dc,
			List deletedCanvassOjects) {

	}
@Override
	public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent d,GenericDialogGC dialog, List selCOs) {

	}
@Override
	public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent d,GenericDialogGC gd, List selCOs) {

	}
@Override
	public void popupMenuOpened(DiagramCanvassEvent d,
			JPopupMenu popupMenu, List listOfCanvassObjectGroupings,
			CanvassObject co) {

	}
@Override
	public void menuItemSelected(DiagramCanvassEvent d,
			JMenuItem menuItem, List listOfCanvassObjectGroupings,
			CanvassObject co) {

	}
@Override
	public void pasteOccured(DiagramCanvassEvent d, Map map,
			List pastedObjects, CanvassClipboard.ClipboardItem ccbi) {

	}
@Override
	public void pasteAboutToOccur(DiagramCanvassEvent d,
			DiagramCanvas srcDC, CanvassClipboard.ClipboardItem ccbi) {

	}
@Override
	public void keyPressed(DiagramCanvassEvent d, KeyEvent ke,
			List selCOs, boolean controlDown) {

	}

}
