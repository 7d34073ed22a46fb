/*
 * Builds an HTML log of a learning run in one static buffer shared by the whole process, and can
 * wrap a given body in a full HTML page saved to a timestamped file. Callers add rows with append,
 * read the buffer with getLog, pass it to outputHtml and reset it with clear. Rows stay in the
 * buffer until clear is called.
 */
package uk.co.weltevik.minerva.util.EM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import uk.co.weltevik.minerva.util.Config;

/**
 * Collects the HTML log of an Expectation-Maximisation learning run and
 * writes it out as an HTML file in the application directory.
 */
public class EMLogger {

    /**
     * Global switch read only by append; clear, getLog and outputHtml work whatever its value.
     */
    public static boolean emLogging = true;

    private EMLogger() {
    }
    
    /**
     * Read once when the class is initialised; outputHtml writes each log file directly inside
     * this directory.
     */
    final static String APPLICATION_DIRECTORY = Config.getDirectoryHomeValsaFen();
    private static StringBuffer emLogStringBuffer = new StringBuffer();//The text/html log, which can be saved in the application directory

    public static StringBuffer getLog() {
        return emLogStringBuffer;
    }

    /**
     * Adds info as a table-row fragment through string concatenation, so a null info is written as
     * the text null. Headings are wrapped in h4, and every entry is followed by a line break.
     */
    public static <T> void append(T info, boolean isHeading) {
        if (!emLogging) {
            return;
        }
        if (isHeading) {
            emLogStringBuffer.append("<tr><td><h4>" + info + "</h4><tr><td>");
        } else {
            emLogStringBuffer.append("<tr><td>" + info + "<tr><td>");
        }
        emLogStringBuffer.append("<br></br>");
    }

    public static <T> void append(T info) {
        append(info, false);
    }

    public static void clear() {
        emLogStringBuffer.setLength(0);
    }

    /**
     * 
     * Write the given log body to an HTML output file
     */
    public static void outputHtml(StringBuffer StringIn) throws IOException {
        // Builds the page in this order: the title, the stylesheet inlined in a style element, a
        // centred heading, then StringIn inside a bordered div.
        StringBuffer sb = new StringBuffer();
        String desc = "Learning with Expectation-Maximisation Log";
        sb.append("<html><head><title>");
        sb.append(desc);

        //Get the CSS Stlye sheet
        InputStream is = null;
        is = EMCal.class.getResourceAsStream("style.css");

        // The stylesheet is looked up next to the EMCal class; each line is appended with the
        // platform line separator, so its line breaks are kept.
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader input = new BufferedReader(isr);

        StringBuilder contents = new StringBuilder();
        try {
            String line = null;
            while ((line = input.readLine()) != null) {
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
        } finally {
            input.close();
        }

        sb.append("</title><style type=\"text/css\">"+contents.toString()+"</style></head><body>");
        sb.append("<div id=\"container\">");
        sb.append("<div style=\"text-align: center; width: 100%;  \"><h1>"+desc+"</h1></div>\n");
        sb.append("<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \">"+StringIn+"</div>\n");
        sb.append("<table width=\"90%\">");
        sb.append("</table>");
        sb.append("</div>");
        
        sb.append("</body></html>");

        // The millisecond timestamp gives each call its own file name, so later runs do not
        // overwrite earlier logs unless two calls fall in the same millisecond.
        String outputHTMLPath = APPLICATION_DIRECTORY + System.getProperty("file.separator") + "EMOutputLog_" + System.currentTimeMillis() + ".html";
        File outputLog = new File(outputHTMLPath);
        String outText = sb.toString();
        // try-with-resources closes the writer even when write throws; the IOException still
        // reaches the caller.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(outputLog))
        ) {
            out.write(outText);
        }
    }
}
