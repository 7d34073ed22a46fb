/*
 * Turns the results held by a SensitivityAnalyser into a single HTML page, and exports that page
 * with its images to a chosen folder. generateHtml inlines a style.css resource, then walks each
 * scenario in turn. For each one it asks the analyser to build ROC and tornado graphs, records
 * them, and emits per-source tables plus img tags that point at files under IMAGES_DIR; the tables
 * hold probabilities for a discrete target and summary statistics for a real continuous one. Node
 * names are drawn as JPEG label images, and their filenames are kept in static fields so that
 * exportTo can copy them. All state is static, so the helpers only work after generateHtml, or
 * exportTo which calls it, has set the analyser and the graph fields.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.weltevik.minerva.guicomponents.util.ImageHelper;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * Has only static members and keeps no instance state; every method shares the static fields
 * declared below.
 */
public class SensitivityAnalysisHTMLWriter {

    /**
     * Relative folder name written after "./" in every img src and after the export path in
     * exportTo; image filenames are appended to it directly.
     */
    private final static String IMAGES_DIR = SensitivityAnalyser.IMAGES_DIR;
    public final static String USEINTERNALBROWSER = "@SA_USE_INTERNAL_BROWSER";
    /**
     * Location of the preview page that exportTo copies to the export HTML path; no method here
     * writes to this file.
     */
    public final static String PREVIEW_HTML_PATH = SensitivityAnalyser.APPLICATION_DIRECTORY +
            System.getProperty("file.separator") + "SensitivityAnalysis.html";
    /**
     * Folder where label images are saved and from which every exported image is copied under the
     * same filename.
     */
    public final static String IMAGES_HTML_PATH = SensitivityAnalyser.APPLICATION_DIRECTORY +
            System.getProperty("file.separator") + SensitivityAnalyser.IMAGES_DIR;
    /**
     * Analyser whose target, sources, settings and scenario data every helper reads; only
     * generateHtml and exportTo assign it, so the private helpers depend on one of them running
     * first.
     */
    private static SensitivityAnalyser sensitivityAnalyser;
    /**
     * Filename of the most recently saved target label image; stays null until a save succeeds,
     * and exportTo copies it only when it is non-null.
     */
    private static String targetnodelabel = null;
    /**
     * Label image filenames for the source nodes, indexed by source position; null slots are
     * appended before obtainPathForSourceNodeLabel fills a slot with set, so a slot must exist
     * before that call.
     */
    private static List sourcenodelabels = new ArrayList();
    /**
     * Graphs of the scenario currently being written or copied; generateHtmlForScenarioData and
     * exportTo read these fields instead of taking the graphs as parameters.
     */
    private static RocGraphs rocGraphs;
    private static TornadoGraphs tornadoGraphs;
    /**
     * The graphs of every scenario from the last generateHtml run, in scenario order, so exportTo
     * can copy each scenario's images.
     */
    private static List scenarioRocGraphs = new ArrayList();
    /**
     * Parallel to scenarioRocGraphs: entry i is the TornadoGraphs of scenario i.
     */
    private static List scenarioTornadoGraphs = new ArrayList();


