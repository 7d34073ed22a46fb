/*
 * Debug utilities that return stack traces as lists, print the current thread's trace to standard
 * output, and append text to a file line by line.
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

import uk.co.weltevik.minerva.util.Environment;

public class DebugHelper {
    
    
    public static List<StackTraceElement> getCurrentStackTrace() {
        return Arrays.asList(Thread.currentThread().getStackTrace());
    }
    
    
    public static List<String> getStackTraceAsStrings(Throwable e) {
        List<String> list = new ArrayList<>();
        Arrays.asList(e.getStackTrace()).forEach((element) -> {
            // Each frame becomes its toString text, kept in trace order.
            list.add(element+"");
        });
        return list;
    }
    
    
    public static void printCurrentStackTrace() {
        getCurrentStackTrace().forEach((element) -> {
            System.out.println(element);
        });
    }
    
    
    public static void quickAppendToFile(String path, String message) {
        
        try {
            // Splits on \r\n, \n or \r and writes one line per piece, creating the file if needed.
            // Errors are printed, not thrown. Trailing empty pieces are dropped, so "a\nb\n"
            // writes two lines.
            Files.write(Paths.get(path), Arrays.asList(message.split("\r?\n|\r")), Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            ex.printStackTrace(Environment.err());
        }
        
    }
    
    
}
