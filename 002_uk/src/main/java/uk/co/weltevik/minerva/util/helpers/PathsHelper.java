package uk.co.weltevik.minerva.util.helpers;

import java.io.File;

import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Picks directories for file choosers, falling back on the user's home directory.
 */
public class PathsHelper {

	private PathsHelper() {
	}

	/** The directory if it exists, else the user's home directory. */
	public static String getDirectoryOrHome(String directory) {
		// A null path, a missing path or a path to a plain file all fall back to home.
		if (directory != null && new File(directory).isDirectory()) return directory;
		return System.getProperty("user.home");
	}

	/** The existing directory that the named MinervaProperties property holds, else the user's home. */
	public static String getNamedDirectoryOrHome(String propertyName) {
		// The default is null, so an unset property also falls back to home.
		return getDirectoryOrHome(MinervaProperties.getProperty(propertyName, null));
	}
}
