/*
 * Renders sensitivity graphs as JPEG files and keeps the returned file names in arrays indexed by
 * each source's position in the list. Each graph plots one target value against every initial
 * state of one source node. The constructor sizes those arrays, then generateAllROCGraphs walks
 * the sources and calls the statistic overload of generateROCGraph once for every enabled setting.
 * Both overloads fill a dataset, set up axes through setupGraph, and may convert percentile X
 * bounds with updateMinMaxForPercentiles. They size the canvas from a width and height held in the
 * shared SensitivityAnalysisDialog.saDefaults, adding those entries when absent.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.Axis;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Creates ROC graphs using desired defaults setting and stores images and image
 * labels.
 * 
 */
public class RocGraphs
{

      /**
       * Pair whose node supplies the target name used in headings and file names;
       * generateAllROCGraphs produces nothing unless this node is real continuous.
       */
      private NodeBNPair target;
      /**
       * Sources graphed in list order; a pair's index is also its slot in every image array, and
       * since the arrays are sized once at construction the list must not grow afterwards.
       */
      private List<NodeBNPair> sourceNodeBNPairs;
      /**
       * Chooses which statistics are graphed and supplies the percentile values shown in their
       * headings.
       */
      private SensitivityAnalysisSettings settings;

      // use a list since there might be different roc graph images for each
      // node
      public List[] graphImages;
      public List[] graphLabels;

      /**
       * File names, not paths, of the statistic graphs, one slot per source index; a slot stays
       * null when its setting is off, the target is not continuous, or an exception stopped that
       * source.
       */
      public String graphMeanImages[];
      public String graphMedianImages[];
      public String graphVarianceImages[];
      public String graphStandardDeviationImages[];
      public String graphUpperPercentileImages[];
      public String graphLowerPercentileImages[];

      /**
       * Keeps the inputs as given and allocates the per-source stores at once, so
       * generateAllROCGraphs can write any index below the list's size.
       */
      public RocGraphs(NodeBNPair target, List<NodeBNPair> sourceNodeBNPairs,
              SensitivityAnalysisSettings settings)
      {
            this.target = target;
            this.sourceNodeBNPairs = sourceNodeBNPairs;
            this.settings = settings;
            initImageStores();
      }

      /**
       * Each array gets exactly one slot per source pair, every slot starting null.
       */
      private void initImageStores()
      {
            graphImages = new List[sourceNodeBNPairs.size()];
            graphLabels = new List[sourceNodeBNPairs.size()];

            graphMeanImages = new String[sourceNodeBNPairs.size()];
            graphMedianImages = new String[sourceNodeBNPairs.size()];
            graphVarianceImages = new String[sourceNodeBNPairs.size()];
            graphStandardDeviationImages = new String[sourceNodeBNPairs.size()];
            graphUpperPercentileImages = new String[sourceNodeBNPairs.size()];
            graphLowerPercentileImages = new String[sourceNodeBNPairs.size()];
      }

