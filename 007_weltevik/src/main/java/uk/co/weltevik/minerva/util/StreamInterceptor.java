package uk.co.weltevik.minerva.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Diverts everything written through Environment.out()/err() into memory between capture and
 * release, then strips known AWT exception traces. Buffers are static, so only one capture may be
 * open: a second capture before release saves the capture streams as the originals.
 */
public class StreamInterceptor {

    private static final ByteArrayOutputStream baos_errors = new ByteArrayOutputStream();    
    private static final ByteArrayOutputStream baos_out = new ByteArrayOutputStream();   
   
    private static PrintStream capture_errors=new PrintStream(baos_errors);
    private static PrintStream capture_out=new PrintStream(baos_out);
    
    private static PrintStream original_errors = Environment.err();
    private static PrintStream original_out = Environment.out();
    
    // Patterns to remove
    private static final String PART_NEWLINE = "[\\r\\n]";
    /**
     * Matches any number of "at java..."/"at javax..." or "Caused by:" frame lines, each followed
     * by newlines.
     */
    private static final String PART_STACK = "((\\s*(at|Caused by:) javax?\\..*)" + PART_NEWLINE + "*)*";
    /**
     * Matches trailing "... 12 more" lines.
     */
    private static final String PART_MORE = "(\\s*\\.\\.\\. [0-9]+ more" + PART_NEWLINE + ")*";
    
    private static final String PATTERN_BASIC_PROGRESS_BAR;
    private static final String PATTERN_ARRAY_INDEX_OUT_OF_BOUNDS;
    private static final String PATTERN_INDEX_OUT_OF_BOUNDS;
    private static final String[] PATTERNS_TO_REMOVE;
    
    static{
    	// java.lang.NullPointerException
    	String pattern = "Exception in thread \"AWT-EventQueue-[0-9]+\" java.lang.NullPointerException" // main
                + PART_NEWLINE + PART_STACK + PART_MORE // additional parts
                ;
    	PATTERN_BASIC_PROGRESS_BAR = pattern;
    	
    	// java.lang.ArrayIndexOutOfBoundsException: No such child
    	pattern = "Exception in thread \"AWT-EventQueue-[0-9]+\" java.lang.ArrayIndexOutOfBoundsException: No such child: [0-9]+" // main
                + PART_NEWLINE + PART_STACK + PART_MORE // additional parts
                ;
    	PATTERN_ARRAY_INDEX_OUT_OF_BOUNDS = pattern;
    	
    	// java.lang.IndexOutOfBoundsException thrown through SortedListModel
    	pattern = "Exception in thread \"AWT-EventQueue-[0-9]+\" java.lang.IndexOutOfBoundsException: Index: [0-9]+, Size: [0-9]+" // main
                + PART_NEWLINE + PART_STACK + "(\\s*at uk.co.weltevik.minerva.guicomponents.util.SortedListModel.*" + PART_NEWLINE + ")+" + PART_STACK; // additional parts
    	PATTERN_INDEX_OUT_OF_BOUNDS = pattern;    	
    	PATTERNS_TO_REMOVE = new String[] {PATTERN_ARRAY_INDEX_OUT_OF_BOUNDS, PATTERN_INDEX_OUT_OF_BOUNDS, PATTERN_BASIC_PROGRESS_BAR};
                
    };


    
    /**
     * 
     * We want to intercept multi-line exception strings to remove them before they get displayed.
     * 
     * This Stream Mask will intercept the std err and std out streams, e.g. when printing messages.
     * 
     */
    
    /*
      Redirect std err and std out into capture buffers
      and save a copy of the current streams, so we can put them back when we are finished
     */
    public static void output_capture(){
    	
    	baos_errors.reset();
    	baos_out.reset();
    	// The current streams are saved before being replaced, so release restores whatever was
    	// active before capture.
    	original_errors = Environment.err();
    	original_out = Environment.out();    	
    	
    	capture_errors=new PrintStream(baos_errors);
    	capture_out=new PrintStream(baos_out);   
    	
    	Environment.setErr(capture_errors); // here we change the print stream so that everything is captured by our PrintStream
    	Environment.setOut(capture_out);
    	
    }
    
    /*
            release the capture PrintStream 
            and revert back to standard std err and std out
            
            return everything we captured so far
     */
    public static String output_release (){
    	// Read before the streams are closed and the buffers reset, which would otherwise leave
    	// nothing to return.
    	String out = output_captured_current();
    	try {
    		capture_errors.close();
    		capture_out.close();
    		
    		baos_errors.reset();
    		baos_out.reset();
    		
    	} catch (Exception e) {
    		
    	} finally{
    		// no matter what, we put back the original streams
    		Environment.setErr(original_errors);
    		Environment.setOut(original_out);
    		
    	}
    	return out; // we return everything we captured in between
    	
    }
    
    public static String output_captured_current (){
    	
    	// Error text comes first, then output; the two are not interleaved in write order.
    	String output = baos_errors.toString() + baos_out.toString();
    	
    	// filter out stuff that should be removed
    	for(String pattern:PATTERNS_TO_REMOVE){
    		// Each entry is a regular expression and is applied in array order.
    		output = output.replaceAll(pattern, "");
    	}
    	
    	// Trimming drops the blank lines left where traces were removed.
    	output = output.trim();
    	
    	return output;
		
    }
    

}
