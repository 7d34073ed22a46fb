package uk.co.weltevik.minerva.guicomponents.monitors;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Base class for monitor graphs, which can be docked in the monitor panel
 * or floated in their own window.
 */
public abstract class MonitorGCInterface extends GUIComponent implements DiagramCanvassListener
 {     
   /**
    * Dock location codes 0 to 4; setDockLocation stores any int without checking it against these.
    */
   public static final int DOCKLOACTION_MONITORPANEL = 0; 
   public static final int DOCKLOACTION_OWN_WINDOW = 1; 
   public static final int DOCKLOACTION_GRAPHVIEW = 2; 
   public static final int DOCKLOCATION_TOP_OF_MONITORPANEL = 3;     
   public static final int DOCKLOACTION_OWN_WINDOW_SUMMARY_SHOWN = 4; 
   private int dockLocation = DOCKLOACTION_MONITORPANEL;    
    
    /**
     * If true, the Monitor Graph is coupled (docked) to the Monitor Panel. If
     * false it is decoupled and floating in its own JFrame
     */
    private boolean coupledToParent = true;
    /**
     * Set while decoupled: the component the monitor was removed from and the frame that now holds
     * it.
     */
    private JComponent decoupledFromComponent = null;
    private Frame decoupledContainer = null;
       
    
    /**
     * The name of the monitor, also used as the title of its own window.
     */
    protected String monitorName = "Unconnected Probability Graph";
    
    /**
     * Is the monitor graph selected? 
     */
    boolean isSelected = false;
    
    
    private List monitorDataItems = new ArrayList();
    
    
    private List marginalDataItemLists = new ArrayList();
       
    
    protected static final int maxStatesBeforeShowJustStats = 8;    

    
    /**
     * Loaded once when the class is initialised, from a path relative to this class's package.
     */
    static ImageIcon monitorIcon = new ImageIcon(MonitorGCInterface.class.getResource("images/monitorIcon.jpg")); 
    
    
    private MonitorGCEventGenerator eventGenerator = new MonitorGCEventGenerator();
    
    
     /**
     * Adds an MarginalDataItemList to the monitored MarginalDataItemLists
     */ 
    public void addMarginalDataItemList(MarginalDataItemList mdil)
     {
        // No duplicate check, so the same list can be added twice and later lookups see both
        // entries.
        marginalDataItemLists.add(mdil);
     }
    
    
    
  
    /**
     * Set the display appropriately in response to a resize event. 
     */
    public abstract void resizeContents();
       
    	
    /**
     * Returns a list of marginal data item lists, which are displayed in this monitor
     */
    public List getMarginalDataItemLists()
     {
        // Returns the live list, so changes made by the caller change what this monitor holds.
        return marginalDataItemLists;
     }
    
    
    
    /**
     * Set this monitor graph selected or not selected. Selected means the user 
     * has clicked on the monitor graph, typically to do something like resize, 
     * configure etc. 
     */
    public void setIsSelected(boolean isSelected)
     {
        this.isSelected = isSelected;
     }
    
       
    /**
     * Is this monitor graph selected? Selected means the user has clicked
     * on the monitor graph, typically to do something like resize, configure etc. 
     */
    public boolean getIsSelected()
     {
        return this.isSelected;
     }
    
    
    /**
     * Test whether an extendedNode is being monitored by this monitor. 
     */     
    public boolean containsExtendedNode(ExtendedNode exNode)
     {
        // exNode must not be null, as equals is called on it.
        for (int i = 0; i<marginalDataItemLists.size(); i++)
         {  
            MarginalDataItemList mdil = (MarginalDataItemList)marginalDataItemLists.get(i);
            if (exNode.equals(mdil.getExNode()))
             {
                return true; 
             }
         }
        return false;
     }
    
    
    /**
     * Test whether a extendedBN is being monitored by this monitor. 
     */

    public boolean containsExtendedBN(ExtendedBN exBN)
     {
        for (int i = 0; i<marginalDataItemLists.size(); i++)
         {
            MarginalDataItemList mdil = (MarginalDataItemList)marginalDataItemLists.get(i);
            if (exBN.equals(mdil.getExBN()))
             {
                return true; 
             }
         }
        return false;
     }
    
    
      /**
     * Gets a list of all extendedNodes referred to in the MarginalDataItemLists on this monitor 
     */
    public List<ExtendedNode> getAllExtendedNodes()
     {
        // The set drops nodes shared by several lists; the returned order need not follow the
        // lists.
        Set<ExtendedNode> nodes = new HashSet<ExtendedNode>();
        for (int i = 0; i<marginalDataItemLists.size(); i++)
         {
            MarginalDataItemList mdil = (MarginalDataItemList)marginalDataItemLists.get(i);
            nodes.add(mdil.getExNode());                
         }
        return new ArrayList<ExtendedNode>(nodes);
     }
    
    
    
    /**
     * Gets a list of all extendedBNs referred to in the MarginalDataItemLists on this monitor 
     */
    public List getAllExtendedBNs()
     {
        // Unlike getAllExtendedNodes, duplicates are kept: one entry per list, in list order.
        List returnValue = new ArrayList();
        for (int i = 0; i<marginalDataItemLists.size(); i++)
         {
            MarginalDataItemList mdil = (MarginalDataItemList)marginalDataItemLists.get(i);
            returnValue.add(mdil.getExBN());                
         }
        return returnValue;
     }
    
    
    /**
     * Before destruction, dispose of the decoupled container if it is not docked to the parent
     */
    public void destroy()
     {
        // The frame exists only while decoupled, so it is disposed only then.
        if(!coupledToParent) decoupledContainer.dispose();
        super.destroy();
     }
    
    
    /**
     * Return the name of the Monitor. 
     */
    public String getMonitorName()
     {
        return monitorName; 
     }
    
    /**
     * Sets the name of the Monitor. 
     */
    
    public void setMonitorName(String monitorName)
     {
      this.monitorName = monitorName;  
     }
   
    
    /**
     * Return true if monitor is docked to the monitor panel
     */
    public boolean isCoupledToParent()
     {
        return coupledToParent;
     }
    
    /**
     * 
     * @param coupledToParent set this monitor graph docked to the monitor panel 
     */
    public void setCoupledToParent(boolean coupledToParent)
     {
        // Setting the current value again does nothing, so decouple and recouple each run once per
        // change of state.
        if(coupledToParent != this.coupledToParent)
         {
            this.coupledToParent = coupledToParent;
            if(this.coupledToParent)
             {
                reCoupleToParent();
             }
            else
             {
                decoupleFromParent();
             }
         }
     }
    
     /**
      * Moves this monitor graph into a separate JFrame.
      */
    private void decoupleFromParent()
     {
              // The monitor must sit inside a JComponent when decoupled; with no parent or another
              // container type this line fails.
              decoupledFromComponent = (JComponent)this.getParent();
              decoupledFromComponent.remove(this);
              // Listeners are told to resize after removal so the panel can lay out the remaining
              // monitors.
              this.fireResizeRequiredEvent(this);                      
              decoupledFromComponent.repaint();
                            
              MonitorFrame monitorFrame = new MonitorFrame(this);
              BorderLayout bl = new BorderLayout();
              monitorFrame.getContentPane().setLayout(bl);    
              monitorFrame.setIconImage(monitorIcon.getImage());
              monitorFrame.setTitle(getMonitorName());
             
              monitorFrame.getContentPane().add(this, BorderLayout.CENTER);                
              decoupledContainer = monitorFrame;              
              monitorFrame.setSize(300, 300);                          
              // Centring is done after show, against the main frame rather than the panel it came
              // from.
              monitorFrame.show();   
              monitorFrame.setLocationRelativeTo(MinervaMainFrame.getInstance());
              
     }
    
    /**
     * Returns this monitor graph from its own window back to the component it was decoupled from
     */
    private void reCoupleToParent()
     {
        // Does nothing if the monitor was never decoupled. decoupledFromComponent is kept
        // afterwards, so a later recoupling reuses the same component.
        if(decoupledFromComponent!=null)
         {
            // Adding the monitor here takes it out of the frame's content pane, so the frame is
            // empty when disposed; the monitor is appended at the end, not at its former position.
            decoupledFromComponent.add(this);                      
            this.fireResizeRequiredEvent(this);
            
            decoupledFromComponent.repaint();
            decoupledContainer.dispose(); 
         }      
     }
    
    
    /**
     * Adds a MonitorGCListener to the event generator.
     * @param mgcl MonitorGCListener to be notified of monitor events. 
     */
    public void addMonitorGCListener(MonitorGCListener mgcl)
     {
        eventGenerator.addMonitorGCListener(mgcl);     
     }

    public void removeMonitorGCListener(MonitorGCListener mgcl)
     {
        eventGenerator.removeMonitorGCListener(mgcl);
      }
    
    public void fireDecoupledMonitorDestroyed(MonitorGCInterface mgci)
     {
        eventGenerator.fireDecoupledMonitorDestroyed(mgci);
     }
    
    public void fireDockLocationChangeRequest(MonitorGCInterface mgci, int newDockLocation)
     {
        eventGenerator.fireDockLocationChangeRequest(mgci, newDockLocation);  
     }
    
     /**
     * Fire an CanvassRefreshRequired event
     */
    public void fireCanvassRefreshRequired(MonitorGCInterface mgci)
     {
      // The event source is always this monitor.
      eventGenerator.fireCanvassRefreshRequired(this);  
     }    
    
    
    
    
    
    /**
     * Fires MonitorGCEvents to the registered MonitorGCListeners
     */
    private class MonitorGCEventGenerator
     {  
        /**
         * Each listener is held at most once, as judged by equals.
         */
        ArrayList monitorGCListeners = new ArrayList();

        synchronized void addMonitorGCListener(MonitorGCListener mgcl)
         {
            if(monitorGCListeners.contains(mgcl)) return;
            monitorGCListeners.add(mgcl);     
         }
 
        synchronized void removeMonitorGCListener(MonitorGCListener mgcl)
         {
            monitorGCListeners.remove(mgcl);
         }
   
        
        /**
         * Fire a Decoupled Monitor Destroyed event ie fired by a decoupled monitor
         * to its parent which contains the docked monitors so the parent can free up
         * any resources
         */
        void fireDecoupledMonitorDestroyed(MonitorGCInterface mgi)
         {
            int size = 0;
            ArrayList copyMonitorGCListeners;  
            // Listeners are called from a copy taken under the lock, so a listener may add or
            // remove listeners during dispatch and the lock is not held while they run.
            synchronized (this) 
             {               
                //clone the list while synchronised, then fire the events
                //from the unsynchronised copy
                 copyMonitorGCListeners = (ArrayList) monitorGCListeners.clone();   
             }
            size = copyMonitorGCListeners.size();
            // No event object is built when nobody listens.
            if (size == 0)
             {
                return;
             }
            MonitorGCEvent mgce = new MonitorGCEvent(mgi); 
            for (int i = 0; i < size; i++)
             {
                MonitorGCListener listener = (MonitorGCListener)copyMonitorGCListeners.get(i);
                listener.decoupledMonitorDestroyed(mgce);
             }   
         }
        
          /**
         * Fire a Canvass Refresh Required event ie fired by an monitor
         * to its parent which contains the docked monitors so the parent can refresh
         * the canvass
         */
        void fireCanvassRefreshRequired(MonitorGCInterface mgi)
         {
            int size = 0;
            ArrayList copyMonitorGCListeners;  
            synchronized (this) 
             {               
                //clone the list while synchronised, then fire the events
                //from the unsynchronised copy
                 copyMonitorGCListeners = (ArrayList) monitorGCListeners.clone();   
             }
            size = copyMonitorGCListeners.size();
            if (size == 0)
             {
                return;
             }
            MonitorGCEvent mgce = new MonitorGCEvent(mgi); 
            for (int i = 0; i < size; i++)
             {
                MonitorGCListener listener = (MonitorGCListener)copyMonitorGCListeners.get(i);
                listener.canvassRefreshRequired(mgce);
             }   
         }
        
         /**
         * Fire a Dock Change request
         */
        void fireDockLocationChangeRequest(MonitorGCInterface mgi, int newDockLocation)
         {
            int size = 0;
            ArrayList copyMonitorGCListeners;  
            synchronized (this) 
             {                
                 copyMonitorGCListeners = (ArrayList) monitorGCListeners.clone();   
             }
            size = copyMonitorGCListeners.size();
            if (size == 0)
             {
                return;
             }
            MonitorGCEvent mgce = new MonitorGCEvent(mgi); 
            for (int i = 0; i < size; i++)
             {
                MonitorGCListener listener = (MonitorGCListener)copyMonitorGCListeners.get(i);
                listener.dockLocationChangeRequest(mgce, newDockLocation);
             }   
         }
        
     }

    public int getDockLocation() {
        return dockLocation;
    }

    public void setDockLocation(int dockLocation) {
        this.dockLocation = dockLocation; 
        // A dock change triggers a resize event so the container can lay the monitor out again.
        fireResizeRequiredEvent(this);
    }

    public Frame getDecoupledContainer() {
        return decoupledContainer;
    }

    public void setDecoupledContainer(Frame decoupledContainer) {
        this.decoupledContainer = decoupledContainer;
    }
    
   
    
    
    /**
     * A JFrame holding a decoupled monitor graph, which notifies the listeners
     * when it is closed.
     */
    private class MonitorFrame extends JFrame
     {
         /**
        * The MonitorGCInterface held by this frame
        */
       MonitorGCInterface mgci = null;
       
       /**
        * Closing the window runs closeWindow, which disposes the frame and fires a
        * decoupledMonitorDestroyed event for the held monitor.
        */
       public MonitorFrame( MonitorGCInterface mgci)
        {          
          this.mgci = mgci;     
          this.addWindowListener(new WindowAdapter()
           {
             public void windowClosing( WindowEvent evt ) 
              {
                closeWindow(); 
              }
           });
        }
       
       /**
        * Hides and disposes of the frame, then fires a decoupled monitor
        * destroyed event for the monitor it holds.
        */
       public void closeWindow()
        {           
         this.setVisible ( false );              
         this.dispose();
         // Fired after dispose, through the enclosing monitor's event generator, so that monitor's
         // listeners receive it.
         fireDecoupledMonitorDestroyed(mgci);          
        }
     }
    
    
 }
