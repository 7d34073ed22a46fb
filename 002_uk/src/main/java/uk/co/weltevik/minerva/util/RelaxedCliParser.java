package uk.co.weltevik.minerva.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A command line parser that ignores the options it does not know, so that each part of the
 * program can parse the whole command line for its own options.
 */
public class RelaxedCliParser extends DefaultParser {

	@Override
	public CommandLine parse(Options options, String[] arguments, Properties properties, boolean stopAtNonOption)
			throws ParseException {
		List<String> known = new ArrayList<String>();
		boolean rest = false;
		for (String arg : arguments) {
			// Tokens after "--" are kept even when they look like options.
			if (rest || !isUnknownOption(options, arg)) known.add(arg);
			// Set after the add, so the "--" token itself still reaches the parser.
			if ("--".equals(arg)) rest = true;
		}
		return super.parse(options, known.toArray(new String[0]), properties, stopAtNonOption);
	}

	/** True for a token written as an option (-x, --name, --name=value) that the options lack. */
	private static boolean isUnknownOption(Options options, String arg) {
		if (arg == null || !arg.startsWith("-") || arg.equals("-") || arg.equals("--")) return false;
		String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
		int eq = name.indexOf('=');
		if (eq >= 0) name = name.substring(0, eq);
		if (name.isEmpty() || options.hasOption(name)) return false;
		// A long name is known when it is a prefix of some long option.
		if (arg.startsWith("--")) return options.getMatchingOptions(name).isEmpty();
		// For example, "-Dkey=val" is kept when D is an option, since its first letter names that
		// option.
		return !options.hasOption(name.substring(0, 1)) && options.getMatchingOptions(name).isEmpty();
	}
}
