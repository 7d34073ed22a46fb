package uk.co.weltevik.minerva.model.corebn;

/**
 * Thrown when a junction tree would be too large to construct.
 * <p>
 * Extends {@link RuntimeException} (unchecked).
 */
public class JunctionTreeTooLargeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final int memberCount;
  private final double cells;

  /**
   * Constructs an exception with a message and no size data.
   */
  public JunctionTreeTooLargeException(String message)
  {
    // Uses -1 and 0.0 to mark the size data as unknown.
    this(message, -1, 0.0);
  }

  /**
   * Constructs an exception with size diagnostics.
   *
   * @param message      description of the problem
   * @param memberCount  estimated number of network nodes in the prospective JT (-1 if unknown)
   * @param cells        estimated total clique table cells (0.0 if unknown)
   */
  public JunctionTreeTooLargeException(String message, int memberCount, double cells)
  {
    super(message);
    this.memberCount = memberCount;
    this.cells = cells;
  }

  /** Estimated node count of the prospective junction tree, or -1 if unknown. */
  public int getMemberCount()
  {
    return memberCount;
  }

  /** Estimated total clique table cells of the prospective junction tree, or 0 if unknown. */
  public double getCells()
  {
    return cells;
  }
}// class JunctionTreeTooLargeException
