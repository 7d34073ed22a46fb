package uk.co.weltevik.minerva.guicomponents.monitors;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 *  Abstract class for components which monitor the probabilities etc. associated
 *  with a BN node.
 */
public abstract class MonitorGCInterface
    extends GUIComponent
    implements DiagramCanvassListener
{
  /** a constant which indicates to which location this monitor should be
   * docked */
  public static final int DOCKLOACTION_MONITORPANEL = 0;
  /** a constant which indicates to which location this monitor should be
   * docked */
  public static final int DOCKLOACTION_OWN_WINDOW = 1;
  /** a constant which indicates to which location this monitor should be
   * docked */
  public static final int DOCKLOACTION_GRAPHVIEW = 2;

  /** a constant which indicates to which location this monitor should be
   * docked */
  public static final int DOCKLOCATION_TOP_OF_MONITORPANEL = 3;
  
  /** a constant which indicates to which location this monitor should be
   * docked */
  public static final int DOCKLOACTION_OWN_WINDOW_SUMMARY_SHOWN = 4;


  /** a field storing the docked location */
  private int dockLocation = 0;

  /** a boolean which is set to true if the monitor graph is linked to the
   * panel from which it was first created; false when it has been moved
   * into its own window */
  private boolean coupledToParent = true;

  /** a component from which the monitor is disconnected */
  private JComponent decoupledFromComponent = null;

  /** a container if the monitor is in a frame */
  private Frame decoupledContainer = null;

  /** the name of the monitor graph */
  protected String monitorName = "Unconnected Probability Graph";

  /** if this monitor is selected */
  boolean isSelected = false;
  
  /** the objects of the extendedBNs/extendedNodes being monitored */
  private List monitorDataItems = new ArrayList();

  /** a list holding the MarginalDataItemLists controlled by this monitor */
  private List marginalDataItemLists = new ArrayList();
  
  /** a constant for monitors that indicates how many states a monitor can 
   * hold before only showing some statistics */
  protected static final int maxStatesBeforeShowJustStats = 8;

  /**
   * Shared by every monitor; loaded once as a resource beside this class and used as the icon of
   * each decoupled monitor window.
   */
  static ImageIcon monitorIcon =
      new ImageIcon(MonitorGCInterface.class.getResource(
      "images/monitorIcon.jpg"));

  /**
   * One generator per monitor, so listeners registered here hear only this monitor's events.
   */
  private MonitorGCEventGenerator eventGenerator =
      new MonitorGCEventGenerator();

  /**
   * Creates a new MonitorGCInterface object.
   */
  public MonitorGCInterface()
  {
  }

  /**
   * Asks this MonitorGC to show a given MarginalDataItemList.  Each
   * MonitorPointGC may show more than one MarginalDataItemList, but should
   * only show one MarginalDataItem per MarginalDataItemList.  A
   * MarginalDataItem is probability data for a single node in a BN.
   * @param mdil a MarginalDataItemList held by this MonitorGC
   */
  public void addMarginalDataItemList(MarginalDataItemList mdil)
  {
	  // Nothing stops the same list being added twice; the contains and getAll methods would then
	  // see it twice.
	  marginalDataItemLists.add(mdil);
  }
  
  /**
   * An abstract method that all MonitorGCInterfaces must implement so that they
   * reset their size without anything changing.
   */
  abstract public void resizeContents();


  /**
   * @return the list of marginal item data lists being monitored
   */
  public List getMarginalDataItemLists()
  {
	    // Returns the live list, so changes made by the caller change what this monitor holds.
	    return marginalDataItemLists;
  }

  /**
   * Sets whether this monitor is selected
   * @param isSelected if this monitor is selected
   */
  public void setIsSelected(boolean isSelected)
  {
    this.isSelected = isSelected;
  }

  /**
   * @return if this monitor is selected
   */
  public boolean getIsSelected()
  {
    return isSelected;
  }

  /**
   * @param exNode an ExtendedNode
   * @return true if this monitor has this ExtendedNode defined in a
   * MarginalDataItemList
   */
  public boolean containsExtendedNode(ExtendedNode exNode)
  {
	  for(int i = 0; i < marginalDataItemLists.size(); i++)
	    {
	      MarginalDataItemList mdil =
	          (MarginalDataItemList) marginalDataItemLists.get(i);
	      // Calls equals on exNode, so a null exNode throws unless the list is empty; a list whose
	      // node is null simply fails to match.
	      if (exNode.equals(mdil.getExNode()))
	      {
	        return true;
	      }
	  }
    return false;
  }
  
  /**
   * @param exBN an ExtendedBN
   * @return true if this monitor has this ExtendedBN defined in a
   * MarginalDataItemList
   */
  public boolean containsExtendedBN(ExtendedBN exBN)
  {
	    for (int i = 0; i < marginalDataItemLists.size(); i++)
	    {
	      MarginalDataItemList mdil =
	          (MarginalDataItemList) marginalDataItemLists.get(i);
	      // As for nodes, a null exBN throws only when at least one list is held.
	      if (exBN.equals(mdil.getExBN()))
	      {
	        return true;
	      }
	    }
    return false;
  }
  
  
  /**
   * @return a list of extendedBNs associated with marginalDataItems within
   * MarginalDataItemLists in this monitor
   */
  public List getAllExtendedBNs()
  {
	    List returnValue = new ArrayList();
	    for (int i = 0; i < marginalDataItemLists.size(); i++)
	    {
	      MarginalDataItemList mdil =
	          (MarginalDataItemList) marginalDataItemLists.get(i);
	      // One entry per list with no duplicate removal, so two lists on the same BN give that BN
	      // twice.
	      returnValue.add(mdil.getExBN());
	    }
    return returnValue;
  }
  
  /**
   * destroys the MonitorGCInterface.
   */
  public void destroy()
  {
    // The frame exists only while decoupled, and it must be disposed here or the window outlives
    // the monitor.
    if(!coupledToParent)
    	decoupledContainer.dispose();
    super.destroy();
  }

  /**
   * @return  the name of the monitor graph
   */
  public String getMonitorName()
  {
    return monitorName;
  }

  /**
   * @param monitorName the name of the monitor graph
   */
  public void setMonitorName(String monitorName)
  {
    this.monitorName = monitorName;
  }

  /**
   * @return If the monitor graph is linked to the panel from which it was
   * first created.
   */
  public boolean isCoupledToParent()
  {
    return coupledToParent;
  }

  /**
   *
   * @param coupledToParent If the monitor graph is linked to the panel from
   * which it was first created. Changing this moves the monitor into its own
   * window or back into its original panel.
   */
  public void setCoupledToParent(boolean coupledToParent)
  {
    // Only an actual change acts, so setting the current value again never creates a second frame
    // or disposes one twice.
    if(coupledToParent != this.coupledToParent)
    {
      this.coupledToParent = coupledToParent;
      // The field is set before the move, so code run during the move already sees the new state.
      if(this.coupledToParent)
        reCoupleToParent();
      else
    	decoupleFromParent();
    }
  }

  /**
   * a method to move the monitorPointGC from the graph panel to its own window
   */
  private void decoupleFromParent()
  {
    // Expects the monitor to sit in a JComponent; the parent is kept so reCoupleToParent can put
    // it back in the same place.
    decoupledFromComponent = (JComponent) this.getParent();
    decoupledFromComponent.remove(this);
    // Fired after removal, so listeners resize to the layout without this monitor.
    fireResizeRequiredEvent(this);
    decoupledFromComponent.repaint();

    MonitorFrame monitorFrame = new MonitorFrame(this);

    BorderLayout bl = new BorderLayout();
    monitorFrame.getContentPane().setLayout(bl);
    monitorFrame.setIconImage(monitorIcon.getImage());
    monitorFrame.setTitle(getMonitorName());
    // Adding the monitor to the frame also takes it out of any old container, so it must already
    // have been removed from the old parent.
    monitorFrame.getContentPane().add(this, BorderLayout.CENTER);
    decoupledContainer = monitorFrame;
    // A fixed 300 by 300 start size, whatever the monitor's size in the panel.
    monitorFrame.setSize(300, 300);
    monitorFrame.show();
  }



  /**
   * a method to re-couple the monitor back into the component it was
   * decoupled from
   */
  private void reCoupleToParent()
  {
    // If the monitor was never decoupled there is nowhere to go back to, and nothing happens.
    if(decoupledFromComponent != null)
    {
      // Added back at the end of the old parent, not at its old position.
      decoupledFromComponent.add(this);
      fireResizeRequiredEvent(this);
      decoupledFromComponent.repaint();
      // Disposed after the monitor is re-added; the reference is kept, so a later destroy while
      // coupled will not dispose it again.
      decoupledContainer.dispose();
    }
  }


  /**
   * Adds a a MonitorGCListener.
   *
   * @param  mgcl a MonitorGCListener
   */
  public void addMonitorGCListener(MonitorGCListener mgcl)
  {
    eventGenerator.addMonitorGCListener(mgcl);
  }

  /**
   * Removes a a MonitorGCListener.
   *
   * @param  mgcl a MonitorGCListener
   */
  public void removeMonitorGCListener(MonitorGCListener mgcl)
  {
    eventGenerator.removeMonitorGCListener(mgcl);
  }

  /**
   * Called by a monitorPointGC window if the decoupled window has been
   * destroyed so that the monitorPointGC can be deleted without error
   * @param mgci the MonitorPointGC that has just be destroyed
   */
  public void fireDecoupledMonitorDestroyed(MonitorGCInterface mgci)
  {
	    eventGenerator.fireDecoupledMonitorDestroyed(mgci);
	}

  /**
   * Requests that a monitor be moved to a new dock location
   * @param mgci the monitor to be moved
   * @param newDockLocation the requested dock location
   */
	public void fireDockLocationChangeRequest(MonitorGCInterface mgci,
			int newDockLocation)
	{
		eventGenerator.fireDockLocationChangeRequest(mgci, newDockLocation);
	}
	
	public void fireCanvassRefreshRequired(MonitorGCInterface mgci)
	{
		// Sends this monitor as the event source and ignores mgci.
		eventGenerator.fireCanvassRefreshRequired(this);
	}
	
	/**
	 * A class to fire monitor events to the registered listeners
	 */
	 private class MonitorGCEventGenerator
	  {
	    /**
	     * Guarded by this generator's lock; firing works on a copy so listeners may add or remove
	     * others during a callback.
	     */
	    ArrayList monitorGCListeners = new ArrayList();

	    synchronized void addMonitorGCListener(MonitorGCListener mgcl)
	    {
	      // Refuses duplicates, so a listener gets each event once however often it is added.
	      if (monitorGCListeners.contains(mgcl))
	      {
	        return;
	      }
	      monitorGCListeners.add(mgcl);
	    }

	    synchronized void removeMonitorGCListener(MonitorGCListener mgcl)
	    {
	    	monitorGCListeners.remove(mgcl);
	    }

	    void fireDecoupledMonitorDestroyed(MonitorGCInterface mgi)
	    {
	      ArrayList copyMonitorGCListeners;
	      synchronized (this)
	      {
	        copyMonitorGCListeners = (ArrayList) monitorGCListeners.clone();
	      }

	      int size = copyMonitorGCListeners.size();
	      // With no listeners no event object is created.
	      if (size == 0)
	      {
	        return;
	      }
	      
	      MonitorGCEvent mgce = new MonitorGCEvent(mgi);
	      for (int i = 0; i < size; i++)
	      {
	        MonitorGCListener listener =
	          (MonitorGCListener) copyMonitorGCListeners.get(i);
	        listener.decoupledMonitorDestroyed(mgce);
	      }
	    }
	    
	    void fireCanvassRefreshRequired(MonitorGCInterface mgi)
	    {
	      ArrayList copyMonitorGCListeners;
	      synchronized (this)
	      {
	        copyMonitorGCListeners = (ArrayList) monitorGCListeners.clone();
	      }

	      int size = copyMonitorGCListeners.size();
	      if (size == 0)
	      {
	        return;
	      }
	      
	      MonitorGCEvent mgce = new MonitorGCEvent(mgi);
	      for (int i = 0; i < size; i++)
	      {
	        MonitorGCListener listener =
	          (MonitorGCListener) copyMonitorGCListeners.get(i);
	        listener.canvassRefreshRequired(mgce);
	      }
	    }

	    void fireDockLocationChangeRequest(MonitorGCInterface mgi,
	    		int newDockLocation)
	    {
	      ArrayList copyMonitorGCListeners;
	      synchronized (this)
	      {
	        copyMonitorGCListeners = (ArrayList) monitorGCListeners.clone();
	      }

	      int size = copyMonitorGCListeners.size();
	      if (size == 0)
	      {
	        return;
	      }
	      
	      MonitorGCEvent mgce = new MonitorGCEvent(mgi);
	      for (int i = 0; i < size; i++)
	      {
	        MonitorGCListener listener =
	          (MonitorGCListener) copyMonitorGCListeners.get(i);
	        listener.dockLocationChangeRequest(mgce, newDockLocation);
	      }
	    }
	    

	  }

/**
 * @return the dockLocation of this monitor
 */
public int getDockLocation()
{
	// One of the DOCKLOACTION_ or DOCKLOCATION_ constants, 0 to 4; the value set is not checked.
	return dockLocation;
}

/**
 * @param dockLocation the dockLocation of this monitor
 */
public void setDockLocation(int dockLocation)
{
	this.dockLocation = dockLocation;
	// Every set fires a resize, even when the location is unchanged.
	fireResizeRequiredEvent(this);
}

/**
 * @return the decoupledContainer
 */
public Frame getDecoupledContainer()
{
	return decoupledContainer;
}

/**
 * @param decoupledContainer the decoupledContainer to set
 */
public void setDecoupledContainer(Frame decoupledContainer)
{
	this.decoupledContainer = decoupledContainer;
}

/**
 *
 * A class to extend JFrame and handle the case where a monitor frame is closed.
 */
private class MonitorFrame
    extends JFrame
{
  /** the monitor shown in this frame */
  MonitorGCInterface mgci = null;

  public MonitorFrame(MonitorGCInterface mgci)
  {
    this.mgci = mgci;
    // Closing from the title bar runs closeWindow, so listeners learn that the window, and the
    // monitor in it, has gone.
    super.addWindowListener(new WindowAdapter()
                            {
                              public void windowClosing(WindowEvent evt)
                              {
                                closeWindow();
                              }
                            });

  }

  public void closeWindow()
  {
    super.setVisible(false);
    super.dispose();
    // Fired after disposal so listeners can drop the monitor; coupledToParent stays false.
    MonitorGCInterface.this.fireDecoupledMonitorDestroyed(mgci);
  }
}

}
