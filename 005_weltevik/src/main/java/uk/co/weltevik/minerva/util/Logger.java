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

public class Logger {
    
    private static Component topLevelComponent = null;
    
    private static boolean debugMode = false;
    
    private static int logLevel = 1;
    
    private static PrintStream err = System.err;
    private static PrintStream out = System.out;
    
    /**
     * Relaxed parser, so options this logger does not define are allowed in the arguments.
     */
    private static final CommandLineParser PARSER = new RelaxedCliParser();
    
    private static CommandLine cmd;
    
    private static final Options OPTIONS = new Options();
    
    static {
        OPTIONS.addOption(Option.builder().longOpt("debug").hasArg().argName("false|true").desc("override whether debug should be on or off").build());
        OPTIONS.addOption(Option.builder().longOpt("logLevel").hasArg().desc("override log level of this Logger [default: 1]").build());
        
        initDefaults();
    }
    
    public static void initDefaults() {
        // Debug mode comes from properties and defaults to off.
        debugMode = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug", "false"));
        
        try {
            // If the configured level is not an integer, the error is printed and logLevel keeps
            // its earlier value, 1 at start.
            logLevel = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.logger.level", "1"));
        } catch (Exception ex) {
            err().println("Invalid log level setting value: " + ex.getMessage());
        }
    }
    
    /**
     * Command-line values override the property defaults; null or empty args change nothing. If
     * parsing fails, both settings stay as they were.
     */
    public static void init(String[] args) {
        
        if (args == null || args.length == 0) {
            return;
        }
        
        try {
            cmd = PARSER.parse(OPTIONS, args, false);
        } catch (ParseException ex) {
            Logger.printThrowableIfDebug(ex);
            return;
        }
        
        if (cmd.hasOption("debug")) {
            String optVal = cmd.getOptionValue("debug").toLowerCase().trim();
            // Values are checked in lower case with spaces trimmed, so " TRUE " is accepted and
            // Boolean.valueOf reads it as true.
            if (optVal.matches("true|false")) {
                debugMode = Boolean.valueOf(cmd.getOptionValue("debug"));
            } else {
                err().println("Invalid debug value: " + optVal);
            }
        }
        
        if (cmd.hasOption("logLevel")) {
            String optVal = cmd.getOptionValue("logLevel").toLowerCase().trim();
            // Only digits are accepted, so negative levels are rejected here.
            if (optVal.matches("[0-9]+")) {
                logLevel = Integer.valueOf(optVal);
            } else {
                err().println("Invalid logLevel value: " + optVal);
            }
        }
      
    }
    
    /**
     * Prints the given object to output stream using Logger {@code logLevel}
     * 
     * @param message 
     * @see #setOut(java.io.PrintStream) 
     * @see #out() 
     * @see PrintStream#println(java.lang.Object) 
     */
    public static synchronized void log(final Object message) {
        
        log(String.valueOf(message), logLevel);
        
    }
    
    public static synchronized void log(final Object message, int minLogLevel) {
        
        // Negative minimum levels are treated as 0.
        if (minLogLevel < 0){
            minLogLevel = 0;
        }
        
        //only print if 
        //logLevel is not silent and 
        //is at least as big as message's minLogLevel
        if (logLevel == 0 || logLevel < minLogLevel) {
            return;
        }
        
        String dateTime = ZonedDateTime.now(Config.TIMEZONE).format(Config.DATE_TIME_DETAILED);
        
        out().println(dateTime + "\t" + String.valueOf(message));
        
    }
    
    /**
     * Prints the given object to output stream if debug mode is on
     * 
     * @param message 
     * @see #out()
     * @see #setOut(java.io.PrintStream)
     * @see PrintStream#println(java.lang.Object) 
     */
    public static synchronized void logIfDebug(final Object message) {
        logIfDebug(String.valueOf(message), null, logLevel);
    }
    
    /**
     * Prints the given object to output stream if debug mode is on
     * @param message
     * @param minLogLevel
     */
    public static synchronized void logIfDebug(final Object message, int minLogLevel) {
        logIfDebug(String.valueOf(message), null, minLogLevel);
    }
    
