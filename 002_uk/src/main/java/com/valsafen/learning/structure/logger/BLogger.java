package com.valsafen.learning.structure.logger;

import com.valsafen.learning.structure.config.Config;
import com.valsafen.learning.structure.utility.LogSink;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZonedDateTime;

/**
 * Logging facade over print streams.
 *
 * <p>Threads can bind a run-scoped {@link LogSink} via {@link #bind(LogSink)}; logger calls on
 * those threads (and threads they spawn) are written to the sink. Threads with no binding fall
 * back to the facade's own stream.
 *
 * <p>Nothing is printed unless logging is enabled in {@link Config}.
 */
public class BLogger {

    /**
     * Handle returned by {@link #bind(LogSink)}. Closing it restores whatever binding was
     * previously in effect on this thread, so bindings nest correctly.
     */
    public interface Binding extends AutoCloseable {
        /**
         * Narrowed to throw no checked exception, so try-with-resources needs no catch block.
         */
        @Override
        void close();
    }

    /**
     * Logger facades over the standard output and standard error streams.
     */
    static public final StreamFacade out = new StreamFacade(System.out);
    /**
     * Each facade's print checks the enabled flag, so output from both is dropped while logging is
     * off.
     */
    static public final StreamFacade err = new StreamFacade(System.err);

    /**
     * The sink bound to the current thread, if any. Inheritable, so child threads created
     * while a binding is active route into the same sink.
     */
    private static final InheritableThreadLocal<LogSink> RUN = new InheritableThreadLocal<>();

    /**
     * Returns true when the calling thread is bound to a run-scoped log sink.
     */
    static boolean isBound() {
        return RUN.get() != null;
    }

    /**
     * Binds {@code sink} to the calling thread for the duration of the returned handle.
     * While bound, all logger output from this thread - and any threads it spawns - goes
     * to the sink rather than the stream. Always close the handle, typically from
     * a {@code finally} block.
     *
     * @param sink destination for this thread's log output
     * @return a handle that must be closed to restore the previous binding
     */
    public static Binding bind(LogSink sink) {
        // Captured at bind time; closing restores this value whatever was bound in between, so
        // close handles in the reverse order they were opened.
        LogSink previous = RUN.get();
        // Threads constructed from now on copy this value; closing the handle later does not
        // change threads already started.
        RUN.set(sink);
        return () -> {
            // Removing rather than storing null leaves the thread exactly as unbound as before.
            if (previous == null) {
                RUN.remove();
            } else {
                RUN.set(previous);
            }
        };
    }

    /**
     * Static synchronized, so it shares the class lock with log, logThrowable and the other
     * synchronized statics.
     */
    public synchronized static boolean isPrintConditional() {
        return Config.getInstance().isLoggingEnabled();
    }


    static public class StreamFacade{

        private PrintStream stream;

        public StreamFacade() {
            this.stream = System.out;
        }

        public StreamFacade(PrintStream stream) {
            this.stream = stream;
        }

        public void print(Object obj){
            if (!isPrintConditional()) {
                return;
            }
            // Read on every call, so one facade writes to different places on bound and unbound
            // threads.
            LogSink sink = RUN.get();
            if (sink != null) {
                // Run-scoped logging: hand the output to the bound sink instead of the stream.
                sink.write(String.valueOf(obj));
            } else {
                stream.print(obj);
            }
        }

        public void print(){
            this.print("");
        }

        public void println(Object obj){
            // A null obj prints as "null" followed by the newline.
            this.print(obj + "\n");
        }

        public void println(){
            this.print("\n");
        }

    }

    /**
     * The enabled check happens inside out.print, so this writes nothing while logging is off.
     */
    public synchronized static void log(Object message) {
        String dateTime = ZonedDateTime.now(uk.co.weltevik.minerva.util.Config.TIMEZONE)
                .format(uk.co.weltevik.minerva.util.Config.DATE_TIME_DETAILED);
        BLogger.out.println(dateTime + "\t" + message);
    }

    public synchronized static void logConditional(Object message) {
        if (!isPrintConditional()) {
            return;
        }
        log(message);
    }

    public synchronized static void logThrowable(Throwable t) {
        String dateTime = ZonedDateTime.now(uk.co.weltevik.minerva.util.Config.TIMEZONE)
                .format(uk.co.weltevik.minerva.util.Config.DATE_TIME_DETAILED);
        BLogger.out.println(dateTime + "\t" + t.getMessage());
        if (RUN.get() != null) {
            // Bound thread: route the whole trace through the facade so it reaches the bound
            // sink rather than the stream.
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            BLogger.out.print(sw.toString());
        } else {
            // On unbound threads printStackTrace writes straight to the facade's stream.
            t.printStackTrace(BLogger.out.stream);
        }
    }

    public synchronized static void logThrowableIfDebug(Throwable t) {
        if (!Config.getInstance().isLoggingEnabled()) {
            return;
        }
        logThrowable(t);
    }
}
