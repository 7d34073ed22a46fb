/*
 * Static debugging helpers with no shared state: they capture or print the current thread's stack
 * trace, turn a throwable's frames into strings, append text to a file and gather messages down an
 * exception's cause chain.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.util.Logger;

public class DebugHelper {

	public static List<StackTraceElement> getCurrentStackTrace() {
		return Arrays.asList(Thread.currentThread().getStackTrace());
	}
	public static List<String> getStackTraceAsStrings( Throwable e ) {
		List<String> r = new ArrayList<String>();
		Arrays.asList(e.getStackTrace()).forEach(s -> {
			r.add(""+s);
		});
		return r;
	}

    public static void printCurrentStackTrace() {
    	getCurrentStackTrace().forEach(s -> System.out.println(s));
    }
 
    public static void quickAppendToFile( String fullFilePA , String message) {
    	try {
    		// The message is split on CRLF, LF or CR, so each part is written as its own line;
    		// CREATE with APPEND makes the file if absent, otherwise adds to its end.
    		Files.write(Paths.get(fullFilePA), Arrays.asList(message.split("\r?\n|\r")), Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// Write failures are only logged to the error stream, so the caller never sees them.
			e.printStackTrace(Logger.err());
		}
    } 
    
    public static List<String> getStackMessages( Throwable ex ) {
    	//Collect informative messages, stopping at the first cause without one
		List<String> messages = new ArrayList<String>();
		Throwable causeEx = ex;
		while (causeEx != null) {
			if ( causeEx.getMessage() != null && ! causeEx.getMessage().trim().isEmpty()  ) {
				// For example, messages "a", then "b", then an empty one, then "c" yield ["a",
				// "b"].
				messages.add(causeEx.getMessage().trim());
				causeEx = causeEx.getCause();
			} else
				causeEx = null;
		}
    	return messages;
    }
}
