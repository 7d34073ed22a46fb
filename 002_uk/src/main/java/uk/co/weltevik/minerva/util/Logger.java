package uk.co.weltevik.minerva.util;

import java.awt.Component;
import java.io.PrintStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Class for handling output messages.
 */
public class Logger {

	/** Owner GUI component for messages (such as JFrame), accessed via
	 * {@link #getTopLevelComponent()}
	 */
	private static Component topLevelComponent = null;

	/**
	 * Debug flag, if false, {@link #logIfDebug(java.lang.Object)} prints nothing
	 */
	private static boolean debugMode = false;

	/**
	 * Log level. If >0, logging is enabled and printing level is determined by {@link #log(java.lang.Object, int)} and {@link #logIfDebug(java.lang.Object, int)}.
	 */
	private static int logLevel = 1;

	/**
	 * App standard error stream, replaceable for testing purposes.
	 */
	private static PrintStream err = System.err;
        
	/**
	 * App standard output stream, replaceable for testing purposes.
	 */
	private static PrintStream out = System.out;

        /**
	 * Default CLI parser
	 */
	private static final CommandLineParser PARSER = new RelaxedCliParser();

	/**
	 * CommandLine instance
	 */
	private static CommandLine cmd;
    
	/**
	 * Static instance of the CLI options
	 */
	private static final Options OPTIONS = new Options();
	static {
		// debug
		OPTIONS.addOption(Option.builder()
						.longOpt("debug")
						.hasArg()
						.argName("false|true")
						.desc("override whether debug should be on or off")
						.build());

		// logLevel
		OPTIONS.addOption(Option.builder()
				.longOpt("logLevel")
				.hasArg()
				.argName("level")
				.desc("override log level of this Logger [default: 1]")
				.build());

		initDefaults();
    }

	/**
	 * Initialize default values of Logger
	 */
	public static void initDefaults() {
		// debug
		debugMode = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug", "false"));

		// log level
		try {
			// On an unparsable value the previous log level is kept and only an error line is
			// printed.
			logLevel = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.logger.level", "1"));
		} catch (Exception ex) {
			err().println("Invalid log level setting value: "+ex.getMessage());
		}
	}

	/**
	 * Initialize logger based on CLI arguments
	 * 
	 * @param args CLI arguments
	 */
	public static void init(String[] args) {
		if (args == null || args.length == 0) {
			return;
		}

		try {
			// parse the args
			cmd = PARSER.parse(OPTIONS, args, false);
		} catch (ParseException ex) {
			ex.printStackTrace();
			return;
		}

		// debug
		if (cmd.hasOption("debug")) {
			// The value is matched lowercased and trimmed, but Boolean.valueOf is then given the
			// raw value; it ignores case, so " TRUE " passes the check yet parses as false because
			// of the spaces.
			String optVal = cmd.getOptionValue("debug").toLowerCase().trim();
			if (optVal.matches("true|false")) {
				debugMode = Boolean.valueOf(cmd.getOptionValue("debug"));
			} else {
				err().println("Invalid debug value: "+optVal);
			}
		}

		// logLevel
		if (cmd.hasOption("logLevel")) {
			String optVal = cmd.getOptionValue("logLevel").toLowerCase().trim();
			// Only digits are accepted, so negative levels are rejected; a digit string too large
			// for int makes Integer.valueOf throw.
			if (optVal.matches("[0-9]+")) {		
				logLevel = Integer.valueOf(optVal);
			} else {
				err().println("Invalid logLevel value: "+optVal);
			}
		}

	}
	
	/**
	 * Uses {@link #out()} to output the message with date and time formatted
     * using {@link Config#DATE_TIME_DETAILED}.
     *
     * @param message the message
     */
	public synchronized static void log(Object message) {
		// Passing the current level as the minimum means the message prints whenever logging is
		// not silenced.
		log(String.valueOf(message),logLevel);
	}

	/**
	 * Uses {@link #out()} to output the message with date and time formatted
     * using {@link Config#DATE_TIME_DETAILED}.
     * The message is logged if and only if the log level is >= 1 and >= minLogLevel
     *
     * @param message the message
	 * @param minLogLevel level of this message to determine whether printed
     */
	public synchronized static void log(Object message, int minLogLevel) {
		if (minLogLevel < 0) {
			minLogLevel = 0;
		}
		// Level 0 disables output even for messages at minimum level 0; otherwise a message prints
		// when its level is no higher than the current level.
		if (logLevel != 0 && logLevel >= minLogLevel) {
			String dateTime = ZonedDateTime.now(Config.TIMEZONE).format(Config.DATE_TIME_DETAILED);
			out().println(dateTime + "\t" + message);
		}
	}

	/**
	 * Uses {@link #out()} to output the message with date and time formatted
     * using {@link Config#DATE_TIME_DETAILED}.
     * The message is logged only if {@link #debugMode} is true and log level is >= 1
     *
     * @param message the message
     */
	public synchronized static void logIfDebug(Object message) {
		logIfDebug(String.valueOf(message),null,logLevel);
	}

	/**
	 * See {@link #logIfDebug(java.lang.Object, java.io.PrintStream, int)}
	 *
	 * @param message the message
	 * @param minLogLevel int logging level
	 */
	public synchronized static void logIfDebug(Object message, int minLogLevel) {
		logIfDebug(String.valueOf(message), null, minLogLevel);
	}

