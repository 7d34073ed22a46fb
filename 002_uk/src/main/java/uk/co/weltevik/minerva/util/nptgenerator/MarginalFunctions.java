package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

/**
 Helpers for ENF tokens that read the marginal of a referenced source node
 (<code>CompoundSum</code>, n-fold, point availability and the scalar readers),
 and for extracting the source ids those tokens reference.
 */
public final class MarginalFunctions {
	private MarginalFunctions() {}

	/**
	 * True for CompoundSum, the n-fold and point-availability tokens, and the scalar reader
	 * tokens; null gives false.
	 */
	public static boolean isMarginalFunctionToken(String token) {
		return token != null && ("CompoundSum".equals(token)
			|| NFold.isNFold(token)
			|| PointAvailability.isPointAvailability(token)
			|| ScalarProbabilitySupport.isReaderToken(token));
	}

	/**
	 * Gives the parameter indexes that name a source node; unknown tokens get an empty array, and
	 * readers always use index 0.
	 */
	public static int[] referencePositions(String token) {
		if ("CompoundSum".equals(token)) return CompoundSum.NODE_REFERENCE_POSITIONS;
		if (NFold.isNFold(token)) return NFold.NODE_REFERENCE_POSITIONS;
		if (PointAvailability.isPointAvailability(token)) return PointAvailability.NODE_REFERENCE_POSITIONS;
		if (ScalarProbabilitySupport.isReaderToken(token)) return new int[] { 0 };
		return new int[0];
	}

	/**
	 * Readers are skipped in the positional pass because the text scan below already collects
	 * them, so their ids are not added twice. Other tokens may still yield the same id from both
	 * passes, since duplicates are not removed.
	 */
	public static List<String> referenceSourceIds(String enfName, List params) {
		List<String> ids = new ArrayList<String>();
		if (enfName != null && !ScalarProbabilitySupport.isReaderToken(enfName) && isMarginalFunctionToken(enfName)) {
			int[] pos = referencePositions(enfName);
			if (params != null) {
				for (int p : pos) {
					if (p >= 0 && p < params.size()) ids.add(ScalarProbabilitySupport.stripQuotes(String.valueOf(params.get(p)).trim()));
				}
			}
		}
		// also collect any readers appearing anywhere in the reconstructed full text
		String text = ScalarProbabilitySupport.reconstruct(enfName == null ? "" : enfName, params);
		ids.addAll(ScalarProbabilitySupport.referencedSourceIds(text));
		return ids;
	}

	public static List<String> referenceSourceIdsFromText(String text) {
		List<String> ids = new ArrayList<String>();
		if (text == null) return ids;
		String trimmed = text.trim();
		int open = trimmed.indexOf('(');
		// Needs a function name before the first parenthesis and a closing parenthesis at the end;
		// anything else falls through to the reader scan alone.
		if (open > 0 && trimmed.endsWith(")")) {
			String name = trimmed.substring(0, open).trim();
			if (!ScalarProbabilitySupport.isReaderToken(name) && isMarginalFunctionToken(name)) {
				String inner = trimmed.substring(open + 1, trimmed.length() - 1);
				// Splitting at top level keeps commas inside nested calls within one argument.
				String[] args = ScalarProbabilitySupport.splitTopLevel(inner);
				for (int p : referencePositions(name)) {
					if (p >= 0 && p < args.length) ids.add(ScalarProbabilitySupport.stripQuotes(args[p].trim()));
				}
			}
		}
		// also collect any readers appearing anywhere in the full text
		ids.addAll(ScalarProbabilitySupport.referencedSourceIds(text));
		return ids;
	}
}
