package uk.co.weltevik.minerva.model;

/**
 * The application name and version number.
 */
public class ProductVersionAndRevision {

	/**
	 * The name of the application
	 */
	public static final String APPNAME = "ValsaFen";

	/**
	 * The latest version number
	 */
	public static final String VERSION = "10";

	/**
	 * The revision number.
	 */
	public static final int REVISION = 5993;

}
