package uk.co.weltevik.minerva.model;

import uk.co.weltevik.minerva.util.VersionCore;

/**
 * Class to store version and revision info.
 */
public class ProductVersionAndRevision {

  public final static String APPNAME = "weltevik.ai modeller";
  public final static String VERSION = "";
  /**
   * Computed once at class initialization, so it is not inlined as a constant.
   */
  @Deprecated
  public final static int REVISION = VersionCore.getRevision();
}
