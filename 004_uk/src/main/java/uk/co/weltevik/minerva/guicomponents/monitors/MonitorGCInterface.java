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

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * <p>Title: MonitorGCInterface</p>
 * <p>Description: A gui component that forms the basis of all monitors in Minerva.</p>
 */

public abstract class MonitorGCInterface extends GUIComponent {

    //constants for potential dock locations of monitors
    public static final int DOCKLOACTION_MONITORPANEL = 0;
    public static final int DOCKLOACTION_OWN_WINDOW = 1;
	public static final int DOCKLOACTION_GRAPHVIEW = 2;
	public static final int DOCKLOCATION_TOP_OF_MONITORPANEL = 3;
	public static final int DOCKLOACTION_OWN_WINDOW_SUMMARY_SHOWN = 4;

    //dock location
	private int dockLocation = DOCKLOACTION_MONITORPANEL;

    //is this monitor coupled to its parent component?
    private boolean coupledToParent = true;

    //component that it is decoupled from
    private JComponent decoupledFromComponent = null;
    //component that it is decoupled to  - i.e. window  - only relevamnt if coupledToParent == false
    private Frame decoupledContainer = null;

    //monitor name
    protected String monitorName = "Unconnected Probability Graph";

    //is selected - used for cut and copy in monitor panel
    boolean isSelected = false;

    //list of data items that the component will use to gather and display the data
    private List monitorDataItems = new ArrayList();

	//marginal data item lists shown in this monitor
	private List marginalDataItemLists = new ArrayList();

    //maximum number of states to show for state monitors
    protected final static int maxStatesBeforeShowJustStats = 8;

    /**
     * This is loaded once when the class loads. If the image resource is missing, getResource
     * returns null and the ImageIcon constructor fails during class initialisation.
     */
    static ImageIcon monitorIcon = new ImageIcon(MonitorGCInterface.class.getResource("images/monitorIcon.jpg"));

    /**
     * Listener registration and firing go through this generator. It copies the listener list
     * before each dispatch.
     */
    private MonitorGCEventGenerator eventGenerator = new MonitorGCEventGenerator();

	public void addMarginalDataItemList(MarginalDataItemList mdil) {

		marginalDataItemLists.add(mdil);
	}



	/**
	 * sets the GUI component size preferences based on available
	 * space/location etc.
	 */
	public abstract void resizeContents();

	public List getMarginalDataItemLists() {
		return this.marginalDataItemLists;
	}

    public void setIsSelected(boolean isSelected){
        this.isSelected = isSelected;
    }

    public boolean getIsSelected(){
        return this.isSelected;
    }



	/**
	 *
	 * @param exNode ExtendedNode
	 * @return boolean
	 */
	public boolean containsExtendedNode(ExtendedNode exNode) {
		// This is a linear scan using equals on the monitored node, so a null exNode throws rather
		// than returning false.
		MarginalDataItemList mdil;
		for (int i = 0; i < this.marginalDataItemLists.size();i++) {
			mdil = (MarginalDataItemList) this.marginalDataItemLists.get(i);
			if (exNode.equals(mdil.getExNode())) {
				return true;
			}
		}
		return false;
	}

