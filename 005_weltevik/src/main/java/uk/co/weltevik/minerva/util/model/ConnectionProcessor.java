package uk.co.weltevik.minerva.util.model;

import java.util.List;

/**
 * A processor of connections.
 *
 */
public abstract class ConnectionProcessor
{
  /**
   * Add a connection to the given connections List
   * @param connections java.util.List
   * @param c Connectable
   */
  public void addConnection(List connections,
                            Connectable c)
  {
    // Appends without checking for duplicates or null.
    connections.add(c);
  }

}