	/**
	 * Outputs the message with date and time formatted
     * using {@link Config#DATE_TIME_DETAILED}.
     * The message is logged only if {@link #debugMode} is true & log level is >= 1.
     *
     * @param message the message
     * @param printStream output stream
     */
	public synchronized static void logIfDebug(Object message, PrintStream printStream){
		logIfDebug(message,printStream,logLevel);
	}

	/**
	 * Outputs the message with date and time formatted
     * using {@link Config#DATE_TIME_DETAILED}.
     * The message is logged if and only if {@link #debugMode} is true & the log level is >= 1 & >= minLogLevel.
     *
     * @param message the message
	 * @param printStream output stream (e.g. <code>System.out</code>, <code>System.err</code>); {@link #out()} if null
	 * @param minLogLevel level of this message to determine whether printed
     */
	public synchronized static void logIfDebug(Object message, PrintStream printStream, int minLogLevel) {
		if (minLogLevel < 0) {
			minLogLevel = 0;
		}
		if (isDebugMode() && logLevel != 0 && logLevel >= minLogLevel) {
			if (printStream == null) {
				printStream = out();
			}
			String dateTime = ZonedDateTime.now(Config.TIMEZONE).format(Config.DATE_TIME_DETAILED);
			printStream.println(dateTime + "\t" + message);
		}
	}

	/**
	 * Output exception stack trace if {@link #debugMode} is turned on
     *
     * @param t the throwable
     */
    public synchronized static void printThrowableIfDebug(Throwable t) {
		// The header goes through the debug check at the current level, while the trace uses the
		// same check, so both print or neither.
		logIfDebug("Stack trace:", err());
		printThrowableIfDebug(t,err(),logLevel);
	}

	/**
	 * See {@link #printThrowableIfDebug(java.lang.Throwable, java.io.PrintStream, int)}
     *
	 * @param t the throwable
	 * @param minLogLevel level of this message to determine whether printed
     */
    public synchronized static void printThrowableIfDebug(Throwable t, int minLogLevel) {
		printThrowableIfDebug(t,err(),minLogLevel);
	}

	/**
	 * Output exception stack trace if {@link #debugMode} is turned on
     *
     * @param t the throwable
	 * @param printStream output stream
     */
    public synchronized static void printThrowableIfDebug(Throwable t, PrintStream printStream) {
		printThrowableIfDebug(t,printStream,logLevel);
	}

	/**
	 * Output exception stack trace if {@link #debugMode} is turned on
     *
     * @param t the throwable
	 * @param printStream output stream; {@link #err()} if null
	 * @param minLogLevel level of this message to determine whether printed
     */
    public synchronized static void printThrowableIfDebug(Throwable t, PrintStream printStream, int minLogLevel) {
		if (minLogLevel < 0) {
			minLogLevel = 0;
		}
		if (isDebugMode() && logLevel != 0 && logLevel >= minLogLevel) {
			if (printStream == null) {
				printStream = err();
			}
			// A null throwable throws here, but only when debug output is enabled.
			t.printStackTrace(printStream);
		}
	}

	/**
	 * Getter for {@link #debugMode}
	 *
	 * @return current setting for debugging mode
	 */
	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Whether {@link #logLevel} is 0
	 * @return true iff the log level is set to 0, meaning logger messages are not printed
	 */
	public static boolean isSilentMode() {
		return logLevel == 0;
	}

	/**
	 * Stream setter for {@link #out}.
	 *
         * @param out streaming target
         */
        public synchronized static void setOut(PrintStream out) {
            Logger.out = out;
        }
        
	/**
	 * Stream getter for {@link #err}.
	 *
	 * @return current streaming target
	 */
	public synchronized static PrintStream err() {
		return err;
	}

	/**
	 * Stream getter for {@link #out}.
	 *
	 * @return current streaming target
	 */
	public synchronized static PrintStream out() {
		return out;
	}

	/**
	 * Stream setter for {@link #err}.
	 *
	 * @param err streaming target
	 */
	public synchronized static void setErr(PrintStream err) {
		Logger.err = err;
	}

	
	/**
	 * Gets {@link #OPTIONS} static instance for CLI help output.
	 * @return Options
	 */
	public static Options getOptions() {
		return OPTIONS;
	}

	/**
	 * Get component which is owner/top-level dialog for all messages.
	 * This should be e.g. main JFrame
     *
	 * @return a GUI Component that is a top level component (e.g. JFrame) or null
	 */
	public synchronized static Component getTopLevelComponent() {
		return topLevelComponent;
	}

	/**
	 * Set a GUI component to be top level component (e.g. JFrame)
	 *
	 * @param topLevelComponent component to become the owner of all message dialogs
	 */
	public synchronized static void setTopLevelComponent(Component topLevelComponent) {
		Logger.topLevelComponent = topLevelComponent;
	}

	/**
	 * Flattens a message stack of a throwable object to a list
	 * @param ex any throwable object
	 * @return list of all message strings in the stack, not including possible null values
	 */
	public static List<String> getMessageStack(Throwable ex) {
		List<String> list = new ArrayList<>();
		Throwable next = ex;
		while (next != null) {
			String msg = next.getMessage();
			if (msg != null) {
				list.add(msg);
			}
			// Stops on a throwable that is its own cause, but longer cycles such as A to B to A
			// would loop forever.
			if (next.getCause() != next) {
				next = next.getCause();
			} else {
				next = null;
			}
		}
		return list;
	}
}