      /**
       * For each source in list order, writes one file name into each enabled statistic array at
       * that source's index; both graph builders look the source node up in
       * scnData.sourcesDetails.
       */
      protected void generateAllROCGraphs(SensitivityAnalysisScenarioData scnData)
      {
            for (int i = 0; i < sourceNodeBNPairs.size(); i++)
            {
                  NodeBNPair nbpair = sourceNodeBNPairs.get(i);
                  try
                  {
                        boolean isCont = ExtendedNode.isRealContinuous(target
                                .getNode());
                        // The target is the same on every pass, so a target that is not continuous
                        // makes the first pass return and leaves every slot null.
                        if (!isCont)
                              return;

                        // Each enabled statistic passes its key, here "@MEAN", to select the value
                        // read per state, plus a heading wrapping the target's short description,
                        // for example Expected Value(Cost) for a target named Cost.
                        if (settings.displayMean)
                        {
                              graphMeanImages[i] = generateROCGraph("@MEAN", "Expected Value("
                                          + target.getNode().getName()
                                                  .getShortDescription() + ")",
                                          scnData, nbpair.getNode(), i);
                        }

                        if (settings.displayLowerPercentile)
                        {
                              // The heading starts with the configured lower percentile value, so
                              // the graph shows which percentile was taken.
                              graphLowerPercentileImages[i] = generateROCGraph(
                                          "@LOWERP",
                                          settings.lowerPercentile
                                                      + "% percentile("
                                                      + target.getNode()
                                                              .getName()
                                                              .getShortDescription()
                                                      + ")", scnData,
                                          nbpair.getNode(), i);
                        }

                        if (settings.displayUpperPercentile)
                        {
                              // Same pattern as the lower percentile, with the "@UPPERP" key and
                              // the upper percentile value in the heading.
                              graphUpperPercentileImages[i] = generateROCGraph(
                                          "@UPPERP",
                                          settings.upperPercentile
                                                      + "% percentile("
                                                      + target.getNode()
                                                              .getName()
                                                              .getShortDescription()
                                                      + ")", scnData,
                                          nbpair.getNode(), i);
                        }

                        if (settings.displayMedian)
                        {
                              graphMedianImages[i] = generateROCGraph("@MEDIAN",
                                          "Median(" + target.getNode().getName()
                                                  .getShortDescription() + ")",
                                          scnData, nbpair.getNode(), i);
                        }

                        if (settings.displayVariance)
                        {
                              graphVarianceImages[i] = generateROCGraph("@VARIANCE",
                                          "Variance(" + target.getNode()
                                                  .getName().getShortDescription()
                                                  + ")", scnData,
                                          nbpair.getNode(), i);
                        }

                        if (settings.displaySD)
                        {
                              // Standard deviation uses the "@STDEV" key, which also prefixes its
                              // file name so it does not share a name with the variance file for
                              // this scenario and source.
                              graphStandardDeviationImages[i] = generateROCGraph(
                                          "@STDEV", "S.D(" + target.getNode().getName()
                                                      .getShortDescription()
                                                      + ")", scnData,
                                          nbpair.getNode(), i);
                        }

                  } catch (Exception e)
                  {
                        // An exception abandons only this source's remaining statistics, leaving
                        // their slots null, and the loop carries on with the next source.
                        e.printStackTrace();
                  }
            }
      }

