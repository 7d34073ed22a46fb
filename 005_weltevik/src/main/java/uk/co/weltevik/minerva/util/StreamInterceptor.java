/*
 * Redirects Logger's out and err streams into in-memory buffers between output_capture and
 * output_release, and returns the captured text with certain AWT event-thread exception traces
 * stripped. All state is static and shared, so calls are expected to pair capture with release;
 * output_captured_current can read the text in between. A shutdown hook prints whatever is still
 * captured to the System streams if release never ran.
 */
package uk.co.weltevik.minerva.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class StreamInterceptor {
    
    private static final ByteArrayOutputStream baos_errors = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream baos_out = new ByteArrayOutputStream();
    
    private static PrintStream capture_errors = new PrintStream(baos_errors);
    private static PrintStream capture_out = new PrintStream(baos_out);
    
    private static PrintStream original_errors = Logger.err();
    private static PrintStream original_out = Logger.out();
    
    private static final String PART_NEWLINE = "[\\r\\n]";
    /**
     * Matches any run of frames or Caused-by lines naming java. or javax. classes; a frame from
     * any other package ends the match.
     */
    private static final String PART_STACK = "((\\s*(at|Caused by:) javax?\\..*)" + PART_NEWLINE + "*)*";
    private static final String PART_MORE = "(\\s*\\.\\.\\. [0-9]+ more" + PART_NEWLINE + ")*";
    
    /**
     * Removes, for example, an AWT-EventQueue-0 NullPointerException header together with its
     * JDK-only frames and "... 5 more" lines.
     */
    private static final String PATTERN_BASIC_PROGRESS_BAR = 
        "Exception in thread \"AWT-EventQueue-[0-9]+\" java.lang.NullPointerException"
        + PART_NEWLINE + PART_STACK
        + PART_MORE
    ;
    
    private static final String PATTERN_ARRAY_INDEX_OUT_OF_BOUNDS = 
        "Exception in thread \"AWT-EventQueue-[0-9]+\" java.lang.ArrayIndexOutOfBoundsException: No such child: [0-9]+"
        + PART_NEWLINE + PART_STACK
        + PART_MORE
    ;
    
    /**
     * This trace must pass through at least one SortedListModel frame between JDK frames.
     */
    private static final String PATTERN_INDEX_OUT_OF_BOUNDS = 
        "Exception in thread \"AWT-EventQueue-[0-9]+\" java.lang.IndexOutOfBoundsException: Index: [0-9]+, Size: [0-9]+"
        + PART_NEWLINE + PART_STACK
        + "(\\s*at uk.co.weltevik.minerva.guicomponents.util.SortedListModel.*" + PART_NEWLINE + ")+"
        + PART_STACK
    ;
    
    private static final String[] PATTERNS_TO_REMOVE = new String[] {
        PATTERN_ARRAY_INDEX_OUT_OF_BOUNDS,
        PATTERN_INDEX_OUT_OF_BOUNDS,
        PATTERN_BASIC_PROGRESS_BAR
    };
    
    private static boolean working = false;
    
    static {
        // Buffers are read before output_release, which resets them.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->{
            
            if (!working) {
                return;
            }
            
            String err = baos_errors.toString();
            String out = baos_out.toString();
            
            output_release();
            
            System.err.println(err);
            System.out.println(out);
        }));
    }
    
    public static void output_capture() {
        
        working = true;
        
        baos_errors.reset();
        baos_out.reset();
        
        original_errors = Logger.err();
        original_out = Logger.out();
        
        // Fresh PrintStreams wrap the same buffers, since release closes the previous ones.
        capture_errors = new PrintStream(baos_errors);
        capture_out = new PrintStream(baos_out);
        
        Logger.setErr(capture_errors);
        Logger.setOut(capture_out);
    }
    
    public static String output_release() {
        working = false;
        // Text is read before the buffers are reset.
        String out = output_captured_current();
        try {
            
            capture_errors.close();
            capture_out.close();
            
            baos_errors.reset();
            baos_out.reset();
            
        } catch (Exception ex) {
        } finally {
            // Restoring in finally puts Logger back on its saved streams even if closing fails.
            Logger.setErr(original_errors);
            Logger.setOut(original_out);
        }
        
        return out;
    }
    
    public static String output_captured_current() {
        // All error text comes before all standard output text, not in time order.
        String output = baos_errors.toString() + baos_out.toString();
        
        for (String pattern : PATTERNS_TO_REMOVE) {
            output = output.replaceAll(pattern, "");
        }
        
        output = output.trim();
        
        return output;
    }
    
}
