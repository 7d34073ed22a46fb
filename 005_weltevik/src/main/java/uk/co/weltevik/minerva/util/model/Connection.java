/*
 * Holds a connection's type, as a graph or child code, its name and optional source and target
 * cardinality ranges, with plain accessors for the type and ranges.
 */
package uk.co.weltevik.minerva.util.model;

public class Connection
{
  public static final int CONNECTION_TYPE_GRAPH = 0;
  public static final int CONNECTION_TYPE_CHILD = 1;
  
  /**
   * The type is one of the two codes above and defaults to graph.
   */
  private int connectionType = CONNECTION_TYPE_GRAPH;
  
  /**
   * Both ranges stay null until set, so readers must allow for that.
   */
  private Range sourceCardinality = null;
  private Range targetCardinality = null;
  
  private NameDescription name;
  
  public Connection() {
    this.name = new NameDescription("","");
  }

  public Connection(int ConnectionType) {
    // Calling this() first ensures the name is set before the type is assigned.
    this();
    this.connectionType = ConnectionType;
  }

  public int getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(int connectionType) {
    this.connectionType = connectionType;
  }

  public Range getSourceCardinality() {
    return sourceCardinality;
  }

  public void setSourceCardinality(Range sourceCardinality) {
    this.sourceCardinality = sourceCardinality;
  }

  public Range getTargetCardinality() {
    return targetCardinality;
  }

  public void setTargetCardinality(Range targetCardinality) {
    this.targetCardinality = targetCardinality;
  }

}
