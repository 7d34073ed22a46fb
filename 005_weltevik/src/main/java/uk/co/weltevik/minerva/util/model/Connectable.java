package uk.co.weltevik.minerva.util.model;

/**
 * This interface implies that a model object can be
 * connected to other objects.
 */
public interface Connectable
  extends Identifiable
{

  /**
   * Get the List of connections
   * @return java.util.List
   */
  public java.util.List getConnections();

}
