/*
 * Declares the SeriesChangeTime expression, with the parameters Series and Change, and refuses
 * every evaluation. Both static entry points and all five calculate methods throw the exception
 * from particleOnly, whose message says the expression is computed by the particle engine rather
 * than by dynamic discretisation. Only the display-name and parameter-name getters return
 * normally.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * <p>
 * <b>Description:</b> A particle-only time-series expression, calculated by the particle
 * engine (FABRIC). It is NOT defined by dynamic discretisation, so every evaluation
 * method here throws.
 * 
 */
public class SeriesChangeTime extends Function {

  public static final String displayName = "SeriesChangeTime";

  /**
   * Labels in parameter order; getParameterDisplayNames returns this same array, so writing into
   * the returned array changes the labels for every caller.
   */
  public static final String[] parameterDisplayNames = { "Series", "Change" };

  public static Function SeriesChangeTime( final Object node, final Object childStateValuePairs, final Object functionParams )
      throws NPTGeneratorException {
    throw particleOnly();
  }

  /**
   * Array-taking overload; it fails the same way as the entry point above, so neither form yields
   * a value.
   */
  public static double[] SeriesChangeTime( final Object nodeValues, final Object[] stateValues ) throws NPTGeneratorException {
    throw particleOnly();
  }

  /**
   * Returns a new exception on each call, and the caller throws it. The message is built from
   * displayName, so it always names SeriesChangeTime.
   */
  private static NPTGeneratorException particleOnly() {
    return new NPTGeneratorException(
        displayName + " is a time-series expression: it is calculated by the particle engine (FABRIC), not by dynamic discretisation.");
  }

  /**
   * Private; it only passes the parents and expression strings to the Function constructor under
   * this display name.
   */
  private SeriesChangeTime( final ExtendedNode extendedNode, final List parents, final String[] expressions )
      throws NPTGeneratorException, InconsistentEvidenceException {
    super( extendedNode, parents, expressions, displayName );
  }

  public String getDisplayName() {
    return displayName;
  }

  public String[] getParameterDisplayNames() {
    return parameterDisplayNames;
  }

  /**
   * No NPT column is filled; any attempt to tabulate this expression ends in the particleOnly
   * exception.
   */
  public void calculateProbability( final DataSet values ) throws NPTGeneratorException {
    throw particleOnly();
  }

  public double calculateMean( final DataSet values ) throws NPTGeneratorException {
    throw particleOnly();
  }

  public double calculateVariance( final DataSet values ) throws NPTGeneratorException {
    throw particleOnly();
  }

  public double calculateMeanFromParameter( final double[] values ) throws NPTGeneratorException {
    throw particleOnly();
  }

  public double calculateVarianceFromParameter( final double[] values ) throws NPTGeneratorException {
    throw particleOnly();
  }

}