      /**
       * Plots one target state's value against each initial state of the source under the heading
       * p(target = state | source), and returns the saved file name, or null with nothing drawn or
       * saved when that state's value in scnData.targetDataSet is exactly 0.0.
       */
      private String generateROCGraph(SensitivityAnalysisScenarioData scnData,
              ExtendedNode sourceNode, int pos, ExtendedState targetState,
              int targetStateIndex) throws MinervaIndexException,
              MinervaRangeException
      {
            AdvancedGraph ag = new AdvancedGraph(new ObjectDefaults());

            // Continuity of the source, not the target, decides between interval points placed at
            // state midpoints and plain labelled points.
            boolean isCont = ExtendedNode.isRealContinuous(sourceNode);

            // Per-source details; its "INITIALSTATES" entry lists the states plotted along the X
            // axis, in order.
            HashMap srcDetails = scnData.sourcesDetails.get(sourceNode);

            @SuppressWarnings(
                  {"unchecked"})
            List<ExtendedState> initialStates = (List<ExtendedState>) srcDetails
                    .get("INITIALSTATES");

            ag.getHeading().setLabelText(
                          "p("
                                      + target.getNode().getName()
                                              .getShortDescription()
                                      + " = "
                                      + targetState.getName()
                                              .getShortDescription()
                                      + " | "
                                      + sourceNode.getName()
                                              .getShortDescription() + ")", true);

            graphLabels[pos].add("p("
                          + target.getNode().getName().getShortDescription()
                          + " = "
                          + targetState.getName().getShortDescription() + " | "
                          + sourceNode.getName().getShortDescription() + ")");

            // skip the graph if the target state has a value of zero
            if (scnData.targetDataSet.getDataPointAtOrderPosition(targetStateIndex)
                    .getValue() == 0.0)
                  return null;

            // make a dataset
            DataSet ds = new DataSet();

            for (int i = 0; i < initialStates.size(); i++)
            {
                  ExtendedState es = initialStates.get(i);
                  // Looks up the value for targetState given source state es; it becomes the
                  // point's Y value below.
                  double val = SensitivityAnalyser.getValueOf(srcDetails,
                              target.getNode(), targetState, es, false);

                  DataPoint dp = null;
                  if (isCont)
                  {
                        // if upper bound is Infinity then upper bound of x
                        // axis is
                        // lower bound
                        Range stateRange = es.getRange();

                        // Open-ended states collapse to one point so their midpoint is finite:
                        // [10, +Infinity) becomes [10, 10] with midpoint 10, and (-Infinity, 5]
                        // becomes [5, 5] with midpoint 5.
                        if (stateRange.getUpperBound() == Double.POSITIVE_INFINITY)
                              stateRange = new Range(stateRange.getLowerBound(),
                                          stateRange.getLowerBound());

                        // if lower bound is Infinity
                        if (Double.isInfinite(stateRange.getLowerBound()))
                              stateRange = new Range(stateRange.getUpperBound(),
                                          stateRange.getUpperBound());

                        // create labels using mid point of interval
                        IntervalDataPoint idp = new IntervalDataPoint(0.0,
                                    es.getId(), stateRange.midPoint(),
                                    stateRange.midPoint());

                        // only add the point if the value is a number
                        if (!Double.isNaN(val))
                              ds.addDataPoint(idp);

                        // A NaN value keeps idp out of ds, so the setValue below only reaches the
                        // detached point; in the labelled branch the point is already in ds, so
                        // NaN values stay in the dataset.
                        dp = idp;
                  } else
                  {
                        // a simple dataset
                        dp = ds.addLabelledDataPoint(es.getName()
                                .getShortDescription());
                  }

                  dp.setValue(val);
            }

            // Gives graph type 1 for the generic key and both dataset-size keys alike, so the size
            // of the dataset cannot select another type; setGraphType below sets the same type
            // directly.
            ObjectDefaults on = new ObjectDefaults();
            on.addDefaultToMap("graphtype",
                        new Integer(1));
            on.addDefaultToMap("Graph type -small dataset",
                        new Integer(1));
            on.addDefaultToMap("Graph type -large dataset",
                        new Integer(1));

            // use preferences for small or large sets
            AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, on);
            agds.setGraphType(1);
            ag.addGraphDataSet(agds);

            // Not a summary, so setupGraph pins min X and min Y at 0 and locks them; for a
            // continuous source the saved min X and max X settings then replace the X limits.
            setupGraph(ag, sourceNode, false, false);

            ag.addXAxis();

            // Must come after setupGraph, which sets this flag from the saved settings, and after
            // ds is filled, since the conversion reads its values.
            if (ag.isTreatMinMaxXAsPercentiles())
                  updateMinMaxForPercentiles(ag, ds);

            DiagramCanvas dc = new DiagramCanvas();
            dc.getBackgroundGrid().setRenderLines(false);

            dc.addCanvassObject(ag);

            // add these as defaults
            if (!SensitivityAnalysisDialog.saDefaults
                    .containsKey("@ROCW"))
                  SensitivityAnalysisDialog.saDefaults.addDefaultToMap(
                              "@ROCW",
                              new Double(SensitivityAnalyser.DEFAULT_WIDTH));

            // Width and height are added to the shared saDefaults only when absent, so a value
            // already stored there wins over DEFAULT_WIDTH and DEFAULT_HEIGHT for this and every
            // later graph.
            if (!SensitivityAnalysisDialog.saDefaults
                    .containsKey("@ROCH"))
                  SensitivityAnalysisDialog.saDefaults.addDefaultToMap(
                              "@ROCH",
                              new Double(SensitivityAnalyser.DEFAULT_HEIGHT));

            double rocw = SensitivityAnalysisDialog.saDefaults
                    .getDefaultValueAsDouble("@ROCW",
                                true);
            double roch = SensitivityAnalysisDialog.saDefaults
                    .getDefaultValueAsDouble("@ROCH",
                                true);

            // set size
            ag.makeSize(rocw, roch);

            ag.redraw();
            dc.removeTransitiveObjects(1000, false);

