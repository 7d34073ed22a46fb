/*
 * Runs batch calculation checks over model files found under fixed directories and records an
 * outcome for each model and for each directory. run writes a header to summary and calls
 * testModels, which resets the shared counters for each named directory. testCalculation then
 * loads and calculates every file from getAllModelPaths through calculateModelClearObservations,
 * appending lines to log. runQuick, runBasic and runAsIs set the static CLEAR_EVIDENCE and
 * TURN_DOWN_SIM_SETTINGS flags before calling run, because those flags are read during each
 * calculation.
 */
package uk.co.weltevik.minerva.util.testers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.StreamInterceptor;
import uk.co.weltevik.minerva.util.helpers.DebugHelper;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class BasicRunTester {
    /**
     * log gets one line per model plus any captured output or stack trace, and summary gets one
     * tab-separated row per directory; both are static and never cleared, so a second run in the
     * same JVM appends to the first.
     */
    public static final StringBuffer log = new StringBuffer();
    public static final StringBuffer summary = new StringBuffer();
    /**
     * Both counters are reset at the start of each directory in testModels and copied into its
     * summary row, so the passed count never exceeds the total.
     */
    private static final AtomicInteger counter_all = new AtomicInteger(0);
    private static final AtomicInteger counter_passed = new AtomicInteger(0);
    private static boolean CLEAR_EVIDENCE = false;
    private static boolean TURN_DOWN_SIM_SETTINGS = false;
    /**
     * PRINT_ERRORS and VERBOSE only control what is echoed to the console; the log is written
     * either way.
     */
    private static boolean PRINT_ERRORS = true;
    private static boolean VERBOSE = true;
    
    public static void main(String[] args) throws IOException {
        // Running from the command line always uses the basic mode: evidence cleared and
        // simulation settings turned down.
        runBasic();
    }
    
    public static void run() {
        // Column order matches the row appended per directory in testModels: name, overall result,
        // passed count, total count.
        summary.append(StringUtils.join(new Object[]{"Test Name", "Test Passed", "Passed", "Total"}, "\t"));
        summary.append("\n");
        try {
            testModels();
        } catch (Throwable e) {
            // Only the stack frames are printed, not the exception message; log and summary are
            // still printed with whatever was gathered before the failure.
            Arrays.asList(e.getStackTrace()).stream().forEach(s -> System.out.println(s));
        }
        System.out.println(log);
        System.out.println("");
        System.out.println("Test results:");
        System.out.println(summary);
    }
    
    public static void testModels() throws Throwable {
        // Each entry is {name, directory}; a missing directory yields an empty list, so its row
        // reads true with 0 passed of 0.
        String[][] tests = new String[][]{{"Model Library", "D:\\svn-weltevik-full\\trunk\\agenarisk\\resources\\Model Library"}, {"Basic all pass", "D:\\Dropbox\\Agena\\Testing\\Basic\\Pass"}, {"Basic all fail", "D:\\Dropbox\\Agena\\Testing\\Basic\\Fail"}};
        for (String[] test : tests) {
            counter_all.set(0);
            counter_passed.set(0);
            String test_name = test[0];
            log.append("\n");
            log.append("Running test: " + test_name);
            log.append("\n");
            // False as soon as any model in the directory fails to load or to propagate.
            boolean result = testCalculation(test[1]);
            summary.append(StringUtils.join(new Object[]{test_name, result, counter_passed.intValue(), counter_all.intValue()}, "\t"));
            summary.append("\n");
        }
    }
    
    public static boolean testCalculation(String path) throws IOException {
        // A one-element array lets the lambda set the flag while the reference stays effectively
        // final.
        final boolean[] errors = new boolean[]{false};
        getAllModelPaths(path).stream().forEach(s -> {
            try {
                // Counted before loading, so a model that fails to load or calculate still adds to
                // the total but not to the passed count.
                counter_all.incrementAndGet();
                ZonedDateTime startTime = ZonedDateTime.now(Config.TIMEZONE);
                Model m = Model.load(s);
                if (VERBOSE) {
                    System.out.print(s);
                }
                // Console output is captured during the calculation only, so the text can be
                // compared with the propagation result below; a throwable from calculate is
                // printed rather than ending this model's check.
                StreamInterceptor.output_capture();
                try {
                    calculateModelClearObservations(m);
                } catch (Throwable e) {
                    e.printStackTrace(Logger.err());
                }
                String errors_out = StreamInterceptor.output_release().trim();
                boolean errorOut = false;
                boolean succProp = m.isLastPropagationSuccessful();
                // errorOut is set only when PRINT_ERRORS is on, so with it off the check below
                // reports every failed propagation.
                if (PRINT_ERRORS && !errors_out.isEmpty()) {
                    System.out.println(errors_out);
                    errorOut = true;
                }
                // Flags disagreement between the two failure signals: output was written yet
                // propagation succeeded, or nothing was written yet propagation failed.
                if (errorOut && succProp || (!errorOut && !succProp)) {
                    System.out.println("INTERCEPTOR ERROR && PROPAGATION SUCCESSFUL MISMATCH -> " + errors_out + " <> " + succProp);
                    System.out.println("in: " + s);
                }
                ZonedDateTime endTime = ZonedDateTime.now(Config.TIMEZONE);
                // Elapsed milliseconds cover loading and calculation, e.g. a start at 10:00:00.000
                // and an end at 10:00:01.250 give 1250.
                long td = startTime.until(endTime, ChronoUnit.MILLIS);
                String log_record = "";
                if (m.isLastPropagationSuccessful()) {
                    log_record = "Success";
                    counter_passed.incrementAndGet();
                } else {
                    errors[0] = true;
                    log_record = "Failure";
                }
                if (VERBOSE) {
                    System.out.println("\t" + log_record + "\t" + td);
                }
                // Log format is path, Success or Failure and milliseconds, tab-separated, followed
                // by any captured output on the next lines.
                log_record = s + "\t" + log_record + "\t" + td;
                if (!errors_out.isEmpty()) {
                    log_record = (log_record + "\n" + errors_out);
                }
                log.append(log_record).append("\n");
            } catch (Throwable e) {
                // Reached when loading or reporting throws; such a model is logged as a failure
                // and is already counted in the total.
                errors[0] = true;
                log.append(s + "\tFailure").append("\n");
                DebugHelper.getStackTraceAsStrings(e).stream().forEach(line -> log.append(line).append("\n"));
            }
        });
        return !errors[0];
    }
    
    public static List<String> getAllModelPaths(String explore_path) throws IOException {
        List<String> list = new ArrayList<>();
        Path path = Paths.get(explore_path);
        // A path that does not exist, is not a directory or cannot be read is logged by canonical
        // path and gives an empty list.
        if (!Files.isDirectory(path) || !Files.isReadable(path)) {
            log.append("Models not found at: " + new File(explore_path).getCanonicalPath()).append("\n");
            return list;
        }
        final String[] test_model_extensions = new String[]{"cmp", "ast", "net"};
        // Walks every subdirectory depth and keeps regular files only.
        Files.walk(path).filter(file -> {
            return Files.isRegularFile(file);
        }).forEach(p -> {
            boolean valid = false;
            for (String model_extension : test_model_extensions) {
                // Matching is case-sensitive on the end of the path, so "a.net" is kept but
                // "a.NET" is skipped.
                if (p.toString().endsWith("." + model_extension)) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                list.add(p.toAbsolutePath().toString());
            }
        });
        return list;
    }
    
    public static void calculateModelClearObservations(Model model) throws ExtendedBNException, MessagePassingLinkException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
        // Only the second assignment, "system", is in effect when calculate runs.
        Model.suppressMessages = "none";
        // This property is set process-wide, so it also applies to every model loaded after this
        // one.
        MinervaProperties.setProperty("uk.co.weltevik.minerva.autoPropagate", "false");
        model.SimulationSettingWarningMessage = false;
        Model.checkMonitorsOpen = false;
        Model.suppressMessages = "system";
        if (TURN_DOWN_SIM_SETTINGS) {
            // A looser tolerance of 0.1 and only 5 iterations shorten simulation at the cost of
            // precision.
            model.setSimulationEntropyConvergenceTolerance(0.1d);
            model.setSimulationNoOfIterations(5);
        }
        if (CLEAR_EVIDENCE) {
            model.clearAllObservations();
        }
        // Each element is cast to ExtendedBN and gets a modification log item with empty name and
        // description before calculation.
        model.getExtendedBNList().getExtendedBNs().stream().forEach(ebn -> ((ExtendedBN) ebn).addModificationLogItem(new NameDescription("", "")));
        model.calculate();
    }
    
    public static void runQuick() {
        // Keeps the model's evidence but uses reduced simulation settings.
        System.out.println("Running Quick Test (do not clear evidence, turn down sim settings)");
        CLEAR_EVIDENCE = false;
        TURN_DOWN_SIM_SETTINGS = true;
        run();
    }
    
    public static void runBasic() {
        System.out.println("Running Basic Test (clear evidence, turn down sim settings)");
        CLEAR_EVIDENCE = true;
        TURN_DOWN_SIM_SETTINGS = true;
        run();
    }
    
    public static void runAsIs() {
        // Uses each model exactly as saved: evidence kept and simulation settings untouched.
        System.out.println("Running Basic Test (do not cleear evidence, do not turn down sim settings)");
        CLEAR_EVIDENCE = false;
        TURN_DOWN_SIM_SETTINGS = false;
        run();
    }
}