	public boolean containsExtendedBN(ExtendedBN exBN) {
		MarginalDataItemList mdil;
		for (int i = 0; i < this.marginalDataItemLists.size();i++) {
			mdil = (MarginalDataItemList) this.marginalDataItemLists.get(i);
			if (exBN.equals(mdil.getExBN())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Returns a list containing references to all of the extended BNs
     * which result marginals are being monitored in this monitor.
     * @return
     */
    public List getAllExtendedBNs(){
        // Each list adds its BN once with no de-duplication. Two marginal lists from the same BN
        // give that BN twice.
        List returnValue = new ArrayList();
        MarginalDataItemList mdil;
        for (int i = 0; i < this.marginalDataItemLists.size();i++) {
			mdil = (MarginalDataItemList) this.marginalDataItemLists.get(i);
            returnValue.add(mdil.getExBN());
        }
        return returnValue;
    }

    /**
     * When decoupled, the monitor's frame is disposed before the superclass teardown runs.
     */
    public void destroy(){
        //if its decoupled dispose of the frame
        if (this.coupledToParent == false){
            //dispose of container
            this.decoupledContainer.dispose();
        }
        super.destroy();
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public boolean isCoupledToParent() {
        return coupledToParent;
    }

    /**
     * Setting the current value again does nothing, so decoupling twice never opens a second
     * frame.
     */
    public void setCoupledToParent(boolean coupledToParent) {
        //if value is different to current value attempt to change it
        if (coupledToParent != this.coupledToParent){
            this.coupledToParent = coupledToParent;
            if (this.coupledToParent == true){
                reCoupleToParent();
            } else {
                decoupleFromParent();
            }
        }
	}

    /**
     * Order matters here. The parent is recorded before removal so reCoupleToParent can add the
     * monitor back to it. The monitor is then removed from the parent and moved into a new frame.
     */
    private void decoupleFromParent(){
        //remove from parent
        this.decoupledFromComponent = (JComponent) this.getParent();
        this.decoupledFromComponent.remove(this);
        this.fireResizeRequiredEvent(this); //fire event to ask that all contained components resize themselves
        this.decoupledFromComponent.repaint(); //refresh component

        //add this to a JFrame
        MonitorFrame monitorFrame = new MonitorFrame(this);
        BorderLayout bl = new BorderLayout();
        monitorFrame.getContentPane().setLayout(bl);
        monitorFrame.setIconImage(this.monitorIcon.getImage());
        monitorFrame.setTitle(this.getMonitorName());
        //add this monitor to the content pane
        monitorFrame.getContentPane().add(this, bl.CENTER);

        // Kept so that destroy() and reCoupleToParent() can dispose the frame later.
        this.decoupledContainer = monitorFrame;
        //resize the monitorframe
        monitorFrame.setSize(300, 300);
        //show the monitor frame
        monitorFrame.show();
    }

    private void reCoupleToParent(){
        // This only acts if the monitor was decoupled before, since otherwise there is no parent
        // to return to.
        if (this.decoupledFromComponent != null){
            //re add to the parent component
            this.decoupledFromComponent.add(this);
            this.fireResizeRequiredEvent(this); //fire event to ask that all contained components resize themselves
            this.decoupledFromComponent.repaint(); //refresh component
            //dispose of container
            this.decoupledContainer.dispose();

        }
    }

    public void addMonitorGCListener(MonitorGCListener mgcl){
        this.eventGenerator.addMonitorGCListener(mgcl);
    }

    public void removeMonitorGCListener(MonitorGCListener mgcl){
        this.eventGenerator.removeMonitorGCListener(mgcl);
    }

    /**
     * tells associated listeners that a decoupled monitor window has been destroyed, which is usefull if the listeners
     * need to tidy up their references to the monitor and its data items.
     */
    public void fireDecoupledMonitorDestroyed(MonitorGCInterface mgci){
        this.eventGenerator.fireDecoupledMonitorDestroyed(mgci);
    }

    public void fireDockLocationChangeRequest(MonitorGCInterface mgci, int newDockLocation){
        this.eventGenerator.fireDockLocationChangeRequest(mgci, newDockLocation);
    }

    /**
     * tells container it needs refreshing.
     *
     */
    public void fireCanvassRefreshRequired(MonitorGCInterface mgci){
        // The mgci argument is ignored and the event always names this monitor.
        this.eventGenerator.fireCanvassRefreshRequired(this);
    }

    //frame holding the monitor while it is decoupled from its parent
    private class MonitorFrame extends JFrame{
        MonitorGCInterface mgci = null;

        public MonitorFrame(MonitorGCInterface monitor){
            this.mgci = monitor;
            this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeWindow();
            }
        });
        }

        /**
         * This runs when the user closes the window. Listeners hear about it so they can drop
         * references. The coupledToParent flag is left false.
         */
        public void closeWindow(){
            setVisible(false);
            dispose();
            fireDecoupledMonitorDestroyed(this.mgci);
        }
    } //end inner class MnitorFrame

    private class MonitorGCEventGenerator{
        ArrayList monitorGCListeners = new ArrayList(); //holds list of monitor listeners

		/**
		 * Adds the specified <code>MonitorGCListener</code>
         * to this <code>MonitorGCComponent</code> unless it has
         * already been added.
         *
         * @param mgcl The <code>MonitorGCListener</code> that is to be added.
		 */
		synchronized void addMonitorGCListener(MonitorGCListener mgcl) {
            // Adding a listener twice has no effect, so each listener is told once per event.
            if (this.monitorGCListeners.contains(mgcl)) return;
            this.monitorGCListeners.add(mgcl);
        }

        /**
         * Removes the specified <code>MonitorGCListener</code> from this component.
         *
         */
        synchronized void removeMonitorGCListener(MonitorGCListener mgcl) {
                monitorGCListeners.remove(mgcl);
        }

        void fireDecoupledMonitorDestroyed(MonitorGCInterface mgi) {
            Object listeners[];
            synchronized(this) {
                // A snapshot is taken under the lock, so listeners can add or remove listeners
                // while being notified without disturbing this loop.
                listeners = ((ArrayList) monitorGCListeners.clone()).toArray();
            }
            int size = listeners.length;
            // No event object is built when nobody is listening.
            if (size == 0) return;

            MonitorGCEvent mgce = new MonitorGCEvent(mgi);

            for (int i = 0; i < size; i++) {
                ((MonitorGCListener) listeners[i]).decoupledMonitorDestroyed(mgce);
            }

        }

        void fireCanvassRefreshRequired(MonitorGCInterface mgi) {
            Object listeners[];
            synchronized(this) {
                listeners = ((ArrayList) monitorGCListeners.clone()).toArray();
            }
            int size = listeners.length;
            if (size == 0) return;

            MonitorGCEvent mgce = new MonitorGCEvent(mgi);

            for (int i = 0; i < size; i++) {
                ((MonitorGCListener) listeners[i]).canvassRefreshRequired(mgce);
            }

        }

        void fireDockLocationChangeRequest(MonitorGCInterface mgi, int newDockLocation) {

            Object listeners[];
            synchronized (this) {
                listeners = ((ArrayList) monitorGCListeners.clone()).toArray();
            }
            int size = listeners.length;
            if (size == 0) {
                return;
            }

            MonitorGCEvent mgce = new MonitorGCEvent(mgi);

            for (int i = 0; i < size; i++) {
                ( (MonitorGCListener) listeners[i]).dockLocationChangeRequest(mgce,
                        newDockLocation);
            }
        }

    }//end inenr class MonitorGCEventGenerator

    public int getDockLocation() {
        return dockLocation;
    }

    /**
     * Any change to the dock location, even to the same value, fires a resize request.
     */
    public void setDockLocation(int dockLocation) {
        this.dockLocation = dockLocation;
        this.fireResizeRequiredEvent(this);
    }

    public Frame getDecoupledContainer() {
        return decoupledContainer;
    }

    public void setDecoupledContainer(Frame decoupledContainer) {
        this.decoupledContainer = decoupledContainer;
    }


}
