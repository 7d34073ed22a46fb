/*
 * Callback contract through which a DiagramCanvas reports selection, automatic line anchoring,
 * deletion, property dialogs, popup menus, paste and key presses. A listener is registered with
 * addDiagramCanvassListener and must implement all ten methods, as MainFrame does, mostly with
 * empty bodies. Every call gets a DiagramCanvassEvent wrapping the canvas, then the objects
 * involved, with lists passed as raw Lists.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;

public interface DiagramCanvassListener extends EventListener {

  /**
   * MainFrame's implementation treats co2 as possibly null.
   */
  public void canvassObjectsSelected(DiagramCanvassEvent dc,List listOfSelectedCanvassGroupingObjects, CanvassObject co2,MouseEvent e);
  public void canvassLineAutoAnchoured(DiagramCanvassEvent dc,CanvassLine line, boolean atStart, boolean atEnd,CanvassObject newCO, CanvassObject oldCO);
  public void canvassObjectDeleted(DiagramCanvassEvent dc,List deletedCanvassOjects);
  public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent d,GenericDialogGC dialog, List selCOs);
  public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent d,GenericDialogGC gd,List selCOs);
  public void popupMenuOpened(DiagramCanvassEvent d, JPopupMenu popupMenu, List listOfCanvassObjectGroupings, CanvassObject co);
  public void menuItemSelected(DiagramCanvassEvent d, JMenuItem menuItem, List listOfCanvassObjectGroupings, CanvassObject co);
  public void pasteOccured(DiagramCanvassEvent d, Map srcDcToTrgtDCObjMap, List pastedGroups, CanvassClipboard.ClipboardItem ccbi);
  public void pasteAboutToOccur(DiagramCanvassEvent d, DiagramCanvas srcDC, CanvassClipboard.ClipboardItem ccbi);
  public void keyPressed(DiagramCanvassEvent dce, KeyEvent ke, List selCOs,boolean controlDown);

}
