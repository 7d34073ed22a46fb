/*
 * Static debugging helpers: they capture stack traces as element or string lists, print the
 * current thread's trace to standard output, and append text to a file, sending write errors to
 * the logger's error stream instead of throwing.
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

/**
 * Useful functions for debug, etc
 */
public class DebugHelper {


	public static List<StackTraceElement> getCurrentStackTrace() {
		List<StackTraceElement> elements= Arrays.asList(Thread.currentThread().getStackTrace());
		return elements;
	}

	public static List<String> getStackTraceAsStrings(Throwable e) {
		List<String> list = new ArrayList<>();
		Arrays.asList(e.getStackTrace()).forEach(element -> list.add(element+""));
		return list;
	}


	public static void printCurrentStackTrace() {
		getCurrentStackTrace().forEach(element ->
				System.out.println(element)
		);
	}





	public static void quickAppendToFile(String path, String message) {

		try {
			// Splitting on any newline style means "a\r\nb" is written as two lines, each ended by
			// the platform separator; CREATE with APPEND makes the file if absent.
			Files.write(Paths.get(path), Arrays.asList(message.split("\r?\n|\r")), Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace(Logger.err());
		}

	}

}