    // this converts the results of SensAnal to html
    public static String generateHtml(final SensitivityAnalyser sensitivityAnalyserIn) throws
            uk.co.weltevik.minerva.util.model.MinervaIndexException, IOException {
        sensitivityAnalyser = sensitivityAnalyserIn;
        final NodeBNPair target = sensitivityAnalyser.getTarget();
        final StringBuffer sb = new StringBuffer();

        // The same text becomes both the page title and the centred h2 heading at the top of the
        // body.
        final String desc = "Sensitivity Analysis of " + target.getNode().getName().getShortDescription();

        sb.append("<html><head><title>");

        sb.append(desc);
        // style.css is looked up beside the SensitivityAnalyser class; if it is absent the stream
        // is null and the InputStreamReader constructor throws NullPointerException before any
        // HTML is returned.
        final InputStream is = SensitivityAnalyser.class.getResourceAsStream("style.css");
        final InputStreamReader isr = new InputStreamReader(is);
        final BufferedReader input = new BufferedReader(isr);
        final StringBuilder contents = new StringBuilder();
        try {
            String line = null;
            // readLine strips line terminators, so the platform line separator is appended after
            // each line to keep the CSS rules on separate lines.
            while (( line = input.readLine() ) != null) {
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
        }
        finally {
            // Closing the BufferedReader also closes the wrapped reader and stream, and the
            // finally block does this even when reading throws.
            input.close();
        }
        // The stylesheet text is placed inline in a style element, so the page carries its CSS
        // with it when copied.
        sb.append("</title><style type=\"text/css\">" + contents.toString() + "</style></head><body>");


        sb.append("<div id=\"container\">");
        sb.append("<div style=\"text-align: center; width: 100%;  \"><h2>" + desc + "</h2></div>\n");

        final List<SensitivityAnalysisScenarioData> scenarioData = sensitivityAnalyser.getScenarioData();
        // Cleared before the loop so that index i in both lists matches scenario i of
        // getScenarioData, which the copy loop in exportTo relies on.
        scenarioRocGraphs.clear();
        scenarioTornadoGraphs.clear();

        for (int i = 0; i < scenarioData.size(); i++) {

            final SensitivityAnalysisScenarioData scnData = scenarioData.get(i);

            //graph and table for one scnData.
            sensitivityAnalyser.generateGraphs(scnData);
            // Assigned to the static fields before generateHtmlForScenarioData runs, because that
            // method reads them rather than receiving them.
            rocGraphs = sensitivityAnalyser.getRocGraphs();
            tornadoGraphs = sensitivityAnalyser.getTornadoGraphs();
            scenarioRocGraphs.add(rocGraphs);
            scenarioTornadoGraphs.add(tornadoGraphs);

            // Each scenario gets a heading bar with its short name, followed by its own table of
            // rows from generateHtmlForScenarioData.
            sb.append(
                    "<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>" +
                            scnData.scenario.getName().getShortDescription() + "</h4></div>\n");
            sb.append("<table width=\"90%\">");

            sb.append(generateHtmlForScenarioData(scnData));
            sb.append("</table>");

        }
        sb.append("</div>");
        sb.append("</body></html>");
        return sb.toString();

    }


    /**
     * Builds the table rows for one scenario. For each source it writes a heading row, an optional
     * data table and optional ROC images, then adds one optional row of tornado images after all
     * sources. It reads rocGraphs and tornadoGraphs, so generateHtml must already have set them
     * for this scenario.
     */
    private static String generateHtmlForScenarioData(final
                                                      SensitivityAnalysisScenarioData scnData) throws
            uk.co.weltevik.minerva.util.model.MinervaIndexException {
        final StringBuffer sb = new StringBuffer();
        final ExtendedNode targetNode = sensitivityAnalyser.getTarget().getNode();
        // Whether the target is real continuous decides both which kind of table is built and
        // whether any ROC images are listed.
        final boolean isCont = ExtendedNode.isRealContinuous(targetNode);
        // The loop count comes from rocGraphs.graphImages, while position i also indexes
        // getSources(), so both must hold one entry per source in the same order; with 3 sources,
        // i runs 0, 1, 2.
        for (int i = 0; i < rocGraphs.graphImages.length; i++) {

            final NodeBNPair nbpair = (NodeBNPair) sensitivityAnalyser.getSources().get(i);
            // The p(target | source) heading row appears only when a table or ROC images follow
            // it.
            if (sensitivityAnalyser.settings.outputTables || sensitivityAnalyser.settings.outputROC) {
                sb.append("<tr><td><h5>p(" + targetNode.getName().getShortDescription() + " | " +
                        nbpair.getNode().getName().getShortDescription() + ")</h5></td></tr>");
            }
            sb.append("<tr>");


            sb.append("<td valign=\"top\">");
            if (sensitivityAnalyser.settings.outputTables) {
                sb.append("<div id=\"tablearea\">");
                // reserve a slot for this source's label image name
                if (isCont) {
                    // Reserves the slot that obtainPathForSourceNodeLabel later overwrites with
                    // set(i, ...). In the first scenario, i+1 entries exist once this null is
                    // added, so index i is valid. A real continuous target gets a summary
                    // statistics table for each source state.
                    sourcenodelabels.add(null);
                    sb.append(generateTableHtmlSummaryStatistics(scnData, nbpair.getNode(), i));
                } else {
                    // Same reservation in the discrete branch, so both branches add one slot per
                    // source before the table is built; this branch builds the probability table.
                    sourcenodelabels.add(null);
                    sb.append(generateTableHtml(scnData, nbpair.getNode(), i));
                }

                sb.append("</div>");

            }


            if (sensitivityAnalyser.settings.outputROC) {
                // ROC images are listed only for a real continuous target, one per enabled
                // statistic, in the order mean, median, variance, SD, upper percentile, lower
                // percentile; for any other target the list is emitted empty.
                sb.append("<div class=\"clearfix\"> <div align=\"center\" ><ul class=\"horizcontent\">");
                if (isCont) {

                    if (sensitivityAnalyser.settings.displayMean) {

                        // Each statistic's image array is indexed by the source position i, so the
                        // images sit under the heading of the same source.
                        sb.append("<li><img src=\"./"+IMAGES_DIR +rocGraphs.graphMeanImages[i] + "\"/></li>");

                    }

                    if (sensitivityAnalyser.settings.displayMedian) {
                        sb.append("<li><img src=\"./"+IMAGES_DIR +rocGraphs.graphMedianImages[i] + "\"/></li>");
                    }
                    if (sensitivityAnalyser.settings.displayVariance) {
                        sb.append("<li><img src=\"./"+IMAGES_DIR +rocGraphs.graphVarianceImages[i] + "\"/></li>");
                    }
                    if (sensitivityAnalyser.settings.displaySD) {
                        sb.append("<li><img src=\"./"+IMAGES_DIR +rocGraphs.graphStandardDeviationImages[i] + "\"/></li>");
                    }
                    if (sensitivityAnalyser.settings.displayUpperPercentile) {
                        sb.append("<li><img src=\"./"+IMAGES_DIR +rocGraphs.graphUpperPercentileImages[i] + "\"/></li>");
                    }

                    if (sensitivityAnalyser.settings.displayLowerPercentile) {
                        sb.append("<li><img src=\"./"+IMAGES_DIR +rocGraphs.graphLowerPercentileImages[i] + "\"/></li>");
                    }

                }
                sb.append("</ul></div></div>");

            }
            sb.append("</td></tr>");
        }//for i


        // Tornado output is a single extra row after all the sources, not one per source.
        if (sensitivityAnalyser.settings.outputTornados) {
            // A new TornadoGraphs is built for this scenario and generateAllTornados is run on it;
            // the img names below are taken from the tornadoGraphs field set in generateHtml.
            final TornadoGraphs graphs = new TornadoGraphs(sensitivityAnalyser.getTarget(),
                    sensitivityAnalyser.getSources(),
                    sensitivityAnalyser.settings);
            graphs.generateAllTornados(scnData);
            sb.append("<tr><td>");
            sb.append("<div class=\"clearfix\"> <div align=\"center\"><ul class=\"horizcontent\">");
            // A ContinuousEN that is not real continuous is handled like a discrete target, with
            // one tornado image per target initial state, indexed by j.
            if (targetNode instanceof ContinuousEN) {
                final ContinuousEN cen = (ContinuousEN) targetNode;
                if (!ExtendedNode.isRealContinuous(cen)) {
                    for (int j = 0; j < scnData.targetInitialStates.size(); j++) {

                        sb.append("<li>");
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoGraphUsualStates[j] + "\"/>");
                        sb.append("</li>");
                    }

                } else {
                    // Real continuous target: one tornado image per enabled statistic, in the
                    // order mean, median, SD, variance, lower percentile, upper percentile, which
                    // differs from the ROC order above.
                    if (sensitivityAnalyser.settings.displayMean) {
                        final List tables = new ArrayList();
                        sb.append("<li>");
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoMean + "\"/>");
                        if (sensitivityAnalyser.settings.outputTables) {
                        }
                        sb.append("</li>");
                    }
                    if (sensitivityAnalyser.settings.displayMedian) {
                        sb.append("<li>");
                        final List tables = new ArrayList();
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoMedian + "\"/>");
                        if (sensitivityAnalyser.settings.outputTables) {
                        }
                        sb.append("</li>");
                    }
                    if (sensitivityAnalyser.settings.displaySD) {
                        final List tables = new ArrayList();
                        sb.append("<li>");
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoStandardDeviation + "\"/>");
                        if (sensitivityAnalyser.settings.outputTables) {
                        }
                        sb.append("</li>");
                    }
                    if (sensitivityAnalyser.settings.displayVariance) {
                        final List tables = new ArrayList();
                        sb.append("<li>");
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoVariance + "\"/>");
                        if (sensitivityAnalyser.settings.outputTables) {
                        }
                        sb.append("</li>");
                    }
                    if (sensitivityAnalyser.settings.displayLowerPercentile) {
                        final List tables = new ArrayList();
                        sb.append("<li>");
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoLowerPercentile + "\"/>");
                        if (sensitivityAnalyser.settings.outputTables) {
                        }
                        sb.append("</li>");
                    }
                    if (sensitivityAnalyser.settings.displayUpperPercentile) {
                        final List tables = new ArrayList();
                        sb.append("<li>");
                        sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoUpperPercentile + "\"/>");
                        if (sensitivityAnalyser.settings.outputTables) {
                        }
                        sb.append("</li>");
                    }

                }
            } else {
                // Non-continuous target: tornadoGraphUsualStates needs at least as many entries as
                // targetInitialStates; with 4 states, indices 0 to 3 are read.
                for (int j = 0; j < scnData.targetInitialStates.size(); j++) {

                    sb.append("<li>");
                    sb.append("<img src=\"./" + IMAGES_DIR + tornadoGraphs.tornadoGraphUsualStates[j] + "\"/>");
                    sb.append("</li>");


                }

            }
            sb.append("</ul></div></div>");


            sb.append("</td></tr>");

        }
        // The returned rows are appended inside the table that generateHtml opened for this
        // scenario.
        return sb.toString();
    }


    /**
     * Builds the probability table for one source. Two header rows come first: the target label
     * image spanning all target states, then the target state names. After them comes one body row
     * per source state, with one cell per target state. index is the source position and picks the
     * label slot in sourcenodelabels.
     */
    private static String generateTableHtml(final
                                            SensitivityAnalysisScenarioData scnData,
                                            final ExtendedNode sourceNode,
                                            final int index) throws
            uk.co.weltevik.minerva.util.model.MinervaIndexException {
        final StringBuffer sb = new StringBuffer();
        // srcDetails holds this source's data under string keys, and its INITIALSTATES list gives
        // the body rows in order.
        final java.util.HashMap srcDetails = scnData.sourcesDetails.get(sourceNode);
        final MarginalDataItem mdi = (MarginalDataItem) srcDetails.get("MARGINALS");
        final List initialStates = (List) srcDetails.get("INITIALSTATES");
        final ExtendedNode targetNode = SensitivityAnalysisHTMLWriter.sensitivityAnalyser.getTarget().getNode();
        final boolean isTargetCont = ExtendedNode.isRealContinuous(targetNode);

        sb.append("<table cellspacing=\"0\" class=\"stats\">");

        //first row of the table
        sb.append("<thead>");
        sb.append("<tr><td style=\"background-color:white\"></td><td style=\"background-color:white\"></td>");
        // Building this path also saves the target label JPEG and updates targetnodelabel.
        final String targetPath = "./" + IMAGES_DIR + obtainPathForTargetNodeLabel(targetNode);
        // The colspan covers every target state; the body rows below have one cell per target
        // state, left empty where the target value is zero.
        sb.append("<th class=\"hed\" colspan=\" " + scnData.targetInitialStates.size() + "\">" + "<img src=\"" + targetPath + "\"> </h></tr>");

        //second row of the table
        sb.append("<tr><td style=\"background-color:white\"></td><td style=\"background-color:white\"></td>");
        final boolean isSrcCont = ExtendedNode.isRealContinuous(sourceNode);
        for (int i = 0; i < scnData.targetInitialStates.size(); i++) {

            final ExtendedState es = (ExtendedState) scnData.targetInitialStates.get(i);
            String targetStateDesc = es.getName().getShortDescription();
            // A real continuous target state is headed by its range midpoint, printed with
            // String.valueOf and not rounded, instead of by its name.
            if (isTargetCont) {
                targetStateDesc = String.valueOf(es.getRange().midPoint());

            }
            sb.append("<td class=\"hed\"><strong>" + targetStateDesc + "</strong></td>");

        }

        sb.append("</tr>");
        sb.append("</thead>");

        // Decimal places default to 3 unless the stored defaults contain the "hgraph decimal
        // places" key, in which case that stored integer is used.
        int decPlaces = 3;
        if (SensitivityAnalysisDialog.saDefaults.containsStingKey("hgraph decimal places")) {
            decPlaces = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsInteger(
                    "hgraph decimal places", true);
        }

        // Formats in the default locale with no grouping and no forced trailing zeros: with 3
        // places, 0.12345 prints as 0.123, 2.5 as 2.5 and 1234.0 as 1234.
        final NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(decPlaces);
        numberFormat.setMinimumFractionDigits(0);


        //end of first 2 rows

        final String sourceLabelPath = "./" + IMAGES_DIR + obtainPathForSourceNodeLabel(sourceNode, index);
        // Building the label path also saves the source label JPEG into its slot. The label cell
        // is written only on the first body row and spans all initialStates.size() rows, so each
        // later row starts directly with its state cell.
        boolean sourceLabelUsed = false;
        for (int j = 0; j < initialStates.size(); j++) {
            final ExtendedState es = (ExtendedState) initialStates.get(j);

            sb.append("<tr>");
            if (!sourceLabelUsed) {
                sourceLabelUsed = true;
                sb.append("<td class=\"hed\" rowspan=\" " + initialStates.size() + "\"><img src=\"" + sourceLabelPath +
                        "\"> </td>");

            }
            String srcStateDesc = es.getName().getShortDescription();
            // A real continuous source state shows its midpoint after removeRoundingError and
            // rounding to decPlaces; String.valueOf keeps a trailing .0, so a midpoint of 2 reads
            // 2.0, unlike the numberFormat cells.
            if (isSrcCont) {
                double number = 0d;
                number = MathsHelper.removeRoundingError(es.getRange().midPoint());
                number = MathsHelper.roundDouble(number, decPlaces);
                srcStateDesc = String.valueOf(number);

            }
            sb.append("<td class=\"hed\"><strong>" + srcStateDesc + "</strong></td>");


            for (int i = 0; i < scnData.targetInitialStates.size(); i++) {
                // A target state whose value in targetDataSet is exactly zero gets an empty cell in
                // this row.
                if (scnData.targetDataSet.getDataPointAtOrderPosition(i).getValue() != 0d) {

                    final ExtendedState tes = (ExtendedState) scnData.targetInitialStates.get(i);
                    // The cell for target state tes and source state es comes from getValueOf on
                    // srcDetails, with false as the last argument; a NaN result is written as the
                    // letter I.
                    final double val2 = SensitivityAnalyser.getValueOf(
                            srcDetails, SensitivityAnalysisHTMLWriter.sensitivityAnalyser.getTarget().getNode(),
                            tes, es, false);
                    if (Double.isNaN(val2)) {
                        sb.append("<td>I</td>");
                    } else {
                        sb.append("<td>" + numberFormat.format(val2) + "</td>");
                    }
                } else {
                    sb.append("<td></td>");
                }

            }

            sb.append("</tr>");
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Builds a Low/BaseLine/High table for the one statistic named by type. Each orderedENs entry
     * is an Object[] holding the source node, the high value as a string and the low value as a
     * string. Double.parseDouble throws NumberFormatException if either string is not numeric.
     */
    private static String generateTableHtmlForTornadoAndSummaryStatistics(final String type,
                                                                          final SensitivityAnalysisScenarioData scnData,
                                                                          final boolean useZero,
                                                                          final List orderedENs) throws
            uk.co.weltevik.minerva.util.model.MinervaIndexException {
        // The baseline is picked by key; "@MEDIAN", for example, gives scnData.baselineMedian, and
        // an unrecognised type leaves the baseline at 0.
        double baseline = 0d;
        if (type.equals("@MEAN")) {
            baseline = scnData.baselineMean;
        } else if (type.equals("@MEDIAN")) {
            baseline = scnData.baselineMedian;
        } else if (type.equals("@VARIANCE")) {
            baseline = scnData.baselineVariance;
        } else if (type.equals("@STDEV")) {
            baseline = scnData.baselineSD;
        } else if (type.equals("@UPPERP")) {
            baseline = scnData.baselineUP;
        } else if (type.equals("@LOWERP")) {
            baseline = scnData.baselineLP;
        }
        final StringBuilder sb = new StringBuilder();

        final StringBuilder highRow = new StringBuilder();
        final StringBuilder lowRow = new StringBuilder();
        highRow.append("<tr><td class=\"hed\">High</td>");
        lowRow.append("<tr><td class=\"hed\">Low</td>");


        // The table width in pixels is the tornado width from getDimensions, which first stores a
        // default width if none exists.
        sb.append("<table width=\"" + getDimensions()[0] +
                "px\" cellspacing=\"0\" class=\"stats\"><thead><td style=\"background-color: #FFFFFF;\"></td>");

        int decPlaces = 3;
        if (SensitivityAnalysisDialog.saDefaults.containsStingKey("hgraph decimal places")) {
            decPlaces = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsInteger(
                    "hgraph decimal places", true);
        }

        final NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(decPlaces);
        numberFormat.setMinimumFractionDigits(0);


        sb.append("<td class=\"hed\">Low</td>");
        sb.append("<td class=\"hed\">BaseLine</td>");
        sb.append("<td class=\"hed\">High</td>");

        sb.append("</thead>");


        for (int i = 0; i < orderedENs.size(); i++) {
            double high = Double.NaN;
            double low = Double.NaN;
            final Object[] obj = (Object[]) orderedENs.get(i);
            final ExtendedNode srcNode = (ExtendedNode) obj[0];
            high = Double.parseDouble((String) obj[1]);
            low = Double.parseDouble(((String) obj[2]));
            final HashMap srcDetail = scnData.sourcesDetails.get(srcNode);
            final List extendedStates = scnData.sourceInitialStates[i];

            sb.append("<tr><td class=\"hed\">" + srcNode.getName().getShortDescription() + "</td>");


            // NaN highs and lows print as 0 rather than as NaN.
            if (Double.isNaN(high)) {
                high = 0d;
            }
            if (Double.isNaN(low)) {
                low = 0d;
            }
            sb.append("<td>" + numberFormat.format(low) + "</td>");
            // The baseline cell is written once, on the first row, with a rowspan equal to the
            // number of sources; it covers every row only when orderedENs has one entry per
            // source.
            if (i == 0) {
                sb.append(
                        "<td rowspan=\"" + sensitivityAnalyser.getSources().size() + "\">" + numberFormat.format(baseline) +
                                "</td>");
            }
            sb.append("<td>" + numberFormat.format(high) + "</td></tr>");


        }
        sb.append("</table>");
        return sb.toString();
    }


    /**
     * Returns {width, height} for tornado charts; the two init calls run first so both keys exist
     * before getDefaultValueAsDouble reads them.
     */
    private static double[] getDimensions() {
        initTornadoChartWidth();
        initTornadoChartHeight();
        final double tornadow = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsDouble("@TORNADOW", true);
        final double tornadoh = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsDouble("@TORNADOH", true);
        return new double[]{tornadow, tornadoh};

    }

    //initializes chart height for tornado chart
    private static void initTornadoChartHeight() {
        // Adds DEFAULT_HEIGHT only when the key is absent, so a height already stored is kept.
        if (!SensitivityAnalysisDialog.saDefaults.containsKey("@TORNADOH")) {
            SensitivityAnalysisDialog.saDefaults.addDefaultToMap("@TORNADOH",
                    new Double(SensitivityAnalyser.DEFAULT_HEIGHT));
        }
    }


    //initializes chart width for tornado chart
    private static void initTornadoChartWidth() {
        // Adds DEFAULT_WIDTH only when the key is absent, so a width already stored is kept.
        if (!SensitivityAnalysisDialog.saDefaults.containsKey("@TORNADOW")) {
            SensitivityAnalysisDialog.saDefaults.addDefaultToMap("@TORNADOW",
                    new Double(SensitivityAnalyser.DEFAULT_WIDTH));
        }

    }


    /**
     * Builds the summary statistics table for one source when the target is real continuous. The
     * header shows the target label spanning one column per enabled statistic, followed by a row
     * of statistic names. Each body row then covers one source state. sourceNodeIndex is the
     * source position and picks the label slot.
     */
    private static String generateTableHtmlSummaryStatistics(final
                                                             SensitivityAnalysisScenarioData scnData,
                                                             final ExtendedNode sourceNode,
                                                             final int sourceNodeIndex) throws
            uk.co.weltevik.minerva.util.model.MinervaIndexException {

        final StringBuffer sb = new StringBuffer();

        final boolean useZeroValues = false;


        final java.util.HashMap srcDetails = scnData.sourcesDetails.get(sourceNode);
        final MarginalDataItem mdi = (MarginalDataItem) srcDetails.get("MARGINALS");
        final List initialStates = (List) srcDetails.get("INITIALSTATES");
        final ExtendedNode targetNode = SensitivityAnalysisHTMLWriter.sensitivityAnalyser.getTarget().getNode();
        sb.append("<table cellspacing=\"0\" class=\"stats\">");

        //first row of the table


        sb.append("<thead>");
        // Counts the enabled statistics so the target label spans exactly the value columns; with
        // only mean and SD enabled, colspan is 2, and with none enabled it is 0.
        int colspanCount = 0;
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayMean) {
            colspanCount++;
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayMedian) {
            colspanCount++;
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayVariance) {
            colspanCount++;
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displaySD) {
            colspanCount++;
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayUpperPercentile) {
            colspanCount++;
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayLowerPercentile) {
            colspanCount++;
        }

        sb.append("<tr><td style=\"background-color:white\"></td><td style=\"background-color:white\"></td>");
        final String targetPath = "./" + IMAGES_DIR + obtainPathForTargetNodeLabel(targetNode);
        sb.append("<th class=\"hed\" colspan=\" " + colspanCount + "\">" + "<img src=\"" + targetPath +
                "\"> </h></tr>");

        sb.append("<tr><td style=\"background-color:white\"></td><td style=\"background-color:white\"></td>");


        // The header order mean, median, variance, SD, lower percentile, upper percentile matches
        // the order of the value cells written for each body row below.
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayMean) {
            sb.append("<td class=\"hed\"><strong>Expected Value</strong></td>");
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayMedian) {
            sb.append("<td class=\"hed\"><strong>Median</strong></td>");
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayVariance) {
            sb.append("<td class=\"hed\"><strong>Variance</strong></td>");
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displaySD) {
            sb.append("<td class=\"hed\"><strong>S.D</strong></td>");
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayLowerPercentile) {
            // Percentile headings show the configured percentile value followed by "% percentile".
            sb.append("<td class=\"hed\"><strong>" +
                    SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.lowerPercentile + "% percentile" +
                    "</strong></td>");
        }
        if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayUpperPercentile) {
            sb.append("<td class=\"hed\"><strong>" +
                    SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.upperPercentile + "% percentile" +
                    "</strong></td>");
        }

        sb.append("<tr></thead>");

        int decPlaces = 3;
        if (SensitivityAnalysisDialog.saDefaults.containsStingKey("hgraph decimal places")) {
            decPlaces = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsInteger(
                    "hgraph decimal places", true);
        }

        final NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(decPlaces);
        numberFormat.setMinimumFractionDigits(0);


        //end of first 2 rows
        final boolean isSrcCont = ExtendedNode.isRealContinuous(sourceNode);

        final String sourceLabelPath = "./" + IMAGES_DIR + obtainPathForSourceNodeLabel(sourceNode, sourceNodeIndex);
        boolean sourceLabelUsed = false;
        // As in generateTableHtml, the label image cell is written only on the first row, with a
        // rowspan covering every source state.
        for (int i = 0; i < initialStates.size(); i++) {

            sb.append("<tr>");
            if (!sourceLabelUsed) {
                sourceLabelUsed = true;
                sb.append("<td class=\"hed\" rowspan=\" " + initialStates.size() + "\"><img src=\"" + sourceLabelPath +
                        "\"> </td>");

            }
            final ExtendedState es = (ExtendedState) initialStates.get(i);
            String srcStateDesc = es.getName().getShortDescription();
            if (isSrcCont) {
                double number = 0d;
                number = MathsHelper.removeRoundingError(es.getRange().midPoint());
                number = MathsHelper.roundDouble(number, decPlaces);

                srcStateDesc = String.valueOf(number);

            }

            sb.append("<td class=\"hed\"><strong>" + srcStateDesc + "</strong></td>");


            // Each enabled statistic is looked up by its key for state es; NaN prints as I, and
            // other values go through numberFormat.
            if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayMean) {

                final double val = SensitivityAnalyser.getValueOf(srcDetails,
                        "@MEAN", es, useZeroValues);
                if (Double.isNaN(val)) {
                    sb.append("<td>I</td>");
                } else {
                    sb.append("<td>" + numberFormat.format(val) + "</td>");
                }
            }
            if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayMedian) {
                final double val = SensitivityAnalyser.getValueOf(srcDetails,
                        "@MEDIAN", es, useZeroValues);
                if (Double.isNaN(val)) {
                    sb.append("<td>I</td>");
                } else {
                    sb.append("<td>" + numberFormat.format(val) + "</td>");
                }

            }
            if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayVariance) {
                final double val = SensitivityAnalyser
                        .getValueOf(srcDetails, "@VARIANCE", es, useZeroValues);
                if (Double.isNaN(val)) {
                    sb.append("<td>I</td>");
                } else {
                    sb.append("<td>" + numberFormat.format(val) + "</td>");
                }
            }

            if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displaySD) {
                final double val = SensitivityAnalyser
                        .getValueOf(srcDetails, "@STDEV", es, useZeroValues);
                if (Double.isNaN(val)) {
                    sb.append("<td>I</td>");
                } else {
                    sb.append("<td>" + numberFormat.format(val) + "</td>");
                }
            }
            if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayLowerPercentile) {
                final double val = SensitivityAnalyser
                        .getValueOf(srcDetails, "@LOWERP", es, useZeroValues);
                if (Double.isNaN(val)) {
                    sb.append("<td>I</td>");
                } else {
                    sb.append("<td>" + numberFormat.format(val) + "</td>");
                }
            }
            if (SensitivityAnalysisHTMLWriter.sensitivityAnalyser.settings.displayUpperPercentile) {
                final double val = SensitivityAnalyser
                        .getValueOf(srcDetails, "@UPPERP", es, useZeroValues);
                if (Double.isNaN(val)) {
                    sb.append("<td>I</td>");
                } else {
                    sb.append("<td>" + numberFormat.format(val) + "</td>");
                }
            }

            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }


    /**
     * Rebuilds everything through generateHtml, then copies the preview page to htmlPath and every
     * recorded image from IMAGES_HTML_PATH into path + IMAGES_DIR. Returns true whenever it
     * finishes, and a failed copy surfaces as an IOException.
     */
    public static boolean exportTo(final String htmlPath,
                                   final String path,
                                   final SensitivityAnalyser sensitivityAnalyserIn) throws
            IOException {

        sensitivityAnalyser = sensitivityAnalyserIn;

        try {
            // The returned string is discarded; the call is made for its side effects, which are
            // saving label images and filling the graph fields and scenario lists. A
            // MinervaIndexException is logged, and export carries on with whatever state the call
            // left behind.
            generateHtml(sensitivityAnalyserIn);
        } catch (final MinervaIndexException ex) {
            Logger.getLogger(SensitivityAnalysisHTMLWriter.class.getName()).log(Level.SEVERE, null, ex);
        }

        // mkdir creates only the last folder level and its result is ignored, so an existing
        // folder does not stop the export; path and IMAGES_DIR are joined with no separator added.
        final File f = new File(path + IMAGES_DIR);
        f.mkdir();
        // The page copied is whatever file already sits at PREVIEW_HTML_PATH.
        SensitivityUtilities.copy(PREVIEW_HTML_PATH, htmlPath);


        //for nos of sources
        for (int i = 0; i < sensitivityAnalyser.getSources().size(); i++) {
            // Appends one null per source, so the list has at least as many entries as there are
            // sources; null slots are skipped by the copy loop below.
            sourcenodelabels.add(null);
        }
        if (targetnodelabel != null) {
            SensitivityUtilities.copy(IMAGES_HTML_PATH + targetnodelabel, path + IMAGES_DIR + targetnodelabel);
        }

        // Copies the label image of every source slot that holds a filename.
        for (int i = 0; i < sourcenodelabels.size(); i++) {
            if (sourcenodelabels.get(i) != null) {
                final String sourcenodelabel = (String) sourcenodelabels.get(i);
                SensitivityUtilities.copy(IMAGES_HTML_PATH + sourcenodelabel, path + IMAGES_DIR + sourcenodelabel);
            }
        }


        // Each pass copies the images of one scenario's tornadoGraphs and rocGraphs, as recorded
        // by generateHtml.
        for (int i = 0; i < scenarioRocGraphs.size(); i++) {
            final SensitivityAnalysisScenarioData scnData = sensitivityAnalyser.getScenarioData().get(i);
            rocGraphs = (RocGraphs) scenarioRocGraphs.get(i);
            tornadoGraphs = (TornadoGraphs) scenarioTornadoGraphs.get(i);

            // Only tornado images whose names are non-null are copied, since a statistic that was
            // not produced leaves its name null.
            if (tornadoGraphs.tornadoLowerPercentile != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + tornadoGraphs.tornadoLowerPercentile,
                        path + IMAGES_DIR + tornadoGraphs.tornadoLowerPercentile);
            }
            if (tornadoGraphs.tornadoUpperPercentile != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + tornadoGraphs.tornadoUpperPercentile,
                        path + IMAGES_DIR + tornadoGraphs.tornadoUpperPercentile);
            }
            if (tornadoGraphs.tornadoMean != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + tornadoGraphs.tornadoMean,
                        path + IMAGES_DIR + tornadoGraphs.tornadoMean);
            }
            if (tornadoGraphs.tornadoMedian != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + tornadoGraphs.tornadoMedian,
                        path + IMAGES_DIR + tornadoGraphs.tornadoMedian);
            }

            if (tornadoGraphs.tornadoVariance != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + tornadoGraphs.tornadoVariance,
                        path + IMAGES_DIR + tornadoGraphs.tornadoVariance);
            }

            if (tornadoGraphs.tornadoStandardDeviation != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + tornadoGraphs.tornadoStandardDeviation,
                        path + IMAGES_DIR + tornadoGraphs.tornadoStandardDeviation);
            }
            //copy each ROCs file.
            for (int k = 0; k < rocGraphs.graphImages.length; k++) {
                // Each graphImages entry is a list of image filenames for one source; null entries
                // are skipped.
                if (rocGraphs.graphImages[k] != null) {
                    final List l = rocGraphs.graphImages[k];
                    for (int gli = 0; gli < l.size(); gli++) {
                        final String cimage = (String) l.get(gli);
                        SensitivityUtilities.copy(IMAGES_HTML_PATH + cimage, path + IMAGES_DIR + cimage);
                    }


                }
            }

            // tornadoGraphUsualStates goes straight to copyImages, which needs a non-null array,
            // while each ROC statistic array below is null-checked first.
            copyImages(tornadoGraphs.tornadoGraphUsualStates, path);


            if (rocGraphs.graphMeanImages != null) {
                copyImages(rocGraphs.graphMeanImages, path);
            }
            if (rocGraphs.graphMedianImages != null) {
                copyImages(rocGraphs.graphMedianImages, path);
            }
            if (rocGraphs.graphVarianceImages != null) {
                copyImages(rocGraphs.graphVarianceImages, path);
            }

            if (rocGraphs.graphStandardDeviationImages != null) {
                copyImages(rocGraphs.graphStandardDeviationImages, path);
            }

            if (rocGraphs.graphUpperPercentileImages != null) {
                copyImages(rocGraphs.graphUpperPercentileImages, path);
            }

            if (rocGraphs.graphLowerPercentileImages != null) {
                copyImages(rocGraphs.graphLowerPercentileImages, path);

            }
        }     //for(nos of scenarios)


        return true;
    }


    /**
     * Draws the node's short name as an image, saves it as a JPEG under IMAGES_HTML_PATH and
     * returns the filename. The name is the short name, connNodeId and "label" passed through
     * changeFilenameOutputSuitable, with a jpg extension added. On IOException the trace goes to
     * Environment.err() and the previous targetnodelabel is returned, which may be null or another
     * node's label.
     */
    private static String obtainPathForTargetNodeLabel(final ExtendedNode enode) {
        final Dimension d = new Dimension();
        final String text = enode.getName().getShortDescription();
        final BufferedImage bf = SensitivityUtilities.drawTextImage(text, false, d);
        final String origFilename = SensitivityUtilities.changeFilenameOutputSuitable(
                text + enode.getConnNodeId() + "label");
        final String newFilename = FileHandler.appendFileExtension(origFilename, "jpg");
        final String pathToTempFile = IMAGES_HTML_PATH + newFilename;
        try {
            ImageHelper.saveAsJpeg(bf, pathToTempFile);
            targetnodelabel = newFilename;
        } catch (final IOException e) {
            e.printStackTrace(Environment.err());
        }
        return targetnodelabel;
    }


    /**
     * Works like the target version but passes true to drawTextImage and records the filename in
     * slot index of sourcenodelabels, where set throws IndexOutOfBoundsException if that slot does
     * not exist. On IOException the slot keeps its old value, so on a first pass the result is
     * null and the img src ends in "null".
     */
    private static String obtainPathForSourceNodeLabel(final ExtendedNode enode, final int index) {
        final Dimension d = new Dimension();
        final String text = enode.getName().getShortDescription();
        final BufferedImage bf = SensitivityUtilities.drawTextImage(text, true, d);
        final String origFilename = SensitivityUtilities.changeFilenameOutputSuitable(text + enode.getConnNodeId() +
                "label");
        final String newFilename = FileHandler.appendFileExtension(origFilename, "jpg");
        final String pathToTempFile = IMAGES_HTML_PATH + newFilename;
        try {
            ImageHelper.saveAsJpeg(bf, pathToTempFile);
            sourcenodelabels.set(index, newFilename);
        } catch (final IOException e) {
            e.printStackTrace(Environment.err());
        }
        return (String) sourcenodelabels.get(index);
    }

    /**
     * Copies each non-null filename from IMAGES_HTML_PATH to path + IMAGES_DIR under the same
     * name; the array itself must be non-null.
     */
    private static void copyImages(final String[] images, final String path) throws IOException {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                SensitivityUtilities.copy(IMAGES_HTML_PATH + images[i], path + IMAGES_DIR + images[i]);
            }
        }
    }
}
