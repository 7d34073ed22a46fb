package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.util.EventListener;

/**
 * Event Listener for Graphical View Manager GUI Components
 */
public interface GVMGCListener extends EventListener
{
    
    /**
     * Called with the manager that raised the request and the object to configure for.
     */
    public void configureForObjectRequested(GraphicalViewManagerGC gvmGC, Object obj);  
}
