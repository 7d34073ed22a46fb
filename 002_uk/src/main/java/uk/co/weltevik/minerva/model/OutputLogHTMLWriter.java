/*
 * Builds a single HTML page around the given log text and writes it to OutputLog.html in the
 * application directory. The page title and heading come from one fixed description, and the
 * styles come from a style.css resource on the classpath.
 */
package uk.co.weltevik.minerva.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import uk.co.weltevik.minerva.util.Config;

/**
 * Converts the written output log into html for display.
 */
public class OutputLogHTMLWriter {

  static final String APPLICATION_DIRECTORY = Config.getDirectoryHomeValsaFen();

  /**
   * Resolved once, when the class loads, from the configured home directory and the platform's
   * file separator.
   */
  public static final String OUTPUT_HTML_PATH = OutputLogHTMLWriter.APPLICATION_DIRECTORY+
      System.getProperty("file.separator") + "OutputLog.html";

  public static void generateHtml(StringBuffer StringIn) throws IOException {

    StringBuffer sb = new StringBuffer();
    String desc = "ValsaFen Output Log";

    sb.append("<html><head><title>");
    sb.append(desc);

    // load the stylesheet as a stream
    InputStream is = (DynDiscPropagation.class.getResourceAsStream("style.css"));
    // If style.css is not found beside DynDiscPropagation, the stream is null and this constructor
    // throws NullPointerException.
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader input = new BufferedReader(isr);
    StringBuilder contents = new StringBuilder();

    try {
        String line = null;
        while ((line = input.readLine()) != null) {
            contents.append(line);
            // readLine strips line endings, so one is appended to keep the CSS on separate lines.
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

    File outputLog = new File(OUTPUT_HTML_PATH);
    // FileWriter replaces any existing file, and try-with-resources closes the writer even if the
    // write throws.
    try (BufferedWriter out = new BufferedWriter(new FileWriter(outputLog))) {
      String outText = sb.toString();
      out.write(outText);
    }

}
}
