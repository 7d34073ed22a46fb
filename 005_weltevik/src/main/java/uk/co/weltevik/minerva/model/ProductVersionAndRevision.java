package uk.co.weltevik.minerva.model;

import uk.co.weltevik.minerva.util.VersionCore;

/**
 * Holds details of the current Minerva product version and revision.
 */
public class ProductVersionAndRevision {
	
	/**
	 * The name of the product.
	 */
	public static final String APPNAME = "ValsaFen";
	
	/**
	 * The version number of the product.
	 */
	public static final String VERSION = "10";
	
	/**
	 * The revision number of the product.
	 * @deprecated
	 */
	@Deprecated
	public static final int REVISION = VersionCore.getRevision();

}
