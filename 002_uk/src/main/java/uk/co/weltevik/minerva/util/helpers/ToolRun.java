/*
 * Names a run that starts open and is marked closed by close, so it fits a try-with-resources
 * block; bind passes the run to a Model via bindToolRun.
 */
package uk.co.weltevik.minerva.util.helpers;

import uk.co.weltevik.minerva.model.Model;

public final class ToolRun implements AutoCloseable
{
    
    //
    // FIELDS
    //
    
    private final String  name;
    /**
     * Volatile so a close on one thread is seen by isOpen on another.
     */
    private volatile boolean openFlag = true;
    
    //
    // CONSTRUCTOR
    //
    
    private ToolRun(String pName)
    {
        name = pName;
    }
    
    //
    // METHODS
    //
    
    public static ToolRun open(String pName)
    {
        return new ToolRun(pName);
    }
    
    /**
     * Returns the given model for chaining; null is returned unbound.
     */
    public Model bind(final Model pModel)
    {

        if (pModel != null)
        {

            pModel.bindToolRun(this);

        }

        return pModel;
    
    }

    public boolean isOpen()
    {
        return openFlag;
    }
    
    public String getName()
    {
        return name;
    }
    
    @Override
    public void close()
    {
        openFlag = false;
    }
    
    @Override
    public String toString()
    {
        return "ToolRun[" + name + (openFlag ? ", open]" : ", closed]");
    }
    
}
