/*
 * Builds a one-line version string from the name and version constants plus the JVM's os.arch and
 * os.name properties, and main prints it.
 */
package uk.co.weltevik.minerva.util;

public class BuildInformation {



	
		public static final String APPNAME = "ValsaFen";
		public static final String VERSION = "6.0";
		public static String getVersionString() {
		return (APPNAME.equals("@"+"APPNAME"+"@") ? "ValsaFen" : APPNAME) + " " + (VERSION.equals("@"+"VERSION"+"@") ? "Version" : VERSION)+ " (" + System.getProperty("os.arch") + " " + System.getProperty("os.name") + ")";
		}

		public static void main(String[] args) {
			Environment.out().println(getVersionString());
		}
	
	

}
