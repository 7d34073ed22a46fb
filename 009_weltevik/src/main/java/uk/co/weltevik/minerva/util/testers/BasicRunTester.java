/*
 * Loads every model file found under each of a few fixed directories, calculates it while
 * capturing its console output, and records whether propagation succeeded and how long it took.
 * Results go into two shared static buffers: a per-model log and a tab-separated summary with one
 * row per directory. The runQuick, runBasic and runAsIs entry points first set the static flags
 * that control calculation, then call run, so the flags must be set before run starts. Pass and
 * total counters are reset for each directory.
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.StreamInterceptor;
import uk.co.weltevik.minerva.util.helpers.DebugHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class BasicRunTester {
	
	/**
	 * Both buffers are static and never cleared here, so calling run more than once appends to the
	 * earlier output.
	 */
	public static final StringBuffer log = new StringBuffer();
	public static final StringBuffer summary = new StringBuffer();
	private static final AtomicInteger counter_all = new AtomicInteger(0);
	private static final AtomicInteger counter_passed = new AtomicInteger(0);
	
	
	private static boolean CLEAR_EVIDENCE = false;
	private static boolean TURN_DOWN_SIM_SETTINGS = false;
	private static boolean PRINT_ERRORS = true;
	private static boolean VERBOSE = false;
	
	
	public static void main(String[] args) {
		BasicRunTester.runBasic();
	}
	
	/**
	 * The summary header is written first, and each test set then adds one row with the same four
	 * columns.
	 */
	public static void run() {
		summary.append(StringUtils.join(new Object[]{
				"Test Name", "Test Passed", "Passed", "Total"
		}, "\t"));
		summary.append("\n");
		try {
			testModels();
		} catch (Throwable e) {
			// Only the stack frames are printed, not the exception message, and the log and
			// summary gathered so far are still printed afterwards.
			Arrays.asList(e.getStackTrace()).stream().forEach(s -> System.out.println(s));
		}
		
		System.out.println(log);
		System.out.println("");
		System.out.println("Test results:");
		System.out.println(summary);
	}
	
	public static void testModels() throws Throwable {
		final String[][] tests = new String[][] {
			new String[]{"Model Library", "D:\\repository\\trunk\\resources\\example\\Model Library"}
			,new String[]{"Basic all pass", "D:\\TestData\\Example\\Testing\\Basic\\Pass"}
			,new String[]{"Basic all fail", "D:\\TestData\\Example\\Testing\\Basic\\Fail"}
		};
		for(final String[] test : tests) {
			// Resetting here makes the Passed and Total columns count only the current directory.
			counter_all.set(0);
			counter_passed.set(0);
			final String test_name = test[0];
			log.append("\n");
			log.append("Running test: "+test_name);
			log.append("\n");
			// The test set passes only if every model under the path propagated successfully and
			// none threw.
			boolean result = BasicRunTester.testCalculation(test[1]);
			summary.append(StringUtils.join(new Object[]{
					test_name, Boolean.valueOf(result), Integer.valueOf(counter_passed.intValue()), Integer.valueOf(counter_all.intValue())
			}, "\t"));
			summary.append("\n");
		}
	}
	
	public static boolean testCalculation(final String path) throws IOException {
		
		// A one-element array lets the lambda below record a failure, because a captured local
		// variable must be effectively final.
		final boolean[] errors = new boolean[] {false};
		
		BasicRunTester.getAllModelPaths(path).stream().forEach(s -> {
			try {
				counter_all.incrementAndGet(); // counted before loading, so a model that fails to load is in the total
				ZonedDateTime startTime = ZonedDateTime.now(Environment.TIMEZONE);
				Model m = Model.load(s);
				if (VERBOSE) System.out.print(s);
				StreamInterceptor.output_capture();
				try {
					BasicRunTester.calculateModelClearObservations(m);
				} catch (Throwable e) {
					e.printStackTrace(Environment.err());
				}
				// Capture is released even when calculation throws, since that exception is caught
				// just above, so the interceptor is not left active.
				String errors_out = StreamInterceptor.output_release().trim();
				boolean errorOut = false;
				boolean succProp = m.isLastPropagationSuccessful();
				if (PRINT_ERRORS && !errors_out.isEmpty()) {
					System.out.println(errors_out);
					errorOut = true;
				}
				// Flags models where captured output and the propagation flag disagree: output
				// present after a successful propagation, or no output after a failed one.
				if ((errorOut && succProp) || (!errorOut && !succProp)) {
					System.out.println("INTERCEPTOR ERROR && PROPAGATION SUCCESSFUL MISMATCH -> "+errors_out+" <> "+succProp);
					System.out.println("in: "+s);
				}
				ZonedDateTime endTime = ZonedDateTime.now(Environment.TIMEZONE);
				// The elapsed time in milliseconds includes model loading as well as calculation.
				long td = startTime.until(endTime, ChronoUnit.MILLIS);
				String log_record = "";
				if (m.isLastPropagationSuccessful()) {
					log_record = "Success";
					counter_passed.incrementAndGet();
				}
				else {
					errors[0]=true;
					log_record = "Failure";
				}
				if (VERBOSE) System.out.println("\t"+log_record+"\t"+td);
				log_record = s+"\t"+log_record+"\t"+td;
				if(!errors_out.isEmpty()) {
					log_record+="\n"+errors_out;
				}
				log.append(log_record).append("\n");
			} catch (Throwable e) {
				// A model that throws on loading or logging is counted in the total but not as
				// passed.
				errors[0]=true;
				log.append(s + "\tFailure").append("\n");
				DebugHelper.getStackTraceAsStrings(e).stream().forEach(l -> {
					log.append(l).append("\n");
				});
			}
		});
		
		// An empty or unreadable directory has no models to fail, so it returns true with 0 of 0
		// passed.
		return !errors[0];
	}
	
	public static List<String> getAllModelPaths(final String explore_path) throws IOException {
		List<String> list = new ArrayList<String>();
		Path path = Paths.get(explore_path);
		if (Files.isDirectory(path) && Files.isReadable(path)) {
			String[] test_model_extensions = FileHandler.getModelExtensionsToOpen();
			// Subdirectories are searched recursively, and a file is kept when its name ends with
			// a dot and one of the model extensions, compared case-sensitively.
			Files.walk(path).filter(file -> Files.isRegularFile(file)).forEach(candidate -> {
				boolean valid = Boolean.FALSE.booleanValue();
				for (final String model_extension : test_model_extensions) {
					if (candidate.toString().endsWith("." + model_extension)) {
						valid = Boolean.TRUE.booleanValue();
						break;
					}
				}
				if (valid) {
					list.add(candidate.toAbsolutePath().toString());
				}
			});
		} else {
			// Only the log records this case; the caller gets an empty list.
			log.append("Models not found at: "+(new File(explore_path)).getCanonicalPath()).append("\n");
		}
		return list;
	}
	
	public static void calculateModelClearObservations(final Model model) throws ExtendedBNException, MessagePassingLinkException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException  {
		// The suppressMessages setting is assigned twice, so "system" is the value in force when
		// calculate runs.
		Model.suppressMessages = "none";
		MinervaProperties.setProperty("uk.co.weltevik.minerva.autoPropagate", "false");
		model.SimulationSettingWarningMessage = false;
		Model.checkMonitorsOpen = false;
		Model.suppressMessages = "system";
		// Lowering the tolerance to 0.1 and the iterations to 5 shortens simulation for the quick
		// and basic modes.
		if(TURN_DOWN_SIM_SETTINGS) {
			model.setSimulationEntropyConvergenceTolerance(0.1);
			model.setSimulationNoOfIterations(5);
		}
		// Observations are cleared only when runBasic set the flag, so the other modes calculate
		// with the evidence stored in the file.
		if (CLEAR_EVIDENCE) model.clearAllObservations();
		// Each extended BN gets a modification log entry with an empty name and description before
		// calculation.
		model.getExtendedBNList().getExtendedBNs().stream().forEach(ebn -> 
			((ExtendedBN) ebn).addModificationLogItem(new NameDescription("", "")
		));
		model.calculate();
	}
	
	public static void runQuick() {
		System.out.println("Running Quick Test (do not clear evidence, turn down sim settings)");
		CLEAR_EVIDENCE = false;
		TURN_DOWN_SIM_SETTINGS = true;
		BasicRunTester.run();
	}
	
	public static void runBasic() {
		System.out.println("Running Basic Test (clear evidence, turn down sim settings)");
		CLEAR_EVIDENCE = true;
		TURN_DOWN_SIM_SETTINGS = true;
		BasicRunTester.run();
	}
	
	public static void runAsIs() {
		System.out.println("Running Basic Test (do not cleear evidence, do not turn down sim settings)");
		CLEAR_EVIDENCE = false;
		TURN_DOWN_SIM_SETTINGS = false;
		BasicRunTester.run();
	}
	
}
