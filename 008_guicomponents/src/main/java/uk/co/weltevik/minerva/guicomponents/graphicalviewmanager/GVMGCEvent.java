package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.util.EventObject;

/**
 * Event for Graphical View Manager GUI Components
 */
@SuppressWarnings("serial")
public class GVMGCEvent extends EventObject
{
    
    private GraphicalViewManagerGC gvmGC = null;
    
    public GVMGCEvent(GraphicalViewManagerGC gvmGC)
    {
        // The event source and gvmGC are the same object.
        super(gvmGC);

        this.gvmGC = gvmGC;

    }

    /**
     * @return Returns the gvmGC.
     */
    public GraphicalViewManagerGC getGvmGC()
    {
        return gvmGC;
    }
}