            ag.getLegend().setVisible(true);

            String scnName = SensitivityUtilities.changeFilenameOutputSuitable(scnData.scenario
                    .getName().getShortDescription());

            // Sanitised scenario name followed by the sanitised source_target_state string; for
            // scenario Base, source Age, target Risk and state High that is Base then the
            // sanitised Age_Risk_High, before the jpg extension is added.
            String origFilename = scnName
                          + SensitivityUtilities
                                  .changeFilenameOutputSuitable(sourceNode
                                              .getName()
                                              .getShortDescription()
                                              + "_"
                                              + target.getNode().getName()
                                                      .getShortDescription()
                                              + "_"
                                              + targetState.getName()
                                                      .getShortDescription());

            String newFilename = FileHandler.appendFileExtension(origFilename,
                        "jpg");
            // The image goes under the application's images directory, but only the bare file name
            // is returned, so a caller must build the path the same way to find it.
            String pathToTempFile = SensitivityAnalyser.APPLICATION_DIRECTORY
                          + Environment.FILE_SEPARATOR + SensitivityAnalyser.IMAGES_DIR
                          + newFilename;

            dc.saveWholeCanvassAsJpeg(dc.getCanvassObjectGroupings(), 10,
                        pathToTempFile);

            return newFilename;
      }

      @SuppressWarnings(
            {"boxing"})
      private String generateROCGraph(String type, String label,
              SensitivityAnalysisScenarioData scnData, ExtendedNode sourceNode, int pos)
              throws MinervaRangeException, MinervaIndexException
      {
            ObjectDefaults od = new ObjectDefaults();

            AdvancedGraph ag = new AdvancedGraph(od);

            boolean isCont = ExtendedNode.isRealContinuous(sourceNode);

            HashMap srcDetails = scnData.sourcesDetails.get(sourceNode);

            // states
            @SuppressWarnings("unchecked")
            List<ExtendedState> initialStates = (List<ExtendedState>) srcDetails
                    .get("INITIALSTATES");

            ag.getHeading().setLabelText(label, true);

            // make a dataset
            DataSet ds = new DataSet();

            // add these as defaults
            if (!SensitivityAnalysisDialog.saDefaults
                    .containsKey("@ROCW"))
                  SensitivityAnalysisDialog.saDefaults.addDefaultToMap(
                              "@ROCW",
                              new Double(SensitivityAnalyser.DEFAULT_WIDTH));

            if (!SensitivityAnalysisDialog.saDefaults
                    .containsKey("@ROCH"))
                  SensitivityAnalysisDialog.saDefaults.addDefaultToMap(
                              "@ROCH",
                              new Double(SensitivityAnalyser.DEFAULT_HEIGHT));

            // Height is read before the loop because the headroom step for continuous sources
            // turns 50 pixels into value units with it.
            double rocw = SensitivityAnalysisDialog.saDefaults
                    .getDefaultValueAsDouble("@ROCW",
                                true);
            double roch = SensitivityAnalysisDialog.saDefaults
                    .getDefaultValueAsDouble("@ROCH",
                                true);

            for (int i = 0; i < initialStates.size(); i++)
            {
                  ExtendedState es = initialStates.get(i);
                  // Value of the statistic named by type for this source state.
                  double val = SensitivityAnalyser.getValueOf(srcDetails,
                              type, es, true);

                  DataPoint dp;

                  if (isCont)
                  {
                        // if upper bound is Infinity then upper bound of x
                        // axis is
                        // lower bound
                        Range stateRange = es.getRange();

                        // Open-ended states collapse to their finite bound exactly as in the
                        // per-state overload.
                        if (stateRange.getUpperBound() == Double.POSITIVE_INFINITY)
                              stateRange = new Range(stateRange.getLowerBound(),
                                          stateRange.getLowerBound());

                        // if lower bound is Infinity
                        if (Double.isInfinite(stateRange.getLowerBound()))
                              stateRange = new Range(stateRange.getUpperBound(),
                                          stateRange.getUpperBound());

                        // create labels using mid point of interval
                        IntervalDataPoint idp = new IntervalDataPoint(0.0,
                                    es.getId(), stateRange.midPoint(),
                                    stateRange.midPoint());

                        // only add the point if the value is a number
                        if (!Double.isNaN(val))
                              ds.addDataPoint(idp);

                        dp = idp;
                  } else
                  {
                        // a simple dataset
                        dp = ds.addLabelledDataPoint(es.getName()
                                .getShortDescription());
                  }

                  dp.setValue(val);
            }

            // lower the graph minimum if any value is below 0
            DataPoint dp = ds.getLowestDataPoint();

            if (dp.getAdjustedValue() < 0.0)
            {
                  ag.setMinY(dp.getAdjustedValue());
                  ag.setLockMinY(true);
            }

            if (isCont)
            {
                  // add 50 pixels to the top
                  double diff = 0.0;
                  // The Y maximum is locked 50 pixels' worth of value above the highest point:
                  // with roch 300, lowest 0 and highest 10, aval is 250 / 10 = 25 pixels per unit,
                  // addition is 50 / 25 = 2 and max Y is 12. With all points equal, diff is 0,
                  // aval is Infinity for any roch above 50, and max Y is the highest value.
                  DataPoint hdp = ds.getHighestDataPoint();
                  @SuppressWarnings("unused")
                  double max = hdp.getAdjustedValue();

                  diff = hdp.getAdjustedValue() - dp.getAdjustedValue();

                  if (diff < 0.0)
                        diff = -diff;

                  // pixels per value unit, leaving 50 pixels of headroom
                  double aval = (roch - 50) / diff;

                  // and we want 50 units so
                  double addition = 50.0 / aval;

                  ag.setLockMaxY(true);
                  ag.setMaxY(hdp.getAdjustedValue() + (addition));
            }

            // Summary mode skips the zero pins so the Y limits set above stay, while the
            // continuous X settings and percentile flag still apply.
            setupGraph(ag, sourceNode, false, true);

            if (ag.isTreatMinMaxXAsPercentiles())
                  updateMinMaxForPercentiles(ag, ds);

            ObjectDefaults on = new ObjectDefaults();
            on.addDefaultToMap("graphtype",
                        new Integer(1));
            on.addDefaultToMap("Graph type -small dataset",
                        new Integer(1));
            on.addDefaultToMap("Graph type -large dataset",
                        new Integer(1));

            // use preferences for small or large sets
            AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, on);
            agds.setGraphType(1);
            ag.addGraphDataSet(agds);

            ag.addXAxis();

            DiagramCanvas dc = new DiagramCanvas();
            dc.getBackgroundGrid().setRenderLines(false);

            dc.addCanvassObject(ag);

            // set size
            ag.makeSize(rocw, roch);

            ag.redraw();
            dc.removeTransitiveObjects(1000, false);

            ag.getLegend().setVisible(true);

            String scnName = SensitivityUtilities.changeFilenameOutputSuitable(scnData.scenario
                    .getName().getShortDescription());

            String typeName = SensitivityUtilities
                    .changeFilenameOutputSuitable(type);

            // The type leads the name because scenario and source are the same for every statistic
            // of this source; the three parts are joined with no separator.
            String origFilename = typeName
                          + scnName
                          + SensitivityUtilities
                                  .changeFilenameOutputSuitable(sourceNode
                                              .getName()
                                              .getShortDescription());

            String newFilename = FileHandler.appendFileExtension(origFilename,
                        "jpg");
            String pathToTempFile = SensitivityAnalyser.APPLICATION_DIRECTORY
                          + Environment.FILE_SEPARATOR + SensitivityAnalyser.IMAGES_DIR
                          + newFilename;

            dc.saveWholeCanvassAsJpeg(dc.getCanvassObjectGroupings(), 10,
                        pathToTempFile);

            return newFilename;
      }

      /**
       * Turns percentile X limits into limits on the data scale: the graph's current min X and max
       * X are taken as percentiles and replaced by what MathsHelper.percentile returns for each
       * against a normalised copy of ds.
       */
      private void updateMinMaxForPercentiles(AdvancedGraph ag, DataSet ds)
              throws MinervaIndexException, MinervaRangeException
      {
            // read the min and max X as plain values from now on
            ag.setTreatMinMaxXAsPercentiles(false);

            // Read right after the flag is cleared and before any change, so they still hold the
            // percentile values that setupGraph took from the saved settings.
            double fMaxX = ag.getMaxX();
            double fMinX = ag.getMinX();

            // copy the dataset and normalise it so the values sum to 1
            DataSet div100 = (DataSet) ds.clone();

            // Each value is divided by this sum, so values 2, 3 and 5 become 0.2, 0.3 and 0.5,
            // summing to 1.
            double sum = div100.getSum();

            for (int i = 0; i < div100.size(); i++)
            {
                  DataPoint dp = div100.getDataPointAtOrderPosition(i);
                  dp.setValue(dp.getValue() / sum);
            }

            double nMaxX = MathsHelper.percentile(fMaxX, div100);
            double nMinX = MathsHelper.percentile(fMinX, div100);

            // The flag stays off afterwards, so a later check of isTreatMinMaxXAsPercentiles will
            // not convert these limits a second time.
            ag.setMaxX(nMaxX);
            ag.setMinX(nMinX);
      }

      /**
       * Axis setup shared by both overloads: isSummary false pins and locks min X and min Y at 0,
       * and a real continuous source, unless forcePlain is set, takes its X axis settings from
       * saDefaults.
       */
      private void setupGraph(AdvancedGraph ag, ExtendedNode sourceNode,
              boolean forcePlain, boolean isSummary)
      {
            // Put into the graph's own defaults before the continuous branch makes them inherit
            // from saDefaults.
            ag.getDefaults().addDefaultToMap("Visible legend",
                        new Boolean(true));
            ag.getDefaults().addDefaultToMap("graphtype",
                        new Integer(1));

            if (!isSummary)
            {
                  ag.setMinY(0.0);
                  ag.setMinX(0.0);
                  ag.setLockMinX(true);
                  ag.setLockMinY(true);
            }

            // Only the Y axis is added here; the callers add the X axis themselves once their
            // dataset is attached.
            Axis a = ag.addYAxis();

            a.setDataLabelPositioning(2);

            boolean isCont = ExtendedNode.isRealContinuous(sourceNode);

            if (isCont && !forcePlain)
            {
                  // inherit settings from the sensitivity analysis defaults
                  ag.getDefaults().setInheritSettingsFrom(
                              SensitivityAnalysisDialog.saDefaults);

                  // The flag is only read from the settings here; the caller acts on it through
                  // updateMinMaxForPercentiles.
                  ag.setTreatMinMaxXAsPercentiles(ag.getDefaults()
                              .getDefaultValueAsBoolean("Treat min max x as percentile",
                                          true));
                  ag.setTreatXScaleAsNumeric(true);

                  ag.getDefaults().addDefaultToMap("Continuous X Axis",
                              new Boolean(true));

                  // Both branches apply the same saved "min X" value and differ only in whether it
                  // is locked; either way it replaces the zero min X set above for graphs that are
                  // not summaries.
                  if (ag.getDefaults().getDefaultValueAsBoolean("lock min X",
                              true))
                  {
                        double minX = ag.getDefaults().getDefaultValueAsDouble(
                                    "min X", true);

                        ag.setLockMinX(true);
                        ag.setMinX(minX);
                  } else
                  {
                        double minX = ag.getDefaults().getDefaultValueAsDouble(
                                    "min X", true);

                        ag.setLockMinX(false);
                        ag.setMinX(minX);
                  }

                  // Max X follows the same rule with the "max X" and "lock max X" settings.
                  if (ag.getDefaults().getDefaultValueAsBoolean("lock max X",
                              true))
                  {
                        double maxX = ag.getDefaults().getDefaultValueAsDouble(
                                    "max X", true);

                        ag.setLockMaxX(true);
                        ag.setMaxX(maxX);
                  } else
                  {
                        double maxX = ag.getDefaults().getDefaultValueAsDouble(
                                    "max X", true);

                        ag.setLockMaxX(false);
                        ag.setMaxX(maxX);
                  }
            }
      }
}
