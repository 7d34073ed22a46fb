package uk.co.weltevik.minerva.model;

/**
 * Compile-time product identity; REVISION is compared with the server's revision to decide whether
 * an update is offered.
 */
public class ProductVersionAndRevision  {
    
    /**
     * Name of this product.
     */
    public static final String APPNAME = "ValsaFen";
    
    /**
     * Version of this code.
     */
    public static final String VERSION = "10 Alpha";
    
    /**
     * Revision of this code.
     */
    public static final int REVISION = 6016;
    
    
}