    /**
     * Prints the given object to the given stream if debug mode is on
     * 
     * @param message 
     * @param printStream {@code PrintStream} to print to, use {@code null} <b>(default)</b> for logger's default output stream.
     * @see #out()
     * @see #setOut(java.io.PrintStream)
     * @see PrintStream#println(java.lang.Object) 
     */
    public static synchronized void logIfDebug(final Object message, final PrintStream printStream) {
        logIfDebug(message, printStream, logLevel);
    }
    
    
    /**
     * Prints the given object to the given stream if debug mode is on
     * @param message
     * @param printStream
     * @param minLogLevel
     */
    public static synchronized void logIfDebug(final Object message, final PrintStream printStream, int minLogLevel) {
        
        if (minLogLevel < 0){
            minLogLevel = 0;
        }
        
        //only print if 
        //debugMode is true
        //logLevel is not silent and 
        //is at least as big as message's minLogLevel
        if (!isDebugMode() || logLevel == 0 || logLevel < minLogLevel) {
            return;
        }
        
        PrintStream ps = printStream;
        
        if (ps == null) {
            ps = out();
        }
        
        String dateTime = ZonedDateTime.now(Config.TIMEZONE).format(Config.DATE_TIME_DETAILED);
        
        ps.println(dateTime + "\t" + message);
    }
    
    public static synchronized void printThrowableIfDebug(Throwable t) {
        // The header line and the trace are both gated by the debug and level checks.
        logIfDebug("Stack trace:", err());
        printThrowableIfDebug(t, err(), logLevel);
    }
    
    public static synchronized void printThrowableIfDebug(final Throwable t, int minLogLevel) {
        printThrowableIfDebug(t, err(), minLogLevel);
    }
    
    public static synchronized void printThrowableIfDebug(final Throwable t, final PrintStream printStream) {
        printThrowableIfDebug(t, printStream, logLevel);
    }
    
    /**
     * Prints the given throwable's trace if debug mode is on
     * 
     * @param t 
     * @param printStream {@code PrintStream} to print to, use {@code null} <b>(default)</b> for logger's default error stream.
     * @param minLogLevel
     * @see #err()
     * @see #setErr(java.io.PrintStream) 
     * @see Throwable#printStackTrace(java.io.PrintStream) 
     */
    public static synchronized void printThrowableIfDebug(final Throwable t, final PrintStream printStream, int minLogLevel) {
        
        if (minLogLevel < 0){
            minLogLevel = 0;
        }
        
        //only print if 
        //debugMode is true
        //logLevel is not silent and 
        //is at least as big as message's minLogLevel        
        if (!isDebugMode() || logLevel == 0 || logLevel < minLogLevel) {
            return;
        }
        
        PrintStream ps = printStream;
        
        if (ps == null) {
            ps = err();
        }
            
        t.printStackTrace(ps);
    }
    
    public static boolean isDebugMode() {
        return debugMode;
    }
    
    public static boolean isSilentMode() {
        return logLevel == 0;
    }
    
    public static synchronized void setOut(final PrintStream out) {
        Logger.out = out;
    }
    
    public static synchronized PrintStream err() {
        return err;
    }
    
    public static synchronized PrintStream out() {
        return out;
    }
    
    public static synchronized void setErr(final PrintStream err) {
        Logger.err = err;
    }
    
    public static Options getOptions() {
        return OPTIONS;
    }
    
    /**
     * Returns top level window to be used as parent of other windows
     * @return top level component
     */
    public static synchronized Component getTopLevelComponent() {
        return Logger.topLevelComponent;
    }
    
    /**
     * Sets top level window to be used as parent of other windows
     * @param topLevelComponent 
     */
    public static synchronized void setTopLevelComponent(Component topLevelComponent) {
        Logger.topLevelComponent = topLevelComponent;
    }
    
    public static List<String> getMessageStack(Throwable ex) {
        
        List<String> list = new ArrayList<>();
        
        Throwable next = ex;
        
        while (next != null) {
            
            String msg = next.getMessage();
            
            if (msg != null) {
                list.add(msg);
            }
            
            // A throwable whose cause is itself ends the walk so the loop stops; longer cause
            // cycles are not detected here.
            if (next.getCause() == next) {
                next = null;
            } else {
                next = next.getCause();
            }
        }
        
        return list;
        
    }
    
}
